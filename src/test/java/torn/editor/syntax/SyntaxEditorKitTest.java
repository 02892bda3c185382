/*
 * Renders SyntaxDocuments through SyntaxEditorKit in panes that are never put in a frame, then
 * checks pixels and view geometry. The tests cover colour per token, the switch to wrapped views
 * through the "lineWrap" client property, caret placement at the end of a wrapped row, row height
 * and how far an underline reaches. Styles go into a shared StyleContext under the tokenizer's
 * style names before the pane is built.
 */
package torn.editor.syntax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JEditorPane;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.View;

import org.junit.Test;

public class SyntaxEditorKitTest {

    /**
     * JUnit creates a new instance for each test, so styles added in one test never reach another.
     */
    final StyleContext styles = new StyleContext();

    Style style(String name, Color foreground) {
        Style style = styles.addStyle(name, null);
        StyleConstants.setForeground(style, foreground);
        return style;
    }

    /**
     * The root view is sized directly as well, because the pane is never laid out in a frame and
     * its views need a width to lay out against.
     */
    JEditorPane pane(String text, int width) throws Exception {
        JEditorPane pane = new JEditorPane();
        pane.setEditorKit(new SyntaxEditorKit());
        SyntaxDocument document = new SyntaxDocument(styles, new HTMLTokenizer());
        document.insertString(0, text, null);
        pane.setDocument(document);
        pane.setSize(width, 400);
        pane.getUI().getRootView(pane).setSize(width, 400);
        return pane;
    }

    static BufferedImage paint(JEditorPane pane) {
        BufferedImage image = new BufferedImage(pane.getWidth(), pane.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        pane.paint(g);
        g.dispose();
        return image;
    }

    /**
     * Scans every pixel of r and returns true at the first exact RGB match.
     */
    static boolean hasColor(BufferedImage image, Rectangle r, Color c) {
        for (int x = r.x; x < r.x + r.width; x++) {
            for (int y = r.y; y < r.y + r.height; y++) {
                if (image.getRGB(x, y) == c.getRGB()) return true;
            }
        }
        return false;
    }

    /**
     * The root view's first child holds the paragraph views, one per line.
     */
    static View lineView(JEditorPane pane, int line) {
        return pane.getUI().getRootView(pane).getView(0).getView(line);
    }

    @Test
    public void paintsEachTokenWithItsStyle() throws Exception {
        style(HTMLTokenizer.TagName, Color.RED);
        style(Tokenizer.NormalText, Color.BLUE);
        JEditorPane pane = pane("<p>text\n", 300);
        BufferedImage image = paint(pane);
        // In "<p>text", offset 1 is the tag name "p" and 2 is ">"; the union of their caret
        // rectangles covers "p". Offsets 3 to 7 likewise cover "text".
        Rectangle tag = pane.modelToView(1).union(pane.modelToView(2));
        Rectangle text = pane.modelToView(3).union(pane.modelToView(7));
        assertTrue(hasColor(image, tag, Color.RED));
        assertFalse(hasColor(image, tag, Color.BLUE));
        assertTrue(hasColor(image, text, Color.BLUE));
        assertFalse(hasColor(image, text, Color.RED));
    }

    @Test
    public void lineWrapSwitchesToWrappedViews() throws Exception {
        JEditorPane pane = pane("one two three four five six seven eight nine ten\nx\n", 120);
        assertTrue(lineView(pane, 0) instanceof TokenizedParagraphLineView);
        // Setting the property replaces the first line's view with a wrapped one.
        pane.putClientProperty("lineWrap", Boolean.TRUE);
        View view = lineView(pane, 0);
        assertTrue(view instanceof TokenizedParagraphWrappedView);
        pane.getUI().getRootView(pane).setSize(120, 400);
        float rowHeight = lineView(pane, 1).getPreferredSpan(View.Y_AXIS);
        // At 120 pixels the long first line needs at least three rows, each as tall as the
        // unwrapped line "x".
        assertTrue(view.getPreferredSpan(View.Y_AXIS) >= 3 * rowHeight);
    }

    @Test
    public void clickRightOfAWrappedRowStaysInTheRow() throws Exception {
        JEditorPane pane = pane("one two three four five six seven eight nine ten\nx\n", 120);
        pane.putClientProperty("lineWrap", Boolean.TRUE);
        pane.getUI().getRootView(pane).setSize(120, 400);
        Rectangle first = pane.modelToView(0);
        int rowEnd = 0;
        while (pane.modelToView(rowEnd + 1).y == first.y) rowEnd++;
        // A click at x 118, near the right edge of the 120 pixel width and past the row's text,
        // maps to that row's last offset rather than the start of the next row.
        assertEquals(rowEnd, pane.viewToModel(new java.awt.Point(118, first.y + first.height / 2)));
    }

    @Test
    public void wrappedRowsTakeTheHeightOfTheirOwnTokens() throws Exception {
        // A 30-point comment font makes the comment's row taller than a plain row.
        StyleConstants.setFontSize(style(Tokenizer.Comment, Color.GRAY), 30);
        JEditorPane pane = pane("a first line, longer than the start of the second\nplain <!-- comment -->\n", 150);
        pane.putClientProperty("lineWrap", Boolean.TRUE);
        pane.getUI().getRootView(pane).setSize(150, 400);
        int rowHeight = pane.getFontMetrics(styles.getFont(styles.getStyle(Tokenizer.Comment))).getHeight();
        Rectangle comment = pane.modelToView(pane.getText().indexOf("comment"));
        // The row holding the comment is exactly as tall as the comment font, so each wrapped row
        // gets its height from its own tokens.
        assertEquals(rowHeight, comment.height);
    }

    @Test
    public void underlineSkipsTrailingWhitespaceOfEachLine() throws Exception {
        StyleConstants.setUnderline(style(Tokenizer.NormalText, Color.BLUE), true);
        JEditorPane pane = pane("ab      \ncd  \n", 300);
        BufferedImage image = paint(pane);
        Rectangle end = pane.modelToView(2);
        // The area starts 2 pixels past the end of "ab" and stops at the caret before the newline
        // at offset 8, so it covers only the six trailing spaces.
        Rectangle trailing = new Rectangle(end.x + 2, end.y, pane.modelToView(8).x - end.x - 2, end.height);
        assertTrue(hasColor(image, pane.modelToView(0).union(end), Color.BLUE));
        assertFalse(hasColor(image, trailing, Color.BLUE));
    }
}
