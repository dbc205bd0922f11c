package com.inet.pdfc.ocr;

import com.inet.annotations.InternalApi;

import java.io.IOException;

/**
 * Thrown if the OCR engine is not installed or does not work.
 */
@InternalApi
public class MissingTesseractException extends IOException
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
