package torn.editor.common;

/**
 * An immutable piece of text: a start offset and a length.
 */
public final class Fragment {

    /**
     * Neither value is checked, so a negative start or length is kept as given.
     */
    private final int start;
    private final int length;

    public Fragment(int start, int length) {
        this.start = start;
        this.length = length;
    }

    public int getStartOffset() {
        return start;
    }

    public int getLength() {
        return length;
    }

    /** The offset just past the fragment. */
    public int getEndOffset() {
        // Start 5 and length 3 give 8.
        return start + length;
    }

    /** A new fragment of the same length, shifted by delta. */
    public Fragment move(int delta) {
        // Moving [5, 3] by -2 gives [3, 3].
        return new Fragment(start + delta, length);
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof Fragment)) return false;
        Fragment other = (Fragment) obj;
        return start == other.start && length == other.length;
    }

    public int hashCode() {
        // Consistent with equals. Overflow only wraps the hash.
        return start * 31 + length;
    }

    public String toString() {
        return "Fragment[" + start + ", " + length + "]";
    }

}
