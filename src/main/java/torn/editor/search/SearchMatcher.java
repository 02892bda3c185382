package torn.editor.search;

import torn.editor.common.Fragment;

/**
 * Finds the next occurrence of a pattern in a piece of text.
 */
public interface SearchMatcher {

/**
 * Searches <code>length</code> characters of <code>text</code> from
 * <code>offset</code> on.
 *
 * @return	the first match inside the range (the last one for a
 *		reverse search), its start relative to <code>offset</code>;
 *		or <code>null</code> if nothing was found.
 */
public Fragment nextMatch(char[] text, int offset, int length);
}
