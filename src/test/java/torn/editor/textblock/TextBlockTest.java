package torn.editor.textblock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static torn.editor.Editors.click;
import static torn.editor.Editors.disposeFrames;
import static torn.editor.Editors.edt;
import static torn.editor.Editors.lineMiddle;
import static torn.editor.Editors.pane;
import static torn.editor.Editors.show;
import static torn.editor.Editors.waitFor;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;

import org.junit.After;
import org.junit.Test;

public class TextBlockTest {

    /** A block from a line ending with "{" to the next line starting with "}". */
    static class BraceBlockBuilder extends DefaultTextBlockModel.BasicBlockBuilder {
        protected Object canStartBlock(Element line) {
            return text(line).endsWith("{") ? line : null;
        }

        protected int canEndBlock(Element line, Object start) {
            return text(line).startsWith("}") ? END_BLOCK : CONTINUE_SEARCH;
        }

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
        return String.join("\n", lines);
    }

    void edit(int offset, int removed, String inserted) throws Exception {
        edt(() -> {
            pane.getDocument().remove(offset, removed);
            pane.getDocument().insertString(offset, inserted, null);
            return null;
        });
    }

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
        edit(0, 0, "c {\n}\n");                    // a new block is found after the delay
        waitFor(() -> model.getBlockCount() == 3);
        assertEquals("[0-2, 4-7, 8-11]", blocks().toString());
        edit(pane.getText().indexOf("}\ny"), 1, ""); // a block loses its end line
        waitFor(() -> model.getBlockCount() == 2);
        assertEquals("[0-2, 4-11]", blocks().toString());
    }

    @Test
    public void blockOffsetsCoverItsLines() throws Exception {
        edt(() -> pane(pane, text("a {", "1", "}", "b {", "}")));
        model.setDocument(pane.getDocument());
        TextBlock first = model.getBlock(0);
        TextBlock last = model.getBlock(1);
        assertEquals(0, first.getStartOffset());
        assertEquals(8, first.getEndOffset());
        assertEquals(8, last.getStartOffset());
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
            collapser.getGutterComponent();
            pane.getDocument().insertString(4, "0\n", null);
            return null;
        });
        waitFor(() -> !collapser.isCollapsed(model.getBlock(0)));
        assertTrue(edt(() -> rootView().isVisible(2)));
    }
}
