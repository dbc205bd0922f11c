/*
 * Sets up the application's Swing look: it selects Metal, registers this package's UI delegates,
 * and sets colors and borders in UIManager. It also exposes the screen's window translucency
 * support, which it checks once when the class loads. Finally, it keeps a lazy cache of icons
 * loaded from the images resources next to the class.
 */
package com.inet.pdfc.ui;

import com.inet.pdfc.gui.AnimatedFrame;
import com.inet.pdfc.gui.GuiConstants;
import com.inet.pdfc.gui.SpinnerIcons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

/**
 * Util class for general stuff, which cannot be placed somewhere else.
 */
public class UIUtils {

    /**
     * Both flags are read once in the static block, from the default screen device only.
     */
    private static final boolean shapedWindowSupported;
    private static final boolean perPixelTranslucencySupported;

    static {
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice gd = env.getDefaultScreenDevice();
        // Per-pixel transparency is the capability that Window.setShape needs. PDFCTooltipUI
        // checks this flag before shaping tooltip windows.
        shapedWindowSupported = gd.isWindowTranslucencySupported( GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSPARENT );
        perPixelTranslucencySupported = gd.isWindowTranslucencySupported( GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT );

        // The map field is declared further down without an initializer, so this assignment in the
        // static block is not overwritten.
        iconMap = new HashMap<String, ImageIcon>();

    }

    /**
     * Changes the LookAndFeel and some UIDefaults
     */
    public static void initUI() {
        // Uses the last frame of the "start" spinner sequence as the dock icon, provided any
        // frames exist.
        List<Image> icons = SpinnerIcons.getIcons( "start" );
        if( icons != null && !icons.isEmpty() ) {
            AnimatedFrame.setDockIconImage( icons.get( icons.size() - 1 ) );
        }

        // This property only takes effect if it is set before Swing loads its look and feel, so
        // initUI has to run before any component is created.
        System.setProperty( "swing.defaultlaf", "javax.swing.plaf.metal.MetalLookAndFeel" );
        // Turns off Metal's bold fonts for controls.
        UIManager.put( "swing.boldMetal", Boolean.FALSE );

        // UIManager maps each key to a class name, and Swing calls that class's static createUI
        // for every new component of that type.
        UIManager.put( "SliderUI", PDFCSliderUI.class.getName() );
        UIManager.put( "CheckBoxUI", PDFCCheckBoxUI.class.getName() );
        UIManager.put( "RadioButtonUI", PDFCRadioButtonUI.class.getName() );
        UIManager.put( "ToggleButtonUI", PDFCToggleButtonUI.class.getName() );
        UIManager.put( "ScrollBarUI", PDFCNoShadowScrollbarUI.class.getName() );
        UIManager.put( "FileChooserUI", PDFCFileChooserUI.class.getName() );
        UIManager.put( "TextFieldUI", PDFCTextFieldUI.class.getName() );
        UIManager.put( "ComboBoxUI", PDFCComboBoxUI.class.getName() );
        UIManager.put( "PopupMenuUI", PDFCPopupMenuUI.class.getName() );
        UIManager.put( "MenuItemUI", PDFCMenuItemUI.class.getName() );
        UIManager.put( "MenuItem.disabledForeground", Color.LIGHT_GRAY );

        UIManager.put( "ComboBox.background", Color.WHITE );
        UIManager.put( "ScrollPane.border", new LineBorder( GuiConstants.darkerGray ) );
        UIManager.put( "ComboBox.padding", new Insets( 2, 2, 2, 2 ) );
        // A single blue is shared as the selection color by combo boxes, text components, lists
        // and tables.
        Color lightBlue = new Color( 52, 127, 251 );
        UIManager.put( "ComboBox.selectionBackground", lightBlue );
        UIManager.put( "ComboBox.selectionForeground", Color.WHITE );

        UIManager.put( "FormattedTextField.selectionBackground", lightBlue );
        UIManager.put( "FormattedTextField.selectionForeground", Color.WHITE );
        UIManager.put( "TextField.selectionBackground", lightBlue );
        UIManager.put( "TextField.selectionForeground", Color.WHITE );
        UIManager.put( "TextArea.selectionBackground", lightBlue );
        UIManager.put( "TextArea.selectionForeground", Color.WHITE );

        UIManager.put( "List.selectionBackground", lightBlue );
        UIManager.put( "List.focusCellHighlightBorder", Color.WHITE );

        UIManager.put( "Table.selectionBackground", lightBlue );
        UIManager.put( "Table.focusSelectedCellHighlightBorder", new LineBorder( Color.WHITE ) );
        UIManager.put( "Table.focusCellHighlightBorder", new LineBorder( Color.WHITE ) );

        UIManager.put( "TableHeader.background", GuiConstants.gray117 );
        UIManager.put( "TableHeader.foreground", Color.WHITE );
        // Table headers get the custom border from createCellBorder, which draws only the right
        // and bottom lines.
        UIManager.put( "TableHeader.cellBorder", createCellBorder( Color.WHITE ) );

        UIManager.put( "ToolTip.foreground", Color.WHITE );
        UIManager.put( "ToolTip.background", GuiConstants.darkerGray );
        // Registers the tooltip delegate next to its colors. Its paint method fills with the popup
        // background color, not this background value.
        UIManager.put( "ToolTipUI", PDFCTooltipUI.class.getName() );

        UIManager.put( "Button.disabledText", Color.LIGHT_GRAY );
        UIManager.put( "textInactiveText", Color.LIGHT_GRAY );

        // Titled borders get a one-pixel rounded line in dim gray.
        UIManager.put( "TitledBorder.border", new RoundedLineBorder( GuiConstants.dimGray, 1, true ) );

    }

    /**
     * Will return whether or not per pixel translucent windows are supported
     * @return true if supported
     */
    public static boolean isPerPixelWindowTranslucencySupported() {
        return perPixelTranslucencySupported;
    }

    /**
     * Will return whether or not shaped windows are supported
     * @return true if supported
     */
    public static boolean isShapedWindowSupported() {
        return shapedWindowSupported;
    }

    private static Map<String, ImageIcon> iconMap;

    /**
     * Get a UI related image.
     * @param name the image name
     * @return the image or null, if the image with the given name does not exist
     */
    public static ImageIcon getUIIcon( String name ) {
        // A name whose resource was missing is cached as null, so get returns null and containsKey
        // returns true. That means the lookup is not repeated.
        ImageIcon icon = iconMap.get( name );
        if( !iconMap.containsKey( name ) ) {
            // The path is relative to this class's package, so it resolves to an images folder in
            // com/inet/pdfc/ui.
            URL imgURL = UIUtils.class.getResource( "images/" + name );
            if( imgURL != null ) {
                icon = new ImageIcon( imgURL );
            }
            // The result is stored even when it is null, which records that the icon is missing.
            iconMap.put( name, icon );
        }
        return icon;
    }

    private static Border createCellBorder( final Color headerCellBorder ) {
        return new LineBorder( headerCellBorder ) {

            @Override
            public void paintBorder( Component c, Graphics g, int x, int y, int width, int height ) {
                g.setColor( lineColor );
                // Starting at -1,-1, the rectangle spans -1 to width-1, so its top and left lines
                // fall outside the cell. Only the right and bottom lines are visible, which gives
                // neighboring header cells a single shared divider.
                g.drawRect( -1, -1, width, height );
            }
        };
    }

}
