/*
 * Sets up the application-wide Swing look and feel and holds a few shared UI helpers. initUI is
 * the entry point: it switches to the cross-platform look and feel and adds macOS text shortcuts.
 * It then registers the PDFC component UI classes, colours, borders and icons in UIManager, and
 * finally replaces the LaF factories for buttons, dialogs, file choosers and component wrapping.
 * Icons come through getUIIcon, which keeps a static path-keyed map that the icon fields already
 * use during class initialisation. Window translucency support is probed once when the class loads
 * and is only read afterwards.
 */
package com.inet.pdfc.ui;

import com.inet.annotations.InternalApi;
import com.inet.lib.core.OS;
import com.inet.lib.ico.WindowIcon;
import com.inet.pdfc.Startup;
import com.inet.pdfc.gui.GUIUtils;
import com.inet.pdfc.gui.IconCache;
import com.inet.pdfc.gui.Palette;
import com.inet.swing.LaF;
import com.inet.swing.factory.DefaultButtonFactory;
import com.inet.swing.image.RetinaImageIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.IconUIResource;

/**
 * Static methods for the components in this package.
 *
 */
@InternalApi
public class UIUtils {

    /**
     * Both flags are computed once in the static block from the default screen device and are
     * never changed afterwards.
     */
    private static final boolean shapedWindowSupported;
    private static final boolean perPixelTranslucencySupported;

    /**
     * Must stay above the icon fields: static initialisers run in textual order, and those fields
     * call getUIIcon, which reads this map. Moving it below them gives a NullPointerException at
     * class load.
     */
    private static Map<String, RetinaImageIcon> iconCache = new HashMap<>();

    /** check icon drawn for check box menu items */
    private static final RetinaImageIcon checkedIcon = getUIIcon( "checkbox/checked_16.png" );

    /** uncheck icon drawn for check box menu items */
    private static final RetinaImageIcon uncheckedIcon = getUIIcon( "checkbox/unchecked_16.png" );

    /** icon for closed tree node */
    private static final RetinaImageIcon arrowRightIcon = getUIIcon( "tree/Arrow_Right.png" );

    /** icon for open tree node */
    private static final RetinaImageIcon arrowDownIcon = getUIIcon( "tree/Arrow_Down.png" );

    /** transparent icon for tree leaf node */
    private static final RetinaImageIcon transparentIcon = getUIIcon( "tree/transparent.png" );

    static {
        // getDefaultScreenDevice throws HeadlessException in a headless environment, so class
        // initialisation, and with it any use of UIUtils, fails there.
        GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        shapedWindowSupported = device.isWindowTranslucencySupported( GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSPARENT );
        perPixelTranslucencySupported =
            device.isWindowTranslucencySupported( GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT );
    }

    /**
     * Initialise the PDFC L&F
     */
    public static void initUI() {
        // Values put with UIManager.put go into the developer defaults, which take precedence over
        // the look and feel defaults and survive the switch below.
        UIManager.put( "CheckBox.disabledText", GUIUtils.DISABLE );
        UIManager.put( "Label.disabledForeground", GUIUtils.DISABLE );
        try {
            UIManager.setLookAndFeel( UIManager.getCrossPlatformLookAndFeelClassName() );
        } catch( ClassNotFoundException | UnsupportedLookAndFeelException | IllegalAccessException
                | InstantiationException e ) {
            // A failed switch is only logged, and all remaining settings are still applied to
            // whichever look and feel is active.
            Startup.LOGGER_GUI.error( e );
        }

        // This runs after setLookAndFeel so that the maps edited are those of the new look and
        // feel. They are changed in place, and a missing map makes configureTextKeyBindings throw
        // a NullPointerException.
        if( OS.isMac() ) {
            configureTextKeyBindings( (InputMap)UIManager.get( "TextField.focusInputMap" ) );
            configureTextKeyBindings( (InputMap)UIManager.get( "TextArea.focusInputMap" ) );
            configureTextKeyBindings( (InputMap)UIManager.get( "FormattedTextField.focusInputMap" ) );
        }

        // Actual dock icon for OSX
        List<Image> logo_img = IconCache.loadIcons( "logo" );
        // The dock icon is set only on macOS, and only when at least one logo image was loaded.
        if( logo_img != null && !logo_img.isEmpty() && OS.isMac() ) {
            WindowIcon.setDockIconImage( logo_img );
        }

        // UIDefaults.getUI loads registered UI class names through this ClassLoader entry when it
        // is present, so the PDFC UI classes below resolve with this package's loader rather than
        // the component's.
        UIManager.getLookAndFeelDefaults().put( "ClassLoader", PDFCSliderUI.class.getClassLoader() );
        UIManager.put( "swing.boldMetal", Boolean.FALSE );
        UIManager.put( "SliderUI", PDFCSliderUI.class.getName() );
        UIManager.put( "CheckBoxUI", PDFCCheckBoxUI.class.getName() );
        UIManager.put( "RadioButtonUI", PDFCRadioButtonUI.class.getName() );
        UIManager.put( "ToggleButtonUI", PDFCToggleButtonUI.class.getName() );
        UIManager.put( "ScrollBarUI", PDFCNoShadowScrollbarUI.class.getName() );
        UIManager.put( "TextFieldUI", PDFCTextFieldUI.class.getName() );
        UIManager.put( "ComboBoxUI", PDFCComboBoxUI.class.getName() );
        UIManager.put( "PopupMenuUI", PDFCPopupMenuUI.class.getName() );
        UIManager.put( "MenuItemUI", PDFCMenuItemUI.class.getName() );
        UIManager.put( "MenuItem.disabledForeground", Color.LIGHT_GRAY );
        UIManager.put( "FileChooserUI", PDFCFileChooserUI.class.getName() );
        UIManager.put( "MenuUI", PDFCMenuUI.class.getName() );
        UIManager.put( "CheckBoxMenuItemUI", PDFCCheckBoxMenuItemUI.class.getName() );
        UIManager.put( "CheckBoxMenuItem.checkIcon", new Icon() {

            @Override
            public void paintIcon( Component c, Graphics g, int x, int y ) {
                // c must be an AbstractButton, and its model picks the checked or unchecked image.
                // The callback receives an image and a scale factor, and both the position and the
                // 10 by 10 size are multiplied by that factor. With scale 2, an icon at (4, 3) is
                // drawn as 20 by 20 at (8, 6).
                final boolean menuItemSelected = ( (AbstractButton)c ).getModel().isSelected();
                ( menuItemSelected ? checkedIcon : uncheckedIcon )
                    .paintIcon( g, ( image, scale ) -> g.drawImage( image, x * scale, y * scale, 10 * scale, 10 * scale, null ) );
            }

            @Override
            public int getIconWidth() {
                // The reported size matches the unscaled 10 by 10 drawn in paintIcon.
                return 10;
            }

            @Override
            public int getIconHeight() {
                return 10;
            }
        } );

        UIManager.put( "ComboBox.background", Color.WHITE );
        UIManager.put( "ScrollPane.border", new LineBorder( Palette.deepGrey ) );
        UIManager.put( "ScrollBar.background", Color.WHITE );
        UIManager.put( "ScrollPane.background", Color.WHITE );
        UIManager.put( "Viewport.background", Color.WHITE );
        UIManager.put( "ComboBox.padding", new Insets( 2, 2, 2, 2 ) );
        // One selection colour is shared by combo boxes, text fields, text areas, lists and
        // tables, and through List.selectionBackground also by trees.
        Color selectionColor = new Color( 52, 127, 251 );
        UIManager.put( "ComboBox.selectionBackground", selectionColor );
        UIManager.put( "ComboBox.selectionForeground", Color.WHITE );
        UIManager.put( "FormattedTextField.selectionBackground", selectionColor );
        UIManager.put( "FormattedTextField.selectionForeground", Color.WHITE );
        UIManager.put( "TextField.selectionBackground", selectionColor );
        UIManager.put( "TextField.selectionForeground", Color.WHITE );
        UIManager.put( "TextField.Foreground", Color.BLACK );
        UIManager.put( "TextArea.selectionBackground", selectionColor );
        UIManager.put( "TextArea.selectionForeground", Color.WHITE );
        UIManager.put( "List.selectionBackground", selectionColor );
        UIManager.put( "List.focusCellHighlightBorder", Color.WHITE );
        UIManager.put( "Table.selectionBackground", selectionColor );
        UIManager.put( "Table.focusSelectedCellHighlightBorder", new LineBorder( Color.WHITE ) );
        UIManager.put( "Table.focusCellHighlightBorder", new LineBorder( Color.WHITE ) );
        UIManager.put( "TableHeader.background", Palette.steelGrey );
        UIManager.put( "TableHeader.foreground", Color.WHITE );
        // createOutlineBorder shows only the right and bottom edge of each header cell.
        UIManager.put( "TableHeader.cellBorder", createOutlineBorder( Color.WHITE ) );
        UIManager.put( "ToolTip.foreground", Color.WHITE );
        UIManager.put( "ToolTip.background", Palette.deepGrey );
        UIManager.put( "ToolTipUI", PDFCTooltipUI.class.getName() );
        UIManager.put( "Tree.paintLines", Boolean.FALSE );
        UIManager.put( "Tree.changeSelectionWithFocus", Boolean.TRUE );
        UIManager.put( "Tree.closedIcon", new IconUIResource( arrowRightIcon ) );
        UIManager.put( "Tree.collapsedIcon", new IconUIResource( transparentIcon ) );
        UIManager.put( "Tree.expandedIcon", new IconUIResource( transparentIcon ) );
        UIManager.put( "Tree.leafIcon", new IconUIResource( transparentIcon ) );
        UIManager.put( "Tree.openIcon", new IconUIResource( arrowDownIcon ) );
        // These lines copy the value put for List.selectionBackground above, so they must stay
        // after that put.
        UIManager.put( "Tree.selectionBackground", UIManager.get( "List.selectionBackground" ) );
        UIManager.put( "Tree.selectionBorderColor", UIManager.get( "List.selectionBackground" ) );
        UIManager.put( "Tree.selectionForeground", Color.WHITE );
        UIManager.put( "SplitPane.background", Palette.deepGrey );
        UIManager.put( "SplitPane.border", new RoundedBorder( 3, 3, Color.WHITE ) );
        UIManager.put( "SplitPaneDivider.background", Color.WHITE );
        UIManager.put( "SplitPaneDivider.draggingColor", Palette.azureBlue );
        UIManager.put( "SplitPaneDivider.border", BorderFactory.createCompoundBorder( new LineBorder( Color.WHITE, 2 ),
                                                                                      new LineBorder( Palette.deepGrey,
                                                                                                      2 ) ) );
        UIManager.put( "SplitPane.dividerSize", 6 );
        UIManager.put( "ToolBar.background", Palette.deepGrey );
        UIManager.put( "ToolBar.border", new EmptyBorder( 5, 3, 1, 3 ) );
        UIManager.put( "ToolBar.foreground", Color.WHITE );
        // This is the second put for this key: the empty border replaces the LineBorder put
        // earlier, because the last put wins.
        UIManager.put( "ScrollPane.border", BorderFactory.createEmptyBorder() );
        UIManager.put( "Button.disabledText", Color.LIGHT_GRAY );
        UIManager.put( "Button.highlight", Color.LIGHT_GRAY );
        UIManager.put( "Button.gradient", null );
        UIManager.put( "Button.rollover", Boolean.FALSE );
        UIManager.put( "Button.rolloverIconType", null );
        UIManager.put( "Button.background", Palette.deepGrey );
        UIManager.put( "Button.focus", Palette.steelGrey );
        UIManager.put( "Button.select", Palette.steelGrey );

        UIManager.put( "textInactiveText", Color.LIGHT_GRAY );

        // Titled borders get a one pixel filled outline with rounded corners from RoundedBorder2.
        UIManager.put( "TitledBorder.border", new RoundedBorder2( Palette.dimGrey, 1, true ) );

        GUIUtils.preInit();

        // The LaF factory fields are global. From here on each getUI call returns a new
        // PDFCButtonUI, and dialogs use a coal grey background with a white foreground.
        LaF.BUTTONFACTORY = new DefaultButtonFactory() {

            @Override
            public ButtonUI getUI() {
                return new PDFCButtonUI();
            }
        };
        LaF.DIALOGFACTORY = new PDFCDialogFactory( Palette.coalGrey, Color.WHITE );
        LaF.FILECHOOSERFACTORY = new PDFCFileChooserFactory();
        LaF.COMPONENTWRAPPER = new PDFCComponentWrapper();

    }

    /**
     * The rectangle starts at (-1, -1) with the full width and height, and x and y are ignored, so
     * its top and left lines fall outside the component. For a 100 by 20 cell, the right line is
     * drawn at x 99 and the bottom line at y 19.
     */
    private static Border createOutlineBorder( Color col ) {
        return new LineBorder( col ) {

            @Override
            public void paintBorder( Component c, Graphics g, int x, int y, int width, int height ) {
                g.setColor( lineColor );
                g.drawRect( -1, -1, width, height );
            }
        };
    }

    /**
     * Binds macOS key strokes to standard DefaultEditorKit action names, with Command as
     * META_DOWN_MASK and Option as ALT_DOWN_MASK. Adding Shift turns each caret move into the
     * matching selection move, and existing entries for the same strokes are replaced.
     */
    private static void configureTextKeyBindings( InputMap inputMap ) {

        // command-C, -X, -V to handle copy and paste in text widgets
        // on macOs
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_C, InputEvent.META_DOWN_MASK ), "copy-to-clipboard" );
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_V, InputEvent.META_DOWN_MASK ),
                      "paste-from-clipboard" );
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_X, InputEvent.META_DOWN_MASK ), "cut-to-clipboard" );
        // option + arrow keys move by word
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_LEFT, InputEvent.ALT_DOWN_MASK ), "caret-previous-word" );
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_RIGHT, InputEvent.ALT_DOWN_MASK ), "caret-next-word" );
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK ),
                      "selection-previous-word" );
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK ),
                      "selection-next-word" );

        // command + arrow keys move to line and text bounds
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_LEFT, InputEvent.META_DOWN_MASK ), "caret-begin-line" );
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_RIGHT, InputEvent.META_DOWN_MASK ), "caret-end-line" );
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK | InputEvent.META_DOWN_MASK ),
                      "selection-begin-line" );
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK | InputEvent.META_DOWN_MASK ),
                      "selection-end-line" );

        // Command with up or down jumps to the start or end of the whole text rather than of the
        // line.
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_UP, InputEvent.META_DOWN_MASK ), "caret-begin" );
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, InputEvent.META_DOWN_MASK ), "caret-end" );
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_UP, InputEvent.SHIFT_DOWN_MASK | InputEvent.META_DOWN_MASK ),
                      "selection-begin" );
        inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, InputEvent.SHIFT_DOWN_MASK | InputEvent.META_DOWN_MASK ),
                      "selection-end" );

    }

    /**
     * Return true if per pixel windows translucency is supported by the local {@link GraphicsEnvironment}
     *
     * @return true, if per pixel window translucency is supported
     */
    public static boolean isPerPixelWindowTranslucencySupported() {
        return perPixelTranslucencySupported;
    }

    /**
     * Return true if shaped windows is supported by the local {@link GraphicsEnvironment}
     *
     * @return true, if shaped windows is supported
     */
    public static boolean isShapedWindowSupported() {
        return shapedWindowSupported;
    }

    /**
     * getUIIcon returns the RetinaImageIcon which is present under the path and stores said icon in a
     * cache
     *
     * @param iconPath
     *            the path of the icon
     * @return returns the RetinaImageIcon at the given path
     */
    public static RetinaImageIcon getUIIcon( String iconPath ) {
        // The contains test already covers paths that start with images/, so only paths without
        // images/ anywhere get the prefix. For example, checkbox/checked_16.png becomes
        // images/checkbox/checked_16.png.
        if( !iconPath.startsWith( "images/" ) && !iconPath.contains( "images/" ) ) {
            iconPath = "images/" + iconPath;
        }
        // The lookup uses the prefixed path, so calls with and without the images/ prefix share
        // one entry.
        if( iconCache.containsKey( iconPath ) ) {
            return iconCache.get( iconPath );
        }

        // Whatever GUIUtils.getImageIcon returns is stored, and later calls with this path return
        // the stored value without loading it again.
        RetinaImageIcon icon = GUIUtils.getImageIcon( iconPath, UIUtils.class );
        iconCache.put( iconPath, icon );
        return icon;
    }

}
