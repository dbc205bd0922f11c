/*
 * Keeps a property in the category without any visible input. The renderer hides itself once,
 * ignores every later request to show it and never touches the property value.
 */
package com.inet.swing.configuration.renderer;

import com.inet.swing.configuration.util.DataFactory;

import javax.swing.JComponent;

/**
 * A property that is not shown; its value stays as it is.
 */
public class HiddenRenderer extends BaseRenderer<String> {

    /**
     * @param propertyKey the key of the property
     * @param dataFactory the data of the category
     */
    public HiddenRenderer( String propertyKey, DataFactory dataFactory ) {
        super( propertyKey, dataFactory );
        // The super call is needed because this class's own setVisible ignores all calls.
        super.setVisible( false );
    }

    @Override
    public void setVisible( boolean visible ) {
        // always hidden
    }

    @Override
    protected JComponent renderComponent0() {
        return this;
    }

    @Override
    public void refreshValue() {
        // nothing is shown
    }

    @Override
    public void focusInput() {
        // nothing to focus
    }
}
