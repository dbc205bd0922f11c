/*
 * A single static factory for a numeric slider with a value range, a step, a display format, an
 * optional unit suffix and optional help. It creates the private Slider subclass, sets the format
 * and suffix on it, and only then adds it to the container.
 */
package com.inet.pdfc.plugin.interfaces.ui;

import com.inet.annotations.InternalApi;
import com.inet.lib.ui.UIPropertyContainer;
import com.inet.lib.ui.UISliderProperty;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates sliders of the profile user interface.
 */
@InternalApi
public class PdfcSliderBuilder {

    private PdfcSliderBuilder() {
    }

    /**
     * @param container the group or section to add to
     * @param key the key of the value
     * @param label the label
     * @param tooltip the tooltip
     * @param min the smallest value
     * @param max the largest value
     * @param step the step between values
     * @param format how the value is shown
     * @param suffix the unit shown after the value, may be null
     * @param help the help, may be null
     * @return the slider, added to the container
     */
    public static UISliderProperty create( @Nonnull UIPropertyContainer container, @Nonnull String key, String label, String tooltip, double min, double max, double step,
                                           @Nonnull UISliderProperty.Format format, @Nullable String suffix, @Nullable PdfcHelpContent help ) {
        // The static type UISliderProperty is enough here, because Slider adds nothing but the
        // help reference.
        UISliderProperty slider = new Slider( key, label, tooltip, min, max, step, help );
        slider.setFormat( format );
        slider.setSuffix( suffix );
        return container.custom( slider );
    }

    /**
     * A slider with help.
     */
    private static class Slider extends UISliderProperty {

        private final PdfcHelpContent help;

        private Slider( String key, String label, String tooltip, double min, double max, double step, PdfcHelpContent help ) {
            // TYPE_SLIDER is the type constant inherited from UISliderProperty, so this subclass
            // keeps the type of a plain slider.
            super( TYPE_SLIDER, key, label, tooltip, min, max, step );
            this.help = help;
        }
    }
}
