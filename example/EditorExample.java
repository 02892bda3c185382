import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import torn.editor.completion.AbstractExpansionManager;
import torn.editor.completion.CodeCompletionManager;
import torn.editor.syntax.CSSTokenizer;
import torn.editor.syntax.HTMLTokenizer;
import torn.editor.syntax.SyntaxDocument;
import torn.editor.syntax.SyntaxEditorKit;
import torn.editor.syntax.Tokenizer;
import torn.editor.undo.UndoRedoManager;

/**
 * The library's example: an HTML editor with CSS highlighting inside style blocks.
 * Start it with: java -cp target/torn-editor-1.0.jar example/EditorExample.java
 */
public class EditorExample {

    static final String SAMPLE =
        "<!-- a short sample -->\n" +
        "<html>\n" +
        "<head>\n" +
        "<style>\n" +
        "  body { color: navy; } /* CSS */\n" +
        "</style>\n" +
        "</head>\n" +
        "<body class=\"main\">\n" +
        "  <p>Fish &amp; chips &#65;</p>\n" +
        "  <ul>\n" +
        "    <li>one</li>\n" +
        "  </ul>\n" +
        "</body>\n" +
        "</html>\n";

    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                open();
            }
        });
    }

    static void open() {
        HTMLTokenizer html = new HTMLTokenizer();
        CSSTokenizer css = new CSSTokenizer();
        Tokenizer tokenizer = HTMLTokenizer.addCSSSupport(html, css);

        StyleContext styles = new StyleContext();
        addStyles(styles, html);
        addStyles(styles, css);

        JEditorPane editor = new JEditorPane();
        editor.setEditorKit(new SyntaxEditorKit());
        SyntaxDocument document = new SyntaxDocument(styles, tokenizer);
        try {
            document.insertString(0, SAMPLE, null);
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
        editor.setDocument(document);
        addUndoKeys(editor, document);
        new CodeCompletionManager(editor, new TagNames());

        JFrame frame = new JFrame("torn.editor example");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(new JScrollPane(editor));
        frame.setSize(640, 480);
        frame.setVisible(true);
    }

    /** A Style for each style name of the tokenizer, coloured by name. */
    static void addStyles(StyleContext styles, Tokenizer tokenizer) {
        for (int type = 0; type <= tokenizer.getMaxTokenType(); type++) {
            String name = tokenizer.getStyleName(type);
            if (name == null || styles.getStyle(name) != null) continue;
            Style style = styles.addStyle(name, null);
            StyleConstants.setFontFamily(style, Font.MONOSPACED);
            StyleConstants.setForeground(style, new Color(name.hashCode() & 0x7f7f7f));
            StyleConstants.setItalic(style, name.equals(Tokenizer.Comment));
        }
    }

    /** Ctrl+Z undoes and Ctrl+Y redoes the edits made after the sample was loaded. */
    static void addUndoKeys(JEditorPane editor, Document document) {
        final UndoRedoManager undo = new UndoRedoManager();
        document.addUndoableEditListener(undo);
        editor.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_Z && undo.canUndo()) undo.undo();
                if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_Y && undo.canRedo()) undo.redo();
            }
        });
    }

    /** Ctrl+Space completes the HTML tag name after a "<" or "</" before the caret. */
    static class TagNames extends AbstractExpansionManager {
        static final String[] TAGS = {"a", "body", "div", "em", "head", "html", "li", "p", "span", "style", "ul"};

        protected int getExpantionStart(Document doc, int offset) {
            try {
                String text = doc.getText(0, offset);
                int start = offset;
                while (start > 0 && Character.isLetterOrDigit(text.charAt(start - 1))) start--;
                String before = text.substring(0, start);
                return before.endsWith("<") || before.endsWith("</") ? start : -1;
            } catch (BadLocationException e) {
                return -1;
            }
        }

        protected String[] getPossibleExpansions(String prefix) {
            List<String> found = new ArrayList<String>();
            for (String tag : TAGS)
                if (tag.startsWith(prefix)) found.add(tag);
            return found.toArray(new String[0]);
        }
    }

}
