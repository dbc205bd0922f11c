package com.inet.pdfc.server;

import com.inet.id.GUID;
import com.inet.logging.EventLog;

import java.util.Locale;
import java.util.Properties;

/**
 * All events that can happen in a comparison.
 * 
 *
 */
public enum ComparisonEvent {
    ComparisonCreated,
    ComparisonDeleted,
    ComparisonPublished,
    ComparisonUnpublished,
    ComparisonStarted,
    ComparisonFinished,
    ExportFinished,
    DocumentChanged,
    ProfileChanged;

    /**
     * All constants share one event log named "comparisons", which ComparisonCountWidget reads
     * back.
     */
    private static final EventLog<ComparisonEvent> eventLog = EventLog.register("comparisons");

    /**
     * Logs an event for the given Comparison.
     * 
     * @param comparisonID The comparison-GUID the event is for
     * @param args Additional arguments for the event message
     */
    public void logEvent(GUID comparisonID, Object... args) {
        // The comparison ID is always the first message argument, followed by the caller's args. A
        // null args array yields just the ID.
        Object[] allArgs = new Object[args != null ? args.length + 1 : 1];
        allArgs[0] = comparisonID;
        if (args != null && args.length > 0) {
            System.arraycopy(args, 0, allArgs, 1, args.length);
        }
        Properties properties = new Properties();
        properties.setProperty("guid", comparisonID.toString());
        // The message key is "eventlog." plus the constant name, e.g.
        // "eventlog.ComparisonCreated", formatted in the server's default locale.
        String msg = PDFCServerPlugin.MSG.getMsg(Locale.getDefault(), "eventlog." + name(), allArgs);
        eventLog.log(this, msg, null, comparisonID);
    }
}
