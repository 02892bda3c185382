/*
 * Declares one operation that converts the chars of an array range.
 */
package torn.editor.syntax;

public interface TextConversion {
    public void convertText(char[] text, int offset, int length);
}
