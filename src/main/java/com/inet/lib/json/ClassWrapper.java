/*
 * Caches reflection data for each Java type used by the JSON parser and encoder: the raw class,
 * its serializable fields, constructors, a string-to-value conversion, a JSON category and generic
 * type arguments. getWrapper is the entry point; it resolves type variables of a field type
 * against the owning type and stores one wrapper per type in a shared concurrent map. Each wrapper
 * computes its data on first use and keeps it in instance fields. createType selects how instances
 * are built: create() or create(int) for ordinary classes and maps, createRecord for records, and
 * getTypeFor when a sub-type resolver picks the concrete class.
 */
package com.inet.lib.json;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.lib.util.DebugUtils;

import java.awt.Color;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.RecordComponent;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class creates wrapper for a type an provide some usages functions less cost.
 */
@InternalApi
public class ClassWrapper {

    /**
     * Process-wide cache of wrappers, keyed by the type after any type-variable replacement; the
     * shown code only adds entries and never removes them.
     */
    private final static Map<Type, ClassWrapper> CLASSES = new ConcurrentHashMap<Type, ClassWrapper>();

    /**
     * Shared sentinel stored in typeArguments to mean "already computed, no arguments";
     * getTypeArguments turns it into null for callers.
     */
    private final static @Nonnull Type[] EMPTY_TYPE_ARGUMENTS = new Type[0];

    /**
     * All unknown objects which do not need a quote
     */
    public final static int JSON_NON_QUOTE = 1;

    /**
     * for objects which will saved as String with a quote
     */
    public final static int JSON_QUOTE = 2;

    /**
     * List, Set
     */
    public final static int JSON_COLLECTION = 3;

    /**
     * Map
     */
    public final static int JSON_MAP = 4;

    /**
     * [] arrays
     */
    public final static int JSON_ARRAY = 5;

    /**
     * Enum
     */
    public final static int JSON_ENUM = 6;

    /**
     * Object (with declare fields)
     */
    public final static int JSON_OBJECT = 7;

    /**
     * Chosen only for exactly java.util.Date, because getJsonType compares with ==, so subclasses
     * of Date fall through to later checks.
     */
    public final static int JSON_DATE = 8;

    public final static int JSON_BOOLEAN = 9;

    public final static int JSON_BYTE = 10;

    public final static int JSON_SHORT = 11;

    public final static int JSON_INTEGER = 12;

    public final static int JSON_LONG = 13;

    public final static int JSON_FLOAT = 14;

    public final static int JSON_DOUBLE = 15;

    public final static int JSON_CHAR = 16;

    /**
     * Only byte[] gets this value; getJsonType tests it before the general array check, so other
     * array types become JSON_ARRAY.
     */
    public final static int JSON_BYTES = 17;

    /**
     * Chosen only for exactly java.awt.Color.
     */
    public final static int JSON_COLOR = 18;

    /**
     * Values returned by getCreateType; CREATE_POJO is 0, so it is the default that createType
     * holds unless the constructor or setSubTypeResolver changes it.
     */
    final static int CREATE_POJO = 0;

    final static int CREATE_MAP = 1;

    /**
     * Set only by setSubTypeResolver, and it replaces CREATE_MAP or CREATE_RECORD chosen in the
     * constructor.
     */
    final static int CREATE_TYPE_FOR = 2;

    final static int CREATE_RECORD = 3;

    @Nonnull
    private final Class<?> clazz;

    private final Type type;

    /**
     * Name-to-Field lookup filled by findField, first from getDeclaredFields and then from a
     * direct search of the class hierarchy.
     */
    private final Map<String, Field> fields = new ConcurrentHashMap<String, Field>();

    /**
     * No-argument constructor for ordinary classes, or the canonical constructor for records; null
     * until the first successful create call.
     */
    private Constructor<?> ctor;

    private Constructor<?> ctorWithSize;

    /**
     * Conversion mode: 0 not yet resolved, 1 static valueOf(String), 2 first character, 3 plain
     * string or guessed literal, 4 enum constant.
     */
    private int valueOfType = 0;

    private Method valueOf;

    private JsonSubTypeResolver<?> subTypeResolver;

    private DeclaredField[] declaredFields;

    /**
     * 0 means not yet computed; every JSON_ constant is non-zero, so the cached value is never
     * mistaken for "unset".
     */
    private int jsonType;

    private int createType;

    /**
     * null until getTypeArguments runs, then either the real arguments or EMPTY_TYPE_ARGUMENTS.
     */
    private Type[] typeArguments;

    /**
     * Record component names in canonical constructor order, filled on the first createRecord call
     * and reused to order later argument arrays.
     */
    private String[] recordFieldOrder;

    /**
     * The Map test comes before the record test, so a record that implements Map is created as a
     * map.
     */
    private ClassWrapper( @Nonnull Type type )
    {
        this.clazz = getClass( type );
        this.type = type;

        if( Map.class.isAssignableFrom( clazz ) ) {
            createType = CREATE_MAP;
        } else if( clazz.isRecord() ) {
            createType = CREATE_RECORD;
        }
    }

    /**
     * Get a ClassWrapper for a given type.
     *
     * @param type the java type
     * @param parentType the java type, which has the java type, if the field has
     *            some parameterized type.
     * @return the ClassWrapper of the java type
     */
    public static @Nonnull ClassWrapper getWrapper( @Nonnull Type type, @Nullable Type parentType )
    {
        // Lookup uses the requested type. For a field type such as List<T> seen inside a subclass,
        // T is replaced by the concrete argument before the wrapper is built. Example: Base<T>
        // declares List<T> items and Sub extends Base<String>. With parentType Sub, the loop
        // collects Sub's wrapper, stops at Base, finds varIndex 0, and Sub's type arguments
        // (inherited from Base<String>) give String, so the wrapper is built for List<String>.
        ClassWrapper wrapper = CLASSES.get( type );
        if( wrapper == null ) {
            if( parentType != null && type instanceof ParameterizedType ) {
                // check if this is a parameterized type, that needs to resolve the field generics from the parent.
                boolean replacedType = false;
                ParameterizedType paramType = (ParameterizedType)type;
                Type[] typeArguments = paramType.getActualTypeArguments();
                for( int i = 0; i < typeArguments.length; i++ ) {
                    Type typeArg = typeArguments[i];
                    if( typeArg instanceof TypeVariable<?> varType ) {
                        Class<?> declaringClass = (Class<?>)varType.getGenericDeclaration();
                        List<ClassWrapper> parents = new ArrayList<>();
                        Type superClass = parentType;
                        // Collects wrappers from parentType up the superclass chain until the
                        // class that declares the type variable; the null check ends the walk at
                        // the top of the hierarchy if that class is never reached.
                        do {
                            ClassWrapper parentWrapper = getWrapper( superClass, null );
                            parents.add( parentWrapper );
                            superClass = parentWrapper.clazz.getSuperclass();
                        } while( superClass != null && superClass != declaringClass );
                        // Walk from the class nearest the declaring class back toward the field's
                        // owner. The first wrapper with enough type arguments supplies argument i.
                        // Argument i of the field type is taken from the position of the type
                        // variable in the type parameters of its declaring class.
                        int varIndex = Arrays.asList( declaringClass.getTypeParameters() ).indexOf( varType );
                        for( int p = parents.size() - 1; p >= 0; p-- ) {
                            ClassWrapper parentWrapper = parents.get( p );
                            Type[] parentArgs = parentWrapper.getTypeArguments();
                            if( parentArgs != null && parentArgs.length > varIndex ) {
                                typeArguments[i] = parentArgs[varIndex];
                                replacedType = true;
                                break;
                            }
                        }
                    }
                    // Once any argument has been replaced, the type is rebuilt from the updated
                    // argument array, so the wrapper and its cache key carry the concrete
                    // arguments.
                    if( replacedType ) {
                        type = new JsonParameterizedType( paramType.getRawType(), typeArguments );
                    }
                }
            }
            // The Void wrapper's create returns null; getTypeFor maps a null sub-type result to
            // Void.class, so creating an instance of that type yields null.
            wrapper = type != Void.class ? new ClassWrapper( type ) : new ClassWrapper( type )
            {

                @Override
                @Nonnull
                Object create() throws JsonException
                {
                    return null;
                }
            };
            CLASSES.put( type, wrapper );
        }
        return wrapper;
    }

    /**
     * Get the destination java class for the wrapper
     * 
     * @return the class
     */
    public @Nonnull Class<?> getClazz()
    {
        return clazz;
    }

    @Nullable
    Field findField( @Nonnull final String name )
    {
        // Three lookups in turn: the cache, then all serializable fields including inherited ones,
        // then any declared field of the class or its superclasses.
        Field field = fields.get( name );
        if( field != null ) {
            return field;
        }
        // getDeclaredFields lists superclass fields before the class's own, so a subclass field
        // with the same name overwrites the inherited entry in the map.
        for( DeclaredField df : getDeclaredFields() ) {
            // get the field from declared field or super class
            Field f = df.getField();
            fields.put( df.getName(), f );
        }
        field = fields.get( name );
        if( field != null ) {
            return field;
        }
        // Reached for names excluded from getDeclaredFields, such as transient or static fields. A
        // found field is made accessible and cached. null is returned when no class in the chain
        // declares the name, and that miss is not cached, so each later call searches again.
        return AccessController.doPrivileged( new PrivilegedAction<Field>()
        {

            @Override
            public Field run()
            {
                Class<?> cla = clazz;
                while( cla != null ) {
                    try {
                        Field field = cla.getDeclaredField( name );
                        field.setAccessible( true );
                        fields.put( name, field );
                        return field;
                    } catch( NoSuchFieldException ex ) {
                        cla = cla.getSuperclass();
                    }
                }
                return null;
            }
        } );
    }

    /**
     * Order matters: char types, String and enums get fixed modes before any public
     * valueOf(String) is looked up. A valueOf that is not static, or no valueOf at all, falls back
     * to mode 3.
     */
    private void valueOfInit() throws JsonException
    {
        if( clazz == Character.class || clazz == char.class ) {
            valueOfType = 2;
        } else if( clazz == String.class ) {
            valueOfType = 3;
        } else if( Enum.class.isAssignableFrom( clazz ) ) {
            valueOfType = 4;
        } else {
            try {
                valueOf = clazz.getMethod( "valueOf", String.class );
                if( (valueOf.getModifiers() & Modifier.STATIC) > 0 ) {
                    valueOfType = 1;
                } else {
                    valueOfType = 3;
                }
            } catch( Exception ex ) {
                valueOfType = 3;
            }
        }
    }

    /**
     * Resolves the mode lazily; true only for a public static valueOf(String). getJsonType uses
     * this to encode such classes as quoted strings.
     */
    boolean hasValueOf()
    {
        if( valueOfType == 0 ) {
            valueOfInit();
        }
        return valueOfType == 1;
    }

    @Nullable
    Object valueOf( String value, boolean fallBackToString ) throws JsonException
    {
        // Mode 0 reaches the default branch, which resolves the mode and calls itself once more;
        // valueOfInit always sets a non-zero mode, so the recursion stops there.
        switch( valueOfType ) {
            case 1:
                try {
                    // Static method, so the receiver is null; any failure, including an exception
                    // thrown inside valueOf, is rethrown as a JsonException with that cause.
                    return valueOf.invoke( null, new Object[]{ value } );
                } catch( Exception ex ) {
                    throw (JsonException)new JsonException( "Value '" + value + "' can't convert to type: " + clazz ).initCause( ex );
                }
            case 2:
                // Keeps only the first character, so "abc" becomes 'a'; an empty value throws
                // StringIndexOutOfBoundsException from charAt.
                return Character.valueOf( value.charAt( 0 ) );
            case 3:
                // Without the string fallback the text is guessed as a literal. "true" or "false"
                // gives a Boolean. "42" gives Integer 42. "3000000000" overflows int and gives a
                // Long. "1.5" gives a Double. Text that none of these parse, such as "abc", raises
                // a JsonException.
                if( fallBackToString ) {
                    return value;
                } else {
                    switch( value ) {
                        case "false":
                            return Boolean.FALSE;
                        case "true":
                            return Boolean.TRUE;
                        default:
                            // try Number
                            try {
                                return Integer.valueOf( value );
                            } catch( NumberFormatException e ) {
                                // do nothing
                            }
                            try {
                                return Long.valueOf( value );
                            } catch( NumberFormatException e ) {
                                // do nothing
                            }
                            try {
                                return Double.valueOf( value );
                            } catch( NumberFormatException e ) {
                                // do nothing
                            }
                            throw new JsonException( "Value '" + value + "' can't convert to type: " + clazz );
                    }
                }
            case 4:
                // Enum.valueOf matches the constant name exactly and throws
                // IllegalArgumentException for an unknown name; that exception is not wrapped
                // here.
                return Enum.valueOf( (Class<Enum>)clazz, value );
            default:
                valueOfInit();
                return valueOf( value, fallBackToString );
        }
    }

    @Nonnull
    Object create() throws JsonException
    {
        // new to create a new instance

        try {
            // The first call looks up the no-argument declared constructor, makes it accessible,
            // builds the instance and caches the constructor. Later calls go straight to
            // newInstance.
            if( ctor == null ) {
                // get the default constructor
                try {
                    return AccessController.doPrivileged( new PrivilegedExceptionAction<Object>()
                    {

                        @Override
                        public Object run() throws Exception
                        {
                            Constructor<?> constructor = clazz.getDeclaredConstructor();
                            constructor.setAccessible( true );
                            Object obj = constructor.newInstance();
                            ctor = constructor;
                            return obj;
                        }
                    } );
                } catch( Exception ex ) {
                    // no default constructor

                    // fall back to a default implementation of the collection or map interface
                    if( clazz.isAssignableFrom( ArrayList.class ) ) {
                        ctor = ArrayList.class.getConstructor();
                    } else if( clazz.isAssignableFrom( Set.class ) ) {
                        ctor = HashSet.class.getConstructor();
                    } else if( clazz.isAssignableFrom( Map.class ) ) {
                        ctor = HashMap.class.getConstructor();
                    } else {
                        throw ex;
                    }
                }
            }
            return ctor.newInstance();
        } catch( PrivilegedActionException ex ) {
            throw JsonException.create( ex.getCause() );
        } catch( Exception ex ) {
            throw JsonException.create( ex );
        }
    }

    @Nonnull
    Object createRecord( @Nonnull Map<String, Object> fieldValues ) throws JsonException
    {
        // create a new record instance
        try {
            // The first call reads the record components to find the canonical constructor and its
            // parameter order, then builds the instance and caches both constructor and order for
            // the shared path below.
            if( ctor == null ) {
                return AccessController.doPrivileged( new PrivilegedExceptionAction<Object>()
                {

                    @Override
                    public Object run() throws Exception
                    {
                        RecordComponent[] components = clazz.getRecordComponents();
                        Class<?>[] paramTypes = new Class[components.length];
                        recordFieldOrder = new String[components.length];
                        for( int i = 0; i < components.length; i++ ) {
                            recordFieldOrder[i] = components[i].getName();
                            paramTypes[i] = components[i].getType();
                        }
                        Constructor<?> canonicalCtor = clazz.getDeclaredConstructor( paramTypes );
                        canonicalCtor.setAccessible( true );
                        Object[] values = new Object[components.length];
                        for( int i = 0; i < components.length; i++ ) {
                            // Values are picked by component name: a name missing from the map
                            // passes null, which makes newInstance fail for a primitive component;
                            // map keys that match no component are ignored.
                            values[i] = fieldValues.get( recordFieldOrder[i] );
                        }
                        Object obj = canonicalCtor.newInstance( values );
                        ctor = canonicalCtor;
                        return obj;
                    }
                } );
            }
            Object[] values = new Object[recordFieldOrder.length];
            for( int i = 0; i < recordFieldOrder.length; i++ ) {
                values[i] = fieldValues.get( recordFieldOrder[i] );
            }
            return ctor.newInstance( values );
        } catch( PrivilegedActionException ex ) {
            throw JsonException.create( ex.getCause() );
        } catch( Exception ex ) {
            throw JsonException.create( ex );
        }
    }

    @Nonnull
    Object create( final int initialSize ) throws JsonException
    {
        // new to create a new instance with initial size

        try {
            // Same scheme as create(), but with an int capacity constructor. Example: create(16)
            // on the List interface finds no constructor, falls back to ArrayList(int) and returns
            // new ArrayList(16). A negative size makes ArrayList or HashMap throw, and that error
            // surfaces as a JsonException.
            if( ctorWithSize == null ) {
                try {
                    return AccessController.doPrivileged( new PrivilegedExceptionAction<Object>()
                    {

                        @Override
                        public Object run() throws Exception
                        {
                            Constructor<?> constructor = clazz.getDeclaredConstructor( new Class<?>[]{ int.class } );
                            constructor.setAccessible( true );
                            Object obj = constructor.newInstance( Integer.valueOf( initialSize ) );
                            ctorWithSize = constructor;
                            return obj;
                        }
                    } );
                } catch( Exception ex ) {
                    // no constructor with an initial size

                    // fall back to a default implementation of the collection or map interface
                    if( clazz.isAssignableFrom( ArrayList.class ) ) {
                        ctorWithSize = ArrayList.class.getConstructor( new Class<?>[]{ int.class } );
                    } else if( clazz.isAssignableFrom( Set.class ) ) {
                        ctorWithSize = HashSet.class.getConstructor( new Class<?>[]{ int.class } );
                    } else if( clazz.isAssignableFrom( Map.class ) ) {
                        ctorWithSize = HashMap.class.getConstructor( new Class<?>[]{ int.class } );
                    } else {
                        throw ex;
                    }
                    ctorWithSize.setAccessible( true );
                }
            }
            return ctorWithSize.newInstance( Integer.valueOf( initialSize ) );
        } catch( PrivilegedActionException ex ) {
            throw JsonException.create( ex.getCause() );
        } catch( Exception ex ) {
            throw JsonException.create( ex );
        }
    }

    /**
     * Maps a generic type to its runtime class. List<String> gives List. For a generic array such
     * as List<String>[], the component is resolved recursively and a zero-length array instance
     * supplies the array class List[]. A type variable or wildcard fails the final cast with
     * ClassCastException.
     */
    private @Nonnull Class<?> getClass( @Nonnull Type type )
    {
        if( type instanceof ParameterizedType ) {
            type = ((ParameterizedType)type).getRawType();
        } else if( type instanceof GenericArrayType ) {
            type = ((GenericArrayType)type).getGenericComponentType();
            return Array.newInstance( getClass( type ), 0 ).getClass();
        }
        return (Class<?>)type;
    }

    /**
     * Get all declared fields from the java type
     * 
     * @return The declared fields
     */
    public @Nonnull DeclaredField[] getDeclaredFields()
    {
        // Built once and then reused. The result holds inherited serializable fields followed by
        // this class's own, wrapped as DeclaredField.
        if( declaredFields == null ) {
            AccessController.doPrivileged( new PrivilegedAction<Object>()
            {

                @SuppressWarnings("deprecation")
                @Override
                public Object run()
                {
                    Field[] fields = null;
                    String name = clazz.getName();
                    // In debug mode, classes whose names start with "com.inet." must carry
                    // @JsonData, or a JsonException is thrown.
                    if( DebugUtils.DEBUG && name.startsWith( "com.inet." ) ) {
                        // check if the class has a JsonData annotation
                        Annotation a = clazz.getDeclaredAnnotation( JsonData.class );
                        if( a == null ) {
                            throw new JsonException( clazz + " has no JsonData annotation" );
                        }
                    }
                    // A public getDeclaredFields() method, invoked without a receiver, may supply
                    // the field list. If it is missing, not static or fails, the throwable is
                    // swallowed and reflection on the class is used instead.
                    try {
                        // first check, if a getDeclaredFields() method is available
                        Method method = clazz.getMethod( "getDeclaredFields" );
                        fields = (Field[])method.invoke( null );
                    } catch( Throwable th ) {
                        // fall back if there is no getDeclaredFields() method
                    }
                    if( fields == null ) {
                        fields = clazz.getDeclaredFields();
                    }

                    // remove all transient and static fields or fields without access from outside this object.
                    for( int i = 0; i < fields.length; i++ ) {
                        Field field = fields[i];
                        boolean nonSerializable = (field.getModifiers() & (Modifier.TRANSIENT | Modifier.STATIC)) > 0;
                        if( !nonSerializable ) {
                            try {
                                field.setAccessible( true );
                            } catch( RuntimeException ex ) {
                                nonSerializable = true;
                                if( DebugUtils.DEBUG ) {
                                    throw ex;
                                }
                            }
                        }
                        if( nonSerializable ) {
                            // Remove this field from the list
                            Field[] copy = Arrays.copyOf( fields, fields.length - 1 );
                            System.arraycopy( fields, i + 1, copy, i, copy.length - i );
                            fields = copy;
                            i--;
                        }
                    }

                    DeclaredField[] dFields = new DeclaredField[fields.length];
                    for( int i = 0; i < fields.length; i++ ) {
                        Field field = fields[i];
                        dFields[i] = new DeclaredField( field );
                    }
                    // The superclass wrapper supplies its own filtered list recursively, so the
                    // result runs from the top-most class down to this one; interfaces and Object
                    // add nothing.
                    Class<?> superClass = clazz.getSuperclass();
                    if( superClass != null ) {
                        DeclaredField[] superFields = getWrapper( superClass, null ).getDeclaredFields();
                        if( superFields.length > 0 ) {
                            int length = superFields.length;
                            superFields = Arrays.copyOf( superFields, length + dFields.length );
                            System.arraycopy( dFields, 0, superFields, length, dFields.length );
                            dFields = superFields;
                        }
                    }

                    // Checks only this class's own list. Reflection never returns two fields with
                    // one name, so only a custom getDeclaredFields method can trigger this.
                    if( DebugUtils.DEBUG && fields.length > 0 ) {
                        // check for duplicate field names
                        HashSet<String> set = new HashSet<>();
                        for( Field field : fields ) {
                            if( !set.add( field.getName() ) ) {
                                throw new JsonException( clazz + " has a duplicate field: " + field.getName() );
                            }
                        }
                    }

                    // Assigned only after all steps succeed; if an exception escapes,
                    // declaredFields stays null and the next call computes again.
                    declaredFields = dFields;
                    return null;
                }
            } );
        }
        return declaredFields;
    }

    /**
     * Json type for parse/encode.
     * 
     * @return the json type
     */
    public int getJsonType()
    {
        // Checks are ordered. Primitives and their wrappers come first. Other Number subclasses
        // such as BigDecimal are written unquoted. Collection is tested before Map, and byte[]
        // before other arrays. Classes with a static valueOf(String) are quoted strings. Anything
        // left over is treated as an object with fields.
        if( jsonType == 0 ) {
            if( Boolean.class == clazz || boolean.class == clazz ) {
                jsonType = JSON_BOOLEAN;
            } else if( Byte.class == clazz || byte.class == clazz ) {
                jsonType = JSON_BYTE;
            } else if( Short.class == clazz || short.class == clazz ) {
                jsonType = JSON_SHORT;
            } else if( Integer.class == clazz || int.class == clazz ) {
                jsonType = JSON_INTEGER;
            } else if( Long.class == clazz || long.class == clazz ) {
                jsonType = JSON_LONG;
            } else if( Float.class == clazz || float.class == clazz ) {
                jsonType = JSON_FLOAT;
            } else if( Double.class == clazz || double.class == clazz ) {
                jsonType = JSON_DOUBLE;
            } else if( Number.class.isAssignableFrom( clazz ) ) {
                jsonType = JSON_NON_QUOTE;
            } else if( Collection.class.isAssignableFrom( clazz ) ) {
                jsonType = JSON_COLLECTION;
            } else if( Map.class.isAssignableFrom( clazz ) ) {
                jsonType = JSON_MAP;
            } else if( String.class == clazz ) {
                jsonType = JSON_QUOTE;
            } else if( Character.class == clazz || char.class == clazz ) {
                jsonType = JSON_CHAR;
            } else if( byte[].class == clazz ) {
                jsonType = JSON_BYTES;
            } else if( clazz.isArray() ) {
                jsonType = JSON_ARRAY;
            } else if( Enum.class.isAssignableFrom( clazz ) ) {
                jsonType = JSON_ENUM;
            } else if( Date.class == clazz ) {
                jsonType = JSON_DATE;
            } else if( Color.class == clazz ) {
                jsonType = JSON_COLOR;
            } else if( hasValueOf() ) {
                jsonType = JSON_QUOTE;
            } else if( CharSequence.class.isAssignableFrom( clazz ) ) {
                jsonType = JSON_QUOTE;
            } else {
                jsonType = JSON_OBJECT;
            }
        }
        return jsonType;
    }

    int getCreateType()
    {
        return createType;
    }

    /**
     * Get the parameterized types.
     * 
     * @return the types null means, there is no type argument
     * @see Class#getTypeParameters()
     */
    public @Nullable Type[] getTypeArguments()
    {
        // Computed once. A parameterized type uses its own actual arguments. Any other class
        // inherits the arguments of its generic superclass, so class Sub extends Base<String>
        // reports [String].
        if( this.typeArguments == null ) {
            Type[] typeArguments;
            if( type instanceof ParameterizedType ) {
                // check if this parameterized type is generated correct

                typeArguments = ((ParameterizedType)type).getActualTypeArguments();
                // Building a wrapper for each argument fails for type variables or wildcards,
                // since getClass cannot cast them; the arguments are then treated as absent.
                try {
                    for( Type typeArg : typeArguments ) {
                        getWrapper( typeArg, null );
                    }
                } catch( Exception ex ) {
                    // can't find the class of the new defined types
                    typeArguments = EMPTY_TYPE_ARGUMENTS;
                }
            } else {
                Type superType = clazz.getGenericSuperclass();
                if( superType != null ) {
                    ClassWrapper wrapper = getWrapper( superType, null );
                    typeArguments = wrapper.getTypeArguments();
                    if( typeArguments == null ) {
                        typeArguments = EMPTY_TYPE_ARGUMENTS;
                    }
                } else {
                    typeArguments = EMPTY_TYPE_ARGUMENTS;
                }
            }
            this.typeArguments = typeArguments;
        }
        // The empty sentinel is reported as null, so callers check only for null.
        if( this.typeArguments.length == 0 ) {
            return null;
        }
        return this.typeArguments;
    }

    /**
     * Switches creation to the resolver path whatever createType was before, including for maps
     * and records.
     */
    void setSubTypeResolver( @Nullable JsonSubTypeResolver<?> resolver )
    {
        this.subTypeResolver = resolver;
        createType = CREATE_TYPE_FOR;
    }

    @Nonnull
    Type getTypeFor( Map<String, Object> fieldValues, HashMap<String, Object> extraFieldValues ) throws JsonException
    {
        // Asks the resolver for the concrete class from the values read so far; null becomes
        // Void.class, whose wrapper creates null.
        Class<?> typeFor = subTypeResolver.getTypeFor( fieldValues, extraFieldValues );
        return typeFor == null ? Void.class : typeFor;
    }

}
