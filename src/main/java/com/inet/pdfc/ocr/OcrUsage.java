/*
 * Declares the OCR engine contract: take a language, render a page and return its words in page
 * units, and report name, version, installed languages and a self check. It also holds the
 * configuration keys for the Tesseract command and for its language folder. Each key is paired
 * with a ConfigValue that reads the current setting.
 */
package com.inet.pdfc.ocr;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.graphics.buffered.GraphicsFilter;
import com.inet.pdfc.model.Page;

import java.io.IOException;
import java.util.List;

/**
 * An OCR engine, which reads the words of a rendered page.
 */
@InternalApi
public interface OcrUsage
{
    /**
     * The configured Tesseract command.
     */
    public static final ConfigKey PATHTESSERACT = new ConfigKey( "pdfc.ocr.tesseract.path", "tesseract", String.class );

    /**
     * The current value of {@link #PATHTESSERACT}.
     */
    public static final ConfigValue<String> PATHTESSERACTVALUE = new ConfigValue<>( PATHTESSERACT );

    /**
     * The configured folder of the Tesseract language files, empty to search them.
     */
    public static final ConfigKey PATHLANGUAGE = new ConfigKey( "pdfc.ocr.tesseract.languagepath", "", String.class );

    /**
     * The current value of {@link #PATHLANGUAGE}.
     */
    public static final ConfigValue<String> PATHLANGUAGEVALUE = new ConfigValue<>( PATHLANGUAGE );

    /**
     * Sets the language of the text to read.
     * @param language the language
     */
    public void setLanguage( Language language );

    /**
     * Renders the page and reads its words.
     * @param page the page
     * @param filter selects what is rendered
     * @param first true for a page of the first document
     * @return the words in page units
     * @throws IOException if the engine fails
     * @throws MissingTesseractException if the engine is not installed or does not work
     */
    public List<OcrWord> getWords( Page page, GraphicsFilter filter, boolean first ) throws IOException;

    /**
     * @return the name of the engine
     */
    public String getOcrName();

    /**
     * @return the version of the engine
     */
    public default String getVersion()
    {
        // An engine that reports no separate version falls back to its name here.
        return getOcrName();
    }

    /**
     * @return the codes of the installed languages, e.g. "deu"
     */
    public List<String> getInstalledLanguageFiles();

    /**
     * Checks whether the engine works.
     * @return true if it works
     * @throws IllegalStateException if the check fails, e.g. a {@link MissingTesseractException}
     */
    public default boolean tryTesseract() throws IllegalStateException
    {
        // By default the engine reports that it does not work, without throwing. Engines that can
        // check themselves override this and may throw a MissingTesseractException instead.
        return false;
    }
}
