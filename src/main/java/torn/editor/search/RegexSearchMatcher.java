/*
 * Adapts java.util.regex to the single-match SearchMatcher contract. The pattern is compiled once,
 * with case folding when requested, and is run over a CharSequence view of the requested slice.
 * Forward mode returns the first match. Reverse mode returns the last of the matches found
 * scanning left to right. One Matcher is kept and reset for each call, so calls share that state.
 */
package torn.editor.search;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import torn.editor.common.Fragment;

public class RegexSearchMatcher implements SearchMatcher {
private final Pattern pattern;
private final boolean reverseSearch;
private Matcher matcher = null;

/**
 * @throws	BadSearchPatternException if the <code>pattern</code> is bad.
 */
public RegexSearchMatcher (final String pattern, final boolean caseSensitiveSearch, final boolean reverseSearch)
throws BadSearchPatternException
{
    try {
        this.reverseSearch = reverseSearch;
        this.pattern = Pattern.compile (pattern, caseSensitiveSearch ? 0 : Pattern.CASE_INSENSITIVE);
    } catch (PatternSyntaxException e) {
        // A syntax error becomes BadSearchPatternException, which getSearchMatcher unwraps for its
        // callers.
        throw new BadSearchPatternException();
    }
}	// c'tor

public Fragment nextMatch(final char[] text, final int offset, final int length) {
    final CharSequence seq = charSequence (text, offset, length);
    if (matcher==null)
	matcher = pattern.matcher (seq);
    else
	matcher.reset (seq);

    int start = -1;
    int end = -1;

    if (reverseSearch) {
	// Successive find calls yield non-overlapping matches, and the last one wins. This need not be
	// the match with the rightmost possible start.
	while(matcher.find()) {
            start = matcher.start();
	    end = matcher.end();
	}
    } else {
	if (matcher.find()) {
            start = matcher.start();
	    end = matcher.end();
	}
    }
    // Positions come from a view that starts at offset, so the fragment is already relative to the
    // slice. An empty match yields a zero-length fragment.
    return start==-1 ? null : new Fragment (start, end-start);
}	// nextMatch()

/**
 * The view maps index i to text[offset+i] without copying. subSequence nests another view, and
 * only toString copies the characters.
 */
private static CharSequence charSequence (final char[] text, final int offset, final int length) {
    return new CharSequence() {
	public char charAt (final int index) {
	    return text[offset+index];
	}
	public int length() {
	    return length;
	}
	public String toString() {
	    return new String (text, offset, length);
	}
	public CharSequence subSequence (final int st, final int end) {
	    return charSequence (text, offset+st, end-st);
	}
    };
}   // charSequence()

}
