/*
 * Keeps sticky notes for each Swing Document in a weak map from document to list, and tells
 * registered listeners of each change. add puts a note at the front of its document's list and
 * remove drops the first equal note, and each fires a per-note event. setAll replaces or clears
 * the whole list and fires a collection event. A list is dropped when it would become empty, so
 * stored lists are never empty and getAll returns null for a document without notes.
 */
package torn.editor.sticky;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.WeakHashMap;

import javax.swing.text.Document;

import torn.util.ListenerList;

public class DefaultStickyNotes implements StickyNotes
{
  /**
   * Weak keys let an entry disappear once its document is no longer reachable elsewhere; each
   * value is an ArrayList of StickyNote.
   */
  private final WeakHashMap stickyNotesForDocument = new WeakHashMap(37);
  
  protected ListenerList listenerList = new ListenerList();
  
  /*
   * StickyNotes implementation.
   *=============================================================================================*/
  
  /**
   * {@inheritDoc}
   */
  public StickyNote[] getAll(Document document)
  {
    if (document == null)
      throw new IllegalArgumentException();
    
    ArrayList list = (ArrayList) stickyNotesForDocument.get(document);
    
    // Returns a fresh array each time, so callers cannot change the stored list through it.
    return list != null
            ? (StickyNote[]) list.toArray(new StickyNote[list.size()])
            : null;
  }
  
  /**
   * {@inheritDoc}
   */
  public void setAll(Document document, StickyNote[] notes)
  {
    if (document == null)
      throw new IllegalArgumentException();
    
    // A null or empty array clears the document, and the event fires only if a list was actually
    // removed.
    if (notes == null || notes.length == 0) {
      if (stickyNotesForDocument.remove(document) != null)
        fireCollectionChanged(document);
    }
    else {
      // Copies the array so later changes to it do not reach the stored list; this path fires even
      // when the notes are unchanged.
      ArrayList list = new ArrayList(Arrays.asList(notes));
      stickyNotesForDocument.put(document, list);
      fireCollectionChanged(document);
    }
  }
  
  /**
   * {@inheritDoc}
   */
  public void add(Document document, StickyNote note)
  {
    if (document == null || note == null)
      throw new IllegalArgumentException();
    
    ArrayList list = (ArrayList) stickyNotesForDocument.get(document);
    if (list == null) {
      list = new ArrayList();
      stickyNotesForDocument.put(document, list);
    }
    
    // The newest note goes first; duplicates are not checked, so the same note can be stored
    // twice.
    list.add(0, note);
    fireStickyNoteAdded(document, note);
  }
  
  /**
   * {@inheritDoc}
   */
  public void remove(Document document, StickyNote note)
  {
    if (document == null || note == null)
      throw new IllegalArgumentException();
    
    ArrayList list = (ArrayList) stickyNotesForDocument.get(document);
    // Removes only the first equal note, and nothing fires when the note is absent.
    if (list != null && list.remove(note)) {
      // Remove the whole list if empty
      if (list.isEmpty())
        stickyNotesForDocument.remove(document);
      
      fireStickyNoteRemoved(document, note);
    }
  }
  
  /**
   * {@inheritDoc}
   */
  public boolean contains(Document document, StickyNote note)
  {
    if (document == null || note == null)
      throw new IllegalArgumentException();
    
    ArrayList list = (ArrayList) stickyNotesForDocument.get(document);
    return list != null && list.contains(note);
  }
  
  /**
   * {@inheritDoc}
   */
  public void addStickyNotesListener(StickyNotesListener listener)
  {
    listenerList.add(listener);
  }
  
  /**
   * {@inheritDoc}
   */
  public void removeStickyNotesListener(StickyNotesListener listener)
  {
    listenerList.remove(listener);
  }
  
  /*
   * Event firing.
   *=============================================================================================*/
  
  protected void fireCollectionChanged(Document document)
  {
    listenerList.dispatchEvent(StickyNotesEvent.DISPATCHER,
                               new StickyNotesEvent(this, document));
  }
  
  protected void fireStickyNoteAdded(Document document, StickyNote note)
  {
    listenerList.dispatchEvent(StickyNotesEvent.DISPATCHER,
                               new StickyNotesEvent(this, document, 0, note));
  }
  
  protected void fireStickyNoteRemoved(Document document, StickyNote note)
  {
    listenerList.dispatchEvent(StickyNotesEvent.DISPATCHER,
                               new StickyNotesEvent(this, document, 1, note));
  }
}
