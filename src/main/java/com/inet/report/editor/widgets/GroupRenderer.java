package com.inet.report.editor.widgets;

import com.inet.report.config.d.b.property.LabeledProperty;
import com.inet.report.config.ui.CategoryView.CategoryPresenter;

import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * A rendering of a group of properties.
 *
 */
public class GroupRenderer extends FieldEditor<String> implements ValueRenderer {

    /**
     * The bold font used for the property name.
     */
    private final static Font boldFont = new JLabel().getFont().deriveFont( Font.BOLD );

    /**
     * standard serial number
     */
    private static final long serialVersionUID = 1L;

    /**
     * the label for the property
     */
    private JLabel label;

    /**
     * @param property the property to edit
     * @param presenter the current category view context
     */
    public GroupRenderer( LabeledProperty property, CategoryPresenter presenter )
    {
        super( property, presenter );

        // Zero gaps keep the bold label flush with the leading edge.
        setLayout(new FlowLayout( FlowLayout.LEADING, 0, 0));

        label = new JLabel(property.getLabel());
        label.setFont( boldFont );

        label.setName("defaultpropertygrouprenderer_label");

        add(label);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public JComponent buildComponent()
    {
        // The label is added in the constructor, so the renderer itself is already the finished
        // component.
        return this;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected JComponent wrapWithMessages(JComponent textComp)
    {
        // A group heading shows no validation messages, so nothing is wrapped around it.
        return textComp;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled );
        // Enabling the panel does not reach child components in Swing, so the label is switched
        // separately to grey out the heading.
        label.setEnabled( enabled );
    }

}
