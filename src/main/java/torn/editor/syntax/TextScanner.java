package torn.editor.syntax;

/**
* <code>TextScanner</code> makes it simpler to perform an operation
* similar to lexical analysis on an array of characters, such as
* the one held by a <code>Segment</code>.
*/

public final class TextScanner {
    /**
     * The scanner reads this array directly and never copies it, so later changes to the array are
     * seen.
     */
    private final char[] text;          // Character buffer
    private final int startOffset;      // Start offset of character buffer

    private int offset;                 // Offset of next character to read
    private int length;                 // Number of characters left

    /**
    * Constructor.  Creates an instance whose text starts at offset 0
    * and the length of the character buffer.
    */
    public TextScanner(char[] text) {
        this(text, 0, text.length);
    }

    /**
    * Constructor.  Creates an instance whose text starts at the specified
    * offset.
    *
    * @param text The character array.
    * @param offset The start offset.
    * @param length The number of characters.
    */
    public TextScanner(char[] text, int offset, int length) {
        this.text = text;
        this.offset = offset;
        this.length = length;
        this.startOffset = offset;
    }

    /**
    * Returns the relative position of the current (ie. next
    * character you would get) character. This corresponds to the
    * offset of the first offset when creating a scanner.
    */
    public int pos()
    {
        // Example: a scanner built with offset 5 that has consumed 3 characters returns 3.
        return this.offset - this.startOffset;
    }

    /**
    * Returns the number of characters left in the buffer.
    */
    public int charsLeft() {
        return this.length;
    }

    /**
    * Returns the next character, or -1 to signal end-of-text.
    */
    public int get() {
        if (this.length == 0)
            return -1;

        // The length check above keeps this index inside the window given to the constructor.
        final char ch = this.text[this.offset];
        ++this.offset;
        --this.length;
        return ch;
    }

    /**
    * Returns the relative index of the first occurence of the given
    * character, or -1 if no such a character is found.
    */
    public int indexOf(final char ch)
    {
        // With length 0 the limit falls below offset and the loop does not run.
        final int limit = this.offset + this.length - 1;
        for (int n = this.offset; n <= limit; ++n) {
            if (this.text[n] == ch)
                return n - this.offset;
        }
        return -1;
    }

    /**
    * Returns the relative index of the first occurence of the given
    * string, or -1 if no such a string is found.
    */
    public int indexOf(final String str)
    {
        final int strLen = str.length();

        // Check for empty strings
        if (strLen == 0)
            return 0;

        final char firstStrChar = str.charAt(0);
        // Last start position at which str still fits; for 10 characters left and a 3-character
        // str it is offset+7.
        final int limit = this.offset + this.length - strLen;

        // Check all characters
        for (int n = this.offset; n <= limit; ++n) {
            if (this.text[n] == firstStrChar) {
                // Check if rest of characters match
                int strCharIndex = 1;
                while (strCharIndex < strLen) {
                    // Cannot run past the window, because n never exceeds the limit computed
                    // above.
                    if (this.text[n + strCharIndex] != str.charAt(strCharIndex)) {
                        break;
                    }
                    ++strCharIndex;
                }

                if (strCharIndex >= strLen) {
                    // Result is relative to the current position, not to startOffset.
                    return n - this.offset;
                }
                // else; still possible to have a match at a later position
            }
        }
        return -1;
    }

    /**
    * Advances the number of characters specified. If more characters
    * than available are attempted to be advance, the number of
    * available characters are advanced.
    */
    public void skip(int n) {
        // A negative n is not clamped and would move the position backwards.
        if (n > this.length)
            n = this.length;
        this.offset += n;
        this.length -= n;
    }

    /**
    * Returns the nth character of the underlying text without
    * advancing the position. If a character more further away than
    * the last character is attept to be read, -1 is returned. <code>
    * LA(0)</code> returns the next character, <code>LA(1)</code>,
    * the next-next character, and so on. The effects of
    * <code>get</code> and <code>skip</code> are reflected. That is
    * n is always counted from the current position.
    */
    public int LA(final int n) {
        // Also returns -1 exactly at the end, when n equals the characters left.
        if (this.length <= n)
            return -1;
        return this.text[this.offset + n];
    }
}
