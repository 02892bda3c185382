/*
 * Helpers shared by the syntax package: single-token placeholder token sets covering a whole
 * range, a whitespace-only line test, a comparison of token types between two sets, and fetching
 * document text into a Segment.
 */
package torn.editor.syntax;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Segment;

import torn.editor.common.SegmentCache;

class PackageUtils {

	/**
	 * Holds one shared placeholder per length 0..199; longer lengths always get a new instance.
	 */
	private static final TokenSet initialTokenSetCache[] = new TokenSet[200];

	// provide cached initial token sets for common document lengths
	// in order to save on garbage
	static TokenSet createInitialTokenSet(int start, int end) {
		int length = end - start;
		if (length >= initialTokenSetCache.length) {
			return new InitialTokenSet(length);
		} else {
			TokenSet default_ = initialTokenSetCache[length];
			if (default_ == null) {
				default_ = new InitialTokenSet(length);
				initialTokenSetCache[length] = default_;
			}
			// The cached instance is shared by every caller asking for this length.
			return default_;
		}
	}

	static boolean isInitialTokenSet(TokenSet tokenSet) {
		return tokenSet instanceof PackageUtils.InitialTokenSet;
	}

	/**
	 * Is the line whitespace ?
	 */
	static boolean isWhitespace(Segment line) {
		for (int i = line.offset;i < line.offset + line.count;i++) {
			if (!Character.isWhitespace(line.array[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True if both tokens have the same type sequences.
	 */
	static boolean isTokenLayoutIdentical(TokenSet tokenSet1, TokenSet tokenSet2, int length) {
		if (tokenSet1 == tokenSet2) {
			return true;
		}
		// Compares only the first `length` token types; token lengths are not checked.
		for (int i = 0;i < length;i++) {
			if (tokenSet1.getTokenType(i) != tokenSet2.getTokenType(i)) {
				return false;
			}
		}
		return true;
	}

	static void getText(Document doc, int start, int end, Segment segment) {
		try {
			doc.getText(start, end - start, segment);
		} catch (BadLocationException ble) {
			// The segment is returned to SegmentCache before the exception, so callers must not
			// release it again.
			SegmentCache.releaseSegment(segment);
			throw new RuntimeException("Bad location : " + start + ", " + end);
		}
	}

	/**
	 * Reports one token of type 0 spanning the whole length, so every position maps to index 0.
	 */
	final static class InitialTokenSet extends TokenSet {

		final int length;

		InitialTokenSet(int length) {
			this.length = length;
		}

		public int getTokenCount() {
			return 1;
		}

		public int getTokenType(int index) {
			return 0;
		}

		public int getTokenLength(int index) {
			return length;
		}

		public int getTokenStartOffset(int index) {
			return 0;
		}

		public int getTokenEndOffset(int index) {
			return length;
		}

		public int getTokenIndexAtPosition(int pos) {
			return 0;
		}

	}

}
