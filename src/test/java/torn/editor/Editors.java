package torn.editor;

import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import torn.editor.gutter.Gutter;
import torn.editor.syntax.HTMLTokenizer;
import torn.editor.syntax.SyntaxDocument;
import torn.editor.syntax.SyntaxEditorKit;
import torn.editor.syntax.Tokenizer;

/** Editors joined as a caller joins them, run on the event thread. */
public final class Editors {

    /**
     * Only frames from show(pane, strips) are kept here for disposeFrames; the frame from
     * show(component, width, height) is closed by its caller.
     */
    private static final List<JFrame> frames = new ArrayList<JFrame>();

    private Editors() { }

    /** The pane with SyntaxEditorKit and a SyntaxDocument (normal text in blue) holding text. */
    public static <P extends JEditorPane> P pane(P pane, String text) throws Exception {
        StyleContext styles = new StyleContext();
        StyleConstants.setForeground(styles.addStyle(Tokenizer.NormalText, null), Color.BLUE);
        pane.setEditorKit(new SyntaxEditorKit());
        SyntaxDocument document = new SyntaxDocument(styles, new HTMLTokenizer());
        document.insertString(0, text, null);
        pane.setDocument(document);
        // Gives the pane a size before any frame lays it out.
        pane.setSize(400, 300);
        return pane;
    }

    /** Shows the pane in a scroll pane with a Gutter holding the strips beside it. */
    public static Gutter show(JEditorPane pane, Component... strips) {
        Gutter gutter = new Gutter(pane);
        for (Component strip : strips) gutter.add(strip);
        JFrame frame = new JFrame();
        frames.add(frame);
        frame.getContentPane().add(new JScrollPane(pane));
        // The scroll pane takes the content pane's centre, and the gutter sits to its left.
        frame.getContentPane().add(gutter, BorderLayout.WEST);
        frame.setSize(500, 400);
        frame.setVisible(true);
        return gutter;
    }

    public static void disposeFrames() throws Exception {
        edt(() -> {
            for (JFrame frame : frames) frame.dispose();
            frames.clear();
            return null;
        });
    }

    public interface Task {
        void run() throws Exception;
    }

    /** Runs the task on the event thread; what it throws is thrown here. */
    public static void onEdt(Task task) throws Exception {
        edt(() -> {
            task.run();
            return null;
        });
    }

    /** Shows the component alone in a frame of that size (call on the event thread). */
    public static JFrame show(JComponent component, int width, int height) {
        JFrame frame = new JFrame();
        frame.getContentPane().add(component);
        frame.setSize(width, height);
        frame.setVisible(true);
        // The frame is laid out before returning, so sizes and positions can be read at once.
        frame.validate();
        return frame;
    }

    /** Runs the task on the event thread after the events already queued, and returns its result. */
    public static <T> T edt(Callable<T> task) throws Exception {
        // The lambda cannot assign a local, so the one result is carried in a list.
        final List<Object> result = new ArrayList<Object>();
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result.add(task.call());
                } catch (Exception e) {
                    // A Runnable cannot throw checked exceptions, so they are wrapped here and
                    // unwrapped below.
                    throw new RuntimeException(e);
                }
            });
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // A RuntimeException with an Exception as its cause is unwrapped to that cause, so a
            // checked exception reaches the caller as itself.
            if (cause instanceof RuntimeException && cause.getCause() instanceof Exception)
                cause = cause.getCause();
            if (cause instanceof Error) throw (Error) cause;
            throw (Exception) cause;
        }
        // Once invokeAndWait returns normally, the list holds exactly one element, which may be
        // null.
        @SuppressWarnings("unchecked") T value = (T) result.get(0);
        return value;
    }

    /** Waits (at most two seconds) until the condition holds on the event thread. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 2000;
        // The condition is checked on the event thread each round, so it sees the state after
        // queued events.
        while (!edt(condition).booleanValue()) {
            // This fails the test once two seconds have passed without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    public static BufferedImage paint(Component component) {
        BufferedImage image = new BufferedImage(component.getWidth(), component.getHeight(),
                BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        // Paint code that reads the clip bounds sees the whole component.
        g.setClip(0, 0, component.getWidth(), component.getHeight());
        component.paint(g);
        g.dispose();
        return image;
    }

    public static boolean hasColor(BufferedImage image, Rectangle area, Color color) {
        // Clipping to the image keeps getRGB inside it; a 10-wide area at x 395 on a 400-wide
        // image checks only x 395 to 399.
        Rectangle r = area.intersection(new Rectangle(image.getWidth(), image.getHeight()));
        // Colours must match exactly; there is no tolerance.
        for (int x = r.x; x < r.x + r.width; x++)
            for (int y = r.y; y < r.y + r.height; y++)
                if (image.getRGB(x, y) == color.getRGB()) return true;
        return false;
    }

    /** A left click (press and release) at x, y of the component. */
    public static void click(Component component, int x, int y) {
        // Events go straight to dispatchEvent, synchronously; no MOUSE_CLICKED event is sent.
        int[] ids = { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED };
        for (int id : ids)
            component.dispatchEvent(new MouseEvent(component, id, 0, InputEvent.BUTTON1_DOWN_MASK,
                    x, y, 1, false, MouseEvent.BUTTON1));
    }

    /** The y of the middle of the line at offset, in the coordinates of the strip beside the pane. */
    public static int lineMiddle(JEditorPane pane, int offset, Component strip) throws Exception {
        Rectangle r = pane.modelToView(offset);
        // Both components must be showing, or getLocationOnScreen throws. Example: r.y 32, height
        // 16, pane at screen y 100, strip at 90 gives 50.
        return r.y + r.height / 2 + pane.getLocationOnScreen().y - strip.getLocationOnScreen().y;
    }
}
