/*
 * Small rounded badge that shows a localized label and tooltip on a colored gradient. A BadgeKind
 * supplies the message key and the color, and applyKind can switch kinds on a badge already shown.
 * paint draws three stacked rounded rectangles, then lets JLabel draw the white bold text over
 * them.
 */
package com.inet.pdfc.gui.settings.regex;

import com.inet.pdfc.gui.GuiConstants;
import com.inet.pdfc.i18n.Messages;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.geom.Point2D;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * A colorful small badge label showing information about regular expresions.
 */
class RegexBadgeLabel extends JLabel
{

    /**
     * Predefined variants with corersponding color schemes
     */
    public static enum BadgeKind
    {
        /**
         * Each constant pairs a message key with the color that paint uses as the base.
         */
        regex( "Settings.Regex.BadgeRegEx", GuiConstants.orangeAccent ),
        plain( "Settings.Regex.BadgePlain", GuiConstants.greenAccent ),
        help( "Settings.Regex.BadgeHelp", GuiConstants.accentColor );

        private String labelKey;

        private Color badgeColor;

        private BadgeKind( String labelKey, Color badgeColor )
        {
            this.labelKey = labelKey;
            this.badgeColor = badgeColor;
        }
    }

    /**
     * Empty border on each side, in pixels, around the text.
     */
    private static final int MARGIN = 3;

    /**
     * Create a new {@link RegexBadgeLabel}.
     *
     * @param kind the badge kind
     */
    public RegexBadgeLabel( BadgeKind kind )
    {
        setForeground( Color.WHITE );
        setFont( getFont().deriveFont( Font.BOLD, 9f ) );
        // Non-opaque, so JLabel's own painting does not cover the layers drawn in paint.
        setOpaque( false );
        applyKind( kind );
        setAlignmentX( 0.5f );
        setAlignmentY( 0.5f );
        setBorder( BorderFactory.createEmptyBorder( MARGIN, MARGIN, MARGIN, MARGIN ) );
    }

    /**
     * Apply this kind to the badge.
     *
     * @param kind the kind to set
     */
    public void applyKind( BadgeKind kind )
    {
        setText( Messages.getMsg( kind.labelKey ) );
        setToolTipText( Messages.getMsg( kind.labelKey + ".tooltip" ) );
        // setBackground only stores the color; paint reads it back through getBackground.
        setBackground( kind.badgeColor );
    }

    @Override
    public Dimension getPreferredSize()
    {
        Dimension preferredSize = super.getPreferredSize();
        // Two pixels wider than JLabel's size, which is the text plus the 3-pixel margins.
        preferredSize.width += 2;
        return preferredSize;
    }

    @Override
    public void paint( Graphics g )
    {

        // background color
        Color originalBackground = isEnabled() ? getBackground() : GuiConstants.darkerGray;
        // Disabled badges use darkerGray instead of their kind's color.
        Graphics2D g2 = (Graphics2D)g;

        // outer rectangle in a translucent brighter variant
        Color brighter = originalBackground.brighter();
        // First layer: a brighter, mostly opaque fill (alpha 192 of 255) over the whole badge.
        g.setColor( new Color( brighter.getRed(),
                               brighter.getGreen(),
                               brighter.getBlue(),
                               192 ) );
        int arc = 6;
        g2.fillRoundRect( 0, 0, getWidth() - 1, getHeight() - 1, arc, arc );

        // rectangle in a darker variant
        g.setColor( originalBackground.darker() );
        // On a 40x15 badge, the darker fill covers 1..38 by 1..13 and the gradient covers 1..37 by
        // 1..12. This leaves a one-pixel dark edge at right and bottom, and the bright layer shows
        // at left and top.
        g2.fillRoundRect( 1, 1, getWidth() - 2, getHeight() - 2, arc, arc );

        // rectangle containing the gradient
        int h = getHeight();
        g2.setPaint( new LinearGradientPaint( new Point2D.Float( 0, 0 ),
                                              new Point2D.Float( 0, h ),
                                              new float[] { 0, 1f },
                                              new Color[] { originalBackground, originalBackground.darker() } ) );
        g2.fillRoundRect( 1, 1, getWidth() - 3, getHeight() - 3, arc, arc );

        // Text is painted last, on top of the three layers.
        super.paint( g );
    }
}
