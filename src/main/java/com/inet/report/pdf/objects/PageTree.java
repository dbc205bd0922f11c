package com.inet.report.pdf.objects;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.biff.UnitConverter;
import com.inet.report.font3.PageLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates the basic PDF Tree. If the document settings request a media box per page, the tree writes no page size.
 *
 */
public class PageTree extends PdfBlockObject {

    /**
     * Holds each page's reference bytes as captured when the page was added or replaced.
     */
    private List<byte[]> elements;

    /** Width of pages in twips according to {@link #size} */
    private int pageWidth;
    /** Height of pages in twips according to {@link #size} */
    private int pageHeight;

    private final PageLayout size;

    protected PageTree(PdfDocumentContext document, PageLayout size) {
        super(document, WriteMode.INDIRECT_FOOT);
        elements = new ArrayList<>(1);
        this.size = size;
        this.pageWidth = size.getWidth();
        this.pageHeight = size.getHeight();
    }

    public void addPage(PdfPage page) {
        // Page numbers are 1-based in insertion order. The page's reference bytes are captured
        // now, so the page needs its object number first.
        page.setPageNumber(elements.size() + 1);
        elements.add(page.getCachedBytes());
    }

    @Override
    protected final void writeEntries(OutputBuffer buf) {
        buf.write(PdfConstants.PAGES_TYPE);
        // The page count is written directly after PAGES_TYPE.
        buf.writeIntAsString(elements.size());
        buf.write(PdfConstants.KIDS_KEY);
        for (byte[] element : elements) {
            buf.write(element);
        }
        buf.write(']');

        // With a media box per page the tree writes no size, and each page supplies its own.
        if ( !getDocument().getSettings().isMediaBoxPerPage()) {
            buf.write(PdfConstants.MEDIA_BOX);
            buf.writeFloat((float)UnitConverter.fromTwips(pageWidth));
            buf.write(' ');
            buf.writeFloat((float)UnitConverter.fromTwips(pageHeight));
            buf.write(']');
        }
    }

    public int getPageWidth() {
        return size.getWidth();
    }

    public int getPageHeight() {
        return size.getHeight();
    }
    
    /**
     * Compares against the size captured at construction, in twips.
     */
    boolean sizeDiffers(int width, int height) {
        return width != pageWidth || height != pageHeight;
    }

    /**
     * index is 0-based, whereas page numbers start at 1. The replacement page's number is not
     * changed.
     */
    public void replacePage(int index, PdfPage page) {
        elements.set(index, page.getCachedBytes());
    }
}
