package com.inet.viewer;

import com.inet.viewer.messages.Messages;
import com.inet.viewer.io.ArchiveRenderData;

import java.awt.Cursor;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * Action which handles the actions in the viewer
 */
public class ViewerAction extends AbstractAction
{
    private int type;

    /**
     * -1 matches none of the command cases, so actions built by the public constructors do nothing
     * when performed and are never changed by updateEnabledState.
     */
    private int commandId = -1;

    /**
     * The state requested through setEnabled. setActive ANDs its argument with this, so automatic
     * updates can never re-enable an action switched off here.
     */
    private boolean enabled = true;

    ReportViewer2 viewer;

    /**
     * Create a new ViewerAction with no value at all.
     */
    public ViewerAction()
    {
    }

    /**
     * Create a new ViewerAction with a name and image.
     *
     * @param name the action name
     * @param img the image for the button
     */
    public ViewerAction( String name, Icon img )
    {
        super( name, img );
    }

    /**
     * Create a new ViewerAction with a name
     *
     * @param name the action name
     */
    public ViewerAction( String name )
    {
        super( name );
    }

    /**
     * Create an Action with all parameter
     *
     * @param container the viewerContainer
     * @param entry the key from messageFile
     * @param img the name of the image to create the ImageIcon
     * @param e the code for the Keystroke
     * @param type the type of the Button
     * @param commandId the ID of the command wich is started if a action is performed
     * @param tb the Actioncontainer
     */
    ViewerAction( ViewerContainer container, String entry, String img, int e, int type, int commandId, ViewerActions tb )
    {
        // A key code of 0 means no accelerator; any other code is combined with the mask from
        // Log2.getMenuShortcutKeyMask().
        this( container, entry, img, e == 0 ? null : KeyStroke.getKeyStroke( e, Log2.getMenuShortcutKeyMask() ), type, commandId, tb );
    }

    /**
     * Create an Action with all parameter
     *
     * @param container the viewerContainer
     * @param entry the key from messageFile
     * @param img the name of the image to create the ImageIcon
     * @param keyStroke the Keystroke
     * @param type the type of the Button
     * @param commandId the ID of the command wich is started if a action is performed
     * @param tb the Actioncontainer
     */
    ViewerAction( ViewerContainer container, String entry, String img, KeyStroke keyStroke, int type,
            int commandId, ViewerActions tb )
    {
        this( entry, img );
        if( keyStroke != null )
        {
            putValue( ACCELERATOR_KEY, keyStroke );
            // NAME already holds the localized text set by this( entry, img ); this tooltip
            // replaces the one set there with that text followed by the key text in parentheses.
            Object name = getValue( NAME );
            String keyDescription = Log2.getKeyStrokeText( keyStroke );
            putValue( SHORT_DESCRIPTION, name + " (" + keyDescription + ")" );
        }
        // The action starts disabled until setViewer or updateEnabledState decides otherwise.
        setActive( false );
        this.type = type;
        this.commandId = commandId;
    }

    /**
     * Create a ViewerAction with all parameter
     *
     * @param entry the key from messageFile
     * @param img the name of the image to create the ImageIcon
     */
    ViewerAction( String entry, String img )
    {
        super( Messages.getMsg( entry ), Log2.getImageIcon( img ) );
        putValue( SHORT_DESCRIPTION, Messages.getMsg( entry ) );
        putValue( ACTION_COMMAND_KEY, entry );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        // Without a viewer every command is ignored.
        if( viewer == null )
        {
            return;
        }
        try
        {
            // the command ids are the ones used by ViewerActions
            switch( commandId )
            {
                // Commands 0 to 2 select display modes 1 to 3.
                case 0:
                    viewer.setDisplayMode( 1 );
                    break;
                case 1:
                    viewer.setDisplayMode( 2 );
                    break;
                case 2:
                    viewer.setDisplayMode( 3 );
                    break;
                // Commands 7 and 8 need a ReportPanel; any other viewer type throws a
                // ClassCastException that the outer catch passes to onError.
                case 7:
                    ( (ReportPanel)viewer ).setStatusVisible( true );
                    break;
                case 8:
                    ( (ReportPanel)viewer ).setStatusVisible( false );
                    break;
                case 14:
                    viewer.getDocumentManager().getViewerEventListener().onExportRequested( viewer );
                    break;
                case 13:
                    // Refresh runs on its own thread so the caller is not blocked. Its failures go
                    // to onError here because the outer catch does not reach this thread, and the
                    // previous cursor is restored even on failure.
                    new Thread( new Runnable()
                    {
                        /**
                         * {@inheritDoc}
                         */
                        @Override
                        public void run()
                        {
                            ViewerContainer dm = viewer.getDocumentManager();
                            Cursor cursor = dm.getComponent().getCursor();
                            dm.getComponent().setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
                            try
                            {
                                ViewerListener listener = dm.getViewerEventListener();
                                listener.onRefreshRequested( viewer );
                            }
                            catch( Throwable e )
                            {
                                dm.getViewerEventListener().onError( e, viewer );
                            }
                            finally
                            {
                                dm.getComponent().setCursor( cursor );
                            }
                        }
                    } ).start();
                    break;
                case 15:
                    TreePanel panel = viewer.getToolbar();
                    // The search page is created only once and later presses just select it. The
                    // index is read again after adding because it was -1.
                    int search = panel.indexOfPage( ViewerActions.searchKey );
                    if( search == -1 )
                    {
                        SearchPanel searchPanel = new SearchPanel( (ReportTabbedPane)viewer.getToolbar() );
                        panel.addPage( ViewerActions.searchKey, searchPanel );
                        search = panel.indexOfPage( ViewerActions.searchKey );
                        searchPanel.setModel( ( (ReportPanel)viewer ).getPageView().getDocument() );
                        panel.setVisible( true );
                    }
                    panel.selectPage( search );
                    break;
                case 16:
                    viewer.refresh();
                    break;
                default:
                    break;
            }
        }
        catch( Throwable t )
        {
            // Any failure of a command goes to the listener instead of the caller.
            viewer.getDocumentManager().getViewerEventListener().onError( t, viewer );
        }
    }

    /**
     * Set the ability of the action over the toolbar
     *
     * @param en if the button is to enable or not
     */
    @Override
    public void setEnabled( boolean en )
    {
        // The request is stored first so that setActive sees it.
        enabled = en;
        setActive( en );
    }

    /**
     * Set the status for this Action
     *
     * @param en if the button is to enable or not
     */
    void setActive( boolean en )
    {
        super.setEnabled( en && enabled );
    }

    /**
     * Set the viewer to the action wich gets informations about the viewer to decide if the button should be enabled or
     * not.
     *
     * @param viewer the viewer
     */
    public void setViewer( ReportViewer2 viewer )
    {
        this.viewer = viewer;
        updateEnabledState();
    }

    /**
     * Update the enabled state of the button
     */
    void updateEnabledState()
    {
        // With no viewer every known command is disabled; unknown ids keep their state.
        if( viewer == null )
        {
            disableKnownCommands();
            return;
        }
        int currentLevel = ( (ReportPanel)viewer ).getGroupLevel();
        float zoom = viewer.getZoomFactor();
        ExportInfo info = ( (ReportPanel)viewer ).getPageView().getRenderData();
        // Group level 0 disables every known command.
        if( currentLevel == 0 )
        {
            disableKnownCommands();
        }
        else
        {
            switch( commandId )
            {
                case ViewerActions.ACTION_HAND_TOOL:
                case ViewerActions.ACTION_TEXT_SELECT:
                case ViewerActions.ACTION_IMAGE_SELECT:
                    setActive( true );
                    break;
                case ViewerActions.ACTION_ZOOM_IN:
                    // Enabled while the zoom factor is below 128 and the current page is greater
                    // than 0.
                    setActive( !( zoom >= ReportViewer2.MAX_ZOOM_FACTOR ) && viewer.getCurrentPage() > 0 );
                    break;
                case ViewerActions.ACTION_ZOOM_OUT:
                    // Enabled while the zoom factor is above 0.01 and the current page is greater
                    // than 0.
                    setActive( !( zoom <= ReportViewer2.MIN_ZOOM_FACTOR ) && viewer.getCurrentPage() > 0 );
                    break;
                case ViewerActions.ACTION_REFRESH:
                    if( viewer.getReportDocument() instanceof ArchiveRenderData )
                    {
                        // Archive cannot be reloaded
                        this.setActive( false );
                    }
                    else
                    {
                        // Group level 1 disables reload as well.
                        this.setActive( currentLevel != 1 );
                    }
                    break;
                case ViewerActions.EXPORT:
                    if( viewer.getReportDocument() instanceof ArchiveRenderData )
                    {
                        // Archive cannot be exported
                        this.setActive( false );
                    }
                    else
                    {
                        setActive( viewer.isReady() && info != null && !info.flag100 );
                    }
                    break;
                case ViewerActions.ACTION_SEARCH:
                    // Group level -1 disables search.
                    setActive( currentLevel != -1 );
                    break;
                case ViewerActions.ACTION_PRINT:
                    // Printing needs export info that exists, is printable and is not restricted.
                    setActive( info != null && info.flag2 && !info.flag100 );
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Disables the action if its command is one of the known commands; unknown ids keep their state.
     */
    private void disableKnownCommands()
    {
        switch( commandId )
        {
            case ViewerActions.ACTION_HAND_TOOL:
            case ViewerActions.ACTION_TEXT_SELECT:
            case ViewerActions.ACTION_IMAGE_SELECT:
            case ViewerActions.ACTION_ZOOM_IN:
            case ViewerActions.ACTION_ZOOM_OUT:
            case ViewerActions.ACTION_PRINT:
            case ViewerActions.EXPORT:
            case ViewerActions.ACTION_SEARCH:
            case ViewerActions.ACTION_REFRESH:
                setActive( false );
                break;
            default:
                break;
        }
    }

    /**
     * @return the commandId
     */
    int getCommandId()
    {
        return commandId;
    }

    /**
     * @return the type
     */
    int getType()
    {
        return type;
    }
}
