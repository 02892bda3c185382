/*
 * Parses HTML in SyntaxDocuments with TagParser: the tag at an offset, tag walking both ways from
 * a position, the matching start or end tag, and the name of the tag to close at a position. Tags
 * are compared through describe's "type name start-end" string, with exclusive ends. In these
 * cases type 1 is a start tag, 2 an end tag, 3 a "<x/>" tag and 4 a "</x/>" tag.
 */
package torn.editor.syntax.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.swing.text.StyleContext;

import org.junit.Test;

import torn.editor.syntax.HTMLTokenizer;
import torn.editor.syntax.SyntaxDocument;

public class TagParserTest {

    static SyntaxDocument document(String text) throws Exception {
        SyntaxDocument document = new SyntaxDocument(new StyleContext(), new HTMLTokenizer());
        document.insertString(0, text, null);
        return document;
    }

    /**
     * A missing tag stays null, so assertEquals can check it directly.
     */
    static String describe(TagInfo tag) {
        return tag == null ? null
                : tag.getTagType() + " " + tag.getTagName() + " " + tag.getTagStartOffset() + "-" + tag.getTagEndOffset();
    }

    @Test
    public void findsTagsAndWalksThemBothWays() throws Exception {
        // 0 <ul>, 4 <li>, 8 one, 11 </li>, 16 <br>, 20 </ul>
        SyntaxDocument document = document("<ul><li>one</li><br></ul>\n");
        assertEquals("1 li 4-8", describe(TagParser.getTagForPosition(document, 7)));
        assertEquals("2 li 11-16", describe(TagParser.getTagForPosition(document, 11)));
        // Offset 9 is in the text "one", inside no tag.
        assertNull(TagParser.getTagForPosition(document, 9));

        TagWalker walker = TagParser.getTagWalkerForPosition(document, 9);
        // A walker started between tags has no current tag until it moves.
        assertNull(walker.current());
        assertTrue(walker.next());
        assertEquals("2 li 11-16", describe(walker.current()));
        assertTrue(walker.next());
        assertEquals("1 br 16-20", describe(walker.current()));
        assertTrue(walker.previous());
        assertEquals("2 li 11-16", describe(walker.current()));
        assertTrue(walker.previous());
        assertEquals("1 li 4-8", describe(walker.current()));
        assertTrue(walker.previous());
        assertEquals("1 ul 0-4", describe(walker.current()));
        // previous returns false before the first tag, "<ul>".
        assertFalse(walker.previous());

        walker = TagParser.getTagWalkerForPosition(document, 9);
        // A fresh walker at the same position goes straight back to the tag before it.
        assertTrue(walker.previous());
        assertEquals("1 li 4-8", describe(walker.current()));
    }

    @Test
    public void emptyTagsGetTheirTypeInEitherDirection() throws Exception {
        SyntaxDocument document = document("<img src=\"a\"/></x/><p>\n");
        TagWalker walker = TagParser.getTagWalkerForPosition(document, 0);
        assertEquals("3 img 0-14", describe(walker.current()));
        assertTrue(walker.next());
        assertEquals("4 x 14-19", describe(walker.current()));
        // The length is end minus start: 19 − 14 = 5.
        assertEquals(5, walker.current().getTagLength());

        // Offset 20 is inside "<p>" at 19 to 22; walking backward gives the empty tags the same
        // types as walking forward.
        walker = TagParser.getTagWalkerForPosition(document, 20);
        assertTrue(walker.previous());
        assertEquals("4 x 14-19", describe(walker.current()));
        assertTrue(walker.previous());
        assertEquals("3 img 0-14", describe(walker.current()));
    }

    @Test
    public void findsTheComplementaryTag() throws Exception {
        // 0 <ul>, 4 <li>, 8 <b>, 11 x, 12 </li>, 17 </UL>, 22 <i>
        SyntaxDocument document = document("<ul><li><b>x</li></UL><i>\n");
        // Names are matched without regard to case: offset 1 in "<ul>" pairs with "</UL>", and
        // offset 18 inside "</UL>" leads back to "<ul>".
        assertEquals("2 UL 17-22", describe(TagParser.findComplementaryTag(document, 1)));
        assertEquals("2 li 12-17", describe(TagParser.findComplementaryTag(document, 5)));
        assertEquals("1 ul 0-4", describe(TagParser.findComplementaryTag(document, 18)));
        assertEquals("1 li 4-8", describe(TagParser.findComplementaryTag(document, 13)));
        // <b> is dropped by </li>, which does not close it; <i> has no end tag
        assertNull(TagParser.findComplementaryTag(document, 9));
        assertNull(TagParser.findComplementaryTag(document, 23));
        // Offset 11 is the text "x", inside no tag.
        assertNull(TagParser.findComplementaryTag(document, 11));
    }

    @Test
    public void namesTheTagToCloseSkippingUnclosedOnes() throws Exception {
        SyntaxDocument document = document("<ul><li>a</li><BR>x\n");
        // One before the final newline, which puts it just after the trailing "x".
        int end = document.getLength() - 1;
        // Names in the list are passed over as unclosed, so with "br" listed the open "ul" is
        // named. With no list, the open "BR" is returned as written.
        assertEquals("ul", TagParser.matchClosingTagToInsert(document, end, Arrays.asList(new String[] { "br" })));
        assertEquals("BR", TagParser.matchClosingTagToInsert(document, end, null));
        // At offset 9, where "</li>" begins, the "li" is still open.
        assertEquals("li", TagParser.matchClosingTagToInsert(document, 9, null));
        // A balanced "<p>a</p>", or text with no tags, leaves nothing to close.
        assertNull(TagParser.matchClosingTagToInsert(document("<p>a</p>x\n"), 9, null));
        assertNull(TagParser.matchClosingTagToInsert(document("text\n"), 3, null));
    }
}
