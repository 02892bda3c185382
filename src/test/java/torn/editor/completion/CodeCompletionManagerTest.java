/*
 * Drives a CodeCompletionManager on a shown pane by dispatching key events on the event thread,
 * with Words as the source of expansions. Ctrl+Space opens the list, and the arrow keys, Enter,
 * Escape, typing and Backspace act on it. Each test reads the popup through shown(). Separate
 * onEdt calls let the events queued by one key run before the next check.
 */
package torn.editor.completion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static torn.editor.Editors.onEdt;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.ListModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import torn.editor.Editors;

public class CodeCompletionManagerTest {

    /** Completes the letters before the caret to one of a few words. */
    static class Words extends AbstractExpansionManager {
        /**
         * The list keeps this order after the prefix filter, so "wo" gives word, work, world and
         * wonder but not wrap.
         */
        static final String[] WORDS = {"word", "work", "world", "wonder", "wrap"};

        /**
         * Walks back over letters from offset and returns where that run starts, or -1 when no
         * letter stands right before offset. For "<p>\nhello wo" at offset 12, the walk stops at
         * the space at 9 and returns 10, so the prefix is "wo".
         */
        protected int getExpantionStart(Document doc, int offset) {
            try {
                String text = doc.getText(0, offset);
                int start = offset;
                while (start > 0 && Character.isLetter(text.charAt(start - 1))) start--;
                return start < offset ? start : -1;
            } catch (BadLocationException e) {
                // An offset outside the text counts as nothing to expand.
                return -1;
            }
        }

        /**
         * The match is a case-sensitive prefix test, and it gives an empty array when no word
         * matches.
         */
        protected String[] getPossibleExpansions(String expansion) {
            List<String> found = new ArrayList<String>();
            for (String word : WORDS)
                if (word.startsWith(expansion)) found.add(word);
            return found.toArray(new String[found.size()]);
        }
    }

    JEditorPane pane;
    JFrame frame;
    CodeCompletionManager manager;

    @Before
    public void setUp() throws Exception {
        onEdt(() -> {
            pane = Editors.pane(new JEditorPane(), "<p>\nhello wo");
            frame = Editors.show(pane, 400, 200);
            manager = new CodeCompletionManager(pane, new Words());
            pane.setCaretPosition(pane.getDocument().getLength());
        });
    }

    @After
    public void tearDown() throws Exception {
        onEdt(() -> {
            manager.deactivate();
            frame.dispose();
        });
    }

    /**
     * dispatchEvent hands the event to the pane's listeners at once, so the key acts before the
     * next line runs.
     */
    void key(int id, int modifiers, int keyCode, char keyChar) {
        pane.dispatchEvent(new KeyEvent(pane, id, System.currentTimeMillis(), modifiers, keyCode, keyChar));
    }

    void press(int keyCode) {
        key(KeyEvent.KEY_PRESSED, 0, keyCode, KeyEvent.CHAR_UNDEFINED);
    }

    /**
     * Joins the description with each item's description and brackets the selected one. The result
     * is, for example, "wo* [word] work world wonder". It reads the manager's and the default
     * pane's fields directly, so it needs the default completion pane.
     */
    String shown() {
        DefaultCodeCompletionPane shown = (DefaultCodeCompletionPane) manager.codeCompletionPane;
        ListModel model = shown.list.getModel();
        StringBuilder text = new StringBuilder(shown.description.getText());
        for (int i = 0; i < model.getSize(); i++)
            text.append(i == shown.list.getSelectedIndex() ? " [" : " ")
                .append(((ExpansionOpportunity) model.getElementAt(i)).getDescription())
                .append(i == shown.list.getSelectedIndex() ? "]" : "");
        return text.toString();
    }

    @Test
    public void chosenExpansionReplacesTheWordBeforeTheCaret() throws Exception {
        onEdt(() -> {
            key(KeyEvent.KEY_PRESSED, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_SPACE, ' ');
            assertTrue(manager.isActivated());
            assertEquals("wo* [word] work world wonder", shown());
            // Down, Down, Up leaves the selection on the second item, work.
            press(KeyEvent.VK_DOWN);
            press(KeyEvent.VK_DOWN);
            press(KeyEvent.VK_UP);
            assertEquals("wo* word [work] world wonder", shown());
            // Enter replaces the prefix "wo" with "work" and closes the list.
            press(KeyEvent.VK_ENTER);
            assertFalse(manager.isActivated());
            assertEquals("<p>\nhello work", pane.getText());

            // Once the list is closed, Up moves the caret into the first line, "<p>", which ends
            // at offset 3.
            press(KeyEvent.VK_UP);
            assertTrue("keys act on the text while closed", pane.getCaretPosition() < 4);
            pane.setCaretPosition(pane.getDocument().getLength());
            key(KeyEvent.KEY_PRESSED, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_SPACE, ' ');
            // Escape closes the list and leaves the text as it was.
            press(KeyEvent.VK_ESCAPE);
            assertFalse(manager.isActivated());
            assertEquals("<p>\nhello work", pane.getText());
        });
    }

    @Test
    public void typingRefreshesTheListAtOnce() throws Exception {
        onEdt(() -> {
            key(KeyEvent.KEY_PRESSED, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_SPACE, ' ');
            key(KeyEvent.KEY_TYPED, 0, KeyEvent.VK_UNDEFINED, 'n');
        });
        onEdt(() -> {
            assertEquals("won* [wonder]", shown());
            // Backspace removes the "n", and the list stays open.
            press(KeyEvent.VK_BACK_SPACE);
        });
        onEdt(() -> {
            assertTrue("Backspace keeps the popup open", manager.isActivated());
            // After a typed space, no letter stands before the caret, so getExpantionStart returns
            // -1 and the list closes.
            key(KeyEvent.KEY_TYPED, 0, KeyEvent.VK_UNDEFINED, ' ');
        });
        onEdt(() -> assertFalse("no word before the caret", manager.isActivated()));
    }

    @Test
    public void backspaceRefreshesTheListBeforeEnter() throws Exception {
        onEdt(() -> {
            // Caret 9 is just after "won". Backspace cuts the prefix to "wo", and Enter then
            // inserts "word", the first match of the refreshed list, while "(x)" after the caret
            // stays.
            pane.setText("hello won(x)");
            pane.setCaretPosition(9);
            key(KeyEvent.KEY_PRESSED, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_SPACE, ' ');
            press(KeyEvent.VK_BACK_SPACE);
        });
        onEdt(() -> press(KeyEvent.VK_ENTER));
        onEdt(() -> assertEquals("hello word(x)", pane.getText()));
    }
}
