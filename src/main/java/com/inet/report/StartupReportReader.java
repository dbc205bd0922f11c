/*
 * Runnable that ReportEnvironment.initialize starts on its own thread to open and start an
 * external report reader, then register it as the report store when no store is set yet.
 */
package com.inet.report;

import com.inet.report.biff.ReportFileLocator;
import com.inet.report.converter.ReportConverter;

/**
 * Starts the external report reader and registers it as store, if none is registered yet.
 */
final class StartupReportReader implements Runnable {

    @Override
    public void run() {
        try {
            if( ReportStoreProvider.getStore() == null ) {
                ReportConverter converter = ReportStoreProvider.openStore( ReportFileLocator.findReportReader( "reportreaderstart.exe" ) );
                if( ReportHelper.isDebug() ) {
                    ReportHelper.debug( "Starting ReportReaderStart..." );
                }

                // A shutdown hook stops the converter, and setStore lets
                // ReportEnvironment.shutdown2 stop and clear it.
                converter.start();
                Runtime.getRuntime().addShutdownHook( new StopThread( this, converter ) );
                ReportStoreProvider.setStore( converter );
            }
        } catch( ReportException2 e ) {
            // A ReportException2 is shown only in debug mode; any other Throwable has its stack
            // trace printed.
            if( ReportHelper.isDebug() ) {
                ReportHelper.debug( e.getMessage() );
            }
        } catch( Throwable t ) {
            ReportHelper.printStackTrace( t );
        }
    }
}
