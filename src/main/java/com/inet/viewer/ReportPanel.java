package com.inet.viewer;

import com.inet.report.config2.ViewOption;
import com.inet.report.config2.ViewOptionMap;
import com.inet.export.dialog.ExportDialog;
import com.inet.viewer.messages.Messages;
import com.inet.print.CustomMediaSizeName;
import com.inet.print.FormPrintAttribute;
import com.inet.print.PrintSupport;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Properties;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PageRanges;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * This panel is the component to display a report document. It shows the tree view, the page view
 * and the status bar. To load/refresh the report data call #reload() of this panel.
 */
public class ReportPanel extends JPanel implements ReportViewer2
{
    private final ReportTabbedPane treeView;

    private final ReportScrollPane pageView;

    private final ViewerStatusBar bottomBar;

    private final ReportViewer host;

    private JSplitPane splitPane;

    private boolean splitEnabled = true;

    private boolean splitCollapsed = false;

    private boolean printing = false;

    private boolean interactive = true;

    /**
     * The same Properties instance is passed to every export dialog opened from this panel.
     */
    private final Properties exportProperties = new Properties();

    /** The status of initial the visibility of the toolbar. */
    private boolean toolbarVisible;

    /**  The status of setShowToolbar(). null if it was never set. */
    private Boolean enabledOverride;

    /**
     * Row 1 spans both columns with weight 0, so the bottom bar keeps its preferred height and
     * stretches only horizontally.
     */
    private final GridBagConstraints bottomConstraints = new GridBagConstraints( 0, 1, 2, 1, 0.0, 0.0,
                                                                                 GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 );

    /**
     * Row 0 has all the weight, so the page view or split pane takes every extra pixel.
     */
    private final GridBagConstraints viewConstraints = new GridBagConstraints( 0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.WEST,
                                                                               GridBagConstraints.BOTH, new Insets(
                                                                                                                    0, 0, 0, 0 ), 0, 0 );

    /**
     * Runs on the event thread after layout. With dividerLocation still 0 the divider sits at the
     * left edge until updateDividerLocation has computed a width.
     */
    private Runnable dividerTask = new Runnable()
    {
        public void run()
        {
            splitPane.resetToPreferredSizes();
            splitPane.setDividerLocation( dividerLocation );
        }
    };

    private int dividerLocation = 0;

    private ActionListener refreshListener = new ActionListener()
    {
        @Override
        public void actionPerformed( ActionEvent e )
        {
            pageView.promptAndRefresh();
        }
    };

    /**
     * Starts with delay 0 and is not started until setGroupLevel is given a non-zero delay. The
     * listener runs on the event thread.
     */
    private Timer refreshTimer = new Timer( 0, refreshListener );

    private boolean pageLimitExceeded;

    private boolean truncated;

    private static PrintService lastPrintService;

    /**
     * Create the new <code>ReportPanel</code> for the passed {@link ReportViewer}
     * @param rv the {@link ReportViewer} to display in this panel
     * @param optionMap the view options
     * @param listener the viewer listener
     */
    ReportPanel( ReportViewer rv, ViewOptionMap optionMap, ViewerListener listener )
    {
        host = rv;
        // Interactive unless the drilldown option is exactly drilldownDisabled.
        // setParameterPanelVisible can overwrite this later.
        interactive = optionMap.getOption( ViewOption.drilldownKey ) != ViewOption.drilldownDisabled;

        setLayout( new GridBagLayout() );
        setPreferredSize( ReportViewer.DEFAULT_SIZE );
        treeView = new ReportTabbedPane( this );
        pageView = new ReportScrollPane( this, optionMap, listener );
        bottomBar = new ViewerStatusBar( this );
        createSplitPane( treeView, pageView );
        // Adding pageView here moves it out of the split pane just created, so the panel starts
        // with the page view alone. setSplitVisible(true) or removeViewComponent rebuilds the
        // split pane.
        add( pageView, viewConstraints );
        if( host.hasStatusBar() )
        {
            add( bottomBar, bottomConstraints );
        }
        PrintSupport.initResource();
    }

    /**
     * Attach the passed {@link ReportDocument} to the {@link ReportViewer}
     * @param document the report to attach
     */
    void setDocument( ReportDocument document )
    {
        pageView.attachDocument( document );
        // Queued after attaching so the divider is reset once the new document's layout is
        // pending.
        SwingUtilities.invokeLater( dividerTask );
    }

    /**
     * Called if an error occur
     * @param throwable the occurred error
     */
    public void handleError( Throwable throwable )
    {
        getHost().handleError( throwable, this );
    }

    /**
     * Get the parameter/group tree component.
     * @return the tree component
     */
    public TreePanel getToolbar()
    {
        return treeView;
    }

    /**
     * Get the navigation panel to da actions on the report.
     * @return the navigation panel.
     */
    public NavigationPanel getNavigator()
    {
        return bottomBar;
    }

    PropertyNotifier getNotifier()
    {
        return pageView;
    }

    /**
     * The {@link NavigationPanel} will be removed from this client panel
     * and will be returned
     * @return the navigation panel.
     */
    public NavigationPanel getSidebar()
    {
        // Container.remove does nothing if the bar is not a child, so repeated calls are harmless.
        // The bar is returned either way.
        remove( bottomBar );
        revalidate();
        repaint();
        return getNavigator();
    }

    /**
     * The parameter config panel will be removed from this client panel
     * and will be returned
     * @return the parameter config panel.
     */
    public TreePanel getParameterPanel()
    {
        if( splitEnabled )
        {
            setSplitVisible( false );
        }
        // Set after setSplitVisible(false), so later setSplitVisible(true) calls keep the tree
        // hidden.
        splitCollapsed = true;
        return getToolbar();
    }

    /**
     * Reload the report.
     */
    public void reload()
    {
        // Restarting an active timer makes the next automatic refresh count from this manual
        // reload instead of firing shortly after it.
        if( refreshTimer.getDelay() != 0 )
        {
            refreshTimer.restart();
        }
        pageView.reload();
        treeView.reload();
    }

    /**
     * Refresh the report.
     */
    public void refresh()
    {
        if( refreshTimer.getDelay() != 0 )
        {
            refreshTimer.restart();
        }
        pageView.refresh();
        treeView.reload();
    }

    /**
     * Cancels the reload of the report.
     */
    public void cancel()
    {
        if( refreshTimer.getDelay() != 0 )
        {
            refreshTimer.restart();
        }
        pageView.cancel();
        treeView.reload();
    }

    /**
     * Show the next report page in the viewer.
     */
    public void nextPage()
    {
        pageView.nextPage();
    }

    /**
     * Show the previous report page in the viewer.
     */
    public void previousPage()
    {
        pageView.previousPage();
    }

    /**
     * Jump to report page.
     * @param page the page number
     */
    public void gotoPage( int page )
    {
        pageView.goToPage( page );
    }

    /**
     * Jump to last page.
     */
    public void lastPage()
    {
        pageView.goToLastPage();
    }

    public void setViewMode( int mode )
    {
        pageView.setViewMode( mode );
    }

    /**
     * Apply common report settings to a print request. The settings values are in 1/1440 inch.
     */
    static void applyPageSettings( ViewerSettings settings, PrintRequestAttributeSet attr )
    {
        if( settings == null )
        {
            return;
        }
        // The settings values are in 1/1440 inch, so 1440 is one inch. Only a getOrientation() of 2
        // selects LANDSCAPE and swaps width and height below; any other value requests PORTRAIT.
        // Attributes already in the set are never overwritten.
        boolean portrait = settings.getOrientation() != 2;
        if( attr.get( OrientationRequested.class ) == null )
        {
            attr.add( portrait ? OrientationRequested.PORTRAIT : OrientationRequested.LANDSCAPE );
        }
        if( attr.get( MediaPrintableArea.class ) == null )
        {
            if( portrait )
            {
                // The MediaPrintableArea arguments are x, y, width and height in inches, taken
                // from the settings getters in the order shown for each orientation.
                attr.add( new MediaPrintableArea( settings.getLeftMargin() / 1440f, settings.getTopMargin() / 1440f,
                                                  settings.getPrintableWidth() / 1440f, settings.getPrintableHeight() / 1440f,
                                                  MediaPrintableArea.INCH ) );
            }
            else
            {
                attr.add( new MediaPrintableArea( settings.getTopMargin() / 1440f, settings.getRightMargin() / 1440f,
                                                  settings.getPrintableHeight() / 1440f, settings.getPrintableWidth() / 1440f,
                                                  MediaPrintableArea.INCH ) );
            }
        }
        if( attr.get( Media.class ) == null )
        {
            // Worked example: 8640 + 1440 + 2160 = 12240 twips, / 1440 = 8.5 inch wide.
            float width = PageView.pageWidth( settings ) / 1440f;
            float height = PageView.pageHeight( settings ) / 1440f;
            if( !portrait )
            {
                float currentWidth = width;
                width = height;
                height = currentWidth;
            }

            // A standard media name is used only if it is within one percent of the computed size
            // in both dimensions; otherwise a custom size with the exact values is added.
            MediaSizeName mediaSizeName = MediaSize.findMedia( width, height, MediaPrintableArea.INCH );
            MediaSize ms = MediaSize.getMediaSizeForName( mediaSizeName );
            if( mediaSizeName == null || ms == null || !isMediaMatch( width, height, ms ) )
            {
                mediaSizeName = new CustomMediaSizeName( width, height, MediaPrintableArea.INCH );
            }
            attr.add( mediaSizeName );
        }
    }

    /**
     * Checks whether the passed size matches the media size within one percent.
     */
    private static boolean isMediaMatch( float width, float height, final MediaSize mediaSize )
    {
        // Worked example: 8.6 / 8.5 = 1.0118 is outside 0.99..1.01 and fails, while 8.55 / 8.5 =
        // 1.0059 passes.
        float widthPer = width / mediaSize.getX( MediaSize.INCH );
        if( widthPer < 0.99 || 1.01 < widthPer )
        {
            return false;
        }
        float heightPer = height / mediaSize.getY( MediaSize.INCH );
        if( heightPer < 0.99 || 1.01 < heightPer )
        {
            return false;
        }
        return true;
    }

    /**
     * Setup the {@link PrintRequestAttributeSet} with a {@link JobName} from the report title
     * if no job name is set yet.
     */
    static void applyJobName( ExportInfo info, PrintRequestAttributeSet attr )
    {
        if( info == null )
        {
            return;
        }
        if( attr.get( JobName.class ) == null )
        {
            // String.valueOf turns a null title into the job name "null". An existing JobName is
            // kept.
            attr.add( new JobName( String.valueOf( info.title ), null ) );
        }
    }

    /**
     * Create the print attributes for the report.
     * @param firstPage the first page to print
     * @param lastPage the last page to print; 0 or less or Integer.MAX_VALUE for the last report page
     * @return the print attributes
     */
    public HashPrintRequestAttributeSet createPrintAttributes( int firstPage, int lastPage )
    {
        HashPrintRequestAttributeSet attr = new HashPrintRequestAttributeSet();
        ExportInfo exportInfo = pageView.getRenderDataWhenReady();
        // The render data is read before the form flag and the page settings are used.
        if( exportInfo.flag1 )
        {
            attr.add( new FormPrintAttribute() );
        }
        ViewerSettings settings = pageView.getCurrentPageView().getPageSettings();
        // Both 0 or less and Integer.MAX_VALUE mean "up to the last page", resolved from the
        // current total page count. PageRanges rejects a firstPage below 1. If lastPage ends up
        // below firstPage, no page range is added to the set.
        if( lastPage <= 0 || lastPage == Integer.MAX_VALUE )
        {
            lastPage = getTotalPages();
        }
        if( lastPage >= firstPage )
        {
            attr.add( new PageRanges( firstPage, lastPage ) );
        }
        applyPageSettings( settings, attr );
        applyJobName( exportInfo, attr );
        return attr;
    }

    /**
     * Print the report, optionally after showing a print dialog.
     * @param firstPage the first printer report page to print
     * @param lastPage the last printer report page to print
     * @param showPrintDialog true if the print dialog should be shown first
     * @return the print job progress for the creation of the print job, or null if the dialog was cancelled
     */
    public Progress getPageImage( int firstPage, int lastPage, boolean showPrintDialog )
    {
        HashPrintRequestAttributeSet attr = createPrintAttributes( firstPage, lastPage );
        PrinterJob pj = PrinterJob.getPrinterJob();
        if( showPrintDialog )
        {
            // lastPrintService is static, so the printer last chosen in a dialog on any panel is
            // preselected here. If it can no longer be set, the failure is only logged and the
            // dialog opens with the default service.
            if( lastPrintService != null )
            {
                try
                {
                    pj.setPrintService( lastPrintService );
                }
                catch( PrinterException e )
                {
                    Log2.debug( "PrintService: '" + lastPrintService + "'" );
                    Log2.printStackTrace( e );
                }
            }
            if( !configureJob( this, pj, attr ) )
            {
                return null;
            }
            // Only remembered after the dialog was confirmed. Printing without the dialog neither
            // reads nor updates it.
            lastPrintService = pj.getPrintService();
        }
        return printWith( pj, attr );
    }

    /**
     * Create the print job for the passed {@link PrinterJob} using the pages from firstPage til lastPage.
     * @param firstPage the first printer report page to print
     * @param lastPage the last printer report page to print
     * @param pj the {@link PrinterJob} to print with
     * @return the print job progress for the creation of the print job
     */
    public Progress printPages( int firstPage, int lastPage, PrinterJob pj )
    {
        HashPrintRequestAttributeSet attr = createPrintAttributes( firstPage, lastPage );
        return printWith( pj, attr );
    }

    /**
     * Print the report with the passed {@link PrintRequestAttributeSet}.
     * @param pj the printer job to print.
     * @param attr the request attribute
     * @return the progress of the print job
     */
    public Progress printWith( PrinterJob pj, PrintRequestAttributeSet attr )
    {
        // The progress object is started before it is returned, so callers only observe it.
        Progress progress = new PrintJobTask( this, pj, attr, pageView.getDocument() );
        progress.start();
        return progress;
    }

    /**
     * Configure {@link PrinterJob} with a print dialog.
     *
     * @param owner component for which the printer dialog should displayed
     * @param pj job to configure
     * @param attr set of print attributes which are used to show an initial
     * selection inside printer dialog. After closing printer dialog, user
     * selection for the print job will be applied on print attributes.
     * @return true if user has selected a {@link PrintService} inside printer
     * dialog, false otherwise (user has cancelled printer dialog).
     */
    public static boolean configureJob( final Component owner, PrinterJob pj, HashPrintRequestAttributeSet attr )
    {
        int printerFormat = 0;
        Component component = owner;
        // The loop does not stop at the first match. It runs up to the root, so the outermost
        // ReportViewer ancestor supplies the printer format. Without any ReportViewer ancestor the
        // format stays 0.
        while( component instanceof Container )
        {
            if( component instanceof ReportViewer )
            {
                printerFormat = ((ReportViewer)component).getPrinterFormat();
            }
            component = ((Container)component).getParent();
        }
        // The dialog result counts as confirmed only when a print service was chosen. The
        // attributes are passed so the dialog can start from them.
        return PrintSupport.showPrintDialog( owner, pj, attr, printerFormat ).getPrintService() != null;
    }

    /**
     * Show the export dialog and start the export of the report.
     * @return {@link Progress} for the export, or null if nothing is exported
     */
    public Progress getPrintJob()
    {
        Window parent = SwingUtil.getParentWindow( this );
        ExportDialog dialog;
        ExportInfo exportInfo = pageView.getRenderDataWhenReady();
        // A format list holding only "java", compared ignoring case, is reported as "no export
        // format enabled" and nothing is shown.
        if( exportInfo.lines.size() == 1 && exportInfo.lines.get( 0 ).equalsIgnoreCase( "java" ) )
        {
            handleError( new ReportException( Messages.getMsg( "export.No_ExportFormat_enabled" ) ) );
            return null;
        }
        if( parent instanceof Frame )
        {
            dialog = new ExportDialog( (Frame)parent, getHost().getViewerEventListener(), exportInfo, getHost().getStoredName(),
                                       exportProperties, getTotalPages() );
        }
        else
        {
            dialog = new ExportDialog( (Dialog)parent, getHost().getViewerEventListener(), exportInfo, getHost().getStoredName(),
                                       exportProperties, getTotalPages() );
        }

        dialog.setVisible( true );
        // Any dialog status other than 200 goes on to export with the options from the dialog.
        if( dialog.getStatus() == 200 )
        {
            return null;
        }

        return createExport( dialog.getExportOptions() );
    }

    /**
     * Create the export for the report.
     * @param exportFormatID the ID of the export format
     * @param file the export file to write into
     * @return the export {@link Progress}
     */
    public Progress exportTo( int exportFormatID, String file )
    {
        Properties config = new Properties();
        config.setProperty( "file", file );
        switch( exportFormatID )
        {
            case 2:
            {
                // Worked example: "out/report.html" gives sep 3 and fName "report", so export_fmt
                // is "htmreport". createExport later maps every "htm" prefix back to "htm". The
                // file name must contain a '.'; otherwise substring is given an index of -1 and
                // throws.
                int sep = file.lastIndexOf( '/' );
                String fName;
                if( sep > 0 )
                {
                    fName = file.substring( sep + 1, file.lastIndexOf( '.' ) );
                }
                else
                {
                    fName = file.substring( 0, file.indexOf( '.' ) );
                }
                config.setProperty( "export_fmt", "htm" + fName );
            }
                break;
            case 1:
            {
                config.setProperty( "export_fmt", "pdf" );
                break;
            }
            case 6:
            {
                config.setProperty( "export_fmt", "ps" );
                break;
            }
            case 7:
            {
                config.setProperty( "export_fmt", "ps2" );
                break;
            }
            case 8:
            {
                config.setProperty( "export_fmt", "ps3" );
                break;
            }
            case 10:
            {
                config.setProperty( "export_fmt", "svg" );
                break;
            }
            case 12:
            {
                config.setProperty( "export_fmt", "rtf" );
                break;
            }
            case 9:
            {
                config.setProperty( "export_fmt", "txt" );
                break;
            }
            case 11:
            {
                config.setProperty( "export_fmt", "xml" );
                break;
            }
            case 4:
            {
                config.setProperty( "export_fmt", "csv" );
                break;
            }
            case 5:
            {
                config.setProperty( "export_fmt", "data" );
                break;
            }
            case 3:
            {
                config.setProperty( "export_fmt", "xls" );
                break;
            }
            default:
            {
                // Only the IDs listed above are accepted. Any other ID fails before an export
                // worker is created.
                throw new ReportException( Messages.getMsg( "error.export.unsupported_export_format" ) + " " + exportFormatID );
            }
        }

        return createExport( config );
    }

    public Progress createExport( Properties config )
    {
        // config must hold a String under "export_fmt". "data" is checked as "csv", and "ps",
        // "ps2" and "ps3" are all checked as "ps", against the formats listed in the render data.
        String fmt = ((String)config.get( "export_fmt" )).toLowerCase();
        if( fmt.equals( "data" ) )
        {
            fmt = "csv";
        }
        else if( fmt.startsWith( "ps" ) )
        {
            fmt = "ps";
        }
        else if( fmt.startsWith( "htm" ) )
        {
            fmt = "htm";
        }
        ExportInfo renderData = pageView.getRenderData();
        // An empty format list skips the check. A format that is not listed is reported through
        // handleError, and no export worker is created.
        if( renderData != null && renderData.lines.size() > 0 && !pageView.getRenderData().lines.contains( fmt ) )
        {
            handleError( new ReportException( Messages.getMsg( "export.ExportFormat_not_enabled" ) ) );
            return null;
        }
        Progress progress = new ExportWorker( this, pageView.getDocument(), config );
        progress.start();
        return progress;
    }

    /**
     * Is the last page of the report rendered.
     * @return true if last page rendered
     */
    public boolean isReady()
    {
        return printing;
    }

    void setPrinting( boolean p )
    {
        printing = p;
    }

    /**
     * Set the display mode of the report
     * @param mode the display mode
     */
    public void setDisplayMode( int mode )
    {
        pageView.setMode( mode );
    }

    /**
     * Returns true if the toolbar should be displayed.
     *
     * @return true if the toolbar should be displayed
     */
    public boolean isShowToolbar()
    {
        // The toolbar shows only if neither this panel's override nor the host's override is set
        // to false. A null override counts as true.
        return (enabledOverride == null || enabledOverride) && (getHost().getZoomOverride() == null || getHost().getZoomOverride());
    }

    /**
     * Returns true if the toolbar is shown or is configured to show up after the report is loaded.
     *
     * @return true if the toolbar is shown or is configured to show up
     */
    boolean isToolbarVisible()
    {
        return toolbarVisible;
    }

    /**
     * Enable the toolbar display.
     *
     * @param show true if the toolbar should be displayed
     */
    public void setShowToolbar( boolean show )
    {
        // From now on enabledOverride is never null again, so isShowToolbar follows this value as
        // well as the host's override.
        enabledOverride = show ? Boolean.TRUE : Boolean.FALSE;
        updateToolbarVisibility( show );
    }

    void updateToolbarVisibility( boolean isInit )
    {
        toolbarVisible = isInit;
        if( getToolbar() != null )
        {
            // The group tree page is removed later on the event thread. The tab panel is hidden
            // only once no page remains, so other pages such as parameters stay visible.
            if( (!isInit || !isShowToolbar()) && getToolbar().isVisible() )
            {
                SwingUtilities.invokeLater( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        int tabPosition = getToolbar().indexOfPage( TreeView.groupTreeLabel );
                        if( tabPosition > -1 )
                        {
                            getToolbar().removePage( tabPosition );
                        }
                        if( getToolbar().getPageCount() == 0 )
                        {
                            getToolbar().setVisible( false );
                        }
                    }
                } );
            }
            else if( isInit && isShowToolbar() )
            {
                if( !getToolbar().isVisible() )
                {
                    SwingUtilities.invokeLater( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            getToolbar().setVisible( true );
                        }
                    } );
                }
            }
        }
    }

    void setBottomVisible( boolean isVisible )
    {
        // Removal reuses getSidebar and re-adding reuses addViewComponent. The isAncestorOf checks
        // keep the bar from being added twice.
        if( !isVisible && isAncestorOf( bottomBar ) )
        {
            getSidebar();
        }
        else if( isVisible && !isAncestorOf( bottomBar ) )
        {
            addViewComponent( bottomBar );
        }
    }

    public void setZoomFactor( float zoomFactor )
    {
        pageView.setZoomFactor( zoomFactor );
    }

    /**
     * Zoom the report page.
     * @param isZoomIn true for zoom in, false for zoom out
     */
    void setStatusVisible( boolean isZoomIn )
    {
        pageView.zoomStep( isZoomIn );
    }

    public void setStatus( int mode )
    {
        pageView.setAutoZoomType( mode );
    }

    public int getStatus()
    {
        return pageView.getAutoZoomType();
    }

    public float getZoomFactor()
    {
        return pageView.getZoomFactor();
    }

    /**
     * Get the current page number of the report that is shown.
     * @return the current page number
     */
    public int getCurrentPage()
    {
        return pageView.getCurrentPage();
    }

    /**
     * Get the total count of report pages
     * @return the total count of report pages
     */
    public int getTotalPages()
    {
        return pageView.getTotalPageCount();
    }

    void setTreeDocument( ReportDocument rd )
    {
        treeView.setModel( rd );
    }

    /**
     * {@inheritDoc}<br>
     * This method will return <code>this</code>
     * @return <code>this</code>
     */
    @Override
    public Component getComponent()
    {
        return this;
    }

    /**
     * Remove or add the tree component in the split pane. This method will only change the visibility
     * of the tree component.
     * @param isVisible true add the tree
     */
    void setSplitVisible( boolean isVisible )
    {
        splitEnabled = isVisible;
        // splitCollapsed is set by getParameterPanel and keeps the split pane down even when asked
        // to show it. Only removeViewComponent(treeView) clears it again.
        if( isVisible && !splitCollapsed )
        {
            remove( pageView );
            createSplitPane( treeView, pageView );
            add( splitPane, viewConstraints );
        }
        else
        {
            remove( splitPane );
            add( pageView, viewConstraints );
        }

        // Queued on every switch so the divider is recomputed after the new layout, whether the
        // split was added or removed.
        SwingUtilities.invokeLater( dividerTask );
        revalidate();
        repaint();
    }

    /**
     * Add a component at the bottom of the report viewer panel. If c is null, remove previous added component.
     * @param c the component
     */
    public void addViewComponent( Component c )
    {
        remove( bottomBar );
        if( c != null )
        {
            add( c, bottomConstraints );
        }
        revalidate();
        repaint();
    }

    /**
     * Show the passed component in the split pane beside the report pages. If the component is null,
     * the tree component is removed from the split pane.
     * @param viewComp the component to show
     */
    public void removeViewComponent( Component viewComp )
    {
        if( viewComp == null )
        {
            getParameterPanel();
        }
        else
        {
            if( splitEnabled )
            {
                remove( splitPane );
            }
            else
            {
                remove( pageView );
            }
            createSplitPane( viewComp, pageView );
            // Any non-null component turns the split on, but only the tree view itself lifts the
            // collapsed state.
            splitEnabled = true;
            if( viewComp == treeView )
            {
                splitCollapsed = false;
            }
            add( splitPane, viewConstraints );

            SwingUtilities.invokeLater( dividerTask );
            revalidate();
            repaint();
        }
    }

    private void createSplitPane( Component comp1, Component comp2 )
    {
        splitPane = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, comp1, comp2 );
        splitPane.setOneTouchExpandable( true );
        splitPane.setDividerSize( 6 );
        // This queued divider position of 10 is overridden whenever a caller queues dividerTask
        // after calling this method. Invoke-later tasks run in queue order.
        SwingUtilities.invokeLater( new Runnable()
        {
            @Override
            public void run()
            {
                splitPane.setDividerLocation( 10 );
            }
        } );
    }

    public int getViewMode()
    {
        return pageView.getViewMode();
    }

    public int getAutoZoomType()
    {
        return pageView.getAutoZoomType();
    }

    public int getDisplayMode()
    {
        return pageView.getMode();
    }

    void unregister()
    {
        bottomBar.unregister();
        pageView.unregister();
        // Stopping the timer keeps a detached panel from prompting for automatic refreshes.
        refreshTimer.stop();
        bottomBar.clearFilter();
        bottomBar.refreshTree();
    }

    void register()
    {
        bottomBar.register();
        pageView.register();
    }

    public ReportDocument getReportDocument()
    {
        return pageView.getDocument();
    }

    public ViewerContainer getDocumentManager()
    {
        return getHost();
    }

    public String getReportTitle()
    {
        return getName();
    }

    void setReportTitle( String reportName )
    {
        // A null title is stored as the empty string. The host is told before the component name
        // changes.
        if( reportName == null )
        {
            reportName = "";
        }
        host.updateTitle( this, reportName );
        setName( reportName );
    }

    ReportViewer getHost()
    {
        return host;
    }

    ReportTabbedPane getTreeView()
    {
        return treeView;
    }

    ReportScrollPane getPageView()
    {
        return pageView;
    }

    ViewerStatusBar getBottomView()
    {
        return bottomBar;
    }

    JSplitPane getSplitPane()
    {
        return splitPane;
    }

    public int getGroupLevel()
    {
        return pageView.getLoadingStatus();
    }

    /**
     * Resizes the dividerLocation to optimal.
     */
    void updateDividerLocation()
    {
        if( treeView == null || !splitEnabled )
        {
            return;
        }
        // The divider only grows. It becomes the widest tree page's preferred width plus 10,
        // capped at 40% of the host width. Example: current 150, pages 200 and 180, host 500 gives
        // max(150, 210) capped at 200, so 200. A host width of 0 skips the cap.
        double newDividerLocation = getSplitPane().getDividerLocation();
        final int size = treeView.getPageCount();
        for( int index = 0; index < size; index++ )
        {
            final double width = treeView.getPage( index ).getComponent().getPreferredSize().getWidth();
            if( width > 0 )
            {
                newDividerLocation = Math.max( newDividerLocation, width + 10 );
            }
        }

        double maxWidth = host.getWidth() * 0.4d;
        if( maxWidth > 0 )
        {
            newDividerLocation = Math.min( maxWidth, newDividerLocation );
        }

        dividerLocation = (int)newDividerLocation;
        SwingUtilities.invokeLater( dividerTask );
    }

    /**
     * Set the delay in millisecond when the report is automatic refresh os started.
     * @param millis the delay; if 0 the report automatic refresh is stopped
     */
    public void setGroupLevel( int millis )
    {
        // Both the initial and the repeat delay are set, so the first automatic refresh also waits
        // the full interval. javax.swing.Timer rejects negative delays with
        // IllegalArgumentException.
        refreshTimer.setInitialDelay( millis );
        refreshTimer.setDelay( millis );
        if( millis == 0 )
        {
            refreshTimer.stop();
        }
        else
        {
            if( !refreshTimer.isRunning() )
            {
                refreshTimer.start();
            }
        }
    }

    /**
     * Set the search mode for the report
     * @param b true if user can search in th report data
     */
    public void setParameterPanelVisible( boolean b )
    {
        interactive = b;
    }

    public boolean isSearchable()
    {
        return interactive;
    }

    public boolean isPageLimitExceeded()
    {
        return pageLimitExceeded;
    }

    /**
     * Set if the last report page limit was reached.
     * @param pageLimitExceeded <b>true</b> paging limit is exceeded.
     */
    public void setPageLimitExceeded( boolean pageLimitExceeded )
    {
        this.pageLimitExceeded = pageLimitExceeded;
    }

    public boolean isCancelled()
    {
        return truncated;
    }

    void setTruncated( boolean truncated )
    {
        this.truncated = truncated;
    }
}
