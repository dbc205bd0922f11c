/*
 * Shows a non-modal dialog that lists one row per modification of the groups in a diff block, each
 * rendered as HTML with a colored bar for its group type. setDifferences builds the row model and
 * preselects the clicked modification while the ignoreSelection flag is raised. A user selection
 * clears the overlay painter's highlights, adds the selected modifications, scrolls the comparison
 * view to the first of them and builds highlight placeholders. Mouse listeners track the hovered
 * row for shading, and the menu shortcut or context menu copies the selected messages to the
 * system clipboard.
 */
package com.inet.pdfc.gui.diffgroupdetail;

import com.inet.pdfc.config.Repository;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.text.WordBuilder;
import com.inet.pdfc.gui.ComparisonView;
import com.inet.pdfc.gui.GuiConstants;
import com.inet.pdfc.gui.ShapedDialog;
import com.inet.pdfc.gui.contextmenu.CopyContextMenu;
import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.results.painter.DiffBlockModel.DiffBlock;
import com.inet.pdfc.results.painter.DiffOverlayPainter;
import com.inet.pdfc.results.painter.GroupColors;
import com.inet.pdfc.results.painter.GroupedModification;
import com.inet.pdfc.util.RectangleUtils;

import inet.elements.PagedElement;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.View;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * A window which lists all differences of a given group.
 */
public class DiffGroupWindow extends ShapedDialog {

    /** maximum height of the list viewport */
    static final int MAX_HEIGHT = 400;

    /**
     * A DiffList, whose preferred viewport height is the sum of its row heights, capped at
     * MAX_HEIGHT, so the packed dialog grows with the number of rows up to that limit.
     */
    private JList<GroupedModification> list = new DiffList( this );

    /**
     * Built on the list's selection model, so the menu acts on the same rows as the keyboard copy.
     */
    private CopyContextMenu contextMenu;

    /**
     * Raised only while setDifferences swaps the model and preselects a row; the selection handler
     * clears it on the next non-adjusting event and returns before touching the highlights.
     */
    private boolean ignoreSelection = false;

    private DiffOverlayPainter highlighter;

    private JScrollPane scroller;

    /**
     * The block last passed to setDifferences, read back by the popup to test whether it is still
     * on screen; null before the first call.
     */
    private DiffBlock marker;

    /**
     * Row under the mouse pointer, or -1 when there is none; the renderer compares each row index
     * against it to pick the hover shade.
     */
    private int hoverIndex;

    /**
     * Creates a new DiffWindow
     *
     * @param parent reference to the parent window
     * @param highlighter diff highlighter needed to highlight modifications if a list
     *            element is selected
     */
    public DiffGroupWindow( Window parent, DiffOverlayPainter highlighter ) {
        super( parent, Messages.getMsg( "Label.Differences" ), false );
        this.highlighter = highlighter;

        initComponents();
    }

    private void initComponents() {
        list.setCellRenderer( new DiffCellRenderer() );
        list.setSelectionMode( ListSelectionModel.SINGLE_INTERVAL_SELECTION );
        DefaultListSelectionModel selectionModel = new DefaultListSelectionModel();
        list.setSelectionModel( selectionModel );
        list.setBackground( GuiConstants.darkestGray );
        scroller = new JScrollPane( list, javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                                    JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
        // Simple scroll mode repaints the whole visible list on each scroll step instead of
        // copying pixels, which suits rows whose HTML layout depends on width.
        scroller.getViewport().setScrollMode( JViewport.SIMPLE_SCROLL_MODE );
        scroller.setBackground( GuiConstants.darkestGray );
        addContent( scroller );
        setBackground( GuiConstants.darkestGray );
        contextMenu = new CopyContextMenu( list.getSelectionModel(), new CopyAction() );
        initListeners2();
    }

    private void initListeners2() {
        list.addListSelectionListener( new SelectionHandler() );
        // The platform's menu shortcut modifier is used, so this is Ctrl+C or Cmd+C depending on
        // the system.
        KeyStroke controlC = KeyStroke.getKeyStroke( KeyEvent.VK_C,
                                                     Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() );
        // WHEN_IN_FOCUSED_WINDOW lets the shortcut fire whenever this dialog has focus, even if
        // the list itself does not.
        list.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put( controlC, "copy" );
        list.getActionMap().put( "copy", new CopyAction() );
        addComponentListener( new ComponentAdapter() {
            @Override
            public void componentHidden( ComponentEvent e ) {
                // Resetting the scroll bar on hide makes the next set of differences start at the
                // top.
                scroller.getVerticalScrollBar().setValue( scroller.getVerticalScrollBar().getMinimum() );
            }

            @Override
            public void componentShown( ComponentEvent e ) {
                // Gives the list focus when the dialog appears, so keyboard selection works at
                // once.
                list.requestFocus();
            }
        } );
        MouseAdapter mouseHandler = new MouseAdapter() {

            @Override
            public void mousePressed( MouseEvent event ) {
                if( event.isPopupTrigger() ) {
                    contextMenu.showMenu( event );
                }
            }

            @Override
            public void mouseEntered( MouseEvent e ) {
                // JList.locationToIndex returns the nearest row even for points below the last
                // cell, and -1 only when the list is empty.
                hoverIndex = list.locationToIndex( new Point( e.getX(), e.getY() ) );
                list.repaint();
            }

            @Override
            public void mouseMoved( MouseEvent e ) {
                int currHoverIndex = hoverIndex;
                hoverIndex = list.locationToIndex( new Point( e.getX(), e.getY() ) );
                // Repainting only when the row changes avoids a full list repaint on every mouse
                // move.
                if( currHoverIndex != hoverIndex ) {
                    list.repaint();
                }
            }

            @Override
            public void mouseWheelMoved( MouseWheelEvent e ) {
                int prevHoverIndex = hoverIndex;
                // Wheel scrolling moves rows under a still pointer, so the hovered row must be
                // found again.
                hoverIndex = list.locationToIndex( new Point( e.getX(), e.getY() ) );
                if( prevHoverIndex != hoverIndex ) {
                    list.repaint();
                }
            }

            @Override
            public void mouseExited( MouseEvent e ) {
                hoverIndex = -1;
                list.repaint();
            }

            @Override
            public void mouseReleased( MouseEvent event ) {
                if( event.isPopupTrigger() ) {
                    contextMenu.showMenu( event );
                } else {
                    // A plain release rebuilds the placeholders from the painter's current
                    // modifications, even when the click did not change the selection and no
                    // selection event follows.
                    highlightAffected( Repository.get( ComparisonView.class ) );
                }
            }
        };
        list.addMouseListener( mouseHandler );
        list.addMouseMotionListener( mouseHandler );
        list.addMouseWheelListener( mouseHandler );

    }

    @Override
    protected void onClose( ActionEvent event ) {
        setVisible( false );
        // With the list width back at zero, the renderer's preferred size falls back to MAX_WIDTH
        // on the next layout.
        list.setSize( 0, 0 );
    }

    /**
     * Set the differences to display
     *
     * @param marker marker to display differences for
     * @param leftSide true if the marker belongs to the left, false if it
     *            belongs to the right side
     * @param clickedGroup diff group for which this details window should be opened.
     *            This diff group may be null.
     * @param clickedModification modification which triggered the detail window. This
     *            may be null.
     */
    public void setDifferences( DiffBlock marker, boolean leftSide,
                                DiffGroup clickedGroup, Modification clickedModification ) {
        // Row indexes change with the new model, so any old hover index would shade the wrong row.
        this.hoverIndex = -1;
        this.marker = marker;

        List<GroupedModification> modifications = new ArrayList<GroupedModification>();

        // Typed as Object so it can hold either the raw modification or the row that wraps it; if
        // no row wraps it, the raw modification is what gets passed to setSelectedValue.
        Object clickedGroupedModification = clickedModification;

        for( DiffGroup group : marker.getGroups() ) {
            // Groups with no modification list add no rows.
            if( group.getModifications() == null ) {
                continue;
            }

            for( Modification modification : group.getModifications() ) {
                GroupedModification groupedModification = new GroupedModification( modification, group, leftSide );
                modifications.add( groupedModification );
                // Matched by identity, so only the exact modification instance that was clicked
                // becomes the preselected row.
                if( modification == clickedModification ) {
                    clickedGroupedModification = groupedModification;
                }
            }
        }

        DiffListModel model = new DiffListModel( modifications );
        // The flag stays raised across both the model swap and the preselection, and is lowered
        // afterwards whether or not the handler consumed it.
        ignoreSelection = true;
        list.setModel( model );
        if( clickedGroupedModification != null ) {
            list.setSelectedValue( clickedGroupedModification, false );
        }
        ignoreSelection = false;
    }

    /**
     * @return the marker which details are currently displayed by this window.
     *         This may be null.
     */
    public DiffBlock getMarker() {
        return marker;
    }

    private class DiffCellRenderer extends JEditorPane implements ListCellRenderer {

        /**
         * Wrap width used while the list has not yet been laid out and reports a width of 0.
         */
        private static final int MAX_WIDTH = 400;

        private DiffGroup.GroupType groupType;

        public DiffCellRenderer() {
            setEditorKit( new HTMLEditorKit() );
            setEditable( false );
        }

        /**
         * One editor pane is reused for every row; the group type is stored here because paint
         * needs it after this method returns.
         */
        public Component renderCell( JList<? extends GroupedModification> list, GroupedModification value, int index, boolean isSelected,
                boolean isFocused ) {

            String labelText = new HtmlModificationFormatter().format( value.getModification() );
            groupType = value.getGroup().getType();
            setText( labelText );

            StringBuilder styleTxt = new StringBuilder();
            // Body text takes the pane's own font family and size, in white, with no margin or
            // padding, so rows stay compact.
            styleTxt.append( "body { font-family: " ).append( getFont().getFamily() ).append( "; " );
            styleTxt.append( "font-size: " ).append( getFont().getSize() ).append( "pt; color:" ).append( "#FFFFFF" ).append(
                                                                                                                               "; margin:0px; padding:0px; }" );
            ( (HTMLDocument) getDocument() ).getStyleSheet().addRule( styleTxt.toString() );
            ( (HTMLDocument) getDocument() ).getStyleSheet().addRule( "html { margin:0px; padding:0px; }" );

            // The 10 pixel left inset leaves room for the 4 pixel color bar that paint draws at x
            // = 3.
            setBorder( BorderFactory.createEmptyBorder( 2, 10, 2, 5 ) );

            // Selected and hovered rows get a brighter gray, selected rows plain gray117, hovered
            // rows a darker gray, and all others the list background.
            if( isSelected ) {
                if( index == hoverIndex ) {
                    setBackground( GuiConstants.gray117.brighter() );
                } else {
                    setBackground( GuiConstants.gray117 );
                }
            } else {
                if( index == hoverIndex ) {
                    setBackground( GuiConstants.gray117.darker() );
                } else {
                    setBackground( list.getBackground() );
                }
            }
            return this;
        }

        @Override
        public Dimension getPreferredSize() {
            Dimension superSize = super.getPreferredSize();

            // Wrapping is bound to the list's current width, so a resize of the list changes every
            // row's height.
            int realWidth = DiffGroupWindow.this.list.getWidth();
            if( realWidth == 0 ) {
                realWidth = MAX_WIDTH;
            }

            // Example: superSize.width 520 and realWidth 300 lays the root view out 300 wide,
            // reads its wrapped height h, and adds the border insets 10 + 5 and 2 + 2 to return
            // (315, h + 4).
            if( superSize.width > realWidth ) {
                View view = getUI().getRootView( this );
                view.setSize( realWidth, Integer.MAX_VALUE );
                int h = (int) view.getPreferredSpan( View.Y_AXIS );

                Insets borderInsets = null;
                Border border = getBorder();
                if( border != null ) {
                    borderInsets = border.getBorderInsets( this );
                }
                int horizontalInsets = borderInsets == null ? 0 : ( borderInsets.left + borderInsets.right );
                int verticalInsets = borderInsets == null ? 0 : ( borderInsets.top + borderInsets.bottom );

                return new Dimension( realWidth + horizontalInsets, h + verticalInsets );
            } else {
                return superSize;
            }
        }

        @Override
        public void paint( Graphics g ) {
            super.paint( g );
            // Drawn after the HTML so the group color bar stays on top: 4 pixels wide, starting at
            // (3, 2), and 4 pixels shorter than the row.
            g.setColor( GroupColors.getBaseColor( groupType ) );
            g.fillRect( 3, 2, 4, getSize().height - 4 );
        }

        @Override
        public Component getListCellRendererComponent( JList list, Object value, int row, boolean isSelected,
                boolean isFocused ) {
            return renderCell( list, (GroupedModification) value, row, isSelected, isFocused );
        }
    }

    private class SelectionHandler implements ListSelectionListener {

        @Override
        public void valueChanged( ListSelectionEvent event ) {
            // Waiting for the final event avoids redoing highlights while a drag selection is
            // still in progress.
            if( event.getValueIsAdjusting() ) {
                // do nothing if the user is still selecting
                return;
            }

            // Scrolling happens before the ignore check, so a preselected row is brought into view
            // even when highlighting is skipped.
            Rectangle rect = list.getCellBounds( list.getMinSelectionIndex(), list.getMaxSelectionIndex() );
            if( rect != null ) {
                list.scrollRectToVisible( rect );
            }
            if( ignoreSelection ) {
                ignoreSelection = false;
                return;
            }

            ComparisonView viewer = Repository.get( ComparisonView.class );
            // Clearing first makes the painter's set exactly the current selection;
            // highlightAffected later reads that same set.
            highlighter.clearHighlights();

            int counter = 0;

            for( int index : list.getSelectedIndices() ) {
                GroupedModification mod = (GroupedModification) list.getModel().getElementAt( index );
                highlighter.addModification( mod.getModification() );
                // Only the first selected row drives scrolling, so selecting a range does not jump
                // the view once per row.
                if( counter == 0 ) {
                    // scroll to the first element on the left and the right side
                    PagedElement left = firstElement( mod.getModification().getAffectedElements( true ) );
                    PagedElement right = firstElement( mod.getModification().getAffectedElements( false ) );
                    viewer.scrollToElements( mod.getGroup(), left, right );
                }
                counter++;
            }
            highlightAffected( viewer );
            viewer.repaint();
        }
    }

    /**
     * Returns null for a null or empty list, which scrollToElements receives for a side with
     * nothing affected.
     */
    private PagedElement firstElement( List<PagedElement> affected ) {
        if( affected == null || affected.size() == 0 ) {
            return null;
        }
        return affected.get( 0 );
    }

    private class CopyAction extends AbstractAction implements ClipboardOwner {

        @Override
        public void actionPerformed( ActionEvent event ) {
            StringBuilder clipboardContent = new StringBuilder();
            for( Object object : list.getSelectedValuesList() ) {
                if( clipboardContent.length() != 0 ) {
                    clipboardContent.append( "\n" );
                }
                String message = null;

                if( object instanceof GroupedModification ) {
                    message = ( (GroupedModification) object ).getModification().getMessage();
                }
                clipboardContent.append( message );
            }
            if( clipboardContent.length() > 0 ) {
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                // Turns the escaped angle brackets in the messages back into literal characters
                // for the clipboard text.
                String content = clipboardContent.toString().replace( "&lt;", "<" ).replace( "&gt;", ">" );
                clipboard.setContents( new StringSelection( content ), this );
            }
        }

        /**
         * Nothing needs releasing when another owner takes the clipboard.
         */
        @Override
        public void lostOwnership( Clipboard clipboard, Transferable contents ) {
        }
    }

    private void highlightAffected( ComparisonView viewer ) {
        // The modifications currently held by the highlighter, which is the selection set by the
        // handler, or whatever the painter holds when called from a mouse release.
        Set<Modification> selected = highlighter.getModifications2();
        ArrayList<JComponent> placeHolder = new ArrayList<JComponent>();
        for( Modification modification : selected ) {
            // Each side is merged on its own: consecutive elements on the same page whose bounds
            // overlap vertically are joined into one rectangle, and a break starts a new one.
            for( boolean leftSide : new boolean[] { true, false } ) {
                List<PagedElement> elements = modification.getAffectedElements( leftSide );
                if( elements == null || elements.size() == 0 ) {
                    continue;
                }
                int currPageIndex = elements.get( 0 ).getPageIndex();
                Rectangle currRect = RectangleUtils.getElementBounds( elements.get( 0 ) );

                for( int i = 1; i < elements.size(); i++ ) {
                    PagedElement element = elements.get( i );
                    int pageIndex = element.getPageIndex();
                    Rectangle rect = RectangleUtils.getElementBounds( element );
                    // Example: A on page 2 at y 100–110 and B on page 2 at y 105–115 union into
                    // one rectangle; a following C on page 3 flushes it and starts anew, giving
                    // two placeholders.
                    if( pageIndex == currPageIndex && WordBuilder.overlapsVertically( currRect, rect ) ) {
                        currRect = currRect.union( rect );
                    } else {
                        addHighlight( viewer, placeHolder, currRect, currPageIndex, leftSide );
                        currPageIndex = pageIndex;
                        currRect = rect;
                    }
                }
                // Flushes the last open rectangle, which the loop never adds itself; a single
                // element reaches only this line.
                addHighlight( viewer, placeHolder, currRect, currPageIndex, leftSide );
            }
        }
        GroupHighlighter.highlight( viewer, placeHolder );
    }

    private void addHighlight( ComparisonView viewer, ArrayList<JComponent> placeHolder, Rectangle bounds, int pageIndex,
                               boolean leftSide ) {
        Rectangle scaled = RectangleUtils.scale( viewer.getZoom(), bounds );
        // Element bounds are page-relative, so the page offset scaled by zoom is added; at zoom 2
        // an offset of 1000 and a scaled y of 100 give y 2100.
        scaled.y = (int) ( scaled.y + viewer.getModel().getPage( pageIndex, leftSide ).getPageOffset() *
                viewer.getZoom() );
        placeHolder.add( GroupHighlighter.createPlaceholder( scaled, pageIndex, viewer, leftSide ) );
    }
}
