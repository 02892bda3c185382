/*
 * Keeps an ordered list of non-overlapping line ranges, called blocks, over a Swing Document, each
 * covering lines from startLine up to but not including endLine. A pluggable BlockBuilder rescans
 * a range of lines and edits the list only through the shared ModelChanges object. ModelChanges
 * records inserted, removed and changed blocks; in done it dispatches itself to listeners as one
 * event and then clears. DocumentHandler listens to the document: on each edit it first shifts
 * existing blocks by the lines added or lost, then widens a pending offset range, and its delayed
 * run rebuilds that range through updateModel. setDocument resets the list and rebuilds the whole
 * document.
 */
package torn.editor.textblock;

import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.Element;

import torn.util.ListenerList;
import torn.util.Timeout;

public class DefaultTextBlockModel implements TextBlockModel {

	/**
	 * Implementations receive a line range with an exclusive end and must make every block edit
	 * through changes; the model's updateModel calls done afterwards, so implementations do not
	 * dispatch.
	 */
	public static interface BlockBuilder {
		
		public void
		updateModel(DefaultTextBlockModel model, ModelChanges changes,
					int startLine, int endLine);
	}
	
	/**
	 * Finds blocks line by line: a block starts where canStartBlock returns non-null data and ends
	 * at the first later line for which canEndBlock returns END_BLOCK. With the defaults given
	 * here no line starts a block, so subclasses override both hooks.
	 */
	public static abstract class BasicBlockBuilder
	implements BlockBuilder {
		
		/**
		 * Return codes of canEndBlock; findBlockEndLine rejects any other value with
		 * IllegalStateException.
		 */
		protected static final int END_BLOCK = 0;
		protected static final int CONTINUE_SEARCH = 1;
		protected static final int STOP_SEARCH = 2;
		
		
		public void updateModel(
			DefaultTextBlockModel model, ModelChanges changes,
			int startLine, int endLine
		) {
			final Document doc = model.getDocument();
			final Element root = doc.getDefaultRootElement();
			
			// scanStart becomes the start of the block that holds startLine, or else the end of
			// the last block wholly before it, so a block cut by the edit is rescanned from its
			// first line. E.g. blocks [0,3) and [5,9) with startLine 7: the first block sets
			// scanStart to 3, the second sets it to 5 and breaks the loop.
			int scanStart = 0;
			int bc = model.getBlockCount();
			TextBlock block = null;
			
			for(int i=0; i<bc; i++) {
				
				block = model.getBlock(i);
				
				final int s = block.getStartLine();
				final int e = block.getEndLine();
				
				if(e  < startLine) {
					scanStart = e;
					
				} else if(s < startLine) {
					scanStart = s;
				}
				
				if(e >= startLine)
					break;
			}
			
			// If every visited block ended before scanStart, the last one is already behind the
			// scan, so move on (to null when it was the last).
			if(block!=null && block.getEndLine()<=scanStart) {
				block = next(model, block);
			}
			
			// Walks lines from scanStart while block points at the first old block not yet matched
			// or removed, so old and new blocks are compared in order. endLine can grow inside the
			// loop, so the whole old range of a removed block is rescanned.
			for(int i=scanStart; i<endLine; ) {
				
				final int end = findBlockEndLine(root, i);
				
				if(end  !=-1) {
					
					// block end line is exclusive
					final int blockEnd = end + 1;
					
					// An old block with exactly the new range is kept as it is, so no event is
					// raised for it.
					if(block!=null && 
					   block.getStartLine()==i && 
					   block.getEndLine()==blockEnd) 
					{
						block = next(model, block);
					}
					else {
						// Old blocks starting inside the new range are removed before insertBlock,
						// since addBlock throws on overlap.
						while(block!=null && block.getStartLine()<blockEnd) {
							endLine = Math.max(block.getEndLine(), endLine);
							// The successor is fetched before removeBlock because a removed block
							// is no longer in the list; its getIndex would give -1, and next would
							// then return the first block.
							final TextBlock nb = next(model, block);
							changes.removeBlock(block);
							block = nb;
						}
						
						changes.insertBlock(i, blockEnd);
					}
					
					// Lines inside the new block are not tested as block starts.
					i = blockEnd;
				} 
				else {
					// No block starts at line i, so any old block starting at or before it no
					// longer holds.
					while(block!=null && block.getStartLine()<=i) {
						endLine = Math.max(block.getEndLine(), endLine);
						final TextBlock nb = next(model, block);
						changes.removeBlock(block);
						block = nb;
					}
					
					i++;
				}
			}
		}
		
		
		/**
		 * Finds the end of a text block 
		 * @param startElementIndex start line index
		 * @return the end line index or -1 if no end was found
		 */
		protected int findBlockEndLine(Element root, int startElementIndex) {
			
			// The result is the index of the block's last line, inclusive; the caller adds one.
			// The data from canStartBlock is passed to each canEndBlock call, so the end test can
			// depend on how the block began. Reaching the last line without END_BLOCK also yields
			// -1.
			Object startData = canStartBlock(root.getElement(startElementIndex));
			
			if(startData==null)
				return -1;
			
			final int count = root.getElementCount();
			
			for(int i=startElementIndex + 1; i<count; i++) {
				
				switch(canEndBlock(root.getElement(i), startData)) {
					
					// break leaves only the switch, so the loop goes on to the next line.
					case CONTINUE_SEARCH: {
						break;
					}
					
					case STOP_SEARCH: {
						return -1;
					}
					
					case END_BLOCK: {
						return i;
					}
					
					default: {
						throw new IllegalStateException(
							"canEndBlock returned illegal value"
						);
					}
				}
			}
			
			return -1;
		}
		
		
		/**
		 * Method checks if a text block can start at this line 
		 * @return <tt>null</tt> if no or non-null user data
		 */
		protected Object canStartBlock(Element element) {
			// Default: no line starts a block.
			return null;
		}
		
		
		/**
		 * Method checks if a text block can end at this line 
		 * @param userData user data returned from {@link #canStartBlock(Element)}
		 * @return 
		 *  <ul>
		 * 	<li>{@link #END_BLOCK}
		 *  <li>{@link #STOP_SEARCH}
		 *  <li>{@link #CONTINUE_SEARCH}
		 *  </ul>
		 */
		protected int canEndBlock(Element element, Object userData) {
			// Default: any started search ends without a block.
			return STOP_SEARCH;
		}
	}
	
	
	/**
	 * Serves as both the change recorder and the event object. The same instance is reused for
	 * every dispatch, and its lists are cleared right after the listeners return, so listeners
	 * must read it during the call. The getters copy into new arrays, or return one shared empty
	 * array.
	 */
	public static class ModelChanges extends TextBlockModelEvent {
		
		final ArrayList 
		
			insertedBlocks, removedBlocks, changedBlocks;
	
		boolean 
			modified, documentChanged;
	
		/**
		 * The model whose blocks list this object edits directly.
		 */
		private final DefaultTextBlockModel blockModel;
	
	
		ModelChanges(DefaultTextBlockModel model) {
			super(model);
			
			blockModel	   = model;
			insertedBlocks = new ArrayList();
			removedBlocks  = new ArrayList();
			changedBlocks  = new ArrayList();
			modified 	   = false;
			documentChanged = false;
		}
	
	
		public boolean hasDocumentChanged() {
			return documentChanged;
		}
	
	
		public TextBlock[] getChangedBlocks() {
			return toBlockArray(changedBlocks);
		}
	
	
		public TextBlock[] getInsertedBlocks() {
			return toBlockArray(insertedBlocks);
		}
	
	
		public TextBlock[] getRemovedBlocks() {
			return toBlockArray(removedBlocks);
		}
	
	
		/**
		 * Marks each block removed before clearing the list, so references held elsewhere report
		 * clamped lines and a null model.
		 */
		public void removeAll() {
			
			if(!blockModel.blocks.isEmpty()) {
				
				final int bs = blockModel.blocks.size();
				
				for(int i=0; i<bs; i++) {
					
					final DefaultTextBlock b = (DefaultTextBlock)
					blockModel.blocks.get(i);
		
					b.removed = true;
				}
				
				removedBlocks.addAll(blockModel.blocks);
				blockModel.blocks.clear();
				modified = true;
			}
		}
		
		
		public void removeBlock(TextBlock block) {
			
			// A block not in the list, such as one already removed, is ignored and not recorded
			// twice.
			if(blockModel.blocks.remove(block)) {
				((DefaultTextBlock)block).removed = true;
				removedBlocks.add(block);
				modified = true;
			}
		}
		
		
		/**
		 * Records the block once, however often it changes within a batch. The list is not
		 * re-sorted, so the new range must keep the block in the same place in start order.
		 */
		public void changeBlock(TextBlock block, int start, int end) {
			
			// Empty or negative ranges are rejected; e.g. (3,3) throws.
			if(start<0 || end<=start)
				throw new IllegalArgumentException();
			
			final DefaultTextBlock dblock = (DefaultTextBlock) block;
			
			if(dblock.startLine!=start || dblock.endLine!=end) {
			
				if(!changedBlocks.contains(block)) {
					changedBlocks.add(block);
				}
				
				dblock.startLine = start;
				dblock.endLine = end;
				modified = true;
			}
		}
		
		
		public void insertBlock(int start, int end) {
			
			if(start<0 || end<=start)
				throw new IllegalArgumentException();
			
			// Created as an inner instance of the model, so the block reads the model's document
			// and list.
			DefaultTextBlock b 
				= blockModel.new DefaultTextBlock(start, end);
			
			addBlock(b, start, end);
			insertedBlocks.add(b);
			modified = true;
		}
		
		
		void documentChanged() {
			documentChanged = true;
		}
		
		
		/**
		 * Dispatches only if something changed or the document was replaced. Blocks inserted or
		 * removed in this batch are dropped from the changed list, so listeners see them only in
		 * the inserted or removed list.
		 */
		void done() {
			
			if(modified || documentChanged) {
			
				changedBlocks.removeAll(insertedBlocks);
				changedBlocks.removeAll(removedBlocks);
				
				blockModel.listenerList.dispatchEvent(
					TextBlockModelEvent.DISPATCHER, this
				);
				
				// Clearing here starts the next batch empty, since this object is reused.
				changedBlocks.clear();
				insertedBlocks.clear();
				removedBlocks.clear();
				modified = false;
				documentChanged = false;
			}
		}
		
	
		/**
		 * Keeps the list sorted by start line: the block goes before the first block that starts
		 * at or after its end line, and any block met earlier whose end passes the new start
		 * counts as an overlap. E.g. with [0,3) and [5,8), adding [3,5) lands at index 1, while
		 * adding [2,4) throws at [0,3).
		 */
		void addBlock(final TextBlock block, int sl, int el) {

			final int bs = blockModel.blocks.size();

			for(int i=0; i<bs; i++) {

				final TextBlock tb = (TextBlock) 
				blockModel.blocks.get(i);

				if(el<=tb.getStartLine()) {
					blockModel.blocks.add(i, block);
					return;
				}
				
				if(sl<tb.getEndLine()) {
					throw new IllegalStateException(
						"Blocks overlap"
					);
				}
			}
			
			// No block starts at or after el, so the new block goes last.
			blockModel.blocks.add(block);
		}
	}
				
	
	public DefaultTextBlockModel() {
	}
	
	
	public DefaultTextBlockModel(BlockBuilder blockBuilder) {
		this.blockBuilder = blockBuilder;
	}
	
	
	public void setBlockBuilder(BlockBuilder blockBuilder) {
		this.blockBuilder = blockBuilder;
	}
	
	
	public BlockBuilder getBlockBuilder() {
		return blockBuilder;
	}
	
	
	
	/**
	 * Turns document events into block updates in two steps: line shifts applied at once in
	 * genericUpdateBlocks, and a rescan over a pending offset range that run hands to updateModel.
	 * Changes made by genericUpdateBlocks stay in modelChanges until the done call at the end of
	 * that updateModel.
	 */
	final class DocumentHandler
	implements Runnable, DocumentListener {
		
	    
		/**
		 * Built with this handler as its Runnable. Every document event calls start on it, and the
		 * pending range collects the edits until run consumes it.
		 */
		final Timeout delayedUpdate 
			= new Timeout(50, this);
		
		/**
		 * These hold document offsets, not line numbers; updateModel maps them to lines. MAX/MIN
		 * mark an empty pending range.
		 */
		int pendingUpdateStartOffset = Integer.MAX_VALUE;
		int pendingUpdateEndOffset = Integer.MIN_VALUE;
		
		
	    public void insertUpdate(DocumentEvent env) {
	    	
	    	genericUpdateBlocks(env); // update old blocks first
	    	
	    	final int offset = env.getOffset();
	    	final int length = env.getLength();
	    	
	    	// Only a non-empty pending range has offsets that need moving.
	    	if(pendingUpdateEndOffset>pendingUpdateStartOffset) {
	    		
	    		// An insertion before the pending range shifts it, and one inside it stretches
	    		// its end. E.g. pending [100,120) plus 5 chars inserted at 10 gives [105,125),
	    		// then [10,125) after the merge below.
	    		if(offset<pendingUpdateStartOffset) {
	    			pendingUpdateStartOffset	+= length;
	    			pendingUpdateEndOffset 	+= length;
	    		}
	    		else if(offset<pendingUpdateEndOffset) {
	    			pendingUpdateEndOffset += length;
	    		}
	    	}
	    	
	    	// Merges the inserted span into the pending range.
	    	pendingUpdateStartOffset = Math.min(pendingUpdateStartOffset, offset);
	    	pendingUpdateEndOffset = Math.max(pendingUpdateEndOffset, offset + length);
	    	delayedUpdate.start();
	    }
	    
		
	    public void removeUpdate(DocumentEvent env) {
	    	
	    	genericUpdateBlocks(env); // update old blocks first
	    	
	    	final int offset = env.getOffset();
	    	final int length = env.getLength();
	    	
	    	if(pendingUpdateEndOffset>pendingUpdateStartOffset) {
	    		
	    		// The range moves down only when the removed span ends before it. E.g. pending
	    		// [100,120) with 5 chars removed at 10 becomes [95,115), then [10,115) after the
	    		// merge.
	    		if((offset+length)<pendingUpdateStartOffset) {
	    			pendingUpdateStartOffset 	-= length;
	    			pendingUpdateEndOffset 	-= length;
	    		}
	    		else if((offset+length)<pendingUpdateEndOffset) {
	    			pendingUpdateEndOffset -= length;
	    		}
	    	}
	    	
	    	pendingUpdateStartOffset = Math.min(pendingUpdateStartOffset, offset);
	    	// offset + 1 keeps the range non-empty after a removal, so the line where text was
	    	// removed is still rescanned.
	    	pendingUpdateEndOffset = Math.max(pendingUpdateEndOffset, offset + 1);
	    	delayedUpdate.start();
	    }
	    
		
	    /**
	     * Attribute changes move no text, so the pending range is only widened, not shifted.
	     */
	    public void changedUpdate(DocumentEvent env) {
	    	genericUpdateBlocks(env); // update old blocks first
	    	pendingUpdateStartOffset = Math.min(
	    		pendingUpdateStartOffset, env.getOffset()
	    	);
	    	pendingUpdateEndOffset = Math.max(
	    		pendingUpdateEndOffset, 
	    		env.getOffset() + env.getLength()
	    	);
	    	
	    	delayedUpdate.start();
	    }
	    
	    
	    public void run() {
	    	
	    	// Does nothing when no range is pending, and afterwards resets to the empty markers so
	    	// the next edit starts a new range.
	    	if(pendingUpdateEndOffset>pendingUpdateStartOffset) {
	    		
	    		updateModel(pendingUpdateStartOffset, pendingUpdateEndOffset);
	    		pendingUpdateStartOffset = Integer.MAX_VALUE;
	    		pendingUpdateEndOffset = Integer.MIN_VALUE;
	    	}
	    }
	    
	    
	    /**
	     * Reads how many line elements of the root were removed and added at one index. Only the
	     * net difference moves blocks: equal counts, such as an edit within one line, leave every
	     * block alone. Blocks ending at or before changeIndex are never touched.
	     */
	    void genericUpdateBlocks(DocumentEvent env) {
	    	
	    	final DocumentEvent.ElementChange ec;
	    	
	    	if((ec = env.getChange(document.getDefaultRootElement()))!=null) {
	    		
	    		final Element[] removed = ec.getChildrenRemoved();
	    		final Element[] inserted = ec.getChildrenAdded();
	    		
	    		if(removed.length>inserted.length) {
	    			
		    		final int changeIndex = ec.getIndex();
		    		// lineDelta is the net number of lines lost at index changeIndex. Blocks after
		    		// changeIndex move up by lineDelta (not below 0), blocks spanning changeIndex
		    		// shrink, and a block left empty is removed. E.g. [2,5) with 1 line lost at 3
		    		// becomes [2,4).
		    		final int lineDelta = removed.length - inserted.length;
		    		final ArrayList blockList = blocks;
		    		// Iterates over a copy because removeBlock deletes from the list during the
		    		// loop.
		    		final DefaultTextBlock blocks[] = (DefaultTextBlock[])
		    		blockList.toArray(new DefaultTextBlock[blockList.size()]);

		    		for(int i=0; i<blocks.length; i++) {

		    			final DefaultTextBlock b = blocks[i];

		    			if(b.startLine>changeIndex) {

		    				final int start = Math.max(0, b.startLine - lineDelta);
		    				final int end = b.endLine - lineDelta;

		    				if(end>start)
		    					modelChanges.changeBlock(b, start, end);
		    				else
		    					modelChanges.removeBlock(b);
		    			}
		    			else if(b.endLine>changeIndex) {
		    				
		    				final int start = b.startLine;
		    				final int end = b.endLine - lineDelta;
		    				
		    				if(end>start)
		    					modelChanges.changeBlock(b, start, end);
		    				else
		    					modelChanges.removeBlock(b);
		    			}
		    		}
		    		
		    		return;
		    	}
	    		
	    		
	    		else if(inserted.length>removed.length) {
	    			
		    		final int changeIndex = ec.getIndex();
		    		// Blocks after changeIndex move down by lineDelta. A block ending at
		    		// changeIndex+1 does not grow, so lines added after its last line stay outside.
		    		// E.g. 2 lines added at 4: [2,5) stays, [6,9) becomes [8,11).
		    		final int lineDelta = inserted.length - removed.length;
		    		// Iterates the live list, since changeBlock neither adds nor removes entries
		    		// and the indices stay valid.
		    		final int bc = blocks.size();
		    		
		    		for(int i=0; i<bc; i++) {
		    			
		    			final DefaultTextBlock b = (DefaultTextBlock)
		    			blocks.get(i);
		    			
		    			if(b.startLine>changeIndex)
		    				modelChanges.changeBlock(
		    					b, b.startLine + lineDelta, b.endLine + lineDelta
		    				);
		    			
		    			else if(b.endLine>(changeIndex+1))
		    				modelChanges.changeBlock(
		    					b, b.startLine, b.endLine + lineDelta
		    				);
		    		}
		    	} 
	    	}
	    }
	    
	    
	    void cancelUpdates() {
	    	delayedUpdate.stop();
	    }
	}
	
	
	/**
	 * Stores its lines as a half-open range, startLine inclusive and endLine exclusive;
	 * ModelChanges updates them.
	 */
	final class DefaultTextBlock implements TextBlock {
		
		/**
		 * Set once the block leaves the list; from then on it reports clamped lines and no model.
		 */
		boolean removed = false;
		
		HashMap properties = null;
		
		int startLine;
		int endLine;
		
		
		DefaultTextBlock(int startLine, int endLine) {
			this.startLine = startLine;
			this.endLine = endLine;
		}
		
		
		/**
		 * After removal the line is clamped to the last line index, so a block kept past an edit
		 * that shortened the document does not point past its end. With no document the count is 0
		 * and the result is -1.
		 */
		public int getStartLine() {
			return removed ? 
				Math.min(startLine, getLineCount() - 1) : startLine;
		}
		
		
		public int getEndLine() {
			return removed ? 
				Math.min(endLine, getLineCount() - 1) : endLine;
		}
		
		
		/**
		 * The line count is the number of children of the document's root element.
		 */
		int getLineCount() {
			return (document!=null) ?
				document.getDefaultRootElement().getElementCount()
				: 0;
		}
		
		
		public Object getProperty(String name) {
			return properties==null ? null : properties.get(name);
		}
		
		
		/**
		 * The map is created on the first put, so blocks without properties hold none.
		 */
		public void putProperty(String name, Object value) {
			if(properties==null) {
				properties = new HashMap(11);
			}
			properties.put(name, value);
		}
		
		
		public int getStartOffset() {
			return document.getDefaultRootElement()
						   .getElement(getStartLine()).getStartOffset();
		}
		
		
		public int getEndOffset() {
			return document.getDefaultRootElement()
						   .getElement(getEndLine() - 1).getEndOffset();
		}
		
		
		public TextBlockModel getModel() {
			return removed ? null : DefaultTextBlockModel.this;
		}
		
		
		/**
		 * Linear search; gives -1 once the block has left the list.
		 */
		public int getIndex() {
			return blocks.indexOf(this);
		}
		
		
		public String toString() {
			return "text block [" + getStartLine() + 
				   " : " + getEndLine() + "]";
		}
	}
	
	
	
	/**
	 * Null or empty lists map to one shared empty array.
	 */
	private static TextBlock[] toBlockArray(ArrayList array) {
	
		if(array==null) {
			return EMPTY_TEXT_BLOCK_ARRAY;
		}
		else {
	
			final int s = array.size();
			
			return (s > 0) ?
				(TextBlock[]) array.toArray(new TextBlock[s])
				: EMPTY_TEXT_BLOCK_ARRAY;
		}
	}

	
	/**
	 * Relies on getIndex, so the block must still be in the list; returns null after the last
	 * block.
	 */
	private static TextBlock next(
		DefaultTextBlockModel blockModel, TextBlock block
	) {
		
		final int index = block.getIndex();
		
		return ((index + 1)<blockModel.getBlockCount()) ?
			blockModel.getBlock(index + 1)
			: null;
	}
	
	
	/**
	 * The single change recorder shared by the builder, the document handler and setDocument.
	 */
	private final ModelChanges modelChanges = new ModelChanges(this);
	
	private final DocumentHandler documentHandler = new DocumentHandler();
	
	/**
	 * DefaultTextBlock instances, sorted by start line and without overlap; addBlock enforces this
	 * order.
	 */
	private final ArrayList blocks = new ArrayList();
	
	private Document document;
	
	private BlockBuilder blockBuilder;
	
	private static final TextBlock 
		EMPTY_TEXT_BLOCK_ARRAY[] = new TextBlock[0];
	
	
	protected ListenerList listenerList = new ListenerList();
	
	
	
	
	
	/**
	 * @see torn.editor.textblock.TextBlockModel#getBlockCount()
	 */
	public int getBlockCount() {
		return blocks.size();
	}
	
	
	/**
	 * @see torn.editor.textblock.TextBlockModel#getBlock(int)
	 */
	public TextBlock getBlock(int index) {
		return (TextBlock) blocks.get(index);
	}
	
	
	/**
	 * @see torn.editor.textblock.TextBlockModel#getLastBlockBeforeLine(int)
	 */
	public TextBlock getLastBlockBeforeLine(int line) {
		TextBlock result = null;
		
		final int s = blocks.size();
		
		for(int i=0; i<s; i++) {
			
			TextBlock block = (TextBlock) blocks.get(i);
			
			if(block.getEndLine()<=line) {
				if(result==null || block.getStartLine()>result.getStartLine()) {
					result = block;
				}
			}
		}
		
		return result;
	}
	
	
	/**
	 * @see torn.editor.textblock.TextBlockModel#getFirstBlockAfterLine(int)
	 */
	public TextBlock getFirstBlockAfterLine(int line) {
		TextBlock result = null;
		
		final int s = blocks.size();
		
		for(int i=0; i<s; i++) {

			TextBlock block = (TextBlock) blocks.get(i);

			if(block.getStartLine()>line) {
				if(result==null || block.getStartLine()<result.getStartLine()) {
					result = block;
				}
			}
		}
		
		return result;
	}
	
	
	/**
	 * @see torn.editor.textblock.TextBlockModel#getBlockAtLine(int)
	 */
	public TextBlock getBlockAtLine(int line) {
		
		final int s = blocks.size();
		
		for(int i=0; i<s; i++) {

			TextBlock block = (TextBlock) blocks.get(i);

			if(block.getStartLine()<=line && block.getEndLine()>line) {
				return block;
			}
		}
		
		return null;
	}

	
	/**
	 * @see torn.editor.textblock.TextBlockModel#addTextBlockModelListener(TextBlockModelListener)
	 */
	public void addTextBlockModelListener(TextBlockModelListener listener) {
		listenerList.add(listener);
	}

	
	/**
	 * @see torn.editor.textblock.TextBlockModel#removeTextBlockModelListener(TextBlockModelListener)
	 */
	public void removeTextBlockModelListener(TextBlockModelListener listener) {
		listenerList.remove(listener);
	}
	
	
	/**
	 * @see torn.editor.textblock.TextBlockModel#setDocument(Document)
	 */
	public void setDocument(Document document) {
		
		// Setting the same document again does nothing.
		if(this.document!=document) {
			
			if(this.document!=null) {
				this.document.removeDocumentListener(documentHandler);
			}
			
			this.document = document;
			
			if(this.document!=null) {
				this.document.addDocumentListener(documentHandler);
			}
			
			// Stops a rescan queued by edits to the earlier document, whose offsets refer to that
			// text.
			documentHandler.cancelUpdates();
			// Marks the batch so that done dispatches even when no block is added or removed.
			modelChanges.documentChanged();
			
			if(this.document!=null) {
				
				// Old blocks go into the same batch as the new ones, so listeners get one event
				// holding both removals and insertions.
				modelChanges.removeAll();
				updateModel(0, this.document.getLength());
			} 
			else {
				// updateModel is not used here because it reads the document's root element when a
				// builder is set.
				modelChanges.removeAll();
				modelChanges.done();
			}
		}
	}
	
	
	/**
	 * @see torn.editor.textblock.TextBlockModel#getDocument()
	 */
	public Document getDocument() {
		return document;
	}
	
	
	protected void updateModel(int start, int end) {
	
		if(blockBuilder!=null) {
			
			final Element root = document.getDefaultRootElement();
			
			blockBuilder.updateModel(
				this, modelChanges, 
				root.getElementIndex(start), root.getElementIndex(end) + 1
			);
		}
		
		modelChanges.done();
	}
}
