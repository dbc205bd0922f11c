/*
 * Slider from 0 to 512 that chooses the alpha of a color while keeping its red, green and blue,
 * and maps positions to alpha 0 to 255.
 */
package com.inet.pdfc.gui.settings;

import com.inet.pdfc.i18n.Msg;

import java.awt.Color;

public class AlphaSlider extends ColorSlider {

    public AlphaSlider( Color initColor ) {
        super( initColor, 512 );
        setAlpha( initColor.getAlpha() );
    }

    @Override
    protected Color colorAt( int position ) {
        Color color = getColor();
        return new Color( color.getRed(), color.getGreen(), color.getBlue(), toAlpha( position ) );
    }

    @Override
    protected String createTooltip() {
        return Msg.getMsg( "Gui.component.slider.color.tooltip", toAlpha( getValue() ), "255" );
    }

    @Override
    public void setColor( Color color ) {
        super.setColor( new Color( color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha() ) );
    }

    private int toAlpha( double position ) {
        // Truncates; for example, position 512 gives 255 and position 256 gives 127.
        return ( int ) ( position * 255 / getMaximum() );
    }

    public void setAlpha( int alpha ) {
        if( alpha < 0 ) {
            alpha = 0;
        } else if( alpha > 255 ) {
            alpha = 255;
        }
        // Rounds up so toAlpha gives back the same alpha: alpha 128 gives (65536+254)/255 = 258,
        // and toAlpha(258) = 128; plain division would give 257 and then 127.
        setValue( ( alpha * getMaximum() + 254 ) / 255 );
        Color color = getColor();
        super.setColor( new Color( color.getRed(), color.getGreen(), color.getBlue(), alpha ) );
    }
}
