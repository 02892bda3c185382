package torn.editor.syntax;

/** 
 * A Tokenizer is the lowest level class of the syntax-highlighting framework.
 *	<P>
 *	Every Tokenizer has a single primary method: tokenizeLine() which is given
 *	a char[] buffer, an offset, and length, and logic to return a TokenSet
 *	object indicating the tokens within the char[] buffer between the offset
 *	and the offset + length.
 *	<P>
 *	Every Tokenizer includes methods to get the non-finite names of token types.
 *		For example, if you use a Tokenizer to decorate your text with
 *		Bold, Blue Comments then, the Tokenizer should also export appropriate
 *		names, in this case: "COMMENT", etc.
 *		These names can be looked up within StyleContexts.
 *	<P>
 *	If you subclass Tokenizer, you will need to:
 *	<ul>
 *		<li> include static fields which enumerate your token types (but be PUBLIC).
 *		<li> override getStyleName(int) to handle these token types.
 *		<li> override tokenizeLine(...).
 *	</ul>
 */

public abstract class Tokenizer {

	/**
	 * Token type 0 is the type reserved for text with no specific type.
	 */
	public static final int DEFAULT_TOKEN_TYPE = 0;

	/**
	 * These are the style names that getStyleName returns and that StyleContexts look up, so
	 * renaming one breaks the lookup of its style.
	 */
	public static final String Comment = "Comment";
	public static final String NormalText = "NormalText";
	public static final String InvalidText = "InvalidText";
	public static final String Literal = "Literal";
	public static final String Operator = "Operator";
	public static final String Keyword = "Keyword";
	public static final String Keyword2 = "Keyword2";
	public static final String Method = "Method";
	public static final String Procedure = "Procedure";

	
	/**
	 * User-extensible method: tokenizes the line starting offset and the length length.
	 *	The return value will be a TokenSet valid for an intial offset of 0, and NOT for
	 *	the actual offset.
	 */
	public abstract TokenSet tokenizeLine(int tokenSetType, char[] buffer, int offset,	int length);

	/**
	 * User-extensible Method: Converts token types into non-finite String type names.
	 *	If any type is unknown as passed in (ie. in the case of subclassing
	 * 	Tokenizer), an IndexOutOfBoundsException should be thrown.
	 */
	public abstract String getStyleName(int tokenType) throws IndexOutOfBoundsException;


	/**
	 * User-extensible method: returns the maximal number of token types which can be 
	 *	returned by this tokenizer. The default value is Integer.MAX_VALUE.
	 */
 	public int getMaxTokenType() {
		// Integer.MAX_VALUE means no bound is declared. Subclasses with a fixed set of types
		// should return the largest of them.
		return Integer.MAX_VALUE;
	}


}
