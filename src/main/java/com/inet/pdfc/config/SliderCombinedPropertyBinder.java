/*
 * Drives several configuration properties from one slider that runs from 0 to 100. Each
 * SliderMember maps a range of slider positions linearly onto a value range for one property, with
 * fixed values outside that range. When the user releases the slider, stateChanged writes every
 * member's value into the configuration, saves it and asks the compare panel to resume. When a
 * member property changes elsewhere, syncSliderToConfig searches for the slider position that best
 * matches the current values, and the updating flag keeps this binder's own writes from triggering
 * that resync. A mouse listener shows a popup table with the values of the currently active
 * members at the slider's position.
 */
package com.inet.pdfc.config;

import com.inet.pdfc.config.ConfigModel.Active;
import com.inet.pdfc.gui.ComparePanel;
import com.inet.pdfc.gui.ComponentPopup;
import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.ui.PDFCSliderUI;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.SliderUI;

public class SliderCombinedPropertyBinder implements ChangeListener {

    /**
     * One property controlled by the combined slider; its Active value decides in which compare
     * mode it appears in the tooltip.
     */
    public static class SliderMember {

        private PDFCProperty property;
        private double minValue, maxValue;
        private int start, end;
        /**
         * NaN means unset: below start the member then reports minValue, and above end it reports
         * maxValue.
         */
        private double lowerValue = Double.NaN;
        private double upperValue = Double.NaN;
        private final Active active;

        public SliderMember(PDFCProperty property, Active active, int start, int end, double minValue, double maxValue) {
            this.property = property;
            this.active = active;
            this.start = start;
            this.end = end;
            this.minValue = minValue;
            this.maxValue = maxValue;
        }

        public SliderMember(PDFCProperty property, Active active, int start, int end, //
                double minValue, double maxValue, double lowerValue, double upperValue) {
            this.property = property;
            this.active = active;
            this.start = start;
            this.end = end;
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.lowerValue = lowerValue;
            this.upperValue = upperValue;
        }

        /**
         * Example with start 20, end 60, minValue 0 and maxValue 2: position 40 gives 0 + 20 * 2 /
         * 40 = 1.0, position 10 gives lowerValue or 0, and position 80 gives upperValue or 2.
         */
        private double valueAt(int position) {
            if (position < start) {
                return Double.isNaN(lowerValue) ? minValue : lowerValue;
            }
            if (position > end) {
                return Double.isNaN(upperValue) ? maxValue : upperValue;
            }
            return minValue + (position - start) * (maxValue - minValue) / (end - start);
        }

    }

    public static final int MIN_VALUE = 0;

    public static final int MAX_VALUE = 100;

    private final JSlider slider;

    private final DefaultConfiguration configuration;

    private List<SliderMember> members = new ArrayList<>();

    private Set<PDFCProperty> memberProperties = new HashSet<>();

    private boolean updating; // guard against property-change event loops

    public SliderCombinedPropertyBinder(JSlider slider, DefaultConfiguration configuration) {
        this.slider = slider;
        this.configuration = configuration;

        // The listener is attached to the model, so every value change, including setValue from
        // syncSliderToConfig, reaches stateChanged.
        slider.getModel().addChangeListener(this);

        slider.putClientProperty("KEY_MINIMUM_VALUE", Messages.getMsg("Settings.tolerance.strict"));
        slider.putClientProperty("KEY_MAXIMUM_VALUE", Messages.getMsg("Settings.tolerance.lenient"));
        slider.setPaintLabels(true);
        // The range is fixed at 0 to 100, and member positions, the sync search and the tooltip
        // placement all assume it.
        slider.setMinimum(MIN_VALUE);
        slider.setMaximum(MAX_VALUE);

        TooltipMouseListener tooltipMouseListener = new TooltipMouseListener();
        slider.addMouseMotionListener(tooltipMouseListener);
        slider.addMouseListener(tooltipMouseListener);

        // Sync slider position back when configuration changes elsewhere
        configuration.addConfigChangeListener(new ConfigChangeAdapter() {

            @Override
            public void onPropertyUpdate(PDFCProperty property, Object newValue) {
                // Only changes to properties of registered members cause a resync, and none happen
                // while this binder is writing them itself.
                if (memberProperties.contains(property) && !updating) {
                    syncSliderToConfig();
                }
            }
        });
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // Nothing is written while the user is still dragging or while the slider is disabled;
        // only the final position is applied.
        if (!slider.getValueIsAdjusting() && slider.isEnabled()) {
            try {
                updating = true;
                int sliderValue = slider.getValue();
                for (SliderMember member : members) {
                    double value = member.valueAt(sliderValue);
                    // Integer properties are stored as rounded whole numbers, e.g. 2.6 becomes
                    // "3"; other properties keep the full double as a string.
                    if (member.property.getType() == Integer.class) {
                        String str = String.valueOf((int)Math.round((value)));
                        configuration.putObject(member.property, str);
                    } else {
                        configuration.putObject(member.property, String.valueOf(value));
                    }
                }

                Repository.storeConfigurationToFile(configuration);
                Repository.get(ComparePanel.class).resumeIfRestart();
            } finally {
                // Resetting in finally means an exception while storing cannot leave resync
                // switched off for good.
                updating = false;
            }
        }
    }

    public SliderCombinedPropertyBinder addMember(SliderMember member) {
        this.members.add(member);
        memberProperties.add(member.property);
        return this;
    }

    /**
     * Tries all 101 positions and keeps the one whose member values lie closest to the
     * configuration. Each member's distance is divided by its maxValue so properties with large
     * ranges do not dominate. With equal distances the lowest position wins, because only a
     * strictly smaller sum replaces the best. Example: one member spanning 0 to 2 over positions
     * 20 to 60, with a config value of 1.0, gives position 40.
     */
    public void syncSliderToConfig() {
        // Read current config values
        double[] configValues = new double[members.size()];
        for (int i = 0; i < members.size(); i++) {
            PDFCProperty property = members.get(i).property;
            if (property.getType() == Integer.class) {
                configValues[i] = configuration.getInt(property);
            } else {
                configValues[i] = configuration.getDouble(property);
            }
        }

        // Find the slider position that minimizes the sum of normalized distances
        int bestPosition = MIN_VALUE;
        double bestDistance = Integer.MAX_VALUE;
        for (int pos = MIN_VALUE; pos <= MAX_VALUE; pos++) {
            double distance = 0;
            for (int i = 0; i < members.size(); i++) {
                SliderMember member = members.get(i);
                distance += Math.abs(configValues[i] - member.valueAt(pos)) / member.maxValue;
            }
            if (distance < bestDistance) {
                bestDistance = distance;
                bestPosition = pos;
            }
        }

        // setValue fires stateChanged, which writes the chosen position's values back into the
        // configuration when the slider is enabled and not adjusting.
        slider.setValue(bestPosition);
    }

    private class TooltipMouseListener extends MouseAdapter {

        /**
         * The last slider value the tooltip was shown for; drag and click events refresh the popup
         * only when the value has moved.
         */
        private int lastValue;

        @Override
        public void mouseEntered(MouseEvent e) {
            lastValue = slider.getValue();
            showTooltip();
        }

        /**
         * Negative values read as the all-values message. Integer properties, and Double
         * properties not limited to 0 and 1, are shown as whole pixels. Doubles whose limits
         * entries for true and false are 0 and 1 are shown in percent, e.g. 0.25 becomes "25%".
         */
        private String describeValue(PDFCProperty property, double value) {
            if (value < 0) {
                return Messages.getMsg("Settings.ValueAll");
            } else if (property.getType() == Integer.class) {
                return Integer.toString((int)value) + " Pixel";
            } else if (property.getType() == Double.class) {
                if (((Number)property.getLimits().get(true)).intValue() == 0 && ((Number)property.getLimits().get(false)).intValue() == 1) {
                    return Integer.toString((int)Math.round((value * 100))) + "%";
                } else {
                    return Integer.toString((int)value) + " Pixel";
                }
            } else {
                return "-";
            }
        }

        private void showTooltip() {
            if (!slider.isEnabled()) {
                return;
            }
            boolean loose = configuration.getBool(PDFCProperty.CONTINUOUS_COMPARE);
            SliderUI ui = slider.getUI();
            Rectangle trackRect = null;
            // Only PDFCSliderUI exposes the track area; other UIs fall back to the slider's
            // bounds.
            if (ui instanceof PDFCSliderUI) {
                trackRect = ((PDFCSliderUI)ui).getTrackRect();
            } else {
                trackRect = slider.getBounds();
            }
            if (trackRect != null) {
                // Anchors the popup above the thumb: the x offset is the track width times
                // value/100, e.g. 50 for a 200 pixel track at value 25, and y is 5 pixels above
                // the track, before both are converted to screen coordinates.
                Point pivotPoint = new Point(trackRect.x + trackRect.width * slider.getValue() / 100, //
                        trackRect.y - 5);
                Point sliderPoint = slider.getLocationOnScreen();
                pivotPoint.translate(sliderPoint.x, sliderPoint.y);
                ComponentPopup.TableRows rows = new ComponentPopup.TableRows();
                for (SliderMember member : members) {
                    if (isMemberActive(loose, member)) {
                        rows.add(Messages.getMsg("Settings." + member.property),
                                 describeValue(member.property, member.valueAt(slider.getValue())));
                    }
                }
                ComponentPopup.getInstance().showText(pivotPoint.x, pivotPoint.y, slider, ComponentPopup.toHtml(rows));
            }
        }

        /**
         * none hides a member and both always shows it. Any other value appears only when it
         * matches the mode: loose members when continuous comparison is on, the rest when it is
         * off.
         */
        private boolean isMemberActive(boolean loose, SliderMember member) {
            if (member.active == Active.none) {
                return false;
            } else if (member.active == Active.both) {
                return true;
            } else {
                return loose == (member.active == Active.loose); 
            }
        }

        @Override
        public void mouseExited(MouseEvent e) {
            // Hides the popup only when the pointer, converted to slider coordinates, is really
            // outside the slider's bounds.
            Point point = e.getLocationOnScreen();
            SwingUtilities.convertPointFromScreen(point, slider);
            if (slider.contains(point)) {
                return;
            } else {
                ComponentPopup.getInstance().hide();
            }
        }

        @Override
        public void mouseDragged(MouseEvent e) {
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
