/* Small working replacement of the maker's torn.gui.GUIUtils, written from this project's callers. */
package torn.gui;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.ListDataListener;

public class GUIUtils {
    private GUIUtils() {
    }

    /** A model with no items; it never changes, so it keeps no listeners. */
    public static final ComboBoxModel emptyComboBoxModel = new ComboBoxModel() {
        public int getSize() {
            return 0;
        }

        public Object getElementAt(int index) {
            throw new IndexOutOfBoundsException("empty model: " + index);
        }

        public Object getSelectedItem() {
            return null;
        }

        public void setSelectedItem(Object item) {
            // nothing to select
        }

        public void addListDataListener(ListDataListener l) {
        }

        public void removeListDataListener(ListDataListener l) {
        }
    };

    /** A panel laying out its children top to bottom. */
    public static JPanel createVerticalPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        return panel;
    }

    /** The component inside a panel with the given border. */
    public static JComponent borderComponent(Component component, Border border) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(component, BorderLayout.CENTER);
        panel.setBorder(border);
        return panel;
    }

    /**
     * The component kept at the given side (SwingConstants NORTH, SOUTH, EAST or WEST) of a
     * panel, at its preferred height (or width), the rest left empty.
     */
    public static JComponent align(Component component, int side) {
        String position;
        switch (side) {
        case SwingConstants.NORTH: position = BorderLayout.NORTH; break;
        case SwingConstants.SOUTH: position = BorderLayout.SOUTH; break;
        case SwingConstants.EAST: position = BorderLayout.EAST; break;
        case SwingConstants.WEST: position = BorderLayout.WEST; break;
        default: throw new IllegalArgumentException("side " + side);
        }
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(component, position);
        return panel;
    }

    /** Binds the key to the action in the component's input map for that condition. */
    public static void addKeyBinding(JComponent component, Action action, KeyStroke key, int condition) {
        component.getInputMap(condition).put(key, action);
        component.getActionMap().put(action, action);
    }

    /**
     * The component stops consuming the key: it is bound to a name with no action, which
     * JComponent treats as unhandled, so the ancestors' and the window's bindings get it.
     */
    public static void blockKeyBinding(JComponent component, KeyStroke key, int condition) {
        component.getInputMap(condition).put(key, "none");
    }
}
