package torn.editor.indent;

import javax.swing.text.Document;

/**
 * Indents lines of a document.
 * An engine used by name in {@link IndentationManager#setIndentEngineByName(String)}
 * needs a public no-argument constructor.
 */
public abstract class IndentEngine {

	/**
	 * Indents the line at pos.
	 * @return the new caret position
	 */
	public abstract int indentLine(Document doc, int pos);

	/**
	 * Indents the new line that begins at pos, just after a new line was inserted.
	 * @return the new caret position
	 */
	public abstract int indentNewLine(Document doc, int pos);
}
