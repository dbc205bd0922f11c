package com.inet.pdfc.ocr;

import com.inet.annotations.InternalApi;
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
     * @throws IOException if the engine fails, e.g. a {@link MissingTesseractException}
     */
    public List<OcrWord> getWords( Page page, GraphicsFilter filter, boolean first ) throws IOException;

    /**
     * @return the name of the engine
     */
    public String getOcrName();

    /**
     * @return the version of the engine
     */
    public String getVersion();

    /**
     * @return the codes of the installed languages, e.g. "deu"
     */
    public List<String> getInstalledLanguageFiles();

    /**
     * Checks whether the engine works.
     * @return true if it works
     * @throws IllegalStateException if the check fails
     */
    public boolean tryTesseract() throws IllegalStateException;
}
