package com.inet.docx.document.paragraph;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.elements.DocumentElement;
import com.inet.docx.document.elements.style.Indent;
import com.inet.docx.document.elements.style.NumberingLevel;
import com.inet.docx.document.elements.style.ParagraphAndRunStyle;
import com.inet.docx.document.elements.style.RenderFont;
import com.inet.docx.document.elements.style.RunRenderInformations;
import com.inet.docx.document.elements.style.Spacing;
import com.inet.docx.document.elements.style.TextFrame;
import com.inet.docx.document.elements.subelements.BorderLines;
import com.inet.docx.document.elements.subelements.Break;
import com.inet.docx.document.elements.subelements.EmptyRow;
import com.inet.docx.document.elements.subelements.Field;
import com.inet.docx.document.elements.subelements.FieldPart;
import com.inet.docx.document.elements.subelements.NumberingInfo;
import com.inet.docx.document.elements.subelements.ParagraphElement;
import com.inet.docx.document.elements.subelements.Tab;
import com.inet.docx.layout.Layouter;
import com.inet.docx.layout.ParagraphLayouter;
import com.inet.docx.view.PageProperties;
import com.inet.docx.view.drawing.DrawingFactory;
import com.inet.docx.view.paragraph.ParagraphView;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.STFldCharType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTabJc;

/**
 * A paragraph of a document and its elements.
 */
public class ParagraphData implements DocumentElement {

    private List<ParagraphElement> elements = new ArrayList<>();

    private PageProperties pageProperties;

    private RenderFont markerRenderFont;

    private Indent indent;

    private NumberingInfo numbering;

    private Boolean contextualSpacing;

    private RunRenderInformations paraFontInfos;

    private Spacing spacing;

    private BorderLines border;

    private Color areaBackground;

    private TextFrame textFrame;

    private boolean keepParagraphOnTheSamePage = false;

    private boolean keepParagraphTogetherWithNextParagraph = false;

    private boolean pageBreakBefore = false;

    private boolean isFirstContent = false;

    private Boolean paragraphControl;

    private STJc.Enum horizontalAlign;

    private ParagraphAndRunStyle style;

    private String styleName;



    private boolean canBeEmpty = true;

    public Color getAreaBackground() {
        return areaBackground;
    }

    public void setAreaBackground(Color areaBackground) {
        this.areaBackground = areaBackground;
    }

    /**
     * The customized tabs of the paragraph or null if there are none.
     */
    private List<Tab> tabDataBuffer;

    private Indent numberingIndent;

    /**
     * Get the outline of the paragraph
     *
     * @return the border or null if there is none
     */
    public BorderLines getBorder() {
        return border;
    }

    void setBorder( BorderLines border ) {
        this.border = border;
    }


    public boolean isFirstContent() {
        return isFirstContent;
    }

    public void setFirstContent( boolean firstContent ) {
        isFirstContent = firstContent;
    }

    /**
     * Check if this paragraph is inside a field.
     *
     * @return Inside a field
     */
    public boolean isInField() {
        FieldPart fp = null;
        // Only the last FieldPart counts: the paragraph is inside a field when that part is a
        // BEGIN or SEPARATE rather than the closing END.
        for( ParagraphElement pe : elements ) {
            if( pe instanceof FieldPart ) {
                fp = (FieldPart)pe;
            }
        }

        return fp != null && fp.getTypeMarker() != STFldCharType.END;
    }

    @Override
    public DocumentElement clone() {
        ParagraphData theClone = new ParagraphData();
        theClone.elements.addAll( elements );
        theClone.markerRenderFont = markerRenderFont;
        theClone.paraFontInfos = paraFontInfos;
        theClone.spacing = spacing;
        theClone.indent = indent;
        theClone.border = border;
        if( tabDataBuffer != null ) {
            theClone.tabDataBuffer = new ArrayList<>( tabDataBuffer );
        }
        return theClone;
    }

    @Override
    public Layouter<ParagraphView> getLayouter() {
        return new ParagraphLayouter( this );
    }

    /**
     * Get the tabs that are stored for a paragraph
     *
     * @return the list of tabs
     */
    public Tab[] getCustomnizeTabs() {
        // Returns a new array each time. It is empty, never null, when no tabs are set.
        return tabDataBuffer == null ? new Tab[0] : tabDataBuffer.toArray( new Tab[0] );
    }

    /**
     * Get page properties that define the next part.
     *
     * @return the page properties or null if they are not defined by this paragraph.
     */
    public PageProperties getPageProperties() {
        return pageProperties;
    }

    /**
     * Map the page properties.
     *
     * @param pageProperties the page properties
     */
    public void setPageProperties( PageProperties pageProperties ) {
        this.pageProperties = pageProperties;
    }

    /**
     * Add an element
     *
     * @param element the element
     */
    public void addElement( ParagraphElement element ) {
        this.elements.add( element );
    }

    /**
     * Get the elements of this paragraph
     *
     * @return the elements
     */
    public List<ParagraphElement> getElements() {
        // This is a read-only view, so changes must go through addElement and removeElement.
        return Collections.unmodifiableList( elements );
    }

    /**
     * Get the count of elements
     *
     * @return the count
     */
    public int getElementCount() {
        return elements.size();
    }

    /**
     * Get an element
     *
     * @param index the index of the element.
     * @return the element
     */
    public ParagraphElement getElement( int index ) {
        return elements.get( index );
    }

    /**
     * Remove an element
     *
     * @param element the element to remove
     */
    public void removeElement( ParagraphElement element ) {
        elements.remove( element );
    }

    /**
     * Remove an element
     *
     * @param index the index of the element
     */
    public void removeElement( int index ) {
        // This removes by position. The object overload removes by equality.
        elements.remove( index );
    }

    /**
     * Check if this part define a page break
     *
     * @return true if this part define a page break
     */
    public boolean isPageBreak() {
        // True only when the whole paragraph is exactly one page break.
        if( elements.size() == 1 && elements.get( 0 ) instanceof Break ) {
            Break br = (Break)elements.get( 0 );
            if( Break.BreakType.page == br.getType() ) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isEmpty() {
        // A paragraph marked as not empty still counts as empty when it carries page properties.
        if (!canBeEmpty && pageProperties == null) {
            return false;
        }
        // A single EmptyRow counts as empty, the same as having no elements.
        if( elements.size() == 1 ) {
            return elements.get( 0 ) instanceof EmptyRow;
        }
        return elements.size() == 0;
    }

    /**
     * Get effective Indent of the paragraph.
     *
     * @return the  Indent. Not null
     */
    public Indent getIndent() {

        // Numbering indent is merged with the style indent first, then the paragraph's own indent
        // is merged with that result. The argument order of mergeIndentInformations decides which
        // values win.
        Indent effectiveIndent = numberingIndent;
        if (style != null) {
            effectiveIndent = Indent.mergeIndentInformations(effectiveIndent, style.getIndent());
        }

        effectiveIndent = Indent.mergeIndentInformations( indent, effectiveIndent );

        // Never null: when no source defines an indent, all values are zero.
        return effectiveIndent != null ? effectiveIndent :
                new Indent( 0, 0, 0, 0 );
    }

    /**
     * Set the Indent of the paragraph.
     *
     * @param indent the indent or null
     */
    public void setIndent( Indent indent ) {
        // The new indent is merged with the current one rather than replacing it, so a null
        // argument keeps the current indent.
        this.indent = Indent.mergeIndentInformations( indent, this.indent );
    }

    /**
     * Get the spacing in Twips (1/20 of a pt)
     *
     * @return the spacing or null if not defined
     */
    @Override
    public Spacing getSpacing() {
        return spacing;
    }

    /**
     * Set the spacing in Twips (1/20 of a pt) .
     *
     * @param spacing the specing or null
     */
    public void setSpacing( Spacing spacing ) {
        this.spacing = spacing;
    }

    /**
     * Converts a text frame in a drawing and insert it into the paragraph. The method does not check if the paragraph
     * has a text frame. If that is not the case, the behavior is not defined.
     *
     * @param documentProperties the document properties
     */
    public void convertTextFrame(final DocumentProperties documentProperties) {
        // Fields are resolved on a copy, so the drawing is built from the copy while this
        // paragraph's own list is replaced.
        ParagraphData intenalObject = (ParagraphData)this.clone();
        while( intenalObject.handleFields( documentProperties ) instanceof Field ) {
            // do nothing
        }
        elements.clear();
        elements.add( DrawingFactory.convertToDrawing(intenalObject, textFrame));
        // Clearing the frame on both objects makes hasTextFrame() report false afterwards.
        intenalObject.textFrame = null;
        textFrame = null;
    }

    /**
     * Check if this paragraph define a text frame.
     *
     * @return if this paragraph define a text frame
     */
    public boolean hasTextFrame() {
        // A frame without both width and height does not count as a text frame.
        return textFrame != null && textFrame.getWidth() != null && textFrame.getHeight() != null;
    }

    /**
     * Set the text frame or reset it if the param is null.
     *
     * @param textFrame the text frame information
     */
    public void setTextFrame(TextFrame textFrame) {
        this.textFrame = textFrame;
    }

    /**
     * Set data information for the customized tabs. If null the current tabs are kept.
     *
     * @param tabs the tabulator information.
     */
    void setTabs( List<Tab> tabs ) {
        // Merges new tabs into the existing ones. The passed list is modified, because its CLEAR
        // entries are removed from it.
        if( tabs != null && tabDataBuffer != null ) {
            ArrayList<Tab> tabList = new ArrayList<>( this.tabDataBuffer );
            // Iterating backwards lets removals from tabs leave the unvisited indexes unchanged.
            for( int i = tabs.size() - 1; i >= 0; i-- ) {
                Tab tab = tabs.get( i );
                if( tab.getTabStyle() == STTabJc.CLEAR ) {
                    tabs.remove( tab );
                    // A CLEAR tab removes only the first existing tab at the same position.
                    // Example: existing [720, 1440] and new [1440 clear, 2160] give [720, 2160].
                    for( Tab tabCompare : tabList ) {
                        if( tab.getPosition() == tabCompare.getPosition() ) {
                            tabList.remove( tabCompare );
                            break;
                        }
                    }
                }
            }
            tabList.addAll( tabs );
            // After merging, the tabs are kept sorted by position.
            Collections.sort( tabList, Comparator.comparingInt(o -> o.getPosition()) );
            tabDataBuffer = tabList;
        } else if( tabs != null ) {
            // With no existing tabs, the given list is stored as is, by reference.
            tabDataBuffer = tabs;
        }
    }

    /**
     * Set number information for the paragraph.
     *
     * @param documentProperties the document properties that should provide the numbering information.
     * @param key the key of the numbering formate.
     * @param lvl the numbering level.
     */
    void setNumbering( DocumentProperties documentProperties, int key, int lvl ) {
        NumberingLevel abstractNumbering = documentProperties.getNumberingLevel( key, lvl );
        if( abstractNumbering != null ) {
            // The old numbering's count is reset before it is replaced.
            if( numbering != null ) {
                numbering.resetCount();
            }
            numbering = new NumberingInfo( documentProperties, key, lvl, paraFontInfos );
            numberingIndent = abstractNumbering.getIndent();
            ArrayList<Tab> numberingTabs = abstractNumbering.getTabs();
            if( numberingTabs != null ) {
                // A clone is passed because setTabs removes CLEAR entries from its argument, and
                // that would alter the level's own tab list.
                setTabs( (ArrayList<Tab>)numberingTabs.clone() );
            }
        } else {
            // A key or level that the document does not define removes the numbering and its
            // indent.
            numbering = null;
            numberingIndent = null;
        }
    }

    /**
     * Add the numbering text to the paragraph. An empty paragraph loses its numbering.
     *
     * @param documentProperties the document properties that should provide the numbering information.
     */
    protected void handleNumberingText(DocumentProperties documentProperties ) {
        if( numbering != null ) {
            // This is the same emptiness test as isEmpty(), but it ignores canBeEmpty, so such a
            // paragraph always loses its numbering.
            if( elements.size() == 0 || (elements.size() == 1 && elements.get( 0 ) instanceof EmptyRow) ) {
                numbering = null;
            } else {
                numbering.setDisplayText(documentProperties);
            }
        }
    }

    /**
     * Check if the paragraph is part of a numbering list.
     *
     * @return is part of a numbering list
     */
    public boolean hasNumbering() {
        return numbering != null;
    }

    /**
     * Get numbering information of the paragraph.
     *
     * @return the numbering data or null.
     */
    public NumberingInfo getNumbering() {
        return numbering;
    }

    /**
     * Set the formation information that have been set as default for the paragraph. This should be the run rendering
     * information directly created from the scheme data. This means they do not contain the data from the document
     * defaults.
     *
     * @param paraFontInfos the referenced information.
     */
    public void setFontRenderInfos( RunRenderInformations paraFontInfos ) {
        this.paraFontInfos = paraFontInfos;
    }

    /**
     * Get the font for the paragraph marker.
     *
     * @return the font of the paragraph marker.
     */
    public RenderFont getMarkerRenderFont() {
        return markerRenderFont;
    }

    /**
     * Set the font for the marker. The font information are stored in the elements, but not on the paragraph level.
     *
     * @param markerRenderFont the font for the marker
     */
    void setMarkerRenderFont( RenderFont markerRenderFont ) {
        this.markerRenderFont = markerRenderFont;
    }

    @Override
    public String toString() {
        // This uses isEmpty(), so canBeEmpty and page properties affect the output.
        if( isEmpty() ) {
            return "<Empty Paragraph>";
        }
        return elements.size() + " - " + markerRenderFont + ": \""
                + String.join( ", ", elements.stream().map( e -> e.toString() ).collect( Collectors.toList() )
                .toArray( new String[0] ) ) + "\"";
    }

    /**
     * Check if the paragraph has the "don't add spacing information to the ParagraphSpacing" flag set.
     *
     * @return is Spacing ignored
     */
    public Boolean getContextualSpacing() {
        return contextualSpacing;
    }

    /**
     * Ignore the Spacing of the paragraph.
     *
     * @param contextualSpacing set true to ignore the spacing
     */
    public void setContextualSpacing( Boolean contextualSpacing ) {
        this.contextualSpacing = contextualSpacing;
    }

    /**
     * Check if the paragraph has the caps settings enabled.
     *
     * @return the caps settings.
     */
    public boolean isCaps() {
        // paraFontInfos must be set before this call because it is dereferenced without a check.
        return paraFontInfos.getCaps() != null && paraFontInfos.getCaps();
    }

    /**
     * Check if the paragraph cannot be cut in several pages.
     *
     * @return true if the paragraph cannot be cut.
     */
    public boolean isKeepParagraphOnTheSamePage() {
        return keepParagraphOnTheSamePage;
    }

    /**
     * Set the keep lines together paragraph setting.
     *
     * @param keepParagraphOnTheSamePage true if the paragraph should keep together in one page.
     */
    public void setKeepParagraphOnTheSamePage( boolean keepParagraphOnTheSamePage ) {
        this.keepParagraphOnTheSamePage = keepParagraphOnTheSamePage;
    }

    /**
     * Check if this paragraph should keep together with the next paragraph.
     *
     * @return should keep together,
     */
    @Override
    public boolean isKeepParagraphTogetherWithNextParagraph() {
        return keepParagraphTogetherWithNextParagraph;
    }

    /**
     * Set the keep parapgraph setting.
     *
     * @param keepParagraphTogetherWithNextParagraph true if the paragraph should stay.
     */
    public void setKeepParagraphTogetherWithNextParagraph( boolean keepParagraphTogetherWithNextParagraph ) {
        this.keepParagraphTogetherWithNextParagraph = keepParagraphTogetherWithNextParagraph;
    }

    /**
     * get the starts settings of the paragraph.
     *
     * @return start setting.
     */
    public boolean isStartOnNewPage() {
        return pageBreakBefore;
    }

    /**
     * Set that the paragraph always starts a new page.
     *
     * @param pageBreakBefore page break settings.
     */
    public void setPageBreakBefore( boolean pageBreakBefore ) {
        this.pageBreakBefore = pageBreakBefore;
    }

    /**
     * Check if paragraph control is enabled or disabled.
     *
     * @return flag is enabled or default
     * @see #getParagraphControl()
     */
    public boolean isParagraphControl() {
        // An undefined flag counts as enabled.
        return paragraphControl != null ? paragraphControl : true;
    }

    /**
     * Flag if paragraph control is enabled or disabled.
     *
     * @return flag is enabled, disabled or null if the property is not defined.
     */
    public Boolean getParagraphControl() {
        return paragraphControl;
    }

    /**
     * Set the paragraph control. If the flag is null then it is ignored.
     *
     * @param paragraphControl the new flag.
     */
    public void setParagraphControl( Boolean paragraphControl ) {
        this.paragraphControl = paragraphControl;
    }

    /**
     * Transform elements between the begin and end of a field into a field and adds this field to the list of
     * elements.
     *
     * @param documentProperties the document properties
     * @return the field that has been handled
     * @see Field
     */
    public ParagraphElement handleFields(final DocumentProperties documentProperties) {
        int beginIndex = -1, separateIndex = -1;
        // beginIndex always holds the latest BEGIN before the current END, so nested fields
        // collapse innermost first. The caller repeats the call while it returns a Field.
        for (int i = 0; i < elements.size(); i++) {
            final ParagraphElement pe = elements.get(i);
            if (pe instanceof FieldPart) {
                if (STFldCharType.BEGIN.equals(((FieldPart)pe).getTypeMarker())) {
                    beginIndex = i;
                } else if (STFldCharType.SEPARATE.equals(((FieldPart)pe).getTypeMarker())) {
                    separateIndex = i;
                } else if (STFldCharType.END.equals(((FieldPart)pe).getTypeMarker())) {
                    if (beginIndex > -1) {
                        final ArrayList<ParagraphElement> subList = new ArrayList<>();
                        // Removing from the END back to the BEGIN keeps the lower indexes valid,
                        // and inserting at 0 keeps document order. Example: [A, BEGIN, x, SEP, y,
                        // END, B] gives a sub list of [BEGIN, x, SEP, y, END] and leaves [A,
                        // field, B].
                        for (int n = i; n >= beginIndex; n--) {
                            final ParagraphElement element = elements.remove(n);
                            subList.add(0, element);
                        }

                        final Field field = new Field(subList, documentProperties);
                        // A field that yields a drawing puts the drawing in the paragraph, but the
                        // Field itself is still returned.
                        if (field.getDrawing()!=null) {
                            elements.add(beginIndex, field.getDrawing());
                        } else {
                            elements.add(beginIndex, field);
                        }
                        return field;
                    }
                    // An END with no preceding BEGIN is returned unchanged and stays in the list.
                    return pe;
                }
            }
        }
        // With no complete field, an open BEGIN or SEPARATE is returned. null means no field char
        // is left.
        if (beginIndex > -1) {
            return elements.get(beginIndex);
        }
        if (separateIndex > -1) {
            return elements.get(separateIndex);
        }
        return null;
    }

    /**
     * Get the Alignment setting.
     *
     * @return the alignment or {@link STJc#LEFT} if not defined.
     */
    public STJc.Enum getHorizontalAlign() {
        return horizontalAlign != null ? horizontalAlign : STJc.LEFT;
    }

    /**
     * Set the alignment
     *
     * @param horizontalAlign left, right, center are accepted.
     */
    public void setHorizontalAlign(String horizontalAlign) {
        // null or unknown values leave the current alignment unchanged.
        if(     "center".equals( horizontalAlign ) ||
                "centerGroup".equals( horizontalAlign ) ||
                "ctr".equals( horizontalAlign ) ) {
            setHorizontalAlign( STJc.CENTER );
        } else if( "right".equals( horizontalAlign ) ||
                "r".equals( horizontalAlign ) ) {
            setHorizontalAlign( STJc.RIGHT );
        } else if( "left".equals( horizontalAlign ) ||
                "l".equals( horizontalAlign ) ) {
            setHorizontalAlign( STJc.LEFT );
        }
    }

    /**
     * Set the alignment for the paragraph.
     *
     * @param horizontalAlign the alignment.
     */
    public void setHorizontalAlign(STJc.Enum horizontalAlign ) {
        this.horizontalAlign = horizontalAlign;
    }

    /**
     * Get the paragraph style for the paragraph
     *
     * @return the paragraph style
     */
    public ParagraphAndRunStyle getStyle() {
        return style;
    }

    public String getStyleName() {
        return styleName;
    }

    /**
     * style must not be null.
     */
    public void setStyle(ParagraphAndRunStyle style, String styleName, DocumentProperties documentProperties) {
        this.style = style;
        this.styleName = styleName;

        // Numbering is applied before the style tabs, so the style's tabs merge on top of the
        // numbering level's tabs.
        if (style.getNumberingLevel()!=null) {
            NumberingLevel numLevel = style.getNumberingLevel();
            setNumbering(documentProperties, numLevel.getKey(), numLevel.getLevel());
        }

        setTabs(style.getTabData());

        // Spacing, page break before, border and keep with next are replaced by the style values,
        // not merged.
        setSpacing(style.getParagraphSpacing(true));
        setPageBreakBefore(style.isPageBreakBefore());

        setBorder(style.getBorder());

        setKeepParagraphOnTheSamePage(keepParagraphOnTheSamePage);

        setKeepParagraphTogetherWithNextParagraph(style.isKeepParagraphTogetherWithNextParagraph());
    }

    /**
     * Set the flag, if paragraph can be empty or not.
     *
     * @param canBeEmpty if paragraph can be empty.
     */
    public void setCanBeEmpty(boolean canBeEmpty) {
        this.canBeEmpty = canBeEmpty;
    }
}
