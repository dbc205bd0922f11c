package com.inet.report.editor.widgets;

import com.inet.report.config.ConfigLoader;
import com.inet.report.config.license.LicenseMessages;
import com.inet.report.config.d.b.property.DecimalProperty;
import com.inet.report.config.d.b.property.Property;
import com.inet.report.config.validation.rules.ValidationMessage;
import com.inet.report.config.validation.rules.Validator;
import com.inet.report.config.properties.NullSafeStrings;
import com.inet.report.config.ui.CategoryView.CategoryPresenter;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Wrapper for implementations of ValueRenderer, to add common functionality.
 * 
 * @param <X> the value type of the property
 */
public abstract class FieldEditor<X extends Serializable> extends JPanel implements ValueRenderer
{

    private static final long serialVersionUID = 1L;

    /**
     * Labels of child editors are collected in wrapWithChildren. getLabels returns them after the
     * title label.
     */
    private ArrayList<JLabel> childLabels = new ArrayList<JLabel>();

    private final CategoryPresenter context;

    private Property<X> model;

    /**
     * visible holds the result of the last isReadOnly call. updateEnabledState compares against it
     * to detect a change.
     */
    private boolean visible;

    private JPanel messagePanel;

    /**
     * Create a new instanceof this editor wrapper.
     * 
     * @param model is the property that should be modified.
     * @param context is the category context.
     */
    public FieldEditor( Property<X> model, CategoryPresenter context )
    {
        // The layout has a single fill column. updateMessages replaces the rows with one per
        // message.
        messagePanel = new JPanel( new TableLayout( new double[] {TableLayout.FILL},
                                                    new double[] {TableLayout.PREFERRED} ) );
        setOpaque( false );
        this.model = model;
        this.context = context;
        messagePanel.setOpaque( false );
        // The panel stays hidden until updateMessages finds at least one message.
        messagePanel.setVisible( false );

        // Registration happens in this constructor, before any subclass constructor body has run.
        context.setConfigItem( this );
    }

    /**
     * Get the editor component by wrapping it with helpers and return it.
     * 
     * @return the enhanced editor component.
     */
    @Override
    public final JComponent getEditor()
    {
        // Order of wrapping: button, then children, then messages. The message panel therefore
        // sits above both the editor and its child editors. A null from buildComponent means this
        // property has no editor.
        JComponent component = buildComponent();
        if( component == null )
        {
            return null;
        }

        component.setOpaque( false );
        component = wrapWithButton( component );
        // the wrapping panel is opaque by default
        component.setOpaque( false );
        component = wrapWithChildren( component );
        // the wrapping panel is opaque by default
        component.setOpaque( false );
        component = wrapWithMessages( component );
        component.setOpaque( false );
        // The enabled state is settled first; validation messages are only produced for an
        // editable property.
        updateEnabledState();
        if( isEditable( model ) )
        {
            valueChanged();
        }
        component.setOpaque( false );

        // The tooltip is set last because subclass overrides forward it to child components that
        // only exist after buildComponent.
        setToolTipText( buildTooltip( model ) );

        return component;
    }

    /**
     * Creates the tooltip showing the description and the default value.
     *
     * @param property the property from which the tooltip will be created
     * @return the tooltip
     */
    public String buildTooltip( Property<X> property )
    {
        // default value
        String defaultValueString = NullSafeStrings.getDisplayValue( property );

        // description
        String property2 = property.getTooltip();

        // A value of only whitespace counts as absent.
        boolean hasDescription = (property2 != null && property2.trim().length() > 0);
        boolean hasDefaultValue = (defaultValueString != null && defaultValueString.toString().trim().length() > 0);

        // Returning null sets no tooltip at all.
        if( !hasDescription && !hasDefaultValue )
        {
            return null;
        }

        // Example: description "Port" and default "80" give "<html>Port<br><br><b>{defaultValue}:
        // 80</b></html>".
        StringBuilder tooltipBuilder = new StringBuilder();
        // the description should use html so we generate it from the start
        tooltipBuilder.append( "<html>" );

        if( hasDescription )
        {
            tooltipBuilder.append( property2 );
        }

        if( hasDefaultValue )
        {
            if( hasDescription )
            {
                // add linebreaks if there was already text
                tooltipBuilder.append( "<br><br>" );
            }

            tooltipBuilder.append( "<b>" );
            tooltipBuilder.append( LicenseMessages.getInstance().getMsg( "defaultValue" ) );
            tooltipBuilder.append( ": " );
            tooltipBuilder.append( defaultValueString );

            // For DecimalProperty the default value is followed by the pixel unit label.
            if( property instanceof DecimalProperty )
            {
                tooltipBuilder.append( " " );
                tooltipBuilder.append( LicenseMessages.getInstance().getMsg( "unit.pixel" ) );
            }
            tooltipBuilder.append( "</b>" );
        }
        tooltipBuilder.append( "</html>" );
        return tooltipBuilder.toString();
    }

    /** {@inheritDoc} */
    @Override
    public boolean updateEnabledState()
    {
        // The enabled state follows isEditable and is only changed when the two differ.
        boolean enabled = isEnabled();
        boolean editable = isEditable( model );

        if( enabled != editable )
        {
            setEnabled( editable );
        }

        // Becoming non-editable clears and hides the messages. Becoming editable again re-runs
        // validation.
        if( enabled && !editable )
        {
            messagePanel.removeAll();
            messagePanel.setVisible( false );

        }
        else if( !enabled && editable )
        {
            valueChanged();
        }

        // The method returns true only when the isReadOnly result changed since the previous call.
        boolean oldReadOnly = visible;
        isReadOnly();
        if( oldReadOnly != visible )
        {
            return true;
        }

        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isReadOnly()
    {
        // A failing secondary validator records visible=false. Without a secondary validator the
        // method always returns true. wrapWithChildren skips a child whose call returns false.
        if( model.getSecondaryValidator() != null && !model.getSecondaryValidator().check() )
        {
            visible = false;
            return false;
        }
        visible = true;

        return true;
    }

    /**
     * Checks if the model property has any parent or validator that hides this property.
     * 
     * @param model1 the property of the editor
     * @return true, if the property and its parents are editable false otherwise
     */
    protected boolean isEditable( Property<?> model1 )
    {
        // This recurses through all parents, so any non-editable ancestor makes the property
        // non-editable.
        if( model1.getParent() != null && !isEditable( model1.getParent() ) )
        {
            return false;
        }

        if( model1.getValidator() != null && !model1.getValidator().check() )
        {
            return false;
        }

        // A required property is not editable while its category context is not visible.
        if( model1.isRequired() && !model1.getContext().isVisible() )
        {
            return false;
        }

        if( model1.getContext().isReadonly() )
        {
            return false;
        }

        return true;
    }

    protected JComponent wrapWithMessages( JComponent component )
    {
        JPanel wrapper2 = new JPanel();
        wrapper2.setOpaque( false );
        wrapper2.setLayout( new BorderLayout() );
        // Messages are shown above the editor component.
        wrapper2.add( messagePanel, BorderLayout.NORTH );
        wrapper2.add( component, BorderLayout.CENTER );
        return wrapper2;
    }

    /**
     * Extends the component with a panel that shows the children of the model.
     * 
     * @param component the component created by the implementation of this class
     * @return the component wrapped with the children components
     */
    protected JComponent wrapWithChildren( JComponent component )
    {

        if( !model.getChildren().isEmpty() )
        {
            JPanel wrapper = new JPanel();
            // If the built component is itself a ValueRenderer, its labels are collected as well.
            if( component instanceof ValueRenderer )
            {
                childLabels.addAll( ( (ValueRenderer)component ).getLabels() );
            }

            // The layout has one fill column with 10-pixel gaps. Row 0 holds the editor, and a row
            // is inserted for each shown child.
            TableLayout tl = new TableLayout( new double[][] {{TableLayout.FILL}, {TableLayout.PREFERRED}} );
            tl.setHGap( 10 );
            tl.setVGap( 10 );
            wrapper.setLayout( tl );
            wrapper.add( component, "0,0" );
            int index = 1;
            for( Property<?> p : model.getChildren() )
            {
                // Skipped children use no row, so index only advances for added editors and the
                // rows stay contiguous.
                ValueRenderer renderer = RendererFactory.createRenderer( p, context );
                if( renderer == null || !renderer.isReadOnly() )
                {
                    continue;
                }
                JComponent child = renderer.getEditor();
                if( child == null )
                {
                    continue;
                }
                tl.insertRow( index, TableLayout.PREFERRED );
                wrapper.add( child, "0," + index );
                childLabels.addAll( renderer.getLabels() );
                index++;
            }

            return wrapper;
        }
        return component;
    }

    /**
     * Extends the component with a button if the model has a group parameter.
     * 
     * @param component the component produced by the implementation of this class
     * @return the component wrapped with button or not depending if the property has a category
     */
    protected JComponent wrapWithButton( JComponent component )
    {

        if( model.getGroup() != null )
        {
            JPanel group = new JPanel();
            group.setLayout( new BoxLayout( group, BoxLayout.LINE_AXIS ) );

            group.add( component );

            String label = model.getGroup().getLabel();

            // A blank group label falls back to the property's own label.
            if( label.trim().length() == 0 )
            {
                label = model.getLabel();
            }
            JButton customButton = new JButton( label );
            group.add( customButton );

            customButton.putClientProperty( "label", label );
            customButton.setToolTipText( label );

            customButton.addActionListener( new ActionListener()
            {

                @Override
                public void actionPerformed( ActionEvent e )
                {
                    JComponent propertiesTable = null;
                    // The event source is the group button itself. It is passed on as
                    // propertiesTable.
                    if( e.getSource() instanceof JComponent )
                    {
                        propertiesTable = (JComponent)e.getSource();
                    }

                    context.setCategory( model.getGroup(), propertiesTable );
                }
            } );

            // Setting enabled on this editor fires an "enabled" change, which keeps the group
            // button in step.
            addPropertyChangeListener( "enabled", new PropertyChangeListener()
            {

                @Override
                public void propertyChange( PropertyChangeEvent evt )
                {
                    customButton.setEnabled( isEnabled() );
                }
            } );

            return group;

        }
        return component;
    }

    /**
     * Triggers when the value of the model has been changed.
     */
    protected void valueChanged()
    {
        updateMessages( false );
    }

    /**
     * Collects the messages from the validators and from the {@link ConfigLoader#collectMessages(Property)} call and
     * lists the results.
     * 
     * @param perform if true, the validators of the property are skipped
     */
    protected void updateMessages( boolean perform )
    {
        List<String> messages = new ArrayList<String>();
        if( !perform )
        {
            // Converter messages come first, then the messages from ConfigLoader.
            for( Validator v : model.getConverters() )
            {
                ValidationMessage result = v.validate( model );
                if( result != null )
                {
                    messages.add( LicenseMessages.getInstance().getMessage( result.getMessageKey(), Locale.getDefault(),
                                                                            result.getParams() ) );
                }
            }
        }

        messages.addAll( ConfigLoader.collectMessages( model ) );
        messagePanel.removeAll();

        if( !messages.isEmpty() )
        {
            // There is one preferred row per message. After removeAll, getComponentCount yields
            // the row indexes 0, 1, 2 and so on.
            double[] s = new double[messages.size()];
            Arrays.fill( s, TableLayout.PREFERRED );
            ( (TableLayout)messagePanel.getLayout() ).setRow( s );
            for( String message : messages )
            {
                JLabel label = new JLabel( "<html>" + message + "</html>" )
                {

                    @Override
                    public Dimension getPreferredSize()
                    {
                        Dimension size = super.getPreferredSize();
                        // The width is capped at the root pane width minus 60, so long messages
                        // wrap inside the HTML label instead of widening the panel.
                        return new Dimension( Math.min( getRootPane().getWidth() - 60, size.width ),
                                              size.height );
                    }
                };
                label.setHorizontalAlignment( SwingConstants.CENTER );
                label.setForeground( Color.red );
                messagePanel.add( label, "0," + messagePanel.getComponentCount() );
            }
            messagePanel.setVisible( true );
        }
        else
        {
            messagePanel.setVisible( false );
        }
        messagePanel.validate();
        messagePanel.repaint();
        context.setModified( false );
    }

    /**
     * Notifies the context that the value of this editor was changed.
     */
    protected void notifyChanged()
    {
        context.setModified( true );
    }

    /**
     * Implemented by the actual editor classes.
     * 
     * @return the component representing the editor
     */
    protected abstract JComponent buildComponent();

    /** {@inheritDoc} */
    @Override
    public List<JLabel> getLabels()
    {
        List<JLabel> list = new ArrayList<JLabel>();
        if( getTitleLabel() != null )
        {
            list.add( getTitleLabel() );
        }
        list.addAll( childLabels );
        return list;
    }

    protected final Property<X> getModel()
    {
        return model;
    }

    /**
     * Returns the title label of this editor.
     *
     * @return the title label or null
     */
    public JLabel getTitleLabel()
    {
        return null;
    }

    protected final CategoryPresenter getEditorContext()
    {
        return context;
    }

    /**
     * Push the value to the model.
     * 
     * @param value the value that the model will receive
     */
    public void setValue2( X value )
    {
        model.setValue( value );
        context.setModified( true );
    }

}
