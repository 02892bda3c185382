package torn.editor.autotext;

import javax.swing.text.Document;

/**
 * Supplies the text that {@link AutoText} inserts after a typed character.
 */
public interface AutoTextGenerator {

    /**
     * Returns the text to insert at offset, just after the typed character, or
     * <code>null</code> to insert nothing.
     */
    String getAutoText(Document document, int offset);
}
