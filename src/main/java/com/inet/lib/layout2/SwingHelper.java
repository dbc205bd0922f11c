/*
 * Static helpers for Swing layout and styling: borders, layouts, grouped buttons, rows, columns
 * and aligned grids, sizing and centering of components and windows, color math, serialization and
 * pooling of text attribute sets, and pairs of numeric range fields whose validators keep the low
 * value below the high one. Several overloads copy their arguments into shared static arrays and
 * then delegate to an array version, so those overloads share state across calls. The spring grid
 * routine can first pin component sizes through applyFitSizes and its fix helpers. It then reads
 * and rewrites SpringLayout constraints that it finds through getGridConstraints. Attribute sets
 * move between a free pool and an active list, so each obtained set should be released exactly
 * once.
 */
package com.inet.lib.layout2;

import com.inet.lib.log.ValidationError;
import com.inet.lib.core.OS;
import com.inet.lib.core.ResourceManager;
import com.inet.lib.g.components.LongRangeField;
import com.inet.lib.g.components.RangeField;
import com.inet.lib.g.components.ValidatedTextPane;
import com.inet.lib.g.events.ComponentFactory;
import com.inet.lib.layout.FitGridLayout;
import com.inet.lib.swing.UiStyles;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicBorders;
import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleContext;

/**
 * This class gives some universally usable functions to
 * guide the formatting of bits of the user interface.
 */
public class SwingHelper {

    /**
     * Scratch array that the two-button groupButtons overload fills, passes on and then clears;
     * being static, it is shared by every caller.
     */
    private static final AbstractButton[] buttonPair = new AbstractButton[2];

    /**
     * Scratch array for the three-button groupButtons overload, cleared after each use.
     */
    private static final AbstractButton[] buttonTriple = new AbstractButton[3];

    /**
     * Scratch array for the four-button groupButtons overload, cleared after each use.
     */
    private static final AbstractButton[] buttonQuad = new AbstractButton[4];

    /**
     * Scratch array that the two-component createRow and createColumn overloads fill before
     * delegating; it still holds the last two components passed.
     */
    private static final JComponent[] componentPair = new JComponent[2];

    private static final JComponent[] componentTriple = new JComponent[3];

    /**
     * Released SimpleAttributeSet instances; obtainAttributeSet takes from the front and
     * releaseAttributeSet appends cleared sets to the end.
     */
    private static final Vector attributePool = new Vector();

    /**
     * Sets currently handed out: obtainAttributeSet adds to this list and releaseAttributeSet
     * removes from it.
     */
    private static final Vector activeAttributeSets = new Vector();

    // ValueComparator modes
    private static final int OP_LESS = 0;

    /**
     * ValueComparator switches on these codes; the pair factories choose the inclusive modes when
     * equal values are allowed and the strict modes otherwise.
     */
    private static final int OP_LESS_EQUAL = 1;

    private static final int OP_EQUAL = 2;

    private static final int OP_GREATER = 3;

    private static final int OP_GREATER_EQUAL = 4;

    /**
     * Edge selectors for createEdgeBorder and createInsetEdgeBorder: the chosen edge gets a
     * one-pixel line and the other edges get zero width.
     */
    public static final int BORDER_TOP = 0;

    public static final int BORDER_BOTTOM = 1;

    public static final int BORDER_LEFT = 2;

    public static final int BORDER_RIGHT = 3;

    public static final int ALIGN_LEFT = 0;

    public static final int ALIGN_CENTER = 1;

    public static final int ALIGN_RIGHT = 2;

    // The private constructor forces static access to the class
    private SwingHelper( ) {

    }

    /**
     * Discover the bounds of all components even if some are negative offsets
     *
     * @param container parent of the components
     * @return the bounds
     */
    public static final Rectangle getComponentsBounds( Container container ) {
      // The minimum corner starts at the container's size and the maximum corner at zero, so each
      // component can only widen the box. With no components the result is (width, height) with
      // negative width and height. Example: a 200×100 container with children at (-5, 10, 50, 20)
      // and (120, 40, 30, 30) gives x1 -5, y1 10, x2 150, y2 70, so the result is Rectangle(-5,
      // 10, 155, 60).
      int x1 = container.getWidth( );
      int y1 = container.getHeight( );
      int x2 = 0;
      int y2 = 0;
      for( int i = 0; i < container.getComponentCount( ); i++ ) {
        Rectangle componentBound = container.getComponent( i ).getBounds( );
        x1 = Math.min( x1, componentBound.x );
        y1 = Math.min( y1, componentBound.y );
        x2 = Math.max( x2, componentBound.x + componentBound.width );
        y2 = Math.max( y2, componentBound.y + componentBound.height );
      }
      return new Rectangle( x1, y1, x2 - x1, y2 - y1 );
    }

    /**
     * Sorts the array in place by the name-based ranks of ButtonOrder. Arrays.sort on objects is
     * stable, so buttons that compare equal keep their relative order. A new comparator is built
     * on each call, so it reflects the current look and feel.
     */
    public static final void sortButtons( JButton... buttons ) {
      Arrays.sort( buttons, new ButtonOrder( ) );
    }

    /**
     * Orders dialog buttons by their names; the order is reversed on Mac-like look and feels.
     */
    private static class ButtonOrder implements Comparator {

        private int okRank;

        private int cancelRank;

        private int applyRank;

        private int helpRank;

        public ButtonOrder() {
            // On macOS, or when the look and feel sets OptionPane.isYesLast, the ranks are
            // reversed, so ascending order is Help, Apply, Cancel, OK. Otherwise ascending order
            // is OK, Cancel, Apply, Help.
            boolean macLike = OS.isMac( ) || UIManager.getBoolean( "OptionPane.isYesLast" );
            if( macLike ) {
                okRank = 4;
                cancelRank = 3;
                applyRank = 2;
                helpRank = 1;
            }
            else {
                okRank = 1;
                cancelRank = 2;
                applyRank = 3;
                helpRank = 4;
            }
        }

        public int compareButtons( JButton button1, JButton button2 ) {
            String name1 = button1.getName( );
            String name2 = button2.getName( );
            int rank1 = buttonRank( name1 );
            int rank2 = buttonRank( name2 );
            // A button whose name is not one of the four known keys ranks -1 and compares equal to
            // every other button. Example: with the default ranks, OK (1) against Help (4) gives
            // -3, so OK sorts first.
            if( rank1 != -1 && rank2 != -1 ) {
                return rank1 - rank2;
            }
            return 0;
        }

        /**
         * Maps the component name, not the label text, to a rank; calling equals on the literal
         * lets a null name fall through to -1 without throwing.
         */
        private int buttonRank( String name ) {
            if( "inet.lib.ok".equals( name ) ) {
                return okRank;
            }
            if( "inet.lib.cancel".equals( name ) ) {
                return cancelRank;
            }
            if( "inet.lib.apply".equals( name ) ) {
                return applyRank;
            }
            if( "inet.lib.help".equals( name ) ) {
                return helpRank;
            }
            return -1;
        }

        @Override
        public int compare( Object arg0, Object arg1 ) {
            // Bridge for the raw Comparator interface; sortButtons passes only JButton arrays, so
            // the casts hold.
            return compareButtons( (JButton)arg0, (JButton)arg1 );
        }

    }

    public static final Border createRolloverBorder( ) {
        // Colors are read from the current look-and-feel defaults when the border is built, so the
        // border keeps those values. The inner one-pixel empty border adds spacing inside the
        // rollover outline.
        UIDefaults defaults = UIManager.getLookAndFeelDefaults( );
        return new CompoundBorder( new BasicBorders.RolloverButtonBorder( defaults.getColor( "controlShadow" ), defaults.getColor( "controlDkShadow" ), defaults.getColor( "controlHighlight" ), defaults.getColor( "controlLtHighlight" ) ), new EmptyBorder( 1, 1, 1, 1 ) );
    }

    public static final Border createEmptyBorder( ) {
        return BorderFactory.createEmptyBorder( 10, 10, 10, 10 );
    }

    public static final Border createEdgeBorder( int edge ) {
        // Same as createInsetEdgeBorder without extra inner padding.
        return createInsetEdgeBorder( edge, null );
    }

    public static Border createInsetEdgeBorder( int edge, Insets insets ) {
        // For a known edge constant exactly one of t, b, l and r becomes 1. Any other value leaves
        // all four at zero, and the matte borders then draw nothing.
        int t = edge == BORDER_TOP ? 1 : 0;
        int b = edge == BORDER_BOTTOM ? 1 : 0;
        int l = edge == BORDER_LEFT ? 1 : 0;
        int r = edge == BORDER_RIGHT ? 1 : 0;

        Border border;
        Color c1 = UiStyles.BACKGROUND.darker( );
        Color c2 = UiStyles.BACKGROUND.brighter( );

        // The outer part of a compound border is painted outside the inner part. A top or left
        // edge therefore shows the darker line outside the brighter one, and bottom or right edges
        // swap the two. Example: BORDER_TOP stacks two matte(1,0,0,0) lines, two pixels tall in
        // total.
        if( edge == BORDER_TOP || edge == BORDER_LEFT ) {
            border = BorderFactory.createCompoundBorder( BorderFactory.createMatteBorder( t, l, b, r, c1 ), BorderFactory.createMatteBorder( t, l, b, r, c2 ) );
        }
        else {
            border = BorderFactory.createCompoundBorder( BorderFactory.createMatteBorder( t, l, b, r, c2 ), BorderFactory.createMatteBorder( t, l, b, r, c1 ) );
        }
        // Insets become empty space inside the two lines, so content sits that far from them.
        if( insets != null ) {
            border = BorderFactory.createCompoundBorder( border, BorderFactory.createEmptyBorder( insets.top, insets.left, insets.bottom, insets.right ) );
        }
        return border;
    }

    /**
     * Creates a border layout with the default gap.
     *
     * @return A BorderLayout with a 10 pixel gap
     */
    public static final BorderLayout createBorderLayout( ) {
        return new BorderLayout( 10, 10 );
    }

    /**
     * Creates a grid layout with the default gap.
     *
     * @param rows
     *            How many rows for the layout
     * @param columns
     *            How many columns for the layout
     * @return A GridLayout with a 10 pixel gap and the stated rows & columns
     */
    public static final GridLayout createGridLayout( int rows, int columns ) {
        return new GridLayout( rows, columns, 10, 10 );
    }

    /**
     * Adds two existing buttons to a ButtonGroup
     */
    public static final void groupButtons( AbstractButton but1, AbstractButton but2 ) {
        // Fills the shared scratch array, delegates, then nulls the slots so the static array
        // stops holding the buttons.
        buttonPair[0] = but1;
        buttonPair[1] = but2;
        groupButtons( buttonPair );
        buttonPair[0] = null;
        buttonPair[1] = null;
    }

    /**
     * Adds three existing buttons to a ButtonGroup
     */
    public static final void groupButtons( AbstractButton but1, AbstractButton but2, AbstractButton but3 ) {
        buttonTriple[0] = but1;
        buttonTriple[1] = but2;
        buttonTriple[2] = but3;
        groupButtons( buttonTriple );
        buttonTriple[0] = null;
        buttonTriple[1] = null;
        buttonTriple[2] = null;
    }

    /**
     * Adds four existing buttons to a ButtonGroup
     */
    public static final void groupButtons( AbstractButton but1, AbstractButton but2, AbstractButton but3, AbstractButton but4 ) {
        buttonQuad[0] = but1;
        buttonQuad[1] = but2;
        buttonQuad[2] = but3;
        buttonQuad[3] = but4;
        groupButtons( buttonQuad );
        buttonQuad[0] = null;
        buttonQuad[1] = null;
        buttonQuad[2] = null;
        buttonQuad[3] = null;
    }

    /**
     * Adds the given existing buttons to a ButtonGroup
     *
     * @param buttons
     *            The buttons to group together
     */
    public static final void groupButtons( AbstractButton[] buttons ) {
        // A new group is made on each call and is not returned. Adding a button sets the group on
        // Swing's button model, so the group stays reachable through its buttons.
        ButtonGroup group = new ButtonGroup( );
        for( int i = 0; i < buttons.length; i++ ) {
            group.add( buttons[i] );
        }
    }

    public static final void setFixedSize( JComponent c, int width, int height ) {
        // Equal minimum, preferred and maximum sizes make layouts that honor all three keep the
        // component at exactly width × height.
        c.setMaximumSize( new Dimension( width, height ) );
        c.setMinimumSize( new Dimension( width, height ) );
        c.setPreferredSize( new Dimension( width, height ) );
    }

    public static final void setMinPreferredSize( JComponent c, int minWidth, int minHeight ) {
        // The maximum size is left alone, so layouts that honor it may still stretch the
        // component.
        c.setMinimumSize( new Dimension( minWidth, minHeight ) );
        c.setPreferredSize( new Dimension( minWidth, minHeight ) );
    }

    public static final void layoutSpringGrid( Container parent, int columns, int rows, int hPad, int vPad ) {
        layoutSpringGrid( parent, columns, rows, hPad, vPad, false );
    }

    public static final void layoutSpringGrid( Container parent, int columns, int rows ) {
        // Uses 10-pixel gaps and does not pin sizes.
        layoutSpringGrid( parent, columns, rows, 10, 10, false );
    }

    public static final void layoutSpringGrid( Container parent, int columns, int rows, boolean preferredSizes ) {
        layoutSpringGrid( parent, columns, rows, 10, 10, preferredSizes );
    }

    public static final void layoutSpringGrid( Container parent, int columns, int rows, int hPad, int vPad, boolean preferredSizes ) {
        // Each pad is a fixed spring added after every group of cells, and the trailing pad is
        // subtracted at the end.
        Spring xPadSpring = Spring.constant( hPad );
        Spring yPadSpring = Spring.constant( vPad );
        SpringLayout layout = null;
        Spring maxWidthSpring;
        Spring maxHeightSpring;
        try {
            // Reuses the parent's SpringLayout. A null layout or a layout of any other type is
            // replaced by a new SpringLayout, so earlier constraints are not carried over.
            layout = (SpringLayout)parent.getLayout( );
            if( layout == null ) {
                layout = new SpringLayout( );
                parent.setLayout( layout );
            }
        } catch( ClassCastException cce ) {
            layout = new SpringLayout( );
            parent.setLayout( layout );
        }
        // Every direct child must be a JComponent, or the cast throws. Sizes are pinned before any
        // constraint is read, so the width and height springs below are based on the pinned sizes.
        if( preferredSizes ) {
            for( int i = 0; i < parent.getComponentCount( ); i++ ) {
                applyFitSizes( (JComponent)parent.getComponent( i ) );
            }
        }
        Spring totalWidthSpring = Spring.constant( 0 );
        // For each index y, every cell (x, y) gets the running total as its X and the widest width
        // among those cells; the total then grows by that width plus the pad. Example: widest
        // widths of 50 and 70 with a 10-pixel pad place the two groups at 0 and 60. The final
        // total is 50+10+70+10-10 = 130.
        for( int y = 0; y < rows; y++ ) {
            maxWidthSpring = Spring.constant( 0 );// reset it
            for( int x = 0; x < columns; x++ ) {
                SpringLayout.Constraints cons = getGridConstraints( x, y, parent, rows );
                maxWidthSpring = Spring.max( maxWidthSpring, cons.getWidth( ) );
            }
            for( int x = 0; x < columns; x++ ) {
                SpringLayout.Constraints cons = getGridConstraints( x, y, parent, rows );
                cons.setX( totalWidthSpring );
                cons.setWidth( maxWidthSpring );
            }
            totalWidthSpring = Spring.sum( totalWidthSpring, Spring.sum( maxWidthSpring, xPadSpring ) );
        }

        Spring totalHeightSpring = Spring.constant( 0 );
        // Same scheme on the other axis: for each index x, the cells (x, y) share one Y and the
        // tallest height, and the running height grows by that height plus the vertical pad.
        for( int x = 0; x < columns; x++ ) {
            maxHeightSpring = Spring.constant( 0 );// reset it
            for( int y = 0; y < rows; y++ ) {
                SpringLayout.Constraints cons = getGridConstraints( x, y, parent, rows );
                maxHeightSpring = Spring.max( maxHeightSpring, cons.getHeight( ) );
            }
            for( int y = 0; y < rows; y++ ) {
                SpringLayout.Constraints cons = getGridConstraints( x, y, parent, rows );
                cons.setY( totalHeightSpring );
                cons.setHeight( maxHeightSpring );
            }
            totalHeightSpring = Spring.sum( totalHeightSpring, Spring.sum( maxHeightSpring, yPadSpring ) );
        }
        // Removes the pad added after the last group, so no gap remains at the parent's far edge.
        totalHeightSpring = Spring.sum( totalHeightSpring, Spring.minus( yPadSpring ) );
        totalWidthSpring = Spring.sum( totalWidthSpring, Spring.minus( xPadSpring ) );

        // pad the South/East
        SpringLayout.Constraints parentCons = layout.getConstraints( parent );
        // Tying the parent's SOUTH and EAST edges to the totals makes the parent's size follow the
        // grid.
        parentCons.setConstraint( SpringLayout.SOUTH, totalHeightSpring );
        parentCons.setConstraint( SpringLayout.EAST, totalWidthSpring );
    }

    /**
     * Returns {width can be pinned, height can be pinned}. Labels and buttons are pinned in both
     * directions, and combo boxes and text fields only in height. A panel is pinned in each
     * direction that all of its children allow. Any other component is left unchanged and reports
     * false for both, which stops every enclosing panel from pinning. An empty panel keeps both
     * flags true and is pinned to its minimum size.
     */
    private static boolean[] applyFitSizes( JComponent comp ) {
        boolean fitWidth = false;
        boolean fitHeight = false;
        if( comp instanceof JLabel || comp instanceof JButton ) {
            fixSize( comp );
            fitWidth = true;
            fitHeight = true;
        }
        else if( comp instanceof JComboBox || comp instanceof JTextField ) {
            fixHeight( comp );
            fitHeight = true;
        }
        else if( comp instanceof JPanel ) {
            fitWidth = true;
            fitHeight = true;
            for( int i = 0; i < comp.getComponentCount( ); i++ ) {
                // Children must be JComponents. The recursion is depth-first, and the flags are
                // combined with AND, so a single child that reports false clears that direction
                // for the panel.
                boolean[] hints = applyFitSizes( (JComponent)comp.getComponent( i ) );
                fitWidth = fitWidth && hints[0];
                fitHeight = fitHeight && hints[1];
            }
            if( fitWidth && fitHeight ) {
                fixSize( comp );
            }
            else if( fitHeight ) {
                fixHeight( comp );
            }
            else if( fitWidth ) {
                fixWidth( comp );
            }
        }
        return new boolean[]{ fitWidth, fitHeight };
    }

    /**
     * Sets preferred and maximum height to the minimum height and keeps their widths. Example: a
     * field whose minimum height is 20 ends with a preferred and maximum height of 20, so it can
     * no longer stretch vertically.
     */
    private static void fixHeight( JComponent comp ) {
        Dimension minSize = comp.getMinimumSize( );
        Dimension prefSize = comp.getPreferredSize( );
        Dimension maxSize = comp.getMaximumSize( );
        prefSize.height = minSize.height;
        maxSize.height = minSize.height;
        comp.setPreferredSize( prefSize );
        comp.setMaximumSize( maxSize );
    }

    /**
     * Width counterpart of fixHeight. applyFitSizes calls it only for panels whose children all
     * allow width pinning but not height pinning.
     */
    private static void fixWidth( JComponent comp ) {
        Dimension minSize = comp.getMinimumSize( );
        Dimension prefSize = comp.getPreferredSize( );
        Dimension maxSize = comp.getMaximumSize( );
        prefSize.width = minSize.width;
        maxSize.width = minSize.width;
        comp.setPreferredSize( prefSize );
        comp.setMaximumSize( maxSize );
    }

    /**
     * Pins both dimensions to the minimum size. The minimum itself is never changed, so it serves
     * as the reference value.
     */
    private static void fixSize( JComponent comp ) {
        Dimension minSize = comp.getMinimumSize( );
        Dimension prefSize = comp.getPreferredSize( );
        Dimension maxSize = comp.getMaximumSize( );
        prefSize.width = minSize.width;
        prefSize.height = minSize.height;
        maxSize.width = minSize.width;
        maxSize.height = minSize.height;
        comp.setPreferredSize( prefSize );
        comp.setMaximumSize( maxSize );
    }

    /**
     * Get the Constraint for a component in Swing's SpringGrid
     *
     * @param column
     *            the x position in the grid
     * @param row
     *            the y position in the grid
     * @param parent
     *            the parent to query for the correct layout
     * @param rows
     *            the number of rows in the SpringGrid
     * @return Constraints for that position in the grid
     */
    private static SpringLayout.Constraints getGridConstraints( int column, int row, Container parent, int rows ) {
        // The parent's layout must already be a SpringLayout, which layoutSpringGrid ensures
        // before calling this.
        SpringLayout layout = (SpringLayout)parent.getLayout( );
        // Children are addressed column by column, at index column × rows + row. With 3 rows,
        // column 1 and row 2 is child 5. The parent needs at least columns × rows children.
        Component c = parent.getComponent( ( column * rows ) + row );
        return layout.getConstraints( c );
    }

    /**
     * Sets the height of a JComponent.
     *
     * @param component
     *            JComponent to set the size.
     * @param height
     *            int the height to be set.
     */
    public static final void setFixedHeight( JComponent component, int height ) {
        // Width and minimum height are untouched, so layouts that honor a minimum height larger
        // than height can still use it.
        Dimension prefSize = component.getPreferredSize( );
        Dimension maxSize = component.getMaximumSize( );
        prefSize.height = height;
        maxSize.height = height;
        component.setPreferredSize( prefSize );
        component.setMaximumSize( maxSize );
    }

    /**
     * Centers a Window over the whole desktop.
     *
     * @param window
     *            Window to centers.
     */
    public static final void centerWindow( Window window ) {
        // Uses the toolkit's screen size. Example: an 800-pixel-wide window on a 1920-pixel screen
        // gets x = (1920 - 800) / 2 = 560. A window larger than the screen gets negative
        // coordinates.
        Dimension windowSize = window.getSize( );
        Dimension screenSize = Toolkit.getDefaultToolkit( ).getScreenSize( );
        window.setBounds( ( screenSize.width - windowSize.width ) / 2, ( screenSize.height - windowSize.height ) / 2, windowSize.width, windowSize.height );
    }

    /**
     * Centers a Window over another window.
     *
     * @param window
     *            Window to centers.
     */
    public static final void centerOnWindow( Window window, Window dependent ) {
        // Without a window to center on, centers on the screen instead.
        if( dependent == null ) {
            centerWindow( window );
            return;
        }
        Dimension windowSize = window.getSize( );
        Dimension dependentSize = dependent.getSize( );
        // The differences are negative when the window is larger than the dependent, which moves
        // it up and left so it stays centered. Example: a dependent at x 100 that is 1000 wide,
        // with a 400-wide window, gives 100 + 600 / 2 = 400.
        int width = dependentSize.width - windowSize.width;
        int height = dependentSize.height - windowSize.height;
        Point location = dependent.getLocation( );
        window.setBounds( location.x + width / 2, location.y + height / 2, windowSize.width, windowSize.height );
    }

    /**
     * Returns the distance between two Colors.
     *
     * @param c1
     *            The first Color
     * @param c2
     *            The second Color
     * @return the distance between two Colors
     */
    public static final int colorDistance( Color c1, Color c2 ) {
        // Euclidean distance over red, green, blue and alpha, truncated to int. Example: colors
        // differing by 3 in red and 4 in green give sqrt(9 + 16) = 5. Transparent black against
        // opaque white gives the maximum, sqrt(4 × 255²) = 510.
        int redDiff = c1.getRed( ) - c2.getRed( );
        int blueDiff = c1.getBlue( ) - c2.getBlue( );
        int greenDiff = c1.getGreen( ) - c2.getGreen( );
        int alphaDiff = c1.getAlpha( ) - c2.getAlpha( );
        return (int)Math.sqrt( (double)redDiff * redDiff + (double)blueDiff * blueDiff + (double)greenDiff * greenDiff + (double)alphaDiff * alphaDiff );

    }

    // ###############################################################
    //
    // Attribute Serialization Methods
    //
    // ###############################################################

    public static final byte[] serializeAttributes( AttributeSet set ) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream( );
        ObjectOutputStream oos = new ObjectOutputStream( out );
        // StyleContext writes each attribute name and value. The flush pushes buffered object data
        // into the byte array before it is copied out.
        StyleContext.writeAttributeSet( oos, set );
        oos.flush( );
        return out.toByteArray( );
    }

    public static final AttributeSet deserializeAttributes( byte[] serAttributes ) throws IOException {
        return deserializeAttributes( serAttributes, null );
    }

    public static final AttributeSet deserializeAttributes( byte[] serAttributes, MutableAttributeSet set ) throws IOException {
        ByteArrayInputStream is = new ByteArrayInputStream( serAttributes );
        // The ObjectInputStream constructor reads the stream header at once, so an empty or
        // malformed array fails here with an IOException.
        ObjectInputStream in = new ObjectInputStream( is );
        // Without a target, a new SimpleAttributeSet receives the attributes. Otherwise they are
        // added to the caller's set, which is returned.
        if( set == null ) {
            set = new SimpleAttributeSet( );
        }
        try {
            StyleContext.readAttributeSet( in, set );
            return set;
        } catch( ClassNotFoundException cnfe ) {
            // Only the message is passed on; the ClassNotFoundException is not attached as the
            // cause.
            throw new IOException( cnfe.getMessage( ) );
        }
    }

    //
    // Attribute Pooling Methods
    //

    public static final SimpleAttributeSet obtainAttributeSet( ) {
        SimpleAttributeSet set = null;
        // Reuses the oldest released set first and allocates only when the pool is empty; either
        // way the set is recorded as active.
        if( attributePool.isEmpty( ) ) {
            set = new SimpleAttributeSet( );
        }
        else {
            set = (SimpleAttributeSet)attributePool.remove( 0 );
        }
        activeAttributeSets.add( set );
        return set;
    }

    public static final void releaseAttributeSet( SimpleAttributeSet set ) {
        // Removes every attribute so the next obtainAttributeSet returns an empty set; the caller
        // must not use the set afterwards. Releasing the same set twice puts it in the pool twice,
        // so two later obtains could return the same instance.
        set.removeAttributes( set.getAttributeNames( ) );
        activeAttributeSets.remove( set );
        attributePool.add( set );
    }

    // ############################################################
    //
    // Range field support
    //
    // ############################################################

    /**
     * Creates an array of two integer fields whose values are validated to stay in order.
     */
    public static final LongRangeField[] createIntPair( int lowRangeValue, int highRangeValue, int lowInitialValue, int highInitialValue ) {
        return createIntPair( lowRangeValue, highRangeValue, lowInitialValue, highInitialValue, false );
    }

    /**
     * Creates an array of two integer fields whose values are validated to stay in order.
     */
    public static final LongRangeField[] createIntPair( int lowRangeValue, int highRangeValue, int lowInitialValue, int highInitialValue, boolean same ) {
        LongRangeField[] areas = new LongRangeField[2];
        // Both fields accept the same overall range; only their initial values differ.
        areas[0] = new LongRangeField( lowInitialValue, true, lowRangeValue, highRangeValue );
        areas[1] = new LongRangeField( highInitialValue, true, lowRangeValue, highRangeValue );

        // Each validator compares its field against the other field's current value. The low field
        // must stay below the high field (or equal to it when same is true), and the high field
        // above the low one. Example: with same false, low 5 and high 5 fail both checks; with
        // same true, both pass.
        areas[0].setValidator( new ValueComparator( areas[1], same ? OP_LESS_EQUAL : OP_LESS ) );
        areas[1].setValidator( new ValueComparator( areas[0], same ? OP_GREATER_EQUAL : OP_GREATER ) );

        return areas;
    }

    /**
     * Creates an array of two decimal fields whose values are validated to stay in order.
     */
    public static final RangeField[] createDoublePair( double lowRangeValue, double highRangeValue, double lowInitialValue, double highInitialValue ) {
        return createDoublePair( lowRangeValue, highRangeValue, lowInitialValue, highInitialValue, false );
    }

    /**
     * Creates an array of two decimal fields whose values are validated to stay in order.
     */
    public static final RangeField[] createDoublePair( double lowRangeValue, double highRangeValue, double lowInitialValue, double highInitialValue, boolean same ) {
        RangeField[] areas = new RangeField[2];
        // Decimal version of createIntPair; ValueComparator reads either field type.
        areas[0] = new RangeField( lowInitialValue, true, lowRangeValue, highRangeValue );
        areas[1] = new RangeField( highInitialValue, true, lowRangeValue, highRangeValue );

        areas[0].setValidator( new ValueComparator( areas[1], same ? OP_LESS_EQUAL : OP_LESS ) );
        areas[1].setValidator( new ValueComparator( areas[0], same ? OP_GREATER_EQUAL : OP_GREATER ) );

        return areas;
    }

    /**
     * Validator that ensures the correct ordering of the values of two fields.
     */
    private static class ValueComparator implements ComponentFactory {

        /**
         * Partner field whose current value the invoking field is compared against.
         */
        private ValidatedTextPane other;

        /**
         * One of the OP_ codes; it decides which comparison must hold and which message key is
         * used.
         */
        private int mode;

        public ValueComparator( ValidatedTextPane other, int mode ) {
            this.other = other;
            this.mode = mode;
        }

        private double valueOf( ValidatedTextPane jtc ) {
            // Handles only LongRangeField and RangeField; any other ValidatedTextPane fails the
            // cast. Long values are widened to double.
            if( jtc instanceof LongRangeField ) {
                return ( (LongRangeField)jtc ).getValue( );
            }
            return ( (RangeField)jtc ).getValue( );
        }

        @Override
        public ValidationError createComponent( ValidatedTextPane invoker ) {
            String errKey = null;
            double value = valueOf( invoker );
            double otherValue = valueOf( other );
            // NaN on either side is reported as a format error before any comparison, because
            // every ordered comparison with NaN is false.
            if( Double.isNaN( value ) || Double.isNaN( otherValue ) ) {
                errKey = "inet.lib.invalidformat";
            }
            else {
                switch( mode ) {
                case OP_LESS:
                    // Returning null means the value passes; each failed comparison picks its own
                    // message key.
                    if( value < otherValue ) {
                        return null;
                    }
                    errKey = "inet.lib.notlower";
                    break;
                case OP_LESS_EQUAL:
                    if( value <= otherValue ) {
                        return null;
                    }
                    errKey = "inet.lib.notlowerequal";
                    break;
                case OP_EQUAL:
                    if( value == otherValue ) {
                        return null;
                    }
                    errKey = "inet.lib.notequal";
                    break;
                case OP_GREATER:
                    if( value > otherValue ) {
                        return null;
                    }
                    errKey = "inet.lib.notgreater";
                    break;
                case OP_GREATER_EQUAL:
                    if( value >= otherValue ) {
                        return null;
                    }
                    errKey = "inet.lib.notgreaterequal";
                    break;
                }
            }
            // The resource message gets the invoker's value first and the partner's value second
            // as format arguments.
            return new ValidationError( 2, ResourceManager.getInstance( ).getMessage( errKey, new Double( value ), new Double( otherValue ) ) );
        }

    }

    // ###############################################################
    //
    // Layout Methods
    //
    // ###############################################################

    /**
     * Align the passed items into a grid with left / right aligned columns.
     *
     * @param c
     *            The components to be aligned
     * @return The resulting component
     */
    public static final JComponent createAlignedPanel( JComponent[] c ) {
        return createAlignedPanel( c, null );
    }

    /**
     * Align the passed items into a grid.
     *
     * @param c
     *            The components to be aligned
     * @param columnAlignment
     *            The horizontal alignment (0 to 1) for each column.
     *            null == default (left / right)
     * @return The resulting component
     */
    public static final JComponent createAlignedPanel( JComponent[] c, float[] columnAlignment ) {
        if( columnAlignment == null ) {// left / right
            // The default gives two columns: the first left-aligned (0) and the second
            // right-aligned (1).
            columnAlignment = new float[]{ 0f, 1f };
        }
        // Rows are c.length / columns using integer division. Example: 6 components in 2 columns
        // give 3 rows. Each component's alignmentX comes from column i % columns, so component 3
        // lands in the second column and is right-aligned by default.
        JPanel panel = new JPanel( new FitGridLayout( c.length / columnAlignment.length, columnAlignment.length, 10, 10 ) );
        for( int i = 0; i < c.length; i++ ) {
            c[i].setAlignmentX( columnAlignment[i % columnAlignment.length] );
            panel.add( c[i] );
        }
        return panel;
    }

    // ############################################################
    //
    // Alignment methods.
    //
    // ############################################################

    public static final Point getOffsetWithin( Component component, Component container ) {
        // Starts from the component's location in its parent and adds each ancestor's location
        // until the next parent is the container or there is none. If the container is not an
        // ancestor, every ancestor up to the root is included.
        Point offset = new Point( component.getLocation( ) );
        Component current = component;
        while( current.getParent( ) != null && current.getParent( ) != container ) {
            current = current.getParent( );
            Point parentLoc = current.getLocation( );
            offset.x += parentLoc.x;
            offset.y += parentLoc.y;
        }
        return offset;
    }

    public static final Color xorColor( Color c1, Color c2 ) {
        // XORs red, green and blue channel by channel; alpha is dropped and the result is opaque.
        // Example: red values 255 and 15 give 240, and a color XORed with itself gives black.
        int r = c1.getRed( ) ^ c2.getRed( );
        int g = c1.getGreen( ) ^ c2.getGreen( );
        int b = c1.getBlue( ) ^ c2.getBlue( );
        return new Color( r, g, b );
    }

    public static final JComponent createRow( JComponent c1, JComponent c2 ) {
        // Fills the shared scratch array and delegates; the panel holds the components, so the
        // next call can refill the array.
        componentPair[0] = c1;
        componentPair[1] = c2;
        return createRow( componentPair );
    }

    public static final JComponent createRow( JComponent c1, JComponent c2, JComponent c3 ) {
        componentTriple[0] = c1;
        componentTriple[1] = c2;
        componentTriple[2] = c3;
        return createRow( componentTriple );
    }

    public static final JComponent createRow( JComponent[] c ) {
        // A one-row GridLayout with 10-pixel gaps gives every component a cell of the same size.
        JPanel row = new JPanel( createGridLayout( 1, c.length ) );
        for( int i = 0; i < c.length; i++ ) {
            row.add( c[i] );
        }
        return row;
    }

    public static final JComponent createColumn( JComponent c1, JComponent c2 ) {
        componentPair[0] = c1;
        componentPair[1] = c2;
        return createColumn( componentPair );
    }

    public static final JComponent createColumn( JComponent c1, JComponent c2, JComponent c3 ) {
        componentTriple[0] = c1;
        componentTriple[1] = c2;
        componentTriple[2] = c3;
        return createColumn( componentTriple );
    }

    public static final JComponent createColumn( JComponent[] c ) {
        // A one-column GridLayout stacks equal-height cells from top to bottom.
        JPanel column = new JPanel( createGridLayout( c.length, 1 ) );
        for( int i = 0; i < c.length; i++ ) {
            column.add( c[i] );
        }
        return column;
    }

    public static final JButton createIconButton( Icon icon, int xPadding, int yPadding ) {
        JButton b = new JButton( icon );
        // Minimum and preferred size are the icon size plus padding on both sides. Example: a
        // 16-pixel-wide icon with xPadding 4 gives a width of 24. The maximum size is left
        // unchanged.
        setMinPreferredSize( b, icon.getIconWidth( ) + xPadding * 2, icon.getIconHeight( ) + yPadding * 2 );
        return b;
    }

}
