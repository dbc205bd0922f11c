/*
 * Builds and drives an undecorated frame with rounded corners: a header sits above a layered pane
 * that holds the compare page, a progress overlay, a status bar and a focus border. The window
 * switches between a compact collapsed form and an expanded or maximized form. The constructor
 * wires shared collaborators into each other, then initialize() creates the layered pane lazily
 * and places the status bar. The panelOpen flag and the MAXIMIZED_BOTH bits of the extended state
 * together decide the status bar's parent and bounds, whether the overlay is shown, and the window
 * shape. showWithAnimation and hideWithAnimation animate between the two forms while the animating
 * flag pauses child painting, resize reshaping and mouse forwarding. License checks may request a
 * trial key on a SwingWorker, and showPage can load a single page into the stored result model.
 */
package com.inet.pdfc.gui;

import com.inet.help.swing.HelpWindowCtrl;
import com.inet.lib.core.OS;
import com.inet.lib.ico.WindowIcon;
import com.inet.pdfc.LicenseModel;
import com.inet.pdfc.PDFCLicenseChecker;
import com.inet.pdfc.Startup;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.FilePdfSource;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.InvalidLicenseException;
import com.inet.pdfc.generator.PDFParserTask;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.generator.message.PageDataImpl;
import com.inet.pdfc.generator.message.PageReadDone;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.gui.config.ProfileManager;
import com.inet.pdfc.gui.info.LicenseDialog;
import com.inet.pdfc.gui.info.LicenseErrorDialog;
import com.inet.pdfc.gui.password.PasswordStore;
import com.inet.pdfc.gui.persistence.GuiPersistenceFactory;
import com.inet.pdfc.handler.WindowActionHandler;
import com.inet.pdfc.handler.OsxDesktopHandler;
import com.inet.pdfc.handler.WindowResizeListener;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultModelUpdater;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.ui.PDFCLayeredPane;
import com.inet.pdfc.ui.UIUtils;
import com.inet.pdfc.util.VersionData;
import com.inet.pdfc.work.CompareWorkController;
import com.inet.pdfc.work.WorkController;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.utils.Version;

import de.anormalmedia.vividswinganimations.AbstractAnimation;
import de.anormalmedia.vividswinganimations.listener.AnimationAdapter;
import de.anormalmedia.vividswinganimations.listener.AnimationListener;
import de.anormalmedia.vividswinganimations.runner.DefaultAnimationRunner;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.LineBorder;

/**
 * Main GUI page representing diff tool
 */
public class MainWindow extends JFrame
{

    /**
     * Whether the expanded result view is shown. Together with MAXIMIZED_BOTH it chooses the
     * status bar parent in placeStatusBar, its bounds in setBounds and the value returned by
     * getMinimumSize.
     */
    private boolean panelOpen = false;

    /**
     * Added to the inner layered pane at layer 40 while the panel is open or the frame is
     * maximized, and removed again when the window collapses.
     */
    private ResultPanel progressOverlay;

    /**
     * Holds the header at NORTH and the layered pane at CENTER. WindowBoundsAnimation takes it out
     * of the BorderLayout for the duration of an animation and sets its bounds by hand.
     */
    private JPanel contentPanel;

    /**
     * Created lazily by getLayer(). It stays null until initialize() runs, so the focus listener
     * and placeStatusBar depend on initialize() having run first.
     */
    private JLayeredPane layeredPane = null;

    /**
     * True while a show or hide transition runs. Read through isAnimating() by the paint override,
     * the resize listener and the global mouse listener, which all stand still while it is set.
     */
    private AtomicBoolean animating = new AtomicBoolean(false);

    /**
     * Size used when expanding or when leaving the maximized state. hideWithAnimation overwrites
     * it with the expanded size just before collapsing, so the next expansion returns to that
     * size.
     */
    private Dimension restoreSize = new Dimension(980, 600);

    /**
     * Set when the panel opens while maximized, or when showWithAnimation is about to maximize.
     * setExtendedState(0) then grows the restored bounds to at least restoreSize. Every
     * setPanelOpen call clears it first.
     */
    private boolean restoreMaximized;

    private ComparePanel mainController;

    private HeaderPanel toolbar;

    private ComparePanel2 viewModel;

    /**
     * Its resizing flag is raised during animations. That makes isBusy() true, which stops the
     * global mouse listener from forwarding events.
     */
    private WindowResizeListener interactionHandler;

    /**
     * Moved by placeStatusBar between the inner layered pane (open or maximized) and the frame's
     * own layered pane (collapsed).
     */
    private ProgressSlidePanel statusBar;

    private WorkController pageWorker;

    private WindowActionHandler actionHandler;

    /**
     * Set only when the saved setting asks for a maximized start. The next restore to normal state
     * then applies restoreSize once and clears the flag.
     */
    private boolean restoreSizePending;

    /**
     * Creates the main window.
     *
     * @throws IOException
     */
    public MainWindow() throws IOException
    {
        super();
        // Undecorated so the window draws its own 10 px border and can be clipped to the rounded
        // shape built by roundedShape.
        setUndecorated( true );

        final JPanel contentPane = (JPanel)getContentPane();
        contentPane.setLayout( new BorderLayout() );

        // Collaborators are built in dependency order, and each constructor receives objects
        // created on the lines above, so reordering them would pass nulls. The same password store
        // goes to the view model, the controller and the work controller.
        PasswordStore passwordStore = new PasswordStore();
        interactionHandler = new WindowResizeListener( this );
        statusBar = new ProgressSlidePanel( this );
        // Persistence comes from the plugin manager's single PersistenceFactory instance, selected
        // by the GUI comparison id.
        PersistenceFactory persistenceFactory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
        ComparePersistence persistence = persistenceFactory.getPersistence( GuiPersistenceFactory.comparisonID );
        viewModel = new ComparePanel2( passwordStore, statusBar, this, persistence );
        mainController = new ComparePanel( passwordStore, this, viewModel, interactionHandler );
        actionHandler = new WindowActionHandler( this, mainController.getSidebar() );
        toolbar = new HeaderPanel( viewModel, actionHandler, viewModel, this );
        progressOverlay = new ResultPanel( this, mainController );
        pageWorker = new CompareWorkController( viewModel, toolbar, mainController, this, progressOverlay, passwordStore );
        // The overlay and the work controller refer to each other, so the work state can only be
        // set after both exist.
        progressOverlay.setWorkState( pageWorker );

        contentPanel = new JPanel();
        contentPanel.setLayout( new BorderLayout() );
        contentPanel.add( toolbar, BorderLayout.NORTH );
        contentPane.add( contentPanel, BorderLayout.CENTER );

        mainController.bindKeyActions( contentPane );

        setBackground( Palette.nearBlack );

        // Listeners are registered before initialize(). The focus listener dereferences
        // layeredPane, which only initialize() creates, so it relies on no focus event arriving
        // before the constructor finishes.
        registerListeners();

        initialize();
    }

    private void registerListeners()
    {
        // register profile listener
        ProfileManager.getProfile().addProfileChangeListener( new DefaultProfile.ProfileChangeListener()
        {
            @SuppressWarnings("hiding")
            public void onPropertyUpdate( String name, Object value )
            {
                viewModel.resumeFromRestart();
            }

            @Override
            public void onPropertyUpdate( PDFCProperty<?> property, Object value )
            {
                viewModel.resumeFromRestart();
            }
        } );

        // register macOS listener
        if( OS.isMac() )
        {
            OsxDesktopHandler.setupMacHandlers( viewModel, actionHandler );
        }

        // border color follows the window focus
        addWindowFocusListener( new WindowFocusListener()
        {
            @Override
            public void windowLostFocus( WindowEvent e )
            {
                // A 10 px border matching the 10 px insets given to the PDFCLayeredPane: graphite
                // while the window is inactive, nearBlack while it has focus.
                layeredPane.setBorder( new LineBorder( Palette.graphite, 10 ) );
                repaint();
            }

            @Override
            public void windowGainedFocus( WindowEvent e )
            {
                layeredPane.setBorder( new LineBorder( Palette.nearBlack, 10 ) );
                repaint();
            }
        } );

        addComponentListener( new ComponentAdapter()
        {
            @Override
            public void componentResized( ComponentEvent e )
            {
                super.componentResized( e );
                // The rounded shape is recomputed on each resize, except during an animation
                // (which sets its own shape), while maximized (the window stays rectangular), or
                // when the frame is decorated.
                if( !isAnimating() && isUndecorated() && (getExtendedState() & MAXIMIZED_BOTH) != MAXIMIZED_BOTH )
                {
                    MainWindow.this.setShape( roundedShape( new Rectangle( 0, 0, getWidth(), getHeight() ) ) );
                }
            }
        } );

        // restore window bounds, fix bounds when necessary
        addWindowStateListener( e -> {
            // Coming back from iconified, re-applying the current bounds runs the overridden
            // setBounds, which re-lays out the layered pane and the status bar; the shape is then
            // rebuilt for the current size.
            if( (e.getOldState() & ICONIFIED) == ICONIFIED )
            {
                if( (e.getNewState() & ICONIFIED) != ICONIFIED )
                {
                    Rectangle bounds = getBounds();
                    setBounds( bounds );
                    setShape( roundedShape( new Rectangle( bounds.getSize() ) ) );
                    revalidate();
                }
            }

            // On entering maximized, the shape is removed so the window fills its bounds and the
            // zoom is set to 0. If the panel is collapsed, the overlay is shown and the toolbar
            // and side indicators appear briefly, because a maximized window shows the expanded
            // content.
            if( (e.getOldState() & MAXIMIZED_BOTH) != MAXIMIZED_BOTH && (e.getNewState() & MAXIMIZED_BOTH) == MAXIMIZED_BOTH )
            {
                toolbar.setZoomFactor( 0 );
                setShape( null );
                placeStatusBar();
                if( !isPanelOpen() )
                {
                    showProgressOverlay();
                    mainController.getToolbar().showTemporarily();
                    mainController.getLeftIndicator().showForDuration();
                    mainController.getRightIndicator().showForDuration();
                }
            }

            // Runs only when the new state is exactly 0. For example, old MAXIMIZED_BOTH with new
            // NORMAL matches, but old MAXIMIZED_BOTH with new ICONIFIED does not. A collapsed
            // panel goes back to zoom 1 and drops the overlay, while an open panel keeps zoom 0.
            if( (e.getOldState() & MAXIMIZED_BOTH) == MAXIMIZED_BOTH && e.getNewState() == 0 )
            {
                if( !isPanelOpen() )
                {
                    toolbar.setZoomFactor( 1 );
                    hideProgressOverlay();
                }
                else
                {
                    toolbar.setZoomFactor( 0 );
                }
                placeStatusBar();
            }
        } );

        viewModel.getStopButton().addMouseListener( new MouseAdapter()
        {
            @Override
            public void mousePressed( MouseEvent e1 )
            {
                // Only left clicks act. The view model's state chooses the action: PLAY and
                // RESTART start a comparison, STOP cancels the running one, and every other state
                // is ignored.
                if( SwingUtilities.isLeftMouseButton( e1 ) )
                {
                    switch( viewModel.getState() )
                    {
                        case PLAY :
                        case RESTART :
                            pageWorker.startComparison();
                            break;
                        case STOP :
                            pageWorker.cancel();
                            break;
                        default :
                            break;
                    }
                }
            }
        } );
    }

    /**
     * Opens an input or an output file.
     *
     * @param file The file.
     * @param inputFile whether the file is the input file. If <code>false</code> the file is the output file.
     */
    public void openFile( File file, boolean inputFile )
    {
        // Only stores the file on the view model; no comparison is started here (see startWork).
        if( inputFile )
        {
            viewModel.setInputFile( file );
        }
        else
        {
            viewModel.setOutputFile( file );
        }
    }

    /**
     * @return true if an input and an output file is set
     */
    public boolean hasFiles()
    {
        // Both files must be set; either one being null gives false.
        return viewModel.getInputFile() != null && viewModel.getOutputFile() != null;
    }

    /**
     * Starts the comparison of the input and output files.
     */
    public void startWork()
    {
        pageWorker.startComparison();
    }

    public WindowActionHandler getActionHandler()
    {
        return actionHandler;
    }

    /**
     * Requests a trial license key and verifies it.
     */
    private void verifyTrialLicense()
    {
        // The status bar shows the verification text before the background work starts. The
        // outcome is applied later in done(), on the event dispatch thread.
        statusBar.showBar();
        statusBar.setText( Msg.getMsg( "License.Gui.Trial.verify" ) );
        (new SwingWorker<LicenseModel, Object>()
        {
            // Holds the result of storeLicense. It only changes when a key arrives and passes
            // checkLicense. When it is false and the stored license turns out valid, done() shows
            // the wrong-scope dialog.
            private boolean scopeValid = true;

            // Called from doInBackground. It blocks on the trial key request, builds and checks a
            // model, stores the key, then shows the outcome text and colour. The thread then
            // sleeps 500 ms on failure or 2000 ms on success before the model is returned.
            protected LicenseModel doWork() throws Exception
            {
                String msg;

                String licenseKey = PDFCLicenseChecker.requestTrialKeyAndWait( false );
                LicenseModel licenseModel;
                Color bg;
                long waitTime = 500;
                // No key received: shows the invalid-license message in the first error colour and
                // returns a model built from a null key.
                if( licenseKey == null )
                {
                    msg = com.inet.pdfc.i18n.Msg.getMsg( "License.Invalid" );
                    bg = ResultPanel.errorColors[0];
                    licenseModel = new LicenseModel( null );
                }
                else
                {
                    try
                    {
                        licenseModel = PDFCLicenseChecker.createModelFromEncryptedLicenseKey( licenseKey );
                        // checkLicense throws InvalidLicenseException for an unacceptable model.
                        // In that case storeLicense is skipped and the currently stored model is
                        // returned instead of the new one.
                        PDFParserTask.checkLicense( licenseModel, false, false, false );
                        scopeValid = PDFCLicenseChecker.storeLicense( licenseKey );

                        msg = Msg.getMsg( "License.Gui.Trial.verifyed", Integer.toString( licenseModel.getDaysLeft() ) );
                        bg = ResultPanel.okColors[0];
                        waitTime = 2000;
                    }
                    catch( InvalidLicenseException ex )
                    {
                        msg = ex.getMessage();
                        bg = ResultPanel.errorColors[0];
                        licenseModel = PDFCLicenseChecker.getCurrentLicenseModel();
                    }
                }
                statusBar.setText( msg );
                statusBar.setBackground( bg );
                // Delays done() so the status message stays visible long enough to read.
                Thread.sleep( waitTime );
                return licenseModel;
            }

            @Override
            protected void done()
            {
                try
                {
                    // get() rethrows any background failure wrapped in an ExecutionException,
                    // which is why the handler below works with getCause().
                    LicenseModel licenseModel = get();
                    // Passes verifyTrial as true, so an unusable model leads to a dialog instead
                    // of another trial request.
                    applyLicense( licenseModel, true );
                }
                catch( Exception e )
                {
                    Throwable cause = e.getCause();
                    statusBar.setText( cause.getMessage() );
                    statusBar.setBackground( ResultPanel.errorColors[0] );
                    Startup.LOGGER_GUI.error( e );

                    final LicenseErrorDialog dlg;
                    // IOException causes open the activation error dialog without a message, while
                    // other causes pass their message to the dialog.
                    if( cause instanceof IOException )
                    {
                        dlg = new LicenseErrorDialog( MainWindow.this, "License.Gui.ActivationError", null, LicenseErrorDialog.LicenseNotice.AutoActivatonError );
                    }
                    else
                    {
                        dlg = new LicenseErrorDialog( MainWindow.this, "License.Gui.ActivationError", LicenseErrorDialog.LicenseNotice.AutoActivatonError, cause.getMessage() );
                    }
                    dlg.setVisible( true );
                }
                // The outcome is judged by re-reading the stored license, whatever happened above;
                // only a valid stored license hides the status bar.
                if( isLicenseValid( PDFCLicenseChecker.getCurrentLicenseModel() ) )
                {
                    statusBar.setBackground( ResultPanel.okColors[0] );
                    statusBar.hideIfShown();
                    if( !scopeValid )
                    {
                        ErrorDialog dialog = new ErrorDialog( MainWindow.this, Msg.getMsg( "License.WrongScope.Title" ), Msg.getMsg( "License.WrongScope.Body" ), null, 1 );
                        dialog.setVisible( true );
                    }
                }
            }

            @Override
            protected LicenseModel doInBackground() throws Exception
            {
                return doWork();
            }
        } ).execute();
    }

    /**
     * Apply model to current license and shows error if necessary. If model is not applicable need change the license.
     *
     * @param model {@link LicenseModel}
     * @param verifyTrial whether a trial license was already requested
     */
    public void applyLicense( LicenseModel model, boolean verifyTrial )
    {
        // Checks run in order: valid does nothing; missing, no license, or expired for an older
        // major version leads to a trial request; then expired, perpetual with too low a major
        // version, beta expired and no GUI permission each pick a notice. Example: expired with
        // licenseVersion equal to the current major gives Expired, while an older version takes
        // the trial path.
        LicenseErrorDialog.LicenseNotice from = null;
        if( model != null && model.isValid() )
        {
            // good -> noop
            return;
        }
        if( model == null || model.isNoLicense() || (model.isExpired() && model.getLicenseVersion() < VersionData.getMajor()) )
        {
            // When verifyTrial is already true, this case leaves from null and falls through to
            // the plain license dialog at the end.
            if( !verifyTrial )
            {
                // no usable license: request a trial license
                verifyTrialLicense();
                return;
            }
        }
        else if( model.isExpired() )
        {
            from = LicenseErrorDialog.LicenseNotice.Expired;
        }
        else if( model.isPerpetual() && !model.isSufficientMajorVersion() )
        {
            from = LicenseErrorDialog.LicenseNotice.ExpiredVersion;
        }
        else if( model.isBetaExpired() )
        {
            from = LicenseErrorDialog.LicenseNotice.ExpiredBeta;
        }
        else if( !model.isGUI() )
        {
            from = LicenseErrorDialog.LicenseNotice.NoPermisson;
        }
        // A recognised problem opens the problem dialog with its notice and skips the general
        // license dialog.
        if( from != null )
        {
            (new LicenseErrorDialog( this, "License.Gui.LicenseProblem", model, from )).setVisible( true );
            return;
        }

        // no specific problem detected: show the license dialog
        LicenseDialog.showLicenseDialog( model, this );
    }

    /**
     * Check license model for active compare.
     *
     * @param licenseModel {@link LicenseModel}
     * @return true if GUI license is valid.
     */
    private static boolean isLicenseValid( LicenseModel licenseModel )
    {
        // A null model counts as invalid.
        return licenseModel != null && licenseModel.isValid();
    }

    /**
     * Store window state
     */
    public void storeGuiState()
    {
        // Only the maximized flag is persisted. showWithAnimation reads it back under the same
        // key, and a failed save only logs a warning.
        ProfileManager.getSettings().setProperty( "gui_frame_is_maximum",
                                                  Boolean.toString( (getExtendedState() & MAXIMIZED_BOTH) == MAXIMIZED_BOTH ) );
        try
        {
            ProfileManager.saveSettings();
        }
        catch( IOException e1 )
        {
            Startup.LOGGER_GUI.warn( "guistate cann't be stored." );
        }
    }

    /**
     * Similar to {@link JFrame#setExtendedState(int)} but considers zoom state
     *
     * @param state the state
     */
    @Override
    public void setExtendedState( int state )
    {
        // Maximize requests go to maximizeWindow, which sets maximized bounds that leave out the
        // screen insets, and return without reaching the plain super call below.
        if( (state & MAXIMIZED_BOTH) == MAXIMIZED_BOTH )
        {
            toolbar.setBottomVisible( true );
            maximizeWindow();
            return;
        }

        super.setExtendedState( state );

        // Only exact state 0 runs the restore handling. The layered pane and the toolbar's bottom
        // part follow panelOpen.
        if( state == 0 )
        {
            getLayer().setVisible( panelOpen );
            toolbar.setBottomVisible( panelOpen );
            if( restoreMaximized )
            {
                restoreMaximized = false;
                Rectangle bounds = getBounds();
                // A pending restore applies restoreSize once and moves the result into the visible
                // area before using it.
                if( restoreSizePending )
                {
                    restoreSizePending = false;
                    bounds.setSize( restoreSize );
                    GUIUtils.ensureBoundsInVisibleArea( this, bounds );
                    setBounds( bounds );
                }
                // Grows the bounds around their centre to at least restoreSize. Example:
                // (100,100,400,300) with restoreSize 980x600 becomes (-190,-50,980,600), which the
                // checks below then move into the screen's usable area.
                if( bounds.width < restoreSize.width || bounds.height < restoreSize.height )
                {
                    Rectangle newBounds = new Rectangle();
                    newBounds.width = Math.max( bounds.width, restoreSize.width );
                    newBounds.height = Math.max( bounds.height, restoreSize.height );
                    newBounds.x = bounds.x - (newBounds.width - bounds.width) / 2;
                    newBounds.y = bounds.y - (newBounds.height - bounds.height) / 2;
                    // The usable area is the screen bounds minus the screen insets.
                    Insets insets = Toolkit.getDefaultToolkit().getScreenInsets( getGraphicsConfiguration() );
                    Rectangle screenRect = getGraphicsConfiguration().getBounds();
                    screenRect = new Rectangle( screenRect.x + insets.left, screenRect.y + insets.top,
                                                screenRect.width - insets.left - insets.right,
                                                screenRect.height - insets.top - insets.bottom );
                    // move the bounds within the screen rectangle
                    if( newBounds.x + newBounds.width > screenRect.x + screenRect.width )
                    {
                        // The right edge is checked before the left, so a window wider than the
                        // usable area ends up aligned with its left edge.
                        newBounds.x = screenRect.x + screenRect.width - newBounds.width;
                    }
                    if( newBounds.x < screenRect.x )
                    {
                        newBounds.x = screenRect.x;
                    }
                    if( newBounds.y + newBounds.height > screenRect.y + screenRect.height )
                    {
                        newBounds.y = screenRect.y + screenRect.height - newBounds.height;
                    }
                    if( newBounds.y < screenRect.y )
                    {
                        newBounds.y = screenRect.y;
                    }
                    setBounds( newBounds );
                }
            }
        }
    }

    private void maximizeWindow()
    {
        // The maximized bounds are set to the screen area minus insets before the real maximize,
        // so the undecorated frame does not cover areas such as a taskbar.
        GraphicsConfiguration gc = getGraphicsConfiguration();
        Rectangle bounds = gc.getBounds();
        Insets insets = getToolkit().getScreenInsets( gc );
        Version javaVersion = Version.getJavaVersion();
        // On Java 8 and older, the screen origin is replaced by 0,0 before the insets are added.
        if( javaVersion.getMajor() <= 8 )
        {
            bounds.x = 0;
            bounds.y = 0;
        }
        else
        {
            if( !OS.isMac() && (javaVersion.getMajor() >= 15 || (javaVersion.getMajor() < 12 && javaVersion.isHigherOrEquals( new Version( "11.0.8" ) ))) )
            {
                // scale the insets by the default transform of the screen
                AffineTransform defaultTransform = gc.getDefaultTransform();
                // Applies to platforms other than macOS on Java 15 and later, or 11.0.8 up to
                // 11.x. Example: scale 1.5 turns a 60 px bottom inset into 40.
                insets.left = (int)(insets.left / defaultTransform.getScaleX());
                insets.right = (int)(insets.right / defaultTransform.getScaleX());
                insets.top = (int)(insets.top / defaultTransform.getScaleY());
                insets.bottom = (int)(insets.bottom / defaultTransform.getScaleY());
            }
        }
        Rectangle safeBounds = new Rectangle( bounds.x + insets.left, bounds.y + insets.top,
                                              bounds.width - insets.left - insets.right, bounds.height - insets.top - insets.bottom );
        setMaximizedBounds( safeBounds );
        super.setExtendedState( JFrame.MAXIMIZED_BOTH );
        // on Windows, correct the maximized bounds if the resulting window size differs from the expected one
        SwingUtilities.invokeLater( () -> {
            Rectangle windowBounds = getBounds();
            if( OS.isWindows() )
            {
                // Scales the full screen size by the ratio between expected and actual size.
                // Example: a safe width of 1920 with an actual width of 1280 gives zoomX 1.5.
                if( windowBounds.width != safeBounds.width || windowBounds.height != safeBounds.height )
                {
                    // correct by zoom
                    double zoomX = safeBounds.width / (double)windowBounds.width;
                    double zoomY = safeBounds.height / (double)windowBounds.height;
                    setMaximizedBounds( new Rectangle( insets.left, insets.top,
                                                       (int)Math.round( bounds.width * zoomX ) - insets.left
                                                           - insets.right,
                                                       (int)Math.round( bounds.height * zoomY ) - insets.top
                                                           - insets.bottom ) );
                    // Iconifying and then maximizing again on a later event-queue turn makes the
                    // new maximized bounds take effect.
                    super.setExtendedState( JFrame.ICONIFIED );
                    SwingUtilities.invokeLater( () -> super.setExtendedState( JFrame.MAXIMIZED_BOTH ) );
                }
            }
        } );
        // The layered pane becomes visible when maximized even while the panel is closed.
        getLayer().setVisible( true );
    }

    @Override
    public void setBounds( int x, int y, int width, int height )
    {
        // setBounds(Rectangle) calls from AWT reach this override, so every bounds change also
        // re-lays out the status bar.
        super.setBounds( x, y, width, height );

        if( super.getRootPane() != null )
        {
            // Keeps the frame's root layered pane covering the whole frame, so a status bar placed
            // there lines up with the window edges.
            super.getLayeredPane().setBounds( 0, 0, width, height );
        }
        // statusBar is still null while the superclass constructor runs and until the constructor
        // assigns it.
        if( statusBar == null )
        {
            return;
        }

        int statusBarHeight = statusBar.getPreferredSize().height;
        // Open or maximized: the status bar is laid out inside the inner pane's insets. Collapsed:
        // it gets a strip of its preferred height at the bottom, for example y 570 for height 600
        // and a preferred height of 30.
        if( panelOpen || (getExtendedState() & MAXIMIZED_BOTH) == MAXIMIZED_BOTH )
        {
            Insets insets = getLayer().getInsets();
            Rectangle areaBounds = new Rectangle( insets.left, insets.top, width - insets.left - insets.right,
                                                  height - insets.top - insets.bottom );
            statusBar.layoutIn( areaBounds );
        }
        else
        {
            statusBar.layoutIn( new Rectangle( 0, height - statusBarHeight, width, statusBarHeight ) );
        }
    }

    /**
     * Moves the status bar to the max or min window version
     */
    private void placeStatusBar()
    {
        // The bar is detached first so it lives under exactly one parent.
        if( statusBar.getParent() != null )
        {
            statusBar.getParent().remove( statusBar );
        }
        if( panelOpen || (getExtendedState() & MAXIMIZED_BOTH) == MAXIMIZED_BOTH )
        {
            // Layer 41 is above the overlay at 40 and below the focus border panel at 100.
            layeredPane.add( statusBar, new Integer( 41 ) );
        }
        else
        {
            super.getLayeredPane().setOpaque( false );
            super.getLayeredPane().add( statusBar, new Integer( 41 ) );
        }
        // Re-applying the current bounds runs the setBounds override, which lays the bar out in
        // its new parent.
        setBounds( getBounds() );
    }

    /**
     * Initialize the contents of the frame
     */
    private void initialize()
    {
        setIconImages( IconCache.loadIcons( "logo" ) );
        setTitle( Msg.getMsg( "Gui.dialog.title" ) );
        setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );

        HelpWindowCtrl.setIcons( (Image)IconCache.loadIcons( "logo" ).get( 0 ), GUIUtils.getImageIcon( "help/pageBack.png" ),
                                 GUIUtils.getImageIcon( "help/pageNext.png" ) );

        // The hover controls start hidden. They appear through the global mouse listener or
        // briefly when the window is maximized.
        mainController.getToolbar().setVisible( false );
        mainController.getLeftIndicator().setVisible( false );
        mainController.getRightIndicator().setVisible( false );

        // Creates the hidden layered pane and adds it to contentPanel; this must happen before
        // placeStatusBar, which may add the bar to that pane.
        getLayer();

        placeStatusBar();
    }

    private void showProgressOverlay()
    {
        // Returns early if the overlay is already a child, so repeated calls leave one overlay.
        for( Component child : layeredPane.getComponents() )
        {
            if( child == progressOverlay )
            {
                return;
            }
        }
        layeredPane.add( progressOverlay, new Integer( 40 ) );
    }

    private void hideProgressOverlay()
    {
        progressOverlay.hidePanel();
        layeredPane.remove( progressOverlay );
    }

    @Override
    public synchronized void setIconImages( List<? extends Image> iconImages )
    {
        // The dock icon is set first, then the normal window icons.
        WindowIcon.setDockIconImage( iconImages );
        super.setIconImages( iconImages );
    }

    /**
     * Center this window on the screen, where it's displayed
     */
    public void centerOnScreen()
    {
        // Centres horizontally and puts the window's vertical centre at 38% of the screen height.
        // Example: a 1080 px tall screen with a preferred height of 400 gives y = 410 - 200 = 210
        // plus the screen's y.
        Rectangle displayArea = (Rectangle)GUIUtils.getCurrentScreenRect( this ).get( 0 );
        final Dimension size = getPreferredSize();

        setLocation( (displayArea.width / 2 - size.width / 2 + displayArea.x),
                     ((int)Math.floor( displayArea.height * 0.38 ) - size.height / 2 + displayArea.y) );
    }

    private Shape roundedShape( Rectangle bounds )
    {
        // The top strip, as tall as the arc, is unioned into the rounded rectangle, so only the
        // bottom corners are rounded and the top corners stay square.
        final int arc = 19;
        final RoundRectangle2D.Double round = new RoundRectangle2D.Double( bounds.x, bounds.y, bounds.width, bounds.height,
                                                                           arc, arc );
        final Area rect = new Area( round );
        rect.add( new Area( new Rectangle( bounds.x, bounds.y, bounds.width, arc ) ) );
        return rect;
    }

    private JLayeredPane getLayer()
    {
        if( layeredPane == null )
        {
            final ComparePanel mainPage = mainController;
            // While animating, children are not painted, so the animation frames show only the
            // moving content panel.
            layeredPane = new PDFCLayeredPane( new Insets( 10, 10, 10, 10 ) )
            {
                @Override
                protected void paintChildren( Graphics g )
                {
                    if( isAnimating() )
                    {
                        return;
                    }
                    super.paintChildren( g );
                }
            };

            // Layer order: compare page 0, overlay 40, status bar 41, focus border 100.
            layeredPane.add( mainPage, new Integer( 0 ) );
            layeredPane.add( new FocusBorderPanel(), new Integer( 100 ) );
            layeredPane.setBorder( new LineBorder( Palette.nearBlack, 10 ) );
            // Hidden until the panel opens or the window is maximized.
            layeredPane.setVisible( false );

            // A global listener for all mouse and motion events, registered once because the pane
            // is created once. The cast is valid because the mask only selects mouse events.
            // Events are forwarded only from inside the layered pane, and only when no animation
            // or resize is running.
            Toolkit.getDefaultToolkit().addAWTEventListener( event -> {
                if( !isAnimating() && !isBusy() )
                {
                    MouseEvent mouseEvent = (MouseEvent)event;
                    Object source = mouseEvent.getSource();
                    // ignore events whose source is not a component
                    if( !(source instanceof Component) )
                    {
                        return;
                    }
                    if( SwingUtilities.isDescendingFrom( (Component)source, layeredPane ) )
                    {
                        progressOverlay.onMouseMoved( mouseEvent );
                        mainPage.getToolbar().updateVisibility( mouseEvent );
                        mainPage.getLeftIndicator().updateVisibility( mouseEvent );
                        mainPage.getRightIndicator().updateVisibility( mouseEvent );
                    }
                }
            }, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK );

            contentPanel.add( layeredPane, BorderLayout.CENTER );
        }
        return layeredPane;
    }

    boolean isAnimating()
    {
        return animating.get();
    }

    boolean isBusy()
    {
        // True while the resize listener reports a resize, including the resizes started by
        // animations.
        return interactionHandler.isResizing();
    }

    /**
     * @return true if evaluation result is shown
     */
    public boolean isPanelOpen()
    {
        return panelOpen;
    }

    /**
     * @param panelOpen whether evaluation result shall be shown
     */
    public void setPanelOpen( boolean panelOpen )
    {
        // restoreMaximized is cleared on every call and set again only when the panel opens while
        // maximized.
        restoreMaximized = false;
        toolbar.setBottomVisible( panelOpen );
        // Overlay and visibility change only when the value actually changes, but placeStatusBar
        // runs on every call.
        if( this.panelOpen != panelOpen )
        {
            this.panelOpen = panelOpen;
            getLayer().setVisible( panelOpen );

            if( panelOpen )
            {
                if( (getExtendedState() & JFrame.MAXIMIZED_BOTH) == JFrame.MAXIMIZED_BOTH )
                {
                    restoreMaximized = true;
                }

                showProgressOverlay();
            }
            else
            {
                hideProgressOverlay();
            }
        }
        placeStatusBar();
    }

    /**
     * Return the minimum dimensions of the window
     *
     * @see javax.swing.JFrame#getMinimumSize()
     */
    @Override
    public Dimension getMinimumSize()
    {
        Dimension toolbarMinSize = toolbar.getMinimumSize();
        // Collapsed, the minimum is the toolbar's minimum; expanded, the frame's own minimum
        // applies.
        if( !panelOpen )
        {
            return toolbarMinSize;
        }

        return super.getMinimumSize();
    }

    /**
     * Sets the shape only if shaped windows are supported.
     *
     * @see java.awt.Window#setShape(java.awt.Shape)
     */
    @Override
    public void setShape( Shape shape )
    {
        // Without shaped-window support the shape is ignored, but a repaint still happens.
        if( UIUtils.isShapedWindowSupported() )
        {
            super.setShape( shape );
        }
        repaint();
    }

    private void updateShape( Rectangle bounds )
    {
        // The toolbar is revalidated even when maximized, where the shape is left alone.
        toolbar.revalidate();

        if( (getExtendedState() & JFrame.MAXIMIZED_BOTH) == JFrame.MAXIMIZED_BOTH )
        {
            return;
        }

        if( bounds == null )
        {
            bounds = getBounds().getBounds();
        }

        // Shapes are in window coordinates, so only the size is used and the origin is 0,0.
        setShape( roundedShape( new Rectangle( bounds.getSize() ) ) );
    }

    void showWithAnimation( final WindowRegistration registry )
    {
        // The flag is raised before the panel opens, so the resize and paint paths ignore the
        // intermediate bounds changes.
        animating.set( true );

        if( registry != null )
        {
            registry.onRegister();
        }

        setPanelOpen( true );

        final Rectangle startBounds = getBounds();
        final Rectangle endBounds;
        final boolean maximize;
        // A saved maximized state targets the whole screen of the current configuration. The
        // restore flags make a later un-maximize apply restoreSize.
        if( ProfileManager.getSettings().getProperty( "gui_frame_is_maximum", "false" ).equals( "true" ) )
        {
            endBounds = getGraphicsConfiguration().getBounds();
            restoreMaximized = true;
            restoreSizePending = true;
            maximize = true;
        }
        else
        {
            final Dimension minimumSize = getMinimumSize();
            // The target is at least restoreSize, using the minimum height minus 60. It is centred
            // horizontally over the start with the top edge kept. Example: start (500,300,400,80)
            // and size 980x600 give x = 500 + (400 - 980) / 2 = 210.
            endBounds = centerBounds( startBounds, new Dimension( Math.max( minimumSize.width, restoreSize.width ),
                                                                  Math.max( minimumSize.height - 60,
                                                                            restoreSize.height ) ) );
            maximize = false;
        }
        GUIUtils.ensureBoundsInVisibleArea( this, endBounds );

        // Runs once at the end: clears the flag, applies the final shape, unregisters, and
        // maximizes if requested.
        final Runnable done = () -> {
            animating.set( false );
            updateShape( endBounds );
            if( registry != null )
            {
                registry.onUnregister();
            }
            if( maximize )
            {
                setExtendedState( MAXIMIZED_BOTH );
            }
        };

        // Animates only with shaped-window support and when not iconified; otherwise the window
        // jumps straight to the end bounds.
        if( UIUtils.isShapedWindowSupported() && (getExtendedState() & ICONIFIED) != ICONIFIED )
        {
            final DefaultAnimationRunner runner = new DefaultAnimationRunner();
            WindowBoundsAnimation animation = new WindowBoundsAnimation( endBounds, true );
            animation.addAnimationListener( new AnimationAdapter()
            {
                @Override
                public void animationFinished()
                {
                }
            } );
            animation.addAnimationListener( new AnimationAdapter()
            {
                @Override
                public void animationStarted()
                {
                    interactionHandler.setResizing( true );
                }

                @Override
                public void animationFinished()
                {
                    interactionHandler.setResizing( false );

                    done.run();
                }
            } );
            // Both transitions last 300 ms.
            animation.setDuration( 300 );
            runner.addAnimation( animation );
            runner.start();
        }
        else
        {
            toolbar.setZoomFactor( 0 );
            setBounds( endBounds );

            done.run();
        }
    }

    void hideWithAnimation( final WindowRegistration registry )
    {
        animating.set( true );

        if( registry != null )
        {
            registry.onRegister();
        }

        Rectangle startBounds = getBounds();
        // The collapsed size is measured at zoom 1, then the zoom goes back to 0 so the window
        // keeps its expanded look while shrinking.
        toolbar.setZoomFactor( 1 );
        Dimension endMinSize = toolbar.getMinimumSize();
        toolbar.setZoomFactor( 0 );
        Rectangle endBounds = centerBounds( startBounds, endMinSize );
        GUIUtils.ensureBoundsInVisibleArea( this, endBounds );

        // A maximized window collapses at once without animation, and reset() clears the session.
        if( (getExtendedState() & MAXIMIZED_BOTH) == MAXIMIZED_BOTH )
        {
            animating.set( false );
            setExtendedState( JFrame.NORMAL );
            setBounds( endBounds );
            toolbar.setZoomFactor( 1 );
            reset();
            return;
        }

        // Remembers the expanded size so the next showWithAnimation returns to it.
        restoreSize = startBounds.getSize();

        final Runnable done = () -> {
            animating.set( false );
            if( registry != null )
            {
                registry.onUnregister();
            }
        };

        if( UIUtils.isShapedWindowSupported() )
        {
            // Keeps the expanded layout during the shrink; reset() in the finish callback closes
            // the panel.
            setPanelOpen( true );
            final DefaultAnimationRunner runner = new DefaultAnimationRunner();
            WindowBoundsAnimation animation = new WindowBoundsAnimation( endBounds, false );
            animation.addAnimationListener( new AnimationAdapter()
            {
                @Override
                public void animationStarted()
                {
                    interactionHandler.setResizing( true );
                }

                @Override
                public void animationFinished()
                {
                    interactionHandler.setResizing( false );

                    done.run();

                    reset();
                }
            } );
            animation.setDuration( 300 );
            runner.addAnimation( animation );
            runner.start();
        }
        else
        {
            // Without shaped windows, the flag clears before the jump to the collapsed bounds.
            done.run();

            setBounds( endBounds );
            toolbar.setZoomFactor( 1 );
            reset();
        }
    }

    /**
     * Stops a running comparison, closes the result panel and clears the files.
     */
    private void reset()
    {
        // A running comparison is cancelled before the panel closes and both files are cleared.
        if( pageWorker.isRunning() )
        {
            pageWorker.cancel();
        }
        setPanelOpen( false );
        viewModel.setInputFile( null );
        viewModel.setOutputFile( null );
        mainController.showPlaceholder();
        progressOverlay.hidePanel();
    }

    /**
     * Animates contentPanel's bounds and the window shape while the frame keeps fixed bounds. When
     * expanding, the frame jumps to the end bounds at start and the source is placed relative to
     * them. When collapsing, the frame keeps the start bounds until the finish. Example collapse:
     * start (100,100,980,600) to end (390,100,400,80) gives target (290,0,400,80).
     */
    private class WindowBoundsAnimation extends AbstractAnimation
    {

        private final Rectangle targetBounds;

        private Rectangle sourceBounds;

        private final boolean expanding;

        public WindowBoundsAnimation( final Rectangle endBounds, boolean expanding )
        {
            this.expanding = expanding;

            sourceBounds = getBounds();
            targetBounds = endBounds.getBounds();

            if( expanding )
            {
                sourceBounds.x = sourceBounds.x - endBounds.x;
                sourceBounds.y = sourceBounds.y - endBounds.y;

                targetBounds.x = 0;
                targetBounds.y = 0;
            }
            else
            {
                targetBounds.x = endBounds.x - sourceBounds.x;
                targetBounds.y = endBounds.y - sourceBounds.y;

                sourceBounds.x = 0;
                sourceBounds.y = 0;
            }

            addAnimationListener( new AnimationListener()
            {
                @Override
                public void animationStarted()
                {
                    // A null layout lets animate() place contentPanel freely; the BorderLayout is
                    // restored when the animation finishes.
                    remove( contentPanel );
                    setLayout( null );
                    add( contentPanel );
                    if( expanding )
                    {
                        Shape shapeForBounds = roundedShape( sourceBounds );
                        setBounds( endBounds );
                        setShape( shapeForBounds );
                    }
                    // Expanding starts at zoom 1 and animate() runs it down to 0, while collapsing
                    // runs from 0 to 1.
                    toolbar.setZoomFactor( expanding ? 1 : 0 );
                }

                @Override
                public void animationFinished()
                {
                    toolbar.setZoomFactor( expanding ? 0 : 1 );
                    if( !expanding )
                    {
                        Rectangle rect = endBounds.getBounds();
                        rect.x = 0;
                        rect.y = 0;
                        Shape shapeForBounds = roundedShape( rect );
                        setBounds( endBounds );
                        setShape( shapeForBounds );
                    }
                    remove( contentPanel );
                    setLayout( new BorderLayout() );
                    add( contentPanel, BorderLayout.CENTER );
                    revalidate();
                }
            } );
        }

        @Override
        public void animate( long timePassed )
        {
            long duration = getDuration();
            // The factor runs from 0 at the start to 1 at the full duration.
            double factor = timePassed / (double)duration;
            toolbar.setZoomFactor( expanding ? 1 - factor : factor );
            // weight every step depending on the time that has passed
            int x = Math.round( (targetBounds.x - sourceBounds.x) * timePassed / duration ) + sourceBounds.x;
            int y = Math.round( (targetBounds.y - sourceBounds.y) * timePassed / duration ) + sourceBounds.y;
            // The product and the division use integer arithmetic, so each step truncates.
            // Example: 150 of 300 ms from width 400 to 980 gives 580 * 150 / 300 + 400 = 690.
            int width = Math.round( (targetBounds.width - sourceBounds.width) * timePassed / duration ) + sourceBounds.width;
            int height = Math.round( (targetBounds.height - sourceBounds.height) * timePassed / duration ) + sourceBounds.height;

            Rectangle bounds = new Rectangle( x, y, width, height );
            contentPanel.setBounds( bounds );
            // The shape follows the moving rectangle, so only the content panel's area is visible
            // in each frame.
            setShape( roundedShape( bounds ) );
            revalidate();
        }
    }

    void showPage( Page page, boolean inputFile )
    {
        ResultModel model;
        try
        {
            // A result that cannot be read is logged and the page is not shown.
            model = mainController.getPersistence().getResult();
        }
        catch( IOException ex )
        {
            Startup.LOGGER_GUI.error( ex );
            return;
        }

        ResultModelUpdater updater = new ResultModelUpdater( model );
        State state = updater.getModelData().getProgress().getId();
        // Acts only when no comparison is in progress: canceled, finished, error or idle.
        if( state == State.CANCELED || state == State.FINISHED || state == State.ERROR || state == State.IDLE )
        {
            PdfcSession session = PdfcSession.getSession();
            PdfcRenderCache cache = session.getStoreMap();
            ResultPage opposite;
            synchronized( this )
            {
                // The page is cached and the opposite side's first page is read before clear(),
                // since that page is needed afterwards. clear() runs with the thread local reset
                // and no image cache attached, and both are restored afterwards.
                cache.putPage( page, inputFile );
                opposite = model.getPage( 0, !inputFile );
                session.resetThreadLocal();
                updater.setImageCache( null );
                model.clear();
                session.setThreadLocal();
                updater.setImageCache( cache );
            }

            File inputPdfFile = viewModel.getInputFile();
            File outputPdfFile = viewModel.getOutputFile();
            // Each side counts one page if its file is set and zero otherwise.
            updater.addData( new InfoData( inputPdfFile != null ? new FilePdfSource( inputPdfFile ) : null,
                                           outputPdfFile != null ? new FilePdfSource( outputPdfFile ) : null,
                                           inputPdfFile != null ? 1 : 0, outputPdfFile != null ? 1 : 0, new DefaultProfile() ) );
            updater.addData( new PageDataImpl( 0, inputFile, page.getWidth(), page.getHeight() ) );
            if( opposite != null )
            {
                updater.addData( new PageDataImpl( 0, !inputFile, opposite.getWidth(), opposite.getHeight() ) );
            }
            if( inputPdfFile != null )
            {
                // Page 0 is marked as read for each side that has a file.
                updater.addData( new PageReadDone( 0, true ) );
            }
            if( outputPdfFile != null )
            {
                updater.addData( new PageReadDone( 0, false ) );
            }

            // Fit-to-page and the page size update are posted to the event dispatch thread.
            SwingUtilities.invokeLater( () -> {
                mainController.setFitToPage( true );
                mainController.updatePageSize( new PageDataImpl( page.getPageIndex(), inputFile, page.getWidth(), page.getHeight() ), inputFile );
            } );
            if( progressOverlay != null )
            {
                progressOverlay.setCounts( 0, 0 );
                progressOverlay.hidePanel();
            }
        }
    }

    /**
     * @return true if a comparison is running
     */
    public boolean isWorking()
    {
        return pageWorker.isRunning();
    }

    /**
     * @return current progress overlay
     */
    public ResultPanel getProgressOverlay()
    {
        return progressOverlay;
    }

    private Rectangle centerBounds( final Rectangle startBounds, final Dimension preferredSize )
    {
        // Keeps the top edge and centres the new width. Example: start x 100, width 980 and new
        // width 400 give x 390.
        return new Rectangle( startBounds.x + (startBounds.width - preferredSize.width) / 2, startBounds.y,
                              preferredSize.width, preferredSize.height );
    }
}
