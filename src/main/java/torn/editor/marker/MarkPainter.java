package torn.editor.marker;

import java.awt.Graphics;
import java.awt.Rectangle;

/** Paints the mark of a <code>Marker</code>.
 */
public interface MarkPainter {

  /** Paints the mark into <code>bounds</code>, given in the coordinates of <code>g</code>.
   */
  public void paintMark(Graphics g, Rectangle bounds);

  /** Returns <code>true</code> when the mark is painted over the text, <code>false</code> when
      the text under the mark is to be painted again on top of it.
   */
  public boolean shouldBePaintingOverText();
}
