/*
 * Paints status feedback on top of a text field, chosen by the status number in the owning panel's
 * license info: an entry hint while the field is empty, a shaded result box at the right edge, or
 * an animated loader. All drawing happens in paintComponent after the normal field painting, using
 * a 30-point version of the field font. drawPlaceholder is shared by two of the status cases, and
 * some cases disable the field while painting.
 */
package com.inet.pdfc.gui.info;

import com.inet.pdfc.gui.GuiConstants;
import com.inet.pdfc.gui.GuiUtils;
import com.inet.pdfc.i18n.Messages;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.TextLayout;
import java.awt.image.ImageObserver;

import javax.swing.ImageIcon;
import javax.swing.JTextField;

/**
 * TextField that draws the placeholder text or an indicator for the currently
 * license status.
 * 
 */
final class LicenseCodeField extends JTextField
{

    /**
     * These messages are looked up once, when the class loads, so they use the locale active at
     * that moment.
     */
    private static final String ENTER_CODE_HINT = Messages.getMsg( "License.Gui.EnterCode" );

    private static final String THANK_YOU_MSG = Messages.getMsg( "License.Gui.ThankYou" );

    private static final String MSG_INVALID = Messages.getMsg( "License.Gui.Invalid" );

    private static final String REQUESTING_MSG = Messages.getMsg( "License.Gui.Requesting" );

    private static final String SUCCESS_MSG = Messages.getMsg( "License.Gui.Success" );

    private final LicenseInfoPanel owner;

    private ImageIcon loadingIcon;

    LicenseCodeField( LicenseInfoPanel owner )
    {
        super();
        // The loader image is drawn only for status 47.
        loadingIcon = GuiUtils.getImageIcon( "loader36.gif" );
        this.owner = owner;
        setName( "txtLicense" );
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
     */
    @Override
    protected void paintComponent( Graphics g )
    {
        super.paintComponent( g );
        Insets ins = getInsets();
        Graphics2D g2 = (Graphics2D)g;

        int width = getWidth();
        int height = getHeight();
        TextLayout tl;
        String text;
        Rectangle tb;

        g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        // Every text below is measured and drawn with this 30-point font, so text bounds and box
        // widths depend on it.
        g2.setFont( getFont().deriveFont( 30f ) );

        // Status numbers not listed fall through the switch, leaving only the plain field
        // painting.
        switch( owner.getLicenseInfo().getStatus() )
        {
            case 11 :
                drawPlaceholder( g2, height );
                break;
            case 15 :
            case 74 :
                boolean valid = owner.getLicenseInfo().getStatus() == 74;
                GradientPaint color;
                if( valid )
                {
                    // The success hint appears only when the owner's license field holds no text,
                    // the same rule the entry hint follows.
                    if( owner.getLicenseField().getText().length() == 0 )
                    {
                        g2.setColor( GuiConstants.lightGray );
                        tl = new TextLayout( SUCCESS_MSG, g2.getFont(), g2.getFontRenderContext() );
                        tb = tl.getBounds().getBounds();
                        // The baseline is half the height plus half the text bounds height: a
                        // height of 50 and a bounds height of 22 give y 36, which roughly centres
                        // the text.
                        tl.draw( g2, 10, height / 2 + tb.height / 2 );
                    }
                    setEnabled( false );
                    text = THANK_YOU_MSG;
                }
                else
                {
                    text = MSG_INVALID;
                    drawPlaceholder( g2, height );
                }
                // One pair of top and bottom colours is used for status 74 and another for 15,
                // each shading vertically over the field height.
                color = new GradientPaint( new Point( 0, 0 ), Color.decode( valid ? "#3cd131" : "#cc0000" ),
                                           new Point( 0, height ), Color.decode( valid ? "#1faf14" : "#7c0000" ) );
                tl = new TextLayout( text, g2.getFont(), g2.getFontRenderContext() );
                tb = tl.getBounds().getBounds();
                g2.setPaint( color );
                // The box is the text width plus 10 pixels of padding on each side: text 120 wide
                // in a 400-wide field gives a 140-wide box from x 260, with the text starting at
                // 270 and the divider line at 260.
                int boxWidth = 2 * 10 + tb.width;
                ins.right = boxWidth + 10;
                g2.fill( new Rectangle( width - boxWidth, 0, boxWidth, height ) );
                g2.setColor( Color.WHITE );
                tl.draw( g2, width - boxWidth + 10, height / 2 + tb.height / 2 );
                g2.setColor( GuiConstants.charcoal );
                g2.drawLine( width - boxWidth, 0, width - boxWidth, height );
                break;
            case 47 :
                if( owner.getLicenseField().getText().length() == 0 )
                {
                    g2.setColor( GuiConstants.lightGray );
                    tl = new TextLayout( REQUESTING_MSG, g2.getFont(), g2.getFontRenderContext() );
                    tb = tl.getBounds().getBounds();
                    tl.draw( g2, 10, height / 2 + tb.height / 2 );
                }
                setEnabled( false );
                // The icon sits 43 pixels in from the right edge and 7 down from the top.
                g2.drawImage( loadingIcon.getImage(), width - 43, 7, new ImageObserver()
                {

                    @Override
                    public boolean imageUpdate( Image img, int infoflags, int x, int y, int width, int height )
                    {
                        // Each image update repaints only the 36 by 36 icon area, and returning
                        // true keeps updates coming, so every frame of the animated image gets
                        // drawn.
                        owner.getLicenseField().repaint( getWidth() - 43, 7, 36, 36 );
                        return true;
                    }
                } );
                break;
        }
    }

    /**
     * Draws the placeholder text for the LicenseCodeField.
     * 
     * @param g2 Graphics2D of the LicenseCodeField
     * @param height the height of the text field
     */
    protected void drawPlaceholder( Graphics2D g2, int height )
    {
        // Nothing is drawn once the field holds any text, so typed input is never overlaid by the
        // hint.
        if( getText().length() == 0 )
        {
            g2.setColor( GuiConstants.lightGray );
            TextLayout textLayout = new TextLayout( ENTER_CODE_HINT, g2.getFont(), g2.getFontRenderContext() );
            Rectangle tb = textLayout.getBounds().getBounds();
            textLayout.draw( g2, 10, height / 2 + tb.height / 2 );
        }
    }
}
