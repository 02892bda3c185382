package torn.editor.features;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.IllegalComponentStateException;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

/**
 * A line number pane for text components.
 * <p>
 * It associates itself with a text component and installs listeners to
 * translate model changes to view coordinates.
 * <p>
 * Clicking mouse in the <em>LineNumberPane</em> toggles the starting line
 * to be used for line numbering on and off. The starting line of 0 
 * means numbering starts at the first line.
 */
public class LineNumberPane extends JComponent implements SwingConstants
{
    /**
     * When false, presses never record a line, so releases cannot change startLine.
     */
    boolean changeStartLineOnClickEnabled = true;
    
    /** 
     * The alignment of the line
     */
    private int align;
    
    /** 
     * The left marging of the number string
     */
    private int leftMargin = 2;
    
    /** 
     * The right marging of the number string
     */
    private int rightMargin = 2;
    
    /** 
     * Prefered width of the component, or -1 if calculated automatically
     * during call to getPreferredSize(). Default is -1.
     */
    private int prefWidth = -1;
    
    /** 
     * A calculated size of the component, of the prefWidth, if given, of -1
     */
    private int calculatedPrefWidth = -1;

    /**
     * A collection where we memorize and manipulate the positions
     */
    private LineHeights lineHeights;

    /**
     * The text component we are associated to.
     */
    private JTextComponent textComponent;
    
    /** 
     * The line numbering starts at this line 
     */
    int startLine = 0; 
    
    private final LineHeightsChangeHandler lineHeightsChangeHandler = new 
        LineHeightsChangeHandler();
        
    private final TextComponentHandler textComponentHandler = new
        TextComponentHandler();

    /**
     * Shared by every instance and reused on each paint, so painting must stay on one thread and
     * must not be reentrant.
     */
    private static final Rectangle clip = new Rectangle(); 
    private static final Rectangle rect = new Rectangle();

    /** 
     * Create a new instance of <em>LineNumberPane</em> without a <em>
     * JTextComponent</em>
     */
    public LineNumberPane() {
        this(null, CENTER);
    }
    
    /** 
     * Create a new instance of <em>LineNumberPane</em> for the <em>
     * JTextComponent</em>
     */
    public LineNumberPane(JTextComponent textComponent) {
        this(textComponent, CENTER);
    }
    
    /** 
     * Create a new instance of <em>LineNumberPane</em> for the <em>
     * JTextComponent</em> and who's numbers are aligned to the <em>
     * alignment</em>.
     * @param align (using the SwingConstants constants: CENTER, RIGHT, LEFT)
     */
    public LineNumberPane(JTextComponent textComponent, int align) {
        // Only LEFT, CENTER and RIGHT are accepted; paintLineNumber treats any other value as
        // CENTER.
        if (align != SwingConstants.LEFT && 
            align != SwingConstants.CENTER &&
            align != SwingConstants.RIGHT) {
          
          throw new IllegalArgumentException();
        }

        this.align = align;
        // Must run before the mouse listener is installed, since a click reads lineHeights.
        setTextComponent(textComponent);
        installStartLineChangeOnMouseClick();
        setOpaque(true);
    }

    
    /** 
     * Return an alignment (using the SwingConstants constants: 
     * <em>CENTER, RIGHT, LEFT</em>) of the numbers of the lines
     */
    public int getAlign() { 
        return align; 
    }
    
    /** 
     * Change the number alignment
     * @param align (using the SwingConstants constants: 
     * <em>CENTER, RIGHT, LEFT</em>)
     */
    public void setAlign(int align) {
        if (align == SwingConstants.CENTER ||
            align == SwingConstants.LEFT ||
            align == SwingConstants.RIGHT) {
            if (this.align != align) {
                this.align = align;
                repaint();
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Sets the number margins to use.
     *
     * @param margin size of margins for numbers
     *
     * @exception NullPointerException
     *            if margin is null
     * @see #getMargin
     */
    public void setMargin(Insets margin) {
        // Only left and right are kept; top and bottom are ignored and getMargin reports them as
        // 0.
        this.leftMargin = margin.left;
        this.rightMargin = margin.right; 
        revalidate();
        repaint();
    }

    /**
     * Returns the margin between the number border and the text.
     *
     * @return the margin
     *
     * @see #setMargin
     */
    public Insets getMargin() {
        return new Insets(0, leftMargin, 0, rightMargin);
    }
    
    private void installStartLineChangeOnMouseClick() {
        this.addMouseListener(new MouseAdapter() {
            // Line index recorded on press, or -1 when no press is pending.
            int linePressed = -1;
            
            public void mouseExited(MouseEvent e) {
                // Leaving the pane cancels the pending press, so dragging out and back in does not
                // toggle.
                linePressed = -1;
            }

            public void mousePressed(MouseEvent e) {
                if (!changeStartLineOnClickEnabled) {
                    return;
                }
                
                if (SwingUtilities.isLeftMouseButton(e)) {
                    linePressed = getLineNumberAt(e.getX(), e.getY());
                }
            }
            
            public void mouseReleased(MouseEvent e) {
                if (linePressed != -1) {
                    int releasedLine = getLineNumberAt(e.getX(), e.getY());
                    
                    // Toggles only when press and release hit the same line: clicking a new line
                    // makes it line 1, and clicking the current start line again resets numbering
                    // to the first line.
                    if (releasedLine == linePressed) {
                        if (releasedLine != startLine) {
                            startLine = releasedLine;
                            repaint();
                        } else if (startLine != 0) {
                            startLine = 0;
                            repaint();
                        }
                    }
                    
                    linePressed = -1;
                }
            }
        });
    }
    
    /**
     * Height from the top of the first character to the bottom of the last one, in text component
     * coordinates.
     */
    private int getViewHeight() {
        try {
            final Rectangle rect1 = textComponent.modelToView(0);
            final Rectangle rect2 = textComponent.modelToView(textComponent.getDocument().getLength());

            return rect2.y + rect2.height - rect1.y;
        } catch (BadLocationException ex) {
            // Offsets 0 and the document length are always valid model positions, so this is not
            // expected.
            throw new InternalError();
        }
    }

    /** 
     * Run up for installing to the text component or call with null 
     * to uninstall myself.
     */
    public void setTextComponent(JTextComponent textComponent) {
        /* forget the last known position of the text component */
        textComponentHandler.reset();
        
        if (textComponent != this.textComponent) {
            if (this.textComponent != null) {
                this.textComponent.removeAncestorListener(textComponentHandler);
                this.textComponent.removeComponentListener(textComponentHandler);
                // Detaches from the old component before attaching to the new one, so events from
                // the old one no longer reach this pane.
                lineHeights.removeLineHeightsChangeListener(lineHeightsChangeHandler);
                lineHeights = null;
            }
            this.textComponent = textComponent;
            if (this.textComponent != null) {
                this.textComponent.addAncestorListener(textComponentHandler);
                this.textComponent.addComponentListener(textComponentHandler);
                lineHeights = LineHeights.getLineHeightsForComponent(this.textComponent);
                lineHeights.addLineHeightsChangeListener(lineHeightsChangeHandler);
            }
        }
        
        repaint();
    }

    public void setChangeStartLineOnClickEnabled(boolean enabled) {
        changeStartLineOnClickEnabled = enabled;
        
        // Disabling the click feature also restores numbering from the first line.
        if (!changeStartLineOnClickEnabled && startLine != 0) {
            startLine = 0;
            repaint();
        }
    }
    
    public boolean getChangeStartLineOnClickEnabled() {
        return changeStartLineOnClickEnabled; 
    }

    /**
     * Returns the line index under the point, or -1 when there is no text component, outside the
     * pane, above the first line or past the last line.
     */
    protected int getLineNumberAt(int x, int y) {
        if (textComponent == null || x < 0 || x >= getWidth() || y < 0 || y >= getHeight()) {
            return -1;
        }
        
        final int offset = getFirstIndexPosition();
        if (y < offset) {
            return -1;
        }
        
        int lineIx = lineHeights.getLineIndexAtPosition(y - offset);
        if (lineIx >= lineHeights.getLineCount()) {
            lineIx = -1;
        }
        
        return lineIx;
    }

    protected void paintComponent(Graphics g) {
        if (isOpaque()) {
            g.getClipBounds(clip);
            g.setColor(getBackground());
            g.fillRect(clip.x, clip.y, clip.width, clip.height);
        }
        paintLineNumbers(g);
    }
    
    /**
     * Vertical distance from this pane's top to the text's first line, found through screen
     * coordinates so both components may sit in different parents. Example: text top at screen y
     * 120 with first line at 4, pane at screen y 100, gives 24.
     */
    protected int getFirstIndexPosition() {
        if (isShowing() && textComponent.isShowing()) {
            try {
                return textComponent.modelToView(0).y + 
                       textComponent.getLocationOnScreen().y -
                       getLocationOnScreen().y;
            } catch (BadLocationException ex) {
                throw new InternalError();
            }
        } else {
            // Callers reached from painting and mouse events assume both components are showing.
            throw new IllegalComponentStateException("Cannot determine offset of the first index unless both components are showing");
        }
    }

    /**
     * Paints the line numbers 
     */
    protected void paintLineNumbers(Graphics g) {
        if (textComponent == null) {
            return;
        }
        
        g.getClipBounds(clip);

        final int offset = getFirstIndexPosition();
        // Clip bounds are turned into line indexes so only the visible lines are drawn.
        int start = lineHeights.getLineIndexAtPosition(clip.y - offset);
        int end = lineHeights.getLineIndexAtPosition(clip.y + clip.height - offset);
        
        if (end >= lineHeights.getLineCount()) {
            end = lineHeights.getLineCount() - 1;
        }
        
        // Lines before startLine get no number, so nothing is drawn when the whole clip lies above
        // it.
        if (end < startLine) {
            return;
        }
        
        if (start < startLine) {
            start = startLine;
        }
        
        final Font font = getFont();
        final FontMetrics fontInfo = g.getFontMetrics(font);

        g.setFont(font);
        g.setColor(getForeground());
        
        rect.x = 0;
        rect.width = getWidth();
        rect.y = offset + lineHeights.getLineStartPosition(start);
        
        for (int i = start; i <= end; i++) {
            final int lineHeight = lineHeights.getLineHeight(i);
            
            // Lines of zero height are skipped and take no vertical space.
            if (lineHeight > 0) {
                rect.height = lineHeight;
                // Numbers are relative to startLine: with startLine 5, index 5 is shown as 1.
                paintLineNumber(g, rect, i + 1 - startLine, fontInfo);
                rect.y += lineHeight;
            }
        }
    }
        
    /** 
     * Draw a string representing the lineNumber into the Graphics 
     * within the given rectangle.
     */
    protected void paintLineNumber(Graphics g, Rectangle rect, 
        int lineNumber, FontMetrics fi) {
        final String lineNoStr = String.valueOf(lineNumber);
        final int lineNoWidth = fi.stringWidth(lineNoStr); 
        final int lineNoHeight = fi.getHeight();  
        
        final int xPos;
           
        switch (align) {
            case SwingConstants.LEFT:
                xPos = leftMargin + rect.x;
                break;
                
            case SwingConstants.RIGHT:
                // Right alignment ignores rect.x; this holds because paintLineNumbers always
                // passes x 0.
                xPos = rect.width - lineNoWidth - rightMargin;
                break;
                
            default:
                /* fallthrough */
            case SwingConstants.CENTER:
                /* we make an assumption to use half way left and
                 * half way right
                 */
                xPos = rect.x + (rect.width - lineNoWidth) / 2;
                break;
        }

            /* Calculates so, that the baseline to be precisely on the given row.
             * lineNoHeight is the total height of the font, which
             * (very approximatively) is a place above and below the baseline.
             * row + lineNoHeight is the bottom of the font, row is its top. 
             * If we simply add them (it's like multiplying with 2), we get 
             * twice the height of our line. By dividing by 2, we get the 
             * place of the center. In order to get the baseline, we subtract 
             * the descent (which is the part below the baseline). */
        g.drawString(lineNoStr, xPos, 
            rect.y + (lineNoHeight + rect.height) / 2 - fi.getDescent());
    }

    /** 
     * Set the preferred width of the component. <em>-1</em> means the
     * preferred width is count automatically.
     */
    public void setPreferredWidth(int newWidth) {
        if (newWidth != this.prefWidth) {
          prefWidth = newWidth;
          revalidate();
        }
    }

    /* Returns the maximum preferred width.
     */
    protected int autoCalculatePreferredWidth() {
        final FontMetrics fi = getFontMetrics(getFont());

        // Without a text component there are no lines: room for 3 digits.
        int count = (lineHeights == null) ? 0 : lineHeights.getLineCount();
        
        if (count >= 1000) {
            /* At least 4 digits are needed, 
             * otherwise room for 3 digits is used
             */
            int digits = 0;
            while (count > 0) {
                digits++;
                /* len / 10 means shift decimal point one to left. 
                 * decimal point is usually at the right side 
                 */
                count /= 10;
            }

            char[] chars = new char[digits];
            for (int i = 0; i < chars.length; i++) {
                chars[i] = '9';
            }

            return fi.charsWidth(chars, 0, chars.length) + 
                    leftMargin + rightMargin; 
        } else { 
            return fi.stringWidth("999") + leftMargin + rightMargin;
        }
    }

    /* Calculates the size if it was not calculated ever before.
     */
    private void maybeCalculateSize() {
        /* We maybe have this value from getMinimumSize() */
        if (calculatedPrefWidth == -1) {
            // The cached width is cleared by invalidate, so the next size query recomputes it.
            calculatedPrefWidth = (prefWidth == -1) ? 
                autoCalculatePreferredWidth() : prefWidth;
        }
    }

    /* Revalidates if the automatically calculated width has changed.
     */ 
    private void maybeUpdateSize() {
        if (prefWidth == -1) {
            // Only an automatic width can go stale; a fixed prefWidth never triggers revalidation
            // here.
            if (calculatedPrefWidth == -1 || 
                calculatedPrefWidth != autoCalculatePreferredWidth()) {

                revalidate();
                repaint();
            }
        }
    }
    
    /**
     * Returns the minimum size of this component.
     *
     * @return the minimum size of this component
     */ 
    public Dimension getMinimumSize() {
        maybeCalculateSize();
        
        return new Dimension(calculatedPrefWidth, 
            textComponent == null ? 0 : textComponent.getMinimumSize().height);
    }
    
    /**
     * Returns the preferred size of this component.
     *
     * @return the preferred size of this component
     */
    public Dimension getPreferredSize() {
        maybeCalculateSize();
        
        return new Dimension(calculatedPrefWidth, 
            textComponent == null ? 0 : textComponent.getPreferredSize().height);
    }
    
    /**
     * Returns the maximum size of this component.
     *
     * @return the maximum size of this component
     */
    public Dimension getMaximumSize() {
        maybeCalculateSize();
        
        return new Dimension(calculatedPrefWidth, 
            textComponent == null ? 0 : textComponent.getMaximumSize().height);
    }

    public JTextComponent getTextComponent() {
        return textComponent;
    }

    public void invalidate() {
        // Drops the cached width so the next size query recalculates it, for example after a font
        // change.
        calculatedPrefWidth = -1;
        
        super.invalidate();
    }

    final class LineHeightsChangeHandler implements LineHeightsChangeListener {
        public void linesChanged(LineHeightsChangeEvent event) {
            final int firstLineIndex = event.getFirstIndex();
            // Integer.MAX_VALUE as the first index resets numbering to the first line.
            if (firstLineIndex == Integer.MAX_VALUE) {
                startLine = 0;
            }
            maybeUpdateSize();
            repaintAtAndBelowLine(firstLineIndex);
        }
        
        public void linesInserted(LineHeightsChangeEvent event) {
            final int firstLineIndex = event.getFirstIndex();
            if (firstLineIndex < startLine) {
                // Lines inserted above the start line shift it down by the number of inserted
                // lines, so the same text keeps number 1.
                startLine += event.getLastIndex() - firstLineIndex;
            }
            maybeUpdateSize();
            repaintAtAndBelowLine(firstLineIndex);
        }

        public void linesRemoved(LineHeightsChangeEvent event) {
            final int firstLineIndex = event.getFirstIndex();
            if (firstLineIndex < startLine) {
                // The shift is capped at the distance to firstLineIndex, so if the start line
                // itself is removed the start moves to firstLineIndex and never below it.
                startLine -= Math.min(
                    event.getLastIndex() - firstLineIndex, startLine - firstLineIndex);
            }
            maybeUpdateSize();
            repaintAtAndBelowLine(firstLineIndex);
        }
        
        void repaintAtAndBelowLine(int lineIndex) {
            if (isShowing()) {
                // Index 0 repaints everything; otherwise only from that line's top to the bottom.
                if (lineIndex == 0) {
                    repaint();
                } else {
                    int y = getFirstIndexPosition() + 
                        lineHeights.getLineStartPosition(lineIndex);
                        
                    repaint(0, y, getWidth(), getHeight() - y);
                }
            }
        }
    }
    
    final class TextComponentHandler implements ComponentListener, AncestorListener {
        /**
         * Integer.MAX_VALUE never equals a real screen y, so the first move always repaints.
         */
        private int lastPosition = Integer.MAX_VALUE;
        
        public void ancestorAdded(AncestorEvent event) {
            repaint();
        }
        
        public void ancestorRemoved(AncestorEvent event) {
        }
        
        public void ancestorMoved(AncestorEvent event) {
            if (textComponent.isShowing()) {
                int yPosition = textComponent.getLocationOnScreen().y;

                if (lastPosition != yPosition) {
                    lastPosition = yPosition;
                    repaint(); 
                }
            }
        }
        
        public void reset() {
            lastPosition = Integer.MAX_VALUE; 
        }

        public void componentHidden(ComponentEvent event) {
        }
        
        public void componentMoved(ComponentEvent event) {
        }

        /* called when the component has changed its size
         */
        public void componentResized(ComponentEvent event) {
            // Repaints only when the stored line heights no longer match the text's view height.
            if (lineHeights.getTotalHeight() != getViewHeight()) {
                repaint();
            }
        }

        public void componentShown(ComponentEvent event) {
        }
    }
}
