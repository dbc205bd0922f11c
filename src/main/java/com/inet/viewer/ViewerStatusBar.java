/*
 * Builds the viewer's bottom row: a bevelled panel with an icon and a status label, four
 * TaskProgressPanel buttons, and an optional MemoryBar right after the status panel. The label
 * draws from two slots: a progress message set by setFilter and a warning text set by selectNode.
 * refreshStatusLabel always prefers the progress message, so clearing it with clearFilter brings
 * the warning back. The four task panels listen to the viewer's options registry from construction
 * on. unregister() and register() detach and reattach them, and unregister also drops the
 * listeners added through addPropertyListener.
 */
package com.inet.viewer;

import com.inet.ui.controls.MemoryBar;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

/**
 *  The viewers status bar.  Contains a status label and the save/print buttons.
 */
public class ViewerStatusBar extends JPanel implements NavigationPanel {

    private JLabel iconLabel;
    private JLabel statusLabel;

    private JPanel statusPanel;

    /**
     * Shown only while no progress message is set; warningFlag decides whether it is drawn in red
     * or black.
     */
    private String warningText;
    private String progressMessage;
    private boolean warningFlag;

    /**
     * Change support for the registered property listeners.
     */
    protected PropertyChangeSupport changeSupport = new PropertyChangeSupport( this );

    private TaskProgressPanel printButton;
    private TaskProgressPanel saveButton;
    private TaskProgressPanel pageButton;
    private TaskProgressPanel searchToolButton;
    /**
     * The memory bar is only among the children while setSearchVisible(true) is in effect.
     */
    private MemoryBar hiddenPanel;
    private ProgressRegistry registry;

    /**
     * Creates the status bar.
     *
     * @param viewer the viewer
     */
    public ViewerStatusBar( ReportViewer2 viewer ) {
        iconLabel = new JLabel();
        statusLabel = new JLabel( "" );

        statusPanel = new JPanel();

        setupLayout( viewer );
    }

    private void setupLayout( ReportViewer2 viewer ) {

        printButton = new TaskProgressPanel( viewer, 1, Log2
            .getImageIcon( "print.gif" ) );
        saveButton = new TaskProgressPanel( viewer, 2, Log2
            .getImageIcon( "save.gif" ) );
        pageButton = new TaskProgressPanel( viewer, 0, Log2
            .getImageIcon( "page.gif" ) );
        searchToolButton = new TaskProgressPanel( viewer, 3,
            Log2.getImageIcon( "search.gif" ) );
        hiddenPanel = new MemoryBar();
        hiddenPanel.setVisible( false );

        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        ImageIcon icon = Log2.getImageIcon("cc_doc_16.gif");
        iconLabel.setIcon(icon);
        statusPanel.setLayout( new GridBagLayout() );
        statusPanel.setMinimumSize( new Dimension( 200, 25 ) );
        statusPanel.setPreferredSize( new Dimension( 200, 25 ) );
        setBounds( 0, 0, 300, 25 );
        statusPanel.setBorder( BorderFactory.createBevelBorder( BevelBorder.LOWERED ) );
        statusPanel.add( iconLabel, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 2, 1, 2, 1 ), 0, 0 ) );
        statusPanel.add( statusLabel, new GridBagConstraints( 1, 0, 1, 1, 1.0, 1.0,
            GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets( 2, 5, 2, 5 ), 0, 0 ) );

        // The save panel starts with its progress at 0.
        saveButton.updateProgress( 0 );

        add( statusPanel );
        add( printButton );
        add( saveButton );
        add( searchToolButton );
        add( pageButton );

        registry = viewer.getDocumentManager().getViewerOptions();
        registry.addPropertyChangeListener( printButton );
        registry.addPropertyChangeListener( saveButton );
        registry.addPropertyChangeListener( searchToolButton );
        registry.addPropertyChangeListener( pageButton );
        // Whether the memory bar starts visible depends on the host's isAllGroupsExpanded. The
        // cast requires the viewer to be a ReportPanel.
        setSearchVisible( ((ReportPanel)viewer).getHost().isAllGroupsExpanded() );
    }

    /**
     * Children are rebuilt only when visibility actually changes, which keeps the memory bar
     * directly after the status panel and the buttons in a fixed order. Calls that keep the
     * current state only revalidate.
     */
    void setSearchVisible( boolean visible ) {
        if( !hiddenPanel.isVisible() && visible ) {
            removeAll();
            add( statusPanel );
            add( hiddenPanel );

            add( printButton );
            add( saveButton );
            add( searchToolButton );
            add( pageButton );
            hiddenPanel.setVisible( true );
        } else if( hiddenPanel.isVisible() && !visible ) {
            removeAll();
            add( statusPanel );

            add( printButton );
            add( saveButton );
            add( searchToolButton );
            add( pageButton );
            hiddenPanel.setVisible( false );
        }
        invalidate();
        revalidate();
    }

    public Component getComponent() {
        return this;
    }

    void unregister() {
        registry.removePropertyChangeListener( printButton );
        registry.removePropertyChangeListener( saveButton );
        registry.removePropertyChangeListener( searchToolButton );
        registry.removePropertyChangeListener( pageButton );

        saveButton.unregister();
        pageButton.unregister();
        printButton.unregister();
        searchToolButton.unregister();

        // The listeners are read into an array first, so removing them does not disturb the loop.
        PropertyChangeListener[] l = changeSupport.getPropertyChangeListeners();
        for( int i = 0; i < l.length; i++ ) {
            changeSupport.removePropertyChangeListener( l[i] );
        }

    }

    /**
     * Reattaches the four task panels. Listeners that unregister() removed from changeSupport are
     * not added back.
     */
    void register() {
        registry.addPropertyChangeListener( printButton );
        registry.addPropertyChangeListener( saveButton );
        registry.addPropertyChangeListener( searchToolButton );
        registry.addPropertyChangeListener( pageButton );

        saveButton.register();
        pageButton.register();
        printButton.register();
        searchToolButton.register();
    }

    /**
     * Adds a listener to be notified when a bound property changes.
     *
     * @param listener the listener to add
     */
    public void addPropertyListener( PropertyChangeListener listener ) {
        changeSupport.addPropertyChangeListener( listener );
    }

    /**
     * Removes a listener that was notified when a bound property changes.
     *
     * @param listener the listener to remove
     */
    public void removePropertyListener( PropertyChangeListener listener ) {
        changeSupport.removePropertyChangeListener( listener );
    }

    /**
     * Dropping the progress message makes the label fall back to any warning text.
     */
    public void clearFilter() {
        progressMessage = null;
        refreshStatusLabel();
    }

    /**
     * Drops the warning text; any progress message that is set stays shown.
     */
    public void refreshTree() {
        warningText = null;
        refreshStatusLabel();
    }

    public String getFilter() {
        return progressMessage;
    }

    public String getSelectedNode() {
        return warningText;
    }

    public void setFilter( String filter ) {
        progressMessage = filter;
        refreshStatusLabel();
    }

    public void selectNode( String text, boolean warning ) {
        warningText = text;
        warningFlag = warning;
        refreshStatusLabel();
    }

    /**
     * Chooses the label content. With no progress message but a warning, the warning is shown in
     * red or black. A progress message is always shown in black. When both are absent, the text is
     * emptied and the colour is left as it was. For example, selectNode("x", true) followed by
     * setFilter("s") shows s in black, and clearFilter() then shows x in red.
     */
    private void refreshStatusLabel() {
        if( progressMessage == null && warningText != null ) {
            if( warningFlag ) {
                statusLabel.setForeground( Color.RED );
            } else {
                statusLabel.setForeground( Color.BLACK );
            }
            statusLabel.setText( warningText );
        } else if( progressMessage != null ) {
            statusLabel.setForeground( Color.BLACK );
            statusLabel.setText( progressMessage );
        } else {
            statusLabel.setText("");
        }
    }

    /**
     * Sets the icon
     *
     * @param icon The new icon.
     */
    public void setIcon(Icon icon) {
        iconLabel.setIcon(icon);
    }
}
