/*
 * Caches per-paragraph display data for a tokenized syntax view: the paragraph's TokenSet (read
 * from its "TokenSet" attribute), one TokenDisplayData per token holding its resolved style, the
 * total width and height, and a few paragraph attributes. getWidth, getHeight and getOffset build
 * the token set and token data lazily, then walk the tokens left to right, summing per-token
 * widths or keeping the largest font height. updateCachedDataAfterUpdate must be called for each
 * document change affecting the paragraph. It clears the size caches, remembers the previous width
 * and height for preferenceMightChange, and reuses, restyles or resizes the token data depending
 * on how the token set changed.
 */
package torn.editor.syntax;

import java.awt.Font;
import java.awt.FontMetrics;

import javax.swing.event.DocumentEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.Segment;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.Utilities;
import javax.swing.text.View;

import torn.editor.common.SegmentCache;

final class ParagraphDisplayData
{
   /**
    * Marker for a width or height that has not been computed since the last invalidation.
    */
   private static final int UNKNOWN = -1;

   final BasicTokenizedParagraphView view;
   final Element element;
   final AttributeSet paragraphAttributes;
   final StyleContext styleContext;

   /**
    * Both start null and are filled on demand; when both are set, entry i of cached_tokenData
    * describes token i of cached_tokenSet.
    */
   private TokenSet cached_tokenSet;
   private TokenDisplayData[] cached_tokenData;

   /**
    * Width and height as they were just before the latest update; they stay UNKNOWN if the value
    * had never been computed, which preferenceMightChange reads as "nothing to compare against".
    */
   private int widthBeforeInvalidate = UNKNOWN;
   private int cached_totalWidth = UNKNOWN;

   private int heightBeforeInvalidate = UNKNOWN;
   private int cached_height = UNKNOWN; 


   /**
    * Cleared only by a real attribute change, so the five cached values below survive text edits
    * and token-set swaps.
    */
   private boolean cachedParagraphAttributeValid;
   private Object cachedParagraphAttribute_TextConversion;
   private Object cachedParagraphAttribute_Bold;
   private Object cachedParagraphAttribute_Italic;
   private Object cachedParagraphAttribute_FontSize;
   private Object cachedParagraphAttribute_FontFamily;


   /**
    * The document must be a SyntaxDocument, otherwise the cast throws ClassCastException; element,
    * attributes and style context are captured once here.
    */
   public ParagraphDisplayData(BasicTokenizedParagraphView view)
   {
      this.view = view;

      element = view.getElement();
      paragraphAttributes = element.getAttributes();
      styleContext = ((SyntaxDocument)element.getDocument()).getStyleContext();
   }



   /**
    * Size caches are always dropped; token data is reconciled only if it was already built, so
    * work is skipped for paragraphs never displayed.
    */
   public void updateCachedDataAfterUpdate(DocumentEvent e)
   {
      widthBeforeInvalidate = cached_totalWidth;
      cached_totalWidth = UNKNOWN;
      
      heightBeforeInvalidate = cached_height;
      cached_height = UNKNOWN;

      // Any CHANGE event except a TokenSetUpdateEvent counts as an attribute edit; token-set
      // updates keep the paragraph attribute cache and may keep token styles.
      boolean realAttributeChange = (e.getType() == DocumentEvent.EventType.CHANGE) && (! (e instanceof SyntaxDocument.TokenSetUpdateEvent));


      if(realAttributeChange)
         cachedParagraphAttributeValid = false;


      if(cached_tokenSet == null)
      {
         // atributes might have changed but no one cares as displayed data were not previously fetched
         return;
      }


      // Only the token set had been fetched, so dropping it makes the next getTokenSet re-read the
      // attribute; there is no per-token data to reconcile.
      if(cached_tokenData == null)
         cached_tokenSet = null;
      else
      {
         final TokenSet oldTokenSet;
         final TokenSet tokenSet;
         final int oldTokenCount;
         final int tokenCount;


         oldTokenSet = cached_tokenSet;
         // Reads the current "TokenSet" attribute, throwing IllegalStateException if the paragraph
         // lacks one.
         tokenSet = resolveTokenSet();
         cached_tokenSet = tokenSet;

         oldTokenCount = oldTokenSet.getTokenCount();
         tokenCount = tokenSet.getTokenCount();


         // Same count and, with no attribute change, a layout PackageUtils.isTokenLayoutIdentical
         // accepts: keep each style and clear only sizes; otherwise restyle every entry. A
         // different count resizes the array, e.g. 5 old tokens and 7 new keeps entries 0-4
         // (restyled) and creates 5-6.
         if(oldTokenCount == tokenCount)
         {
            if(!realAttributeChange && PackageUtils.isTokenLayoutIdentical(oldTokenSet, tokenSet, tokenCount))
               invalidateCachedSizeValues();
            else
               invalidateTokenData(tokenSet);
         }
         else
            invalidateAndExpandCachedTokenData(tokenSet, oldTokenCount, tokenCount);

      }
   }


   /**
    * Keeps each entry's attributes and clears only its measured sizes.
    */
   private void invalidateCachedSizeValues()
   {
      for(int i = 0; i < cached_tokenData.length; i++)
         cached_tokenData[i].invalidateSizeData();
   }


   /**
    * Builds one entry per token; with no tokenizer every token gets the empty attribute set.
    */
   private TokenDisplayData[] createTokenData(TokenSet tokenSet)
   {
      final TokenDisplayData[] tokens = new TokenDisplayData[tokenSet.getTokenCount()];
      final Tokenizer tokenizer = getTokenizer();

      if(tokenizer == null)
      {
         int i;

         for(i = 0; i < tokens.length; i++)
            tokens[i] = new TokenDisplayData(SimpleAttributeSet.EMPTY);
      }
      else
      {
         int i;
         
         for(i = 0; i < tokens.length; i++)
            tokens[i] = new TokenDisplayData(resolveTokenAttributes(tokenizer, tokenSet.getTokenType(i)));
      }
      
      return tokens;
   }


   /**
    * Restyles entries in place; relies on cached_tokenData having exactly tokenSet.getTokenCount()
    * entries, which holds because it is only called when the counts match.
    */
   private void invalidateTokenData(TokenSet tokenSet)
   {
      final Tokenizer tokenizer;

      tokenizer = getTokenizer();

      if(tokenizer == null)
      {
         int i;
         
         for(i = 0; i < cached_tokenData.length; i++)
            cached_tokenData[i].changeTokenAttributes(SimpleAttributeSet.EMPTY);
      }
      else
      {
         int i;
         
         for(i = 0; i < cached_tokenData.length; i++)
            cached_tokenData[i].changeTokenAttributes(resolveTokenAttributes(tokenizer, tokenSet.getTokenType(i)));
      }
   }


   /**
    * Resizes the array to tokenDataCount. With 5 cached and 3 new, commonPartSize is 3: entries
    * 0-2 are reused and restyled, 3-4 are discarded; with 5 and 7, entries 0-4 are reused and 5-6
    * are created.
    */
   private void invalidateAndExpandCachedTokenData(TokenSet tokenSet, int cachedDataCount, int tokenDataCount)
   {
      final Tokenizer tokenizer;

      tokenizer = getTokenizer();

      {
         final TokenDisplayData[] oldData;
         final TokenDisplayData[] newData;
         final int commonPartSize;

         oldData = cached_tokenData;
         newData = new TokenDisplayData[tokenDataCount];

         commonPartSize = Math.min(tokenDataCount, cachedDataCount);

         // arraycopy copies references, so reused entries are the same objects and must each be
         // restyled below before use.
         System.arraycopy(oldData, 0, newData, 0, commonPartSize);

         if(tokenizer == null)
         {
            int i;

            for(i = 0; i < commonPartSize; i++)
               newData[i].changeTokenAttributes(SimpleAttributeSet.EMPTY);

            for(i = commonPartSize; i < tokenDataCount; i++)
               newData[i] = new TokenDisplayData(SimpleAttributeSet.EMPTY);
         }
         else
         {
            int i;

            for(i = 0; i < commonPartSize; i++)
               newData[i].changeTokenAttributes(resolveTokenAttributes(tokenizer, tokenSet.getTokenType(i)));

            for(i = commonPartSize; i < tokenDataCount; i++)
               newData[i] = new TokenDisplayData(resolveTokenAttributes(tokenizer, tokenSet.getTokenType(i)));
         }

         cached_tokenData = newData;
      }
   }


   /**
    * Builds the token data on first use, which also fetches the token set if needed.
    */
   public TokenDisplayData[] getTokenDisplayData()
   {
      if(cached_tokenData == null)
         cached_tokenData = createTokenData(getTokenSet());

      return cached_tokenData;
   }


   public TokenSet getTokenSet()
   {
      if(cached_tokenSet == null)
         cached_tokenSet = resolveTokenSet();

      return cached_tokenSet;
   }


   /**
    * Returns the document offset under xToFind, with the paragraph drawn from fromX. The first
    * token whose right edge reaches xToFind is searched with Utilities.getTabbedTextOffset; e.g.
    * fromX 10, widths 20 and 30, xToFind 35: first edge 30 < 35, so x advances to 30; second edge
    * 60 >= 35, so the search runs inside the second token. If no token reaches xToFind, the
    * paragraph end offset is returned.
    */
   public int getOffset(int fromX, int xToFind)
   {
      final Segment s;

      // The shared Segment is borrowed here and returned in the finally block, even when an
      // exception occurs.
      s = SegmentCache.getSegment();

      try
      {
         int tokenStart;
         int tokenEnd;

         final int offsetOfParagraphStart;

         offsetOfParagraphStart = element.getStartOffset();

         tokenStart = offsetOfParagraphStart;

         {
            final TokenSet tokenSet;
            final TokenDisplayData[] tokenData;

            tokenSet = getTokenSet();
            tokenData = getTokenDisplayData();

            for(int i = 0; i < tokenData.length; i++)
            {
               final TokenDisplayData tdd;
               final int tokenWidth;

               tdd = tokenData[i];

               // Token end offsets are relative to the paragraph start, so the paragraph start is
               // added to get a document offset.
               tokenEnd = offsetOfParagraphStart + tokenSet.getTokenEndOffset(i);
               tokenWidth = tdd.getWidth_uninitializedText(this, fromX, tokenStart, tokenEnd, s);

               if(fromX + tokenWidth >= xToFind)
               {
                  final Font font;
                  FontMetrics fontMetrics;
                  
                  font = tdd.getFont(this);
                  fontMetrics = null;

                  // A token without a font leaves fontMetrics null, and it is passed on as is.
                  if(font != null)
                     fontMetrics = styleContext.getFontMetrics(font);

                  PackageUtils.getText(element.getDocument(), tokenStart, tokenEnd, s);
                  // The token's text conversion is applied to the segment before searching, so the
                  // search works on the converted text.
                  tdd.applyTextConversion(this, s);

                  // getTabbedTextOffset returns a position within the segment, so tokenStart is
                  // added; tokenStart also serves as the start offset for tab expansion.
                  return tokenStart + Utilities.getTabbedTextOffset(s, fontMetrics, fromX, xToFind, view, tokenStart);
               }

               fromX += tokenWidth;
               tokenStart = tokenEnd;
            }
         }

         return element.getEndOffset();
      }
      finally
      {
         SegmentCache.releaseSegment(s);
      }
   }


   /**
    * The whole-paragraph width is measured from view.tabBase, not from a caller's x, and is kept
    * until the next update.
    */
   public int getWidth()
   {
      if(cached_totalWidth == UNKNOWN)
         cached_totalWidth = calculateWidth(view.tabBase, element.getStartOffset(), element.getEndOffset());

      return cached_totalWidth;
   }


   /**
    * Only a request covering exactly the whole paragraph uses the cached width, and it ignores
    * atX; any other range is measured anew.
    */
   public int getWidth(int atX, int startOffset, int endOffset)
   {
      if(startOffset == element.getStartOffset() && endOffset == element.getEndOffset())
         return getWidth();
      else
         return calculateFragmentWidth(atX, startOffset, endOffset);
   }


   private int calculateWidth(int atX, int startOffsetInDocument, int endOffsetInDocument)
   {
      final TokenSet tokenSet;

      tokenSet = getTokenSet();

      // Identity check: if the attribute now holds a different TokenSet than the cached one, the
      // token data no longer match, and 0 is returned instead of measuring.
      if(tokenSet != paragraphAttributes.getAttribute("TokenSet"))
      {
         // tokenset has changed inside the view update method
         return 0;
      }


      {
         int tokenStart;
         int tokenEnd;

         int width;

         final Segment s;

         s = SegmentCache.getSegment();

         try
         {
            width = 0;
            tokenStart = startOffsetInDocument;

            {
               final TokenDisplayData[] tokenData;

               tokenData = getTokenDisplayData();

               for(int i = 0; i < tokenData.length; i++)
               {
                  final TokenDisplayData tdd;

                  tdd = tokenData[i];

                  tokenEnd = startOffsetInDocument + tokenSet.getTokenEndOffset(i);


                  // Each token is measured at its real x (atX plus the width so far), because tab
                  // widths depend on position.
                  width += tdd.getWidth_uninitializedText(this, atX+width, tokenStart, tokenEnd, s);
                  tokenStart = tokenEnd;
               }
            }

            return width;
         }
         finally
         {
            SegmentCache.releaseSegment(s);
         }
      }
   }


   /**
    * Offsets are document offsets. Tokens fully inside the range are measured whole; boundary
    * tokens only on the overlapping part. E.g. paragraph start 100, tokens [0,4), [4,9), [9,12),
    * range 102-110, if getTokenIndexAtPosition maps 2 to token 0 and 10 to token 2: measures
    * 102-104, 104-109 whole, then 109-110.
    */
   private int calculateFragmentWidth(int atX, int startOffset, int endOffset)
   {
      final TokenSet tokenSet;

      tokenSet = getTokenSet();

      if(tokenSet != paragraphAttributes.getAttribute("TokenSet"))
      {
         // tokenset has changed inside the view update method
         return 0;
      }


      {
         int tokenStart;
         int tokenEnd;

         final int offsetOfParagraphStart;
         final int offsetOfParagraphEnd;

         final int firstTokenIndex;
         final int lastTokenIndex;

         int width;
         final Segment s;

         s = SegmentCache.getSegment();

         try
         {
            offsetOfParagraphStart = element.getStartOffset();
            offsetOfParagraphEnd = element.getEndOffset();

            firstTokenIndex = tokenSet.getTokenIndexAtPosition(startOffset - offsetOfParagraphStart);
            lastTokenIndex = tokenSet.getTokenIndexAtPosition(endOffset - offsetOfParagraphStart);


            width = 0;
            // Starts at the first token's real start rather than startOffset, so the containment
            // test below sees the token's true bounds.
            tokenStart = offsetOfParagraphStart + tokenSet.getTokenStartOffset(firstTokenIndex);

            {
               final TokenDisplayData[] tokenData;

               tokenData = getTokenDisplayData();

               for(int i = firstTokenIndex; i <= lastTokenIndex; i++)
               {
                  final TokenDisplayData tdd;

                  tdd = tokenData[i];
                  tokenEnd = offsetOfParagraphStart + tokenSet.getTokenEndOffset(i);

                  if(tokenStart >= startOffset && tokenEnd <= endOffset)
                     width += tdd.getWidth_uninitializedText(this, atX+width, tokenStart, tokenEnd, s);
                  else
                  {
                     width += tdd.getFragmentWidth_uninitializedText(this, atX+width,
                        Math.max(startOffset, tokenStart), Math.min(endOffset, tokenEnd), s);
                  }

                  tokenStart = tokenEnd;
               }
            }

            return width;
         }
         finally
         {
            SegmentCache.releaseSegment(s);
         }
      }
   }


   /**
    * Height is the largest font height among the tokens, 0 for a paragraph without tokens. The
    * metrics lookup is skipped only when a token has the same Font object as the one before it.
    */
   public int getHeight()
   {
      if(cached_height == UNKNOWN)
      {
         int max_height;

         max_height = 0;


         {
            final TokenDisplayData[] tokenData;
            Font lastSetFont;
            TokenDisplayData tdd;
            Font font;

            tokenData = getTokenDisplayData();
            lastSetFont = null;

            for(int i = 0; i < tokenData.length; i++)
            {
               tdd = tokenData[i];

               font = tdd.getFont(this);

               if(font != lastSetFont)
               {
                  lastSetFont = font;

                  int height = styleContext.getFontMetrics(font).getHeight();

                  if(height > max_height)
                     max_height = height;
               }
            }
         }

         cached_height = max_height;
      }

      return cached_height;
   }


   /**
    * Same maximum-font-height rule as getHeight(), limited to the tokens the offset range touches;
    * the result is not cached.
    */
   public int getHeight(int startOffsetInDocument, int endOffsetInDocument)
   {
      final TokenSet tokenSet;

      tokenSet = getTokenSet();


      {
         final int offsetOfParagraphStart;

         final int firstTokenIndex;
         final int lastTokenIndex;

         int max_height;
         
         offsetOfParagraphStart = element.getStartOffset();

         firstTokenIndex = tokenSet.getTokenIndexAtPosition(startOffsetInDocument - offsetOfParagraphStart);
         lastTokenIndex = tokenSet.getTokenIndexAtPosition(endOffsetInDocument - offsetOfParagraphStart);

         
         max_height = 0;


         {
            final TokenDisplayData[] tokenData;
            Font lastSetFont;
            TokenDisplayData tdd;
            Font font;
            
            tokenData = getTokenDisplayData();
            lastSetFont = null;

            for(int i = firstTokenIndex; i <= lastTokenIndex; i++)
            {
               tdd = tokenData[i];
               
               font = tdd.getFont(this);
               
               if(font != lastSetFont)
               {
                  lastSetFont = font;

                  int height;

                  height = styleContext.getFontMetrics(font).getHeight();

                  if(height > max_height)
                     max_height = height;
               }
            }
         }

         return max_height;
      }
   }


   /**
    * May return null; callers then give every token the empty attribute set.
    */
   private Tokenizer getTokenizer()
   {
      return ((SyntaxDocument)element.getDocument()).getTokenizer();
   }


   /**
    * A style name unknown to the style context yields the empty attribute set, so token entries
    * never receive a null style.
    */
   private AttributeSet resolveTokenAttributes(Tokenizer tokenizer, int tokenType)
   {
      final String tokenStyleName;
      Style tokenStyle;

      tokenStyleName = tokenizer.getStyleName(tokenType);
      tokenStyle = styleContext.getStyle(tokenStyleName);
      if(tokenStyle == null)
         return SimpleAttributeSet.EMPTY;

      return tokenStyle;
   }


   /**
    * Five frequently used keys are read in one pass and served from fields until a real attribute
    * change; keys are compared by identity, so "TextConversion" matches the interned string
    * literal. Any other key is read directly from the attribute set.
    */
   public Object getParagraphAttribute(Object key)
   {
      if(!cachedParagraphAttributeValid)
      {
         cachedParagraphAttribute_TextConversion = paragraphAttributes.getAttribute("TextConversion");

         cachedParagraphAttribute_Italic = paragraphAttributes.getAttribute(StyleConstants.Italic);
         cachedParagraphAttribute_Bold = paragraphAttributes.getAttribute(StyleConstants.Bold);

         cachedParagraphAttribute_FontSize = paragraphAttributes.getAttribute(StyleConstants.FontSize);
         cachedParagraphAttribute_FontFamily = paragraphAttributes.getAttribute(StyleConstants.FontFamily);

         cachedParagraphAttributeValid = true;
      }

      if(key == "TextConversion")
         return cachedParagraphAttribute_TextConversion;

      if(key == StyleConstants.Italic)
         return cachedParagraphAttribute_Italic;

      if(key == StyleConstants.Bold)
         return cachedParagraphAttribute_Bold;

      if(key == StyleConstants.FontSize)
         return cachedParagraphAttribute_FontSize;

      if(key == StyleConstants.FontFamily)
         return cachedParagraphAttribute_FontFamily;

      return paragraphAttributes.getAttribute(key);
   }


   /**
    * X axis: reports a possible change whenever a width had been computed before the last update,
    * without recomputing it. Y axis: recomputes the height and compares it with the previous one;
    * false if no height had been computed.
    */
   public boolean preferenceMightChange(int axis)
   {
      if(axis == View.X_AXIS)
         return widthBeforeInvalidate != UNKNOWN;
      else
      {
         if(heightBeforeInvalidate == UNKNOWN)
            return false;
         else
            return getHeight() != heightBeforeInvalidate;
      }
   }


   /**
    * A missing "TokenSet" attribute is an error, not an empty paragraph.
    */
   private TokenSet resolveTokenSet()
   {
      final TokenSet tokenSet;

      tokenSet = (TokenSet)paragraphAttributes.getAttribute("TokenSet");

      if(tokenSet == null)
         throw new IllegalStateException("Paragraph should define 'TokenSet' attribute");

      return tokenSet;
   }
}
