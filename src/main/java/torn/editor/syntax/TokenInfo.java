package torn.editor.syntax;

import javax.swing.text.Segment;

/**
 * Describes one current token; a single instance may be updated to describe the next token.
 */
public abstract class TokenInfo {

    // Style information

    /**
     * Returns the style name to be used for the current token.
     *
     * @return A style name. The returned style name is determined by the
     *	       tokenizer and the style context and/or paragraph and/or the
     *	       text pane the text is in.
     */
    public abstract String getTokenStyle();

    // Token accessors

    /**
     * Returns the type of the current token. The semantics of the
     * returned value are not defined, except that it will be a number
     * in the range from 0 to <code>Tokenizer.getTokenTypeCount()-1</code>.
     */
    public abstract int getTokenType();

    /**
     * Returns the text length of the current token.
     */
    public abstract int getTokenLength();

    /**
     * Returns the start offset of the current token.
     */
    public abstract int getTokenStartOffset();

    /**
     * Returns the end offset of the current token.
     */
    public abstract int getTokenEndOffset();

    /**
     * The text that makes up the current token.
     */
    public abstract String getTokenText();

    /**
     * Fetches the actual text content that makes up the current token.
     *
     * @param segment A segment which will get filled by the token text.
     *                Segment will be filled as if Document.getText had
     *                been called on the width this segment as an
     *                argument. The field <code>Segment.array</code> is
     *                assumed to be <code>null</code> and will be filled
     *                by this method.
     *
     * @return The filled <code>segment</code>.
     *
     * @see torn.editor.common.SegmentCache
     */
    public abstract Segment getTokenText(Segment segment);
}
