/*
 * Tests IndentationManager and SimpleIndentEngine on an editor using SyntaxEditorKit over an
 * HTML-tokenized SyntaxDocument. Enter is pressed by running whatever action the Enter keystroke
 * is bound to, so install and uninstall show in which action that lookup returns, and indentLine
 * is also called straight on the document.
 */
package torn.editor.indent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;
import javax.swing.text.StyleContext;

import org.junit.Test;

import torn.editor.syntax.HTMLTokenizer;
import torn.editor.syntax.SyntaxDocument;
import torn.editor.syntax.SyntaxEditorKit;

public class IndentationManagerTest {

    static final KeyStroke ENTER = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);

    final JEditorPane editor = new JEditorPane();

    public IndentationManagerTest() {
        editor.setEditorKit(new SyntaxEditorKit());
        editor.setDocument(new SyntaxDocument(new StyleContext(), new HTMLTokenizer()));
    }

    /**
     * Resolves Enter through the input map to a key and through the action map to the action, the
     * same lookup a key press makes.
     */
    static Action enterAction(JEditorPane editor) {
        return editor.getActionMap().get(editor.getInputMap().get(ENTER));
    }

    /** Presses Enter with the caret at pos, on the event thread where the caret follows edits. */
    void enter(final int pos) throws Exception {
        // invokeAndWait blocks until the edit is done, so the assertions after each call see its
        // result.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                editor.setCaretPosition(pos);
                enterAction(editor).actionPerformed(new ActionEvent(editor, ActionEvent.ACTION_PERFORMED, "\n"));
            }
        });
    }

    @Test
    public void enterCopiesTheIndentationOfThePreviousNonBlankLine() throws Exception {
        IndentationManager manager = new IndentationManager();
        Action insertBreak = enterAction(editor);
        manager.install(editor);
        manager.setIndentEngineByName("torn.editor.indent.SimpleIndentEngine");
        assertTrue(manager.getIndentEngine() instanceof SimpleIndentEngine);
        // Offset 11 is the end of " \t<li>", so Enter there inserts a newline plus " \t" and
        // leaves the caret at 11 + 3 = 14.
        editor.setText("<ul>\n \t<li>\n\n</ul>\n");
        enter(11);
        assertEquals("<ul>\n \t<li>\n \t\n\n</ul>\n", editor.getText());
        assertEquals(14, editor.getCaretPosition());
        // the blank line and the line of blanks are skipped
        enter(15);
        assertEquals("<ul>\n \t<li>\n \t\n\n \t\n</ul>\n", editor.getText());

        manager.setIndentEngineByName("none");
        assertEquals(IndentationManager.NONE, manager.getIndentEngineName());
        // With the engine named "none", Enter at offset 0 adds only a newline.
        enter(0);
        assertEquals("\n<ul>", editor.getText().substring(0, 5));
        manager.setIndentEngineByName("no.such.Engine");
        // An unknown class name leaves no engine rather than throwing.
        assertNull(manager.getIndentEngine());

        manager.uninstall(editor);
        // Uninstalling puts back the very action that was bound before install.
        assertSame(insertBreak, enterAction(editor));
    }

    @Test
    public void indentLineReplacesTheLineIndentation() throws Exception {
        Document document = editor.getDocument();
        document.insertString(0, "  a\n\n\t\t  b\nc\n", null);
        SimpleIndentEngine engine = new SimpleIndentEngine();
        // Offset 6 is inside "\t\t  b"; its indentation becomes the "  " of "a", the blank line
        // being skipped, and 7 is the offset just after the new indentation (5 + 2).
        assertEquals(7, engine.indentLine(document, 6));
        assertEquals("  a\n\n  b\nc\n", document.getText(0, document.getLength()));
        // The first line has no line above to copy from; its text stays and offset 1 comes back.
        assertEquals(1, engine.indentLine(document, 1));
        // Offset 9 is now the start of "c", which takes the "  " of "b", giving 9 + 2 = 11.
        assertEquals(11, engine.indentLine(document, 9));
        assertEquals("  a\n\n  b\n  c\n", document.getText(0, document.getLength()));
    }
}
