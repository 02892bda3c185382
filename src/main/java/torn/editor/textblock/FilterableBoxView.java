/*
 * Lays out a Swing box whose children can be hidden one by one: a hidden child gets zero span
 * along the major axis, is not painted, and sits at the position of the next visible child. Hidden
 * state is a BitSet indexed by child position, null while every child is visible. replace shifts
 * the bits so they stay aligned with the children as children are added or removed.
 */
package torn.editor.textblock;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.BitSet;

import javax.swing.text.BoxView;
import javax.swing.text.Element;
import javax.swing.text.View;

public class FilterableBoxView
extends BoxView
implements FilterableView {

	
	private BitSet hiddenViewSet;
	/**
	 * Number of child slots the bits cover, set from getViewCount in initBits and adjusted by
	 * replace.
	 */
	private int bitCount;
	
	
	public FilterableBoxView(Element element, int axis) {
		super(element, axis);
	}
	
	
	// <torn.editor.textblock.FilterableView>
	
	/**
	 * @see torn.editor.textblock.FilterableView#isVisible(int)
	 */
	public boolean isVisible(int viewIndex) {
		
		if(viewIndex<0 || viewIndex>=getViewCount())
			throw new IndexOutOfBoundsException();
		
		return hiddenViewSet==null || !hiddenViewSet.get(viewIndex);
	}
	
	
	/**
	 * @see torn.editor.textblock.FilterableView#setVisible(int, boolean)
	 */
	public void setVisible(int viewIndex, boolean visible) {
		setVisible(viewIndex, viewIndex + 1, visible);
	}
	
	
	/**
	 * @see torn.editor.textblock.FilterableView#setVisible(int, int, boolean)
	 */
	public void setVisible(
		int viewIndex0, int viewIndex1, boolean visible
	) {
		if(viewIndex0<0 || viewIndex1>getViewCount())
			throw new IndexOutOfBoundsException();
		
		final boolean hide = !visible;
		
		// No set means every child is visible, so a request to show changes nothing, and the set
		// is created only when hiding.
		if(hiddenViewSet==null) {
			if(!hide) {
				return; // all entries visible
			}
			initBits();
		}
		
		boolean changed = false;
		
		for(int i=viewIndex0; i<viewIndex1; i++) {
			if(hiddenViewSet.get(i)!=hide) {
				hiddenViewSet.set(i, hide);
				// Reports a preference change along the box's axis for the child, so the box
				// lays out again.
				preferenceChanged(getView(i), getAxis() == X_AXIS, getAxis() == Y_AXIS);
				changed = true;
			}
		}
			
		if(changed) {
			final Container c = getContainer();
			if(c!=null)
				c.repaint();
		}
	}
	
	
	/**
	 * Showing drops the set instead of clearing it, and hiding sets every bit; either way
	 * layoutChanged forces a new layout along the box's axis.
	 */
	public void setAllVisible(boolean visible) {
		if(visible) {
			if(hiddenViewSet==null) {
				return;
			}
			hiddenViewSet = null;
		}
		else {
			if(hiddenViewSet==null)
				initBits();
			hiddenViewSet.set(0, bitCount, true);
		}
			
		layoutChanged(getAxis());
		
		final Container c = getContainer();
		
		if(c!=null)
			c.repaint();
	}
	
	
	// </torn.editor.textblock.FilterableView>
	
	private void initBits() {
		bitCount = getViewCount();
		hiddenViewSet = new BitSet(bitCount);
	}
	
	
	/**
	 * Copies from the top down so no bit is overwritten before it moves, and the new slots start
	 * visible. E.g. with 4 bits, inserting 2 at 1 moves bits 1 to 3 into 3 to 5 and clears 1 and
	 * 2.
	 */
	private void insertBits(int index, int count) {
		
		for(int i=bitCount+count-1; i>=index+count; i--)
			hiddenViewSet.set(i, hiddenViewSet.get(i-count));
		
		hiddenViewSet.set(index, index+count, false);
		bitCount += count;
	}
	
	
	/**
	 * Moves the bits after the removed span down by count.
	 */
	private void removeBits(int index, int count) {
		
		for(int i=index; i<(bitCount-count); i++)
			hiddenViewSet.set(i, hiddenViewSet.get(i+count));
		
		bitCount -= count;
	}
	
	
	public void replace(
		int offset, int length, View[] views
	) {
		// offset + length is where extra children go after the replaced ones. E.g. replace(2, 1,
		// three views) opens two visible slots at 3.
		if(hiddenViewSet!=null) {
			if(views.length>length) {
				
				insertBits(offset + length, views.length - length);
				
			} else if(views.length < length) {
				
				removeBits(offset + views.length, length - views.length);
			}
		}
		
		super.replace(offset, length, views);
	}
	
	
	protected void layoutMajorAxis(
		int targetSpan, int axis, int[] offsets, int[] spans
	) {
		// min, max and pref sum only the visible children, so hidden ones take no share of the
		// target span.
		long min = 0L;
		long max = 0L;
		long pref = 0L;
		int n = getViewCount();
		
		for (int i = 0; i < n; i++) {
			if(isVisible(i)) {
				View v = getView(i);
				spans[i] = (int) v.getPreferredSpan(axis);
				pref += spans[i];
				min += v.getMinimumSpan(axis);
				max += v.getMaximumSpan(axis);
			}
			else {
				spans[i] = 0;
			}
		}
	
		long diff = targetSpan - pref;
		int totalOffset = 0;
		float adjust = 0.0F;
	
		// adjust is the fraction of each child's slack to use, clamped to [-1,1]; slack is max
		// minus preferred when growing and preferred minus min when shrinking. E.g. two visible
		// children with preferred 100, max 200 and target 300 give adjust 0.5 and spans of 150.
		if(diff != 0L) {
			float availableSpan = (diff > 0L) ? (max - pref) : (pref - min);
	
			if(availableSpan == 0.0F) {
				adjust = 0.0F;
			}
			else {
				adjust = Math.max(Math.min((float) diff / availableSpan, 1.0F), -1.0F);
			}
		}
	
		for(int i=0; i<n; i++) {
			
			View v = getView(i);
			// Hidden children also get the running offset, but with span 0.
			offsets[i] = totalOffset;
			
			if(isVisible(i)) {
			
				float span;
				
				if(adjust > 0.0F) {
					span = (int) v.getMaximumSpan(axis) - spans[i];
				} else {
					span = spans[i] - (int) v.getMinimumSpan(axis);
				}
	
				span *= adjust;
	
				// Rounds half away from zero.
				float rs = (span < 0.0F) ? (span - 0.5F) : (span + 0.5F);
				spans[i] += (int) rs;
				long tos = (long) totalOffset + (long) spans[i];
				// Caps the offset at Integer.MAX_VALUE so it cannot wrap.
				totalOffset = (int) Math.min(tos, Integer.MAX_VALUE);
			}
		}
	}
	
	
	protected void paintChild(
		Graphics g, Rectangle bounds, int index 
	) {
		if(isVisible(index))
			getView(index).paint(g, bounds);
	}
}
