package com.inet.report.config.font;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The abstract font provider, used to access the fonts
 *
 */
public abstract class FontProvider {

    /**
     * The default font family.
     */
    protected static final String DEFAULT_FAMILY = Font.SANS_SERIF;
    private List<ChangeListener> listeners = new ArrayList<ChangeListener>();

    /**
     * This array is also the source of every change event fired.
     */
    private final static String[] names = new String[]{
            Font.SERIF,
            Font.SANS_SERIF,
            Font.MONOSPACED,
            Font.DIALOG,
            Font.DIALOG_INPUT
    };

    /**
     * List with the standard fonts<br>
     * "Serif", "SansSerif", "Monospaced", "Dialog" and "DialogInput".
     */
    protected final static List<FontDescriptor> STANDARD_FONTS = new ArrayList<FontDescriptor>() {
        {
            for (String aName : names) {
                add(new FontDescriptor(aName, aName));
            }
        }
    };

    /**
     * Get the list of the available fonts.
     * 
     * @return the available fonts
     */
    public abstract List<FontDescriptor> getAvailableFonts();

    /**
     * Get the name of the font that is used if no specified font is available.
     * 
     * @return the name of the default font
     */
    public abstract String getDefaultFont();

    /**
     * Check if the given font descriptor can be used to create a font object.
     * @param font the font descriptor
     * @return true if the font can be used.
     */
    public abstract boolean isSupported(FontDescriptor font);
    
    /**
     * Check if the given font is a standard java awt font.
     * @param font the font descriptor
     * @return true if the font is a standard font.
     */
    public boolean isStandard(FontDescriptor font){
        return STANDARD_FONTS.contains(font);
    }

    /**
     * Notifies all listeners that the font list has changed.
     */
    public void fireChangeEvent() {
        for (int x = 0; x < listeners.size(); x++) {
            ChangeListener changeListener = listeners.get(x);
            // The source is the static names array, not this provider. A listener cannot tell
            // which provider fired.
            changeListener.stateChanged(new ChangeEvent(names));
        }
    }

    /**
     * Add an listener that will be notified on a change.
     * 
     * @param listener the listener to add. No check will be done, if the listener exists.
     */
    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Remove an existing listener.
     * 
     * @param listener the listener to remove.
     */
    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }
}
