/*
 * Supplies shared instances of four case transforms that rewrite a fragment of a Swing document in
 * place. Each public accessor maps to a fixed index in the class-name table, and that class is
 * created by reflection the first time it is requested. Three of the transforms map each character
 * on its own through SimpleTextTransform's char-array hook. The capitalize transform splits the
 * text at word boundaries and replaces the fragment by removing it and inserting the new text at
 * the same offset.
 */
package torn.editor.transform;

import java.text.BreakIterator;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Segment;

import torn.editor.common.Fragment;
import torn.editor.common.SegmentCache;

/**
 * A factory for simple text transformations.
 * <p>
 * 
 * @see TextTransform
 */
public class TextTransformFactory {

	// looked up by name and instantiated on first use
	private static final String[] classNames = {
		"torn.editor.transform.TextTransformFactory$UpperCaseTransform",
		"torn.editor.transform.TextTransformFactory$LowerCaseTransform",
		"torn.editor.transform.TextTransformFactory$InvertCaseTransform",
		"torn.editor.transform.TextTransformFactory$CapitalizeTransform",
	};
	
	/**
	 * Slot i holds the instance for classNames[i], or null until it is first requested.
	 */
	private static final TextTransform[] instances = new TextTransform[classNames.length];
	
	/**
	 * Any reflective failure, such as a missing class or no accessible no-argument constructor,
	 * becomes an InternalError that names the class.
	 */
	private static TextTransform getLazyInstance(int index) {
		TextTransform result = instances[index];
		if (result == null) {
			try {
				result = (TextTransform) Class.forName(classNames[index]).newInstance();
			} catch (Exception e) {
				throw new InternalError("Could not instantiate " + classNames[index]);
			}
			instances[index] = result;
		}
		return result;
	}
	
	public static TextTransform upperCaseTransform() { return getLazyInstance(0); }
	public static TextTransform lowerCaseTransform() { return getLazyInstance(1); }
	public static TextTransform invertCaseTransform() { return getLazyInstance(2); }
	public static TextTransform capitalizeTransform() { return getLazyInstance(3); }
	
	static final class UpperCaseTransform extends SimpleTextTransform {
		protected void transformText(char[] text, int offset, int length, StringBuffer result) {
			for (int i = offset; i < offset + length; i++) {
				result.append(Character.toUpperCase(text[i]));
			}
		}
	}
	static final class LowerCaseTransform extends SimpleTextTransform {
		protected void transformText(char[] text, int offset, int length, StringBuffer result) {
			for (int i = offset; i < offset + length; i++) {
				result.append(Character.toLowerCase(text[i]));
			}
		}
	}
	/**
	 * Characters whose isUpperCase test is false go through toUpperCase, so characters without
	 * case come out unchanged; for example, "aB1" becomes "Ab1".
	 */
	static final class InvertCaseTransform extends SimpleTextTransform {
		protected void transformText(char[] text, int offset, int length, StringBuffer result) {
			for (int i = offset; i < offset + length; i++) {
				char ch = text[i];
				result.append(Character.isUpperCase(ch) ? Character.toLowerCase(ch) : Character.toUpperCase(ch));
			}
		}
	}
	
	/**
	 * Capitalizes every word made of letters only: its first letter is made
	 * upper-case and the rest lower-case. Other word groups are left unmodified.
	 * The first word is capitalized only if it starts the document or follows
	 * a whitespace character.
	 */
	static final class CapitalizeTransform implements TextTransform {
		
		public Fragment transformText(Document doc, Fragment frag) throws BadLocationException {
			Segment seg = SegmentCache.getSegment();
			try {
				int offset = frag.getStartOffset();
				int length = frag.getLength();
				StringBuffer result = new StringBuffer();
				// When a preceding character exists, one extra character is read so that its
				// whitespace test decides the first word's case, and the transform starts one past
				// it. For example, in "foo bar" with the fragment "oo bar", the preceding 'f' is
				// not whitespace, so the result is "oo Bar".
				if (offset > 0) {
					doc.getText(offset - 1, length + 1, seg);
					boolean isSpace = Character.isWhitespace(seg.array[seg.offset]);
					transformText(seg.array, seg.offset + 1, seg.count - 1, result, isSpace);
				} else {
					doc.getText(offset, length, seg);
					transformText(seg.array, seg.offset, seg.count, result, true);
				}
				// delete then insert
				doc.remove(offset, length);
				doc.insertString(offset, result.toString(), null);
				return new Fragment(offset, result.length());
			} finally {
				SegmentCache.releaseSegment(seg);
			}
		}
		
		/**
		 * The segment points into the caller's array, so the BreakIterator reports boundaries as
		 * indices into text itself, which transformFragment uses directly.
		 */
		private static void transformText(char[] text, int offset, int length, StringBuffer result, boolean wantCaps) {
			Segment seg = SegmentCache.getSegment();
			try {
				seg.array = text;
				seg.offset = offset;
				seg.count = length;
				
				BreakIterator brk = BreakIterator.getWordInstance();
				brk.setText(seg);
	
				int start = brk.first();
				int end = brk.next();
				while (end != BreakIterator.DONE) {
					if (end > start) {
						transformFragment(text, start, end, result, wantCaps);
					}
					start = end;
					end = brk.next();
					// Only the first segment follows the caller's wantCaps; every later word is
					// capitalized, whatever the segment before it was.
					wantCaps = true;
				}
			} finally {
				SegmentCache.releaseSegment(seg);
			}
		}
		
		private static boolean isWord(char[] text, int start, int end) {
			for (int i = start; i < end; i++) {
				if (!Character.isLetter(text[i])) {
					return false;
				}
			}
			return true;
		}
		/**
		 * A segment with any non-letter, such as "abc123", is copied unchanged, while a
		 * letter-only word gets a cased first letter and a lower-cased rest, so "hELLO" with
		 * wantCaps becomes "Hello".
		 */
		private static void transformFragment(char[] text, int start, int end, StringBuffer result, boolean wantCaps) {
			if (!isWord(text, start, end)) {
				result.append(text, start, end - start);
			} else {
				if (wantCaps) {
					result.append(Character.toUpperCase(text[start]));
				} else {
					result.append(Character.toLowerCase(text[start]));
				}
				for (int i = start + 1; i < end; i++) {
					result.append(Character.toLowerCase(text[i]));
				}
			}
		}
		
	}
}
