/*
 * Builds a Swing window with an HTML editor whose syntax document also highlights CSS inside style
 * blocks, loaded with a sample page. main hands open to the event thread, and open wires the
 * tokenizers, styles, document and editor features, then assembles the frame with a gutter, a
 * status bar and menus. Each helper builds one piece and either returns it or installs it into the
 * editor. The TextInsertionModeSwitch is shared by the editor's replaceSelection override and the
 * status bar, and the StyleContext is shared by the document and the Styles customizer.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import torn.editor.autotext.AutoText;
import torn.editor.autotext.HTMLTagCloser;
import torn.editor.completion.AbstractExpansionManager;
import torn.editor.completion.CodeCompletionManager;
import torn.editor.features.CaretPositionPane;
import torn.editor.features.LineAtCursorHighlighter;
import torn.editor.features.LineNumberPane;
import torn.editor.features.TextInsertionModeSwitch;
import torn.editor.gutter.Gutter;
import torn.editor.indent.IndentationManager;
import torn.editor.indent.SimpleIndentEngine;
import torn.editor.marker.BracketMarkAreaSelector;
import torn.editor.marker.Marker;
import torn.editor.search.Search;
import torn.editor.syntax.CSSTokenizer;
import torn.editor.syntax.HTMLTokenizer;
import torn.editor.syntax.SyntaxDocument;
import torn.editor.syntax.SyntaxEditorKit;
import torn.editor.syntax.Tokenizer;
import torn.editor.syntax.customize.SyntaxHighlightingCustomizer;
import torn.editor.textblock.DefaultTextBlockModel;
import torn.editor.textblock.TextBlockCollapser;
import torn.editor.undo.UndoRedoManager;

/**
 * The library's example: an HTML editor with CSS highlighting inside style blocks.
 * Start it with: java -cp target/torn-editor-1.0.jar example/EditorExample.java
 */
public class EditorExample {

    /**
     * Loaded into the document at start-up and reused as the customizer's preview text, so both
     * show a comment, a style block, attributes, entities and nested tags.
     */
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
        // Swing components are meant to be created on the event dispatch thread, so open runs
        // there and not on the main thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                open();
            }
        });
    }

    static void open() {
        HTMLTokenizer html = new HTMLTokenizer();
        CSSTokenizer css = new CSSTokenizer();
        // The combined tokenizer, not html alone, goes to the document and to the customizer.
        Tokenizer tokenizer = HTMLTokenizer.addCSSSupport(html, css);

        StyleContext styles = new StyleContext();
        // Both tokenizers fill one context, and addStyles skips names already present, so a name
        // the two share keeps the style added for HTML.
        addStyles(styles, html);
        addStyles(styles, css);

        // Final because the anonymous editor subclass captures it; createStatusBar later installs
        // this same switch.
        final TextInsertionModeSwitch modeSwitch = new TextInsertionModeSwitch();
        JEditorPane editor = new JEditorPane() {
            public void replaceSelection(String content) {
                // This has to come before super.replaceSelection, which does the insertion.
                modeSwitch.prepareReplaceSelection(this, content); // overwrites in DEL mode
                super.replaceSelection(content);
            }
        };
        // The kit must be set before setDocument, because setEditorKit gives the pane a new
        // default document from the kit, which would replace the SyntaxDocument if the order were
        // swapped.
        editor.setEditorKit(new SyntaxEditorKit());
        SyntaxDocument document = new SyntaxDocument(styles, tokenizer);
        try {
            // The sample goes in before addUndoKeys attaches its listener, so loading it is not an
            // undoable edit.
            document.insertString(0, SAMPLE, null);
        } catch (BadLocationException e) {
            // Offset 0 is always valid, so this is not expected; it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        editor.setDocument(document);
        // AutoText inserts the text HTMLTagCloser supplies just after a typed character.
        new AutoText(new HTMLTagCloser()).install(editor);
        IndentationManager indentation = new IndentationManager();
        indentation.install(editor);
        indentation.setIndentEngine(new SimpleIndentEngine());
        // Must stay after the sample insert, or Ctrl+Z could remove the sample text.
        addUndoKeys(editor, document);
        new CodeCompletionManager(editor, new TagNames());

        JFrame frame = new JFrame("torn.editor example");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setJMenuBar(new JMenuBar());
        // JMenuBar.add returns the menu it added, so the Customize item goes into the Styles menu.
        frame.getJMenuBar().add(new JMenu("Styles")).add(customizeItem(styles, tokenizer));
        frame.getContentPane().add(new JScrollPane(editor));
        // The scroll pane was added without a constraint, so it takes the content pane's
        // BorderLayout centre, with the gutter to the west and the status bar to the south.
        frame.getContentPane().add(createGutter(editor), BorderLayout.WEST);
        frame.getContentPane().add(createStatusBar(editor, modeSwitch), BorderLayout.SOUTH);
        frame.setSize(640, 480);
        JMenu search = new JMenu("Search");
        // Each dialog is created once here and reopened by its menu item.
        search.add(opener("Find", Search.createFindTextDialog(frame, "Find", editor, true)));
        search.add(opener("Replace", Search.createSearchAndReplaceDialog(frame, "Replace", editor, true)));
        search.add(opener("Go to line", Search.createGoToLineDialog(frame, "Go to line", editor)));
        frame.getJMenuBar().add(search);
        // Shown last, once the menus and components are in place.
        frame.setVisible(true);
    }

    /** A menu item that opens SyntaxHighlightingCustomizer over the example's styles. */
    static JMenuItem customizeItem(final StyleContext styles, final Tokenizer tokenizer) {
        JMenuItem item = new JMenuItem("Customize...");
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A new customizer is built each time the item is chosen, over the same shared
                // StyleContext.
                SyntaxHighlightingCustomizer customizer = new SyntaxHighlightingCustomizer(styles, tokenizer);
                // Collections.list copies the name enumeration into a list so the default style
                // can be removed; that style is not one addStyles creates, so it is not offered.
                ArrayList names = Collections.list(styles.getStyleNames());
                names.remove(StyleContext.DEFAULT_STYLE);
                customizer.setStyleNames((String[]) names.toArray(new String[names.size()]));
                customizer.setPreviewText(SAMPLE);
                // The modal dialog blocks until the user closes it.
                JOptionPane.showMessageDialog(null, customizer, "Styles", JOptionPane.PLAIN_MESSAGE);
            }
        });
        return item;
    }

    /** A menu item that opens the dialog. */
    static JMenuItem opener(String name, final JDialog dialog) {
        JMenuItem item = new JMenuItem(name);
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Packed on every opening, so the dialog takes its contents' preferred size.
                dialog.pack();
                dialog.setVisible(true);
            }
        });
        return item;
    }

    /** Line numbers, folding and bracket matching beside the editor; the current-line highlight. */
    static Gutter createGutter(JEditorPane editor) {
        Gutter gutter = new Gutter(editor);
        gutter.add(new LineNumberPane(editor, LineNumberPane.RIGHT));
        // TagBlockBuilder decides which lines start and end foldable blocks.
        TextBlockCollapser collapser = new TextBlockCollapser(new DefaultTextBlockModel(new TagBlockBuilder()));
        collapser.install(editor);
        gutter.add(collapser.getGutterComponent());
        Marker marker = new Marker(new BracketMarkAreaSelector());
        marker.install(editor);
        gutter.add(marker.createGutterComponent());
        new LineAtCursorHighlighter(editor);
        return gutter;
    }

    /** The caret's "line : column" and the INS/DEL label (the Insert key switches). */
    static JPanel createStatusBar(JEditorPane editor, TextInsertionModeSwitch modeSwitch) {
        // This is the switch whose prepareReplaceSelection the editor calls.
        modeSwitch.install(editor);
        JPanel status = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        status.add(new CaretPositionPane(editor));
        status.add(modeSwitch.createLabelComponent());
        return status;
    }

    /** Folds a line opening a tag (but html) down to the line that closes it. */
    static class TagBlockBuilder extends DefaultTextBlockModel.BasicBlockBuilder {
        /**
         * Returns the tag name as the block key. For example, "  <ul>" trims to "<ul>", the
         * letters give "ul" with end 3, and with no "</ul" on the line the result is "ul".
         * "<li>one</li>" holds "</li", so it returns null, and for "<!--" or "</body>" end stays
         * 1, so it also returns null.
         */
        protected Object canStartBlock(Element line) {
            String text = text(line);
            if (!text.startsWith("<")) return null;
            int end = 1;
            while (end < text.length() && Character.isLetter(text.charAt(end))) end++;
            String tag = text.substring(1, end);
            // end > 1 needs at least one letter after "<"; html is left out, and a tag closed on
            // its own line opens no block.
            return end > 1 && !tag.equals("html") && text.indexOf("</" + tag) < 0 ? tag : null;
        }

        protected int canEndBlock(Element line, Object tag) {
            // After trimming, the line must begin with exactly "</tag>", so "</ul>" ends a block
            // opened by "ul"; any other line keeps the search going.
            return text(line).startsWith("</" + tag + ">") ? END_BLOCK : CONTINUE_SEARCH;
        }

        static String text(Element line) {
            try {
                int start = line.getStartOffset();
                // A line element's end includes its newline, which trim drops together with the
                // indentation.
                return line.getDocument().getText(start, line.getEndOffset() - start).trim();
            } catch (BadLocationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A Style for each style name of the tokenizer, coloured by name. */
    static void addStyles(StyleContext styles, Tokenizer tokenizer) {
        // Token types run from 0 up to getMaxTokenType inclusive.
        for (int type = 0; type <= tokenizer.getMaxTokenType(); type++) {
            String name = tokenizer.getStyleName(type);
            // Types without a style name are skipped, and an existing name is not added again, so
            // the first tokenizer's style wins.
            if (name == null || styles.getStyle(name) != null) continue;
            Style style = styles.addStyle(name, null);
            StyleConstants.setFontFamily(style, Font.MONOSPACED);
            // Masking with 0x7f7f7f keeps each RGB channel at most 0x7f (127), so colours stay
            // dark; a channel of 0xff becomes 0x7f. The same name always gives the same colour.
            StyleConstants.setForeground(style, new Color(name.hashCode() & 0x7f7f7f));
            // Only the comment style is italic; every other style has italic set to false.
            StyleConstants.setItalic(style, name.equals(Tokenizer.Comment));
        }
    }

    /** Ctrl+Z undoes and Ctrl+Y redoes the edits made after the sample was loaded. */
    static void addUndoKeys(JEditorPane editor, Document document) {
        final UndoRedoManager undo = new UndoRedoManager();
        document.addUndoableEditListener(undo);
        editor.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                // Only the Control modifier is checked, so Ctrl+Shift+Z undoes too; the canUndo
                // and canRedo checks make the keys do nothing when there is no history.
                if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_Z && undo.canUndo()) undo.undo();
                if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_Y && undo.canRedo()) undo.redo();
            }
        });
    }

    /** Ctrl+Space completes the HTML tag name after a "<" or "</" before the caret. */
    static class TagNames extends AbstractExpansionManager {
        /**
         * Kept in alphabetical order, and getPossibleExpansions returns matches in this order.
         */
        static final String[] TAGS = {"a", "body", "div", "em", "head", "html", "li", "p", "span", "style", "ul"};

        /**
         * Walks back from the caret over letters and digits and returns where that word starts,
         * but only if "<" or "</" comes before it. For example, with "  <l" before the caret,
         * start moves back over "l" and before ends in "<", so the result is offset - 1. Right
         * after "<", start equals offset and the prefix is empty.
         */
        protected int getExpantionStart(Document doc, int offset) {
            try {
                String text = doc.getText(0, offset);
                int start = offset;
                while (start > 0 && Character.isLetterOrDigit(text.charAt(start - 1))) start--;
                String before = text.substring(0, start);
                return before.endsWith("<") || before.endsWith("</") ? start : -1;
            } catch (BadLocationException e) {
                // A bad offset is treated as nothing to expand.
                return -1;
            }
        }

        protected String[] getPossibleExpansions(String prefix) {
            List<String> found = new ArrayList<String>();
            // startsWith is case-sensitive, so "P" matches nothing, while an empty prefix matches
            // every tag.
            for (String tag : TAGS)
                if (tag.startsWith(prefix)) found.add(tag);
            // This is an empty array when no tag matches.
            return found.toArray(new String[0]);
        }
    }

}
