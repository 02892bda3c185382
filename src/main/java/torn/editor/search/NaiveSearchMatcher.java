/*
 * Brute-force search for a fixed pattern inside a slice of a char array. It returns the first
 * match, or the last one in reverse mode, as a fragment whose start is relative to the slice
 * start. Case-insensitive mode upper-cases the pattern once and each text character as it is
 * compared.
 */
package torn.editor.search;

import torn.editor.common.Fragment;

public class NaiveSearchMatcher implements SearchMatcher {
private final char[] pattern;
private final boolean caseSensitiveSearch;
private final boolean reverseSearch;

public NaiveSearchMatcher(final String pattern, final boolean caseSensitiveSearch, final boolean reverseSearch) {
    this.pattern = pattern.toCharArray();
    // The pattern is upper-cased once here, so each comparison only has to upper-case the text
    // character.
    if (!caseSensitiveSearch)
        PackageUtils.toUpperCase(this.pattern);
    this.caseSensitiveSearch = caseSensitiveSearch;
    this.reverseSearch = reverseSearch;
}

public Fragment nextMatch(final char[] text, final int offset, final int length) {
    final int to = offset + length;
    char ch;
    int j;

    if (reverseSearch) {
        // The scan starts at the last position where the whole pattern still fits. For example,
        // with to=10 and a pattern of 3, i starts at 7, so i+j never reaches to.
        for (int i = to - pattern.length;  i >= offset;  i --) {
            for (j = 0;  j < pattern.length;  j ++) {
                ch = caseSensitiveSearch ? text[i+j] : Character.toUpperCase(text[i+j]);
                if (pattern[j] != ch)
                    break;
            }
            // j reaches pattern.length only when the inner loop ran without a break. An empty
            // pattern therefore matches at once with length zero.
            if (j == pattern.length) {
                return new Fragment(i-offset, pattern.length);
            }
        }
        return null;

    } else {
        for (int i = offset;  i <= to - pattern.length;  i ++) {
            for (j = 0;  j < pattern.length;  j ++) {
                ch = caseSensitiveSearch ? text[i+j] : Character.toUpperCase(text[i+j]);
                if (pattern[j] != ch)
                    break;
            }
            if (j == pattern.length) {
                return new Fragment(i-offset, pattern.length);
            }
        }
        return null;
    }
}	// nextMatch()

}
