/*
 * Holds the shared spacing values, colors, border side flags and factory instances for the look
 * and feel, plus helpers for window placement, title panels and borders. center first packs and
 * shrinks a window to fit the usable screen area, then centers it on a showing parent or on that
 * area. getBorder turns side flags into a two-tone line border with optional padding. Its tones
 * come from InetLookAndFeel.ILNF_DEFAULTBACKGROUND, which is a frame's background or light gray
 * when headless.
 */
package com.inet.swing;

import com.inet.annotations.InternalApi;
import com.inet.lib.swing.TitlePanel;
import com.inet.swing.factory.DefaultButtonFactory;
import com.inet.swing.factory.DefaultComponentWrapper;
import com.inet.swing.factory.DefaultDialogFactory;
import com.inet.swing.factory.DefaultFileChooserFactory;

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
 * Layout constants, colors and helper functions for the look and feel.
 */
@InternalApi
public final class LaF
{
    public static final int MARGIN = 10;

    public static final int GAP = 10;

    public static final int GAP_DEPENDED = 2 * GAP;

    public static final int GAP_HALF = GAP / 2;

    public static final int DIVIDER_SIZE = 6;

    public static final Color TITELD_BORDER_SHADOW = new Color(148,145,140);

    public static final Color CLR_GRADIENT = new Color(142, 180, 212);

    public static final Color CLR_GRADIENT_BRIGTHER = new Color( 198, 217, 233 );

    public static final Color jfcGreenBright = new Color(0x55, 0xff, 0x55);

    public static final Color jfcGreenDark = new Color(0x3b, 0xb2, 0x3b);

    public static final Color jfcRedBright = new Color(0xff, 0x55, 0x55);

    public static final Color jfcRedDark = new Color(0xb2, 0x3b, 0x3b);

    public static final Color jfcBlueBright = new Color(0x55, 0x55, 0xff);

    public static final Color jfcBlueDark = new Color(0x3b, 0x3b, 0xb2);

    public static final Color iconOrange = new Color(0xde, 0x7d, 0x33);

    public static final Color iconGreyBorder = new Color(0x5c, 0x5c, 0x5c);

    private static Color clrEditorPageBG = new Color(110, 130, 145);

    /**
     * Single-bit flags that are ORed together to pick sides for getBorder; for example, BORDER_TOP
     * | BORDER_RIGHT gives 9 and draws lines at the top and the right.
     */
    public static final int BORDER_TOP = 1;            //00000001

    public static final int BORDER_BOTTOM = BORDER_TOP    << 1;  //0000010

    public static final int BORDER_LEFT = BORDER_BOTTOM << 1;    //0000100

    public static final int BORDER_RIGHT = BORDER_LEFT   << 1;    //0001000

    /**
     * These factories are public and not final, so they can be reassigned, and every caller
     * reading them sees whatever instance is currently stored.
     */
    public static DefaultButtonFactory BUTTONFACTORY = new DefaultButtonFactory();

    public static DefaultDialogFactory DIALOGFACTORY = new DefaultDialogFactory();

    public static DefaultFileChooserFactory FILECHOOSERFACTORY = new DefaultFileChooserFactory();

    public static DefaultComponentWrapper COMPONENTWRAPPER = new DefaultComponentWrapper();

    /**
     * Centers the given window on its parent or, if the parent is not visible, on the screen.
     *
     * @param window The window instance.
     */
    public static void center( final Window window )
    {
        // Packing comes first so getSize returns the preferred size that is then clamped and
        // centered.
        window.pack();
        final Dimension size = window.getSize();
        Container parent = window.getParent();
        final Toolkit toolkit = Toolkit.getDefaultToolkit();
        final Insets insets = toolkit.getScreenInsets(window.getGraphicsConfiguration());
        final Dimension screen = toolkit.getScreenSize();
        // The usable area is the screen size minus the screen insets, positioned at the top-left
        // inset.
        final Rectangle maxSize = new Rectangle( insets.left, insets.top, screen.width - insets.left - insets.right, screen.height - insets.top - insets.bottom );
        // The window is shrunk to fit the usable area but never enlarged.
        size.width = Math.min( size.width, maxSize.width );
        size.height = Math.min( size.height, maxSize.height );
        window.setSize( size );
        final Rectangle parentSize;
        // A parent that exists but is not showing is ignored, and the window is centered on the
        // usable screen area instead.
        if( parent != null && parent.isShowing() )
        {
            // if parent is visible we center on the parent
            parentSize = parent.getBounds();
        }
        else
        {
            // use maxSize if parent is not visible
            parentSize = maxSize;
        }
        // center
        int x = parentSize.x + (parentSize.width - size.width) / 2;
        int y = parentSize.y + (parentSize.height - size.height) / 2;
        // check if we show outside the screen
        x = Math.min( x, maxSize.x + maxSize.width - size.width );
        x = Math.max( x, 0 );
        y = Math.min( y, maxSize.y + maxSize.height - size.height );
        y = Math.max( y, 0 );
        window.setLocation( x, y );
    }

    public final static TitlePanel createNorthPanel( final String title, final String description, final Icon icon )
    {
        final TitlePanel panel = new TitlePanel();
        panel.setTitle( title );
        panel.setDescription( description );
        panel.setIcon( icon );
        return panel;
    }

    public static Color getEditorPageBGColor()
    {
    	return clrEditorPageBG;
    }

    public static Border getBorder(int side) {
        return getBorder(side, null);
    }

    /**
     * A null insets argument means no padding inside the lines.
     */
    public static Border getBorder(int side, Insets insets) {
        if(insets == null) {
            insets = new Insets(0, 0, 0, 0);
        }

        int top = (side & BORDER_TOP) != 0 ? 1 : 0;
        int bottom = (side & BORDER_BOTTOM) != 0 ? 1 : 0;
        int left = (side & BORDER_LEFT) != 0 ? 1 : 0;
        int right = (side & BORDER_RIGHT) != 0 ? 1 : 0;

        final Color darkerBG = InetLookAndFeel.ILNF_DEFAULTBACKGROUND.darker();
        final Color brighterBG = InetLookAndFeel.ILNF_DEFAULTBACKGROUND.brighter();

        final Border brdInside;
        final Border brdOutside;
        // Only side values exactly equal to BORDER_TOP or BORDER_LEFT put the brighter line
        // inside. Any other value, including combinations, puts the brighter line outside.
        if(side == BORDER_TOP || side == BORDER_LEFT) {
            brdInside  = BorderFactory.createMatteBorder(top,left, bottom, right, brighterBG);
            brdOutside = BorderFactory.createMatteBorder(top,left, bottom, right, darkerBG);
        } else {
            brdOutside  = BorderFactory.createMatteBorder(top,left, bottom, right, brighterBG);
            brdInside = BorderFactory.createMatteBorder(top,left, bottom, right, darkerBG);
        }

        Border brdInsideCompound = BorderFactory.createEmptyBorder(insets.top,insets.left,insets.bottom,insets.right);
        Border brdOutsideCompund = BorderFactory.createCompoundBorder(brdOutside, brdInside);

        // From outside in, the result has the outer line, then the inner line, then the empty
        // padding.
        return BorderFactory.createCompoundBorder(brdOutsideCompund, brdInsideCompound);
    }

}
