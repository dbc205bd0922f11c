package com.inet.pdfc.gui.export;

import com.inet.pdfc.print.PrintPainter;

/**
 * Provides some methods for export objects and panels
 */
public interface ExportHost {

    /**
     * Refreshes the export preview.
     */
    void refreshExport( boolean thuCacheInitially );

    /**
     * Returns the PrintPainter for this Host.
     *
     * @return the PrintPainter
     */
    PrintPainter getPrintPainter();
}
