package torn.editor.sticky;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collection;
import java.util.HashMap;

import javax.swing.CellRendererPane;
import javax.swing.JPopupMenu;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import torn.dynamic.Factory;
import torn.editor.common.PendingTasks;
import torn.util.CollectionUtils;

/**
 * Installs and paints sticky notes on the given text component. A specific StickyNotes may also be specified. The
 * manager installs its painter component as the first child of the text component. A sticky note editor component is
 * also installed as a child, if currently editing a sticky note. The sticky notes are painted and can be selected,
 * dragged and edited by mouse.
 */

public class StickyNotesManager {
    /**
     * The sticky notes associated with this manager.
     */
    private StickyNotes stickyNotes;
    /**
     * The sticky notes managed by this manager.
     */
    private StickyNote[] stickyNoteList;
    /**
     * The sticky note render.
     */
    private StickyNoteRenderer renderer = defaultStickyNoteRenderer;
    /**
     * The sticky note editor.
     */
    private StickyNoteEditor editor = defaultStickyNoteEditor;
    /**
     * The text component used to position the sticky notes.
     */
    private JTextComponent textComponent;

    /**
     * When true, a note whose edit ends with null or empty text is removed from the StickyNotes
     * instead of keeping the empty text; this applies to both cancelled and stopped edits.
     */
    private boolean autoRemoveIfEmpty = true;
    /**
     * The default sticky note render.
     */
    private static final StickyNoteRenderer defaultStickyNoteRenderer = new DefaultStickyNoteRenderer();
    /**
     * The default sticky note editor.
     */
    private static final StickyNoteEditor defaultStickyNoteEditor = new DefaultStickyNoteEditor();
    /**
     * The handler for component events on the text component.
     */
    private final ContainerHandler componentHandler = new ContainerHandler();
    /**
     * The mouse event handler.
     */
    private final MouseHandler mouseHandler = new MouseHandler();
    /**
     * The handler for changes in associated sticky notes.
     */
    private final StickyNoteDataHandler stickyNoteDataHandler = new StickyNoteDataHandler();
    /**
     * The handler for events relating to the sticky note editor.
     */
    private final EditorHandler editorHandler = new EditorHandler();
    /**
     * The painter that paints the sticky notes.
     */
    private final Painter painter = new Painter();
    /**
     * The sticky note being edited.
     */
    private StickyNote editedStickyNote;
    /**
     * The installed editor component.
     */
    private Component installedEditorComponent;
    /**
     * The selected sticky note.
     */
    private StickyNote selectedStickyNote = null;
    /**
     * The property change report generator.
     */
    private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
    /**
     * The component popup menu handler.
     */
    private PopupMenuHandler popupMenuHandler;

    public StickyNotesManager() {
        this(new DefaultStickyNotes());
    }


    /**
     * Creates a sticky notes manager for the given notes.
     *
     * @param stickyNotes The notes, must not be null.
     */

    public StickyNotesManager(StickyNotes stickyNotes) {
        if (stickyNotes == null)
            throw new IllegalArgumentException();
        this.stickyNotes = stickyNotes;
        this.stickyNotes.addStickyNotesListener(stickyNoteDataHandler);
        // The editor listener is added by install and removed by uninstall, so the shared default
        // editor does not keep managers that are not installed. A null editor disables editing.
        // Mouse listeners are attached to the painter once, for the whole life of the manager,
        // independent of install and uninstall.
        mouseHandler.install();
    }


    /**
     * Returns the text component that this manager is associated with.
     */

    public JTextComponent getTextComponent() {
        return textComponent;
    }


    /**
     * Returns the StickyNotes object which defines the sticky notes managed
     * by this manager.
     */

    public StickyNotes getStickyNotes() {
        return stickyNotes;
    }


    /**
     * Sets the StickyNotes object which defines the sticky notes managed
     * by this object.
     */

    public void setStickyNotes(StickyNotes stickyNotes) {
        if (stickyNotes == null)
            throw new IllegalArgumentException();
        if (this.stickyNotes != null)
            this.stickyNotes.removeStickyNotesListener(stickyNoteDataHandler);
        this.stickyNotes = stickyNotes;
        this.stickyNotes.addStickyNotesListener(stickyNoteDataHandler);
        // Rebuilding the content for the new source also cancels any edit and clears cached
        // allocations.
        stickyNoteDataHandler.documentChange();
    }


    /**
     * Returns the StickyNoteRender which is used to render the sticky notes
     * painted by this manager.
     */

    public StickyNoteRenderer getStickyNoteRenderer() {
        return renderer;
    }


    /**
     * Sets the StickyNoteRender which is used to render the sticky notes
     * painted by this manager.
     */

    public void setStickyNoteRenderer(StickyNoteRenderer renderer) {
        if (renderer == null)
            throw new IllegalArgumentException();
        StickyNoteRenderer oldRenderer = this.renderer;
        this.renderer = renderer;
        painter.changeAllNotify();
        propertyChangeSupport.firePropertyChange("renderer", oldRenderer, renderer);
    }


    /**
     * Returns the StickyNoteEditor object which is used to provide the editor
     * componenet when a sticky note is edited.
     */

    public StickyNoteEditor getStickyNoteEditor() {
        return editor;
    }


    /**
     * Sets the StickyNoteEditor object which is used to provide the editor
     * componenet when a sticky note is edited.
     */

    public void setStickyNoteEditor(StickyNoteEditor editor) {
        StickyNoteEditor oldEditor = this.editor;
        if (this.editor != null)
            this.editor.removeCellEditorListener(editorHandler);
        this.editor = editor;
        if (this.editor != null && textComponent != null)
            this.editor.addCellEditorListener(editorHandler);
        propertyChangeSupport.firePropertyChange("editor", oldEditor, editor);
    }


    /**
     * Installs the sticky notes painter component on the given text component.
     *
     * @throws IllegalArgumentException if the component is null or this manager is already installed.
     */

    public void install(JTextComponent textComponent) {
        if (textComponent == null)
            throw new IllegalArgumentException("Null component to install to");
        // A manager serves one text component at a time; uninstall must run before it can be
        // installed on another.
        if (this.textComponent != null)
            throw new IllegalArgumentException("Already installed to : " + this.textComponent);
        this.textComponent = textComponent;
        if (editor != null)
            editor.addCellEditorListener(editorHandler);
        componentHandler.install(textComponent);
        stickyNoteDataHandler.install(textComponent);
        stickyNoteDataHandler.documentChange();
    }


    /**
     * Removes the painter component from the given text component, and
     * associated components.
     *
     * @throws IllegalArgumentException if the given text component is not the one this manager is installed on.
     */

    public void uninstall(JTextComponent component) {
        if (component == null)
            throw new IllegalArgumentException("Null component to uninstall from");
        if (component != textComponent)
            throw new IllegalArgumentException("Bad component to uninstall from");
        // Editing is cancelled while textComponent is still set, because removing an empty note
        // needs the component's document.
        if (editor != null) {
            editor.cancelEditing();
            editor.removeCellEditorListener(editorHandler);
        }
        componentHandler.uninstall(component);
        stickyNoteDataHandler.uninstall(component);
        // After this, event handlers that check textComponent ignore further notifications.
        textComponent = null;
        // Drops the content and its note listeners, so nothing is laid out without a text component.
        stickyNoteDataHandler.documentChange();
    }


    /**
     * Sets the visibility of the sticky notes. If the notes are made invisible
     * and an editor component is used to edit the content, the editing is
     * cancelled.
     */

    public void setVisible(boolean b) {
        if (b != isVisible()) {
            painter.setVisible(b);
            if (!b && editor != null)
                editor.cancelEditing();
            // The old value is always !b here, because the call returns early when visibility does
            // not change.
            propertyChangeSupport.firePropertyChange("visible", !b, b);
        }
    }


    /**
     * Returns the visibility of the sticky notes.
     */

    public boolean isVisible() {
        return painter.isVisible();
    }


    /**
     * Edits the given sticky note. Any current editing is stopped first.
     * If the manager is not installed, no editor exists, or the note has no
     * allocation, nothing happens.
     *
     * @param editedStickyNote The sticky note to edit.
     * @throws IllegalArgumentException if the given sticky note is not part of the managed content.
     */

    public void editStickyNote(StickyNote editedStickyNote) {
        if (!contains(editedStickyNote))
            throw new IllegalArgumentException();
        // When the manager is not installed, or when no editor is set, the call does nothing, even
        // for a valid note.
        if (textComponent == null || editor == null)
            return;
        // Stopping the current edit commits it through editingStopped, which uninstalls that
        // editor before this note's editor is installed.
        editor.stopEditing();
        Rectangle allocation = painter.getAllocation(editedStickyNote);
        if (allocation == null)
            return;
        // Repainting the note's cached area before editedStickyNote is set erases it; paint then
        // skips the note while the editor covers it.
        painter.repaint(editedStickyNote);
        this.editedStickyNote = editedStickyNote;
        installEditor(allocation, editedStickyNote.getText(), editedStickyNote.getColor());
    }


    /**
     * Installs the editor component of the StickyNoteEditor to edit the
     * sticky note with the given properties.
     */

    protected void installEditor(Rectangle bounds, String text, Color color) {
        installedEditorComponent = editor.getStickyNoteEditorComponent(textComponent, bounds, text, color);
        // The editor is added at index 0, above the painter. ContainerHandler.run accepts the
        // editor as child 0, so the painter is not pushed back over it.
        textComponent.add(installedEditorComponent, 0);
        textComponent.repaint(bounds);
    }


    /**
     * Uninstalls the text editor component of the StickyNoteEditor.
     */

    protected void uninstallEditor() {
        if (installedEditorComponent != null) {
            // Focus is read before removal because removing the component loses it. Focus goes
            // back to the text component only if the editor had it.
            boolean hasFocus = installedEditorComponent.hasFocus();
            textComponent.repaint(installedEditorComponent.getBounds());
            textComponent.remove(installedEditorComponent);
            installedEditorComponent = null;
            if (hasFocus)
                textComponent.requestFocus();
            // The note is repainted while editedStickyNote still refers to it; it is cleared right
            // after, so the next paint draws the note again.
            painter.repaint(editedStickyNote);
            editedStickyNote = null;
        }
    }


    /**
     * Sets the selected sticky note. Nothing happens if it is the same as the
     * currently selected sticky note. The sticky note is moved to the first
     * place of the content list returned by the {@link #getContent} method.
     *
     * @param selectedStickyNote The sticky note to set selected. May be null to remove selection.
     * @throws IllegalArgumentException if the note is not null and not in the managed content.
     */

    public void setSelectedStickyNote(StickyNote selectedStickyNote) {
        if (selectedStickyNote != this.selectedStickyNote) {
            if (selectedStickyNote != null && !contains(selectedStickyNote))
                throw new IllegalArgumentException();
            if (selectedStickyNote != null) {
                // The selected note is swapped with the one at index 0, not shifted, so the other
                // notes keep their positions apart from the one that changed place.
                int index = CollectionUtils.indexOf(stickyNoteList, selectedStickyNote);
                if (index != 0) {
                    StickyNote temp = stickyNoteList[0];
                    stickyNoteList[0] = selectedStickyNote;
                    stickyNoteList[index] = temp;
                    // Only the newly selected note is repainted, since it now paints last, on top
                    // of any notes it overlaps.
                    painter.repaint(selectedStickyNote);
                }
            }
            StickyNote old = this.selectedStickyNote;
            this.selectedStickyNote = selectedStickyNote;
            propertyChangeSupport.firePropertyChange("selection", old, this.selectedStickyNote);
        }
    }


    /**
     * Returns the selected sticky note, or null if no note is selected.
     */

    public StickyNote getSelectedStickyNote() {
        return selectedStickyNote;
    }


    /**
     * Returns the sticky note at the given coordinates, or null if no such
     * sticky note exists.
     */

    public StickyNote getStickyNoteAt(int x, int y) {
        return painter.getStickyNoteAt(x, y);
    }


    /**
     * Adds a property change listener to the manager. Reported properties
     * are "content", "renderer", "editor", "visible", "selection" and
     * "autoRemoveIfEmpty".
     */

    public void addPropertyChangeListener(PropertyChangeListener p) {
        propertyChangeSupport.addPropertyChangeListener(p);
    }


    /**
     * Removes a property change listener from the manager.
     */

    public void removePropertyChangeListener(PropertyChangeListener p) {
        propertyChangeSupport.removePropertyChangeListener(p);
    }


    /**
     * Adds a property change listener to the manager.
     */

    public void addPropertyChangeListener(String property, PropertyChangeListener p) {
        propertyChangeSupport.addPropertyChangeListener(property, p);
    }


    /**
     * Removes a property change listener from the manager.
     */

    public void removePropertyChangeListener(String property, PropertyChangeListener p) {
        propertyChangeSupport.removePropertyChangeListener(property, p);
    }


    public void setAutoRemoveIfEmpty(boolean x) {
        if (autoRemoveIfEmpty != x) {
            autoRemoveIfEmpty = x;
            propertyChangeSupport.firePropertyChange("autoRemoveIfEmpty", !x, x);
        }
    }


    public boolean getAutoRemoveIfEmpty() {
        return autoRemoveIfEmpty;
    }


    /**
     * Returns an array of the sticky notes present in the current content.
     * The array is a new array, but the objects themselves are the
     * originals.
     */

    public StickyNote[] getContent() throws CloneNotSupportedException {
        // A null content stays null rather than becoming an empty array.
        return stickyNoteList == null ? null : stickyNoteList.clone();
    }


    /**
     * Returns true if the given sticky note is present in the current content.
     */

    public boolean contains(StickyNote object) {
        return stickyNoteList != null && CollectionUtils.contains(stickyNoteList, object);
    }


    /**
     * Sets the popup menu for the sticky notes. This is displayed on a
     * popup trigger over a sticky note.
     */

    public void setPopupMenu(JPopupMenu popup) {
        setPopupMenuObject(popup);
    }


    /**
     * Sets the popup menu factory for the sticky notes. This is used to
     * produce the popup menu on a popup trigger over a sticky note.
     */

    public void setPopupMenu(Factory factory) {
        setPopupMenuObject(factory);
    }


    /**
     * Sets the popup menu, or factory for sticky notes. This is displayed
     * on a popup trigger over a sticky note.
     */

    private void setPopupMenuObject(Object object) {
        if (popupMenuHandler != null)
            popupMenuHandler.uninstall();
        popupMenuHandler = object != null ? new PopupMenuHandler(object) : null;
        if (popupMenuHandler != null)
            popupMenuHandler.install();
    }

    /**
     * The editor handler.
     */
    final class EditorHandler implements CellEditorListener {
        public void editingCanceled(ChangeEvent e) {
            if (installedEditorComponent != null) {
                // On cancel, the note's stored text decides removal, so a note that was created
                // empty and whose edit was cancelled is deleted when auto-removal is on.
                String text = editedStickyNote.getText();
                if (autoRemoveIfEmpty && (text == null || text.length() == 0))
                    stickyNotes.remove(textComponent.getDocument(), editedStickyNote);
                uninstallEditor();
            }
        }


        public void editingStopped(ChangeEvent e) {
            if (installedEditorComponent != null) {
                // On stop, the editor's value decides: empty text removes the note when
                // auto-removal is on; otherwise the value is written to the note.
                String value = editor.getEditorValue();
                if (autoRemoveIfEmpty && (value == null || value.length() == 0))
                    stickyNotes.remove(textComponent.getDocument(), editedStickyNote);
                else
                    editedStickyNote.setText(value);
                uninstallEditor();
            }
        }
    }

    /**
     * Handles events from sticky notes.
     */
    final class StickyNoteDataHandler implements StickyNotesListener, PropertyChangeListener {

        /**
         * Catch all changes in the content, which may be a full document
         * replacement or an update to all sticky notes.
         */

        public void contentChanged(StickyNotesEvent event) {
            if (textComponent == null)
                return;
            // Selection is cleared before the document check, so a selected note still loses its
            // selection even when the event concerns another document.
            if (selectedStickyNote == event.getStickyNote())
                setSelectedStickyNote(null);
            Document currentDocument = textComponent.getDocument();
            if (currentDocument != event.getDocument())
                return;
            StickyNote[] previousList = stickyNoteList;
            // Listeners are moved from the old list to the new one, so each note in the current
            // content has exactly one listener from this handler.
            if (stickyNoteList != null)
                for (int i = 0; i < stickyNoteList.length; i++)
                    stickyNoteList[i].removePropertyChangeListener(this);
            stickyNoteList = stickyNotes.getAll(currentDocument);
            if (stickyNoteList != null)
                for (int i = 0; i < stickyNoteList.length; i++)
                    stickyNoteList[i].addPropertyChangeListener(this);
            painter.changeAllNotify();
            propertyChangeSupport.firePropertyChange("content", previousList, stickyNoteList);
        }


        public void stickyNoteAdded(StickyNotesEvent event) {
            if (textComponent == null)
                return;
            Document currentDocument = textComponent.getDocument();
            if (currentDocument != event.getDocument())
                return;
            StickyNote[] previousList = stickyNoteList;
            stickyNoteList = stickyNotes.getAll(currentDocument);
            StickyNote note = event.getStickyNote();
            // The list is fetched again from the StickyNotes instead of being edited locally, so
            // the order follows the source and any earlier move to the front by selection is lost.
            note.addPropertyChangeListener(this);
            painter.addNotify(note);
            propertyChangeSupport.firePropertyChange("content", previousList, stickyNoteList);
        }


        public void stickyNoteRemoved(StickyNotesEvent event) {
            if (textComponent == null)
                return;
            if (selectedStickyNote == event.getStickyNote())
                setSelectedStickyNote(null);
            Document currentDocument = textComponent.getDocument();
            if (currentDocument != event.getDocument())
                return;
            StickyNote[] previousList = stickyNoteList;
            stickyNoteList = stickyNotes.getAll(currentDocument);
            StickyNote note = event.getStickyNote();
            note.removePropertyChangeListener(this);
            painter.removeNotify(note);
            propertyChangeSupport.firePropertyChange("content", previousList, stickyNoteList);
        }

        /**
         * Handles changes of the sticky notes and of the text component's
         * document.
         */

        public void propertyChange(PropertyChangeEvent event) {
            // This listener is registered both on notes and, for the "document" property, on the
            // text component; the event source tells the two apart.
            if (event.getSource() instanceof StickyNote)
                stickyNoteChange(event);
            else
                documentChange();
        }


        void stickyNoteChange(PropertyChangeEvent event) {
            StickyNote note = (StickyNote) event.getSource();
            if (contains(note))
                painter.changeNotify(note);
        }


        void documentChange() {
            // Editing is cancelled first, because the edited note may not belong to the new
            // document.
            if (editor != null)
                editor.cancelEditing();
            StickyNote[] previousList = stickyNoteList;
            if (stickyNoteList != null)
                for (int i = 0; i < stickyNoteList.length; i++)
                    stickyNoteList[i].removePropertyChangeListener(this);
            // When the manager is not installed, the content becomes null rather than an empty
            // array.
            stickyNoteList = textComponent != null ? stickyNotes.getAll(textComponent.getDocument()) : null;
            if (stickyNoteList != null)
                for (int i = 0; i < stickyNoteList.length; i++)
                    stickyNoteList[i].addPropertyChangeListener(this);
            painter.changeAllNotify();
            propertyChangeSupport.firePropertyChange("content", previousList, stickyNoteList);
        }


        void install(JTextComponent component) {
            component.addPropertyChangeListener("document", this);
        }


        void uninstall(JTextComponent component) {
            component.removePropertyChangeListener("document", this);
        }
    }

    /**
     * The mouse event handler. When a sticky note is pressed and dragged,
     * the dragged allocation is used until the operation is done. If the
     * mouse is simply clicked, the sticky note editor is opened.
     */

    final class MouseHandler implements MouseListener, MouseMotionListener {
        /**
         * The sticky note beneath the press, or null if no sticky note was
         * present. This sticky note is the one that can be moved.
         */
        StickyNote draggableStickyNote;
        /**
         * The point at which the dragging starts (the mouse press point).
         */
        Point dragOrigin;
        /**
         * The allocation of the draggable sticky note, or null if no
         * dragging operation is active.
         */
        Rectangle draggedStickyNoteOrigin;
        /**
         * The bounds for the sticky note being dragged. This is only updated
         * during the dragging operation.
         */
        Rectangle draggedStickyNoteAlloc;

        public void mouseClicked(MouseEvent e) {
        }


        public void mousePressed(MouseEvent e) {
            StickyNote note = painter.getStickyNoteAt(e.getX(), e.getY());
            if (note != null) {
                setSelectedStickyNote(note);
                // Only a single left-button press can start a drag; double clicks and other
                // buttons only select.
                if (e.getClickCount() == 1 && SwingUtilities.isLeftMouseButton(e)) {
                    draggableStickyNote = note;
                    dragOrigin = e.getPoint();
                }
            }
        }


        public void mouseEntered(MouseEvent e) {
        }


        public void mouseExited(MouseEvent event) {
        }


        public void mouseReleased(MouseEvent e) {
            // After a real drag the release only clears the drag state, so a drag never opens the
            // editor.
            if (draggedStickyNoteOrigin != null) {
                // Already dragged before
                draggableStickyNote = null;
                draggedStickyNoteOrigin = null;
                draggedStickyNoteAlloc = null;
            } else if (isVisible()) {
                // Not dragged before, so if this is a click, display edit.
                draggableStickyNote = null;
                // Editing opens on release, not press, so that a press which turns into a drag
                // does not start editing.
                if (e.getClickCount() == 1 && SwingUtilities.isLeftMouseButton(e)) {
                    StickyNote note = painter.getStickyNoteAt(e.getX(), e.getY());
                    if (note != null)
                        editStickyNote(note);
                }
            }
        }


        public void mouseMoved(MouseEvent event) {
        }


        public void mouseDragged(MouseEvent e) {
            if (draggableStickyNote != null) {
                Point point = e.getPoint();
                // A press becomes a drag only after the pointer moves 10 pixels from the press
                // point. For example, a press at (100,50) followed by a drag to (106,57) is about
                // 9.2 pixels away, so it is still treated as a click.
                if (draggedStickyNoteOrigin == null) {
                    // Not yet dragged.
                    if (point.distance(dragOrigin) < 10)
                        return;
                    // We have moved at least 10 pixels away, so it is
                    // time to start moving the allocation with it.
                    draggedStickyNoteOrigin = painter.getAllocation(draggableStickyNote);
                }
                // The new bounds are the original allocation shifted by the pointer offset. With
                // an origin of (20,30) and a pointer move from (100,50) to (130,45), the result is
                // (50,25) with the same width and height.
                draggedStickyNoteAlloc = new Rectangle(draggedStickyNoteOrigin.x + point.x - dragOrigin.x,
                        draggedStickyNoteOrigin.y + point.y - dragOrigin.y, draggedStickyNoteOrigin.width,
                        draggedStickyNoteOrigin.height);

                // changeNotify finds the note in the cache and applies the dragged bounds through
                // updateDraggedPosition.
                painter.changeNotify(draggableStickyNote);
            }
        }


        /**
         * If the given note is the one that is being dragged, this method
         * will return the dragged position.
         */

        Rectangle getDraggedStickyNoteAlloc(StickyNote note) {
            if (draggedStickyNoteOrigin != null && note == draggableStickyNote)
                return draggedStickyNoteAlloc;
            else
                return null;
        }


        void install() {
            painter.addMouseListener(this);
            painter.addMouseMotionListener(this);
        }
    }

    /**
     * Handles component events for the container, resizing the painter as
     * necessary (the size of its parent).
     */

    final class ContainerHandler implements Runnable, ComponentListener, ContainerListener {
        /**
         * When any component of the container is added or removed, the
         * handler will check to see that the painter is the first component.
         */

        public void componentAdded(ContainerEvent event) {
            // Checking later avoids changing the child list from inside the container event that
            // reported the change.
            PendingTasks.invokeLater(this);
        }


        public void componentRemoved(ContainerEvent e) {
            PendingTasks.invokeLater(this);
        }


        /**
         * The check runs after the pending container change. The painter must be child 0, unless
         * the editor component holds index 0 because installEditor adds it there above the
         * painter. Otherwise the painter is reinstalled at the front.
         */
        public void run() {
            if (textComponent != null)
                if (textComponent.getComponentCount() == 0
                        || (textComponent.getComponent(0) != painter && textComponent.getComponent(0) != installedEditorComponent))
                    installPainter(textComponent);
        }


        public void componentHidden(ComponentEvent event) {
        }


        public void componentMoved(ComponentEvent event) {
        }


        public void componentShown(ComponentEvent event) {
        }


        /**
         * Resize the painter to the text component.
         */

        public void componentResized(ComponentEvent event) {
            // The painter always covers the whole text component, so its coordinates match the
            // text component's view coordinates.
            painter.setBounds(0, 0, textComponent.getWidth(), textComponent.getHeight());
        }


        void install(JTextComponent component) {
            installPainter(component);
            painter.setBounds(0, 0, component.getWidth(), component.getHeight());
            component.addContainerListener(this);
            component.addComponentListener(this);
        }


        void uninstall(JTextComponent component) {
            component.removeContainerListener(this);
            component.removeComponentListener(this);
            uninstallPainter(component);
        }


        void installPainter(JTextComponent component) {
            // Removing the painter first makes re-adding idempotent and puts the painter at index
            // 0, which is the top of the Swing z-order, above other children of the text
            // component.
            component.remove(painter);
            component.add(painter, 0);
            painter.setBounds(0, 0, component.getWidth(), component.getHeight());
            painter.changeAllNotify();
        }


        void uninstallPainter(JTextComponent component) {
            component.remove(painter);
            component.repaint();
        }
    }


    final class PopupMenuHandler extends MouseAdapter {
        Object popupMenu;


        PopupMenuHandler(Object popupMenu) {
            this.popupMenu = popupMenu;
        }


        public void mouseReleased(MouseEvent event) {
            // Popup triggers are checked on both press and release because the triggering event
            // depends on the platform.
            if (event.isPopupTrigger())
                mousePopupTrigger(event);
        }


        public void mousePressed(MouseEvent event) {
            if (event.isPopupTrigger())
                mousePopupTrigger(event);
        }


        void mousePopupTrigger(MouseEvent event) {
            Point point = event.getPoint();
            if (painter.getStickyNoteAt(point.x, point.y) != null) {
                getPopupMenu().show(painter, point.x, point.y);
            }
        }


        JPopupMenu getPopupMenu() {
            if (popupMenu instanceof Factory) {
                // A factory produces the menu once; the result replaces the factory, so later
                // triggers reuse the same menu.
                popupMenu = (JPopupMenu) ((Factory) popupMenu).createObject();
                if (!(popupMenu instanceof JPopupMenu))
                    throw new IllegalStateException("Factory did not produce JPopupMenu instance");
            }
            return (JPopupMenu) popupMenu;
        }


        void install() {
            painter.addMouseListener(this);
        }


        void uninstall() {
            painter.removeMouseListener(this);
            // In case it is visible, hide it.
            if (popupMenu instanceof JPopupMenu)
                ((JPopupMenu) popupMenu).setVisible(false);
        }
    }

    /**
     * The painter used to paint the sticky notes.
     */
    final class Painter extends Component {
        final CellRendererPane cellRendererPane;
        final HashMap allocations;
        boolean isMutating;


        Painter() {
            cellRendererPane = new CellRendererPane();
            allocations = new HashMap(17);
            isMutating = false;
        }


        /**
         * Hit testing is limited to the notes, so mouse events over plain text fall through the
         * painter to the text component underneath.
         */
        public boolean contains(Point p) {
            return contains(p.x, p.y);
        }


        public boolean contains(int x, int y) {
            return getStickyNoteAt(x, y) != null;
        }


        public void paint(Graphics g) {
            if (stickyNoteList == null)
                return;
            // Painting runs from the end of the list to the front, so index 0, where the selected
            // note is moved, is drawn last and appears on top. getStickyNoteAt searches from the
            // front, so hit testing matches what is drawn.
            for (int i = stickyNoteList.length - 1; i >= 0; i--) {
                StickyNote note = stickyNoteList[i];
                // The note being edited is skipped because the editor component installed at its
                // bounds takes its place.
                if (note != editedStickyNote)
                    paint(g, note);
            }
        }


        public void update(Graphics g) {
            paint(g);
        }


        void paint(Graphics g, StickyNote object) {
            Rectangle bounds = getAllocation(object);
            if (bounds != null && g.hitClip(bounds.x, bounds.y, bounds.width, bounds.height)) {
                Component component = renderer.getStickyNoteRendererComponent(textComponent, object);
                cellRendererPane.paintComponent(g, component, textComponent, bounds.x, bounds.y, bounds.width,
                        bounds.height, true);
            }
        }


        /**
         * Updates the position of the given sticky note from the
         * given rectangle.
         */

        void updateDraggedPosition(StickyNote note, Rectangle r) {
            // The dragged rectangle's top-left corner is mapped back to a document offset, so a
            // note dropped between characters snaps to the nearest model position rather than
            // keeping its pixel location.
            int position = textComponent.viewToModel(r.getLocation());
            // Prevent changeNotify from reacting to this update.
            isMutating = true;
            note.setPosition(position);
            isMutating = false;
        }


        Rectangle getAllocation(StickyNote note) {
            try {
                Rectangle r = (Rectangle) allocations.get(note);
                if (r == null) {
                    // Check to see if it's being dragged around.
                    r = mouseHandler.getDraggedStickyNoteAlloc(note);
                    if (r != null) {
                        // Yes, it is being dragged, so update original.
                        updateDraggedPosition(note, r);
                    } else {
                        // No, it's not being dragged, so recalculate
                        // from scratch.
                        int position = note.getPosition();
                        int length = textComponent.getDocument().getLength();
                        // modelToView needs an offset inside the document, so the stored position
                        // is clamped into 0..length-1. An empty document gives length 0, so the
                        // position becomes -1 and is then raised to 0.
                        if (position >= length)
                            position = length - 1;
                        if (position < 0)
                            position = 0;
                        // A null view rectangle (for example, before the text component is laid
                        // out) leaves nothing cached, so the allocation is tried again on the next
                        // call.
                        r = textComponent.modelToView(position);
                        if (r == null)
                            return null;
                        Component component = renderer.getStickyNoteRendererComponent(textComponent, note);
                        // Scrollable renderer components report their viewport size instead of
                        // their preferred size, so a long note is drawn at a bounded size.
                        r.setSize(component instanceof Scrollable
                                ? ((Scrollable) component).getPreferredScrollableViewportSize()
                                : component.getPreferredSize());
                    }
                    // The allocation is cached even while dragging, so after a drag the note stays
                    // where it was dropped until changeAllNotify or changeNotify replaces the
                    // entry.
                    allocations.put(note, r);
                }
                return r;
            } catch (BadLocationException e) {
                return null;
            }
        }


        StickyNote getStickyNoteAt(int x, int y) {
            if (stickyNoteList != null)
                for (int i = 0; i < stickyNoteList.length; i++) {
                    StickyNote note = stickyNoteList[i];
                    Rectangle r = getAllocation(note);
                    // A note without an allocation stops the whole search, so notes later in the
                    // list are not tested at this point.
                    if (r == null)
                        return null;
                    if (r.contains(x, y))
                        return note;
                }
            return null;
        }


        /**
         * Notifies that everything has changed. All cached allocations are
         * dropped and recomputed.
         */

        void changeAllNotify() {
            // Old rectangles are repainted before the cache is cleared; after clearing, their
            // areas could not be found again. When hidden, the cache is only dropped and is
            // rebuilt lazily.
            if (isVisible()) {
                for (Rectangle rectangle : (Collection<Rectangle>) allocations.values())
                    repaint(rectangle);
                allocations.clear();
                if (stickyNoteList != null)
                    for (int i = 0; i < stickyNoteList.length; i++) {
                        Rectangle r = getAllocation(stickyNoteList[i]);
                        if (r != null)
                            repaint(r);
                    }
            } else
                allocations.clear();
        }


        /**
         * Drops the allocation of the given sticky note and repaints its area.
         */

        void removeNotify(StickyNote object) {
            Rectangle old = (Rectangle) allocations.remove(object);
            if (old != null && isVisible())
                repaint(old);
        }


        /**
         * Notifies that this sticky note has been added.
         */

        void addNotify(StickyNote object) {
            if (isVisible()) {
                Rectangle r = getAllocation(object);
                if (r != null)
                    repaint(r);
            }
        }


        /**
         * Notify that a sticky note has changed. If the previous position
         * exists in allocations, it will be updated, and the position will
         * be computed if a repaint is to be initiated.
         */

        void changeNotify(StickyNote object) {
            if (isMutating)
                return;
            // A missing cached rectangle means the note was never laid out, or changeAllNotify
            // cleared it, so it is computed afresh. An existing one keeps its x and y and only
            // takes the renderer's new size.
            Rectangle oldRect = (Rectangle) allocations.get(object);
            if (oldRect == null) {
                if (isVisible()) {
                    // Was not there, but it may be there now.
                    Rectangle r = getAllocation(object);
                    if (r != null) {
                        // Yes, it is new, so repaint.
                        repaint();
                    }
                }
            } else {
                // Was there, and we probably have the cached value
                // for this sticky note.
                Rectangle r = mouseHandler.getDraggedStickyNoteAlloc(object);
                if (r != null) {
                    // It is being dragged.
                    updateDraggedPosition(object, r);
                } else {
                    // Not currently being dragged, so compute it.
                    Component component = renderer.getStickyNoteRendererComponent(textComponent, object);
                    Dimension dim = component instanceof Scrollable
                            ? ((Scrollable) component).getPreferredScrollableViewportSize()
                            : component.getPreferredSize();
                    r = new Rectangle(oldRect.x, oldRect.y, dim.width, dim.height);
                }
                // Update size and position if changed.
                allocations.put(object, r);
                if (isVisible()) {
                    // Both the old and the new rectangle are repainted so that the area left
                    // behind by a move or a shrink is cleared.
                    repaint(oldRect);
                    if (r != null)
                        repaint(r);
                }
            }
        }


        /**
         * Repaints the rectangle for the given object, if visible.
         */

        void repaint(StickyNote object) {
            Rectangle old = (Rectangle) allocations.get(object);
            if (old != null && isVisible())
                repaint(old);
        }


        void repaint(Rectangle r) {
            repaint(r.x, r.y, r.width, r.height);
        }


        public boolean isOpaque() {
            return false;
        }


        /**
         * Layout calls are no-ops, so adding, removing and resizing the painter never forces the
         * text component to lay out again.
         */
        public void invalidate() {
        }


        public void validate() {
        }


        public boolean isFocusTraversable() {
            return false;
        }
    }
}
