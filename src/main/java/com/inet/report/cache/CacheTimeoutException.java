package com.inet.report.cache;

import com.inet.report.ReportException2;

/**
 * Exception, identifying a situation, where a request requires more time than avaliable by the
 * configured cache parameters.
 */
public class CacheTimeoutException extends ReportException2 {

    private static final long serialVersionUID = -6451171183247603616L;

    /**
     * Default constructor.
     */
    public CacheTimeoutException() {
        // Carries the message "Timeout" and code 2003, with no cause and no key attached.
        super( "Timeout", 2003 );
    }

}
