/*
 * Extends StateBase with the band data of the builder and a saved length of the command buffer.
 * saveElements stores the buffer size, and restoreElements truncates the buffer back to that size.
 */
package com.inet.report.html.render2;

import com.inet.report.layout.element.StateBase;

/**
 * A saved state of the renderer: the engine state, the length of the command buffer and the band position of the
 * builder. Restoring it drops the commands written after the save.
 */
class RowState extends StateBase {

    /**
     * The lowest row bottom of the builder.
     */
    int bandBottom;

    /**
     * The current band of the builder.
     */
    Band currentBand;

    /**
     * Starts at 0, so a restore without an earlier save truncates the buffer to length 0.
     */
    private int elementCount;

    /**
     * Saves the length of the command buffer.
     * @param elements the command buffer
     */
    void saveElements( OperationStack elements ) {
        elementCount = elements.size();
    }

    /**
     * Drops the commands written to the buffer after the save.
     * @param elements the command buffer
     */
    void restoreElements( OperationStack elements ) {
        elements.truncate( elementCount );
    }
}
