/* Small working replacement of the maker's torn.gui.customize.UIPreferences, written from this project's callers. */
package torn.gui.customize;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

import torn.gui.ComponentStyle;

/** A package's texts, icons and component styles, by key. */
public class UIPreferences {
    /** Key to resource: a String text, an Icon or a ComponentStyle. */
    protected Map resources = new HashMap();

    /** The text under that key, or null. */
    public String getText(String key) {
        return (String) resources.get(key);
    }

    public Icon getIcon(String key) {
        return (Icon) resources.get(key);
    }

    public void setIcon(String key, Icon icon) {
        resources.put(key, icon);
    }

    public ComponentStyle getComponentStyle(String key) {
        return (ComponentStyle) resources.get(key);
    }

    public void setComponentStyle(String key, ComponentStyle style) {
        resources.put(key, style);
    }
}
