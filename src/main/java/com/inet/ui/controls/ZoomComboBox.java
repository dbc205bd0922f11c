package com.inet.ui.controls;

import com.inet.viewer.messages.Messages;
import com.inet.viewer.Log2;
import com.inet.viewer.ReportViewer2;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JComboBox;

/**
 * Implements a combo box which allows to change the current zoom factor of the
 * associated document viewer.
 * 
 */
@SuppressWarnings("serial")
public class ZoomComboBox extends JComboBox implements ItemListener, PropertyChangeListener {

    /**
     * These are zoom percentages, largest first. The item order in the box follows this array, and
     * index 3 is 100.
     */
    public static final int[] ZOOM_LEVELS = new int[] { 400, 200, 150, 100, 75, 50, 25, 10 };

    private ReportViewer2 viewer;

    /**
     * While true, itemStateChanged ignores the selection changes made by setEnabled.
     */
    private boolean updatingItems;

    /**
     * While true, this box is itself pushing a zoom into the viewer, so propertyChange ignores the
     * resulting "ZoomFactor" event.
     */
    private boolean applyingZoom;

    /**
     * The constructor
     */
    public ZoomComboBox() {
        buildItems();
    }

    /**
     * Adds the zoom levels and the special entries.
     */
    void buildItems() {

        for( int i = 0; i < ZOOM_LEVELS.length; i++ ) {
            addItem( new ZoomItem( ZOOM_LEVELS[i] ) );
        }

        setEditable( true );

        // The values 1, 2 and 3 of the special entries are passed to viewer.setStatus. Fixed zoom
        // levels pass 0.
        addItem( new ZoomItem( Messages.getMsg( "zoomBox.pageWidth" ), 1 ) );
        addItem( new ZoomItem( Messages.getMsg( "zoomBox.pageHeight" ), 2 ) );
        addItem( new ZoomItem( Messages.getMsg( "zoomBox.wholePage" ), 3 ) );
        // This selects 100. It happens before the listener is added, so the viewer, still null
        // here, is not called.
        setSelectedIndex( 3 );

        addItemListener( this );
        // The box shows every entry without scrolling: all levels plus the three special entries.
        setMaximumRowCount( ZOOM_LEVELS.length + 3 );
        setToolTipText( Messages.getMsg( "zoomBox.zoomLevel" ) );
    }

    /**
     * ItemListener interface
     */
    public void itemStateChanged( ItemEvent e ) {
        if( e.getStateChange() == ItemEvent.SELECTED && !updatingItems ) {
            // Typed text is parsed with the default locale, and parsing stops at the first
            // non-numeric character. So "150%" gives 150, which becomes a factor of 1.5.
            NumberFormat formatter = NumberFormat.getNumberInstance();
            if( getSelectedItem() instanceof ZoomItem ) {
                ZoomItem item = (ZoomItem)getSelectedItem();

                applyingZoom = true;
                try {
                    if( item.isSpecial() ) {
                        viewer.setStatus( item.getValue() );
                    } else {
                        viewer.setStatus( 0 );
                        // The item value is a percentage, so 75 becomes a factor of 0.75.
                        viewer.setZoomFactor( (float)( item.getValue() / 100.0 ) );
                    }
                } finally {
                    applyingZoom = false;
                }
            } else {
                Number zoomFactor;
                String value = getSelectedItem().toString();
                try {
                    zoomFactor = formatter.parse( value );
                    viewer.setStatus( 0 );
                    viewer.setZoomFactor( (float)( zoomFactor.floatValue() / 100.0 ) );
                    // This replaces the typed text with the applied factor formatted as a percent.
                    setViewer( viewer );
                } catch( ParseException exc ) {
                    // ignore input that is not a number
                } catch( Exception exc ) {
                    Log2.printStackTrace( exc );
                }
            }
        }
    }

    /**
     * Sets the viewer which is referenced from this combo box. It will be used
     * to change the zoom factor of the document.
     * 
     * @param v the new target viewer or null just to deactivate this combo
     *            box if no viewer has been loaded.
     */
    public synchronized void setViewer( ReportViewer2 v ) {
        this.viewer = v;
        if( viewer != null ) {
            // With the default locale, a factor of 1.5 shows as "150%" and 0.3333 shows as
            // "33.33%".
            NumberFormat percentFormat = NumberFormat.getPercentInstance();
            percentFormat.setMinimumFractionDigits( 0 );
            percentFormat.setMaximumFractionDigits( 2 );

            // The listener is detached so that displaying the factor does not fire
            // itemStateChanged and apply the zoom again.
            removeItemListener( this );

            float zoom = viewer.getZoomFactor();
            setSelectedItem( percentFormat.format( zoom ) );

            addItemListener( this );
        }
    }

    /**
     * When disabled clears the input field; when enabled shows the zoom factor
     * of the current viewer again.
     * 
     * @param enabled <code>true</code> to enable the combo box
     */
    @Override
    public void setEnabled( boolean enabled ) {
        super.setEnabled( enabled );
        setFocusable( false );
        updatingItems = true;
        try {
            if( enabled ) {
                setViewer( viewer );
            } else {
                removeItemListener( this );
                // The empty text blanks the field. The listener is detached so the text is not
                // parsed as a zoom.
                setSelectedItem( "" );
                addItemListener( this );
            }
        } finally {
            updatingItems = false;
        }
        setFocusable( true );
    }

    /**
     * PropertyChangeListener interface
     * 
     * @param evt the event; changes of "ZoomFactor" update the displayed value.
     */
    public void propertyChange( PropertyChangeEvent evt ) {
        // Without the applyingZoom check, a zoom applied from this box would reformat the
        // selection while it is still being handled.
        if( evt.getPropertyName().equals( "ZoomFactor" ) && !applyingZoom ) {
            setViewer( viewer );
        }
    }

    /**
     * Represents a entry in this combo box. It can be configured to display a predefined
     * string instead a default number representation.
     */
    class ZoomItem {

        private int value;

        private boolean special = false;

        String description;

        /**
         * The costructor for a numeric entry.
         * 
         * @param value the value
         */
        public ZoomItem( int value ) {
            setValue( value );
            setSpecial( false );
        }

        /**
         * The costructor for a special entry.
         * 
         * @param description the description
         * @param value the value
         */
        public ZoomItem( String description, int value ) {
            this.description = description;
            setValue( value );
            setSpecial( true );
        }

        /**
         * {@inheritDoc}
         * 
         */
        @Override
        public String toString() {
            // A numeric entry displays as, for example, "150%". A special entry displays its
            // description.
            if( !isSpecial() ) return getValue() + "%";
            return description;
        }

        void setValue( int value ) {
            this.value = value;
        }

        int getValue() {
            return value;
        }

        void setSpecial( boolean special ) {
            this.special = special;
        }

        boolean isSpecial() {
            return special;
        }
    }
}
