// Stand-in for the platform's class com.inet.remote.gui.angular.ServiceMethod (the maker's platform is not served by any registry).
package com.inet.remote.gui.angular;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * A method of a web page that its servlet calls by name.
 *
 * @param <INPUT> the type into which the JSON data of a call is read
 * @param <OUTPUT> the type of the answer
 */
public abstract class ServiceMethod<INPUT, OUTPUT> {

    /**
     * @return the name under which the page calls the method
     */
    public abstract String getMethodName();

    /**
     * @return 1 for a call with JSON data and a JSON answer, 2 for a method that writes its answer itself
     */
    public abstract short getMethodType();

    /**
     * Runs the method.
     *
     * @param request the request
     * @param response the response
     * @param input the data of the call as INPUT, null for none
     * @return the answer, written as JSON for a method of type 1
     * @throws IOException if reading or writing fails
     */
    public abstract Object invoke( HttpServletRequest request, HttpServletResponse response, Object input ) throws IOException;
}
