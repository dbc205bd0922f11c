package com.inet.pdfc.error;

import com.inet.annotations.InternalApi;
import com.inet.error.ErrorCode;
import com.inet.error.ErrorCodeHelper;

/**
 * Error codes of the comparison. Each constant is bound to a fixed number that callers receive
 * from getErrorCodeNumber, so renumbering changes what clients see.
 */
@InternalApi
public enum PdfcErrorCode implements ErrorCode
{
    /**
     * The pdf document can only be decrypted with a password.
     */
    requiresPassword( 100401 ),

    /**
     * The pdf document can be decrypted, but the supplied password is wrong.
     */
    incorrectPassword( 100403 ),

    /**
     * No corresponding document found.
     */
    noCorrespondingFileFound( 100404 ),

    /**
     * Unable to read the uploaded document(s)
     */
    cannotReadDocument( 100415 ),

    /**
     * No more specific error code is available. Please have a look at the details.
     */
    generalError( 100500 ),

    /**
     * There is no PDF parser suited for parsing the PDF document
     */
    noParserAtAll( 100503 ),

    /**
     * No parser found for one of the PDF documents.
     */
    noParserForFile( 100504 ),

    /**
     * There is a saved context for the requested session but the saved file is no longer available.
     */
    savedValueNoLongerExists( 101010 ),

    /**
     * Spawning is not implemented.
     */
    spawnNotImplemented( 101012 ),

    /**
     * The directory or file could not be created.
     */
    cannotCreateFileOrFolder( 101013 ),

    /**
     * Not enough space on the temp directory.
     */
    insufficientTempSpace( 101101 ),

    /**
     * While writing cache for comparison result an error occurred.
     */
    errorWhileWritingCache( 101102 ),

    /**
     * While reading cache for comparison result an error occurred.
     */
    errorWhileReadingCache( 101103 ),

    /**
     * An error occurred while fetching a page.
     */
    errorWhileFetchingPage( 101200 ),

    /**
     * The quota has been exceeded.
     */
    quotaExceed( 101295 ),

    /**
     * Errors occur while comparing two document contents.
     */
    errorWhileComparing( 101600 ),

    /**
     * Errors occur while the comparison results are presented.
     */
    errorWhilePresenting( 101700 );

    /**
     * Enum constants are constructed before this block runs, so every code exists when the class
     * is registered on first load.
     */
    static
    {
        ErrorCodeHelper.register( PdfcErrorCode.class );
    }

    private int code;

    /**
     * Create a ErrorCode enum entry
     */
    PdfcErrorCode( int code )
    {
        this.code = code;
    }

    @Override
    public int getErrorCodeNumber()
    {
        return code;
    }
}
