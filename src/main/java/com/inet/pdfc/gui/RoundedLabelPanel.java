package com.inet.pdfc.gui;

import com.inet.pdfc.config.Repository;
import com.inet.pdfc.ui.GaussShadow;

import de.anormalmedia.vividswinganimations.panels.AlphaPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A panel with rounded corners containing a single label.
 *
 */
class RoundedLabelPanel extends AlphaPanel {

    /** The radius of the rounding corners. */
    private static final int CORNER_RADIUS = 20;

    /** The background color. */
    private Color bgColor;

    /**
     * Filled beneath the background shape, so it shows as a one pixel frame around it.
     */
    private Color borderColor;

    /** Shadow painter for the shadow beneath the panel. */
    private GaussShadow shadow;

    /** Layout offset in y-axis. */
    private int yOffset;

    private JLabel label;

    /**
     * Constructor.
     *
     * @param text the main text
     * @param bgColor the background color
     * @param borderColor the border color
     */
    public RoundedLabelPanel( String text, Color bgColor, Color borderColor ) {
        shadow = new GaussShadow();
        yOffset = 0;

        this.bgColor = bgColor;
        setLayout( new BorderLayout() );

        this.borderColor = borderColor;
        // With this border the top inset is 6, which becomes yOffset below.
        setBorder( BorderFactory.createEmptyBorder( 6, 5, 6, 7 ) );

        setOpaque( false );

        label = new JLabel( text );
        label.setFont( label.getFont().deriveFont( Font.BOLD, 10f ) );
        label.setHorizontalAlignment( SwingConstants.CENTER );
        label.setForeground( Color.WHITE );

        JPanel content = new JPanel( new BorderLayout() );
        content.setOpaque( false );
        content.setBorder( BorderFactory.createEmptyBorder( 7, 5, 7, 5 ) );
        content.add( label, BorderLayout.CENTER );
        add( content, BorderLayout.CENTER );

        // Read only after the border is set, so it holds its top inset. setBounds moves the panel
        // up by this amount: a requested y of 20 becomes 14.
        yOffset = getInsets().top;
    }

    /**
     * Set the background color for the rounded rect.
     *
     * @param bgColor the background color
     */
    public void setBackgroundColor( Color bgColor ) {
        this.bgColor = bgColor;
    }

    /**
     * {@inheritDoc} The y offset is taken into account to avoid glitches in the layout.
     */
    @Override
    public void setBounds( int x, int y, int width, int height ) {
        super.setBounds( x, y - getYOffset(), width, height );
    }

    /**
     * Create a rounded rectangle.
     *
     * @param inset an inset
     * @param panel the panel with the actual bounds
     * @return the rounded rect shape
     */
    private Shape createRoundShape( int inset, Rectangle panel ) {
        Insets insets = getInsets();

        // Worked example with insets (6, 5, 6, 7), inset 1 and a panel at x 0 and 100 wide: x = 5
        // + 1 + 0 = 6, width = 100 - 5 - 7 - 2 = 86, arc = 19.
        int x = insets.left + inset + panel.x;
        int y = insets.top + inset + panel.y;
        int width = panel.width - insets.left - insets.right - (inset * 2);
        int height = panel.height - insets.top - insets.bottom - (inset * 2);
        int arc = CORNER_RADIUS - inset;

        return new RoundRectangle2D.Double( x, y, width, height, arc, arc );
    }

    /** {@inheritDoc} */
    @Override
    protected void paintComponent( Graphics g ) {
        Graphics2D g2 = (Graphics2D)g;

        AnimatedFrame frame = Repository.get( AnimatedFrame.class );
        boolean isMaximised = frame.isExpanded() || ((frame.getExtendedState() & JFrame.MAXIMIZED_BOTH) == JFrame.MAXIMIZED_BOTH);

        Rectangle bounds = getBounds();
        if( isMaximised ) {
            // enable some panel offset to hide rounded corners

            bounds.y = -CORNER_RADIUS;
            // The shape starts CORNER_RADIUS above the top edge, so its top rounded corners fall
            // outside the painted area and only the bottom ones show.
            bounds.height += CORNER_RADIUS;
            Shape roundRect = createRoundShape( 0, bounds );

            // paint the shadow
            shadow.paintShadow( roundRect, bounds, (Graphics2D)g, false );

            // paint the panel border
            g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            g2.setColor( borderColor );
            g2.fill( roundRect );

            // paint the background
            Shape roundRectInner = createRoundShape( 1, bounds );
            g2.setColor( bgColor );
            g2.fill( roundRectInner );

        } else {
            // plain rectangle with a one pixel border
            bounds.y = 5;
            // Leaves a 5 pixel gap at the top and bottom: y 5 and a height 10 smaller.
            bounds.height = bounds.height - 10;
            g2.setColor( borderColor );
            g2.fillRect( bounds.x, bounds.y, bounds.width, bounds.height );
            g2.setColor( bgColor );
            g2.fillRect( bounds.x + 1, bounds.y + 1, bounds.width - 2, bounds.height - 2 );
        }
    }

    /**
     * Set the text of the label.
     *
     * @param text the text
     */
    public void setText( String text ) {
        // Null and unchanged text are ignored, so the label is not updated needlessly.
        if( text == null || text.equals( label.getText() ) ) {
            return;
        }

        label.setText( text );
    }

    private int getYOffset() {
        return yOffset;
    }
}
