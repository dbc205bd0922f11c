/*
 * Wraps one javax.servlet servlet as a jakarta HttpServlet, so a jakarta container can run it.
 * init, service and destroy are forwarded to the wrapped servlet after convert has turned each
 * jakarta argument into its javax counterpart. For most servlet objects convert builds a dynamic
 * proxy whose Handler calls the same-named method on the real object. The Handler converts
 * arguments and return values as they cross, so every object reached from a request shows the API
 * its caller expects. ServletExceptions are rethrown as the other package's type at every
 * crossing. Apart from the path and the servlet, nothing is stored.
 */
package com.inet.servlet;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.WriteListener;

/**
 * Runs the servlets of this part (javax.servlet) in the web server of the host, which speaks jakarta.servlet: an
 * object of the one API is seen through a proxy of the other API's interface, and each call goes to the method of the
 * same name. Streams and cookies, which are classes, are copied or wrapped.
 */
public class JakartaBridge extends jakarta.servlet.http.HttpServlet implements com.inet.http.PluginServlet
{
    /**
     * Handed out through getPathSpec for the PluginServlet registration.
     */
    private final String pathSpec;

    private final javax.servlet.Servlet servlet;

    /**
     * @param pathSpec the path the servlet serves
     * @param servlet the servlet to run in the jakarta container
     */
    public JakartaBridge( String pathSpec, javax.servlet.Servlet servlet )
    {
        this.pathSpec = pathSpec;
        this.servlet = servlet;
    }

    @Override
    public String getPathSpec()
    {
        return pathSpec;
    }

    @Override
    public void init( jakarta.servlet.ServletConfig config ) throws jakarta.servlet.ServletException
    {
        // Runs first so the bridge's own GenericServlet state holds the config before the wrapped
        // servlet starts.
        super.init( config );
        try
        {
            servlet.init( (javax.servlet.ServletConfig)convert( config, javax.servlet.ServletConfig.class ) );
        }
        catch( ServletException ex )
        {
            // The javax exception becomes the cause of a jakarta one, because the container only
            // knows the jakarta type.
            throw new jakarta.servlet.ServletException( ex.getMessage(), ex );
        }
    }

    @Override
    public void service( jakarta.servlet.http.HttpServletRequest request, jakarta.servlet.http.HttpServletResponse response )
                    throws jakarta.servlet.ServletException, IOException
    {
        try
        {
            // Both request and response reach the servlet as javax proxies over the container's
            // objects.
            servlet.service( (javax.servlet.http.HttpServletRequest)convert( request, javax.servlet.http.HttpServletRequest.class ),
                             (javax.servlet.http.HttpServletResponse)convert( response, javax.servlet.http.HttpServletResponse.class ) );
        }
        catch( ServletException ex )
        {
            throw new jakarta.servlet.ServletException( ex.getMessage(), ex );
        }
    }

    @Override
    public void destroy()
    {
        // The wrapped servlet is destroyed before the bridge's own servlet state is released, the
        // reverse of init.
        servlet.destroy();
        super.destroy();
    }

    /**
     * Returns the value as the given type of the other servlet API.
     * @param value the value
     * @param type the type wanted
     * @return the value, the object a proxy stands for, a proxy, a copy or a wrapping stream
     */
    static Object convert( Object value, Class<?> type )
    {
        // Null and values already of the wanted type pass through unchanged; this covers Strings
        // and values of either API that need no conversion.
        if( value == null || type.isInstance( value ) )
        {
            return value;
        }
        // A proxy made earlier in the other direction is unwrapped back to its original object
        // instead of being wrapped a second time.
        if( Proxy.isProxyClass( value.getClass() ) && Proxy.getInvocationHandler( value ) instanceof Handler
                        && type.isInstance( ((Handler)Proxy.getInvocationHandler( value )).target ) )
        {
            return ((Handler)Proxy.getInvocationHandler( value )).target;
        }
        // Arrays such as the cookies of a request are rebuilt with the wanted component type,
        // converting each element.
        if( type.isArray() )
        {
            Object[] array = (Object[])value;
            Object[] result = (Object[])java.lang.reflect.Array.newInstance( type.getComponentType(), array.length );
            for( int i = 0; i < array.length; i++ )
            {
                result[i] = convert( array[i], type.getComponentType() );
            }
            return result;
        }
        // Cookies are classes, not interfaces, so they are copied; this direction carries name,
        // value, path and max age only.
        if( value instanceof jakarta.servlet.http.Cookie && type == javax.servlet.http.Cookie.class )
        {
            jakarta.servlet.http.Cookie c = (jakarta.servlet.http.Cookie)value;
            javax.servlet.http.Cookie cookie = new javax.servlet.http.Cookie( c.getName(), c.getValue() );
            cookie.setPath( c.getPath() );
            cookie.setMaxAge( c.getMaxAge() );
            return cookie;
        }
        // Changes to the copy never reach the original cookie; this direction also carries
        // HttpOnly and Secure.
        if( value instanceof javax.servlet.http.Cookie && type == jakarta.servlet.http.Cookie.class )
        {
            javax.servlet.http.Cookie c = (javax.servlet.http.Cookie)value;
            jakarta.servlet.http.Cookie cookie = new jakarta.servlet.http.Cookie( c.getName(), c.getValue() );
            cookie.setPath( c.getPath() );
            cookie.setMaxAge( c.getMaxAge() );
            cookie.setHttpOnly( c.isHttpOnly() );
            cookie.setSecure( c.getSecure() );
            return cookie;
        }
        // Streams are abstract classes, which a Proxy can't implement, so an anonymous subclass
        // forwards the blocking calls to the container's stream.
        if( value instanceof jakarta.servlet.ServletOutputStream && type == javax.servlet.ServletOutputStream.class )
        {
            jakarta.servlet.ServletOutputStream out = (jakarta.servlet.ServletOutputStream)value;
            return new javax.servlet.ServletOutputStream()
            {
                @Override
                public void write( int b ) throws IOException
                {
                    out.write( b );
                }

                @Override
                public void write( byte[] b, int off, int len ) throws IOException
                {
                    out.write( b, off, len );
                }

                @Override
                public void flush() throws IOException
                {
                    out.flush();
                }

                @Override
                public void close() throws IOException
                {
                    out.close();
                }

                @Override
                public boolean isReady()
                {
                    return out.isReady();
                }

                @Override
                public void setWriteListener( WriteListener listener )
                {
                    throw new UnsupportedOperationException();
                }
            };
        }
        // The same forwarding subclass approach, for the input stream.
        if( value instanceof jakarta.servlet.ServletInputStream && type == javax.servlet.ServletInputStream.class )
        {
            jakarta.servlet.ServletInputStream in = (jakarta.servlet.ServletInputStream)value;
            return new javax.servlet.ServletInputStream()
            {
                @Override
                public int read() throws IOException
                {
                    return in.read();
                }

                @Override
                public int read( byte[] b, int off, int len ) throws IOException
                {
                    return in.read( b, off, len );
                }

                @Override
                public boolean isFinished()
                {
                    return in.isFinished();
                }

                @Override
                public boolean isReady()
                {
                    return in.isReady();
                }

                @Override
                public void setReadListener( ReadListener listener )
                {
                    throw new UnsupportedOperationException();
                }
            };
        }
        // Only interfaces that have a counterpart in the other API get a proxy; it is defined in
        // the bridge's class loader, so the interface must be visible from it.
        if( type.isInterface() && otherApi( type ) != null )
        {
            return Proxy.newProxyInstance( JakartaBridge.class.getClassLoader(), new Class<?>[] { type }, new Handler( value ) );
        }
        // Anything else is returned as it is, such as a boxed value for a primitive return type.
        return value;
    }

    /**
     * Returns the class of the other API that has the name of the given class.
     * @param type a class
     * @return the class, or null if it is of neither servlet API or the other API lacks it
     */
    private static Class<?> otherApi( Class<?> type )
    {
        // Example: "javax.servlet.http.Cookie" loses "javax" and becomes
        // "jakarta.servlet.http.Cookie"; "jakarta.servlet.X" loses "jakarta" and becomes
        // "javax.servlet.X".
        String name = type.getName();
        String other = name.startsWith( "javax.servlet." ) ? "jakarta" + name.substring( 5 )
                        : name.startsWith( "jakarta.servlet." ) ? "javax" + name.substring( 7 ) : null;
        try
        {
            // Class.forName resolves through the bridge's class loader; if neither API has the
            // name, or the counterpart is absent, the result is null.
            return other == null ? null : Class.forName( other );
        }
        catch( ClassNotFoundException ex )
        {
            return null;
        }
    }

    /**
     * Calls the method of the same name and the converted parameter types on the object of the other API.
     */
    private static class Handler implements InvocationHandler
    {
        /**
         * The object of the other API that receives every call made on the proxy.
         */
        private final Object target;

        private Handler( Object target )
        {
            this.target = target;
        }

        @Override
        public Object invoke( Object proxy, Method method, Object[] args ) throws Throwable
        {
            // Each parameter type is mapped to the other API, arrays by their component type, and
            // each argument is converted in place. A call without parameters has null args, but
            // the loop then never touches them.
            Class<?>[] params = method.getParameterTypes();
            Class<?>[] targetParams = new Class<?>[params.length];
            for( int i = 0; i < params.length; i++ )
            {
                Class<?> other = params[i].isArray() ? otherApi( params[i].getComponentType() ) : otherApi( params[i] );
                targetParams[i] = other == null ? params[i] : params[i].isArray() ? other.arrayType() : other;
                args[i] = convert( args[i], targetParams[i] );
            }
            Method targetMethod;
            // equals, hashCode and toString run directly on the target, since a Method of Object
            // applies to any object.
            if( method.getDeclaringClass() == Object.class )
            {
                targetMethod = method;
            }
            else
            {
                Class<?> declaring = otherApi( method.getDeclaringClass() );
                try
                {
                    // getMethod also finds methods inherited from super-interfaces. If the other
                    // API has no matching signature, the call fails with
                    // UnsupportedOperationException, which names the method.
                    targetMethod = declaring.getMethod( method.getName(), targetParams );
                }
                catch( NoSuchMethodException ex )
                {
                    throw new UnsupportedOperationException( method.toString() );
                }
            }
            try
            {
                // The result is converted to the proxy method's return type, so objects it returns
                // are wrapped in turn.
                return convert( targetMethod.invoke( target, args ), method.getReturnType() );
            }
            catch( InvocationTargetException ex )
            {
                // The target's ServletException is rethrown as the other package's type, so
                // callers see the exception their API declares; any other cause is rethrown
                // unwrapped.
                Throwable cause = ex.getCause();
                if( cause instanceof jakarta.servlet.ServletException )
                {
                    throw new ServletException( cause.getMessage(), cause );
                }
                if( cause instanceof ServletException )
                {
                    throw new jakarta.servlet.ServletException( cause.getMessage(), cause );
                }
                throw cause;
            }
        }
    }
}
