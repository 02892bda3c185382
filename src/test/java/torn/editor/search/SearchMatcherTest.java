/*
 * Checks the two search matchers against String.indexOf and lastIndexOf: first a fixed case where
 * the match touches the end of the range, then a seeded random comparison over short texts. Each
 * matcher's nextMatch takes a char array, a range offset and a range length, and returns a
 * Fragment of start and length, or null when the range holds no match.
 */
package torn.editor.search;

import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

import torn.editor.common.Fragment;

public class SearchMatcherTest {

    @Test
    public void naiveMatcherFindsAMatchEndingAtTheRangeEnd() {
        char[] text = "abc".toCharArray();
        // "bc" takes indices 1 and 2 of "abc", so the expected Fragment is start 1, length 2; the
        // forward and the reverse matcher must both reach the last character of the range.
        assertEquals(new Fragment(1, 2), new NaiveSearchMatcher("bc", true, false).nextMatch(text, 0, 3));
        assertEquals(new Fragment(1, 2), new NaiveSearchMatcher("bc", true, true).nextMatch(text, 0, 3));
    }

    /**
     * Boyer-Moore and the naive matcher give the first (last, when reverse) occurrence inside the
     * range, relative to its offset. U+0161 shares its low byte with 'a', the skip table's index.
     */
    @Test
    public void plainMatchersAgreeWithIndexOf() {
        // The fixed seed draws the same 3000 cases on every run, so a failing case reproduces.
        Random random = new Random(3);
        String alphabet = "aAb\u0161";
        for (int round = 0; round < 3000; round++) {
            char[] text = randomText(random, alphabet, random.nextInt(14));
            String pattern = new String(randomText(random, alphabet, 1 + random.nextInt(4)));
            // Offset runs from 0 to text.length and length from 0 to what remains, so empty ranges
            // and ranges ending at the array end are drawn too.
            int offset = random.nextInt(text.length + 1);
            int length = random.nextInt(text.length - offset + 1);
            boolean caseSensitive = random.nextBoolean();
            boolean reverse = random.nextBoolean();

            String range = new String(text, offset, length);
            String p = pattern;
            // For case-insensitive runs, range and pattern are both upper-cased before the search;
            // for example, pattern "a" in range "A" then gives index 0.
            if (!caseSensitive) {
                range = range.toUpperCase();
                p = p.toUpperCase();
            }
            int index = reverse ? range.lastIndexOf(p) : range.indexOf(p);
            Fragment expected = index < 0 ? null : new Fragment(index, p.length());
            // Describes the case in the assertion message, so a failure shows pattern, text, range
            // and flags.
            String where = pattern + " in " + new String(text) + " at " + offset + "+" + length
                    + (caseSensitive ? " case" : "") + (reverse ? " reverse" : "");
            assertEquals(where, expected,
                    new BoyerMooreSearchMatcher(pattern, caseSensitive, reverse).nextMatch(text, offset, length));
            assertEquals(where, expected,
                    new NaiveSearchMatcher(pattern, caseSensitive, reverse).nextMatch(text, offset, length));
        }
    }

    /**
     * Fills an array of the given length with characters drawn uniformly from the alphabet; length
     * 0 gives an empty array.
     */
    static char[] randomText(Random random, String alphabet, int length) {
        char[] text = new char[length];
        for (int i = 0; i < length; i++)
            text[i] = alphabet.charAt(random.nextInt(alphabet.length()));
        return text;
    }
}
