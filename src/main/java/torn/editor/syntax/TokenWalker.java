package torn.editor.syntax;

/**
 * A TokenInfo that can move in both directions; its accessors describe the current position.
 */
public abstract class TokenWalker extends TokenInfo {

    /**
    * Moves to the next token.
    *
    * @return True if the move was successful, that
    * is if the token exists, otherwise false.
    */
    public abstract boolean next();

    /**
    * Moves to the previous token.
    *
    * @return True if the move was successful, that
    * is if the token exists. False otherwise.
    */
    public abstract boolean previous();
}
