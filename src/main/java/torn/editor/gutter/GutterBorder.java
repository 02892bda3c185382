/*
 * Draws a two-pixel vertical ridge along the right edge: a brighter line at width-2 and a darker
 * line at width-1, both derived from one base colour and kept inside the 2 px right inset.
 */
package torn.editor.gutter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

public class GutterBorder implements Border {
  
  private static final Color DEFAULT_COLOR = new Color(120, 120, 180);
  
  private Color color;
  private Color highlight;
  private Color shadow;
  
  /**
   * The same Insets object is returned on every call.
   */
  private final Insets insets = new Insets(0, 0, 0, 2);  
    
  public GutterBorder() {
    setColor(DEFAULT_COLOR);
  }
    
  public Insets getBorderInsets(Component c) {
    return insets;
  }
  
  public boolean isBorderOpaque() {
    return false;
  }
  
  public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
    
    g.setColor(highlight);
    // Running from y+1 to y+height-2 leaves one pixel unpainted at the top and bottom.
    g.drawLine(x + width - 2, y + 1, x + width - 2, y + height - 2);
    
    g.setColor(shadow);
    g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);
    
  }
  
  /**
   * Highlight and shadow are recomputed here, so they always follow the current base colour.
   */
  public void setColor(Color color) {
   this.color = color;
   this.highlight = color.brighter();
   this.shadow = color.darker();
  }
  
  public Color getColor() {
    return color;
  }
  
}
