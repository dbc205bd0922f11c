/*
 * Handles errors by passing the request, response and throwable on unchanged to
 * ErrorResponder.sendError.
 */
package com.inet.report.permission;

import com.inet.b.ErrorHandler2;
import com.inet.report.biff.ErrorResponder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handler for login errors. Just calls ErrorResponder.
 */
public class ErrorPageHandler implements ErrorHandler2
{
    @Override
    public void handle( HttpServletRequest request, HttpServletResponse response, Throwable e )
    {
        ErrorResponder.sendError( request, response, e );
    }
}
