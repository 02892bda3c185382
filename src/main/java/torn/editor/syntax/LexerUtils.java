package torn.editor.syntax;

class LexerUtils {

	/**
	 * Identify the hexadecimal digits.
	 */
	static boolean isHexDigit(int c) {
		// Values below '0', including -1 for end of input, fall through to false.
		if (c <= '9') {
			if (c >= '0') { // 0..9	
				return true;
			}
		} else {
			final int lc = c | 0x20;
			if (lc >= 'a' && lc <= 'f') { // A..F, a..f
				return true;
			}
		}
		return false;
	}

	/**
	 * Identify decimal digits.
	 */
	static boolean isDecimalDigit(int c) {
		return c >= '0' && c <= '9'; // 0..9
	}

	/**
	 * A slightly faster Character.isWhitespace. Obviously limited
	 * to ascii characters.	
	 */
	static boolean isWhitespace(int ch) {
		// Only space, tab, newline, carriage return and form feed count, and -1 at end of input
		// is never whitespace.
		if (ch > ' ') {
			return false;
		} else {
			switch (ch) {
				case ' ' :
				case '\t' :
				case '\n' :
				case '\r' :
				case '\f' :
					return true;
				default :
					return false;
			}
		}
	}
}
