package com.inet.report.database.beandatasource;

import com.inet.classloader.ClassLoaderManager;
import com.inet.lib.layout2.UrlUtils;
import com.inet.report.ReportHelper;
import com.inet.report.biff.ClassLoaderObjectInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Provides access to "getBeanData()" from client.
 * <ul>
 *   <li>The Bean data mananger is invoked locally without accessing the server.</li>
 *   <li>The Bean data mananger is invoked remotely, via a servlet.</li>
 * </ul>
 * In addition, there's a way to get a list of availiable classes
 */
public class BeanDataSource implements BeanDataSourceParams
{

    /**
     * URL to the servlet that provides this service
     */
    private final String servletPath;

    /**
     * Use this manager to access beans directly (may be null to use servlet 
     * access)
     */
    private BeanDataSourceManager manager = null;

    /**
     * the name of the database class
     */
    private final String managerClassName;
    
    private final String user;
    
    private final String password;

    /**
     * Constructor
     *
     * @param servletPath URL of the TransferServlet
     * @param managerClassName database class
     * @param user name if the current user
     * @param password password of the current user
     */
    public BeanDataSource( String servletPath, String managerClassName, String user, String password )
    {
        if( servletPath == null )
        {
            throw new IllegalArgumentException( "The argument servletPath cannot be null." );
        }
        if( managerClassName == null )
        {
            throw new IllegalArgumentException( "The argument manager cannot be null" );
        }
        this.servletPath = servletPath;
        this.managerClassName = managerClassName;
        this.user = user;
        this.password = password;
        try
        {
            Class clazz = ClassLoaderManager.classForName( managerClassName );
            if( !BeanDataSourceManager.class.isAssignableFrom( clazz ) )
            {
                throw new IllegalArgumentException(
                        "The BeanDataSourceManager implementation does not implement the interface BeanDataSourceManager." );
            }
            manager = (BeanDataSourceManager)clazz.newInstance();
        }
        catch( ClassNotFoundException | InstantiationException | IllegalAccessException ex )
        {
            // manager stays null, the servlet is used
        }
    }

    /**
     * Get a list auf all contained class names.
     *
     * @return A list auf all contained class names.
     * @throws IOException if an errors occurred on the connection.
     * @throws ClassNotFoundException if a class not found.
     * @throws BeanDataSourceException if a problem occurred
     */
    public String[] getBeanClassNames() throws IOException, ClassNotFoundException, BeanDataSourceException
    {
        if( manager != null )
        {
            if( ReportHelper.isDebug() )
            {
                ReportHelper.debug( "[BeanDataSource] requesting bean class names directly from " +
                    manager.getClass().getName() );
            }
            String[] classNames = manager.getClassNames( user, password );
            if( classNames != null )
            {
                // defensive copy of the manager's array
                classNames = classNames.clone();
            }
            return classNames;
        }
        URL url = buildClassNamesUrl();
        if( ReportHelper.isDebug() )
        {
            ReportHelper.debug( "[BeanDataSource] requesting bean class names via TransferServlet from " + servletPath );
        }
        return (String[])readResponse( url );
    }

    /**
     * Get a list auf all contained source elements of the given class name.
     *
     * @param beanClassName the name of class
     * @return A list auf all contained source elements of the given class name.
     * @throws IOException if an errors occurred on the connection.
     * @throws ClassNotFoundException if a class not found.
     * @throws BeanDataSourceException if a problem occurred
     */
    public List getBeanData( String beanClassName ) throws IOException, ClassNotFoundException,
        BeanDataSourceException
    {
        if( manager != null )
        {
            if( ReportHelper.isDebug() )
            {
                ReportHelper.debug( "[BeanDataSource] requesting bean data (w/o parameter) for \"" +
                    beanClassName + "\" names directly from " + manager.getClass().getName() );
            }
            return manager.getBeanData( beanClassName, user, password );
        }
        // implicitly transfer null parameter
        return getBeanDataWithParameter( beanClassName, null );
    }

    /**
     * Get a list auf all contained source elements of the given class name with the given parameter.
     *
     * @param beanClassName the name of class
     * @param beanParameter the parameter
     * @return A list auf all contained source elements of the given class name.
     * @throws IOException if an errors occurred on the connection.
     * @throws ClassNotFoundException if a class not found.
     * @throws BeanDataSourceException if a problem occurred
     */
    public List getBeanDataWithParameter( String beanClassName, String beanParameter )
        throws IOException, ClassNotFoundException, BeanDataSourceException
    {
        if( manager != null )
        {
            if( ReportHelper.isDebug() )
            {
                ReportHelper.debug( "[BeanDataSource] requesting bean data (with parameter \"" + beanParameter +
                    "\") for \"" + beanClassName + "\" names directly from " + manager.getClass().getName() );
            }
            return manager.getBeanDataWithParameter( beanClassName, beanParameter, user, password );
        }
        URL url = buildBeanDataUrl( beanClassName, beanParameter );
        if( ReportHelper.isDebug() )
        {
            ReportHelper.debug( "[BeanDataSource] requesting bean data via TransferServlet from " + servletPath );
        }
        return (List)readResponse( url, beanClassName );
    }

    /**
     * Buld a Object from the input stream of URL.
     *
     * @param url the source to read.
     * @return the Object instance.
     * @throws IOException if an errors occurred on the connection.
     * @throws ClassNotFoundException if a class not found.
     * @throws BeanDataSourceException if a problem occurred
     */
    private Object readResponse( URL url ) throws IOException, ClassNotFoundException, BeanDataSourceException
    {
        return readResponse( url, null );
    }

    /**
     * Build a Object from the input stream of URL, accepting only expected classes.
     *
     * @param url the source to read.
     * @param beanClassName the requested bean class, or null
     * @return the Object instance.
     * @throws IOException if an errors occurred on the connection.
     * @throws ClassNotFoundException if a class not found.
     * @throws BeanDataSourceException if a problem occurred
     */
    private Object readResponse( URL url, String beanClassName ) throws IOException, ClassNotFoundException, BeanDataSourceException
    {

        URLConnection urlc = url.openConnection();
        // the password goes in the body of a POST, where the servlet reads it as a parameter too, and not in the URL
        urlc.setDoOutput( true );
        urlc.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
        try( OutputStream out = urlc.getOutputStream() )
        {
            out.write( ( BEAN_PASSWORD + '=' + UrlUtils.encode( ReportHelper.unwrapString( password ) ) ).getBytes( StandardCharsets.UTF_8 ) );
        }
        InputStream urlis = urlc.getInputStream();
        ObjectInputStream ois = new ClassLoaderObjectInputStream( urlis, ClassLoaderManager.getClassLoader() );
        ois.setObjectInputFilter( info -> isAllowedClass( info.serialClass(), beanClassName )
                        ? ObjectInputFilter.Status.UNDECIDED : ObjectInputFilter.Status.REJECTED );
        Object response = ois.readObject();
        ois.close();
        // an exception sent by the server is rethrown here
        if( response instanceof BeanDataSourceException )
        {
            throw (BeanDataSourceException)response;
        }
        return response;
    }

    /**
     * Checks whether a class may occur in a response of the server.
     *
     * @param clazz the class to check, may be null
     * @param beanClassName the requested bean class, or null
     * @return true if the class is expected
     */
    private static boolean isAllowedClass( Class<?> clazz, String beanClassName )
    {
        if( clazz == null )
        {
            return true;
        }
        while( clazz.isArray() )
        {
            clazz = clazz.getComponentType();
        }
        if( clazz.isPrimitive() )
        {
            return true;
        }
        String name = clazz.getName();
        if( name.startsWith( "java." ) || name.startsWith( "com.inet." ) )
        {
            return true;
        }
        if( beanClassName == null )
        {
            return false;
        }
        String pkg = beanClassName.substring( 0, beanClassName.lastIndexOf( '.' ) + 1 );
        return pkg.isEmpty() ? name.indexOf( '.' ) < 0 : name.startsWith( pkg );
    }

    /**
     * Build a URL for getClassNames() method on the server side.
     *
     * @return the new URL.
     * @throws IOException if an errors occurred on the connection.
     */
    private URL buildClassNamesUrl() throws IOException
    {
        Map parameters = new HashMap();
        parameters.put( MANAGER_CLASSNAME, managerClassName );
        parameters.put( METHOD_NAME, ALL_CLASSNAMES );
        parameters.put( BEAN_USER, user );
        return buildUrl( parameters );
    }

    /**
     * Buile a URL for getBeanData() on the server side.
     *
     * @param beanClassName the name of Java Bean Class.
     * @param beanParameter the parameter.
     * @return the new URL.
     * @throws IOException if an errors occurred on the connection.
     */
    private URL buildBeanDataUrl( String beanClassName, String beanParameter ) throws IOException
    {
        Map parameters = new HashMap();
        parameters.put( MANAGER_CLASSNAME, managerClassName );
        parameters.put( METHOD_NAME, BEAN_DATA );
        parameters.put( BEAN_CLASSNAME, beanClassName );
        parameters.put( BEAN_USER, user );
        if( beanParameter != null )
        {
            parameters.put( BEAN_PARAMETER, beanParameter );
        }
        return buildUrl( parameters );
    }

    /**
     * Build the URL to call the servlet.
     *
     * @param parameters the parameter of the servlet call.
     * @return The URL to call the servlet.
     * @throws IOException if an errors occurred on the connection.
     */
    private URL buildUrl( Map parameters ) throws IOException
    {
        StringBuilder sb = new StringBuilder( servletPath );
        int parameterCount = 0;
        Iterator it = parameters.entrySet().iterator();
        while( it.hasNext() )
        {
            sb.append( parameterCount++ == 0 ? '?' : '&' );
            Map.Entry entry = (Map.Entry)it.next();
            String key = (String)entry.getKey();
            String parameter = (String)entry.getValue();
            sb.append( UrlUtils.encode( key ) );
            sb.append( '=' );
            sb.append( UrlUtils.encode( parameter ) );
        }
        return new URL( sb.toString() );
    }

}
