/* Small working replacement of the maker's torn.gui.ComponentStyle, written from this project's callers. */
package torn.gui;

import java.awt.Component;

/** Applies a look (margins, text positions and such) to a component. */
public interface ComponentStyle {
    void setupComponent(Component component);
}
