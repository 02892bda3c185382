package torn.editor.syntax;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.text.BreakIterator;
import java.util.ArrayList;

import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.LayeredHighlighter;
import javax.swing.text.Position;
import javax.swing.text.Segment;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

import torn.editor.common.SegmentCache;
import torn.util.IntList;

/**
 * A Paragraph View which uses a Tokenizer to decorate the text between the Paragraph's
 *	start and end offsets. However, this View also expands its text to multiple lines
 *	where appropriate. Therefore the line parsing code must:
 *  <p>
 *	<ul>
 *		<li> calculate cached values for all endpoints of all lines.
 *		<li> determine the appropriate line for a given x,y
 *			value in both viewToModel() and modelToView().
 *	</ul>
 *
 */
public class TokenizedParagraphWrappedView extends BasicTokenizedParagraphView {

	// A shared rectangle passed to paintToken(...) for each painted token.
	private static final Rectangle rect = new Rectangle();


	// The word breaks for this Paragraph. The Line's all consist of consecutive
	//	sequences of words. This particular representation is also vaguely useful
	//	since we can simply check if the line length exceeds the available space.
	private int[] cached_wordBreaks = null;

	// The Lines for this Paragraph.
	private Line[] cached_lines = null;

	// These cached values are shared by all TokenizedParagraphWrappedViews.
	//	Remove these if they create a bottleneck.
	private static final IntList sharedWordBreaks = new IntList();
	private static final BreakIterator wordBoundary = BreakIterator.getWordInstance();
	private static final ArrayList sharedLines = new ArrayList();

	public TokenizedParagraphWrappedView(Element elem) {
		super(elem);
	}

	// Paints this Paragraph by delegating to the token renderer.
	public void paint(Graphics graphics, Shape shape) {
		Rectangle alloc = shape instanceof Rectangle ? (Rectangle) shape : shape.getBounds();

		if ( !graphics.hitClip(alloc.x, alloc.y, alloc.width, alloc.height) ) return;
		Element elem = getElement();
		int begin = elem.getStartOffset();
		int end = elem.getEndOffset();
		Container container = getContainer();
		tabBase = alloc.x;
		if (container instanceof JTextComponent) {
			JTextComponent c = (JTextComponent) container;
			Highlighter h = c.getHighlighter();
			if (h instanceof LayeredHighlighter) {
				((LayeredHighlighter) h).paintLayeredHighlights
					(graphics, begin, end, alloc, c, this);
			}
			// Paint highlight if neccessary.
			Caret caret = c.getCaret();
			Color selFG = (caret != null && !caret.isSelectionVisible()) ? null :
				c.getSelectedTextColor();

			if (selFG != null) {
				int selBegin = c.getSelectionStart();
				int selEnd = c.getSelectionEnd();
				if (selBegin != selEnd) {
					// The selection is clamped to this paragraph. If clamping leaves it empty, the
					// whole range is painted unselected by the final call below.
					if (selBegin <= begin) {
						selBegin = begin;
					}
					else {
						selBegin = Math.min(selBegin, end);
					}
					if (selEnd >= end) {
						selEnd = end;
					}
					else {
						selEnd = Math.max(selEnd, begin);
					}
					if (selBegin != selEnd) {
						if (selBegin > begin) {
						    paint(graphics, alloc, begin, selBegin, null);
						}

						paint(graphics, alloc, selBegin, selEnd, selFG);

						if (selEnd < end) {
							paint(graphics, alloc, selEnd, end, null);
						}

						// The three sub-ranges already cover begin to end, so the plain full paint
						// must be skipped.
						return;
					}
				}
			}
		}
		paint(graphics, alloc, begin, end, null);
	}

	// This is a helper method to paint the given range.
	private void paint(Graphics graphics, Rectangle alloc, int start, int end, Color fg) {
		int startOffset = getStartOffset();

		Line[] lines = getLines();

		for(int i = 0; i < lines.length; i++) {
			Line line = lines[i];
			int lineStart = Math.max(startOffset + line.startIndex, start);
			int lineEnd = Math.min(startOffset + line.endIndex, end);

			if (lineEnd > lineStart) paintLine(graphics, alloc, line, lineStart, lineEnd, fg);
		}
	}

	// This is a helper method to paint the specified range, considered to
	//	be contained in the specified line.
	private void paintLine(Graphics graphics, Rectangle alloc, Line line, int start, int end, Color fg) {
		TokenSet tokenSet = displayData.getTokenSet();
		int startOffset = getStartOffset();
		int startTokenIndex = tokenSet.getTokenIndexAtPosition(start - startOffset);
		int endTokenIndex = tokenSet.getTokenIndexAtPosition(end - startOffset);

		int x = alloc.x;

		// A range that starts mid-line begins at x plus the width of the line's text before it.
		if (start > startOffset + line.startIndex)
			x += displayData.getWidth(x, startOffset + line.startIndex, start);

		int y = alloc.y + line.getY();

		Segment segment = SegmentCache.getSegment();

		try {
			int lastOffset = startOffset + tokenSet.getTokenStartOffset(startTokenIndex);
			TokenDisplayData[] tokenDisplayData = displayData.getTokenDisplayData();

			// endTokenIndex is included because end may fall inside that token. Its text is
			// clipped to end, and the clipping switches to the fragment-width measurement.
			for(int i = startTokenIndex; i <= endTokenIndex; i++) {
				TokenDisplayData tdd = tokenDisplayData[i];

				int startOff = lastOffset;
				int endOff = startOffset + tokenSet.getTokenEndOffset(i);
				boolean constrain = false;

				if (startOff < start) {
					startOff = start;
					constrain = true;
				}
				if (endOff > end) {
					endOff = end;
					constrain = true;
				}

				PackageUtils.getText(getDocument(), startOff, endOff, segment);
				tdd.applyTextConversion(displayData, segment);

				int w;
				if (constrain) {
					w = tdd.getFragmentWidth_initializedText(displayData, x, startOff,
																				endOff, segment);
				}
				else {
					w = tdd.getWidth_initializedText(displayData, x, startOff,
																			endOff, segment);
				}

				// Tokens of zero width are neither painted nor advance x, but lastOffset still
				// moves past them.
				if (w > 0) {
					int h = line.getHeight();

					if (graphics.hitClip(x, y, w, h)) {
						// A single static Rectangle is reused for every token, so paintToken must
						// not keep a reference to it.
						rect.setBounds(x, y, w, h);
						paintToken(graphics, rect, startOff, endOff, tdd, segment, fg);
					}

					x += w;
				}

				lastOffset = endOff;
			}
		}
		finally {
			// The segment is borrowed from a shared cache, and releasing it in finally returns it
			// even if measuring or painting throws.
			SegmentCache.releaseSegment(segment);
		}
	}

	// specified by superclass
	public int viewToModel(float x, float y, Shape a, Position.Bias[] biasReturn) {
		Rectangle alloc = a instanceof Rectangle ? (Rectangle) a : a.getBounds();
		tabBase = alloc.x;
		biasReturn[0] = Position.Bias.Forward;

		Line[] lines = getLines();
		for (int i = 0; i < lines.length; i++) {
			Line line = lines[i];

			// The first line whose bottom edge lies below y is chosen, so any y below the last
			// line falls through to the final return.
			if (line.getY() + line.getHeight() > (y - alloc.y)) {
				// Adding line.x maps the x click into the unwrapped paragraph's coordinate space,
				// where getOffset measures.
				int offset = displayData.getOffset(alloc.x, (line.x + (int)x));
				// A click right of the row's text stays at the row's end, which modelToView
				// shows at the end of this row.
				offset = Math.min(offset, getStartOffset() + line.endIndex);

				// The end offset lies past the paragraph's newline, so it is moved back onto the
				// last character.
				if (offset == getEndOffset()) offset--;
				return offset;
			}
		}

		return getEndOffset() - 1;
	}

	// specified by superclass
	public Shape modelToView(int position, Shape a, Position.Bias b) throws BadLocationException {
		Rectangle alloc = a instanceof Rectangle ? (Rectangle) a : a.getBounds();
		tabBase = alloc.x;
		int startOffset = getStartOffset();

		Line[] lines = getLines();

		// position in beginning of document => upper left corner.
		if (position == startOffset) {
			Line line = lines[0];
			return new Rectangle(alloc.x, alloc.y, 0, line.getHeight());
		}
		// position just beyond end of document => lower right corner.
		int endOffset = getEndOffset();
		if (position == endOffset) {
			Line line = lines[lines.length - 1];
			int x = displayData.getWidth(alloc.x, startOffset + line.startIndex, position);
			return new Rectangle(alloc.x + x, alloc.y + line.getY(), 0, line.getHeight());
		}
		// position within document => loop through lines.
		if (position >= startOffset && position <= endOffset) {
			for(int i = 0; i < lines.length; ++i) {
				Line line = lines[i];

				// A position equal to a line's endIndex resolves to that line, so an offset on a
				// wrap boundary is shown at the end of the upper line.
				if (startOffset + line.endIndex >= position) {
					int x = displayData.getWidth(alloc.x, startOffset + line.startIndex, position);
					return new Rectangle(alloc.x + x, alloc.y + line.getY(), 0,
																	line.getHeight());
				}
			}
		}

		// position wasn't within document bounds => failure
		throw new BadLocationException("modelToView - can't convert", position);
	}


	// Overriden this method to take into account line breaks.
	protected int calculateHeight() {
		int totalHeight = 0;
		Line[] lines = getLines();

		for (int i = 0; i < lines.length; ++i)
			totalHeight += lines[i].getHeight();

		return totalHeight;
	}

	// overriden to force regeneration of linebreaks
	public void insertUpdate(DocumentEvent e, Shape a, ViewFactory f) {
		// Text edits change both the word breaks and the lines. changedUpdate below clears only
		// the lines, because attribute changes alter widths but not words.
		cached_wordBreaks = null;
		cached_lines = null;
		super.insertUpdate(e, a, f);
	}

	// overriden to force regeneration of linebreaks
	public void removeUpdate(DocumentEvent e, Shape a, ViewFactory f) {
		cached_wordBreaks = null;
		cached_lines = null;
		super.removeUpdate(e, a, f);
	}

	// overriden to force regeneration of linebreaks
	public void changedUpdate(DocumentEvent e, Shape a, ViewFactory f) {
		cached_lines = null;
		super.changedUpdate(e, a, f);
	}


	// Returns the word breaks of the text between this Paragraph's boundaries.
	//	The cached values are shared by all TokenizedParagraphWrappedViews, so
	//	remove this caching scheme if it creates a bottleneck.
	private int[] getWordBreaks() {
		if (cached_wordBreaks == null) {
			Segment segment = SegmentCache.getSegment();
			try {
				PackageUtils.getText(getDocument(), getStartOffset(), getEndOffset(), segment);

				// Calculate the word breaks for the entire paragraph.

				// don't include the newline at the end.
				if (segment.array[segment.offset + segment.count - 1] == '\n')
					segment.count--;

				// don't calculate any word breaks if the paragraph is entirely composed of a newline.
				if (segment.count == 0)
					cached_wordBreaks = new int[0];
				else {
					// The iterator and the list are static and shared by every instance, so both
					// must be used only inside this lock; the list is copied out with toArray
					// before the lock is released.
					synchronized (sharedWordBreaks) {
						wordBoundary.setText(segment);
						sharedWordBreaks.clear();

						wordBoundary.first();
						int boundary = wordBoundary.next();
						while (boundary != BreakIterator.DONE) {
							// Boundaries come back as indices into segment.array, so subtracting
							// segment.offset makes them relative to the paragraph start. For
							// example, with offset 40 and a boundary of 45, the stored break is 5.
							sharedWordBreaks.add(boundary - segment.offset);
							boundary = wordBoundary.next();
						}

						cached_wordBreaks = sharedWordBreaks.toArray();
					}
				}
			}
			finally {
				SegmentCache.releaseSegment(segment);
			}
		}
		return cached_wordBreaks;
	}

	// Returns the lines of this Paragraph, splitting it at word breaks where it is wider than the view.
	private Line[] getLines() {
		if (cached_lines == null) {
			int vWidth = getWidth();

			// There's no point trying to break this Paragraph into several
			//	lines if we won't need the feature.
			if (displayData.getWidth() > vWidth) {
				synchronized(sharedLines) {
					sharedLines.clear();

					int lineStartBreak = 0;
					int lineLength = 0;
					int cumulatedLineX = 0;

					int startOffset = getStartOffset();
					int[] wordBreaks = getWordBreaks();

					int lastBreak = 0;
					for (int i = 0; i < wordBreaks.length; ++i) {
						int startBreak = lastBreak;
						lastBreak = wordBreaks[i];

						// The first argument is the x position where this word starts, so tabs are
						// measured at their position within the unwrapped paragraph.
						int w = displayData.getWidth(cumulatedLineX + lineLength,
																				startOffset + startBreak,
																				startOffset + lastBreak);

						// A word that would overflow starts a new line unless the line is still
						// empty, so a single word wider than vWidth gets a line of its own rather
						// than being split.
						if (lineLength > 0 && lineLength + w > vWidth) {
							int previousStartBreak = lineStartBreak;
							lineStartBreak = startBreak;
							// The line just finished runs from the previous line start up to this
							// word's start. The current word's width becomes the opening length of
							// the next line.
							sharedLines.add(new Line(previousStartBreak, lineStartBreak, cumulatedLineX));

							cumulatedLineX += lineLength;
							lineLength = w;
						}
						else {
							lineLength += w;
						}
					}

					// add the last line if it's non-zero in length
					if (lineLength > 0)
						sharedLines.add(new Line(lineStartBreak, lastBreak, cumulatedLineX));

					cached_lines = (Line[]) sharedLines.toArray(new Line[sharedLines.size()]);
				}
		  	}
		  	else {
		  		// endIndex is the paragraph length relative to the start offset, so this single
		  		// line spans every offset in the element.
		  		cached_lines = new Line[]{new Line(0, getEndOffset() - getStartOffset(), 0)};
		  	}
	 	}

 		return cached_lines;
	}

	private int getMinimumWidth() {
		int maxWidth = 0;
		int startOffset = getStartOffset();

		int lastBreak = startOffset;
		int startBreak;

		int[] wordBreaks = getWordBreaks();
		int cumulatedX = 0;

		// The widest single word is the narrowest width at which wrapping can still keep every
		// word on one line.
		for (int i = 0; i < wordBreaks.length; ++i) {
			startBreak = lastBreak;
			lastBreak = startOffset + wordBreaks[i];
			int w = displayData.getWidth(cumulatedX, startBreak, lastBreak);
			maxWidth = Math.max(maxWidth, w);
			cumulatedX += w;
		}

		return maxWidth;
	}

	// specified by superclass
	public void setSize(float width, float height) {
		int w = (int) width;

		// Line breaks depend on the width, so a width change drops them and asks the parent to
		// relayout.
		if (w != getWidth()) {
			cached_lines = null;
			preferenceChanged(null, true, true);
		}

		super.setSize(width, height);
	}

	// specified by superclass
	public float getMaximumSpan(int axis) {
		switch(axis) {
			case View.Y_AXIS:
				return getLinesHeight();
			case View.X_AXIS:
				return displayData.getWidth();
			default:
				throw new IllegalArgumentException("Invalid axis: " + axis);
		}
	}

	// specified by superclass
	public float getPreferredSpan(int axis) {
		switch(axis) {
			case View.Y_AXIS:
				return getLinesHeight();
			case View.X_AXIS:
				int w = getWidth();
				// An unbounded width means the view has not been laid out yet, so a fixed
				// preferred width of 100 is reported instead.
				return w == Integer.MAX_VALUE ? 100 : w;
			default:
				throw new IllegalArgumentException("Invalid axis: " + axis);
		}
	}

	// specified by superclass
	public float getMinimumSpan(int axis) {
		switch(axis) {
			case View.Y_AXIS:
				return getLinesHeight();
			case View.X_AXIS:
				return getMinimumWidth();
			default:
				throw new IllegalArgumentException("Invalid axis: " + axis);
		}
	}

	// Returns the total height of this TokenizedParagraphWrappedView.
	private int getLinesHeight() {
		Line[] lines = getLines();

		// A single line uses the paragraph's full height directly instead of measuring the range.
		if (lines.length == 1)
			// then immediately return the result
		  	return displayData.getHeight();
		else {
			// Otherwise, we need to add up the height of the Paragraph to accomodate
			//	the multiple lines of a line - break.

			int totalHeight = 0;

			for (int i = 0; i < lines.length; ++i)
				totalHeight += lines[i].getHeight();

	 		return totalHeight;
	 	}
	}

	// Specified by superclass.
	protected boolean preferenceMightChange(int axis) {
		if (axis == View.Y_AXIS) {
			// The preferred height might change if it is unknown yet or
			//	differs from the current height of the lines.
			int height = getHeight();
			// A height of 0 means no layout has happened yet, so a change is always reported.
			if (height == 0 || height != getLinesHeight())
				return true;
			return false;
		}
		else
			return true;
	}

	
	// A (private) helper class which is used to describe the region of a single line of text.
	private final class Line {
			// The scheme used is zero-based indexing relative to the start offset
		  	//	of the Paragraph. Therefore only calculate the indices once and
		  	//	add the Paragraph's start offset at the appropriate time.
		  	public final int startIndex;
		  	public final int endIndex;
		  	public final int x;   // x-offset of this line.

		  	private int cached_y = -1;
		  	private int cached_height = -1;

		  	public Line(int startIndex, int endIndex, int x) {
		  		this.startIndex = startIndex;
		  		this.endIndex = endIndex;
		  		this.x = x;
		  	}

		  	public int getY() {
		  		// The -1 sentinel marks a value not yet computed. y is the sum of the heights of
		  		// the earlier lines in the current array, computed once per Line.
		  		if (cached_y == -1) {
					int y = 0;
					Line[] lines = getLines();
					for(int i = 0; i < lines.length; i++) {
						Line line = lines[i];

						if (line == this) break;
						y += line.getHeight();
					}

					cached_y = y;
				}
				return cached_y;
		  	}

		  	public int getHeight() {
		  		if (cached_height == -1) {
					// Heights are cached per Line. Any change that affects them must replace the
					// cached_lines array, not reuse its Line objects.
					cached_height = displayData.getHeight(getStartOffset() + startIndex, getStartOffset() + endIndex);
				}
				return cached_height;
		  	}

		};

}
