/*
 * Connects a JSP page to the report servlet. The JSP lifecycle callbacks are routed to the
 * servlet's own init and destroy. For an HTML report, the "report" property is rewritten into a
 * URL made from the server port, application context, context and environment name. The request is
 * then handed to the page's _jspService, with the properties stored as a request attribute.
 */
package com.inet.report;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;

/**
 * Jsp implements this class.
 */
public abstract class ReportJspPage extends ReportServlet implements HttpJspPage
{

  /*
   * (non-Javadoc)
   * @see com.inet.report.ReportServlet#init(javax.servlet.ServletConfig)
   */

  @Override
  public void init( ServletConfig config ) throws ServletException
  {
    super.init( config );
  }

  /*
   * (non-Javadoc)
   * @see javax.servlet.jsp.JspPage#jspInit()
   */

  @Override
  public void jspInit()
  {
    try
    {
      // jspInit reuses init with the container's config; a ServletException is only logged, so
      // page initialisation continues.
      init( getServletConfig() );
    }
    catch( ServletException ex )
    {
      ReportHelper.printStackTrace( ex );
    }
  }

  /*
   * (non-Javadoc)
   * @see javax.servlet.jsp.JspPage#jspDestroy()
   */

  @Override
  public void jspDestroy()
  {
    super.destroy();
  }

  /**
   * Create the outer html page
   *
   * @param props parameters to write in the html
   * @param req the http servlets request
   * @param response the response to write the data to
   * @throws IOException when a write error occurs
   * @throws ServletException if reading failed
   */

  @Override
  public void writeHtmlReport( Properties props, HttpServletRequest req, HttpServletResponse response )
                                                                                                       throws IOException,
                                                                                                       ServletException
  {
    response.setContentType( "text/html" );

    // Example: a report of "view.jsp" with no context gives context "/view.jsp" and an empty
    // report.
    if( props.getProperty( "report", "" ).endsWith( ".jsp" ) )
    {
      // if we have a jsp that is called directly like mypage.jsp as report then
      // we use this as context and the report parameter is empty.
      if( props.getProperty( "context" ) == null )
      {
        props.put( "context", "/" + props.getProperty( "report" ) );
      }
      props.put( "report", "" );
    }

    String env = ReportEnvironment.getEnvironmentName( props );
    // The value is port + application context + context + "?" + environment name; a missing
    // application_context adds nothing and a missing context falls back to "/".
    props.put( "report", props.getProperty( "http_server_port" )
        + props.getProperty( "application_context", "" )
        + props.getProperty( "context", "/" ) + "?" + env );

    try
    {
      // Any Throwable from validation is only logged, so the page is still sent.
      validateProperties( props );
    }
    catch( Throwable e )
    {
      ReportHelper.warn( "Could not check HTML properties:" );
      ReportHelper.printStackTrace( e );
    }

    if( ReportHelper.hasLogStream() )
    {
      ReportEnvironment.logProperties( props, "about to send html page" );
    }

    // The JSP reads the properties from the "props" attribute, so this must be set before
    // _jspService runs.
    req.setAttribute( "props", props );
    // call the jsp page.
    this._jspService( req, response );
  }

}
