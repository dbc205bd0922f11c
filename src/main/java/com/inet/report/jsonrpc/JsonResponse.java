package com.inet.report.jsonrpc;

import com.inet.report.ReportAnnotation;

import java.lang.reflect.Field;

/**
 * A Response of the RPC JSON 2.0 standard.
 */
@ReportAnnotation
public class JsonResponse
{

    // field names are looked up by name in getDeclaredFields
    private String dxK;
    private Object mf;
    private String dxM;
    private int id;

    /**
     * For JSON deserialization only. The version and the {@link #id} are not set. (The {@link #id} is 0)
     */
    JsonResponse()
    {
    }

    /**
     * @param req the original request
     * @param result the result object of the request
     * @param error the error message
     */
    JsonResponse( JsonRequest req, Object result, String error )
    {
        // The version is always "2.0" and the id mirrors the request; result and error are stored
        // as given, so either or both may be null.
        this.dxK = "2.0";
        this.mf = result;
        this.dxM = error;
        this.id = req.getId();
    }

    /**
     * @return the declared fields in a fixed order
     */
    public static Field[] getDeclaredFields()
    {
        try
        {
            // Fixed order: version, result, error, id. The strings must match the field
            // declarations, or every call throws IllegalStateException.
            return new Field[]{
                JsonResponse.class.getDeclaredField( "dxK" ),
                JsonResponse.class.getDeclaredField( "mf" ),
                JsonResponse.class.getDeclaredField( "dxM" ),
                JsonResponse.class.getDeclaredField( "id" )
            };
        }
        catch( NoSuchFieldException e )
        {
            throw new IllegalStateException( e );
        }
    }

    /**
     * @return the result object. This is the result of the RPC call
     */
    public Object getResult()
    {
        return mf;
    }

    /**
     * @return the error message. This is the error message from the RPC call
     */
    public String getError()
    {
        return dxM;
    }

}
