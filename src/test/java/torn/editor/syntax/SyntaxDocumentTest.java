/*
 * Checks SyntaxDocument tokenization with the HTML tokenizer: that an edit which closes or reopens
 * a comment changes the token style of later lines, and that tokens can be found by offset and
 * walked both ways.
 */
package torn.editor.syntax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SyntaxDocumentTest {

    @Test
    public void retokenizesLaterLinesOnInsertAndRemove() throws Exception {
        SyntaxDocument document = new SyntaxDocument(new HTMLTokenizer());
        document.insertString(0, "<!-- a\nb\nc\n", null);
        // Offset 9 is on the line "c", still inside the comment that line one opens and never
        // closes.
        assertEquals(Tokenizer.Comment, document.getTokenInfoForPosition(9).getTokenStyle());
        // " -->" at offset 6 closes the comment at the end of line one; the old offset 9 moves by
        // four to 13 and becomes normal text.
        document.insertString(6, " -->", null);
        assertEquals(Tokenizer.NormalText, document.getTokenInfoForPosition(13).getTokenStyle());
        // Taking the four characters out again reopens the comment over the later lines.
        document.remove(6, 4);
        assertEquals(Tokenizer.Comment, document.getTokenInfoForPosition(9).getTokenStyle());
    }

    @Test
    public void findsTokensByPosition() throws Exception {
        SyntaxDocument document = new SyntaxDocument(new HTMLTokenizer());
        document.insertString(0, "x\n<a href=1>\n", null);
        TokenInfo info = document.getTokenInfoForPosition(5);
        assertEquals(HTMLTokenizer.AttributeName, info.getTokenStyle());
        assertEquals("href", info.getTokenText());
        // In "x\n<a href=1>\n", "x\n" spans 0 to 1, "<" is 2, "a" is 3 and the space is 4; "href"
        // starts at 5, and its end offset 9 is exclusive.
        assertEquals(5, info.getTokenStartOffset());
        assertEquals(9, info.getTokenEndOffset());

        TokenWalker walker = document.getTokenWalkerForPosition(3);
        assertEquals("a", walker.getTokenText());
        assertTrue(walker.previous());
        assertEquals("<", walker.getTokenText());
        assertTrue(walker.previous());
        assertEquals("x\n", walker.getTokenText());
        // previous returns false once the walker is on the first token, "x\n".
        assertFalse(walker.previous());
        while (walker.next()) {
            // to the document's last token
        }
        // The last token ends one past getLength, so it covers the newline that a Swing document
        // keeps after its content.
        assertEquals(document.getLength() + 1, walker.getTokenEndOffset());
    }
}
