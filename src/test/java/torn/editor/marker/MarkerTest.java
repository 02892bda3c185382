/*
 * Tests Marker driven by BracketMarkAreaSelector: the gutter strip that joins the lines of a
 * bracket and its match, a mark painter that asks to paint beneath the text, and the selector's
 * bracket matching run straight on a PlainDocument. Widgets are shown and painted on the event
 * thread, and frames are disposed after each test.
 */
package torn.editor.marker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static torn.editor.Editors.disposeFrames;
import static torn.editor.Editors.edt;
import static torn.editor.Editors.hasColor;
import static torn.editor.Editors.lineMiddle;
import static torn.editor.Editors.pane;
import static torn.editor.Editors.paint;
import static torn.editor.Editors.show;
import static torn.editor.Editors.waitFor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.text.PlainDocument;

import org.junit.After;
import org.junit.Test;

import torn.editor.common.Fragment;

public class MarkerTest {

    final JEditorPane pane = new JEditorPane();
    final BracketMarkAreaSelector selector = new BracketMarkAreaSelector();

    @After
    public void dispose() throws Exception {
        disposeFrames();
    }

    @Test
    public void marksTheMatchingBracketAndJoinsTheLinesInTheGutter() throws Exception {
        Marker marker = new Marker(selector);
        JComponent strip = marker.createGutterComponent();
        // Expected colour of the strip's joining line, probed one pixel in from the strip's left
        // edge.
        Color color = new Color(128, 0, 0);
        edt(() -> {
            show(pane(pane, "f(a,\n  g(b))\n"), strip);
            pane.setCaretPosition(2);              // after the '(' at 1
            // Installed after the caret is placed, so the mark is there at once: the '(' at 1
            // matches the ')' at 11, the last character of "  g(b))".
            marker.install(pane);
            assertEquals(new Fragment(11, 1), marker.getMark());
            BufferedImage image = paint(strip);
            int y0 = lineMiddle(pane, 0, strip);
            int y1 = lineMiddle(pane, 5, strip);
            assertTrue(hasColor(image, new Rectangle(1, y0, 1, 1), color));
            assertTrue(hasColor(image, new Rectangle(1, y1, 1, 1), color));
            pane.setCaretPosition(9);              // after the '(' at 8
            return null;
        });
        // The mark follows the caret later, so the test waits off the event thread until it
        // reaches the ')' at 10 that matches the '(' at 8.
        waitFor(() -> new Fragment(10, 1).equals(marker.getMark()));
        edt(() -> {                                // both on one line: the strip is empty
            BufferedImage image = paint(strip);
            assertFalse(hasColor(image, new Rectangle(strip.getSize()), color));
            return null;
        });
    }

    @Test
    public void textUnderTheMarkShowsWhenThePainterLeavesItOnTop() throws Exception {
        // Fills the mark's bounds and declines to paint over the text, so the text must be drawn
        // on top of the yellow.
        MarkPainter fill = new MarkPainter() {
            public void paintMark(Graphics g, Rectangle bounds) {
                g.setColor(Color.YELLOW);
                g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
            }

            public boolean shouldBePaintingOverText() {
                return false;
            }
        };
        edt(() -> {
            show(pane(pane, "x(yyyy)\n"));
            // Non-opaque so no background fill hides what is drawn beneath the text.
            pane.setOpaque(false);
            pane.setCaretPosition(2);
            new Marker(selector, fill).install(pane);
            BufferedImage image = paint(pane);
            // Caret 2 follows the '(' at 1, so the mark is the ')' at 6; the union of the views at
            // 6 and 7 covers that character.
            Rectangle mark = pane.modelToView(6).union(pane.modelToView(7));
            assertTrue(hasColor(image, mark, Color.YELLOW));
            // Blue pixels inside the yellow area are expected from the text drawn over the fill.
            assertTrue(hasColor(image, mark, Color.BLUE));
            return null;
        });
    }

    @Test
    public void selectorCountsNestedBracketsAcrossChunks() throws Exception {
        StringBuilder inner = new StringBuilder();
        for (int i = 0; i < 120; i++) inner.append("[(x)]");
        // 120 copies of "[(x)]" make 600 characters of nesting, so the '(' at 1 and its ')' at 602
        // are far apart and every inner pair must be counted on the way.
        String text = "{(" + inner + ")}(" + "a]";
        PlainDocument document = new PlainDocument();
        document.insertString(0, text, null);
        int close = text.indexOf(")}");
        // Offsets here are the brackets' own positions: from the '(' at 1 forward to the ')' at
        // 602, back again, and from the '}' at 603 to the '{' at 0.
        assertEquals(new Fragment(close, 1), selector.getFragmentToMark(document, 1));
        assertEquals(new Fragment(1, 1), selector.getFragmentToMark(document, close));
        assertEquals(new Fragment(0, 1), selector.getFragmentToMark(document, close + 1));
        assertNull(selector.getFragmentToMark(document, close + 2));   // '(' never closed
        assertNull(selector.getFragmentToMark(document, text.length() - 1)); // ']' never opened
        assertNull(selector.getFragmentToMark(document, close + 3));   // not a bracket
        assertNull(selector.getFragmentToMark(document, text.length() + 1)); // past the end
    }
}
