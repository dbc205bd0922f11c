/*
 * An editor for a connection property: a validate button with a status label beside it, placed in
 * the second column next to an empty title label. Clicking hands off to ValidateListener, which
 * reads model2, validateButton and statusLabel directly through package access. The button and the
 * status label exist only after buildComponent, so setEnabled must not be called before it.
 */
package com.inet.report.editor.widgets;

import com.inet.report.config.license.LicenseMessages;
import com.inet.report.config.d.b.property.ConnectionProperty;
import com.inet.report.validation.UiHelper;
import com.inet.report.config.ui.CategoryView.CategoryPresenter;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Implementation of ValueRenderer that shows a validate button which validates the settings of the category
 * asynchronously when clicked.
 */
public class ValidateEditor extends FieldEditor<String>
{

    /**
     * Kept with its ConnectionProperty type so the listener can switch on getType.
     */
    ConnectionProperty model2;

    JButton validateButton;

    JLabel statusLabel;

    private JLabel titleLabel;

    public ValidateEditor( ConnectionProperty model, CategoryPresenter context )
    {
        super( model, context );

        // Created here rather than in buildComponent so getTitleLabel has a label even before the
        // component is built.
        titleLabel = new JLabel();
        this.model2 = model;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected JComponent buildComponent()
    {
        setLayout( UiHelper.twoColumnLayout() );
        add( titleLabel, "0,0" );

        JPanel buttonPanel = new JPanel();
        buttonPanel.setOpaque( false );
        // No gaps; the 10-pixel empty border on the status label supplies the spacing beside the
        // button.
        buttonPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        statusLabel = new JLabel( LicenseMessages.getInstance().getMsg( "validateNotValidated" ) );
        statusLabel.setBorder( new EmptyBorder( 0, 10, 0, 10 ) );
        validateButton = new JButton( LicenseMessages.getInstance().getMsg( "validateButton" ) );
        // The listener gets this editor so it can reach its button, status label and model2.
        validateButton.addActionListener( new ValidateListener( this ) );
        buttonPanel.add( validateButton );
        buttonPanel.add( statusLabel );

        add( buttonPanel, "1,0" );

        return this;
    }

    /** {@inheritDoc} */
    @Override
    public void setEnabled( boolean b )
    {
        super.setEnabled( b );
        validateButton.setEnabled( b );
        statusLabel.setEnabled( b );
    }

    /** {@inheritDoc} */
    @Override
    public JLabel getTitleLabel()
    {
        return titleLabel;
    }

}
