/*
 * Produces the rest of a closing HTML tag when "</" has just been typed in a syntax-highlighted
 * document. It checks that the two characters before the offset form a TagMarker token "</" with
 * no letter after it. It then asks TagParser for the tag to close, searching back from before the
 * "<" with the configured tag list. The result is that name followed by ">".
 */
package torn.editor.autotext;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Segment;

import torn.editor.common.SegmentCache;
import torn.editor.common.SegmentUtilities;
import torn.editor.syntax.SyntaxDocument;
import torn.editor.syntax.TokenInfo;
import torn.editor.syntax.util.TagParser;

public class HTMLTagCloser implements AutoTextGenerator {

    /**
     * Default list handed to TagParser on every lookup; setUnclosedTags replaces it.
     */
    private static final Collection DEFAULT_UNCLOSED_TAGS = Arrays.asList(new String[] { "br", "image", "meta", "hr", "img", "input" });

    private Collection unclosedTags = DEFAULT_UNCLOSED_TAGS;

    public String getAutoText(Document document, int offset) {
        // Too little text before "</" to hold a tag to match, or an offset past the end.
        if (offset <= 3 || offset > document.getLength()) return null;
        if (!(document instanceof SyntaxDocument)) return null;
        Segment segment = SegmentCache.getSegment();
        try {
            SyntaxDocument syntax = (SyntaxDocument) document;
            TokenInfo info = syntax.getTokenInfoForPosition(offset - 1);
            // For offset 10, the token covering position 9 must start at 8 and read "</", so the
            // offset sits right after it.
            if (info.getTokenStartOffset() != offset - 2 || info.getTokenStyle() != "TagMarker" || !(SegmentUtilities.equals(info.getTokenText(segment), "</"))) return null;
            // A letter already following "</" means a tag name is being typed, so nothing is
            // added.
            if (offset < syntax.getLength() && Character.isLetter(getChar(syntax, offset, segment))) return null;
            // The search starts at offset - 3, the character just before the "<".
            String tag = TagParser.matchClosingTagToInsert(syntax, offset - 3, unclosedTags);
            if (tag == null) return null;
            return new StringBuffer().append(tag).append('>').toString();
        } finally {
            SegmentCache.releaseSegment(segment);
        }
    }

    private static char getChar(Document document, int offset, Segment segment) {
        try {
            document.getText(offset, 1, segment);
            return segment.array[segment.offset];
        } catch (BadLocationException ex) {
            // ignored
        }
        return 0;
    }

    public String[] getUnclosedTags() {
        return (String[]) unclosedTags.toArray(new String[unclosedTags.size()]);
    }

    public void setUnclosedTags(String[] tags) throws CloneNotSupportedException {
        // Stores a copy of the array, so later changes to the caller's array have no effect. null
        // gives an empty list.
        this.unclosedTags = (tags == null) ? Collections.EMPTY_LIST : Arrays.asList(tags.clone());
    }

}
