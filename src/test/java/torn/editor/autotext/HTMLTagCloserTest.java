/*
 * Tests that auto text with an HTML tag closer completes an end tag's name when "</" is typed.
 * Each case builds a new syntax editor with open and then types into it with type, so every edit
 * goes through replaceSelection on the event thread before the text is checked.
 */
package torn.editor.autotext;

import static org.junit.Assert.assertEquals;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleContext;

import org.junit.Test;

import torn.editor.syntax.HTMLTokenizer;
import torn.editor.syntax.SyntaxDocument;
import torn.editor.syntax.SyntaxEditorKit;

public class HTMLTagCloserTest {

    JEditorPane editor;

    /** Types the text at the caret, as the editor's key-typed action does, and lets auto text run. */
    void type(final String text) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                editor.replaceSelection(text);
            }
        });
        // The empty second pass returns only after the events queued during the first pass have
        // run, so any work the insertion posted to the event thread is done before the test reads
        // the text.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }

    void open(String text, int caret) throws Exception {
        editor = new JEditorPane();
        editor.setEditorKit(new SyntaxEditorKit());
        editor.setDocument(new SyntaxDocument(new StyleContext(), new HTMLTokenizer()));
        editor.setText(text);
        editor.setCaretPosition(caret);
        new AutoText(new HTMLTagCloser()).install(editor);
    }

    @Test
    public void typingEndTagMarkerInsertsTheNameToClose() throws Exception {
        // Caret 11 is the end of "<ul><li>one", just before the line break. The innermost open tag
        // there is li, and the caret ends at 16, which is 11 plus the five characters of "</li>".
        open("<ul><li>one\n", 11);
        type("<");
        type("/");
        assertEquals("<ul><li>one</li>\n", editor.getText());
        assertEquals(16, editor.getCaretPosition());
        // In one insertion the "</" gets nothing added, even though ul is still open.
        type("\n</");
        assertEquals("<ul><li>one</li>\n</\n", editor.getText());
    }

    @Test
    public void insertsNothingBeforeANameOrForUnclosedTags() throws Exception {
        // Caret 4 falls between "<" and "x", so the "/" lands before a name, and the closer adds
        // nothing.
        open("<b><x\n", 4);
        type("/");
        assertEquals("<b></x\n", editor.getText());

        // Caret 13 is just past "<img>". Neither br nor img is closed, and the expected text shows
        // that the closer skips both and closes p.
        open("<p><br>a<img>\n", 13);
        type("<");
        type("/");
        assertEquals("<p><br>a<img></p>\n", editor.getText());
    }
}
