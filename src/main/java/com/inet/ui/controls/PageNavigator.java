package com.inet.ui.controls;

import com.inet.viewer.messages.Messages;
import com.inet.viewer.ReportViewer2;
import com.inet.viewer.ViewerContainer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Shows the current page number and the total number of pages.
 * Whenever the page number is changed the current document is scrolled to the corresponding page.
 * Additionally only numbers are allowed for the current page.
 * 
 */
@SuppressWarnings("serial")
public class PageNavigator extends JPanel implements ActionListener {

    /**
     * Integer.MAX_VALUE stands for an unknown total. setTotalPages then shows no number.
     */
    private int totalPages;

    private boolean pageLimitExceeded;

    private int currentPage = 0;

    private JTextField currentPageField = new JTextField();

    private JTextField totalPagesField = new JTextField();

    private ViewerContainer viewer;

    /**
     * The constructor.
     * 
     * @param viewer the viewer
     */
    public PageNavigator( ViewerContainer viewer ) {
        this.viewer = viewer;
        buildLayout();
    }

    /**
     * Creates and arranges the page fields.
     */
    void buildLayout() {
        setLayout( new GridBagLayout() );
        setBorder( BorderFactory.createLoweredBevelBorder() );

        currentPageField.setMinimumSize( new Dimension( 40, 20 ) );
        currentPageField.setPreferredSize( new Dimension( 40, 20 ) );
        currentPageField.setHorizontalAlignment( JTextField.TRAILING );
        currentPageField.addActionListener( this );
        currentPageField.setName( "Vtf_currentPage" );
        currentPageField.setToolTipText( Messages.getMsg( "actions.current_page" ) );
        currentPageField.addFocusListener( new FocusListener() {

            public void focusGained( FocusEvent fe ) {
                // do nothing right now
            }

            // Losing focus discards an unconfirmed entry: the field reverts to the page the
            // current viewer is really on. If there is no current viewer, the text stays as typed.
            public void focusLost( FocusEvent fe ) {
                ReportViewer2 reportViewer = viewer.getCurrentViewer();
                if( reportViewer != null ) {
                    setCurrentPage( reportViewer.getCurrentPage() );
                }
            }
        } );

        // The two fields have no borders of their own, so together they look like one field inside
        // the panel's bevel border.
        totalPagesField.setBorder( null );
        currentPageField.setBorder( null );

        totalPagesField.setMinimumSize( new Dimension( 40, 20 ) );
        totalPagesField.setPreferredSize( new Dimension( 40, 20 ) );
        totalPagesField.setHorizontalAlignment( JTextField.LEADING );
        totalPagesField.setFocusable( false );
        totalPagesField.setBackground( currentPageField.getBackground() );
        // The fields are not opaque, so the panel's white background shows through both of them.
        currentPageField.setOpaque( false );
        totalPagesField.setOpaque( false );

        totalPagesField.setName( "Vtf_totalPages" );
        totalPagesField.setToolTipText( Messages.getMsg( "actions.total_pages" ) );

        // Only the mouse listeners present at this point are copied. A click on the total field is
        // then handled like a click on the current page field.
        MouseListener[] listeners = currentPageField.getMouseListeners();
        for( int i = 0; i < listeners.length; i++ ) {
            totalPagesField.addMouseListener( listeners[i] );
        }

        add( currentPageField, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        add( totalPagesField, new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        // The navigator starts disabled with empty fields until a document is loaded.
        setEnabled( false );
        setBackground( Color.WHITE );
    }

    /**
     * Sets the total number of pages.
     * 
     * @param total the total number of pages.
     * @param pageLimitExceeded <code>true</code> if the page limit has been exceeded
     */
    public void setTotalPages( int total, boolean pageLimitExceeded ) {
        this.totalPages = total;
        this.pageLimitExceeded = pageLimitExceeded;
        // While disabled, the total is only stored and not displayed.
        if( isEnabled() ) {
            String text;
            // For example, 12 with the limit exceeded shows "/ 12+". An unknown total with the
            // limit exceeded shows "/ +".
            if( total != Integer.MAX_VALUE ) {
                text = "/ " + totalPages;
            } else {
                text = "/ ";
            }
            if( pageLimitExceeded ) {
                text += "+";
                totalPagesField.setToolTipText( Messages.getMsg( "PageLimitExceeded" ) );
            }
            totalPagesField.setText( text );
        }
    }

    /**
     * Sets the current page.
     * 
     * @param currentPage the current page of the shown document
     */
    public void setCurrentPage( int currentPage ) {
        // The page is always stored, even while disabled, so enabling later can display it.
        this.currentPage = currentPage;
        if( isEnabled() ) {
            currentPageField.setText( this.currentPage + "" );
        }
    }

    /**
     * Scrolls the document when a new page was inserted.
     * 
     * @param e the ActionEvent
     */
    public void actionPerformed( ActionEvent e ) {
        String value = currentPageField.getText();
        try {
            int newValue = Integer.parseInt( value );
            // Only pages from 1 to totalPages are accepted. An out-of-range number or non-numeric
            // text restores the last known page, so with 12 pages "13" reverts.
            if( newValue <= totalPages && newValue > 0 ) {
                viewer.getCurrentViewer().gotoPage( newValue );
            } else {
                currentPageField.setText( currentPage + "" );
            }
        } catch( NumberFormatException exc ) {
            currentPageField.setText( currentPage + "" );
        }
    }

    /**
     * Enables the page navigator when document is loaded.
     * 
     * @param enabled <code>true</code> if the page navigator is enabled
     */
    @Override
    public void setEnabled( boolean enabled ) {
        super.setEnabled( enabled );
        currentPageField.setEnabled( enabled );
        totalPagesField.setEnabled( enabled );
        // Disabling clears both fields so no stale numbers remain visible.
        currentPageField.setText( enabled ? currentPage + "" : "" );
        if( enabled ) {
            setTotalPages( totalPages, pageLimitExceeded );
        } else {
            totalPagesField.setText( "" );
        }
    }

}
