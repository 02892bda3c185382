/* Small working replacement of the maker's torn.gui.EventDispatchers, written from this project's callers. */
package torn.gui;

import java.util.EventObject;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import torn.util.EventDispatcher;

public class EventDispatchers {
    private EventDispatchers() {
    }

    /** Calls stateChanged of a ChangeListener. */
    public static final EventDispatcher changeEventDispatcher = new EventDispatcher() {
        public void dispatchEvent(Object listener, EventObject e) {
            ((ChangeListener) listener).stateChanged((ChangeEvent) e);
        }
    };
}
