package com.inet.report.pdf.linearize;

import com.inet.report.pdf.image.BitOutputStream;

import java.io.IOException;

/**
 * A table written into the hint stream.
 */
public interface Section {
    /**
     * Write the data of this hint table section.
     *
     * @param stream the bit-based output stream for writing the hint table
     * @throws IOException if writing the hint table fails
     */
    void write(BitOutputStream stream) throws IOException;
}
