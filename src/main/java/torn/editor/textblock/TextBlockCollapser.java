/*
 * Adds a gutter beside a JTextComponent that draws a bracket and a toggle icon for each text block
 * spanning at least two lines, and hides the inner lines of blocks the user collapses. Collapsed
 * state lives on each TextBlock as a property, and the visible lines are switched through the root
 * view's FilterableView. Three inner handlers react to events from the text component, the block
 * model and LineHeights by repainting the gutter, reapplying hidden lines, or moving the caret out
 * of hidden lines. A model must be set before install, and setCollapsed needs an installed
 * component.
 */
package torn.editor.textblock;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.IllegalComponentStateException;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.View;

import torn.editor.common.PendingTasks;
import torn.editor.features.LineHeights;
import torn.editor.features.LineHeightsChangeEvent;
import torn.editor.features.LineHeightsChangeListener;

public class TextBlockCollapser {

	/**
	 * Both icons are loaded from classpath resources; the gutter's width is derived from
	 * collapsedIcon only.
	 */
	Icon expandedIcon =
        new ImageIcon(TextBlockCollapser.class.getResource("/torn/editor/images/editor/block-expanded.gif"));

	Icon collapsedIcon =
        new ImageIcon(TextBlockCollapser.class.getResource("/torn/editor/images/editor/block-collapsed.gif"));

	/**
	 * Keys for properties stored on each TextBlock: CollapsedProperty holds Boolean.TRUE or is
	 * removed, and SizeProperty records the block's endLine - startLine so that a later model
	 * change can detect that the block grew or shrank.
	 */
	private static final String CollapsedProperty = "CollapsedProperty";
	private static final String SizeProperty = "SizeProperty";

	JTextComponent textComponent;
	/**
	 * Set by install and cleared by uninstall; the gutter uses it to turn line numbers into y
	 * positions and back.
	 */
	LineHeights lineHeights;
	TextBlockModel textBlockModel;
	
	private final TextComponentHandler textComponentHandler = new TextComponentHandler();
	private final TextBlockModelHandler textBlockModelHandler = new TextBlockModelHandler();
	private final LineHeightsChangeHandler lineHeightsChangeHandler = new LineHeightsChangeHandler();
	
	/**
	 * Created lazily by getGutterComponent, so every repaint request checks it for null first.
	 */
	private GutterComponent gutterComponent;
	
	public TextBlockCollapser () {
		
	}
	
	public TextBlockCollapser (TextBlockModel textBlockModel) {
		setTextBlockModel(textBlockModel);
	}
	
	/**
	 * When swapping models, blocks collapsed under the old model are unmarked, and their hidden
	 * lines are shown again only if a component is installed, because otherwise no view exists to
	 * update.
	 */
	public void setTextBlockModel(TextBlockModel textBlockModel) {
		if (this.textBlockModel != textBlockModel) {
			if (this.textBlockModel != null) {
				this.textBlockModel.removeTextBlockModelListener(textBlockModelHandler);
				
				// Expand every block collapsed under the old model
				if (textComponent != null) {
					int count = this.textBlockModel.getBlockCount();
					for (int i = 0; i < count; i++) {
						TextBlock block = this.textBlockModel.getBlock(i);
						if (isCollapsed(block)) {
							block.putProperty(CollapsedProperty, null);
							updateViewAfterCollapsedStateChange(block, false);
						}
					}
				}
			}
			this.textBlockModel = textBlockModel;
			if (this.textBlockModel != null) {
				this.textBlockModel.addTextBlockModelListener(textBlockModelHandler);
				
				if (textComponent != null) {
					// If not installed yet, install hands the document to the model instead.
					this.textBlockModel.setDocument(textComponent.getDocument());
				}
			}
			if (gutterComponent != null) {
				gutterComponent.repaint();
			}
		}
	}
	
	public TextBlockModel getTextBlockModel() {
		return textBlockModel;
	}
	
	/**
	 * A component can be installed only once until it is uninstalled, and the model must already
	 * be set; otherwise an exception is thrown before any listener is added.
	 */
	public void install(JTextComponent textComponent) {
		if (textComponent == null) {
			throw new IllegalArgumentException("Null component to install to");
		}
		if (this.textComponent != null) {
			throw new IllegalArgumentException("Already installed to : " + this.textComponent);
		}
		if (textBlockModel == null) {
			throw new IllegalStateException("Must have textBlockModel set to install");
		}
		textComponent.addPropertyChangeListener("document", textComponentHandler);
		textComponent.addComponentListener(textComponentHandler);
		textComponent.addAncestorListener(textComponentHandler);
    textComponent.addCaretListener(textComponentHandler);

		lineHeights = LineHeights.getLineHeightsForComponent(textComponent);
		lineHeights.addLineHeightsChangeListener(lineHeightsChangeHandler);
		
		textBlockModel.setDocument(textComponent.getDocument());

    this.textComponent = textComponent;
    if (gutterComponent != null) {
      gutterComponent.repaint();
    }
	}

	/**
	 * Reverses install: only the component passed to install is accepted, and the model is
	 * detached from the document before the listeners are removed.
	 */
	public void uninstall (JTextComponent textComponent) {
		if (textComponent == null) {
			throw new IllegalArgumentException("Null component to uninstall from");
		}
		
		if (textComponent != this.textComponent) {
			throw new IllegalArgumentException("Bad component to uninstall from");
		}
		
    if (this.textBlockModel != null) {
      this.textBlockModel.setDocument(null);
    }
		textComponent.removePropertyChangeListener("document", textComponentHandler);
		textComponent.removeComponentListener(textComponentHandler);
		textComponent.removeAncestorListener(textComponentHandler);
		textComponent.removeCaretListener(textComponentHandler);

		lineHeights.removeLineHeightsChangeListener(lineHeightsChangeHandler);
		
		this.textComponent = null;
		this.lineHeights = null;
		
		if (gutterComponent != null) {
			gutterComponent.repaint();
		}
	}
	
	public JTextComponent getTextComponent() {
		return textComponent;
	}
	
	/**
	 * Only Boolean.TRUE counts as collapsed, so a missing or null property means expanded.
	 */
	public boolean isCollapsed(TextBlock block) {
		return Boolean.TRUE.equals(block.getProperty(CollapsedProperty));
	}
		
	/**
	 * The FilterableView requirement applies to the first child of the UI root view, not to the
	 * root itself, so collapsing works only with views that implement it.
	 */
	private FilterableView getRootView() {
		View rootView = textComponent.getUI().getRootView(textComponent);
		rootView = rootView.getView(0);
		if (!(rootView instanceof FilterableView)) {
			throw new IllegalStateException("Root view must implement FilterableView");
		}
		return (FilterableView) rootView;
	}
	
	private void updateViewAfterCollapsedStateChange(TextBlock block, boolean collapsed) {		
		FilterableView rootView = getRootView();
		
		  Element element = textComponent.getDocument().getDefaultRootElement();

		// When collapsing, the first and last line of the block stay visible and the
		// lines between them are hidden; when expanding, all lines become visible.
		int startLine = block.getStartLine();
		int endLine = block.getEndLine();
		if (collapsed) {
			// A block of a single line, e.g. start 3 and end 4, has nothing between its first and
			// last line, so collapsing it leaves the view unchanged.
			if (endLine - startLine > 1) {
				// Open the first line
				rootView.setVisible(startLine, true);
				
				// Hide the intermediate lines
				rootView.setVisible(startLine+1, endLine-1, false);

				// Open the last line
				rootView.setVisible(endLine-1, true);

				// Check if we have to push the caret out of the hidden lines
				textComponentHandler.caretUpdate(null);
			}
		} else {
			rootView.setVisible(startLine, endLine, true);
		}
		
		// Invalidate the affected region
		int startOffset = element.getElement(startLine).getStartOffset();
		int endOffset = element.getElement(endLine-1).getEndOffset();
    lineHeights.notifyViewChanged(startOffset, endOffset);
  }

	/**
	 * Does nothing when the block is already in the requested state; the span is recorded at every
	 * toggle so TextBlockModelHandler can compare it later.
	 */
	public void setCollapsed(TextBlock block, boolean collapsed) {
		if (textComponent == null) {
			throw new IllegalStateException("Must be installed");
		}
		
		if (isCollapsed(block) != collapsed) {
			// Storing null instead of Boolean.FALSE removes the mark, which isCollapsed reads as
			// expanded.
			block.putProperty(CollapsedProperty, collapsed ? Boolean.TRUE : null);
			block.putProperty(SizeProperty, new Integer(block.getEndLine() - block.getStartLine()));
			updateViewAfterCollapsedStateChange(block, collapsed);
			if (gutterComponent != null) {
				gutterComponent.repaint();
			}
		}
	}
	
	/**
	 * Each collapser has a single gutter, created on first request; the caller is expected to
	 * place it beside the text component.
	 */
	public JComponent getGutterComponent() {
		if (gutterComponent == null) {
			gutterComponent = new GutterComponent(this);
		}
		return gutterComponent;
	}
	
	//-------------------------------------------------------------------------
	static final class GutterComponent extends JComponent {
		final TextBlockCollapser collapser;
		
		GutterComponent(TextBlockCollapser collapser) {
			this.collapser = collapser;
			setForeground(new Color(128, 0, 0));
		  setLayoutPreferences();
			installMouseHandler();
		}
		
		/**
		 * Width is the larger icon dimension plus 2, e.g. a 9x9 icon gives 11 pixels, while height
		 * is left to the container.
		 */
		void setLayoutPreferences() {
			int size = Math.max(collapser.collapsedIcon.getIconWidth(),
				collapser.collapsedIcon.getIconHeight()) + 2;
			setMinimumSize(new Dimension(size, 0));
			setPreferredSize(new Dimension(size, 0));	 
			setMaximumSize(new Dimension(size, Integer.MAX_VALUE));
			revalidate();
		}

		void repaintAtAndBelowLine(int startLine) {
			if (isShowing()) {
				if (startLine == 0) {
					repaint();
				} else {
					int ypos = getFirstLineOffset() + collapser.lineHeights.getLineStartPosition(startLine);
					repaint(0, ypos, getWidth(), getHeight() - ypos);
				}
			}
		}
		
		void installMouseHandler() {
			addMouseListener(new MouseAdapter() {
				public void mouseReleased (MouseEvent event) {
					if (collapser.textComponent == null || collapser.textBlockModel == null) {
						return;
					}
					
					if (!SwingUtilities.isLeftMouseButton(event)) {
						return;
					}
					
					// Offset of the text's first line relative to the gutter's top, used to
					// convert the click's y into a text line.
					int firstLineIncSkip = getFirstLineOffset();
					int lineNumber = collapser.lineHeights.getLineIndexAtPosition(event.getY() - firstLineIncSkip);
					TextBlock textBlock = collapser.textBlockModel.getBlockAtLine(lineNumber);
					// Only the first line of a block carries the icon, so clicks on other lines
					// are ignored.
					if (textBlock == null || textBlock.getStartLine() != lineNumber) {
						return;
					}
					
					// Toggle only when the click hits the icon on the block's first line
					Insets insets = getInsets();
					// cx is the centre of the area inside the insets and cy the middle of the
					// clicked line; the hit box is half the icon size plus 2 pixels, e.g. |x - cx|
					// <= 6 for a 9-pixel-wide icon.
					int cx = insets.left + (getWidth() - insets.left - insets.right) / 2;
  				int cy = firstLineIncSkip + collapser.lineHeights.getLineStartPosition(lineNumber) + collapser.lineHeights.getLineHeight(lineNumber) / 2;
					
					Icon icon = collapser.isCollapsed(textBlock) ? collapser.collapsedIcon : collapser.expandedIcon;
					if (Math.abs(event.getX() - cx) <= (icon.getIconWidth()) / 2 + 2 &&
							Math.abs(event.getY() - cy) <= (icon.getIconHeight()) / 2 + 2) {
						collapser.setCollapsed(textBlock, !collapser.isCollapsed(textBlock));
					}
				}
			});
		}
		
		/**
		 * The background is filled over the clip only when opaque, before the blocks are drawn.
		 */
		public void paint(Graphics g) {
			if (isOpaque()) {
				g.getClipBounds(clip);
				g.setColor(getBackground());
				g.fillRect(clip.x, clip.y, clip.width, clip.height);
			}
			paintBlocks(g);
		}
		 
		/**
		 * Static, so this scratch rectangle for clip bounds is shared by every gutter instance.
		 */
		static private final Rectangle clip = new Rectangle();
		
		void paintBlocks (Graphics g) {
			if (collapser.textComponent == null || collapser.textBlockModel == null) {
				return;
			}
			
			g.getClipBounds(clip);

			// The clip's top and bottom are mapped to line indices, and the last index is clamped
			// to the last existing line.
			int skipOffset = getFirstLineOffset() - 1;
			int firstVisible = collapser.lineHeights.getLineIndexAtPosition(clip.y - skipOffset);
			int lastVisible = collapser.lineHeights.getLineIndexAtPosition((clip.y + clip.height) - skipOffset);
			int count = collapser.lineHeights.getLineCount();
			if (lastVisible >= count) {
				lastVisible = count - 1;
			}
			
			int lineNumber = firstVisible;
			// After painting a block the loop jumps to its endLine, so lines inside a painted
			// block are never looked up; blocks of fewer than two lines get no marker.
			while (lineNumber <= lastVisible) {
				TextBlock textBlock = collapser.textBlockModel.getBlockAtLine(lineNumber);
				if (textBlock == null || textBlock.getEndLine() - textBlock.getStartLine() < 2) {
					lineNumber++;
				} else {
					paintBlock(g, textBlock, skipOffset);
					lineNumber = textBlock.getEndLine();
				}
			}
		}
		
		/**
		 * Draws a 2-pixel bar from the middle of the first line to the middle of the last line, a
		 * short tick to the right at the bottom, and the icon centred on the first line; e.g.
		 * first line at y 0 and 16 high gives from = skipOffset + 8.
		 */
		void paintBlock (Graphics g, TextBlock textBlock, int skipOffset) {
			Insets insets = getInsets();
			final int startLineNumber = textBlock.getStartLine();
			final int endLineNumber = textBlock.getEndLine();
  		final int cx = insets.left + (getWidth() - insets.left - insets.right) / 2;
			
			Icon icon = collapser.isCollapsed(textBlock) ? collapser.collapsedIcon : collapser.expandedIcon;

			final int from = skipOffset + collapser.lineHeights.getLineStartPosition(startLineNumber) + collapser.lineHeights.getLineHeight(startLineNumber) / 2;
			final int to = skipOffset + collapser.lineHeights.getLineStartPosition(endLineNumber-1) + collapser.lineHeights.getLineHeight(endLineNumber-1) / 2;
			
			g.setColor(getForeground());
			g.fillRect(cx - 1, from, 2, to - from);
			g.fillRect(cx - 1, to, 1 + icon.getIconWidth() / 2, 2);
			icon.paintIcon(this, g, cx - icon.getIconWidth() / 2, from - icon.getIconHeight() / 2);
		}
		 
		/**
		 * getLocationOnScreen needs both components showing, hence the exception. The result is
		 * the y of offset 0 in the text plus the difference between the two screen tops, or just
		 * that difference if offset 0 cannot be mapped.
		 */
		int getFirstLineOffset() {
			if (!isShowing() || !collapser.textComponent.isShowing()) {
				throw new IllegalComponentStateException("Cannot determine offset of the first index unless both components are showing");
			}
			
			try {
				return collapser.textComponent.modelToView(0).y
					+collapser.textComponent.getLocationOnScreen().y
					-getLocationOnScreen().y;
			} catch (BadLocationException e) {
				return collapser.textComponent.getLocationOnScreen().y-getLocationOnScreen().y;
			}
		}
	}	

	/**
	 * Runnable so caret corrections can be queued through PendingTasks and run after the current
	 * event.
	 */
	final class TextComponentHandler implements Runnable, ComponentListener, PropertyChangeListener, AncestorListener, CaretListener {
	
    /**
     * Starts at Integer.MAX_VALUE so the first ancestorMoved while showing always repaints; reset
     * restores that state.
     */
    private int lastPosition = Integer.MAX_VALUE;
    
		public void ancestorAdded(AncestorEvent event) {
			if (gutterComponent != null) {
				gutterComponent.repaint();
			}
		}
		 
		public void ancestorRemoved(AncestorEvent event) {
		}
		 
		/**
		 * Repaints only when the vertical screen position changed, so a purely horizontal move
		 * causes no repaint.
		 */
		public void ancestorMoved(AncestorEvent event) {
			if (textComponent.isShowing()) {
				int position = textComponent.getLocationOnScreen().y;
				if (lastPosition != position) {
					lastPosition = position;
					if (gutterComponent != null) {
						gutterComponent.repaint();
					}
				}
			}
		}
		 
    public void reset() {
		lastPosition = Integer.MAX_VALUE;
    }
     
		public void componentHidden (ComponentEvent e) {
			
		}
	
		public void componentMoved (ComponentEvent e) {
			
		}
	
		public void componentResized (ComponentEvent e) {
			if (gutterComponent != null) {
				gutterComponent.repaint();
			}
		}

		public void componentShown (ComponentEvent e) {
			
		}
		
		/**
		 * Registered only for the "document" property, so the model is always pointed at the
		 * component's current document.
		 */
		public void propertyChange(PropertyChangeEvent event) {
			if (textBlockModel != null) {
				textBlockModel.setDocument(textComponent.getDocument());
			}
			
			if (gutterComponent != null) {
				gutterComponent.repaint();
			}
		}

    /**
     * The previous position of the caret
     */
    int prevCaretPosition = 0;

		/**
		 * The event is not read, which is why updateViewAfterCollapsedStateChange can pass null.
		 */
		public void caretUpdate(CaretEvent event) {
      PendingTasks.invokeLater(this);
    }

	public void run() {
		if (textComponent == null) { // uninstalled since the task was queued
			return;
		}

		// Move the caret out of hidden lines, in the direction it was moving
		int caretPosition = textComponent.getCaretPosition();

		FilterableView rootView = getRootView();
		Element element = textComponent.getDocument().getDefaultRootElement();
		int elementNumber = element.getElementIndex(caretPosition);
	
		if (!rootView.isVisible(elementNumber)) {
			if (caretPosition >= prevCaretPosition) {
				int len = element.getElementCount();
				while (elementNumber < len-1 && !rootView.isVisible(elementNumber)) {
					elementNumber++;
				}
				caretPosition = element.getElement(elementNumber).getStartOffset();
			} else {
				while (elementNumber > 0 && !rootView.isVisible(elementNumber)) {
					elementNumber--;
				}
				caretPosition = element.getElement(elementNumber).getEndOffset()-1;
			}
			textComponent.setCaretPosition(caretPosition);
		}
		
		// The corrected position is stored, so the next move's direction is judged from where the
		// caret actually ended up.
		prevCaretPosition = caretPosition;
	}
	}
	
	/**
	 * Every kind of line height change repaints the gutter from the first affected line downwards.
	 */
	final class LineHeightsChangeHandler implements LineHeightsChangeListener {
		
		public void linesChanged (LineHeightsChangeEvent e) {
			if (gutterComponent != null) {
				gutterComponent.repaintAtAndBelowLine(e.getFirstIndex());
			}
		}
		
		public void linesInserted (LineHeightsChangeEvent e) {
			if (gutterComponent != null) {
				gutterComponent.repaintAtAndBelowLine(e.getFirstIndex());
			}
		}
		
		public void linesRemoved (LineHeightsChangeEvent e) {
			if (gutterComponent != null) {
				gutterComponent.repaintAtAndBelowLine(e.getFirstIndex());
			}
		}
	}
	
	final class TextBlockModelHandler implements TextBlockModelListener {
		
		/**
		 * Removed collapsed blocks get their lines shown again, unless the document itself was
		 * replaced. A changed block whose span differs from its stored SizeProperty is expanded;
		 * one with an unchanged span has its hidden lines reapplied. Inserted blocks get their
		 * span recorded, then the whole gutter is repainted.
		 */
		public void nodelChanged(TextBlockModelEvent event) {

				if (!event.hasDocumentChanged()) {
					TextBlock[] blocks = event.getRemovedBlocks();
					for (int i = 0; i < blocks.length; i++) {
						TextBlock block = blocks[i];
						if (isCollapsed(block) && block.getEndLine() - block.getStartLine() >= 2) {
							updateViewAfterCollapsedStateChange(block, false);
						}
					}
				}
				
				// A block whose size changed is expanded; otherwise its collapsed view is reapplied
				TextBlock[] blocks = event.getChangedBlocks();
				for (int i = 0; i < blocks.length; i++) {
					TextBlock block = blocks[i];
					Integer val = (Integer) block.getProperty(SizeProperty);
					int sizeDiff = block.getEndLine() - block.getStartLine();
					
					// SizeProperty is set when the block is inserted or collapsed; a block found
					// before the model was given to this collapser may not have it yet.
					if (val == null || val.intValue() != sizeDiff) {
						block.putProperty(SizeProperty, new Integer(sizeDiff));
						if (isCollapsed(block)) {
						// setCollapsed throws unless installed, and it also stores the new span
						// and repaints the gutter.
						setCollapsed(block, false);
						}
					} else if (isCollapsed(block)) {
						updateViewAfterCollapsedStateChange(block, true);
					}
		    }
		    
				blocks = event.getInsertedBlocks();
		    for (int i = 0; i < blocks.length; i++) {
					TextBlock block = blocks[i];
					block.putProperty(SizeProperty, new Integer(block.getEndLine() - block.getStartLine()));
		    }
		    
				if (gutterComponent != null) {
					gutterComponent.repaint();
				}
		}
	}
}
