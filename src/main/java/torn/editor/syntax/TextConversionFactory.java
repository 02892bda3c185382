/*
 * Provides two shared text conversions, one to upper case and one to lower case. Each is created
 * by reflection from its class name on first request and then kept in a static array. The index
 * each public accessor passes picks both the class name and the cache slot. Each conversion
 * rewrites a range of chars in place.
 */
package torn.editor.syntax;

public class TextConversionFactory {

    private static final String[] classNames =
    {
        "torn.editor.syntax.TextConversionFactory$UpperCaseConversion",
        "torn.editor.syntax.TextConversionFactory$LowerCaseConversion"
    };

    private static final TextConversion[] instances = new TextConversion[classNames.length];

    private static TextConversion getLazyInstance(int n)
    {
        TextConversion in = instances[n];
        if (in == null) {
            try {
                in = (TextConversion)Class.forName(classNames[n]).newInstance();
            } catch (Exception e) {
                // A failed reflective creation becomes an InternalError naming the class, so
                // callers never get null back.
                throw new InternalError("Could not instantiate " + classNames[n]);
            }
            instances[n] = in;
        }
        return in;
    }

    public static TextConversion upperCaseConversion()
    {
        return getLazyInstance(0);
    }

    public static TextConversion lowerCaseConversion()
    {
        return getLazyInstance(1);
    }

    static final class UpperCaseConversion implements TextConversion {
        public void convertText(char[] text, int offset, int count)
        {
            int max = offset + count;
            // Converts text[offset] through text[offset+count-1] in the caller's own array; a
            // count of 0 changes nothing.
            for (int n = offset; n < max; ++n)
                text[n] = Character.toUpperCase(text[n]);
        }
    }

    static final class LowerCaseConversion implements TextConversion {
        public void convertText(char[] text, int offset, int count)
        {
            int max = offset + count;
            for (int n = offset; n < max; ++n)
                text[n] = Character.toLowerCase(text[n]);
        }
    }
}
