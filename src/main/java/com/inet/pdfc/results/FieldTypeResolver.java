/*
 * Resolves the declared generic type of a field in JSON data into a type the JSON reader can
 * instantiate. Each type argument is resolved recursively, and certain interfaces and abstract
 * classes, as a raw type or as an argument, are swapped for fixed concrete classes. Results are
 * cached per declared generic type. Two nested classes serve as concrete targets for
 * AttributeDifference and PdfSource.
 */
package com.inet.pdfc.results;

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
import java.util.HashMap;

/**
 * Maps the abstract classes and interfaces of field types to the concrete classes that are used for the JSON data.
 * The resolved types are cached per field type.
 */
@InternalApi
public class FieldTypeResolver extends JsonTypeResolver {

    /**
     * Minified attribute difference that is used as concrete class for {@link AttributeDifference}.
     */
    private static class MinifiedAttributeDifference extends AttributeDifference<String> {

        /**
         * Create new instance.
         */
        public MinifiedAttributeDifference() {
            // The no-argument constructor gives the resolver a concrete class it can create. It
            // starts each instance with the MINIFIED type and fixed placeholder arguments.
            super( TYPE.MINIFIED, null, null, "" );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals( Object obj ) {
            if (!( obj instanceof AttributeDifference )) {
                return false;
            }
            @SuppressWarnings( "unchecked" )
            AttributeDifference<Object> other = (AttributeDifference<Object>) obj;
            // Equality compares only the instance type and the old and new value descriptors, not
            // the values themselves. Because of this, any AttributeDifference subclass with
            // matching descriptors counts as equal.
            return getInstanceType() == other.getInstanceType()
                    && getNewValueDescriptor().equals( other.getNewValueDescriptor() )
                    && getOldValueDescriptor().equals( other.getOldValueDescriptor() );
        }
    }

    /**
     * Pdf source without content that is used as concrete class for {@link PdfSource}.
     */
    @JsonData
    private static class BasicPdfSource extends PdfSource {

        /**
         * Create new instance.
         */
        public BasicPdfSource() {
            // The constructor passes an empty name and path and zeros for both numeric arguments.
            super( "", "", 0L, 0L );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public RandomAccessRead getContent() throws IOException {
            // The content is always an empty byte array, so reading it yields no bytes.
            return RandomAccessRead.wrap( new byte[0] );
        }

        @Override
        public boolean equals( Object obj ) {
            // Two instances are equal only when both are BasicPdfSource and their names match; the
            // other fields are ignored.
            return obj instanceof BasicPdfSource && ( (BasicPdfSource) obj ).getName().equals( getName() );
        }

        @Override
        public int hashCode() {
            // The hash uses the name to stay consistent with equals, and falls back to the
            // superclass hash when the name is null.
            String name = getName();
            return name != null ? name.hashCode() : super.hashCode();
        }
    }

    /**
     * Keys are the declared generic types, not the fields, so fields of the same declared type
     * share one entry.
     */
    private HashMap<Type, Type> typeCache = new HashMap<>();

    private Type mapType( Type type ) {
        // A wildcard with one upper bound is replaced by that bound. For example, ? extends
        // DiffGroup becomes DiffGroup, which then maps to CompareDiffGroup.
        if (type instanceof WildcardType) {
            Type[] bounds = ( (WildcardType) type ).getUpperBounds();
            if (bounds.length == 1) {
                type = bounds[0];
            }
        }
        // These are identity checks on exact classes, so subclasses and parameterized types pass
        // through unchanged.
        if (type == DiffGroup.class || type == MutableDiffGroup.class) {
            return CompareDiffGroup.class;
        } else if (type == Rectangle2D.class) {
            return Rectangle2D.Float.class;
        } else if (type == IProfile.class) {
            return DefaultProfile.class;
        } else if (type == PdfSource.class) {
            return BasicPdfSource.class;
        } else if (type == PagedElement.class) {
            return MinifiedElement.class;
        } else if (type == AttributeDifference.class) {
            return MinifiedAttributeDifference.class;
        } else if (type == HighlightData.class) {
            return BasicHighlightDataImpl.class;
        } else if (type == TextInfo.class) {
            return TextInfoImpl.class;
        }
        return type;
    }

    /**
     * Returns the generic type of the field with abstract classes and interfaces replaced by their concrete classes.
     */
    protected Type getGenericType( Object object, Field field ) {
        Type type = typeCache.get( field.getGenericType() );
        if (type != null) {
            return type;
        }
        // On a cache miss, the type is resolved once and stored, so later calls for the same
        // declared type skip the recursion.
        Type resolvedType = resolveTypeArguments( field.getGenericType() );
        typeCache.put( field.getGenericType(), resolvedType );
        return resolvedType;
    }

    private Type resolveTypeArguments( Type type ) {
        if (!( type instanceof ParameterizedType )) {
            return mapType( type );
        }
        Type[] typeArguments = ( (ParameterizedType) type ).getActualTypeArguments();
        Type[] resolvedTypes = new Type[typeArguments.length];
        for (int i = 0; i < typeArguments.length; i++) {
            // Arguments are resolved recursively. For example, Map<String, List<PagedElement>>
            // becomes Map with the arguments String and List<MinifiedElement>.
            resolvedTypes[i] = resolveTypeArguments( typeArguments[i] );
        }
        // The raw type is mapped as well, and a new JsonParameterizedType carries the resolved
        // arguments.
        return new JsonParameterizedType( mapType( ( (ParameterizedType) type ).getRawType() ), resolvedTypes );
    }
}
