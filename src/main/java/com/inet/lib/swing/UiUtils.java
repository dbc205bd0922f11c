/*
 * Shared layout constants, colours and helpers for Swing windows. centerWindow sizes a window to
 * fit the usable screen and centres it over its showing parent, or over the screen.
 * createBorderWithInsets builds a two-tone line border on selected sides from bit flags, with
 * optional inner padding.
 */
package com.inet.lib.swing;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.border.Border;

/**
 * Clientside utility methods.
 *
 */
public final class UiUtils
{
    public static final int PADDING = 10;

    public static final int PADDING_VERTICAL = 10;

    public static final int PADDING_LARGE = 20;

    public static final int SPACING = 5;

    public static final int SPACING_SMALL = 6;

    public static final Color GRAY_COLOR = new Color( 148, 145, 140 );

    public static final Color LIGHT_BLUE_COLOR = new Color( 142, 180, 212 );

    public static final Color PALE_BLUE_COLOR = new Color( 198, 217, 233 );

    public static final Color BRIGHT_GREEN_COLOR = new Color( 85, 255, 85 );

    public static final Color DARK_GREEN_COLOR = new Color( 59, 178, 59 );

    public static final Color BRIGHT_RED_COLOR = new Color( 255, 85, 85 );

    public static final Color DARK_RED_COLOR = new Color( 178, 59, 59 );

    public static final Color BRIGHT_BLUE_COLOR = new Color( 85, 85, 255 );

    public static final Color DARK_BLUE_COLOR = new Color( 59, 59, 178 );

    public static final Color ORANGE_COLOR = new Color( 222, 125, 51 );

    public static final Color DARK_GRAY_COLOR = new Color( 92, 92, 92 );

    private static Color headerColor = new Color( 110, 130, 145 );

    /**
     * Bit flags that can be combined with |, for example BORDER_TOP | BORDER_BOTTOM = 3, to choose
     * the sides for createBorder.
     */
    public static final int BORDER_TOP = 1, BORDER_BOTTOM = 2, BORDER_LEFT = 4, BORDER_RIGHT = 8;

    public static void centerWindow( Window window )
    {
        // pack() runs first, so the size used below is the window's preferred size.
        window.pack();
        Dimension size = window.getSize();

        Container parent = window.getParent();
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Insets screenInsets = toolkit.getScreenInsets( window.getGraphicsConfiguration() );
        Dimension screenSize = toolkit.getScreenSize();
        // The usable screen area leaves out screen insets such as a taskbar: a 1920x1080 screen
        // with a 40-pixel bottom inset gives 0, 0, 1920, 1040.
        Rectangle screen = new Rectangle( screenInsets.left, screenInsets.top, screenSize.width - screenInsets.left - screenInsets.right,
                                          screenSize.height - screenInsets.top - screenInsets.bottom );

        size.width = Math.min( size.width, screen.width );
        size.height = Math.min( size.height, screen.height );
        window.setSize( size );

        // When the parent is not showing, the window is centred on the usable screen area instead
        // of on the parent.
        Rectangle parentBounds = parent.isShowing() ? parent.getBounds() : screen;
        int x = parentBounds.x + ( parentBounds.width - size.width ) / 2;
        int y = parentBounds.y + ( parentBounds.height - size.height ) / 2;
        // The position is kept on screen: an 800x600 window centred on the 0, 0, 1920, 1040 area
        // lands at 560, 220, and a result that would run past the right or bottom edge is pulled
        // back, but never below 0.
        window.setLocation( Math.max( Math.min( x, screen.x + screen.width - size.width ), 0 ),
                            Math.max( Math.min( y, screen.y + screen.height - size.height ), 0 ) );
    }

    public static final TitlePanel createDialog( String title, String description, Icon icon )
    {
        TitlePanel panel = new TitlePanel();
        panel.setTitle( title );
        panel.setDescription( description );
        panel.setIcon( icon );
        return panel;
    }

    public static Color getHeaderColor()
    {
        return headerColor;
    }

    public static Border createBorder( int bottomFront )
    {
        return createBorderWithInsets( bottomFront, null );
    }

    public static Border createBorderWithInsets( int bottomFront, Insets insets )
    {
        if( insets == null )
        {
            insets = new Insets( 0, 0, 0, 0 );
        }
        // Each selected side gets a one-pixel line: flags 5 (TOP | LEFT) give top = 1, left = 1,
        // bottom = 0, right = 0.
        int top = (bottomFront & BORDER_TOP) != 0 ? 1 : 0;
        int bottom = (bottomFront & BORDER_BOTTOM) != 0 ? 1 : 0;
        int left = (bottomFront & BORDER_LEFT) != 0 ? 1 : 0;
        int right = (bottomFront & BORDER_RIGHT) != 0 ? 1 : 0;

        Color dark = UiStyles.BACKGROUND.darker();
        Color bright = UiStyles.BACKGROUND.brighter();

        Border outer;
        Border inner;
        // Only a lone TOP or a lone LEFT flag puts the dark line outside and the bright line
        // inside; any other value, combinations included, reverses them.
        if( bottomFront == BORDER_TOP || bottomFront == BORDER_LEFT )
        {
            inner = BorderFactory.createMatteBorder( top, left, bottom, right, bright );
            outer = BorderFactory.createMatteBorder( top, left, bottom, right, dark );
        }
        else
        {
            outer = BorderFactory.createMatteBorder( top, left, bottom, right, bright );
            inner = BorderFactory.createMatteBorder( top, left, bottom, right, dark );
        }

        Border border = BorderFactory.createEmptyBorder( insets.top, insets.left, insets.bottom, insets.right );
        // From outside in, the order is the outer line, the inner line, then the empty padding
        // from insets, so each selected side is two pixels of lines plus its padding.
        return BorderFactory.createCompoundBorder( BorderFactory.createCompoundBorder( outer, inner ), border );
    }
}
