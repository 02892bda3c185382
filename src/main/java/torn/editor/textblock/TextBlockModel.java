package torn.editor.textblock;

import javax.swing.text.Document;

/**
 *  Model of the text blocks of a document.
 *
 * @see         torn.editor.textblock.TextBlock
 */
public interface TextBlockModel {

	/**
	 * @param         document a value of type 'Document'
	 */
	public void setDocument(Document document);
	
	public Document getDocument();
	
	/**
	 * Returns the nearest block before the given line.
	 */
	public TextBlock getLastBlockBeforeLine(int lineNumber);
	
	/**
	 * Returns the nearest block after the given line.
	 */
	public TextBlock getFirstBlockAfterLine(int lineNumber);
	
	/**
	 * May return null when no block covers the line; the collapser's callers check for this.
	 */
	public TextBlock getBlockAtLine(int lineNumber);
	
	public int getBlockCount();
	
	public TextBlock getBlock(int i);
	
	public void addTextBlockModelListener(TextBlockModelListener listener);
	
	public void removeTextBlockModelListener(TextBlockModelListener listener);
}
