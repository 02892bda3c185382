package torn.editor.syntax;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.swing.text.Segment;

/**
* <code>TokenStream</code> reads and tokenizes text from an input
* stream. An instance of a class implementing <code>Tokenizer</code>
* performs the actual tokenization of text.
*
* @see Tokenizer
*/

public class TokenStream {

    /**
     * Holds one line at a time; starts at 80 characters and doubles as needed.
     */
    private final Segment text = new Segment(new char[80], 0, 0);
    private final Tokenizer tokenizer;	// the associated tokenizer
    private final Reader in;		// for I/O

    private TokenSet tokens = null;	// tokens most recently tokenized
    /**
     * The last token type of the previous line seeds the next line, so multi-line constructs carry
     * over.
     */
    private int lastTokenType = 0;
    private int curOffset = 0;
    private int curToken;


    private	final TokenInfo tokenInfo = new TokenInfo() {
	public		String	getTokenStyle()
			{	return tokenizer.getStyleName(tokens.getTokenType(curToken));		}
	public		int	getTokenType()
			{	return tokens.getTokenType(curToken);						}
	public		int	getTokenLength()
			{	return tokens.getTokenLength(curToken);						}
	public		int	getTokenStartOffset()
			{	return curOffset + tokens.getTokenStartOffset(curToken);	}
	public		int	getTokenEndOffset()
			{	return curOffset + tokens.getTokenEndOffset(curToken);		}
	public		String	getTokenText()
			{	return new String(text.array, tokens.getTokenStartOffset(curToken),
								tokens.getTokenLength(curToken));			}
	public		Segment	getTokenText(Segment segment)
			{ 	final int	offset = tokens.getTokenStartOffset(curToken);
				final int	length = tokens.getTokenEndOffset(curToken) - offset;
				final char[]	arrayCopy = new char[length];
				
				System.arraycopy(text.array, offset, arrayCopy, 0, length);
				segment.array = arrayCopy;
				segment.offset = 0;
				segment.count = length;

				return segment;												}
    };

    /**
    * Constructs a <code>TokenStream</code> from the supplied
    * <code>Tokenizer</code> recieving data from the specified
    * <code>InputStream</code> The <code>InputStream</code> specified
    * as parameter will be automatically wrapped by an
    * <code>InputStreamReader</code>. For greater reading efficiency,
    * the use of a <code>BufferedReader</code> is suggested. The
    * following usage is recommended:
    * <code>new TokenStream(tokenizer, new BufferedReader(new InputStreamReader(in)))</code>)
    */
    public TokenStream(final Tokenizer tokenizer, final InputStream in) {
	this(tokenizer, new InputStreamReader(in));
    }

    /**
    * Constructs a <code>TokenStream</code> from the supplied
    * <code>Tokenizer</code> recieving data from the specified
    * <code>Reader</code> For greater reading efficiency, the use of a
    * <code>BufferedReader</code> is suggested. the following usage
    * is recommended: <code>new TokenStream(tokenizer, new
    * BufferedReader(in))</code>
    */
    public TokenStream(final Tokenizer tokenizer, final Reader in) {
	super();
	this.tokenizer = tokenizer;
	this.in = in;
    }

    /**
    * Returns the next token from this <code>TokenStream</code>.
    *
    * @returns A <code>TokenInfo</code> with the characteristics of
    * the token. If there are no more tokens to be tokenized, null is
    * returned. The same <code>TokenInfo</code> object is returned by
    * every call and always describes the current token.
    */
    public TokenInfo next() throws IOException {
	// Reads a new line only before the first token or after the current line's last token.
	if (this.tokens == null || ++this.curToken >= tokens.getTokenCount()) {
	    // need to read more data from input stream
	    if (!nextLine())
		return null;
	    this.tokens = this.tokenizer.tokenizeLine(this.lastTokenType,
						this.text.array, this.text.offset,
						this.text.count);
	    // Assumes each line yields at least one token; at minimum the line holds '\n'.
	    this.lastTokenType = tokens.getTokenType(this.tokens.getTokenCount() - 1);
	    this.curToken = 0;
	}

	return this.tokenInfo;
    }

    /**
    * reads in the next line into the <code>text</code> segment
    */
    private boolean nextLine() throws IOException {
	// Advances the absolute base by the previous line's length, including its '\n'.
	this.curOffset += this.text.count;
	this.text.offset = 0;
	this.text.count = 0;

	int c;
	int remainingLength = this.text.array.length;
	while (true) {
	    switch ((c = this.in.read())) {
	    case -1:
		if (this.text.count == 0) {
		    return false; } // EOF
		// A final line without a terminator still gets a '\n', so every line ends the same way.
		this.text.array[this.text.count++] = '\n';
		return true;

	    case '\n':
	    // "\r\n" yields an extra empty line, since '\r' and '\n' each end a line.
	    case '\r':
		this.text.array[this.text.count++] = '\n';
		return true;

	    default:
		this.text.array[this.text.count++] = (char)c;
		--remainingLength;
		// Grows before the buffer is full, which keeps room for the terminating '\n'.
		if (remainingLength == 0) {
		    // Resize buffer
		    remainingLength = this.text.array.length;
		    char[] newBuf = new char[2 * remainingLength];
		    System.arraycopy(this.text.array, 0, newBuf, 0, this.text.array.length);
		    this.text.array = newBuf;
		}
		break;
	    }
	}
    }
}
