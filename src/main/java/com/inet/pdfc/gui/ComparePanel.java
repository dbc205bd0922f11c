package com.inet.pdfc.gui;

import com.inet.pdfc.Startup;
import com.inet.pdfc.config.ArrayPdfSource;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.config.Settings.OPTION;
import com.inet.pdfc.config.UserSettings;
import com.inet.pdfc.error.ExceptionData;
import com.inet.pdfc.generator.message.ErrorData;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.generator.message.PageDataImpl;
import com.inet.pdfc.generator.message.PageReadDone;
import com.inet.pdfc.generator.message.ProgressState;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.persistence.UserSettingsImpl;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.PersistenceObserver.EventType;
import com.inet.pdfc.print.PrintPainter;
import com.inet.pdfc.results.CollapsePagesModelData;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultModelData;
import com.inet.pdfc.results.ResultModelUpdater;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.results.painter.DifferenceImageCache;
import com.inet.pdfc.results.painter.IViewInfoProvider;
import com.inet.pdfc.results.painter.LayerManager;
import com.inet.pdfc.results.painter.MarkerManager;
import com.inet.pdfc.results.painter.MarkerManager.Marker;
import com.inet.pdfc.results.painter.Painter;
import com.inet.pdfc.results.painter.ScrollController;
import com.inet.pdfc.results.painter.ScrollController.Column;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.ui.GaussShadow;
import com.inet.pdfc.ui.PDFCHorizontalScrollBarUI;
import com.inet.pdfc.ui.PDFCLayeredPane;
import com.inet.pdfc.ui.PDFCVerticalScrollBarUI;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfc.util.Pair;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;

import com.inet.pdfc.gui.annotation.AnnotationListPanel;
import com.inet.pdfc.gui.configuration.ConfigurationDialog;
import com.inet.pdfc.gui.config.ProfileManager;
import com.inet.pdfc.gui.contextmenu.DiffContextMenu;
import com.inet.pdfc.gui.diffgroupdetail.DiffGroupDetailController;
import com.inet.pdfc.gui.export.ExportPanel;
import com.inet.pdfc.gui.info.LicenseDialog;
import com.inet.pdfc.gui.password.PasswordDialog;
import com.inet.pdfc.gui.password.PasswordStore;
import com.inet.pdfc.gui.persistence.GuiPersistenceFactory;
import com.inet.pdfc.gui.settings.ProfileSettings;
import com.inet.pdfc.gui.settings.SettingsSidebar;
import com.inet.pdfc.gui.settings.ShadowPanel;
import com.inet.pdfc.gui.settings.VisibilitySettingsPanel;
import com.inet.pdfc.gui.textselection.CopyAction;
import com.inet.pdfc.gui.textselection.SelectionLayer;
import com.inet.pdfc.gui.textselection.SelectionMouseListener;
import com.inet.pdfc.gui.textselection.search.SearchController;
import com.inet.pdfc.gui.textselection.search.TextSearchController;
import com.inet.pdfc.gui.textselection.search.TextSearchPanel;
import com.inet.pdfc.gui.util.BasePersistenceObserver;
import com.inet.pdfc.handler.WindowResizeListener;

import de.anormalmedia.vividswinganimations.AbstractAnimation;
import de.anormalmedia.vividswinganimations.listener.AnimationAdapter;
import de.anormalmedia.vividswinganimations.runner.DefaultAnimationRunner;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LinearGradientPaint;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.BoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * The main panel of the PDFC GUI
 */
@SuppressWarnings("serial")
public class ComparePanel extends JPanel implements Palette, ResultProvider, IViewInfoProvider {

    /**
     * The global mode of the GUI
     */
    public enum ViewMode {
        /**
         * Report preview, the dual view is not scrollable.
         */
        REPORTPREVIEW,
        /**
         * In this mode the GUI should show both files and all additional information like differences.
         */
        NORMAL,
    }

    /**
     * Value for fit to width zoom.
     */
    public static final Integer ZOOM_FIT_WIDTH = Integer.valueOf( -1 );

    /**
     * Value for fit to page zoom.
     */
    public static final Integer ZOOM_FIT_PAGE = Integer.valueOf( -2 );

    /**
     * A pair of left/right scroll panes
     */
    private PanelPair<JScrollPane> scrollPanes;

    /**
     * A pair of left/right viewport components
     */
    private PanelPair<ZoomingViewport> pageViews;

    /**
     * A pair of left/right containers showing the pages of each column
     */
    private PanelPair<PageContainer> pageContainers;

    /**
     * Splits the left and right page scroll panes; its custom divider paints the marker links
     * between the columns and recentres itself on a double click.
     */
    private JSplitPane innerSplit;

    /**
     * Splits the difference list from innerSplit, or from a preview view while setPreviewView has
     * swapped one in; its divider size drops to 0 while the list is hidden.
     */
    private JSplitPane outerSplit;

    /**
     * Overview bar shown inside the right vertical scroll bar; it is created by createScrollPane
     * for the second column, so it is null until initLayout has run.
     */
    private DiffOverviewPanel diffOverview;

    /**
     * Current ViewMode
     */
    private ViewMode mode = ViewMode.NORMAL;

    /**
     * Panel holding the overlay painter
     */
    private OverlayPanel overlay;

    /**
     * The preview panel, overlaying the dual view to preview the printout
     */
    private PreviewPanel printPreview;

    /**
     * When set to true, left and right columns are overlapping and are just switched out depending on the overlayAlpha
     */
    private boolean overlapState;

    /**
     * Painter to handle all of our drawing
     */
    private Painter painter;

    /**
     * Provides access to layers / differences / markers
     */
    private LayerManager layerManager;

    /**
     * Owns the difference markers and the highlighted one; the subclass created in the constructor
     * forwards every highlight change to the difference list.
     */
    private MarkerManager markerManager;

    /**
     * Finds differences under a point for the detail popup and context menu; it is also registered
     * as a persistence observer.
     */
    private DiffHitTester diffHitTester;

    /**
     * Panel showing details about a specific difference
     */
    private DiffGroupDetailController detailPanel;

    /**
     * Context menu for differences, created after initLayout and handed to the GuiMouseListener of
     * each page container and of the overlay.
     */
    private DiffContextMenu contextMenu;

    /**
     * The text selection manager, which handles painting of text selection rectangles.
     */
    private SelectionLayer textSelection;

    /**
     * Page image cache shared by the painter, the print preview painter and the difference list;
     * refreshView recolours and marks it all stale, and strict partial diffs mark single collapsed
     * pages stale.
     */
    private LazyImageCache collapseState;

    /**
     * double value indicating the view's zoom factor, 1.0 maps to 100%, 0.5 maps to 50%.
     */
    private double zoom = 1.0;

    /**
     * Last unclamped fit factor from computeFitScale, returned again when a page size is still
     * zero.
     */
    private double lastZoom = 1.0;

    /**
     * When true, getViewScale returns the computed fit scale and ignores zoom; setZoom clears it
     * and setFitToPage sets it.
     */
    private boolean autoZoom = true;

    /**
     * Under auto zoom, true fits the whole page (the smaller of the width and height factors) and
     * false fits the width only.
     */
    private boolean fitToPage = false;

    /**
     * Settings sidebar whose panels the key bindings open; Escape closes it.
     */
    private SettingsSidebar sidebar;

    /**
     * Floating toolbar, shown briefly by the 1 and 2 keys and allowed only in normal mode.
     */
    private FloatingToolbar toolbar;

    // thread resetting the resizing state once the zoom timeout has passed
    private Thread zoomThread;

    /**
     * Time in milliseconds until which zoomThread keeps the resizing state; each preZoom call
     * pushes it 120 ms past the current time.
     */
    private long zoomTimeout;

    /**
     * Largest page width and height seen per column, with true for the left one; updatePageSize
     * only grows them, and reset and finish events replace the pair.
     */
    private Pair<Dimension> pageSizes = new Pair<>( new Dimension(), new Dimension() );

    /**
     * Page navigator over the left column, added to the layered pane at layer 70.
     */
    private PageNavigator leftIndicator;

    /**
     * Page navigator over the right column, added at the same layer as the left one.
     */
    private PageNavigator rightIndicator;

    /**
     * Difference list shown left of the dual view; its visibility is stored in the profile setting
     * diffListVisible.
     */
    private DiffListPanel diffListPanel;

    /**
     * Page indicator attached to the right vertical scroll bar; it is disabled outside normal mode
     * and takes the hand cursor while panning.
     */
    private ScrollPageIndicator verticalScrollHandler;

    /**
     * Cached index of the last left page that has a height, used by getPageFraction past the end;
     * -1 means not searched yet, and a comparison reset sets it back to -1.
     */
    private int lastLeftPage = -1;

    /**
     * Same cache as lastLeftPage for the right column.
     */
    private int lastRightPage = -1;

    /**
     * True while a ctrl drag pans the view; PanelMouseHandler sets and clears it.
     */
    private boolean panning = false;

    /**
     * Password store handed to the password dialog when a comparison fails with a password error.
     */
    private PasswordStore passwordHandler;

    /**
     * The text search controller.
     */
    private SearchController searchHandler;

    /**
     * Per-user display settings, pushed into persistence and the painter by applySettings and
     * refreshView.
     */
    private UserSettings userSettings;

    /**
     * Hosting window; it supplies the stop button for Escape, the title bar state and the file
     * chooser owner.
     */
    private ComparePanel2 appWindow;

    /**
     * Main window used for dialogs, the progress overlay, the busy state and starting a
     * comparison.
     */
    private MainWindow mainFrame;

    /**
     * Marked as resizing while a preZoom zoom is active, see zoomBy; also handed to the sidebar.
     */
    private WindowResizeListener progressHandler;

    /**
     * Last difference summary shown, so refreshView shows the message again only when its text
     * differs, ignoring case.
     */
    private String lastSummary = null;

    /**
     * Source of the result model, settings and compare state; every model access in this panel
     * goes through it.
     */
    private ComparePersistence persistence;

    /**
     * Last error shown; an equal error arriving again opens no second dialog, and a comparison
     * reset clears it.
     */
    private ExceptionData lastError;

    /**
     * Create a new panel for the GUI.<br>
     * The main splitpane contains the left and right side panes. Both are wrapped inside a scrollpane and share the
     * vertical scroll position.
     *
     * @param passwordStore the password handler
     * @param mainWindow the main window
     * @param windowHost the window hosting this panel
     * @param resizeListener a WindowResizeListener marking the view as resizing while zooming
     */
    public ComparePanel( PasswordStore passwordStore, MainWindow mainWindow, ComparePanel2 windowHost,
                         WindowResizeListener resizeListener ) {
        // The panel itself is a BorderLayout whose centre gets the layered view built in
        // initLayout.
        super( new BorderLayout() );
        passwordHandler = passwordStore;
        mainFrame = mainWindow;
        appWindow = windowHost;
        progressHandler = resizeListener;
        try {
            // Looks up the comparison persistence from the plugin factory; a lookup failure is
            // only shown in an error dialog.
            persistence = ServerPluginManager.getInstance()
                    .getSingleInstance( PersistenceFactory.class )
                    .getPersistence( GuiPersistenceFactory.comparisonID );
        } catch (AccessDeniedException | IllegalStateException | IOException e) {
            ErrorDialog.showError( e, mainWindow.getRootPane() );
        }
        // Settings are keyed by the ID of the current GUI user.
        userSettings = new UserSettingsImpl( GUIUtils.getUser().getID() );
        // Both page containers exist before the search controller and before initLayout wraps them
        // in viewports; true marks the left one.
        pageContainers = new PanelPair<>( new PageContainer(true), new PageContainer(false) );
        searchHandler = new SearchController( this );
        // Puts placeholder pages into a result that is not running, so the views below have one
        // page per side to measure and paint.
        showPlaceholder();
        // Annotations are enabled in the user settings before they are handed to persistence on
        // the next line.
        userSettings.setEnabled( true, Settings.FILTER.forKey( "ANNOTATION" ) );
        persistence.setSettings( userSettings );
        ResultModel model = getResult();
        // The marker manager works on the model read above; every highlight set on it is passed on
        // to diffListPanel so the list shows the same marker.
        markerManager = new MarkerManager( model ){

           @Override
            public void setHighlightedMarker( Marker highlightedMarker ) {
                super.setHighlightedMarker( highlightedMarker );
                ComparePanel.this.diffListPanel.setHighlightedMarker( highlightedMarker );
            }

        };
        // The cache reads the model and persistence and uses this panel as its view information
        // source.
        collapseState = new LazyImageCache( model, this, persistence);

        // Painter for the columns, with the silver grey background, the collapse cache and the
        // marker manager; user settings follow right away.
        painter = new Painter( this, model, collapseState, markerManager, Palette.silverGrey );
        painter.setSettings( userSettings );
        // The layer manager gets an anonymous InfoColumnGenerator with no overrides.
        layerManager = new LayerManager( model, new LayerManager.InfoColumnGenerator(){
        }, true );
        // The print preview gets its own PrintPainter that shares the marker and layer managers
        // and the collapse cache with the screen view.
        printPreview = new PreviewPanel( this, mainWindow,
            new PrintPainter( markerManager, layerManager, model, collapseState ) );
        // The overlay panel shares the painter and layer manager; it replaces the right column
        // while overlap mode is on.
        overlay = new OverlayPanel( this, mainWindow, painter, layerManager );
        diffHitTester = new DiffHitTester( this );
        // The detail controller combines the painter, markers and hit tester to show details for a
        // difference.
        detailPanel = new DiffGroupDetailController( this, painter, markerManager, diffHitTester );
        try {
            // Creating the difference list may fail with an IOException; the error is then only
            // shown in a dialog.
            diffListPanel = new DiffListPanel( this, layerManager, markerManager, painter, detailPanel, collapseState );
            // Only the exact string true in the profile setting diffListVisible makes the list
            // visible; a missing value hides it.
            boolean visible = "true".equals( ProfileManager.getSettings().getProperty( "diffListVisible" ) );
            diffListPanel.setVisible( visible );
        } catch( IOException e ) {
            ErrorDialog.showError( e, mainWindow.getRootPane() );
        }
        // The toolbar must exist before initLayout, which adds it to the layered pane at layer
        // 100.
        toolbar = new FloatingToolbar( this );
        // initLayout builds the viewports, scroll panes, split panes, text selection and
        // diffOverview that initListeners and the rest of the constructor rely on.
        initLayout();
        // The context menu needs the detail controller and hit tester, and it must exist before
        // initListeners hands it to the mouse listeners.
        contextMenu = new DiffContextMenu( detailPanel, diffHitTester, this );
        initListeners();
        // Copies the current profile from ProfileManager into persistence; a read failure is shown
        // in an error dialog.
        PropertyChangeListener onProfileChanged = event -> {
            try {
                persistence.setProfile( ProfileManager.getPersistence().getProfile() );
            } catch( IOException e ) {
                ErrorDialog.showError( e, mainWindow.getRootPane() );
            }
        };
        // Runs the listener once right away with a null event so persistence starts with the
        // current profile, then registers it for later changes.
        onProfileChanged.propertyChange( null );
        ProfileManager.addChangeListener( onProfileChanged );
        // PersistenceListener handles most events; the hit tester and the anonymous observer below
        // listen as well.
        persistence.addObserver( new PersistenceListener() );
        persistence.addObserver( diffHitTester );
        // On COMPARISON_RESET this observer clears the painter highlights and the cached last page
        // indices that getPageFraction uses.
        persistence.addObserver( new BasePersistenceObserver(){

            @Override
            public <T> void changed( EventType<T> updateType, T data, boolean activate ) {
                if( updateType == EventType.COMPARISON_RESET ) {
                    // reset highlighted marker
                    ComparePanel.this.painter.clearHighlights();
                    ComparePanel.this.lastLeftPage = -1;
                    ComparePanel.this.lastRightPage = -1;
                }

                else if( updateType == EventType.PROGRESS ) { // 'real' end of comparison messenger
                    // Text selection caches are dropped only once the progress state reaches
                    // FINISHED, so the selection reads the final text.
                    if( ((ProgressState)data).getId() == State.FINISHED ) {
                        ComparePanel.this.textSelection.invalidateCaches();
                    }
                }
            }
        } );
        // Dropping files on the dual view opens them as the comparison inputs.
        innerSplit.setTransferHandler( new FileDropHandler( mainWindow ){

            @Override
            protected boolean importFiles( List<File> files, Point position ) {
                // Only the first two dropped files are used: the first goes to the column under
                // the drop point, the second, when it is a PDF, to the other column.
                File file = files.get( 0 );
                boolean left;
                // In overlap mode the drop position does not matter; an alpha at or below 0.5
                // counts as the left column.
                if( isOverlapState() ) {
                    left = getOverlapAlpha() <= 0.5;
                } else {
                    // Side by side, the drop x is compared with the divider location: with the
                    // divider at 500, a drop at x 320 opens the file on the left.
                    int split = innerSplit.getDividerLocation();
                    left = position.getX() < split;
                }
                // When the first file is not a PDF nothing is opened and false is returned, even
                // if the second file is one.
                if( ComparePanel2.isPdfFile( file ) ) {
                    mainWindow.openFile( file, left );
                    if( files.size() > 1 ) {
                        file = files.get( 1 );
                        if( ComparePanel2.isPdfFile( file ) ) {
                            mainWindow.openFile( file, !left );
                        }
                    }
                    return true;
                }
                return false;
            }
        } );
        // applySettings pushes settings to persistence and repaints; then the stored list
        // visibility is applied again, which also sets the outer divider size and location.
        applySettings();
        setDiffListVisible( diffListPanel.isVisible() );
    }

    /**
     * Replaces the current model's data with placeholder data and views if not yet done.
     */
    public void showPlaceholder() {
        // Works on the result through persistence.execute, and only a result that is not running
        // is replaced.
        persistence.execute( result -> {
            ResultModelUpdater updater = new ResultModelUpdater( result );
            ProgressState progress = updater.getModelData().getProgress();
            State state = progress.getId();
            // Only idle, finished, canceled or failed results are cleared; a comparison in
            // progress keeps its data.
            if( state == State.CANCELED || state == State.FINISHED || state == State.ERROR || state == State.IDLE ) {
                result.clear();
                // The same placeholder page is stored for both sides in the session render cache.
                PdfcRenderCache map = PdfcSession.getSession().getStoreMap();
                //Use US Letter size in points as default
                Dimension placeholderDimension = new Dimension( 612, 792 );
                PlaceholderPage placeHolderPage = new PlaceholderPage( 0, placeholderDimension.width,
                                                                       placeholderDimension.height, 0 );
                map.putPage( placeHolderPage, true );
                map.putPage( placeHolderPage, false );
                // The info data names two empty sources with one page each and a default profile;
                // each side then gets page 0 at the placeholder size and a read-done message.
                updater.addData( new InfoData( new ArrayPdfSource( "document1.pdf", 0, new byte[0] ),
                                               new ArrayPdfSource( "document2.pdf", 0, new byte[0] ), 1, 1, new DefaultProfile() ) );
                updater.addData( new PageDataImpl( 0, true, placeHolderPage.getWidth(), placeHolderPage.getHeight() ) );
                updater.addData( new PageDataImpl( 0, false, placeHolderPage.getWidth(), placeHolderPage.getHeight() ) );
                updater.addData( new PageReadDone( 0, true ) );
                updater.addData( new PageReadDone( 0, false ) );
                // Both page sizes take the placeholder size, so centring and page offsets work on
                // it.
                pageSizes.set( true, placeholderDimension );
                pageSizes.set( false, placeholderDimension );
                // The progress overlay, when present, is reset to zero counts and hidden.
                ResultPanel panel = mainFrame.getProgressOverlay();
                if( panel != null ) {
                    panel.setCounts( 0, 0 );
                    panel.hide();
                }
            }
        }, false );
    }

    /**
     * A placeholder page, used to draw something on the screen until the comparison data is available.
     */
    private static class PlaceholderPage extends Page {

        /**
         * Create a new placeholder page.
         *
         * @param pageOffset the offset
         * @param width the width
         * @param height the height
         * @param angle the angle
         */
        public PlaceholderPage( int pageOffset, float width, float height, int angle ) {
            // Page offset and angle are 0 in the only call, with the 612 by 792 placeholder size.
            super( pageOffset, width, height, angle );
        }

        /**{@inheritDoc}*/
        @Override
        public void renderPage( Graphics2D g, Rectangle2D imgBounds ) {
            // Draws the localized not started message centred in the bounds; for 612 by 792 bounds
            // and a 200 by 20 text box it draws at x 206 and y 386.
            String message = Msg.getMsg( "Label.noStartedYet" );
            g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
            g.setColor( Color.GRAY );
            Font font = new Font( "Arial", Font.BOLD | Font.ITALIC, 16 );
            g.setFont( font );
            Rectangle2D textSize = g.getFontMetrics().getStringBounds( message, g );
            g.drawString( message, (float)(imgBounds.getWidth() - textSize.getWidth()) / 2f,
                (float)(imgBounds.getHeight() - textSize.getHeight()) / 2f );
        }

        /**{@inheritDoc}*/
        @Override
        public BufferedImage getImage( int maxWidth, int maxHeight, Rectangle2D clip, boolean drawAnnotations,
                boolean highPriority ) {
            // Renders into a new ARGB image of the requested size; clip, annotation flag and
            // priority are not used.
            BufferedImage ret = new BufferedImage( maxWidth, maxHeight, BufferedImage.TYPE_INT_ARGB );
            renderPage( (Graphics2D)ret.getGraphics(), new Rectangle( maxWidth, maxHeight ) );
            return ret;
        }

        /**{@inheritDoc}*/
        @Override
        public Exception getRecentError() {
            // A placeholder page has no render error to report.
            return null;
        }

        /**{@inheritDoc}*/
        @Override
        public void releaseResources() {
            // nothing to release
        }

    }

    /**
     * The user settings
     *
     * @return the user settings for this panel
     */
    public UserSettings getUserSettings() {
        return userSettings;
    }

    /**
     * Pushes userSettings into persistence only while a profile is loaded, then always refreshes
     * the view with them.
     */
    public void applySettings() {
        if( ProfileManager.getProfile() != null ) {
            persistence.setSettings( userSettings );
        }
        refreshView();
    }

    /**
     * Causes the GUI to repaint based on the current settings.
     */
    private void refreshView() {
        // Painter and cache take the current settings before everything is marked stale and
        // repainted.
        painter.setSettings( userSettings );
        collapseState.setColorProvider( userSettings );

        // Every cached page image is marked stale so it is painted again with the new colours.
        collapseState.markAllStale();

        repaint();

        // The summary is shown only when the text changed; the second argument of showMessage is
        // true when at least one difference exists.
        if( getResult() != null && mainFrame.getProgressOverlay() != null ) {
            int diffSize = getResult().getDifferencesCount( false );
            String msg = ResultPanel.buildCountMessage( diffSize, getResult().getDifferencesCount( true ) );
            if( lastSummary == null || !lastSummary.equalsIgnoreCase( msg ) ) {
                lastSummary = msg;
                mainFrame.getProgressOverlay().showMessage( lastSummary, diffSize != 0 );
            }
        }
    }

    /**
     * Create Layout and all children panels
     */
    private void initLayout() {
        // Builds the component tree: viewports and scroll panes per column, the inner and outer
        // split panes with custom dividers, the layered overlays and the sidebar, then binds the
        // keys.
        setOpaque( false );
        // Each column gets its own ZoomingViewport wrapping its page container.
        pageViews = new PanelPair<>( new ZoomingViewport( this, pageContainers.first ),
            new ZoomingViewport( this, pageContainers.second ) );
        // createScrollPane for the second column also creates diffOverview, which initListeners
        // and the persistence listener need later.
        scrollPanes = new PanelPair<>(
            createScrollPane( pageContainers.first, ScrollController.Column.first, pageViews.first ),
            createScrollPane( pageContainers.second, ScrollController.Column.second, pageViews.second ) );
        // Text selection and search results are added as extra painters of the main painter.
        textSelection = new SelectionLayer( this );
        painter.addPainter( textSelection );
        painter.addPainter( searchHandler );
        // One CanvasRangeModel serves as the right vertical bar's model and the range model of
        // both viewports, so both columns follow one vertical position.
        CanvasRangeModel model2 = new CanvasRangeModel( this );
        scrollPanes.second.getVerticalScrollBar().setModel( model2 );
        // The page indicator wraps the right vertical bar, which now uses the shared model.
        verticalScrollHandler = new ScrollPageIndicator( scrollPanes.second.getVerticalScrollBar(), this, this );
        pageViews.second.setRangeModel( model2 );
        pageViews.first.setRangeModel( model2 );

        innerSplit = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, scrollPanes.first, scrollPanes.second );
        innerSplit.setContinuousLayout( true );
        innerSplit.setOpaque( false );
        // The inner divider is drawn by hand: a grey bar with a gradient centre line, a lighter 15
        // px strip with a shadow at the bottom, and the marker links.
        innerSplit.setUI( new BasicSplitPaneUI(){
            // Shadow painter reused on every divider paint.
            private GaussShadow shadow = new GaussShadow();

            @Override
            public BasicSplitPaneDivider createDefaultDivider() {
                return new BasicSplitPaneDivider( this ){
                    {
                        // catch mouse events
                        enableEvents( AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK
                            | AWTEvent.MOUSE_WHEEL_EVENT_MASK );

                        // Mouse, motion and wheel events are enabled in the initializer above so
                        // the overrides below receive them even without listeners.
                        setToolTipText( Msg.getMsg( "Tooltip.CenterDivider" ) );
                    }

                    @Override
                    public void paint( Graphics g ) {
                        // Paints a bar over the full height minus the bottom 15 px; the centre
                        // line is 2 px wide at the middle of the divider.
                        int w = getWidth();
                        int h = getHeight();
                        Graphics2D g2d = (Graphics2D)g;
                        // background
                        int barHeight = h - 15;
                        g2d.setColor( silverGrey );
                        g2d.fillRect( 0, 0, w, barHeight );
                        // center line
                        int lineTop = barHeight / 8;
                        // The centre line gradient fades from grey to steel grey over the middle
                        // of the bar: for h 415 the bar is 400 high and the gradient runs from 50
                        // to 350.
                        int lineBottom = barHeight - barHeight / 8;
                        g2d.setPaint( new LinearGradientPaint( new Point2D.Float( 0, lineTop ),
                            new Point2D.Float( 0, lineBottom ), new float[]{ 0, 0.33f, 0.66f, 1 },
                            new Color[]{ silverGrey, steelGrey, steelGrey, silverGrey } ) );
                        g2d.fillRect( (w / 2) - 1, 0, 2, barHeight );

                        // bottom background
                        g2d.setColor( lightGrey );
                        // The bottom 15 px strip is filled lighter than the bar above it.
                        g2d.fillRect( 0, barHeight, w, h - barHeight );
                        // shadow
                        Rectangle hotArea = new Rectangle( -6, barHeight - 12, w + 12, 12 );
                        // The shadow area starts 12 px above the strip and reaches 6 px past each
                        // side; the clip keeps it inside the strip.
                        Rectangle clip = new Rectangle( 0, barHeight, w, h - barHeight );
                        g2d.setClip( clip );
                        shadow.paintShadow( hotArea, clip, g2d, false );

                        // markers
                        Rectangle dividerRect = new Rectangle( 0, 0, w, barHeight );
                        // Marker links are clipped to the bar so they never paint into the bottom
                        // strip.
                        g2d.setClip( dividerRect );
                        painter.paintLinks( g2d, dividerRect, true, false, false );
                    }

                    @Override
                    protected void setMouseOver( boolean mouseOver ) {
                        if( mouseOver ) {
                            setCursor( Cursor.getPredefinedCursor( Cursor.E_RESIZE_CURSOR ) );
                        } else {
                            setCursor( Cursor.getDefaultCursor() );
                        }
                    }

                    @Override
                    protected void processMouseWheelEvent( MouseWheelEvent e ) {
                        // In normal mode a wheel event without ctrl clears the highlight and is
                        // replayed on the right scroll pane's listeners in its coordinates; other
                        // wheel events are dropped.
                        if( mode == ViewMode.NORMAL && !e.isControlDown() ) {
                            markerManager.setHighlightedMarker( null );
                            // forward the event to the right scroll pane
                            e = (MouseWheelEvent)SwingUtilities.convertMouseEvent( e.getComponent(), e, scrollPanes.second );
                            for( MouseWheelListener listener : scrollPanes.second.getMouseWheelListeners() ) {
                                listener.mouseWheelMoved( e );
                            }
                        }
                    }

                    @Override
                    protected void processMouseEvent( MouseEvent e ) {
                        // Outside normal mode all mouse button events are dropped, so the divider
                        // cannot be pressed or dragged.
                        if( mode != ViewMode.NORMAL ) {
                            return;
                        }
                        //Center the divider when double clicking
                        if( e.getClickCount() > 1 ) {
                            // A double click recentres the divider: a 1030 px split with a 20 px
                            // divider gives (1030 - 30 - 20) / 2 = 490.
                            splitPane.setDividerLocation( ((splitPane.getWidth() - 30) - splitPane.getDividerSize()) / 2 );
                            e.consume();
                        }
                        // A consumed double click stops here so the default handling does not
                        // start a drag.
                        if( e.isConsumed() ) {
                            return;
                        }
                        super.processMouseEvent( e );
                    }
                };
            }

        } );
        innerSplit.setDividerSize( 20 );
        innerSplit.setResizeWeight( 0.5 );
        innerSplit.setBorder( null );
        diffListPanel.installInfoColumn( model2 );
        outerSplit = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, diffListPanel, innerSplit );

        outerSplit.setContinuousLayout( true );
        outerSplit.setOpaque( false );

        // The outer divider uses the same bar, strip and shadow as the inner one, but draws a
        // small diamond instead of marker links.
        outerSplit.setUI( new BasicSplitPaneUI(){
            private GaussShadow shadow = new GaussShadow();

            @Override
            public BasicSplitPaneDivider createDefaultDivider() {
                return new BasicSplitPaneDivider( this ){
                    {
                        // catch mouse events
                        enableEvents( AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK
                            | AWTEvent.MOUSE_WHEEL_EVENT_MASK );
                    }

                    // Paint steps match the inner divider up to the shadow; the arrow follows.
                    @Override
                    public void paint( Graphics g ) {
                        int w = getWidth();
                        int h = getHeight();
                        Graphics2D g2d = (Graphics2D)g;
                        // background
                        int barHeight = h - 15;
                        g2d.setColor( silverGrey );
                        g2d.fillRect( 0, 0, w, barHeight );
                        // center line
                        int lineTop = barHeight / 8;
                        int lineBottom = barHeight - barHeight / 8;
                        g2d.setPaint( new LinearGradientPaint( new Point2D.Float( 0, lineTop ),
                            new Point2D.Float( 0, lineBottom ), new float[]{ 0, 0.33f, 0.66f, 1 },
                            new Color[]{ silverGrey, steelGrey, steelGrey, silverGrey } ) );
                        g2d.fillRect( (w / 2) - 1, 0, 2, barHeight );

                        // bottom background
                        g2d.setColor( lightGrey );
                        g2d.fillRect( 0, barHeight, w, h - barHeight );

                        // shadow
                        Rectangle hotArea = new Rectangle( -6, barHeight - 12, w + 12, 12 );
                        // The shadow clip here is a fixed 15 px high strip under the bar.
                        Rectangle clip = new Rectangle( 0, barHeight, w, 15 );
                        g2d.setClip( clip );
                        shadow.paintShadow( hotArea, clip, g2d, false );

                        // Arrow
                        int triangleMid = barHeight / 3;
                        // The diamond sits a third down the bar, 8 px to each side and 3 px up and
                        // down: a 300 px bar gives the points (c-8,100), (c,97), (c+8,100) and
                        // (c,103).
                        int triangleSzie = 8;
                        int triangleHigt = 3;
                        int center = w / 2;
                        g2d.setPaint( new LinearGradientPaint( new Point2D.Float( center - triangleSzie, 0 ),
                            new Point2D.Float( center + triangleSzie, 0 ), new float[]{ 0, 0.4f, 0.6f, 1 },
                            new Color[]{ silverGrey, steelGrey, steelGrey, silverGrey } ) );
                        // The clip is reset to the whole divider, since the shadow step left it on
                        // the bottom strip.
                        Rectangle borderRect = new Rectangle( w, h );
                        g2d.setClip( borderRect );
                        int[] xPoints = new int[]{ center - triangleSzie, center, center + triangleSzie, center };
                        int[] yPoints = new int[]{ triangleMid, triangleMid - triangleHigt, triangleMid,
                            triangleMid + triangleHigt };
                        // The four points form the diamond, filled with antialiasing and a
                        // horizontal grey gradient.
                        Polygon triangle = new Polygon( xPoints, yPoints, xPoints.length );
                        g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
                        g2d.fill( triangle );

                    }

                    @Override
                    protected void setMouseOver( boolean mouseOver ) {
                        if( mouseOver ) {
                            setCursor( Cursor.getPredefinedCursor( Cursor.E_RESIZE_CURSOR ) );
                        } else {
                            setCursor( Cursor.getDefaultCursor() );
                        }
                    }

                    @Override
                    protected void processMouseWheelEvent( MouseWheelEvent e ) {
                        // Same forwarding as the inner divider: in normal mode a wheel event
                        // without ctrl clears the highlight and scrolls the right pane.
                        if( mode == ViewMode.NORMAL && !e.isControlDown() ) {
                            markerManager.setHighlightedMarker( null );
                            // forward the event to the right scroll pane
                            e = (MouseWheelEvent)SwingUtilities.convertMouseEvent( e.getComponent(), e, scrollPanes.second );
                            for( MouseWheelListener listener : scrollPanes.second.getMouseWheelListeners() ) {
                                listener.mouseWheelMoved( e );
                            }
                        }
                    }
                };
            }

        } );
        outerSplit.setDividerSize( 20 );
        outerSplit.setBorder( null );

        // The left panel holds the layered view in its centre and the sidebar at its west.
        JPanel leftPanel = new JPanel( new BorderLayout() );
        // The layered pane holds the outer split at the default layer, the fading preview at 60,
        // both page navigators at 70 and the toolbar at 100.
        PDFCLayeredPane layeredOverlays = new PDFCLayeredPane(new Insets( 0, 0, 0, 0 ));
        layeredOverlays.add( outerSplit );
        layeredOverlays.add( new FadingPreviewPanel( this ), Integer.valueOf( 60 ) );
        // Each navigator knows its column and reads page positions from the layer manager.
        leftIndicator = new PageNavigator( this, true, layerManager );
        rightIndicator = new PageNavigator( this, false, layerManager );
        layeredOverlays.add( leftIndicator, Integer.valueOf( 70 ) );
        layeredOverlays.add( rightIndicator, Integer.valueOf( 70 ) );
        layeredOverlays.add( toolbar, Integer.valueOf( 100 ) );

        leftPanel.add( layeredOverlays, BorderLayout.CENTER );
        // The sidebar sits inside a ShadowPanel; it can open the search panel through
        // searchHandler and zoom through progressHandler.
        ShadowPanel panel = new ShadowPanel( this );
        sidebar = new SettingsSidebar( this, mainFrame, searchHandler, progressHandler );
        panel.add( sidebar, BorderLayout.CENTER );
        leftPanel.add( panel, BorderLayout.WEST );

        add( leftPanel, BorderLayout.CENTER );

        // Key bindings are registered on this panel for the whole focused window.
        bindKeyActions( this );

        // Without the reporting plugin the export panel is removed from the sidebar.
        if( !PluginManager.isPluginLoaded( "reporting" ) ) {
            sidebar.excludeType( ExportPanel.class );
        }
    }

    void bindKeyActions( JComponent component ) {
        // Registers window-wide bindings: 1 and 2 set the overlay alpha, page and arrow keys
        // scroll the shared vertical bar, left and right step through markers, Enter opens
        // details, and ctrl or menu shortcuts open panels, dialogs and file choosers, toggle
        // settings, zoom and switch modes.
        component.getInputMap( WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_1, 0 ), "sAction1" );
        component.getActionMap().put( "sAction1", new AbstractAction(){

            @Override
            public void actionPerformed( ActionEvent e ) {
                // Only in overlap mode: alpha 0 shows one column fully, and the toolbar and both
                // page navigators are shown for a short time.
                if( overlapState ) {
                    setOverlapAlpha( 0 );
                    // Show ZoomBar and PageIndicator
                    toolbar.showTemporarily();
                    leftIndicator.showForDuration();
                    rightIndicator.showForDuration();
                }
            }
        } );

        component.getInputMap( WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_2, 0 ), "sAction2" );
        component.getActionMap().put( "sAction2", new AbstractAction(){

            @Override
            public void actionPerformed( ActionEvent e ) {
                if( overlapState ) {
                    // Key 2 sets alpha 1, the opposite end of the overlay, with the same brief
                    // toolbar and navigator display.
                    setOverlapAlpha( 1 );

                    // Show ZoomBar and PageIndicator
                    toolbar.showTemporarily();
                    leftIndicator.showForDuration();
                    rightIndicator.showForDuration();
                }
            }
        } );

        component.getInputMap( WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_PAGE_DOWN, 0 ),
            "pageDownAction" );
        component.getActionMap().put( "pageDownAction", new AbstractAction(){

            @Override
            public void actionPerformed( ActionEvent e ) {
                if( mode != ViewMode.NORMAL ) {
                    return;
                }
                // Scrolling keys act only in normal mode and always move the right bar, whose
                // model all columns share.
                JScrollBar bar = scrollPanes.second.getVerticalScrollBar();
                // Page Down adds one block increment of the right bar to the shared value.
                bar.getModel().setValue( bar.getModel().getValue() + bar.getBlockIncrement( 1 ) );
            }
        } );

        component.getInputMap( WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_PAGE_UP, 0 ),
            "pageUpAction" );
        component.getActionMap().put( "pageUpAction", new AbstractAction(){

            @Override
            public void actionPerformed( ActionEvent e ) {
                if( mode != ViewMode.NORMAL ) {
                    return;
                }
                JScrollBar bar = scrollPanes.second.getVerticalScrollBar();
                // Page Up subtracts the block increment reported for direction -1.
                bar.getModel().setValue( bar.getModel().getValue() - bar.getBlockIncrement( -1 ) );
            }
        } );

        component.getInputMap( WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, 0 ),
            "downAction" );
        component.getActionMap().put( "downAction", new AbstractAction(){

            @Override
            public void actionPerformed( ActionEvent e ) {
                if( mode != ViewMode.NORMAL ) {
                    return;
                }
                JScrollBar bar = scrollPanes.second.getVerticalScrollBar();
                // Down adds one unit increment, which createScrollPane sets to 50 on the bar.
                bar.getModel().setValue( bar.getModel().getValue() + bar.getUnitIncrement( 1 ) );
            }
        } );

        component.getInputMap( WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_UP, 0 ), "upAction" );
        component.getActionMap().put( "upAction", new AbstractAction(){

            @Override
            public void actionPerformed( ActionEvent e ) {
                if( mode != ViewMode.NORMAL ) {
                    return;
                }
                JScrollBar bar = scrollPanes.second.getVerticalScrollBar();
                // Up subtracts the unit increment reported for direction -1.
                bar.getModel().setValue( bar.getModel().getValue() - bar.getUnitIncrement( -1 ) );
            }
        } );

        // One navigator bound to the right vertical bar serves both arrow directions; marker
        // stepping has no view mode check.
        final MarkerNavigator markerNavigator = new MarkerNavigator( this, markerManager, layerManager,
            scrollPanes.second.getVerticalScrollBar() );
        component.getInputMap( WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_RIGHT, 0 ),
            "rightAction" );
        component.getActionMap().put( "rightAction", new AbstractAction(){

            @Override
            public void actionPerformed( ActionEvent e ) {
                markerNavigator.selectNextMarker();
            }
        } );

        component.getInputMap( WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_LEFT, 0 ),
            "leftAction" );
        component.getActionMap().put( "leftAction", new AbstractAction(){

            @Override
            public void actionPerformed( ActionEvent e ) {
                markerNavigator.selectPreviousMarker();
            }
        } );

        component.getInputMap( WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_HOME, 0 ),
            "homeAction" );
        component.getActionMap().put( "homeAction", new AbstractAction(){

            @Override
            public void actionPerformed( ActionEvent e ) {
                if( mode != ViewMode.NORMAL ) {
                    return;
                }
                // Home sets the shared vertical value to 0.
                scrollPanes.second.getVerticalScrollBar().getModel().setValue( 0 );
            }
        } );

        component.getInputMap( WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_END, 0 ),
            "endAction" );
        component.getActionMap().put( "endAction", new AbstractAction(){

            @Override
            public void actionPerformed( ActionEvent e ) {
                if( mode != ViewMode.NORMAL ) {
                    return;
                }
                JScrollBar bar = scrollPanes.second.getVerticalScrollBar();
                // End sets the value to the model maximum, leaving the model to limit it.
                bar.getModel().setValue( bar.getModel().getMaximum() );
            }
        } );

        component.getInputMap( WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ),
            "showDetailsAction" );
        component.getActionMap().put( "showDetailsAction", new AbstractAction(){

            @Override
            public void actionPerformed( ActionEvent e ) {
                // Enter opens the detail popup only when a marker is highlighted.
                Marker m = markerManager.getHighlightedMarker();
                if( m != null ) {
                    detailPanel.showForMarker( m, true );
                }
            }
        } );
        // The menu shortcut key, ctrl or command depending on the platform, with F shows the
        // search view.
        component.getInputMap( WHEN_IN_FOCUSED_WINDOW ).put(
            KeyStroke.getKeyStroke( KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ),
            "searchAction" );
        component.getActionMap().put( "searchAction", new AbstractAction(){

            @Override
            public void actionPerformed( ActionEvent e ) {
                searchHandler.showSearchView();
            }
        } );
        component.getInputMap( WHEN_IN_FOCUSED_WINDOW ).put(
            KeyStroke.getKeyStroke( KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ),
            "printPAction" );
        component.getActionMap().put( "printPAction", new AbstractAction(){

            @Override
            public void actionPerformed( ActionEvent e ) {
                // The print shortcut opens the export panel in the sidebar instead of printing
                // directly.
                ComparePanel.this.getSidebar().openPanel( ExportPanel.class );
            }
        } );
        component.getInputMap( WHEN_IN_FOCUSED_WINDOW ).put(
            KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ),
            "escapeAction" );
        component.getActionMap().put( "escapeAction", new AbstractAction(){

            @Override
            public void actionPerformed( ActionEvent e ) {
                // Escape closes an open sidebar and then moves focus to the hosting window's stop
                // button.
                if( sidebar.isOpen() ) {
                    sidebar.setOpen( false );
                }

                appWindow.getStopButton().requestFocus();
            }
        } );
        component.getInputMap( WHEN_IN_FOCUSED_WINDOW ).put(
            KeyStroke.getKeyStroke( KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK ),
            "openFind" );
        component.getActionMap().put( "openFind", new AbstractAction(){

            @Override
            public void actionPerformed( ActionEvent e ) {
                // Ctrl with F, E, R, V and A open the search, export, profile, visibility and
                // annotation panels of the sidebar.
                sidebar.openPanel( TextSearchPanel.class );
            }
        } );
        component.getInputMap( WHEN_IN_FOCUSED_WINDOW ).put(
            KeyStroke.getKeyStroke( KeyEvent.VK_E, InputEvent.CTRL_DOWN_MASK ),
            "openExport" );
        component.getActionMap().put( "openExport", new AbstractAction(){

            @Override
            public void actionPerformed( ActionEvent e ) {
                sidebar.openPanel( ExportPanel.class );
            }
        } );
        component.getInputMap( WHEN_IN_FOCUSED_WINDOW ).put(
            KeyStroke.getKeyStroke( KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK ),
            "openProfil" );
        component.getActionMap().put( "openProfil", new AbstractAction(){

            @Override
            public void actionPerformed( ActionEvent e ) {
                sidebar.openPanel( ProfileSettings.class );
            }
        } );
        component.getInputMap( WHEN_IN_FOCUSED_WINDOW ).put(
            KeyStroke.getKeyStroke( KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK ),
            "openVisible" );
        component.getActionMap().put( "openVisible", new AbstractAction(){

            @Override
            public void actionPerformed( ActionEvent e ) {
                sidebar.openPanel( VisibilitySettingsPanel.class );
            }
        } );
        component.getInputMap( WHEN_IN_FOCUSED_WINDOW ).put(
            KeyStroke.getKeyStroke( KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK ),
            "openAnnotation" );
        component.getActionMap().put( "openAnnotation", new AbstractAction(){

            @Override
            public void actionPerformed( ActionEvent e ) {
                sidebar.openPanel( AnnotationListPanel.class );
            }
        } );
        component.getInputMap( WHEN_IN_FOCUSED_WINDOW ).put(
            KeyStroke.getKeyStroke( KeyEvent.VK_L, InputEvent.CTRL_DOWN_MASK ),
            "openLicense" );
        component.getActionMap().put( "openLicense", new AbstractAction(){

            @Override
            public void actionPerformed( ActionEvent e ) {
                // Ctrl+L and Ctrl+K open the license and configuration dialogs owned by the main
                // window.
                LicenseDialog.showLicenseDialog( mainFrame );
            }
        } );
        component.getInputMap( WHEN_IN_FOCUSED_WINDOW ).put(
            KeyStroke.getKeyStroke( KeyEvent.VK_K, InputEvent.CTRL_DOWN_MASK ),
            "openConfiguration" );
        component.getActionMap().put( "openConfiguration", new AbstractAction(){

            @Override
            public void actionPerformed( ActionEvent e ) {
                ConfigurationDialog.showDialog( mainFrame );
            }
        } );
        component.getInputMap( WHEN_IN_FOCUSED_WINDOW ).put(
            KeyStroke.getKeyStroke( KeyEvent.VK_F1, 0 ),
            "openHelp" );
        component.getActionMap().put( "openHelp", new AbstractAction(){

            @Override
            public void actionPerformed( ActionEvent e ) {
                // F1 opens help for the panel class currently shown in the sidebar.
                GUIUtils.openHelp( mainFrame, sidebar.getPanelClass() );
            }
        } );
        component.getInputMap( WHEN_IN_FOCUSED_WINDOW ).put(
            KeyStroke.getKeyStroke( KeyEvent.VK_1, InputEvent.CTRL_DOWN_MASK ),
            "openFileChooser1" );
        component.getActionMap().put( "openFileChooser1", new AbstractAction(){

            @Override
            public void actionPerformed( ActionEvent e ) {
                // Ctrl+1 and Ctrl+2 open a file chooser for the left or the right document.
                new FileChooserOpener( appWindow ).openFileChooser( true );
            }
        } );
        component.getInputMap( WHEN_IN_FOCUSED_WINDOW ).put(
            KeyStroke.getKeyStroke( KeyEvent.VK_2, InputEvent.CTRL_DOWN_MASK ),
            "openFileChooser2" );
        component.getActionMap().put( "openFileChooser2", new AbstractAction(){

            @Override
            public void actionPerformed( ActionEvent e ) {
                new FileChooserOpener( appWindow ).openFileChooser( false );
            }
        } );
        component.getInputMap( WHEN_IN_FOCUSED_WINDOW ).put(
            KeyStroke.getKeyStroke( KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK ),
            "startComparison" );
        component.getActionMap().put( "startComparison", new AbstractAction(){

            @Override
            public void actionPerformed( ActionEvent e ) {
                // Ctrl+S starts a comparison only when none is running.
                if( !mainFrame.isWorking() ) {
                    mainFrame.startWork();
                }
            }
        } );
        component.getInputMap( WHEN_IN_FOCUSED_WINDOW ).put(
            KeyStroke.getKeyStroke( KeyEvent.VK_D, InputEvent.CTRL_DOWN_MASK ),
            "onlyPageWithDifference" );
        component.getActionMap().put( "onlyPageWithDifference", new AbstractAction(){

            @Override
            public void actionPerformed( ActionEvent e ) {
                // Ctrl+D flips the only-pages-with-differences option, refreshes the sidebar's
                // visibility controls and applies the settings so persistence and the view follow.
                boolean state = userSettings.isEnabled( Settings.OPTION.ONLYPAGESWITHDIFFS );
                userSettings.setEnabled( !state, Settings.OPTION.ONLYPAGESWITHDIFFS );
                sidebar.refreshVisibility();
                applySettings();
            }
        } );
        // Both the main plus key and the keypad add key map to zoom in; minus and subtract map to
        // zoom out below.
        component.getInputMap( WHEN_IN_FOCUSED_WINDOW ).put(
            KeyStroke.getKeyStroke( KeyEvent.VK_PLUS, InputEvent.CTRL_DOWN_MASK ),
            "zoomIn" );
        component.getInputMap( WHEN_IN_FOCUSED_WINDOW ).put(
            KeyStroke.getKeyStroke( KeyEvent.VK_ADD, InputEvent.CTRL_DOWN_MASK ),
            "zoomIn" );
        component.getActionMap().put( "zoomIn", new AbstractAction(){

            @Override
            public void actionPerformed( ActionEvent e ) {
                // zoomBy with preZoom false changes the scale without marking the view as
                // resizing.
                zoomBy( true, false );
            }
        } );
        component.getInputMap( WHEN_IN_FOCUSED_WINDOW ).put(
            KeyStroke.getKeyStroke( KeyEvent.VK_MINUS, InputEvent.CTRL_DOWN_MASK ),
            "zoomOut" );
        component.getInputMap( WHEN_IN_FOCUSED_WINDOW ).put(
            KeyStroke.getKeyStroke( KeyEvent.VK_SUBTRACT, InputEvent.CTRL_DOWN_MASK ),
            "zoomOut" );
        component.getActionMap().put( "zoomOut", new AbstractAction(){

            @Override
            public void actionPerformed( ActionEvent e ) {
                zoomBy( false, false );
            }
        } );
        component.getInputMap( WHEN_IN_FOCUSED_WINDOW ).put(
            KeyStroke.getKeyStroke( KeyEvent.VK_M, InputEvent.CTRL_DOWN_MASK ),
            "sideMode" );
        component.getActionMap().put( "sideMode", new AbstractAction(){

            @Override
            public void actionPerformed( ActionEvent e ) {
                // Ctrl+M cycles: side by side turns overlap on at alpha 0; in overlap, alpha 0
                // goes to 1, alpha 1 goes to 0 and leaves overlap, and any value in between snaps
                // to 0.
                if( overlapState ) { // cycle through the overlap positions
                    if( overlay.getAnimationProgress() == 1 ) {
                        setZoomPercent( 0 );
                        setOverlap( false );
                    } else {
                        if( overlay.getAnimationProgress() == 0 ) {
                            setZoomPercent( 100 );
                        } else {
                            setZoomPercent( 0 );
                        }
                    }
                } else {
                    setZoomPercent( 0 );
                    setOverlap( true );
                }
            }
        } );
        component.getInputMap( WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_J, InputEvent.CTRL_DOWN_MASK ),
            "fitToPage" );
        component.getActionMap().put( "fitToPage", new AbstractAction(){

            @Override
            public void actionPerformed( ActionEvent e ) {
                // Ctrl+J passes the current fitToPage value back into setFitToPage, so auto zoom
                // comes back in the present fit mode, width or page.
                if( fitToPage ) {
                    setFitToPage( true );
                } else {
                    setFitToPage( false );
                }
            }
        } );

    }

    /**
     * Scrolls the bar's model linearly from min to max over 300 ms on a new animation runner; at
     * 150 ms of a 100 to 500 scroll it sets 300, and the finish listener sets max exactly so the
     * end is reached despite truncation.
     */
    void animateScroll( JScrollBar scrollbar, int min, int max ) {
        DefaultAnimationRunner runner = new DefaultAnimationRunner();
        AbstractAnimation animation = new AbstractAnimation(){

            /**{@inheritDoc}*/
            @Override
            public void animate( long timePosition ) {
                double progr = (double)timePosition / (double)getDuration();
                int pos = (int)(min + (max - min) * progr);
                scrollbar.getModel().setValue( pos );
            }
        };
        animation.setDuration( 300 );
        animation.addAnimationListener( new AnimationAdapter(){

            /**{@inheritDoc}**/
            @Override
            public void animationFinished() {
                scrollbar.getModel().setValue( max );
            }
        } );
        runner.addAnimation( animation );
        runner.start();
    }

    /**
     * is the complete gui in the overlay aka sideMode
     * 
     * @return if the gui is in overlap aka sideMode
     */
    public boolean isOverlapState() {
        // Overlap is the mode where the overlay replaces the dual view and the alpha chooses which
        // document is shown.
        return overlapState;
    }

    void setDiffListVisible( boolean visible ) {
        // The visibility is saved in the profile settings first; a failed save only shows an error
        // and the list still changes.
        ProfileManager.getSettings().setProperty( "diffListVisible", Boolean.toString( visible ) );
        try {
            ProfileManager.saveSettings();
        } catch( IOException e1 ) {
            ErrorDialog.showError( e1, ComparePanel.this );
        }
        diffListPanel.setVisible( visible );
        // A shown list gets the 20 px divider back and a location; a hidden one gets a 0 px
        // divider.
        if( visible ) {
            outerSplit.setDividerSize( 20 );

            // if we have a width, use that, if not, just assume a quarter of the
            // screen.
            int width = diffListPanel.getWidth();
            // The width falls back to a quarter of the outer split and then to 200 px: a hidden
            // list in a 1200 px split gets 300.
            if( width == 0 ) {
                width = outerSplit.getWidth() / 4;
            }
            if( width == 0 ) {
                width = 200;
            }

            outerSplit.setDividerLocation( width );
        } else {
            outerSplit.setDividerSize( 0 );
        }
    }

    boolean isDiffListVisible() {
        return diffListPanel.isVisible();
    }

    void setOverlap( boolean value ) {
        // Requesting the current state toggles the overlay alpha between its ends instead of
        // switching mode.
        if( overlapState == value ) {
            toggleOverlap();
        } else {
            // The fit scale before the switch is kept so the scroll position can be rescaled
            // afterwards.
            double scaleBeforeClose = computeFitScale();
            Component view = scrollPanes.second.getViewport().getView();
            // The view is swapped only while the right viewport shows the page container or the
            // overlay; with the print preview shown only the flag changes.
            if( view == pageContainers.second || view == overlay ) {
                setPreviewView( value ? overlay : null );
                overlapState = value;
                // Rescaling runs later, after layout, when the new fit scale is known: a scale
                // going from 0.8 to 1.6 moves the value 400 to 800.
                SwingUtilities.invokeLater( () -> {
                    // keep the scroll position relative to the changed scale
                    double scale = computeFitScale() / scaleBeforeClose;

                    JScrollBar bar = scrollPanes.second.getVerticalScrollBar();
                    bar.getModel().setValue( (int)(bar.getModel().getValue() * scale) );
                    invalidate();
                    getPageContainer( true ).invalidate();
                    getPageContainer( false ).invalidate();
                } );
                // Leaving overlap puts the inner divider back near the middle.
                if( !value ) {
                    // center the divider again
                    innerSplit.setDividerLocation(( (innerSplit.getWidth() - 30) + innerSplit.getDividerSize() ) / 2);
                }

            } else {
                // the print preview is shown
                this.overlapState = value;
            }
            // prop_overlapstate is fired after every real change, including the preview case.
            firePropertyChange( "prop_overlapstate", !value, value );
        }
    }

    /**
     * Creates a JScrollPane wrapping a 'page-component' and associates it with the viewport. A closable panel is added
     * as lower right corner for the page columns.
     *
     * @param view the page-component being wrapped
     * @param column the column
     * @param v the viewport to use
     * @return the scroll pane
     */
    public JScrollPane createScrollPane( Component view, Column column, ZoomingViewport v ) {
        // The second column always shows a vertical bar and the first never does; the info column
        // shows one too; horizontal bars are always shown.
        int vPolicy = column != Column.second ? ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER
            : ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS;
        if( column == Column.info ) {
            vPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS;
        }
        // The wheel override sends ctrl wheel events to this panel's wheel listeners, lets the
        // second column scroll itself and forwards the others to it.
        JScrollPane pane = new JScrollPane( view, vPolicy, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS ){

            @Override
            protected void processMouseWheelEvent( MouseWheelEvent e ) {
                // In report preview the wheel does nothing at all.
                if( mode == ViewMode.REPORTPREVIEW ) {
                    return;
                }
                // With ctrl the event is converted to this panel's coordinates, given to its wheel
                // listeners and consumed.
                if( e.isControlDown() ) {
                    // pass the wheel event to the panel
                    MouseWheelEvent event = (MouseWheelEvent)SwingUtilities.convertMouseEvent( e.getComponent(), e, ComparePanel.this );
                    for( MouseWheelListener mouseWheelListener : ComparePanel.this.getMouseWheelListeners() ) {
                        mouseWheelListener.mouseWheelMoved( event );
                    }
                    e.consume();
                    return;
                }
                // Only the second column scrolls on its own; any other column's events go to the
                // second pane's listeners.
                if( column == Column.second ) {
                    super.processMouseWheelEvent( e );
                } else {
                    // find a listener to pass that event
                    e = (MouseWheelEvent)SwingUtilities.convertMouseEvent( e.getComponent(), e, scrollPanes.second );
                    for( MouseWheelListener listener : scrollPanes.second.getMouseWheelListeners() ) {
                        listener.mouseWheelMoved( e );
                    }
                }
            }
        };
        // The given ZoomingViewport replaces the default viewport and takes the view.
        v.setView( view );
        pane.setViewport( v );
        pane.setBorder( null );
        // The right pane keeps a minimum width of 30 px while the others may shrink to nothing.
        if( column == Column.second ) {
            pane.setMinimumSize( new Dimension( 30, 0 ) );
        } else {
            pane.setMinimumSize( new Dimension( 0, 0 ) );
        }
        // Wheel and arrow steps move 50 px at a time.
        pane.getVerticalScrollBar().setUnitIncrement( 50 );

        // Only the second column's vertical bar gets the grey colours and a UI that paints a new
        // diffOverview.
        if( column == Column.second ) {
            pane.getVerticalScrollBar().setBackground( lightGrey );
            pane.getVerticalScrollBar().setForeground( darkGrey );
            diffOverview = new DiffOverviewPanel( layerManager, searchHandler, getResult(), mainFrame, persistence );
            diffOverview.setBackground( Color.LIGHT_GRAY );
            pane.getVerticalScrollBar().setUI( new PDFCVerticalScrollBarUI( diffOverview ) );
        }
        pane.getHorizontalScrollBar().setBackground( lightGrey );
        pane.getHorizontalScrollBar().setForeground( darkGrey );

        // The horizontal bar's shadow is on the left for non-second columns and on the right for
        // the second one.
        pane.getHorizontalScrollBar().setUI( new PDFCHorizontalScrollBarUI(
            column != Column.second ? PDFCHorizontalScrollBarUI.SHADOW.left : PDFCHorizontalScrollBarUI.SHADOW.right ) );
        pane.getHorizontalScrollBar().setUnitIncrement( 50 );

        // Every column but the info column gets a ClosablePanel in its lower right corner.
        if( column != Column.info ) {
            pane.setCorner( ScrollPaneConstants.LOWER_RIGHT_CORNER, new ClosablePanel( mainFrame ) );
        }

        return pane;
    }

    /**
     * Initializes the various listeners used to handle user-interaction with the GUI.
     */
    private void initListeners() {
        // pan handler
        pageContainers.forEach( comp -> {
            // Each page container gets a pan handler for its own column; ctrl drag pans.
            PanelMouseHandler panHandler = new PanelMouseHandler( comp.isLeft() );
            comp.addMouseListener( panHandler );
            comp.addMouseMotionListener( panHandler );
        } );
        // The overlay gets a pan handler for the right column, matching the right viewport it
        // lives in.
        PanelMouseHandler panHandler = new PanelMouseHandler( false );
        overlay.addMouseListener( panHandler );
        overlay.addMouseMotionListener( panHandler );

        // listen to movements of the rightmost scrollpane and use them to update the content within the left(main) and
        // right components
        scrollPanes.second.getVerticalScrollBar().addAdjustmentListener( ( AdjustmentEvent e ) -> {
            // On each change of the shared vertical bar in normal mode: in overlap the bar is
            // revalidated, side by side the divider links are repainted and the left container is
            // positioned again.
            if( mode != ViewMode.NORMAL ) {
                return;
            }

            if( isOverlapState() ) {
                scrollPanes.second.getVerticalScrollBar().revalidate();
            } else {
                ((BasicSplitPaneUI)innerSplit.getUI()).getDivider().repaint();

                pageContainers.first.update();
            }

            // Once a track adjustment ends, the detail popup hides if its marker has scrolled out
            // of view.
            if( !e.getValueIsAdjusting() && e.getAdjustmentType() == AdjustmentEvent.TRACK ) {
                detailPanel.hidePopupIfMarkerScrolledAway();
            }
        } );

        // make the horizontal scrollbars of both columns behave as one
        scrollPanes.forEach( scrollpane -> {
            // Each horizontal bar copies its value into the other one, so both columns scroll
            // sideways together.
            JScrollPane otherScrollpane = scrollpane == scrollPanes.first ? scrollPanes.second : scrollPanes.first;
            scrollpane.getHorizontalScrollBar()
                .addAdjustmentListener( e -> otherScrollpane.getHorizontalScrollBar().getModel().setValue( e.getValue() ) );
        } );

        // Handle clicks and hover over the OverviewBar
        MouseInputAdapter overviewPanelMouseAdapter = new MouseInputAdapter(){

            // Point and bar value recorded on press; mouseDragged scrolls relative to them.
            private Point lastPt = null;

            private int lastStartValue;

            @Override
            public void mousePressed( MouseEvent e ) {
                lastPt = e.getPoint();
                lastStartValue = scrollPanes.second.getVerticalScrollBar().getValue();
            }

            @Override
            public void mouseClicked( MouseEvent e ) {
                // Clicks on the overview only act in normal mode.
                if( mode != ViewMode.NORMAL ) {
                    return;
                }
                JScrollBar vBar = scrollPanes.second.getVerticalScrollBar();
                // A click centres the view on the clicked fraction of the bar: y 100 of a 400 px
                // bar with maximum 8000 and extent 1000 gives 2000 - 500 = 1500, never below 0.
                int pos = Math.max( 0, (int)((e.getPoint().y / (float)diffOverview.getHeight()) * vBar.getMaximum()) - (vBar.getVisibleAmount() / 2) );
                scrollPanes.second.getVerticalScrollBar().setValue( pos );
            }

            @Override
            public void mouseMoved( MouseEvent e ) {
                if( mode != ViewMode.NORMAL ) {
                    return;
                }
                // The hover is skipped while the toolbar covers the pointer or the search view
                // owns the tooltips.
                Point mousePos = e.getLocationOnScreen();
                SwingUtilities.convertPointFromScreen( mousePos, toolbar );
                if( toolbar.contains( mousePos ) ) {
                    // don't hide marker tooltips if toolbar is drawn over them
                    return;
                }
                if( searchHandler.isViewReady() ) {
                    // don't override tooltips with different text
                    return;
                }
                Marker oldHighlightedMarker = markerManager.getHighlightedMarker();
                // The highlight is cleared first; tooltipFor highlights the marker of the group
                // under the pointer again.
                markerManager.setHighlightedMarker( null );
                // A group under the pointer shows a one-row tooltip table with the hand cursor;
                // none hides the tooltip and restores the default cursor.
                DiffGroup g = diffOverview.getGroupAt( e.getY() );
                TooltipPopup tooltip = TooltipPopup.getInstance();
                if( g != null ) {
                    String tip = tooltipFor( g );
                    Component comp = e.getComponent();
                    String text = TooltipPopup.buildHtml( new TooltipPopup.TableBuilder().add( Msg.getMsg( "Label.Differences" ), tip ) );
                    tooltip.show( e.getXOnScreen(), e.getYOnScreen(), comp, text );
                    setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
                } else {
                    tooltip.hide();
                    setCursor( Cursor.getDefaultCursor() );
                }
                // Only repaint the split pane when the highlighted marker changed
                if (oldHighlightedMarker != markerManager.getHighlightedMarker() )innerSplit.repaint();
            }

            @Override
            public void mouseExited( MouseEvent e ) {
                // Leaving the overview always restores the default cursor.
                setCursor( Cursor.getDefaultCursor() );
            }

            @Override
            public void mouseDragged( MouseEvent e ) {
                if( mode != ViewMode.NORMAL ) {
                    return;
                }
                JScrollBar vBar = scrollPanes.second.getVerticalScrollBar();
                // Dragging scrolls by the pointer travel scaled from this panel's height to the
                // bar maximum: 50 px on a 1000 px panel with maximum 8000 adds 400 to the value at
                // press.
                int pos = vBar.getMaximum() * (e.getPoint().y - lastPt.y) / getHeight();
                scrollPanes.second.getVerticalScrollBar().setValue( lastStartValue + pos );
            }
        };
        // The same adapter takes both button and motion events of the overview.
        diffOverview.addMouseListener( overviewPanelMouseAdapter );
        diffOverview.addMouseMotionListener( overviewPanelMouseAdapter );

        // add to the left and right page container and the overlay
        Stream.of( pageContainers.first, pageContainers.second, overlay ).forEach( comp -> {
            // The overlay is not a page container and counts as the right column for both
            // listeners.
            boolean left = comp instanceof PageContainer ? ((PageContainer)comp).isLeft() : false;
            GuiMouseListener mouseListener = new GuiMouseListener( this, painter, markerManager, diffHitTester,
                    detailPanel, contextMenu, left );
            comp.addMouseListener( mouseListener );
            comp.addMouseMotionListener( mouseListener );
            // Selection listeners use the viewport of their own column.
            SelectionMouseListener selection = new SelectionMouseListener( this, left, pageViews.get( left ) );
            comp.addMouseListener( selection );
            comp.addMouseMotionListener( selection );
        } );

        // copy2clipboard
        getInputMap( JComponent.WHEN_FOCUSED ).put(
            KeyStroke.getKeyStroke( KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ),
            "copyTextAction" );
        // The copy shortcut works only while this panel itself has focus and copies the text
        // selection.
        getActionMap().put( "copyTextAction", new CopyAction( getTextSelection() ) );
    }

    /**
     * Finds the first marker whose marked groups contain g by identity, highlights it as a side
     * effect and returns its default tooltip; with no match it returns the text unknown and leaves
     * no highlight.
     */
    private String tooltipFor( DiffGroup g ) {
        for( Marker m : markerManager.getMarkers() ) {
            for( DiffGroup diffGroup : m.getMarkedGroups() ) {
                if( diffGroup == g ) {
                    markerManager.setHighlightedMarker( m );
                    return m.getDefaultTooltip();
                }
            }

        }
        return "unknown";
    }

    /**
     * the view mode of the gui
     *
     * @return the mode of this panel
     */
    public ViewMode getViewMode() {
        return mode;
    }

    /**
     * set the view mode of the gui
     *
     * @param mode the wanted mode
     */
    public void setViewMode( ViewMode mode ) {
        // Only a real change updates anything: toolbar, both navigators and the scroll indicator
        // are enabled exactly in normal mode.
        if( this.mode != mode ) {
            this.mode = mode;
            toolbar.setAllowed( mode == ViewMode.NORMAL );
            leftIndicator.setOverlayEnabled( mode == ViewMode.NORMAL );
            rightIndicator.setOverlayEnabled( mode == ViewMode.NORMAL );
            verticalScrollHandler.setEnabled( mode == ViewMode.NORMAL );
            // Normal mode shows the right vertical bar as needed; report preview hides it.
            getScrollPane( false ).setVerticalScrollBarPolicy(
                mode == ViewMode.NORMAL ? ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
                        : ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER );
            // Report preview also sets the bar's maximum, minimum and value to 0.
            if( mode == ViewMode.REPORTPREVIEW ) {
                getScrollPane( false ).getVerticalScrollBar().getModel().setMaximum( 0 );
                getScrollPane( false ).getVerticalScrollBar().getModel().setMinimum( 0 );
                getScrollPane( false ).getVerticalScrollBar().getModel().setValue( 0 );
            }
        }
    }


    /**
     * The left page indicator
     *
     * @return the indicator on the left
     */
    public PageNavigator getLeftIndicator() {
        return leftIndicator;
    }

    /**
     * The right page indicator
     *
     * @return the indicator on the right
     */
    public PageNavigator getRightIndicator() {
        return rightIndicator;
    }

    JSplitPane getInnerSplit() {
        return innerSplit;
    }

    /**
     * The specified {@link PageContainer} which is kept in each scrollpane's viewport.
     *
     * @param left true, if it is the left column.
     * @return the container for the page marker
     */
    public PageContainer getPageContainer( boolean left ) {
        return left ? pageContainers.first : pageContainers.second;
    }

    /**
     * The {@link JScrollPane} of each column. The second column also holds the vertical scrollbar.
     *
     * @param left true, if it is the left column.
     * @return the scroll pane for this column
     */
    public JScrollPane getScrollPane( boolean left ) {
        return left ? scrollPanes.first : scrollPanes.second;
    }

    /**
     * Replaces the right view with the given component. Call it with null to reset the view back to the
     * visual-comparison mode.
     *
     * @param view the new view, or {@code null} to show the dual view again
     */
    public void setPreviewView( JComponent view ) {
        // A view that is already showing, or a reset while the dual view is attached, returns at
        // once, so repeated calls change nothing.
        if( view != null && view.isShowing() ) {
            return;
        }
        if( view == null && innerSplit.getParent() != null ) {
            return;
        }
        JScrollBar vBar = scrollPanes.second.getVerticalScrollBar();
        // The vertical position and the outer divider location are saved so the swap does not move
        // them.
        int pos = vBar.getValue();

        int dividerLoction = outerSplit.getDividerLocation();
        // A new view takes the right viewport, and that scroll pane moves from the inner split
        // into the outer split, so the left column is no longer shown.
        if( view != null ) { //replace normal view with this view
            pageViews.second.setView( view );
            innerSplit.remove( scrollPanes.second );
            outerSplit.setRightComponent( scrollPanes.second );
        } else { //Set normal property back again
            // The reset puts the page container back into the right viewport and the inner split
            // back into the outer split.
            pageViews.second.setView( pageContainers.second );
            innerSplit.setRightComponent( scrollPanes.second );
            outerSplit.setRightComponent( innerSplit );

            innerSplit.invalidate();
        }
        // keep the dividerLocation
        outerSplit.setDividerLocation( dividerLoction );

        // Vertical scrolling of the right viewport is fixed only while the print preview is shown,
        // and prop_print_preview reports the change.
        boolean previewShown = view == getPrintPreview();
        pageViews.second.setFixedVertical( previewShown );
        firePropertyChange( "prop_print_preview", !previewShown, previewShown );
        // After layout, the inner divider is recentred if the split is attached and the saved
        // scroll value is set again; the print preview also gets a fresh layout and paint.
        SwingUtilities.invokeLater( () -> {
            if( innerSplit.getParent() != null ) {
                // center the divider of the dual view
                innerSplit.setDividerLocation( (( innerSplit.getWidth() - 30) - innerSplit.getDividerSize()) / 2);
            }
            vBar.setValue( pos );
            if( view == printPreview ) {
                revalidate();
                repaint();
            }
        } );
        revalidate();
        repaint();
    }

    /**
     * @return the compare result
     */
    private ResultModel getResult() {
        // IO failures of persistence are rethrown as IllegalStateException, so every caller of
        // this method can fail unchecked.
        try {
            return persistence.getResult();
        } catch( IOException ex ) {
            throw new IllegalStateException( ex );
        }
    }

    /**
     * the compare settings
     *
     * @return the compare settings
     */
    public Settings getSettings() {
        return persistence.getSettings();
    }

    /**
     * the compare persistence
     *
     * @return the compare persistence
     */
    @Override
    public ComparePersistence getPersistence() {
        return persistence;
    }

    /**
     * Return the ResultPage or null.
     *
     * @param pageIndex the pageIndex
     * @param left the left column
     * @return the ResultPage or null
     */
    @Override
    public ResultPage getResultPage( int pageIndex, boolean left ) {
        return getResult().getPage( pageIndex, left );
    }

    @Override
    public int getPageCount( boolean left ) {
        return getResult().getPageCount( left );
    }

    @Override
    public boolean isReady() {
        return getResult().isEmpty();
    }
    /**
     * Revalidate the layout of the compare panel
     */
    public void revalidateLayout() {
        // innerSplit is null while the constructor has not yet reached initLayout, and then
        // nothing happens.
        if( innerSplit == null ) {
            // initLayout is not called yet
            return;
        }
        // In overlap only the overlay and the right pane are updated; side by side both
        // containers, the list, the divider and both panes are.
        if( isOverlapState() ) {
            overlay.update();
            overlay.invalidate();
            scrollPanes.second.invalidate();
            scrollPanes.second.validate();
        } else {
            // update repositions the containers through setBounds before they are invalidated.
            pageContainers.first.update();
            pageContainers.second.update();
            pageContainers.first.invalidate();
            pageContainers.second.invalidate();

            diffListPanel.revalidate();

            ((BasicSplitPaneUI)innerSplit.getUI()).getDivider().repaint();
            scrollPanes.first.invalidate();
            scrollPanes.second.invalidate();
            scrollPanes.first.validate();
            scrollPanes.second.validate();
            // The print preview is revalidated only while it is the right viewport's view.
            if( pageViews.second.getView() == printPreview ) {
                printPreview.invalidate();
                printPreview.validate();
            }
        }
        repaint();
    }

    /**
     * A panel painting the pages of one column. Since it is used for the left and the right column, it needs to know
     * whether it is the left one.
     */
    public class PageContainer extends JPanel {

        /**
         * Fixed at construction; it chooses which column the painter and the layer manager use.
         */
        private final boolean left;

        /**
         * Create a new pagecontainer.
         *
         * @param left if it's to the left of the gui
         */
        public PageContainer( boolean left ) {
            // No layout manager: all content is drawn by the painter.
            super( null );
            this.left = left;
            // Not double buffered on its own; focusable so panning can request focus for it.
            setDoubleBuffered( false );
            setFocusable( true );
        }

        /**{@inheritDoc}*/
        @Override
        protected void paintComponent( Graphics g ) {
            // Paints only the visible part: the background first, then the column content, which
            // is told whether the main window is busy.
            try {
                Rectangle clip = getVisibleRect();
                painter.paintBackground( (Graphics2D)g, clip );
                painter.paintContent( (Graphics2D)g, clip, left, true, mainFrame.isBusy() );
            } catch( Exception e ) {
                // log and ignore painting errors
                Startup.LOGGER_GUI.error( e );
            }
        }

        /**{@inheritDoc}*/
        @Override
        public void setBounds( int x, int y, int width, int height ) {
            // scroll the markers separately to the background images
            int parentHeight = getParent().getHeight();
            // setBounds receives the viewport's scroll position as a negative y and shifts it by
            // the column's draw offset.
            int totalHeight = getTotalHeight( left );
            int oldY = getY();
            // When the column fits into the viewport it stays at the top; otherwise the draw
            // offset at the point one third down the viewport is added to y.
            if( parentHeight > totalHeight ) {
                y = 0;
            } else {
                // if the current viewport position plus one third of the
                // viewport is below the totalheight we
                // need to adjust the drawOffset with the difference...
                // this will keep the bottom of the content
                // at the viewport bottom when we are on the lower end
                int drawOffset = layerManager.getDrawOffsetForScrollPositon( -y + (parentHeight / 3),
                    Column.get( left ), getViewScale() );
                // Near the bottom the offset grows so the content ends at the viewport bottom: y
                // -5000, parent 900, total 5600 and offset 100 give 5800 > 5600, so the offset
                // becomes 300.
                if( (-y + parentHeight - drawOffset) > totalHeight ) {
                    drawOffset = Math.max( drawOffset, (-y + parentHeight) - (totalHeight) );
                }
                // the draw offset may not push the content below the top of the viewport
                else if( -y < drawOffset ) {
                    // With y -50 and an offset of 80 the offset becomes 50, so y ends at 0 and the
                    // top is shown.
                    drawOffset = -y;
                }

                // The shifted y is what the superclass stores.
                y += drawOffset;

            }
            // An unchanged y still triggers a repaint of the container.
            if( oldY == y ) {
                repaint();
            }
            // The height is at least the viewport height, so painting covers the whole visible
            // area.
            if( height < parentHeight ) {
                height = parentHeight;
            }
            super.setBounds( x, y, width, height );
        }

        /**
         * Returns an unscaled size: width of the widest page read so far in this column, height of
         * the total scroll height or, when that fits, the tallest column's draw height.
         */
        Dimension computePreferredSize() {
            ResultModel result = getResult();
            // An empty result falls through to the default preferred size.
            if( !result.isEmpty() ) {
                float viewportWidth = -1.0f;
                // The loop stops at the first page without a width, so pages widths 600, 612, 0
                // give 612.
                int newSize = result.getPageCount( left );
                for( int i = 0; i < newSize; i++ ) {
                    ResultPage page = result.getPage( i, left );
                    if( page.getWidth() > 0 ) {
                        viewportWidth = Math.max( viewportWidth, Math.max( viewportWidth, page.getWidth() ) );
                    } else {
                        break;
                    }
                }
                // When no page has a width yet the default size is used.
                if( viewportWidth >= 0 ) {
                    // The total scroll height is the default height; the loop finds the tallest
                    // draw height over all columns.
                    int viewportHeight = layerManager.getTotalScrollHeight();
                    int minimumViewportHeight = 0;
                    for( Column column : Column.values() ) {
                        minimumViewportHeight = Math.max( minimumViewportHeight,
                            layerManager.getTotalDrawHeight( column ) );
                    }
                    // When that draw height times the view scale fits into the panel height minus
                    // 15 px, the shorter draw height is used.
                    if( (minimumViewportHeight * getViewScale()) < (ComparePanel.this.getHeight() - 15) ) {
                        // the whole content fits into the panel, use the draw height
                        viewportHeight = minimumViewportHeight;
                    }
                    return new Dimension( (int)viewportWidth, viewportHeight );
                }
            }
            return super.getPreferredSize();
        }

        /**{@inheritDoc}*/
        @Override
        public Dimension getPreferredSize() {
            // An empty result fills the parent; otherwise the unscaled size is scaled, so 612 by
            // 10000 at scale 0.5 becomes 306 by 5000.
            if( getResult().isEmpty() ) {
                Container parent = getParent();
                if( parent != null ) {
                    return parent.getSize();
                }
            } else {
                // computePreferredSize returns a new Dimension, so scaling it in place leaves
                // nothing else changed.
                Dimension size = computePreferredSize();
                size.width *= getViewScale();
                size.height *= getViewScale();
                return size;
            }
            return super.getPreferredSize();
        }

        /**
         * Indicates whether this component is left or right of the gui.
         *
         * @return {@code true} for the left column
         */
        public boolean isLeft() {
            return left;
        }

        /**
         * Forces a component event so that this container is positioned again, see {@link #setBounds(int, int,
         * int, int)}.
         */
        public void update() {
            // The resize event goes through this container's own component listeners.
            processComponentEvent( new ComponentEvent( this, ComponentEvent.COMPONENT_RESIZED ) );
        }
    }

    /**
     * the height of the Bottom in px
     *
     * @return the height of the bottom
     */
    public int getBottomHeight() {
        return pageViews.second.getHeight();
    }

    private void toggleOverlap() {
        // Any alpha below 1 jumps to 1; exactly 1 goes back to 0.
        if( overlay.getAnimationProgress() < 1 ) {
            setOverlapAlpha( 1 );
        } else {
            setOverlapAlpha( 0 );
        }
    }

    /**
     * Sets overlay and print preview to the same alpha and updates the toolbar icon;
     * prop_overlapalpha fires only when the value changed.
     */
    private void setOverlapAlpha( float alpha ) {
        float oldValue = overlay.getAnimationProgress();
        overlay.setAnimationProgress( alpha );
        printPreview.setOverlapAlpha( alpha );
        // The toolbar is skipped while it has not been created yet.
        if( toolbar != null ) {
            toolbar.updateZoomIcon( alpha );
        }
        if( oldValue != alpha ) {
            firePropertyChange( "prop_overlapalpha", Float.valueOf( oldValue ), Float.valueOf( alpha ) );
        }
    }

    /**
     * Get the current alpha progress of the overlay aka slide mode
     *
     * @return value between <code>0.0f and 1.0f</code>.
     */
    public float getOverlapAlpha() {
        return overlay.getAnimationProgress();
    }

    /**
     * The view scale for both views
     *
     * @return the scale value
     */
    public double getViewScale() {
        // Auto zoom gives the fit scale; after setZoom(1.5) this returns 1.5 until setFitToPage
        // turns auto zoom on again.
        return autoZoom ? computeFitScale() : zoom;
    }

    int getTotalHeight( boolean left ) {
        // The column's draw height times the view scale, truncated: 10000 at 0.75 gives 7500.
        return (int)(layerManager.getTotalDrawHeight( Column.get( left ) ) * getViewScale());
    }

    /**
     * Computes the offset needed to center the content in the view.
     *
     * @param pageIndex the page index
     * @param left true for the left
     * @param vertical true for vertical
     * @return the offset
     */
    public int getCenterOffset( int pageIndex, boolean left, boolean vertical ) {
        // In overlap both columns use the right viewport's visible rectangle.
        Rectangle visibleRect = (left && !isOverlapState() ? pageViews.first : pageViews.second).getViewRect();
        double viewScale = getViewScale();
        if( vertical ) {
            // Vertical centring uses the taller column: a 900 px view with height 1000 at scale
            // 0.5 gives (900 - 500) / 2 = 200, and 0 when it does not fit.
            int height = Math.max( layerManager.getTotalDrawHeight( Column.first ),
                layerManager.getTotalDrawHeight( Column.second ) );
            // A zero draw height with a first page present updates the layers and the overview
            // positions first, then reads the height again.
            if( height == 0 && getResultPage( 0, left ) != null ) {
                layerManager.updateLayers( false, false );
                diffOverview.setTotalPositions( layerManager.getTotalScrollHeight() );
                height = Math.max( layerManager.getTotalDrawHeight( Column.first ),
                    layerManager.getTotalDrawHeight( Column.second ) );
            }
            double scaledHeight = height * viewScale;
            return (int)Math.round( visibleRect.height > scaledHeight ? (visibleRect.height - scaledHeight) / 2.0 : 0 );

        } else if( pageIndex >= 0 ) {
            // For a page: half the gap to the widest page plus half the spare view width; widest
            // 800, page 600, scale 1 and view 1000 give 100 + 100 = 200.
            ResultPage page = getResultPage( pageIndex, left );
            double width = page != null ? page.getWidth() : 0;
            double offsetAndWidth = (pageSizes.get( left ).width - width);
            width *= viewScale;
            offsetAndWidth *= viewScale;
            double widthAndOffset = (width + offsetAndWidth);
            return (int)Math
                    .round( (offsetAndWidth / 2.0) + (visibleRect.getWidth() > widthAndOffset ? ((visibleRect.getWidth() - widthAndOffset) / 2) : 0) );
        } else {
            // A negative page index centres only the widest page width.
            double width = pageSizes.get( left ).width * viewScale;
            return (int)Math.round( visibleRect.getWidth() > width ? ((visibleRect.getWidth() - width) / 2) : 0 );
        }

    }

    /**
     * The x offset for the page
     *
     * @param pageIndex the page index
     * @param left true for the left side
     * @return the x - offset
     */
    public int getPageXOffset( int pageIndex, boolean left ) {
        // A missing page has offset 0.
        ResultPage page = getResultPage( pageIndex, left );
        if( page == null ) {
            return 0;
        }
        // Half the gap to the widest page, scaled: widest 800, page 600 at scale 0.5 give 50.
        return (int)(((pageSizes.get( left ).width - page.getWidth()) / 2) * getViewScale());
    }

    /**
     * The index of the page below the given y value.
     *
     * @param y the "screen" y value of the point
     * @param left true for the left side
     * @return the page index
     */
    public int getPageIndexAt( int y, boolean left ) {
        // An empty result or no page at that point gives index 0; the y is divided by the view
        // scale to reach model units.
        ResultModel result = getResult();
        if( result.isEmpty() ) {
            return 0;
        }
        ResultPage page = result.getPageAt( new Point( 0, (int)(y / getViewScale()) ), left );
        return page != null ? page.getPageIndex() : 0;
    }

    /**
     * An empty result gives 1. Otherwise the width factor is the available width over the widest
     * page, and fit page takes the smaller of it and the height factor.
     */
    private double computeFitScale() {
        if( getResult().isEmpty() ) {
            return 1;
        }
        double factor = 1;
        Component view = scrollPanes.second.getViewport().getView();
        boolean slide = overlapState;
        int w;
        int h;
        // While the print preview is shown its page size plus gaps is used, with the width fitted
        // to the whole right viewport.
        if( view != pageContainers.second && view != overlay ) {
            // we are in print preview mode and therefor use the preview sizes to calculate the zoom level
            Dimension s = printPreview.getPageSize();
            int pageGap = printPreview.getPageGap();
            h = s.height + pageGap;
            w = s.width + (2 * pageGap);
            slide = true;
        } else {
            // Side by side the widest and tallest page of both columns count.
            Dimension first = pageSizes.get( true );
            Dimension second = pageSizes.get( false );
            w = Math.max( first.width, second.width );
            h = Math.max( first.height, second.height );
        }
        // A zero size returns the last unclamped factor instead.
        if( h != 0 && w != 0 ) {
            // Side by side each column gets half the inner split less 25 px: a 1250 px split and
            // 600 px pages give 600 / 600 = 1.0; in overlap the whole right viewport width counts.
            double w1 = (slide ? ((double)pageViews.second.getWidth() / w)
                    : ((double)(innerSplit.getWidth() / 2 - 25) / w));
            double h2 = getScrollPane( false ).getViewport().getHeight() / (double)h;
            // Fit page with a 600 px high viewport and 800 px pages gives min(1.0, 0.75) = 0.75.
            factor = fitToPage ? Math.min( w1, h2 ) : w1;
            lastZoom = factor;
            // The clamped factor lies between 0.25 and 4, while lastZoom keeps the value before
            // clamping.
            factor = Math.max( 0.25, Math.min( 4, factor ) );
        } else {
            return lastZoom;
        }
        return factor;
    }

    void setZoom( double z ) {
        // The old value for the event is the fit constant while auto zoom is on, else the rounded
        // percent.
        Integer oldZoom = Integer.valueOf( (int)Math.round( (zoom * 100) ) );
        if( autoZoom ) {
            oldZoom = fitToPage ? ZOOM_FIT_PAGE : ZOOM_FIT_WIDTH;
        }
        // On an empty result only an event is fired: zoom and auto zoom stay as they were.
        if( getResult().isEmpty() ) {
            firePropertyChange( "prop_zoom", oldZoom, Integer.valueOf( (int)Math.round( (zoom * 100) ) ) );
            return;
        }
        // Values within about 4.4% of 100% snap to exactly 1: 1.04 becomes 1, while 0.95 stays.
        if( Math.abs( z - 1.0 ) < 0.044444444444 ) {
            z = 1;
        }
        zoom = z;
        autoZoom = false;
        // Setting a zoom ends auto zoom; the event carries the new value as a rounded percent.
        firePropertyChange( "prop_zoom", oldZoom, Integer.valueOf( (int)Math.round( (zoom * 100) ) ) );
        revalidateLayout();
    }

    void setFitToPage( boolean enable ) {
        // Switches to auto zoom in the chosen fit mode; listeners get ZOOM_FIT_PAGE or
        // ZOOM_FIT_WIDTH as the new value.
        Integer oldValue = Integer.valueOf( (int)Math.round( zoom * 100 ) );
        if( autoZoom ) {
            oldValue = fitToPage ? ZOOM_FIT_PAGE : ZOOM_FIT_WIDTH;
        }
        autoZoom = true;
        fitToPage = enable;
        firePropertyChange( "prop_zoom", oldValue, fitToPage ? ZOOM_FIT_PAGE : ZOOM_FIT_WIDTH );

        // The inner divider is recentred, since the fit width depends on half of the split.
        innerSplit.setDividerLocation(( (innerSplit.getWidth() - 30) - innerSplit.getDividerSize() ) / 2);

        revalidateLayout();
    }

    /**
     * Zooms the view in or out by a fixed factor.
     *
     * @param zoomIn {@code true} if zooming in, {@code false} for zooming out
     * @param preZoom {@code true} to mark the view as resizing for a short time
     */
    public void zoomBy( boolean zoomIn, boolean preZoom ) {
        // preZoom marks the view as resizing and pushes the timeout to 120 ms after now; one
        // background thread polls every 20 ms and clears the state once the timeout passes.
        if( preZoom ) {
            // A new thread starts only when none is alive, so repeated calls only push the timeout
            // further.
            if( zoomThread == null || !zoomThread.isAlive() ) {
                // make a new thread to reset the resizing state after the timeout
                zoomThread = new Thread( () -> {
                    // wait for zoomTimeout
                    while( System.currentTimeMillis() < zoomTimeout ) {
                        try {
                            Thread.sleep( 20 );
                        } catch( InterruptedException e ) {
                            return;
                        }
                    }
                    progressHandler.setResizing( false );
                    repaint();
                } );
                zoomThread.start();
            }
            progressHandler.setResizing( true );
            zoomTimeout = System.currentTimeMillis() + 120;
        }
        // Each step multiplies the current scale by 1.125 in or 0.8889 out, clamped to 0.25..4;
        // 1.0 in then out gives 0.99999..., which setZoom snaps back to 1.
        setZoom( Math.max( 0.25, Math.min( 4, getViewScale() * (zoomIn ? 1.125 : 0.88888888888) ) ) );
    }

    void setZoomPercent( int newZoom ) {
        // Sets the overlay alpha to percent / 100, so 0 gives 0.0 and 100 gives 1.0; the zoom
        // factor is not touched.
        setOverlapAlpha( newZoom / 100.0f );
    }

    /**
     * Scroll to the given location.
     *
     * @param difference the differences
     * @param first the element on the left side
     * @param markerIndex the element on the right side
     * @param zoom if it should scroll vertically in any case
     */
    public void scrollToDiff( final DiffGroup difference, PagedElement first, PagedElement markerIndex, boolean zoom ) {
        // Both columns' current view rectangles, in scaled pixels, decide which scrolls are
        // needed.
        ViewInfo viewLeft = computeCurrentViewPosition( true );
        ViewInfo viewRight = computeCurrentViewPosition( false );
        Rectangle diffBoundsLeft = null;
        Rectangle diffBoundsRight = null;
        // With no elements the whole group bounds on both sides are used; otherwise each given
        // element's outline, moved down by its page offset.
        if(first == null && markerIndex == null) {
            diffBoundsLeft = LocationUtils.scaleRect( getViewScale(), difference.getBounds( true ) );
            diffBoundsRight = LocationUtils.scaleRect( getViewScale(), difference.getBounds( false ) );
        } else {
            if (first != null) {
                diffBoundsLeft = LocationUtils.scaleRect( getViewScale(), LocationUtils.getOutline( first ) );
                diffBoundsLeft.y += getResultPage( first.getPageIndex(), true ).getPageOffset() * getViewScale();
            }
            if (markerIndex != null) {
                diffBoundsRight = LocationUtils.scaleRect( getViewScale(), LocationUtils.getOutline( markerIndex ) );
                diffBoundsRight.y += getResultPage( markerIndex.getPageIndex(), false ).getPageOffset() * getViewScale();
            }
        }
        // adjust scrollbars
        boolean needsHS = true;
        boolean needsHBL = true;
        boolean needsHBR = true;

        // do we need to scroll vertically
        if( ( (diffBoundsLeft == null || ((diffBoundsLeft.getMaxY() <= viewLeft.y + viewLeft.height) && diffBoundsLeft
            .getMinY() >= viewLeft.y)) && (diffBoundsRight == null
                    || (diffBoundsRight.getMaxY() <= viewRight.y + viewRight.height && diffBoundsRight.getMinY() >= viewRight.y)) ) ) {
            // Vertical scrolling is skipped only when every present rectangle lies fully inside
            // its column's view.
            needsHS = false;
        }

        // left horizontal scroll
        if( diffBoundsLeft == null || first == null || (diffBoundsLeft.getMaxX() <= viewLeft.x + viewLeft.width
                && diffBoundsLeft.getMinX() >= viewLeft.x) ) {
            needsHBL = false;
        }

        // right horizontal scroll
        if( diffBoundsRight == null || markerIndex == null || (diffBoundsRight.getMaxX() <= viewRight.x + viewRight.width
                && diffBoundsRight.getMinX() >= viewRight.x) ) {
            needsHBR = false;
        }

        // The zoom flag forces the vertical scroll even when the difference is already visible.
        if( needsHS || zoom ) {
            // vertical scroll
            JScrollBar verticalScrollBar = scrollPanes.second.getVerticalScrollBar();
            // The target lands a third of the left viewport height down, scaled once more by the
            // view scale.
            int vStart = (int)(pageViews.first.getHeight() / 3 * getViewScale());
            int diffIndex = ResultModelData.getDifferences( false, true, getResult() ).indexOf( difference );
            // The group's scroll area comes from the layer manager by its index among the
            // differences.
            Rectangle rect = layerManager.getScrollAreaForDiffGroup( difference, diffIndex );
            int diffStart = (int)(rect.y * getViewScale());
            double visibleOffset = 0;
            // visibleOffset moves the target from the group's top to the element's top: the
            // element's scaled y minus the group's scaled y.
            if(first != null) {
                visibleOffset = diffBoundsLeft.y - (difference.getBounds( true ).getY() * getViewScale());
            } else if(markerIndex != null) {
                visibleOffset = diffBoundsRight.y - (difference.getBounds( false ).getY() * getViewScale());
            }
            animateScroll( verticalScrollBar, verticalScrollBar.getModel().getValue(),
                (int)(diffStart - visibleOffset - vStart) );
        }

        if( needsHBL ) {
            // Each column scrolls sideways only when its own rectangle is partly out of view.
            scrollHorizontally( viewLeft.width, scrollPanes.first.getHorizontalScrollBar(), diffBoundsLeft );
        }

        if( needsHBR ) {
            scrollHorizontally( viewRight.width, scrollPanes.second.getHorizontalScrollBar(), diffBoundsRight );
        }

    }

    /**
     * Scrolls to the given rectangle if it is not fully visible on the specified column.
     *
     * @param rectangle the rectangle to scroll to
     * @param left whether to scroll the left column
     */
    public void scrollToRect( Rectangle2D rectangle, boolean left ) {
        ViewInfo viewLeft = computeCurrentViewPosition( true );
        ViewInfo viewRight = computeCurrentViewPosition( false );
        boolean needsHS = true;
        boolean needsHB = true;

        // The top 40 px of the view count as hidden, so a rectangle just under the top edge still
        // scrolls.
        final int topOffset = 40;
        if( left ) {
            if( rectangle.getMaxY() <= viewLeft.y + viewLeft.height
                    && rectangle.getMinY() >= viewLeft.y + topOffset ) {
                needsHS = false;
            }
            if( rectangle.getMaxX() <= viewLeft.x + viewLeft.width && rectangle.getMinX() >= viewLeft.x ) {
                needsHB = false;
            }
        } else {
            if( rectangle.getMaxY() <= viewRight.y + viewRight.height
                    && rectangle.getMinY() >= viewRight.y + topOffset ) {
                needsHS = false;
            }
            if( rectangle.getMaxX() <= viewRight.x + viewRight.width && rectangle.getMinX() >= viewRight.x ) {
                needsHB = false;
            }
        }

        if( needsHS ) {
            ScrollController.Column vC = ScrollController.Column.get( left );
            // The rectangle's y is turned into a scroll position of its column, and the view lands
            // with it a third down the viewport, never below 0.
            int start = layerManager.getScrollPositionForDrawPosition( (int)(rectangle.getY() / getViewScale()), vC );
            JScrollBar verticalScrollBarRight = scrollPanes.second.getVerticalScrollBar();
            int vStartSecond = pageViews.first.getHeight() / 3;
            animateScroll( verticalScrollBarRight, verticalScrollBarRight.getModel().getValue(),
                (int)Math.max( 0, ((start * getViewScale())) - vStartSecond ) );
        }

        if( needsHB ) {
            scrollHorizontally( left ? viewLeft.width : viewRight.width,
                left ? scrollPanes.first.getHorizontalScrollBar() : scrollPanes.second.getHorizontalScrollBar(),
                rectangle );
        }
    }

    private void scrollHorizontally( int viewLeft, JScrollBar horizontalScrollBarLeft, Rectangle2D rectangle ) {
        // Centres the rectangle in the view width, clamped to 0..maximum: a view of 800 and a
        // rectangle at x 1000 with width 200 give 700.
        int max = (int)(rectangle.getX() - ((viewLeft - rectangle.getWidth()) / 2.0));
        animateScroll( horizontalScrollBarLeft, horizontalScrollBarLeft.getModel().getValue(),
            Math.min( Math.max( 0, max ), horizontalScrollBarLeft.getMaximum() ) );
    }

    /**
     * @return the overlay panel
     */
    public OverlayPanel getOverlayPanel() {
        return overlay;
    }

    /**
     * Return the marker at the specified point.
     *
     * @param point the specified point
     * @param left true for the left side
     * @return the marker at that location or null
     */
    public Marker markerAt( Point point, boolean left ) {
        // The point is shifted by the vertical centring offset and tested against each marker's
        // scaled bounds; the first match in marker order wins.
        final int pos = point.y - getCenterOffset( 0, left, true );
        for( Marker marker : markerManager.getMarkers() ) {
            Rectangle bounds = left ? marker.getBoundsLeft() : marker.getBoundsRight();
            if( bounds == null ) {
                continue;
            }
            // Markers under 6 px get padding: a 2 px marker is tested from 2 px above to 2 px
            // below itself, 6 px in all.
            int addMinSize = (bounds.height < 6 && bounds.height > 0) ? (6 - bounds.height) / 2 : 0;
            if( (((bounds.y - addMinSize) * getViewScale()) <= pos)
                    && (((bounds.y * getViewScale()) + (addMinSize + bounds.height) * getViewScale()) >= pos) ) {
                return marker;
            }
        }
        return null;
    }

    public SelectionLayer getTextSelection() {
        return textSelection;
    }

    /**{@inheritDoc}*/
    @Override
    public ViewInfo computeCurrentViewPosition( boolean left ) {
        // Reads the right viewport for both columns in overlap only through the caller's flag;
        // each column uses its own viewport.
        ZoomingViewport view = left ? pageViews.first : pageViews.second;
        int yStart = view.getViewPosition().y;
        int xStart = view.getViewPosition().x;
        int initialVisibleHeight = view.getViewRect().height;
        int initialVisibleWidth = view.getViewRect().width;

        // the visualization of differences
        // starts about 1/3 down the viewport
        int position = yStart + (int)(initialVisibleHeight / 3);
        // The column's draw offset is taken at the probe point one third down the view.
        int oldShift = layerManager.getDrawOffsetForScrollPositon( position, Column.get( left ), getViewScale() );
        int h = getTotalHeight( left );

        // Content shorter than the view needs no shift and gives a negative start: a 900 px view
        // over 600 px content starts at -300.
        if( h <= initialVisibleHeight ) {
            oldShift = 0;
            yStart = -(initialVisibleHeight - h);
        } else if( (yStart + initialVisibleHeight - oldShift) > h ) {
            // Near the bottom the shift grows so the content bottom stays at the view bottom.
            oldShift = Math.max( oldShift, (yStart + initialVisibleHeight) - (h) );
            yStart -= oldShift;
            if( initialVisibleHeight > h ) {
                oldShift -= initialVisibleHeight - h;
            }
        }
        // the draw offset may not exceed the scroll position, the top is shown
        else if( yStart < oldShift ) {
            oldShift = yStart;
            yStart = 0;
        } else {
            yStart -= oldShift;
            if( initialVisibleHeight > h ) {
               oldShift -= initialVisibleHeight - h;
            }
        }
        // Start and end page fractions come from the shared bar's value and value plus extent.
        BoundedRangeModel vBar = scrollPanes.second.getVerticalScrollBar().getModel();
        int sZ = vBar.getValue();
        int extent = vBar.getExtent();
        float startPage = getPageFraction( sZ, 0, left );
        float endPage = getPageFraction( sZ, extent, left );
        ViewInfo viewInfo = new ViewInfo( xStart, yStart, initialVisibleWidth, initialVisibleHeight, oldShift, startPage,
            endPage );
        return viewInfo;
    }


    /**
     * Compute the rect indicating the current position in the document model.<br>
     * The rect is the vertical position with a height of the viewport.
     *
     * @param left indicates whether the left (otherwise right) side should be considered.
     * @return the current position in the document model.
     */
    public Rectangle computeCurrentDocumentPosition( boolean left ) {
        // Works in unscaled document units, with the draw offset taken at scale 1 at the point one
        // third down the view.
        ZoomingViewport view = left ? pageViews.first : pageViews.second;
        int yStart = view.getViewRect().height / 3;
        int lastScrollVal = (int)((view.getViewPosition().y + yStart) / getViewScale());
        int drawOffset = layerManager.getDrawOffsetForScrollPositon( lastScrollVal, Column.get( left ), 1 );
        // The start is the scroll point minus its draw offset minus the third of the view, never
        // below 0.
        int startY = Math.max( lastScrollVal - drawOffset - (int)(yStart / getViewScale()), 0 );
        int viewH = (int)(view.getViewRect().height / getViewScale());
        // ensure we don't scroll past the bottom and add an "empty" stripe:
        int pages = getResult().getPageCount( left );
        ResultPage lastPage = getResult().getPage( pages - 1, left );

        // A window reaching past the last page's end is pulled up so it ends with that page.
        if( (startY + viewH) > lastPage.getPageOffset() + lastPage.getHeight() ) {
            startY = lastPage.getPageOffset() + lastPage.getHeight() - viewH;
        }
        return new Rectangle( 0, startY, 0, viewH );
    }

    /**
     * Returns a 1-based page position with the fraction through that page: y 1500 on page index 1
     * at offset 1000 with height 1000 gives 2.5.
     */
    private float getPageFraction( int sZ, int extend, boolean left ) {
        sZ += extend;
        int drawOffset = layerManager.getDrawOffsetForScrollPositon( sZ, Column.get( left ), getViewScale() );
        int docY = (int)((sZ - drawOffset) / getViewScale());
        ResultPage resultPage = getResult().getPageAt( new Point( 0, docY ), left );
        // Without a page of height at that point: 0 with no first page, 0.6 above the first page,
        // otherwise the last page with height plus 1.5, cached in lastLeftPage or lastRightPage.
        if( resultPage == null || resultPage.getHeight() <= 0 ) {
            resultPage = getResultPage( 0, left );
            if( resultPage == null ) {
                return 0;
            }
            if( sZ < resultPage.getPageOffset() ) {
                return 0.6f;
            }
            int i = left ? lastLeftPage : lastRightPage;
            if( i >= 0 ) {
                return i + 1.5f;
            }
            // The search starts one index past the last page; missing pages are skipped.
            for( i = getPageCount( left ); i >= 0; i-- ) {
                resultPage = getResultPage( i, left );
                if( resultPage != null && resultPage.getHeight() > 0 ) {
                    // save value for next time
                    if( left ) {
                        lastLeftPage = i;
                    } else {
                        lastRightPage = i;
                    }
                    return i + 1.5f;
                }
            }
            return 1;
        }
        float weight = resultPage.getHeight() > 0
                ? Math.min( 1, (docY - resultPage.getPageOffset()) / (float)resultPage.getHeight() ) : 0;
        // Real pages are capped just below count + 1: the last of 3 pages at full weight gives
        // 3.999.
        if( CollapsePagesModelData.isRealPage( resultPage ) ) {
            return Math.min( resultPage.getPageIndex() + 1 + weight, getPageCount( left ) + 0.999f );
        } else if( extend == 0 ) {
            return resultPage.getPageIndex() + 1 + weight;
        }
        int i = resultPage.getPageIndex();
        while( resultPage != null && !CollapsePagesModelData.isRealPage( resultPage ) ) {
            resultPage = getResultPage( ++i, left );
        }
        return i;
    }

    /**
     * Returns the padding between pages in this panel.
     *
     * @param pageIndex the current page index
     * @param left the column
     * @return the padding in pixel
     * @see ComparePanel#getViewScale()
     */
    public int getPageGap( int pageIndex, boolean left ) {
        // Pages in this panel have no gap for any index or column.
        return 0;
    }

    /**
     * Scales the given rectangle by the viewscale factor.
     *
     * @param rect the rectangle to scale
     * @param left true for the left side
     * @return a scaled (new) copy of the given rectangle
     * @see #getViewScale()
     */
    public Rectangle updateMarkerRect( Rectangle rect, boolean left ) {
        return LocationUtils.scaleRect( getViewScale(), rect );
    }

    /**
     * Create a new print painter for the current model.
     *
     * @return the created print painter
     */
    public PrintPainter createPrintPainter() {
        ResultModel model = getResult();
        // Unlike the preview's painter, this one gets a new DifferenceImageCache instead of the
        // shared collapse cache.
        return new PrintPainter( markerManager, layerManager, model, new DifferenceImageCache( model ) );
    }

    /**
     * The print preview
     *
     * @return the print preview
     */
    public PreviewPanel getPrintPreview() {
        return printPreview;
    }

    /**
     * The toolbar
     *
     * @return the toolbar
     */
    public FloatingToolbar getToolbar() {
        return toolbar;
    }

    /**
     * Returns {@code true} while the mouse is used to navigate the dual view
     *
     * @return true if this is in pan mode
     */
    public boolean isPanning() {
        return panning;
    }

    /**
     * The settings sidebar
     *
     * @return the sidebar
     */
    public SettingsSidebar getSidebar() {
        return sidebar;
    }

    /**
     * Updates the matching value of the page size. Returns {@code true} if the page size actually changed.
     *
     * @param data the page data
     * @param left the left side
     * @return {@code true} if the page has a new size
     */
    public boolean updatePageSize( final PageDataImpl data, boolean left ) {
        // Sizes only grow: each side is the max of the stored and the ceiled page size, so 612 by
        // 792 and a 595.3 by 841.9 page give 612 by 842.
        Dimension pageSize = pageSizes.get( left );
        // getSize returns a copy, so the comparison below sees the old values.
        Dimension oldSize = pageSize.getSize();
        pageSize.height = Math.max( pageSize.height, (int)Math.ceil( data.getHeight() ) );
        pageSize.width = Math.max( pageSize.width, (int)Math.ceil( data.getWidth() ) );
        pageSizes.set( left, pageSize );

        boolean changed = !pageSize.equals(oldSize);
        // Only a real change relayouts the vertical bar, both containers and the list.
        if(changed) {
          scrollPanes.second.getVerticalScrollBar().revalidate();
          pageContainers.first.revalidate();
          pageContainers.second.revalidate();
          diffListPanel.revalidate();
        }
        return changed;
    }

    /**
     * Pans the view with ctrl drag: a ctrl press records the origin, and dragging moves the shared
     * vertical model and this column's horizontal model by the pointer travel.
     */
    private class PanelMouseHandler extends MouseAdapter {

        private Point dragOrigin = new Point();

        private BoundedRangeModel verticalModel;

        private BoundedRangeModel horizontalModel;

        private boolean left;

        public PanelMouseHandler( boolean left ) {
            this.left = left;
            // The models are captured when the handler is built, so scrollPanes must exist from
            // initLayout.
            verticalModel = scrollPanes.second.getVerticalScrollBar().getModel();
            horizontalModel = scrollPanes.get( left ).getHorizontalScrollBar().getModel();
        }

        @Override
        public void mouseExited( MouseEvent e ) {
            // Leaving the component ends panning in normal mode.
            if( mode != ViewMode.NORMAL ) {
                return;
            }
            stopPan();
            dragOrigin = null;
        }

        @Override
        public void mousePressed( MouseEvent e ) {
            // Panning starts only with ctrl held and in normal mode.
            if( e.isControlDown() && mode == ViewMode.NORMAL ) {
                dragOrigin = new Point( e.getPoint() );
                startPan( pageContainers.get( left ) );
            }
        }

        @Override
        public void mouseReleased( MouseEvent e ) {
            if( mode != ViewMode.NORMAL ) {
                return;
            }
            stopPan();
            dragOrigin = null;
        }

        @Override
        public void mouseDragged( MouseEvent e ) {
            if( mode != ViewMode.NORMAL ) {
                return;
            }
            if( e.isControlDown() && dragOrigin != null ) {
                Point pt = e.getPoint();
                // Each drag event adds the distance from the press point to the current values,
                // with the origin left unchanged.
                verticalModel.setValue( verticalModel.getValue() + (dragOrigin.y - pt.y) );
                horizontalModel.setValue( horizontalModel.getValue() + (dragOrigin.x - pt.x) );
            } else {
                // Dragging without ctrl ends panning.
                stopPan();
                dragOrigin = null;
            }
        }

        @Override
        public void mouseMoved( MouseEvent e ) {
            // Moving without ctrl in normal mode ends panning.
            if( e.isControlDown() || mode != ViewMode.NORMAL ) {
                return;
            }
            stopPan();
            dragOrigin = null;
        }

        private void startPan( Component panel ) {
            // Panning hides the tooltip, shows the hand cursor on the panel and the scroll
            // indicator, and requests focus for the panel.
            panning = true;
            TooltipPopup.getInstance().hide();
            panel.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
            verticalScrollHandler.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
            panel.requestFocusInWindow();
        }

        private void stopPan() {
            // Only an active pan is reset; both containers and the indicator get the default
            // cursor.
            if( panning ) {
                panning = false;
                pageContainers.get( true ).setCursor( Cursor.getDefaultCursor() );
                pageContainers.get( false ).setCursor( Cursor.getDefaultCursor() );
                verticalScrollHandler.setCursor( Cursor.getDefaultCursor() );
            }
        }
    }

    /**
     * Turns persistence events into view updates: errors open dialogs, progress and page events
     * relayout or repaint, settings changes rebuild layers and refresh the view.
     */
    private class PersistenceListener extends BasePersistenceObserver {

        /**{@inheritDoc}*/
        @Override
        public <T> void changed( EventType<T> updateType, T data, boolean activate ) {
            // Events from other threads are posted again to the event dispatch thread.
            if( !SwingUtilities.isEventDispatchThread() ) {
                SwingUtilities.invokeLater( () -> changed( updateType, data, activate ) );
                return;
            }
            if( updateType == EventType.ERROR ) { // error messenger
                ErrorData curState = (ErrorData)data;
                ExceptionData ex = curState.getError();
                // An error equal to the last one shown is dropped.
                if( lastError != null && lastError.equals( ex ) ) {
                    return;
                }
                lastError = ex;

                ResultModel model = getResult();
                PdfSource first = model.getComparisonParameters().getFirstFile();
                PdfSource second = model.getComparisonParameters().getSecondFile();

                final Window parent = SwingUtilities.getWindowAncestor( ComparePanel.this );
                // Errors whose class name contains PasswordExcpetion open a password dialog;
                // source 2 picks the second file, any other the first, and accepting starts the
                // comparison again.
                if( ex.getErrorClass().contains( "PasswordExcpetion" ) ) {
                    PdfSource source = first;
                    if( curState.getSource() == 2 ) {
                        source = second;
                    }
                    PasswordDialog passwordInput = new PasswordDialog( parent, passwordHandler, source );
                    passwordInput.setVisible( true );
                    if( passwordInput.getResult() == JOptionPane.YES_OPTION ) {
                        mainFrame.startWork();
                    }
                    return;
                }
                Startup.LOGGER_GUI.error( ex );

                String message = ex.getMessage();
                // Long messages are cut to 120 characters plus dots; a missing message falls back
                // to the error class with spaces between camel case words, so FileNotFound becomes
                // File Not Found.
                if( message != null && message.length() > 120 ) {
                    message = message.substring( 0, 120 ) + "...";
                }
                if( message == null ) {
                    message = ex.getErrorClass().replaceAll( "([a-z])([A-Z])", "$1 $2" );
                }
                String title = Msg.getMsg( "Error.Title.Error" );
                // With both files known the message names them and ends with the error number when
                // it is positive, else the error class.
                if( first != null && second != null ) {
                    message = Msg.getMsg( "Error.ComparingFiles", first.getName(), second.getName() )
                            + "\n\n" + message + "\n(" + ((ex.getErrorCode() > 0)
                                    ? Msg.getMsg( "Error.Number" ) + " #" + ex.getErrorCode()
                                    : ex.getErrorClass()) + ")";
                }
                ErrorDialog errorMsg = new ErrorDialog( parent, title, message, ex,
                    curState.isInterrupt() ? 0 : 1 );
                errorMsg.setVisible( true );
                if( curState.isInterrupt() ) {
                    // title bar needs different state icon
                    appWindow.setState( TitleBarAction.PLAY );
                }
                return;
            }

            // The current compare state decides whether layers are rebuilt below.
            State state = persistence.getCompareState().getState();

            // The right bar's model is the CanvasRangeModel installed in initLayout; the cast
            // depends on that.
            CanvasRangeModel verticalBar = (CanvasRangeModel)scrollPanes.second.getVerticalScrollBar().getModel();
            if( updateType == EventType.PROGRESS ) {
                // Progress events update the layers unless the event reports COMPARING while
                // persistence is not comparing; a change of total positions resets the bar and
                // relayouts.
                if( state == State.COMPARING || ((ProgressState)data).getId() != State.COMPARING ) {
                    layerManager.updateLayers( false, ((ProgressState)data).getId() == State.FINISHED );
                    boolean positionsChanged = diffOverview.setTotalPositions( layerManager.getTotalScrollHeight() );
                    if( positionsChanged ) {
                        verticalBar.markResetPending();
                        scrollPanes.second.getVerticalScrollBar().revalidate();
                        pageContainers.first.revalidate();
                        pageContainers.second.revalidate();
                        diffListPanel.revalidate();
                    }
                }
                return;
            } else if( updateType == EventType.PAGE_PARSED || updateType == EventType.TEXTINFO_UPDATE ) {
                // Page events repaint at once when the page size grew; otherwise they repaint only
                // when the page lies between the pages at the top and bottom of its column's
                // viewport.
                PageDataImpl pageData = (PageDataImpl)data;
                Boolean left = Boolean.valueOf( pageData.isFirst() );
                if( updatePageSize( pageData, left.booleanValue() ) ) {
                    repaint();
                    return;
                }
                JScrollPane pane = left.booleanValue() ? scrollPanes.first : scrollPanes.second;
                Point startPt = pane.getViewport().getViewPosition();
                ResultPage start = getResult().getPageAt( startPt, left.booleanValue() );
                startPt.translate( 0, pane.getViewport().getHeight() );
                ResultPage end = getResult().getPageAt( startPt, left.booleanValue() );
                if( start.getPageIndex() <= pageData.getPageIndex()
                        && ( end == null || end.getPageIndex() >= pageData.getPageIndex() ) ) {
                    // page is currently being displayed, make sure it shows correctly
                    repaint();
                }
                return;
            } else if( updateType == EventType.PARTIAL_DIFFS ) {
                ResultModel model = getResult();
                // Under STRICT continuous compare with only-diff pages shown, every collapsed page
                // with a height is marked stale on both sides before processing goes on.
                if( "STRICT".equalsIgnoreCase( model.getComparisonParameters().getProfile().getString( PDFCProperty.CONTINUOUS_COMPARE ) ) ) {
                    if( model.isVisible( OPTION.ONLYPAGESWITHDIFFS ) ) {
                        for( int i = 0; i < model.getPageCount( true ); i++ ) {
                            ResultPage page = model.getPage( i, true );
                            if( !CollapsePagesModelData.isRealPage( page ) && page.getHeight() > 0 ) {
                                collapseState.markStale( i, true );
                            }
                        }
                        for( int i = 0; i < model.getPageCount( false ); i++ ) {
                            ResultPage page = model.getPage( i, false );
                            if( !CollapsePagesModelData.isRealPage( page ) && page.getHeight() > 0 ) {
                                collapseState.markStale( i, false );
                            }
                        }
                    }
                }
            }

            boolean resetAndClear = updateType == EventType.COMPARISON_RESET;
            boolean resetAndPaint = updateType == EventType.PROGRESS
                    && ((ProgressState)data).getId() == State.FINISHED;
            boolean forceReset = resetAndPaint
                    || (updateType == EventType.SETTINGS_CHANGED && (state == State.FINISHED || state == State.CANCELED));
            // Layers are reset only when the changed settings map holds ONLYPAGESWITHDIFFS as a
            // value.
            boolean reset = updateType == EventType.SETTINGS_CHANGED
                    && ((Map<?, ?>)data).containsValue( OPTION.ONLYPAGESWITHDIFFS );
            // Layers and overview positions are rebuilt while comparing or on any settings change.
            if( state == State.COMPARING || updateType == EventType.SETTINGS_CHANGED ) {
                // must happen before rendering!
                layerManager.updateLayers( reset, forceReset );
                diffOverview.setTotalPositions( layerManager.getTotalScrollHeight() );
            }
            // A comparison reset empties the page sizes and the last error, so the next run
            // measures pages and reports errors anew.
            if( resetAndClear ) {
                pageSizes = new Pair<>( new Dimension(), new Dimension() );
                revalidateLayout();
                lastError = null;
            } else {
                if( resetAndPaint ) {
                    Dimension firstSize = new Dimension( 1, 1 );
                    Dimension secondSize = new Dimension( 1, 1 );
                    for( int i = 0; i < getPageCount( true ); i++ ) {
                        ResultPage page = getResultPage( i, true );
                        firstSize.width = Math.max( page.getWidth(), firstSize.width );
                        firstSize.height = Math.max( page.getHeight(), firstSize.height );
                    }
                    for( int i = 0; i < getPageCount( false ); i++ ) {
                        ResultPage page = getResultPage( i, false );
                        secondSize.width = Math.max( page.getWidth(), secondSize.width );
                        secondSize.height = Math.max( page.getHeight(), secondSize.height );
                    }
                    pageSizes = new Pair<>( firstSize, secondSize );
                }
                // Otherwise the bar's reset is marked pending and the bar, both containers and the
                // list are laid out again.
                verticalBar.markResetPending();
                scrollPanes.second.getVerticalScrollBar().revalidate();
                pageContainers.first.revalidate();
                pageContainers.second.revalidate();
                diffListPanel.revalidate();
            }

            // let the search update its results; must be after the layer manager update
            searchHandler.onDataChanged( new TextSearchController( ComparePanel.this, searchHandler ), updateType );

            if( updateType == EventType.SETTINGS_CHANGED ) {
                Map<?, ?> settings = (Map<?, ?>)data;
                // Turning on only-diff pages when neither side has a real page switches to fit
                // page zoom.
                if( settings.containsValue( OPTION.ONLYPAGESWITHDIFFS )
                        && persistence.getSettings().isEnabled( OPTION.ONLYPAGESWITHDIFFS ) ) {
                    int valueNotEmpty = 0;
                    int compareSize = Math.max( getPageCount( true ), getPageCount( false ) );
                    for( int i = 0; i < compareSize; i++ ) {
                        if( CollapsePagesModelData.isRealPage( getResultPage( i, true ) )
                                || CollapsePagesModelData.isRealPage( getResultPage( i, false ) ) ) {
                            valueNotEmpty++;
                        }
                    }
                    if( valueNotEmpty == 0 ) {
                        setFitToPage( true );
                    }
                }
                // Any settings change also refreshes the painter, the cache and the summary.
                refreshView();
            }
            if( updateType == EventType.VISIBILITY_CHANGED ) {
                // Visibility changes always set the summary message again through setMessage.
                if( getResult() != null && mainFrame.getProgressOverlay() != null ) {
                    int value = getResult().getDifferencesCount( false );
                    String msg = ResultPanel.buildCountMessage( value, getResult().getDifferencesCount( true ) );
                    lastSummary = msg;
                    mainFrame.getProgressOverlay().setMessage( lastSummary, value != 0 );
                }
            }
        }
    }

    /**
     * Holds the left component as first and the right one as second; forEach visits first, then
     * second.
     */
    private static class PanelPair<T extends JComponent> implements Iterable<T> {

        private T first;

        private T second;

        public PanelPair( T first, T second ) {
            this.first = first;
            this.second = second;
        }

        public T get( boolean left ) {
            return left ? first : second;
        }

        @Override
        public void forEach( Consumer<? super T> action ) {
            action.accept( first );
            action.accept( second );
        }

        @Override
        public Spliterator<T> spliterator() {
            return null;
        }

        @Override
        public Iterator<T> iterator() {
            return null;
        }
    }

}
