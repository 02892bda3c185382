/*
 * Compares text held in Segments or char-array ranges with strings or other segments, exactly or
 * ignoring case, reading the characters in place. The Segment overloads pass on array, offset and
 * count to the array forms. Every method checks lengths first, so no character is read when the
 * lengths differ.
 */
package torn.editor.common;

import javax.swing.text.Segment;

/**
 * Comparisons of segment text with strings and other segments, without copying.
 */
public final class SegmentUtilities {

    private SegmentUtilities() { }

    public static boolean equals(Segment segment, String s) {
        return equals(segment.array, segment.offset, segment.count, s);
    }

    public static boolean equals(char[] chars, int offset, int length, String s) {
        if (length != s.length()) return false;
        for (int i = 0; i < length; i++) {
            if (chars[offset + i] != s.charAt(i)) return false;
        }
        return true;
    }

    public static boolean equalsIgnoreCase(Segment segment1, Segment segment2) {
        // After the counts match, segment2 is read only over segment1.count characters.
        if (segment1.count != segment2.count) return false;
        for (int i = 0; i < segment1.count; i++) {
            if (!charsEqualIgnoreCase(segment1.array[segment1.offset + i], segment2.array[segment2.offset + i])) return false;
        }
        return true;
    }

    public static boolean equalsIgnoreCase(Segment segment, String s) {
        return equalsIgnoreCase(segment.array, segment.offset, segment.count, s);
    }

    public static boolean equalsIgnoreCase(char[] chars, int offset, int length, String s) {
        if (length != s.length()) return false;
        for (int i = 0; i < length; i++) {
            if (!charsEqualIgnoreCase(chars[offset + i], s.charAt(i))) return false;
        }
        return true;
    }

    /**
     * Both the upper-case and the lower-case forms are tried, because some characters match only
     * one way when folded.
     */
    private static boolean charsEqualIgnoreCase(char c1, char c2) {
        return c1 == c2 || Character.toUpperCase(c1) == Character.toUpperCase(c2)
            || Character.toLowerCase(c1) == Character.toLowerCase(c2);
    }

}
