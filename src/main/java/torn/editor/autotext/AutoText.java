/*
 * Inserts generated text right after a single typed character. A document listener records where
 * the character went in. Once Swing has finished the current event, the generator is asked for
 * text at the position just past that character. That text is inserted and the caret moved to its
 * end. install hooks the listener and stores the component that the insertion step reads.
 */
package torn.editor.autotext;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import torn.editor.common.TextComponentDocumentHandler;

public class AutoText {

    private JTextComponent textComponent;
    private AutoTextGenerator autoTextGenerator;
    private final DocumentHandler documentHandler = new DocumentHandler(this);

    public AutoText() { }

    public AutoText(AutoTextGenerator autoTextGenerator) {
        this.autoTextGenerator = autoTextGenerator;
    }

    public void setAutoTextGenerator(AutoTextGenerator autoTextGenerator) {
        this.autoTextGenerator = autoTextGenerator;
    }

    public AutoTextGenerator setAutoTextGenerator() {
        return autoTextGenerator;
    }

    public JTextComponent getTextComponent() {
        return textComponent;
    }

    /**
     * Offsets outside 0 to the document length are skipped. After inserting, the caret goes past
     * the new text, so inserting "p>" at 5 leaves it at 7.
     */
    protected void maybeInsertText(int offset) {
        if (autoTextGenerator == null) return;
        Document document = textComponent.getDocument();
        if (offset < 0 || offset > document.getLength()) return;
        String text = autoTextGenerator.getAutoText(document, offset);
        if (text != null) {
            try {
                document.insertString(offset, text, null);
                textComponent.getCaret().setDot(offset + text.length());
            } catch (BadLocationException ex) {
                // ignored
            }
        }
    }

    // controlling input handler installation
    public void install(JTextComponent component) {
        documentHandler.install(component);
        this.textComponent = component;
    }

    public void uninstall(JTextComponent component) {
        documentHandler.uninstall(component);
        this.textComponent = null;
    }

    /**
     * Serves as both listener and queued Runnable. If several one-character inserts arrive before
     * it runs, only the last offset is used. Later queued runs then find -1 and do nothing.
     */
    static final class DocumentHandler extends TextComponentDocumentHandler implements Runnable {

        private int offset;
        private final AutoText autoText;

        DocumentHandler(AutoText autoText) {
            this.autoText = autoText;
            offset = -1;
        }

        /**
         * Multi-character inserts such as pastes are ignored. The work is deferred because a
         * document may not be changed while it is notifying its listeners.
         */
        public void insertUpdate(DocumentEvent evt) {
            if (evt.getLength() == 1) {
                offset = evt.getOffset();
                SwingUtilities.invokeLater(this);
            }
        }

        public void run() {
            if (offset != -1) {
                autoText.maybeInsertText(offset + 1);
                offset = -1;
            }
        }

    }

}
