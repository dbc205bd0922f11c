/*
 * Serves requests by looking up a manager class named in the request, calling one of its methods
 * and sending the result back as a serialized Java object. Request parameters carry the manager
 * class, the method selector, the user and a hex-encoded password. service reads them, getManager
 * creates or reuses the manager, and writeResponse serializes either the result or a
 * BeanDataSourceException. Manager instances stay in a table keyed by class name until destroy
 * ends each of them. service is synchronized, so each servlet instance handles one request at a
 * time.
 */
package com.inet.report.database.beandatasource;

import com.inet.classloader.ClassLoaderManager;
import com.inet.report.ReportEnvironment;
import com.inet.report.ReportHelper;
import com.inet.report.error.Messages;
import com.inet.servlet.PluginServlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.annotation.Nonnull;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This Servlet is a bridge for accessing Java Beans via ObjectStreams.
 *
 */
public class TransferServlet extends HttpServlet implements PluginServlet, BeanDataSourceParams
{

    /**
     * Cache of the manager instances by class name.
     */
    private Hashtable managers = new Hashtable();

    /**
     * Returns a constant path, so the path does not depend on any request or configuration value.
     */
    @Override
    @Nonnull
    public String getPathSpec()
    {
        return "/TransferServlet";
    }

    /**
     * Get a instance of a BeanDataSourceManager by a given class name.
     *
     * @param className for the manager.
     * @return a instance of a BeanDataSourceManager.
     * @throws BeanDataSourceException if a problem occurred
     */
    private BeanDataSourceManager getManager( String className ) throws BeanDataSourceException
    {
        try
        {
            // Called on every lookup, including cache hits, before any manager is created or
            // returned.
            ReportEnvironment.initialize();
            BeanDataSourceManager manager = (BeanDataSourceManager)managers.get( className );
            if( manager == null )
            {
                Class clazz = ClassLoaderManager.classForName( className );
                // The interface check comes before instantiation, so a class that is not a manager
                // is never constructed and never cached.
                if( !BeanDataSourceManager.class.isAssignableFrom( clazz ) )
                {
                    throw new BeanDataSourceException( "Class " + className
                        + " does not implement the interface BeanDataSourceManager" );
                }
                // Needs a public no-argument constructor. A failure here is caught by the generic
                // handler below and reported as an exception by the manager class.
                manager = (BeanDataSourceManager)clazz.newInstance();
                // Because of this cache, each manager class is instantiated at most once and
                // shared by all later requests until destroy.
                managers.put( className, manager );
            }
            return manager;
        }
        catch( BeanDataSourceException ex )
        {
            // Rethrown unchanged so the interface-check message is not rewrapped by the generic
            // catch below.
            throw ex;
        }
        catch( ClassNotFoundException ex )
        {
            log( ex.getMessage(), ex );
            throw new BeanDataSourceException( "Class " + className + " not found", ex );
        }
        catch( Exception ex )
        {
            log( ex.getMessage(), ex );
            throw new BeanDataSourceException( "Exception by Manager Class :" + className, ex );
        }
    }

    /**
     * Invoke a method on a manager with the given parameters of the servlet request.
     *
     * @param req the servlet request.
     * @param res the servlet response.
     * @throws ServletException if a problem occurred
     * @throws IOException if a problem occurred
     */
    @Override
    public synchronized void service( HttpServletRequest req, HttpServletResponse res )
            throws ServletException, IOException
    {
        Messages.initRequest( req );

        // Get the class name from the servlet parameters. This should define the name of the 
        // BeanDataManager for this servlet.
        String managerClassName = req.getParameter( MANAGER_CLASSNAME );
        String methodName = req.getParameter( METHOD_NAME );
        String user = req.getParameter( BEAN_USER );
        // The password arrives hex-encoded and is decoded before it reaches the manager. The user
        // is passed as read and may be null when the parameter is absent.
        String password = ReportHelper.decodeHexString( req.getParameter( BEAN_PASSWORD ) );

        // A request without a manager class name is treated as a status check and gets an HTML
        // page instead of a serialized object.
        if( managerClassName == null )
        {
            writeStatusPage( req, res );
        }
        else
        {
            BeanDataSourceManager manager;
            try
            {
                manager = getManager( managerClassName );
            }
            catch( BeanDataSourceException ex )
            {
                writeResponse( req, res, ex );
                return;
            }
            // Method names match case-insensitively. A missing method name falls through to the
            // unknown-method branch, giving the message Unknown method "null".
            if( ALL_CLASSNAMES.equalsIgnoreCase( methodName ) )
            {
                try
                {
                    String[] classNames = manager.getClassNames( user, password );
                    writeResponse( req, res, classNames );
                }
                catch( BeanDataSourceException ex )
                {
                    writeResponse( req, res, ex );
                    return;
                }
            }
            else if( BEAN_DATA.equalsIgnoreCase( methodName ) )
            {

                String beanClassName = req.getParameter( BEAN_CLASSNAME );
                String beanParameter = req.getParameter( BEAN_PARAMETER );

                // test Bean Classname 
                if( beanClassName == null )
                {
                    writeResponse( req, res, new BeanDataSourceException(
                            "No Java Bean class name specified for getBeanData()", null ) );
                    return;
                }

                try
                {
                    List result;
                    // Any bean parameter, even an empty one, selects the parameterized call. Only
                    // an absent parameter uses getBeanData.
                    if( beanParameter == null )
                    {
                        result = manager.getBeanData( beanClassName, user, password );
                    }
                    else
                    {
                        result = manager.getBeanDataWithParameter( beanClassName, beanParameter, user, password );
                    }
                    // Every element of the list must be serializable; otherwise writeResponse
                    // replaces the result with a Not serializable exception.
                    writeResponse( req, res, result );
                }
                catch( BeanDataSourceException ex )
                {
                    writeResponse( req, res, ex );
                    return;
                }
            }
            else
            {
                writeResponse( req, res, new BeanDataSourceException( "Unknown method \"" + methodName + "\"", null ) );
                return;
            }

        }
    }

    /**
     * Write only OK.
     *
     * @param req the servlet request.
     * @param res the servlet response.
     * @throws IOException if a problem occurred
     */
    private void writeStatusPage( HttpServletRequest req, HttpServletResponse res ) throws IOException
    {
        res.setContentType( "text/html" );
        PrintWriter out = res.getWriter();
        out.print( "<HTML><BODY><H3>Request OK !</H3></BODY></HTML>\n" );
    }

    /**
     * Write the result object of the manager.
     *
     * @param req the servlet request.
     * @param res the servlet response.
     * @param object the result object of the manager.
     * @throws IOException if a problem occurred
     */
    private void writeResponse( HttpServletRequest req, HttpServletResponse res, Object object ) throws IOException
    {
        res.setContentType( "application/x-java-serialized-object" );
        // Serializes into memory first, so nothing has been written to the response if
        // serialization fails and the error object can still be sent instead.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream( buffer );
        try
        {
            oos.writeObject( object );
        }
        catch( java.io.NotSerializableException ex )
        {
            // Recurses with an exception object in place of the unserializable result; the content
            // type is set again to the same value.
            writeResponse( req, res, new BeanDataSourceException( "Not serializable", ex ) );
            return;
        }
        oos.flush();
        oos.close();
        ServletOutputStream out = res.getOutputStream();
        // Copies the complete serialized bytes to the response and closes the stream, which ends
        // the response body.
        buffer.writeTo( out );
        out.close();
    }

    @Override
    public void destroy()
    {
        super.destroy();
        // Locks the table while each cached manager is destroyed and then removed, so a later
        // lookup would create fresh instances.
        synchronized( managers )
        {
            Enumeration elems = managers.elements();
            while( elems.hasMoreElements() )
            {
                ( (BeanDataSourceManager)elems.nextElement() ).destroy();
            }
            managers.clear();
        }
    }

}
