package com.inet.pdfc.gui;

import javax.swing.BoundedRangeModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * Stores the position as a fraction of the usable range instead of an absolute int, so when min,
 * max or extent change the knob keeps its relative position. For example, with min 0, max 110 and
 * extent 10, a fraction of 0.5 reads as 50; after max becomes 210 it reads as 100.
 */
public class SliderRangeModel implements BoundedRangeModel {
    /**
     * Minimum value.
     */
    private int min;

    /**
     * Maximum value.
     */
    private int max;

    /**
     * Value for handling rounding errors.
     */
    private double value;

    /**
     * Real set value.
     */
    private int lastSetValue;

    /**
     * If value is being set.
     */
    private boolean valueIsAdjusting;

    /**
     * Extent.
     */
    private int extent;

    /**
     * List of listeners.
     */
    protected EventListenerList listenerList = new EventListenerList();

    /**
     * Event used for changes.
     */
    private ChangeEvent changeEvent;

    /**
     * Should the value be adjusted to the new range.
     */
    private boolean valueRestorePending;

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMinimum() {
        return min;
    }

    /**
     * Request to restore the value after range properties are set.
     */
    public void requestValueRestore() {
        //the boolean is set to true, but the value is restored during the next 'setRangeProperties' call.
        this.valueRestorePending = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setMinimum( int newMinimum ) {
        boolean isChanged = ( newMinimum != min );
        min = newMinimum;
        if( isChanged ) {
            fireStateChanged();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaximum() {
        return max;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setMaximum( int newMaximum ) {
        boolean isChanged = ( newMaximum != max );
        max = newMaximum;
        if( isChanged ) {
            fireStateChanged();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getValue() {
        // Maps the fraction back onto min..max-extent. For example, min 10, max 60, extent 0 and a
        // fraction of 0.3 give round(10 + 50 * 0.3) = 25.
        return (int)Math.round( min + ( max - min - extent ) * value );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValue( int newValue ) {
        // Values outside min..max-extent are clamped to the fraction 0 or 1. A zero-width range
        // stores 0 to avoid dividing by zero.
        double origiValue = this.value;
        if( newValue < min ) { //workaround for rounding error
            this.value = 0;
        } else if( newValue > max - extent ) { //workaround for rounding error
            this.value = 1;
        } else {
            this.value = max - min - extent == 0 ? 0.0 : (double)( newValue - min ) / (double)( max - min - extent );
        }
        // If rounding lets value plus extent overshoot max, the fraction is pinned to the top end.
        if( getValue() + extent > max ) { //workaround for rounding error
            this.value = 1;
        }
        if( this.value != origiValue || this.lastSetValue != this.value ) {
            this.lastSetValue = newValue;
            fireStateChanged();
        }
        // lastSetValue always stores the last value that was passed in.
        this.lastSetValue = newValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValueIsAdjusting( boolean b ) {
        boolean isChanged = ( b != valueIsAdjusting );
        valueIsAdjusting = b;
        if( isChanged ) {
            fireStateChanged();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getValueIsAdjusting() {
        return valueIsAdjusting;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getExtent() {
        return extent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setExtent( int newExtent ) {
        boolean isChanged = ( extent != newExtent );
        extent = newExtent;
        if( isChanged ) {
            fireStateChanged();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRangeProperties( int newValue, int newExtent, int newMin, int newMax, boolean adjusting ) {

        // Read in terms of the old range, before any field below is overwritten. The restore
        // branch needs this old int value.
        int oldValue = getValue();
        int oldValue2 = -1;
        double origiValue = this.value;
        int oldMax = this.max;
        int oldMin = this.min;
        boolean wasValueIsAdjusting = valueIsAdjusting;
        int oldExtent = extent;

        // The extent is capped at the range width, so for newMax >= newMin the divisor max - min -
        // extent stays at zero or above. For example, extent 50 on the range 0..20 becomes 20.
        extent = Math.min( newExtent, newMax - newMin );
        min = newMin;
        max = newMax;
        valueIsAdjusting = adjusting;

        // If a value restore was requested, the previous value is set again when it equals the new minimum
        // or when the new range has changed it.
        if( valueRestorePending ) {
            // The stored fraction is unchanged, so this compares the old int value with the value
            // the same fraction gives in the new range.
            int valueInNewRange = getValue();
            if( oldValue == newMin || valueInNewRange != oldValue ) {
                // The flag is cleared only when a restore happens here, so a request stays pending
                // across calls that do not meet the condition. The early return leaves the change
                // notification to setValue.
                valueRestorePending = false;
                setValue( oldValue );
                return;
            }
        }

        // The fraction is kept rather than derived from newValue, so the position stays relative
        // to the new range. newValue only takes part in this change check.
        if( origiValue != this.value || lastSetValue != newValue || oldMin != this.min || oldMax != this.max || wasValueIsAdjusting != valueIsAdjusting
            || oldExtent != extent ) {
            this.lastSetValue = newValue;
            fireStateChanged();
        }
        // lastSetValue always stores the last value that was passed in.
        this.lastSetValue = newValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addChangeListener( ChangeListener l ) {
        listenerList.add( ChangeListener.class, l );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeChangeListener( ChangeListener l ) {
        listenerList.remove( ChangeListener.class, l );
    }

    /**
     * Notify listeners that something is changed.
     */
    protected void fireStateChanged() {
        Object[] listens = listenerList.getListenerList();

        // EventListenerList stores pairs of class and listener, so the loop steps by two from the
        // end. The last added listener is notified first. The event is created lazily and reused
        // because its source is always this model.
        for( int i = listens.length - 2; i >= 0; i -= 2 ) {
            if( listens[i] == ChangeListener.class ) {
                if( changeEvent == null ) {
                    changeEvent = new ChangeEvent( this );
                }
                ((ChangeListener)listens[i + 1]).stateChanged( changeEvent );
            }
        }
    }
}
