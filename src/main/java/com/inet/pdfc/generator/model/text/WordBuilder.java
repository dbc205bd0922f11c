package com.inet.pdfc.generator.model.text;

import com.inet.pdfc.util.ElementSorter;
import com.inet.pdfc.util.RectangleUtils;
import com.sun.pdfview.PDFPage;

import inet.BaseUtils;
import inet.PDFObjectList;
import inet.elements.DrawableElement;
import inet.elements.IPDFClip;
import inet.elements.PDFShape;
import inet.elements.PDFText;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Splits positioned PDF text fragments into words and joins fragments that continue each other on
 * one line.
 */
public class WordBuilder {

   /**
    * A gap or kerning value above a whitespace width times this factor separates words. Example:
    * whitespace width 5 gives a limit of 3.9.
    */
   private static final double GAP_FACTOR = 0.78;

   private static final double Y_TOLERANCE = 0.000005;

   public static final Comparator<DrawableElement> READING_ORDER = new Comparator<DrawableElement>() {
      @Override
      public int compare( DrawableElement e1, DrawableElement e2 ) {
         double x1 = e1.getX();
         double y1 = e1.getY();
         double x2 = e2.getX();
         double y2 = e2.getY();
         if( Math.abs( y1 - y2 ) <= Y_TOLERANCE ) { //if y-difference is very small sort by x
            return Double.compare( x1, x2 );
         }
         return Double.compare( y1, y2 );
      }

   };

   public static final Comparator<DrawableElement> X_ORDER = new Comparator<DrawableElement>() {
      @Override
      public int compare( DrawableElement e1, DrawableElement e2 ) {
         return Double.compare( e1.getX(), e2.getX() );
      }
   };

   /**
    * <p>
    * Collects all visible texts on one page. This method also sets the clip of each text.
    * </p>
    * 
    * @param page the page
    * @return the visible {@link PDFText} elements
    */
   public static ArrayList<PDFText> collectTexts( PDFPage page ) {
      // Without an attached list the result is empty.
      ArrayList<PDFText> result = new ArrayList<PDFText>();

      PDFObjectList attachedList = page.getAttachedList();
      if( attachedList != null ) {
         for( IPDFClip clip : attachedList.getClips() ) {
            Rectangle2D bounds = clip.getBounds();

            for( DrawableElement elem : clip.getElements() ) {
               if( elem instanceof PDFText ) {
                  PDFText text = (PDFText)elem;
                  // The clip bounds are stored on each text; splitIntoWords later drops characters
                  // outside them.
                  text.setClip( bounds );
                  result.add( text );
               }
            }

         }
      }
      return result;
   }

   /**
    * <p>
    * Builds words out of a list of {@link PDFText} fragments.
    * </p>
    * 
    * @param texts the {@link PDFText} fragments
    * @return a List of words
    */
   public static List<PdfWord> buildWords( List<PDFText> texts ) {
      // First of all sort the text fragment for position (from top-left to right-bottom).
      ElementSorter.sortElements( texts, 0.15, false );

      // Raw type because collectWordRun takes a List of DrawableElement; only PdfWord instances
      // are added to it.
      LinkedList rdwords = new LinkedList<>();
      StyleHolder holder = new StyleHolder();
      for( int i = 0; i < texts.size(); i++ ) {
         // collectWordRun returns the number of fragments it consumed, and the loop increment adds
         // the last one. Example: a return of 3 at i = 4 moves i to 7.
         int lastIndex = collectWordRun( i, texts, rdwords, holder ) - 1;
         i += lastIndex;
      }
      return rdwords;
   }

   /**
    * <p>
    * Transforms an offset based on an {@link AffineTransform}.
    * </p>
    * 
    * @param offset the offset
    * @param transform the transform
    * @return the transformed point
    */
   private static Point2D transformOffset( double offset, AffineTransform transform ) {
      // Maps the text-space point (offset, 0) to page space, which is the baseline position offset
      // units along the text.
      Point2D p1[] = new Point2D[] { new Point2D.Double( offset, 0 ) };
      Point2D p2[] = new Point2D[1];
      transform.transform( p1, 0, p2, 0, 1 );
      return p2[0];
   }

   /**
    * Split one text fragment into single words.
    * 
    * @param text text part to split
    * @param normalizedText reference to normalized full text
    * @param charOffset begin char offset within full text
    * @param style style for the text
    * @return Either <code>null</code> if this {@link PDFText} fragment is not inside the clip region, otherwise a {@link List} of
    *         words.
    */
   public static LinkedList<PdfWord> splitIntoWords( PDFText text, String normalizedText, int charOffset, TextStyle style ) {
      int len = text.getText().length();
      Rectangle2D clip = text.getClip();
      AffineTransform tx = new AffineTransform( text.getTransformMatrix() );

      // True only for an unrotated, unsheared matrix with y flipped; then word rectangles come
      // straight from the translation plus offsets.
      boolean reliableBoundsAndOrdering = tx.getScaleX() == 1d && tx.getShearX() == 0d && tx.getScaleY() == -1d && tx.getShearY() == 0d;

      double[] charWidths = text.getCharacterWidths();
      double[] kerning = text.getKerningArray();

      int charsInString = charWidths.length;
      // A mismatch is only printed; processing goes on with the arrays as given.
      if( kerning != null ) { //we always expect a kerning value size that has one elements more than the number of chars
         if( charWidths.length + 1 != kerning.length ) {
            System.out.println( "Kerning data error!" );
         }
      }
      double xOffset = 0.0;

      if( clip != null && charsInString > 0 ) {

         Point2D startPoint = getStartPoint( text );
         Point2D endPoint = transformOffset( text.getTextWidth(), tx );
         boolean startInClip = clip.contains( startPoint );
         boolean endInClip = clip.contains( endPoint );
         // If an end lies outside, the clip is widened by a quarter of the text height vertically
         // and 1/40 of the scaled whitespace width horizontally. The two are swapped when shearX
         // dominates scaleX. Example: text height 12 widens by 3.
         if( !startInClip || !endInClip ) {
            // check if the sizes don't match due to limited precision of clip rectangle
            // and extend the matrix if necessary
            double yNormal = text.getTextHeight() / 4.0;
            double xNormal = text.getWhitespaceWidthScaled() / (20.0 * 2);
            double xins = xNormal;
            double yins = yNormal;
            if( Math.abs( tx.getShearX() ) > Math.abs( tx.getScaleX() ) ) {
               xins = yNormal;
               yins = xNormal;
            }
            clip = new Rectangle2D.Double( clip.getMinX() - xins, clip.getMinY() - yins, clip.getWidth() + 2 * xins, clip.getHeight() + 2 * yins );
            startInClip = clip.contains( startPoint );
            endInClip = clip.contains( endPoint );
            if( !startInClip && !endInClip ) {
               return null; //both ends are not within the clip bounds
            }
         }
         // Only one end can be outside here, because the case with both ends outside has already
         // returned.
         if( !startInClip ) { //here we know that clip only affects start-relevant elements (see previous if!) 
            int slen = 0;
            // Drops leading characters one at a time until the start point lies in the clip; slen
            // counts them.
            while( slen < charsInString && !clip.contains( startPoint ) ) { //advance until clip contains start point
               xOffset += charWidths[slen];
               startPoint = transformOffset( xOffset, tx );
               slen++;
            }
            len -= slen;
            charOffset += slen;
            // Keeps the len widths after the dropped ones; kerning keeps its last entries, so its
            // extra element survives. Example: with 10 chars and 3 dropped, widths 3..9 and
            // kerning 3..10 remain.
            charWidths = subArray( charWidths, len, slen );
            if( kerning != null ) {
               kerning = subArray( kerning, kerning.length - slen, slen );
            }
         } else if( !endInClip ) { //here we separate before clip 
            int slen = charsInString;
            double endXPosition = text.getTextWidth();
            while( slen > 0 && !clip.contains( endPoint ) ) { //advance from end of string until clip contains end point
               slen--;
               endXPosition -= charWidths[slen];
               endPoint = transformOffset( endXPosition, tx );
            }
            // Kerning keeps slen + 1 entries so it stays one longer than the widths.
            len -= charsInString - slen;
            charWidths = subArray( charWidths, slen, 0 );
            kerning = subArray( kerning, slen + 1, 0 );
         }
      }
      // Every character was clipped away.
      if( len == 0 ) {
         return null; //if length shrinks to zero, we should never continue this part
      }

      return buildWordList( text, style, normalizedText, charOffset, len, charWidths, kerning, xOffset, tx, reliableBoundsAndOrdering );
   }

   /**
    * <p>
    * Extract words from one text fragment.
    * </p>
    * 
    * @param text text part to split
    * @param textstyle style for the text
    * @return Either <code>null</code> if this {@link PDFText} fragment is not inside the clip region, otherwise a {@link List} of
    *         words.
    */
   public static LinkedList<PdfWord> extractWords( PDFText text, TextStyle textstyle ) {
      // A single fragment is split on its own normalized text at offset 0.
      return splitIntoWords( text, normalizeQuotes( text.getText() ), 0, textstyle );
   }

   /**
    * Normalize quotes in pdf strings e.g.
    * <ul>
    * <li>right single quotation marks</li>
    * <li>modifier letter apostrophes</li>
    * </ul>
    * 
    * @param text text to filter
    * @return normalized or original text
    */
   private static String normalizeQuotes( String text ) {
      // Each replacement maps one char to one char, so offsets in the text stay aligned with the
      // char widths.
      if( text == null ) {
         return null;
      }
      // right single quotation mark
      text = text.replace( '\u2019', '\'' );
      // modifier letter apostrophe
      text = text.replace( '\u02bc', '\'' );
      return text;
   }

   /**
    * <p>
    * Helper if we use a subarray (like this e.g., when we remove whitespace at the start)
    * </p>
    * 
    * @param prev the original array
    * @param sub the length of the sub array
    * @param offset index to the start
    * @return the sub array, or <code>null</code> if the original array is <code>null</code>.
    */
   private static double[] subArray( double[] prev, int sub, int offset ) {
      if( prev == null ) {
         return null;
      }
      // Copies sub entries starting at offset; an offset + sub beyond the array length throws.
      double[] result = new double[sub];
      System.arraycopy( prev, offset, result, 0, result.length );
      return result;
   }

   /**
    * <p>
    * Creates a list of {@link PdfWord} from the given text.
    * </p>
    */
   private static LinkedList<PdfWord> buildWordList( PDFText text, TextStyle textstyle, String normalizedText, int charOffset, int len, double[] charWidths, double[] kerning, double xOffset, AffineTransform tx, boolean reliableBoundsAndOrdering ) {
      LinkedList<PdfWord> words = new LinkedList<PdfWord>();
      double height = text.getTextHeight();
      double wordWidth = 0;
      double kerningXOffset = 0;
      StringBuilder currentWord = new StringBuilder();

      BreakIterator wordIt = BreakIterator.getWordInstance();
      wordIt.setText( normalizedText );
      // The break position is made relative to this fragment so it can be compared with i.
      int nextBreak = wordIt.following( charOffset ) - charOffset;

      char prevChar = ' ';
      double kerningLimit = textstyle.getWhitespaceWidth() * GAP_FACTOR; //a kerning value above this limit starts a new word
      for( int i = 0; i < len; i++ ) {
         char c = normalizedText.charAt( i + charOffset );
         if( kerning != null ) {
            kerningXOffset = kerning[i];
         }

         // No-break spaces also separate words, although Character.isWhitespace excludes them.
         boolean isWhitespace = Character.isWhitespace( c ) || c == '\u00A0' || c == '\u2007' || c == '\u202F';
         boolean bigWs = false;
         // A large kerning value before a visible char splits the word, but only while a word is
         // in progress.
         if( !isWhitespace && kerningXOffset > kerningLimit && currentWord.length() > 0 ) {
            bigWs = true;
         }

         // Repeated punctuation such as ".." stays in one word, because the boundary between equal
         // chars is skipped.
         if( i == nextBreak && prevChar == c && !Character.isLetterOrDigit( c ) ) {
            nextBreak = wordIt.next() - charOffset; // split a double space e.g. on punctation marks
         }
         if( !isWhitespace && !bigWs && i != nextBreak ) { //continue the current word
            if( i < charWidths.length ) {
               wordWidth += charWidths[i];
            }
            // The first char's kerning moves the word start right and shortens the width, so the
            // rectangle begins at the glyph.
            if( currentWord.length() == 0 ) {
               xOffset += kerningXOffset;
               wordWidth -= kerningXOffset;
            }

            currentWord.append( c );
         } else { //new word found
            if( i == nextBreak ) { //advance BreakIterator position if needed before creating word
               nextBreak = wordIt.next() - charOffset;
            }
            if( currentWord.length() != 0 ) { //only sensible words  
               Point2D.Double anchor; //top left corner
               Rectangle2D.Double identityRect; //bounds of the word
               if( reliableBoundsAndOrdering ) {//unrotated and unscaled transform
                  // The negative height makes the rectangle reach upward from the baseline at
                  // translateY.
                  identityRect = new Rectangle2D.Double( tx.getTranslateX() + xOffset, tx.getTranslateY(), wordWidth, -height );
                  anchor = new Point2D.Double( identityRect.getX(), identityRect.getY() );
               } else {
                  if( wordWidth < 0 ) {
                     wordWidth = 0;
                  }
                  identityRect = (Rectangle2D.Double)BaseUtils.createTransformedBounds( tx, new Rectangle2D.Double( xOffset, 0, wordWidth, height ) );
                  anchor = new Point2D.Double( xOffset, 0 );
                  tx.transform( anchor, anchor );
                  // If the transformed bounds lie more than 0.5 away from the baseline y, the
                  // rectangle is flipped to its other edge with negative height.
                  if( Math.abs( tx.getTranslateY() - identityRect.getY() ) > 0.5 ) { //some tolerance
                     identityRect = new Rectangle2D.Double( identityRect.getX(), identityRect.getY() + identityRect.getHeight(), identityRect.getWidth(), -identityRect.getHeight() );
                  }
               }
               // i is the index just past the word's last char; createWord uses it to find the
               // word's widths.
               PdfWord word = createWord( text, i, charWidths, kerning, tx, reliableBoundsAndOrdering, currentWord, identityRect, anchor, textstyle );
               // Advances past the word; the separator's width is added below.
               xOffset += wordWidth;
               currentWord.setLength( 0 );
               words.add( word );
            }

            if( !isWhitespace ) { //start a new word with this character
               xOffset += kerningXOffset;
               wordWidth = charWidths[i] - kerningXOffset;
               currentWord.append( c );
            } else { //skip the whitespace
               xOffset += charWidths[i];
               wordWidth = 0.0;
            }
         }
         prevChar = c;
      }
      if( currentWord.length() > 0 ) {//a remnant?
         Rectangle2D.Double identityRect;
         Point2D.Double anchor;
         if( reliableBoundsAndOrdering ) {
            identityRect = new Rectangle2D.Double( tx.getTranslateX() + xOffset, tx.getTranslateY(), wordWidth, -height );
            anchor = new Point2D.Double( identityRect.getX(), identityRect.getY() );
         } else {
            identityRect = (Rectangle2D.Double)BaseUtils.createTransformedBounds( tx, new Rectangle2D.Double( xOffset, 0, wordWidth, height ) );
            anchor = new Point2D.Double( xOffset, 0 );
            tx.transform( anchor, anchor );
            if( Math.abs( tx.getTranslateY() - identityRect.getY() ) > 0.5 ) { //some tolerance
               identityRect = new Rectangle2D.Double( identityRect.getX(), identityRect.getY() + identityRect.getHeight(), identityRect.getWidth(), -identityRect.getHeight() );
            }
         }
         PdfWord word = createWord( text, len, charWidths, kerning, tx, reliableBoundsAndOrdering, currentWord, identityRect, anchor, textstyle );
         words.add( word );
      }

      return words;
   }

   private static PdfWord createWord( PDFText text, int len, double[] charWidths, double[] kerning, AffineTransform tx, boolean reliableBoundsAndOrdering, StringBuilder currentWord, Rectangle2D.Double identityRect, Point2D.Double anchor, TextStyle textstyle ) {
      // Takes the currentWord.length() entries that end before index len. Example: len 8 with a
      // 3-char word takes entries 5, 6 and 7.
      double[] wordWidths = subArray( charWidths, currentWord.length(), len - currentWord.length() );
      double firstElementkerning = kerning == null ? 0.0 : kerning[len - currentWord.length()];
      if( firstElementkerning != 0.0 ) {
         wordWidths[0] -= firstElementkerning; // reduce first char width by kerning
      }
      if( !reliableBoundsAndOrdering ) {
         // simple case: transform char widths into space
         double[] arr = new double[wordWidths.length * 2]; // x and y
         for( int i = 0; i < wordWidths.length; i++ ) {
            arr[i * 2] = wordWidths[i];
         }
         // Widths become x components and are scaled by scaleX + shearX; only the x results are
         // kept, as an approximate page-space width.
         AffineTransform.getScaleInstance( tx.getScaleX() + tx.getShearX(), tx.getScaleY() + tx.getShearY() ).transform( arr, 0, arr, 0, wordWidths.length );
         for( int i = 0; i < wordWidths.length; i++ ) {
            wordWidths[i] = arr[i * 2];
         }
      }
      PdfWord result = new PdfWord( currentWord.toString(), identityRect, text.getPageIndex(), textstyle );
      result.setCharWidths( wordWidths );
      result.setAnchor( anchor );

      return result;
   }

   /**
    * <p>
    * Creates a TextStyle element from a PDFText fragment.
    * </p>
    */
   public static TextStyle createStyle( PDFText text ) {
      // The default gap factor drops to 0.0125 for kerned text with artificial whitespace, no
      // space and mostly zero kerning values (the last value is not counted).
      double gapfactor = 0.05;
      double[] kerning = text.getKerningArray();

      if( kerning != null && text.hasArtificialWhiteSpace() ) {
         // if there are more than 50% of 0 values, reduce the gap
         int countZero = 0;
         if( text.getText().indexOf( ' ' ) < 0 ) {
            // no space in the text, so check kerning distribution
            for( int i = 0; i < kerning.length - 1; i++ ) {
               if( kerning[i] == 0.0 ) {
                  countZero++;
               }
            }
            if( countZero > kerning.length / 2 ) { //if more than 50% are zero adjust to lower value
               gapfactor = 0.0125;
            }
         }
      }
      return new TextStyle( text, gapfactor );
   }

   /**
    * <p>
    * Extracts a combined run of text parts returning a collection of {@link PdfWord}.
    * </p>
    * 
    * @param startIndex current start index
    * @param drawableElements the fragments to divide
    * @param words already found words
    * @param lsr last used {@link StyleHolder}
    * @return the number of fragments related to next combination
    */
   public static int collectWordRun( int startIndex, List<? extends DrawableElement> drawableElements, List<DrawableElement> words, StyleHolder lsr ) {
      // search the first drawable
      int currentElementPos = startIndex;
      int blanks = 0;
      DrawableElement currentDrawable = drawableElements.get( currentElementPos++ );
      // A first element that is not a PDFText throws ClassCastException.
      StyledText currentText = new StyledText( (PDFText)currentDrawable ); // first element is expected to be a PDFText

      // Leading blank or non-text elements are skipped and counted, so the caller steps over them.
      while( isBlankText( currentText.text ) && currentElementPos < drawableElements.size() ) {
         blanks++;
         currentDrawable = drawableElements.get( currentElementPos++ );
         if( currentDrawable instanceof PDFText ) {
            currentText = new StyledText( (PDFText)currentDrawable );
         }
      }

      List<StyledText> compoundedTexts = null;
      for( ; currentElementPos < drawableElements.size(); currentElementPos++ ) {
         DrawableElement di = drawableElements.get( currentElementPos );
         if( di instanceof PDFText ) { // join texts as long as they continue each other
            StyledText nextText = new StyledText( (PDFText)di );
            if( !isContinuation( currentText, nextText ) ) {
               break;
            }
            // The list is created only once a second fragment joins, so single-fragment runs go
            // through extractWords.
            if( compoundedTexts == null ) { // just found the second element -> now we have to use an array list to hold all
               // joined elements.
               compoundedTexts = new ArrayList<StyledText>();
               compoundedTexts.add( currentText ); // add the first one so far
            }
            compoundedTexts.add( nextText );
            currentText = nextText;
         } else if( di instanceof PDFShape && ((PDFShape)di).getIsClip() ) {
            // clip shapes do not end the run
         } else {
            break;
         }
      }
      if( compoundedTexts == null ) { // only one element, no too big deal
         LinkedList<PdfWord> newWords = extractWords( currentText.text, currentText.style );
         if( newWords != null ) {
            words.addAll( newWords );
         }
         if( lsr != null ) {
            lsr.style = currentText.style;
         }
         // One fragment plus the skipped blanks.
         return 1 + blanks;
      }

      StyleHolder lastStyle = lsr;
      int charOffset = 0;
      int len = 0;
      StringBuilder sb = new StringBuilder();
      for( StyledText text_ : compoundedTexts ) {
         sb.append( text_.text.getText() );
      }
      // All fragment texts are joined so word boundaries across fragments can be found; each
      // fragment reads its part at charOffset.
      String normalizedText = normalizeQuotes( sb.toString() );

      BreakIterator wordIt = BreakIterator.getWordInstance();
      wordIt.setText( normalizedText );
      PdfWord lastWord = null;
      TextStyle style = lastStyle != null ? lastStyle.style : null;
      for( StyledText text_ : compoundedTexts ) {
         if( style == null || !style.equals( text_.style ) ) {
            style = text_.style;
         }
         // charOffset is the summed length of earlier fragments. Example: for "Hel" and "lo" the
         // second starts at 3.
         charOffset += len; //skip the first characters that have already been used
         len = text_.text.getText().length();
         LinkedList<PdfWord> newWords = splitIntoWords( text_.text, normalizedText, charOffset, text_.style );
         // A fragment without words resets lastWord, so no merge reaches across it.
         if( newWords == null || newWords.size() == 0 ) {
            lastWord = null;
            continue;
         }
         if( lastWord != null ) {
            PdfWord firstNew = newWords.getFirst();
            boolean joinHere;
            // charOffset is above 0 here because lastWord comes from an earlier fragment. The
            // words join at equal repeated punctuation or where the joined text has no word
            // boundary.
            if( normalizedText.charAt( charOffset - 1 ) == normalizedText.charAt( charOffset ) && !Character.isLetterOrDigit( normalizedText.charAt( charOffset ) ) ) {
               joinHere = true;
            } else {
               joinHere = !wordIt.isBoundary( charOffset );
            }
            if( joinHere ) {
               // merge the first new word into the last word
               newWords.removeFirst();
               // now we have to adjust the charWidths of both words to compenstate the gap. 
               if( lastWord.getCharWidths().length > 0 && firstNew.getCharWidths().length > 0 ) {

                  // The gap between the two words is split evenly onto the touching chars so the
                  // widths span the union rectangle. Example: a gap of 0.4 adds 0.2 to each.
                  double diff = firstNew.getRectangle().getX() - lastWord.getRectangle().getX() - lastWord.getRectangle().getWidth();
                  if( Math.abs( diff ) > 0.01 ) {
                     int lastIndex = lastWord.getCharWidths().length - 1;
                     lastWord.getCharWidths()[lastIndex] += diff / 2; // modify the last char in previous string
                     firstNew.getCharWidths()[0] += diff / 2; // modify the first char in the new string
                  }
               }
               // Must come before setCharWidths, which checks the combined length against
               // originalText.
               lastWord.setText( lastWord.getLabel().concat( firstNew.getLabel() ), false ); // calculated = false to set the original text info.
               lastWord.setRectangle( RectangleUtils.union( lastWord.getRectangle(), firstNew.getRectangle() ) );
               // last thing: copy patching charWidths into last word.
               double[] newCharWidths = new double[lastWord.getCharWidths().length + firstNew.getCharWidths().length];
               System.arraycopy( lastWord.getCharWidths(), 0, newCharWidths, 0, lastWord.getCharWidths().length );
               System.arraycopy( firstNew.getCharWidths(), 0, newCharWidths, lastWord.getCharWidths().length, firstNew.getCharWidths().length );
               lastWord.setCharWidths( newCharWidths );
            }
         }

         if( newWords.size() > 0 ) {
            lastWord = newWords.getLast();
         }
         words.addAll( newWords );
      }
      if( lastStyle != null ) {
         lastStyle.style = style;
      }
      // Clip shapes passed over inside the run are not part of this count.
      return compoundedTexts.size() + blanks; //return number of elements found (looped!)
   }

   private static boolean isBlankText( DrawableElement de ) {
      // Non-text elements count as blank.
      if( !(de instanceof PDFText) ) {
         return true;
      }
      String text = ((PDFText)de).getText();
      if( text == null || text.isEmpty() ) {
         return true;
      }
      for( int i = 0; i < text.length(); i++ ) {
         if( !Character.isWhitespace( text.charAt( i ) ) ) {
            return false;
         }
      }
      return true;
   }

   /**
    * <p>
    * Determines if you can join two texts without a word break.
    * </p>
    * 
    * @param t1 first text
    * @param t2 second text
    * @return <code>true</code> if joinable
    */
   public static boolean isContinuation( StyledText t1, StyledText t2 ) {
      //two text elements do not belong to each other if:
      // * their rotation is different
      if( t1.text.getRotation() != t2.text.getRotation() ) {
         // Texts with different rotation are never joined.
         return false;
      }
      // * their gap exceeds space if they are on the same base line
      Point2D s1 = getEndPoint( t1.text, false );
      Point2D s2 = getStartPoint( t2.text );

      // Truncated to whole twentieths. Example: 2.46 becomes 49, which isAligned reads back as
      // 2.45.
      int whitespaceWidth = (int)(Math.min( t1.style.getWhitespaceWidthScaled(), t2.style.getWhitespaceWidthScaled() ) * 20); //whitespace width in twentieths
      if( isAligned( whitespaceWidth, s1, s2 ) ) { //check normal alignment
         return true;
      }

      //else perhaps a special case: t2 may start before the end of t1, but behind the start of the last char of t1
      Point2D s1Real = getEndPoint( t1.text, true ); //end point without the last char
      if( Math.abs( s1.getY() - s2.getY() ) >= 1.0 ) {
         return false;
      }
      return s2.getX() > s1Real.getX() && s2.getX() < s1.getX();
   }

   /**
    * <p>
    * Tests two points if are aligned.
    * </p>
    * 
    * @param aWordGap word gap in twentieths
    * @param startPoint1 the first point
    * @param startPoint2 the second point
    */
   public static boolean isAligned( int aWordGap, Point2D startPoint1, Point2D startPoint2 ) {
      //two points are aligned if their vertical distance is below 1 and their horizontal distance does not exceed the gap
      if( Math.abs( startPoint1.getY() - startPoint2.getY() ) >= 1. ) {
         // Points at least one unit apart vertically are never aligned.
         return false;
      }
      double xd = startPoint2.getX() - startPoint1.getX();
      // Example: 49 twentieths give 2.45 * 0.78 = 1.911; a horizontal distance within plus or
      // minus that is aligned.
      double gap = (aWordGap / 20.0) * GAP_FACTOR;

      if( xd >= 0 ) {
         if( xd <= gap ) {
            return true;
         }
         return false;
      } else if( xd < -gap ) {
         return false;
      }
      return true;
   }

   /**
    * <p>
    * Determines whether two rectangles are overlapping, not necessary both rectangles are at the same x position.
    * </p>
    * 
    * @param r1 first rectangle
    * @param r2 second rectangle
    * @return <code>true</code> if the rectangles are overlapping
    */
   public static boolean overlapsVertically( Rectangle2D r1, Rectangle2D r2 ) {
      // Compares only the vertical ranges; x positions are ignored.
      return rangesOverlap( r1.getY(), r1.getHeight(), r2.getY(), r2.getHeight() );
   }

   /**
    * <p>
    * Tests tow ranges if they are overlapping.
    * </p>
    * 
    * @param pos1 position/orign of first range
    * @param len1 length of first range
    * @param pos2 position/orign of second range
    * @param len2 length of second range
    * @return <code>true</code> if the ranges are overlapping
    */
   public static boolean rangesOverlap( double pos1, double len1, double pos2, double len2 ) {
      // For positive lengths, true when the midpoint of the shorter range lies in the longer one.
      // Example: ranges [0,10] and [4,6] overlap because 5 lies in [0,10].
      double lower, upper;
      if( len1 < len2 ) {
         lower = -len1 / 2;
         upper = lower + len2;
      } else {
         upper = len2 / 2;
         lower = upper - len1;
      }
      double p1p2 = (pos1 - pos2);
      if( p1p2 < lower || p1p2 > upper ) {
         return false;
      }
      return true;
   }

   /**
    * <p>
    * Calculates the left startpoint of the given {@link PDFText} parameter.
    * </p>
    * 
    * @param text the text fragment
    * @return the start point as Point2D
    */
   private static Point2D getStartPoint( PDFText text ) {
      // The left end of the bounds at the y returned by getMaxYOrY.
      Rectangle2D bounds = text.getBounds();
      return new Point2D.Double( bounds.getX(), RectangleUtils.getMaxYOrY( bounds ) );
   }

   /**
    * <p>
    * Calculates the right endpoint of the given {@link PDFText} parameter.
    * </p>
    * 
    * @param text the text fragment
    * @param trimWhitespace if the last char should be removed
    * @return the end point as Point2D
    */
   private static Point2D getEndPoint( PDFText text, boolean trimWhitespace ) {
      // trimWhitespace removes the last char's width. Rotated text maps the end through the text
      // matrix instead of using the right edge.
      Rectangle2D bounds = text.getBounds();
      double angle = text.getRotation();
      double whitespaceWidth = 0.0;
      if( trimWhitespace ) {
         double[] charWidth = text.getCharacterWidths();
         if( charWidth.length > 0 ) {
            bounds = new Rectangle2D.Double( bounds.getX(), bounds.getY(), bounds.getWidth() - charWidth[charWidth.length - 1], bounds.getHeight() );
         }
      }
      if( angle != 0.0 ) { //transform the bounds to a parallel tx
         AffineTransform tx = new AffineTransform( text.getTransformMatrix() );
         Point2D.Double endPoint = new Point2D.Double( bounds.getWidth() - whitespaceWidth, bounds.getHeight() > 0 ? bounds.getHeight() : 0 );
         return tx.transform( endPoint, endPoint );
      }
      return new Point2D.Double( bounds.getMaxX() - whitespaceWidth, RectangleUtils.getMaxYOrY( bounds ) );
   }

   /**
    * Carries the last style from one collectWordRun call to the next.
    */
   public static class StyleHolder {
      private TextStyle style; // the last style encountered
   }

   /**
    * <p>
    * Container for a {@link PDFText} and the corresponding {@link TextStyle}.
    * </p>
    */
   private static class StyledText {

      private PDFText text;

      private TextStyle style;

      /**
       * The style is computed once per fragment, when it is wrapped.
       */
      public StyledText( PDFText text ) {
         this.text = text;
         this.style = createStyle( text );
      }

      @Override
      public String toString() {
         return text.toString();
      }
   }
}
