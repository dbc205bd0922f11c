/*
 * Describes one graphic style (a stroke, a fill, a text frame or an image) that is written as a
 * style:graphic-properties element whose attributes depend on the GraphicType. The constructors
 * decide which fields matter. The line-style constructor sets the stroke width and color and, for
 * dotted or dashed lines, a dash style cached through the writer. The other constructors mark the
 * style unstroked and carry a color, a fill name or nothing. writeOpeningTag adds the properties
 * after the superclass's opening tag, and equals and hashCode compare every field.
 */
package com.inet.report.odf.style;

import com.inet.report.ReportException2;
import com.inet.report.odf.util.OdfUnits;

import javax.xml.stream.XMLStreamException;

class GraphicStyle extends Style {

	enum GraphicType {
		DRAW,

		FILL_SOLID,
		
		FILL_GRADIENT,
		
		FILL_BITMAP,

		FILL_IMAGE,

		TEXT
	}

	/**
	 * Converted by OdfUnits.toCentimetersFromUnits when written; only DRAW writes it.
	 */
	private float strokeWidth = 0.01f;

	/**
	 * Also serves as the fill color for FILL_SOLID, where -1 means no fill.
	 */
	private int strokeColor = 0;

	private GraphicType type = GraphicType.DRAW;

	/**
	 * Name of the gradient or bitmap that FILL_GRADIENT or FILL_BITMAP points to.
	 */
	private String fillName;

	/**
	 * Percent value, written as draw:opacity only for DRAW.
	 */
	private float opacity = 100.0f;

	private float strokeOpacity = 100.0f;

	/**
	 * Non-null only for dotted or dashed line styles.
	 */
	private DashStyle dashStyle;

	/**
	 * When false, draw:stroke="none" is written for every type.
	 */
	private boolean stroked = true;

	GraphicStyle(OdsArchive writer, GraphicType type, CellBorder.LineStyle lineStyle, float strokeWidth, int strokeColor) {
		super(writer, "graphic");

		this.type = type;
		if (lineStyle == CellBorder.LineStyle.DOTTED || lineStyle == CellBorder.LineStyle.DASHED) {
			dashStyle = writer.dashStyle(lineStyle, strokeWidth);
			// Keeps the instance returned by the cache, not the one just built, so equal dash
			// styles share one object and one name.
			dashStyle = writer.cacheDashStyle(dashStyle);
		} else {
			dashStyle = null;
		}
		this.strokeWidth = strokeWidth;
		this.strokeColor = strokeColor;
		// This constructor writes draw:opacity as 0 for DRAW, while leaving stroke opacity at full
		// 100.
		this.opacity = 0;
		this.strokeOpacity = 100;
	}

	GraphicStyle(OdsArchive writer, GraphicType type, float strokeWidth, int strokeColor) {
		// SINGLE never creates a dash style, so dashStyle stays null.
		this(writer, type, CellBorder.LineStyle.SINGLE, strokeWidth, strokeColor);
	}

	/**
	 * Unstroked; the color becomes the fill color for FILL_SOLID or the stroke color for TEXT.
	 */
	GraphicStyle(OdsArchive writer, GraphicType type, int strokeColor) {
		super(writer, "graphic");

		this.type = type;
		this.strokeColor = strokeColor;
		stroked = false;
	}

	GraphicStyle(OdsArchive writer, GraphicType type, String fillName) {
		super(writer, "graphic");

		this.type = type;
		this.fillName = fillName;
		stroked = false;
	}

	GraphicStyle(OdsArchive writer, GraphicType type) {
		super(writer, "graphic");

		this.type = type;
		stroked = false;
	}

	/**
	 * @{@inheritDoc}
	 */
	@Override
	void assignName(int counter) {
		// For example, counter 3 gives the name "gr3".
		setName("gr" + counter);
	}

	/**
	 * @{@inheritDoc}
	 */
	@Override
	void writeOpeningTag() throws XMLStreamException, ReportException2 {
		super.writeOpeningTag();

		OdsArchive writer = getWriter();
		writer.writeStartElement("style:graphic-properties");

		if (!stroked) {
			writer.writeAttribute("draw:stroke", "none");
		}

		switch (type) {
		case TEXT:
			// Text frames keep a fixed size and have no fill.
			writer.writeAttribute("svg:stroke-color", OdfUnits.toHexColor(strokeColor));
			writer.writeAttribute("draw:auto-grow-height", "false");
			writer.writeAttribute("draw:auto-grow-width", "false");
			writer.writeAttribute("draw:fill", "none");
			break;

		case DRAW:
			writer.writeAttribute("svg:stroke-width", OdfUnits.toCentimetersFromUnits(strokeWidth));
			writer.writeAttribute("svg:stroke-color", OdfUnits.toHexColor(strokeColor));

			writer.writeAttribute("draw:opacity", OdfUnits.toPercent(opacity));

			// 100 is full opacity, so the attribute is left out; for example, 50 writes a stroke
			// opacity.
			if (strokeOpacity < 100) {
				writer.writeAttribute("svg:stroke-opacity", OdfUnits.toPercent(strokeOpacity));
			}

			if (dashStyle != null) {
				// The dash attribute references the cached dash style by its assigned name.
				writer.writeAttribute("draw:stroke", "dash");
				writer.writeAttribute("draw:stroke-dash", dashStyle.getName());
			}

			writer.writeAttribute("draw:textarea-horizontal-align", "left");
			writer.writeAttribute("draw:textarea-vertical-align", "top");
			break;

		case FILL_SOLID:
			// The sentinel -1 switches from a fill color to draw:fill="none".
			if (strokeColor != -1) {
				writer.writeAttribute("draw:fill-color", OdfUnits.toHexColor(strokeColor));
			} else {
				writer.writeAttribute("draw:fill", "none");
			}

			break;

		case FILL_GRADIENT:
			writer.writeAttribute("draw:fill", "gradient");
			writer.writeAttribute("draw:fill-gradient-name", fillName);
			break;

		case FILL_BITMAP:
			writer.writeAttribute("draw:fill", "bitmap");
			writer.writeAttribute("draw:fill-image-name", fillName);
			break;

		case FILL_IMAGE:
			// Images get neutral values: no fill, zero color shifts, no clipping, full opacity and
			// no mirroring.
			writer.writeAttribute("draw:fill", "none");
			writer.writeAttribute("draw:color-mode", "standard");
			writer.writeAttribute("draw:luminance", "0%");
			writer.writeAttribute("draw:contrast", "0%");
			writer.writeAttribute("draw:gamma", "100%");
			writer.writeAttribute("draw:red", "0%");
			writer.writeAttribute("draw:green", "0%");
			writer.writeAttribute("draw:blue", "0%");
			writer.writeAttribute("fo:clip", "rect(0cm, 0cm, 0cm, 0cm)");
			writer.writeAttribute("draw:image-opacity", "100%");
			writer.writeAttribute("style:mirror", "none");
			break;

		default:
			break;
		}

		// Closes only the graphic-properties element opened above.
		writer.writeEndElement();
	}

	float getOpacity() {
		return opacity;
	}

	float getStrokeOpacity() {
		return strokeOpacity;
	}

	/**
	 * Values below 100 make DRAW styles write svg:stroke-opacity.
	 */
	void setStrokeOpacity(float strokeOpacity) {
		this.strokeOpacity = strokeOpacity;
	}

	/**
	 * @{@inheritDoc}
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		// Mixes every field compared in equals into the superclass hash, so equal styles hash
		// alike.
		int result = super.hashCode();
		result = prime * result + strokeColor;
		result = prime * result + (stroked ? 1231 : 1237);
		result = prime * result + Float.floatToIntBits(opacity);
		result = prime * result + ((fillName == null) ? 0 : fillName.hashCode());
		result = prime * result + ((dashStyle == null) ? 0 : dashStyle.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + Float.floatToIntBits(strokeOpacity);
		result = prime * result + Float.floatToIntBits(strokeWidth);
		return result;
	}

	/**
	 * @{@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// The superclass check runs before the class comparison and the field-by-field checks.
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		GraphicStyle other = (GraphicStyle)obj;
		if (strokeColor != other.strokeColor) {
			return false;
		}
		if (stroked != other.stroked) {
			return false;
		}
		// Floats are compared through floatToIntBits, so NaN matches NaN while 0.0 and -0.0
		// differ, as in hashCode.
		if (Float.floatToIntBits(opacity) != Float.floatToIntBits(other.opacity)) {
			return false;
		}
		if (fillName == null) {
			if (other.fillName != null) {
				return false;
			}
		} else if (!fillName.equals(other.fillName)) {
			return false;
		}
		if (dashStyle == null) {
			if (other.dashStyle != null) {
				return false;
			}
		} else if (!dashStyle.equals(other.dashStyle)) {
			return false;
		}
		if (type != other.type) {
			return false;
		}
		if (Float.floatToIntBits(strokeOpacity) != Float.floatToIntBits(other.strokeOpacity)) {
			return false;
		}
		if (Float.floatToIntBits(strokeWidth) != Float.floatToIntBits(other.strokeWidth)) {
			return false;
		}
		return true;
	}

	boolean isStroked() {
		return stroked;
	}

	/**
	 * Changing this alters equals and hashCode, and false adds draw:stroke="none".
	 */
	void setStroked(boolean stroked) {
		this.stroked = stroked;
	}

}
