/* Small working replacement of the maker's torn.gui.DataModels, written from this project's callers. */
package torn.gui;

import javax.swing.AbstractListModel;
import javax.swing.ListModel;

public class DataModels {
    private DataModels() {
    }

    /** A read-only list model over the array (not copied). */
    public static ListModel createListModel(final Object[] items) {
        return new AbstractListModel() {
            public int getSize() {
                return items.length;
            }

            public Object getElementAt(int index) {
                return items[index];
            }
        };
    }
}
