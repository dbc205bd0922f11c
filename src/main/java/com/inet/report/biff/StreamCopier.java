package com.inet.report.biff;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class is used to write the data from an InputStream to an OutputStream
 */
public class StreamCopier {
    /**
     * the InputStream from which to read.
     */
    private InputStream m_in = null;

    /**
     * The OutputStream to write the read data.
     */
    private OutputStream m_out = null;

    /**
     * Cstr. with two streams.
     *
     * @param in read data
     * @param out write data
     */
    public StreamCopier(InputStream in, OutputStream out) {
        m_in = in;
        m_out = out;
        if ((m_in == null) || (m_out == null)) {
            throw new IllegalArgumentException("The passed InputStream/OutputStream was null");
        }
    }

    /**
     * Copy all bytes.
     *
     * @throws IOException IO error
     */
    public void copyAll() throws IOException {
        // -1 means no limit (Long.MAX_VALUE).
        copy(-1);
    }

    /**
     * Copy a number of bytes.
     *
     * @param b max number of bytes.
     * @throws IOException IO error
     */
    public void copy(long b) throws IOException {
        int bytesRead = 0;
        byte[] buffer = new byte[3072];
        int numberOfRepeats = 10;
        // b != -1 means: the amount of bytes to copy is defined
        long maxBytes = (b == -1) ? Long.MAX_VALUE : b;

        do {
            // The buffer shrinks to the remaining count so a read never goes past the limit.
            // Example: b=5000 reads 3072 bytes, then 1928.
            if (maxBytes < 3072) {
                buffer = new byte[(int)maxBytes];
            }
            bytesRead = m_in.read(buffer);
            switch (bytesRead) {
            case -1: // end of stream reached
                return;
            // Up to ten empty reads are tolerated, 10 ms apart, across the whole copy; the counter
            // is never reset after data arrives.
            case 0: // may be not the end of the stream - but wait...
                if (numberOfRepeats == 0) {
                    return; // break the endless loop
                } else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ignore) {
                        // ignored
                    }
                }
                numberOfRepeats--;
                break;
            default:
                m_out.write(buffer, 0, bytesRead);
                maxBytes -= bytesRead; // maxBytes is the remaining number of bytes to copy
            }
        } while (maxBytes != 0);
    }

    /**
     * Copy and close Streams.
     *
     * @throws IOException IO error
     */
    public void copyAndClose() throws IOException {
        copyAll();
        // Both streams are closed after the copy returns, input first.
        m_in.close();
        m_out.close();
    }
}
