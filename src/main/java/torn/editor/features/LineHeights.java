/*
 * Caches the pixel height of each line of a text component and answers height, offset and hit-test
 * queries from that cache. Here a line is a child of the first child of the UI's root view.
 * Heights are measured lazily on the first query, under the document's read lock. They are stored
 * as one shared height until some line differs, then as a SizeSequence. Document edits, "lineWrap"
 * changes and resizes become ChangeHandler calls: these adjust the cache at once for inserted or
 * removed lines and queue dirty ranges. A deferred run then re-measures those ranges and notifies
 * listeners.
 */
package torn.editor.features;

import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.WeakHashMap;

import javax.swing.SizeSequence;
import javax.swing.event.DocumentEvent;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.View;

import torn.editor.common.PendingTasks;
import torn.editor.common.TextComponentDocumentHandler;
import torn.util.ListenerList;

public class LineHeights
{

	/* The TextComponent which contains the view whose lines are measured
	 */
	private final JTextComponent textComponent;
	
	/* A list of outside objects who should be notified
	 * when line heights are recomputed or changed.
	 */
	protected ListenerList listenerList = new ListenerList();
	
	
	/* either commonLineHeight is -1 or divergeLineHeights is null (or both)
	 */
	private int commonLineHeight = -1;
	/**
	 * Holds a height per line, but only once some line's height differs from the others. While it
	 * is null and commonLineHeight is -1, nothing is computed yet, and every query starts a full
	 * measurement.
	 */
	private SizeSequence divergeLineHeights = null;
	
	/**
	 * Set from the view's child count in calculateLineHeights and from the root element's child
	 * count on document events. The uniform-height formulas and the checks for a full update
	 * depend on it.
	 */
	private int lineCount; // also cached info
	
	
	/* Document region is updated */
	private final ChangeHandler changeHandler  = new ChangeHandler();
	
	/* Document/view events occurred */
	private final DocumentHandler documentHandler = new DocumentHandler(this);
	
	/* TextComponent's events, for now, "lineWrap" change
	 * and its size change (if "lineWrap' is set)
	 */
	private final ComponentHandler componentHandler = new ComponentHandler();
	
	
	/**
	 * Maps each component to a WeakReference holding its LineHeights. Neither the map key nor the
	 * value keeps the component alive.
	 */
	private static final WeakHashMap lineHeightsInstanceCache = new WeakHashMap();

	/**
	 * Construction installs the document handler and both component listeners, so a new instance
	 * starts tracking edits, "lineWrap" changes and resizes at once.
	 */
	protected LineHeights(JTextComponent textComponent)
	{
		this.textComponent = textComponent;

		documentHandler.install(textComponent);
		
		textComponent.addPropertyChangeListener(componentHandler);
		textComponent.addComponentListener(componentHandler);
	}
	
	public JTextComponent getTextComponent()
	{
		return textComponent;
	}

	/* Called when view regions covering the given range of character
	 * positions are changed, or may have changed: the corresponding lines
	 * are scheduled for a height update, and listeners are notified if needed.
	 * 
	 * If line heights have not been computed yet, this notification is ignored.
	 */
	public void notifyViewChanged(int startOffset, int endOffset)
	{
		// Before the first measurement there is nothing to invalidate, because the next query will
		// measure every line anyway.
		if (areLineHeightsComputed())
		{
			Element defaultRootElement = textComponent.getDocument().getDefaultRootElement();
			int startLine = defaultRootElement.getElementIndex(startOffset);
			// endOffset is exclusive, so endOffset - 1 is the last character covered. For example,
			// offsets 10 to 25 span from the line holding offset 10 to the line holding offset 24.
			int endLine = defaultRootElement.getElementIndex(endOffset - 1);
			
			changeHandler.linesUpdated(startLine, endLine - startLine + 1);
		}
	}
	
	// update a range of notified lines
	private void updateLines(final int firstLine, final int lineTotal)
	{
		readLock();
		
		try
		{
			// A stored height can only be the same as a measured height if both use one layout.
			// This is why the view, allocation and bounds here match those used by
			// calculateLineHeights.
			View rootView = getRootView();
			View view = rootView.getView(0);
			Shape childAllocation = rootView.getChildAllocation(0, getRootViewBounds());
			
			int endLine = firstLine + lineTotal;
			int line = firstLine;
			
			// find the first line whose height differs from the stored one
			if (divergeLineHeights == null)
			{
				while (line < endLine)
				{
					int lineHeight = getChildHeight(view, line, childAllocation);
					if (commonLineHeight != lineHeight)
					{
						divergeLineHeights = new SizeSequence(lineCount, commonLineHeight);
						divergeLineHeights.setSize(line, lineHeight);
						commonLineHeight = -1;
						break;
					}
					
					line++;
				}
			}
			else
			{
				while (line < endLine)
				{
					int lineHeight = getChildHeight(view, line, childAllocation);
					
					if (divergeLineHeights.getSize(line) != lineHeight)
					{
						divergeLineHeights.setSize(line, lineHeight);
						break;
					}
					
					line++;
				}
			}

			// After the scan, line is either endLine, with nothing changed, or the first changed
			// line. In the second case divergeLineHeights is non-null, so the loop below can write
			// into it. Lines after the first change are written without comparing them.
			int changeFrom = line;
			
			while (++line < endLine)
			{
				int lineHeight = getChildHeight(view, line, childAllocation);
				divergeLineHeights.setSize(line, lineHeight);
			}
			
			if (changeFrom < endLine)
			{
				fireLineHeightsChange(new LineHeightsChangeEvent(this, 2, changeFrom, endLine));
			}
		}
		catch (BadLocationException ex)
		{
			throw new InternalError();
		}
		finally
		{
			readUnlock();
		}
	}
	
	private void calculateLineHeights()
	{
		readLock();
		
		try
		{
			View rootView = getRootView();
			View view = rootView.getView(0);
			Shape childAllocation = rootView.getChildAllocation(0, getRootViewBounds());

			// The line count comes from the view's children here, not from the document's
			// elements.
			lineCount = view.getViewCount();
			
			int line = 0;
			
			// With no child views nothing is stored, so heights stay uncomputed and the next query
			// measures again.
			if (lineCount > 0)
			{
				commonLineHeight = getChildHeight(view, line, childAllocation);
				
				while (++line < lineCount)
				{
					int lineHeight = getChildHeight(view, line, childAllocation);
					
					if (commonLineHeight != lineHeight)
					{
						divergeLineHeights = new SizeSequence(lineCount, commonLineHeight);
						divergeLineHeights.setSize(line, lineHeight);
						commonLineHeight = -1;
						break;
					}
				}
				// If the first loop ended without finding a differing height, line is already
				// lineCount and this loop does not run.
				while (++line < lineCount)
				{
					int lineHeight = getChildHeight(view, line, childAllocation);
					divergeLineHeights.setSize(line, lineHeight);
				}
			}
			
			// Any queued incremental work is now out of date, so a pending run is turned into one
			// full notification.
			changeHandler.notifyLineHeightsRecomputed();
		}
		catch (BadLocationException ex)
		{
			throw new InternalError();
		}
		finally
		{
			readUnlock();
		}
	}
	
	public int getTotalHeight()
	{
		if (!areLineHeightsComputed())
		{
			calculateLineHeights();
		}
		
		if (divergeLineHeights != null)
		{
			// The end of the last line is its position plus its size. In uniform mode it is simply
			// height times count, for example 16 * 10 = 160.
			return divergeLineHeights.getPosition(lineCount - 1) + 
			       divergeLineHeights.getSize(lineCount - 1);
		}
		else
		{
			return commonLineHeight * lineCount;
		}
	}
	
	public int getLineHeight(int line)
	{
		if (!areLineHeightsComputed())
		{
			calculateLineHeights();
		}
		
		if (divergeLineHeights != null)
		{
			return divergeLineHeights.getSize(line);
		}
		else
		{
			return commonLineHeight;
		}
	}

	public int getLineStartPosition(int line)
	{
		if (line < 0)
		{
			throw new IllegalArgumentException("Invalid line");
		}
		
		if (!areLineHeightsComputed())
		{
			calculateLineHeights();
		}
		
		if (divergeLineHeights != null)
		{
			return divergeLineHeights.getPosition(line);
		}
		else
		{
			return commonLineHeight * line;
		}
	}

	public int getLineEndPosition(int line)
	{
		if (line < 0)
		{
			throw new IllegalArgumentException("Invalid line");
		}
		
		if (!areLineHeightsComputed())
		{
			calculateLineHeights();
		}
		
		if (divergeLineHeights != null)
		{
			return divergeLineHeights.getPosition(line) + divergeLineHeights.getSize(line);
		}
		else
		{
			return commonLineHeight * (line + 1);
		}
	}

	public int getLineIndexAtPosition(int position)
	{
		if (!areLineHeightsComputed())
		{
			calculateLineHeights();
		}
		
		if (divergeLineHeights != null)
		{
			return divergeLineHeights.getIndex(position);
		}
		else
		{
			// A zero common height would divide by zero, so every position maps to the last line.
			if (commonLineHeight == 0)
			{
				return lineCount - 1;
			}
			
			int line = position / commonLineHeight;
			
			if (line < 0)
			{
				line = 0;
			}
			else if (line >= lineCount)
			{
				line = lineCount - 1;
			}
			
			return line;
		}
	}

	public int getLineCount()
	{
		// Reads the live document element count rather than the cached lineCount.
		return textComponent.getDocument().getDefaultRootElement().getElementCount();
	}
	
	public void addLineHeightsChangeListener(LineHeightsChangeListener listener)
	{
		listenerList.add(listener);
	}
	
	public void removeLineHeightsChangeListener(LineHeightsChangeListener listener)
	{
		listenerList.remove(listener);
	}
	
	protected void fireLineHeightsChange(LineHeightsChangeEvent event)
	{
		listenerList.dispatchEvent(LineHeightsChangeEvent.DISPATCHER, event);
	}
	
	public static LineHeights getLineHeightsForComponent(JTextComponent textComponent)
	{
		// One instance per component; the weak keys let the entry go once the component is no
		// longer otherwise referenced. The instance refers to its component, so it is held weakly
		// too; the component's listeners keep it alive as long as the component.
		WeakReference reference = (WeakReference)lineHeightsInstanceCache.get(textComponent);
		LineHeights lineHeights = (reference == null) ? null : (LineHeights)reference.get();
		
		if (lineHeights == null)
		{
			lineHeights = new LineHeights(textComponent);
			lineHeightsInstanceCache.put(textComponent, new WeakReference(lineHeights));
		}
		
		return lineHeights;
	}
	
	private boolean areLineHeightsComputed()
	{
		return commonLineHeight != -1 || divergeLineHeights != null;
	}

	private void clearComputedLineHeights() 
	{
		divergeLineHeights = null;
		commonLineHeight = -1;
	}
	
	/* This method must always be called inside a document readLock()/readUnlock
	 * block!
	 */
	private static int getChildHeight(View view, int line, Shape parentAllocation) throws BadLocationException
	{
		Shape childAllocation = view.getChildAllocation(line, parentAllocation);
		
		// The child allocation may be any Shape. Only its height is used, taken from its bounding
		// rectangle when it is not a Rectangle.
		Rectangle rect = (childAllocation instanceof Rectangle)
		                 ? (Rectangle)childAllocation 
		                 : childAllocation.getBounds();

		return rect.height;
	}
	
	/* Gets component's view bounds
	 */
	private Rectangle getRootViewBounds()
	{	
		// get the allocation of the root view.
		Rectangle bounds = textComponent.getBounds();
		// Bounds are moved into the component's own coordinates and shrunk by the insets. For
		// example, 200x100 with insets of 2 on all sides gives (2, 2, 196, 96). A component that
		// is not laid out yet gets an empty rectangle.
		if (bounds.width > 0 && bounds.height > 0)
		{
			bounds.y = 0;
			bounds.x = 0;

			// take into consideration the margins (specified by Insets 
			// on the text component)
			Insets insets = textComponent.getInsets();
			bounds.x += insets.left;
			bounds.y += insets.top;
			bounds.width -= (insets.left + insets.right);
			bounds.height -= (insets.top + insets.bottom);
			
			return bounds;
		}
		else
		{
			return new Rectangle(0, 0, 0, 0);
		}
	}
	
	private void readLock()
	{
		Document document = textComponent.getDocument();
		
		// Only AbstractDocument offers read locks, so other documents are read without locking.
		if (document instanceof AbstractDocument)
		{
			((AbstractDocument)document).readLock();
		}
	}
	
	private void readUnlock()
	{
		Document document = textComponent.getDocument();
		
		if (document instanceof AbstractDocument)
		{
			((AbstractDocument)document).readUnlock();
		}
	}

	/* This method must always be called inside a document readLock/readUnlock block!
	 * 
	 * Gets the text component's root view.
	 */
	private View getRootView() throws BadLocationException
	{
		// get the root view
		textComponent.getUI().modelToView(textComponent, 0);
		// The result of modelToView is discarded. The call is kept for its side effect on the UI's
		// views, and it happens before the root view is read.
		return textComponent.getUI().getRootView(textComponent);
	}

	class ComponentHandler implements ComponentListener, PropertyChangeListener
	{
		public void componentResized(ComponentEvent e)
		{
			// Only wrapped lines change height with the width, so resizes are ignored unless the
			// "lineWrap" client property is Boolean.TRUE.
			if (Boolean.TRUE.equals(textComponent.getClientProperty ("lineWrap")))
			{
				changeHandler.updateAll();
			}
		}

		/* (non-Javadoc)
		 * @see java.awt.event.ComponentListener#componentMoved(java.awt.event.ComponentEvent)
		 */
		public void componentMoved(ComponentEvent e)
		{
			// do nothing
		}

		/* (non-Javadoc)
		 * @see java.awt.event.ComponentListener#componentShown(java.awt.event.ComponentEvent)
		 */
		public void componentShown(ComponentEvent e)
		{
			// do nothing
		}

		/* (non-Javadoc)
		 * @see java.awt.event.ComponentListener#componentHidden(java.awt.event.ComponentEvent)
		 */
		public void componentHidden(ComponentEvent e)
		{
			// do nothing
		}

		/* (non-Javadoc)
		 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
		 */
		public void propertyChange(PropertyChangeEvent evt)
		{
			// Client properties set with a String key fire property changes under that key.
			// Switching wrap on or off can change every line's height, so everything is measured
			// again.
			if ("lineWrap".equals(evt.getPropertyName()))
			{
				changeHandler.updateAll();
			}
		}
	}
	
	static class DocumentHandler extends TextComponentDocumentHandler
	{
		private final LineHeights owner;
		
		DocumentHandler(LineHeights owner)
		{
			this.owner = owner;
		}
		
		/* (non-Javadoc)
		 * @see torn.editor.common.TextComponentDocumentHandler#insertUpdate(javax.swing.event.DocumentEvent)
		 */
		public void insertUpdate(DocumentEvent e)
		{
			insertRemoveUpdate(e);
		}

		/* (non-Javadoc)
		 * @see torn.editor.common.TextComponentDocumentHandler#removeUpdate(javax.swing.event.DocumentEvent)
		 */
		public void removeUpdate(DocumentEvent e)
		{
			insertRemoveUpdate(e);
		}
		
		void insertRemoveUpdate(DocumentEvent e)
		{
			// The line count is refreshed before the ChangeHandler calls below. linesUpdated then
			// compares against the new count when it checks whether every line is covered.
			owner.lineCount = owner.textComponent.getDocument().getDefaultRootElement().getElementCount();
			
			if (owner.areLineHeightsComputed())
			{
				Element rootElement = owner.textComponent.getDocument().getDefaultRootElement();

				int insertedOffset = e.getOffset();
				
				DocumentEvent.ElementChange change;
				if ((change = e.getChange(rootElement)) != null)
				{
					Element[] removed = change.getChildrenRemoved();
					Element[] added = change.getChildrenAdded();

					// The root element change replaced removed.length lines with added.length
					// lines starting at getIndex(). The overlapping part is treated as updated and
					// the rest as inserted or removed. For example, index 4 with 1 removed and 3
					// added gives linesUpdated(4, 1) and linesInserted(5, 2).
					if (removed.length == added.length)
					{
						owner.changeHandler.linesUpdated(change.getIndex(), removed.length);
					}
					else if (added.length > removed.length)
					{
						owner.changeHandler.linesUpdated(change.getIndex(), removed.length);
						owner.changeHandler.linesInserted(change.getIndex() + removed.length, added.length - removed.length);
					}
					else
					{
						owner.changeHandler.linesUpdated(change.getIndex(), added.length);
						owner.changeHandler.linesRemoved(change.getIndex() + added.length, removed.length - added.length);
					}
				}
				else
				{
					// Without an element change the edit stayed inside one line, so only that line
					// is re-measured.
					owner.changeHandler.linesUpdated(rootElement.getElementIndex(insertedOffset), 1);
				}
			}
		}

		/* (non-Javadoc)
		 * @see torn.editor.common.TextComponentDocumentHandler#changedUpdate(javax.swing.event.DocumentEvent)
		 */
		public void changedUpdate(DocumentEvent e)
		{
			if (owner.areLineHeightsComputed())
			{
				Element rootElement = owner.textComponent.getDocument().getDefaultRootElement();
		
				int changedOffset = e.getOffset();
				int changedLength = e.getLength();
				int changedStart = rootElement.getElementIndex(changedOffset);
				// Unlike notifyViewChanged, the end offset here is included, so the line just
				// after the changed text is re-measured too.
				int changedEnd = rootElement.getElementIndex(changedOffset + changedLength);
				
				owner.changeHandler.linesUpdated(changedStart, (changedEnd - changedStart) + 1);
			}
		}
		
		/* (non-Javadoc)
		 * @see torn.editor.common.TextComponentDocumentHandler#documentChanged()
		 */
		public void documentChanged()
		{
			owner.lineCount = owner.textComponent.getDocument().getDefaultRootElement().getElementCount();
			// A replaced document invalidates every line, and the line count is set to the new
			// document's element count.
			owner.changeHandler.updateAll();
		}
		
	}

	
	/**
	 * Collects work between a document event and the deferred run. notifications holds events for
	 * inserts and removals in arrival order. intervals holds line ranges whose heights must be
	 * measured again.
	 */
	final class ChangeHandler implements Runnable
	{
		final ArrayList notifications = new ArrayList();
		final ArrayList intervals = new ArrayList();
		
		void notifyLineHeightsRecomputed()
		{
			// A run is only rescheduled if one is already pending. Its queued events and intervals
			// are replaced by a single full event, code 1 over all lines.
			if (PendingTasks.isPending(this))
			{
				notifications.clear();
				intervals.clear();
				notifications.add(new LineHeightsChangeEvent(LineHeights.this, 1, 0, Integer.MAX_VALUE));
			}
		}
		
		void updateAll()
		{
			// Dropping the cache makes the next query measure every line. If a query does this
			// before the run, notifyLineHeightsRecomputed replaces the queue. Otherwise the run
			// finds heights uncomputed and fires one full event.
			if (areLineHeightsComputed())
			{
				notifications.clear();
				intervals.clear();
				clearComputedLineHeights();
			}
			
			PendingTasks.invokeLater(this);
		}
		
		void linesUpdated(int line, int lines)
		{
			// An update that covers every line is handled as a full update instead of a queued
			// interval.
			if (line == 0 && lines == lineCount)
			{
				updateAll();
				return;
			}
			
			if (areLineHeightsComputed())
			{
				intervals.add(new Interval(line, lines));
				PendingTasks.invokeLater(this);
			}
		}
		
		void linesRemoved(int line, int lines)
		{
			if (areLineHeightsComputed())
			{
				// In uniform mode nothing per line is stored. The common height times the
				// already-updated lineCount still holds.
				if (divergeLineHeights != null)
				{
					divergeLineHeights.removeEntries(line, lines);
				}
				
				int intervalCount = intervals.size();
				// Queued intervals are shifted or shrunk so they still name the same lines after
				// the removal.
				for (int i = 0; i < intervalCount; i++)
				{
					Interval interval = (Interval)intervals.get(i);
					interval.linesRemoved(line, lines);
				}
	
				notifications.add(new LineHeightsChangeEvent(LineHeights.this, 1, 
															 line, line + lines));
				PendingTasks.invokeLater(this);
				
				return;
			}
		}
		
		void linesInserted(int line, int lines)
		{
			if (areLineHeightsComputed())
			{
				if (divergeLineHeights != null)
				{
					// In divergent mode the new lines get height 0 until the run measures them
					// through the interval queued below.
					divergeLineHeights.insertEntries(line, lines, 0);
				}
				
				// Existing intervals are adjusted before the new one is added, so the new interval
				// is not shifted by its own insertion.
				int intervalCount = intervals.size();
				for (int i = 0; i < intervalCount; i++)
				{
					Interval interval = (Interval)intervals.get(i);
					interval.linesInserted(line, lines);
				}
				
				intervals.add(new Interval(line, lines));
				notifications.add(new LineHeightsChangeEvent(LineHeights.this, 0, 
															 line, line + lines));
				PendingTasks.invokeLater(this);
				
				return;
			}
		}
		
		public void run()
		{
			try
			{
				// Queued insert and remove events are fired first, in order. The re-measuring that
				// follows then fires height-change events for the affected ranges.
				if (areLineHeightsComputed())
				{
					int notifCount = notifications.size();
					
					for (int i = 0; i < notifCount; i++)
					{
						fireLineHeightsChange((LineHeightsChangeEvent)notifications.get(i));
					}
					
					handleUpdatedIntervals();
				}
				else
				{
					fireLineHeightsChange(new LineHeightsChangeEvent(LineHeights.this, 1, 0, Integer.MAX_VALUE));
				}
			}
			finally
			{
				// The queues are cleared even if a listener throws, so a later run does not replay
				// stale work.
				notifications.clear();
				intervals.clear();
			}
		}
		
		void handleUpdatedIntervals()
		{		
			int intervalCount = intervals.size();
			if (intervalCount > 0)
			{
				if (intervalCount != 1)
				{
					Object[] intervalArray = intervals.toArray();
					// The intervals are sorted by start, and a longer interval comes before a
					// shorter one with the same start. fromLine marks the first line not yet
					// re-measured, and ends are clipped to lineCount. For example, (2,3), (3,4)
					// and (10,1) become updateLines(2,3), updateLines(5,2) and updateLines(10,1).
					Arrays.sort(intervalArray);
					
					int fromLine = 0;
					final int endLine = lineCount;
					
					// merge the sorted intervals so that no line is updated twice
					for (int i = 0; i < intervalArray.length; i++)
					{
						Interval interval = (Interval)intervalArray[i];
						
						int startLine = interval.start;
						int intervalLength = interval.length;
						int intervalEnd = Math.min(endLine, startLine + intervalLength);
						
						if (intervalLength > 0 && intervalEnd > fromLine)
						{
							int lineRemain = intervalEnd - Math.max(startLine, fromLine);
							updateLines(Math.max(startLine, fromLine), lineRemain);
							fromLine = intervalEnd;
						}
					}
				}
				else
				{
					// A single interval is passed as it is, unless removals have shrunk it to
					// length zero.
					Interval interval = (Interval)intervals.get(0);
					if (interval.length > 0)
					{
						updateLines(interval.start, interval.length);
					}
				}
			}
		}
	}
	
	static final class Interval implements Comparable
	{
		public int start;
		public int length;
		
		Interval(int start, int length)
		{
			this.start = start;
			this.length = length;
		}
		
		/**
		 * Removals before the start shift the interval; otherwise it shrinks by its overlap with
		 * the removed range, and when it started inside that range its start moves to where the
		 * range was, as the lines after the range now begin there.
		 */
		public void linesRemoved(int lineStart, int lineCount)
		{
			if (start + length <= lineStart)
			{
				// no intersection
				return;
			}
			else if (lineStart + lineCount <= start)
			{
				// shifts
				start -= lineCount;
			}
			else
			{
				int intersectionCount = Math.min(Math.min(length, (lineStart + lineCount) - start), (start + length) - lineStart);
				if (intersectionCount > 0)
				{
					length -= intersectionCount;
					if (start >= lineStart)
					{
						start = lineStart;
					}
				}
			}
		}
		
		public void linesInserted(int lineStart, int lineCount)
		{
			// An insertion at or before the start shifts the interval, and one strictly inside it
			// widens it. For example, (5,4) with 2 lines inserted at 7 becomes (5,6), while an
			// insertion at 9 or later leaves it unchanged.
			if (start >= lineStart)
			{
				// shifts
				start += lineCount;
			}
			else if (start + length > lineStart)
			{
				// spans more
				length += lineCount;
			}
			else
			{
				// does not intersect
			}
		}
		
		public int compareTo(Object o)
		{
			Interval other = (Interval)o;
			
			// The order is by ascending start, with the longer interval first when starts are
			// equal. The merge then covers a start with the widest interval before the shorter
			// ones fall inside it.
			if (this.start > other.start)
				return 1;
			else if (this.start < other.start)
				return -1;
			else if (this.length < other.length)
				return 1;
			else if (this.length > other.length)
				return -1;
			else
				return 0;
		}
	}
}
