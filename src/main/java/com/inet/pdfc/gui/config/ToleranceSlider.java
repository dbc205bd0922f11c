package com.inet.pdfc.gui.config;

import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.gui.TooltipPopup;
import com.inet.pdfc.gui.config.SettingsModel.ModeScope;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.ui.PDFCSliderUI;
import com.inet.pdfc.util.Pair;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.SliderUI;

/**
 * Binds a slider to a set of profile properties and shows the aligned values in a tool tip.
 */
public class ToleranceSlider implements ChangeListener {

    private final JSlider slider;

    private final DefaultProfile profile;

    /** All configured value bindings */
    private List<SliderBinding> bindings = new ArrayList<>();

    /** All bound properties as as aggregate for nested profile listeners */
    private Set<PDFCProperty<?>> properties = new HashSet<>();

    /**
     * This is set while stateChanged writes, so the profile listener ignores those writes instead
     * of refitting the slider mid-update.
     */
    private boolean updating;

    /**
     * 0.25 formats as "25.0%", and decimalFormat turns 3.46 into "3.5".
     */
    private static final DecimalFormat percentFormat = new DecimalFormat("##0.0%");

    private static final DecimalFormat decimalFormat = new DecimalFormat("##0.0");

    public ToleranceSlider(JSlider inSlider, DefaultProfile inProfile) {
        slider = inSlider;
        profile = inProfile;
        // Listening on the model means setValue calls from code also write the bound properties.
        slider.getModel().addChangeListener(this);
        slider.putClientProperty("KEY_MINIMUM_VALUE", Msg.getMsg("Settings.tolerance.strict"));
        slider.putClientProperty("KEY_MAXIMUM_VALUE", Msg.getMsg("Settings.tolerance.lenient"));
        slider.setPaintLabels(true);
        // fitSliderToProfile and the tooltip position both assume the 0..100 range.
        slider.setMinimum(0);
        slider.setMaximum(100);
        SliderTooltipHandler tooltipHandler = new SliderTooltipHandler();
        slider.addMouseMotionListener(tooltipHandler);
        slider.addMouseListener(tooltipHandler);

        inProfile.addProfileChangeListener(new ProfileChangeAdapter() {

            @Override
            public void onPropertyUpdate(PDFCProperty<?> prop, Object val) {
                // Only changes to bound properties made elsewhere refit the slider.
                if (properties.contains(prop) && !updating) {
                    // The properties has been changed from outside this instance
                    fitSliderToProfile();
                }
            }
        });
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // Intermediate drag positions are not stored; only the final position of an enabled slider
        // is written.
        if (!slider.getValueIsAdjusting() && slider.isEnabled()) {
            // The finally block clears the flag even when a write throws, so later outside changes
            // are still noticed.
            try {
                updating = true;
                int actualValue = slider.getValue();
                for (SliderBinding binder : bindings) {
                    double value = binder.valueAt(actualValue);
                    if (binder.property.getType() == Integer.class) {
                        // Integer properties are rounded, so 7.5 is stored as "8".
                        String propValue = String.valueOf((int)Math.round(value)); // NOSONAR
                        profile.putValue(binder.property, propValue);
                    } else {
                        profile.putValue(binder.property, String.valueOf(value));
                    }
                }
            } finally {
                updating = false;
            }
        }
    }

    /**
     * Returns this for chaining. The property is also recorded for the profile listener.
     */
    public ToleranceSlider addBinding(SliderBinding binding) {
        bindings.add(binding);
        properties.add(binding.property);
        return this;
    }

    /**
     * Finds the base value of the profile that fits best to this setup of sliders.
     */
    public void fitSliderToProfile() {
        // Tries every position 0..100 and picks the one with the smallest summed deviation, each
        // term divided by its binding's maximum. The strict comparison keeps the lowest position
        // on ties.
        int min = 0;
        double minQuality = Integer.MAX_VALUE;

        double[] values = new double[bindings.size()];
        for (int i = 0; i < bindings.size(); i++) {
            PDFCProperty<?> property = bindings.get(i).property;
            if (property.getType() == Integer.class) {
                values[i] = profile.getInt(property);
            } else {
                values[i] = profile.getDouble(property);
            }
        }
        for (int base = 0; base <= 100; base++) {
            double quality = 0;
            for (int i = 0; i < bindings.size(); i++) {
                SliderBinding binding = bindings.get(i);
                double value = binding.valueAt(base);
                // Example: one binding for 0..0.4 over 0..100 and a stored 0.2 give a deviation of
                // 0 at position 50.
                quality += Math.abs(values[i] - value) / binding.maxValue;
            }
            if (quality < minQuality) {
                min = base;
                minQuality = quality;
            }
        }
        // If the position changes, stateChanged fires and writes back the values of the chosen
        // position, replacing the stored ones.
        slider.setValue(min);
    }

    /**
     * A SliderBinding represents a setting that will be changed according to the selected range of the slider.
     */
    public static class SliderBinding {

        private final ModeScope scope;

        /** The property this binding uses to save its value. */
        private PDFCProperty<?> property;

        /** The minimum property value */
        private double minValue;

        /** The maximum property value */
        private double maxValue;

        /** The start position, where this binder is active */
        private int rangeStart;

        /** The end position, where this binder is active */
        private int rangeEnd;

        /** If slider be set below {@link #rangeStart} this overrides {@link #minValue} */
        private double lowOverride = Double.NaN;

        /** If slider be set above {@link #rangeEnd} this overrides {@link #maxValue} */
        private double highOverride = Double.NaN;

        /**
         * Creates a slider binding for a given slider with pre-defined range.
         *
         * @param property
         *            The property for the binding.
         * @param scope
         *            The scope for which data this binding is useful.
         * @param rangeStart
         *            The start position of the range to affect.
         * @param rangeEnd
         *            The end position of the range to affect
         * @param valueMin
         *            The minimum value to return
         * @param valueMax
         *            The maximum value to return
         */
        public SliderBinding(PDFCProperty<?> property, ModeScope scope, int rangeStart, int rangeEnd, double valueMin,
                double valueMax) {
            this.property = property;
            this.scope = scope;
            this.rangeStart = rangeStart;
            this.rangeEnd = rangeEnd;
            minValue = valueMin;
            maxValue = valueMax;
        }

        public SliderBinding(PDFCProperty<?> property, ModeScope scope, int sliderMin, int sliderMax, double valueMin,
                double valueMax, double valueEpsilon, double valueExceed) {
            this.property = property;
            this.scope = scope;
            rangeStart = sliderMin;
            rangeEnd = sliderMax;
            minValue = valueMin;
            maxValue = valueMax;
            // NaN, the field default, means no override.
            lowOverride = valueEpsilon;
            highOverride = valueExceed;
        }

        /**
         * Computes the aligned double value for a given position on the slider.
         *
         * @param pos
         *            the position on the slider range
         * @return the corresponding value
         */
        private double valueAt(int pos) {
            // Outside the range the value is constant: the override if set, otherwise the nearest
            // limit.
            if (pos < rangeStart) {
                return Double.isNaN(lowOverride) ? minValue : lowOverride;
            }
            if (pos > rangeEnd) {
                return Double.isNaN(highOverride) ? maxValue : highOverride;
            }
            // Example: range 0..50 with values 0..10 gives 25 * 10 / 50 = 5 at position 25.
            return minValue + (pos - rangeStart) * (maxValue - minValue) / (rangeEnd - rangeStart);
        }

    }

    /**
     * Displays a tool tip with the bound values above the slider according to the current value of the slider.
     */
    private class SliderTooltipHandler extends MouseAdapter {

        /** The slider value last pop-up was shown for. */
        private int lastValue;

        @Override
        public void mouseEntered(MouseEvent e) {
            lastValue = slider.getValue();
            showTooltip();
        }

        private String formatValue(PDFCProperty<?> property, double value) {
            // Negative values, such as a -1 override, show the "all values" message.
            if (value < 0) {
                return Msg.getMsg("Settings.ValueAll");
            }
            if (property.getType() == Integer.class) {
                // The cast truncates, so 7.9 shows as "7 Pixel".
                return Integer.toString((int)value) + " Pixel";
            }
            if (property.getType() == Double.class) {
                Pair limits = property.getLimits();
                // Properties limited to 0..1 show as percentages; others show as pixels with one
                // decimal.
                if (((Number)limits.get(true)).intValue() == 0 && ((Number)limits.get(false)).intValue() == 1) {
                    return percentFormat.format(value);
                }
                return decimalFormat.format(value) + " Pixel"; // NOSONAR
            }
            return "-";
        }

        private void showTooltip() {
            if (!slider.isEnabled()) {
                return;
            }
            boolean isContinuous = "CONTINUOUS".equalsIgnoreCase(profile.getString(PDFCProperty.CONTINUOUS_COMPARE));
            SliderUI ui = slider.getUI();
            Rectangle range = null;
            if (ui instanceof PDFCSliderUI) {
                range = ((PDFCSliderUI)ui).getTrackRect();
            } else {
                range = slider.getBounds();
            }
            if (range != null) {
                // With integer arithmetic, a 200-wide track at position 37 puts the tooltip 74
                // pixels from the track's left and 5 above it, before moving it to screen
                // coordinates.
                Point tooltipPos = new Point(range.x + range.width * slider.getValue() / 100, range.y - 5);
                Point labelPos = slider.getLocationOnScreen();
                tooltipPos.translate(labelPos.x, labelPos.y);
                // Check the properties and set the value accordingly
                TooltipPopup.TableBuilder toolTipTable = new TooltipPopup.TableBuilder();
                for (SliderBinding binding : bindings) {
                    if (shouldShow(isContinuous, binding)) {
                        // The label key is "Settings." followed by the property's string form.
                        toolTipTable.add(Msg.getMsg("Settings." + binding.property), formatValue(binding.property,
                                binding.valueAt(slider.getValue())));
                    }
                }
                TooltipPopup.getInstance().show(tooltipPos.x, tooltipPos.y, slider, TooltipPopup.buildHtml(toolTipTable));
            }
        }

        /**
         * Only bindings scoped none are hidden.
         */
        private boolean shouldShow(boolean isStrictProfile, SliderBinding binding) {
            if (binding.scope == ModeScope.none) {
                return false;
            }
            if (binding.scope == ModeScope.both) {
                return true;
            }
            return true;
        }

        @Override
        public void mouseExited(MouseEvent e) {
            Point p = e.getLocationOnScreen();
            SwingUtilities.convertPointFromScreen(p, slider);
            // Exit events that arrive while the pointer is still within the slider's bounds leave
            // the tooltip open.
            if (!slider.contains(p)) {
                TooltipPopup.getInstance().hide();
            }
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            // The tooltip is rebuilt only when the position changed since it was last shown.
            if (lastValue != slider.getValue()) {
                lastValue = slider.getValue();
                showTooltip();
            }
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            if (lastValue != slider.getValue()) {
                lastValue = slider.getValue();
                showTooltip();
            }
        }
    }
}
