/*
 * Runs word-level OCR on a BufferedImage through the Tesseract native API via tess4j, and checks
 * that this setup works. getWords converts the image to a raw byte buffer and opens a native
 * handle with the inherited language folder and language. It then recognizes the page and walks
 * the result word by word, turning each word's text, confidence, bounding box and font attributes
 * into an OcrWord. tryTesseract renders a fixed test image, feeds it through getWords and throws
 * MissingTesseractException when nothing comes back or the native side raises an Error. On Windows
 * it brackets the run with a persistence entry, so a test that never completed is detected on the
 * next call.
 */
package com.inet.pdfc.ocr.tesseract;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.ocr.MissingTesseractException;
import com.inet.pdfc.ocr.OcrWord;
import com.inet.pdfc.ocr.TesseractBase;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.sun.jna.Pointer;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI1;
import net.sourceforge.tess4j.util.ImageIOHelper;

/**
 * The implementation of the library for OCR in Tesseract 4.
 */
@InternalApi
public class TesseractLibUsage extends TesseractBase
{

    /**
     * {@inheritDoc}
     */

    @Override
    public String getOcrName()
    {
        return "Tesseract 4.1"; //$NON-NLS-1$
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public List<OcrWord> getWords( BufferedImage image )
    {
        // Flags the current session, when there is one, as using OCR before any early return, so
        // the property is set even if no words are produced.
        if( PdfcSession.hasSession() )
        {
            PdfcSession.getSession().getSessionProperties().setProperty( "ocr.active", "true" );
        }
        List<OcrWord> query = new ArrayList<>();
        File datapath = getLanguageFolder();
        boolean showFontWarning = false;
        if( LOGGER.isDebug() )
        {
            LOGGER.debug( TesseractWindowsPlugin.messages.getMsg( "pdfc.ocr.tesseract.defaultFolder", new Object[]{ (new File( "" )).getAbsolutePath() } ) );
        }
        // A missing language folder or image yields an empty, mutable list rather than null, and
        // no native handle is created.
        if( datapath == null || image == null )
        {
            return query;
        }

        if( LOGGER.isDebug() )
        {
            LOGGER.debug( TesseractWindowsPlugin.messages.getMsg( "pdfc.ocr.tesseract.usedFolder", new Object[]{ datapath.getAbsolutePath(), getAvailableLanguage(), image } ) );
        }

        ByteBuffer buf = ImageIOHelper.convertImageData( image );

        // bpp is bits per pixel, pixel is whole bytes per pixel (integer division) and bpl is
        // bytes per row rounded up. For a 1-bit image 1000 wide: pixel = 0, bpl = ceil(1000 * 1 /
        // 8.0) = 125. For 24-bit: pixel = 3, bpl = 3000.
        int bpp = image.getColorModel().getPixelSize();
        int pixel = bpp / 8;
        int bpl = (int)Math.ceil( image.getWidth() * bpp / 8.0 );

        long start = System.currentTimeMillis();
        LOGGER.debug( "Create" );
        // The handle is native memory, so everything after it runs inside try and the finally
        // block releases it on every path.
        ITessAPI.TessBaseAPI handle = TessAPI1.TessBaseAPICreate();
        try
        {

            // datapath, language

            LOGGER.debug( "Init3" );

            // Init3 returns non-zero when the tessdata folder or language cannot be loaded. The
            // empty list is returned and the finally block still frees the handle.
            if( TessAPI1.TessBaseAPIInit3( handle, Paths.get( datapath.getAbsolutePath() ).toString(), language ) != 0 )
            {
                return query;
            }
            LOGGER.debug( "SetPageSegMode" );
            TessAPI1.TessBaseAPISetPageSegMode( handle, ITessAPI.TessPageSegMode.PSM_AUTO );
            if( LOGGER.isDebug() )
            {
                LOGGER.debug( "SetImage (w ,h ,bytespp ,bytespl)= " + image.getWidth() + ", " + image.getHeight() + ", " + pixel + ", " + bpl );
            }
            TessAPI1.TessBaseAPISetImage( handle, buf, image.getWidth(), image.getHeight(), pixel, bpl );
            // The resolution is fixed at 300 dpi whatever the source image's real resolution,
            // since the raw buffer passed above carries none.
            TessAPI1.TessBaseAPISetSourceResolution( handle, 300 );
            TessAPI1.TessBaseAPIRecognize( handle, null );
            ITessAPI.TessResultIterator ri = TessAPI1.TessBaseAPIGetIterator( handle );
            // pi is the page-iterator view of ri. Advancing pi in the loop condition moves ri too,
            // so text and confidence come from ri and the box comes from pi for the same word.
            ITessAPI.TessPageIterator pi = TessAPI1.TessResultIteratorGetPageIterator( ri );
            TessAPI1.TessPageIteratorBegin( pi );

            // A do-while is used because Begin already positions on the first word. A null text
            // pointer ends the loop before any OcrWord is built, so a blank page gives an empty
            // list.
            do
            {
                Pointer ptr = TessAPI1.TessResultIteratorGetUTF8Text( ri, ITessAPI.TessPageIteratorLevel.RIL_WORD );
                if( ptr == null )
                {
                    break;
                }
                String text = ptr.getString( 0 );
                // The native string is copied into Java before TessDeleteText frees it; swapping
                // these two calls would read freed memory.
                TessAPI1.TessDeleteText( ptr );
                float confidence = TessAPI1.TessResultIteratorConfidence( ri, ITessAPI.TessPageIteratorLevel.RIL_WORD );
                // Each one-element buffer receives a single output value from the native call, and
                // get() then reads position 0.
                IntBuffer leftB = IntBuffer.allocate( 1 );
                IntBuffer topB = IntBuffer.allocate( 1 );
                IntBuffer rightB = IntBuffer.allocate( 1 );
                IntBuffer bottomB = IntBuffer.allocate( 1 );
                TessAPI1.TessPageIteratorBoundingBox( pi, ITessAPI.TessPageIteratorLevel.RIL_WORD, leftB, topB, rightB, bottomB );
                final int left = leftB.get();
                final int top = topB.get();
                final int right = rightB.get();
                final int bottom = bottomB.get();
                IntBuffer isBoldB = IntBuffer.allocate( 1 );
                IntBuffer isItalicB = IntBuffer.allocate( 1 );
                IntBuffer isUnderlinedB = IntBuffer.allocate( 1 );
                IntBuffer isMonospaceB = IntBuffer.allocate( 1 );
                IntBuffer isSerifB = IntBuffer.allocate( 1 );
                IntBuffer isSmallcapsB = IntBuffer.allocate( 1 );
                IntBuffer pointSizeB = IntBuffer.allocate( 1 );
                IntBuffer fontIdB = IntBuffer.allocate( 1 );
                String fontname = TessAPI1.TessResultIteratorWordFontAttributes( ri, isBoldB, isItalicB, isUnderlinedB, isMonospaceB, isSerifB,
                                                                                isSmallcapsB, pointSizeB, fontIdB );

                // Font attributes may be unavailable, giving a null fontname. The warning is
                // logged at most once per getWords call. The word is still added, and a null name
                // makes Font fall back to its default name.
                if( fontname == null && !showFontWarning )
                {
                    showFontWarning = true;
                    LOGGER.warn( TesseractWindowsPlugin.messages.getMsg( "pdfc.ocr.tesseract.notrecognitefonts", new Object[0] ) );
                }

                final boolean isBold = isBoldB.get() == ITessAPI.TRUE;
                final boolean isItalic = isItalicB.get() == ITessAPI.TRUE;
                final boolean isUnderlined = isUnderlinedB.get() == ITessAPI.TRUE;
                final boolean isMonospace = isMonospaceB.get() == ITessAPI.TRUE;
                final boolean isSerif = isSerifB.get() == ITessAPI.TRUE;
                final boolean isSmallcaps = isSmallcapsB.get() == ITessAPI.TRUE;
                final int pointSize = pointSizeB.get();
                final int fontId = fontIdB.get();
                // The values match the java.awt.Font constants: bold 1, italic 2, both 3 (BOLD |
                // ITALIC). Underline has no style bit, so it is applied through TextAttribute
                // below.
                int style = 0;
                if( isBold )
                {
                    style += 1;
                }
                if( isItalic )
                {
                    style += 2;
                }

                Font font = new Font( fontname, style, pointSize );
                Map<TextAttribute, Object> map = new Hashtable<>();
                if( isUnderlined )
                {
                    map.put( TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON );
                }
                // For words that are not underlined the map is empty, so the derived font keeps
                // the same attributes.
                font = font.deriveFont( map );
                LOGGER.debug(
                              text + " -> " + String.format(
                                                             "  font: %s, size: %d, font id: %d, bold: %b, italic: %b, underlined: %b, monospace: %b, serif: %b, smallcap: %b, "
                                                                     + "startx: %d, starty: %d, width: %d, height: %d, confidence: %f",
                                                             fontname, pointSize, fontId, isBold, isItalic, isUnderlined, isMonospace, isSerif,
                                                             isSmallcaps, left, top, right - left, bottom - top, confidence ) );

                // Tesseract reports corners, while Rectangle needs width and height. For example,
                // left 10, top 20, right 110, bottom 50 gives Rectangle(10, 20, 100, 30).
                Rectangle rect = new Rectangle( left, top, right - left, bottom - top );
                query.add( new OcrWord( rect, font, text, confidence ) );
            }
            while( TessAPI1.TessPageIteratorNext( pi, ITessAPI.TessPageIteratorLevel.RIL_WORD ) == ITessAPI.TRUE );
            // Frees the result iterator before the handle itself is cleared in finally.
            TessAPI1.TessResultIteratorDelete( ri );

        }
        finally
        {
            // Clear drops results and image, End shuts the engine down and Delete frees the
            // handle. This order runs on success, on the Init3 early return and on exceptions.
            TessAPI1.TessBaseAPIClear( handle );
            TessAPI1.TessBaseAPIEnd( handle );
            TessAPI1.TessBaseAPIDelete( handle );
        }

        // The elapsed time covers handle creation through release, not the image conversion above
        // it.
        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug( TesseractWindowsPlugin.messages.getMsg( "pdfc.ocr.tesseract.timeneeded", new Object[]{ elapsed, query.size() } ) );
        return query;
    }

    /**
     * Test if Tesseract is usable.
     * 
     * @throws MissingTesseractException if it is not usable
     * @return ok
     */
    @Override
    public boolean tryTesseract()
    {
        try
        {
            // create an BufferedImage with some content
            final int width = 1000;
            final int height = 1000;
            // A 1-bit 1000x1000 image with one line of bold 50-point text gives OCR known content.
            // In getWords it takes the pixel = 0, bpl = 125 case.
            BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_BYTE_BINARY );
            Graphics2D g = (Graphics2D)image.getGraphics();
            Font font = new Font( "monospace", Font.BOLD, 50 );
            g.setFont( font );
            g.drawString( "That is a TEST!", 200, 200 );

            PersistenceEntry pe = null;
            // On other systems pe stays null, so no marker is checked or written and the final
            // timestamp write is skipped.
            if( isWindows() )
            {
                //check of status (if it was working)
                pe = Persistence.getInstance().resolve( ".tesseract" );
                // The marker is written empty before the test and overwritten with a timestamp
                // after success. A zero-size entry therefore means an earlier test started but
                // never reached that write, and the test is refused without calling native code
                // again.
                if( pe.exists() && pe.size() == 0L )
                {
                    throw new MissingTesseractException( TesseractWindowsPlugin.messages.getMsg( "pdfc.ocr.tesseract.disable", new Object[0] )
                                    + TesseractWindowsPlugin.messages.getMsg( "pdfc.ocr.tesseract.tryother", new Object[0] ) );
                }
                try
                {
                    // A failure to write the marker is only logged, and the test still runs
                    // without it.
                    pe.setString( "" );
                    LOGGER.debug( TesseractWindowsPlugin.messages.getMsg( "pdfc.ocr.tesseract.createCheckFile", new Object[0] ) );
                }
                catch( RuntimeException ex )
                {
                    LOGGER.debug( TesseractWindowsPlugin.messages.getMsg( "pdfc.ocr.tesseract.createCheckFile.invalid", new Object[]{ ex } ) );
                }
            }
            List<OcrWord> list = getWords( image );
            for( OcrWord word : list )
            {
                LOGGER.debug( "Testresult " + word );
            }
            // An empty result counts as an unusable installation even if every native call
            // succeeded. This also covers the empty list getWords returns when there is no
            // language folder.
            if( list.isEmpty() )
            {
                String message = TesseractWindowsPlugin.messages.getMsg( "pdfc.ocr.tesseract.disable", new Object[0] )
                                + TesseractWindowsPlugin.messages.getMsg( "pdfc.ocr.tesseract.noresult", new Object[0] );
                throw new MissingTesseractException( message );
            }

            try
            {
                if( pe != null )
                {
                    // A non-empty timestamp marks the last successful test, so the next
                    // tryTesseract passes the zero-size check above.
                    pe.setString( String.valueOf( System.currentTimeMillis() ) );
                }
            }
            catch( RuntimeException ex )
            {
                LOGGER.debug( TesseractWindowsPlugin.messages.getMsg( "pdfc.ocr.tesseract.createCheckFile.edit", new Object[]{ ex } ) );
            }
            LOGGER.debug( TesseractWindowsPlugin.messages.getMsg( "pdfc.ocr.tesseract.active", new Object[0] ) );
            return true;
        }
        catch( Error e )
        {
            // Errors from the native bridge, such as UnsatisfiedLinkError, are wrapped so callers
            // receive a MissingTesseractException with the original cause attached.
            throw new MissingTesseractException( TesseractWindowsPlugin.messages.getMsg( "pdfc.ocr.tesseract.critical", new Object[]{ e } ), e );
        }
    }
}
