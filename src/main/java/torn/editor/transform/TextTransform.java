package torn.editor.transform;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import torn.editor.common.Fragment;

/**
 * 
 * A common interface for text transformations such as case changes.
 * 
 */
public interface TextTransform {
	
	/**
	 * Transforms the given fragment of the document in place.
	 * @param doc the document holding the text
	 * @param area the fragment of the document to transform
	 * @return the fragment of the document that holds the transformed text
	 */
	Fragment transformText(Document doc, Fragment area) throws BadLocationException;
}
