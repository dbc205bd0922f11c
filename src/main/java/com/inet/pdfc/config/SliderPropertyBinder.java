/*
 * Binds one slider to one numeric configuration property by mapping the slider's whole range
 * linearly onto a value range. toSetBetween sets the property and range, positions the slider from
 * the current value and only then starts listening. Each released change is written back as a
 * string, saved to the configuration file and followed by a resume request to the compare panel.
 */
package com.inet.pdfc.config;

import com.inet.pdfc.gui.ComparePanel;
import com.inet.pdfc.i18n.Messages;

import java.text.DecimalFormat;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SliderPropertyBinder implements ChangeListener {

    private final JSlider slider;

    private final DefaultConfiguration configuration;

    /**
     * Set by toSetBetween; the binder only listens to the slider after that call, so stateChanged
     * never sees it unset.
     */
    private PDFCProperty property;

    private double minValue, maxValue;

    /**
     * Shows at most two decimals, e.g. 0.333 becomes "0.33".
     */
    private DecimalFormat formatter = new DecimalFormat("##0.##");

    public SliderPropertyBinder(JSlider slider, DefaultConfiguration configuration) {
        this.slider = slider;
        this.configuration = configuration;
    }

    /**
     * Calculates the new value of the slider and applies it to the configuration
     */
    @Override
    public void stateChanged(ChangeEvent e) {
        if (!slider.getValueIsAdjusting() && slider.isEnabled()) {
            int min = slider.getMinimum();
            double length = (double)(slider.getMaximum() - min);
            double val = (double)slider.getValue();
            // Example: a 0 to 100 slider at 10 with range 0 to 1.0 gives 0 + 10 / 100 * 1.0 = 0.1,
            // stored as "0.1"; an Integer property with range 0 to 100 at position 37 stores "37".
            double newValue = minValue + ((val - min) / length * (maxValue - minValue));
            if (property.getType() == Integer.class) {
                String str = String.valueOf((int)Math.round((newValue)));
                configuration.putObject(property, str);
                slider.setToolTipText(str);
            } else {
                configuration.putObject(property, String.valueOf(newValue));
                slider.setToolTipText(formatter.format(newValue));
            }
            Repository.storeConfigurationToFile(configuration);
            Repository.get(ComparePanel.class).resumeIfRestart();
        }
    }

    /**
     * Applies the value of the property to the slider and
     * adds a change listener to the slider values.
     * @param property  value of interest
     * @param minValue  minimal value set by the slider
     * @param maxValue  maximum value set by the slider
     */
    public void toSetBetween(PDFCProperty property, double minValue, double maxValue) {
        this.property = property;
        this.minValue = minValue;
        // Ranges ending at or above Integer.MAX_VALUE are capped at 100 so the slider still covers
        // a usable span.
        this.maxValue = maxValue >= Integer.MAX_VALUE ? 100.0D : maxValue;
        double propValue = configuration.getDouble(property);
        double localRelativePosition = //
                propValue > this.maxValue ? this.maxValue : (propValue - minValue) / (this.maxValue - minValue);
        int range = slider.getMaximum() - slider.getMinimum();
        slider.setToolTipText(formatter.format(propValue));
        // The position is set before the listener is added, so loading it from the configuration
        // does not write it back. Example: a value of 0.1 in range 0 to 1.0 on a 0 to 100 slider
        // gives position 10.
        slider.setValue((int)(localRelativePosition * range + slider.getMinimum()));
        slider.getModel().addChangeListener(this);
        // A negative minimum is labelled with the none message instead of its number.
        slider.putClientProperty("KEY_MINIMUM_VALUE", minValue < 0 ? Messages.getMsg("Settings.ValueNone") : formatter.format(this.minValue));
        slider.putClientProperty("KEY_MAXIMUM_VALUE", formatter.format(this.maxValue));
    }

}
