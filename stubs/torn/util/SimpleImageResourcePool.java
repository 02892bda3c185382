/* Small working replacement of the maker's torn.util.SimpleImageResourcePool, written from this project's callers. */
package torn.util;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/** Images loaded from a class loader under a base path. */
public class SimpleImageResourcePool {
    private final ClassLoader loader;
    private final String basePath;

    public SimpleImageResourcePool(ClassLoader loader, String basePath) {
        this.loader = loader;
        this.basePath = basePath;
    }

    /** The image basePath/name, or null when the loader has no such resource. */
    Icon getIcon(String name) {
        String path = basePath + "/" + name;
        URL url = loader != null ? loader.getResource(path) : ClassLoader.getSystemResource(path);
        return url != null ? new ImageIcon(url) : null;
    }
}
