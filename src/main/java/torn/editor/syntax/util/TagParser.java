package torn.editor.syntax.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Stack;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Segment;

import torn.editor.common.SegmentCache;
import torn.editor.common.SegmentUtilities;
import torn.editor.syntax.SyntaxDocument;
import torn.editor.syntax.TokenWalker;

/**
 * Tag parser that will get tag information for a document.
 * To get a TagInfo for specific position in the document 
 * use calls <code>getTagForPosition(doc, pos)</code>.
 * If the position is not inside a tag <code>null</code> 
 * is returned. To find out to what tag you are nearest to use the
 * TagWalker returned by <code>getTagWalkerForPosition(doc, pos)</code>.
 * <pre>
 *   TagWalker tw = TagParser.getTagWalkerForPosition(doc, pos);
 *   TagInfo tag;
 *   if ((tag = tw.current()) != null) {
 *     // we are in tag
 *   } else {
 *     // we are in text being surrounded by two tags
 *     if (tw.next()) {
 *       TagInfo n = tw.current();
 *     }
 *     // previous
 *     if (tw.previous()) {
 *       TagInfo n = tw.current();
 *     }
 *   }
 * </pre>
 * The TagWalker is consistent between the move calls but it may return
 * <code>TagInfo</code>s that no longer represent a tag in the document.
 * If the document changes as the TagWalker is used the walker may be
 * obsoleted and cannot be used again.
 * 
 * @see torn.editor.syntax.SyntaxDocument#getTokenWalkerForPosition
 */
public class TagParser {

    public static TagWalker getTagWalkerForPosition(SyntaxDocument sd, int position) {
        return new Walker(sd, position);
    }

    public static TagInfo getTagForPosition(SyntaxDocument sd, int position) {
        Segment s = SegmentCache.getSegment();
        try {
            TokenWalker tw = sd.getTokenWalkerForPosition(position);
            return getTagForPosition(sd, tw, s);
        } finally {
            SegmentCache.releaseSegment(s);
        }
    }

    private static TagInfo getTagForPosition(Document doc, TokenWalker tw, Segment s) {
        boolean first = true;
        do {
            // The walk goes backward from the position. On the first token any marker is accepted,
            // so a position on a closing marker such as '>' still finds its tag; after that, a
            // marker that does not open a tag means the position lies outside any tag.
            if (tw.getTokenStyle() == "TagMarker") {
                tw.getTokenText(s);
                if (isStartTagOpenMarker(s) || isEndTagOpenMarker(s)) {
                    
                    // found an opening marker, parse the tag from here
                    DefaultTagInfo tag = new DefaultTagInfo(doc);
                	
                    // The walker is now on the opening marker, and nextTag parses forward from it
                    // to fill in the offsets, name and type.
                    if (nextTag(tw, s, tag)) {
                        return tag;
                    } else {
                    	return null;
                    }
                    
                } else if (!first) {
                    return null;
                }
            }
            // Only the token at the starting position gets the leniency for a non-opening marker.
            first = false;
        } while (tw.previous());

        return null;
    }

    /**
     * Gets the tag that can be inserted into the document. This methods
     * walks back in documents to find out the first open tag. It then returns
     * the name of the tag that needs to be closed.
     * @param sd the document to search
     * @param pos the position to verify
     * @param exclude the tags to exclude in case of no-close tags, 
     *                the collection must contain String.
     * @return name of the tag that needs to be closed; <code>null</code> if no 
     *                tag needs inserted.
     */
    public static String matchClosingTagToInsert(SyntaxDocument sd, int pos, Collection exclude) {
        // TODO, check if we are in attribute!
        TagWalker tw = getTagWalkerForPosition(sd, pos -1);
        // The search starts at pos - 1 so a tag ending right at the caret is the first one seen.
        // If the caret is not inside a tag and there is no tag before it, nothing needs closing.
        if (tw.current() != null || tw.previous()) {
        } else {
            return null;
        }
        // The stack holds the names of end tags seen while walking backward. Each one waits for
        // its start tag. Every Segment on it comes from SegmentCache and must be released exactly
        // once.
        Stack stack = new Stack();
        Segment s = SegmentCache.getSegment();
        try {
            TagInfo tag;
            do {
                tag = tw.current();
                // Types 3 and 4 are self-closed tags. They never affect the nesting, so they fall
                // through the switch.
                switch (tag.getTagType()) {
                    case 1: // start tag
                        if (stack.isEmpty()) {
                            // This is an unmatched start tag with no end tag pending. It is the
                            // one to close unless its name is in the exclusion list.
                            if (!containsIgnoreCase(exclude, tag.getTagName(s))) {
                                // The String is built before the finally block returns s to the
                                // cache.
                                return s.toString();
                            }
                        } else if (SegmentUtilities.equalsIgnoreCase(tag.getTagName(s), peekTag(stack))) {
                            popTag(stack);
                        }
                        break;
                    case 2: // end tag
                        pushTag(stack, tag);
                        break;
                }
            } while (tw.previous());
        } finally {
            disposeTagStack(stack);
            SegmentCache.releaseSegment(s);
        }

        return null;
    }

    /**
     * A null collection means nothing is excluded. The elements are cast to String, so any other
     * element type throws ClassCastException.
     */
    private static boolean containsIgnoreCase(Collection c, Segment tagName) {
        if (c == null) {
            return false;
        }
        Iterator i = c.iterator();
        while (i.hasNext()) {
            if (SegmentUtilities.equalsIgnoreCase(tagName, (String)i.next())) {
                return true;
            }
        }
        return false;
    }

    /**
     *  Locate the tag matching the tag at the given position: the end tag
     *  for a start tag, or the start tag for an end tag.
     */
    public static TagInfo findComplementaryTag(SyntaxDocument sd, int pos) {
        TagWalker tw = getTagWalkerForPosition(sd, pos);
        return findComplementaryTag(tw);
    }

    public static TagInfo findComplementaryTag(TagWalker tw) {
        TagInfo tag = tw.current();
        
        if (tag == null) {
            return null;
        }
        Stack stack = new Stack();
        // The stack starts with the tag being matched. The match is found when that first entry is
        // popped.
        pushTag(stack, tag);

        int tagType = tag.getTagType();

        Segment s = SegmentCache.getSegment();
        try { 

            if (tagType == 1) {
                // search forward
                while (tw.next()) {
                    tag = tw.current();
                    switch (tag.getTagType()) {
                        case 1:
                            pushTag(stack, tag);
                            break;
                        case 2:
                            // For an end tag, inner start tags that were never closed are
                            // discarded until one has the same name. For example, in <a><b></a>,
                            // the <b> is dropped and </a> then matches <a>.
                            for (;;) {
                                if (SegmentUtilities.equalsIgnoreCase(tag.getTagName(s), peekTag(stack))) {
                                    popTag(stack);
                                    if (stack.isEmpty()) {
                                        return tag;
                                    }
                                    break;
                                } else {
                                    // unclosed tag, drop it from the stack
                                    popTag(stack);
                                    // Discarding reached the original tag, so no end tag matches
                                    // it and the search fails.
                                    if (stack.isEmpty()) {
                                        return null;
                                    }
                                }
                            }
                    }
                }
            } else if (tagType == 2) {
                // search a start for this tag
                while (tw.previous()) {
                    tag = tw.current();
                    switch (tag.getTagType()) {
                        case 1:
                            // When searching backward, a start tag whose name differs from the
                            // innermost pending end tag is ignored, not discarded.
                            if (SegmentUtilities.equalsIgnoreCase(tag.getTagName(s), peekTag(stack))) {
                                popTag(stack);
                                if (stack.isEmpty()) {
                                    return tag;
                                }
                            }
                            break;
                        case 2:
                            pushTag(stack, tag);
                    }
                }
            }
        } finally {
            disposeTagStack(stack);
            SegmentCache.releaseSegment(s);
        }
        return null;
    }

    /**
     * Each pushed name takes its own Segment from the cache. Reusing the caller's Segment would
     * overwrite entries already on the stack.
     */
    private static void pushTag(Stack stack, TagInfo tag) {
        Segment s = SegmentCache.getSegment();
        tag.getTagName(s);
        stack.push(s);
    }
    
    private static void popTag(Stack stack) {
        SegmentCache.releaseSegment((Segment)stack.pop());
    }

    private static Segment peekTag(Stack stack) {
        return (Segment)stack.peek();
    }
    
    /**
     * This releases the Segments still on the stack after an early return or exception. Popping
     * already released the others.
     */
    private static void disposeTagStack(Stack stack) {
        for (int i = 0, size = stack.size(); i < size; i++) {
            SegmentCache.releaseSegment((Segment)stack.get(i));
        }
    }
    
    /** Find the next tag .. the first marker found must open the tag. */
    private static boolean nextTag(TokenWalker tw, Segment s, DefaultTagInfo tag) {
        // Non-marker tokens before the first TagMarker are skipped. The first marker found must be
        // "<" or "</", or there is no tag here.
        do {
            if (tw.getTokenStyle() == "TagMarker") {
                tw.getTokenText(s);
                if (isStartTagOpenMarker(s)) {
                    tag.startOffset = tw.getTokenStartOffset();
                    // Tag types: 1 is start, 2 is end, 3 is empty start ("<x/>"), 4 is empty end
                    // ("</x/>").
                    tag.type = 1;
                } else if (isEndTagOpenMarker(s)) {
                    tag.startOffset = tw.getTokenStartOffset();
                    tag.type = 2;
                } else {
                    return false;
                }
                // find the closing marker, recording the tag name on the way
                while (tw.next()) {
                    String style = tw.getTokenStyle();
                    if (style == "TagName") {
                        tag.nameOffset = tw.getTokenStartOffset();
                        // If several TagName tokens appear, the last one wins. If none appears,
                        // the name stays at offset 0 with length 0.
                        tag.nameLength = tw.getTokenEndOffset() - tag.nameOffset;
                    } else if (style == "TagMarker") {
                        tw.getTokenText(s);
                        if (isTagEndMarker(s)) {
                            tag.endOffset = tw.getTokenEndOffset();
                            return true;
                        } else if (isEmptyTagEndMarker(s)) {
                            if (tag.type == 1) {
                                tag.type = 3;
                            } else {
                                tag.type = 4;
                            }
                            tag.endOffset = tw.getTokenEndOffset();
                            return true;
                        } else {
                            // Any other marker inside the tag, such as a second "<", ends the
                            // parse as a failure.
                            break;
                        }
                    }
                }
                return false;
            }
        } while (tw.next());
        return false;    	
    }

    /** Find the previous tag .. the first marker found must close the tag. */
    private static boolean previousTag(TokenWalker tw, Segment s, DefaultTagInfo tag) {
        do {
            if (tw.getTokenStyle() == "TagMarker") {
                tw.getTokenText(s);
                // This mirrors nextTag walking backward. The type is first guessed from the
                // closing marker and then corrected by the opening marker: "</" turns 1 into 2 and
                // 3 into 4.
                if (isTagEndMarker(s)) {
                    tag.type = 1;
                    tag.endOffset = tw.getTokenEndOffset();
                } else if (isEmptyTagEndMarker(s)) {
                    tag.type = 3;
                    tag.endOffset = tw.getTokenEndOffset();
                } else {
                    return false;
                }
                // find the opening marker, recording the tag name on the way
                while (tw.previous()) {
                    String style = tw.getTokenStyle();
                    if (style == "TagName") {
                        tag.nameOffset = tw.getTokenStartOffset();
                        tag.nameLength = tw.getTokenEndOffset() - tag.nameOffset;
                    } else if (style == "TagMarker") {
                        tw.getTokenText(s);
                        if (isStartTagOpenMarker(s)) {
                            tag.startOffset = tw.getTokenStartOffset();
                            return true;
                        } else if (isEndTagOpenMarker(s)) {
                            if (tag.type == 1) {
                                tag.type = 2;
                            } else {
                                tag.type = 4;
                            }
                            tag.startOffset = tw.getTokenStartOffset();
                            return true;
                        } else {
                            break;
                        }
                    }
                }
                return false;
            }
        } while (tw.previous());

        return false;
    }

    private static boolean isStartTagOpenMarker(Segment s) {
        // Markers are compared by exact token text. The tokenizer must emit each marker as a
        // separate token of one or two characters.
        return s.count == 1 && s.array[s.offset] == '<';
    }

    private static boolean isEndTagOpenMarker(Segment s) {
        return s.count == 2 && s.array[s.offset] == '<' && s.array[s.offset + 1] == '/';
    }

    private static boolean isTagEndMarker(Segment s) {
        return s.count == 1 && s.array[s.offset] == '>';
    }

    private static boolean isEmptyTagEndMarker(Segment s) {
        return s.count == 2 && s.array[s.offset] == '/' && s.array[s.offset + 1] == '>';
    }

    /**
     * The offsets point into the live document. After an edit, getTagName may read other text or
     * throw IllegalStateException.
     */
    static final class DefaultTagInfo extends TagInfo {

        final Document doc;
        int startOffset;
        int endOffset;
        int nameOffset;
        int nameLength;
        int type;

        DefaultTagInfo(Document doc) {
            this.doc = doc;
        }

        public int getTagLength() {
            // This is the length of the whole tag including its markers. For example, "<br/>" at
            // offset 10 has startOffset 10, endOffset 15 and length 5.
            return endOffset - startOffset;
        }

        public String getTagName() {
            try {
                return doc.getText(nameOffset, nameLength);
            } catch (BadLocationException ble) {
                throw new IllegalStateException("Stale data");
            }
        }

        public Segment getTagName(Segment s) {
            try {
                doc.getText(nameOffset, nameLength, s);
            } catch (BadLocationException ble) {
                throw new IllegalStateException("Stale data");
            }
            return s;
        }

        public int getTagStartOffset() {
            return startOffset;
        }

        public int getTagEndOffset() {
            return endOffset;
        }

        public int getTagType() {
            return type;
        }
    }

    /** 
     * This walker looks only for start and end marks.
     * It is used by the TagParser only.
     */
    private static final class Walker extends TagWalker {

        final SyntaxDocument doc;
        /**
         * The Walker owns this Segment for its lifetime, so it does not come from SegmentCache.
         */
        final Segment s = new Segment();

        TokenWalker tw;
        TagInfo currentTag;
        int currentTagStart;
        int currentTagEnd;

        Walker(SyntaxDocument doc, int pos) {
            this.doc = doc;
            this.tw = doc.getTokenWalkerForPosition(pos);
            currentTag = TagParser.getTagForPosition(doc, tw, s);
            if (currentTag == null) {
                // When the position is not in a tag, the bounds collapse to the position. next and
                // previous then search from there in either direction.
                currentTagStart = pos;
                currentTagEnd = pos;
            } else {
                currentTagStart = currentTag.getTagStartOffset();
                currentTagEnd = currentTag.getTagEndOffset();
            }
        }

        public TagInfo current() {
            return currentTag;
        }
        
        public boolean next() {
            // skip tokens until past the current tag
            do {
                // Tokens that start before the end of the current tag are skipped. This way the
                // same tag is not parsed again and a search does not start in its middle.
                if (tw.getTokenStartOffset() >= currentTagEnd) {
                    DefaultTagInfo info = new DefaultTagInfo(doc);
                    if (TagParser.nextTag(tw, s, info)) {
                        currentTag = info;
                        currentTagStart = info.startOffset;
                        currentTagEnd = info.endOffset;
                        return true;
                    } else {
                        // A failed parse leaves currentTag unchanged, but the token walker has
                        // already moved. Further moves continue from wherever parsing stopped.
                        return false;
                    }
                }
            } while (tw.next());
            return false;
        }

        public boolean previous() {
            // skip tokens until before the current tag
            do {
                // This mirrors next: tokens that end after the start of the current tag are
                // skipped before parsing backward.
                if (tw.getTokenEndOffset() <= currentTagStart) {
                    DefaultTagInfo info = new DefaultTagInfo(doc);
                    if (TagParser.previousTag(tw, s, info)) {
                        currentTag = info;
                        currentTagStart = info.startOffset;
                        currentTagEnd = info.endOffset;
                        return true;
                    } else {
                        return false;
                    }
                }
            } while (tw.previous());
            return false;
        }
    }
}
