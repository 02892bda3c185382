package torn.editor.search;

import javax.swing.event.DocumentEvent;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Segment;

import torn.editor.common.Fragment;
import torn.editor.common.SegmentCache;

/**
 * Incremental search over a document's default root elements, one element at a time. It wraps
 * around once: the first pass runs from the start position to the document end (or beginning, when
 * backward), and after continueSearch the second pass stops at the original start position.
 */
abstract class DefaultSearchProcess extends SearchProcess {

	private final Document document;
	private final SearchMatcher matcher;
	private final boolean backwardSearch;
	private int startPosition, currentPosition;
	private boolean continuation = false;
	private boolean anyMatch = false;

	public DefaultSearchProcess(Document doc, SearchMatcher matcher, boolean searchBackward) {
		if (doc == null)
			throw new IllegalArgumentException();

		this.document = doc;
		this.matcher = matcher;
		this.backwardSearch = searchBackward;
		this.startPosition = this.currentPosition = searchBackward ? doc.getLength()
				: 0;
	}

	@Override
	public void next() {
		Segment segment = SegmentCache.getSegment();
		try {
			Fragment matchedFragment;
			for (;;) {
				if (backwardSearch) {
					// After continueSearch this is the wrapped pass, so the search must stop at
					// the start instead of running to offset 0.
					if (continuation) {
						matchedFragment = searchBackward(segment, currentPosition,
								startPosition);
					} else {
						matchedFragment = searchBackward(segment, currentPosition, 0);
					}
				} else {
					// After continueSearch this is the wrapped pass. The forward pass otherwise
					// has no upper limit, because searchForward stops at the last element.
					if (continuation) {
						matchedFragment = searchForward(segment, currentPosition,
								startPosition);
					} else {
						matchedFragment = searchForward(segment, currentPosition,
								Integer.MAX_VALUE);
					}
				}

				if (matchedFragment != null) {
					// The next call resumes just beyond this match. Backward it resumes before the
					// match start, forward after its end, so the same fragment is never returned
					// twice.
					currentPosition = backwardSearch ? matchedFragment.getStartOffset()
							: matchedFragment.getEndOffset();
					this.anyMatch = true;
					if (!handleMatch(matchedFragment))
						break;
				} else {
					// On no match, the position is parked at the far end. A later next() then
					// finds nothing until continueSearch or setSearchPosition resets it.
					currentPosition = backwardSearch ? 0 : document.getLength();
					if (!handleNoMatch())
						break;
				}
			}
		} finally {
			// The segment is borrowed from a shared cache and must be released even when a handler
			// throws.
			SegmentCache.releaseSegment(segment);
		}
	}

	/**
	 * Returning true keeps the loop searching from the new position. Returning false ends this
	 * call of next().
	 */
	protected abstract boolean handleMatch(Fragment matchedFragment);

	protected abstract boolean handleNoMatch();

	/**
	 * Performs backward search.
	 * 
	 * @param segment
	 *           segment reused for the text of elements
	 * @param searchOffset
	 *           offset at which searching starts
	 * @param stopOffset
	 *           offset at which searching should stop
	 */
	private Fragment searchBackward(Segment segment, int searchOffset, int stopOffset) {
		// Backward from offset 0 there is no text left to search.
		if (searchOffset <= 0)
			return null;

		searchOffset = Math.min(searchOffset, document.getLength());
		Element root = document.getDefaultRootElement();
		// search begins with element at 'searchOffset' (exclusively)
		int index = root.getElementIndex(searchOffset - 1);

		// search backward
		for (; index >= 0; --index) {
			Element element = root.getElement(index);
			int startOffset = element.getStartOffset();
			int endOffset = element.getEndOffset();

			// The element lies entirely before the stop offset, and earlier elements lie further
			// back, so nothing further can qualify.
			if (endOffset <= stopOffset)
				return null;

			PackageUtils.getText(document, element, segment);
			// This trims the element's tail past searchOffset. Example: an element spans 10..30
			// and searchOffset is 25, so 5 chars are cut and the matcher sees 10..25.
			int outOfSearchArea = endOffset - searchOffset;
			if (outOfSearchArea > 0) {
				// we shall not search in text after 'searchOffset'
				segment.count -= outOfSearchArea;
			}
			if (segment.count <= 0)
				continue;

			Fragment fragment = matcher.nextMatch(segment.array, segment.offset,
					segment.count);
			if (fragment != null) {
				// A match ending at or before stopOffset belongs to the region the first pass
				// already covered.
				if (fragment.getEndOffset() + startOffset <= stopOffset)
					return null;
				// Matcher offsets are relative to the segment, so they are shifted by the element
				// start to get document offsets.
				return fragment.move(startOffset);
			}
		}
		return null;
	}

	/**
	 * Performs forward search.
	 * 
	 * @param segment
	 *           segment reused for the text of elements
	 * @param searchOffset
	 *           offset at which searching starts
	 * @param stopOffset
	 *           offset at which searching should stop
	 */
	private Fragment searchForward(Segment segment, int searchOffset, int stopOffset) {
		if (searchOffset >= document.getLength())
			return null;

		searchOffset = Math.max(searchOffset, 0);
		Element root = document.getDefaultRootElement();
		// search begins with element at 'searchOffset' (inclusively)
		int index = root.getElementIndex(searchOffset);
		int length = root.getElementCount();

		// search forward
		for (; index < length; ++index) {
			Element element = root.getElement(index);
			int startOffset = element.getStartOffset();
			int endOffset = element.getEndOffset();

			// Elements at or past stopOffset are outside the search area, and later elements lie
			// further on.
			if (startOffset >= stopOffset)
				return null;

			PackageUtils.getText(document, element, segment);
			// This skips the element's head before searchOffset. Example: an element starts at 10
			// and searchOffset is 14, so offset and count shift by 4 and startOffset becomes 14,
			// which keeps the match offsets correct.
			int outOfSearchArea = searchOffset - startOffset;
			if (outOfSearchArea > 0) {
				// we shall not search in text before 'searchOffset'
				segment.count -= outOfSearchArea;
				segment.offset += outOfSearchArea;
				startOffset += outOfSearchArea;
			}
			if (segment.count <= 0)
				continue;
			Fragment fragment = matcher.nextMatch(segment.array, segment.offset,
					segment.count);
			if (fragment != null) {
				// A match starting at or beyond stopOffset falls in the area the first pass
				// already covered.
				if (fragment.getStartOffset() + startOffset >= stopOffset)
					return null;
				return fragment.move(startOffset);
			}
		}
		return null;
	}

	/**
	 * Only one wrap-around is allowed per start position. This also moves currentPosition to the
	 * wrap point as a side effect. It returns false when the start already equals the wrap point,
	 * since a second pass would cover nothing.
	 */
	public boolean canContinueSearch() {
		if (this.continuation)
			return false;

		int stop = currentPosition = backwardSearch ? document.getLength() : 0;
		return this.startPosition != stop;
	}

	public void continueSearch() {
		currentPosition = backwardSearch ? document.getLength() : 0;
		this.continuation = true;
	}

	/**
	 * A new start position makes the wrap-around available again.
	 */
	public void setSearchPosition(int offset) {
		this.currentPosition = offset;
		this.startPosition = offset;
		this.continuation = false;
	}

	public void notifyTextAdded(DocumentEvent e) {
		int position = e.getOffset();
		int length = e.getLength();
		// Inserted text at or before the position shifts it. At exactly the position, a forward
		// search moves past the insert so the new text lies behind it, while a backward search
		// stays put so the new text stays ahead of it.
		if (currentPosition > position || !backwardSearch && currentPosition == position)
			currentPosition += length;
		// The start, where the wrapped pass stops, moves with the text too. Text inserted at it
		// belongs to the first pass's side: after it forward, before it backward.
		if (startPosition > position || backwardSearch && startPosition == position)
			startPosition += length;
	}

	public void notifyTextRemoved(DocumentEvent e) {
		currentPosition = afterRemoval(currentPosition, e);
		startPosition = afterRemoval(startPosition, e);
	}

	private static int afterRemoval(int offset, DocumentEvent e) {
		int position = e.getOffset();
		int length = e.getLength();
		// When the offset lay inside the removed range, it collapses to the removal offset. When
		// it lay after the range, it shifts left by the removed length.
		if (offset > position + length)
			return offset - length;
		else if (offset > position)
			return position;
		return offset;
	}

	protected boolean anyMatch() {
		return this.anyMatch;
	}
}
