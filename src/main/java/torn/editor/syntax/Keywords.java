/*
 * Keeps a set of keyword strings and answers whether a string or char range is one of them, or
 * which longest keyword starts at a position. Each keyword is stored as a map key wrapped in its
 * own Keyword, while every lookup reuses the single mutable `keyword` probe: it is set to the
 * text, used for the map lookup, then cleared. Because that probe is shared, every public method
 * is synchronized. The shortest and longest lengths and a first-character bitset let lookups skip
 * the map when no keyword can match.
 */
package torn.editor.syntax;

import java.util.HashMap;

import torn.editor.common.SegmentUtilities;

/**
 * A keyword table, designed for efficiency.<p>
 * 
 */
public class Keywords {

	private final HashMap keywords = new HashMap();
	/**
	 * 256 bits, one per first character masked to 0..255. For example 'i' (105) sets bit 9 of word
	 * 3.
	 */
	private final int firstCharBitset[] = new int[8];

	private final Keyword keyword;
	private final boolean caseSensitive;

	/**
	 * Start at the widest possible bounds so the first put sets both lengths.
	 */
	private int shortest = Integer.MAX_VALUE;
	private int longest = 0;

	public Keywords(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
		this.keyword = new Keyword(caseSensitive);
	}

	public synchronized void put(String keyword) {
		int len = keyword.length();

		if (len == 0) {
			throw new IllegalArgumentException("Zero length keywords not allowed");
		}

		shortest = Math.min(shortest, len);
		longest = Math.max(longest, len);

		// Stored keys are always set from a String, so their `s` field is never null;
		// Keyword.equals depends on that.
		this.keywords.put(new Keyword(caseSensitive).set(keyword, len), keyword);

		int firstChar = caseSensitive ? keyword.charAt(0) : keyword.charAt(0) | 0x20;
		firstChar = firstChar & 0xFF;

		firstCharBitset[firstChar / 32] |= 1 << (firstChar % 32);
	}

	public synchronized boolean isKeyword(String word) {
		int len = word.length();
		if (len >= shortest && len <= longest) {
			boolean isK = keywords.containsKey(keyword.set(word, len));
			keyword.clear();
			return isK;
		} else {
			return false;
		}
	}

	public synchronized boolean isKeyword(char chars[], int start, int length) {
		if (length >= shortest && length <= longest) {
			boolean isK = keywords.containsKey(keyword.set(chars, start, length));
			keyword.clear();
			return isK;
		} else {
			return false;
		}
	}

	public synchronized String findMatchingKeyword(char chars[], int start, int maxLength) {
		if (maxLength == 0) {
			return null;
		}

		int firstChar = caseSensitive ? chars[start] : chars[start] | 0x20;
		firstChar = firstChar & 0xFF;

		if ((firstCharBitset[firstChar / 32] & (1 << (firstChar % 32))) == 0) {
			return null;
		}

		// Tries lengths from longest down to shortest, so the longest keyword wins: with "if" and
		// "int" stored and text "integer", len 3 matches "int" first.
		int len = Math.min(longest, maxLength);
		while (len >= shortest) {
			keyword.set(chars, start, len);
			Object match = keywords.get(keyword);
			if (match != null) {
				keyword.clear();
				return (String) match;
			}
			--len;
		}
		keyword.clear();
		return null;
	}

	private static boolean equalsIgnoreCase(String s1, String s2, int len) {
		for (int i = 0; i < len; ++i) {
			if (!equalsIgnoreCase(s1.charAt(i), s2.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	private static boolean equalsIgnoreCase(char exp, char act) {
		if ((exp | 0x20) >= 'a' && (exp | 0x20) <= 'z') {
			return (exp | 0x20) == (act | 0x20);
		}
		return exp == act;
	}

	private static int hash(String s, boolean caseSensitive) {
		int len = s.length();
		if (len == 0) {
			return 0;
		} else {
			if (!caseSensitive) {
				// Combines first char, middle char and length; |0x20 folds letter case so
				// case-insensitive equal words hash alike. For "abc" case-sensitive: (97<<2 ^
				// 98)<<4 ^ 3 = 7779.
				return ((s.charAt(0) | 0x20) << 2 ^ (s.charAt(len >> 1) | 0x20)) << 4 ^ len;
			} else {
				return (s.charAt(0) << 2 ^ s.charAt(len >> 1)) << 4 ^ len;
			}
		}
	}

	/**
	 * Must give the same value as the String version for the same text, or char-range probes would
	 * miss stored keys.
	 */
	private static int hash(char chars[], int start, int len, boolean caseSensitive) {
		if (len == 0) {
			return 0;
		} else {
			if (!caseSensitive) {
				return ((chars[start] | 0x20) << 2 ^ (chars[start + (len >> 1)] | 0x20)) << 4 ^ len;
			} else {
				return (chars[start] << 2 ^ chars[start + (len >> 1)]) << 4 ^ len;
			}
		}
	}

	final static class Keyword {

		final boolean caseSensitive;

		String s;
		char[] chars;
		int offset;
		int len;
		int hash;

		Keyword(boolean caseSensitive) {
			this.caseSensitive = caseSensitive;
		}

		/**
		 * Drops references to the caller's text; it also matters because equals picks the String
		 * branch whenever `s` is non-null, and set(char[],…) does not reset `s`.
		 */
		void clear() {
			chars = null;
			s = null;
		}

		Keyword set(String s, int len) {
			this.s = s;
			this.len = len;
			hash = Keywords.hash(s, caseSensitive);
			return this;
		}

		Keyword set(char chars[], int offset, int len) {
			this.chars = chars;
			this.offset = offset;
			this.len = len;
			hash = Keywords.hash(chars, offset, len, caseSensitive);
			return this;
		}

		public boolean equals(Object o) {
			Keyword other = (Keyword) o;
			if (len != other.len) {
				return false;
			} else {
				if (s != null) {
					if (other.s != null) {
						return caseSensitive ? s.equals(other.s) : Keywords.equalsIgnoreCase(s, other.s, len);
					} else {
						return caseSensitive
							? SegmentUtilities.equals(other.chars, other.offset, other.len, s)
							: SegmentUtilities.equalsIgnoreCase(other.chars, other.offset, other.len, s);
					}
				} else {
					// This branch is taken when this is a char-range probe; it reads other.s,
					// which is set on every stored key.
					return caseSensitive
						? SegmentUtilities.equals(chars, offset, len, other.s)
						: SegmentUtilities.equalsIgnoreCase(chars, offset, len, other.s);
				}
			}
		}

		public int hashCode() {
			return hash;
		}
	}

}
