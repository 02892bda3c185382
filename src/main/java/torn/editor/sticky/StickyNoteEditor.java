package torn.editor.sticky;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.event.CellEditorListener;
import javax.swing.text.JTextComponent;

/**
 * This interface defines API for a {@code StickyNote}s's editor.
 */
public interface StickyNoteEditor
{
  /**
   * Returns the component used by this editor for a sticky-note value.
   *
   * @param editor  the {@code JTextComponent} which gets the editor component
   * @param bounds  bounds of sticky-note rectangle being edited
   * @param value   the value of the sticky-note to be edited
   * @param background  background color belonging to the sticky-note being edited
   * @return  the component used for editing, after it has been set to the needed value
   */
  Component getStickyNoteEditorComponent(JTextComponent editor, Rectangle bounds, String value, Color background);
  
  /**
   * Tells the editor to stop and accept the edited value.
   */
  void stopEditing();
  
  /**
   * Tells the editor to cancel editing and not accept any edited value.
   */
  void cancelEditing();
  
  /**
   * Returns the edited value.
   *
   * @return  the current value of this sticky-note's editor.
   */
  String getEditorValue();
  
  /**
   * Adds a listener to the list that is notified when the editor stops or cancels editing.
   *
   * @param listener  listener to be added
   */
  void addCellEditorListener(CellEditorListener listener);
  
  /**
   * Removes a listener from the list that is notified when the editor stops or cancels editing.
   *
   * @param listener  listener to be removed
   */
  void removeCellEditorListener(CellEditorListener listener);
}
