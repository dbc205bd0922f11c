package com.inet.pdfc.gui;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Panel mit Checkbox in der Titelleiste, welches ein oder ausgeklappt werden kann.
 */
public class CheckBoxPanel extends CollapsiblePanel
{
    private JCheckBox checkBox;

    /**
     * Erzeugt neues Panel.
     *
     * @param title der Titel
     */
    public CheckBoxPanel( final String title )
    {
        super( title );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setToolTipText( final String text )
    {
        // The tooltip goes only to the check box, not to the panel. checkBox exists only after
        // createHeaderPanel has run.
        checkBox.setToolTipText( text );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTitle( String title )
    {
        super.setTitle( title );
        // checkBox is null until createHeaderPanel has run. Before that, the title is kept only by
        // the superclass.
        if( checkBox != null )
        {
            if( title == null )
            {
                // A null title is shown as empty check box text.
                title = "";
            }
            checkBox.setText( title );
            checkBox.repaint();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected JPanel createHeaderPanel()
    {
        // The check box starts selected, matching an expanded panel.
        checkBox = new JCheckBox( getTitle(), true );
        checkBox.setFont( checkBox.getFont().deriveFont( Font.BOLD, 13 ) );
        checkBox.setIconTextGap( 5 );
        checkBox.setBorderPainted( false );
        checkBox.setFocusPainted( false );

        final JPanel headerPanel = new JPanel( new BorderLayout( 5, 5 ) );
        headerPanel.setOpaque( false );
        headerPanel.add( checkBox, BorderLayout.CENTER );
        return headerPanel;
    }

    /**
     * Sets whether the header with the check box paints its background.
     *
     * @param opaque true to paint the background
     */
    public void setHeaderOpaque( final boolean opaque )
    {
        checkBox.setOpaque( opaque );
        ( (JComponent)checkBox.getParent() ).setOpaque( opaque );
    }

    /**
     * Fuegt der Checkbox einen ItemListener hinzu.
     *
     * @param listener der Listener
     */
    public void addItemChangeListener( final ItemListener listener )
    {
        checkBox.addItemListener( listener );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initComponents()
    {
        // Checking expands the panel and unchecking collapses it. This requires createHeaderPanel
        // to have created checkBox already.
        checkBox.addItemListener( e -> setExpanded( e.getStateChange() == ItemEvent.SELECTED ) );
    }

    /**
     * Ist die Checkbox ausgewählt?
     *
     * @return true falls ausgewaehlt
     */
    public boolean isChecked()
    {
        return checkBox.isSelected();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEnabled( final boolean enabled )
    {
        super.setEnabled( enabled );
        checkBox.setEnabled( enabled );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEnabled()
    {
        // Reports the check box state, which setEnabled keeps equal to the panel's.
        return checkBox.isEnabled();
    }

    /**
     * Setzt, ob die Checkbox ausgewählt ist.
     *
     * @param selected true falls ausgewaehlt
     */
    public void setChecked( final boolean selected )
    {
        // setSelected fires an item event only if the state changes, and that event expands or
        // collapses the panel through the listener from initComponents.
        checkBox.setSelected( selected );
    }

    /**
     * Setzt, ob die Checkbox dieses Panels ausgewaehlt ist.
     *
     * @param isSelected true falls ausgewaehlt
     */
    public void setSelected( final boolean isSelected )
    {
        // Same effect as setChecked.
        checkBox.setSelected( isSelected );
    }

}
