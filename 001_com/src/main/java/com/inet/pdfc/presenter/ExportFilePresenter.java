package com.inet.pdfc.presenter;

/**
 * Abstract Presenter class for all presenters which export to file
 */

public abstract class ExportFilePresenter extends ExportPresenter {

    /**
     * Interface for objects which could accept a print range.
     */
    public interface HasPrintRange {

        /**
         * Limit print output to this range.
         * 
         * @param first starting at this page
         * @param last last page to export
         */
        public void setPrintRange( int first, int last );
    }

    /**
     * -1 for both ends means no range was set. The values are passed on unchanged.
     */
    private int printRangeStart = -1;

    private int printRangeEnd = -1;

    /**
     * Apply the set print range to the given object.
     * 
     * @param target the object to apply the range to.
     */
    protected void applyPrintRange( HasPrintRange target ) {
        target.setPrintRange( this.printRangeStart, this.printRangeEnd );
    }

    /**
     * Limit print output only to the specified range.
     *
     * @param first the first page
     * @param last the last page
     */
    public void setPrintRange( int first, int last ) {
        // The values are stored without checks, so first may exceed last.
        this.printRangeStart = first;
        this.printRangeEnd = last;
    }

}
