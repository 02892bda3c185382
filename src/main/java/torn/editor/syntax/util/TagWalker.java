package torn.editor.syntax.util;

/**
 * Moves from tag to tag through a document in both directions.
 *
 * @see TagParser#getTagWalkerForPosition
 */
public abstract class TagWalker {

    /**
     * Returns the current tag, or <code>null</code> when the walker started outside
     * any tag and has not moved yet.
     */
    public abstract TagInfo current();

    /**
     * Moves to the next tag.
     *
     * @return True if a next tag was found, otherwise false.
     */
    public abstract boolean next();

    /**
     * Moves to the previous tag.
     *
     * @return True if a previous tag was found, otherwise false.
     */
    public abstract boolean previous();
}
