package com.inet.pdfc.ui;

import com.inet.pdfc.gui.Palette;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicPopupMenuUI;

/**
 * Design for the popup menu
 */
public class PDFCPopupMenuUI extends BasicPopupMenuUI
{
    /**
     * When null, update() paints a gradient from softGrey at the top to midGrey at the bottom.
     */
    private Paint background = null;
    private Border tiledBorder = null;


    /**
     * Create an UI for a component (use default background)
     */
    public PDFCPopupMenuUI()
    {
    }


    /**
     * Create an UI for a component.
     *
     * @param background the background color or texture for the menu
     * @param pdfcTiledBorder the border of the menu
     */
    public PDFCPopupMenuUI( Paint background, Border pdfcTiledBorder )
    {
        this.background = background;
        this.tiledBorder = pdfcTiledBorder;
    }


    @Override
    public void installDefaults()
    {
        super.installDefaults();
        // Without a tiled border the menu is non-opaque with no painted border, so update() draws
        // the rounded shape. With one, only a Color background is set on the component; any other
        // Paint is used only by update().
        if( tiledBorder == null )
        {
            popupMenu.setBorder( BorderFactory.createEmptyBorder( 4, 4, 4, 4 ) );
            popupMenu.setOpaque( false );
            popupMenu.setBorderPainted( false );
        }
        else
        {
            popupMenu.setBorder( tiledBorder  );
            if( background instanceof Color)
            {
                popupMenu.setBackground( (Color)background );
            }
        }

    }


    /**
     * Paints the rounded background and outline of the popup menu, unless it is opaque with a painted border.
     */
    @Override
    public void update( Graphics g, JComponent c )
    {
        // Opaque menus with a painted border get standard painting. The tiled branch leaves
        // opacity unchanged, so which path runs depends on the menu's opaque setting.
        if( c.isOpaque() && ( (JPopupMenu)c ).isBorderPainted() )
        {
            super.update( g, c );
            return;
        }
        ( (Graphics2D)g ).setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        if( background != null )
        {
            ((Graphics2D)g).setPaint( background );
        }
        else
        {
            ( (Graphics2D)g ).setPaint(
                    new GradientPaint( 0, 0, Palette.softGrey, 0, c
                            .getHeight(), Palette.midGrey ) );
        }
        // The fill covers the full size. The outline is inset by one pixel so its right and bottom
        // edges stay inside the component; the arcs are 9 pixels.
        g.fillRoundRect( 0, 0, c.getWidth(), c.getHeight(), 9, 9 );
        g.setColor( Color.black );
        g.drawRoundRect( 0, 0, c.getWidth() - 1, c.getHeight() - 1, 9, 9 );
    }


    /**
     * Create an UI for a component.
     * 
     * @param c the component
     * @return the UI
     */
    public static ComponentUI createUI( JComponent c )
    {
        // Menus created through the UIManager get the default variant: no tiled border and the
        // gradient.
        return new PDFCPopupMenuUI();
    }
}
