/*
 * Shows a property's value as read-only text, with the display name in a right-aligned label in a
 * second column when there is one. The constructor picks the layout once from that name.
 * refreshValue only rewrites the value label's text.
 */
package com.inet.swing.configuration.renderer;

import com.inet.swing.LaF;
import com.inet.swing.configuration.util.DataFactory;
import com.inet.swing.configuration.util.GUIUtils;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * A read only value with the display name of the property as label.
 */
public class KeyLabelRenderer extends BaseRenderer<String> {

    private final JLabel nameLabel;

    private final JLabel valueLabel = new JLabel();

    /**
     * @param propertyKey the key of the property
     * @param dataFactory the data of the category
     */
    public KeyLabelRenderer( String propertyKey, DataFactory dataFactory ) {
        super( propertyKey, dataFactory );
        setOpaque( false );
        String name = getProperty().getDisplayName();
        nameLabel = new JLabel( name );
        nameLabel.setHorizontalAlignment( SwingConstants.RIGHT );
        // Both labels take the dialog's foreground color only when the look and feel defines one.
        if( LaF.DIALOGFACTORY.getForegroundColor() != null ) {
            nameLabel.setForeground( LaF.DIALOGFACTORY.getForegroundColor() );
            valueLabel.setForeground( LaF.DIALOGFACTORY.getForegroundColor() );
        }
        // With a null or empty name the value fills a single inline cell, but the name label is
        // still created and getLabelElement returns it.
        if( name == null || name.isEmpty() ) {
            setLayout( GUIUtils.getInlineRendererLayout() );
            add( valueLabel, "0,0" );
        } else {
            setLayout( GUIUtils.getDefaultTwoColumnLayout() );
            add( nameLabel, "0,0" );
            add( valueLabel, "1,0" );
        }
        refreshValue();
    }

    @Override
    protected JComponent renderComponent0() {
        return this;
    }

    @Override
    public void refreshValue() {
        Object value = getProperty().getValue();
        // A null value shows as empty text.
        valueLabel.setText( value == null ? "" : value.toString() );
    }

    @Override
    public void focusInput() {
        valueLabel.requestFocus();
    }

    @Override
    public JLabel getLabelElement() {
        return nameLabel;
    }
}
