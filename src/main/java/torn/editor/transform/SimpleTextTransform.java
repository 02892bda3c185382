package torn.editor.transform;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Segment;

import torn.editor.common.Fragment;
import torn.editor.common.SegmentCache;

/**
 * A transformation that maps the text of a fragment to new text without looking
 * outside the fragment.
 */
public abstract class SimpleTextTransform implements TextTransform {

	/**
	 * Appends the transformed form of <code>length</code> chars of text, starting at offset,
	 * to result.
	 */
	protected abstract void transformText(char[] text, int offset, int length, StringBuffer result);

	public Fragment transformText(Document doc, Fragment area) throws BadLocationException {
		// The cached segment goes back in the finally block, even when the document throws.
		Segment seg = SegmentCache.getSegment();
		try {
			int offset = area.getStartOffset();
			StringBuffer result = new StringBuffer();
			doc.getText(offset, area.getLength(), seg);
			// The transform runs before the document changes, because the segment may point into
			// the document's own array.
			transformText(seg.array, seg.offset, seg.count, result);
			// delete then insert
			doc.remove(offset, area.getLength());
			// After the removal, the new text goes in at the same offset.
			doc.insertString(offset, result.toString(), null);
			// If 3 chars at offset 10 become 5, the returned fragment is (10, 5).
			return new Fragment(offset, result.length());
		} finally {
			SegmentCache.releaseSegment(seg);
		}
	}
}
