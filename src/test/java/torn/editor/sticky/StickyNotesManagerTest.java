/*
 * Shows a five-line JEditorPane in a frame, stores one note at offset 4 before a
 * StickyNotesManager is installed, then works the manager through its painter component. The tests
 * cover hit-testing and painting, reinstalling, dragging, in-place editing and the popup menu.
 * Setup, teardown and each test body run on the event dispatch thread through onEdt. Mouse events
 * go straight to the painter, taken as the pane's last child, and the note editor is found as the
 * scroll pane at child index 0.
 */
package torn.editor.sticky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static torn.editor.Editors.onEdt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import torn.dynamic.Factory;
import torn.editor.Editors;
import torn.editor.syntax.SyntaxDocument;

public class StickyNotesManagerTest {

    /**
     * A distinct colour that the paint test looks for among the rendered pixels.
     */
    static final Color NOTE_COLOR = new Color(250, 20, 240);

    final StickyNotes notes = new DefaultStickyNotes();
    final StickyNote note = new StickyNote(4, "first", NOTE_COLOR);
    JEditorPane pane;
    JFrame frame;
    StickyNotesManager manager;

    @Before
    public void setUp() throws Exception {
        onEdt(() -> {
            pane = Editors.pane(new JEditorPane(), "line one\nline two\nline three\nline four\nline five\n");
            frame = Editors.show(pane, 500, 400);
            // Stored before the manager is installed.
            notes.add(pane.getDocument(), note);
            manager = new StickyNotesManager(notes);
            manager.install(pane);
        });
    }

    @After
    public void tearDown() throws Exception {
        onEdt(() -> {
            manager.uninstall(pane);
            frame.dispose();
        });
    }

    /**
     * The painter is taken as the pane's last child, because an open note editor is added ahead of
     * it at index 0.
     */
    Component painter() {
        return pane.getComponent(pane.getComponentCount() - 1);
    }

    /**
     * Shifts the point 3 pixels right and down from the corner of the caret rectangle, so it lands
     * inside the character cell rather than on its edge.
     */
    Point at(int offset) throws Exception {
        Rectangle r = pane.modelToView(offset);
        return new Point(r.x + 3, r.y + 3);
    }

    void mouse(int id, Point p, int modifiers, boolean popupTrigger) {
        Component painter = painter();
        // Sent straight to the painter with click count 1; popupTrigger is passed through, so a
        // popup can be tested on press as well as on release.
        painter.dispatchEvent(new MouseEvent(painter, id, System.currentTimeMillis(), modifiers, p.x, p.y, 1,
                popupTrigger, MouseEvent.BUTTON1));
    }

    void click(Point p) {
        mouse(MouseEvent.MOUSE_PRESSED, p, InputEvent.BUTTON1_DOWN_MASK, false);
        mouse(MouseEvent.MOUSE_RELEASED, p, 0, false);
    }

    /** Clicks the note, types the text into the editor it opens and presses the key. */
    void edit(String text, int keyCode) throws Exception {
        // Offset 4 is where the note sits, so the click opens its editor.
        click(at(4));
        // The editor is a JTextArea inside a JScrollPane, which becomes the pane's first child
        // while it is open.
        JTextArea area = (JTextArea) ((JScrollPane) pane.getComponent(0)).getViewport().getView();
        area.setText(text);
        area.dispatchEvent(new KeyEvent(area, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, keyCode,
                KeyEvent.CHAR_UNDEFINED));
        // Once Enter or Escape closes the editor, the painter is again the first child.
        assertSame("the editor is removed", painter(), pane.getComponent(0));
    }

    @Test
    public void showsTheDocumentsNotesAtTheirPositions() throws Exception {
        onEdt(() -> {
            // Hit-testing works on pane coordinates: the point over offset 4 gives back the very
            // note stored before install.
            assertSame(note, manager.getStickyNoteAt(at(4).x, at(4).y));
            StickyNote later = new StickyNote(20, "later", Color.yellow);
            // A note added to the store after install can be hit at once.
            notes.add(pane.getDocument(), later);
            assertSame(later, manager.getStickyNoteAt(at(20).x, at(20).y));
            assertSame(note, manager.getStickyNoteAt(at(4).x, at(4).y));

            BufferedImage image = new BufferedImage(pane.getWidth(), pane.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics g = image.getGraphics();
            pane.paint(g);
            g.dispose();
            // The sample is 10 pixels right of the note's anchor point, where the note body is
            // expected in NOTE_COLOR.
            assertEquals(NOTE_COLOR.getRGB(), image.getRGB(at(4).x + 10, at(4).y + 3));

            // After the pane gets a new document, nothing is found at offset 0, so the manager
            // follows the pane's document.
            pane.setDocument(new SyntaxDocument());
            assertNull(manager.getStickyNoteAt(at(0).x, at(0).y));
        });
    }

    @Test
    public void dropsTheNotesOnUninstall() throws Exception {
        onEdt(() -> {
            // After uninstall the manager holds no notes. Changing the note text and the renderer
            // meanwhile does not stop a reinstall from reloading the same note from the store.
            manager.uninstall(pane);
            note.setText("changed");
            manager.setStickyNoteRenderer(new DefaultStickyNoteRenderer());
            assertFalse(manager.contains(note));
            manager.install(pane);
            assertSame(note, manager.getStickyNoteAt(at(4).x, at(4).y));
        });
    }

    @Test
    public void selectsAndDragsANote() throws Exception {
        onEdt(() -> {
            Point from = at(4);
            // The target is 5 pixels right and two line heights plus 5 pixels lower, so the drop
            // lands on a different line.
            Point to = new Point(from.x + 5, from.y + 2 * pane.modelToView(4).height + 5);
            mouse(MouseEvent.MOUSE_PRESSED, from, InputEvent.BUTTON1_DOWN_MASK, false);
            assertSame(note, manager.getSelectedStickyNote());
            mouse(MouseEvent.MOUSE_DRAGGED, to, InputEvent.BUTTON1_DOWN_MASK, false);
            mouse(MouseEvent.MOUSE_RELEASED, to, 0, false);

            Rectangle origin = pane.modelToView(4);
            // The expected offset is the note's own view origin moved by the drag delta and mapped
            // back to the model.
            int dropped = pane.viewToModel(new Point(origin.x + to.x - from.x, origin.y + to.y - from.y));
            assertNotEquals(4, dropped);
            assertEquals(dropped, note.getPosition());
            assertSame(note, manager.getStickyNoteAt(to.x, to.y));
            // Only the painter is a child of the pane, so a press-drag-release opens no editor.
            assertEquals("a drag opens no editor", 1, pane.getComponentCount());
        });
    }

    @Test
    public void editsANoteInPlace() throws Exception {
        // Enter commits the typed text, Escape discards it, and committing an empty text deletes
        // the note from both the store and the manager.
        onEdt(() -> edit("changed", KeyEvent.VK_ENTER));
        onEdt(() -> {
            assertEquals("changed", note.getText());
            edit("dropped", KeyEvent.VK_ESCAPE);
        });
        onEdt(() -> {
            assertEquals("changed", note.getText());
            edit("", KeyEvent.VK_ENTER);
        });
        onEdt(() -> {
            assertFalse(notes.contains(pane.getDocument(), note));
            assertFalse(manager.contains(note));
        });
    }

    @Test
    public void showsThePopupMenuOverNotes() throws Exception {
        JPopupMenu menu = new JPopupMenu();
        menu.add("Delete");
        // Counts the factory's calls; a one-element array lets the anonymous class change it.
        int[] made = new int[1];
        onEdt(() -> {
            manager.setPopupMenu(new Factory() {
                public Object createObject() {
                    made[0]++;
                    return menu;
                }
            });
            // A right-button press flagged as popup trigger over a note shows the menu, and so
            // does a release flagged the same way. The factory is asked only once across both, so
            // the same menu is reused.
            mouse(MouseEvent.MOUSE_PRESSED, at(4), InputEvent.BUTTON3_DOWN_MASK, true);
            assertTrue(menu.isVisible());
            menu.setVisible(false);
            mouse(MouseEvent.MOUSE_RELEASED, at(4), 0, true);
            assertTrue(menu.isVisible());
            menu.setVisible(false);
            assertEquals(1, made[0]);
        });
    }
}
