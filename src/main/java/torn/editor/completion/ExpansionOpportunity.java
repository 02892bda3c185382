package torn.editor.completion;

import javax.swing.Icon;

/**
 * One expansion shown in the completion popup.
 */
public interface ExpansionOpportunity {

    /**
     * The text shown for this expansion in the popup list.
     */
    String getDescription();

    /**
     * The icon shown before the description, or null.
     */
    Icon getIcon();

    /**
     * Puts the expansion into the document.
     */
    void expand();

}
