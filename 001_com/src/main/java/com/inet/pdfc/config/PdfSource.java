package com.inet.pdfc.config;

import com.sun.pdfview.PDFFile;

import java.io.IOException;

/**
 * This abstract class represents a class that can provide access to a PDF document,
 * e.g. a File. For more information, see sub-classes that implement {@code PdfSource}.
 * 
 * <p>
 * This class is intended to be used as 'Factory' to get access to the document stream.
 * 
 */
public abstract class PdfSource implements Comparable<PdfSource> {

    /** @return filename including file extension. */
    public abstract String getName();

    /** @return timestamp of the last modification in milliseconds. */
    public abstract long getLastModified();
    
    /**
     * For file sources this is the length in bytes.
     */
    public abstract long getSize();

    /**
     * @throws IOException if loading the pdf document fails.
     * @return pdf document as parsed {@link PDFFile}.
     */
    public abstract PDFFile getContent() throws IOException;
    

    @Override
    public int compareTo(PdfSource o) {
        // A null source sorts before every source.
        if (o == null) {
            return 1;
        }
        int res = getName().toLowerCase().compareTo(o.getName().toLowerCase());
        // Ties in the case-insensitive order are broken case-sensitively, so "A.pdf" sorts before
        // "a.pdf".
        return (res != 0) ? res : getName().compareTo(o.getName());
    }

}
