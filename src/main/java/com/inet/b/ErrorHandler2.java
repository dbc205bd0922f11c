package com.inet.b;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This is used for cross {@link AuthenticationMethod} error handling.
 *
 */
public interface ErrorHandler2 {

    /**
     * Handle an error, like display an error message.
     *
     * @param request http request object
     * @param response http response object
     * @param exp occured exception
     */
    public void handle(HttpServletRequest request, HttpServletResponse response, Throwable exp);

}
