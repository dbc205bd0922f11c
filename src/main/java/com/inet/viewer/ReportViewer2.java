/*
 * Declares what a report viewer offers its callers, with the integer codes and property name
 * strings that its methods and callers share. The codes fall into separate families: page layout
 * modes, zoom modes, display bits, group levels and loading status. A value means something only
 * together with the method that takes it.
 */
package com.inet.viewer;

import java.awt.Component;
import java.awt.print.PrinterJob;
import java.util.Properties;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;

/**
 * A viewer for a single ReportDocument, covering navigation, zoom, view and display modes,
 * printing and export. Long-running operations return a Progress.
 */
public interface ReportViewer2 extends HasComponent {

    /**
     * MODE_NONE is 0, while the three real layouts use 1 to 3, so zero stays free to mean no mode.
     */
    public final static int MODE_NONE = 0;
    public final static int MODE_SINGLE = 1;
    public final static int MODE_DOUBLE = 2;
    public final static int MODE_CONTINUOUS = 3;

    /**
     * Zoom mode codes start at 1 and reuse the numbers of MODE_SINGLE, MODE_DOUBLE and
     * MODE_CONTINUOUS, so a zoom mode and a view mode cannot be told apart by value alone.
     */
    public final static int ZOOM_MODE_FIXED = 1;
    public final static int ZOOM_MODE_FIT_WIDTH = 2;
    public final static int ZOOM_MODE_FIT_PAGE = 3;

    /**
     * Distinct bits 1, 2, 4 and 8, declared out of numeric order: LIST is 2 and GRID is 4.
     */
    public final static int DISPLAY_PLAIN = 1;
    public final static int DISPLAY_GRID = 4;
    public final static int DISPLAY_LIST = 2;
    public final static int DISPLAY_DETAIL = 8;
    
    /**
     * Integer.MAX_VALUE, so no page number can exceed it.
     */
    public final static int NO_PAGE_LIMIT = Integer.MAX_VALUE;

    /**
     * Group levels run from 1 to 12.
     */
    public final static int GROUP_LEVEL_1 = 1;
    public final static int GROUP_LEVEL_2 = 2;
    public final static int GROUP_LEVEL_3 = 3;
    public final static int GROUP_LEVEL_4 = 4;
    public final static int GROUP_LEVEL_5 = 5;
    public final static int GROUP_LEVEL_6 = 6;
    public final static int GROUP_LEVEL_7 = 7;
    public final static int GROUP_LEVEL_8 = 8;
    public final static int GROUP_LEVEL_9 = 9;
    public final static int GROUP_LEVEL_10 = 10;
    public final static int GROUP_LEVEL_11 = 11;
    public final static int GROUP_LEVEL_12 = 12;

    /**
     * Zoom range from 1% (0.01) to 12800% (128.0).
     */
    public final static float MIN_ZOOM_FACTOR = 0.01f;
    public final static float MAX_ZOOM_FACTOR = 128.0f;

    public final static int NO_SELECTION = 0;

    /**
     * These are the only status codes declared here, and 0 is not among them.
     */
    public final static int STATUS_LOADING = 1;
    public final static int STATUS_FINISHED = 2;

    /**
     * Negative, so it can never collide with a real page index.
     */
    public final static int NO_PAGE_INDEX = -1;

    /**
     * Each property string differs from its constant name; for example VIEW_AT_END_PROPERTY holds
     * "ViewIsAtEndOfReport", so a lookup must use the constant or that exact string.
     */
    public final static String TIMESTAMP_PROPERTY= "Timestamp";
    public static final String LOADING_STATUS_PROPERTY = "LoadingStatus";
    public static final String VIEW_AT_END_PROPERTY = "ViewIsAtEndOfReport";
    public static final String VIEW_MODE_PROPERTY = "ViewMode";
    public static final String TOTAL_PAGE_COUNT_PROPERTY = "TotalPageCount";
    public static final String CURRENT_PAGE_PROPERTY = "CurrentPage";
    public static final String ZOOM_FACTOR_PROPERTY = "ZoomFactor";

    public HashPrintRequestAttributeSet createPrintAttributes(int fromIndex, int toIndex);

    public Progress getPageImage(int pageIndex, int pageSectionWidth, boolean fitWidth);

    /**
     * Returns a Progress instead of blocking until printing ends.
     */
    public Progress printPages(int startPage, int endPage, final PrinterJob printerJob);

    public Progress printWith(final PrinterJob printerJob, final PrintRequestAttributeSet attributeSet);

    public Progress getPrintJob();
    
    public Progress exportTo(int index, String fileName);
    
    public Progress createExport(Properties exportProperties);

    public boolean isReady();

    public void handleError(Throwable progressException);

    public TreePanel getToolbar();

    public NavigationPanel getNavigator();

    public NavigationPanel getSidebar();

    public TreePanel getParameterPanel();

    public void addViewComponent(Component component);

    public void removeViewComponent(Component component);

    public void reload();

    public void refresh();

    public void cancel();

    public void gotoPage(int pageNumber);
    
    public int getCurrentPage();

    public int getTotalPages();

    public void previousPage();

    public void nextPage();

    public void lastPage();

    public void setViewMode(int viewMode);

    public int getViewMode();

    /**
     * MIN_ZOOM_FACTOR and MAX_ZOOM_FACTOR declare the range for this factor, on the scale where
     * 1.0 is 100%.
     */
    public void setZoomFactor(float zoomFactor);

    public void setStatus(int status);

    public int getStatus();

    public float getZoomFactor();

    /**
     * Because each DISPLAY_ value is a single bit, any OR of them is unique; for example
     * DISPLAY_PLAIN | DISPLAY_DETAIL gives 9, which no single constant or other pair yields.
     */
    public void setDisplayMode(int displayMode);

    public int getDisplayMode();

    public void setShowToolbar(boolean b);

    public boolean isShowToolbar();

    public ReportDocument getReportDocument();

    public ViewerContainer getDocumentManager();
    
    public String getReportTitle();

    /**
     * GROUP_LEVEL_1 to GROUP_LEVEL_12 are the values declared for this level.
     */
    public int getGroupLevel();

    public void setGroupLevel(int groupLevel);

    public void setParameterPanelVisible(boolean b);

    public boolean isSearchable();

    public boolean isPageLimitExceeded();

    public boolean isCancelled();

}
