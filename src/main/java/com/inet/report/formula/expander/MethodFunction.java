/*
 * Presents a reflected method as a formula function, splitting its declared parameters into
 * arguments the formula supplies and context types that are injected. The constructor builds
 * parallel arrays that map each formula argument to its slot in the full parameter list. invoke
 * merges the caller's arguments with values from setContext into that list before calling the
 * method. Context values must be set before invoke for injected slots to be filled; otherwise
 * those slots stay null.
 */
package com.inet.report.formula.expander;

import com.inet.report.formula.node.UserDefinedFunction;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * {@link FunctionInfo} for a {@link Method}.
 *
 */
public class MethodFunction implements FunctionInfo {

    private final Method method;

    private final Class<?>[] parameterTypes;

    /**
     * Parameter types the formula supplies, in declaration order, with injected types removed;
     * parameterTypes keeps the full list.
     */
    private final Class<?>[] inputTypes;

    /**
     * Maps each injected type to its position in the full parameter list; null when no parameter
     * is injected. For f(String, Ctx, int) with Ctx injected this is {Ctx=1}.
     */
    private final Map<Class<?>, Integer> injectedTypes;

    private final int[] parameterTypeCodes;

    /**
     * For each formula argument, its index in the full parameter list; in the same example
     * inputTypes is [String, int] and this is [0, 2].
     */
    private final int[] inputIndexes;

    private final URL helpUrl;

    /**
     * Not final: it is replaced by setContext and stored as given, so later changes to that map
     * are seen by invoke.
     */
    private Map<Class<?>, Object> contextValues;

    /**
     * @param method the method
     * @param helpUrl url of the help page
     */
    public MethodFunction( Method method, URL helpUrl )
    {
        this( method, helpUrl, null );
    }

    /**
     * @param method the {@link Method}
     * @param helpUrl url of the help
     * @param contextTypes parameter types that are injected not real arguments.
     */
    public MethodFunction( Method method, URL helpUrl, Set<Class<?>> contextTypes )
    {
        this.method = method;
        parameterTypes = method.getParameterTypes();
        // A first pass counts injected parameters so the arrays below can be sized exactly.
        int injectedCount = 0;
        if( contextTypes != null )
        {
            for( int i = 0; i < parameterTypes.length; i++ )
            {
                if( contextTypes.contains( parameterTypes[i] ) )
                {
                    injectedCount++;
                }
            }
        }
        parameterTypeCodes = new int[parameterTypes.length - injectedCount];
        inputTypes = new Class[parameterTypes.length - injectedCount];
        inputIndexes = new int[parameterTypes.length - injectedCount];
        if( injectedCount > 0 )
        {
            injectedTypes = new LinkedHashMap<>();
        }
        else
        {
            injectedTypes = null;
        }
        int i = 0;
        for( int j = 0; j < parameterTypes.length; j++ )
        {
            if( contextTypes == null || !contextTypes.contains( parameterTypes[j] ) )
            {
                parameterTypeCodes[i] = UserDefinedFunction.typeCodeOf( parameterTypes[j] );
                inputTypes[i] = parameterTypes[j];
                inputIndexes[i] = j;
                i++;
            }
            else
            {
                // Reached only when contextTypes is non-null and contains this type, so
                // injectedCount is positive and the map exists.
                injectedTypes.put( parameterTypes[j], j );
            }
        }
        this.helpUrl = helpUrl;
    }

    @Override
    public Class<?>[] getParameterTypes()
    {
        return inputTypes;
    }

    /**
     * @param context set the context upon the function
     */
    public void setContext( Map<Class<?>, Object> context )
    {
        this.contextValues = context;
    }

    /**
     * @return the injected types
     */
    public Class<?>[] getInjectedTypes()
    {
        if( injectedTypes != null )
        {
            return injectedTypes.keySet().toArray( new Class[injectedTypes.size()] );
        }
        return null;
    }

    @Override
    public int[] getParameterTypeCodes()
    {
        return parameterTypeCodes;
    }

    @Override
    public Class<?> getReturnType()
    {
        return method.getReturnType();
    }

    @Override
    public int getReturnTypeCode()
    {
        return UserDefinedFunction.typeCodeOf( getReturnType() );
    }

    @Override
    public String getName()
    {
        return method.getName();
    }

    @Override
    public Object invoke( Object... arguments ) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, InstantiationException
    {
        if( injectedTypes != null )
        {
            // Rebuilds the full argument array; arguments should hold one value per input type, in
            // order, since each is placed through inputIndexes.
            Object[] args = new Object[inputTypes.length + injectedTypes.size()];
            for( int i = 0; i < arguments.length; i++ )
            {
                args[inputIndexes[i]] = arguments[i];
            }
            // inject context
            if( contextValues != null )
            {
                for( Map.Entry<Class<?>, Integer> entry : injectedTypes.entrySet() )
                {
                    Object context = contextValues.get( entry.getKey() );
                    // A context type missing from the map leaves its slot null.
                    if( context != null )
                    {
                        args[entry.getValue()] = context;
                    }
                }
            }
            arguments = args;
        }
        if( Modifier.isStatic( method.getModifiers() ) )
        {
            return method.invoke( null, arguments );
        }
        // Instance methods run on a new instance created through the no-argument constructor on
        // every call; the registry admits them only for classes that are not abstract and have a
        // public one.
        return method.invoke( method.getDeclaringClass().newInstance(), arguments );
    }

    @Override
    public URL getHelpUrl()
    {
        return helpUrl;
    }

    @Override
    public String toString()
    {
        return method.toString();
    }

    @Override
    public boolean isDeprecated()
    {
        return method.getAnnotation( Deprecated.class ) != null;
    }
}
