/*
 * Tests how UndoRedoManager groups a SyntaxDocument's undoable edits and undoes them. Edits closer
 * in time than the coalescing threshold form one group, which undo and redo treat as a single
 * step. The count of change-listener calls is kept in changes. typeApart makes every part its own
 * group, so later tests can count undo steps one group per part.
 */
package torn.editor.undo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.swing.text.Document;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.junit.Test;

import torn.editor.syntax.SyntaxDocument;

public class UndoRedoManagerTest {

    final Document document = new SyntaxDocument();
    final UndoRedoManager manager = new UndoRedoManager();
    int changes;

    public UndoRedoManagerTest() {
        document.addUndoableEditListener(manager);
        manager.addChangeListener(e -> changes++);
    }

    String text() throws Exception {
        return document.getText(0, document.getLength());
    }

    /** Types each string at the end, as a separate group: the threshold is passed between them. */
    void typeApart(String... parts) throws Exception {
        // With a threshold of 0, any two inserts made at different millisecond readings fall into
        // separate groups.
        manager.setCoalesceUndoableEditsThreshold(0);
        for (String part : parts) {
            long start = System.currentTimeMillis();
            while (System.currentTimeMillis() == start) Thread.sleep(1);
            document.insertString(document.getLength(), part, null);
        }
    }

    @Test
    public void editsCloseInTimeUndoAsOneGroup() throws Exception {
        manager.setCoalesceUndoableEditsThreshold(60000);
        document.insertString(0, "ab", null);
        document.remove(0, 1);
        document.insertString(1, "c", null);
        // Three edits within the 60-second threshold make one group, and the listener fires once
        // for that group, not once per edit. Undo and redo below add one call each, which brings
        // the count to 3.
        assertEquals(1, changes);
        manager.undo();
        assertEquals("", text());
        assertFalse(manager.canUndo());
        manager.redo();
        // "ab", then "b" after the removal, then "c" inserted at 1, giving "bc".
        assertEquals("bc", text());
        assertFalse(manager.canRedo());
        assertEquals(3, changes);
    }

    @Test
    public void groupsUndoAndRedoOneAtATime() throws Exception {
        typeApart("a", "b", "c");
        manager.undo();
        manager.undo();
        assertEquals("a", text());
        manager.redo();
        assertEquals("ab", text());
        typeApart("d");
        // Typing "d" after undoing "c" drops "c" from the redo list. The three undos below take
        // back "d", "b" and "a".
        assertFalse("a new edit drops the redoable groups", manager.canRedo());
        manager.undo();
        manager.undo();
        manager.undo();
        assertEquals("", text());
        try {
            manager.undo();
            fail();
        } catch (CannotUndoException expected) {
        }
        manager.clear();
        try {
            manager.redo();
            fail();
        } catch (CannotRedoException expected) {
        }
    }

    @Test
    public void keepsAtMostMaxUndoItemsGroups() throws Exception {
        manager.setMaxUndoItems(3);
        typeApart("a", "b", "c", "d", "e");
        for (int i = 0; i < 3; i++) manager.undo();
        // Of five groups only the last three are kept, so undoing "e", "d" and "c" leaves "ab".
        assertEquals("ab", text());
        assertFalse(manager.canUndo());

        manager.redo();
        manager.redo();
        // With "c" and "d" done and "e" undone, the limit of 2 keeps "d" and "e". One undo then
        // exhausts the history, and both redos still succeed.
        manager.setMaxUndoItems(2);
        assertEquals("abcd", text());
        manager.undo();
        assertFalse(manager.canUndo());
        manager.redo();
        manager.redo();
        assertEquals("abcde", text());

        manager.undo();
        manager.undo();
        // The groups "d" and "e" are both undone, and a limit of 1 clears the whole history while
        // leaving the text at "abc".
        manager.setMaxUndoItems(1);
        assertFalse("an undone group can't go alone: all go", manager.canUndo() || manager.canRedo());
        assertEquals("abc", text());
    }
}
