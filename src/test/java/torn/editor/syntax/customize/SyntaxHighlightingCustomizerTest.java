/*
 * Builds a SyntaxHighlightingCustomizer over three HTML style names in a packed frame and finds
 * its style list and preview pane by walking the component tree. On the event thread it then edits
 * the selected style with check boxes and colour fields, checks the preview's pixels, reloads the
 * fields after the style changes elsewhere, and selects a style by pressing a preview token. The
 * frame is disposed after each test.
 */
package torn.editor.syntax.customize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import org.junit.After;
import org.junit.Test;

import torn.editor.syntax.HTMLTokenizer;
import torn.editor.syntax.Tokenizer;
import torn.gui.ColorField;

public class SyntaxHighlightingCustomizerTest {

    /**
     * Lets test bodies throw checked exceptions from inside the Runnable handed to invokeAndWait.
     */
    interface Body {
        void run() throws Exception;
    }

    final StyleContext styles = new StyleContext();
    final JFrame frame = new JFrame();
    JList list;
    JEditorPane preview;

    /** Opens a customizer over three styles, showing "<b>bold</b>", and runs the body on the event thread. */
    void customize(final Body body) throws Throwable {
        // A Throwable caught on the event thread is kept here and rethrown on the test thread
        // after invokeAndWait returns, so a failed assertion fails the test.
        final Throwable[] failure = new Throwable[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    // The styles must be in the context before the customizer is built over it.
                    String[] names = { Tokenizer.NormalText, HTMLTokenizer.TagMarker, HTMLTokenizer.TagName };
                    for (int i = 0; i < names.length; i++)
                        styles.addStyle(names[i], null);
                    SyntaxHighlightingCustomizer customizer = new SyntaxHighlightingCustomizer(styles, new HTMLTokenizer());
                    customizer.setStyleNames(names);
                    customizer.setPreviewText("<b>bold</b>");
                    customizer.setPreviewForeground(Color.BLACK);
                    frame.getContentPane().add(customizer);
                    frame.pack();
                    // The first JList and the first JEditorPane in depth-first order are taken as
                    // the style list and the preview.
                    list = (JList) find(customizer, JList.class).get(0);
                    preview = (JEditorPane) find(customizer, JEditorPane.class).get(0);
                    body.run();
                } catch (Throwable t) {
                    failure[0] = t;
                }
            }
        });
        if (failure[0] != null) throw failure[0];
    }

    @After
    public void close() {
        frame.dispose();
    }

    /**
     * Depth-first search: a matching component that is also a Container is both added and
     * searched.
     */
    static List find(Container container, Class type) {
        List found = new ArrayList();
        Component[] children = container.getComponents();
        for (int i = 0; i < children.length; i++) {
            if (type.isInstance(children[i])) found.add(children[i]);
            if (children[i] instanceof Container) found.addAll(find((Container) children[i], type));
        }
        return found;
    }

    /**
     * Fails with an AssertionError naming the label when no check box has that text.
     */
    static AbstractButton checkBox(Container container, String text) {
        List boxes = find(container, JCheckBox.class);
        for (int i = 0; i < boxes.size(); i++) {
            if (((AbstractButton) boxes.get(i)).getText().equals(text)) return (AbstractButton) boxes.get(i);
        }
        throw new AssertionError(text);
    }

    /**
     * Paints the component into an offscreen image and returns true at the first pixel in r that
     * matches c exactly.
     */
    static boolean hasColor(Component component, Rectangle r, Color c) {
        BufferedImage image = new BufferedImage(component.getWidth(), component.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        component.paint(g);
        g.dispose();
        for (int x = r.x; x < r.x + r.width; x++) {
            for (int y = r.y; y < r.y + r.height; y++) {
                if (image.getRGB(x, y) == c.getRGB()) return true;
            }
        }
        return false;
    }

    void press(int offset) throws Exception {
        Rectangle r = preview.modelToView(offset);
        // The press lands 1 pixel right of the caret and halfway down the row, on the character
        // that starts at offset.
        preview.dispatchEvent(new MouseEvent(preview, MouseEvent.MOUSE_PRESSED, 0, 0, r.x + 1, r.y + r.height / 2, 1, false));
    }

    @Test
    public void editsTheSelectedStyleAndShowsItInThePreview() throws Throwable {
        customize(new Body() {
            public void run() throws Exception {
                Style tagName = styles.getStyle(HTMLTokenizer.TagName);
                // The description is set before the list draws its rows, and the renderer shows it
                // instead of the style name.
                tagName.addAttribute(SyntaxHighlightingCustomizer.StyleDescriptionAttribute, "Tag names");
                assertEquals(3, list.getModel().getSize());
                // The first name, NormalText, is selected at the start.
                assertEquals(Tokenizer.NormalText, list.getSelectedValue());
                JLabel row = (JLabel) list.getCellRenderer().getListCellRendererComponent(list, HTMLTokenizer.TagName, 2, false, false);
                assertEquals("Tag names", row.getText());

                list.setSelectedIndex(2);
                Container root = frame.getContentPane();
                checkBox(root, "Bold").doClick();
                checkBox(root, "Italic").doClick();
                checkBox(root, "Underline").doClick();
                // The first ColorField found is the foreground and the second the background.
                ColorField foreground = (ColorField) find(root, ColorField.class).get(0);
                ColorField background = (ColorField) find(root, ColorField.class).get(1);
                foreground.setValue(Color.RED);
                background.setValue(Color.YELLOW);
                assertTrue(StyleConstants.isBold(tagName) && StyleConstants.isItalic(tagName) && StyleConstants.isUnderline(tagName));
                assertEquals(Color.YELLOW, StyleConstants.getBackground(tagName));
                checkBox(root, "Italic").doClick();
                // A second click on Italic removes the attribute from the style rather than
                // setting it to false.
                assertFalse(tagName.isDefined(StyleConstants.Italic));

                // In "<b>bold</b>", offsets 1 to 2 span the tag name "b", and 3 to 7 span "bold".
                Rectangle name = preview.modelToView(1).union(preview.modelToView(2));
                Rectangle text = preview.modelToView(3).union(preview.modelToView(7));
                assertTrue(hasColor(preview, name, Color.RED));
                // The preview foreground is black, so red must appear only where the tag name is
                // drawn.
                assertFalse(hasColor(preview, text, Color.RED));

                // a change made elsewhere to the shown style is loaded into the fields
                StyleConstants.setForeground(tagName, Color.BLUE);
                // Setting the colour on the style directly updates the field as well.
                assertEquals(Color.BLUE, foreground.getValue());
                list.setSelectedIndex(0);
                assertFalse(checkBox(root, "Bold").isSelected());
                // NormalText defines neither bold nor a foreground, so the fields show them as
                // unset, with null for the colour.
                assertEquals(null, foreground.getValue());
            }
        });
    }

    @Test
    public void pressingATokenOfThePreviewSelectsItsStyle() throws Throwable {
        customize(new Body() {
            public void run() throws Exception {
                // Offset 4 is inside "bold", 1 is the tag name "b" and 0 is the "<" marker.
                press(4);
                assertEquals(Tokenizer.NormalText, list.getSelectedValue());
                press(1);
                assertEquals(HTMLTokenizer.TagName, list.getSelectedValue());
                press(0);
                assertEquals(HTMLTokenizer.TagMarker, list.getSelectedValue());
            }
        });
    }
}
