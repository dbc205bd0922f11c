/*
 * Common base for a Swing panel that edits one configuration property. The constructor registers
 * the renderer with the DataFactory under the property's key. Every later read fetches the
 * ConfigProperty from the factory by that key, and setValue writes edits into it. Subclasses
 * supply the component through renderComponent0 and may supply a label. valueChangedConfirmed has
 * the factory evaluate the category's conditions again once an edit is complete.
 */
package com.inet.swing.configuration.renderer;

import com.inet.config.structure.model.ConfigProperty;
import com.inet.swing.configuration.util.DataFactory;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Base of the renderers of a single property: registers with the {@link DataFactory} and writes the value into the
 * property.
 *
 * @param <T> the type of the value
 */
public abstract class BaseRenderer<T extends Serializable> extends JPanel implements Renderer {

    private final String propertyKey;

    private final DataFactory dataFactory;

    /**
     * @param propertyKey the key of the {@link ConfigProperty}
     * @param dataFactory the data of the category
     */
    public BaseRenderer( String propertyKey, DataFactory dataFactory ) {
        this.propertyKey = propertyKey;
        this.dataFactory = dataFactory;
        // Registration happens in the constructor, so the factory knows every renderer from the
        // moment it is created.
        dataFactory.registerRenderer( this, propertyKey );
    }

    /**
     * @return the data of the category
     */
    public DataFactory getDataFactory() {
        return dataFactory;
    }

    /**
     * @return the property shown by this renderer
     */
    public ConfigProperty getProperty() {
        // Looked up on every call instead of being cached, so it always returns the property the
        // factory holds now.
        return dataFactory.getProperty( propertyKey );
    }

    /**
     * Writes a value into the property.
     * @param value the new value
     */
    protected void setValue( T value ) {
        // Writing a value does not re-check conditions; subclasses call valueChangedConfirmed when
        // the edit is finished.
        getProperty().setValue( value );
    }

    /**
     * The user has finished a change: the conditions of the category are evaluated again.
     */
    protected void valueChangedConfirmed() {
        dataFactory.checkConditions();
    }

    /**
     * @return the component that shows the property
     */
    protected abstract JComponent renderComponent0();

    /**
     * Final, so every subclass supplies its component through renderComponent0.
     */
    @Override
    public final JComponent renderComponent() {
        return renderComponent0();
    }

    /**
     * @return the label of the property, null if it has none
     */
    public JLabel getLabelElement() {
        return null;
    }

    @Override
    public List<JLabel> getLabelElements() {
        JLabel label = getLabelElement();
        // Returns null, not an empty list, when there is no label; otherwise a one-element list.
        return label == null ? null : Collections.singletonList( label );
    }
}
