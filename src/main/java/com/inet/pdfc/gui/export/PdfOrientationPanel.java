package com.inet.pdfc.gui.export;

import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.OrientationRequested;

/**
 * PDF specific settings for paper size and orientation.
 */
public class PdfOrientationPanel extends PaperSizePanel {

    private int portraitSize;

    private int landscapeSize;

    /**
     * Ctor of the PDF export panel (orientation model).
     *
     * @param printAttributes the print request attributes
     * @param model the model to load
     * @param exportPanel the export panel
     */
    public PdfOrientationPanel(PrintRequestAttributeSet printAttributes, PaperSizeModel model, ExportPanel exportPanel) {
        super(printAttributes, model);
        // Caches the model's width as the portrait size and its height as the landscape size, and
        // refreshes both on every selection change.
        portraitSize = model.getPaperWidthPx();
        landscapeSize = model.getPaperHeightPx();
        model.addSelectionListener(event -> {
            portraitSize = model.getPaperWidthPx();
            landscapeSize = model.getPaperHeightPx();
        });

    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    /**
     * @return the width of the page for the current orientation.
     */
    public int getPageWidth() {
        // Landscape swaps the sizes. With width 595 and height 842, landscape reports width 842
        // and height 595.
        return isLandscape() ? landscapeSize : portraitSize;
    }

    /**
     * @return the height of the page for the current orientation.
     */
    public int getPageHeight() {
        return isLandscape() ? portraitSize : landscapeSize;
    }

    private boolean isLandscape() {
        // A missing OrientationRequested attribute counts as portrait.
        return (OrientationRequested)printAttributes.get(OrientationRequested.class) == OrientationRequested.LANDSCAPE;
    }
}
