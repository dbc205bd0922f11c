package com.inet.pdfc;

import com.inet.annotations.InternalApi;
import com.inet.logging.CoreLoggers;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

/**
 * Holds the loggers of PDFC.
 */
@InternalApi
public abstract class PDFCCore {

    /**
     * PDFC´s core logger.
     */
    public static final Logger LOGGER_CORE;

    /**
     * PDFC´s compare logger.
     */
    public static final Logger LOGGER_COMPARE;

    /**
     * PDFC´s presenter logger.
     */
    public static final Logger LOGGER_PRESENTER;

    static {
        //setup loggers
        CoreLoggers.addLoggers( "PDFC", "Config", "Comparator", "Presenter" );
        // The four names are registered with CoreLoggers before any logger is fetched. "Config" is
        // registered but has no field here.
        LOGGER_CORE = LogManager.getLogger( "PDFC" );
        LOGGER_COMPARE = LogManager.getLogger( "Comparator" );
        LOGGER_PRESENTER = LogManager.getLogger( "Presenter" );
    }
}
