package com.inet.report.cache;

import com.inet.report.ReportException2;
import com.inet.report.error.ErrorCode;
import com.inet.report.error.Messages;

/**
 * Indicates that a report access was for an invalid page by the caller.
 */
public class PageOutOfRangeException extends ReportException2 {

    /**
     * The number of available pages.
     */
    private int pageCount;

    /**
     * The wanted page.
     */
    private int page;

    /**
     * Create a new {@link PageOutOfRangeException} with the wanted <code>page</code> and the available
     * <code>pageCount</code>
     * 
     * @param page the wanted page
     * @param pageCount the available pages.
     */
    public PageOutOfRangeException(int page, int pageCount) {
        // The ErrorCode name is the message key, with the page and the page count as its two
        // arguments.
        super(Messages.getMsg(ErrorCode.PageOutOfRange.name(), String.valueOf(page), String.valueOf(pageCount)),
                ErrorCode.PageOutOfRange.getCode());
        // Both values are kept so callers can read them without parsing the message.
        this.page = page;
        this.pageCount = pageCount;
    }

    /**
     * Returns the wanted page.
     * 
     * @return the wanted page.
     */
    public final int getPage() {
        return page;
    }

    /**
     * Returns the available number of pages.
     * 
     * @return the available number of pages.
     */
    public final int getPageCount() {
        return pageCount;
    }
}
