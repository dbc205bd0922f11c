/*
 * Holds four export checkboxes and writes their state into a PrintPainter. Any toggle calls
 * applyOptions on the owner's current painter and then asks the owner for a full preview refresh,
 * so the painter must exist before an option can be changed. The left-only and right-only boxes
 * exclude each other, and applyOptions maps them to a side mask for the painter.
 */
package com.inet.pdfc.gui.export;

import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.print.PrintPainter;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * The export options: header/footer, only export left/right pages and scaling to the page height.
 */
@SuppressWarnings("serial")
public class OptionsPanel extends JPanel
{

    /**
     * Add header/footer option.
     */
    private JCheckBox addHeaderFooterBox;

    /**
     * Mutually exclusive with onlyRightBox; selecting either box clears the other.
     */
    private JCheckBox onlyLeftBox;

    private JCheckBox onlyRightBox;

    private JCheckBox scaleHeightBox;

    /**
     * Supplies the painter to configure and the preview to refresh after each toggle.
     */
    private ExportPreviewHost owner;

    /**
     * Create a new export options panel.
     * 
     * @param owner the owner, the preview host for refreshing after option changes
     */
    public OptionsPanel( ExportPreviewHost owner )
    {
        this.owner = owner;
        buildLayout();
    }

    /**
     * Create the components and add them to the panel.
     */
    private void buildLayout()
    {
        GroupLayout l = new GroupLayout( this );
        setLayout( l );

        TitledBorder border = BorderFactory.createTitledBorder( Messages.getMsg( "Export.options.panel.title" ) ); //$NON-NLS-1$
        border.setTitleColor( Color.black );
        setBorder( BorderFactory.createCompoundBorder(
                                                      BorderFactory.createEmptyBorder( 2, 5, 5, 0 ), border ) );

        setOpaque( false );

        // Header/footer starts selected, and the other options start unselected.
        addHeaderFooterBox = createOption( "Export.options.addHeaderFooter", true ); //$NON-NLS-1$
        onlyLeftBox = createOption( "Export.options.onlyLeft", false ); //$NON-NLS-1$
        onlyRightBox = createOption( "Export.options.onlyRight", false ); //$NON-NLS-1$
        scaleHeightBox = createOption( "Export.options.scalePageHeight", false ); //$NON-NLS-1$

        // Horizontally there is a 5-pixel indent, then a single column whose second row holds the
        // left and right boxes side by side.
        l.setHorizontalGroup( l.createSequentialGroup().addGap( 5 ).addGroup(
                                                                              l.createParallelGroup().addComponent(
                                                                                                                    addHeaderFooterBox ).addGroup(
                                                                                                                                                   l.createSequentialGroup().addComponent(
                                                                                                                                                                                           onlyLeftBox ).addComponent(
                                                                                                                                                                                                                       onlyRightBox ) ).addComponent(
                                                                                                                                                                                                                                                      scaleHeightBox ) ) );
        l.setVerticalGroup( l.createParallelGroup().addGap( 5 ).addGroup(
                                                                          l.createSequentialGroup().addComponent( addHeaderFooterBox ).addGroup(
                                                                                                                                                 l.createParallelGroup().addComponent(
                                                                                                                                                                                       onlyLeftBox ).addComponent(
                                                                                                                                                                                                                   onlyRightBox ) ).addComponent(
                                                                                                                                                                                                                                                  scaleHeightBox ) ) );

        ItemListener listener = new ItemListener()
        {
            @Override
            public void itemStateChanged( ItemEvent e )
            {
                // Only selections act here. Clearing the other box fires a further item event on
                // it, which createOption's listener handles as a normal toggle, so options are
                // applied and the preview refreshed a second time.
                if( e.getStateChange() == ItemEvent.SELECTED )
                {
                    if( e.getSource() == onlyLeftBox )
                    {
                        onlyRightBox.setSelected( false );
                    }
                    else
                    {
                        // Only the two side boxes carry this listener, so any other source is
                        // onlyRightBox.
                        onlyLeftBox.setSelected( false );
                    }
                }
            }
        };
        onlyLeftBox.addItemListener( listener );
        onlyRightBox.addItemListener( listener );
    }

    /**
     * Create a checkbox with the given text and tooltip.
     * 
     * @param id the message id for the text and tooltip
     * @param selected the default state
     * @return the checkbox
     */
    protected JCheckBox createOption( String id, boolean selected )
    {
        JCheckBox box = new JCheckBox( Messages.getMsg( id ) );
        box.setToolTipText( Messages.getMsg( id + ".tooltip" ) ); //$NON-NLS-1$
        box.setBorder( BorderFactory.createEmptyBorder( 5, 0, 5, 10 ) );
        box.setSelected( selected );
        box.setOpaque( false );
        // Every state change, including the automatic clearing of a side box, reapplies all
        // options and refreshes the preview with its cache cleared.
        box.addItemListener( new ItemListener()
        {
            @Override
            public void itemStateChanged( ItemEvent e )
            {
                applyOptions( owner.getPrintPainter() );
                owner.refreshPreview( true );
            }
        } );
        return box;
    }

    /**
     * Apply the selected options to the document layouter.
     * 
     * @param painter the current layouter
     */
    public void applyOptions( PrintPainter painter )
    {
        // painter must not be null. Every option is written each time, not only the one that
        // changed.
        painter.setAddHeaderFooter( addHeaderFooterBox.isSelected() );
        painter.setScaleToFitPageHeight( scaleHeightBox.isSelected() );
        // Side mask: 0x01 is left only, 0x02 is right only and 0x03 is both. Left takes precedence
        // if both boxes are selected.
        if( onlyLeftBox.isSelected() )
        {
            painter.setPaintSides( (byte)0x01 );
        }
        else if( onlyRightBox.isSelected() )
        {
            painter.setPaintSides( (byte)0x02 );
        }
        else
        {
            painter.setPaintSides( (byte)0x3 );
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled );
        addHeaderFooterBox.setEnabled( enabled );

        onlyLeftBox.setEnabled( enabled );
        onlyRightBox.setEnabled( enabled );
        scaleHeightBox.setEnabled( enabled );
    }
}
