package com.inet.report.chart.style;

import java.io.ObjectStreamException;
import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * This defines the status of drawing data points that are outside of the axes
 * scale. This is used for areas and lines mainly, but may be used for any other
 * type also.
 * <p>
 * The user can decide to draw position that are out of scale or to skip every
 * position entirely or to draw every value that are out of scale on maximum or
 * minimum.
 *
 */
public class DrawOutOfScale 
    implements Serializable
{
	// the string member describes the type correct 
	private String name;

	// the name prefix for xml storage
	static final String NAME_PREFIX = "DrawOutOfScale"; //$NON-NLS-1$

	/** draw data point if data point is outside of axis scale */
	public static final DrawOutOfScale DRAW_OUT_OF_SCALE = new DrawOutOfScale(
	NAME_PREFIX+".DRAW_OUT_OF_SCALE"); //$NON-NLS-1$
	/** draw data point on the axis limit if data point is outside of axis scale */
	public static final DrawOutOfScale DRAW_ON_MAX = new DrawOutOfScale(
	NAME_PREFIX+".DRAW_ON_MAX"); //$NON-NLS-1$
	/** do not draw any part of the drawing that is outside of axis scale */
	public static final DrawOutOfScale DO_NOT_DRAW = new DrawOutOfScale(
	NAME_PREFIX+".DO_NOT_DRAW"); //$NON-NLS-1$

	/**
	 * Lists every setting that fromElement can return. It must stay below the constants, because
	 * static fields initialize in text order and an earlier position would fill it with nulls.
	 */
	private static final DrawOutOfScale VALUES[] = new DrawOutOfScale[]{
		DrawOutOfScale.DRAW_OUT_OF_SCALE,
		DrawOutOfScale.DRAW_ON_MAX,
		DrawOutOfScale.DO_NOT_DRAW,
	};

	/**
     * @param name internal name of the setting
     */
    private DrawOutOfScale(String name) {
		this.name = name;
	}

	/**
	 * Translates the internal object back in a string of it.
	 * 
	 * @return Returns a string of the object.
	 */
    @Override
	public String toString() {
		return name;
	}

	/**
	 * Returns <code>true</code> if the given object is a setting with the same
	 * internal name otherwise <code>false</code>.
	 * 
	 * @param obj1 the object to compare with
	 *
	 * @return True if the internal name is equal otherwise false.
	 */
    @Override
    public boolean equals(Object obj1) {
		if (this == obj1) {
			return true;
		}
		if (!(obj1 instanceof DrawOutOfScale)) {
			return false;
		}
		DrawOutOfScale obj2 =
			(DrawOutOfScale) obj1;
		
		// Compares the full internal name, prefix included, such as "DrawOutOfScale.DO_NOT_DRAW".
		if (!name.equals(obj2.toString())) {
			return false;
		}
		return true;
	}

	/**
	 * calculate the hash code 
	 *
	 * @return The hash code.
	 */
    @Override
    public int hashCode() {
		return name.hashCode();
	}

	/**
	 * Calculates the boolean value of this style. This is only calculated for
	 * lines or areas that may have an infinite line that goes through a scale
	 * border only. If this line is required, the return value is true, for
	 * not required the return value is false. The null result means, draw
	 * this line anyway.
	 *
	 * @return Returns the value to be used as a setting with the renderer.
	 */
	Boolean getValue() {
		// DRAW_ON_MAX maps to TRUE and DO_NOT_DRAW maps to FALSE. DRAW_OUT_OF_SCALE falls through
		// to null.
		if (equals(DrawOutOfScale.DRAW_ON_MAX)) {
			return Boolean.TRUE;
		}
		if (equals(DrawOutOfScale.DO_NOT_DRAW)) {
			return Boolean.FALSE;
		}
		return null;
	}
	
	/**
	 * Reads the setting from the "value" attribute of the given element.
	 *
	 * @param e the XML element
	 * @return the matching setting or <code>null</code> if none matches
	 */
	public static DrawOutOfScale fromElement(Element e)
	{
		// An empty or unknown value gives null, so callers must handle a missing setting. The
		// match is exact and case-sensitive, and it needs the NAME_PREFIX part, as in
		// "DrawOutOfScale.DRAW_ON_MAX".
		DrawOutOfScale result = null; 
		String value = e.getAttribute("value");
		if (value.length() > 0) 
		{
			for (int i = 0; i < VALUES.length; i++)
			{
				if (VALUES[i].toString().equals(value)) 
				{
					result = VALUES[i];
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Handles the serialization.
	 *
	 * @return The replacer object.
	 *
	 * @throws ObjectStreamException if replacement failed
	 */
	private Object readResolve()
	throws ObjectStreamException {
		// Maps a deserialized copy back to its constant, so comparisons by identity still hold. An
		// unmatched name deserializes as null. A new setting must be added both here and to
		// VALUES.
		DrawOutOfScale item = null;
		if (equals(DO_NOT_DRAW)) {
			item = DO_NOT_DRAW;
		} else if (equals(DRAW_ON_MAX)) {
			item = DRAW_ON_MAX;
		} else if (equals(DRAW_OUT_OF_SCALE)) {
			item = DRAW_OUT_OF_SCALE;
		}
		return item;
	}
}
