package torn.editor.syntax;

/**
 * Collects tokens for a line and maps each token type to a style name.
 */
public abstract class AbstractTokenizer extends Tokenizer
{
  /**
   * Number of token types in the tokenizer.
   */
  protected final int tokenTypeCount;
  
  /**
   * List of style names associated with this tokenizer's token types.
   */
  protected final String styleNames[];
  
  /**
   * Tokens currently being accumulated.
   */
  protected DefaultTokenSet tokens = new DefaultTokenSet();
  
  public AbstractTokenizer(int tokenTypeCount)
  {
    this.tokenTypeCount = tokenTypeCount;
    // Style names start as null; subclasses fill the entries in.
    this.styleNames = new String[tokenTypeCount];
  }
  
  /*
   * Tokenizer implementation.
   *===============================================================================================*/
  
  /**
   * {@inheritDoc}
   */
  public String getStyleName(int tokenType)
  {
    // Valid types run from 0 to tokenTypeCount - 1.
    if (tokenType < 0 || tokenType >= tokenTypeCount)
      throw new IllegalArgumentException("Bad token type");
    
    return styleNames[tokenType];
  }
  
  /*
   * Token accumulation methods.
   *===============================================================================================*/
  
  /**
   * Adding a token and its length to {@code tokens}.
   * Method {@code getTokens()} can then retrieve a {@code TokenSet}.
   */
  protected void addToken(int length, int type)
  {
    // Lengths of 0 or below are not stored, so an empty span adds no token.
    if (length > 0)
      tokens.addToken(length, type);
  }
  
  /**
   * Returns a copy of current tokens and clears them afterwards.
   */
  protected TokenSet getTokens()
  {
    // The copy is handed out and the buffer is emptied, so the next line starts with no tokens.
    TokenSet set = tokens.copy();
    tokens.clear();
    
    return set;
  }
}
