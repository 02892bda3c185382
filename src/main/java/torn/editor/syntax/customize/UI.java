/*
 * Supplies the customizer's localized label texts and registers the editor's image resources. Its
 * static blocks register an image pool under torn/editor/images, then copy every key of the
 * customize resource bundle into one shared Preferences object, which getPreferences returns.
 */
package torn.editor.syntax.customize;

import java.util.Enumeration;
import java.util.ResourceBundle;

import torn.gui.customize.UIPreferences;
import torn.util.ResourceManager;
import torn.util.SimpleImageResourcePool;

/**
 * This class provides resources for the syntax highlighting customizer.
 */
public class UI {

    static {
        // add resources to Resource manager
        ResourceManager.addResourcePool
                (new SimpleImageResourcePool
                        (UI.class.getClassLoader(),
                                "torn/editor/images"));
    }
    /**
     * Static initializers run in textual order, so this field must be declared before the block
     * that fills it, which would otherwise see null.
     */
    private static final Preferences preferences = new Preferences();

    public UI() {
    }

    static {
        // ResourceBundle.getBundle throws MissingResourceException when the bundle is absent,
        // which makes the class fail to initialize.
        ResourceBundle bundle =
                ResourceBundle.getBundle("torn/editor/syntax/customize/customize");
        preferences.loadFromResourceBundle(bundle);
    }

    /**
     * Returns the properties for this app.
     */
    public static UIPreferences getPreferences() {
        return preferences;
    }

    static final class Preferences extends UIPreferences {

        Preferences() {
            super();
        }

        public void loadFromResourceBundle(ResourceBundle bundle) {
            // Copies each bundle key and its string value into the inherited resources table.
            Enumeration keys = bundle.getKeys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                resources.put(key, bundle.getString(key));
            }
        }

    }

}
