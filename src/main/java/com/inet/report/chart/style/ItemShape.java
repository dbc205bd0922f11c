package com.inet.report.chart.style;

import org.jfree.chart.plot.DefaultDrawingSupplier;
import com.inet.report.ReportHelper;
import com.inet.report.chart.ChartXmlUtil;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The {@link ItemShape} is used to define the shape of bars, lines and XY renderers.
 *
 */
public class ItemShape implements Serializable {

	static final String ELEMENT_NAME = "ItemShape";

	/**
	 * The default size of a shape.
	 */
	public static final double DEFAULT_SIZE = 1.0d;

	/** Value to indicate that no additional shape is rendered. */
	public static final int SHAPE_NONE = 0;

	/** Value to indicate that a circular shape is used. */
	public static final int SHAPE_CIRCLE = 2;

	/** Value to indicate that a rectangular shape is used. */
	public static final int SHAPE_SQUARE = 1;

	/** Value to indicate that a diamond shaped item is drawn. */
	public static final int SHAPE_DIAMOND = 3;

	/** Value to indicate that a triangle is drawn. */
	public static final int SHAPE_TRIANGLE = 4;

	private int shapeType;

	private double size;

	/**
	 * Creates a new instance with {@link #SHAPE_NONE} and the default size.
	 */
	public ItemShape() {
		this( SHAPE_NONE, DEFAULT_SIZE );
	}

	/**
	 * Creates a new instance.
	 *
	 * @param shapeType one of the shape types defined by this class.
	 * @param size the overall size of a shape.
	 */
	public ItemShape( int shapeType, double size ) {
		// Both setters validate, so an unknown type or a negative size throws
		// IllegalArgumentException during construction.
		setShapeType( shapeType );
		setSize( size );
	}

	/**
	 * Compares the object with a other for equality.
	 *
	 * @param obj The other shape.
	 * @return <code>true</code> if both objects describe the same shape.
	 */
	@Override
	public boolean equals( Object obj ) {
		if( obj == this ) {
			return true;
		} else if( !( obj instanceof ItemShape ) ) {
			return false;
		}
		ItemShape other = (ItemShape)obj;
		if( shapeType != other.shapeType ) {
			return false;
		} else if( getSize() != other.getSize() ) { // NOSONAR - simple float compare
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// The hash is built from the same two fields that equals compares. For example, type 1
		// with size 1.0 hashes the string "11.0".
		return ( "" + shapeType + size ).hashCode();
	}

	/**
	 * Returns the type of the shape.
	 *
	 * @return one of the defined shapes.
	 */
	public int getShapeType() {
		return shapeType;
	}

	/**
	 * Sets the type of the shape.
	 *
	 * @param shapeType one of the shapes defined by this class.
	 */
	public void setShapeType( int shapeType ) {
		if( isValidShapeType( shapeType ) ) {
			this.shapeType = shapeType;
		} else {
			throw new IllegalArgumentException( "Illegal shape type" );
		}
	}

	/**
	 * Returns the size of the symbol.
	 *
	 * @return The size.
	 */
	public double getSize() {
		return size;
	}

	/**
	 * Sets the size of the symbol (the overall size of the symbol in both dimensions).
	 *
	 * @param size the size.
	 */
	public void setSize( double size ) {
		// Zero is accepted; only negative sizes are rejected.
		if( size < 0 ) {
			throw new IllegalArgumentException( "Shape size is less than zero." );
		}
		this.size = size;
	}

	/**
	 * Creates a string definition of the object for the xml file.
	 *
	 * @param indentstep The inset or indentation.
	 * @return The definition.
	 */
	StringBuilder toXml( int indentstep ) {
		String indent = ReportHelper.getIndent( indentstep );

		// The initial capacity is only an estimate, and the builder grows as needed.
		StringBuilder buf = new StringBuilder( 16 + indent.length() + ELEMENT_NAME.length() + "style".length() + "size"
				.length() + toString().length() );
		buf.append( indent );
		buf.append( "<" );
		buf.append( ELEMENT_NAME );
		buf.append( ' ' );
		ChartXmlUtil.appendAttribute( buf, "type", String.valueOf( shapeType ) );
		ChartXmlUtil.appendAttribute( buf, "size", String.valueOf( getSize() ) );
		buf.append( "/" );
		buf.append( ">\n" );
		return buf;
	}

	/**
	 * Converts a XML-Element into an instance.
	 *
	 * @param el The XML-Element to convert.
	 * @return The associated instance.
	 */
	static ItemShape fromXml( Element el ) {
		int shapeType = SHAPE_NONE;
		double size = DEFAULT_SIZE;
		// Gets the attributes.
		NamedNodeMap atts = el.getAttributes();
		for( int i = 0; i < atts.getLength(); i++ ) {
			Node attr = atts.item( i );
			if( attr.getNodeName().equals( "type" ) ) {
				// A non-numeric value throws NumberFormatException. An unknown type number is
				// ignored and SHAPE_NONE stays.
				int index = Integer.parseInt( attr.getNodeValue() );
				if( isValidShapeType( index ) ) {
					shapeType = index;
				}
			}
			if( attr.getNodeName().equals( "size" ) ) {
				double localSize = Double.parseDouble( attr.getNodeValue() );
				// Negative sizes are ignored. NaN is ignored too, because the comparison fails for
				// it. In both cases DEFAULT_SIZE stays.
				if( localSize >= 0.0d ) {
					size = localSize;
				}
			}
		}
		return new ItemShape( shapeType, size );
	}

	private static boolean isValidShapeType( int index ) {
		switch( index ) {
			case ItemShape.SHAPE_NONE :
			case ItemShape.SHAPE_CIRCLE :
			case ItemShape.SHAPE_SQUARE :
			case ItemShape.SHAPE_DIAMOND :
			case ItemShape.SHAPE_TRIANGLE :
				return true;
			default :
				return false;
		}
	}

	/**
	 * Creates the shape for this item.
	 *
	 * @return The shape.
	 */
	Shape createShape() {
		Shape shape = null;
		switch( shapeType ) {
			case ItemShape.SHAPE_CIRCLE :
				// The shape constants do not follow the sequence order: diamond takes entry 3 and
				// triangle takes entry 2.
				shape = DefaultDrawingSupplier.DEFAULT_SHAPE_SEQUENCE[1];
				break;
			case ItemShape.SHAPE_SQUARE :
				shape = DefaultDrawingSupplier.DEFAULT_SHAPE_SEQUENCE[0];
				break;
			case ItemShape.SHAPE_DIAMOND :
				shape = DefaultDrawingSupplier.DEFAULT_SHAPE_SEQUENCE[3];
				break;
			case ItemShape.SHAPE_TRIANGLE :
				shape = DefaultDrawingSupplier.DEFAULT_SHAPE_SEQUENCE[2];
				break;
			default:
				break;
		}
		// SHAPE_NONE yields null. Other shapes are scaled by size in both dimensions, so 2.0
		// doubles width and height and 0.0 collapses the shape to zero extent.
		if( shape != null ) {
			AffineTransform tf = AffineTransform.getScaleInstance( size, size );
			shape = tf.createTransformedShape( shape );
		}
		return shape;
	}

	/**
	 * Creates a deep copy of this shape.
	 *
	 * @return The copy of this shape.
	 */
	public ItemShape copy() {
		ItemShape copy = new ItemShape();
		// The fields are copied directly without validation, since this instance already holds
		// validated values.
		copy.size = size;
		copy.shapeType = shapeType;
		return copy;
	}
}
