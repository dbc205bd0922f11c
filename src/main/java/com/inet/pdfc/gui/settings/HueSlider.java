package com.inet.pdfc.gui.settings;

import com.inet.pdfc.i18n.Msg;

import java.awt.Color;

/**
 * The slider is used to select a color.
 *
 */
public class HueSlider extends ColorSlider {

    /**
     * create a new instance.
     *
     * @param initColor the selected color
     */
    public HueSlider( Color initColor ) {
        // 720 positions give two steps per degree; the tooltip divides the value by 2 to show
        // 0..360.
        super( initColor, 720 );
    }

    /**
     * {@inheritDoc }
     */
    @Override
    protected String createTooltip() {
        return Msg.getMsg( "Gui.component.slider.color.tooltip", ( getValue() == 0 ? 0 : ( getValue() / 2 ) ), "360" );
    }

    /**
     * {@inheritDoc }
     */
    @Override
    protected Color colorAt( int position ) {
        return Color.getHSBColor( ( ( float ) position / getMaximum() ), 1.0f, 1.0f );
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void setColor( Color color ) {
        // The alpha is dropped, so the stored color is always opaque.
        super.setColor( new Color( color.getRGB(), false ) );
        // The hue, in the range 0..1, is scaled to the slider range; pure green (hue 1/3) gives
        // position 240. setValue then fires the listener, which replaces the color with the fully
        // saturated, fully bright hue.
        setValue( ( int ) ( Color.RGBtoHSB( color.getRed(), color.getGreen(), color.getBlue(), null )[0] * getMaximum() ) );
    }
}
