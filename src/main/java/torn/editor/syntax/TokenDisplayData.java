/*
 * Holds the values a line view needs to measure and paint one token: a font, a display-properties
 * record and a cached pixel width. Each value is resolved lazily from the token's attribute set,
 * falling back to the paragraph's attributes through ParagraphDisplayData. It is kept until
 * changeTokenAttributes or invalidateSizeData clears it. Display-properties records are shared
 * between tokens through a static cache keyed by their own values, so tokens with equal colors,
 * decorations and conversion point at one object. The initializedText width methods measure a
 * Segment the caller has already filled and converted, while the uninitializedText forms fetch and
 * convert the token text themselves.
 */
package torn.editor.syntax;

import java.awt.Color;
import java.awt.Font;
import java.util.HashMap;

import javax.swing.text.AttributeSet;
import javax.swing.text.Segment;
import javax.swing.text.StyleConstants;
import javax.swing.text.Utilities;

// Used by class TokenizedParagraphLineView

final class TokenDisplayData {

    /**
     * Marker stored in cached_width while no width has been measured; each invalidation resets the
     * field to it.
     */
    private static final int UNKNOWN = -1;

    /**
     * Attributes set on the token itself, checked before the paragraph's attributes in
     * getAttribute; only changeTokenAttributes replaces them.
     */
    private AttributeSet tokenAttributes;

    /**
     * Font built on the first getFont call; null means it is not resolved yet.
     */
    private Font font;

    /**
     * Colors, decorations and conversion taken from the static cache on first use; null means not
     * resolved yet. The object may be shared with other tokens and is a map key, so it must not be
     * modified through this field.
     */
    private DisplayProperties displayProperties;

    // Pre_computed values.  Will become meaningles
    // when line length changes (character insertions/deletions to the
    // paragraph this line is in) or when token attributes change.
    private int cached_width;

    /**
     * Starts with no width, font or display properties; each is computed on demand against the
     * paragraph passed to the getters.
     */
    public TokenDisplayData(AttributeSet tokenAttributes)
    {
        this.tokenAttributes = tokenAttributes;
        this.cached_width = UNKNOWN;
    }

    // Invalidates size-related data
    public void invalidateSizeData()
    {
        this.cached_width = UNKNOWN;
    }

    /**
     * Clears all three caches, since font, colors and width all derive from the attributes. The
     * shared DisplayProperties object is only dropped, never modified, so other tokens keep
     * theirs.
     */
    public void changeTokenAttributes(AttributeSet tokenAttributes)
    {
        this.tokenAttributes = tokenAttributes;
        // Everything is invalid now
        this.cached_width = UNKNOWN;
        this.font = null;
        this.displayProperties = null;
    }

    /**
     * The token's value wins, and the paragraph is asked only when the token has none (null).
     * Either result may be null, which callers treat as a request for their default.
     */
    private Object getAttribute(ParagraphDisplayData paragraphDisplayData,
                                Object attrName)
    {
        // Token attribute overrides paragraph attributes
        Object value = this.tokenAttributes.getAttribute(attrName);
        return (value != null ? value :
                   paragraphDisplayData.getParagraphAttribute(attrName));
    }

    public Font getFont(final ParagraphDisplayData paragraphDisplayData)
    {
        if (this.font == null) {
            // Locate font family from attributes
            String fontFamily = (String)getAttribute(paragraphDisplayData,
                                                     StyleConstants.FontFamily);
            // Monospaced is a logical family name that the Java platform maps to an installed
            // font.
            if (fontFamily == null)
                fontFamily = "Monospaced";

            // Locate font styles from attributes
            int fontStyle = Font.PLAIN;

            // Bold and Italic are separate flags OR-ed into the style, so both set gives Font.BOLD
            // | Font.ITALIC; a missing attribute counts as false.
            Object ob = getAttribute(paragraphDisplayData, StyleConstants.Bold);
            if (ob != null && ((Boolean)ob).booleanValue())
                fontStyle |= Font.BOLD;

            ob = getAttribute(paragraphDisplayData, StyleConstants.Italic);
            if (ob != null && ((Boolean)ob).booleanValue())
                fontStyle |= Font.ITALIC;

            // Locate font size from attributes
            ob = getAttribute(paragraphDisplayData, StyleConstants.FontSize);
            // With no FontSize on the token or the paragraph, the size is 12 points.
            final int fontSize = ((ob != null) ? ((Integer)ob).intValue() : 12);

            // The paragraph's style context builds the font, and the result is reused until
            // changeTokenAttributes clears it.
            this.font = paragraphDisplayData.styleContext.getFont(fontFamily,
                                                                  fontStyle,
                                                                  fontSize);
        }

        return this.font;
    }

    /**
     * Returns the width of the whole token, measuring the filled and converted Segment s only when
     * no width is cached. Once cached, the stored value is returned whatever x, offsets or s are
     * passed, until invalidateSizeData or changeTokenAttributes resets it. endOffset is not used.
     */
    public int getWidth_initializedText(ParagraphDisplayData paragraphDisplayData,
                                        int x, int startOffset, int endOffset,
                                        Segment s)
    {
        // Tab stops are resolved through the paragraph's view, with x as the starting pixel
        // position and startOffset as the model offset of the first character.
        if (this.cached_width == UNKNOWN)
            this.cached_width = Utilities.getTabbedTextWidth(s,
                                                             paragraphDisplayData.styleContext.getFontMetrics(getFont(paragraphDisplayData)),
                                                             x, paragraphDisplayData.view,
                                                             startOffset);
        return this.cached_width;
    }

    /**
     * Fetches and returns the width of this token when displayed with
     * the given style context, painting view, starting fromn position
     * <code>x</code> and rooted at coordinate <code>startOffset</code>.
     * <code>s</code> is a <code>Segment</code> that will be filled
     * with the text of this token by this method.
     */
    public int getWidth_uninitializedText(ParagraphDisplayData paragraphDisplayData,
                                          int x, int startOffset, int endOffset,
                                          Segment s)
    {
        // When a width is already cached, the document is not read and s is left as it was passed
        // in.
        if (this.cached_width == UNKNOWN) {
            // Initialize 's'
            PackageUtils.getText(paragraphDisplayData.element.getDocument(),
                                 startOffset, endOffset,
                                 s);
            // Converting before measuring makes the width match the painted text; for example, an
            // upper-case conversion of "abc" is measured as "ABC".
            applyTextConversion(paragraphDisplayData, s);

            this.cached_width = Utilities.getTabbedTextWidth(s,
                                                             paragraphDisplayData.styleContext.getFontMetrics(getFont(paragraphDisplayData)),
                                                             x, paragraphDisplayData.view,
                                                             startOffset);
        }
        return this.cached_width;
    }

    /**
     * Measures only part of a token, such as a piece cut off by a selection boundary. The result
     * is not cached, because a fragment's width is not the token's width. s must already hold the
     * converted fragment text.
     */
    public int getFragmentWidth_initializedText(ParagraphDisplayData paragraphDisplayData,
                                                int x, int startOffset, int endOffset,
                                                Segment s)
    {
        return Utilities.getTabbedTextWidth(s,
                                            paragraphDisplayData.styleContext.getFontMetrics(getFont(paragraphDisplayData)),
                                            x, paragraphDisplayData.view,
                                            startOffset);
    }

    /**
     * Fragment form of getWidth_uninitializedText: on every call it fetches the document text
     * between the offsets into s, converts it and measures it.
     */
    public int getFragmentWidth_uninitializedText(ParagraphDisplayData paragraphDisplayData,
                                                  int x, int startOffset, int endOffset,
                                                  Segment s)
    {
        // Initialize 's'
        PackageUtils.getText(paragraphDisplayData.element.getDocument(),
                             startOffset, endOffset,
                             s);
        applyTextConversion(paragraphDisplayData, s);

        return Utilities.getTabbedTextWidth(s,
                                            paragraphDisplayData.styleContext.getFontMetrics(getFont(paragraphDisplayData)),
                                            x, paragraphDisplayData.view,
                                            startOffset);
    }

    /**
     * Each of the four style getters resolves the shared DisplayProperties on first use and then
     * reads one field from it.
     */
    public boolean isUnderline(ParagraphDisplayData paragraphDisplayData)
    {
        if (this.displayProperties == null)
            this.displayProperties = resolveDisplayProperties(paragraphDisplayData);
        return this.displayProperties.underline;
    }

    public boolean isStrikeThrough(ParagraphDisplayData paragraphDisplayData)
    {
        if (this.displayProperties == null)
            this.displayProperties = resolveDisplayProperties(paragraphDisplayData);
        return this.displayProperties.strikeThrough;
    }

    public Color getForeground(ParagraphDisplayData paragraphDisplayData)
    {
        if (this.displayProperties == null)
            this.displayProperties = resolveDisplayProperties(paragraphDisplayData);
        return this.displayProperties.foreground;
    }

    public Color getBackground(ParagraphDisplayData paragraphDisplayData)
    {
        if (this.displayProperties == null)
            this.displayProperties = resolveDisplayProperties(paragraphDisplayData);
        return this.displayProperties.background;
    }

    /**
     * Points s at a converted private copy of its text when a TextConversion applies; without one,
     * s is unchanged.
     */
    public void applyTextConversion(ParagraphDisplayData paragraphDisplayData,
                                    Segment s)
    {
        // Uses the conversion from already resolved display properties when present. Otherwise it
        // reads the TextConversion attribute directly, so nothing is resolved just to convert
        // text.
        TextConversion tc =
            ((this.displayProperties != null)
                 ? this.displayProperties.textConversion
                 : (TextConversion)getAttribute(paragraphDisplayData, "TextConversion"));
        if (tc != null) {
            // Copy traget text
            final char[] dataCopy = new char[s.count];
            // Conversion writes in place, so it works on a fresh copy and the array s pointed at
            // before keeps its characters.
            System.arraycopy(s.array, s.offset, dataCopy, 0, dataCopy.length);

            // From here on s refers only to the copy, starting at 0 with the same count.
            s.array = dataCopy;
            s.offset = 0;
            s.count = dataCopy.length;

            // Convert text
            tc.convertText(s.array, s.offset, s.count);
        }
    }

    /**
     * Gathers the five display values and returns the cached record with equal values, creating
     * and caching one only when none exists. Defaults are a black foreground, no background,
     * underline and strike-through off, and no conversion.
     */
    private DisplayProperties resolveDisplayProperties(ParagraphDisplayData paragraphDisplayData)
    {
        Color foreground = (Color)getAttribute(paragraphDisplayData,
                                               StyleConstants.Foreground);
        // Foreground is never null after this, which calculateHashCode relies on when it calls
        // foreground.hashCode() without a check.
        if (foreground == null)
            foreground = Color.black;

        Color background = (Color)getAttribute(paragraphDisplayData,
                                               StyleConstants.Background);

        Object ob1 = getAttribute(paragraphDisplayData, StyleConstants.Underline);
        final boolean underline = ((ob1 != null) ? ((Boolean)ob1).booleanValue()
                                                 : false);

        Object ob2 = getAttribute(paragraphDisplayData, StyleConstants.StrikeThrough);
        final boolean strikeThrough = ((ob2 != null) ? ((Boolean)ob2).booleanValue()
                                                 : false);

        // The conversion is part of the key, so tokens that differ only in conversion get separate
        // records.
        TextConversion textConversion = (TextConversion)getAttribute(paragraphDisplayData,
                                                                    "TextConversion");

        // Check if display properties are already cached.  If so, use
        // that instead of __displayProperties.
        DisplayProperties dp =
            (DisplayProperties)__displayPropertiesCache.get(__displayProperties.set(foreground, background,
                                                                                    underline, strikeThrough,
                                                                                    textConversion));
        // A hit returns the record already shared by other tokens whose five values are the same
        // references.
        if (dp != null)
            return dp;

        // The static probe object is reused by the next lookup, so a copy is stored. Storing the
        // probe itself would let later set calls change a key already in the map.
        dp = __displayProperties.copy();
        // Key and value are the same object, so the map acts as a set from which the stored
        // instance can be fetched back.
        __displayPropertiesCache.put(dp, dp);
        return dp;
    }

    //-------------------------------------
    // Shared stuff
    //-------------------------------------

    /**
     * Objects of this class hold some of the display data of a text segment.
     */
    static final class DisplayProperties {
        public Color foreground;
        public Color background;
        public boolean underline;
        public boolean strikeThrough;
        public TextConversion textConversion;

        /**
         * Hash computed from the fields by the five-argument constructor and by set; it is not
         * recomputed when the public fields are written directly.
         */
        private int hashCode;

        DisplayProperties()
        {}

        DisplayProperties(Color foreground,
                          Color background,
                          boolean underline,
                          boolean strikeThrough,
                          TextConversion textConversion)
        {
            this.foreground = foreground;
            this.background = background;
            this.underline = underline;
            this.strikeThrough = strikeThrough;
            this.textConversion = textConversion;
            this.hashCode = calculateHashCode();
        }

        /**
         * Sets the properties stored in this object and recalculates
         * internal data used to implement the <code>hashCode</code> and
         * <code>equals</code> methods. A reference to this object is returned.
         */
        public DisplayProperties set(Color foreground,
                                     Color background,
                                     boolean underline,
                                     boolean strikeThrough,
                                     TextConversion textConversion)
        {
            this.foreground = foreground;
            this.background = background;
            this.underline = underline;
            this.strikeThrough = strikeThrough;
            this.textConversion = textConversion;
            this.hashCode = calculateHashCode();
            return this;
        }

        /**
         * Returns a hash code for this object.
         */
        private int calculateHashCode()
        {
            // Combines the fields with XOR, and foreground must not be null. Underline flips bits
            // 12 and 4 (4112) and strike-through flips bits 13 and 5 (8224), so the flags touch
            // different bits. For example, both set flip 4112 ^ 8224 = 12336.
            int code = this.foreground.hashCode();
            if (this.background != null)
                code ^= this.background.hashCode();
            if (this.underline)
                code ^= (1 << 12 | 1 << 4);
            if (this.strikeThrough)
                code ^= (1 << 13 | 1 << 5);
            if (this.textConversion != null)
                code ^= this.textConversion.hashCode();

            return code;
        }

        /**
         * Returns a new object having the same properties as
         * this one.
         */
        public DisplayProperties copy()
        {
            // Built with the no-argument constructor, and the hash is copied rather than
            // recomputed since the fields are identical.
            DisplayProperties x = new DisplayProperties();
            x.foreground = this.foreground;
            x.background = this.background;
            x.underline = this.underline;
            x.strikeThrough = this.strikeThrough;
            x.hashCode = this.hashCode;
            x.textConversion = this.textConversion;
            return x;
        }

        public int hashCode()
        {
            return this.hashCode;
        }

        /**
         * Compares colors and conversion by reference, not with Color.equals, so two equal-valued
         * Color objects make different keys. The argument is cast without a type check and must be
         * a DisplayProperties.
         */
        public boolean equals(Object ob)
        {
            DisplayProperties x = (DisplayProperties)ob;
            return (x.underline == this.underline &&
                    x.strikeThrough == this.strikeThrough &&
                    x.foreground == this.foreground &&
                    x.background == this.background &&
                    x.textConversion == this.textConversion);
        }
    }

    /**
     * Reusable lookup key that resolveDisplayProperties fills before each cache query, so no
     * object is allocated when the properties are already cached.
     */
    private static final DisplayProperties
        __displayProperties = new DisplayProperties();

    // Values are used as both keys and values!
    private static final HashMap
        __displayPropertiesCache = new HashMap();
}
