package com.inet.pdfc.plugin.docxparser.document.paragraph;

import com.inet.pdfc.plugin.docxparser.document.DocumentContext;
import com.inet.pdfc.plugin.docxparser.document.elements.DocumentElement;
import com.inet.pdfc.plugin.docxparser.document.elements.style.FrameProperties;
import com.inet.pdfc.plugin.docxparser.document.elements.style.Indentation;
import com.inet.pdfc.plugin.docxparser.document.elements.style.NumberingLevel;
import com.inet.pdfc.plugin.docxparser.document.elements.style.ParagraphSpacing;
import com.inet.pdfc.plugin.docxparser.document.elements.style.ResolvedStyle;
import com.inet.pdfc.plugin.docxparser.document.elements.style.RunStyle;
import com.inet.pdfc.plugin.docxparser.document.elements.style.RunStyle2;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.ContentElement;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.ElementStyles;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.Field2;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.FieldCharElement;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.ListLabel;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.TabStop;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.EmptyRowElement;
import com.inet.pdfc.plugin.docxparser.layout.LayoutFactory;
import com.inet.pdfc.plugin.docxparser.layout.ParagraphLayout;
import com.inet.pdfc.plugin.docxparser.view.PageProperties;
import com.inet.pdfc.plugin.docxparser.view.drawing.BorderDrawer;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STFldCharType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTabJc;

/**
 * A paragraph of the document: its content elements (text runs, tabs, breaks, drawings, fields ...) and the paragraph
 * properties that the layout uses, like spacing, indentation, alignment, tab stops, numbering and the keep and break
 * rules.
 */
public class Paragraph implements DocumentElement {

    private final List<ContentElement> children = new ArrayList<>();

    private ResolvedStyle parentStyle;

    private String styleId;

    private RunStyle2 defaultProps;

    /** the run style of the paragraph mark */
    private RunStyle paragraphStyle;

    /** the shading color */
    private Color color;

    /** contextual spacing: no spacing between paragraphs of the same style */
    private Boolean keepNext;

    /** widow and orphan control */
    private Boolean visibleOverride;

    /** keep all lines of the paragraph on one page */
    private boolean keepLines;

    /** keep the paragraph on the page of the next paragraph */
    private boolean keepWithNext;

    private boolean pageBreakBefore;

    /** the text frame of a positioned paragraph */
    private FrameProperties frame;

    private ElementStyles border;

    private ParagraphSpacing spacing;

    private Indentation indent;

    private STJc.Enum alignment = STJc.LEFT;

    private List<TabStop> tabStops = new ArrayList<>();

    private ListLabel listLabel;

    /** the section properties if this paragraph ends a section */
    private PageProperties view;

    private boolean visible = true;

    private boolean merged;

    /** index of the next child to check for fields */
    private int fieldIndex;

    @Override
    public boolean isEmpty() {
        for( ContentElement child : children ) {
            if( !(child instanceof EmptyRowElement) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * A paragraph does not know its container.
     * @return always null
     */
    @Override
    public DocumentElement getParent() {
        return null;
    }

    @Override
    public LayoutFactory getLayout() {
        return new ParagraphLayout( this );
    }

    /**
     * @return the spacing of this paragraph, never null
     */
    @Override
    public ParagraphSpacing getStyle() {
        if( spacing == null ) {
            spacing = ParagraphSpacing.createEmpty();
        }
        return spacing;
    }

    /**
     * Sets the spacing of this paragraph.
     * @param spacing the spacing
     */
    public void setRunStyle( ParagraphSpacing spacing ) {
        this.spacing = spacing;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    /**
     * @param visible false if the paragraph carries run properties
     */
    public void setVisible( boolean visible ) {
        this.visible = visible;
    }

    @Override
    public DocumentElement copy() {
        Paragraph copy = new Paragraph();
        copy.children.addAll( children );
        copy.parentStyle = parentStyle;
        copy.styleId = styleId;
        copy.defaultProps = defaultProps;
        copy.paragraphStyle = paragraphStyle;
        copy.color = color;
        copy.keepNext = keepNext;
        copy.visibleOverride = visibleOverride;
        copy.keepLines = keepLines;
        copy.keepWithNext = keepWithNext;
        copy.pageBreakBefore = pageBreakBefore;
        copy.frame = frame;
        copy.border = border;
        copy.spacing = spacing;
        copy.indent = indent;
        copy.alignment = alignment;
        copy.tabStops = new ArrayList<>( tabStops );
        copy.listLabel = listLabel;
        copy.view = view;
        copy.visible = visible;
        return copy;
    }

    public List<ContentElement> getChildren() {
        return children;
    }

    public ContentElement getChild( int index ) {
        return children.get( index );
    }

    public int childCount() {
        return children.size();
    }

    public void addChild( ContentElement child ) {
        children.add( child );
    }

    public void removeChild( ContentElement child ) {
        children.remove( child );
    }

    public void removeChildAt( int index ) {
        children.remove( index );
    }

    /**
     * Applies the next field of this paragraph. A field that begins and ends within this paragraph is replaced by a
     * single {@link Field2}. A field character whose counterpart lies in another paragraph is returned unchanged.
     * @param context the document context
     * @return the field or field character, or null if there is none left
     */
    public ContentElement applyField( DocumentContext context ) {
        for( int i = fieldIndex; i < children.size(); i++ ) {
            if( children.get( i ) instanceof FieldCharElement ) {
                FieldCharElement fieldChar = (FieldCharElement)children.get( i );
                int end = STFldCharType.BEGIN.equals( fieldChar.getFieldCharType() ) ? findFieldEnd( i ) : -1;
                fieldIndex = i + 1;
                if( end < 0 ) {
                    return fieldChar;
                }
                List<ContentElement> parts = children.subList( i, end + 1 );
                Field2 field = new Field2( new ArrayList<>( parts ), context );
                parts.clear();
                children.add( i, field );
                return field;
            }
        }
        fieldIndex = children.size();
        return null;
    }

    /**
     * @param begin the index of a field begin
     * @return the index of the matching field end, or -1 if the field does not end in this paragraph
     */
    private int findFieldEnd( int begin ) {
        int depth = 0;
        for( int i = begin; i < children.size(); i++ ) {
            if( children.get( i ) instanceof FieldCharElement ) {
                STFldCharType.Enum type = ((FieldCharElement)children.get( i )).getFieldCharType();
                if( STFldCharType.BEGIN.equals( type ) ) {
                    depth++;
                } else if( STFldCharType.END.equals( type ) && --depth == 0 ) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Takes the paragraph style: its spacing, indentation and tab stops become the base of this paragraph's own.
     * @param style the paragraph style
     * @param styleId the id of the style
     * @param context the document context
     */
    public void applyStyle( ResolvedStyle style, String styleId, DocumentContext context ) {
        this.parentStyle = style;
        this.styleId = styleId;
        ParagraphSpacing styleSpacing = style.getParagraphSpacing( true );
        this.spacing = styleSpacing != null ? styleSpacing : context.getDefaultSpacing();
        this.indent = style.getIndent();
        List<TabStop> styleTabs = style.getTabStops();
        if( styleTabs != null ) {
            mergeTabStops( styleTabs );
        }
    }

    /**
     * Makes this paragraph an item of a numbered or bulleted list: creates the label and takes the indentation and tab
     * stops of the list level.
     * @param context the document context
     * @param numId the numbering id
     * @param level the list level
     */
    public void applyStyleRange( DocumentContext context, int numId, int level ) {
        NumberingLevel numbering = context.getNumberingLevel( numId, level );
        if( numbering == null ) {
            return;
        }
        listLabel = new ListLabel( context, numId, level, defaultProps );
        listLabel.computeLabel( context );
        indent = Indentation.merge( numbering.getIndent(), indent );
        if( numbering.getTabs() != null ) {
            mergeTabStops( numbering.getTabs() );
        }
    }

    /**
     * Sets the direct indentation; values it leaves unset are taken from the style and list level.
     * @param direct the indentation of the paragraph properties
     */
    public void mergeStyle( Indentation direct ) {
        indent = Indentation.merge( direct, indent );
    }

    /**
     * @return the indentation to lay out with
     */
    public Indentation computeStyle() {
        return indent != null ? indent : new Indentation( null, null, null, null );
    }

    /**
     * Adds tab stops. A stop replaces the one at the same position, a cleared stop removes it.
     * @param tabs the tab stops to add
     */
    public void mergeTabStops( List<TabStop> tabs ) {
        for( TabStop tab : tabs ) {
            tabStops.removeIf( t -> t.getPosition() == tab.getPosition() );
            if( !STTabJc.CLEAR.equals( tab.getJustification() ) ) {
                tabStops.add( tab );
            }
        }
        tabStops.sort( Comparator.comparingInt( TabStop::getPosition ) );
    }

    /**
     * @return the tab stops ordered by position
     */
    public TabStop[] getTabStops() {
        return tabStops.toArray( new TabStop[0] );
    }

    /**
     * Creates the fonts of all children, so that their run styles carry the font metrics.
     * @param context the document context
     */
    public void updateSubelement( DocumentContext context ) {
        for( ContentElement child : children ) {
            if( child.getStyle() != null ) {
                context.createFont( child.getStyle() );
            }
        }
        if( paragraphStyle != null ) {
            context.createFont( paragraphStyle );
        }
    }

    /**
     * @return true if the paragraph is positioned by a text frame
     */
    public boolean hasDrawingPosition() {
        return frame != null;
    }

    /**
     * Moves the content of this paragraph into a drawing that is placed like its text frame.
     * @param context the document context
     */
    public void wrapInDrawing( DocumentContext context ) {
        Paragraph content = (Paragraph)copy();
        content.frame = null;
        children.clear();
        children.add( BorderDrawer.paragraphShape( content, frame ) );
    }

    public void setPendingField( FrameProperties frame ) {
        this.frame = frame;
    }

    public boolean hasListLabel() {
        return listLabel != null;
    }

    public ListLabel getListLabel() {
        return listLabel;
    }

    public ResolvedStyle getParentStyle() {
        return parentStyle;
    }

    public String getStyleId() {
        return styleId;
    }

    public void setDefaultProps( RunStyle2 defaultProps ) {
        this.defaultProps = defaultProps;
    }

    public RunStyle getParagraphStyle() {
        return paragraphStyle;
    }

    public void setParagraphStyle( RunStyle paragraphStyle ) {
        this.paragraphStyle = paragraphStyle;
    }

    public void setColor( Color color ) {
        this.color = color;
    }

    public Boolean getKeepNext() {
        return keepNext;
    }

    /**
     * @param keepNext contextual spacing
     */
    public void setKeepNext( Boolean keepNext ) {
        this.keepNext = keepNext;
    }

    public Boolean getVisibleOverride() {
        return visibleOverride;
    }

    /**
     * @param visibleOverride widow control
     */
    public void setVisibleOverride( Boolean visibleOverride ) {
        this.visibleOverride = visibleOverride;
    }

    public boolean isWidowControl() {
        return Boolean.TRUE.equals( visibleOverride );
    }

    /**
     * @param keepLines true to keep all lines of the paragraph on one page
     */
    public void setHidden( boolean keepLines ) {
        this.keepLines = keepLines;
    }

    public boolean isKeepLinesTogether() {
        return keepLines;
    }

    /**
     * @param keepWithNext true to keep the paragraph on the page of the next paragraph
     */
    public void setKeepTogether( boolean keepWithNext ) {
        this.keepWithNext = keepWithNext;
    }

    public boolean isPageBreakBefore() {
        return pageBreakBefore;
    }

    public void setPageBreakBefore( boolean pageBreakBefore ) {
        this.pageBreakBefore = pageBreakBefore;
    }

    public ElementStyles getBorder() {
        return border;
    }

    public void setBorder( ElementStyles border ) {
        this.border = border;
    }

    public STJc.Enum getAlignment() {
        return alignment;
    }

    public void setAlignment( STJc.Enum alignment ) {
        this.alignment = alignment;
    }

    /**
     * Sets the alignment by the name of a Word, DrawingML or spreadsheet alignment, like "left", "ctr" or "justify".
     * Unknown names, like "general", give a left alignment.
     * @param name the name of the alignment
     */
    public void setAlignmentByName( String name ) {
        switch( name ) {
            case "left":
            case "l":
            case "start":
                alignment = STJc.LEFT;
                break;
            case "center":
            case "ctr":
            case "center_selection":
                alignment = STJc.CENTER;
                break;
            case "right":
            case "r":
            case "end":
                alignment = STJc.RIGHT;
                break;
            case "justify":
            case "just":
            case "both":
            case "distributed":
            case "dist":
                alignment = STJc.BOTH;
                break;
            default:
                alignment = STJc.LEFT;
        }
    }

    public PageProperties getView() {
        return view;
    }

    /**
     * @param view the section properties of the section that this paragraph ends
     */
    public void setView( PageProperties view ) {
        this.view = view;
    }

    public boolean isMerged() {
        return merged;
    }

    /**
     * @param merged true if the paragraph is laid out as part of a block that must not be split before it
     */
    public void setMerged( boolean merged ) {
        this.merged = merged;
    }
}
