/*
 * Receives events from a sticky-notes store about notes added, removed or changed.
 */
package torn.editor.sticky;

import java.util.EventListener;

public interface StickyNotesListener extends EventListener
{
  void stickyNoteAdded(StickyNotesEvent event);
  void stickyNoteRemoved(StickyNotesEvent event);
  void contentChanged(StickyNotesEvent event);
}
