package torn.editor.syntax.util;

import javax.swing.text.Segment;

/**
 * Describes one tag of a document: its type, its name and the offsets of the whole tag,
 * markers included.
 *
 * @see TagParser#getTagForPosition
 */
public abstract class TagInfo {

    /**
     * Returns the type of the tag: 1 for a start tag ("&lt;x&gt;"), 2 for an end tag
     * ("&lt;/x&gt;"), 3 for an empty start tag ("&lt;x/&gt;") and 4 for an empty end tag
     * ("&lt;/x/&gt;").
     */
    public abstract int getTagType();

    /**
     * Fills the segment with the tag name, as <code>Document.getText</code> would.
     *
     * @return the filled <code>segment</code>
     */
    public abstract Segment getTagName(Segment segment);

    /**
     * Returns the tag name.
     */
    public abstract String getTagName();

    /**
     * Returns the offset of the tag's opening marker.
     */
    public abstract int getTagStartOffset();

    /**
     * Returns the offset just past the tag's closing marker.
     */
    public abstract int getTagEndOffset();

    /**
     * Returns the length of the whole tag, markers included.
     */
    public abstract int getTagLength();
}
