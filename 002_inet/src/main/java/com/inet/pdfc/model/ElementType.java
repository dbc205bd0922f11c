package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;

import java.io.Serializable;

@InternalApi
public enum ElementType implements Serializable {
    Text(false),
    Shape(false),
    Image(false),
    ImagePart(false),
    TextWord(false),
    Curve(false),
    Line(false),
    LineHorizontal(false),
    LineVertical(false),

    ControlText(false),
    ControlCheckBox(false),
    ControlSignature(false),
    Annotation(false),
    
    
    /**
     * From here on the flag marks structural types, except ControlList and the last three
     * constants, which are low level.
     */
    TextLine(true),
    Paragraph(true),
    Table(true),
    TableRow(true),
    TableColumn(true),
    TableCell(true),
    Header(true),
    Footer(true),
    Page(true),
    SplittedWord(true),
    LayoutGroup(true),
    LayoutElement(true),
    Unknown(true),
    ControlList(false),
    Chart(true),
    Block(true),

    TextInfo(false),
    Language(false),
    InternalMarkup(false);


    private final boolean isStructuralType;

    /**
     * A {@link ElementType} can either be a low level element on the PDF or a structural element generated in content generation
     */
    ElementType(boolean isStructuralType) {
        this.isStructuralType = isStructuralType;
    }

    /**
     * Returns if this {@link ElementType} is a structural type
     */
    public boolean isStructuralType() {
        return isStructuralType;
    }

    /**
     * Returns Text for TextWord, Line for horizontal and vertical lines, otherwise this type
     */
    public ElementType getBaseType() {
        // Only these three map to another type. Every other constant, structural or not, is its
        // own base type.
        switch (this) {
            case TextWord:
                return Text;
            case LineHorizontal:
                return Line;
            case LineVertical:
                return Line;
        }
        return this;
    }

}
