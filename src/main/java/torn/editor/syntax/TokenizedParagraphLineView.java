package torn.editor.syntax;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.LayeredHighlighter;
import javax.swing.text.Position;
import javax.swing.text.Segment;

import torn.editor.common.SegmentCache;

/**
* Concrete implementation of class <code>BasicTokenizedParagraphView</code>
* displaying text in as a single long horizontal line.
*/
public class TokenizedParagraphLineView extends BasicTokenizedParagraphView {

    /**
     * Shared scratch rectangle; painting is assumed to happen on one thread.
     */
    private static final Rectangle rect = new Rectangle();

    //----- Constructor -----//

    public TokenizedParagraphLineView(Element elem)
    {
        super(elem);
    }

    public float getPreferredSpan(int axis)
    {
        // This method should return the natural size, that is the width
        // and height, of the text without wrapping.

        switch (axis) {
        case X_AXIS:
            return this.displayData.getWidth();
        case Y_AXIS:
            return this.displayData.getHeight();
        default:
            throw new IllegalArgumentException("Invalid axis: " + axis);
        }
    }

    public void paint(Graphics g, Shape alloc)
    {
        Rectangle clip = (alloc instanceof Rectangle) ? (Rectangle)alloc
                                                      : alloc.getBounds();

        if (!g.hitClip(clip.x, clip.y, clip.width, clip.height)) {
            // Nothing of this line is visible
            return;
        }

        final Element elem = getElement();
        int startOffset = elem.getStartOffset();
        int endOffset = elem.getEndOffset();

        Container c = getContainer();
        // Tab stops are measured from the left edge of the allocation.
        this.tabBase = clip.x;

        if (c instanceof JTextComponent) {
            JTextComponent tc = (JTextComponent)c;

            Highlighter h = tc.getHighlighter();
            if (h instanceof LayeredHighlighter) {
                ((LayeredHighlighter)h).paintLayeredHighlights(g,
                                                               startOffset, endOffset,
                                                               alloc, tc, this);
            }

            Caret caret = tc.getCaret();
            Color unselected;
            // A hidden selection means the line is painted in one color throughout.
            if (caret != null && !caret.isSelectionVisible())
                unselected = null;
            else
                unselected = tc.getSelectedTextColor();

            // Only a visible selection with its own text color needs
            // the line to be painted in pieces.
            if (unselected != null) {
                int selStart = tc.getSelectionStart();
                int selEnd = tc.getSelectionEnd();

                if (selStart != selEnd) {
                    // There actually is a nonempty selection.

                    if (selStart <= startOffset)
                        selStart = startOffset;
                    else
                        selStart = Math.min(selStart, endOffset);

                    if (selEnd >= endOffset)
                        selEnd = endOffset;
                    else
                        selEnd = Math.max(selEnd, startOffset);

                    // Clamping can make the selection empty when it lies outside this line.
                    if (selStart != selEnd) {
                        // Have to do it in three pieces due to the selection
                        // coloring.

                        if (selStart > startOffset)
                            paint(g, clip, startOffset, selStart, null);

                        paint(g, clip, selStart, selEnd, unselected);

                        if (selEnd < endOffset)
                            paint(g, clip, selEnd, endOffset, null);

                        return;
                    }
                }
            }
        }

        // No selected text in this line, paint it all at once.
        paint(g, clip, startOffset, endOffset, null);
    }

    /**
    * Does the actual painting. Will paint the text from
    * <code>start</code> to <code>end</code> if that interval
    * is visible.
    *
    * @param unselected Text color to use, may be <code>null</code>!
    */
    private void paint(Graphics g, Rectangle alloc, int start, int end, Color unselected)
    {
        TokenSet tokenSet = this.displayData.getTokenSet();

        final int startOffset = getStartOffset();

        final int startToken =
            tokenSet.getTokenIndexAtPosition(start - startOffset);
        final int endToken =
            tokenSet.getTokenIndexAtPosition(end - startOffset);

        int x = alloc.x;
        // Text before start must be measured so the fragment begins at the right x.
        if (start > startOffset)
            x += this.displayData.getWidth(x, startOffset, start);

        final Segment s = SegmentCache.getSegment();
        try {
            int currentOffset = startOffset + tokenSet.getTokenStartOffset(startToken);

            // Go through all tokens that will be visible
            final TokenDisplayData[] tokenDisplayData =
                this.displayData.getTokenDisplayData();
            for (int n = startToken; n <= endToken; ++n) {
                TokenDisplayData tokenData = tokenDisplayData[n];

                int tokenStart = currentOffset;
                currentOffset = startOffset + tokenSet.getTokenEndOffset(n);

                boolean isPartialToken;
                // Partial tokens are measured as fragments, because the cached width is for the
                // whole token.
                if (tokenStart < start) {
                    tokenStart = start;
                    isPartialToken = true;
                } else
                    isPartialToken = false;

                if (currentOffset > end) {
                    currentOffset = end;
                    isPartialToken = true;
                }

                // Fetch and convert the text of this token fragment
                PackageUtils.getText(getDocument(), tokenStart, currentOffset, s);
                tokenData.applyTextConversion(this.displayData, s);

                final int tokenWidth =
                    (isPartialToken
                     ? tokenData.getFragmentWidth_initializedText(this.displayData,
                                                                  x,
                                                                  tokenStart,
                                                                  currentOffset,
                                                                  s)
                     : tokenData.getWidth_initializedText(this.displayData,
                                                          x,
                                                          tokenStart,
                                                          currentOffset,
                                                          s));
                // Tokens of width 0 do not advance x and are not painted.
                if (tokenWidth > 0) {
                    // Visible, paint token
                    if (g.hitClip(x, alloc.y, tokenWidth, alloc.height)) {
                        rect.setBounds(x, alloc.y, tokenWidth, alloc.height);
                        paintToken(g, rect,
                                   tokenStart, currentOffset,
                                   tokenData,
                                   s, unselected);
                    }
                    x += tokenWidth;
                }
            }
        } finally {
            // Released in finally, so an exception while painting does not leak the pooled
            // segment.
            SegmentCache.releaseSegment(s);
        }
    }

    //----- Hit related methods -----//

    /**
    * Maps one source location to another.
    */
    public int viewToModel(float x, float y, Shape alloc, Position.Bias[] bias)
    {
        // Return the offset given the pixel location on the component.

        Rectangle pos = (alloc instanceof Rectangle)
                            ? (Rectangle)alloc
                            : alloc.getBounds();

        this.tabBase = pos.x;
        bias[0] = Position.Bias.Forward;

        int modelPos = this.displayData.getOffset(pos.x, (int)x);
        // Keeps the result before the line's end, which is the position after its final newline.
        if (modelPos == getEndOffset())
            --modelPos;

        return modelPos;
    }

    /**
    * Provides a hint as to the pixel bounds of a character.
    */
    public Shape modelToView(int pos, Shape a, Position.Bias b) throws BadLocationException
    {
        // Return the pixel range occupied by a given offset on the
        // component.

        Rectangle alloc = (a instanceof Rectangle) ? (Rectangle)a
                                                   : a.getBounds();

        this.tabBase = alloc.x;

        final int startOffset = getStartOffset();
        if (pos == startOffset)
            return new Rectangle(alloc.x, alloc.y, 0, alloc.height);

        final int endOffset = getEndOffset();
        if (pos == endOffset)
            return new Rectangle(alloc.x + alloc.width, alloc.y, 0, alloc.height);

        // Positions between start and end are measured from the left edge of the line.
        if (pos >= startOffset && pos <= endOffset) {
            final int offset = this.displayData.getWidth(alloc.x, startOffset, pos);
            return new Rectangle(alloc.x + offset, alloc.y, 0, alloc.height);
        }

        throw new BadLocationException("modelToView - can't convert", pos);
    }

    //----- New general API -----//

    protected boolean preferenceMightChange(int axis)
    {
        return this.displayData.preferenceMightChange(axis);
    }
}
