package com.inet.viewer;

import java.net.MalformedURLException;
import java.util.Properties;

/**
 * This interface allows to receive all events and errors which may occur anywhere in the viewers even if multiple
 * viewers share a single listener
 */
public interface ViewerListener
{

    /**
     * called when the viewer is ready to start an initial report generation.
     */
    public void onViewerReady();

    /**
     * this method is called in case of an error
     *
     * @param throwable the error cause
     * @param source viewer or container which caused the error
     */
    public void onError( Throwable throwable, Object source );

    /**
     * called on different viewer events, such as page shown, pref shown, refresh pressed, ...
     *
     * @param viewer the representation of the viewer to get the event from
     * @param event the event as String
     * @param result if the event is good or bad (false means e.g. serach string not found)
     */
    public void onEvent( ReportViewer2 viewer, String event, boolean result );

    /**
     * called when a refresh of the report is requested.
     *
     * @param reportViewer the representation of the viewer to refresh
     */
    public void onRefreshRequested( ReportViewer2 reportViewer );

    /**
     * called when an export of the report is requested
     *
     * @param reportViewer the representation of the viewer to export
     */
    public void onExportRequested( ReportViewer2 reportViewer );

    /**
     * called when a HTML link is clicked in the report. This method is responsible for open the URL. This method is
     * called for instance on HTML links in the report viewer.
     *
     * @param url the link URL to open
     * @param targets properties for the targets in the from used Cellx, Parent, Empty
     * @throws MalformedURLException if the URL is not a valid URL
     */
    public void openUrl( String url, Properties targets ) throws MalformedURLException;

    /**
     * called when user parameters must be requested. This method is called when prompts should be asked.
     *
     * @param prompts the parameter fields
     * @param reportDocument the document for extra information for this report.
     * @return true, if the user has provided proper values for the prompts, and this dialog is to be shown again for
     *         another attempt at prompting its data.
     */
    public boolean promptUser( Parameter[] prompts, ReportDocument reportDocument );

}
