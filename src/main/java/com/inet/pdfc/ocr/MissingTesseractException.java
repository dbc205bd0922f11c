/*
 * Signals that the OCR engine is missing or does not work. Extending IllegalStateException keeps
 * it unchecked, so it can leave OcrUsage.getWords, whose signature declares only IOException, and
 * it fits the throws clause of tryTesseract.
 */
package com.inet.pdfc.ocr;

import com.inet.annotations.InternalApi;

/**
 * Thrown if the OCR engine is not installed or does not work.
 */
@InternalApi
public class MissingTesseractException extends IllegalStateException
{
    /**
     * @param message the message
     */
    public MissingTesseractException( String message )
    {
        super( message );
    }

    /**
     * @param message the message
     * @param cause the cause
     */
    public MissingTesseractException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
