package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;

import java.io.Serializable;

/**
 * Used for fast determination of the real class.
 */
@InternalApi
public enum ElementType implements Serializable {
    /**
     * Simple Text in one or more lines
     */
    Text( false ),
    /**
     * Simple shape of one closed polyline
     */
    Shape( false ),
    /**
     * A Pixel image
     */
    Image( false ),
    /**
     * This special image is used for overlapping images. The painted image is cutted to the clip
     */
    ImagePart( false ),
    /**
     * This special text (word) element is used for overlapping words
     */
    TextWord( false ),
    /**
     * A bezier curve
     */
    Curve( false ),
    /**
     * A polyline that isn't closed
     */
    Line( false ),
    /**
     * A horizontal polyline
     */
    LineHorizontal( false ),
    /**
     * A vertical polyline
     */
    LineVertical( false ),
    /**
     * == {@link FormElement}; Form element that needs a label
     */
    ControlText( false ),
    /**
     * == {@link FormElement}; Form element that needs a label
     */
    ControlCheckBox( false ),
    /**
     * == {@link FormElement}; Form element that needs a label
     */
    ControlSignature( false ),
    /**
     * == {@link AnnotationElement}
     */
    Annotation( false ),

    /**
     * == {@link TextLineElement}
     */
    TextLine( true ),
    /**
     * == {@link ParagraphElement}
     */
    Paragraph( true ),
    /**
     * == {@link TableElement}
     */
    Table( true ),
    /**
     * == {@link TableRowElement}
     */
    TableRow( true, false ),
    /**
     * == {@link TableColumnElement}
     */
    TableColumn( true, false ),
    /**
     * == {@link TableCellElement}
     */
    TableCell( true, false ),
    /**
     * == {@link HeaderElement}
     */
    Header( true ),
    /**
     * == {@link FooterElement}
     */
    Footer( true ),
    /**
     * == {@link PageElement}
     */
    Page( true ),
    /**
     * == {@link SplittedWordElement}
     */
    SplittedWord( true ),
    /**
     * == {@link LayoutGroupElement}; this kind is semantically different from {@link ElementType#Block}
     */
    LayoutGroup( true ),
    /**
     * == {@link LayoutElement}
     */
    LayoutElement( true ),
    /**
     * == {@link StructuralElement}
     */
    Unknown( true ),

    /**
     * ControlList, TextInfo and Language are non-structural, and getBaseType returns them
     * unchanged.
     */
    ControlList( false ),

    /**
     * == {@link StructuralElement} chart or graphic
     */
    Chart(true),

    /**
     * == {@link StructuralElement}
     */
    Block( true ),

    TextInfo(false),

    Language( false ),

    /**
     * This type should be used for elements that are only needed internally and must never appear in the output.
     */
    InternalMarkup( false );

    /**
     * Fixed per constant; getBaseType does not read it, this flag only reports it.
     */
    private final boolean structural;

    private final boolean removeIfEmpty;

    /**
     * Create a new enum instance
     * @param isStructuralType isStructuralType
     */
    private ElementType( boolean isStructuralType ) {
        // Only TableRow, TableColumn and TableCell pass false, so they are kept even without
        // sub-elements. Every other type, structural or not, reports true.
        this( isStructuralType, true );
    }

    /**
     * Create a new enum instance
     * @param isStructuralType true if {@link #getBaseType} returns some special value (related to the text structure),
     *            false if it returns the default.
     * @param removeIfEmpty true if elements of this type are removed if they have no sub-elements
     */
    private ElementType( boolean isStructuralType, boolean removeIfEmpty ) {
        structural = isStructuralType;
        this.removeIfEmpty = removeIfEmpty;
    }

    /**
     * Return true if {@link #getBaseType} returns some special value (related to the text structure), false if it
     * returns the default.
     * @return true if {@link #getBaseType} returns some special value (related to the text structure), false if it
     *         returns the default.
     */
    public boolean isStructuralType() {
        return structural;
    }

    /**
     * Return true if {@link StructuralElement} instances with this type have to be removed if they have no
     * sub-elements.
     * @return true if {@link StructuralElement} instances with this type have to be removed if they have no
     *         sub-elements.
     */
    public boolean isRemoveIfEmpty() {
        return removeIfEmpty;
    }

    /**
     * Get the real base type that should be used for internal operations like the drawing. Remove the structural
     * information.
     * @return {@link ElementType}
     */
    public ElementType getBaseType() {
        // Word text folds onto Text and both line directions fold onto Line, so drawing needs only
        // the base cases. ImagePart is not folded onto Image and returns itself, like every other
        // type.
        switch( this ) {
            case TextWord:
            case Text:
                return Text;

            case Line:
            case LineHorizontal:
            case LineVertical:
                return Line;

            default:
                return this;
        }
    }
}
