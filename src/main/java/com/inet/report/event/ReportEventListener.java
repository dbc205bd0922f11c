package com.inet.report.event;

import java.util.EventListener;

/**
 * Listener on an Engine or ReportElement.
 *
 */
public interface ReportEventListener extends EventListener
{

    /**
     * Called when an event of the engine or report element occurs.
     *
     * @param event a event with the engine.
     */
    public abstract void handleEvent( ReportEvent event );

}
