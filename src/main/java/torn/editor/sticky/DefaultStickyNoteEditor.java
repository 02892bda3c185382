/*
 * Edits a sticky note's text in a word-wrapping text area inside a bordered scroll pane, and tells
 * CellEditorListeners when editing ends. A caller gets the pane from getStickyNoteEditorComponent,
 * which loads the text, background and bounds. Escape fires editingCanceled, while Enter or losing
 * focus fires editingStopped, and getEditorValue then reads the text. When the pane is added to a
 * parent, it lays itself out and takes focus.
 */
package torn.editor.sticky;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.util.Iterator;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.text.JTextComponent;

import torn.dynamic.MethodInvocation;
import torn.gui.GenericAction;
import torn.util.ListenerList;

public class DefaultStickyNoteEditor implements StickyNoteEditor
{
  private final JTextArea textArea = new JTextArea(8, 20);
  private final JScrollPane editorComponent = new JScrollPane(textArea);
  
  /** List of "listener"-s for this editor. */
  protected ListenerList listenerList = new ListenerList();
  
  /**
   * Creates and configures a sticky-note editor.
   */
  public DefaultStickyNoteEditor()
  {
    textArea.setBorder(new EmptyBorder(4, 4, 4, 4));
    textArea.setWrapStyleWord(true);
    textArea.setLineWrap(true);
    editorComponent.setBorder(new LineBorder(Color.black, 1));
    // An explicit default cursor stops the pane from taking on whatever cursor its parent
    // component shows.
    editorComponent.setCursor(Cursor.getDefaultCursor());
    
    installKeyBindings();
    installFocusHandler();
    installValidationHandler();
  }
  
  private void installKeyBindings()
  {
    InputMap inputMap = textArea.getInputMap();
    ActionMap actionMap = textArea.getActionMap();
    
    // The char constants widen to int, so these are the key codes for Escape and Enter.
    inputMap.put(KeyStroke.getKeyStroke('\u001B', 0), "cancel");
    // Must run before the next line: Ctrl+Enter takes over whatever Enter was bound to, so that
    // action stays reachable once plain Enter is rebound to stop.
    inputMap.put(KeyStroke.getKeyStroke('\n', InputEvent.CTRL_MASK), inputMap.get(KeyStroke.getKeyStroke('\n', 0)));
    inputMap.put(KeyStroke.getKeyStroke('\n', 0), "stop");
    
    // The target methods are given by name as strings, so renaming cancelEditing or stopEditing
    // would detach these keys.
    actionMap.put("cancel", new GenericAction("cancel", new MethodInvocation(this, "cancelEditing")));
    actionMap.put("stop", new GenericAction("stop", new MethodInvocation(this, "stopEditing")));
  }
  
  private void installFocusHandler()
  {
    textArea.addFocusListener(new FocusAdapter() {
      public void focusLost(FocusEvent event) {
        // Clicking elsewhere commits the edit instead of discarding it.
        stopEditing();
      }
    });
  }
  
  private void installValidationHandler()
  {
    editorComponent.addAncestorListener(new AncestorListener()
    {
      public void ancestorAdded(AncestorEvent event) {
        // Lays the pane out once it has a parent, then focuses the text area so typing goes
        // straight in without a click.
        editorComponent.invalidate();
        editorComponent.validate();
        textArea.requestFocus();
      }
      
      public void ancestorRemoved(AncestorEvent event) {
      }
      
      public void ancestorMoved(AncestorEvent event) {
      }
    });
  }
  
  /*
   * StickyNoteEditor implementation.
   *=============================================================================================*/
  
  /**
   * {@inheritDoc}
   */
  public Component getStickyNoteEditorComponent(JTextComponent editor, Rectangle bounds, String value, Color background)
  {
    // A null value is shown as empty, so getEditorValue then returns an empty string rather than
    // null.
    textArea.setText(value != null ? value : "");
    textArea.setBackground(background);
    // Each call reconfigures the one shared pane and text area, so editing a second note replaces
    // the first note's text.
    editorComponent.setBounds(bounds);
    
    return editorComponent;
  }
  
  public void cancelEditing()
  {
    fireEditingCancelled();
  }
  
  public void stopEditing()
  {
    fireEditingStopped();
  }
  
  public String getEditorValue()
  {
    return textArea.getText();
  }
  
  public void addCellEditorListener(CellEditorListener listener)
  {
    listenerList.add(listener);
  }
  
  public void removeCellEditorListener(CellEditorListener listener)
  {
    listenerList.remove(listener);
  }
  
  protected void fireEditingCancelled()
  {
    // One event, with this editor as source, is shared by every listener.
    ChangeEvent event = new ChangeEvent(this);
    
    // Listeners run in ListenerList iteration order, and each entry is cast, so it must be a
    // CellEditorListener.
    for (Iterator iterator = listenerList.iterator(); iterator.hasNext(); ) {
      CellEditorListener listener = (CellEditorListener) iterator.next();
      listener.editingCanceled(event);
    }
  }
  
  protected void fireEditingStopped()
  {
    ChangeEvent event = new ChangeEvent(this);
    
    for (Iterator iterator = listenerList.iterator(); iterator.hasNext(); ) {
      CellEditorListener listener = (CellEditorListener) iterator.next();
      listener.editingStopped(event);
    }
  }
}
