/*
 * Package-private helpers shared by the search panes. They cover editing a document, wiring the
 * text-field editor of a combo box, and reading element text. They also choose between a regex and
 * a plain matcher, and hold small char-array utilities. createMatchedTextResolver turns a
 * SearchMatcher, which finds one match per call, into a resolver that collects every match in a
 * text by calling nextMatch repeatedly on a shrinking range.
 */
package torn.editor.search;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;
import javax.swing.text.Segment;

import torn.dynamic.Dynamic;
import torn.dynamic.DynamicInvocationException;
import torn.editor.common.Fragment;
import torn.gui.GUIUtils;
import torn.util.Function;

class PackageUtils {
/**
 * The fragment's text is removed, and rep is inserted at the same start offset. The returned
 * fragment covers exactly the inserted text. If the document rejects the location, the given
 * fragment is returned as it was.
 */
static Fragment replace (final Document doc, final Fragment fr, final String rep) {
    try {
        final int offs = fr.getStartOffset();
        doc.remove ( offs, fr.getLength() );
        // An empty replacement is a pure deletion, so the result is a zero-length fragment at
        // offs.
        if (rep.length()>0)
            doc.insertString (offs, rep, null);
        return new Fragment (offs, rep.length());
        
    } catch (BadLocationException e) {
        return fr;
    }
}   // replace ()

static int getContentLength (final JComboBox cbox) {
    // Every combo helper here casts the editor component to a text field, so each one needs a
    // combo box whose editor is text-field based.
    final JTextField tf = (JTextField)cbox.getEditor().getEditorComponent();
    return tf.getDocument().getLength();
}

static String getContent (final JComboBox cbox) {
    return cbox.getEditor().getItem().toString();
}

/**
 * fun runs on every insertion and removal in the editor's document. changedUpdate reports
 * attribute changes only, so it is ignored.
 */
static void onContentUpdate (final JComboBox cbox, final Function fun) {
    ((JTextField)cbox.getEditor().getEditorComponent()).getDocument().addDocumentListener (
        new DocumentListener() {
            public void insertUpdate (final DocumentEvent e) {
                fun.invoke();
            }
            public void removeUpdate (final DocumentEvent e) {
                fun.invoke();
            }
            public void changedUpdate (final DocumentEvent e) {}
        }
    );
}

static void selectAll (final JComboBox cbox) {
    ((JTextComponent)cbox.getEditor().getEditorComponent()).selectAll();
}

/**
 * Each time the editor gains focus, its whole text is selected, so typing replaces the previous
 * entry.
 */
static void selectAllWhenFocused (final JComboBox cbox) {
    ((JTextComponent)cbox.getEditor().getEditorComponent()).addFocusListener (
        new FocusAdapter() {
            public void focusGained (final FocusEvent e) {
                selectAll (cbox);
            }
        }
    );
}

/**
 * Enter key will not be handled by the combo box.
 */
static void blockEnterKey (final JComboBox cbox) {
    GUIUtils.blockKeyBinding ((JTextField)cbox.getEditor().getEditorComponent(), KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0), JComponent.WHEN_FOCUSED);
}

/**
 * @throws	BadSearchPatternException if the <code>useRegex</code>
 *			is <code>true</code> and <code>pattern</code> is bad.
 */
static SearchMatcher getSearchMatcher (final String pattern, final boolean useRegex, final boolean caseSensitiveSearch, final boolean reverseSearch) throws BadSearchPatternException {
    // The regex matcher is built by class name with boxed Booleans for its two flag arguments. A
    // BadSearchPatternException raised by its constructor arrives nested and is unwrapped, so
    // callers see the declared exception. Any other failure is rethrown as is, which compiles only
    // because that exception type is unchecked.
    if (useRegex) {
        try {
            // The regex matcher is created by name.
            return (SearchMatcher)Dynamic.instantiate("torn.editor.search.RegexSearchMatcher", SearchMatcher.class, new Object[]{pattern, new Boolean(caseSensitiveSearch), new Boolean(reverseSearch)});
        } catch (DynamicInvocationException e) {
            if (e.getNestedException() instanceof BadSearchPatternException)
                throw (BadSearchPatternException)e.getNestedException();
            else
                throw e;
        }
    } else {
        return new BoyerMooreSearchMatcher (pattern, caseSensitiveSearch, reverseSearch);
    }
}

/**
 * seg receives the element's whole range, from its start offset up to but excluding its end
 * offset. On a bad location it is left empty, with offset and count set to 0.
 */
static void getText (final Document doc, final Element elem, final Segment seg) {
    try {
        final int offs = elem.getStartOffset();
        final int end = elem.getEndOffset();
        doc.getText (offs, end-offs, seg);
    
    } catch (BadLocationException e) {
        seg.offset = seg.count = 0;
    }
}

/**
 * Converts every character of the array to upper case in place.
 */
static void toUpperCase (final char[] text) {
    for (int i=0;  i<text.length;  i++)
        text[i] = Character.toUpperCase (text[i]);
}   // toUpperCase()

static void reverse (final char[] text) {
    char tmp;
    // The loop stops at half the length, so the middle element of an odd-length array stays put.
    // For example, with length 5, index 0 swaps with 4 and index 1 swaps with 3.
    for (int i=0;  i<text.length/2;  i++) {
        tmp = text[i];
        text[i] = text[text.length - (i + 1)];
        text[text.length - (i + 1)] = tmp;
    }
}   // reverse()

/**
 * Null means the platform check has not run yet; the first call caches the result.
 */
private static Boolean merlin;

/**
 * Tells whether the running Java platform is version 1.4 or later.
 */
static boolean isMerlinFunctionality() {
    if (merlin==null) {
        final String version = System.getProperty("java.specification.version");
        // from version 9 on the specification version no longer starts with "1."
        merlin = !version.startsWith("1.")
            || version.charAt(2) >= '4';
    }
    return merlin;
}

/**
 * Lets only decimal digits be typed into the editor of the combo box.
 */
static void restrictInputToNumbers (final JComboBox cbox) {
    ((JTextField)cbox.getEditor().getEditorComponent()).setDocument (
        new PlainDocument() {
            // Pasting "a1b2" inserts "12". A string with no digits at all inserts nothing.
            public void insertString(final int offs, final String str, final AttributeSet a) throws BadLocationException {
                final String chars = removeNotNumberChars (str);
                if (chars != null)
                    super.insertString (offs, chars, a);
            }
        }
    );
}

private static boolean isNumber (final int ch) {
    return ch >= '0' && ch <= '9';
}

private static boolean containsNotNumberChars (final String str) {
    final int len = str.length();
    for (int i=0;  i<len;  i++)
        if (! isNumber(str.charAt(i)))
            return true;
    return false;
}

/**
 * Returns the given string itself if it consists of digits only,
 * else a new string with all non-digit characters removed.
 * If no digit remains, returns null.
 */
private static String removeNotNumberChars (final String str) {
    // A digit-only string, including the empty string, is returned unchanged without building a
    // copy.
    if (! containsNotNumberChars (str))
        return str;
    final StringBuffer buf = new StringBuffer (str.length());
    final int len = str.length();
    for (int i=0;  i<len; i++) {
        final char ch = str.charAt(i);
        if (isNumber(ch))
            buf.append (ch);
    }
    // Null rather than an empty string tells the document filter to skip the insert.
    return buf.length()==0 ? null : buf.toString();
}

/**
 * Creates a resolver which collects all matches of <code>matcher</code>
 * in a text, walking backwards if <code>reverseSearch</code> is set.
 */
static MatchedTextResolver createMatchedTextResolver (final SearchMatcher matcher, final boolean reverseSearch) {
    // The reverse resolver keeps searching the range from offset up to len. The start of each
    // match becomes the new len, so matches are collected from the end toward the start. Since
    // every search begins at offset, the fragments need no shifting.
    if (reverseSearch)
        return new MatchedTextResolver() {
            // The list is reused and cleared on each call, which is why getMatches is
            // synchronized. The array it returns is new each time.
            final ArrayList matches = new ArrayList();
            
            public synchronized Fragment[] getMatches (final char[] text, final int offset, final int length) {
                matches.clear();
                int len = offset + length;
                Fragment fr;
                while (len > offset && (fr=matcher.nextMatch(text, offset, len-offset))!=null) {
                    matches.add (fr);
                    // A match starting exactly at len cannot shrink the range, typically an empty
                    // match at the end. Continuing would find it again forever.
                    if (offset + fr.getStartOffset() == len)	// workaround against endless loops
                        break;
                    // For example, searching "ab" in "abab" finds a match at 2 and sets len to 2,
                    // then finds a match at 0, and the loop ends.
                    len = offset + fr.getStartOffset();
                }
                return matches.isEmpty() ? null : (Fragment[])matches.toArray (new Fragment[matches.size()]);
            }
        };   
    else
        return new MatchedTextResolver() {
            final ArrayList matches = new ArrayList();

            public synchronized Fragment[] getMatches (final char[] text, final int offset, final int length) {
                matches.clear();
                int len = length;
                int currentPos = 0;
                Fragment fr;
                // currentPos is relative to offset, and each search covers the rest of the range
                // after it.
                while (len > 0 && (fr=matcher.nextMatch(text, offset+currentPos, len-currentPos))!=null) {
                    final int eo = fr.getEndOffset();
                    // An end offset of 0 means an empty match at the current position. currentPos
                    // would not advance, and the loop would never end.
                    if (eo==0)	// workaround against endless loops
                        break;
                    // nextMatch reports positions relative to offset+currentPos, so the fragment
                    // is shifted by currentPos to become relative to offset.
                    matches.add (currentPos>0 ? fr.move(currentPos) : fr);
                    // For example, searching "ab" in "abab" gives a fragment at 0 with end 2, so
                    // currentPos becomes 2. The next match, at 0 in that sub-range, is recorded at
                    // 2.
                    currentPos += eo;
                }
                return matches.isEmpty() ? null : (Fragment[])matches.toArray (new Fragment[matches.size()]);
            }   
        };
}   // createMatchedTextResolver()

}
