package com.inet.swing.configuration.util;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigurationManager;
import com.inet.logging.Logger;
import com.inet.logging.StaticLogger;
import com.inet.shared.utils.Version;
import com.inet.swing.configuration.view.CategoryViewImpl;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.annotation.Nullable;
import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * A collection of factories and utility functions
 *
 */
public class GUIUtils {

    /**
     * the messages
     */
    public static I18nMessages MSG = new I18nMessages(
            "com.inet.swing.configuration.i18n.ConfigMessages", CategoryViewImpl.class);

    /**
     * Cache of loaded icons keyed by file name; Hashtable synchronizes each get and put. Names
     * that resolve to nothing are never stored, so they are looked up again on every call.
     */
    private static final Hashtable<String, Icon> ICONS = new Hashtable<String, Icon>();

    /**
     * The logger
     */
    public static Logger logger = new StaticLogger("Reporting");

    /**
     * Defines the scale factors of the additional resolutions of the multiresolution-images, relative to the original image.
     */
    public static final double[] SIZE = {0.75, 1.25, 1.5, 1.75};

    /**
     * Default icon for the edit button in the plugin table
     */
    public static final String TABLE_CELL_EDIT = "edit.png";
    /**
     * Default icon for the delete button in the plugin table
     */
    public static final String TABLE_CELL_DELETE = "trash_16.png";
    /**
     * Default icon for the test button in the plugin table
     */
    public static final String TABLE_CELL_OK = "ok_16.png";
    /**
     * Default icon for the test button in the plugin table
     */
    public static final String TABLE_CELL_NOTOK = "notok_16.png";

    /**
     * Get the icon for the "icon" property.
     *
     * @param name name of the icon.
     * @return the icon, an empty icon if the icon can't be found, or null if the name is empty
     */
    public static Icon getIcon(String name) {
        // An empty name returns null rather than an empty icon; a null name throws here.
        if (name.isEmpty()) {
            return null;
        }
        Icon icon = ICONS.get(name);
        if (icon == null) {
            // The path is resolved relative to this class's package, so names refer to files in
            // its images subfolder.
            URL location = GUIUtils.class.getResource("images/" + name);
            // The multi-resolution icon is preferred. It is null when the URL is missing or
            // building it fails, and then the plain ImageIcon below is the fallback.
            icon = createMultiResolutionImage(location);
            if (icon == null) {
                icon = location != null ? new ImageIcon(location) : null;
                if (icon == null) {
                    // A fresh, uncached empty icon, so an unknown non-empty name never yields
                    // null.
                    return new ImageIcon();
                }
            }
            // Only icons that were actually resolved reach the cache.
            ICONS.put(name, icon);
        }
        return icon;
    }

    /**
     * Get a two column layout with a horizontal gap of 10 a vertical gap of 10.<br>
     * The first column has a weight of 0.33 and the second column a weight of 1
     *
     * @return the two column layout
     */
    public static LayoutManager getDefaultTwoColumnLayout() {
        // In TableLayout, 0.33 is a fraction of the width and -1 (FILL) takes the rest. The single
        // row is -2 (PREFERRED); callers add more rows with insertRow.
        TableLayout tl = new TableLayout(new double[][] {{0.33, -1}, {-2}});
        tl.setHGap(10);
        tl.setVGap(10);
        return tl;
    }

    /**
     * Get a single column layout with a horizontal gap of 10.<br>
     * The column has a weight of 1
     *
     * @return the single column layout
     */
    public static LayoutManager getDefaultSingleColumnLayout() {
        // One FILL column and one PREFERRED row; callers insert further rows.
        TableLayout tl = new TableLayout(new double[][] {{-1}, {-2}});
        tl.setHGap(10);
        tl.setVGap(0);
        return tl;
    }

    /**
     * Get a single column layout with a horizontal gap of 10.<br>
     * The column has a weight of 1
     *
     * @return the single column layout
     */
    public static LayoutManager getInlineRendererLayout() {
        // The row is FILL, not PREFERRED, so the renderer stretches to the available height.
        TableLayout tl = new TableLayout(new double[][] {{-1}, {-1}});
        tl.setHGap(10);
        tl.setVGap(0);
        return tl;
    }

    /**
     * Create a scrollpane for the component with modified increments
     *
     * @param component the component to add to the scrollpane
     * @return the scrollpane
     */
    public static JScrollPane createScollPanel(JComponent component) {
        JScrollPane scrollProperties = new JScrollPane(component);
        // Both borders are removed so the scroll pane adds no frame around the content.
        scrollProperties.setBorder(null);
        scrollProperties.setViewportBorder(null);
        // Arrow and wheel steps move 10 pixels, page steps 100, in both directions.
        scrollProperties.getVerticalScrollBar().setUnitIncrement(10);
        scrollProperties.getHorizontalScrollBar().setUnitIncrement(10);
        scrollProperties.getVerticalScrollBar().setBlockIncrement(100);
        scrollProperties.getHorizontalScrollBar().setBlockIncrement(100);
        return scrollProperties;
    }

    /**
     * Format the labels so that all have the same with
     *
     * @param lblComponents a list of the labels to format
     */
    public static void formatLabels(ArrayList<JLabel> lblComponents) {
        // The first pass finds the widest preferred width; the second gives every label that width
        // with its own height. For example, widths 40, 75 and 60 all become 75, and right
        // alignment makes the texts end in the same column.
        int width = 0;
        for (JLabel label : lblComponents) {
            width = Math.max(width, label.getPreferredSize().width);
        }
        for (JLabel label : lblComponents) {
            label.setPreferredSize(new Dimension(width, label.getPreferredSize().height));
            label.setHorizontalAlignment(SwingConstants.RIGHT);
        }
    }

    /**
     * Apply the baseline of the component to the label (works only for components with baseline like inputfields or labels not for checkboxes)
     *
     * @param label at least one label
     * @param cmp the component which has a baseline
     */
    public static void applyBaseLine(JLabel label, Component cmp) {
        // getBaseline returns -1 when there is no baseline; in that case the label is left
        // unchanged.
        int lblBaseLine = label.getBaseline(label.getPreferredSize().width, label.getPreferredSize().height);
        if (lblBaseLine >= 0) {
            int baseLine = cmp.getBaseline(cmp.getPreferredSize().width, cmp.getPreferredSize().height);
            // When the component has no baseline, for example a check box, the baseline of a text
            // field is used as a typical input row.
            if (baseLine == -1) {
                JTextField tf = new JTextField("testString");
                baseLine = tf.getBaseline(tf.getPreferredSize().width, tf.getPreferredSize().height);
            }
            // The top inset moves the label down until both baselines line up. For example, a
            // label baseline of 12 and a field baseline of 16 give a 4 pixel top inset.
            label.setBorder(new EmptyBorder(baseLine - lblBaseLine, 0, 0, 0));
            // TOP alignment keeps the text at the inset; centering would undo the offset.
            label.setVerticalAlignment(SwingConstants.TOP);
        }
    }

    /**
     * change the background color to get alternate colors for rows.<br>
     * if no background color is set it will change from white background to gray and from gray to white
     *
     *
     * @param value row index
     * @param bgColor the background color
     * @return the alternate background color for the specified row
     */
    public static Color getBackgroundColor(int value, Color bgColor) {

        // Only the HSB brightness changes; hue and saturation stay. Backgrounds brighter than 0.9
        // are darkened and all others lightened, by 0.05 for even rows and 0.1 for odd rows. White
        // (1.0) gives 0.95 and 0.9, so brightness always stays within 0 to 1. A negative odd index
        // gives -1 here and also takes the odd branch.
        float hsbvals[] = new float[3];
        Color.RGBtoHSB(bgColor.getRed(), bgColor.getGreen(), bgColor.getBlue(), hsbvals);
        float brightness = hsbvals[2];
        if (value % 2 == 0) {
            if (brightness > 0.9f) {
                brightness -= 0.05f;
            } else {
                brightness += 0.05f;
            }
        } else {
            if (brightness > 0.9f) {
                brightness -= 0.1f;
            } else {
                brightness += 0.1f;
            }
        }
        hsbvals[2] = brightness;
        return new Color(Color.HSBtoRGB(hsbvals[0], hsbvals[1], hsbvals[2]));
    }

    /**
     * Calculate a contrast color by a reference color from differnt colorspace (RGB -> HSV) and change the brightness
     *
     * @param diff the conversion difference 0 to 1 (1 = difference is maximal 0 = no difference)
     * @param bgColor the background color
     * @return a contrast color
     */
    public static Color getContrastColor(float diff, Color bgColor) {
        // Without a foreground color, the direction of the change depends on diff alone.
        return getContrastColor(diff, bgColor, null);
    }

    /**
     * Calculate a contrast color by the background color from differnt colorspace (RGB -> HSV) and change the brightness
     *
     * @param diff the conversion difference 0 to 1 (1 = difference is maximal 0 = no difference)
     * @param bgColor the background color
     * @param fgColor the foreground color
     * @return a contrast color from the background color and foreground color
     */
    public static Color getContrastColor(float diff, Color bgColor, @Nullable Color fgColor) {
        float hsbvals[] = new float[3];
        Color.RGBtoHSB(bgColor.getRed(), bgColor.getGreen(), bgColor.getBlue(), hsbvals);
        float brightness = hsbvals[2];
        // Without a foreground color, backgrounds darker than diff are lightened and the rest
        // darkened. With diff 0.3, brightness 0.2 becomes 0.5 and brightness 0.8 also becomes 0.5.
        // With a foreground color, brightness moves toward the foreground's brightness.
        if (fgColor == null) {
            if (brightness < diff) {
                brightness += diff;
            } else {
                brightness -= diff;
            }
        } else {
            float hsbvalsFG[] = new float[3];
            Color.RGBtoHSB(fgColor.getRed(), fgColor.getGreen(), fgColor.getBlue(), hsbvalsFG);
            if (brightness < hsbvalsFG[2]) {
                brightness += diff;
            } else {
                brightness -= diff;
            }
        }
        hsbvals[2] = brightness;
        return new Color(Color.HSBtoRGB(hsbvals[0], hsbvals[1], hsbvals[2]));
    }


    /**
     * Convert the scope id to a display string
     * 
     * @param scope the scope
     * @param systemUsername the current system user name in case of scope user
     * @return the scope string
     */
    public static String scopeToString(int scope, String systemUsername) {
        // Scope ids 1, 2 and 4 get localized labels; every other id goes to
        // ConfigurationManager.getScopeName. The user name is appended only for scope 2 and only
        // when it is not null.
        switch (scope) {
            case 1 :
                return MSG.getMsg("scopeSystem");
            case 2 :
                return MSG.getMsg("scopeUser") + (systemUsername == null ? "" : " (" + systemUsername + ")");
            case 4 :
                return MSG.getMsg("scopeTemp");
        }
        return ConfigurationManager.getScopeName(scope);
    }

    /**
     * Copy the attributes from a original label to another one
     * 
     * @param defaultLabel the label source of the attributes
     * @param target the label traget fot the attrubutes
     */
    public static void copyLabelAttributes(JLabel defaultLabel, JLabel target) {
        // Only border, colors, opacity and font are copied; the target keeps its own text, icon
        // and alignment.
        target.setBorder(defaultLabel.getBorder());
        target.setForeground(defaultLabel.getForeground());
        target.setBackground(defaultLabel.getBackground());
        target.setOpaque(defaultLabel.isOpaque());
        target.setFont(defaultLabel.getFont());
    }

    /**
     * Get the icon with given url
     * 
     * @param iconUrl the url of the icon
     * @return the icon for the given url or an empty icon if the url is null
     */
    public static ImageIcon getIconForUrl(URL iconUrl) {
        if (iconUrl != null) {
            return new ImageIcon(iconUrl);
        } else {
            // A new ARGB image is fully transparent, so the fallback is an invisible 32x32
            // placeholder.
            BufferedImage bi = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
            return new ImageIcon(bi.getScaledInstance(32, 32, BufferedImage.TYPE_INT_ARGB));
        }
    }

    /**
     * Creates ImageIcon with a multi resolution image containing the original image and scaled copies for the factors in SIZE.
     *
     *
     * @param location the url of the source image
     * @return the newly created multiresolution image icon, or null if the location is null or the image can't be created
     *
     */
    public static ImageIcon createMultiResolutionImage(URL location) {
        try {
            if (location == null) {
                return null;
            }
            // ImageIO.read returns null when no reader handles the data; getWidth below then
            // throws, and the catch returns null.
            BufferedImage originalImage = ImageIO.read(location);
            ArrayList<Image> images = new ArrayList<Image>();
            images.add(originalImage);
            // One extra image is made per SIZE factor, rounded up, with the original kept first as
            // the base image. A 16x16 source yields 12, 20, 24 and 28 pixel variants.
            for (double factor : SIZE) {
                BufferedImage scaleImage = new BufferedImage((int)Math.ceil(originalImage.getWidth() * factor),
                        (int)Math.ceil(originalImage.getHeight() * factor), BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2d = scaleImage.createGraphics();
                g2d.addRenderingHints(new RenderingHints(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY));
                g2d.drawImage(originalImage, 0, 0, (int)Math.ceil(originalImage.getWidth() * factor),
                        (int)Math.ceil(originalImage.getHeight() * factor), null);
                g2d.dispose();
                images.add(scaleImage);
            }
            Image[] imagesar = new Image[images.size()];
            for (int i = 0; i < images.size(); i++) {
                imagesar[i] = images.get(i);
            }
            // The class is loaded by name so this class still loads on Java 8. There forName
            // throws, the method returns null, and getIcon falls back to a plain ImageIcon.
            Class<?> multi = Class.forName("java.awt.image.BaseMultiResolutionImage"); // compatibility with java 8 and 9
            Constructor<?> constructor = multi.getConstructor(Image[].class);
            Image multiImage = (Image)constructor.newInstance(new Object[] {imagesar});
            return new ImageIcon(multiImage);
        } catch (Exception e) {
            // only log the exception when we are running on an java >= java 9.
            if (Version.getJavaVersion().getMajor() >= 9) {
                // On Java 8 the missing class is expected, so only Java 9 and later log the
                // failure.
                logger.error(e);
            }
            return null;
        }
    }

    /**
     * Wrap the component with a panel with a default border of 5,10,10,10 and no background color
     * 
     * @param component the component to wrap
     * @return the new wrapper panel
     */
    public static JPanel createWrapper(JComponent component) {
        // The default insets are top 5, left 10, bottom 10, right 10.
        return createWrapper(component, 5, 10, 10, 10);
    }

    /**
     * Wrap the component with a panel with a border of top,left,bottom,right and no background color
     * 
     * @param component the component to wrap
     * @param margin the insets
     * @return the new wrapper panel
     */
    public static JPanel createWrapper(JComponent component, int margin) {
        return createWrapper(component, margin, margin, margin, margin);
    }

    /**
     * Wrap the component with a panel with a border of top,left,bottom,right and no background color
     * 
     * @param component the component to wrap
     * @param top the top inset
     * @param left the left inset
     * @param bottom the bottom inset
     * @param right the right inset
     * @return the new wrapper panel
     */
    public static JPanel createWrapper(JComponent component, int top, int left, int bottom, int right) {
        JPanel panel = new JPanel(new BorderLayout());
        // Not opaque, so the parent's background shows through the insets.
        panel.setOpaque(false);
        panel.setBorder(BorderFactory.createEmptyBorder(top, left, bottom, right));
        panel.add(component, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Calculate the color between two colors with a given value of the distance value (0 to 1 : 0 the same as the start color and 1 the same
     * as the end color)
     *
     * @param startColor the start color
     * @param endColor the end color
     * @param valuedif the distance between the two colors 0 to 1
     * @return the color between the two colors relative to the distance
     */
    public static Color calcColorDiff(Color startColor, Color endColor, float valuedif) {
        Color color = null;
        int red = 0;
        int blue = 0;
        int green = 0;
        // Each channel is interpolated linearly and truncated toward zero: red from 0 to 255 at
        // 0.5 gives 127. Values outside 0 to 1 extrapolate, and the clamp keeps each channel
        // within 0 to 255.
        red = startColor.getRed() + (int)((endColor.getRed() - startColor.getRed()) * valuedif);
        blue = startColor.getBlue() + (int)((endColor.getBlue() - startColor.getBlue()) * valuedif);
        green = startColor.getGreen() + (int)((endColor.getGreen() - startColor.getGreen()) * valuedif);
        color = new Color(Math.max(Math.min(red, 255), 0), Math.max(Math.min(green, 255), 0), Math.max(Math.min(blue, 255), 0));
        return color;
    }

}
