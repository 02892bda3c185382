package torn.editor.marker;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Segment;

import torn.editor.common.Fragment;
import torn.editor.common.SegmentCache;

/**<code>MarkAreaSelector</code> marking matching brackets. Selector searches for bracket matching bracket located
   at the offset passed to the {@link #getFragmentToMark} method. For details see this method description.
*/
public class BracketMarkAreaSelector implements MarkAreaSelector{

  // NOTE : some methods which read or write to this array have no synch. modifiers, we must keep the hard rule
  // to copy 'brackets' to local array if we read from this array more than once. Otherwise we will get some synch.
  // issues.
  private char brackets[] = {'(', ')', '{', '}', '[', ']'};

  /** Returns fragment to be painted with current marking effect as a visual representation of
      bracket matching mechanism. Method tries to search for matching bracket of the bracket lying
      in document at offset <code>caretPosition</code>. Search is performed from marking
      bracket forward (for opening brackets) or backward (for closing brackets). Inner nested
      brackets are counted and ignored. If no matching closing/opening bracket is found null
      fragment is returned.
   */ 
  public Fragment getFragmentToMark(Document document, int caretPosition) {
    // The segment comes from a shared cache and must go back to it in the finally block on every
    // path, including a BadLocationException.
    Segment segment = SegmentCache.getSegment();
    try {
      // An offset outside the document throws here, so a caret past the end yields a null fragment
      // instead of an error.
      document.getText(caretPosition, 1, segment);
      char ch = segment.array[segment.offset];

      char[] brackets = this.brackets;
      // We must copy a reference to 'brackets' array to local variable in case other thread
      // will want to alter array (quite impossible, but still)
      Fragment result = null;
      for (int b=0; b<brackets.length; b++) {
        if (ch == brackets[b]) {
          // Pairs are stored as {open, close}, so an even index b has its partner at b+1 and an
          // odd one at b-1; setBrackets enforces the even length this relies on.
          if ((b & 1) == 0) // even index means an opening bracket
            result = findClosingBracket(segment, document, caretPosition, ch, brackets[b+1]);
          else
            result = findOpeningBracket(segment, document, caretPosition, brackets[b-1], ch);
	  // Only the first matching entry counts, so a character listed twice is always paired by its
	  // first occurrence.
	  break;
        }
      }
      return result;
    }
    catch (BadLocationException ex) {
      return null;
    }
    finally {
      SegmentCache.releaseSegment(segment);
    }
  }

  /** Finds opening bracket matching closing bracket at offset <code>caretPosition</code>. Inner
      nested brackets are counted and ignored.
   */ 
  private static Fragment findOpeningBracket(Segment segment, Document document, int caretPosition,
                             char opening, char closing) throws BadLocationException {
    // Starts at 1 for the bracket being matched; each inner closing bracket raises it and each
    // opening one lowers it, and the match is the opening bracket that brings it to 0.
    int depth = 1; // nesting depth
    caretPosition--;
    while (caretPosition >= 0) { // loop starts below the marking closing bracket
      // Text is read in chunks of at most 256 characters ending at caretPosition; with
      // caretPosition 300 the first chunk is 45..300 and the next 0..44.
      int size = Math.min(caretPosition + 1, 256);
      int start = caretPosition - size + 1;
      document.getText(start, size, segment);
      char[] array = segment.array;
      int count = segment.count;
      // Scanning the chunk from its end keeps the backward order across chunk boundaries, so the
      // nesting count carries over correctly.
      for (int i=count-1; i>=0; i--) {
        char ch = array[segment.offset + i];
        if (ch == opening) {
          depth--;
          if (depth == 0)
            return new Fragment(start + i, 1);
        }
        else if (ch == closing) {
          depth++;
        }
      }
      caretPosition -= 256;
    }
    return null;
  }

  /** Finds closing bracket matching opening bracket at offset <code>caretPosition</code>. Inner
      nested brackets are counted and ignored.
   */ 
  private static Fragment findClosingBracket(Segment segment, Document document, int caretPosition,
                             char opening, char closing) throws BadLocationException {
    // The length is read once, so the scan assumes the document does not change while it runs.
    int length = document.getLength();
    int depth = 1; // nesting depth
    caretPosition++;
    while (caretPosition < length) {
      // The final chunk is clipped to the document end; with length 600 and start 501 only 99
      // characters are read.
      int size = Math.min(256, length - caretPosition);
      document.getText(caretPosition, size, segment);
      char[] array = segment.array;
      int count = segment.count;
      for (int i=0; i<count; i++) {
        char ch = array[segment.offset + i];
        if (ch == closing) {
          depth--;
          if (depth == 0)
            return new Fragment(caretPosition + i, 1);
        }
        else if (ch == opening) {
          depth++;
        }
      }
      // Stepping by the fixed chunk size rather than by count assumes getText filled the whole
      // request.
      caretPosition += 256;
    }
    return null;
  }

  /**Returns array of brackets considered as 'brackets' in this bracket mark area selector. Array is
     ordered in the following way : { open1, close1, open2, close2, open3, close3, ...} and
     therefore the length of array is always even.
  */
  public char[] getBrackets() {
    return brackets.clone();
  }

  /**Sets array of brackets considered as 'brackets' in this bracket mark area selector. Array
     should be ordered in the following way : { open1, close1, open2, close2, open3, close3, ...}
     and therefore the length of array should be always even. A copy of the array is made to prevent
     later changes to the argument array
     to influence the internal workings of this object.
  */
  public void setBrackets(char brackets[]) {
    // An odd length would leave the last opening bracket without a partner and make brackets[b+1]
    // go out of range.
    if ((brackets.length & 1) != 0)
      throw new IllegalArgumentException("brackets array must have even length");
    // Storing a copy means later changes to the caller's array cannot affect matching;
    // getFragmentToMark reads a local reference, so a concurrent replacement is seen either wholly
    // or not at all.
    this.brackets = brackets.clone();
  }

  
}
