/* Small working replacement of the maker's torn.util.ListenerList, written from this project's callers. */
package torn.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;

/**
 * Listeners, each filed under a type (or none). The array is replaced on every change, so
 * dispatch runs over a snapshot while listeners add or remove themselves.
 */
public class ListenerList {
    private static final Object[] EMPTY = new Object[0];

    /** Pairs of (type, listener); the type is null for listeners added without one. */
    private volatile Object[] entries = EMPTY;

    public void add(Object listener) {
        add(listener, null);
    }

    public synchronized void add(Object listener, Class type) {
        if (listener == null)
            return;
        Object[] old = entries;
        Object[] grown = new Object[old.length + 2];
        System.arraycopy(old, 0, grown, 0, old.length);
        grown[old.length] = type;
        grown[old.length + 1] = listener;
        entries = grown;
    }

    public void remove(Object listener) {
        remove(listener, null);
    }

    /** Removes the last registration of the listener under that type. */
    public synchronized void remove(Object listener, Class type) {
        Object[] old = entries;
        for (int i = old.length - 2; i >= 0; i -= 2) {
            if (old[i + 1] == listener && old[i] == type) {
                Object[] shrunk = new Object[old.length - 2];
                System.arraycopy(old, 0, shrunk, 0, i);
                System.arraycopy(old, i + 2, shrunk, i, old.length - i - 2);
                entries = shrunk;
                return;
            }
        }
    }

    public boolean isEmpty() {
        return entries.length == 0;
    }

    /** The listeners, in the order they were added, over a snapshot. */
    public Iterator iterator() {
        Object[] snapshot = entries;
        ArrayList listeners = new ArrayList(snapshot.length / 2);
        for (int i = 1; i < snapshot.length; i += 2)
            listeners.add(snapshot[i]);
        return Collections.unmodifiableList(listeners).iterator();
    }

    public void dispatchEvent(EventDispatcher dispatcher, EventObject e) {
        Object[] snapshot = entries;
        for (int i = 1; i < snapshot.length; i += 2)
            dispatcher.dispatchEvent(snapshot[i], e);
    }

    /** Dispatches only to the listeners filed under that type. */
    public void dispatchEvent(EventDispatcher dispatcher, Class type, EventObject e) {
        Object[] snapshot = entries;
        for (int i = 0; i < snapshot.length; i += 2) {
            if (snapshot[i] == type)
                dispatcher.dispatchEvent(snapshot[i + 1], e);
        }
    }
}
