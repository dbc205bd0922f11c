/*
 * Renders a configuration property as a right-aligned name label next to a clickable link label in
 * a two-column layout. The link text is the property's placeholder, HTML-encoded, while the
 * property's value, read once at construction, is the link target. Clicking opens a help page
 * named by the last path segment of the target, unless the target contains "http", in which case
 * the click does nothing. setEnabled keeps both labels in step with the renderer.
 */
package com.inet.pdfc.gui.configuration;

import com.inet.help.swing.HelpManager;
import com.inet.lib.util.StringFunctions;
import com.inet.pdfc.gui.ThemedDialog;
import com.inet.swing.LaF;
import com.inet.swing.configuration.renderer.BaseRenderer;
import com.inet.swing.configuration.util.DataFactory;
import com.inet.swing.configuration.util.GUIUtils;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/***
 * A label with a link
 *
 */
public class LinkRenderer extends BaseRenderer<String>
{
    private final JLabel nameLabel;

    private final JLabel valueLabel;

    /**
     * Creates a link renderer with a link to the associated help
     * 
     * @param propertyKey the key of the property
     * @param parentPanel the parent panel containing all properties
     */
    public LinkRenderer( String propertyKey, DataFactory parentPanel )
    {
        super( propertyKey, parentPanel );

        setLayout( GUIUtils.getDefaultTwoColumnLayout() );

        nameLabel = new JLabel( getProperty().getDisplayName() );
        // The foreground is applied only when the look-and-feel defines one; otherwise the label
        // keeps its default color.
        if( LaF.DIALOGFACTORY.getForegroundColor() != null )
        {
            nameLabel.setForeground( LaF.DIALOGFACTORY.getForegroundColor() );
        }
        nameLabel.setHorizontalAlignment( SwingConstants.RIGHT );
        nameLabel.setName( "KeyLabelRenderer_labelKey" );
        add( nameLabel, "0,0" );

        // The target is captured once, so later changes to the property value do not change what a
        // click opens.
        String target = getProperty().getValue().toString();
        valueLabel = ThemedDialog.createLinkWithAction("", true, "", new Runnable()
        {
            @Override
            public void run()
            {
                // Example: target "docs/help/topic" splits into three parts and opens help
                // "topic"; a target without a slash is used whole.
                if (!target.contains("http"))
                {
                    String[] parts = target.split( "/" );
                    HelpManager.showHelp( parts[parts.length- 1], null );
                }
            }
        });
        valueLabel.setName( "KeyLabelRenderer_labelValue" );
        add( valueLabel, "1,0" );

        // The link label is created with empty text and receives its text here.
        refreshValue();
    }

    /**
     * Sets the value of the property in the component.
     */
    public void refreshValue()
    {
        // The "<html>" prefix makes JLabel render HTML, and the placeholder is encoded so that its
        // characters show as literal text.
        valueLabel.setText( "<html>" + StringFunctions.encodeHTML( getProperty().getPlaceholder(), false ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void focusInput()
    {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected JComponent renderComponent0()
    {
        // The renderer panel itself is the component returned for display.
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEnabled( boolean enabled )
    {
        // Passes the enabled state on to both labels so they appear disabled along with the
        // renderer.
        super.setEnabled( enabled );
        nameLabel.setEnabled( enabled );
        valueLabel.setEnabled( enabled );
    }
}
