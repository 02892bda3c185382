package torn.editor.features;

import java.util.EventObject;

import torn.util.EventDispatcher;

/**
 * A change of the lines [firstIndex, lastIndex) of a LineHeights; lastIndex is exclusive, so
 * lastIndex - firstIndex is the number of lines. A change of every line reaches from 0 to
 * Integer.MAX_VALUE.
 */
public class LineHeightsChangeEvent extends EventObject
{
	/**
	 * Calls the listener's method for the event's type: 0 inserted, 1 removed, 2 changed lines,
	 * as LineHeights gives them.
	 */
	public static final EventDispatcher DISPATCHER = new EventDispatcher()
	{
		public void dispatchEvent(Object listener, EventObject e)
		{
			LineHeightsChangeEvent event = (LineHeightsChangeEvent)e;
			LineHeightsChangeListener l = (LineHeightsChangeListener)listener;
			
			// Any type other than 0 or 1 is treated as changed lines.
			switch (event.type)
			{
				case 0:
					l.linesInserted(event);
					break;
				case 1:
					l.linesRemoved(event);
					break;
				default:
					l.linesChanged(event);
					break;
			}
		}
	};
	
	private final int type;
	private final int firstIndex;
	private final int lastIndex;
	
	/**
	 * The order of firstIndex and lastIndex isn't checked.
	 */
	public LineHeightsChangeEvent(LineHeights src, int type, int firstIndex, int lastIndex)
	{
		super(src);
		this.type = type;
		this.firstIndex = firstIndex;
		this.lastIndex = lastIndex;
	}
	
	public int getFirstIndex()
	{
		return firstIndex;
	}
	
	/**
	 * The index just past the last changed line.
	 */
	public int getLastIndex()
	{
		return lastIndex;
	}
}
