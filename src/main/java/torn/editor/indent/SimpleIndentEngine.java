package torn.editor.indent;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Segment;

import torn.editor.common.SegmentCache;

/**
 * Simple auto-indentation engine.
 * It simply detects the nearest indentation
 * in previous lines and indentes same way
 */
public class SimpleIndentEngine extends IndentEngine {
    
  /**
   * Indents line on which given pos is with indentation
   * of previous non empty line.
   */
  public int indentLine(Document doc, int pos) {
    try {
      
      Element root = doc.getDefaultRootElement();
      int index = root.getElementIndex(pos);
      
      // The first line has no predecessor. Its indentation is kept and pos returned as is.
      if (index == 0) {
        // first line, no indentation
        return pos;
      }
      else {
        // line to indent
        Element element = root.getElement(index);          
        
        int reqLineStart = element.getStartOffset();
        // - remove existing indentation
        int leadingSpaceCount = getLeadingSpaceCount(doc, element);
        
        if (leadingSpaceCount > 0) {
          doc.remove(reqLineStart, leadingSpaceCount);
          // Line start 100 with 4 leading blanks: pos 102 becomes 100, pos 106 becomes 102.
          pos = Math.max(reqLineStart, pos - leadingSpaceCount);
        }
        
        // - add new indentation  
        String leadingSpace = getLeadingSpaceInPrecedingNonEmptyLine(doc, pos);
        if (leadingSpace != null && leadingSpace.length() > 0) {
          doc.insertString(reqLineStart, leadingSpace, null);
          pos += leadingSpace.length();
        }          
      }
    }
    catch (BadLocationException ex) {
      // should not occur
    }
    // Returns the caret position adjusted by the removal and insertion.
    return pos;
  }
  
  /** Indent line after inserted new line */    
  public int indentNewLine(Document doc, int pos) {
    try {
      
      // Inserts at pos rather than line start, assuming pos begins a freshly created line.
      String leadingSpace = getLeadingSpaceInPrecedingNonEmptyLine(doc, pos);
      
      if (leadingSpace != null && leadingSpace.length() > 0) {
        doc.insertString(pos, leadingSpace, null);    
        pos += leadingSpace.length();
      }          
      
    }
    catch (BadLocationException ex) {
      // should not occur
    }
    return pos;
  }
  
  /**
   * Get leading space in nearest preceding non empty line before specified position
   * @return nearest preceding non empty line for position or null when there is none
   */	
  private static String getLeadingSpaceInPrecedingNonEmptyLine(Document doc, int pos) {
    Element root = doc.getDefaultRootElement();
    int index = root.getElementIndex(pos);
    
    // previous non empty line lookup
    for (int i = index - 1; i >= 0; i--) {
      Element element = root.getElement(i);
      String leadingSpace = getLeadingSpace(doc, element);
      if (leadingSpace != null) {
        return leadingSpace;
      }
    }
    
    return null;
  }
  
  /**
   * @return number of leading spaces and tabs in given element
   */
  private static int getLeadingSpaceCount(Document doc, Element el) {
    Segment segment = SegmentCache.getSegment();
    try {
      // The element text includes its trailing newline, which ends the count as a non-blank
      // character.
      doc.getText(el.getStartOffset(), el.getEndOffset() - el.getStartOffset(), segment);
      int i = 0;
      while (i < segment.count) {
        char ch = segment.array[segment.offset + i];
        if (ch == ' ' || ch == '\t') {
          i++;
        }
        else {
          return i;
        }
      }
      return segment.count;
    }
    catch (BadLocationException ex) {
      return 0;
    }
    finally {
      // The segment comes from a shared cache and must always be returned, even on failure.
      SegmentCache.releaseSegment(segment);
    }		
  }
  
      
  /**
   * @return leading space in given element or null when the line holds only whitespace
   */
  private static String getLeadingSpace(Document doc, Element el) {
    Segment segment = SegmentCache.getSegment();
    try {
      int i = 0;
          
      doc.getText(el.getStartOffset(), el.getEndOffset() - el.getStartOffset(), segment);
     
      while (i < segment.count) {
        char ch = segment.array[segment.offset + i];
        // A newline before any other character means a blank line, signalled by null.
        if (ch == '\n') {
          return null;
        }
                
        if (ch == ' ' || ch == '\t') {
          i++;
        }
        else {
          // Shortening the count makes toString copy only the leading blanks. The copy outlives
          // the released segment.
          segment.count = i;
          return segment.toString();
        }
      }
          
      return segment.toString();
    }
    catch (BadLocationException ex) {
      return null;
    }
    finally {
      SegmentCache.releaseSegment(segment);
    }
  }
	
}
