package com.inet.swing.configuration.renderer;

import com.inet.classloader.I18nMessages;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Shows one configuration property (or action) of a category and lets the user edit it.
 */
public interface Renderer {

    /**
     * The messages of the renderers.
     */
    I18nMessages MSG_RENDERER = new I18nMessages( "com.inet.swing.configuration.i18n.ConfigMessages", Renderer.class );

    /**
     * @return the component to put into the category panel
     */
    JComponent renderComponent();

    /**
     * @return the labels of this renderer, may be null
     */
    List<JLabel> getLabelElements();

    /**
     * Shows the current value of the property again.
     */
    void refreshValue();

    /**
     * Moves the focus to the input of this renderer.
     */
    void focusInput();

    /**
     * @param enabled true if the user may edit the value
     */
    void setEnabled( boolean enabled );

    /**
     * @param visible true to show the renderer
     */
    void setVisible( boolean visible );

    /**
     * @return true if the renderer is shown
     */
    boolean isVisible();
}
