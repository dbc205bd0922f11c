/*
 * Contract for a container of several ReportViewer2 instances with one current viewer. It opens,
 * creates, adds, selects and closes viewers, controls the status bar and manages viewer, property
 * and event listeners.
 */
package com.inet.viewer;

import java.beans.PropertyChangeListener;

public interface ViewerContainer extends HasComponent {

    public final static String STATUS_MESSAGE_PROPERTY = "StatusMessage";

    public final static String SCROLL_PANE_BACKGROUND_KEY = "Viewer.scrollPaneBackground";

    public ReportViewer2 getCurrentViewer();

    public int getViewerCount();

    /**
     * Viewers are addressed by index as well as by reference; getViewerCount bounds the index.
     */
    public ReportViewer2 getViewer(int i);

    public void removeViewer(ReportViewer2 viewer);

    public ToolBarHost getViewerState();
    
    public void addViewer(ReportViewer2 viewer, boolean select);

    /**
     * Opens a ReportDocument and returns the ReportViewer2 that shows it.
     */
    public ReportViewer2 openDocument(ReportDocument documentData, boolean keepOpen);

    public void closeViewer(ReportViewer2 reportViewer);

    public ReportViewer2 createViewer(final ReportDocument documentData);

    public void setActiveViewer(int newIndex);

    public void selectViewer(ReportViewer2 viewer) ;

    public void closeAllViewers();

    public void addViewerListener(ViewerListener2 listener);

    public void removeViewerListener(ViewerListener2 listener);

    public void setShowStatusBar(boolean b);

    public boolean isShowStatusBar();
    
    public void setHasStatusBar(boolean b);

    public boolean hasStatusBar();

    public ProgressRegistry getViewerOptions();
    
    public void removePropertyListener(PropertyChangeListener listener);

    public void addPropertyListener(PropertyChangeListener listener);

    public void setViewerEventListener(ViewerListener viewerListener);

    public ViewerListener getViewerEventListener();

    public void exportDocument(String fileName, int format, CustomFunction customFunction);
    
}
