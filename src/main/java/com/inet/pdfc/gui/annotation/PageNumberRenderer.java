package com.inet.pdfc.gui.annotation;

import com.inet.pdfc.i18n.Msg;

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
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

/**
 * Renderes a page number for both sides of the compare.
 */
public class PageNumberRenderer implements ListCellRenderer<Object>
{

    // Page labels should be as small as possible
    /**
     * Default label font.
     */
    public static final Font labelFont = new Font( "Sans Serif", Font.PLAIN, 9 );

    /**
     * Even rows get the first color and odd rows the second, picked by index % 2 in
     * getListCellRendererComponent.
     */
    private static final Color[] rowColors = new Color[]{ Color.WHITE, new Color( 248, 248, 248 ) };

    /**
     * Renders every non-Integer row. It must be set before such a row is drawn, because
     * getListCellRendererComponent uses it without a null check.
     */
    private JComponent defaultRenderer;

    private JPanel panel;

    private JLabel pageLabel;

    private JLabel sideLabel;

    /**
     * Creates a new instance of this class.
     */
    public PageNumberRenderer()
    {
        // One panel is shared by all page header rows and relabelled on every call, so the
        // returned component is only valid until the next render.
        panel = new JPanel( new BorderLayout() );
        pageLabel = new JLabel();
        sideLabel = new JLabel();

        panel.setBackground( Color.DARK_GRAY );
        panel.setOpaque( true );
        panel.setBorder( BorderFactory.createEmptyBorder( 2, 2, 2, 2 ) );
        panel.add( sideLabel, BorderLayout.EAST );
        panel.add( pageLabel, BorderLayout.CENTER );

        pageLabel.setFont( labelFont );
        sideLabel.setFont( labelFont );

        pageLabel.setForeground( Color.WHITE );
        sideLabel.setForeground( Color.WHITE );

        sideLabel.setHorizontalAlignment( SwingConstants.RIGHT );
    }

    /**
     * @param defaultRenderer default rendere to be used for comments
     */
    public void setDefaultRenderer( JComponent defaultRenderer )
    {
        this.defaultRenderer = defaultRenderer;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.
     * JList, java.lang.Object, int, boolean, boolean)
     */
    public Component getListCellRendererComponent( JList<? extends Object> list, Object value, int index,
                                                  boolean isSelected, boolean cellHasFocus )
    {
        // Integer values are page header rows. Any other value is shown by the default renderer.
        if( value instanceof Integer )
        {
            int page = (Integer)value;
            // The sign of the value encodes the side. For example, 3 gives page 3 with side 1 and
            // -3 gives page 3 with side 0. Zero counts as side 1.
            int side = 1;
            if( page < 0 )
            {
                side = 0;
                page = -page;
            }

            pageLabel.setText( Msg.getMsg( "module.pageproperties.page", page ) );
            // Side 1 (non-negative value) shows the left PDF label and side 0 shows the right one.
            sideLabel.setText( Msg.getMsg( side != 0 ? "Settings.Annotations.LeftPDF" : "Settings.Annotations.RightPDF" ) );

            // Header rows ignore isSelected and index, so they look the same whether or not they
            // are selected.
            return panel;
        }
        // Non-header rows alternate their background by row index unless selected. Selected rows
        // use a fixed color with white text.
        defaultRenderer.setBackground( isSelected ? new Color( 9158640 ) : rowColors[index % 2] );
        defaultRenderer.setForeground( isSelected ? Color.white : Color.black );

        return defaultRenderer;
    }

    /**
     * @return Panel containing labels.
     */
    protected JPanel getPanel()
    {
        return panel;
    }

    /**
     * 
     * Special page selection model to handle all renderer stuff. No group
     * selections on pages.
     */
    public static class PageSelectionModel extends DefaultListSelectionModel
    {

        /**
         * Used only to tell header rows (Integer elements) from entry rows.
         */
        private ListModel<?> model;

        /**
         * @param model model this selection model belongs to
         */
        public PageSelectionModel( ListModel<?> model )
        {
            this.model = model;
            // Only one row can be selected, and setSelectionInterval looks only at index0.
            setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        }

        /*
         * (non-Javadoc)
         * @see
         * javax.swing.DefaultListSelectionModel#setSelectionInterval(int, int)
         */
        @Override
        public void setSelectionInterval( int index0, int index1 )
        {
            // -1 is passed through without looking it up in the model.
            if( index0 == -1 )
                super.setSelectionInterval( index0, index0 );
            else
            {
                // Header rows are never selected. The selection steps past them in the direction
                // of movement: up when the anchor lies below index0, otherwise down.
                if( model.getElementAt( index0 ) instanceof Integer )
                {
                    if( getAnchorSelectionIndex() > index0 )
                    {
                        // At the first or last row there is no neighbour, so the call is dropped
                        // and the previous selection stays.
                        if( index0 > 0 )
                            super.setSelectionInterval( index0 - 1, index0 - 1 );
                    }
                    else
                    {
                        if( index0 < model.getSize() - 1 )
                            super.setSelectionInterval( index0 + 1, index0 + 1 );
                    }
                }
                else
                    super.setSelectionInterval( index0, index0 );
            }
        }

        /**
         * Returns the maximum selected page
         * 
         * @return the maximum selected page
         */
        public int getMaxPageIndex()
        {
            // With nothing selected, getMaxSelectionIndex returns -1, the loop never runs, and
            // this returns -1.
            return rowToPageIndex( getMaxSelectionIndex() );
        }

        /**
         * Quick-and-dirty calculation of the actual page index. Iterates over
         * all elements up to and including {@code rowIndex} and counts the
         * non-header entries in range. Returns -1 when index <0.
         * 
         * @param rowIndex index of the element
         * @return page index
         */
        public int rowToPageIndex( int rowIndex )
        {
            // This is a zero-based count of non-header rows up to rowIndex. For rows [1, a, b, -1,
            // c], row 4 gives 2, row 0 gives -1, and header row 3 gives 1, the entry just before
            // it. The cost is linear in rowIndex.
            int pageIndex = -1;
            for( int i = 0; i <= rowIndex; i++ )
            {
                if( !( model.getElementAt( i ) instanceof Integer ) )
                    pageIndex++;
            }

            return pageIndex;
        }

        /**
         * Quick-and-dirty calculation of the row index of a page. Iterates over
         * the elements until {@code pageIndex} non-header entries were counted.
         * 
         * @param pageIndex index of the page
         * @return index of the row containing the entry.
         */
        public int pageToRowIndex( int pageIndex )
        {
            // This is the inverse of rowToPageIndex. For rows [1, a, b, -1, c], page 2 gives row
            // 4. A negative pageIndex returns -1 without reading the model. pageIndex must be
            // below the number of entry rows, because the loop has no other bound.
            int pages = -1;
            int rowIndex = -1;
            while( pages < pageIndex )
            {
                rowIndex++;
                if( !( model.getElementAt( rowIndex ) instanceof Integer ) )
                    pages++;
            }
            return rowIndex;
        }
    }
}
