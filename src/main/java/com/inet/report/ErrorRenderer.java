package com.inet.report;

import com.inet.lib.json.Json;
import com.inet.lib.layout2.TextUtils;
import com.inet.plugin.PluginManager;
import com.inet.report.biff.ErrorPages;
import com.inet.report.input.lookup.ValueFormatter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Properties;

/**
 * Render error infos as html or json
 */
public class ErrorRenderer
{

    private static final int JAVA = 0;

    private static final int JSON = 1;

    private static final int JAVASCRIPT = 2;

    private static final int HTML = 3;

    private static final int PROMPT = 4;

    /**
     * Resolved once at class load; null when the plugin manager throws IllegalStateException, in
     * which case prompts fall back to a plain error page.
     */
    private final static ValueFormatter promptDialog;
    static
    {
        ValueFormatter f = null;
        try
        {
            f = PluginManager.getInstance().getExtension(ValueFormatter.class);
        } catch (IllegalStateException e)
        {
            ReportHelper.info("No html prompt dialog available");
        }
        promptDialog = f;
    }

    /**
     * only static access
     */
    private ErrorRenderer()
    {
    }

    /**
     * render the throwable into the correct format
     * 
     * @param throwable the throwable to render
     * @param arguments the arguments of the call to the servlet
     * @return the formatted error
     */
    public static final byte[] render( Throwable throwable, Properties arguments )
    {
        // render and getContentType both go through getResponseType, so the bytes and the content
        // type always agree.
        switch( getResponseType( throwable, arguments ) )
        {
            case JAVA:
                return ReportRendererJava2.encodeError( throwable, arguments );
            case JSON:
                return renderDefault( throwable, arguments );
            case JAVASCRIPT:
                try
                {
                    // The JSON error is embedded as a string literal assigned to groupTreeJson, so
                    // the response is executable JavaScript.
                    String json = ReportHelper.bytesToString( renderDefault( throwable, arguments ) );
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    OutputStreamWriter writer = new OutputStreamWriter( baos, TextUtils.UTF8 );
                    writer.append( "var groupTreeJson=" );
                    // the following serializes the String as javascript string constant.
                    new Json().toJson( json, writer );
                    writer.close();
                    return baos.toByteArray();
                } catch( IOException ex )
                {
                    ReportHelper.error( ex );
                    throw new RuntimeException( ex );
                }
            case PROMPT:
                // PROMPT is only chosen for a PromptRequestException, so the cast holds. Without
                // the plugin, the wrapping ReportException2 is not a prompt request, so the
                // recursive call cannot return to this case.
                if( promptDialog != null )
                {
                    return promptDialog.format( (PromptRequestException)throwable, arguments ).getBytes( TextUtils.UTF8 );
                }
                // render the HTML page as basic message
                return render( new ReportException2( "No HTML prompt plugin available and the report has prompts.", 0 ).initCause( throwable ), arguments );
            default:
                return renderFallback( throwable, arguments );
        }
    }

    /**
     * check which type of output is needed for the throwable and the arguments
     * 
     * @param throwable the throwable type to render
     * @param arguments the arguments of the call to the report engine
     * @return the type
     */
    private static int getResponseType( Throwable throwable, Properties arguments )
    {
        // Order matters: the java2 viewer wins even for prompts, and prompts win over every other
        // argument.
        if( "java2".equals( arguments.getProperty( "viewer" ) ) )
        {
            return JAVA;
        }
        if( throwable instanceof PromptRequestException )
        {
            return PROMPT;
        }
        if( arguments.getProperty( "init" ) != null )
        {
            return HTML;
        }
        String exportFormat = arguments.getProperty( "export_fmt" );
        // An htm export with a page argument gets JavaScript for a ".js" page and JSON otherwise;
        // without a page it falls through to the cmd check.
        if( exportFormat != null && exportFormat.startsWith( "htm" ) )
        {
            String cmd = arguments.getProperty( "page" );
            if( cmd != null )
            {
                if( cmd.endsWith( ".js" ) )
                {
                    return JAVASCRIPT;
                }
                return JSON;
            }
        }
        if( "export".equals( arguments.getProperty( "cmd" ) ) )
        {
            return JSON;
        }
        return HTML;
    }

    private static byte[] renderDefault( Throwable throwable, Properties arguments )
    {
        return ErrorPages.buildJsonError( throwable, arguments );
    }

    /**
     * returns the content type that should be used for the response
     *
     * @param throwable the throwable that occured at report generation
     * @param arguments servlet input parameters
     * @return the content type to use
     */
    public static final String getContentType( Throwable throwable, Properties arguments )
    {
        switch( getResponseType( throwable, arguments ) )
        {
            case JAVA:
                return "application/crystalclear";
            case JSON:
                return "application/json";
            case JAVASCRIPT:
                return "application/javascript";
            // PROMPT and HTML both end up here, because prompt dialogs and error pages are both
            // HTML.
            default:
                return "text/html; charset=UTF-8";
        }
    }

    static byte[] renderFallback( Throwable throwable, Properties arguments )
    {
        // Prompt requests go to the plugin when it is present; every other throwable becomes the
        // HTML error page.
        if( promptDialog != null && throwable instanceof PromptRequestException )
        {
            return promptDialog.format( (PromptRequestException)throwable, arguments ).getBytes( TextUtils.UTF8 );
        }
        return ErrorPages.buildHtmlError( throwable, arguments );
    }

}
