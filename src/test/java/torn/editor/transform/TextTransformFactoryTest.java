/*
 * Checks the case transforms of TextTransformFactory on a range of an HTML-tokenized
 * SyntaxDocument. Each transform must return a fragment with the same start and length it was
 * given, and must change only the text inside that range.
 */
package torn.editor.transform;

import static org.junit.Assert.assertEquals;

import javax.swing.text.Document;
import javax.swing.text.StyleContext;

import org.junit.Test;

import torn.editor.common.Fragment;
import torn.editor.syntax.HTMLTokenizer;
import torn.editor.syntax.SyntaxDocument;

public class TextTransformFactoryTest {

    /** The document's text after the transform of [start, start + length) of text. */
    static String transform(TextTransform transform, String text, int start, int length) throws Exception {
        Document document = new SyntaxDocument(new StyleContext(), new HTMLTokenizer());
        document.insertString(0, text, null);
        // The assertion below requires the returned fragment to have the same start and length as
        // the one passed in, so a transform may not resize the range.
        Fragment result = transform.transformText(document, new Fragment(start, length));
        assertEquals(new Fragment(start, length), result);
        return document.getText(0, document.getLength());
    }

    @Test
    public void changesTheCaseOfAFragment() throws Exception {
        String text = "<p> heLLo wORLD 42</p>";
        // Offsets 4 to 17 cover "heLLo wORLD 42": the tags stay as they are and the digits are
        // unaffected by every transform.
        assertEquals("<p> HELLO WORLD 42</p>", transform(TextTransformFactory.upperCaseTransform(), text, 4, 14));
        assertEquals("<p> hello world 42</p>", transform(TextTransformFactory.lowerCaseTransform(), text, 4, 14));
        assertEquals("<p> HEllO World 42</p>", transform(TextTransformFactory.invertCaseTransform(), text, 4, 14));
        assertEquals("<p> Hello World 42</p>", transform(TextTransformFactory.capitalizeTransform(), text, 4, 14));
    }

    @Test
    public void capitalizesOnlyWordsOfLetters() throws Exception {
        TextTransform capitalize = TextTransformFactory.capitalizeTransform();
        // Only the first 16 characters are transformed, so "oNE" stays. Inside them only "heLLO"
        // changes: "aBC1" holds a digit and "x-rAY" a hyphen, and such words are left as they are.
        assertEquals("Hello aBC1 x-rAY oNE", transform(capitalize, "heLLO aBC1 x-rAY oNE", 0, 16));
        // a word cut at the fragment's start continues in lower case unless whitespace precedes it
        assertEquals("heLlo World", transform(capitalize, "heLLO wORLD", 3, 8));
        assertEquals("hello World", transform(capitalize, "hello wORLD", 6, 5));
        // The start of the document counts as a word start.
        assertEquals("Hello", transform(capitalize, "hELLO", 0, 5));
    }
}
