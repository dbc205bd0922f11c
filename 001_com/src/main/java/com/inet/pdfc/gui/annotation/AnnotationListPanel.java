/*
 * Lists the annotation highlights of a comparison in a settings panel, grouped by page and side.
 * On each highlight update from the result model, the listener rebuilds the list: one Integer
 * header per page and side, followed by that page's entries sorted by position. The same pass
 * refills a map from each highlight to its entry. A user selection scrolls the comparison view to
 * the highlight and flashes it. selectHighlight selects an entry from code and sets a flag so that
 * listener stays silent. CaptionView draws each entry; a checkbox switches annotation visibility
 * in the model, and a context menu or shortcut copies the caption.
 */
package com.inet.pdfc.gui.annotation;

import com.inet.pdfc.config.FilterType;
import com.inet.pdfc.config.Repository;
import com.inet.pdfc.generator.filter.HighlightFilter;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.gui.ComparisonView;
import com.inet.pdfc.gui.contextmenu.BasePopupMenu;
import com.inet.pdfc.gui.diffgroupdetail.DiffListModel;
import com.inet.pdfc.gui.diffgroupdetail.GroupHighlighter;
import com.inet.pdfc.gui.settings.CompareModePanel;
import com.inet.pdfc.gui.settings.HostedSettingsPanel;
import com.inet.pdfc.gui.settings.SettingsHost;
import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.ui.PDFCTiledBorder;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class AnnotationListPanel extends HostedSettingsPanel {

    /**
     * Paints one entry: background, a coloured marker strip at the right edge, wrapped caption
     * lines, and the type label at the bottom right. Its preferred height comes from the same
     * layout routine, run without drawing.
     */
    private class CaptionView extends JComponent {

        private static final int MIN_HEIGHT = 40;

        private static final int MARKER_WIDTH = 16;

        /**
         * Entry being rendered; setItem must run before painting, because paintComponent reads it
         * without a null check.
         */
        private HighlightEntry item;

        /**
         * One attributed string per caption line, each carrying the caption font so
         * LineBreakMeasurer measures with it.
         */
        private AttributedString[] lines;

        /**
         * Width available for the text layout
         */
        private int width;

        /**
         * A null or empty caption is replaced by a bracketed placeholder message, so there is
         * always text to lay out.
         */
        private void setItem( HighlightEntry item ) {
            this.item = item;
            String caption = (item.highlight.getCaption() != null && !item.highlight.getCaption().isEmpty()
                            ? item.highlight.getCaption()
                            : "[" + Messages.getMsg( "Settings.Annotation.NoText" ) + "]");

            // Each \n and each \r is a separate break, so "a\r\nb" becomes "a", "", "b": three
            // lines, with a blank middle one. String.split drops trailing empty strings.
            String[] broken = caption.split( "\n|\r" );
            lines = new AttributedString[broken.length];
            for( int i = 0; i < broken.length; i++ ) {
                // ensure there is _something_ to draw so we get a valid text range
                // for measuring/layout
                String line = broken[i].isEmpty() ? " " : broken[i];

                lines[i] = new AttributedString( line );
                lines[i].addAttribute( TextAttribute.FONT, captionFont );
            }
        }

        @Override
        protected void paintComponent( Graphics g ) {
            // This local shadows the width field: painting uses the real component width, while
            // getPreferredSize uses the field set by the renderer.
            int width = getWidth();
            int height = getHeight();

            g.setColor( getBackground() );
            g.fillRect( 0, 0, width, height );

            Graphics2D g2d = (Graphics2D)g;

            g.setColor( item.highlight.getColor() );

            // The marker strip is 16 px wide and ends one pixel in from the right edge.
            g.fillRect( getWidth() - MARKER_WIDTH - 1, 0, MARKER_WIDTH, getHeight() - 1 );

            g.setColor( Color.BLACK );
            // TextLayout.draw uses the current colour of the graphics, so black must be set before
            // layoutText draws the caption.
            layoutText( g2d, width );

            g.setColor( Color.DARK_GRAY );

            String type = getTypeLabel();
            g.setFont( captionFont );
            // Right-aligns the label left of the marker strip and the right inset, with its
            // descent touching the bottom edge.
            g.drawString(
                          type,
                          width - g2d.getFontMetrics().stringWidth( type ) - MARKER_WIDTH - getInsets().right - 1,
                          height - g2d.getFontMetrics().getDescent() );
        }

        private String getTypeLabel() {
            return Messages.getMsg( "Settings.Annotation.Type." + item.highlight.getType() );
        }

        /**
         * Wraps every line to the width left after the insets and the marker, draws when g2d is
         * non-null, and returns the height used, including the bottom inset. A null g2d measures
         * with a default FontRenderContext, so getPreferredSize works outside painting.
         */
        private int layoutText( Graphics2D g2d, int width ) {
            Insets insets = getInsets();
            FontRenderContext frc = g2d == null ? new FontRenderContext( null, false, false )
                            : g2d.getFontRenderContext();
            float drawPosX = insets.left;
            float drawPosY = insets.top;
            // Example: a width of 300 with 3 px insets on each side gives 300 - 6 - 16 = 278.
            int wrappingWidth = width - (insets.left + insets.right + MARKER_WIDTH);

            double lastLineWidth = 0;
            for( AttributedString s : lines ) {
                AttributedCharacterIterator paragraph = s.getIterator();
                int paragraphEnd = paragraph.getEndIndex();
                LineBreakMeasurer lineMeasurer = new LineBreakMeasurer( paragraph, frc );

                // Get lines from lineMeasurer until the entire
                // paragraph has been displayed.
                while( lineMeasurer.getPosition() < paragraphEnd ) {

                    // Retrieve next layout.
                    TextLayout layout = lineMeasurer.nextLayout( wrappingWidth );

                    // baseline of this line
                    float drawAscentY = drawPosY + layout.getAscent();

                    // Draw the TextLayout; right-to-left lines are aligned to the right edge.
                    if( g2d != null ) {
                        float visibleLayoutWidth = layout.isLeftToRight() ? 0 : (wrappingWidth - layout.getAdvance());
                        layout.draw( g2d, drawPosX + visibleLayoutWidth, drawAscentY );
                    }

                    // Move y-coordinate by the sum of the
                    // ascent, descent, and leading of the TextLayout.
                    drawPosY = drawAscentY + layout.getDescent() + layout.getLeading();
                    // Overwritten for each wrapped line, so after the loops it holds only the
                    // width of the very last line.
                    lastLineWidth = layout.getBounds().getWidth();
                }
            }
            FontMetrics fr = getFontMetrics( captionFont );
            if( lastLineWidth > wrappingWidth - fr.stringWidth( getTypeLabel() ) - 4 ) {
                // the last line would overlap the type label, reserve an extra line for it
                drawPosY += fr.getHeight();
            }
            return (int)(drawPosY + insets.bottom);
        }

        @Override
        public Dimension getPreferredSize() {
            // Never shorter than MIN_HEIGHT, 40 px, even for a one-line caption.
            return new Dimension( width, Math.max( MIN_HEIGHT, layoutText( null, width ) ) );
        }
    }

    /**
     * Keeps the base renderer for header rows and swaps in the single shared CaptionView for
     * entries, reconfiguring it on every call.
     */
    private class CaptionCellRenderer extends AnnotationListCellRenderer {

        private CaptionView captionView = new CaptionView();

        {
            setRendererComponent( captionView );
        }

        @Override
        public Component getListCellRendererComponent( JList<? extends Object> list, Object value, int index,
                                                       boolean isSelected, boolean cellHasFocus ) {
            Component renderer = super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
            // The base renderer returned its own panel, which is used for non-entry rows such as
            // page headers, so it is passed through unchanged.
            if( renderer == getPanel() ) {
                // separation panel
                return renderer;
            }

            captionView.setItem( (HighlightEntry)value );
            Border outer = BorderFactory.createEmptyBorder( 3, 3, 3, 3 );
            captionView.setBorder( outer );
            captionView.setOpaque( true );
            // getPreferredSize wraps at this width. Because the list tracks the viewport width,
            // this equals the visible width.
            captionView.width = list.getWidth();

            return captionView;
        }
    }

    /**
     * Pairs a highlight with its page index and side. Natural order is by y, then by x.
     */
    private static class HighlightEntry implements Comparable {

        private HighlightData.Highlight highlight;

        private int pageIndex;

        private boolean forward;

        /**
         * @param highlight {@link HighlightData.Highlight}
         * @param pageIndex the index of the highlights page.
         * @param forward the side of the highlight
         */
        private HighlightEntry( HighlightData.Highlight highlight, int pageIndex, boolean forward ) {
            this.highlight = highlight;
            this.pageIndex = pageIndex;
            this.forward = forward;
        }

        /**
         * Compare of the highlight by the position of the highlight.
         *
         * @param other the other entry.
         * @return the difference of the y positions, or of the x positions if those are equal
         */
        public int compareByPosition( HighlightEntry other ) {
            // Example: y 100 against 100 ties, so x 20 against 50 gives -30 and the first entry
            // sorts earlier.
            int tmp = highlight.y - other.highlight.y;
            return tmp == 0 ? (highlight.x - other.highlight.x) : tmp;
        }

        @Override
        public int compareTo( Object object ) {
            return compareByPosition( (HighlightEntry)object );
        }

    }

    private static final Font captionFont = AnnotationListCellRenderer.DEFAULT_FONT;

    private JList<Object> list;

    /**
     * Highlight to entry, rebuilt on each highlight update; selectHighlight uses it to find the
     * list element for a highlight.
     */
    private Map<HighlightData.Highlight, HighlightEntry> map = new HashMap<>();

    private JComponent contentView;

    /**
     * True only while selectHighlight changes the selection, so the selection listener skips
     * scrolling and flashing.
     */
    private boolean suppressSelectionEvents = false;

    private JCheckBox visibilityBox;

    private JPopupMenu popupMenu;

    /**
     * Copies the caption of the selected entry to the system clipboard; header rows are ignored.
     * The popup item and the list's key binding share this action.
     */
    private Action copyAction = new AbstractAction( Messages.getMsg( "Contextmenu.copy" ) ) {
        {
            putValue( MNEMONIC_KEY, KeyEvent.VK_C );
        }

        @Override
        public void actionPerformed( ActionEvent e ) {
            Object c = list.getSelectedValue();
            if( c instanceof HighlightEntry ) {
                Toolkit.getDefaultToolkit().getSystemClipboard()
                                .setContents( new StringSelection( ((HighlightEntry)c).highlight.getCaption() ), null );
            }
        }
    };

    /**
     * @param settingsHost the base settings panel.
     * @param view the comparison
     */
    public AnnotationListPanel( SettingsHost settingsHost, ComparisonView view ) {
        super( settingsHost, view );
        // buildContent creates the list and the checkbox, which the model listener registered
        // below relies on.
        contentView = buildContent();

        popupMenu = new BasePopupMenu();
        JMenuItem copyItem = new JMenuItem( copyAction );
        // The shortcut shown in the menu matches the list's own input binding, which is set up in
        // buildContent.
        copyItem.setAccelerator( KeyStroke.getKeyStroke( 'C', Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ) );
        popupMenu.add( copyItem );
        settingsHost.getModel().addChangeListener( new ResultModel.ResultModelChangeListener() {

            @Override
            public void modelChanged( ResultModel.ChangeInfo info ) {
                switch( info.getType() ) {
                    // Only highlight updates rebuild the list; other change types are ignored.
                    case HIGHLIGHT_UPDATE:
                        //refresh lists
                        List<Object> items = new ArrayList<>();
                        // Cleared first so that selectHighlight cannot find entries left over from
                        // an earlier result.
                        map.clear();
                        ResultModel model = info.getSource();
                        HighlightFilter.PageHighlights highlights = (HighlightFilter.PageHighlights)model.getHighlightData( FilterType.ANNOTATION );
                        if( highlights != null ) {
                            int pageCount = model.getMaxPageCount();
                            for( int pageIndex = 0; pageIndex < pageCount; pageIndex++ ) {
                                // Side 0 is the forward side, so for each page its entries come
                                // before those of the other side.
                                for( byte side = 0; side < 2; side++ ) {
                                    boolean forward = side == 0;
                                    List<HighlightData.Highlight> h = highlights.getPageHighlights( pageIndex, forward );
                                    if( h == null || h.size() == 0 ) {
                                        continue;
                                    }
                                    // The header encodes the page number and side: page index 2
                                    // gives 3 when forward and -3 otherwise. The +1 is needed
                                    // because page index 0 would give 0 for both sides.
                                    Integer header = Integer.valueOf( (pageIndex + 1) * (forward ? 1 : -1) );
                                    items.add( header );
                                    List<HighlightEntry> subItems = new ArrayList<>( h.size() );
                                    for( HighlightData.Highlight hh : h ) {
                                        HighlightEntry he = new HighlightEntry( hh, pageIndex, forward );
                                        map.put( hh, he );
                                        subItems.add( he );
                                    }
                                    // Sorts by compareTo, top to bottom, then left to right within
                                    // a page.
                                    Collections.sort( subItems );
                                    items.addAll( subItems );
                                }
                            }

                            DiffListModel lModel = new DiffListModel( items );
                            list.setModel( lModel );
                            // The list model and its selection model are replaced together, so the
                            // selection model always wraps the current items.
                            list.setSelectionModel( new AnnotationListCellRenderer.AnnotationSelectionModel( lModel ) );
                        }
                        // Without annotation data the old list model stays, but items is empty, so
                        // the checkbox is disabled.
                        visibilityBox.setEnabled( !items.isEmpty() );
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void errorOcurred( Throwable throwable, boolean isOriginal, BasePresenter.ERROR_SOURCE source ) {
            }
        } );
    }

    private JComponent buildContent() {
        // Tracking the viewport width stops horizontal scrolling and lets captions wrap to the
        // visible width.
        list = new JList<Object>() {

            @Override
            public boolean getScrollableTracksViewportWidth() {
                return true;
            }
        };
        JScrollPane scrollPane = new JScrollPane( list, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
        list.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        list.setCellRenderer( new CaptionCellRenderer() );
        list.addListSelectionListener( new ListSelectionListener() {

            @Override
            public void valueChanged( ListSelectionEvent e ) {
                if( suppressSelectionEvents ) {
                    return;
                }
                Object val = list.getSelectedValue();
                if( val instanceof HighlightEntry ) {
                    // ensure visibility of highlights
                    if( !visibilityBox.isSelected() ) {
                        // Setting the checkbox fires its item listener, which turns annotation
                        // highlights on in the model.
                        visibilityBox.setSelected( true );
                    }
                    HighlightEntry he = (HighlightEntry)val;
                    ComparisonView view = Repository.get( ComparisonView.class );
                    Rectangle2D bounds = he.highlight.getBounds2D();
                    // Moves the highlight from page coordinates to the whole document by adding
                    // the page offset. Example: y 50 on a page with offset 1200 becomes 1250.
                    bounds.setRect(
                                    bounds.getX(),
                                    bounds.getY() + getHost().getModel().getPage( he.pageIndex, he.forward ).getPageOffset(),
                                    bounds.getWidth(), bounds.getHeight() );
                    // Scales the rectangle by the zoom: with a zoom of 2, y 1250 becomes 2500.
                    Rectangle zoomedBounds = AffineTransform.getScaleInstance( view.getZoom(), view.getZoom() ).createTransformedShape( bounds ).getBounds();
                    view.scrollToRect( zoomedBounds, he.forward );
                    GroupHighlighter.highlight( view, Collections.singletonList( GroupHighlighter.createPlaceholder( zoomedBounds, he.pageIndex, view, he.forward ) ) );
                }
            }
        } );
        list.addMouseListener( new MouseAdapter() {

            @Override
            public void mousePressed( MouseEvent e ) {
                checkPopup( e );
            }

            @Override
            public void mouseReleased( MouseEvent e ) {
                checkPopup( e );
            }

            private void checkPopup( MouseEvent e ) {
                // The popup trigger is checked on both press and release, because platforms differ
                // on which of the two events is the trigger.
                if( e.isPopupTrigger() ) {
                    // Selects the row under the pointer so copy acts on it; this fires the
                    // selection listener, which scrolls the view to that entry.
                    list.setSelectedIndex( list.locationToIndex( e.getPoint() ) );
                    popupMenu.show( list, e.getX(), e.getY() );
                }
            }
        } );

        list.getInputMap( JComponent.WHEN_FOCUSED ).put( KeyStroke.getKeyStroke( KeyEvent.VK_C,
                                                                                 Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ),
                                                         "copy" );
        list.getActionMap().put( "copy", copyAction );

        // Simple scroll mode repaints the whole visible area on each scroll instead of copying
        // pixels.
        scrollPane.getViewport().setScrollMode( JViewport.SIMPLE_SCROLL_MODE );
        scrollPane.setBorder( new PDFCTiledBorder() );
        scrollPane.setBackground( new Color( 0xeeeeee ) );
        JPanel result = new JPanel( new BorderLayout( 0, 6 ) );
        result.add( scrollPane );
        visibilityBox = new JCheckBox( Messages.getMsg( "Settings.Annotation.Visibility" ) );
        visibilityBox.setSelected( true );
        // Stays disabled until a highlight update delivers entries.
        visibilityBox.setEnabled( false );
        visibilityBox.addItemListener( new ItemListener() {

            @Override
            public void itemStateChanged( ItemEvent e ) {
                // Stores the visibility in the model, then repaints the view so the change shows
                // at once.
                getHost().getModel().setHighlightVisibile( FilterType.ANNOTATION, e.getStateChange() == ItemEvent.SELECTED );
                Repository.get( ComparisonView.class ).repaint();
            }
        } );
        result.add( visibilityBox, BorderLayout.NORTH );
        result.setOpaque( false );
        result.setBorder( BorderFactory.createEmptyBorder( 5, 7, 5, 0 ) );
        JPanel content = new CompareModePanel();
        // One column, with two rows: 25 px for the label and the rest for the list and checkbox.
        content.setLayout( new TableLayout( new double[]{TableLayout.FILL}, new double[]{25, TableLayout.FILL} ) );
        content.setOpaque( false );
        content.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 0 ) );
        content.add( createLabel( "Annotation.Label" ), "0,0" );
        content.add( result, "0,1" );
        return content;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JComponent getContent() {
        return contentView;
    }

    /**
     * Select the passed result in the view.
     *
     * @param resultForward the result to select
     */
    public void selectHighlight( HighlightData.Highlight resultForward ) {
        // An unknown highlight maps to null, and setSelectedValue(null) clears the selection. The
        // flag brackets the call so the listener ignores this change.
        suppressSelectionEvents = true;
        list.setSelectedValue( map.get( resultForward ), true );
        suppressSelectionEvents = false;
    }
}
