/* Small working replacement of the maker's event dispatcher type of torn.util, written from this project's callers. */
package torn.util;

import java.util.EventObject;

/** Delivers one event to one listener by calling the listener's method for that event. */
public interface EventDispatcher {
    void dispatchEvent(Object listener, EventObject e);
}
