package com.inet.lib.json;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cached reflection information of a type.
 */
class TypeInfo {

    /**
     * Cache type information to speed up parsing.
     */
    private final static Map<Type,TypeInfo> typeCache = new ConcurrentHashMap<Type,TypeInfo>();

    /** Data type kinds */
    static final int KIND_STATIC_VALUE_OF = 1, KIND_CHAR = 2, KIND_STRING = 3, KIND_ENUM = 4, KIND_ARRAY = 5,
                     KIND_MAP = 6, KIND_OBJECT = 7;

    private final Type type;

    private final Class<?> clazz;

    /**
     * Holds only names that were found; a name that is not found is searched again on every call.
     */
    private final Map<String,Field> fieldCache = new ConcurrentHashMap<String,Field>();

    private Constructor<?> constructor;

    /**
     * 0 until resolveValueKind runs, then one of the KIND_ constants.
     */
    private int valueKind;

    private Method valueOfMethod;

    private Field[] declaredFields;

    private TypeInfo superInfo;

    /**
     * 0 means not computed yet; the values follow the numbering in the getContainerKind doc, not
     * the meaning of the KIND_ names.
     */
    private int containerKind;

    /**
     * null means not computed yet; an empty array means no usable type arguments and is reported
     * as null by getTypeArguments.
     */
    private Type[] typeArguments;

    /**
     * @param type to deliver the type information
     */
    private TypeInfo( Type type ) {
        this.clazz = toRawClass( type );
        this.type = type;
    }

    /**
     * Access type information for a specific type
     * @param type to deliver the type information
     * @return the type information
     */
    static TypeInfo forType( Type type ) {
        // The check and the put are separate steps, so two threads may each build an instance for
        // the same type and the later put replaces the earlier one. All lazy state here must
        // therefore be computable by each instance on its own.
        TypeInfo typeInfo = typeCache.get( type );
        if( typeInfo == null ) {
            typeCache.put( type, typeInfo = new TypeInfo( type ) );
        }
        return typeInfo;
    }

    /**
     * Return the class for this type
     * @return the class
     */
    Class<?> getClazz() {
        return clazz;
    }

    /**
     * Find a field by name in this type
     * @param name of the field
     * @return the field or null
     */
    Field findField( final String name ) {
        Field field = fieldCache.get( name );
        if( field != null ) {
            return field;
        }
        // The lookup and setAccessible run inside doPrivileged so they also work under a security
        // manager.
        return AccessController.doPrivileged( new PrivilegedAction<Field>() {
            public Field run() {
                Class<?> c = clazz;
                // Walks up the superclass chain and returns the first match, so a subclass field
                // hides a superclass field of the same name.
                while( c != null ) {
                    try {
                        Field field = c.getDeclaredField( name );
                        field.setAccessible( true );
                        fieldCache.put( name, field );
                        return field;
                    } catch( NoSuchFieldException nsfex ) {
                        c = c.getSuperclass();
                    }
                }
                return null;
            }
        } );
    }

    /**
     * json is used only in the error message.
     */
    private void resolveValueKind( String json, boolean lenient ) throws JsonException {
        if( clazz == Character.class || clazz == char.class ) {
            this.valueKind = KIND_CHAR;
        } else if( clazz == String.class ) {
            this.valueKind = KIND_STRING;
        } else if( Enum.class.isAssignableFrom( clazz ) ) {
            this.valueKind = KIND_ENUM;
        } else {
            try {
                valueOfMethod = clazz.getMethod( "valueOf", String.class );
                // valueOf must be static because it is invoked with a null target; a non-static
                // valueOf makes the value a plain string.
                if( ( valueOfMethod.getModifiers() & java.lang.reflect.Modifier.STATIC ) > 0 ) {
                    this.valueKind = KIND_STATIC_VALUE_OF;
                } else {
                    this.valueKind = KIND_STRING;
                }
            } catch( Exception ex ) {
                // The kind is set before throwing, so the next call goes straight to the
                // KIND_STRING case and does not resolve again.
                this.valueKind = KIND_STRING;
                if( !lenient ) {
                    throw (JsonException)new JsonException( "Value '" + json + "' can't convert to type: " + clazz ).initCause( ex );
                }
            }
        }
    }

    /**
     * Check if this type has a static valueOf Method
     * @return true if it has a static valueOf(String) method
     */
    boolean isStaticValueOf() {
        // Resolves leniently, so a type without a valueOf never throws here.
        if( valueKind == 0 ) {
            resolveValueKind( null, true );
        }
        return this.valueKind == KIND_STATIC_VALUE_OF;
    }

    /**
     * Convert a string to an object with this type information.
     * @param value to convert
     * @param lenient if true, a value without a conversion for this type is returned as string, else an exception will be thrown
     * @return the new object
     * @throws JsonException if the value can not convert to the type
     */
    Object convertValue( final String value, final boolean lenient ) throws JsonException {
        // A valueKind of 0 goes to default, which resolves the kind once and recurses. The
        // recursion ends because resolveValueKind always sets a nonzero kind, even when it throws.
        switch( valueKind ) {
            case KIND_STATIC_VALUE_OF:
                try {
                    // Failures inside valueOf, e.g. Integer.valueOf("x"), are reported as a
                    // JsonException with the reflective exception as the cause.
                    return valueOfMethod.invoke( null, value );
                } catch( Exception ex ) {
                    throw (JsonException)new JsonException( "Value '" + value + "' can't convert to type: " + clazz ).initCause( ex );
                }
            case KIND_CHAR:
                // Keeps only the first character, e.g. "ab" gives 'a'; an empty string throws
                // StringIndexOutOfBoundsException.
                return new Character( value.charAt( 0 ) );
            case KIND_STRING:
                if( lenient ) {
                    return value;
                } else {
                    throw new JsonException( "Value '" + value + "' can't convert to type: " + clazz );
                }
            case KIND_ENUM:
                // A name that is not a constant throws IllegalArgumentException, which is not
                // wrapped here.
                return Enum.valueOf( (Class)clazz, value );
            default:
                resolveValueKind( value, lenient );
                return convertValue( value, lenient );
        }
    }

    /**
     * Create an object of this type.
     * @return the new object
     * @throws JsonException if the object can not be created
     */
    Object create() throws JsonException {
        try {
            // The constructor is cached only after it has produced an object, and that first
            // object is created inside the privileged block.
            if( constructor == null ) {
                try {
                    return AccessController.doPrivileged( new PrivilegedExceptionAction<Object>() {
                        public Object run() throws Exception {
                            Constructor<?> cons = clazz.getDeclaredConstructor();
                            cons.setAccessible( true );
                            Object o = cons.newInstance();
                            constructor = cons;
                            return o;
                        }
                    } );
                } catch( Exception ex ) {
                    // Used when there is no usable no-arg constructor. Any supertype of ArrayList,
                    // such as List or Collection, gets an ArrayList, and Set gets a HashSet; every
                    // other type rethrows.
                    if( clazz.isAssignableFrom( ArrayList.class ) ) {
                        constructor = ArrayList.class.getConstructor();
                    } else if( clazz.isAssignableFrom( Set.class ) ) {
                        constructor = HashSet.class.getConstructor();
                    } else {
                        throw ex;
                    }
                }
            }
            // Later calls reuse the cached constructor. Any exception is wrapped by
            // JsonException.wrap.
            return constructor.newInstance();
        } catch( Exception ex ) {
            throw JsonException.wrap( ex );
        }
    }

    /**
     * @param type type to convert to a class
     * @return the class for this type
     */
    private Class<?> toRawClass( Type type ) {
        if( type instanceof ParameterizedType ) {
            return (Class<?>)((ParameterizedType)type).getRawType();
        } else if( type instanceof GenericArrayType ) {
            // A generic array such as List<String>[] maps to List[] by creating an empty array of
            // the raw component class.
            return Array.newInstance( toRawClass( ( (GenericArrayType)type ).getGenericComponentType() ), 0 ).getClass();
        }
        // A type variable or wildcard is not a Class, so this cast throws ClassCastException;
        // getTypeArguments relies on that.
        return (Class<?>)type;
    }

    /**
     * @return the declared fields
     */
    Field[] getDeclaredFields() {
        if( declaredFields == null ) {
            AccessController.doPrivileged( new PrivilegedAction<Object>() {

                @Override
                public Object run() {
                    Field[] declaredFields = null;
                    try {
                        // A class can supply its own field list through a public static no-arg
                        // getDeclaredFields() that returns Field[]. Any failure, including a
                        // non-static method or a wrong return type, falls back to reflection.
                        declaredFields = (Field[])( (Class<?>)clazz ).getMethod( "getDeclaredFields" ).invoke( null );
                    } catch( Throwable t ) {
                        // ignore, fall back to the declared fields of the class
                    }
                    if( declaredFields == null ) {
                        declaredFields = clazz.getDeclaredFields();
                    }
                    // Fields are made accessible once here where their module allows it, so later get and set
                    // calls on private fields succeed.
                    for( int i = 0; i < declaredFields.length; i++ ) {
                        declaredFields[i].trySetAccessible();
                    }
                    TypeInfo.this.declaredFields = declaredFields;
                    return null;
                }
            } );
        }
        return declaredFields;
    }

    /**
     * @return the info of the super type
     */
    TypeInfo getSuperInfo() {
        if( superInfo == null ) {
            Class<?> clazz = this.clazz.getSuperclass();
            if( clazz == null ) {
                // The instance itself marks "no superclass" (Object, interfaces, primitives), so
                // the lookup is not repeated; it is returned as null.
                superInfo = this;
            } else {
                superInfo = TypeInfo.forType( clazz );
            }
        }
        return superInfo == this ? null : superInfo;
    }

    /**
     * Return the kind of container this class is: 1 number or boolean, 2 scalar value, 3 collection, 4 map, 5 array,
     * 6 enum, 7 other object.
     * @return the kind of container
     */
    int getContainerKind() {
        // Numbering follows the method doc: KIND_CHAR (2) marks any scalar such as String, and 3,
        // 4 and 6 have no named constant.
        if( containerKind == 0 ) {
            if( Number.class.isAssignableFrom( clazz ) || Boolean.class.isAssignableFrom( clazz ) ) {
                containerKind = TypeInfo.KIND_STATIC_VALUE_OF;
            } else if( Collection.class.isAssignableFrom( clazz ) ) {
                containerKind = 3;
            } else if( Map.class.isAssignableFrom( clazz ) ) {
                containerKind = 4;
            } else if( String.class == clazz || Character.class == clazz ) {
                containerKind = TypeInfo.KIND_CHAR;
            } else if( clazz.isArray() ) {
                containerKind = TypeInfo.KIND_ARRAY;
            } else if( Enum.class.isAssignableFrom( clazz ) ) {
                containerKind = 6;
            } else if( isStaticValueOf() ) {
                containerKind = TypeInfo.KIND_CHAR;
            } else {
                containerKind = TypeInfo.KIND_OBJECT;
            }
        }
        return containerKind;
    }

    /**
     * @return type arguments of this class
     */
    Type[] getTypeArguments() {
        if( typeArguments == null ) {
            if( type instanceof ParameterizedType ) {
                // Every argument is resolved eagerly. A type variable or wildcard throws in
                // forType, and the arguments are then dropped, so callers treat the type as raw,
                // with Object elements.
                typeArguments = ( (ParameterizedType)type ).getActualTypeArguments();
                try {
                    // make sure all type arguments can be resolved
                    for( Type type : typeArguments ) {
                        TypeInfo.forType( type );
                    }
                } catch( Exception ex ) {
                    // disable
                    typeArguments = new Type[0];
                }
            } else {
                // A class without its own arguments takes them from its generic superclass, e.g.
                // class Names extends ArrayList<String> yields [String].
                Type type = clazz.getGenericSuperclass();
                if( type != null ) {
                    typeArguments = TypeInfo.forType( type ).getTypeArguments();
                    if( typeArguments == null ) {
                        typeArguments = new Type[0];
                    }
                } else {
                    typeArguments = new Type[0];
                }
            }
        }
        // The empty array is cached but reported as null, so callers only need to test for null.
        if( typeArguments.length == 0 ) {
            return null;
        }
        return typeArguments;
    }
}
