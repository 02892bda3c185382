package torn.editor.search;

import java.util.Arrays;

import torn.editor.common.Fragment;

/**
 * Plain text matcher after Boyer-Moore (Horspool's variant): on a mismatch the window skips by
 * the text character under its last position (its first one, when reverse), so most characters
 * of the text are never compared.
 */
public class BoyerMooreSearchMatcher implements SearchMatcher {
/**
 * Upper-cased for a case-insensitive search, and reversed for a reverse
 * search, so one skip table serves both directions.
 */
private final char[] pattern;
private final boolean caseSensitiveSearch;
private final boolean reverseSearch;
/**
 * Skip distances by the low byte of a character. Characters sharing a byte
 * share the smallest of their distances, so no match is skipped over.
 */
private final int[] skip = new int[256];

public BoyerMooreSearchMatcher(final String pattern, final boolean caseSensitiveSearch, final boolean reverseSearch) {
    // A copy, so upper-casing and reversing in place leave the caller's string alone.
    this.pattern = pattern.toCharArray();
    if (!caseSensitiveSearch)
        PackageUtils.toUpperCase(this.pattern);
    if (reverseSearch)
        PackageUtils.reverse(this.pattern);
    this.caseSensitiveSearch = caseSensitiveSearch;
    this.reverseSearch = reverseSearch;

    final int m = this.pattern.length;
    // Characters not in the pattern skip the whole length. The last pattern character is left out
    // so no distance is 0. "abcab" gives a 1, c 2, b 3, others 5.
    Arrays.fill(skip, m);
    // Later positions overwrite earlier ones, leaving the smallest distance.
    for (int i = 0;  i < m - 1;  i ++)
        skip[this.pattern[i] & 0xff] = m - 1 - i;
}

private char charAt(final char[] text, final int index) {
    // The pattern is already upper-cased; the text is upper-cased as it is read.
    return caseSensitiveSearch ? text[index] : Character.toUpperCase(text[index]);
}

/**
 * A pattern longer than length has no window and gives null. An empty pattern matches at once at
 * 0.
 */
public Fragment nextMatch(final char[] text, final int offset, final int length) {
    final int m = pattern.length;
    final int to = offset + length;
    int j;

    // Windows move from the range's end towards its start, so the first match found is the last
    // one in the range.
    if (reverseSearch) {
        // The window text[i .. i+m) is compared from its start, with the reversed pattern.
        for (int i = to - m;  i >= offset;  i -= skip[charAt(text, i) & 0xff]) {
            // The reversed pattern's j is the original's m-1-j, so the window is read from text[i]
            // onward.
            for (j = m - 1;  j >= 0 && pattern[j] == charAt(text, i + m - 1 - j);  j --)
                ;
            // The start is relative to offset, as SearchMatcher requires.
            if (j < 0)
                return new Fragment(i - offset, m);
        }
    } else {
        // The window text[i .. i+m) is compared from its end.
        for (int i = offset;  i + m <= to;  i += skip[charAt(text, i + m - 1) & 0xff]) {
            // Compared from the window's last character.
            for (j = m - 1;  j >= 0 && pattern[j] == charAt(text, i + j);  j --)
                ;
            if (j < 0)
                return new Fragment(i - offset, m);
        }
    }
    return null;
}	// nextMatch()

}
