/*
 * Records document edits for undo and redo as a list of compound edits, with activeEditIndex
 * marking the last entry that can be undone. An incoming edit joins the open compound edit if it
 * arrives within the coalesce threshold; otherwise a new compound edit starts. Redoable entries
 * are discarded first, and the oldest entry is dropped once the list grows past maxUndoItems. Undo
 * and redo move the index and notify the change listeners.
 */
package torn.editor.undo;

import java.util.ArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;

import torn.gui.EventDispatchers;
import torn.util.ListenerList;

/**
 * <p>UndoRedoManager manages a list of undoable/redoable edits. Edits that
 *    arrive within the coalesce threshold of each other are collected into
 *    one compound edit. At most maxUndoItems compound edits are kept.</p>
 */

public class UndoRedoManager implements UndoableEditListener {
	
	private final ArrayList editList = new ArrayList();
	/**
	 * Entries 0 to activeEditIndex can be undone and entries above it can be redone; -1 means
	 * there is nothing to undo.
	 */
	private int activeEditIndex = -1;
	private long lastEditEventTimestamp = 0;
	
	private int maxUndoItems = 20;
	private int coalesceUndoableEditsThreshold = 250;
	
	protected ListenerList listenerList = new ListenerList();

	/**
	 * On a CompoundEdit, die() is passed on to every contained edit.
	 */
	private void removeEdit(int idx) {
		CompoundEdit edit = (CompoundEdit) editList.get(idx);
		edit.die();
		editList.remove(idx);
	}

	public void undoableEditHappened(UndoableEditEvent e) {
		boolean oldCanUndo = canUndo();
		boolean oldCanRedo = canRedo();

		// first drop the edits that could still be redone
		
		for (int i = editList.size() - 1; i > activeEditIndex; i--) {
			removeEdit(i);
		}
		
		long now = System.currentTimeMillis();
		
		CompoundEdit active = activeEditIndex == -1 ? null : (CompoundEdit) editList.get(activeEditIndex);
		// A gap exactly equal to the threshold still coalesces: with 250 ms, edits at 1000 and
		// 1250 share one compound edit, while an edit at 1251 would start another. A compound edit
		// that undo or redo has ended never takes further edits.
		if (active == null || !active.isInProgress() || (now - lastEditEventTimestamp) > coalesceUndoableEditsThreshold) {
			// close the active edit
			if (active != null && active.isInProgress()) {
				active.end();
			}
			// start a new one
			activeEditIndex++;
			active = new CompoundEdit();
			editList.add(active);
		}
		
		active.addEdit(e.getEdit());
		lastEditEventTimestamp = now;
		
		if (editList.size() > maxUndoItems) {
			removeEdit(0);
			// the oldest edit was dropped, so the index shifts down
			activeEditIndex--;
		}
		
		// After an edit, canUndo is true and canRedo is false, so listeners are notified only when
		// one of these differs from before.
		if (oldCanRedo || !oldCanUndo) {
			fireStateChanged();
		}
	}
	
	public boolean canUndo() {
		return activeEditIndex >= 0;
	}
	public boolean canRedo() {
		return activeEditIndex < editList.size() - 1;
	}
	
	public void clear() {
		for (int i = editList.size() - 1; i >= 0; i--) {
			removeEdit(i);
		}
		activeEditIndex = -1;
		fireStateChanged();
	}
	
	public void undo() throws CannotUndoException {
		if (!canUndo()) {
			throw new CannotUndoException();
		}
		CompoundEdit active = (CompoundEdit) editList.get(activeEditIndex);
		// Ending the edit here keeps a later edit from being merged into a compound edit that has
		// already been undone.
		if (active.isInProgress()) {
			active.end();
		}
		active.undo();
		activeEditIndex--;
		fireStateChanged();
	}

	public void redo() throws CannotRedoException {
		if (!canRedo()) {
			throw new CannotRedoException();
		}
		activeEditIndex++;
		CompoundEdit active = (CompoundEdit) editList.get(activeEditIndex);
		if (active.isInProgress()) {
			active.end();
		}
		active.redo();
		fireStateChanged();
	}

	public int getCoalesceUndoableEditsThreshold() {
		return coalesceUndoableEditsThreshold;
	}
	public void setCoalesceUndoableEditsThreshold(int ms) {
		if (ms < 0) {
			throw new IllegalArgumentException();
		}
		coalesceUndoableEditsThreshold = ms;
	}
	public int getMaxUndoItems() {
		return maxUndoItems;
	}
	public void setMaxUndoItems(int n) {
		if (n < 1) {
			throw new IllegalArgumentException();
		}
		if (maxUndoItems != n) {
			maxUndoItems = n;
			// For example, with 25 entries, the index at 22 and a new limit of 20, the overflow of
			// 5 moves the index to 17 and the five oldest entries go. If the index had been 2, it
			// would fall below -1, so the whole history is cleared instead.
			int overflow = editList.size() - maxUndoItems;
			if (overflow > 0) {
				activeEditIndex -= overflow;
				if (activeEditIndex < -1) {
					clear();
				} else {
					for (; overflow > 0; --overflow) {
						removeEdit(0);
					}
				}
				fireStateChanged();
			}
		}
	}

	public void addChangeListener(final ChangeListener listener) {
		listenerList.add(listener, ChangeListener.class);
	}

	public void removeChangeListener(final ChangeListener listener) {
		listenerList.remove(listener, ChangeListener.class);
	}

	protected void fireStateChanged() {
		if (!listenerList.isEmpty()) {
			listenerList.dispatchEvent(
					EventDispatchers.changeEventDispatcher,
					ChangeListener.class,
					new ChangeEvent(this)
				);
		}
	}
}
