package torn.editor.search;

import java.util.ArrayList;

import javax.swing.AbstractListModel;
import javax.swing.MutableComboBoxModel;

/**
 * Combo box model holding previously entered texts, the most recent first.
 */
public class History extends AbstractListModel implements MutableComboBoxModel {
/**
 * Index 0 is the most recent entry.
 */
private final ArrayList entries = new ArrayList();
private Object selectedItem;

public History() {
}

/**
 * Records an entry as the most recent one. An equal entry already held is
 * moved to the top rather than stored twice. The selected item stays as it
 * is, so the combo box editor keeps its text.
 */
public void add (final Object entry) {
    // Found by equals.
    final int index = entries.indexOf (entry);
    // Already on top: no events fire.
    if (index == 0)
	return;
    // A move fires a removal, then an insertion at 0.
    if (index > 0)
	removeElementAt (index);
    insertElementAt (entry, 0);
}

public void addElement (final Object obj) {
    // Appends as the oldest entry, unlike add.
    insertElementAt (obj, entries.size());
}

public void insertElementAt (final Object obj, final int index) {
    // An index past the size throws IndexOutOfBoundsException.
    entries.add (index, obj);
    fireIntervalAdded (this, index, index);
}

public void removeElement (final Object obj) {
    // Only the first equal entry goes.
    final int index = entries.indexOf (obj);
    if (index != -1)
	removeElementAt (index);
}

public void removeElementAt (final int index) {
    entries.remove (index);
    fireIntervalRemoved (this, index, index);
}

public Object getSelectedItem() {
    return selectedItem;
}

public void setSelectedItem (final Object item) {
    // Null-safe; an unchanged selection fires no event.
    if (item==null ? selectedItem==null : item.equals(selectedItem))
	return;
    selectedItem = item;
    // Index -1 tells the combo box that the selection changed.
    fireContentsChanged (this, -1, -1);
}

public int getSize() {
    return entries.size();
}

public Object getElementAt (final int index) {
    return entries.get (index);
}

}
