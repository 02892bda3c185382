package torn.editor.marker;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/** The default <code>MarkPainter</code>: draws a frame round the marked text, over the text,
    so an opaque text component keeps it.
 */
public class DefaultMarkPainter implements MarkPainter {

  /**
   * Dark red.
   */
  private static final Color COLOR = new Color(128, 0, 0);

  public void paintMark(Graphics g, Rectangle bounds) {
    g.setColor(COLOR);
    // drawRect covers width + 1 by height + 1 pixels; the minus one keeps the frame inside bounds.
    g.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
  }

  public boolean shouldBePaintingOverText() {
    // True, so the text is not painted again over the frame.
    return true;
  }
}
