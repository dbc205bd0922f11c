package com.inet.report;

import com.inet.b.a.RequestFilter;
import com.inet.classloader.ClassLoaderManager;
import com.inet.config.ConfigValue;
import com.inet.lib.layout2.IoUtils;
import com.inet.logging.LogManager;
import com.inet.plugin.PluginManager;
import com.inet.report.biff.ErrorResponder;
import com.inet.report.biff.PageServer;
import com.inet.report.biff.PropertyFilter;
import com.inet.report.biff.ReportXmlUtil;
import com.inet.report.biff.ServletSupport;
import com.inet.report.cache.CacheKeyNotFoundException;
import com.inet.report.cache.ReportCache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.error.ErrorCode;
import com.inet.report.error.Messages;
import com.inet.report.statistics.Statistics;
import com.inet.servlet.PluginServlet;
import com.inet.servlet.filter.FilterManager;
import com.inet.servlet.filter.RequestContext;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.FilterChain;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * The default servlet.
 */
public class ReportServlet extends HttpServlet implements PluginServlet, ReportPropertyConfigurer,
                                               FilterChain
{
  private static final long serialVersionUID = 4286145814381967002L;

  private PluginServlet repositoryServlet;
  private boolean repositoryInitialized;
  private static ReportPropertyConfigurer delegate;
  private Map<String, PluginServlet> servletsByPath = new HashMap<>();

  private static final ConfigValue<String> delegateClassProperty = new ConfigValue<String>(
      ConfigProperty.propertyChecker)
  {

    @Override
    protected void setValue( @Nullable String newValue ) throws IllegalArgumentException
    {
      super.setValue( newValue );
      delegate = ReportEnvironment.propertyChecker;

      if( newValue != null && !newValue.isEmpty() )
      {
        try
        {
          Class<?> delegateClass = ClassLoaderManager.classForName( newValue );
          delegate = (ReportPropertyConfigurer)delegateClass.newInstance();
        }
        catch( Throwable e )
        {
          if( ReportHelper.isWarning() )
          {
            ReportHelper.warn( "[PropertiesChecker] could not load class \"" + newValue + "\" reason:"
                + e.getClass().getName() );
          }
        }
      }

      if( delegate != null && ReportHelper.isDebug() )
      {
        ReportHelper.debug( "[PropertiesChecker] using class \"" + delegate.getClass().getName() + "\"" );
      }
    }
  };

  /*
   * (non-Javadoc)
   * @see com.inet.servlet.PluginServlet#getPathSpec()
   */

  @Override
  public
      @Nonnull
      String getPathSpec()
  {
    return "/";
  }

  /**
   * Init all plugins and its servlets.
   *
   * @see javax.servlet.Servlet#init(javax.servlet.ServletConfig)
   */
  @Override
  public void init( ServletConfig config ) throws ServletException
  {
    super.init( config );
    LogManager.getLogger( "Reporting" );
    ServletSupport.initConfiguration( config );
    ReportEnvironment.setShuttingDown( false );

    ReportEnvironment.initialize();

    if( ReportEnvironment.propertyChecker != delegate )
    {
      // apply the configured property checker class again
      try
      {
        Method setValue = delegateClassProperty.getClass().getDeclaredMethod( "setValue", new Class[]{
            String.class} );
        setValue.setAccessible( true );
        setValue.invoke( delegateClassProperty, delegateClassProperty.get() );
      }
      catch( Exception e )
      {
        LogManager.getDefaultLogger().debug( e );
      }
    }

    // init plugins as servlets
    PluginManager pluginManager = PluginManager.getInstance();
    for( PluginServlet servlet : pluginManager.getExtensions( PluginServlet.class ) )
    {
      if( servlet == this )
      {
        continue;
      }
      servlet.init( config );
      servletsByPath.put( servlet.getPathSpec(), servlet );
    }
  }

  /**
   * Load repository servlet
   */
  private synchronized void initRepository()
  {
    if( repositoryInitialized )
    {
      return;
    }
    repositoryInitialized = true;
    try
    {
      repositoryServlet = servletsByPath.get( "/repository" );
    }
    catch( Throwable t )
    {
      if( t instanceof ClassNotFoundException )
      {
        if( LicenseManager.getInstance().isTrial() )
        {
          ReportHelper.warn( "The component Repository is not installed or incomplete!\n" +
              "Please reinstall the software in order to use the repository." );
        }
        else
        {
          ReportHelper.info( "The component Repository is not installed or incomplete! " +
              "A plus license is necessary to use this feature." );
        }
      }
      else
      {
        ReportHelper.error( "Repository can't init." );
        ReportHelper.printStackTrace( t );
      }
    }
  }

  /*
   * (non-Javadoc)
   * @see javax.servlet.Servlet#destroy()
   */
  @Override
  public void destroy()
  {
    ReportHelper.info( "Servlet destroy called" );

    // deregister the repo URL protocol handler
    try
    {
      Field field = URL.class.getDeclaredField( "handlers" );
      if( field != null )
      {
        field.setAccessible( true );
        Object handlers = field.get( null );
        if( handlers instanceof Hashtable<?, ?> )
        {
          ( (Hashtable<?, ?>)handlers ).remove( "repo" );
        }
      }
    }
    catch( Throwable t )
    {
      if( ReportHelper.isError() )
      {
        ReportHelper.error( "Could not deregister repo protocol." );
        ReportHelper.error( t );
      }
    }

    // shutdown all instances
    for( PluginServlet servlet : servletsByPath.values() )
    {
      servlet.destroy();
    }
    ReportEnvironment.shutdown2();

    // shutdown filter
    FilterManager.destroy();

    // shutdown logging
    LogManager.shutdown();

    // shutdown servlet
    super.destroy();
  }

  /**
   * Serve the report.
   *
   * @param properties The report properties
   * @param req the servlet request
   * @param response the servlet response
   * @throws Exception if the report processing failed
   */
  public void serveReport( Properties properties, HttpServletRequest req, HttpServletResponse response )
                                                                                                        throws Exception
  {
    resolveReportUrl( properties, properties.getProperty( "application_context" )
        + properties.getProperty( "context", "/" ) );

    ServletOutputStream out = response.getOutputStream();
    ErrorResponder.respond( req, response, out, properties, this );
  }

  /**
   * Create the outer html page
   *
   * @param properties parameters to write in the html
   * @param req the http servlets request
   * @param response the response to write the data to
   * @throws IOException if writing failed
   * @throws ReportException2 if the properties check failed
   * @throws ServletException if the page could not be served
   */
  public void writeHtmlReport( Properties properties, HttpServletRequest req, HttpServletResponse response )
                                                                                                            throws IOException,
                                                                                                            ReportException2,
                                                                                                            ServletException
  {
    ServletOutputStream out = response.getOutputStream();
    response.setContentType( "text/html" );

    String env = ReportEnvironment.getEnvironmentName( properties );
    properties.put( "report", properties.getProperty( "http_server_port" )
        + properties.getProperty( "application_context", "" )
        + properties.getProperty( "context", "/" ) + "?" + env );

    try
    {
      validateProperties( properties );
    }
    catch( Exception e )
    {
      ReportHelper.warn( "Could not check HTML properties:" );
      ReportHelper.printStackTrace( e );
      throw new ReportException2( String.valueOf( e.getMessage() ), 0 );
    }

    ErrorResponder.respond( req, response, out, properties );
  }

  /**
   * Mark client used
   */
  private static final void registerClient( String clientAddress ) throws ReportException2
  {
    LicenseManager license = LicenseManager.getInstance();
    if( license.getAllowedHosts() == null )
    {
      return;
    }

    // expand the IPv6 client address
    if( clientAddress.indexOf( ':' ) >= 0 )
    {
      clientAddress = IoUtils.expandIpv6( clientAddress );
    }

    if( !license.getAllowedHosts().containsKey( clientAddress ) )
    {
      license.getAllowedHosts().put( clientAddress, clientAddress );
      if( license.getAllowedHosts().size() > license.getLicensedClients() )
      {
        license.getAllowedHosts().remove( clientAddress );
        String hosts = ( (AbstractMap<?, ?>)license.getAllowedHosts() ).keySet().toString();
        throw ReportExceptions.create( ErrorCode.MaxClients,
                                       license.getLicenseDescription(),
                                       hosts );
      }
    }
  }

  /**
   * extended servlets may override this method to add more features, where authenticated users can read out the cookie
   * etc..
   *
   * @param request the data
   * @param response the response
   * @param props the properties from request for later use
   * @throws ServletException if reading failed
   * @throws IOException if reading failed
   */
  public void handleRequestProperties( HttpServletRequest request,
                                       HttpServletResponse response,
                                       Properties props ) throws ServletException, IOException
  {
    // nothing to do here
  }

  /**
   * Apply all property configurations.
   *
   * @param properties the report properties
   * @param configObj any what might be needed for the configuration
   * @throws ReportException2 if configuration failed
   * @see ReportPropertyConfigurer#configure(java.util.Properties, java.lang.Object)
   */
  @Override
  public void configure( Properties properties, Object configObj ) throws ReportException2
  {
    if( delegate != null )
    {
      delegate.configure( properties, configObj );
    }
    afterProperties( properties );
  }

  /**
   * Set delegate.
   *
   * @param configurer delegate
   */
  protected void setDelegate( ReportPropertyConfigurer configurer )
  {
    delegate = configurer;
  }

  /**
   * Get the delegate
   *
   * @return delegate
   */
  ReportPropertyConfigurer getDelegate()
  {
    return delegate;
  }

  /**
   * Called when all properties are set from configure(...).
   *
   * @param properties the set properties, if the one of them has changed it will be applied for the complete execution
   * @throws ReportException2 if configuration failed
   */
  public void afterProperties( Properties properties ) throws ReportException2
  {
    // nothing to do here
  }

  /**
   * Apply any more configurations after the report is instantiated.
   *
   * @param rep the report engine, can be used for application of properties to the report or use some report features
   * @param properties the report properties
   * @param configObj any what might be needed for the configuration
   * @throws ReportException2 if configuration failed
   * @see ReportPropertyConfigurer#configureWithContext(ReportEngine, java.util.Properties, java.lang.Object)
   */
  @Override
  public void configureWithContext( ReportEngine rep, Properties properties, Object configObj ) throws ReportException2
  {
    if( delegate != null )
    {
      delegate.configureWithContext( rep, properties, configObj );
    }
    afterReport( rep, properties );
  }

  /**
   * Called when the report was created.
   *
   * @param rep the report
   * @param properties the set properties
   * @throws ReportException2 if configuration failed
   */
  public void afterReport( ReportEngine rep, Properties properties ) throws ReportException2
  {
    // nothing to do here
  }

  /**
   * Will be called as last method to change any property at all or to check that some properties are included as
   * expected
   *
   * @param properties the report properties
   * @throws ReportException2 if the validation fail
   */
  @Override
  public void validateProperties( Properties properties ) throws ReportException2
  {
    if( delegate != null )
    {
      delegate.validateProperties( properties );
    }
  }

  /**
   * Resolve the given report name into a URL. It will check if its an url and otherwise it will split the a report name
   * to find out the URL.
   *
   * @param report the report name
   * @param requestContext the request context or null
   * @return the report URL
   */
  private URL resolveUrl( String report, String requestContext )
  {
    // try to find the report as URL
    URL reportUrl = ReportXmlUtil.resolveUrl( null, report );
    if( reportUrl != null )
    {
      return reportUrl;
    }
    if( report.indexOf( ':' ) < 0 )
    {
      // try context
      try
      {
        String reportFile = "/" + report;
        URL reportUrl2 = getServletContext().getResource( reportFile );
        if( reportUrl2 != null )
        {
          reportUrl = ReportXmlUtil.resolveUrl( null, reportUrl2.toString() );
          if( reportUrl != null )
          {
            return reportUrl;
          }
        }
        else
        {
          String realPath = getServletContext().getRealPath( reportFile );
          if( realPath != null )
          {
            reportUrl = ReportXmlUtil.resolveUrl( "file:", realPath );
            if( reportUrl != null )
            {
              return reportUrl;
            }
          }
          if( ReportHelper.isDebug() )
          {
            ReportHelper.debug( "Could not find Resource from '" + reportFile + "'" );
          }
        }
      }
      catch( Throwable err )
      {
        // ignored
      }
    }
    return ReportEnvironment.findReportUrl( report, requestContext );
  }

  /**
   * Resolve the given report name into a URL. It will check if its an url and otherwise it will split the a report name
   * to find out the URL.
   *
   * @param props the properties containing all attributes, it will be rewritten with the correct report name
   * @param requestContext the request context
   */
  private void resolveReportUrl( Properties props, String requestContext )
  {
    String report = props.getProperty( "report" );
    boolean reportCanBeJsp = false;
    if( report == null )
    {
      if( requestContext.toLowerCase().indexOf( ".jsp" ) != -1 )
      {
        return; // do not handle JSP
      }
      report = props.getProperty( "reports" );
      if( report != null )
      {
        String[] reportNames = report.split( ";" );
        StringBuilder reportBuilder = new StringBuilder();
        for( String rName : reportNames )
        {
          if( reportBuilder.length() > 0 )
          {
            reportBuilder.append( ';' );
          }
          props.setProperty( "report", rName );
          resolveReportUrl( props, requestContext );
          reportBuilder.append( props.getProperty( "report" ) );
        }
        props.setProperty( "reports", reportBuilder.toString() );
        props.remove( "report" );
        return;
      }
      report = requestContext;
      reportCanBeJsp = true;
      props.setProperty( "report", report );
    }
    URL reportUrl;
    synchronized( ReportEnvironment.reportUrlCache )
    {
      reportUrl = (URL)ReportEnvironment.reportUrlCache.get( report );
    }
    if( reportUrl == null )
    {

      try
      {
        if( reportCanBeJsp )
        {
          // we can only find the url via servletcontext. If its not a report we do not need to search in the file
          // system or via http
          reportUrl = getServletContext().getResource( requestContext );
          if( ReportHelper.isDebug() )
          {
            ReportHelper.debug( "looked in: " + requestContext + " :" + reportUrl );
          }
        }
        else if( report.startsWith( "file:" ) && report.indexOf( ':', 5 ) == 6 )
        {
          // this is only for windows urls to allow file:c:/xxx
          String fileUrl = report.substring( 0, 5 ) + '/' + report.substring( 5 );
          reportUrl = new URL( fileUrl );
        }
        else
        {
          int dotIndex = report.indexOf( ':' );
          // a colon at index 1 is a drive letter, a colon further on ends a URL scheme
          if( dotIndex == 1 )
          {
            // this is a windows drive letter, i.e. d:\blabla.rpt
            reportUrl = IoUtils.toUrl( report );
          }
          else if( dotIndex > 1 )
          {
            // this should be an url
            reportUrl = new URL( report );
          }
          else
          {
            // this could be a guess by short name in classpath or in file system or in report servlet directory
            reportUrl = resolveUrl( report, requestContext.length() == 1
                            || report.startsWith( requestContext ) ? null
                                                                  : props.getProperty( "http_server_port" ) );
          }
        }
      }
      catch( MalformedURLException e )
      {
        // ignored
      }
      if( reportUrl == null )
      {
        return;
      }
    }
    if( ReportHelper.isDebug() )
    {
      ReportHelper.debug( "Found report URL " + report + " maps to:" + reportUrl );
    }
    synchronized( ReportEnvironment.reportUrlCache )
    {
      ReportEnvironment.reportUrlCache.put( report, reportUrl );
    }
    props.put( "report", reportUrl.toString() );
  }

  /*
   * (non-Javadoc)
   * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest,
   * javax.servlet.http.HttpServletResponse)
   */

  @Override
  public void service( HttpServletRequest req, HttpServletResponse response ) throws ServletException, IOException
  {
    // run all filter
    FilterManager.doFilter( req, response, this );

  }

  /*
   * (non-Javadoc)
   * @see javax.servlet.FilterChain#doFilter(javax.servlet.ServletRequest,
   * javax.servlet.ServletResponse)
   */

  @Override
  public void doFilter( ServletRequest request, ServletResponse response ) throws ServletException, IOException
  {
    final HttpServletRequest req = (HttpServletRequest)request;
    HttpServletResponse resp = (HttpServletResponse)response;
    RequestContext.bind( req );
    if( dispatchToChild( req, resp ) )
    {
      return;
    }
    final String method = req.getMethod();
    if( method.equals( "OPTIONS" ) || method.equals( "PROPFIND" )
        || req.getRequestURI().startsWith( req.getContextPath() + "/repository" ) )
    {
      if( !repositoryInitialized )
      {
        initRepository();
      }
      if( repositoryServlet != null )
      {
        repositoryServlet.service( req, resp );
        return;
      }
    }
    if( method.equals( "HEAD" ) && req.getRequestURI().endsWith( "/reportserver" ) )
    {
      resp.setStatus( HttpServletResponse.SC_NO_CONTENT );
      return;
    }
    Statistics.recordRequest();
    Properties props = ServletSupport.getRequestProperties( req );
    PropertyFilter.removeDisabledProperties( props );
    try
    {
      ReportParameters.normalizeWith( props, true );
    }
    catch( Exception e )
    {
      ReportHelper.printStackTrace( e );
    }
    String cookie = req.getHeader( "Cookie" );
    if( cookie != null && cookie.length() > 0 )
    {
      props.put( "cookie", cookie );
    }

    ServletSupport.fillServerProperties( req, props );

    /*
     * just for safety remove the application context from context and report
     */
    String contextName = props.getProperty( "application_context", "" );
    String reportName = props.getProperty( "report" );
    if( reportName != null && !contextName.isEmpty() && reportName.startsWith( contextName ) )
    {
      contextName = contextName + ( contextName.endsWith( "/" ) ? "" : "0" );
      props.put( "report", reportName.substring( contextName.length() ) );
    }

    // if no locale set use the prefered language
    if( props.getProperty( "locale", "" ).length() == 0 && req.getHeader( "accept-language" ) != null )
    {
      String locales = req.getHeader( "accept-language" );
      if( locales != null )
      {
        props.put( "locale", locales.split( "," )[0] ); // use first locale
      }
    }

    // set locale and i18n
    Messages.bindRequest( req );

    try
    {
      // run filter for special situations
      if( !RequestFilter.doPreFilter( req, resp ) )
      {
        return;
      }
      // now bind request data
      String address = req.getHeader( "X-Forwarded-For" );
      if( address == null )
      {
        address = req.getRemoteAddr();
      }
      address = address.toLowerCase();
      props.put( "clientadress", address );

      handleRequestProperties( req, resp, props );

      ReportEnvironment.logProperties( props, "after properties stored" );

      boolean put = method.equals( "PUT" );
      String reportFile = props.getProperty( "report" );
      String reports = props.getProperty( "reports" );
      if( reportFile != null || reports == null )
      {
        String fileType = ReportEnvironment.resolveFileType( props );
        if( !put && reportFile == null && !fileType.equals( "rpt" ) && !fileType.equals( "jsp" )
            && !fileType.equals( "xml" ) && props.getProperty( "init" ) == null )
        {
          // no report file type and no init parameter: handle the request as a page request
          PageServer.servePage( this, req, resp, props );
          return;
        }
      }
      // check for valid number of clients
      registerClient( address );
      Statistics.recordReport();
      // guess output type
      boolean formatSet = ReportEnvironment.applyExportFormat( props );
      if( put )
      {
        // defaults if PUT
        if( props.get( "viewer" ) == null )
        {
          props.put( "viewer", "java" );
        }
        if( props.get( "cmd" ) == null )
        {
          props.put( "cmd", "get_pg" );
        }
        //handle PUT
        if( req.getContentLength() == 0 )
        {
          handleGetRequest( req, resp, props );
        }
        else
        {
          // the request body contains a serialized report
          executeSerializedReport( req, resp, props );
        }
      }
      else
      {
        if( formatSet )
        {
          serveReport( props, req, resp );
        }
        else
        {
          String reportPassword = props.getProperty( "password", null );
          if( reportPassword != null )
          {
            props.put( "password", ReportFactory.localize( reportPassword ) );
          }

          writeHtmlReport( props, req, resp );
        }
      }
    }
    catch( Exception e )
    {
      ServletOutputStream out = resp.getOutputStream();
      ErrorResponder.respond( req, resp, e, out, props );
    }
    finally
    {
      RequestFilter.cleanup();
    }

  }

  /**
   * execute a report.
   *
   * @param req request
   * @param resp response
   * @param props requestProperties
   * @throws IOException if an error occurred
   * @throws ClassNotFoundException if an object cannot deserialize
   */
  private void executeSerializedReport( HttpServletRequest req, HttpServletResponse resp, Properties props )
                                                                                                             throws IOException,
                                                                                                             ClassNotFoundException
  {
    ServletInputStream in = req.getInputStream();
    ObjectInputStream inputStream = new ObjectInputStream( in );
    // the body may hold only the classes of a report and the Java types of its values
    inputStream.setObjectInputFilter( info -> isReportClass( info.serialClass() ) ? ObjectInputFilter.Status.UNDECIDED
                    : ObjectInputFilter.Status.REJECTED );
    Object inObject = inputStream.readObject();
    ReportEngine rep = (ReportEngine)inObject;

    try
    {
      // the prompt strings are prefixed by 'prompt###'
      // convert the properties to the expected properties as if they were textfields

      NumberFormat numberFormat = new DecimalFormat( "prompt###" );
      for( Map.Entry<Object, Object> entry : props.entrySet() )
      {
        try
        {
          int index = numberFormat.parse( (String)entry.getKey() ).intValue();
          rep.setIntParameter( (String)entry.getValue(), index );
        }
        catch( Exception e )
        {
          // ignore
        }
      }

      rep.execute();

      ReportCache cache = ReportCache.getInstance();
      ReportCacheKey cacheKey = cache.open2( props, this, req );
      cache.removeEntry( cacheKey );
      cache.saveReport( rep, cacheKey );
      if( req.getHeader( "getPageCount" ) != null )
      {
        resp.addHeader( "pageCount", Integer.toString( cache.getPageCount( cacheKey, 600000 ) ) );
        return;
      }
      ServletOutputStream out = resp.getOutputStream();
      ErrorResponder.respond( cache, req, resp, out, cacheKey, props, this );
    }
    catch( PromptRequestException ppe )
    {
      resp.getOutputStream().write( ErrorRenderer.render( ppe, props ) );
    }
    catch( ReportException2 re )
    {
      ReportHelper.error( re );
      resp.addHeader( "inetErrorCode", Integer.toString( re.getErrorCode() ) );
      resp.addHeader( "inetErrorMessage", re.getMessage() );
      resp.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "PUT request failed: " + re.toString() );
    }
    catch( Exception t )
    {
      ReportHelper.error( t );
      resp.addHeader( "inetErrorCode", t.toString() );
      resp.addHeader( "inetErrorMessage", t.getMessage() );
      resp.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "PUT request failed: " + t.toString() );
    }
  }

  /**
   * Checks whether a class may occur in the serialized report of a PUT request.
   *
   * @param clazz the class to check, may be null
   * @return true if it is a class of the report or a Java type of its values
   */
  private static boolean isReportClass( Class<?> clazz )
  {
    if( clazz == null )
    {
      return true;
    }
    while( clazz.isArray() )
    {
      clazz = clazz.getComponentType();
    }
    String name = clazz.getName();
    return clazz.isPrimitive() || name.startsWith( "com.inet." ) || name.startsWith( "java.lang." )
           || name.startsWith( "java.util." ) || name.startsWith( "java.math." ) || name.startsWith( "java.sql." )
           || name.startsWith( "java.text." ) || name.startsWith( "java.awt." ) || name.equals( "java.net.URL" );
  }

  /**
   * Serve a cached report for a PUT request without content.
   *
   * @param req the request
   * @param resp the response
   * @param props the request properties
   * @throws IOException if writing fails
   */
  private void handleGetRequest( HttpServletRequest req, HttpServletResponse resp, Properties props )
                                                                                                     throws IOException
  {
    ReportCache cache = ReportCache.getInstance();
    try
    {
      ReportCacheKey cacheKey = cache.open2( props, this, req );
      if( cache.exists2( cacheKey ) )
      {
        if( "rfsh".equals( props.getProperty( "cmd" ) ) )
        {
          cache.delete( props.getProperty( "report" ) );
          resp.sendError( HttpServletResponse.SC_NOT_FOUND );
          return;
        }
        if( req.getHeader( "getPageCount" ) != null )
        {
          resp.addHeader( "pageCount", Integer.toString( cache.getPageCount( cacheKey, 600000 ) ) );
          return;
        }
        ServletOutputStream out = resp.getOutputStream();
        ErrorResponder.respond( cache, req, resp, out, cacheKey, props, this );
      }
      else
      {
        resp.sendError( HttpServletResponse.SC_NOT_FOUND );
      }
    }
    catch( CacheKeyNotFoundException e )
    {
      resp.sendError( HttpServletResponse.SC_NOT_FOUND );
    }
    catch( ReportException2 re )
    {
      ReportHelper.error( re );
      resp.addHeader( "inetErrorCode", Integer.toString( re.getErrorCode() ) );
      resp.addHeader( "inetErrorMessage", re.getMessage() );
      resp.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "PUT request failed: " + re.toString() );
    }
    catch( Exception t )
    {
      ReportHelper.error( t );
      resp.addHeader( "inetErrorCode", t.toString() );
      resp.addHeader( "inetErrorMessage", t.getMessage() );
      resp.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "PUT request failed: " + t.toString() );
    }
  }

  /**
   * Dispatch the call to a child servlet.
   *
   * @param req the request
   * @param response the response
   * @return true if a dispatcher was found and called
   * @throws ServletException if the service failed
   * @throws IOException if the service failed to write
   */
  private boolean dispatchToChild( HttpServletRequest req, HttpServletResponse response )
                                                                                         throws ServletException,
                                                                                         IOException
  {
    String pathInfo = req.getPathInfo();
    if( pathInfo == null )
    {
      pathInfo = req.getServletPath();
    }
    if( pathInfo != null )
    {
      String extraPath;
      int slashIndex = pathInfo.indexOf( '/', 1 );
      if( slashIndex > 0 )
      {
        extraPath = pathInfo.substring( slashIndex );
        pathInfo = pathInfo.substring( 0, slashIndex );
      }
      else
      {
        extraPath = null;
      }
      PluginServlet servlet = servletsByPath.get( pathInfo );
      if( servlet != null )
      {
        final String servletPath = pathInfo;
        final String extraPath2 = extraPath;
        servlet.service( new HttpServletRequestWrapper( req )
        {

          /*
           * (non-Javadoc)
           * @see javax.servlet.http.HttpServletRequestWrapper#getPathInfo()
           */

          @Override
          public String getPathInfo()
          {
            return extraPath2;
          }

          /*
           * (non-Javadoc)
           * @see javax.servlet.http.HttpServletRequestWrapper#getServletPath()
           */

          @Override
          public String getServletPath()
          {
            return servletPath;
          }
        }, response );
        return true;
      }
    }
    return false;
  }

}
