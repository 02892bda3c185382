/*
 * Tests the caret position label, the current-line highlighter and the insert/overwrite switch on
 * a pane built by the Editors helpers. All Swing work runs through edt. Painted output is checked
 * by painting the pane into an image and looking for the highlight color. waitFor polls where an
 * update comes later, and every shown frame is disposed after each test.
 */
package torn.editor.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static torn.editor.Editors.disposeFrames;
import static torn.editor.Editors.edt;
import static torn.editor.Editors.hasColor;
import static torn.editor.Editors.pane;
import static torn.editor.Editors.paint;
import static torn.editor.Editors.show;
import static torn.editor.Editors.waitFor;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.Caret;

import org.junit.After;
import org.junit.Test;

public class EditorFeaturesTest {

    final TextInsertionModeSwitch modeSwitch = new TextInsertionModeSwitch();

    /** An editor that lets the mode switch prepare each insertion, as the switch's javadoc asks. */
    final JEditorPane pane = new JEditorPane() {
        // Each insertion first passes through the switch, so in overwrite mode the switch can act
        // on the text before the insertion happens.
        public void replaceSelection(String content) {
            modeSwitch.prepareReplaceSelection(this, content);
            super.replaceSelection(content);
        }
    };

    @After
    public void dispose() throws Exception {
        disposeFrames();
    }

    @Test
    public void caretPositionPaneShowsLineAndColumn() throws Exception {
        // The label shows 1-based "line : column". Offset 6 in "one\ntwo\n" is after "tw" on the
        // second line, which is "2 : 3". The label is polled because it may update after the caret
        // moves.
        CaretPositionPane label = edt(() -> new CaretPositionPane(pane(pane, "one\ntwo\n")));
        assertEquals("1 : 1", edt(() -> label.getText()));
        edt(() -> {
            pane.setCaretPosition(6);
            return null;
        });
        waitFor(() -> "2 : 3".equals(label.getText()));
    }

    @Test
    public void highlighterPaintsTheCaretsLine() throws Exception {
        Color color = new Color(0xFF, 0xFF, 0xAA);
        edt(() -> {
            show(pane(pane, "one\ntwo\nthree\n"));
            new LineAtCursorHighlighter(pane);
            pane.setCaretPosition(5);
            Rectangle line0 = pane.modelToView(0);
            Rectangle line1 = pane.modelToView(4);
            BufferedImage image = paint(pane);
            // Caret 5 lies on the second line. The probe at x 300 is far right of "two", which
            // shows the highlight spans the width, and the first line has none of the color.
            assertTrue(hasColor(image, new Rectangle(300, line1.y, 10, line1.height), color));
            assertFalse(hasColor(image, new Rectangle(0, line0.y, 400, line0.height), color));
            return null;
        });
    }

    /** Installed before the editor is shown, as a caller does: the whole wrapped line, full width. */
    @Test
    public void highlighterFollowsLayoutAndResize() throws Exception {
        Color color = new Color(0xFF, 0xFF, 0xAA);
        String line = "one two three four five six seven eight nine ten eleven twelve thirteen fourteen fifteen"
                + " sixteen seventeen eighteen nineteen twenty";
        edt(() -> {
            // The zero size leaves the layout to show(), and the lineWrap client property makes
            // the long first line wrap over several rows.
            pane(pane, line + "\nx\n").setSize(0, 0);
            pane.putClientProperty("lineWrap", Boolean.TRUE);
            new LineAtCursorHighlighter(pane);
            show(pane);
            return null;
        });
        // For each width, the test waits until the line wraps, the pane has nearly reached the
        // width, and the color shows at the right edge of both the first and the last row of the
        // line.
        for (int width : new int[] {500, 800}) {
            edt(() -> {
                SwingUtilities.getWindowAncestor(pane).setSize(width, 400);
                return null;
            });
            waitFor(() -> {
                Rectangle first = pane.modelToView(0), last = pane.modelToView(line.length());
                BufferedImage image = paint(pane);
                return last.y > first.y && pane.getWidth() > width - 100
                        && hasColor(image, new Rectangle(pane.getWidth() - 8, first.y, 4, first.height), color)
                        && hasColor(image, new Rectangle(pane.getWidth() - 8, last.y, 4, last.height), color);
            });
        }
        edt(() -> {
            pane.setCaretPosition(line.length());
            // Offset 2 * length + 1 is the end of the grown line, so the highlight must reach its
            // new last row.
            pane.replaceSelection(" " + line);    // typed at the caret: the line takes more rows
            return null;
        });
        waitFor(() -> {
            Rectangle last = pane.modelToView(2 * line.length() + 1);
            return hasColor(paint(pane), new Rectangle(pane.getWidth() - 8, last.y, 4, last.height), color);
        });
    }

    @Test
    public void insertTogglesModeLabelsAndOverwriting() throws Exception {
        edt(() -> {
            pane(pane, "abc\nd\n");
            modeSwitch.install(pane);
            JLabel label = modeSwitch.createLabelComponent();
            Object name = pane.getInputMap().get(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0));
            Action toggle = pane.getActionMap().get(name);
            // In insert mode, "X" goes in after "a".
            pane.setCaretPosition(1);
            pane.replaceSelection("X");
            assertEquals("INS", label.getText());
            // The toggle is the action bound to the Insert key, found through the input map.
            toggle.actionPerformed(null);
            assertEquals("DEL", label.getText());
            // Y and Z overwrite "b" and "c". Then W at the line end and the two-character "VU" are
            // inserted, which gives "aXYZWVU\nd\n".
            pane.replaceSelection("Y");
            pane.replaceSelection("Z");
            pane.replaceSelection("W");           // at the line end: the line break stays
            pane.replaceSelection("VU");          // more than one character: inserted
            assertEquals("aXYZWVU\nd\n", pane.getText());
            toggle.actionPerformed(null);
            assertEquals("INS", label.getText());
            return null;
        });
    }

    @Test
    public void uninstallRemovesTheBindingAndCaret() throws Exception {
        edt(() -> {
            pane(pane, "abc\n");
            Caret caret = pane.getCaret();
            modeSwitch.install(pane);
            // Uninstalling removes both the Insert key binding and the named action, and it puts
            // back the caret the pane had before install.
            modeSwitch.uninstall(pane);
            assertNull(pane.getInputMap().get(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0)));
            assertNull(pane.getActionMap().get("switch-text-insertion-mode"));
            assertSame(caret, pane.getCaret());
            return null;
        });
    }
}
