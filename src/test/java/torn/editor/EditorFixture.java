package torn.editor;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyleContext;

import torn.editor.syntax.HTMLTokenizer;
import torn.editor.syntax.SyntaxDocument;
import torn.editor.syntax.SyntaxEditorKit;

/** Joins the library to a JEditorPane as a caller does, and runs test steps on the event thread. */
public final class EditorFixture {

    public interface Task {
        void run() throws Exception;
    }

    private EditorFixture() {
    }

    /** Runs the task on the event thread; what it throws is thrown here. */
    public static void onEdt(Task task) throws Exception {
        Throwable[] failure = new Throwable[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        if (failure[0] instanceof Exception) throw (Exception) failure[0];
        if (failure[0] != null) throw (Error) failure[0];
    }

    /** A JEditorPane with the syntax kit and an HTML document holding the text. */
    public static JEditorPane editor(String text) throws BadLocationException {
        JEditorPane pane = new JEditorPane();
        pane.setEditorKit(new SyntaxEditorKit());
        SyntaxDocument document = new SyntaxDocument(new StyleContext(), new HTMLTokenizer());
        document.insertString(0, text, null);
        pane.setDocument(document);
        return pane;
    }

    /** Shows the component alone in a frame of that size (call on the event thread). */
    public static JFrame show(JComponent component, int width, int height) {
        JFrame frame = new JFrame();
        frame.getContentPane().add(component);
        frame.setSize(width, height);
        frame.setVisible(true);
        frame.validate();
        return frame;
    }
}
