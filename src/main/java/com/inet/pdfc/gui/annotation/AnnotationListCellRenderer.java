/*
 * Renders a mixed annotation list in which Integer values are page header rows and all other
 * values are annotation rows, and pairs it with a selection model that keeps headers unselectable.
 * Header rows reuse one preconfigured dark panel whose two label texts are rewritten on each call,
 * while annotation rows reuse a single component supplied through setRendererComponent and
 * recoloured per row. The selection model moves selection off header rows and converts between
 * positions in the list model and positions counted over annotation rows only.
 */
package com.inet.pdfc.gui.annotation;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingConstants;

import com.inet.pdfc.i18n.Messages;

/**
 * Renders the annotation list cells.
 *
 */
public class AnnotationListCellRenderer implements ListCellRenderer<Object> {

    /**
     * The font used in the cell renderer.
     */
    public static final Font DEFAULT_FONT = new Font( "Sans Serif", Font.PLAIN, 9 );

    /**
     * Alternating stripe backgrounds, picked by the parity of the row index.
     */
    private static final Color[] ROW_COLORS;
    static {
        ROW_COLORS = new Color[]{ Color.WHITE, new Color( 248, 248, 248 ) };
    }

    private JPanel panel;

    private JLabel textLabel;

    private JLabel sideLabel;

    private JComponent rendererComponent;

    /**
     * Constructor
     */
    public AnnotationListCellRenderer() {
        // The header panel is built once and reused for every header row; only the label texts
        // change per call.
        panel = new JPanel( new BorderLayout() );
        textLabel = new JLabel();
        sideLabel = new JLabel();
        panel.setBackground( Color.DARK_GRAY );
        panel.setOpaque( true );
        panel.setBorder( BorderFactory.createEmptyBorder( 2, 2, 2, 2 ) );
        panel.add( sideLabel, BorderLayout.EAST );
        panel.add( textLabel, BorderLayout.CENTER );
        textLabel.setFont( DEFAULT_FONT );
        sideLabel.setFont( DEFAULT_FONT );
        textLabel.setForeground( Color.WHITE );
        sideLabel.setForeground( Color.WHITE );
        sideLabel.setHorizontalAlignment( SwingConstants.RIGHT );
    }

    /**
     * Sets the component used to render the annotation rows.
     *
     * @param rendererComponent the component used for annotation rows.
     */
    public void setRendererComponent( JComponent rendererComponent ) {
        // Must be set before any non-Integer row is rendered, because getListCellRendererComponent
        // returns this component for those rows.
        this.rendererComponent = rendererComponent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Component getListCellRendererComponent( JList<? extends Object> list, Object value, int index,
                                                   boolean isSelected, boolean cellHasFocus ) {

        // The sign of the Integer carries the side: -3 renders as page 3 with the right PDF label,
        // while 3, and also 0, render with the left PDF label.
        if( value instanceof Integer ) { // header (page number) row
            int pageNumberWithSign = (Integer)value;
            int pageNumberWithoutSign;
            int pdfSide;
            if( pageNumberWithSign < 0 ) { // right side
                pdfSide = 0;
                pageNumberWithoutSign = -pageNumberWithSign;
            } else { // left side
                pageNumberWithoutSign = pageNumberWithSign;
                pdfSide = 1;
            }
            textLabel.setText( Messages.getMsg( "module.pageproperties.page", pageNumberWithoutSign ) );
            sideLabel.setText( Messages.getMsg( pdfSide != 0 ? "Settings.Annotation.LeftPDF" : "Settings.Annotation.RightPDF" ) );
            return panel;
        }

        // The index is the model index, which includes header rows, so a row's stripe colour
        // depends on how many headers come before it.
        rendererComponent.setBackground( isSelected ? new Color( 0x8BBFF0 ) : ROW_COLORS[index % 2] );
        rendererComponent.setForeground( isSelected ? Color.white : Color.black );
        return rendererComponent;
    }

    /**
     * Returns the panel.
     *
     * @return the panel, never null.
     */
    protected JPanel getPanel() {
        return panel;
    }

    /**
     * Custom ListSelectionModel which skips the page number rows. Is compatible with AnnotationListCellRenderer.
     */
    public static class AnnotationSelectionModel extends DefaultListSelectionModel {

        private ListModel<?> model;

        /**
         * Constructor
         *
         * @param model list model
         */
        public AnnotationSelectionModel( ListModel<?> model ) {
            this.model = model;
            // Single selection lets setSelectionInterval below act on index0 alone and ignore
            // index1.
            setSelectionMode( SINGLE_SELECTION );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setSelectionInterval( int index0, int index1 ) {
            if( index0 == -1 ) {
                // clear selection
                super.setSelectionInterval( index0, index0 );
                // dont select pagenumbers
            } else if( model.getElementAt( index0 ) instanceof Integer ) {
                // The anchor still holds the previous selection, so comparing it gives the
                // direction of travel: in rows [3, A, B, -3, C] with C at 4 selected, a request
                // for 3 selects B at 2, and from B a request for 3 selects C at 4. A header at the
                // first or last row in that direction leaves the selection unchanged.
                if( getAnchorSelectionIndex() > index0 ) {
                    // walk up
                    if( index0 > 0 ) {
                        super.setSelectionInterval( index0 - 1, index0 - 1 );
                    }
                } else {
                    // walk down
                    if( index0 < model.getSize() - 1 ) {
                        super.setSelectionInterval( index0 + 1, index0 + 1 );
                    }
                }
            } else {
                // rows are normal
                super.setSelectionInterval( index0, index0 );
            }
        }

        /**
         * Reports the selection as a position among annotation rows only; with nothing selected
         * the max index is -1, which maps to -1.
         */
        public int getSelectedIndex() {
            return toItemIndex( getMaxSelectionIndex() );
        }

        /**
         * Counts the non-header rows from 0 through modelIndex and subtracts one; in [3, A, B, -3,
         * C] model index 4 gives 2, and a header index gives the item just before it.
         */
        public int toItemIndex( int modelIndex ) {
            int x = -1;
            for( int i = 0; i <= modelIndex; i++ ) {
                if( !(model.getElementAt( i ) instanceof Integer) ) {
                    x++;
                }
            }
            return x;
        }

        /**
         * Inverse of toItemIndex: advances through the model until itemIndex+1 annotation rows
         * have been seen, so item 2 in [3, A, B, -3, C] gives model index 4, and -1 gives -1.
         * itemIndex must be below the number of annotation rows.
         */
        public int toModelIndex( int itemIndex ) {
            int x = -1;
            int y = -1;

            while( x < itemIndex ) {
                y++;
                if( !(model.getElementAt( y ) instanceof Integer) ) {
                    x++;
                }
            }

            return y;
        }

    }

}
