/*
 * Tokenizes short HTML and CSS lines and compares "Style:text" lists. The tests cover state
 * carried between lines, CSS inside HTML style blocks, token type ranges of a compound tokenizer
 * and a TokenStream over a Reader. Keywords lookups and the TextConversionFactory case conversions
 * are checked too.
 */
package torn.editor.syntax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TokenizerTest {

    /** Tokenizes the lines one after another, each from the state the line before ended in. */
    static List tokens(Tokenizer tokenizer, String[] lines) {
        List result = new ArrayList();
        int state = 0;
        for (int l = 0; l < lines.length; l++) {
            // Two filler characters come first and tokenizing starts at offset 2, so a tokenizer
            // that ignores the start offset fails. Token offsets are relative to that start, hence
            // the 2 + in the substring.
            char[] chars = ("##" + lines[l]).toCharArray();
            TokenSet set = tokenizer.tokenizeLine(state, chars, 2, chars.length - 2);
            for (int i = 0; i < set.getTokenCount(); i++) {
                String text = new String(chars, 2 + set.getTokenStartOffset(i), set.getTokenLength(i));
                // Each text is trimmed, so a token of only whitespace or newline appears as
                // "Style:" with nothing after the colon.
                result.add(tokenizer.getStyleName(set.getTokenType(i)) + ":" + text.trim());
            }
            // The last token's type is the next line's start state; a line ending inside a comment
            // therefore starts the next line in Comment.
            state = set.getTokenType(set.getTokenCount() - 1);
        }
        return result;
    }

    @Test
    public void htmlTokensAndStyleNames() {
        List t = tokens(new HTMLTokenizer(), new String[] {"<a href=\"x\">&amp;&#65;</a>\n"});
        // The empty NormalText after "a" is the space before href, and the final one is the
        // newline.
        assertEquals("[TagMarker:<, TagName:a, NormalText:, AttributeName:href, AttributeEquals:=, "
            + "AttributeValue:\"x\", TagMarker:>, Entity:&amp;, CharacterReference:&#65;, TagMarker:</, "
            + "TagName:a, TagMarker:>, NormalText:]", t.toString());
    }

    @Test
    public void htmlCarriesStateAcrossLines() {
        List t = tokens(new HTMLTokenizer(), new String[] {"a <!-- open\n", "still -->b\n"});
        // "<!-- open" ends line one inside the comment, so "still -->" on line two stays Comment
        // until the comment closes.
        assertEquals("[NormalText:a, Comment:<!-- open, Comment:still -->, NormalText:b]", t.toString());
    }

    @Test
    public void htmlLineAfterCharacterReference() {
        // Line one has no newline and ends on a character reference; line two must still start as
        // plain HTML and find the tag.
        List t = tokens(new HTMLTokenizer(), new String[] {"x&#65;", "<b>\n"});
        assertEquals("[NormalText:x, CharacterReference:&#65;, TagMarker:<, TagName:b, TagMarker:>, NormalText:]",
            t.toString());
    }

    @Test
    public void cssTokensAndOpenComment() {
        // Only selected tokens are checked, so the assertions do not depend on how CSS whitespace
        // and punctuation are split.
        List t = tokens(new CSSTokenizer(), new String[] {"p { color: red } /* a\n", "b */ h1\n"});
        assertTrue(t.toString(), t.contains("Selector:p"));
        assertTrue(t.toString(), t.contains("PropertyName:color"));
        assertTrue(t.toString(), t.contains("PropertyValue:red"));
        assertTrue(t.toString(), t.contains("Comment:/* a"));
        assertTrue(t.toString(), t.contains("Comment:b */"));
        assertTrue(t.toString(), t.contains("Selector:h1"));
    }

    /**
     * The timeout makes a tokenizer that never gets past a form feed fail instead of hang.
     */
    @Test(timeout = 5000)
    public void cssFormFeedIsWhitespace() {
        List t = tokens(new CSSTokenizer(), new String[] {"h1\f{\fcolor:\fred }\n"});
        assertTrue(t.toString(), t.contains("Selector:h1"));
        assertTrue(t.toString(), t.contains("PropertyName:color"));
        assertTrue(t.toString(), t.contains("PropertyValue:red"));
    }

    @Test
    public void cssSupportInsideStyleBlocks() {
        // The combined tokenizer hands the lines between <style> and </style> to the CSS
        // tokenizer.
        Tokenizer tokenizer = HTMLTokenizer.addCSSSupport(new HTMLTokenizer(), new CSSTokenizer());
        List t = tokens(tokenizer, new String[] {"<style>\n", "p { color: red }\n", "</style><p>\n"});
        assertTrue(t.toString(), t.contains("Selector:p"));
        assertTrue(t.toString(), t.contains("PropertyName:color"));
        // After the closing tag the text is HTML again.
        assertEquals("TagName:p", t.get(t.size() - 3));
    }

    @Test
    public void compoundTypesWithTunellingStayWithinMaxTokenType() {
        final CSSTokenizer css = new CSSTokenizer();
        // An anonymous CompoundTokenizer maps master token type 0 to the CSS tokenizer and every
        // other type to none.
        Tokenizer tokenizer = new CompoundTokenizer(new HTMLTokenizer(), css.getMaxTokenType(), css) {
            protected Tokenizer getSubTokenizerForTokenType(int masterTokenType) {
                return masterTokenType == 0 ? css : null;
            }
        };
        char[] chars = "p { color: red }".toCharArray();
        TokenSet set = tokenizer.tokenizeLine(0, chars, 0, chars.length);
        // Every type in the result must stay within getMaxTokenType, whether it comes from the
        // master tokenizer or from the sub-tokenizer.
        for (int i = 0; i < set.getTokenCount(); i++) {
            assertTrue(set.getTokenType(i) + " > " + tokenizer.getMaxTokenType(),
                set.getTokenType(i) <= tokenizer.getMaxTokenType());
        }
    }

    @Test
    public void tokenStreamOverReader() throws Exception {
        TokenStream stream = new TokenStream(new HTMLTokenizer(), new StringReader("<!-- a\nb --><i>"));
        List texts = new ArrayList();
        TokenInfo info;
        while ((info = stream.next()) != null) {
            texts.add(info.getTokenStyle() + "@" + info.getTokenStartOffset() + ":" + info.getTokenText().trim());
        }
        // Offsets count over the whole stream: "<!-- a\n" takes 0 to 6, so "b -->" starts at 7,
        // "<" at 12, "i" at 13 and ">" at 14. A trailing NormalText starts at 15.
        assertEquals("[Comment@0:<!-- a, Comment@7:b -->, TagMarker@12:<, TagName@13:i, TagMarker@14:>, NormalText@15:]",
            texts.toString());
    }

    @Test
    public void keywords() {
        Keywords sensitive = new Keywords(true);
        sensitive.put("while");
        sensitive.put("if");
        assertTrue(sensitive.isKeyword("while"));
        assertFalse(sensitive.isKeyword("While"));
        // Only the slice is tested: "if" starts at index 1 and is 2 characters long.
        assertTrue(sensitive.isKeyword("xifx".toCharArray(), 1, 2));
        // A keyword at the start of the slice matches even when more characters follow, as in
        // "whileX". "wh" is only a prefix of a keyword, so it gives null.
        assertEquals("while", sensitive.findMatchingKeyword("whileX".toCharArray(), 0, 6));
        assertNull(sensitive.findMatchingKeyword("wh".toCharArray(), 0, 2));

        Keywords insensitive = new Keywords(false);
        insensitive.put("Select");
        assertTrue(insensitive.isKeyword("sELECT"));
        assertTrue(insensitive.isKeyword("SELECT".toCharArray(), 0, 6));
        // A case-insensitive match returns the keyword as it was stored, "Select".
        assertEquals("Select", insensitive.findMatchingKeyword("select *".toCharArray(), 0, 8));
        assertFalse(insensitive.isKeyword("selec"));
    }

    @Test
    public void textConversions() {
        char[] text = "abC-dE".toCharArray();
        // Converts four characters from index 1, so "bC-d" becomes "BC-D" and the rest is
        // unchanged.
        TextConversionFactory.upperCaseConversion().convertText(text, 1, 4);
        assertEquals("aBC-DE", new String(text));
        TextConversionFactory.lowerCaseConversion().convertText(text, 0, 6);
        assertEquals("abc-de", new String(text));
    }
}
