/*
 * Steers JSON deserialization of compare results toward concrete classes. When the parser asks for
 * a field's declared type, interfaces and abstract types such as DiffGroup, PagedElement or
 * PdfSource are swapped for instantiable implementations. Generic types are rebuilt recursively,
 * so the element types of lists and maps are swapped as well. Two nested classes supply
 * implementations for AttributeDifference and PdfSource.
 */
package com.inet.pdfc.remote.client.impl;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.json.JsonTypeResolver;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.generator.message.BasicHighlightDataImpl;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.MinifiedElement;
import com.inet.pdfc.generator.model.MutableDiffGroup;
import com.inet.pdfc.generator.model.diff.AttributeDifference;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.textselection.TextInfo;
import com.inet.pdfc.textselection.TextInfoImpl;
import com.inet.persistence.RandomAccessRead;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;

/**
 * Type resolver to be able to crate the JSON objects as minified objects
 */
@InternalApi
public class RPCTypeResolver extends JsonTypeResolver {

    // basic attribute difference class, that only helps to create an instance of AttributeDifference
    private static class BasicAttributeDifference extends AttributeDifference<String> {

        /**
         * The no-argument constructor lets the parser create instances; the super call fixes the
         * MINIFIED type.
         */
        public BasicAttributeDifference()
        {
            super( TYPE.MINIFIED, null, null, "" );
        }

        @Override
        public boolean equals( Object other )
        {
            if( !(other instanceof AttributeDifference) )
            {
                return false;
            }
            AttributeDifference<?> ad = (AttributeDifference)other;
            // Equality covers the instance type and both value descriptors, so two differences
            // with matching descriptors compare equal whatever their other state.
            return getInstanceType() == ad.getInstanceType() && getNewValueDescriptor().equals( ad.getNewValueDescriptor() )
                && getOldValueDescriptor().equals( ad.getOldValueDescriptor() );
        }
    }

    @JsonData
    private static class BasicPdfSource extends PdfSource {

        /**
         * Only the name is known on this side; size and modification time report 0.
         */
        private String name;

        @Override
        public String getName()
        {
            return name;
        }

        @Override
        public long getLastModified()
        {
            return 0;
        }

        @Override
        public long getSize()
        {
            return 0;
        }

        @Override
        public RandomAccessRead getContent() throws IOException
        {
            // Reading the content always fails, because only the file name exists here.
            throw new IOException( "The content of " + name + " stays on the server" );
        }

        @Override
        public boolean equals( Object other )
        {
            // Identity is the name alone, which matches hashCode.
            return other instanceof BasicPdfSource && ( (BasicPdfSource)other ).getName().equals( name );
        }

        @Override
        public int hashCode()
        {
            return name.hashCode();
        }
    }

    private Type getMinifiedTypeFor( Type type )
    {
        // A wildcard is reduced to one bound before the lookup. The upper bound is checked last,
        // so it wins when both bounds have exactly one entry; for example, "? extends DiffGroup"
        // becomes DiffGroup and then CompareDiffGroup.
        if( type instanceof WildcardType )
        {
            WildcardType wildcard = (WildcardType)type;
            Type[] lower = wildcard.getLowerBounds();
            if( lower.length == 1 )
            {
                type = lower[0];
            }
            Type[] upper = wildcard.getUpperBounds();
            if( upper.length == 1 )
            {
                type = upper[0];
            }
        }

        // Matching is by exact class identity, so subclasses and unlisted types fall through and
        // are returned unchanged.
        if( type == DiffGroup.class || type == MutableDiffGroup.class )
        {
            return CompareDiffGroup.class;
        }
        else if( type == Rectangle2D.class )
        {
            return Rectangle2D.Float.class;
        }
        else if( type == TextInfo.class )
        {
            return TextInfoImpl.class;
        }
        else if( type == IProfile.class )
        {
            return DefaultProfile.class;
        }
        else if( type == PdfSource.class )
        {
            return BasicPdfSource.class;
        }
        else if( type == PagedElement.class )
        {
            return MinifiedElement.class;
        }
        else if( type == AttributeDifference.class )
        {
            return BasicAttributeDifference.class;
        }
        else if( type == HighlightData.class )
        {
            return BasicHighlightDataImpl.class;
        }
        return type;
    }

    @Override
    protected Type getGenericType( Object obj, Field field )
    {
        // Only the field's declared generic type matters; the object instance is not used.
        return getParameterizedType( field.getGenericType() );
    }

    private Type getParameterizedType( Type type )
    {
        // Anything that is not parameterized, such as a plain class, goes straight to the lookup.
        if( !(type instanceof ParameterizedType) )
        {
            return getMinifiedTypeFor( type );
        }

        ParameterizedType pType = (ParameterizedType)type;
        Type[] params = pType.getActualTypeArguments();
        Type[] jsonTypeParams = new Type[params.length];
        // Each type argument is converted recursively; for example, Map<String,
        // List<PagedElement>> becomes Map<String, List<MinifiedElement>>.
        for( int i = 0; i < params.length; i++ )
        {
            jsonTypeParams[i] = getParameterizedType( params[i] );
        }
        // The raw type is looked up as well, so a parameterized AttributeDifference<String> gets
        // BasicAttributeDifference as its raw class.
        return new JsonParameterizedType( getMinifiedTypeFor( pType.getRawType() ), jsonTypeParams );
    }
}
