/*
 * Supplies the shared lookup for expansion managers. A subclass finds where the word being
 * expanded starts and lists replacements for its text. This class turns each replacement into an
 * opportunity that overwrites the span from that start to the offset. The returned info uses the
 * typed prefix followed by "*" as its description.
 */
package torn.editor.completion;

import javax.swing.Icon;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public abstract class AbstractExpansionManager implements ExpansionManager {

    public ExpansionInfo getExpansionInfo(Document document, int offset) {
        // -1 from the subclass means nothing can be expanded here, which yields null.
        int expansionStart = getExpantionStart(document, offset);
        if (expansionStart == -1) return null;
        try {
            // With start 4 and offset 7, the prefix is the 3 characters at 4 to 6, and every
            // opportunity replaces exactly those 3.
            int expansionLength = offset - expansionStart;
            String expansion = document.getText(expansionStart, expansionLength);
            String[] possible = getPossibleExpansions(expansion);
            ExpansionOpportunity[] opportunities = new ExpansionOpportunity[possible.length];
            for (int i = 0; i < possible.length; i++) {
                // Each candidate string serves as both the replacement text and the description
                // shown for it.
                opportunities[i] = createExpansionOpportunity(document, expansionStart, expansionLength, possible[i], possible[i]);
            }
            return new ExpansionInfo(new StringBuffer().append(expansion).append('*').toString(), opportunities);
        } catch (BadLocationException ex) {
            // ignored
        }
        return null;
    }

    protected abstract int getExpantionStart(Document doc, int offset);

    protected abstract String[] getPossibleExpansions(String expansion);

    protected ExpansionOpportunity createExpansionOpportunity(Document document, int expansionStart, int expansionLength,
                                                              String replaceWith, String description) {
        return new DefaultExpansionOpportunity(document, expansionStart, expansionLength, replaceWith, description, null);
    }


    /**
     * expand uses the start and length recorded at lookup time, so it assumes the document has not
     * changed since.
     */
    protected static class DefaultExpansionOpportunity implements ExpansionOpportunity {

        private final Document document;
        private final int expansionStart;
        private final int expansionLength;
        private final String replaceWith;
        private final String description;
        private final Icon icon;

        public DefaultExpansionOpportunity(Document document, int expansionStart, int expansionLength, String replaceWith, String description, Icon icon) {
            this.document = document;
            this.expansionStart = expansionStart;
            this.expansionLength = expansionLength;
            this.replaceWith = replaceWith;
            this.description = description;
            this.icon = icon;
        }

        public String getDescription() {
            return description;
        }

        public Icon getIcon() {
            return icon;
        }

        /**
         * Removal and insertion share one try, so if the removal fails the insert is skipped as
         * well.
         */
        public void expand() {
            try {
                document.remove(expansionStart, expansionLength);
                document.insertString(expansionStart, replaceWith, null);
            } catch (BadLocationException ex) {
                // ignored
            }
        }

    }

}
