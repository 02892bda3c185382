/*
 * Stores sticky notes for each document: read, replace, add, remove and test membership, with
 * listeners told of changes.
 */
package torn.editor.sticky;

import javax.swing.text.Document;

public interface StickyNotes
{
  StickyNote[] getAll(Document document);
  void setAll(Document document, StickyNote notes[]);
  
  void add(Document document, StickyNote note);
  void remove(Document document, StickyNote note);
  boolean contains(Document document, StickyNote note);
  
  void addStickyNotesListener(StickyNotesListener listener);
  void removeStickyNotesListener(StickyNotesListener listener);
}
