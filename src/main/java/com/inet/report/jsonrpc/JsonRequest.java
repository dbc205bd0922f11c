package com.inet.report.jsonrpc;

import com.inet.report.ReportAnnotation;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A RPC request of the JSON RPC 2.0 standard.
 */
@ReportAnnotation
public class JsonRequest
{

    // field names are looked up by name in getDeclaredFields
    private String dxK;
    private String method;
    private Object bLz;
    private int id;

    /**
     * Shared by every request built with the public constructor, so ids rise across all requests
     * and wrap to negative after Integer.MAX_VALUE. The first id is 0, the same value a
     * deserialized request gets.
     */
    private static final AtomicInteger idCounter = new AtomicInteger();

    /**
     * For JSON deserialization only. The version and the {@link #id} are not set. (The {@link #id} is 0)
     */
    JsonRequest()
    {
    }

    /**
     * @param method the name of the called method
     * @param params the parameter for the method call
     */
    public JsonRequest( String method, Object params )
    {
        this.dxK = "2.0";
        this.method = method;
        this.bLz = params;
        this.id = idCounter.getAndIncrement();
    }

    /**
     * @return the declared fields in a fixed order
     */
    public static Field[] getDeclaredFields()
    {
        try
        {
            // This array fixes the serialized order: version, method, params, id. The strings must
            // match the field declarations, or every call throws IllegalStateException.
            return new Field[]{
                JsonRequest.class.getDeclaredField( "dxK" ),
                JsonRequest.class.getDeclaredField( "method" ),
                JsonRequest.class.getDeclaredField( "bLz" ),
                JsonRequest.class.getDeclaredField( "id" )
            };
        }
        catch( NoSuchFieldException e )
        {
            throw new IllegalStateException( e );
        }
    }

    /**
     * @return the method name
     */
    public String getMethod()
    {
        return method;
    }

    /**
     * @return the method arguments
     */
    public Object getParams()
    {
        return bLz;
    }

    /**
     * @param value the return value from the called method
     * @return the response object
     */
    public JsonResponse success( Object value )
    {
        // The response copies this request's id so the client can match the reply to its call.
        return new JsonResponse( this, value, null );
    }

    /**
     * @param error an error message
     * @return the response object
     */
    public JsonResponse failure( String error )
    {
        return new JsonResponse( this, null, error );
    }

    public int getId()
    {
        return id;
    }

}
