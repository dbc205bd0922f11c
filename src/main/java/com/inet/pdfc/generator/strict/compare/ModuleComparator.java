package com.inet.pdfc.generator.strict.compare;

import com.inet.pdfc.generator.model.DiffGroupImpl;
import com.sun.pdfview.PDFPage;

import java.util.List;

/**
 * A module comparator that compares two pages
 */
public interface ModuleComparator
{

    /**
     * Compare two pages
     * @param left
     * @param right
     * @param leftPageOffset
     * @param rightPageOffset
     * @return the diff groups
     */
    public List<DiffGroupImpl> compare(PDFPage left, PDFPage right, int leftPageOffset, int rightPageOffset);
}
