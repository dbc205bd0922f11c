/*
 * Routes painting to a PDF page graphics and forwards the painter's highlight annotations to that
 * page. adapt chooses the adapter only for GraphicsPDF, so other export targets are used as they
 * are and offer no annotations through this type.
 */
package com.inet.pdfc.print.impl;

import com.inet.pdfc.results.painter.AnnotationDrawer;
import com.inet.report.renderer.pdf.GraphicsPDF;
import com.inet.shared.utils.LayerGraphics2D;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * Graphics that draws to the graphics of a PDF page and writes the annotations of the painter as highlight
 * annotations of the page.
 */
public class PdfGraphicsAdapter extends LayerGraphics2D implements AnnotationDrawer {

    private final GraphicsPDF pdf;

    /**
     * @param pdf the graphics of the PDF page
     */
    public PdfGraphicsAdapter( GraphicsPDF pdf ) {
        this.pdf = pdf;
        setGraphics( pdf );
    }

    /**
     * Adapt a graphics of an export for the painter.
     *
     * @param graphics the graphics of the export
     * @return an adapter if the graphics draws to a PDF page, else the graphics itself
     */
    public static Graphics2D adapt( Graphics2D graphics ) {
        return graphics instanceof GraphicsPDF ? new PdfGraphicsAdapter( (GraphicsPDF)graphics ) : graphics;
    }

    @Override
    public void annotateHighlight( Rectangle2D[] area, String text, Color color ) {
        pdf.addHighlightAnnotation( area, text, color );
    }

    @Override
    public Graphics create() {
        // A child graphics wraps a copy of the PDF graphics, so it also implements
        // AnnotationDrawer and forwards annotations to that copy.
        return new PdfGraphicsAdapter( (GraphicsPDF)pdf.create() );
    }
}
