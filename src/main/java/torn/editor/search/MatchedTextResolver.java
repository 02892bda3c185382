package torn.editor.search;

import torn.editor.common.Fragment;

/**
 * Collects every match in a text, not just the next one as a SearchMatcher does.
 */
public interface MatchedTextResolver {

/**
 * Search text for some match (according to criteria implemented by the object).
 *
 * @return new array of fragments where all matches in the given
 *         <code>text</code> have been marked, or <code>null</code>
 *         if nothing was found.
 */
public Fragment[] getMatches(final char[] text, final int offset, final int length);
}
