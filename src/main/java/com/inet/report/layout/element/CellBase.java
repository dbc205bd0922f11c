package com.inet.report.layout.element;

import com.inet.report.FormulaValueHelper;
import com.inet.report.SectionFormat;

/**
 * Base class for group elements, top, bottom, level header
 */
public class CellBase {

    private final SectionFormat item;

    public CellBase( SectionFormat item ) {
        this.item = item;
    }

    /**
     * Line break after elements of group element.
     * 
     * @return true, if a line break is executed; else false
     */
    public boolean hasRowRange() {
        // Reads the print-at-bottom-of-page setting of the section format, resolved from its
        // formula and flag with a null context.
        return FormulaValueHelper.getFormBoolean( item.getPrintAtBottomOfPageFormula(), item.isPrintAtBottomOfPage(),
                                                  null );
    }

    /**
     * Line break after group.
     * 
     * @return true, if a line break is executed; else false
     */
    public boolean hasColumnRange() {
        // Reads the reset-page-number-after setting.
        return FormulaValueHelper.getFormBoolean( item.getResetPageNumberAfterFormula(), item.isResetPageNumberAfter(),
                                                  null );
    }

    /**
     * new page after group?
     * 
     * @return true, if a new page; else false
     */
    public boolean hasLabelRange() {
        // Reads the new-page-after setting.
        return FormulaValueHelper.getFormBoolean( item.getNewPageAfterFormula(), item.isNewPageAfter(), null );
    }

    /**
     * new page before group?
     * 
     * @return true, if a new page; else false
     */
    public boolean hasTotalRange() {
        // Reads the new-page-before setting.
        return FormulaValueHelper.getFormBoolean( item.getNewPageBeforeFormula(), item.isNewPageBefore(), null );
    }

}
