package torn.editor.sticky;

import java.util.EventObject;

import javax.swing.text.Document;

import torn.util.EventDispatcher;

/**
 * Tells that a note was added to or removed from a document's notes, or that the document's
 * whole set of notes was replaced.
 */
public class StickyNotesEvent extends EventObject
{
  /** The type of an event made without a note: the document's content changed. */
  private static final int CONTENT_CHANGED = -1;
  
  /**
   * Calls stickyNoteAdded (type 0), stickyNoteRemoved (type 1) or contentChanged of a
   * StickyNotesListener.
   */
  public static final EventDispatcher DISPATCHER = new EventDispatcher()
  {
    public void dispatchEvent(Object listener, EventObject e) {
      StickyNotesEvent event = (StickyNotesEvent) e;
      StickyNotesListener l = (StickyNotesListener) listener;
      // Any type other than 0 and 1, including CONTENT_CHANGED (-1), goes to contentChanged.
      switch (event.type) {
        case 0:
          l.stickyNoteAdded(event);
          break;
        case 1:
          l.stickyNoteRemoved(event);
          break;
        default:
          l.contentChanged(event);
      }
    }
  };
  
  private final Document document;
  private final int type;
  private final StickyNote note;
  
  /**
   * An event telling that the document's notes were replaced as a whole.
   */
  public StickyNotesEvent(Object src, Document doc)
  {
    // A content-changed event carries no note, so getStickyNote returns null for it.
    this(src, doc, CONTENT_CHANGED, null);
  }
  
  /**
   * An event telling that the note was added (type 0) or removed (type 1).
   */
  public StickyNotesEvent(Object src, Document doc, int type, StickyNote note)
  {
    // EventObject refuses a null source with an IllegalArgumentException.
    super(src);
    this.document = doc;
    this.type = type;
    this.note = note;
  }
  
  public Document getDocument()
  {
    return document;
  }
  
  /**
   * The note added or removed; null when the whole content changed.
   */
  public StickyNote getStickyNote()
  {
    return note;
  }
}
