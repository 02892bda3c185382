package torn.editor.search;

import javax.swing.event.DocumentEvent;

/**
 * A running search: each call of next() goes on from where the previous one stopped. The owner
 * passes the edits of the searched document on, so the position stays on the same text.
 */
abstract class SearchProcess {

/**
 * Searches on from the current position.
 */
public abstract void next();

/**
 * Moves the search to start anew at the given document offset.
 */
public abstract void setSearchPosition(int offset);

/**
 * Given each insertion into the searched document, so the position can shift with the text.
 */
public abstract void notifyTextAdded(DocumentEvent e);

/**
 * Given each removal from the searched document.
 */
public abstract void notifyTextRemoved(DocumentEvent e);

}
