/* Small working replacement of the maker's torn.util.ResourceManager, written from this project's callers. */
package torn.util;

import java.util.ArrayList;

import javax.swing.Icon;

/** Looks images up in the registered pools, in the order they were added. */
public class ResourceManager {
    private static final ArrayList pools = new ArrayList();

    private ResourceManager() {
    }

    public static synchronized void addResourcePool(SimpleImageResourcePool pool) {
        pools.add(pool);
    }

    /** The first pool's image of that name, or null when no pool has it. */
    public static synchronized Icon getIcon(String name) {
        for (int i = 0; i < pools.size(); i++) {
            Icon icon = ((SimpleImageResourcePool) pools.get(i)).getIcon(name);
            if (icon != null)
                return icon;
        }
        return null;
    }
}
