// Stand-in for the platform's interface com.inet.taskplanner.server.api.result.PrintResult (the maker's platform is not served by any registry).
package com.inet.taskplanner.server.api.result;

import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.print.attribute.PrintRequestAttributeSet;

/**
 * A result that is printed, page by page.
 */
public interface PrintResult extends Result, Printable {

    @Override
    default List<ResultFlavor> getFlavors() {
        return Collections.singletonList( ResultFlavor.PRINT );
    }

    /**
     * Sets the attributes of the print job for this result.
     *
     * @param printerJob the print job
     * @param requestedAttributeSet the attributes, to change
     */
    void updateAttributes( @Nonnull PrinterJob printerJob, @Nonnull PrintRequestAttributeSet requestedAttributeSet );
}
