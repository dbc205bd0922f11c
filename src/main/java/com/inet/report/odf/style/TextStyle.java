package com.inet.report.odf.style;

import com.inet.report.ReportException2;
import com.inet.report.odf.util.OdfUnits;

import javax.xml.stream.XMLStreamException;

/**
 * A text style in an ods document.
 */
class TextStyle extends XmlNode {
    private String fontName;
    private float fontSize;
    private int color;
    private boolean isBold;
    private boolean isItalic;
    private boolean underline;
    private boolean strikethrough;
    
    /**
     * Constructor
     * @param writer used to write the values.
     */
    TextStyle(OdsArchive writer) {
        super(writer);
    }
    /**
     * Gets the name of this font.
     * @return the fontName
     */
    String getFontName() {
        return fontName;
    }
    /**
     * Sets the name of this font.
     * @param fontName the fontName to set
     */
    void setFontName(String fontName) {
        this.fontName = fontName;
    }
    /**
     * @return the fontSize
     */
    float getFontSize() {
        return fontSize;
    }
    /**
     * @param fontSize the fontSize to set
     */
    void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }
    /**
     * Gets the text color.
     * @return the color
     */
    int getColor() {
        return color;
    }
    /**
     * Sets the text color.
     * @param bgr the color to set
     */
    void setColor(int bgr) {
       // Stored exactly as given; only toHexColor interprets the value when writing.
       this.color = bgr;
    }
    /**
     * @return the isBold
     */
    boolean isBold() {
        return isBold;
    }
    /**
     * @param isBold the isBold to set
     */
    void setBold(boolean isBold) {
        this.isBold = isBold;
    }
    /**
     * @return the isItalic
     */
    boolean isItalic() {
        return isItalic;
    }
    /**
     * @param isItalic the isItalic to set
     */
    void setItalic(boolean isItalic) {
        this.isItalic = isItalic;
    }
    
    /**
     * Checks whether the text is underlined.
     * 
     * @return boolean indicates whether it's underlined
     */
    boolean isUnderline() {
        return underline;
    }

    /**
     * Sets whether the text style is underlined or not.
     * 
     * @param underline determines whether it will be underlined or not.
     */
    void setUnderline(boolean underline) {
        this.underline = underline;
    }

    /**
     * Checks whether strikethrough is enabled.
     * 
     * @return boolean that indicates whether strikethrough is active
     */
    boolean isStrikethrough() {
        return strikethrough;
    }

    /**
     * Sets whether to use strikethrough.
     * 
     * @param strikethrough indicates whether strikethrough will be used.
     */
    void setStrikethrough(boolean strikethrough) {
        this.strikethrough = strikethrough;
    }
    
    /**
     * No opening tag is needed, because the whole text-properties element is written in
     * writeClosingTag.
     */
    @Override
    void writeOpeningTag() throws XMLStreamException, ReportException2 {
    }

    @Override
    void writeClosingTag() throws XMLStreamException, ReportException2 {
        OdsArchive writer = getWriter();
        writer.writeStartElement("style:text-properties");
        writer.writeAttribute("style:font-name", fontName);
        
        //Set the fontsize of the latin, asian and complex fonts
        String size = OdfUnits.toPoints(fontSize);
        writer.writeAttribute("fo:font-size", size);
        writer.writeAttribute("style:font-size-asian", size);
        writer.writeAttribute("style:font-size-complex", size);
        
        writer.writeAttribute("fo:color", OdfUnits.toHexColor(color));
        // Each flag writes its attributes only when true; a false flag writes nothing.
        if (strikethrough) {
            writer.writeAttribute("style:text-line-through-style", "solid");
        }
        if (underline) {
            writer.writeAttribute("style:text-underline-style", "solid");
            writer.writeAttribute("style:text-underline-width", "auto");
            writer.writeAttribute("style:text-underline-color", "font-color");
        }
        // Italic and bold are also set for Asian and complex scripts, matching the font size
        // handling.
        if (isItalic) {
            writer.writeAttribute("fo:font-style", "italic");
            writer.writeAttribute("style:font-style-asian", "italic");
            writer.writeAttribute("style:font-style-complex", "italic");
        }
        if (isBold) {
            writer.writeAttribute("fo:font-weight", "bold");
            writer.writeAttribute("style:font-weight-asian", "bold");
            writer.writeAttribute("style:font-weight-complex", "bold");
        }
        writer.writeEndElement();
    }
    
    @Override
    public int hashCode() {
        // Covers the same seven fields as equals. fontSize is truncated, so 10.2 and 10.8 share a
        // hash while equals still tells them apart. Equal sizes always give equal hashes, and
        // booleans add 1231 or 1237 like Boolean.hashCode.
        final int prime = 31;
        int result = 1;
        result = prime * result + color;
        result = prime * result
                + ((fontName == null) ? 0 : fontName.hashCode());
        result = prime * result + (int) fontSize;
        result = prime * result + (isBold ? 1231 : 1237);
        result = prime * result + (isItalic ? 1231 : 1237);
        result = prime * result + (strikethrough ? 1231 : 1237);
        result = prime * result + (underline ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The exact class must match, so an instance of a subclass never equals a plain TextStyle.
        if (getClass() != obj.getClass()) {
            return false;
        }
        TextStyle other = (TextStyle) obj;
        if (color != other.color) {
            return false;
        }
        if (fontName == null) {
            if (other.fontName != null) {
                return false;
            }
        } else if (!fontName.equals(other.fontName)) {
            return false;
        }
        // A float comparison with !=, so 0.0f equals -0.0f, and a NaN size equals only the same
        // object through the identity check.
        if (fontSize != other.fontSize) {
            return false;
        }
        if (isBold != other.isBold) {
            return false;
        }
        if (isItalic != other.isItalic) {
            return false;
        }
        if (strikethrough != other.strikethrough) {
            return false;
        }
        if (underline != other.underline) {
            return false;
        }
        return true;
    }
}
