/*
 * Tests EditContext with a context that keeps texts in a map and a single text editor. The cases
 * cover keeping unsaved text per item across switches, saving, revoking, reloading, load failures
 * and deletion. One listener records each context event as "id:item", and another counts
 * modification-state notifications, so each test checks both the sequence of events and the count.
 * setUp is not run by JUnit, so each test calls it inside onEdt, which builds and registers the
 * editor on the event thread.
 */
package torn.editor.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static torn.editor.Editors.onEdt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JEditorPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.junit.Test;

import torn.editor.Editors;

public class EditContextTest {

    /** An editor of an item's text in a JEditorPane; the user's typing is its content change. */
    static class TextEditor extends AbstractEditor implements DocumentListener {
        final JEditorPane pane;
        Object item;

        TextEditor() throws Exception {
            pane = Editors.pane(new JEditorPane(), "");
            pane.getDocument().addDocumentListener(this);
        }

        public Object getEditedItem() {
            return item;
        }

        public Object getContent() {
            return pane.getText();
        }

        public void setContent(Object item, Object content) {
            this.item = item;
            pane.setText((String) content);
        }

        public void clearContent() {
            item = null;
            pane.setText("");
        }

        /**
         * Appends at the end of the text through the caret, as typing would.
         */
        void type(String text) {
            pane.setCaretPosition(pane.getDocument().getLength());
            pane.replaceSelection(text);
        }

        public void insertUpdate(DocumentEvent e) {
            fireContentChanged();
        }

        public void removeUpdate(DocumentEvent e) {
            fireContentChanged();
        }

        /**
         * Attribute changes are not content changes.
         */
        public void changedUpdate(DocumentEvent e) {
        }
    }

    /** Items are names of texts kept in a map; a missing name fails to load. */
    static class MapContext extends EditContext {
        final Map<Object, Object> storage = new HashMap<Object, Object>();

        /**
         * Uses containsKey, so only a missing name fails, while a name stored with null still
         * loads.
         */
        protected Object loadContent(Object item, String contentType) throws StorageException {
            if (!storage.containsKey(item)) throw new StorageException("no " + item);
            return storage.get(item);
        }

        /**
         * Writes the editor's current content for each item to the map under the default content
         * type.
         */
        protected void storeContent(Object[] items) {
            for (int i = 0; i < items.length; i++)
                storage.put(items[i], getEditedContent(items[i], AbstractEditor.DEFAULT_CONTENT_TYPE));
        }

        public void delete(Object item) {
            storage.remove(item);
            notifyItemDeleted(item);
        }
    }

    final MapContext context = new MapContext();
    final List<String> events = new ArrayList<String>();
    /**
     * A one-element array, so the lambda in setUp can count.
     */
    final int[] stateChanges = new int[1];
    final List<String> errors = new ArrayList<String>();
    final StorageErrorHandler handler = new StorageErrorHandler() {
        public void handleStorageError(Object item, String contentType, StorageException e) {
            errors.add(item + ": " + e.getMessage());
        }
    };
    TextEditor editor;

    void setUp() throws Exception {
        context.storage.put("a", "text a");
        context.storage.put("b", "text b");
        editor = new TextEditor();
        context.register(editor);
        context.addEditContextListener(new EditContextListener() {
            public void editContextChanged(EditContextEvent e) {
                assertSame(context, e.getSource());
                events.add(e.getID() + ":" + e.getEditItem());
            }
        });
        // Counts each modification-state notification.
        context.addModificationStateListener(e -> stateChanges[0]++);
    }

    @Test
    public void keepsUnsavedEditsPerItemAndSavesThem() throws Exception {
        onEdt(() -> {
            setUp();
            context.setEditedItem(editor, "a");
            assertEquals("text a", editor.getContent());
            assertFalse(context.isAnyItemModified());

            // The "!" makes a modified. Switching to b keeps "text a!" in the context, and
            // switching back shows it again.
            editor.type("!");
            context.setEditedItem(editor, "b");
            assertEquals("text b", editor.getContent());
            assertTrue(context.isItemModified("a"));
            assertFalse(context.isItemModified("b"));
            context.setEditedItem(editor, "a");
            assertEquals("text a!", editor.getContent());

            context.saveChanges("a");
            assertEquals("text a!", context.storage.get("a"));
            assertFalse(context.isAnyItemModified());

            editor.type("?");
            context.setEditedItem(editor, "b");
            editor.type("+");
            context.saveAllChanges();
            assertEquals("text a!?", context.storage.get("a"));
            assertEquals("text b+", context.storage.get("b"));
            assertFalse(context.isAnyItemModified());
            // The five events match, in order, the first edit of a, the save of a, the next edit
            // of a, the first edit of b, and saveAllChanges with a null item. The same five steps
            // give the five state changes.
            assertEquals("[101:a, 102:a, 101:a, 101:b, 103:null]", events.toString());
            assertEquals(5, stateChanges[0]);
        });
    }

    @Test
    public void revokesAndReloads() throws Exception {
        onEdt(() -> {
            setUp();
            context.setEditedItem(editor, "a");
            editor.type("!");
            context.storage.put("a", "stored a");
            // Because a is modified, the reload leaves the editor text alone, although the
            // expected events still include 106 for it.
            context.reload("a", handler);
            assertEquals("a modified item is not reloaded", "text a!", editor.getContent());

            context.revokeChanges("a", handler);
            assertEquals("stored a", editor.getContent());
            assertFalse(context.isItemModified("a"));

            context.storage.put("a", "again a");
            // After the revoke, a is no longer modified, so this reload does show the new stored
            // text. Only the edit and the revoke change the modification state, which gives two.
            context.reload("a", handler);
            assertEquals("again a", editor.getContent());
            assertEquals("[101:a, 106:a, 104:a, 106:a]", events.toString());
            assertEquals(2, stateChanges[0]);
        });
    }

    @Test
    public void loadFailuresGoToTheHandler() throws Exception {
        onEdt(() -> {
            setUp();
            context.setEditedItem(editor, "a");
            editor.type("!");
            // With a removed from the map, loadContent throws. revokeChanges hands the error to
            // the handler, and a still ends up not modified.
            context.storage.remove("a");
            context.revokeChanges("a", handler);
            assertEquals("[a: no a]", errors.toString());
            assertFalse(context.isItemModified("a"));
            // setEditedItem takes no handler, so the StorageException for "c" reaches the caller,
            // and the editor keeps item a.
            try {
                context.setEditedItem(editor, "c");
                throw new AssertionError("no StorageException");
            } catch (StorageException e) {
                assertEquals("a", editor.getEditedItem());
            }
        });
    }

    @Test
    public void deletingAModifiedItemTellsTheModificationStateListeners() throws Exception {
        onEdt(() -> {
            setUp();
            context.setEditedItem(editor, "a");
            editor.type("!");
            // Deleting a modified item clears the editor through clearContent and drops its
            // modified state. The edit and the delete are the two state changes.
            context.delete("a");
            assertNull(editor.getEditedItem());
            assertFalse(context.isAnyItemModified());
            assertEquals("[101:a, 100:a]", events.toString());
            assertEquals(2, stateChanges[0]);
        });
    }
}
