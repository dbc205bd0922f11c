/*
 * Keeps one profile property and a JSlider in step in both directions by mapping the slider's
 * integer range onto a double value range from minimum to maximum. bind has to run first: it
 * stores the property and range that both listeners use, positions the slider from the profile
 * value, registers this object on the slider model and stores the limit labels as client
 * properties. Profile updates reach the listener added in the constructor and move the slider.
 * User moves reach stateChanged, which converts the position back into the value range and writes
 * it to the profile, and both directions refresh the tooltip.
 */
package com.inet.pdfc.gui.config;

import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.i18n.Msg;

import java.text.DecimalFormat;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A simple binder to bind a property to a slider. Incoming changes will update the slider value and outgoing changes to the slider will update the config.
 * 
 */
public class SliderBinder implements ChangeListener
{

    private final JSlider slider;

    private final DefaultProfile profile;

    private PDFCProperty<?> property;

    /**
     * True only while the profile listener is setting the slider position, so stateChanged ignores
     * that change event instead of writing the same value back to the profile.
     */
    private boolean updatingSlider = false;

    private double minimum;

    private double maximum;

    /**
     * Set by bind when the range lies within 0 to 1, after which tooltips and limit labels show
     * the value times 100 with a "%" suffix; bind only ever sets it to true.
     */
    private boolean percentMode = false;

    /**
     * Formats with at most two decimals, for example 0.3333 gives "0.33" and 12.5 gives "12.5".
     */
    private DecimalFormat decimalFormat = new DecimalFormat( "##0.##" );

    /**
     * Creates a new binder for a slider.
     * 
     * @param slider the slider to bind to.
     * @param profile the profile to bind to the slider.
     */
    public SliderBinder( final JSlider slider, DefaultProfile profile )
    {
        this.slider = slider;
        this.profile = profile;
        profile.addProfileChangeListener( new DefaultProfile.ProfileChangeListener()
        {

            public void onPropertyUpdate( String property, Object newValue )
            {
                // The name-based variant matches by property name and forwards to the typed
                // variant.
                if( SliderBinder.this.property.name().equals( property ) )
                {
                    onPropertyUpdate( SliderBinder.this.property, newValue );
                }
            }

            @Override
            public void onPropertyUpdate( PDFCProperty<?> property, Object newValue )
            {
                // Reacts only to the bound property, and skips updates while the user is dragging
                // so a drag in progress is not overridden.
                if( property == SliderBinder.this.property && !slider.getValueIsAdjusting() )
                {
                    // The value is parsed from its string form, so both numbers and numeric
                    // strings work; a non-numeric value throws NumberFormatException.
                    double value = Double.valueOf( newValue.toString() );
                    // Values below the range pin the slider to its minimum and return without
                    // updating the tooltip.
                    if( value < minimum )
                    {
                        slider.setValue( slider.getMinimum() );
                        return;
                    }
                    if( value > maximum )
                    {
                        slider.setValue( slider.getMaximum() );
                    }
                    // Example: minimum 0, maximum 10 and value 2.5 give percent 0.25, which on a 0
                    // to 100 slider becomes position 25; the int cast truncates.
                    double percent = (value - minimum) / (maximum - minimum);
                    updatingSlider = true;
                    try
                    {
                        slider.setValue( slider.getMinimum() + (int)(percent * (slider.getMaximum() - slider.getMinimum())) );
                    }
                    finally
                    {
                        updatingSlider = false;
                    }
                    // Integer properties show a rounded tooltip; other types use the decimal
                    // format without the percent scaling that stateChanged applies.
                    if( SliderBinder.this.property.getType() == Integer.class )
                    {
                        String val = String.valueOf( (int)Math.round( value ) );
                        slider.setToolTipText( val );
                    }
                    else
                    {
                        slider.setToolTipText( decimalFormat.format( value ) );
                    }
                }
            }
        } );
    }

    @Override
    public void stateChanged( ChangeEvent e )
    {
        // Writes to the profile only once a drag has finished, while the slider is enabled, and
        // when the change was not caused by the profile listener.
        if( !slider.getValueIsAdjusting() && slider.isEnabled() && !updatingSlider )
        {
            int min = slider.getMinimum();
            // The double cast avoids integer division. Example: slider 0 to 100 at 40 with range
            // 0.5 to 2.0 gives percent 0.4 and val 0.5 + 0.4 * 1.5 = 1.1.
            double percent = (slider.getValue() - min) / (double)(slider.getMaximum() - min);

            double val = percent * (maximum - minimum) + minimum;
            // Integer properties are stored as a rounded string, so 7.6 becomes "8".
            if( property.getType() == Integer.class )
            {
                String value = String.valueOf( (int)Math.round( val ) );
                profile.putValue( property, value );
                slider.setToolTipText( value );
            }
            else
            {
                // In percent mode a value of 0.25 is shown as "25%", while the profile still
                // receives "0.25".
                double percentVal = percentMode ? 100 : 1.0;
                String suffix = percentMode ? "%" : "";
                profile.putValue( property, String.valueOf( val ) );
                slider.setToolTipText( decimalFormat.format( val * percentVal ) + suffix );
            }
        }
    }

    /**
     * Binds the given value range to the slider. The property reference can either be an {@link Integer} or a {@link Double} range.
     * 
     * @param property the property to bind read/write values from.
     * @param minimum the minimum value.
     * @param maximum the maximum value.
     */
    public void bind( PDFCProperty<?> property, double minimum, double maximum )
    {
        this.property = property;
        this.minimum = minimum;
        // A maximum of Integer.MAX_VALUE or more is replaced by 100 as the upper end of the
        // mapping; the percent-mode check below still uses the parameter as passed.
        this.maximum = maximum >= Integer.MAX_VALUE ? 100 : maximum;
        if( minimum >= 0 && maximum <= 1.0 && maximum > minimum )
        {
            // Set percent mode
            percentMode = true;
        }

        double currentValue = profile.getDouble( property );
        double percent = currentValue > this.maximum ? this.maximum : (currentValue - minimum) / (this.maximum - minimum);
        int range = slider.getMaximum() - slider.getMinimum();

        // Update labels
        double percentVal = percentMode ? 100 : 1.0;
        String suffix = percentMode ? "%" : "";
        slider.setToolTipText( decimalFormat.format( currentValue * percentVal ) + suffix );
        // Example: current value 30, range 0 to 100 and slider 0 to 1000 give position 300.
        slider.setValue( (int)(percent * range + slider.getMinimum()) );

        // Add listener
        slider.getModel().addChangeListener( this );

        // Set data to report limits
        slider.putClientProperty( "KEY_MINIMUM_VALUE", minimum < 0 ? Msg.getMsg( "Settings.ValueNone" )
                                                                   : decimalFormat.format( this.minimum * percentVal ) + suffix );
        slider.putClientProperty( "KEY_MAXIMUM_VALUE",
                                  decimalFormat.format( this.maximum * percentVal ) + suffix );
    }

}
