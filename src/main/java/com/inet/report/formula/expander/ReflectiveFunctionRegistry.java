/*
 * Builds case-insensitive lookup tables of functions and fields by reflecting over classes named
 * in a list separated by semicolons or commas. Nothing is loaded until the first lookup, which
 * calls loadExpanders; the tables are transient, so after deserialization they are null and the
 * next lookup rebuilds them from the kept class names. Each qualifying public method becomes a
 * MethodFunction carrying the optional context types, and each public static field a
 * FieldFunction; both are indexed by lowercased name and grouped per class.
 */
package com.inet.report.formula.expander;

import com.inet.classloader.ClassLoaderManager;
import com.inet.report.ReportHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * A {@link FunctionIndex} that detects the functions and field via reflection.
 *
 */
public class ReflectiveFunctionRegistry implements FunctionIndex {

    /**
     * Lowercased method name to all matching methods across every listed class, overloads
     * included.
     */
    private transient HashMap<String, List<FunctionInfo>> functionsByName;

    /**
     * Lowercased field name to the public static fields with that name.
     */
    private transient HashMap<String, List<FunctionInfo>> fieldsByName;

    /**
     * Class name as written in the list to its functions and fields, sorted by name; classes
     * contributing nothing are absent.
     */
    private transient TreeMap<String, List<FunctionInfo>> functionsByClass;

    private String expanderClassNames;

    /**
     * Null when built without context types, in which case no parameter is injected.
     */
    private Set<Class<?>> contextTypes;

    /**
     * @param expanderClassNames list of expander class names separated by semicolons or commas.
     */
    public ReflectiveFunctionRegistry( String expanderClassNames )
    {
        this.expanderClassNames = expanderClassNames;
    }

    /**
     * @param expanderClassNames list of expander class names separated by semicolons or commas.
     * @param contextTypes A list of Java type that can be injected as arguments for the functions.
     */
    public ReflectiveFunctionRegistry( String expanderClassNames, Set<Class<?>> contextTypes )
    {
        this.expanderClassNames = expanderClassNames;
        this.contextTypes = contextTypes;
    }

    /**
     * Load expander
     */
    private synchronized void loadExpanders()
    {
        // A non-null table means loading already ran; being synchronized, concurrent first callers
        // wait here until one load has finished.
        if( functionsByName != null )
        {
            return;
        }
        functionsByName = new HashMap<String, List<FunctionInfo>>();
        fieldsByName = new HashMap<String, List<FunctionInfo>>();
        functionsByClass = new TreeMap<String, List<FunctionInfo>>();
        // Tables are created before this check, so an empty or null list yields empty tables and
        // lookups return null instead of failing.
        if( expanderClassNames == null || expanderClassNames.length() <= 0 )
        {
            return;
        }
        // Commas are turned into semicolons so both separators work; for "a.B, c.D;;e.F" the
        // trimmed tokens are a.B, c.D and e.F, since empty tokens are skipped.
        StringTokenizer tokenizer = new StringTokenizer( expanderClassNames.replaceAll( ",", ";" ), ";" );
        ArrayList<String> expanderClassName = new ArrayList<String>();
        while( tokenizer.hasMoreElements() )
        {
            expanderClassName.add( tokenizer.nextToken().trim() );
        }
        for( String curentClassName : expanderClassName )
        {
            try
            {
                Class<?> clazz = ClassLoaderManager.classForName( curentClassName );
                if( ReportHelper.isDebug() )
                {
                    ReportHelper.debug( "Formula expander class \"" + curentClassName + "\" found..." );
                }
                if( clazz.isInterface() )
                {
                    if( ReportHelper.isWarning() )
                    {
                        ReportHelper.warn( "Formula expander class \"" + curentClassName
                                + "\" is an interface and will therefore be skipped." );
                    }
                    continue;
                }
                // True for abstract classes or when no public no-argument constructor is found;
                // such classes then contribute only static methods, because MethodFunction would
                // need to instantiate them.
                boolean isDefault = ( clazz.getModifiers() & Modifier.ABSTRACT ) != 0;
                try
                {
                    clazz.getConstructor();
                }
                catch( SecurityException e )
                {
                    isDefault = true;
                }
                catch( NoSuchMethodException e )
                {
                    isDefault = true;
                }
                if( isDefault && ReportHelper.isDebug() )
                {
                    ReportHelper
                            .debug( "Formula expander class \""
                                    + curentClassName
                                    + "\" is abstract or has no default constructor. Only static mathods will be allowed for this class." );
                }
                Method[] methods = clazz.getMethods();
                List<FunctionInfo> functionsInClass = new ArrayList<FunctionInfo>();
                for( Method method : methods )
                {
                    // getMethods also returns inherited public methods, so superclass methods are
                    // registered too, except those declared by Object.
                    if( ( method.getModifiers() & Modifier.PUBLIC ) != 0 && ( method.getModifiers() & Modifier.ABSTRACT ) == 0
                            && ( !isDefault || ( method.getModifiers() & Modifier.STATIC ) != 0 )
                            && method.getDeclaringClass() != Object.class )
                    {
                        String name = method.getName();
                        String lookupName = name.toLowerCase();
                        Object set = null;
                        // The name's list is created before the MethodFunction, so if that
                        // construction fails for every method of a name, the name maps to an empty
                        // list rather than null.
                        List<FunctionInfo> set2 = functionsByName.get( lookupName );
                        if( set2 == null )
                        {
                            set2 = new ArrayList<FunctionInfo>();
                            functionsByName.put( lookupName, set2 );
                        }
                        try
                        {
                            // A NoClassDefFoundError while reading the method's types drops only
                            // this method; the rest of the class still loads.
                            MethodFunction passedObject = new MethodFunction( method, getHelpUrl( clazz, name ), contextTypes );
                            functionsInClass.add( passedObject );
                            set2.add( passedObject );
                            if( ReportHelper.isDebug() )
                            {
                                ReportHelper.debug( "\t" + lookupName );
                            }
                        }
                        catch( NoClassDefFoundError e )
                        {
                            if( ReportHelper.isDebug() )
                            {
                                ReportHelper.debug( "\t NOT USED: " + lookupName + " due to Exception: " + e.getMessage() );
                            }
                        }
                    }
                }
                int tset = Modifier.PUBLIC | Modifier.STATIC;
                // Only fields declared in this class itself are scanned, and both modifier bits
                // must be set; unlike methods, fields are kept for classes without a usable
                // constructor since they are read statically.
                for( Field f : clazz.getDeclaredFields() )
                {
                    if( ( f.getModifiers() & tset ) == tset )
                    {
                        String name = f.getName();
                        String lookupName = name.toLowerCase();
                        FieldFunction passedObject = new FieldFunction( f, getHelpUrl( clazz, name ) );
                        functionsInClass.add( passedObject );
                        Object set = null;
                        List<FunctionInfo> set2 = fieldsByName.get( lookupName );
                        if( set2 == null )
                        {
                            set2 = new ArrayList<FunctionInfo>();
                            fieldsByName.put( lookupName, set2 );
                        }
                        set2.add( passedObject );
                    }
                }
                if( functionsInClass.size() > 0 )
                {
                    functionsByClass.put( curentClassName, functionsInClass );
                }
            }
            catch( ClassNotFoundException e )
            {
                // A class that is not found is reported and the loop goes on with the next name.
                if( ReportHelper.isWarning() )
                {
                    ReportHelper.warn( "Formula expander class \""
                            + curentClassName
                            + "\" could not be found please add the class to the classpath of Contoso Publisher." );
                }
            }
        }
    }

    private URL getHelpUrl( Class<?> clazz, String name )
    {
        // Looks for a resource next to the class named SimpleName.name.html, e.g. Foo.bar.html for
        // member bar of class Foo; null when absent.
        return clazz.getResource( clazz.getSimpleName() + '.' + name + ".html" );
    }

    @Override
    public List<FunctionInfo> getFunctionsByName( String name )
    {
        loadExpanders();
        // Lowercasing the key matches how names were stored, making the lookup case-insensitive;
        // unknown names give null.
        return functionsByName.get( name.toLowerCase() );
    }

    @Override
    public List<FunctionInfo> getFieldsByName( String name )
    {
        loadExpanders();
        return fieldsByName.get( name.toLowerCase() );
    }

    @Override
    public Map<String, List<FunctionInfo>> getFunctionsByClass()
    {
        loadExpanders();
        // The internal map itself is returned, so changes made by callers affect the registry.
        return functionsByClass;
    }

}
