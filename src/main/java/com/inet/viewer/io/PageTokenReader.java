package com.inet.viewer.io;

import com.inet.viewer.BinaryResponse;
import com.inet.viewer.ReportException;

/**
 * A view of page tokens for information that has to be put in other arhive parts.
 * This avoids reading the page token stream several times.
 */
class PageTokenReader extends BinaryResponse {
    private String version;

    private boolean tokensRead;

    private ReportException error;

    private boolean promptsFound;

    private int maxWidth = -1;

    /**
     * Create the page token stream reader.
     * 
     * @param data
     *            the page token stream
     */
    PageTokenReader(byte[] data) {
        super();
        this.data = data;
    }

    @Override
    public void parse() {
        // Set before parsing, so the getters below stop throwing even if parsing ends early.
        tokensRead = true;
        super.parse();
    }

    @Override
    protected boolean readTag(int identifier) {
        switch (identifier) {
        case 0: // version
            version = readString();
            break;
        case 1: // throw exception
            // The only token that returns false; all others return true.
            error = readException();
            return false;
        case 10:
            // Each object in the list is an ID, then a length that counts the bytes after it. For
            // example, with length 40 starting at offset 100, the next object starts at 140
            // however few fields were read.
            final int lenAfterList = blockLength + blockStart; // end of the token data
            int iD;
            int objectCount = 0;
            while (offset < lenAfterList) {
                iD = readInt(); // ID
                int length = readInt(); // length
                int offsetBeforeObject = offset;
                String name = readString(); // name
                int x = readInt(); // x
                int y = readInt(); // y
                int width = readInt(); // width;
                int height = readInt(); // height
                // Only objects with positive width and height count, so maxWidth stays -1 when
                // none is visible.
                boolean visible = width > 0 && height > 0;
                if (visible) {
                    maxWidth = Math.max(maxWidth, width);
                }
                offset = offsetBeforeObject + length;
                objectCount++;
            }
            break;
        case 80:
            // Any non-null prompt list counts, even an empty one. A later prompt token with a null
            // list sets this back to false.
            promptsFound = readPrompts() != null;
            break;
        default:
            break;
        }
        return true;
    }

    /**
     * @return the client version
     */
    String getVersion() {
        // Every getter throws IllegalStateException until parse has been called.
        if (!tokensRead) {
            throw new IllegalStateException("must first call parse()");
        }
        return version;
    }

    /**
     * @return the exception that was thrown on the server side, or null if no exception
     */
    ReportException getError() {
        if (!tokensRead) {
            throw new IllegalStateException("must first call parse()");
        }
        return error;
    }

    /**
     * @return true, if the page token data contains a parameter request
     */
    boolean hasPrompts() {
        if (!tokensRead) {
            throw new IllegalStateException("must first call parse()");
        }
        return promptsFound;
    }

    /**
     * @return the maximum with of all objects in the page.
     */
    int getMaxWidth() {
        if (!tokensRead) {
            throw new IllegalStateException("must first call parse()");
        }
        return maxWidth;
    }
}
