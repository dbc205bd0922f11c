/*
 * Combo box UI that draws the combo without its own background and fills a rounded frame in the
 * component's background colour around the value area. The border takes no layout space; it only
 * paints a 5-pixel rounded outline with a 2-pixel rim on the top, left and bottom and 21 pixels on
 * the right, where the arrow button sits. The popup gets a white menu UI with a tiled border, and
 * the arrow button uses PDFCButtonUI with 5-pixel corners. The minimum height follows the editor
 * component's preferred height.
 */
package com.inet.pdfc.ui;

import com.inet.pdfc.gui.Palette;
import com.inet.pdfc.ui.listener.ComponentPropertyListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.plaf.metal.MetalComboBoxIcon;
import javax.swing.plaf.metal.MetalComboBoxUI;

/**
 * Custom combo box UI
 */
public class PDFCComboBoxUI extends MetalComboBoxUI
{
    /**
     * The default corner color for not displayable corners for a combobox
     */
    public static final Color DEFAULT_CORNER_COLOR = Palette.deepGrey;

    private Color cornerColor = DEFAULT_CORNER_COLOR;

    /**
     * Create a new ui instance
     *
     * @param c the component
     * @return the new UI
     */
    public static ComponentUI createUI( JComponent c )
    {
        return new PDFCComboBoxUI();
    }

    @Override
    public void installUI( JComponent c )
    {
        super.installUI( c );
        c.setOpaque( false );
        if( padding != null )
        {
            // The left and right padding are removed so the value sits directly against the frame.
            padding.right = padding.left = 0;
        }
        // An empty border with zero insets keeps the layout unchanged while still having
        // paintBorder called.
        c.setBorder( new EmptyBorder( 0, 0, 0, 0 )
        {
            @Override
            public void paintBorder( Component c, Graphics g, int x, int y, int width, int height )
            {
                // create a border object with insets that match the combobox size
                Insets borderInsets = new Insets( 2, 2, 2, 21 );

                Graphics2D g2 = (Graphics2D)g;
                g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

                Area decorationArea = new Area( new RoundRectangle2D.Double( 0,
                                                                             0,
                                                                             width,
                                                                             height,
                                                                             5,
                                                                             5 ) );
                // For a 100x24 combo the hole is Rectangle(2, 2, 77, 20). Subtracting it from the
                // rounded 100x24 area leaves only the frame, the right part of which lies under
                // the arrow button.
                Area decorationHoleArea =
                    new Area( new Rectangle( borderInsets.left,
                                             borderInsets.top,
                                             width - borderInsets.left - borderInsets.right,
                                             height - borderInsets.top - borderInsets.bottom ) );

                decorationArea.subtract( decorationHoleArea );
                g2.setColor( c.getBackground() );
                g2.fill( decorationArea );
            }
        } );
        c.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
        c.addPropertyChangeListener( new ComponentPropertyListener() );
    }

    @Override
    protected ComboPopup createPopup()
    {
        ComboPopup popup = super.createPopup();
        // Only a popup that is a JPopupMenu gets the custom look; any other ComboPopup is returned
        // as it is.
        if( popup instanceof JPopupMenu )
        {
            JPopupMenu menu = (JPopupMenu)popup;
            menu.setUI( new PDFCPopupMenuUI( Color.WHITE, new PDFCTiledBorder( true ) ) );

            menu.setOpaque( true );
            menu.setBackground( Color.WHITE );
            if( menu.getComponentCount() > 0 )
            {
                Component component = menu.getComponent( 0 );
                // The scroll pane and its vertical bar are made non-opaque so the popup's white
                // background shows through them.
                if( component instanceof JScrollPane )
                {
                    ( (JScrollPane)component ).getVerticalScrollBar().setOpaque( false );
                    ( (JScrollPane)component ).setOpaque( false );
                }
            }

        }
        return popup;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Dimension getMinimumSize( JComponent c )
    {
        // The width comes from the Metal UI; the height uses the editor component even for a
        // non-editable combo.
        return new Dimension( super.getMinimumSize(c).width, ( (JComboBox<?>)c ).getEditor()
                .getEditorComponent()
                .getPreferredSize().height );
    }

    @Override
    protected JButton createArrowButton()
    {
        final JButton button = new JButton( new MetalComboBoxIcon() )
        {
            @Override
            public Dimension getMinimumSize()
            {
                // Keeps the arrow button at least 20 pixels wide, which fits inside the 21-pixel
                // right rim of the frame.
                return new Dimension( 20, super.getMinimumSize().height );
            }
        };
        button.setUI( new PDFCButtonUI( 5 ) );
        button.setBorder( new EmptyBorder( 0, 0, 0, 0 ) );

        return button;

    }

    /**
     * No highlight is painted behind the current value, not even when the combo has focus.
     */
    @Override
    public void paintCurrentValueBackground( Graphics g, Rectangle bounds, boolean hasFocus )
    {
    }

}
