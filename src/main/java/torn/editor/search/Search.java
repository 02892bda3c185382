package torn.editor.search;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;

import torn.dynamic.MethodInvocation;
import torn.editor.common.Fragment;
import torn.gui.GUIUtils;
import torn.gui.GenericAction;

/**
 * Collection of factory methods for edit area search-related routines.
 */
public class Search {

/**
 * Moves the window vertically so that it no longer covers the given box.
 */
public static void moveOutside (final Window w, final Rectangle lastMatchBox) {
    // Without a match box there is nothing to avoid, so the window stays put.
    if (lastMatchBox==null)
	return;
	    
    final Rectangle bounds = w.getBounds();

    /*	See if dialog we're searching from intersects current match
	fragment to be shown.
     */
    if ( bounds.intersects(lastMatchBox) ) {
	final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	    
	// Candidate positions 20 pixels above (y1) or below (y2) the match box.
	final int y1 = lastMatchBox.y - bounds.height - 20;
	final int y2 = lastMatchBox.y + lastMatchBox.height + 20;
	// Goes below when above would leave the screen top and below still fits the screen height;
	// otherwise it goes above.
	if (y1 < 0 && y2 + bounds.height < screenSize.height || y1 > y2) {
	    bounds.y = y2;
	} else {
	    bounds.y = y1;
	}
	w.setBounds (bounds);
    }
}   // moveOutside()

public static Rectangle getFragmentBounds (final JTextComponent tc, final Fragment f) {
    try {
	// Union of the first and last character boxes; a fragment spanning lines yields a box as wide
	// as both.
	return tc.modelToView(f.getStartOffset()).
		    union(tc.modelToView(f.getEndOffset()-1));
    } catch (BadLocationException e) {
	// Null here makes moveOutside leave the dialog where it is.
	return null;
    }
}
    
public static void highlightFragment (final JTextComponent tc, final Fragment f) {
    final Caret cr = tc.getCaret();
    // Dot at the start and mark at the end, so the whole fragment is selected.
    cr.setDot ( f.getStartOffset() );
    cr.moveDot ( f.getEndOffset() );
    cr.setSelectionVisible (true);
}
    
/**
 * Selects the matched fragment, scrolls it to view and moves the
 * dialog so that it does not cover the fragment.
 */
public static MatchHandler createMatchingTextHighlighter (final Window dialog, final JTextComponent textComponent) {
    return new MatchHandler() {
	public void showMatchedFragment (final Fragment matched) {
	    highlightFragment (textComponent, matched);
	    final Rectangle lastMatchBox = Search.getFragmentBounds (textComponent, matched);
	    
	    // A fragment without bounds (such as one left empty at offset 0) is not scrolled to.
	    if (lastMatchBox != null)
		textComponent.scrollRectToVisible (lastMatchBox);
	    
	    // getLocationOnScreen needs a showing component; otherwise the box stays in component
	    // coordinates.
	    if (lastMatchBox != null && dialog.isShowing() && textComponent.isShowing()) {
		// Convert location of match block to screen
		final Point ed_origin = textComponent.getLocationOnScreen();
		lastMatchBox.x += ed_origin.x;
		lastMatchBox.y += ed_origin.y;
	    }
	    moveOutside (dialog, lastMatchBox);
	}
    };
}   // createMatchingTextHighlighter()
    

public static GoToLinePane.GoToLineHandler createGoToLineHandler (final Window dialog, final JTextComponent textComponent) {
    return new GoToLinePane.GoToLineHandler() {
	public void goToLine (final int line) {
	    final Document doc = textComponent.getDocument();
	    // Lines are counted as the children of the root element, so line numbers here run from 1
	    // to maxLines.
	    final int maxLines = doc.getDefaultRootElement().getElementCount();
	    
	    // Out-of-range numbers get an error message and the dialog stays open.
	    if (line < 1 || line > maxLines) {
		UI.getMessageDialogStyle().showErrorMessage(
		    dialog, 
		    MessageFormat.format (
			UI.getPreferences().getText("error.noSuchLine"),
			new Integer[]{
			    new Integer(line),
			    new Integer(maxLines)
			}
		    )
		);
		return;
	    }
		
	    try {
		// The dialog is hidden before moving the caret.
		dialog.setVisible (false);
	    
		final Element lineElement = doc.getDefaultRootElement().getElement (line-1);
		final int startOffset = lineElement.getStartOffset();
		final int endOffset = lineElement.getEndOffset();
		textComponent.scrollRectToVisible (
		    textComponent.modelToView (startOffset)
		);
		// The caret is set to just before the line end, then moved to the start, selecting the
		// line without its trailing newline.
		textComponent.setCaretPosition ( endOffset - 1  );
		textComponent.moveCaretPosition ( startOffset );
	    } catch (BadLocationException e) {}	// can't happen
	}   // goToLine()
    };
}   // createGoToLineHandler()

/**
 * When a search pane belongs to a dialog, there should be two
 * actions: jump to next matching fragment by pressing Enter, and
 * cancel the searching by pressing Escape.
 */
private static void bindStandardKeys (final Window dialog, final JComponent searchPane,
				     final String actionName) {
    // Both keys fire when any child of the pane has focus, not only the pane itself.
    final KeyStroke enter = KeyStroke.getKeyStroke (KeyEvent.VK_ENTER, 0);
    final KeyStroke escape = KeyStroke.getKeyStroke (KeyEvent.VK_ESCAPE, 0);
    GUIUtils.addKeyBinding (searchPane,
	new GenericAction (
	    "find",
	    new MethodInvocation (
		searchPane,
		actionName
	    )
	),
	enter,
	JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
    );
    GUIUtils.addKeyBinding (searchPane,
	new GenericAction (
	    "hide",
	    new MethodInvocation (
		dialog,
		"hide"
	    )
	),
	escape,
	JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
    );
}

/**
 * Wrapper for corresponding form.
 *
 * @param	owner see java.awt.Dialog c'tor
 * @param	title see java.awt.Dialog c'tor
 * @param	documentArea the text component which displays updated
 *		document. The dailog will be constructed to track changes
 *		of both - the text component <b>and</b> the document it
 *		displays.
 */
public static JDialog createFindTextDialog (final Frame owner, final String title, final JTextComponent documentArea) {
    return createFindTextDialog (owner, title, documentArea, false);
}

/**
 * Wrapper for corresponding form.
 *
 * @param	owner see java.awt.Dialog c'tor
 * @param	title see java.awt.Dialog c'tor
 * @param	documentArea the text component which displays updated
 *		document. The dailog will be constructed to track changes
 *		of both - the text component <b>and</b> the document it
 *		displays.
 * @param	trackCaretChanges see torn.editor.search.FindTextPane
 */
public static JDialog createFindTextDialog (final Frame owner, final String title, final JTextComponent documentArea, final boolean trackCaretChanges) {
    final FindTextPane p = new FindTextPane();
    
    final JDialog d = new JDialog (owner, title, false);
    // Enter on the dialog presses the pane's default button.
    d.getRootPane().setDefaultButton (p.getDefaultButton());

    p.setMatchHandler (Search.createMatchingTextHighlighter(d, documentArea));
    p.setDocument (documentArea.getDocument());
    // Replacing the document on the text component re-points the pane to the new one.
    documentArea.addPropertyChangeListener (
	"document",
	new PropertyChangeListener() {
	    public void propertyChange (final PropertyChangeEvent e) {
		p.setDocument (documentArea.getDocument());
	    }
	}
    );
    if (trackCaretChanges)
	p.followCaretPosition (documentArea);
    // "findText" is the pane method called on Enter.
    bindStandardKeys (d, p, "findText");	
    
    d.setContentPane(p);
				
    return d;
}

/**
 * Wrapper for corresponding form.
 *
 * @param	owner see java.awt.Dialog c'tor
 * @param	title see java.awt.Dialog c'tor
 * @param	documentArea the text component which displays updated
 *		document. The dailog will be constructed to track changes
 *		of both - the text component <b>and</b> the document it
 *		displays.
 */
public static JDialog createSearchAndReplaceDialog (final Frame owner, final String title, final JTextComponent documentArea) {
    return createSearchAndReplaceDialog (owner, title, documentArea, false);
}

/**
 * Wrapper for corresponding form.
 *
 * @param	owner see java.awt.Dialog c'tor
 * @param	title see java.awt.Dialog c'tor
 * @param	documentArea the text component which displays updated
 *		document. The dailog will be constructed to track changes
 *		of both - the text component <b>and</b> the document it
 *		displays.
 * @param	trackCaretChanges see SearchAndReplacePane
 */
public static JDialog createSearchAndReplaceDialog (final Frame owner, final String title, final JTextComponent documentArea,
						    final boolean trackCaretChanges) {
    final SearchAndReplacePane p = new SearchAndReplacePane();
    
    final JDialog d = new JDialog (owner, title, false);
    d.getRootPane().setDefaultButton (p.getDefaultButton());
    
    p.setMatchHandler (Search.createMatchingTextHighlighter(d, documentArea));
    p.setDocument (documentArea.getDocument());
    documentArea.addPropertyChangeListener (
	"document",
	new PropertyChangeListener() {
	    public void propertyChange (final PropertyChangeEvent e) {
		p.setDocument (documentArea.getDocument());
	    }
	}
    );
    if (trackCaretChanges)
	p.followCaretPosition (documentArea);
    // "replace" is the pane method called on Enter.
    bindStandardKeys (d, p, "replace");
    d.setContentPane (p);

    return d;
}

/**
 * Wrapper for corresponding form.
 *
 * @param	owner see java.awt.Dialog c'tor
 * @param	title see java.awt.Dialog c'tor
 * @param	documentArea the text component whose lines are
 *		navigated to.
 */
public static JDialog createGoToLineDialog (final Frame owner, final String title, final JTextComponent documentArea) {
    final GoToLinePane p = new GoToLinePane();

    final JDialog d = new JDialog (owner, title, false);
    p.setGoToLineHandler (Search.createGoToLineHandler(d, documentArea));
    d.getRootPane().setDefaultButton (p.getDefaultButton());
    bindStandardKeys (d, p, "goToLine");
    d.setContentPane (p);
    
    return d;
}

/**
 * When installed on FindTextPane or SearchAndReplacePane, this
 * feature will copy any selected text located on the text component
 * into "text to search" field.
 *
 * @param	searchPane FindTextPane or SearchAndReplacePane; otherwise
 *		an IllegalArgumentException is to be thrown.
 * @param	component the text component where to search.
 */
public static void installUseSelectedTextFeature (final JComponent searchPane, final JTextComponent component) {
    // Only these two pane types have setSearchText, which the handler calls.
    if (! (searchPane instanceof FindTextPane || searchPane instanceof SearchAndReplacePane))
	throw new IllegalArgumentException();

    searchPane.addAncestorListener (new UseSelectedTextFeatureHandler(searchPane, component));
}	// installUseSelectedTextFeature()

/**
 * Removes all ancestor listeners installed by <code>installUseSelectedTextFeature()</code>.
 */
public static void uninstallUseSelectedTextFeature (final JComponent searchPane) {
    if (! (searchPane instanceof FindTextPane || searchPane instanceof SearchAndReplacePane))
	throw new IllegalArgumentException();

    final AncestorListener[] ls = searchPane.getListeners (AncestorListener.class);
    for (int i=0;  i<ls.length;  i++) {
	final AncestorListener l = ls[i];
	// Only handlers added by installUseSelectedTextFeature are removed; other ancestor listeners
	// stay.
	if (l instanceof UseSelectedTextFeatureHandler)
	    searchPane.removeAncestorListener (l);
    }
}   // uninstallUseSelectedTextFeature()

private static class UseSelectedTextFeatureHandler implements AncestorListener {
    final JComponent searchPane;
    final JTextComponent textComponent;

    public UseSelectedTextFeatureHandler (final JComponent searchPane, final JTextComponent textComponent) {
	this.textComponent = textComponent;
	this.searchPane = searchPane;
    }

    /**
     * Runs each time the pane is added to a showing hierarchy, e.g. every time the dialog is
     * opened.
     */
    public void ancestorAdded (final AncestorEvent e) {
	String text = textComponent.getSelectedText();
	// With no selection the search field keeps its text.
	if (text==null)
	    return;

	// Only the first line of a multi-line selection is used, trimmed of surrounding spaces.
	final int ln = text.indexOf('\n');
	if (ln != -1)
	    text = text.substring (0, ln);
	text = text.trim();

	if (searchPane instanceof FindTextPane) {
	    ((FindTextPane)searchPane).setSearchText (text);
	} else {
	    ((SearchAndReplacePane)searchPane).setSearchText (text);
	}
    }   // ancestorAdded()

    public void ancestorRemoved (final AncestorEvent e) {}
    public void ancestorMoved (final AncestorEvent e) {}
}	// class UseSelectedTextFeatureHandler

}
