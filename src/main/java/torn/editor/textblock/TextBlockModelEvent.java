package torn.editor.textblock;

import java.util.EventObject;

import torn.util.EventDispatcher;

/**
 * One batch of changes of a TextBlockModel: the blocks inserted, removed and changed, and whether
 * the model was given another document.
 */
public abstract class TextBlockModelEvent extends EventObject {
	
	/**
	 * Calls the listener's nodelChanged.
	 */
	public static final EventDispatcher DISPATCHER = new EventDispatcher() {
		// The listener must be a TextBlockModelListener, or the cast throws ClassCastException.
		public void dispatchEvent(Object listener, EventObject e) {
			((TextBlockModelListener) listener).nodelChanged((TextBlockModelEvent) e);
		}
	};
	
	/**
	 * The source is the model whose blocks changed.
	 */
	protected TextBlockModelEvent(TextBlockModel source) {
		super(source);
	}
	
	public abstract boolean hasDocumentChanged();
	
	public abstract TextBlock[] getChangedBlocks();
	
	public abstract TextBlock[] getInsertedBlocks();
	
	public abstract TextBlock[] getRemovedBlocks();
}
