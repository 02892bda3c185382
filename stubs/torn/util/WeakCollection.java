/* Small working replacement of the maker's torn.util.WeakCollection, written from this project's callers. */
package torn.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/** Holds its elements weakly in the backing collection; collected ones drop out. */
public class WeakCollection {
    private final Collection references;

    public WeakCollection(Collection backing) {
        this.references = backing;
    }

    public void add(Object element) {
        references.add(new WeakReference(element));
    }

    /** The elements still alive, over a snapshot; cleared references are purged. */
    public Iterator iterator() {
        ArrayList live = new ArrayList(references.size());
        for (Iterator it = references.iterator(); it.hasNext(); ) {
            Object element = ((WeakReference) it.next()).get();
            if (element == null)
                it.remove();
            else
                live.add(element);
        }
        return Collections.unmodifiableList(live).iterator();
    }
}
