/*
 * Tests the line-number gutter pane and the LineHeights measure it shares with its text component,
 * doing every Swing step on the event thread through the edt helper. RecordingPane captures the
 * number painted for each line, keyed by the vertical middle of its rectangle, so numberAt can
 * look a line up by the same middle that lineMiddle computes. The tests cover numbering restarted
 * from a clicked line, wrapped line heights kept in step through inserts and removes, the
 * preferred width before any line is measured, a pane with no text component, weak holding of the
 * component, and startLine shifting with edits above it.
 */
package torn.editor.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static torn.editor.Editors.click;
import static torn.editor.Editors.disposeFrames;
import static torn.editor.Editors.edt;
import static torn.editor.Editors.lineMiddle;
import static torn.editor.Editors.pane;
import static torn.editor.Editors.show;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JEditorPane;
import javax.swing.JFrame;

import org.junit.After;
import org.junit.Test;

import torn.editor.gutter.Gutter;

public class LineNumberPaneTest {

    /** Records the number painted at the middle of each line, in the pane's coordinates. */
    static class RecordingPane extends LineNumberPane {
        /**
         * Painted numbers by middle y; the TreeMap keeps them in screen order, and a second line
         * with the same middle would replace the first.
         */
        final Map<Integer, Integer> numbers = new TreeMap<Integer, Integer>();

        RecordingPane(JEditorPane pane) {
            super(pane);
        }

        protected void paintLineNumber(Graphics g, Rectangle rect, int lineNumber, FontMetrics fi) {
            // A rectangle at y 32 with height 16 is stored under 40; the real painter is called
            // afterwards so the pane still draws normally.
            numbers.put(rect.y + rect.height / 2, lineNumber);
            super.paintLineNumber(g, rect, lineNumber, fi);
        }

        /**
         * Clearing first leaves only this paint's numbers, so a line that was numbered before a
         * click and is blank after it reads as null. Must run on the event thread, as every caller
         * here does.
         */
        Map<Integer, Integer> paintNumbers() {
            numbers.clear();
            torn.editor.Editors.paint(this);
            return numbers;
        }
    }

    final JEditorPane pane = new JEditorPane();
    RecordingPane numbers;

    /**
     * Both panes are built and shown in one event-thread task; the lambda returns null because edt
     * hands back the task's value.
     */
    void showNumbers(String text) throws Exception {
        edt(() -> {
            pane(pane, text);
            numbers = new RecordingPane(pane);
            show(pane, numbers);
            return null;
        });
    }

    /**
     * Paints afresh for every lookup, so the answer reflects the latest click or edit; null means
     * nothing was painted at that line's middle.
     */
    Integer numberAt(int line) throws Exception {
        return edt(() -> numbers.paintNumbers().get(lineMiddle(pane, lineStart(line), numbers)));
    }

    /**
     * Lines are counted from zero through the document's root element, which has one child element
     * per line.
     */
    int lineStart(int line) {
        return pane.getDocument().getDefaultRootElement().getElement(line).getStartOffset();
    }

    @After
    public void dispose() throws Exception {
        disposeFrames();
    }

    @Test
    public void numbersEachLineAndFromTheClickedLine() throws Exception {
        // The trailing newline makes a sixth, empty line, which is numbered 6 as well.
        showNumbers("one\ntwo\nthree\nfour\nfive\n");
        for (int line = 0; line < 6; line++)
            assertEquals(Integer.valueOf(line + 1), numberAt(line));
        edt(() -> {
            // Clicking at x 5 beside the third line (index 2) makes it the first numbered line: it
            // shows 1, index 4 shows 3, and index 1 above it shows nothing.
            click(numbers, 5, lineMiddle(pane, lineStart(2), numbers));
            return null;
        });
        assertNull(numberAt(1));
        assertEquals(Integer.valueOf(1), numberAt(2));
        assertEquals(Integer.valueOf(3), numberAt(4));
    }

    @Test
    public void lineHeightsFollowWrappedLinesThroughEdits() throws Exception {
        String longLine = "word word word word word word word word word word word word word word";
        showNumbers("a\n" + longLine + "\nb\nc\n");
        edt(() -> {
            // Turned on after the numbers are shown, so the heights already measured must be
            // brought up to date, which the check below tests.
            pane.putClientProperty("lineWrap", Boolean.TRUE);
            return null;
        });
        assertLinesMatchTheView();
        edt(() -> {
            pane.getDocument().insertString(2, longLine + "\nx\n", null);
            pane.getDocument().remove(lineStart(4), 2);
            return null;
        });
        assertLinesMatchTheView();
    }

    /**
     * Re-measures still queued when lines above them, or the first of them, are removed. The plain
     * JEditorPane wraps long lines and sends no extra change events that would re-measure them anyway.
     */
    @Test
    public void queuedLinesFollowLinesRemovedAboveAndAcrossThem() throws Exception {
        String longLine = "word word word word word word word word word word word word word word word word word";
        // Only the editor is shown, with no number pane, so the LineHeights for it is first built
        // by the check below.
        edt(() -> {
            pane.setText("a\n" + longLine + "\nb\nc\nd\ne\nf\ng\nh\ni\n");
            show(pane);
            return null;
        });
        assertLinesMatchTheView();
        edt(() -> {
            // Both edits run in one event-thread task, so the remove lands while the re-measure
            // queued for the grown line is still pending and that queued line must shift up by
            // one.
            pane.getDocument().insertString(lineStart(7) - 1, longLine, null);   // "f" wraps
            pane.getDocument().remove(lineStart(3), 2);                          // "c" above it goes
            return null;
        });
        assertLinesMatchTheView();
        edt(() -> {
            // Splits the "e" line into "e", "q" and a long line, then removes "d" and "e" in the
            // same task, so the removal runs across lines touched by the insert while their
            // re-measure is still queued.
            pane.getDocument().insertString(lineStart(5) - 1, "\nq\n" + longLine, null);
            pane.getDocument().remove(lineStart(3), lineStart(5) - lineStart(3));   // "d", "e" go
            return null;
        });
        assertLinesMatchTheView();
    }

    /**
     * Needs a laid-out pane, since modelToView gives the positions to compare. Positions are taken
     * from the first line's top, so a line starting 48 pixels below it must have start position 48
     * in LineHeights.
     */
    void assertLinesMatchTheView() throws Exception {
        edt(() -> {
            LineHeights heights = LineHeights.getLineHeightsForComponent(pane);
            int top = pane.modelToView(0).y;
            int count = pane.getDocument().getDefaultRootElement().getElementCount();
            assertEquals(count, heights.getLineCount());
            for (int line = 0; line < count; line++) {
                Rectangle start = pane.modelToView(lineStart(line));
                assertEquals(start.y - top, heights.getLineStartPosition(line));
                // One pixel below a line's start lies inside that line, clear of the boundary with
                // the line above.
                assertEquals(line, heights.getLineIndexAtPosition(start.y - top + 1));
            }
            assertTrue(heights.getLineHeight(1) > heights.getLineHeight(0));
            return null;
        });
    }

    @Test
    public void widthFitsTheLineCountBeforeLinesAreMeasured() throws Exception {
        StringBuilder text = new StringBuilder();
        // 1500 copies of "x\n" give 1501 lines, four digits, so the expected width is that of
        // "9999" plus 4 pixels, reached before any paint has measured the lines.
        for (int i = 0; i < 1500; i++) text.append("x\n");
        edt(() -> {
            pane(pane, text.toString());
            LineNumberPane numbers = new LineNumberPane(pane);
            new Gutter(pane).add(numbers);
            FontMetrics fm = numbers.getFontMetrics(numbers.getFont());
            assertEquals(fm.stringWidth("9999") + 4, numbers.getPreferredSize().width);
            return null;
        });
    }

    @Test
    public void paneWithoutTextComponentLaysOutAndTakesClicks() throws Exception {
        edt(() -> {
            LineNumberPane numbers = new LineNumberPane();
            JFrame frame = show(numbers, 100, 100);
            FontMetrics fm = numbers.getFontMetrics(numbers.getFont());
            // With no text component the width fits three digits.
            assertEquals(fm.stringWidth("999") + 4, numbers.getPreferredSize().width);
            click(numbers, 5, 5);
            // A click with no lines to map keeps startLine at 0 and throws nothing.
            assertEquals(0, numbers.startLine);
            frame.dispose();
            return null;
        });
    }

    /** The shared line heights hold the text component no longer used anywhere else only weakly. */
    @Test
    public void lineHeightsLetTheComponentGo() throws Exception {
        WeakReference<JEditorPane> discarded = edt(() -> {
            // The editor exists only inside this task and only a weak reference leaves it, so once
            // LineHeights has been built for it nothing else holds it strongly.
            JEditorPane editor = pane(new JEditorPane(), "one\ntwo\n");
            LineHeights.getLineHeightsForComponent(editor).getTotalHeight();
            return new WeakReference<JEditorPane>(editor);
        });
        // Collects and polls every 20 ms for up to five seconds, since a single gc call may not
        // clear the reference.
        long end = System.currentTimeMillis() + 5000;
        while (discarded.get() != null && System.currentTimeMillis() < end) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(discarded.get());
    }

    @Test
    public void startLineFollowsLinesInsertedAndRemovedAboveIt() throws Exception {
        showNumbers("0\n1\n2\n3\n4\n5\n6\n");
        edt(() -> {
            // Paints once before the click, the same order numberAt follows in the first test.
            numbers.paintNumbers();
            click(numbers, 5, lineMiddle(pane, lineStart(5), numbers));
            pane.getDocument().insertString(0, "a\nb\nc\n", null);
            return null;
        });
        assertEquals(8, (int) edt(() -> numbers.startLine));
        edt(() -> {
            // Offsets 2 to 7 hold "b\nc\n0\n", three whole lines above the start line, so it goes
            // from 8 back to 5.
            pane.getDocument().remove(2, 6);
            return null;
        });
        assertEquals(5, (int) edt(() -> numbers.startLine));
    }
}
