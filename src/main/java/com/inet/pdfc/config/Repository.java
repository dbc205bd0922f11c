/*
 * Holds one static map from typed keys to the program's shared objects, filled once when the class
 * is first used. It stores the loaded or default comparison configuration, the GUI properties and
 * their files, the main Swing panels, checkboxes and sliders, and the controllers and handlers
 * that depend on them. Other code looks objects up through get with either a Class or a Key. Key
 * equality rests only on a string id, so a freshly built key finds an entry stored under an equal
 * one. initialize fills the map in dependency order and ends by binding the checkboxes and sliders
 * to the configuration. The store methods write the configuration and GUI properties back as XML
 * property files in the user's home directory.
 */
package com.inet.pdfc.config;

import com.inet.pdfc.gui.AnimatedFrame;
import com.inet.pdfc.gui.ComparePanel;
import com.inet.pdfc.gui.ComparisonView;
import com.inet.pdfc.gui.GuiConstants;
import com.inet.pdfc.gui.HeaderPanel;
import com.inet.pdfc.gui.ProgressSlidePanel;
import com.inet.pdfc.gui.ResultBanner;
import com.inet.pdfc.gui.ZoomListener;
import com.inet.pdfc.gui.textselection.search.TextSearchController;
import com.inet.pdfc.handler.ComparePanelController;
import com.inet.pdfc.handler.ControlsHandler;
import com.inet.pdfc.handler.WindowActionHandler;
import com.inet.pdfc.handler.WindowResizer;
import com.inet.pdfc.normalizers.NormalizerType;
import com.inet.pdfc.work.ComparisonController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.Map;
import java.util.Properties;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JSlider;

public class Repository implements GuiConstants {

    /**
     * Only this class touches the map and nothing removes entries; a put on an existing key
     * replaces the earlier object.
     */
    private static Map<Key<?>, Object> map = new HashMap<>();

    static {
        // Errors and runtime exceptions from initialize are printed and rethrown, so class
        // initialization fails and the class cannot be used afterwards instead of running with a
        // half-filled map.
        try {
            initialize();
        } catch (Error ex) {
            ex.printStackTrace();
            throw ex;
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    private static void initialize() {
        // configFileKey must be stored before any default configuration is created, because
        // createDefaultConfiguration saves through storeConfigurationToFile, which reads this file
        // back from the map.
        File configurationFile = getConfigFile();
        put(configFileKey, configurationFile);
        if (configurationFile.canRead()) {
            try {
                XMLConfiguration xml = new XMLConfiguration(configurationFile);
                put(Key.toKey(DefaultConfiguration.class), xml);
            } catch (InvalidPropertiesFormatException e) {
                // A malformed file is deleted, and createDefaultConfiguration then writes the
                // defaults to the same path; a missing or unreadable file also falls back to the
                // defaults.
                configurationFile.delete();
                put(Key.toKey(DefaultConfiguration.class), createDefaultConfiguration());
            }
        } else {
            put(Key.toKey(DefaultConfiguration.class), createDefaultConfiguration());
        }

        // getGuiConfigFile creates an empty XML properties file when none exists, so
        // loadGuiProperties normally has something to parse.
        File guiConfigurationFile = getGuiConfigFile();
        put(guiConfigFileKey, guiConfigurationFile);
        put(guiPropsKey, loadGuiProperties(guiConfigurationFile));

        put(Key.toKey(ProgressSlidePanel.class), new ProgressSlidePanel());
        // The same ComparePanel instance is registered under both its own class and ZoomListener,
        // so both lookups return one object.
        ComparePanel comparePanel = new ComparePanel();
        put(Key.toKey(ComparePanel.class), comparePanel);
        put(Key.toKey(ZoomListener.class), comparePanel);

        put(Key.toKey(HeaderPanel.class), new HeaderPanel());

        put(Key.toKey(TextSearchController.class), new TextSearchController());

        ComparisonView comparisonView = new ComparisonView();
        put(Key.toKey(ComparisonView.class), comparisonView);

        put(Key.toKey(ResultBanner.class), new ResultBanner());

        put(docListButtonKey, new JButton("All Documents"));
        put(docListKey, new JList<>(new DefaultListModel()));
        put(textDiffKey, new JCheckBox("Text differences", true));
        put(lineDiffKey, new JCheckBox("Line differences", false));
        put(imageDiffKey, new JCheckBox("Image differences", false));

        put(textSliderKey, new JSlider(0, 100, 10));
        put(lineSliderKey, new JSlider(0, 100, 10));
        put(imageSliderKey, new JSlider(0, 100, 10));

        // The next registrations depend on earlier entries: ComparisonController takes the
        // ComparePanelController just stored, and both window handlers take the AnimatedFrame, so
        // these lines must stay after the objects they fetch.
        put(Key.toKey(ComparePanelController.class), new ComparePanelController());

        put(workerKey, new ComparisonController(get(ComparePanelController.class)));

        put(Key.toKey(AnimatedFrame.class), new AnimatedFrame());

        put(Key.toKey(ControlsHandler.class), new ControlsHandler());
        put(Key.toKey(WindowActionHandler.class), new WindowActionHandler((AnimatedFrame)get(AnimatedFrame.class)));
        put(Key.toKey(WindowResizer.class), new WindowResizer((AnimatedFrame)get(AnimatedFrame.class)));

        // Binding comes last because the binders fetch the checkboxes, sliders and
        // DefaultConfiguration from the map.
        bindControls();
    }

    /**
     * Saves the defaults right away, so the next start finds a readable configuration file instead
     * of rebuilding them.
     */
    private static DefaultConfiguration createDefaultConfiguration() {
        // Default values
        DefaultConfiguration newConfiguration = new DefaultConfiguration();
        newConfiguration.putObject(PDFCProperty.CONTINUOUS_COMPARE.name(), Boolean.TRUE);
        ConfigModel.setActive(newConfiguration, PDFCProperty.NORMALIZERS, NormalizerType.NORMALIZER_MARGIN, false);
        newConfiguration.putObject(PDFCProperty.COMPARE_LINE_STYLES.name(), Boolean.TRUE);
        newConfiguration.putObject(PDFCProperty.COMPARE_TEXT_STYLES.name(), Boolean.TRUE);
        newConfiguration.putObject(PDFCProperty.USE_PIXEL_MEDIUM_VALUE.name(), Boolean.TRUE);
        newConfiguration.putObject(PDFCProperty.LOG_FILE, "log.txt");
        storeConfigurationToFile(newConfiguration);
        return newConfiguration;
    }

    /**
     * Always returns a Properties object: if the file cannot be opened or parsed, the error is
     * printed and whatever entries were read, possibly none, are returned.
     */
    private static Properties loadGuiProperties(File file) {
        Properties properties = new Properties();
        try (FileInputStream fin = new FileInputStream(file)) {
            try {
                properties.loadFromXML(fin);
            } catch (InvalidPropertiesFormatException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return properties;
    }

    private static File getConfigFile() {
        return new File(System.getProperty("user.home") + "/.pdfc");
    }

    /**
     * The new file holds an empty XML property list that loadGuiProperties can parse; write
     * failures are only printed and the File is returned anyway.
     */
    private static File getGuiConfigFile() {
        File file = new File(System.getProperty("user.home") + "/.pdfcgui");
        if (!file.exists()) {
            Properties properties = new Properties();
            try (FileOutputStream fout = new FileOutputStream(file)){
                try {
                    properties.storeToXML(fout, "");
                } finally {
                    fout.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * Properties.storeToXML accepts only String keys and values, so the entries are copied into a
     * second Properties and each non-String value is converted with String.valueOf, e.g.
     * Boolean.TRUE becomes "true"; I/O errors are printed, not thrown.
     */
    public static void storeConfigurationToFile(File file, DefaultConfiguration configuration) {
        try {
            Properties props = configuration.getProperties();
            Properties strProps = new Properties();
            strProps.putAll(props);
            for (Object key : props.keySet()) {
                Object value = strProps.get(key);
                if (!(value instanceof String)) {
                    strProps.put(key, String.valueOf(value));
                }
            }
            try (FileOutputStream fos = new FileOutputStream(file)) {
                try {
                    strProps.storeToXML(fos, "");
                } finally {
                    fos.close();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes to the file registered under configFileKey, the .pdfc file in the user's home
     * directory.
     */
    public static void storeConfigurationToFile(DefaultConfiguration configuration) {
        storeConfigurationToFile(get(configFileKey), configuration);
    }

    /**
     * Saves the GUI properties object loaded at startup, including any changes callers made to it
     * in place; write errors are printed and close errors ignored.
     */
    public static void storeGUIConfigurationToFile() {
        FileOutputStream fos = null;
        try {
            Properties props = get(guiPropsKey);
            fos = new FileOutputStream(get(guiConfigFileKey));
            props.storeToXML(fos, "");
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Each checkbox adds or removes its module name in the MODULES property. The image slider maps
     * its 0 to 100 range onto a pixel tolerance from 0 to 1.0, and the line slider maps it onto a
     * position tolerance from 0 to 100.
     */
    private static void bindControls() {
        bindCheckBox(textDiffKey).toAddOrRemove(PDFCProperty.MODULES, "MODULE_TEXT_WORDORDER");
        bindCheckBox(lineDiffKey).toAddOrRemove(PDFCProperty.MODULES, "MODULE_LINES");
        bindCheckBox(imageDiffKey).toAddOrRemove(PDFCProperty.MODULES, "MODULE_IMAGE");

        bindSlider(imageSliderKey).toSetBetween(PDFCProperty.TOLERANCE_IMAGE_PIXEL_VALUE, 0, 1.0);
        bindSlider(lineSliderKey).toSetBetween(PDFCProperty.TOLERANCE_LINE_POSITION, 0, 100);
    }

    private static CheckBoxPropertyBinder bindCheckBox(Key<JCheckBox> key) {
        return new CheckBoxPropertyBinder(Repository.get(key), Repository.get(DefaultConfiguration.class));
    }

    private static SliderPropertyBinder bindSlider(Key<JSlider> key) {
        return new SliderPropertyBinder(Repository.get(key), Repository.get(DefaultConfiguration.class));
    }

    /**
     * Identifies a map entry by class name plus an optional name, so several objects of one class
     * can be stored side by side; T only types the results of get and is not checked at runtime.
     */
    public static final class Key<T> {

        private final String id;

        Key(Class<?> klazz) {
            this(klazz, null);
        }

        Key(Class<?> klazz, String name) {
            if (klazz == null) {
                throw new IllegalArgumentException("null class parameter not permitted");
            }
            // Example: class javax.swing.JSlider with name "x" yields "javax.swing.JSlider<x>";
            // without a name the id is just the class name, so every unnamed ComparePanel key
            // equals every other.
            StringBuilder sb = new StringBuilder(klazz.getName());
            sb.append(name == null ? "" : String.format("<%s>", name));
            id = sb.toString();
        }

        public String getId() {
            return id;
        }

        /**
         * hashCode and equals both use only the id, which keeps them consistent for HashMap
         * lookups; the type parameter plays no part.
         */
        public int hashCode() {
            return this.id.hashCode();
        }

        public boolean equals(Object other) {
            return (other instanceof Key && this.id.equals(((Key)other).id));
        }

        public static final <T> Key<T> toKey(Class<T> claz) {
            return new Key<T>(claz);
        }

        public static final <T> Key<T> toKey(Class<T> claz, String name) {
            return new Key<T>(claz, name);
        }
    }

    public static final <T> void put(Key<? extends T> key, T item) {
        map.put(key, item);
    }

    public static final <T> T get(Class<T> key) {
        return get(Key.toKey(key));
    }

    /**
     * Unchecked cast: if the stored object does not match the key's type, the caller fails with
     * ClassCastException where the result is used; an absent key returns null.
     */
    public static final <T> T get(Key<T> key) {
        return (T)map.get(key);
    }

    /**
     * Stores the item and hands it back, so a caller can create and register an object in one
     * expression.
     */
    public static final <T> T putAndGet(Key<? extends Object> key, T item) {
        put(key, item);
        return item;
    }

}
