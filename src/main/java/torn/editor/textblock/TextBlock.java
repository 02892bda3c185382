package torn.editor.textblock;

/**
 * A run of whole lines of a document, [getStartLine(), getEndLine()), kept by a TextBlockModel.
 */
public interface TextBlock {

	public int getStartLine();
	
	/**
	 * The line just past the block's last line.
	 */
	public int getEndLine();
	
	/**
	 * The offset where the block's first line starts.
	 */
	public int getStartOffset();
	
	/**
	 * The offset where the block's last line ends.
	 */
	public int getEndOffset();
	
	/**
	 * Reads the value stored by putProperty under name.
	 */
	public Object getProperty(String name);
	
	/**
	 * Values are kept with the block, not with its model.
	 */
	public void putProperty(String name, Object value);
	
	/**
	 * The model holding the block, null once it is removed.
	 */
	public TextBlockModel getModel();
	
	/**
	 * The block's place in its model, -1 once it is removed.
	 */
	public int getIndex();
}
