package com.inet.pdfc.gui.export;

import com.inet.pdfc.print.PrintPainter;

/**
 * A minimal interface to refresh the export preview and to access its
 * {@link PrintPainter}
 */
public interface ExportPreviewHost
{

    /**
     * Update preview based on the settings, if there was any
     */
    public void refreshPreview(boolean fileOnly);

    /**
     * @return the painter used for generating
     */
    public PrintPainter getPrintPainter();
}
