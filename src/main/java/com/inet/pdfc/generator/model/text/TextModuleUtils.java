package com.inet.pdfc.generator.model.text;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementList;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.model.ShapeElement;
import com.inet.pdfc.model.TextElement;
import com.inet.pdfc.ocr.LanguageManager;
import com.inet.pdfc.util.Sample;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfc.util.Pair;
import com.inet.pdfc.util.RattleSort;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.BreakIterator;
import java.text.CharacterIterator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Utility class used for the PDFCompare text modules
 */
@InternalApi
public class TextModuleUtils
{
    /**
     * Marker char tested at the end of a merged run in convertText.
     */
    public static final char SUMMARIZE = '\uEFFF';

    /**
     * Can be set to property to allow the use of NoBreakIterator instead of the default one.
     */
    public static final String PROPERTY_NO_BREAK_ITERATOR = "filter.nobreakiterator";

    /**
     * Setting this to 'true' will set the compare for text for the y coordinate back to more strict compare.
     * This compare can only be used via this property.
     */
    public static final String USE_STRICT_Y_COMPARE_FOR_TEXT_SORT = "useStrictYCompareForTextSort";
    /**
     * Read once when the class loads.
     */
    private static final boolean useStrictYCompare = "true".equalsIgnoreCase( System.getProperty( USE_STRICT_Y_COMPARE_FOR_TEXT_SORT ) );

    /**
     * The width of a char is multiplied with this number and compared with the distance between the chars.
     * If the distance is smaller than the scaled char width, than the char belongs together, otherwise a word split is added.
     */
    public static final double MAXIMUM_CONCAT_RATIO = 0.8;
    /**
     * If two TextElements on the same line overlap (negative distance) by less than this ratio of the
     * concat distance, they are used to form a word.
     * @see MAXIMUM_CONCAT_RATIO
     */
    public static final double MAXIMUM_NEGATIVE_CONCAT_RATIO = 0.765;
    /**
     * Minimum ratio of the font sizes of two TextElements to be joined on the same line.
     */
    public static final double FONT_JOIN_RATIO = 0.9;
    /**
     * allowmissingchar defaults to true and allowzerochar to false. The NUL wrapper is used only
     * when zero chars are allowed and missing chars are not.
     */
    private static final boolean allowMissingChar = Boolean.valueOf( System.getProperty( "allowmissingchar", "true" ) );
    private static final boolean allowZeroChar = Boolean.valueOf( System.getProperty( "allowzerochar", "false" ) );
    private static final boolean zeroCharWithoutMissing = allowZeroChar && !allowMissingChar;

    public static final Comparator<DrawableElement> YX_COMPARATOR = ( drawableElement, drawableElement2 ) -> {
        double x1 = drawableElement.getX();
        double y1 = drawableElement.getY();
        double x2 = drawableElement2.getX();
        double y2 = drawableElement2.getY();
        // y values within 0.000005 count as the same line and are ordered by x.
        if( Math.abs( y1 - y2 ) <= 0.000005 )
        {
            return Double.compare( x1, x2 );
        }
        return Double.compare( y1, y2 );
    };

    /**
     * Converts the visible elements of the page to a List containing only Text elements.
     *
     * @param page the Page to read the TEXTs from.
     * @return list of pdftext
     */
    public static ArrayList<TextElement> getPDFTextList( Page page )
    {
        // A page without an element list gives an empty list.
        ArrayList<TextElement> list = new ArrayList<>();
        final ElementList elementList = page.getElementList();
        if( elementList != null )
        {
            elementList.getListOfVisibleElements( ).stream( )
                    .filter( e -> e instanceof TextElement )
                    .map( e -> (TextElement)e )
                    .forEach( e -> list.add( e ) );
        }
        return list;
    }

    /**
     * Take a TextElement and split it into a series of WORDs. A word is recognized by a space between to characters.
     *
     * @param pdfText the text to parse.
     * @param contents the content to use for splitting the text
     * @param offset the offset of the text into the contents
     * @param style the style for the word elements
     * @param useBreakIterator if true the JDK break iterator is used to split the words, else each whitespace
     *                         character is used to split the words.
     * @return the list contained in the TextElement
     */
    public static LinkedList<WordElement> splitTextElement( @Nonnull TextElement pdfText, @Nonnull String contents, int offset, TextStyle style, boolean useBreakIterator, String language )
    {
        // get text size
        AffineTransform transform = new AffineTransform( pdfText.getTransformMatrix() );
        // the inverted Y transform is the same as a simple (width, -height) rectangle. We don't need to transform the polygon for this case because
        // the PDFTEXT bounding polygon is the same as a rectangle.
        boolean invertedY = transform.getScaleX() == 1 && transform.getShearX() == 0 && transform.getScaleY() == -1 && transform.getShearY() == 0;
        // invertedY holds only for the exact matrix scale (1, -1) with no shear.
        if( pdfText.getClip() == null )
        {
            return splitWords( pdfText, style, contents, offset, transform, invertedY, useBreakIterator, language );
        }

        List<Integer> offsets = new ArrayList<>();
        List<TextElement> elementList = clipText( pdfText, pdfText.getClip(), offsets );
        if( elementList.size() == 0 )
        {
            // When the clip hides every char, the result is null instead of an empty list.
            return null;
        }
        if( elementList.size() == 1 )
        {
            offset += offsets.get( 0 );
            return splitWords( elementList.get( 0 ), style, contents, offset, transform, invertedY, useBreakIterator, language );
        }
        LinkedList<WordElement> list = new LinkedList<>();
        for( int i = 0; i < elementList.size(); i++ )
        {
            TextElement text = elementList.get( i );
            int off = offsets.get( i );
            // Each clipped part starts at its own char offset within this element.
            list.addAll( splitWords( text, style, contents, offset + off, transform, invertedY, useBreakIterator, language ) );
        }
        return list;
    }

    /**
     * Clips the text by the clip.
     *
     * @param pdfText text to clip
     * @param clip    the clip rectangle
     * @param offsets The list will be filled with the offset of all resulting text elements.
     * @return the clipped text elements
     */
    public static List<TextElement> clipText( @Nonnull TextElement pdfText, @Nonnull Shape clip, List<Integer> offsets )
    {
        // Returns the runs of consecutive chars inside the clip and adds each run's start index to
        // offsets. Example: 10 chars with 3..5 outside give subText(0, 3) at 0 and subText(6, 10)
        // at 6.
        List<TextElement> list = new ArrayList<>();
        if( clip == null )
        {
            addOffset( offsets, 0 );
            list.add( pdfText );
            return list;
        }

        // fast sanity check
        Rectangle2D bounds = LocationUtils.resize( LocationUtils.getNormedBounds( pdfText ), -pdfText.getStyle().getWsWidthScaled() / 4 );
        if( clip.contains( bounds ) )
        {
            addOffset( offsets, 0 );
            list.add( pdfText );
            return list;
        }

        if( !clip.intersects( bounds ) )
        {
            return list;
        }

        // exact check
        Area area = new Area( clip );
        int start = -1;
        double[] charWidth = pdfText.getCharacterWidths( );
        double[] charKerning = pdfText.getKerningArray( );
        double pos = 0;
        AffineTransform transform = new AffineTransform( pdfText.getTransformMatrix() );
        boolean invertedY = transform.getScaleX() == 1 && transform.getShearX() == 0 && transform.getScaleY() == -1 && transform.getShearY() == 0;
        double height = pdfText.getTextHeight();
        for( int i = 0; i < charWidth.length; i++ )
        {
            if( charKerning != null )
            {
                pos += charKerning[i];
            }
            double cw = charWidth[i] - ((charKerning != null) ? charKerning[i] : 0);
            Shape c;
            if( invertedY )
            {
                c = new Rectangle2D.Double( transform.getTranslateX() + pos, transform.getTranslateY() - height, cw, height );
            }
            else
            {
                Rectangle2D rect = new Rectangle2D.Double( pos, 0, cw, height );
                c = transform.createTransformedShape( rect );
            }
            pos += cw;
            if( isCharacterInClip( c, clip, area ) )
            {
                if( start < 0 )
                {
                    start = i;
                }
            }
            else
            {
                if( start >= 0 )
                {
                    list.add( pdfText.subText( start, i ) );
                    addOffset( offsets, start );
                }
                start = -1;
            }
        }
        // A run starting at 0 and reaching the end is the whole text, so the original element is
        // kept.
        if( start == 0 )
        {
            addOffset( offsets, 0 );
            list.add( pdfText );
        }
        else if( start > 0 )
        {
            addOffset( offsets, start );
            list.add( pdfText.subText( start, charWidth.length ) );
        }
        return list;
    }

    private static void addOffset( List<Integer> offsets, int off )
    {
        if( offsets != null )
        {
            offsets.add( off );
        }
    }

    private static boolean isCharacterInClip( Shape c, Shape clip, Area area )
    {
        Rectangle2D bounds = c.getBounds2D();
        if( clip.contains( bounds ) )
        {
            return true;
        }
        if( !clip.intersects( bounds ) )
        {
            return false;
        }
        // exact check: more than the half of the char must be inside the clip
        double charSpace  = LocationUtils.getSize( bounds );
        Area cArea = new Area( c );
        cArea.intersect( area );
        double shared = LocationUtils.getSize( cArea.getBounds2D() );
        // A char is inside when the bounds of its intersection with the clip cover more than half
        // of its bounding area. Example: 4 × 10 = 40 area, with 2.5 × 10 = 25 shared, counts as
        // inside.
        return (shared * 2) > charSpace;
    }

    /**
     * Take a TextElement and split it into a series of WORDs. A word is recognized by a space between to characters.
     *
     * @param pdfText the text to parse.
     * @return the list contained in the TextElement
     */
    public static LinkedList<WordElement> splitTextElement( @Nonnull TextElement pdfText, TextStyle style, boolean useBreakIterator, String language )
    {
        return splitTextElement( pdfText, pdfText.getText(), 0, style, useBreakIterator, language );
    }

    /**
     * The replacement is char for char, so all indexes stay the same as in contents.
     */
    private static String normalizeApostrophes( String s )
    {
        if( s == null )
        {
            return null;
        }
        return s.replace( '\u2019', '\'' ).replace( '\u02BC', '\'' );
    }

    /**
     * Copies length entries starting at start. A null array gives null.
     */
    private static double[] copyRange( double[] d, int length, int start )
    {
        if( d == null )
        {
            return null;
        }
        double[] result = new double[length];
        System.arraycopy( d, start, result, 0, result.length );
        return result;
    }

    /**
     * Some documents use large kerning gaps between words instead of a space char.
     * This method search for such gaps and uses it to split the word in pieces.
     *
     * @param pdfText element to split.
     * @return the List with split elements or null if no splitting suggested.
     */
    public static List<TextElement> splitByKerning( TextElement pdfText )
    {
        // Returns null for text containing a space, for no kerning, for fewer than two widths, and
        // when no kerning exceeds the space width.
        if( pdfText.getText().contains( " " ) )
        { // do nothing if there is a space inside
            return null;
        }

        double lastEndX = 0.0D;

        int length = pdfText.getText().length();
        double[] charKerning = pdfText.getKerningArray( );
        double[] charWidth = pdfText.getCharacterWidths( );
        if( charKerning == null || charWidth.length < 2 )
        {
            // no kerning meaningful for a single char
            return null;
        }

        double spaceWidth = pdfText.getStyle().getActualSpaceWidth( );
        if( Double.isNaN( spaceWidth ) )
        {
            spaceWidth = pdfText.getStyle().getWsWidth( );
        }
        List<TextElement> list = null;
        int start = 0;
        for( int i = 1; i < length; i++ )
        {
            // Index 0 is never a split point. Example: "AB" with kerning [0, 300] and a space
            // width of 250 gives "A" and "B". Whitespace-only parts are dropped.
            if( charKerning[i] > spaceWidth )
            { // kerning is so large (> space width) that it seems many
                // spaces was used.
                if( list == null )
                {
                    list = new ArrayList<>( 2 );
                }
                // add non space part
                TextElement textPart = pdfText.subText( start, i );
                if( !textPart.getText( ).trim( ).isEmpty( ) )
                {
                    list.add( textPart );
                }

                start = i;
            }
        }
        if( list != null )
        {
            // add tail
            TextElement textTail = pdfText.subText( start, length );
            if( !textTail.getText( ).trim( ).isEmpty( ) )
            {
                list.add( textTail );
            }
        }
        return list;
    }

    /**
     * Any language containing "chinese", or exactly "japanese", ignoring case.
     */
    private static boolean isCjkLanguage( String language )
    {
        if( language == null )
        {
            return false;
        }
        language = language.toLowerCase();
        if( language.contains( "chinese" ) || language.equalsIgnoreCase( "japanese" ) )
        {
            return true;
        }
        return false;
    }

    public static boolean isSymbolicLanguage( boolean isSelected )
    {
        return isCjkLanguage( LanguageManager.getInstance().getLanguage( isSelected ).getCountry() );
    }

    private static BreakIterator createBreakIterator( String language, boolean containsZeroLength )
    {
        BreakIterator bi;
        if( isCjkLanguage( language ) )
        {
            bi = new IcuBreakIterator();
        }
        else
        {
            bi = BreakIterator.getWordInstance();
        }

        // wrap break iterator for the case that zero chars are allowed but missing chars not
        if( zeroCharWithoutMissing && containsZeroLength )
        {
            bi = NullCharReplacingBreakIterator.wrap( bi );
        }

        if( allowMissingChar )
        {
            bi = new NullCharReplacingBreakIterator( bi )
            {
                @Override
                public void setText( @Nonnull String text )
                {
                    text = text.replace( '\uFFFE', replacementChar );
                    delegate.setText( text );
                }
            };
        }

        return bi;
    }

    /**
     * Splits one element into words in two passes. The first pass collects the indexes where a
     * word must end: whitespace with a positive width, a kerning gap wide enough to stand for a
     * space, punctuation followed by a letter after a gap, and the char after "..". The second
     * pass closes a word wherever the break iterator reports a boundary or a forced index is
     * reached. All indexes used here are relative to this element, and contents.charAt( i + offset
     * ) is its i-th char.
     */
    private static LinkedList<WordElement> splitWords( TextElement pdfText, TextStyle style, String contents, int offset, AffineTransform transform, boolean invertedY, boolean useBreakIterator, String language )
    {
        LinkedList<WordElement> splitWordElementList = new LinkedList<>();

        double textHeight = pdfText.getTextHeight();//for Y Position in case of rotated matrix
        double bottomY = 0;
        double wordWidth = 0;
        int length = pdfText.getText().length();
        double[] charWidth = pdfText.getCharacterWidths( );
        double[] charKerning = pdfText.getKerningArray( );
        StringBuilder word = new StringBuilder();
        double pos = 0;
        double kerning = 0;
        // The NUL check decides whether the break iterator must hide zero chars from its delegate.
        BreakIterator wordBreaker = useBreakIterator ? createBreakIterator( language, contents.indexOf( 0 ) != -1 ) : new NoBreakIterator();
        double[] matrix = new double[6];
        transform.getMatrix( matrix );
        // Drops the x shear only when the scale is uniform and there is no y shear. A slanted run
        // then gets the same word bounds as an upright one.
        if( Math.abs( matrix[0] ) == Math.abs( matrix[3] ) && matrix[1] == 0 && matrix[2] != 0 )
        {
            // remove the x shear for a uniform scale without y shear
            matrix[2] = 0;
            transform = new AffineTransform( matrix );
        }

        char lastchar = ' ', lastlastchar = ' ';
        double wsSpaceWidth = style.getWsWidth( );
        boolean spaceWidthActualNULL = Double.isNaN( style.getActualSpaceWidth( ) );
        LinkedList<Integer> wsIndexes = null;
        boolean lastCharIsSpace = false;
        for( int i = 0; i < length; i++ )
        {
            char c = contents.charAt( i + offset );
            if( charKerning != null )
            {
                kerning = charKerning[i];
            }
            boolean isSpace = Character.isWhitespace( c ) || c == '\u00A0' || c == '\u2007' || c == '\u202F' || c == '\u200B';  // NO-BREAK SPACE, DIGIT SPACE, NARROW NO-BREAK SPACE, ZERO WIDTH SPACE
            boolean isWordEnd = isSpace;
            if( !isSpace )
            {
                // previous char is no space but current char might be a word
                // divider, so we need to check the kerning
                int ct0 = Character.getType( lastchar );
                int ct1 = Character.getType( c );
                // A gap forces a split in two cases. The first is punctuation followed by a letter
                // (categories UPPERCASE_LETTER to OTHER_LETTER) after a kerning of more than about
                // half a space. Example: space width 250, kerning 120 gives 132 > 125, so
                // "end.Next" splits after the dot. The second applies when no measured space width
                // exists: any non-mark char whose kerning exceeds 0.8 of the space width splits.
                if( !lastCharIsSpace
                    && (   (kerning * 1.1 > wsSpaceWidth / 2 && ct0 == Character.OTHER_PUNCTUATION && ct1 >= Character.UPPERCASE_LETTER && ct1 <= Character.OTHER_LETTER )
                           || (ct1 != Character.NON_SPACING_MARK && spaceWidthActualNULL && kerning > wsSpaceWidth * MAXIMUM_CONCAT_RATIO)
                        )
                   )
                {
                    isWordEnd = true;
                }
            }
            lastCharIsSpace = isSpace;

            // two dots should not get split up
            // text "are .. the" should be a word like text "attention!!!"
            boolean containsDots = lastlastchar == '.' && lastchar == '.' && c != '.';
            lastlastchar = lastchar;
            lastchar = c;
            // a space with a width of 0 is no word end, except after dots
            if( isSpace && !( charWidth[i] > 0 ) && !containsDots )
            {
                continue;
            }
            if( !isWordEnd && !containsDots )
            {
                continue;
            }

            if( wsIndexes == null )
            {
                wsIndexes = new LinkedList<>();
            }
            wsIndexes.add( i );
        }

        int nextwsIndex = -1;
        int lastFoundBoundary = offset;
        char previousChar = ' ';
        String caseString = normalizeApostrophes( contents );
        if( wsIndexes != null )
        {
            nextwsIndex = wsIndexes.poll( );
            wordBreaker.setText( caseString.substring( 0, nextwsIndex + offset ) );
        }
        else
        {
            wordBreaker.setText( caseString );
        }
        // lastFoundBoundary converts iterator positions into element indexes. While the iterator
        // holds contents from index 0, it is +offset and the conversion subtracts it. Once the
        // iterator holds only the segment after a forced index, it is minus that index and the
        // conversion adds it. Example: with a forced index of 4, a segment break at 3 maps to
        // element index 7.
        int lastWordEnd = wordBreaker.following( offset )-offset;

        for( int i = 0; i < length; i++ )
        {
            final char c = contents.charAt( i + offset );
            if( charKerning != null )
            {
                kerning = charKerning[i];
            }
            boolean matchedBoundary = i == lastWordEnd;
            boolean matchedSpace = i == nextwsIndex;
            if( matchedBoundary )
            {
                // Advancing happens before the equal-char test below. Even a suppressed boundary
                // therefore moves on to the next one.
                lastWordEnd = wordBreaker.next( ) - lastFoundBoundary;
                // break iterator report breaks between any equal non digit/letter chars
                if( previousChar == c && !Character.isLetterOrDigit( c ) )
                {
                    matchedBoundary = false;
                }
            }
            if( matchedSpace )
            {
                // calculate the next found wsIndex
                lastFoundBoundary = -nextwsIndex;
                nextwsIndex = wsIndexes != null && !wsIndexes.isEmpty() ? wsIndexes.poll( ) : contents.length() - offset;
                // The break iterator is fed only the text between two forced indexes. A boundary
                // it reports can then never run past a split that the first pass decided. DONE
                // (-1) maps to an index that has already been passed, so no further boundary is
                // matched in that segment.
                wordBreaker.setText( caseString.substring( offset - lastFoundBoundary, nextwsIndex + offset ) );
                lastWordEnd = wordBreaker.next( ) - lastFoundBoundary;
            }
            if( matchedBoundary || matchedSpace )
            {
                if( word.length( ) != 0 )
                {
                    final String text = word.toString();

                    Rectangle2D.Double normedBounds;
                    Point2D startPoint;
                    if (invertedY) {
                        normedBounds = new Rectangle2D.Double( transform.getTranslateX() + pos, transform.getTranslateY(), wordWidth, -textHeight );
                        startPoint = new Point2D.Double( normedBounds.getX(), normedBounds.getY() );
                    } else {
                        // Negative kerning can make the running width negative, and a transformed
                        // rectangle must not get a negative width.
                        wordWidth = wordWidth < 0 ? 0 : wordWidth;
                        normedBounds = LocationUtils.createTransformedBounds( transform, new Rectangle2D.Double( pos, bottomY, wordWidth, textHeight ) );
                        startPoint = new Point2D.Double( pos, bottomY );
                        transform.transform( startPoint, startPoint );

                        // The word bounds follow the inverted-Y form, with y on the baseline and a
                        // negative height. When the transformed rectangle's y is more than 0.5
                        // away from the text origin's y, it is flipped to y + height with a
                        // negated height.
                        if (Math.abs(transform.getTranslateY() - normedBounds.getY()) > 0.5) {
                            normedBounds = new Rectangle2D.Double(
                                    normedBounds.getX(), normedBounds.getY() + normedBounds.getHeight(),
                                    normedBounds.getWidth(), -normedBounds.getHeight()
                            );
                        }
                    }

                    pos += wordWidth;
                    if( getTrimLength( text ) > 0 )
                    { // do not create WordElement with just an empty string
                        splitWordElementList.add( createWordElement( pdfText, i, charWidth, charKerning, transform, invertedY, text, normedBounds, startPoint, style ) );
                    }
                }
                word.setLength( 0 );
                // The char at a boundary opens the next word unless it is whitespace. A whitespace
                // char only moves pos on by its own width.
                if( !Character.isWhitespace( c ) && c != '\u00A0' && c != '\u2007' && c != '\u202F' && c != '\u200B' )
                {
                    word.append( c );
                    // A char's width includes its preceding kerning. The first char of a word
                    // therefore moves pos past the kerning gap, and the gap is left out of the
                    // word width.
                    wordWidth = charWidth[i] - kerning;
                    pos += kerning;
                }
                else
                {
                    wordWidth = 0;
                    pos += charWidth[i];
                }
            }
            else
            {
                if( i < charWidth.length )
                {
                    wordWidth += charWidth[i];
                }
                if( word.length( ) == 0 )
                {
                    // set position behind kerning
                    pos += kerning;
                    // first kerning is already counted in
                    // character width !
                    wordWidth -= kerning;
                }
                word.append( c );
            }
            previousChar = c;
        }

        if( word.length() > 0 )
        {
            Rectangle2D.Double normedBounds;
            Point2D startPoint;
            if (invertedY) {
                normedBounds = new Rectangle2D.Double( transform.getTranslateX() + pos, transform.getTranslateY(), wordWidth, -textHeight );
                startPoint = new Point2D.Double( normedBounds.getX(), normedBounds.getY() );
            } else {
                normedBounds = LocationUtils.createTransformedBounds( transform, new Rectangle2D.Double( pos, bottomY, wordWidth, textHeight ) );
                startPoint = new Point2D.Double( pos, bottomY );
                transform.transform( startPoint, startPoint );
                if (Math.abs(transform.getTranslateY() - normedBounds.getY()) > 0.5) {
                    normedBounds = new Rectangle2D.Double(
                            normedBounds.getX(), normedBounds.getY() + normedBounds.getHeight(),
                            normedBounds.getWidth(), -normedBounds.getHeight() );
                }
            }
            String text = word.toString();
            if (getTrimLength(text) > 0) { // do not create WordElement with just an empty string
                // createWordElement takes the end index of the word, here the text length. The
                // word covers [end - text.length(), end).
                WordElement wordElement = createWordElement(pdfText, length, charWidth, charKerning, transform, invertedY, text, normedBounds, startPoint, style);
                splitWordElementList.add(wordElement);
            }
        }

        return splitWordElementList;
    }

    /**
     * The word spans [length - text.length(), length) of the element. Example: "abc" closed at
     * index 7 copies widths 4..6, subtracts kerning[4] from the first width, and gets the
     * descendant id 7.
     */
    private static WordElement createWordElement( TextElement pdfText, int length, double[] charWidth, double[] charKerning, AffineTransform transform, boolean invertedY, String text, Rectangle2D.Double normedBounds, Point2D startPoint, TextStyle style)
    {
        double[] currentCharWidth = copyRange( charWidth, text.length( ), length - text.length( ) );
        double kerning = charKerning == null ? 0 : charKerning[length - text.length( )];
        if( kerning != 0 )
        {
            currentCharWidth[0] -= kerning;
        }
        if( !invertedY )
        {
            // we only need to transform the char widths here, because the text x/y is already transformed.
            double[] matrix = new double[currentCharWidth.length * 2];
            for( int i = 0; i < currentCharWidth.length; i++ )
            {
                matrix[i * 2] = currentCharWidth[i];
            }

            // Only the x entries of the pairs are non-zero, so each width is multiplied by scaleX
            // + shearX. Example: scaleX 12 and no shear turns a width of 0.5 into 6.
            AffineTransform.getScaleInstance( transform.getScaleX() + transform.getShearX(), transform.getScaleY() + transform.getShearY() ).transform( matrix, 0, matrix, 0, currentCharWidth.length );

            for( int i = 0; i < currentCharWidth.length; i++ )
            {
                currentCharWidth[i] = matrix[i * 2];
            }
        }
        WordElement wordElement = new WordElement( text, normedBounds, pdfText.getPageIndex( ), style, pdfText.getElementID( ).getDescendant( length ) );
        wordElement.setCharWidths( currentCharWidth );
        wordElement.setStartPointX( startPoint );
        return wordElement;
    }

    public static TextStyle getStyle( @Nonnull TextElement text )
    {
        // Every call builds a new TextStyle.
        return new TextStyle( text, MAXIMUM_CONCAT_RATIO );
    }

    @InternalApi
    public static class StyleState
    {
        private TextStyle style;
    }

    /**
     * Converts the text starting at peList[pos] into WordElements appended to translatedTexts. It
     * returns how many peList elements were consumed: merged texts, skipped blanks and clips, and
     * an element held back for SUMMARIZE. The element at pos must be a TextElement. styleState
     * receives the style of the last emitted words.
     */
    public static int convertText( int pos, List<? extends DrawableElement> peList, List<DrawableElement> translatedTexts, StyleState styleState, String language, boolean useBreakIterator )
    {
        int skip = 0;
        int consumeElements = 0;
        int curIndex = pos;
        // Every StyledText built here runs normalizeSpacing, which rewrites the TextElement held
        // in peList in place.
        StyledText text0 = new StyledText( (TextElement)peList.get( curIndex++ ) );
        // skip empty text and shapes if possible
        while( isBlankOrShape( text0.element ) && curIndex < peList.size() )
        {
            skip++;
            DrawableElement de = peList.get( curIndex++ );
            if( !( de instanceof TextElement) )
            {
                return skip;
            }
            text0 = new StyledText( (TextElement)de );
        }
        TextElement nonBlank = null;
        List<StyledText> merged = null;
        boolean skipSpace = false;
        loop:
        for( ; curIndex < peList.size(); curIndex++ )
        {
            DrawableElement text1E = peList.get( curIndex );
            if( text1E instanceof TextElement )
            {
                StyledText text1 = new StyledText( (TextElement)text1E );
                // A change of line ends the run. If nothing was merged yet, text0 is split on its
                // own and 1 + skip is returned.
                if( !isSameLine( text0, text1 ) )
                {
                    if( merged == null )
                    {
                        LinkedList<WordElement> wordList = splitTextElement( text0.element, text0.style, useBreakIterator, language );
                        if( wordList != null )
                        {
                            translatedTexts.addAll( wordList );
                        }
                        if( styleState != null )
                        {
                            styleState.style = text0.style;
                        }
                        return 1 + skip;
                    }
                    else
                    {
                        break;
                    }
                }

                // isWordGap returns true when the two texts are close enough to be joined, not
                // when a gap separates them.
                if( isWordGap( text0, text1, false ) )
                {
                    // skipSpace is true only after a blank text was appended to merged, which then
                    // holds at least two entries. If the entry before the blank can join text1
                    // directly, the blank is dropped.
                    if( skipSpace && merged != null && isMergeable( merged.get( merged.size() - 2 ), text1, true ) )
                    {
                        // more than one word gap. Remove the empty text
                        merged.remove( merged.size() - 1 );
                        skip++;
                    }
                    if( merged == null )
                    {
                        merged = new ArrayList<>();
                        merged.add( text0 );
                    }
                }
                else if( skipSpace && merged != null && isMergeable( merged.get( merged.size() - 2 ), text1, false ) )
                {
                    // more than one word gap. Remove the empty text
                    merged.remove( merged.size() - 1 );
                    skip++;
                }
                else
                {
                    // empty texts, soft hyphens and the SUMMARIZE character are skipped
                    int trimLength = getTrimLength( text1.element.getText() );
                    // A blank text, a lone soft hyphen or a lone SUMMARIZE char is never merged.
                    // It only increases the skip count.
                    if( trimLength == 0 || "\u00AD".equals( text1.element.getText() ) || "\uEFFF".equals( text1.element.getText() ) )
                    {
                        skip++;
                        continue;
                    }
                    else
                    {
                        int trimLength2 = getTrimLength( text0.element.getText() );
                        // check if there is a split word:
                        if( trimLength2 == 0 && ( getEndPoint( text0.element ).distance( getEndPoint( text1.element ) ) < ( text0.style.getWsWidthScaled() / 4 ) ) )
                        {
                            // A blank text0 whose left baseline point lies within a quarter space
                            // of text1's start is replaced by text1. Merging stops here when the
                            // entry before it cannot join text1.
                            if( merged == null )
                            {
                                merged = new ArrayList<>();
                            }
                            else if( merged.size() >= 2 && !"\u00AD".equals( text0.element.getText() )
                                    && !isMergeable( merged.get( merged.size() - 2 ), text1, false ) )
                            {
                                // merge only when there is no gap.
                                break loop;
                            }
                            if( merged.size() > 0 )
                            {
                                merged.set( merged.size() - 1, text1 );
                            }
                            else
                            {
                                merged.add( text1 );
                            }
                            skipSpace = false;
                            text0 = text1;
                            skip++;
                            continue;
                        }
                        else
                        {
                            Point2D anchor0 = getAnchorPoint( text0.element, false );
                            Point2D end1 = getEndPoint( text1.element );
                            // When text1 starts left of text0's end on the same baseline (less
                            // than 1 apart) and either text carries surrounding whitespace, both
                            // are trimmed. The pair is then tested with the tighter 0.54
                            // threshold. If that fails, the untrimmed elements are restored.
                            double deltaY = Math.abs( anchor0.getY() - end1.getY() );

                            // overlapping texts with surrounding whitespace: try to trim them
                            if( end1.getX() < anchor0.getX() && deltaY < 1
                                    && (trimLength2 != text0.element.getText().length() || trimLength != text1.element.getText().length()) )
                            {
                                int length0 = text0.element.getText().length();
                                int length1 = text1.element.getText().length();
                                TextElement text0B = text0.element;
                                TextElement text1B = text1.element;
                                text0.element = trimElement( text0.element, false );
                                text1.element = trimElement( text1.element, true );

                                anchor0 = getAnchorPoint( text0.element, false );
                                end1 = getEndPoint( text1.element );
                                boolean doSplit = length0 != text0.element.getText().length() ||
                                        length1 != text1.element.getText().length();

                                // trimmed new segments mergeable?
                                if( doSplit && isMergeable( text0, text1, doSplit ) )
                                {
                                    // more than one word gap. Remove the empty text
                                    if( skipSpace && merged != null && isMergeable( merged.get( merged.size() - 2 ), text1, doSplit ) )
                                    {
                                        merged.remove( merged.size() - 1 );
                                        skip++;
                                    }

                                    if( merged == null )
                                    {
                                        merged = new ArrayList<>();
                                        merged.add( text0 );
                                    }
                                    skipSpace = isBlankText( text1 );
                                    merged.add( text1 );
                                    text0 = text1;
                                    continue;
                                }
                                else
                                {// go back to the original segments
                                    text0.element = text0B;
                                    text1.element = text1B;
                                }
                            }

                            // Handles texts that overlap on one baseline. It counts how many
                            // trailing chars of text0 and leading chars of text1 the overlap
                            // covers. A char counts when the remaining overlap exceeds 54% of its
                            // scaled width.
                            if( end1.getX() < anchor0.getX() && deltaY < 1 )
                            {
                                double startPos = anchor0.getX() - end1.getX();
                                int startIndex = text0.element.getCharacterWidths().length - 1;
                                double[] widths = text0.element.getCharacterWidths();

                                Point2D anchor1 = getAnchorPoint( text1.element, false );
                                // text1 ends left of text0's end, so text0's chars beyond text1
                                // are skipped from the back. A remainder below 46% of a char width
                                // stops cleanly. A remainder between 46% and 54% ends the whole
                                // merge loop.
                                if( anchor1.getX() < anchor0.getX() )
                                {
                                    double endOver = anchor0.getX() - anchor1.getX();
                                    startPos -= endOver;
                                    startIndex = text0.element.getCharacterWidths().length - 1;
                                    for( ; startIndex >= 0 ; startIndex-- )
                                    {
                                        double w0 = widths[ startIndex ];
                                        if( endOver > w0 * 0.54 )
                                        {
                                            endOver -= w0;
                                            continue;
                                        }
                                        if( Math.abs( endOver ) < w0 * ( 1 - 0.54 ) )
                                        {
                                            break;
                                        }
                                        break loop;
                                    }
                                }

                                // count hits in text0
                                double sp = startPos;
                                // Example: overlap 10 and trailing widths 4, 4, 4 at scale 1. 10 >
                                // 2.16 leaves 6, 6 > 2.16 leaves 2, and 2 < 2.16 stops, so count0
                                // = 2.
                                int count0 = 0;
                                double scale = text0.element.getScale();
                                for( int i = startIndex; i >= 0; i-- )
                                {
                                    double w0 = widths[ i ] * scale;
                                    if( sp > w0 * 0.54 )
                                    {
                                        sp -= w0;
                                        count0++;
                                        continue;
                                    }
                                    break;
                                }

                                // count hits in text1
                                sp = startPos;
                                int count1 = 0;
                                double z = text1.element.getScale();
                                double[] widths1 = text1.element.getCharacterWidths();
                                for( int i = 0; i < widths1.length; i++ )
                                {
                                    double w1 = widths1[ i ] * z;
                                    if( sp > w1 * 0.54 )
                                    {
                                        sp -= w1;
                                        count1++;
                                        continue;
                                    }
                                    break;
                                }
                                if( count0 > 0 && count0 == count1 && text0.style.isSimilar( text1.style ) )
                                {
                                    // word fragments are repeated at the start of the 2nd word again, e.g. word1 "Jan", word2 "January"
                                    String firstWord = text0.element.getText().substring( text0.element.getText().length() - count0 - (text0.element.getText().length() - startIndex - 1), text0.element.getText().length() - (text0.element.getText().length() - startIndex - 1) );
                                    String secondWord = text1.element.getText().substring( 0, count0 );
                                    // firstWord is the count0 chars ending at startIndex. A text0
                                    // "Jan" followed by an overlapping "January" gives "Jan" on
                                    // both sides, so the overlap is a repeated fragment rather
                                    // than two words.
                                    boolean reaffirmSplit = firstWord.equals( secondWord );
                                    // This applies only when one char of each text overlaps and
                                    // startIndex is 0. If the second char is a combining mark, NFC
                                    // may compose it with text0's first char into one char, for
                                    // example a base letter plus its combining accent. The
                                    // composed char then replaces text0's first char.
                                    if( !reaffirmSplit && 1 == firstWord.length() && 1 == secondWord.length()
                                            && (text0.element.getText().length() - startIndex - 1) == text0.element.getText().length() - 1 )
                                    {
                                        // special case letter combining:
                                        // prefer combined char over combining mark
                                        char combiningMark = secondWord.charAt( 0 );
                                        if( CombiningMarks.isCombining( combiningMark ) )
                                        {
                                            firstWord += CombiningMarks.getCombining( combiningMark );
                                            firstWord = Normalizer.normalize(firstWord, Normalizer.Form.NFC );
                                            if( 1 == firstWord.length() )
                                            {
                                                text0.element.setText( firstWord + text0.element.getText().substring( 1 ) );
                                                reaffirmSplit = true;
                                            }
                                        }
                                    }
                                    if( reaffirmSplit )
                                    {
                                        // don't split since it is just an overlap
                                        if( count0 == text0.element.getText().length() )
                                        {
                                            // the first text is completely covered
                                            skip++;
                                            // text0 lies wholly under text1, so it is dropped from
                                            // merged and text1 takes its place.
                                            if( merged != null && merged.size() > 0 )
                                            {
                                                merged.remove( merged.size() -1 );
                                            }
                                            if( merged == null )
                                            {
                                                merged = new ArrayList<>();
                                            }
                                            merged.add( text1 );
                                            text0 = text1;
                                            continue;
                                        }
                                        // text1 lies wholly under text0 and adds nothing.
                                        if( count0 == text1.element.getText().length() )
                                        {
                                            // the second text is completely covered
                                            skip++;
                                            continue;
                                        }
                                        if( merged == null )
                                        {
                                            merged = new ArrayList<>();
                                            merged.add( text0 );
                                        }
                                        // remove the repeated fragment from the second text
                                        String newText = text1.element.getText().substring( count0, text1.element.getText().length() );
                                        // text1 loses its repeated chars. The remaining widths and
                                        // kerning start at count0, and the origin moves by the
                                        // width of the removed chars (startPos - sp). The first
                                        // width keeps only the part not covered by the overlap.
                                        double[] newCharWidths = Arrays.copyOfRange( text1.element.getCharacterWidths(), count0, text1.element.getCharacterWidths().length );
                                        double[] newKerning = text1.element .getKerningArray() == null ? null : Arrays.copyOfRange( text1.element .getKerningArray(), count0, text1.element .getKerningArray().length );
                                        AffineTransform newTransform = new AffineTransform( text1.element.getTransformMatrix() );
                                        newTransform.translate( startPos - sp, 0 );
                                        // adjust dx of first char, keep remaining chars as is
                                        newCharWidths[ 0 ] -= sp;

                                        TextElement divedText = createSubText( text1.element, newText, newCharWidths, newKerning, newTransform );

                                        StyledText text2 = new StyledText( divedText );

                                        skipSpace = isBlankText( text2 );
                                        merged.add( text2 );
                                        text0 = text2;
                                        continue;
                                    }
                                }
                            }

                            if( merged == null )
                            {
                                LinkedList<WordElement> wordList = splitTextElement( text0.element, text0.style, useBreakIterator, language );
                                if( wordList != null )
                                {
                                    translatedTexts.addAll( wordList );
                                }
                                if( styleState != null )
                                {
                                    styleState.style = text0.style;
                                }
                                return 1 + skip;
                            }
                            else
                            {
                                break;
                            }
                        }
                    }
                }
                // merged is never null here. Every path that reaches this point either created it
                // or found it non-null.
                skipSpace = isBlankText( text1 );
                merged.add( text1 );
                text0 = text1;
            }
            else if( text1E instanceof ShapeElement && ( (ShapeElement)text1E ).getIsClip() )
            {
                // A clip shape between texts does not break the run. It only increases the skip
                // count.
                skip++;
            }
            else
            {
                if( merged == null )
                {
                    LinkedList<WordElement> wordList = splitTextElement( text0.element, text0.style, useBreakIterator, language );
                    if( wordList != null )
                    {
                        translatedTexts.addAll( wordList );
                    }
                    if( styleState != null )
                    {
                        styleState.style = text0.style;
                    }
                    return 1 + skip;
                }
                else
                {
                    break;
                }
            }
        }
        // nothing merged: split the last text alone
        if( merged == null )
        {
            LinkedList<WordElement> wordList = splitTextElement( text0.element, text0.style, useBreakIterator, language );
            if( wordList != null )
            {
                translatedTexts.addAll( wordList );
            }
            if( styleState != null )
            {
                styleState.style = text0.style;
            }
            return 1 + skip;
        }
        // A blank text after a text ending in "-" is the space after an end-of-line hyphen.
        // Dropping it lets the hyphenated parts join.
        if( skipSpace && merged.size() > 1 && merged.get( merged.size() - 2 ).element.getText().endsWith( "-" ) )
        {
            // skip a blank text after a hyphen at the end of a line
            merged.remove( merged.size() - 1 );
            skip++;
        }
        StringBuilder text = new StringBuilder();
        for( StyledText pdfText : merged )
        {
            text.append( pdfText.element.getText() );
        }
        // check if the last element is the SUMMARIZE character
        if( text.length() > 0 && text.charAt( text.length() -1 ) == SUMMARIZE && curIndex < peList.size() )
        {
            // When the merged string ends with SUMMARIZE and the next element is text, that text
            // replaces the marker in the string used for splitting. The last merged element is
            // taken out and emitted whole further down, counted by consumeElements, so the return
            // value still includes it.
            DrawableElement de = peList.get( curIndex );
            if( de instanceof TextElement)
            {
                nonBlank = text0.element;

                text.replace( text.length() -1, text.length(), "" );
                TextElement nextText = (TextElement)de;
                text.append( nextText.getText() );

                merged.remove( merged.size() - 1 );
            }
        }
        String stringText = text.toString();
        // This iterator is never language-specific. It only tests isBoundary where two merged
        // elements meet.
        BreakIterator bi = useBreakIterator ? BreakIterator.getWordInstance() : new NoBreakIterator();
        bi.setText( normalizeApostrophes( stringText ) );
        WordElement lastWord = null;
        TextStyle wordsTextTyle = styleState != null ? styleState.style : null;
        int count = 0;
        for( int i = 0; i < merged.size(); i++ )
        {
            // A style is replaced only when it differs including colours. Equal neighbours
            // therefore carry the same TextStyle into the words.
            StyledText current = merged.get( i );
            if( wordsTextTyle == null || !wordsTextTyle.equalsWithColors( current.style ) )
            {
                wordsTextTyle = current.style;
            }
            // stringText is the merged texts concatenated in order, so count is the start of the
            // current element in it. Every path must add the element's length, or later offsets
            // shift.
            LinkedList<WordElement> wordList = splitTextElement( current.element, stringText, count, wordsTextTyle, useBreakIterator, language );
            if( wordList == null || wordList.isEmpty() )
            {
                count += current.element.getText().length();
                lastWord = null;
                continue;
            }

            if( lastWord != null )
            {
                WordElement currentWord = wordList.getFirst();
                // lastWord is non-null only after an element contributed chars, so count is at
                // least 1 here.
                char lastlastchar = count >= 2 ? stringText.charAt(count - 2) : ' ';
                char lastchar = stringText.charAt(count - 1);
                char thischar = stringText.charAt(count);

                boolean wordIsSplit = lastchar == thischar && !Character.isLetterOrDigit( thischar );
                boolean containsDots = lastlastchar == '.' && lastchar == '.' && thischar != '.';

                if( wordIsSplit )
                {
                    boolean containsSpace = Character.isWhitespace( thischar );
                    wordIsSplit = wordIsSplit & !containsSpace;
                    // Two equal whitespace chars at the join are treated like the dots case and
                    // block the join.
                    containsDots = containsSpace;
                }
                // join the first word with the last word if there is no whitespace between them
                boolean missingWhitespaceOrDot = false;
                if( !Character.isWhitespace( lastchar ) && !Character.isWhitespace( thischar ) )
                {
                    missingWhitespaceOrDot = true;
                }
                if( missingWhitespaceOrDot && useBreakIterator )
                {
                    // without a missing char marker the break iterator decides
                    if( thischar != '\uFFFE'
                            && lastchar != '\uFFFE' )
                    {
                        // make sure we don't have a word boundary here
                        missingWhitespaceOrDot = !bi.isBoundary( count );
                    }
                }
                // After "..", or when equal whitespace chars meet, the words stay separate.
                if( (missingWhitespaceOrDot || wordIsSplit) && !containsDots )
                {
                    wordList.removeFirst( );
                    lastWord.append( currentWord );
                }
            }

            count += current.element.getText().length();
            if( !wordList.isEmpty() )
            {
                lastWord = wordList.getLast();
            }
            translatedTexts.addAll( wordList );
        }

        if( nonBlank != null )
        {
            WordElement word = new WordElement( nonBlank.getText(), (Rectangle2D.Double)nonBlank.getBounds(), nonBlank.getPageIndex( ), wordsTextTyle, nonBlank.getElementID().getDescendant() );
            word.setCharWidths( nonBlank.getCharacterWidths() );
            translatedTexts.add( word );
            consumeElements++;
        }
        if( styleState != null )
        {
            styleState.style = wordsTextTyle;
        }
        // The held-back SUMMARIZE element is counted via consumeElements after it was removed from
        // merged.
        return merged.size() + consumeElements + skip;
    }

    private static TextElement createSubText( TextElement te, String text, double[] newCharWidths, double[] newKerning, AffineTransform newTransform ) {
        // The font size is divided by the length of the transform's x axis. Example: scaleX 3 and
        // shearY 4 give 5, so a size of 10 becomes 2.
        float fontSize = te.getFontSize( ) / (float)Math.sqrt( newTransform.getScaleX( ) * newTransform.getScaleX( ) + newTransform.getShearY( ) * newTransform.getShearY( ) );
        TextElement text1 = new TextElement( te.getFontInfo(), fontSize, newTransform, text, te.getFillPaint(), te.getStrokePaint(), newCharWidths, newKerning, false, te.getElementID() );
        text1.setPageIndex( te.getPageIndex() );
        return text1;
    }

    /**
     * @param text the text to inspect
     * @return if the given text can be removed as it is not visible in output
     */
    private static boolean isBlankText( StyledText text )
    {
        return "\u00AD".equals( text.element.getText() ) || "\uEFFF".equals( text.element.getText() ) || getTrimLength( text.element.getText() ) == 0;
    }

    /**
     * Changes the TextElement in place: its widths, kerning, text and possibly its transform and
     * bounds. It is run from the StyledText constructor after the style is computed, because it
     * reads the style's space width.
     */
    private static void normalizeSpacing( StyledText text )
    {
        TextElement te = text.element;
        double wsSpaceWidth = text.style.getWsWidth( );
        // A space width of 0 gives no basis for any threshold, so the element is left unchanged.
        if( wsSpaceWidth == 0 )
        {
            // for wsSpaceWidth not yet set
            return;
        }
        double[] charKernings = te.getKerningArray( );
        double[] charWidths = te.getCharacterWidths( );
        String nowBreakText = te.getLabel( );
        int length = charWidths.length;

        // Without kerning, only whitespace with a width of 0 or less is removed. Example: "a b"
        // with widths [5, 0, 5] becomes "ab" with [5, 5].
        if( charKernings == null )
        {
            // Remove all unnecessary space chars. Space chars with width of about 0 pt are not visible but causing diff.
            int removeSpaceAtTheBeginningCnt = 0;
            for( int i = 0; i < length; i++ )
            {
                if( isWhitespace( nowBreakText.charAt( i ) ) && charWidths[i] <= 0 )
                {
                    removeSpaceAtTheBeginningCnt++;
                }
            }
            if( removeSpaceAtTheBeginningCnt > 0 )
            {
                double[] newCharWidths = new double[length - removeSpaceAtTheBeginningCnt];
                StringBuilder newText = new StringBuilder( te.getLabel().length() - removeSpaceAtTheBeginningCnt );
                int currentCharacterWidthIndex = 0;
                for( int i = 0; i < length; i++ )
                {
                    if( !( isWhitespace( nowBreakText.charAt( i ) ) && charWidths[i] <= 0 ) )
                    {
                        newCharWidths[currentCharacterWidthIndex] = charWidths[i];
                        newText.append(te.getLabel().charAt(i));
                        currentCharacterWidthIndex++;
                    }
                }
                te.setCharWidths( newCharWidths );
                te.setText( newText.toString() );
            }
            return;
        }
        else if( charKernings.length != length )
        {
            // Kerning and widths of different lengths leave the element unchanged.
            return; // kerning and char widths do not have the same length
        }
        // The first pass only counts chars to add and remove, so the new arrays can be sized. The
        // second pass must test the same conditions in the same order, or the arrays and the text
        // go out of step. The kerning moved in this pass is already seen by the second one.
        int numberOfSpacesAdded = 0, numberOfSpacesRemoved = 0;
        for( int i = 0; i < length; i++ )
        {
            boolean isWhitespace = isWhitespace( nowBreakText.charAt( i ) );
            double nextKerning = i < ( charKernings.length - 1 ) ? charKernings[i + 1] : 0;
            // Example: space width 250, a 250 wide space and a next kerning of -220. 30 < 37.5
            // (15%), so the space is dropped.
            if( isWhitespace && nextKerning < 0 && charWidths[i] + nextKerning < wsSpaceWidth * 0.15 )
            {
                // space that is nearly removed by the following negative kerning
                numberOfSpacesRemoved++;
                continue;
            }
            // Two equal chars where the second is pulled back by 90% to 110% of the first's width
            // are the same glyph drawn twice. Example: width 500 and next kerning -480 fall inside
            // (450, 550).
            if( i < ( charKernings.length - 1 ) && nextKerning < 0 && ( nowBreakText.charAt( i ) == nowBreakText.charAt( i + 1 ) ) )
            {
                // first -kerning > dx on second char
                double charWidth = charWidths[i];
                if( -nextKerning > charWidth * 0.9 && -nextKerning < charWidth * 1.1 )
                {
                    // Nearly the same char width like the kerning. Assume, we doubled that character.
                    numberOfSpacesRemoved++;
                    continue;
                }
            }
            // Example: space width 250, kerning 240 and width 500. 264 > 250 and 260 > 200, so a
            // space is inserted before the char. At index 0 the text start is moved instead, which
            // counts as one added and one removed.
            if( charKernings[i] * 1.1 > wsSpaceWidth && !isWhitespace && charWidths[i] - charKernings[i] > wsSpaceWidth * MAXIMUM_CONCAT_RATIO )
            {
                // kerning is high enough to assume a missing space
                numberOfSpacesAdded++;
                if( i == 0 )
                {
                    // at the first char the kerning is moved to the text start
                    numberOfSpacesRemoved++;
                }
            }
            else if( isWhitespace && charWidths[i] <= 0 )
            {
                // A zero-width space followed by at least half a space of kerning takes over that
                // kerning, so the gap stays on the space char.
                if( nextKerning >= wsSpaceWidth / 2 && i < charWidths.length - 1 )
                {
                    // move kerning of the next char to the empty space char
                    charWidths[i] += nextKerning;
                    charWidths[i + 1] -= nextKerning;
                    charKernings[ i + 1 ] = 0;
                }
                else
                {
                    numberOfSpacesRemoved++;
                }
            }
        }

        if( numberOfSpacesAdded != 0 || numberOfSpacesRemoved != 0 )
        {
            // The new length is length + added - removed.
            int addedMissingSpace = (numberOfSpacesAdded - numberOfSpacesRemoved);
            double[] newCharKerning = new double[charKernings.length + addedMissingSpace];
            double[] newCharWidths = new double[charWidths.length + addedMissingSpace];
            if( newCharKerning.length == 0 && newCharWidths.length == 0 )
            {
                return;
            }
            StringBuilder newText = new StringBuilder( te.getLabel().length() + addedMissingSpace );
            int currentNewIndex = 0;
            boolean hasOffsets = false;
            for( int i = 0; i < length; i++ )
            {
                char c = nowBreakText.charAt(i);
                boolean isWhitespace = isWhitespace(c);
                double nextKerning = i < charKernings.length - 1 ? charKernings[i + 1] : 0;
                double charWidth = charWidths[i];

                // A dropped space's width is folded into the next new slot, or into the previous
                // slot when no next slot is left.
                if( isWhitespace && nextKerning < 0 && charWidth + nextKerning < wsSpaceWidth * 0.15 ){
                    // Skip this space character without adding it to the new string.
                    if( currentNewIndex < newCharWidths.length )
                    {
                        newCharKerning[currentNewIndex] += charWidth + nextKerning;
                        newCharWidths[currentNewIndex] += charWidth;
                        if( i + 1 < charKernings.length )
                        {
                            charKernings[i + 1] = 0;
                        }
                    }
                    else if( currentNewIndex > 0 )
                    {
                        newCharKerning[currentNewIndex - 1] += charWidth + nextKerning;
                        newCharWidths[currentNewIndex - 1] += charWidth + nextKerning;
                        if( i < charKernings.length + 1 )
                        {
                            charKernings[i + 1] = 0;
                        }
                    }
                }
                else if( i < (charKernings.length - 1) && nextKerning < 0 && (c == nowBreakText.charAt(i + 1)) && (-nextKerning > charWidth * 0.9 && -nextKerning < charWidth * 1.1) )
                {
                    // Two consecutive chars on the same position like a doubled char. Merge it to one char.
                    newCharKerning[currentNewIndex] = charKernings[i];
                    newCharWidths[currentNewIndex] += charWidth;
                    if( i < charKernings.length + 1 )
                    {
                        charKernings[i + 1] = 0;
                    }

                }
                else if( charKernings[i] * 1.1 > wsSpaceWidth && !isWhitespace && charWidths[i] - charKernings[i] > wsSpaceWidth * MAXIMUM_CONCAT_RATIO )
                {
                    // insert a space for the large kerning
                    if( i != 0 )
                    {
                        // The kerning becomes the width of the inserted space. The char keeps only
                        // its own width.
                        newCharWidths[currentNewIndex++] += charKernings[i]; // add word spacing
                        newCharWidths[currentNewIndex] += charWidth - charKernings[i];
                        newText.append( ' ' );
                        newText.append( c );
                        currentNewIndex++;
                    }
                    else
                    {   // move the text start by the kerning
                        hasOffsets = true;
                        offsetTextStart( te, charKernings[i] );
                        newCharWidths[currentNewIndex++] = charWidth - charKernings[i];
                        newText.append( c );
                    }
                }
                else if( charWidth <= 0 && isWhitespace && nextKerning <= wsSpaceWidth / 2 )
                {
                    // remove the empty space char
                    if( currentNewIndex < newCharWidths.length )
                    {
                        newCharKerning[currentNewIndex] += charWidth;
                        newCharWidths[currentNewIndex] += charWidth;
                    }
                    else if( currentNewIndex > 0 )
                    {
                        newCharKerning[currentNewIndex - 1] += charWidth;
                        newCharWidths[currentNewIndex - 1] += charWidth;
                    }
                }
                else
                {
                    newCharKerning[currentNewIndex] += charKernings[i];
                    newCharWidths[currentNewIndex] += charWidth;
                    newText.append( c );
                    currentNewIndex++;
                }
            }

            // adapt first character offset
            if( newCharKerning.length > 0 )
            {
                // Kerning left on the first char is moved into the text origin, so the element
                // starts where its first glyph does.
                double shift = newCharKerning[0];
                if( shift != 0 )
                {
                    hasOffsets = true;
                    newCharWidths[0] -= shift;
                    newCharKerning[0] = 0;
                    offsetTextStart( te, shift );
                }
            }

            te.setCharWidths( newCharWidths );
            te.setKerning( newCharKerning );
            te.setText( newText.toString() );
            if( hasOffsets )
            {
                // Bounds are recalculated only when the origin moved.
                te.calculateBounds( new AffineTransform( te.getTransformMatrix() ), te.getTextWidth(), te.getTextHeight() );
            }
        }
    }

    /**
     * dx is mapped through the linear part of the matrix only, with translation zeroed, and then
     * added to the translation. Example: a uniform scale of 10 moves the start by 5 for dx = 0.5.
     */
    protected static void offsetTextStart( @Nonnull TextElement text, double dx )
    {
        Point2D.Double pt = new Point2D.Double( dx, 0 );
        // only rotate translation part => skip offset part
        double[] matrix = new double[6];
        double[] tm = text.getTransformMatrix();
        System.arraycopy( tm, 0, matrix, 0, 4 );
        AffineTransform at = new AffineTransform( matrix );
        at.transform( pt, pt );

        tm[4] += pt.getX();
        tm[5] += pt.getY();
        text.setTransformMatrix( tm );
    }

    public static boolean isWhitespace( char c )
    {
        // Besides Character.isWhitespace, this counts every char up to 0x20, U+FEFF, and the
        // zero-width and direction-mark chars U+200B–U+200F.
        return c <= 0x0020 || Character.isWhitespace( c ) || c == 0xFEFF || ( c >= 0x200B && c <= 0x200F );
    }

    /**
     * Non-text elements, null or empty text, and text of only whitespace and soft hyphens count as
     * blank. Character.isWhitespace is used here, so a no-break space makes a text non-blank.
     */
    private static boolean isBlankOrShape( DrawableElement text )
    {
        if( !( text instanceof TextElement ) )
        {
            return true;
        }
        String s = ( (TextElement)text ).getText();
        if( s == null || s.isEmpty() )
        {
            return true;
        }
        for( int i = 0; i < s.length(); i++ )
        {
            char c = s.charAt( i );
            if( !Character.isWhitespace( c ) && c != '\u00AD' )
            {
                return false;
            }
        }
        return true;
    }

    private static boolean isMergeable( StyledText a, StyledText b, boolean isMod )
    {
        boolean isOnTheSameLine = isSameLine( a, b );
        boolean isTextWithoutGap = isOnTheSameLine && isWordGap( a, b, isMod );
        return isTextWithoutGap;
    }

    /**
     * Compares the end of a with the start of b. The rotation must match, and the font sizes must
     * be within 0.9 of each other, or 0.5 when either text is a sub- or superscript.
     */
    private static boolean isSameLine( StyledText a, StyledText b )
    {
        if( a.element.getRotation() != b.element.getRotation() )
        {
            return false;
        }
        // same lines have to have the same font size.
        float size1 = a.style.getFontSize();
        float size2 = b.style.getFontSize();
        double ratio = FONT_JOIN_RATIO;
        if( a.style.isSubscript() || a.style.isSuperscript() || b.style.isSubscript() || b.style.isSuperscript() )
        {
            ratio = 0.5;
        }
        if( Math.min( size1 / size2, size2 / size1 ) < ratio )
        {
            return false;
        }
        // same lines have to have the same Y-position, but letters can have random spikes to the top or the bottom.
        // the end of 'a' and the start of 'b' have to be on the same line.
        Point2D a0 = getAnchorPoint( a.element, false );
        Point2D b1 = getEndPoint( b.element );
        double baseline = Math.abs( a0.getY() - b1.getY() );

        // Baselines at least 1 apart still count as the same line when the vertical ranges
        // [baseline - height, baseline] overlap by 75% of the taller height. Example: heights 10
        // and baselines 100 and 102 overlap from 92 to 100, giving 0.8.
        if( baseline >= 1 )
        {
            double maxTop = Math.max( a0.getY() - a.element.getTextHeight(), b1.getY() - b.element.getTextHeight() );
            double baseline2 = Math.min( a0.getY(), b1.getY() );
            double overlap =  baseline2 - maxTop;
            double h = Math.max( a.element.getTextHeight(), b.element.getTextHeight() );
            double ratioSameY = overlap / h;
            if( ratioSameY < 0.75 ){
                return false;
            }
        }

        return true;
    }

    /**
     * Returns true when b may be joined to a. diff is b's start x minus a's end x. isMod narrows
     * the threshold to 0.54 of the scaled space width.
     */
    private static boolean isWordGap( StyledText a, StyledText b, boolean isMod )
    {
        //word end position a
        //word start position b
        Point2D a0 = getAnchorPoint( a.element, false );
        Point2D b1 = getEndPoint( b.element );
        // words are divided if diff is more than the space size
        double modificator = isMod ? 0.54 : 1.0;
        double concatRatio = Math.min( a.style.getWsWidthScaled(), b.style.getWsWidthScaled() ) * modificator;
        double diff = b1.getX() - a0.getX();
        if( diff < 0 )
        {
            // Overlapping texts without a measured space width may overlap by up to half the text
            // height.
            if( Double.isNaN( a.style.getActualSpaceWidth() ) && Double.isNaN( b.style.getActualSpaceWidth() ) )
            {
                // without an actual space width use the text height for a more relaxed splitting
                concatRatio = Math.max( Math.max( a.style.getTextHeight(), b.style.getTextHeight() ) / 2 * modificator, concatRatio );
            }

            // Special situation with negative letter spacing.
            if( -diff < concatRatio * MAXIMUM_NEGATIVE_CONCAT_RATIO )
            {
                // Example: threshold 3 and diff -2. 2 < 2.295 joins, unless a ends or b starts
                // with whitespace around non-blank text.
                String txt = a.element.getText();
                if( txt.length() > 0 && isWhitespace( txt.charAt( txt.length() - 1 ) ) && getTrimLength( txt ) > 0 )
                {
                    // we have an end space, don't join
                    return false;
                }
                txt = b.element.getText();
                if( txt.length() > 0 && isWhitespace( txt.charAt( 0 ) ) && getTrimLength( txt ) > 0 )
                {
                    // we have an start space, don't join
                    return false;
                }

                return true;
            }
        }

        double avgCharKerning0 = a.style.getAverageKerning( );
        double avgCharKerning1 = b.style.getAverageKerning( );

        if( !Double.isNaN( avgCharKerning0 ) && !Double.isNaN( avgCharKerning1 ) )
        {   // both have average kerning set

            // The threshold is divided by 0.8 here and multiplied by it again at the end, so the
            // blending below works on the unscaled value. Example: threshold 4 gives 5, and an
            // average kerning of 1.5 gives (5 + 1.5) / 2 = 3.25, so the final threshold is 2.6.
            concatRatio /= MAXIMUM_CONCAT_RATIO;
            double z0 = a.element.getScale();
            double z1 = b.element.getScale();
            double value = concatRatio;
            // Small average kerning averages the threshold with the minimum kerning. Negative
            // kerning on both sides, or on one side with equal styles, pulls the threshold down,
            // but never below a third of it.
            if( ( avgCharKerning0 * z0 < 1 ) && ( avgCharKerning1 * z1 < 1 ) ){
                // no large average kerning, check for negative kerning values
                double kerningSpearing0 = minKerning( a.element ) * z0;
                double kerningSpearing1 = minKerning( b.element ) * z1;
                if( ( kerningSpearing0 < 0 && kerningSpearing1 < 0 )
                        || ( a.style.equalsWithColors( b.style ) && ( kerningSpearing0 < 0 || kerningSpearing1 < 0 ) ) )
                {
                    value += 2 * Math.min( kerningSpearing0, kerningSpearing1 );
                    value /= 2;
                    value = Math.max( concatRatio / 3, value );
                }
                else
                {
                    value += Math.max( kerningSpearing0, kerningSpearing1 );
                    value /= 2;
                }
            }
            else
            {
                // use once average kerning to build threshold
                value += Math.max( avgCharKerning0 * z0, avgCharKerning1 * z1 );
                value /= 2;
            }

            // use the smaller space width to create a more reliable threshold
            double spaceWidth0 = a.style.getActualSpaceWidth() * z0;
            double spaceWidth1 = b.style.getActualSpaceWidth() * z1;
            if( !( Double.isNaN( spaceWidth0 ) && Double.isNaN( spaceWidth1 ) ) )
            {
                // A NaN space width on one side is ignored by replacing it with Double.MAX_VALUE
                // in the minimum.
                double spaceWidth = Math.min( Double.isNaN( spaceWidth0 ) ? Double.MAX_VALUE : spaceWidth0, Double.isNaN( spaceWidth1 ) ? Double.MAX_VALUE : spaceWidth1 );
                // increase value when real space is too wide
                if( spaceWidth / 2 > value )
                {
                    value = spaceWidth / 2;
                }
                // When the real space is not wider than the threshold and the styles are equal,
                // the threshold drops to 0.8 of the space width or a third of itself, whichever is
                // larger.
                if( spaceWidth <= value && a.style.equalsWithColors( b.style ) )
                {
                    value = Math.max( spaceWidth * MAXIMUM_CONCAT_RATIO, value / 3 );
                }
            }

            concatRatio = value * MAXIMUM_CONCAT_RATIO * modificator;
        }

        if( diff < 0 )
        {
            // Check kerning when it would cover complete characters, don't split
            double[] curewdith = a.element.getCharacterWidths();
            double[] curewdith1 = b.element.getCharacterWidths();
            if( curewdith.length > 0 && curewdith1.length > 0 )
            {
                double z0 = a.element.getScale();
                double z1 = b.element.getScale();
                // The overlap limit is half of the narrower of a's last and b's first char.
                // Negative average kerning widens it. A smaller overlap is treated as a distance
                // of 0.
                double ow = Math.min( curewdith[curewdith.length - 1 ] * z0, curewdith1[0] * z1 ) / 2;
                double akern0 = a.style.getAverageKerning() * z0;
                double akern1 = b.style.getAverageKerning() * z1;
                if( akern0 < 0 && akern1 < 0 )
                {
                    ow -= ( akern0 + akern1 ) / 2;
                }
                else if( Double.isNaN(akern0) && akern1 < 0 )
                {
                    ow -= akern1;
                }
                else if( Double.isNaN(akern1) && akern0 < 0 )
                {
                    ow -= akern0;
                }
                if( -diff < ow )
                {   // reject split, concat both text elements
                    diff = 0;
                }
            }
        }

        // check if words are concatenated
        if( Math.abs( diff ) > concatRatio )
        {
            // A distance above the threshold still joins on the same baseline when b starts before
            // a ends and b is narrower than 75% of its own last char width.
            Point2D bTop0 = getAnchorPoint( b.element, true );
            double baseline = Math.abs( a0.getY() - b1.getY() );
            boolean isInContinuousLine = baseline < 1;
            if( isInContinuousLine )
            {
                // join when the second text starts within the last char of its own end and the end of the first text
                return b1.getX() > bTop0.getX() && b1.getX() < a0.getX();
            }

            return false;
        }

        return true;
    }

    /**
     * Get the min.kerning. The start kerning is ignored.
     */
    private static double minKerning( TextElement text )
    {
        // Index 0 holds the start offset and is ignored, as are combining marks. A single-entry
        // array returns that entry. If every later char is a mark, the result is Double.MAX_VALUE.
        double[] kerning = text.getKerningArray();
        if( kerning == null || kerning.length == 0  )
        {
            return 0;
        }
        if( kerning.length == 1 )
        {
            return kerning[0];
        }
        double result = Double.MAX_VALUE;
        // marks are ignored
        String contents = text.getText();
        for( int i = 1; i < kerning.length; i++ )
        {
            int t = Character.getType( contents.charAt( i ) );
            if( t == Character.COMBINING_SPACING_MARK || t == Character.NON_SPACING_MARK )
            {
                continue;
            }
            double tmpResult = kerning[i];
            if( tmpResult < result )
            {
                result = tmpResult;
            }
        }
        return result;
    }

    /**
     * This method calculates the actual space width and adds it to every element in the given list.
     *
     * @param textElements elements to test
     */
    public static void calculateActualSpaceWidth( List<TextElement> textElements )
    {
        // skip empty list
        if( textElements.size() == 0 )
        {
            return;
        }
        // Measures spaces from inner chars only, leaving out the first and last char. Each space
        // width loses its kerning when the kerning exceeds the rest of the width. The smallest
        // space is kept, and the non-space widths net of kerning are summed. The result is set as
        // the actual space width on every element and may be NaN.
        double spaceSum = 0;
        double wordClusterWidth = Double.NaN; // ws width cluster
        int whiteSpaceCount = 0;
        int letterCount = 0;

        for( TextElement te : textElements )
        {
            String test = te.getText();
            letterCount += test.length();
            if( te.getText().indexOf( ' ' ) < 0 )
            {
                // continue since this one has no spaces
                continue;
            }
            for( int i = 1; i < test.length() - 1; i++ )
            {
                double currentCharWidth = te.getCharacterWidths()[i];
                if( test.charAt( i ) == (int)' ' )
                {
                    if( te.getKerningArray() != null )
                    {
                        double kerning = te.getKerningArray()[i];
                        if( kerning > currentCharWidth - kerning )
                        {
                            currentCharWidth -= kerning;
                        }
                    }
                    wordClusterWidth = Double.isNaN( wordClusterWidth ) ? currentCharWidth : Math.min( wordClusterWidth, currentCharWidth );
                    whiteSpaceCount++;
                }
                else
                {
                    if( te.getKerningArray() != null )
                    {
                        currentCharWidth -= te.getKerningArray()[i];
                    }
                    spaceSum += currentCharWidth;
                }
            }
        }
        double distanceClusterMax;
        if( whiteSpaceCount == 0 || Double.isNaN( wordClusterWidth ) )
        {
            // check proper wsSpaceWidth from distances between chars
            distanceClusterMax = calculateActualSpaceWidthFromCharDistances( textElements );

            // Only the char-distance path also overwrites the ws width, keeping the scaled value
            // in step with the element's scale.
            if( !Double.isNaN( distanceClusterMax ) )
            {   // save cluster whitespace width in all text styles
                TextElement te;
                for( Iterator<TextElement> it = textElements.iterator(); it.hasNext(); )
                {
                    te = it.next();
                    TextStyle teS = te.getStyle();
                    teS.setWsWidth( distanceClusterMax );
                    teS.setWsWidthScaled( distanceClusterMax * te.getScale() );
                }
            }
        }
        else
        {
            // use min whitespace as single whitespace width or a whiteSpaceLetterFraction of the real whitespace width
            double whiteSpaceLetterFraction = 4;
            // Example: smallest space 250, width sum 4000 and 22 chars of which 2 are spaces. 4000
            // / 20 × 4 = 800, so 250 is used.
            distanceClusterMax = Math.min( wordClusterWidth, spaceSum / (letterCount - whiteSpaceCount) * whiteSpaceLetterFraction );
        }
        final double myDistanceClusterMax = distanceClusterMax;
        textElements.forEach( e -> e.getStyle().setActualSpaceWidth( myDistanceClusterMax ) );
    }

    /**
     * Builds two clusters of the distances between all chars of the text elements without rotation.
     * If the cluster of the larger distances is clearly separated from the cluster of the smaller
     * distances, the larger distances are assumed to be word gaps.
     *
     * @param textElements elements
     * @return two thirds of the smallest word gap, or NaN if no word gap cluster can be found
     */
    public static double calculateActualSpaceWidthFromCharDistances( List<TextElement> textElements )
    {
        // Fewer than two elements give no distances, and the result is NaN. Rotated elements are
        // skipped.
        if( textElements.size() <= 1 )
        {
            return Double.NaN;
        }
        double ws = Double.NaN;
        List<Double> charDistances = new ArrayList<>();
        double oldLastX = Double.MIN_VALUE;
        double oldLastY = Double.MIN_VALUE;
        double charsWidthSum = 0;
        int numberOfChars = 0;
        TextElement te;
        Iterator<TextElement> it = textElements.iterator();
        while( it.hasNext() )
        {
            te = it.next();
            if( te.getRotation() != 0.0 )
            {
                continue;
            }

            double[] tempKerningArray = te.getKerningArray();
            double[] tempCharWidthArray = te.getCharacterWidths();
            double fontScale = te.getScale();
            // collect char distances
            double newY = te.getY();
            double newStartX = te.getX() + (tempKerningArray != null ? tempKerningArray[0] * fontScale : 0);
            // y values within 0.000005 are one line. A new line records no distance to the
            // previous element.
            if( Math.abs( newY - oldLastY ) > 0.000005 )
            {
                // a new line, no distance to the previous element
                oldLastY = newY;
                oldLastX = Double.MIN_VALUE;
            }
            else if( oldLastX != Double.MIN_VALUE )
            {
                // distance to the previous element on the same line
                double charDx = (newStartX - oldLastX) / fontScale;
                // Gaps between elements are in unscaled units. Gaps of 3 average char widths or
                // more are dropped, and gaps below 0.001 are raised to 0.001, so both clusters
                // stay positive.
                double maxAveCharDx = ( charsWidthSum / (double) numberOfChars ) * 3;
                if( charDx < maxAveCharDx )
                {
                    if( charDx < 0.001 )
                    {
                        charDx = 0.001;
                    }
                    charDistances.add( charDx );
                }
            }

            oldLastX = newStartX + te.getTextWidth() * fontScale;
            String curString = te.getText();
            if( tempKerningArray != null )
            {
                for( int i = 0; i < tempCharWidthArray.length; i++ )
                {
                    int t = Character.getType( curString.charAt( i ) );
                    if( t == Character.COMBINING_SPACING_MARK || t == Character.NON_SPACING_MARK )
                    {
                        continue;
                    }
                    double kerning = tempKerningArray[i];
                    if( i > 0 )
                    { // ignore dx value as start of a word
                        // Kerning with a scaled magnitude of 0.2 or less counts as no gap and is
                        // stored as 0.001.
                        charDistances.add( Math.abs( kerning * fontScale ) > 0.2 ? kerning : 0.001 );
                    }
                    charsWidthSum += tempCharWidthArray[i] - kerning;
                }
            }
            else
            {
                for( int i = 0; i < tempCharWidthArray.length; i++ )
                {
                    int t = Character.getType( curString.charAt( i ) );
                    if( t == Character.COMBINING_SPACING_MARK
                            || t == Character.NON_SPACING_MARK )
                    {
                        continue;
                    }
                    if( i > 0 )
                    { // ignore dx value as start of a word
                        charDistances.add( 0.001 );
                    }
                    charsWidthSum += tempCharWidthArray[i];
                }
            }
            numberOfChars += tempCharWidthArray.length;
        }

        // mean letter width
        double charNettoKerningMean = charsWidthSum / numberOfChars;

        // filter out distances larger than the mean letter width
        charDistances = charDistances.stream().filter( test -> test < (charNettoKerningMean) ).collect( Collectors.toCollection( ArrayList::new ) );

        Pair<Sample<Double>> cluster = new RattleSort<Double>( f -> f ).cluster2( charDistances, true );
        if( cluster == null )
        {
            return Double.NaN;
        }

        Sample<Double> clusterA = cluster.get( true );
        Sample<Double> clusterB = cluster.get( false );

        double clusterA_LargestValue = clusterA.getOccurrences().get( clusterA.getOccurrences().size() - 1 );
        // The upper cluster is accepted as word gaps when its smallest value exceeds a fifth of
        // the mean char width and is clearly apart from the lower cluster. Example: a smallest gap
        // of 300 gives 200.
        boolean whitespace_separated = clusterB.getOccurrences().get( 0 ) > charNettoKerningMean / 5 &&
                clusterB.getOccurrences().get( 0 ) - clusterA_LargestValue > (clusterB.doubleValue() - clusterA.doubleValue()) / 3;
        if( whitespace_separated )
        {
            ws = clusterB.getOccurrences().get( 0 ) * 2 / 3;
        }
        return ws;
    }

    /**
     * Calculates the average kerning of the text elements and adapts the whitespace width
     * if the kerning values build a clearly separated cluster.
     *
     * @param textElements to process
     */
    public static void calculateAverageKerning( List<TextElement> textElements )
    {
        // One element gives no basis for clustering. Kerning after a whitespace char is skipped
        // unless the text has no spaces.
        if( textElements.size() <= 1 )
        {
            return;
        }
        double kerningSum = 0;
        int kerningCnt = 0;
        boolean zeroKerning = true;
        List<Double> kerningDistances = new ArrayList<>();
        double minKerningThisOne = Double.MAX_VALUE;
        double maxKerningThisOne = Double.MIN_VALUE;
        TextElement te;
        double wsspace_sum = 0;
        boolean anyTextWithWhitespaces = false;
        for( Iterator<TextElement> it = textElements.iterator(); it.hasNext(); )
        {
            te = it.next();
            double[] cuewtmp = te.getKerningArray();
            // collect the sum of word space width
            double spaceWidth = te.getStyle().getWsWidth();
            wsspace_sum += spaceWidth;
            if( cuewtmp == null )
            {
                if( te.getLabel().length() > 1 )
                {
                    // An element without kerning adds its label length as zero-kerning entries to
                    // the count.
                    kerningCnt += (te.getLabel().length());
                }
                continue;
            }

            // use only normal collected kerning values
            if( cuewtmp.length < 2 )
            {
                continue;
            }
            boolean textWithoutWhitespaces = te.getText().indexOf( ' ' ) < 0;
            anyTextWithWhitespaces |= !textWithoutWhitespaces;
            if( cuewtmp.length > 1 )
            {
                int i = 1;
                String curText = te.getText();
                for( ; i < cuewtmp.length; i++ )
                {
                    double kerning = cuewtmp[i];

                    // first char kerning is already part of word space width
                    int t = Character.getType( curText.charAt( i ) );
                    if( t == Character.COMBINING_SPACING_MARK || t == Character.NON_SPACING_MARK )
                    {
                        continue;
                    }
                    if( textWithoutWhitespaces || !Character.isWhitespace( curText.charAt( i - 1 ) ) )
                    {
                        minKerningThisOne = Math.min( minKerningThisOne, kerning );
                        maxKerningThisOne = Math.max( maxKerningThisOne, kerning );
                        kerningDistances.add( kerning );

                        // Kerning wider than a space is clustered but not averaged.
                        if( kerning > spaceWidth )
                        {
                            // kerning larger than a space is not used for the average
                            continue;
                        }
                        kerningCnt++;
                        kerningSum += kerning;
                        zeroKerning &= kerning == 0;
                    }
                }
            }
        }
        // Stops early when no kerning was non-zero and every collected value was counted.
        if( zeroKerning && kerningDistances.size() == kerningCnt )
        {
            return;
        }

        final double myAverageLetterSpacing = kerningSum / kerningCnt;
        Pair<Sample<Double>> kerningCluster = new RattleSort<Double>( f -> f ).cluster2( kerningDistances, true );

        if( kerningCluster == null )
        {
            // use just the average kerning
            if( kerningCnt > 0 && !zeroKerning )
            {
                textElements.forEach( e -> e.getStyle().setAverageKerning( myAverageLetterSpacing ) );
            }
        }
        else
        {
            Sample<Double> cluster0 = kerningCluster.get( true );
            Sample<Double> cluster1 = kerningCluster.get( false );
            double cluster0Max = cluster0.getMax();
            double cluster1Min = cluster1.getMin();

            // The clusters are accepted when the smallest large kerning exceeds a quarter of the
            // average ws width and the gap between the clusters exceeds a quarter of the
            // difference of their values.
            boolean clusteredKerningAcceptable = cluster1Min > wsspace_sum / textElements.size() / 4 &&
                    cluster1Min - cluster0Max > (cluster1.doubleValue() - cluster0.doubleValue()) / 4;
            if( clusteredKerningAcceptable )
            {
                final boolean halveWhitespaceAccepted = !anyTextWithWhitespaces;
                textElements.forEach( e -> {
                    TextStyle teS = e.getStyle();
                    if( cluster1Min < teS.getWsWidth() )
                    {
                        // use the smallest large kerning as whitespace width
                        double factor = teS.getWsWidthScaled() / teS.getWsWidth();
                        teS.setWsWidth( cluster1Min );
                        teS.setWsWidthScaled( cluster1Min * factor );
                    }
                    else if( halveWhitespaceAccepted && cluster0Max < teS.getWsWidth() / 2 )
                    {
                        // Halving is allowed only when no element contains a space and all small
                        // kerning stays below half the ws width.
                        teS.setWsWidth( teS.getWsWidth() / 2 );
                        teS.setWsWidthScaled( teS.getWsWidthScaled() / 2 );
                    }
                } );
            }
            if( kerningCnt > 0 && !zeroKerning )
            {
                textElements.forEach( e -> e.getStyle().setAverageKerning( myAverageLetterSpacing ) );
            }
        }
    }

    /**
     * Checks whether two points on the same line are close enough to belong to one word.
     *
     * @param whiteSpaceWidth the width of a whitespace
     * @param p0 the first point
     * @param p1 the second point
     * @return true if the horizontal distance is within 98 % of the whitespace width
     */
    public static boolean canJoinOnOneWord( double whiteSpaceWidth, Point2D p0, Point2D p1 )
    {
        // test for the same line
        if( Math.abs( p0.getY() - p1.getY() ) >= 1 )
        {
            return false;
        }
        // The points must be less than 1 apart in y. Example: a space width of 10 allows |dx| up
        // to 9.8.
        double dx = p1.getX() - p0.getX();
        double maxDistance = whiteSpaceWidth * 0.98;
        return dx >= 0 ? dx <= maxDistance : dx >= -maxDistance;
    }

    /**
     * Checks whether two elements are on the same line using only the y coordinate.
     * The height is used as the max possible deflection from the original line.
     *
     * @param r1Y      element 1 y
     * @param r1Height element 1 height
     * @param r2Y      element 2 y
     * @param r2Height element 2 height
     * @return true if the two elements could be drawn to the same line
     */
    public static boolean canJoinToOneLineForCopyText( final double r1Y, final double r1Height, final double r2Y, final double r2Height )
    {
        // The strict mode needs exactly equal y values.
        if( TextModuleUtils.useStrictYCompare )
        {
            return r1Y == r2Y;
        }
        // Set max allowed y-diff betwen elements which lay on the same line
        // to get them together
        double maxUpYTextOffset;
        double maxDownYTextOffset;
        // Example: heights 10 and 12 accept r1Y - r2Y in [-5, 7]. Swapping the heights accepts
        // [-7, 5].
        if( r1Height < r2Height )
        {
            maxDownYTextOffset = -r1Height / 2;
            maxUpYTextOffset = maxDownYTextOffset + r2Height;
        }
        else
        {
            maxUpYTextOffset = r2Height / 2;
            maxDownYTextOffset = maxUpYTextOffset - r1Height;
        }
        double yDiff = r1Y - r2Y;

        return !(yDiff < maxDownYTextOffset || yDiff > maxUpYTextOffset);
    }

    /**
     * Check if the two text elements could be joined to one line for copy text to single lines.
     * Look {@link #canJoinToOneLineForCopyText(double, double, double, double)}.
     *
     * @param latestBounds previous
     * @param anchorBounds new
     * @return true if the two elements could be drawn to the same line
     */
    public static boolean canJoinToOneLineForCopyText(final Rectangle2D latestBounds, final Rectangle2D anchorBounds)
    {
        return canJoinToOneLineForCopyText( latestBounds.getY(), Math.abs( latestBounds.getHeight() ), anchorBounds.getY(), Math.abs( anchorBounds.getHeight() ) );
    }

    /**
     * Gets the start point of the element on its baseline.
     *
     * @param element the element
     * @return the elements point
     */
    private static Point2D getEndPoint( TextElement element )
    {
        Rectangle2D bounds = element.getBounds( );
        // This is the left end of the baseline, the start of the text.
        return new Point2D.Double( bounds.getX( ), LocationUtils.getMaxY( bounds ) );
    }

    /**
     * Returns the anchor point of a text element, this is the end of the text <br>
     * when the text has no slope and rotation. If text has slope and/or rotation
     * the end of the segment is taken.
     * <p>
     * If isBTline is set, the point is moved back by 75 % of the last character width.
     *
     * @param element the element
     * @return anchor point of the text element - the end of the text
     */
    private static Point2D getAnchorPoint( TextElement element, boolean isBTline )
    {
        // With slope or rotation, the point is taken in text space, (width + delta, 0) through the
        // matrix. Otherwise it is the right baseline corner of the bounds.
        double delta = 0;
        if( isBTline )
        {
            double[] extra = element.getCharacterWidths();
            if( extra.length > 0 )
            {
                delta = -extra[ extra.length - 1 ] * 0.75;
            }
        }
        if( element.getTextSlope() != 0 || element.getRotation() != 0 )
        {
            AffineTransform transform = new AffineTransform( element.getTransformMatrix() );
            Point2D.Double pt = new Point2D.Double( element.getTextWidth() + delta, 0 );
            return transform.transform( pt, pt );
        }
        Rectangle2D bounds = element.getBounds( );
        return new Point2D.Double( bounds.getMaxX( ) + delta, LocationUtils.getMaxY( bounds ) );
    }

    private static class StyledText
    {
        private TextElement element;

        private TextStyle style;

        public StyledText( TextElement element )
        {
            // The style must exist before normalizeSpacing runs, because that method reads its ws
            // width.
            style = getStyle( element );
            this.element = element;
            TextModuleUtils.normalizeSpacing( this );
        }

        @Override
        public String toString()
        {
            return element.toString();
        }
    }

    public static int getTrimLength( String s )
    {
        if( s == null )
        {
            return 0;
        }
        int start = 0;
        int end = s.length();
        for( ; start < end; start++ )
        {
            if( !isWhitespace( s.charAt( start ) ) )
            {
                break;
            }
        }
        for( ; start < end; end-- )
        {
            if( !isWhitespace( s.charAt( end - 1 ) ) )
            {
                break;
            }
        }
        return end - start;
    }

    /**
     * Returns the same element when nothing is trimmed, and otherwise a changed copy. Trimming the
     * start moves the origin by the widths of the removed chars.
     */
    private static TextElement trimElement( TextElement element, boolean trimStart )
    {
        TextElement newE = element.subText( 0, element.getText().length() );
        int length = 0;
        String s = newE.getText();
        if ( trimStart ) {
            for ( int i = 0; i < s.length(); i++ ) {
                if ( !isWhitespace( s.charAt( i ) ) )
                {
                    break;
                }
                length++;
            }
        } else {
            for ( int i = s.length() -1; i >= 0; i-- ) {
                if ( !isWhitespace( s.charAt( i ) ) )
                {
                    break;
                }
                length++;
            }
        }
        if ( length == 0 ) {
            return element;
        }
        double[] oldWidths = newE.getCharacterWidths();
        double[] newWidths = new double[oldWidths.length -length];
        System.arraycopy( oldWidths, trimStart ? length : 0, newWidths, 0, newWidths.length );
        newE.setCharWidths( newWidths );

        double[] oldKerning = newE.getKerningArray();
        if( oldKerning != null )
        {
            double[] newKerning = new double[oldKerning.length -length];
            System.arraycopy( oldKerning, trimStart ? length : 0, newKerning, 0, newKerning.length );
            newE.setKerning( newKerning );
        }

        newE.setText( s.substring( trimStart ? length : 0, s.length() - (trimStart ? 0 : length) ) );
        AffineTransform transform = new AffineTransform( newE.getTransformMatrix() );
        if ( trimStart ) {
            double dx = 0;
            for ( int i = 0; i < length; i++ )
            {
                dx += oldWidths[i];
            }
            double[] v = new double[6];
            transform.translate( dx, 0 );
            transform.getMatrix( v );
            newE.setTransformMatrix( v );
        }
        newE.calculateBounds( transform, newE.getTextWidth(), newE.getTextHeight() );
        return newE;
    }

    /**
     * A simple {@link BreakIterator} that only breaks at whitespace characters.
     */
    private static class NoBreakIterator extends BreakIterator
    {
        /**
         * Boundaries are only whitespace positions. When next() or following() reach the end, they
         * return DONE rather than the text length, and previous() is always DONE.
         */
        private String text;

        private int beginIndex;

        private int endIndex;

        private int position;

        /*
         * (non-Javadoc)
         *
         * @see java.text.BreakIterator#first()
         */
        @Override
        public int first()
        {
            return beginIndex;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.text.BreakIterator#last()
         */
        @Override
        public int last()
        {
            return endIndex;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.text.BreakIterator#next(int)
         */
        @Override
        public int next( int n )
        {
            position++;
            while( n > 0 && position < text.length() )
            {
                if( Character.isWhitespace( text.charAt( position ) ) )
                {
                    n--;
                }
                position++;
            }
            return position < text.length() ? position : BreakIterator.DONE;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.text.BreakIterator#next()
         */
        @Override
        public int next()
        {
            position++;
            while( position < text.length() && !Character.isWhitespace( text.charAt( position ) ) )
            {
                position++;
            }
            return position < text.length() ? position : BreakIterator.DONE;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.text.BreakIterator#previous()
         */
        @Override
        public int previous()
        {
            return BreakIterator.DONE;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.text.BreakIterator#following(int)
         */
        @Override
        public int following( int i )
        {
            i++;
            while( i < text.length() && !Character.isWhitespace( text.charAt( i ) ) )
            {
                i++;
            }
            return i < text.length() ? i : BreakIterator.DONE;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.text.BreakIterator#current()
         */
        @Override
        public int current()
        {
            return position;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.text.BreakIterator#getText()
         */
        @Override
        public CharacterIterator getText()
        {
            throw new IllegalStateException( "getText() is not implemented for the NoBreakIterator" );
        }

        /*
         * (non-Javadoc)
         *
         * @see java.text.BreakIterator#setText(java.text.CharacterIterator)
         */
        @Override
        public void setText( CharacterIterator newText )
        {
            StringBuilder textS = new StringBuilder( newText.getEndIndex() - newText.getBeginIndex() );
            char next;
            while( (next = newText.next()) != CharacterIterator.DONE )
            {
                textS.append( next );
            }
            this.text = textS.toString();
            this.beginIndex = newText.getBeginIndex();
            this.endIndex = newText.getEndIndex();
            this.position = 0;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.text.BreakIterator#setText(java.lang.String)
         */
        @Override
        public void setText( String newText )
        {
            position = 0;
            text = newText;
            endIndex = newText.length();
        }

        @Override
        public boolean isBoundary( int offset )
        {
            // Throws for an offset outside the text.
            return Character.isWhitespace( text.charAt( offset ) );
        }
    }
}
