/*
 * Holds one table cell's layout as immutable values: its section index, the int size, position and
 * spacing, and the font, color, text and style strings, all fixed by the constructor and read back
 * through getters. Equality and hashing cover all ten fields. This makes two instances built from
 * the same values interchangeable as map keys or set members. Null strings are accepted and two
 * nulls count as equal.
 */
package com.inet.report.graphics;

/**
 * A format of a table cell.
 *
 */
public class CellFormat implements Styled {

    private final int width;

    private final int height;

    private final int left;

    private final int top;

    private final int spacing;

    private final String fontName;

    private final String colorName;

    private final String text;

    private final String styleName;

    /**
     * Part of equality and hashing, so cells with identical formatting in different sections are
     * distinct values.
     */
    private final int sectionIndex;

    /**
     * Takes sectionIndex first, unlike the field order. Nothing is validated, so any string
     * argument may be null and every int is stored exactly as given.
     */
    public CellFormat( int sectionIndex, int width, int height, int left, int top, int spacing, String fontName,
                       String colorName, String text, String styleName ) {
        super();
        this.sectionIndex = sectionIndex;
        this.width = width;
        this.height = height;
        this.left = left;
        this.top = top;
        this.spacing = spacing;
        this.fontName = fontName;
        this.colorName = colorName;
        this.text = text;
        this.styleName = styleName;
    }

    /**
     * @return the width
     */
    public int getWidth() {
        return width;
    }

    /**
     * @return the height
     */
    public int getHeight() {
        return height;
    }

    /**
     * @return the left
     */
    public int getLeft() {
        return left;
    }

    /**
     * @return the top
     */
    public int getTop() {
        return top;
    }

    /**
     * @return the spacing
     */
    public int getSpacing() {
        return spacing;
    }

    /**
     * @return the fontName
     */
    public String getFontName() {
        return fontName;
    }

    /**
     * @return the colorName
     */
    public String getColorName() {
        return colorName;
    }

    /**
     * @return the text
     */
    public String getText() {
        return text;
    }

    /**
     * @return the styleName
     */
    public String getStyleName() {
        return styleName;
    }

    /**
     * Gets the index of the section this cell belongs to.
     *
     * @return the index.
     */
    public int getSectionIndex() {
        return sectionIndex;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Each step multiplies the running value by 31 before adding the next field. Swapping two
        // fields with different values therefore usually changes the hash. Int overflow simply
        // wraps.
        result = prime * result + height;
        // A null string adds 0 instead of calling hashCode, so null fields cannot throw here.
        result = prime * result + ( ( text == null ) ? 0 : text.hashCode() );
        result = prime * result + ( ( fontName == null ) ? 0 : fontName.hashCode() );
        result = prime * result + left;
        result = prime * result + ( ( colorName == null ) ? 0 : colorName.hashCode() );
        result = prime * result + top;
        result = prime * result + ( ( styleName == null ) ? 0 : styleName.hashCode() );
        result = prime * result + spacing;
        result = prime * result + width;
        result = prime * result + sectionIndex;
        return result;
    }

    @Override
    public boolean equals( Object obj ) {
        if( this == obj ) {
            return true;
        }
        if( obj == null ) {
            return false;
        }
        // Exact class comparison instead of instanceof means a subclass instance never equals a
        // plain CellFormat, even with the same fields, which keeps equals symmetric.
        if( getClass() != obj.getClass() ) {
            return false;
        }
        CellFormat other = (CellFormat)obj;
        if( height != other.height ) {
            return false;
        }
        // Null-safe comparison: both null match, null against non-null does not, otherwise
        // String.equals decides. The same pattern repeats for fontName, colorName and styleName.
        if( text == null ) {
            if( other.text != null ) {
                return false;
            }
        } else if( !text.equals( other.text ) ) {
            return false;
        }
        if( fontName == null ) {
            if( other.fontName != null ) {
                return false;
            }
        } else if( !fontName.equals( other.fontName ) ) {
            return false;
        }
        if( left != other.left ) {
            return false;
        }
        if( colorName == null ) {
            if( other.colorName != null ) {
                return false;
            }
        } else if( !colorName.equals( other.colorName ) ) {
            return false;
        }
        if( top != other.top ) {
            return false;
        }
        if( styleName == null ) {
            if( other.styleName != null ) {
                return false;
            }
        } else if( !styleName.equals( other.styleName ) ) {
            return false;
        }
        if( spacing != other.spacing ) {
            return false;
        }
        if( width != other.width ) {
            return false;
        }
        if( sectionIndex != other.sectionIndex ) {
            return false;
        }
        // Reached only after all ten fields match, the same set hashCode combines, so equal
        // instances always produce equal hashes.
        return true;
    }

}
