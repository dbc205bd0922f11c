/*
 * Runs Tesseract through tess4j on a BufferedImage and turns each recognised word into an OcrWord
 * with its bounding box, a font sized to the box, its text and its confidence. Language folder and
 * language come from TesseractBase, and a missing folder or image yields an empty list.
 * TesseractPlugin registers this constructor as its OcrFactory and also calls it directly for its
 * Windows self-test.
 */
package com.inet.pdfc.ocr.tesseract;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.ocr.OcrWord;
import com.inet.pdfc.ocr.TesseractBase;
import com.inet.pdfc.thread.PdfcSession;

import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.ITesseract;
import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.Word;

/**
 * OCR implementation based on Tesseract
 */
@InternalApi
public class TesseractUsage extends TesseractBase
{
    /**
     * {@inheritDoc}
     * @see com.inet.pdfc.ocr.OcrUsage#getOcrName()
     */
    @Override
    public String getOcrName()
    {
        return "Tesseract 4.0.0";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<OcrWord> getWords( BufferedImage image )
    {
        // Flags the current session, if any, as having used OCR before any early return.
        if(PdfcSession.hasSession())
        {
            PdfcSession.getSession().getSessionProperties().setProperty( "ocr.active", "true" );
        }
        List<OcrWord> words = new ArrayList<OcrWord>();
        File languageFolder = getLanguageFolder();
        if( LOGGER.isDebug() )
        {
            LOGGER.debug( TesseractPlugin.configMessages.getMsg( "pdfc.ocr.tesseract.defaultFolder", new File( "" ).getAbsolutePath() ) );
        }
        // Returns the still empty list, so a missing folder or null image looks the same to
        // callers as an image without text.
        if( languageFolder == null || image == null )
        {
            return words;
        }
        if( LOGGER.isDebug() )
        {
            LOGGER.debug( TesseractPlugin.configMessages.getMsg( "pdfc.ocr.tesseract.usedFolder",
                                                 languageFolder.getAbsolutePath(),
                                                 getAvailableLanguage(),
                                                 image ) );
        }
        // A fresh engine per call, pointed at the folder's absolute path and the inherited
        // language field.
        ITesseract itesseract = new Tesseract();
        itesseract.setDatapath( languageFolder.getAbsolutePath() );
        itesseract.setLanguage( language );
        long time = System.currentTimeMillis();
        for( Word word : itesseract.getWords( image, ITessAPI.TessPageIteratorLevel.RIL_WORD ) )
        {
            // The font height copies the box height, e.g. a 42-pixel box gives 42-point Arial;
            // fractions are cut off by the int cast.
            words.add( new OcrWord(
                                    word.getBoundingBox(),
                                    new Font( "Arial", Font.PLAIN, (int)word.getBoundingBox().getHeight() ),
                                    word.getText(),
                                    word.getConfidence() ) );
        }
        // Elapsed milliseconds of the recognition loop, logged together with the word count.
        long needsTime = System.currentTimeMillis() - time;
        LOGGER.debug( TesseractPlugin.configMessages.getMsg( "pdfc.ocr.tesseract.timeneeded", new Object[]{ needsTime, words.size() } ) );
        return words;
    }
}
