package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

import java.util.Arrays;

/**
 * ID for an extracted objects. @see {@link PageElement#getElementID()} Supports sub-types, see {@link #getDescendant()}
 * and {@link #getDescendant(int)}.
 */
@JsonData
@InternalApi
public class ElementID implements Comparable<ElementID>
{

    /**
     * A dummy ID that is used for placeholder.
     */
    public static final ElementID DUMMY;

    /**
     * DUMMY has the single level 0, so it equals new ElementID( 0 ) and has the same hash.
     */
    static
    {
        DUMMY = new ElementID();
        DUMMY.idLevels = new int[]{ 0 };
    }

    /**
     * Never shared between instances. Constructors copy the given arrays and getRaw hands out
     * copies.
     */
    private int[] idLevels;

    /**
     * Leaves idLevels null; callers must assign it before the instance is used.
     */
    private ElementID()
    {
    }

    /**
     * Creates a base level ElementID.
     *
     * @param index the index, must be greater or equal to 0.
     */
    public ElementID( int index )
    {
        // A call with one int resolves to this constructor rather than the varargs one.
        idLevels = new int[]{ index };
    }

    /**
     * Constructor for JSON converting.
     *
     * @param ids an array with at least one entry
     */
    public ElementID( int... ids )
    {
        idLevels = new int[ids.length];
        System.arraycopy( ids, 0, idLevels, 0, ids.length );
    }

    /**
     * Access to the internal data. For JSON conversation only.
     *
     * @return a new array
     * @see #ElementID(int...)
     */
    public int[] getRaw()
    {
        int[] result = new int[idLevels.length];
        System.arraycopy( idLevels, 0, result, 0, idLevels.length );
        return result;
    }

    /**
     * Creates a ElementID for the direct next ID on the same level.
     *
     * @return a created ElementID.
     */
    public ElementID getNext()
    {
        // The constructor copies the array, so this ID stays unchanged. Example: 3,1 yields 3,2.
        ElementID result = new ElementID( idLevels );
        result.idLevels[result.idLevels.length - 1]++;
        return result;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !( obj instanceof ElementID ) )
        {
            return false;
        }
        return Arrays.equals( idLevels, ( (ElementID)obj ).idLevels );
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode( idLevels );
    }

    @Override
    public int compareTo( ElementID o )
    {
        int min = Math.min( idLevels.length, o.idLevels.length );
        for( int i = 0; i < min; i++ )
        {
            int comp = Integer.compare( idLevels[i], o.idLevels[i] );
            if( comp != 0 )
            {
                return comp;
            }
        }
        if( idLevels.length == o.idLevels.length )
        {
            return 0;
        }
        // the "shorter" ElementID is greater
        return o.idLevels.length - idLevels.length;
    }

    /**
     * Creates a new ElementID that is a sub structure of this element. The first sub value is 0.
     *
     * @return a new ElementID.
     */
    public ElementID getDescendant()
    {
        return getDescendant( 0 );
    }

    /**
     * Creates a new ElementID that is a sub structure of this element.
     *
     * @param index the index.
     * @return a new ElementID.
     */
    public ElementID getDescendant( int index )
    {
        ElementID result = new ElementID();
        result.idLevels = new int[idLevels.length + 1];
        System.arraycopy( idLevels, 0, result.idLevels, 0, idLevels.length );
        result.idLevels[result.idLevels.length - 1] = index;
        return result;
    }

    @Override
    public String toString()
    {
        // One level prints as a bare number, e.g. 3. More levels are joined by commas, e.g. 3,1.
        // valueOf reads both forms.
        if( idLevels.length == 1 )
        {
            return Integer.toString( idLevels[0] );
        }
        StringBuilder buf = new StringBuilder();
        for( int i : idLevels )
        {
            if( buf.length() > 0 )
            {
                buf.append( ',' );
            }
            buf.append( i );
        }
        return buf.toString();
    }

    /**
     * Parses a String that was created with {@link #toString()} again.
     * 
     * @param value the String to parse.
     * @return a ElementID instance.
     */
    public static ElementID valueOf( String value )
    {
        // An empty or non-numeric part throws NumberFormatException from Integer.parseInt.
        String[] parts = value.split( "," );
        int[] indexes = new int[parts.length];
        for( int i = 0; i < parts.length; i++ )
        {
            indexes[i] = Integer.parseInt( parts[i] );
        }
        return new ElementID( indexes );
    }

}
