package com.inet.swing.configuration.renderer;

import com.inet.swing.LaF;
import com.inet.swing.configuration.util.DataFactory;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * A text without input: the display name of the property.
 */
public class LabelRenderer extends BaseRenderer<String> {

    private final JLabel label = new JLabel();

    /**
     * @param propertyKey the key of the property
     * @param dataFactory the data of the category
     */
    public LabelRenderer( String propertyKey, DataFactory dataFactory ) {
        super( propertyKey, dataFactory );
        setOpaque( false );
        setLayout( new BorderLayout() );
        if( LaF.DIALOGFACTORY.getForegroundColor() != null ) {
            label.setForeground( LaF.DIALOGFACTORY.getForegroundColor() );
        }
        add( label, BorderLayout.CENTER );
        refreshValue();
    }

    @Override
    protected JComponent renderComponent0() {
        return this;
    }

    @Override
    public void refreshValue() {
        label.setText( "<html>" + getProperty().getDisplayName() );
    }

    @Override
    public void focusInput() {
        label.requestFocus();
    }

    @Override
    public JLabel getLabelElement() {
        return label;
    }
}
