/*
 * A thread whose run stops the given converter, doing nothing when it is null; the owner is only
 * stored.
 */
package com.inet.report;

import com.inet.report.converter.ReportConverter;

class StopThread extends Thread {
    final ReportConverter worker;
    final StartupReportReader owner;

    StopThread( StartupReportReader owner, ReportConverter converter ) {
        this.owner = owner;
        this.worker = converter;
    }

    @Override
    public void run() {
        if( worker != null ) {
            worker.stop();
        }
    }

}
