package torn.editor.context;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import torn.gui.EventDispatchers;
import torn.util.ListenerList;

/**
 * An abstract base implementation of the Editor interface which manages
 * content change listeners.
 */
public abstract class AbstractEditor implements Editor 
{
  /**
   * Typical content type (default).
   */
  public final static String DEFAULT_CONTENT_TYPE = "DEFAULT_CONTENT_TYPE";

  /**
   * Holds registered listeners.
   */
  protected ListenerList listenerList = new ListenerList();

  /**
   * Add a listener for content changes.
   */
  public void addContentChangeListener(ChangeListener l) {
    // The list files each listener under this type, so add, remove and fire must all use the same
    // one.
    listenerList.add(l, ChangeListener.class);
  }

  /**
   * Remove a listener for content changes.
   */
  public void removeContentChangeListener(ChangeListener l) {
    listenerList.remove(l, ChangeListener.class);
  }

  /**
   * Fire a content change event. This is a convenience method for descendants
   * whenever they want to broadcast an event.
   */
  protected void fireContentChanged() {
    listenerList.dispatchEvent(EventDispatchers.changeEventDispatcher,
                               ChangeListener.class, new ChangeEvent(this));
  }

  /**
   * Get the typed content type for this Editor.
   * Simply returns DEFAULT_CONTENT_TYPE.
   */
  public String getContentType() {
    // Subclasses override this when they need a distinct type; the context caches content per
    // type, so two editors that share a type share cached content.
    return DEFAULT_CONTENT_TYPE;
  }
}
