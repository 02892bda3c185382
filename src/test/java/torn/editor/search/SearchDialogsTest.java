/*
 * Tests the find, replace and go-to-line dialogs that Search builds for a JEditorPane holding a
 * SyntaxDocument inside a packed frame. Before each test a MessageDialogStyle is installed that
 * records every error, information and question text in messages and answers questions from
 * answers, so tests compare the exact sequence of messages with texts taken from UI preferences.
 * Most steps run on the event thread through onEdt, press the dialog's default button and read the
 * editor's selection back as "start,length". After each test the style is set to null and the
 * frames are disposed.
 */
package torn.editor.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static torn.editor.Editors.onEdt;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import torn.editor.common.Fragment;
import torn.editor.syntax.HTMLTokenizer;
import torn.editor.syntax.SyntaxDocument;
import torn.editor.syntax.SyntaxEditorKit;
import torn.gui.customize.MessageDialogStyle;

public class SearchDialogsTest {

    /**
     * Every message shown, in order, whatever its kind.
     */
    final List<String> messages = new ArrayList<String>();
    /** Answers to the questions, in turn; YES when none is left. */
    final LinkedList<Integer> answers = new LinkedList<Integer>();
    /**
     * Each frame made by editor(), disposed on the event thread after the test.
     */
    final List<JFrame> frames = new ArrayList<JFrame>();
    JFrame frame;
    JEditorPane editor;

    @Before
    public void captureMessages() {
        UI.setMessageDialogStyle(new MessageDialogStyle() {
            public void showErrorMessage(Component parent, String message) {
                messages.add(message);
            }

            public void showInfoMessage(Component parent, String message) {
                messages.add(message);
            }

            public int showConfirmDialog(Component parent, String message, String title, int optionType) {
                messages.add(message);
                // Takes the oldest queued answer, so answers queued as NO, YES, CANCEL answer
                // three questions in that order.
                return answers.isEmpty() ? JOptionPane.YES_OPTION : answers.removeFirst().intValue();
            }
        });
    }

    @After
    public void dispose() throws Throwable {
        // Set back to null so no later test reports into this instance's lists.
        UI.setMessageDialogStyle(null);
        onEdt(() -> {
            for (JFrame f : frames)
                f.dispose();
        });
    }

    /** An editor on a SyntaxDocument holding the text, laid out in a packed frame. */
    void editor(String text) throws Exception {
        // Each call replaces editor and frame; the old frame stays in frames for disposal. Packing
        // gives the editor a size and layout without showing the frame.
        editor = new JEditorPane();
        editor.setEditorKit(new SyntaxEditorKit());
        SyntaxDocument document = new SyntaxDocument(new HTMLTokenizer());
        document.insertString(0, text, null);
        editor.setDocument(document);
        frame = new JFrame();
        frame.getContentPane().add(editor);
        frame.pack();
        frames.add(frame);
    }

    static String text(String key, Object... arguments) {
        // The preference text is a MessageFormat pattern, and the arguments fill its placeholders
        // as the dialogs fill them.
        return MessageFormat.format(UI.getPreferences().getText(key), arguments);
    }

    /** Presses the dialog's default button; gives the editor's selection as "start,length". */
    String press(JDialog dialog) {
        // The default button runs the dialog's main action: find next, replace, or go to line.
        dialog.getRootPane().getDefaultButton().doClick();
        return selection();
    }

    String selection() {
        // A selection from 4 to 7 reads "4,3"; a bare caret at n reads "n,0".
        return editor.getSelectionStart() + "," + (editor.getSelectionEnd() - editor.getSelectionStart());
    }

    /**
     * Depth-first in child order; returns the first component of the given type, or null when
     * there is none.
     */
    static <T> T find(Container container, Class<T> type) {
        for (Component c : container.getComponents()) {
            if (type.isInstance(c))
                return type.cast(c);
            T found = c instanceof Container ? find((Container) c, type) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void findDialogSelectsMatchesWithItsOptions() throws Throwable {
        onEdt(() -> {
            editor("Foo foo\nfoo(x)\n");
            JDialog dialog = Search.createFindTextDialog(frame, "Find", editor);
            FindTextPane pane = (FindTextPane) dialog.getContentPane();
            pane.setSearchText("foo");
            // Case-insensitive forward search finds "Foo" at 0, "foo" at 4 and "foo" at 8 in turn.
            assertEquals("0,3", press(dialog));
            assertEquals("4,3", press(dialog));
            assertEquals("8,3", press(dialog));
            pane.setOption(FindTextPane.CaseSensitiveOption, Boolean.TRUE);
            // With case sensitivity on, the search starts again from the top: "Foo" is skipped and
            // 4 is found with no message, not a failed search after 8.
            assertEquals("4,3", press(dialog));
            pane.setOption(FindTextPane.BackwardSearchOption, Boolean.TRUE);
            // Backward it starts from the end: 8, then 4, then no more occurrences, which keeps
            // the selection and records the first message.
            assertEquals("8,3", press(dialog));
            assertEquals("4,3", press(dialog));
            assertEquals("4,3", press(dialog));
            pane.setOption(FindTextPane.RegexSearchOption, Boolean.TRUE);
            pane.setSearchText("o+\\(");
            // "o+\(" matches "oo(" at 9, searched backward from the end.
            assertEquals("9,3", press(dialog));
            pane.setSearchText("bar");
            // Nothing matches "bar": the text-not-found message, with the pattern as its argument.
            press(dialog);
            pane.setSearchText("(");
            // "(" alone is not a valid pattern, so the error is shown and the selection stays at
            // 9,3.
            assertEquals("9,3", press(dialog));
            assertEquals(Arrays.asList(text("info.noMoreOccurences"), text("info.textNotFound", "bar"),
                    text("error.badPattern")), messages);
        });
    }

    @Test
    public void findDialogFollowingTheCaretAsksToWrapAround() throws Throwable {
        onEdt(() -> {
            editor("Foo foo\nfoo(x)\n");
            JDialog dialog = Search.createFindTextDialog(frame, "Find", editor, true);
            // With the caret at 5, inside the "foo" at 4, the first pass finds 8; at the end it
            // asks to repeat, the default YES wraps to 0 and then 4, and the wrapped pass ends
            // there with no more occurrences.
            editor.setCaretPosition(5);
            ((FindTextPane) dialog.getContentPane()).setSearchText("foo");
            assertEquals("8,3", press(dialog));
            assertEquals("0,3", press(dialog));
            assertEquals("4,3", press(dialog));
            assertEquals("4,3", press(dialog));
            assertEquals(Arrays.asList(text("question.repeatSearch"), text("info.noMoreOccurences")), messages);

            editor.setCaretPosition(5);
            // A NO to the question stops the search at 8, adding only the question to the
            // messages.
            answers.add(Integer.valueOf(JOptionPane.NO_OPTION));
            assertEquals("8,3", press(dialog));
            assertEquals("8,3", press(dialog));
            assertEquals(3, messages.size());
        });
    }

    @Test
    public void wrappedPassStopsBeforeTheFirstPassMatches() throws Throwable {
        onEdt(() -> {
            editor("aaaaaaaaaa\nbbbbb foo\n");
            JDialog dialog = Search.createFindTextDialog(frame, "Find", editor, true);
            // From offset 13 the first pass finds "foo" at 17; the wrapped pass covers only 0 to
            // 13 and finds nothing, so the question is followed by no more occurrences.
            editor.setCaretPosition(13);
            ((FindTextPane) dialog.getContentPane()).setSearchText("foo");
            assertEquals("17,3", press(dialog));
            press(dialog);
            assertEquals(Arrays.asList(text("question.repeatSearch"), text("info.noMoreOccurences")), messages);

            editor("foo\nfoo\nfoo\n");
            dialog = Search.createFindTextDialog(frame, "Find", editor, true);
            editor.setCaretPosition(6);
            FindTextPane pane = (FindTextPane) dialog.getContentPane();
            // Backward from 6, the "foo" at 4 ends at 7, past the caret, so the first pass finds
            // 0; the wrapped pass runs from the end down to 6, finding 8 and then the 4 the first
            // pass skipped.
            pane.setOption(FindTextPane.BackwardSearchOption, Boolean.TRUE);
            pane.setSearchText("foo");
            assertEquals("0,3", press(dialog));
            assertEquals("8,3", press(dialog));
            assertEquals("4,3", press(dialog));
        });
    }

    @Test
    public void wrappedPassEndsAtTheStartPosition() throws Throwable {
        onEdt(() -> {
            editor("abcabc");
            JDialog dialog = Search.createFindTextDialog(frame, "Find", editor, true);
            // From 3 the first pass finds 3; the wrapped pass takes the match at 0, which ends
            // exactly at 3, and then reports no more occurrences.
            editor.setCaretPosition(3);
            ((FindTextPane) dialog.getContentPane()).setSearchText("abc");
            assertEquals("3,3", press(dialog));
            assertEquals("0,3", press(dialog));
            assertEquals("0,3", press(dialog));
            assertEquals(Arrays.asList(text("question.repeatSearch"), text("info.noMoreOccurences")), messages);
        });
    }

    @Test
    public void enterOnAnEmptyPatternDoesNothing() throws Throwable {
        onEdt(() -> {
            editor("foo\n");
            JDialog dialog = Search.createFindTextDialog(frame, "Find", editor);
            JComponent pane = (JComponent) dialog.getContentPane();
            Object key = pane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                    .get(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
            // Runs the Enter action as the pane binds it; with no pattern nothing is selected and
            // no message appears, not even text-not-found.
            pane.getActionMap().get(key).actionPerformed(new ActionEvent(pane, 0, null));
            assertEquals("0,0", selection());
            assertEquals(0, messages.size());
        });
    }

    @Test
    public void replaceDialogReplacesOneAllOrAsked() throws Throwable {
        onEdt(() -> {
            editor("cat Cat cat\n");
            JDialog dialog = Search.createSearchAndReplaceDialog(frame, "Replace", editor);
            SearchAndReplacePane pane = (SearchAndReplacePane) dialog.getContentPane();
            pane.setSearchText("cat");
            pane.setReplacementText("tiger");
            // The first "cat" becomes "tiger", which is left selected as 0,5.
            assertEquals("0,5", press(dialog));
            assertEquals("tiger Cat cat\n", editor.getText());
            // Replace all also takes "Cat", the search being case-insensitive, and then reports no
            // more occurrences.
            pane.replaceAll_button.doClick();
            assertEquals("tiger tiger tiger\n", editor.getText());
            assertEquals(Arrays.asList(text("info.noMoreOccurences")), messages);

            pane.setOption(SearchAndReplacePane.AskBeforeReplaceOption, Boolean.TRUE);
            pane.setSearchText("tiger");
            pane.setReplacementText("cow");
            // The three questions, one per "tiger", get NO, YES and CANCEL: the first stays, the
            // second becomes "cow", and CANCEL ends the run with no further message.
            answers.addAll(Arrays.asList(Integer.valueOf(JOptionPane.NO_OPTION),
                    Integer.valueOf(JOptionPane.YES_OPTION), Integer.valueOf(JOptionPane.CANCEL_OPTION)));
            pane.replaceAll_button.doClick();
            assertEquals("tiger cow tiger\n", editor.getText());
            assertEquals(4, messages.size());
            assertEquals(text("question.replaceFragment"), messages.get(3));
        });
    }

    @Test
    public void replacingWithNothingAtTheStart() throws Throwable {
        onEdt(() -> {
            editor("cat and dog");
            JDialog dialog = Search.createSearchAndReplaceDialog(frame, "Replace", editor);
            ((SearchAndReplacePane) dialog.getContentPane()).setSearchText("cat");
            // With no replacement text set, "cat" is replaced by nothing and the caret sits at 0.
            assertEquals("0,0", press(dialog));
            assertEquals(" and dog", editor.getText());
        });
    }

    @Test
    public void replaceAllAfterWrappingReplacesBeforeTheMovedStart() throws Throwable {
        onEdt(() -> {
            editor("one cat, two cat, three cat, four cat");
            JDialog dialog = Search.createSearchAndReplaceDialog(frame, "Replace", editor, true);
            // From 17 the first pass replaces the cats after it; after the YES to wrapping,
            // replacing the cat at 4 with a word five characters longer moves the cat at 13 to 18
            // and the start to 22, so the wrapped pass must end at the moved start to reach it.
            editor.setCaretPosition(17);
            SearchAndReplacePane pane = (SearchAndReplacePane) dialog.getContentPane();
            pane.setSearchText("cat");
            pane.setReplacementText("elephant");
            pane.replaceAll_button.doClick();
            assertEquals("one elephant, two elephant, three elephant, four elephant", editor.getText());
            assertEquals(Arrays.asList(text("question.repeatSearch"), text("info.noMoreOccurences")), messages);
        });
    }

    @Test
    public void goToLineDialogSelectsTheLine() throws Throwable {
        onEdt(() -> {
            editor("one\ntwo\nthree\n");
            JDialog dialog = Search.createGoToLineDialog(frame, "Go to line", editor);
            JTextField field = find(dialog.getContentPane(), JTextField.class);
            field.setText("2");
            assertEquals("4,3", press(dialog));
            field.setText("9");
            assertEquals("4,3", press(dialog));
            assertEquals(Arrays.asList(text("error.noSuchLine", Integer.valueOf(9), Integer.valueOf(4))), messages);
        });
    }

    @Test
    public void goToLineZeroIsRejected() throws Throwable {
        onEdt(() -> {
            editor("one\ntwo\n");
            JDialog dialog = Search.createGoToLineDialog(frame, "Go to line", editor);
            Search.createGoToLineHandler(dialog, editor).goToLine(0);
            assertEquals(Arrays.asList(text("error.noSuchLine", Integer.valueOf(0), Integer.valueOf(3))), messages);

            GoToLinePane pane = (GoToLinePane) dialog.getContentPane();
            JTextField field = find(pane, JTextField.class);
            field.setText("0");
            Object key = pane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                    .get(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
            pane.getActionMap().get(key).actionPerformed(new ActionEvent(pane, 0, null));
            assertEquals("0", field.getText());
            // Entering "0" through the Enter action keeps the field's text and adds nothing to the
            // history.
            assertEquals(0, pane.getHistory().getSize());
        });
    }

    @Test
    public void selectedTextFillsTheSearchFieldWhenShown() throws Throwable {
        // Arrays so that the event-thread tasks can store into them.
        JDialog[] dialogs = new JDialog[2];
        onEdt(() -> {
            editor("  first line  \nsecond\n");
            // The selection runs past the first line; both fields are expected to get "first
            // line", without the surrounding blanks.
            editor.select(0, 20);
            dialogs[0] = Search.createFindTextDialog(frame, "Find", editor);
            dialogs[1] = Search.createSearchAndReplaceDialog(frame, "Replace", editor);
            for (JDialog d : dialogs) {
                Search.installUseSelectedTextFeature((JComponent) d.getContentPane(), editor);
                d.pack();
                d.setVisible(true);
            }
        });
        String[] fields = new String[2];
        // The fields are filled after the dialogs appear, so this polls from the test thread, up
        // to 200 times at 10 ms, until the replace dialog's field has the text.
        for (int i = 0; i < 200 && !"first line".equals(fields[1]); i++) {
            Thread.sleep(10);
            onEdt(() -> {
                fields[0] = (String) ((FindTextPane) dialogs[0].getContentPane()).text_combo.getEditor().getItem();
                fields[1] = (String) ((SearchAndReplacePane) dialogs[1].getContentPane()).text_combo.getEditor().getItem();
            });
        }
        assertEquals(Arrays.asList("first line", "first line"), Arrays.asList(fields));
    }

    @Test
    public void matchedTextResolverGivesEveryMatch() throws Throwable {
        onEdt(() -> {
            editor("ab abab\n");
            JDialog dialog = Search.createFindTextDialog(frame, "Find", editor);
            FindTextPane pane = (FindTextPane) dialog.getContentPane();
            List<Object> fired = new ArrayList<Object>();
            pane.addPropertyChangeListener("matchedText", e -> fired.add(e.getNewValue()));
            // Offset 1 skips the leading "x", so the range holds the editor's text and matches
            // come back relative to that offset: "ab" at index 1 in the array reads 0,2.
            char[] text = "xab abab\n".toCharArray();

            pane.setSearchText("ab");
            press(dialog);
            assertEquals("0,2 3,2 5,2", fragments(pane.getMatchedText().getMatches(text, 1, 8)));
            pane.setOption(FindTextPane.BackwardSearchOption, Boolean.TRUE);
            press(dialog);
            // Backward search gives the same matches in reverse order.
            assertEquals("5,2 3,2 0,2", fragments(pane.getMatchedText().getMatches(text, 1, 8)));
            pane.setOption(FindTextPane.BackwardSearchOption, Boolean.FALSE);
            pane.setOption(FindTextPane.RegexSearchOption, Boolean.TRUE);
            pane.setSearchText("[ab]+");
            press(dialog);
            // "[ab]+" takes "abab" as one match of length 4.
            assertEquals("0,2 3,4", fragments(pane.getMatchedText().getMatches(text, 1, 8)));
            // A range with no match gives null, not an empty array.
            assertEquals("null", fragments(pane.getMatchedText().getMatches(text, 0, 1)));
            // The last event carries the current matcher; at least one event carried null, and the
            // first did not.
            assertEquals(pane.getMatchedText(), fired.get(fired.size() - 1));
            assertTrue(fired.contains(null));
            assertFalse(fired.get(0) == null);
        });
    }

    /**
     * The timeout ends the test if the backward resolver keeps returning to the empty match.
     */
    @Test(timeout = 10000)
    public void backwardResolverStopsAtAnEmptyMatch() throws Throwable {
        FindTextPane[] pane = new FindTextPane[1];
        onEdt(() -> {
            editor("abc\n");
            JDialog dialog = Search.createFindTextDialog(frame, "Find", editor);
            pane[0] = (FindTextPane) dialog.getContentPane();
            pane[0].setOption(FindTextPane.BackwardSearchOption, Boolean.TRUE);
            pane[0].setOption(FindTextPane.RegexSearchOption, Boolean.TRUE);
            pane[0].setSearchText("$");
            press(dialog);
        });
        // "$" matches the empty string at the end, 3,0, and the backward resolver gives just that
        // one match.
        assertEquals("3,0", fragments(pane[0].getMatchedText().getMatches("abc".toCharArray(), 0, 3)));
    }

    /**
     * Joins matches as "start,length" separated by blanks; null gives "null" and an empty array an
     * empty string.
     */
    static String fragments(Fragment[] matches) {
        if (matches == null)
            return "null";
        StringBuilder s = new StringBuilder();
        for (Fragment f : matches)
            s.append(s.length() > 0 ? " " : "").append(f.getStartOffset()).append(',').append(f.getLength());
        return s.toString();
    }
}
