// Stand-in for the platform's class com.inet.maintenance.api.MaintenanceHandler (the maker's platform is not served by any registry).
package com.inet.maintenance.api;

import com.inet.http.ClientMessageException;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * A method of a maintenance page that the page calls by name; the maintenance servlet reads the data of a call as
 * INPUT and writes the answer as JSON.
 *
 * @param <INPUT> the type of the data of a call
 * @param <OUTPUT> the type of the answer
 */
public abstract class MaintenanceHandler<INPUT, OUTPUT> {

    /**
     * @return the name under which the page calls the method
     */
    public abstract String getMethodName();

    /**
     * Runs the method.
     *
     * @param input the data of the call as INPUT, null for none
     * @return the answer
     * @throws ClientMessageException if the call fails with a message for the user
     */
    public abstract Object invoke( Object input ) throws ClientMessageException;

    /**
     * @return the type of the data of a call, Void for none
     */
    public Type getInputType() {
        Class<?> clazz = getClass();
        while( !(clazz.getGenericSuperclass() instanceof ParameterizedType) ) {
            clazz = clazz.getSuperclass();
        }
        return ((ParameterizedType)clazz.getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
