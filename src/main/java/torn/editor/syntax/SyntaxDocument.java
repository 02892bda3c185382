/*
 * Keeps per-line token sets for a plain-text document. Each line element holds a TokenSet from a
 * Tokenizer, or an initial placeholder set. After every insert or remove, the affected lines are
 * re-tokenized before listeners are told. Each line's last token type is fed into the next line as
 * its start state. Re-tokenizing continues down the document until a line ends in the same state
 * it had before. A CHANGE event then covers the extra lines. While document listeners exist, the
 * document also listens to every style in its StyleContext and fires whole-document change events
 * when one changes. TokenInfo and TokenWalker give read access to the stored tokens.
 */
package torn.editor.syntax;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.GapContent;
import javax.swing.text.PlainDocument;
import javax.swing.text.Segment;
import javax.swing.text.Style;
import javax.swing.text.StyleContext;

import torn.editor.common.SegmentCache;

public class SyntaxDocument extends PlainDocument {
    /**
     * Key under which a line element returns its token set from getAttribute.
     */
    public static final String TokenSetAttribute = "TokenSet";
    public static final String TabSizeAttribute = "TabSize";
    public static final String TextConversionAttribute = "TextConversion";

    /**
     * Source of the styles this document watches; never null once constructed.
     */
    protected StyleContext styleContext;
    /**
     * May be null; lines then keep initial token sets, and the token access methods throw.
     */
    protected Tokenizer tokenizer;
    /**
     * One listener shared by every style in listeningStyles; null while no style is watched.
     */
    private ChangeListener styleChangeListener;
    /**
     * Registered on the StyleContext only while at least one document listener is attached.
     */
    private ChangeListener styleContextChangeListener;
    /**
     * Styles that currently carry styleChangeListener; also the lock for all listener bookkeeping.
     */
    private final ArrayList listeningStyles = new ArrayList();

    public SyntaxDocument() {
        this(new StyleContext(), null);
    }

    public SyntaxDocument(StyleContext styleContext) {
        this(styleContext, null);
    }

    public SyntaxDocument(Tokenizer tokenizer) {
        this(new StyleContext(), tokenizer);
    }

    public SyntaxDocument(StyleContext styleContext, Tokenizer tokenizer) {
        // A null tokenizer is accepted here; only a null context is rejected.
        super(new GapContent());
        if (styleContext == null)
            throw new IllegalArgumentException("Null context");
        this.styleContext = styleContext;
        this.tokenizer = tokenizer;
    }

    protected void fireInsertUpdate(DocumentEvent e) {
        // Tokens are updated before the insert event goes out, so listeners already see the new
        // tokens; the extra change event follows, and only when lines past the edit changed.
        DocumentEvent newEvent = updateTokensAfterInsert(e.getOffset(), e.getLength());
        super.fireInsertUpdate(e);
        if (newEvent != null)
            fireChangedUpdate(newEvent);
    }

    protected void fireRemoveUpdate(DocumentEvent e) {
        // Same order as for inserts: retokenize first, notify, then report lines changed beyond
        // the removal.
        DocumentEvent newEvent = updateTokensAfterRemove(e.getOffset(), e.getLength());
        super.fireRemoveUpdate(e);
        if (newEvent != null)
            fireChangedUpdate(newEvent);
    }

    /**
     * Retokenizes the lines touched by the insert, then continues into later lines while their end
     * state differs from before; returns an event for those later lines only, or null.
     */
    protected DocumentEvent updateTokensAfterInsert(int insertOffset, int insertLength) {
        Element root = getDefaultRootElement();
        int paragraphCount = root.getElementCount();
        Element firstChangedElement = null;
        Element lastChangedElement = null;

        int firstChangedParagraphIndex = root.getElementIndex(insertOffset);
        if (firstChangedParagraphIndex > 0 &&
                insertOffset == root.getElement(firstChangedParagraphIndex).getStartOffset()) {
            /* Insertion at a line start: begin with the preceding line. */
            firstChangedParagraphIndex--;
        }
        // Line holding the first character after the inserted text; a multi-line insert spans
        // several lines from here back to the first one.
        int lastChangedParagraphIndex = root.getElementIndex(insertOffset + insertLength);

        // Start state for the first line is the end state of the line before it, or 0 at the
        // document start.
        int lastTokenType = (firstChangedParagraphIndex == 0) ? 0 :
                getParagraphLastTokenType(root.getElement(firstChangedParagraphIndex - 1));

        // Old end state of the last touched line, read before it is overwritten; a line split off
        // by the insert still holds its initial set and yields -1.
        int targetTokenType = getParagraphLastTokenType(root.getElement(lastChangedParagraphIndex), -1);
        int trialParagraphIndex = firstChangedParagraphIndex;
        while (trialParagraphIndex <= lastChangedParagraphIndex) {
            // Each line's returned end type becomes the start type of the next, chaining the state
            // across lines.
            lastTokenType = updateParagraph(root.getElement(trialParagraphIndex++), lastTokenType);
        }

        /* Retokenize the following lines until one ends in the state it had before. */
        while (trialParagraphIndex < paragraphCount && lastTokenType != targetTokenType) {
            Element p = root.getElement(trialParagraphIndex++);
            // Read the line's old end state before retokenizing it; the next loop test compares it
            // with the new one. Example: if this line ended in type 3 before and now ends in type
            // 3 again, the loop stops after it.
            targetTokenType = getParagraphLastTokenType(p, -1);
            if (firstChangedElement == null)
                firstChangedElement = p;
            lastChangedElement = p;
            lastTokenType = updateParagraph(p, lastTokenType);
        }
        // Null means no line past the edited range changed, and the insert event alone covers the
        // update.
        if (firstChangedElement == null)
            return null;
        else
            return new TokenSetUpdateEvent(this, firstChangedElement.getStartOffset(),
                    lastChangedElement.getEndOffset() - firstChangedElement.getStartOffset(),
                    DocumentEvent.EventType.CHANGE);
    }

    /**
     * After a removal the joined text sits in the single line at removalOffset, so only that line
     * is retokenized directly, whatever the removed length was.
     */
    protected DocumentEvent updateTokensAfterRemove(int removalOffset, int removalLength /*ignored*/) {
        Element root = getDefaultRootElement();
        int paragraphCount = root.getElementCount();
        Element firstChangedElement = null;
        Element lastChangedElement = null;

        int firstChangedParagraphIndex = root.getElementIndex(removalOffset);
        int lastChangedParagraphIndex = firstChangedParagraphIndex;
        /* Step back over preceding lines that have not been tokenized yet. */
        while (firstChangedParagraphIndex > 0 &&
                PackageUtils.isInitialTokenSet((((TokenizedLineElement) root.getElement(firstChangedParagraphIndex - 1)).getTokens()))) {
            firstChangedParagraphIndex--;
        }

        // End state of the line before the first one retokenized, or 0 when starting from the
        // first line.
        int lastTokenType = (firstChangedParagraphIndex == 0) ? 0 :
                getParagraphLastTokenType(root.getElement(firstChangedParagraphIndex - 1));

        // Overwritten in the first loop, so it ends up as the old end state of the line at
        // removalOffset.
        int targetTokenType = -1;
        int trialParagraphIndex = firstChangedParagraphIndex;
        while (trialParagraphIndex <= lastChangedParagraphIndex) {
            Element p = root.getElement(trialParagraphIndex++);
            // Old end state captured before updateParagraph replaces the token set.
            targetTokenType = getParagraphLastTokenType(p, -1);
            lastTokenType = updateParagraph(p, lastTokenType);
        }

        /* Retokenize the following lines until one ends in the state it had before. */
        while (trialParagraphIndex < paragraphCount && lastTokenType != targetTokenType) {
            Element p = root.getElement(trialParagraphIndex++);
            targetTokenType = getParagraphLastTokenType(p, -1);
            if (firstChangedElement == null)
                firstChangedElement = p;
            lastChangedElement = p;
            lastTokenType = updateParagraph(p, lastTokenType);
        }

        // Null when the cascade stopped at the removal line itself.
        if (firstChangedElement == null)
            return null;
        else
            return new TokenSetUpdateEvent(this, firstChangedElement.getStartOffset(),
                    lastChangedElement.getEndOffset() - firstChangedElement.getStartOffset(),
                    DocumentEvent.EventType.CHANGE);
    }

    /**
     * Retokenizes every line from state 0 under the write lock and returns a CHANGE event for the
     * whole document. A length of 0 returns null and leaves all tokens as they are.
     */
    protected DocumentEvent updateTokens() {
        writeLock();
        try {
            if (getLength() == 0)
                return null;
            Element root = getDefaultRootElement();
            int paragraphCount = root.getElementCount();
            // Every line is retokenized from state 0 at the top, chaining each end type into the
            // next line.
            int lastTokenType = 0;
            int paragraphIndex = 0;
            while (paragraphIndex < paragraphCount) {
                lastTokenType = updateParagraph(root.getElement(paragraphIndex++), lastTokenType);
            }
            return new TokenSetUpdateEvent(this, 0, getLength(), DocumentEvent.EventType.CHANGE);
        }
        finally {
            writeUnlock();
        }
    }

    /**
     * Reads the line's text, including its trailing newline, into a pooled segment. Tokenizes it
     * from startType and checks that the tokens cover exactly the line length. Then stores them on
     * the line and returns the last token's type as the next line's start state.
     */
    protected int updateParagraph(Element paragraph, int startType) {
        int paragraphStart = paragraph.getStartOffset();
        int paragraphEnd = paragraph.getEndOffset();
        TokenSet tokens;
        // The pooled segment must go back to the cache, which the finally block ensures even when
        // getText throws.
        Segment segment = SegmentCache.getSegment();
        try {
            getText(paragraphStart, paragraphEnd - paragraphStart, segment);
            tokens = tokenizer != null ?
                    tokenizer.tokenizeLine(startType, segment.array, segment.offset, segment.count)
                    : PackageUtils.createInitialTokenSet(paragraphStart, paragraphEnd);
        }
        catch (BadLocationException e) {
            // A bad location here means the element offsets no longer match the content.
            throw new IllegalStateException("Bad location : " + paragraphStart +
                    ", " + paragraphEnd);
        }
        finally {
            SegmentCache.releaseSegment(segment);
        }

        // Check the tokenization: (pedantic)
        int tokenCount = tokens.getTokenCount();
        if (tokenCount == 0)
            throw new IllegalStateException("Invalid tokenization : no tokens");
        // Token offsets are relative to the line start, so for a line spanning offsets 10 to 25
        // the last token must end at 15.
        int length = tokens.getTokenEndOffset(tokenCount - 1);
        if (length != paragraphEnd - paragraphStart)
            throw new IllegalStateException("Invalid tokenization : expected tokens of length " +
                    (paragraphEnd - paragraphStart) + ", received " + length);
        ((TokenizedLineElement) paragraph).setTokens(tokens);
        return tokens.getTokenType(tokenCount - 1);
    }

    /**
     * Reads the end type even from an initial placeholder set.
     */
    private static int getParagraphLastTokenType(Element paragraph) {
        /* Returns the type of the last token of the paragraph. */
        TokenSet tokens = ((TokenizedLineElement) paragraph).getTokens();
        return tokens.getTokenType(tokens.getTokenCount() - 1);
    }

    private static int getParagraphLastTokenType(Element paragraph, int dfl) {
        /* Returns dfl (unless it is 0) while the paragraph still holds its initial token set. */
        TokenSet tokens = ((TokenizedLineElement) paragraph).getTokens();
        // A dfl of 0 disables the initial-set check; the callers here pass -1.
        if (dfl != 0 && PackageUtils.isInitialTokenSet(tokens))
            return dfl;
        return tokens.getTokenType(tokens.getTokenCount() - 1);
    }

    public void setTokenizer(Tokenizer tokenizer) {
        // Setting the same instance again is a no-op, so no retokenizing happens.
        if (this.tokenizer != tokenizer) {
            this.tokenizer = tokenizer;
            // The event returned by updateTokens is not used; the whole-document CHANGE event
            // below is fired instead.
            updateTokens();
            fireChangedUpdate(new DefaultDocumentEvent(0, getLength(), DocumentEvent.EventType.CHANGE));
        }
    }

    public Tokenizer getTokenizer() {
        return tokenizer;
    }

    /**
     * Builds the root as a section holding a single line from 0 to 1, which covers the newline the
     * empty content always holds.
     */
    protected AbstractElement createDefaultRoot() {
        writeLock();
        try {
            SectionElement section = new SectionElement(this, null);
            Element line = createLeafElement(section, null, 0, 1);
            // replace also gives the line a fresh initial token set.
            section.replace(0, 0, new Element[] { line });
            return section;
        }
        finally {
            writeUnlock();
        }
    }

    /**
     * Lines are direct children of the root, so one index lookup finds the line holding the
     * offset.
     */
    public Element getParagraphElement(int offset) {
        Element root = getDefaultRootElement();
        return root.getElement(root.getElementIndex(offset));
    }

    /**
     * Every line the document creates starts with an initial token set covering its offsets until
     * the update methods tokenize it.
     */
    protected Element createLeafElement(Element parent, AttributeSet attributeSet,
                                        int start, int end) {
        TokenizedLineElement element = new TokenizedLineElement(this, parent, attributeSet, start, end);
        element.setTokens(PackageUtils.createInitialTokenSet(start, end));
        return element;
    }

    // ----- Style context interaction ------------------------------------------------------------------------

    public StyleContext getStyleContext() {
        return styleContext;
    }

    /**
     * Which style changed is not used; the whole document is reported as changed so views repaint
     * everything.
     */
    private void styleChanged(Style s) {
        DefaultDocumentEvent event = new DefaultDocumentEvent(0, getLength(), DocumentEvent.EventType.CHANGE);
        // Ended before firing because the event carries no undoable edits.
        event.end();
        fireChangedUpdate(event);
    }

    /**
     * Brings the listened-to styles in line with the context's current style names. Styles newly
     * seen get the listener; styles gone from the context lose it; styles already watched are left
     * alone.
     */
    private void updateStylesListeningTo() {
        synchronized (listeningStyles) {
            StyleContext styleContext = getStyleContext();
            if (styleChangeListener == null) {
                styleChangeListener = new StyleChangeHandler();
            }
            Enumeration styleNames = styleContext.getStyleNames();
            // Copy of the previous set; each style found again is removed from it, so what remains
            // afterwards are styles no longer in the context.
            ArrayList removedStyles = (ArrayList) listeningStyles.clone();
            listeningStyles.clear();
            styleNames = styleContext.getStyleNames();
            while (styleNames.hasMoreElements()) {
                String name = (String) styleNames.nextElement();
                Style aStyle = styleContext.getStyle(name);
                listeningStyles.add(aStyle);
                // See if we're already listening to it
                int index = removedStyles.indexOf(aStyle);
                if (index == -1) {
                    // Not found, need to add ourselves as a listener
                    aStyle.addChangeListener(styleChangeListener);
                } else {
                    // We're already listening to this style.
                    removedStyles.remove(index);
                }
            }
            // removedStyles contains the styles we're no longer to listen
            // to, remove ourselves as a ChangeListener.
            for (int counter = removedStyles.size() - 1; counter >= 0;
                    counter--) {
                ((Style) (removedStyles.get(counter))).removeChangeListener(styleChangeListener);
            }
            // With no styles left, the listener is dropped, and a new one is made on the next
            // call.
            if (listeningStyles.size() == 0)
                styleChangeListener = null;
        }
    }

    /**
     * Detaches the shared listener from every watched style and forgets them; nothing happens if
     * no listener exists.
     */
    private void removeStylesListeningTo() {
        synchronized (listeningStyles) {
            if (styleChangeListener != null) {
                for (int counter = listeningStyles.size() - 1; counter >= 0; counter--) {
                    ((Style) listeningStyles.get(counter)).removeChangeListener(styleChangeListener);
                }
                listeningStyles.clear();
                styleChangeListener = null;
            }
        }
    }

    public void addDocumentListener(DocumentListener e) {
        // Holding the same lock as the style bookkeeping keeps the first-listener check and the
        // install atomic.
        synchronized (listeningStyles) {
            // Style listening starts only when the first document listener arrives.
            if (listenerList.getListenerCount(DocumentListener.class) == 0)
                installStyleContextListener();
            super.addDocumentListener(e);
        }
    }

    public void removeDocumentListener(DocumentListener e) {
        synchronized (listeningStyles) {
            super.removeDocumentListener(e);
            // Style listening stops once the last document listener is gone.
            if (listenerList.getListenerCount(DocumentListener.class) == 0)
                uninstallStyleContextListener();
        }
    }

    private void installStyleContextListener() {
        // Guard so repeated installs do not register a second context listener.
        if (styleContextChangeListener == null) {
            styleContextChangeListener = new StyleContextChangeHandler();
            getStyleContext().addChangeListener(styleContextChangeListener);
            // Attaches to the styles already present in the context.
            updateStylesListeningTo();
        }
    }

    private void uninstallStyleContextListener() {
        if (styleContextChangeListener != null) {
            getStyleContext().removeChangeListener(styleContextChangeListener);
            styleContextChangeListener = null;
            removeStylesListeningTo();
        }
    }

    /**
     * Fires when styles are added to or removed from the context, so the set of watched styles is
     * recomputed.
     */
    final class StyleContextChangeHandler implements ChangeListener {
        public void stateChanged(ChangeEvent e) {
            // StyleContext changed, need to reset the listeners on all
            // the Styles.
            updateStylesListeningTo();
        }
    }

    final class StyleChangeHandler implements ChangeListener {
        public void stateChanged(ChangeEvent e) {
            Object source = e.getSource();
            // A non-Style source is passed as null, which styleChanged tolerates since it ignores
            // the style.
            styleChanged(source != null && source instanceof Style ? (Style) source : null);
        }
    }

    // ----- Utility methods ------------------------------------------------------------------------------

    private static void setElementAttributes(Element element, AttributeSet attributes, boolean replace) {
        // The element must be an AbstractElement; callers hold the write lock while its attributes
        // change.
        AbstractElement abstractElement = (AbstractElement) element;
        // In replace mode every existing attribute is cleared before the new ones are added.
        if (replace)
            abstractElement.removeAttributes(abstractElement.getAttributes());
        abstractElement.addAttributes(attributes);
    }

    // ----- Mutator additions ----------------------------------------------------------------------------

    public void setRootAttributes(AttributeSet attributes, boolean replace) {
        writeLock();
        try {
            setElementAttributes(getDefaultRootElement(), attributes, replace);
            fireChangedUpdate(new DefaultDocumentEvent(0, getLength(), DocumentEvent.EventType.CHANGE));
        }
        finally {
            writeUnlock();
        }
    }

    /**
     * Applies attributes to every line overlapping offset to offset plus length under the write
     * lock, then fires one CHANGE event for that range.
     */
    public void setParagraphAttributes(int offset, int length, AttributeSet attributes, boolean replace) {
        writeLock();
        try {
            Element root = getDefaultRootElement();
            int startIndex = root.getElementIndex(offset);
            Element paragraph;
            // Runs at least once, so a zero length still updates the line at offset. Example:
            // offset 5, length 10 walks lines until one ends at or after 15.
            do {
                paragraph = root.getElement(startIndex++);
                setElementAttributes(paragraph, attributes, replace);
            }
            while (paragraph.getEndOffset() < offset + length);
            fireChangedUpdate(new DefaultDocumentEvent(offset, length, DocumentEvent.EventType.CHANGE));
        }
        finally {
            writeUnlock();
        }
    }

    // ----- Token set access API -------------------------------------------------------------------------

    public TokenInfo getTokenInfoForPosition(final int position) {
        // Captured once, so the returned object keeps using this tokenizer for style names.
        final Tokenizer tokenizer = getTokenizer();
        if (tokenizer == null)
            throw new IllegalStateException("Cannot access token data when tokenizer is null");

        // Snapshot of one token: the line start, token set and token index are fixed at creation.
        // Offsets and text are therefore meaningful only until the document next changes.
        class Info extends TokenInfo {
            final int paragraphStartOffset;
            final TokenSet tokens;
            final int token;

            Info(int position) {
                TokenizedLineElement paragraph = (TokenizedLineElement) getParagraphElement(position);
                paragraphStartOffset = paragraph.getStartOffset();
                tokens = paragraph.getTokens();
                // The token set is indexed by offsets relative to the line start.
                token = tokens.getTokenIndexAtPosition(position - paragraphStartOffset);
            }

            public String getTokenStyle() {
                return tokenizer.getStyleName(tokens.getTokenType(token));
            }

            public int getTokenType() {
                return tokens.getTokenType(token);
            }

            public int getTokenLength() {
                return tokens.getTokenLength(token);
            }

            public int getTokenStartOffset() {
                return paragraphStartOffset + tokens.getTokenStartOffset(token);
            }

            public int getTokenEndOffset() {
                return paragraphStartOffset + tokens.getTokenEndOffset(token);
            }

            public String getTokenText() {
                try {
                    int tokenStartOffset = paragraphStartOffset + tokens.getTokenStartOffset(token);
                    int tokenEndOffset = paragraphStartOffset + tokens.getTokenEndOffset(token);
                    return getText(tokenStartOffset, tokenEndOffset - tokenStartOffset);
                }
                catch (BadLocationException e) {
                    // A failed read means the snapshot no longer fits the document.
                    throw new IllegalStateException("Stale data"); // Cannot access the line data
                }
            }

            public Segment getTokenText(Segment segment) {
                try {
                    int tokenStartOffset = paragraphStartOffset + tokens.getTokenStartOffset(token);
                    int tokenEndOffset = paragraphStartOffset + tokens.getTokenEndOffset(token);
                    getText(tokenStartOffset, tokenEndOffset - tokenStartOffset, segment);
                    return segment;
                }
                catch (BadLocationException e) {
                    throw new IllegalStateException("Stale data"); // Cannot access the line data
                }
            }
        }

        return new Info(position);
    }

    public TokenWalker getTokenWalkerForPosition(final int position) {
        final Tokenizer tokenizer = getTokenizer();
        if (tokenizer == null)
            throw new IllegalStateException("Cannot access token data when tokenizer is null");

        // Cursor over tokens across line boundaries. It caches the current line's start, tokens
        // and count, which update must refresh whenever paragraphIndex changes.
        final class Walker extends TokenWalker {
            final Element root = getDefaultRootElement();
            /**
             * Line count is fixed when the walker is made; edits afterwards are not seen.
             */
            final int paragraphCount = root.getElementCount();
            int paragraphIndex;
            int paragraphStartOffset;
            TokenSet tokens;
            int tokenCount;
            int token;

            Walker(int position) {
                paragraphIndex = root.getElementIndex(position);
                update();
                // Starts on the token containing the position within its line.
                token = tokens.getTokenIndexAtPosition(position - paragraphStartOffset);
            }

            /**
             * Advances one token, moving to the first token of the next line when the current line
             * runs out. At the document end it restores the last token and returns false, leaving
             * the walker valid.
             */
            public boolean next() {
                token++;
                if (token >= tokenCount) {
                    paragraphIndex++;
                    if (paragraphIndex >= paragraphCount) {
                        paragraphIndex--;
                        token--;
                        return false;
                    }
                    update();
                    token = 0;
                }
                return true;
            }

            public boolean previous() {
                token--;
                if (token < 0) {
                    paragraphIndex--;
                    if (paragraphIndex < 0) {
                        paragraphIndex = token = 0;
                        return false;
                    }
                    update();
                    token = tokenCount - 1;
                }
                return true;
            }

            /**
             * Reloads the cached line data for paragraphIndex; must run before token is used after
             * a line change.
             */
            void update() {
                TokenizedLineElement paragraph = (TokenizedLineElement) root.getElement(paragraphIndex);
                paragraphStartOffset = paragraph.getStartOffset();
                tokens = paragraph.getTokens();
                tokenCount = tokens.getTokenCount();
            }

            public String getTokenStyle() {
                return tokenizer.getStyleName(tokens.getTokenType(token));
            }

            public int getTokenType() {
                return tokens.getTokenType(token);
            }

            public int getTokenLength() {
                return tokens.getTokenLength(token);
            }

            public int getTokenStartOffset() {
                return paragraphStartOffset + tokens.getTokenStartOffset(token);
            }

            public int getTokenEndOffset() {
                return paragraphStartOffset + tokens.getTokenEndOffset(token);
            }

            public String getTokenText() {
                try {
                    int tokenStartOffset = paragraphStartOffset + tokens.getTokenStartOffset(token);
                    int tokenEndOffset = paragraphStartOffset + tokens.getTokenEndOffset(token);
                    return getText(tokenStartOffset, tokenEndOffset - tokenStartOffset);
                }
                catch (BadLocationException e) {
                    throw new IllegalStateException("Stale data"); // Cannot access the line data
                }
            }

            public Segment getTokenText(Segment segment) {
                try {
                    int tokenStartOffset = paragraphStartOffset + tokens.getTokenStartOffset(token);
                    int tokenEndOffset = paragraphStartOffset + tokens.getTokenEndOffset(token);
                    getText(tokenStartOffset, tokenEndOffset - tokenStartOffset, segment);
                    return segment;
                }
                catch (BadLocationException e) {
                    throw new IllegalStateException("Stale data"); // Cannot access the line data
                }
            }
        }
        return new Walker(position);
    }

    // ----- Internal token properties classes ------------------------------------------------------------

    protected static class TokenizedLineElement extends LeafElement {
        /**
         * Set by the update methods and by line creation; holds the tokens for this line's text
         * including its newline.
         */
        TokenSet tokenSet;
        private final SyntaxDocument document;

        public TokenizedLineElement(SyntaxDocument document, Element parent, AttributeSet a,
                                    int start, int end) {
            // LeafElement is an inner class of AbstractDocument, so the owning document qualifies
            // the superclass constructor call.
            document.super(parent, a, start, end);
            this.document = document;
        }

        /**
         * Exposes the token set as an attribute under TokenSetAttribute; any other key goes to the
         * normal attribute lookup.
         */
        public Object getAttribute(Object key) {
            if (TokenSetAttribute.equals(key))
                return tokenSet;
            else
                return super.getAttribute(key);
        }

        public void setTokens(TokenSet tokens) {
            tokenSet = tokens;
        }

        public TokenSet getTokens() {
            return tokenSet;
        }

        /**
         * The content element name makes the view factory build a tokenized line view for this
         * element.
         */
        public String getName() {
            return AbstractDocument.ContentElementName;
        }
    }

    /**
     * Root element whose children are the document's lines.
     */
    protected static class SectionElement extends BranchElement {
        private final SyntaxDocument document;

        public SectionElement(SyntaxDocument document, AttributeSet a) {
            document.super(null, a);
            this.document = document;
        }

        public String getName() {
            return AbstractDocument.SectionElementName;
        }

        /**
         * Every line put in by a structural change gets a fresh initial token set, marking it
         * untokenized so the update methods rebuild its tokens.
         */
        public void replace(int offset, int length, Element[] elems) {
            for (int counter = 0; counter < elems.length; counter++) {
                TokenizedLineElement line = (TokenizedLineElement) elems[counter];
                line.setTokens(PackageUtils.createInitialTokenSet(line.getStartOffset(),
                        line.getEndOffset()));
            }
            super.replace(offset, length, elems);
        }
    }

    /**
     * A CHANGE event type that marks token-only updates fired by the update methods.
     */
    public static class TokenSetUpdateEvent extends DefaultDocumentEvent {
        private final SyntaxDocument document;

        public TokenSetUpdateEvent(SyntaxDocument document, int offset, int length, DocumentEvent.EventType type) {
            document.super(offset, length, type);
            this.document = document;
        }
    }
}
