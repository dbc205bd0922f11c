package com.inet.pdfc.print;

import com.inet.report.font2.FontContextProvider;
import com.inet.report.font2.FontResolver;
import com.inet.report.font2.ThreadLocalFontContextProvider;

/**
 * Font context provider that uses the inherited context while exporting and the given source otherwise.
 */
public class PrintEngineAdapter extends ThreadLocalFontContextProvider
{

    /**
     * Used whenever no export is running, so it must not be null in that case.
     */
    private FontContextProvider source;

    /**
     * Create a new instance.
     *
     * @param source the default source for font resolution.
     */
    public PrintEngineAdapter( FontContextProvider source )
    {
        this.source = source;
    }

    @Override
    public FontResolver getContext()
    {
        // During an export the thread-local context of the superclass is used instead of the given
        // source.
        if( PdfExporter.isExporting() )
        {
            return super.getContext();
        }
        return source.getContext();
    }
}
