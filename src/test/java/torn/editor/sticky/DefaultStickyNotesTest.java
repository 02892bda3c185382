/*
 * Drives DefaultStickyNotes through adds, removes and setAll calls on two documents, and checks
 * both the stored notes and the log that the listener writes. The listener tells the documents
 * apart by their "name" property, and the whole log is compared as one string at the end.
 */
package torn.editor.sticky;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import org.junit.Test;

public class DefaultStickyNotesTest {

    /**
     * Events in the order they fired, as readable strings.
     */
    final List<String> events = new ArrayList<String>();

    final StickyNotesListener listener = new StickyNotesListener() {
        public void stickyNoteAdded(StickyNotesEvent e) {
            events.add("added " + e.getStickyNote().getText() + " to " + e.getDocument().getProperty("name"));
        }

        public void stickyNoteRemoved(StickyNotesEvent e) {
            events.add("removed " + e.getStickyNote().getText() + " from " + e.getDocument().getProperty("name"));
        }

        public void contentChanged(StickyNotesEvent e) {
            events.add("content of " + e.getDocument().getProperty("name"));
        }
    };

    /**
     * A PlainDocument tagged with a "name" property, which the listener prints.
     */
    static Document document(String name) {
        Document document = new PlainDocument();
        document.putProperty("name", name);
        return document;
    }

    @Test
    public void keepsNotesPerDocumentAndFiresEvents() {
        DefaultStickyNotes notes = new DefaultStickyNotes();
        notes.addStickyNotesListener(listener);
        Document a = document("a"), b = document("b");
        StickyNote one = new StickyNote(0, "one", Color.yellow);
        StickyNote two = new StickyNote(3, "two", Color.yellow);
        notes.add(a, one);
        notes.add(a, two);
        // Removing a note from a document that holds none fires no event: the log has no entry for
        // b here.
        notes.remove(b, one);
        assertArrayEquals(new StickyNote[] {two, one}, notes.getAll(a));
        // A document that has never held a note gives null rather than an empty array.
        assertNull(notes.getAll(b));
        assertFalse(notes.contains(b, one));

        notes.remove(a, two);
        // The second remove of a note that is already gone adds nothing to the log.
        notes.remove(a, two);
        // setAll logs a single contentChanged event, not add events. The two setAll calls on a
        // together add only one "content of a" to the log, and a ends with getAll returning null.
        notes.setAll(b, new StickyNote[] {two});
        notes.setAll(a, null);
        notes.setAll(a, new StickyNote[0]);
        assertTrue(notes.contains(b, two));
        assertNull(notes.getAll(a));
        assertEquals("[added one to a, added two to a, removed two from a, content of b, content of a]",
                events.toString());
    }
}
