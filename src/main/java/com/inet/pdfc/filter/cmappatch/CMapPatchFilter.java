/*
 * A comparison filter that repairs text elements whose font has no unicode mapping. In analyze it
 * gathers those elements, also inside structure elements, and reads the page with OCR while
 * images, filled shapes and background are blocked. Each element then gets the OCR words whose
 * centers lie in its bounds. The patched regions are kept as orange highlights per page and
 * document in highlightData, which getHighlightProvider hands out. The other filter hooks do
 * nothing, because the text is changed in place.
 */
package com.inet.pdfc.filter.cmappatch;

import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.message.BasicHighlightDataImpl;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.model.TextElement;
import com.inet.pdfc.ocr.OcrAnalyseFilterBase;
import com.inet.pdfc.ocr.OcrWord;
import com.inet.pdfc.util.OCRGraphicsFilter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Patches the text of fonts without a unicode mapping: the page is rendered with its text only and read
 * with OCR, and each text element without mapping gets the words that lie in its bounds. It works in
 * {@link #analyze}, before the page is converted into words.
 */
public class CMapPatchFilter extends OcrAnalyseFilterBase
{
    /**
     * Holds the highlights of both documents. analyze stores the list for a page under its index
     * in the map of the document being analysed.
     */
    private BasicHighlightDataImpl highlightData = new BasicHighlightDataImpl( CMapPatchPlugin.EXTENSION_NAME );

    @Override
    public void analyze( int pageIndex, Dimension pageSize, List<DrawableElement> elements, boolean first )
    {
        List<TextElement> unmapped = new ArrayList<>();
        collectUnmapped( elements, unmapped );
        // Collecting first lets a page without unmapped text, or an inactive filter, skip the OCR
        // run.
        if( unmapped.isEmpty() || !isActive() )
        {
            return;
        }
        List<OcrWord> words;
        try
        {
            // PatchPage supplies only the index and size of the page. The graphics filter keeps
            // images, filled shapes and background out of the OCR input, so only text is read.
            words = getOcrUsage().getWords( new PatchPage( pageIndex, pageSize ),
                                            new OCRGraphicsFilter().blockImages().blockFilledShapes().blockBackground(), first );
        }
        catch( IOException e )
        {
            // An OCR failure is logged, and the page keeps its unpatched text rather than failing
            // the comparison.
            CMapPatchPlugin.LOGGER.error( e );
            return;
        }
        List<HighlightData.Highlight> highlights = new ArrayList<>();
        for( TextElement text : unmapped )
        {
            // Both rectangles are normalized because a negative width or height would make
            // contains always false.
            Rectangle2D bounds = normalize( text.getBounds() );
            StringBuilder patched = new StringBuilder();
            for( OcrWord word : words )
            {
                Rectangle2D area = normalize( word.getArea() );
                // a word belongs to the text if its center lies in the bounds of the text
                if( bounds.contains( area.getCenterX(), area.getCenterY() ) )
                {
                    // Words are joined by single spaces in the order OCR returned them; e.g. the
                    // words "Total" and "12" in the bounds give "Total 12".
                    patched.append( patched.length() > 0 ? " " : "" ).append( word.getText().trim() );
                }
            }
            // An element with no word in its bounds keeps its text and its mapping state, and gets
            // no highlight.
            if( patched.length() > 0 )
            {
                setText( text, patched.toString() );
                // The highlight uses the integer bounding box of the normalized bounds and is
                // labelled with the recognized text.
                Rectangle r = bounds.getBounds();
                highlights.add( new HighlightData.Highlight( r.x, r.y, r.width, r.height, patched.toString(),
                                                            HighlightData.Highlight.Appearance.FILLED_RECTANGLE, Color.ORANGE ) );
            }
        }
        (first ? highlightData.getFirst() : highlightData.getSecond()).put( pageIndex, highlights );
    }

    /**
     * Collects the text elements without unicode mapping, also those in structure elements.
     */
    private static void collectUnmapped( List<DrawableElement> elements, List<TextElement> unmapped )
    {
        for( DrawableElement element : elements )
        {
            if( element instanceof TextElement && !((TextElement)element).hasUnicodeMapping() )
            {
                unmapped.add( (TextElement)element );
            }
            else if( element instanceof StructureElement )
            {
                collectUnmapped( ((StructureElement)element).getChildren(), unmapped );
            }
        }
    }

    /**
     * Sets the recognized text. The width of the text is shared evenly by the new characters.
     */
    private static void setText( TextElement text, String patched )
    {
        double[] widths = text.getCharacterWidths();
        // Missing widths count as a total of zero, so every new character then gets width zero.
        double total = widths == null ? 0 : Arrays.stream( widths ).sum();
        double[] newWidths = new double[patched.length()];
        // patched is never empty here, because analyze calls this only for non-empty text, so
        // there is no division by zero; e.g. a total width of 30 and "abc" give 10 per character.
        Arrays.fill( newWidths, total / patched.length() );
        text.setText( patched );
        text.setCharWidths( newWidths );
        // Marking the element as mapped keeps it out of later collections of unmapped text.
        text.setUnicodeMapping( true );
    }

    /**
     * @return the rectangle with positive width and height
     */
    private static Rectangle2D normalize( Rectangle2D r )
    {
        // E.g. x 10 with width -4 gives x 6 with width 4: the smaller edge becomes the origin.
        return new Rectangle2D.Double( Math.min( r.getMinX(), r.getMaxX() ), Math.min( r.getMinY(), r.getMaxY() ), Math.abs( r.getWidth() ),
                                       Math.abs( r.getHeight() ) );
    }

    @Override
    public void setTotalPages( int size, boolean first )
    {
        // not needed
    }

    @Override
    public List<DrawableElement> sortOrFilterPage( int pageNr, List<DrawableElement> elements, boolean first, List<CompareDiffGroup> diffGroups )
    {
        // the text was patched in analyze
        return elements;
    }

    @Override
    public HighlightData getHighlightProvider()
    {
        return highlightData;
    }

    @Override
    public int getLookAheadWindowSize()
    {
        // No look-ahead is needed because each page is patched on its own.
        return 0;
    }

    @Override
    public void setCurrentSyncOffset( int size )
    {
        // not needed
    }

    @Override
    public void reInit( IProfile profile )
    {
        // nothing depends on the profile
    }

    @Override
    public @Nonnull String getExtensionName()
    {
        return CMapPatchPlugin.EXTENSION_NAME;
    }

    /**
     * The page to read with OCR: its drawing comes from the render cache of the session, which holds
     * the pages of the compared documents.
     */
    private static class PatchPage extends Page
    {
        private PatchPage( int pageIndex, Dimension size )
        {
            super( pageIndex, size.width, size.height, 0 );
        }

        @Override
        public BufferedImage getImage( int width, int height, Rectangle2D clip, boolean antialiasing, boolean ignoreColors )
        {
            // the OCR draws the cached page graphics
            return null;
        }

        @Override
        public Exception getRecentError()
        {
            return null;
        }

        @Override
        public void releaseResources()
        {
            // nothing to release
        }
    }
}
