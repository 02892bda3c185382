package torn.editor.syntax;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.event.DocumentEvent;
import javax.swing.text.Element;
import javax.swing.text.Segment;
import javax.swing.text.TabExpander;
import javax.swing.text.Utilities;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * Base view for a paragraph of a {@code SyntaxDocument}, painting its text token by token
 * with the styles kept in the cached display data.
 */
public abstract class BasicTokenizedParagraphView extends View implements TabExpander
{
  private static final int UNKNOWN = -1;
  
  /** Cached data, see class ParagraphDisplayData. */
  final ParagraphDisplayData displayData;
  
  /** Size of the tabs, or UNKNOWN until read from the attributes. */
  private int cached_tabSize = UNKNOWN;
  
  /** The x coordinate to use as the origin for tab expansion. */
  int tabBase = 0;
  
  /** Last allocated rectangle. */
  private Rectangle lastAlloc;
  
  /** We remember the current width in case the document changes. */
  private int width = Integer.MAX_VALUE;
  
  /** We remember the current height in case the document changes. */
  private int height = 0;
  
  /**
   * Creates a view for the given element.
   * 
   * @param element
   *          The element represented by this view; its document must be a
   *          <code>SyntaxDocument</code>.
   */
  public BasicTokenizedParagraphView(Element element)
  {
    super(element);
    
    // The display data needs a SyntaxDocument, so any other document is rejected here instead of
    // failing later while painting.
    if (!(element.getDocument() instanceof SyntaxDocument))
      throw new IllegalArgumentException(getClass().getName() + " needs SyntaxDocument");
    
    this.displayData = new ParagraphDisplayData(this);
  }
  
  /*
   * Size methods.
   *===============================================================================================*/
  
  /**
   * Returns the current width at which this view will do its rendering.
   */
  public int getWidth()
  {
    return width;
  }
  
  /**
   * Returns the current height that it will use when doing its rendering.
   */
  public int getHeight()
  {
    return height;
  }
  
  private void repaintHost(int x, int y, int width, int height)
  {
    Container container = getContainer();
    if (container != null)
      container.repaint(x, y, width, height);
  }
  
  public void setSize(float width, float height)
  {
    float oldWidth = this.width;
    float oldHeight = this.height;
    
    this.width = (int) width;
    this.height = (int) height;
    
    // If width was increased, host needs to be repainted.
    // Repaint also if the height was increased.
    if (lastAlloc != null && (width > oldWidth || height > oldHeight)) {
      if (height == oldHeight)
        repaintHost(lastAlloc.x + (int) oldWidth, lastAlloc.y, (int) (width - oldWidth + 0.5), (int) (height + 0.5));
      else
        repaintHost(lastAlloc.x, lastAlloc.y, (int) (width + 0.5), (int) (height + 0.5));
    }
  }
  
  /*
   * Layout methods.
   *===============================================================================================*/
  
  private void damageAfterUpdate(Shape alloc)
  {
    if (alloc != null) {
      Rectangle rect = (alloc instanceof Rectangle ? (Rectangle) alloc : alloc.getBounds());
      lastAlloc = rect;
      // One extra pixel is added to the width so that a caret drawn at the right edge is repainted
      // too.
      repaintHost(rect.x, rect.y, rect.width + 1, rect.height);
    }
  }
  
  /**
   * Updates the cached display data and repaints after an insertion.
   */
  public void insertUpdate(DocumentEvent event, Shape allocation, ViewFactory factory)
  {
    update(event, allocation);
  }
  
  /**
   * Updates the cached display data and repaints after a removal.
   */
  public void removeUpdate(DocumentEvent event, Shape allocation, ViewFactory factory)
  {
    update(event, allocation);
  }
  
  /**
   * Resets the cached tab size, updates the cached display data and repaints after an
   * attribute change.
   */
  public void changedUpdate(DocumentEvent event, Shape allocation, ViewFactory factory)
  {
    // The tab size comes from the attributes, so an attribute change forces it to be read again.
    cached_tabSize = UNKNOWN;
    update(event, allocation);
  }
  
  private void update(DocumentEvent event, Shape allocation)
  {
    // The cached display data must be brought up to date before the layout is asked to change or
    // the view repaints.
    displayData.updateCachedDataAfterUpdate(event); // update display data
    boolean widthRelevant = preferenceMightChange(X_AXIS);
    boolean heightRelevant = preferenceMightChange(Y_AXIS);
    
    if (widthRelevant || heightRelevant)
      preferenceChanged(this, widthRelevant, heightRelevant);
    
    damageAfterUpdate(allocation);
  }
  
  protected boolean preferenceMightChange(int axis)
  {
    return true;
  }
  
  /**
   * Text is left aligned along the x axis.
   */
  public float getAlignment(int axis)
  {
    return (axis == X_AXIS ? 0.0f : super.getAlignment(axis));
  }
  
  /*
   * TabExpander implementation.
   *===============================================================================================*/
  
  /**
   * Returns the next tab stop x coordinate.
   */
  public float nextTabStop(float x, int tabOffset)
  {
    int tabSize = getTabSize();
    
    if (tabSize == 0)
      return x;
    
    int tabBase = getTabBase();
    
    // Moves to the next multiple of tabSize counted from tabBase; e.g. base 0, size 8 and x 13
    // give 16, and x 16 gives 24. A tab size of 0 leaves x unchanged.
    return tabBase + (((int) x - tabBase) / tabSize + 1) * tabSize;
  }
  
  /**
   * Returns the tab size for this view.
   */
  protected int getTabSize()
  {
    if (cached_tabSize == UNKNOWN) {
      Integer i = (Integer) getAttributes().getAttribute("TabSize");
      // The tab size is 8 when the attribute is not set.
      cached_tabSize = ((i != null) ? i.intValue() : 8);
    }
    return cached_tabSize;
  }
  
  /**
   * Returns the tab base offset.
   */
  protected int getTabBase()
  {
    return tabBase;
  }
  
  /*
   * Rendering methods.
   *===============================================================================================*/
  
  /**
   * Paints a segment of text using the correct style. Tab expansion is done, and the colors, font
   * and decorations are taken from the token display data unless a text color is given.
   */
  final void paintToken(Graphics g, Rectangle rect, int pos, int p1, TokenDisplayData tokenData, Segment text, Color color)
  {
    // Given a color of null, the token's own background is painted and its foreground becomes the
    // text color; a non-null color is used as the text color and nothing is filled.
    if (color == null) {
      color = tokenData.getBackground(this.displayData);
      if (color != null) {
        g.setColor(color);
        g.fillRect(rect.x, rect.y, rect.width, rect.height);
      }
      color = tokenData.getForeground(this.displayData);
    }
    
    // Text that is only whitespace gets no glyphs and no underline or strike-through, only the
    // fill above.
    if (PackageUtils.isWhitespace(text)) // do not bother
      return;
    
    Font font = tokenData.getFont(this.displayData);
    FontMetrics metrics = this.displayData.styleContext.getFontMetrics(font);
    
    boolean isUnderline = tokenData.isUnderline(this.displayData);
    boolean isStrikeThrough = tokenData.isStrikeThrough(this.displayData);
    
    int baseline = rect.y + rect.height - metrics.getDescent();
    
    g.setColor(color);
    g.setFont(font);
    Utilities.drawTabbedText(text, rect.x, baseline, g, this, pos);
    
    if (isUnderline || isStrikeThrough) {
      int start = rect.x;
      int end = rect.x + rect.width;
      
      // If last token of the line, remove whitespace at the end
      if (getEndOffset() == p1) {
        boolean changed = false;
        
        for (int i = text.count - 1; i >= 0; i--) {
          if (Character.isWhitespace(text.array[text.offset + i])) {
            p1--;
            text.count--;
            changed = true;
          }
          else
            break;
        }
        
        if (changed)
          end = start + Utilities.getTabbedTextWidth(text, metrics, start, this, pos);
      }
      
      int y = rect.y + rect.height - metrics.getDescent();
      
      // Underline one pixel below the baseline, strike-through at part of the ascent; both are
      // drawn when both are set. Each line is inset one pixel at each end.
      if (isUnderline)
        g.drawLine(start + 1, y + 1, end - 1, y + 1);
      if (isStrikeThrough) {
        y -= (int) (metrics.getAscent() * 0.3f);
        g.drawLine(start + 1, y, end - 1, y);
      }
    }
  }
}
