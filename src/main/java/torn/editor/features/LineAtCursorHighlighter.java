package torn.editor.features;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;

import javax.swing.RepaintManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;

import torn.editor.common.PendingTasks;
import torn.editor.common.TextComponentDocumentHandler;

/**
 * This highlighter highlights the line, where current caret is. It also allows
 * to set custom highlight color.
 * 
 */
public class LineAtCursorHighlighter {
	
	/**
	 * Text component, this highlighter is attached to.
	 */
	private JTextComponent textComponent;

	/**
	 * Caret line's highlight color.
	 */
	private Color highlighterColor = new Color(0xFF, 0xFF, 0xAA);

	/**
	 * Current line at cursor.
	 */
	private int currentLine = -1;
	
	/**
	 * Full bounding rectangle of the highlighter in text component coordinates.
	 */
	private Rectangle highlightBounds = null;
	
	/**
	 * Listener that tracks caret, size and child changes of the text component.
	 */
	private final ComponentHandler componentHandler = new ComponentHandler();

	/**
	 * Listener that has the bounds recalculated after an edit, which may give the caret's line
	 * more or fewer rows.
	 */
	private final TextComponentDocumentHandler documentHandler = new TextComponentDocumentHandler() {
		public void insertUpdate(DocumentEvent evt) {
			PendingTasks.invokeLater(componentHandler);
		}

		public void removeUpdate(DocumentEvent evt) {
			PendingTasks.invokeLater(componentHandler);
		}
	};

	/**
	 * One and only painter attached to a text component on installation.
	 */
	private final Component painter = new Painter(this);
	
	/**
	 * Creates a new {@code LineAtCursorHighlighter} without a text component
	 * to attach to.
	 */
	public LineAtCursorHighlighter() {
		
	}

	/**
	 * Creates a new {@code LineAtCursorHighlighter} and installs it to
	 * specified text component. Note the component cannot be {@code null}.
	 * 
	 * @param textComponent text component not to be {@code null}
	 */
	public LineAtCursorHighlighter(JTextComponent textComponent) {
		install(textComponent);
	}

	/**
	 * Installs this highlighter on a text component.
	 * 
	 * @param textComponent text component not to be {@code null}
	 */
	public void install(JTextComponent textComponent) {
		if(textComponent == null) {
			// Both a null component and a second installation are rejected, so one highlighter
			// serves at most one component.
			throw new IllegalArgumentException("Null component to install to");
		}
		if(this.textComponent != null) {
			throw new IllegalArgumentException(
					"Already installed to : " + this.textComponent);
		}
		// Listeners and the painter are attached before the field is set; the two handle calls
		// below then rely on the field being non-null.
		componentHandler.install(textComponent);
		documentHandler.install(textComponent);
		this.textComponent = textComponent;
		// The painter has to cover the whole component before the first bounds calculation so its
		// highlight can be seen.
		handleTextComponentSizeUpdate();
		handleCursorUpdate();
	}

	/**
	 * Uninstalls highlighter from a specified text component. This component
	 * must be equal to a component installed to.
	 * 
	 * @param textComponent text component to uninstall from
	 */
	public void uninstall(JTextComponent textComponent) {
		if(textComponent == null) {
			throw new IllegalArgumentException("Null component to uninstall from");
		}
		if(textComponent != this.textComponent) {
			throw new IllegalArgumentException("Bad component to uninstall from");
		}
		componentHandler.uninstall(textComponent);
		documentHandler.uninstall(textComponent);
		this.textComponent = null;
		// Resetting to -1 makes the next install recompute the line even if the caret has not
		// moved.
		currentLine = -1; // indicate 'no active line'
		
		// clear rendered highlight
		if(highlightBounds != null) {
			// Repainting the old area erases the highlight, as the painter is no longer a child to
			// draw it.
			textComponent.repaint(highlightBounds);
			highlightBounds = null;
		}
	}
	
	/**
	 * Returns current component the line highlighter is installed to or
	 * {@code null} if there's no such a component.
	 * 
	 * @return current text component or null
	 */
	public JTextComponent getTextComponent() {
		return textComponent;
	}

	/**
	 * This method gets called whenever the text component receives a cursor
	 * event.
	 */
	private void handleCursorUpdate() {
		int positionAtCaret = textComponent.getCaretPosition();
		int lineAtCaret;
		if(positionAtCaret != -1) {
			lineAtCaret = textComponent.getDocument().getDefaultRootElement()
					.getElementIndex(positionAtCaret);
		} else {
			// With no caret the first line is highlighted.
			lineAtCaret = 0;
		}
		// Bounds are recalculated only when the caret changes lines; movement within a line does
		// nothing.
		if(currentLine != lineAtCaret) {
			currentLine = lineAtCaret;
			maybeUpdateHighlighterBounds();
		}
	}
	
	/**
	 * This method gets called whenever the text component was resized.
	 */
	private void handleTextComponentSizeUpdate() {
		// The painter always spans the full component so that it can paint any line without being
		// moved.
		painter.setBounds(0, 0, textComponent.getWidth(), textComponent.getHeight());
	}
	
	/**
	 * Calculates current highlighter's bounds or {@code null} if line number
	 * is -1 or the line has no view position.
	 * 
	 * @param line line number
	 * @return highlighter bounds or {@code null}
	 */
	private Rectangle calculateHighlighterBounds(int line) {
		if(line == -1) { // indicate inactive highlighter 
			return null;
		}
		
		// Calculate the current line's bounding rectangle.
		try {
			Document document = textComponent.getDocument();
			Element root = document.getDefaultRootElement();
			// Clamps indexes that are too large. The clamp to getElementCount() still lets line
			// equal the count, one past the last valid index.
			line = Math.min(line, root.getElementCount());
			Element currentElement = root.getElement(line);
			// Null from modelToView means the line has no view position yet, such as before
			// layout; no highlight is shown.
			Rectangle box = textComponent.modelToView(currentElement.getStartOffset());
			if(box == null) {
				return null;
			}
			// A wrapped line takes all its rows, down to the row of its last offset.
			box = box.union(textComponent.modelToView(currentElement.getEndOffset() - 1));
	
			// take insets into account
			Insets insets = textComponent.getInsets();
			// The highlight covers the line's full width inside the insets, not only the text, and
			// takes the line's height.
			return new Rectangle(
					insets.left, 
					box.y,
					textComponent.getWidth() - (insets.left + insets.right), 
					box.height);
		} catch(BadLocationException e) {
			return null;
		}
	}
	
	/**
	 * This method checks if current highlighter's bounding rectangle should be
	 * updated and does it if necessary.
	 */
	private void maybeUpdateHighlighterBounds() {
		Rectangle tentativelyUpdatedBounds = calculateHighlighterBounds(currentLine);
		// Repaints happen only when the bounds really change, including a change between null and
		// non-null.
		if(highlightBounds == null ? tentativelyUpdatedBounds != null :
				!highlightBounds.equals(tentativelyUpdatedBounds)) {
			if(highlightBounds != null) {
				// The old area is repainted first so the previous highlight gets cleared.
				textComponent.repaint(highlightBounds);
			}
			highlightBounds = tentativelyUpdatedBounds;
			if(tentativelyUpdatedBounds != null) {
				painter.setVisible(true);
				textComponent.repaint(tentativelyUpdatedBounds);
			} else {
				// The painter is hidden while no highlight exists so it takes no part in painting.
				painter.setVisible(false);
			}
		}
		if(tentativelyUpdatedBounds == null) {
			// Without bounds the line becomes -1 again, so the next caret event retries, even one
			// on the same line.
			currentLine = -1;
		}
	}
	
	/**
	 * Specifies the highlighter's color.
	 * 
	 * @param highlighterColor the color
	 */
	public void setHighlighterColor(Color highlighterColor) {
		// Compares by reference, so an equal but separate Color instance still causes a repaint.
		if(this.highlighterColor != highlighterColor) {
			this.highlighterColor = highlighterColor;
			painter.repaint();
		}
	}
	
	/**
	 * Returns current highlighter color.
	 * 
	 * @return current highlighter {@code Color}
	 */
	public Color getHighlighterColor() {
		return highlighterColor;
	}

	/**
	 * Listens to the text component and keeps the painter as its last child,
	 * so the painter is painted below the other children.
	 */
	final class ComponentHandler implements ComponentListener,
			ContainerListener, CaretListener, Runnable {
		/**
		 * Handler to update the line highlighter on cursor's position update.
		 */
		public void caretUpdate(CaretEvent caretEvent) {
			handleCursorUpdate();
		}

		/**
		 * Handler to update painter's and highlighter's bounds on text component's size update.
		 */
		public void componentResized(ComponentEvent componentEvent) {
			handleTextComponentSizeUpdate();
			// The line's width and rows follow the new size, and the first layout gives the
			// bounds that were missing before it.
			currentLine = -1;
			handleCursorUpdate();
		}

		// not interested in these events for the current class
		public void componentMoved(ComponentEvent componentEvent) {}

		public void componentShown(ComponentEvent componentEvent) {}

		public void componentHidden(ComponentEvent componentEvent) {}

		/**
		 * Handler to put highlighter's painter to the bottom of the painting
		 * stack.
		 */
		public void componentRemoved(ContainerEvent containerEvent) {
			// Deferred because the child list may still be changing while this event is delivered.
			PendingTasks.invokeLater(this);
		}

		/**
		 * Handler to put highlighter's painter to the bottom of the painting
		 * stack.
		 */
		public void componentAdded(ContainerEvent containerEvent) {
			PendingTasks.invokeLater(this);
		}
		
		/**
		 * A delayed re-installation and bounds update procedure.
		 */
		public void run() {
			if(textComponent != null) {
				// The painter is reinstalled only when it is not the last child, which keeps
				// reordering and repaint requests to a minimum.
				if ((textComponent.getComponentCount() == 0) || 
						(textComponent.getComponent(textComponent.getComponentCount() - 1) != painter)) {
					installPainter(textComponent);
				}
				// Run after an edit too, once the views have taken it: the line's rows may differ.
				currentLine = -1;
				handleCursorUpdate();
			}
		}
		
		/**
		 * Installs the listener to specified text component.
		 * 
		 * @param textComponent text component to attach to. 
		 */
		void install(JTextComponent textComponent) {
			installPainter(textComponent);
			textComponent.addCaretListener(this);
			textComponent.addComponentListener(this);
			textComponent.addContainerListener(this);
		}
		
		/**
		 * Uninstalls the listener from specified text component. 
		 * 
		 * @param textComponent text component to detach from.
		 */
		void uninstall(JTextComponent textComponent) {
			textComponent.removeCaretListener(this);
			textComponent.removeComponentListener(this);
			textComponent.removeContainerListener(this);
			uninstallPainter(textComponent);
		}

		void installPainter(JTextComponent textComponent) {
			// Removing before adding moves the painter to the end of the child list and avoids
			// adding it twice.
			textComponent.remove(painter);
			textComponent.add(painter);
			if(highlightBounds != null) {
				textComponent.repaint(highlightBounds);
			}
		}

		void uninstallPainter(JTextComponent textComponent) {
			textComponent.remove(painter);
			if(highlightBounds != null) {
				textComponent.repaint(highlightBounds);
			}
		}
	}
	
	final static class Painter extends Component {
		private final LineAtCursorHighlighter highlighter;

		Painter(LineAtCursorHighlighter highlighter) {
			this.highlighter = highlighter;
		}

		public void paint(Graphics g) {
			// Paints only when the clip overlaps the highlight, and the clip is then narrowed so
			// nothing outside the line gets drawn.
			if (highlighter.highlightBounds != null
					&& g.hitClip(highlighter.highlightBounds.x, highlighter.highlightBounds.y, 
							highlighter.highlightBounds.width, highlighter.highlightBounds.height)) {
				g.clipRect(highlighter.highlightBounds.x, highlighter.highlightBounds.y, 
						highlighter.highlightBounds.width, highlighter.highlightBounds.height);
				
				// An opaque text component paints its own background, so its
				// background is briefly replaced with the highlight color
				// while its UI paints into the highlighted area.
				if (highlighter.textComponent.isOpaque()) {
					RepaintManager rm = RepaintManager.currentManager(highlighter.textComponent);
					Color backgroundSaved = highlighter.textComponent.getBackground();
					highlighter.textComponent.setBackground(highlighter.getHighlighterColor());
					// Repaints the component's own UI (background and text) over the painter's
					// area, clipped to the current line.
					highlighter.textComponent.getUI().paint(g, highlighter.textComponent);
					// The original background is restored right after painting; this swap triggers
					// repaint requests that are discarded below.
					highlighter.textComponent.setBackground(backgroundSaved);
					// Drop the repaint requests caused by the background swap.
					rm.markCompletelyClean(highlighter.textComponent);
				} else {
					g.setColor(highlighter.getHighlighterColor());
					g.fillRect(highlighter.highlightBounds.x, highlighter.highlightBounds.y, 
							highlighter.highlightBounds.width, highlighter.highlightBounds.height);
					// A non-opaque component paints no background of its own, so the highlight
					// color is filled first and the text drawn on top.
					highlighter.textComponent.getUI().paint(g, highlighter.textComponent);
				}
			}
		}

		public void update(Graphics g) {
			// Skips the default clearing so the content underneath is not wiped out.
			paint(g);
		}

		/**
		 * Layout is disabled because the painter's bounds come only from
		 * handleTextComponentSizeUpdate.
		 */
		public void invalidate() {
		}

		public void validate() {
		}

		public boolean isOpaque() {
			// Not opaque, so Swing also paints whatever lies beneath the painter.
			return false;
		}

		public boolean isFocusTraversable() {
			return false;
		}
	}
}
