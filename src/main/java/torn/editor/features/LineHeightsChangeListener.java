package torn.editor.features;

import java.util.EventListener;

/**
 * Notified by LineHeights when lines are inserted, removed or change their heights.
 */
public interface LineHeightsChangeListener extends EventListener
{
	/**
	 * firstIndex and lastIndex bound the lines inserted.
	 */
	public void linesInserted(LineHeightsChangeEvent event);
	
	public void linesRemoved(LineHeightsChangeEvent event);
	
	public void linesChanged(LineHeightsChangeEvent event);
}
