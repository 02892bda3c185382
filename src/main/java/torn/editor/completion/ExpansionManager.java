package torn.editor.completion;

import javax.swing.text.Document;

/**
 * Supplies completions for the text just before an offset.
 */
public interface ExpansionManager {

    /**
     * The expansions of the text before the offset, or null when there is nothing to expand there.
     */
    ExpansionInfo getExpansionInfo(Document document, int offset);

}
