/*
 * Extends BinaryResponse by reading tag type 121 into a boolean that isPageLimitExceeded returns;
 * every other tag goes to the superclass.
 */
package com.inet.viewer;

public class LimitedArchiveReader extends BinaryResponse {

    private boolean pageLimitExceeded;

    @Override
    protected boolean readTag(int type) {
        if (type == 121) {
            pageLimitExceeded = readBoolean();
            return true;
        }
        return super.readTag(type);
    }

    boolean isPageLimitExceeded() {
        return pageLimitExceeded;
    }
}
