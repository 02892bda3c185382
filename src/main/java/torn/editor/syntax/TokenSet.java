/*
 * Describes the tokens of one tokenized line by index: subclasses supply the count, types,
 * lengths, offsets and the index at a position. toString lists each token's type and length in
 * order.
 */
package torn.editor.syntax;

public abstract class TokenSet {

    /**
    * Returns the number of tokens.
    */
    public abstract int getTokenCount();

    public abstract int getTokenType(int tokenIndex);

    public abstract int getTokenLength(int tokenIndex);

    public abstract int getTokenStartOffset(int tokenIndex);

    public abstract int getTokenEndOffset(int tokenIndex);

    public abstract int getTokenIndexAtPosition(int offset);

    //----- Non-abstract API -----//

    /**
    * Returns the token set in the following format:
    * <code>[(tokenType1, length1), ..., (tokenTypelast, lengthlast)]</code>.
    */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append('[');
        int tokenCount = getTokenCount();
        // For example, types 3 and 0 with lengths 5 and 1 give [(3, 5), (0, 1)], and zero tokens
        // give [].
        for (int i = 0; i < tokenCount; i++) {
            int tokenType = getTokenType(i);
            int tokenLength = getTokenLength(i);
            if (i > 0) {
                buf.append(", ");
            }
            buf.append('(').append(tokenType).append(", ").append(tokenLength).append(')');
        }
        buf.append(']');
        return buf.toString();
    }
}
