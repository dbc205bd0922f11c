package com.inet.report.layout.element;

/**
 * A listener that is notified with a row number.
 */
public interface RowListener {
    /**
     * Interface fields are implicitly public, static and final.
     */
    int LEVEL_ONE = 1;

    int LEVEL_TWO = 2;

    /**
     * Callback for a notification.
     *
     * @param rowNumber the row number
     */
    void onChange(int rowNumber);
}
