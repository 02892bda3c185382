package torn.editor.textblock;

/**
 * A view whose children can be hidden one by one; a hidden child takes no space and is not
 * painted.
 */
public interface FilterableView {
	
	/**
	 * True unless the child at viewIndex has been hidden.
	 */
	public boolean isVisible(int viewIndex);
	
	public void setVisible(int viewIndex, boolean visible);
	
	/**
	 * Shows or hides the children [viewIndex0, viewIndex1).
	 */
	public void setVisible(int viewIndex0, int viewIndex1, boolean visible);
	
	/**
	 * Applies to every child of the view at once.
	 */
	public void setAllVisible(boolean visible);
}
