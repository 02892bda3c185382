/*
 * Callback through which a TextBlockModel reports its changes to listeners.
 */
package torn.editor.textblock;

import java.util.EventListener;

public interface TextBlockModelListener extends EventListener {
	
	public void nodelChanged(TextBlockModelEvent e);
}
