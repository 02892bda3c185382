/*
 * Tests a block model that pairs each line ending in "{" with the next line starting with "}", the
 * collapser that hides a block's inner lines, and the box view that can hide children. Most tests
 * put text in the shared pane inside edt, attach the model directly or through
 * TextBlockCollapser.install, edit the document, then check block line ranges, line visibility,
 * the caret or gutter clicks. Blocks that only shift move at once. Blocks found or lost by an edit
 * show up after a delay, so those checks poll with waitFor. Frames shown by a test are disposed
 * after it.
 */
package torn.editor.textblock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static torn.editor.Editors.click;
import static torn.editor.Editors.disposeFrames;
import static torn.editor.Editors.edt;
import static torn.editor.Editors.lineMiddle;
import static torn.editor.Editors.paint;
import static torn.editor.Editors.pane;
import static torn.editor.Editors.show;
import static torn.editor.Editors.waitFor;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.PlainDocument;
import javax.swing.text.Position;
import javax.swing.text.View;

import org.junit.After;
import org.junit.Test;

public class TextBlockTest {

    /** A block from a line ending with "{" to the next line starting with "}". */
    static class BraceBlockBuilder extends DefaultTextBlockModel.BasicBlockBuilder {
        /**
         * Hands back the line element itself as the block's start token, or null when no block
         * starts on this line.
         */
        protected Object canStartBlock(Element line) {
            return text(line).endsWith("{") ? line : null;
        }

        /**
         * The start token is not consulted, so a block ends at the first later line starting with
         * "}", whatever lies between.
         */
        protected int canEndBlock(Element line, Object start) {
            return text(line).startsWith("}") ? END_BLOCK : CONTINUE_SEARCH;
        }

        /**
         * The element's range includes its line break, which trim removes together with
         * surrounding spaces, so "  } x" still starts with "}". The checked BadLocationException
         * is rethrown unchecked so the builder methods can call this.
         */
        static String text(Element line) {
            try {
                return line.getDocument().getText(line.getStartOffset(),
                        line.getEndOffset() - line.getStartOffset()).trim();
            } catch (BadLocationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    final JEditorPane pane = new JEditorPane();
    final DefaultTextBlockModel model = new DefaultTextBlockModel(new BraceBlockBuilder());
    /**
     * The collapser is built over the same model that the tests inspect, so install finds blocks
     * in that model.
     */
    final TextBlockCollapser collapser = new TextBlockCollapser(model);

    /** The blocks of the model as "start-end" lines. */
    List<String> blocks() throws Exception {
        return edt(() -> {
            List<String> lines = new ArrayList<String>();
            for (int i = 0; i < model.getBlockCount(); i++)
                lines.add(model.getBlock(i).getStartLine() + "-" + model.getBlock(i).getEndLine());
            return lines;
        });
    }

    String text(String... lines) {
        // No trailing line break unless the last argument is "", as in the first test.
        return String.join("\n", lines);
    }

    void edit(int offset, int removed, String inserted) throws Exception {
        // The removal comes first so the insertion offset still refers to the same place; removed
        // 0 makes this a plain insertion.
        edt(() -> {
            pane.getDocument().remove(offset, removed);
            pane.getDocument().insertString(offset, inserted, null);
            return null;
        });
    }

    /**
     * Every test that calls this has installed a collapser on the pane first.
     */
    FilterableView rootView() {
        return (FilterableView) pane.getUI().getRootView(pane).getView(0);
    }

    @After
    public void dispose() throws Exception {
        disposeFrames();
    }

    @Test
    public void modelFindsBlocksAndFollowsEdits() throws Exception {
        edt(() -> pane(pane, text("x", "a {", "1", "}", "y", "b {", "2", "}", "")));
        model.setDocument(pane.getDocument());
        assertEquals("[1-4, 5-8]", blocks().toString());
        edit(0, 0, "z\n");                         // blocks move at once
        assertEquals("[2-5, 6-9]", blocks().toString());
        // Two lines are added at the top: the new block is 0-2 and the old ones shift by two more,
        // to 4-7 and 8-11.
        edit(0, 0, "c {\n}\n");                    // a new block is found after the delay
        waitFor(() -> model.getBlockCount() == 3);
        assertEquals("[0-2, 4-7, 8-11]", blocks().toString());
        // Removes the "}" that closed "a {". That block now runs to the "}" line that closed "b
        // {", which gives 4-11, and "b {" no longer yields a block of its own.
        edit(pane.getText().indexOf("}\ny"), 1, ""); // a block loses its end line
        waitFor(() -> model.getBlockCount() == 2);
        assertEquals("[0-2, 4-11]", blocks().toString());
    }

    @Test
    public void blockOffsetsCoverItsLines() throws Exception {
        edt(() -> pane(pane, text("a {", "1", "}", "b {", "}")));
        // setDocument finds the blocks at once here, so they are read with no waitFor.
        model.setDocument(pane.getDocument());
        TextBlock first = model.getBlock(0);
        TextBlock last = model.getBlock(1);
        assertEquals(0, first.getStartOffset());
        // "a {\n1\n}\n" takes offsets 0 to 7, so the end offset 8 is the start of the "b {" line.
        assertEquals(8, first.getEndOffset());
        assertEquals(8, last.getStartOffset());
        // The text is 13 characters, but the last line element of a Swing document ends one past
        // its length, so the last block ends at 14.
        assertEquals(pane.getDocument().getLength() + 1, last.getEndOffset());
    }

    @Test
    public void collapserHidesInnerLinesAndExpandsFromGutter() throws Exception {
        edt(() -> {
            pane(pane, text("a {", "1", "2", "}", "x"));
            collapser.install(pane);
            show(pane, collapser.getGutterComponent());
            collapser.setCollapsed(model.getBlock(0), true);
            return null;
        });
        edt(() -> {
            assertTrue(rootView().isVisible(0));
            assertFalse(rootView().isVisible(1));
            assertFalse(rootView().isVisible(2));
            assertTrue(rootView().isVisible(3));
            // Offset 5 is the end of the hidden line "1". The caret lands on 8, the start of the
            // "}" line, which is the first visible offset after the hidden lines.
            pane.setCaretPosition(5);              // into a hidden line: moved past the block
            return null;
        });
        assertEquals(8, (int) edt(() -> pane.getCaretPosition()));
        edt(() -> {
            JComponent gutter = collapser.getGutterComponent();
            click(gutter, gutter.getWidth() / 2, lineMiddle(pane, 0, gutter));
            assertFalse(collapser.isCollapsed(model.getBlock(0)));
            assertTrue(rootView().isVisible(1));
            return null;
        });
    }

    @Test
    public void collapsedBlockThatGrowsIsExpandedWhenTheGutterCameLater() throws Exception {
        edt(() -> {
            pane(pane, text("a {", "1", "2", "}", "x"));
            collapser.install(pane);
            collapser.setCollapsed(model.getBlock(0), true);
            // The gutter is created only after the block was collapsed.
            collapser.getGutterComponent();
            pane.getDocument().insertString(4, "0\n", null);
            return null;
        });
        waitFor(() -> !collapser.isCollapsed(model.getBlock(0)));
        assertTrue(edt(() -> rootView().isVisible(2)));
    }

    @Test
    public void collapsedBlockThatLosesItsEndIsExpandedWithoutAGutter() throws Exception {
        edt(() -> {
            pane(pane, text("a {", "1", "2", "}", "x"));
            collapser.install(pane);
            collapser.setCollapsed(model.getBlock(0), true);
            // Without its "}" line the block disappears, and its hidden lines must show again even
            // though no gutter was ever created.
            pane.getDocument().remove(pane.getText().indexOf("}"), 1);
            return null;
        });
        waitFor(() -> model.getBlockCount() == 0);
        assertTrue(edt(() -> rootView().isVisible(1) && rootView().isVisible(2)));
    }

    @Test
    public void blocksFoundBeforeTheCollapserFollowEdits() throws Exception {
        List<TextBlockModelEvent> events = new ArrayList<TextBlockModelEvent>();
        TextBlockModel scanned = new DefaultTextBlockModel(new BraceBlockBuilder());
        TextBlockCollapser late = new TextBlockCollapser();
        edt(() -> {
            pane(pane, text("x", "a {", "1", "2", "}", "b {", "}"));
            scanned.setDocument(pane.getDocument());  // blocks found before the collapser sees them
            late.setTextBlockModel(scanned);
            late.install(pane);
            late.setCollapsed(scanned.getBlock(0), true);
            // The listener is added after the collapse, so the single event waited for comes from
            // the insertion below.
            scanned.addTextBlockModelListener(e -> events.add(e));
            pane.getDocument().insertString(0, "z\n", null); // both blocks move, neither grows
            return null;
        });
        waitFor(() -> events.size() == 1);
        assertTrue(edt(() -> late.isCollapsed(scanned.getBlock(0)) && !rootView().isVisible(3)));
    }

    @Test
    public void gutterWithoutModelPaintsAndClicksNothing() throws Exception {
        edt(() -> {
            pane(pane, text("a {", "1", "2", "}", "x"));
            collapser.install(pane);
            JComponent gutter = collapser.getGutterComponent();
            show(pane, gutter);
            collapser.setTextBlockModel(null);
            paint(gutter);
            click(gutter, gutter.getWidth() / 2, lineMiddle(pane, 0, gutter));
            pane(pane, "b");                        // a new document with no model to take it
            return null;
        });
    }

    @Test
    public void hidingAChildOfAHorizontalBoxTakesItsWidth() throws Exception {
        PlainDocument document = new PlainDocument();
        document.insertString(0, "a\nb\nc", null);
        Element root = document.getDefaultRootElement();
        // The document's three line elements back three fixed views, each 10 wide, laid side by
        // side in a box 30 wide.
        FilterableBoxView box = new FilterableBoxView(root, View.X_AXIS);
        View[] children = new View[3];
        for (int i = 0; i < children.length; i++)
            children[i] = new View(root.getElement(i)) {
                public float getPreferredSpan(int axis) { return 10; }
                public void paint(Graphics g, Shape allocation) { }
                public Shape modelToView(int pos, Shape a, Position.Bias b) { return a; }
                public int viewToModel(float x, float y, Shape a, Position.Bias[] b) { return 0; }
            };
        box.replace(0, 0, children);
        box.setSize(30, 10);
        // The box is sized before and after hiding, so the offsets below come from a layout made
        // while child 1 is hidden.
        box.setVisible(1, false);
        box.setSize(30, 10);
        Rectangle area = new Rectangle(0, 0, 30, 10);
        // With every child shown, child 2 would start at x 20; 10 shows that hidden child 1 takes
        // no width.
        assertEquals(10, box.getChildAllocation(2, area).getBounds().x);
    }
}
