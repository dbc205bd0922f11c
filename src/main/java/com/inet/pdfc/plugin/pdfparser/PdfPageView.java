/*
 * Wraps a parsed PDFPage as a model Page that draws itself on demand. The recent error, the bounds
 * and every page boundary are copied at construction, so they stay available after
 * releaseResources drops the PDFPage; from then on renderPage draws nothing and getImage returns a
 * blank image. The PDFPage field is transient, so Java serialization skips it.
 */
package com.inet.pdfc.plugin.pdfparser;

import com.inet.pdfc.model.Page;
import com.inet.pdfc.thread.PdfcSession;
import com.sun.pdfview.PDFPage;
import com.sun.pdfview.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A page backed by a parsed PDFPage that is rendered on demand until its resources are released.
 */
public class PdfPageView extends Page
{
    private transient PDFPage pdfPage;

    private Exception recentError;

    private Rectangle2D bounds;

    /**
     * Holds one entry per PageBoundaries constant, filled in the constructor from the page's named
     * boundaries.
     */
    private Map<PageBoundaries,Rectangle2D> pageBounds=new HashMap<>();

    public PdfPageView(@Nonnull PDFPage page)
    {
        super(page.getPageIndex(), page.getWidth(), page.getHeight(), page.getRotation());
        this.pdfPage = page;
        this.recentError = page.getRecentError();
        this.bounds = page.getBounds();
        for (Page.PageBoundaries pageBoundary : Page.PageBoundaries.values())
        {
            pageBounds.put(pageBoundary,page.getPageBounds(pageBoundary.name()));
        }
        this.dpi = 72;
    }

    @Nonnull
    @Override
    public BufferedImage getImage(int width, int height, @Nullable Rectangle2D imgBounds, boolean drawbg, boolean wait)
    {
        // ARGB image, so it stays fully transparent wherever nothing is drawn, including entirely
        // once the page has been released.
        BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        if (pdfPage != null)
        {
            // The page is drawn into the full width by height rectangle of the image.
            renderPage((Graphics2D)result.getGraphics(), new Rectangle(width, height));
        }
        return result;
    }

    @Override
    public void renderPage(@Nonnull Graphics2D g2d, Rectangle2D imgBounds)
    {
        if (pdfPage == null)
        {
            return;
        }
        PDFRenderer renderer = new PDFRenderer(pdfPage, g2d, imgBounds, Color.WHITE);
        // Down-scaling is turned off only when a session exists and its "ocr.active" property is
        // exactly "true"; otherwise the renderer keeps its default.
        if (PdfcSession.hasSession()
                && "true".equals(PdfcSession.getSession().getSessionProperties().getProperty("ocr.active")))
        {
            // do not scale down while OCR is active
            renderer.setShouldScaleDown(false);
        }
        renderer.go(true);
    }

    @Nullable
    @Override
    public Exception getRecentError()
    {
        return recentError;
    }

    @Override
    @Nonnull
    public Rectangle2D getBounds()
    {
        return bounds;
    }

    @Nullable
    @Override
    public Rectangle2D getPageBounds(PageBoundaries ref)
    {
        return pageBounds.get(ref);
    }

    @Override
    public void releaseResources()
    {
        // Only the page is dropped; bounds, page boundaries and the recent error stay, while later
        // renders produce nothing.
        pdfPage = null;
    }

    void setRecentError(@Nullable Exception recentError)
    {
        this.recentError = recentError;
    }
}
