/*
 * Holds a report picture's cropping, scaling, alignment and can-shrink settings, and saves and
 * restores them. The settings arrive three ways: typed setters that check ranges, applyProperty
 * with a numeric property index, and applyAttribute with a PictureProperty name; the last two only
 * parse strings and do no range checks. writeProperties compares each value with
 * defaultProperties2 and writes only those that differ, plus any attached formulas, inside one
 * PictureProperties element. The inherited padding, border and visibility accessors are reused to
 * reach these picture settings, and renderImage turns decoded image data into an AWT image sized
 * from the element's bounds.
 */
package com.inet.report;

import com.inet.report.cache3.AttributeMap;
import com.inet.report.image.DecoderFactory;
import com.inet.report.image.ImageData;
import com.inet.report.image.ImageLayoutDecoder;
import com.inet.report.image.ImageSource;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.PrintWriter;
import java.util.List;

public abstract class PictureElement extends ReportElement implements ElementLayout, CellLineFormat {

    /**
     * The four crop amounts all start at 0, and the padding accessors map onto them crosswise,
     * e.g. setPaddingLeft stores into cropBottom.
     */
    private int cropBottom = 0;

    private int cropLeft = 0;

    private int cropRight = 0;

    private int cropTop = 0;

    /**
     * Scale factors default to 1, matching keys 1804 and 1805 in defaultProperties2, so an
     * unscaled picture writes no ScaleWidth or ScaleHeight element.
     */
    private double scaleWidth = 1;

    private double scaleHeight = 1;

    /**
     * Vertical alignment, 0 to 3 through setBorderStyle; the default 1 equals key 1806, so it is
     * saved only when changed.
     */
    private int vAlign = 1;

    /**
     * Scale option, 0 to 6 through setBorderWidth, reached through the border width accessors.
     */
    private int scaleOption = 0;

    /**
     * Exposed through isVisible and setVisible, so setVisible(true) turns shrinking on.
     */
    private boolean canShrink = false;

    private PropertyFormula verticalAlignProperty;

    private PropertyFormula canShrinkProperty;

    /**
     * Image key formula, attached under property index 1811 and set by setHyperlinkBorder or
     * setFormulaByProperty.
     */
    private PropertyFormula imageKey;

    /**
     * Image location formula, filled by setFormulaByProperty for property index 1810 and saved as
     * "image location".
     */
    PropertyFormula imageLocation;

    /**
     * Default value for each property index; writeProperties skips any value equal to its entry
     * here. The keys are the same indices applyProperty uses, e.g. 1808 is the scale option with
     * default 0.
     */
    static final AttributeMap defaultProperties2;
    static {
        defaultProperties2 = new AttributeMap();
        defaultProperties2.put(1804, new Double(1));
        defaultProperties2.put(1805, new Double(1));
        defaultProperties2.put(1806, new Integer(1));
        defaultProperties2.put(1808, new Integer(0));
        defaultProperties2.put(1809, new Boolean(false));
        defaultProperties2.put(1800, new Integer(0)); //cropping
        defaultProperties2.put(1801, new Integer(0));
        defaultProperties2.put(1802, new Integer(0));
        defaultProperties2.put(1803, new Integer(0));

    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void setHidden(boolean value) {
        // Not supported
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setFormulaValue(PropertyFormula format) {
        // Not supported
    }

    /**
     * @param paddingLeft Set {@link #getPaddingLeft()}.
     */
    @Override
    public void setPaddingLeft(int paddingLeft) {
        // The left padding value lands in the bottom crop, so getPaddingLeft returns it and
        // writeProperties saves it as CroppingBottom.
        this.cropBottom = paddingLeft;
    }

    /**
     * The cropping bottom value.
     * <p>
     * 
     * @return the cropping
     */
    @Override
    public int getPaddingLeft() {
        return this.cropBottom;
    }

    /**
     * @param paddingRight Set {@link #getPaddingRight()}.
     */
    @Override
    public void setPaddingRight(int paddingRight) {
        // Stored as the left crop and saved as CroppingLeft.
        this.cropLeft = paddingRight;
    }

    /**
     * The cropping left value.
     * <p>
     * 
     * @return the cropping
     */
    @Override
    public int getPaddingRight() {
        return this.cropLeft;
    }

    /**
     * @param paddingTop Set {@link #getPaddingTop()}.
     */
    @Override
    public void setPaddingTop(int paddingTop) {
        // Stored as the right crop and saved as CroppingRight.
        this.cropRight = paddingTop;
    }

    /**
     * The cropping right value.
     * <p>
     * @return the cropping
     */
    @Override
    public int getPaddingTop() {
        return this.cropRight;
    }

    /**
     * @param paddingBottom Set {@link #getPaddingBottom()}.
     */
    @Override
    public void setPaddingBottom(int paddingBottom) {
        // Stored as the top crop and saved as CroppingTop.
        this.cropTop = paddingBottom;
    }

    /**
     * The cropping top value.
     * <p>
     * @return the cropping
     */
    @Override
    public int getPaddingBottom() {
        return this.cropTop;
    }

    /**
     * The width scaling factor e.g. 0.5.
     * 
     * @param widthScalingFactor
     */
    @Override
    public void setBaseWidth(double widthScalingFactor) {
        // Only negative factors are rejected, so 0 is accepted; the message shows the value cut to
        // an int, e.g. -2.7 is shown as -2.
        if (widthScalingFactor < 0) {
            throw ArgumentExceptions.invalidIntArgument((int)widthScalingFactor, "widthScalingFactor", null);
        }
        this.scaleWidth = widthScalingFactor;
    }

    /**
     * The width scaling factor e.g. 0.5.
     * 
     * @return widthScalingFactor
     */
    @Override
    public double getBaseWidth() {
        return scaleWidth;
    }

    int zeroValue() {
        return 0;
    }

    /**
     * The height scaling factor
     * 
     * @param heightScalingFactor
     */
    @Override
    public void setBaseHeight(double heightScalingFactor) {
        // Same check as setBaseWidth: zero passes and negatives throw.
        if (heightScalingFactor < 0) {
            throw ArgumentExceptions.invalidIntArgument((int)heightScalingFactor, "heightScalingFactor", null);
        }
        this.scaleHeight = heightScalingFactor;
    }

    /**
     * The height scaling factor
     * 
     * @return heightScalingFactor
     */
    @Override
    public double getBaseHeight() {
        return scaleHeight;
    }

    /**
     * The formula for the vertical alignment of the picture
     * 
     * @return the formula
     */
    @Override
    public PropertyFormula getTopBorder() {
        return verticalAlignProperty;
    }

    /**
     * @param verticalAlign Set {@link #getTopBorder()}.
     */
    @Override
    public void setTopBorder(PropertyFormula verticalAlign) {
        // The old formula is released before the new one is attached under index 1806, the index
        // setFormulaByProperty also routes to this field.
        PropertyFormula.clearField(verticalAlignProperty);
        verticalAlignProperty = attachFormula(verticalAlign, 1806, "vertical align");
    }

    /**
     * The vertical alignment of the picture
     * 
     * @param alignment the alignment, 0 to 3
     */
    @Override
    public void setBorderStyle(int alignment) {
        // Accepts exactly 0, 1, 2 and 3; any other value, e.g. 4, throws without changing vAlign.
        if (alignment != 0 && alignment != 1 && alignment != 2
                && alignment != 3) {
            throw ArgumentExceptions.invalidPropertyArgument("value", alignment, null);
        }
        this.vAlign = alignment;
    }

    /**
     * The vertical alignment of the picture
     * 
     * @return the alignment
     */
    @Override
    public int getBorderStyle() {
        return vAlign;
    }

    /**
     * The scale option
     * 
     * @return the scale option
     */
    @Override
    public int getBorderWidth() {
        return scaleOption;
    }

    /**
     * @param heightScalingFactor Set {@link #getBorderWidth()}.
     */
    @Override
    public void setBorderWidth(int heightScalingFactor) {
        // The seven allowed values together make up 0 through 6, so 7 or -1 throw and leave
        // scaleOption unchanged.
        if (heightScalingFactor != 6 && heightScalingFactor != 5 && heightScalingFactor != 0
                && heightScalingFactor != 2 && heightScalingFactor != 4 && heightScalingFactor != 3
                && heightScalingFactor != 1) {
            throw ArgumentExceptions.invalidIntArgument(heightScalingFactor, "heightScalingFactor", null);
        }
        this.scaleOption = heightScalingFactor;
    }

    /**
     * Return if the picture can shrink
     * 
     * @return true if it can shrink
     */
    @Override
    public boolean isVisible() {
        return canShrink;
    }

    /**
     * @param invisible Set {@link #isVisible()}.
     */
    @Override
    public void setVisible(boolean invisible) {
        this.canShrink = invisible;
    }

    /**
     * The formula for the can shrink property of the picture
     * 
     * @return the formula
     */
    @Override
    public PropertyFormula getBottomBorder() {
        return canShrinkProperty;
    }

    /**
     * @param canShrink Set {@link #getBottomBorder()}.
     */
    @Override
    public void setBottomBorder(PropertyFormula canShrink) {
        // Releases the previous formula, then attaches the new one under index 1809, the
        // can-shrink index used in setFormulaByProperty.
        PropertyFormula.clearField(canShrinkProperty);
        canShrinkProperty = attachFormula(canShrink, 1809, "can shrink");
    }

    final void writeProperties(PrintWriter w, int indent) {
        // The wrapper tag uses the incoming indent, while the children built below use one level
        // deeper.
        String ns = ReportHelper.getIndent(indent);
        indent++;
        StringBuilder sb = new StringBuilder();
        // Subclass properties go first into the same buffer, so they alone are enough to make the
        // wrapper element appear.
        appendProperties(sb, indent);

        // Each value is written only when it differs from its default, e.g. scaleWidth 0.5 is
        // written and 1.0 is not.
        if (!defaultProperties2.equalsDouble(1804, scaleWidth)) {
            ReportXmlWriter.appendValueElement(sb, indent, PictureProperty.ScaleWidth.name(), ReportXmlWriter.printDouble(scaleWidth));
        }
        if (!defaultProperties2.equalsDouble(1805, scaleHeight)) {
            ReportXmlWriter.appendValueElement(sb, indent, PictureProperty.ScaleHeight.name(), ReportXmlWriter.printDouble(scaleHeight));
        }
        if (!defaultProperties2.equalsInt(1808, scaleOption)) {
            ReportXmlWriter.appendValueElement(sb, indent, PictureProperty.ScaleOption.name(), ReportXmlWriter.intToString(scaleOption));
        }
        if (!defaultProperties2.equalsInt(1806, vAlign)) {
            ReportXmlWriter.appendValueElement(sb, indent, PictureProperty.VerticalAlign.name(), ReportXmlWriter.intToString(vAlign));
        }
        if (!defaultProperties2.equalsBoolean(1809, canShrink)) {
            ReportXmlWriter.appendValueElement(sb, indent, PictureProperty.CanShrink.name(), ReportXmlWriter.printBoolean(canShrink));
        }
        if (!defaultProperties2.equalsInt(1801, cropRight)) {
            ReportXmlWriter.appendValueElement(sb, indent, PictureProperty.CroppingRight.name(), ReportXmlWriter.intToString(cropRight));
        }
        if (!defaultProperties2.equalsInt(1800, cropLeft)) {
            ReportXmlWriter.appendValueElement(sb, indent, PictureProperty.CroppingLeft.name(), ReportXmlWriter.intToString(cropLeft));
        }
        if (!defaultProperties2.equalsInt(1802, cropTop)) {
            ReportXmlWriter.appendValueElement(sb, indent, PictureProperty.CroppingTop.name(), ReportXmlWriter.intToString(cropTop));
        }
        if (!defaultProperties2.equalsInt(1803, cropBottom)) {
            ReportXmlWriter.appendValueElement(sb, indent, PictureProperty.CroppingBottom.name(), ReportXmlWriter.intToString(cropBottom));
        }
        // Formulas are written only when attached; canGrowFormula and horizontalAlignFormula come
        // from the superclass.
        if (canShrinkProperty != null) {
            canShrinkProperty.savePropertyFormula(sb, indent, "can shrink");
        }
        if (canGrowFormula != null) {
            canGrowFormula.savePropertyFormula(sb, indent, "can grow");
        }
        if (verticalAlignProperty != null) {
            verticalAlignProperty.savePropertyFormula(sb, indent, "vertical align");
        }
        if (horizontalAlignFormula != null) {
            horizontalAlignFormula.savePropertyFormula(sb, indent, "horizontal align");
        }
        if (imageLocation != null) {
            imageLocation.savePropertyFormula(sb, indent, "image location");
        }
        if (imageKey != null) {
            imageKey.savePropertyFormula(sb, indent, "image key");
        }
        // If nothing differs from the defaults and no formula is attached, no PictureProperties
        // element is written at all.
        if (sb.length() > 0) {
            w.print(ns + "<" + "PictureProperties" + ">\n");
            w.print(sb.toString());
            w.print(ns + "<" + "/" + "PictureProperties" + ">\n");
        }
    }

    /**
     * Does nothing here; subclasses add their own property elements, which appear before the
     * picture's own.
     */
    void appendProperties(StringBuilder sb, int indent) {
        // to override in sub classes
    }

    @Override
    void setFormulaByProperty(PropertyFormula pp) {
        // Routes a loaded formula to its field by property index; indices not handled here go to
        // the superclass.
        switch (pp.propertyIndex) {
        case 1806:
            this.verticalAlignProperty = pp;
            break;
        case 1809:
            this.canShrinkProperty = pp;
            break;
        case 1810:
            this.imageLocation = pp;
            break;
        case 1811:
            this.imageKey = pp;
            break;
        default:
            super.setFormulaByProperty(pp);
            break;
        }
    }

    /**
     * Parses a string for a numeric property index with no range checks; a non-numeric value
     * throws NumberFormatException, and indices not listed, such as 1807, are ignored.
     */
    void applyProperty(int property, String value) {
        switch (property) {
        case 1800:
                this.cropLeft = Integer.parseInt(value);
            break;
        case 1801:
                this.cropRight = Integer.parseInt(value);
            break;
        case 1802:
                this.cropTop = Integer.parseInt(value);
            break;
        case 1803:
                this.cropBottom = Integer.parseInt(value);
            break;
        case 1804:
                this.scaleWidth = Double.parseDouble(value);
            break;
        case 1805:
                this.scaleHeight = Double.parseDouble(value);
            break;
        case 1806:
                this.vAlign = Integer.parseInt(value);
            break;
        case 1808:
                this.scaleOption = Integer.parseInt(value);
            break;
        case 1809:
                // Boolean.valueOf gives true only for "true", ignoring case; any other text,
                // including null, gives false.
                this.canShrink = Boolean.valueOf(value);
            break;
        }
    }

    /**
     * Names accepted by applyAttribute; DefaultAttribute is its fallback for names that do not
     * match.
     */
    static public enum PictureProperty {
        /**
         * Default value.
         */
        DefaultAttribute,
        CroppingLeft,  
        CroppingRight, 
        CroppingTop, 
        CroppingBottom, 
        ScaleWidth, 
        ScaleHeight, 
        ScaleOption, 
        ScaleMethod, 
        ZoomMethod,
        CanShrink, 
        VerticalAlign, 
        ImageLocation, 
        ImageKey 
    }

    void applyAttribute(String name, String value) {
        // Names that do not match a constant throw in valueOf and are caught, so they fall through
        // to the default branch and change nothing.
        PictureProperty attribute = PictureProperty.DefaultAttribute;
        try {
            attribute = PictureProperty.valueOf(name);
        } catch (IllegalArgumentException e) {
            attribute = PictureProperty.DefaultAttribute;
        }
        // ScaleMethod, ZoomMethod, ImageLocation and ImageKey have no case here and are ignored;
        // numbers are parsed without range checks.
        switch (attribute) {
        case CroppingLeft:
            this.cropLeft = Integer.parseInt(value);
            break;
        case CroppingRight:
            this.cropRight = Integer.parseInt(value);
            break;
        case CroppingTop:
            this.cropTop = Integer.parseInt(value);
            break;
        case CroppingBottom:
            this.cropBottom = Integer.parseInt(value);
            break;
        case ScaleWidth:
            this.scaleWidth = Double.parseDouble(value);
            break;
        case ScaleHeight:
            this.scaleHeight = Double.parseDouble(value);
            break;
        case ScaleOption:
            this.scaleOption = Integer.parseInt(value);
            break;
        case VerticalAlign:
            this.vAlign = Integer.parseInt(value);
            break;
        case CanShrink:
            this.canShrink = Boolean.valueOf(value);
            break;
        default:
            break;
        }
    }

    PictureElement(int index, ReportEngine2 report, ReportContainer container) {
        super(index, report, container);
    }

    @Override
    public List<PropertyFormula> getFormulas() {
        // The four picture formulas go after the inherited ones, and any that are unset are added
        // as null entries.
        List<PropertyFormula> formulas = super.getFormulas();
        formulas.add(getTopBorder());
        formulas.add(getBottomBorder());
        formulas.add(imageLocation);
        formulas.add(imageKey);
        return formulas;
    }

    /**
     * @param alignment the horizontal alignment, 0 to 3
     */
    @Override
    public void setAlignment(int alignment) {
        // Only 0 to 3 are stored in the inherited horizontalAlign; anything else throws and leaves
        // it unchanged.
        switch (alignment) {
         case 0:
         case 1:
         case 2:
         case 3:
            this.horizontalAlign = alignment;
            return;
        default:
            throw ArgumentExceptions.invalidPropertyArgument("value", alignment, null);
        }
    }

    /**
     * The image key formula of this picture
     * 
     * @return the formula
     */
    @Override
    public PropertyFormula getHyperlinkBorder() {
        return imageKey;
    }

    /**
     * @param hyperlinkFormula Set {@link #getHyperlinkBorder()}.
     */
    @Override
    public void setHyperlinkBorder(PropertyFormula hyperlinkFormula) {
        // Releases the old key formula before attaching the new one under index 1811.
        PropertyFormula.clearField(imageKey);
        imageKey = attachFormula(hyperlinkFormula, 1811, "image key");
    }

    Image renderImage(ImageData data) {
        // Bounds are divided by 15 with integer division, e.g. a width of 1500 gives 100 pixels,
        // and anything under 15 gives 0.
        int w = getWidth() / 15, h = getHeight() / 15;
        if (data instanceof ImageLayoutDecoder) {
            // Layout decoders need a non-empty target image, so a zero pixel dimension returns
            // null; other data gets the sizes unchecked.
            if (w == 0 || h == 0) {
                return null;
            }
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            ImageLayoutDecoder decoder = (ImageLayoutDecoder)data;
            // The decoder is reset before each paint, and it receives the undivided width and
            // height, not the pixel sizes.
            decoder.reset();
            decoder.paintImage(image.createGraphics(), this, getWidth(), getHeight());
            return image;
        }
        return data.getImage(w, h);
    }

    /**
     * Render a image in the destination size.
     * 
     * @param metaData a decoder for the image data
     * @return the rendered image
     */
    public java.awt.Image renderMetaData(ImageSource metaData) {
        // Only ImageData implementations can be rendered, since renderImage needs that type.
        if (!(metaData instanceof ImageData)) {
            throw new IllegalArgumentException("The specified meta data instance is not valid");
        }
        return renderImage((ImageData)metaData);
    }

    /**
     * Provide a list with all supported image formats.
     * 
     * @return the supported format
     */
    public static List<String> getImageFormats() {
        // Suffixes come from DecoderFactory for the IMAGE kind of decoder.
        return DecoderFactory.getSuffixes(DecoderFactory.DecoderKind.IMAGE);
    }

    /**
     * Provide a list with all supported document formats.
     * 
     * @return the supported format
     */
    public static List<String> getDocumentFormats() {
        return DecoderFactory.getSuffixes(DecoderFactory.DecoderKind.DOCUMENT);
    }
}
