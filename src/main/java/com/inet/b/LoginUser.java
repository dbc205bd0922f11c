package com.inet.b;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.inet.a.PluginApi;

/**
 * This {@link User} implementation need a Login to authenticated. This is a stateful object.
 * <p>
 * This {@link LoginUser} is also a {@link User}, but the user name will be NULL if no user is logged in.
 *
 */
@PluginApi
public interface LoginUser extends User {

    /**
     * Notify the client that an action is needed to login the user.
     *
     * @param request http request object
     * @param response http response object
     * @param loginProperties properties for the login, can be NULL
     * @param errorHandler optional error handler, can be NULL
     */
    void challenge(HttpServletRequest request, HttpServletResponse response, Properties loginProperties,
                   ErrorHandler2 errorHandler);

    /**
     * Enter the server side login handling.
     *
     * @param request http request object
     * @param response http response object
     * @return true if the user is logged in
     */
    boolean login(HttpServletRequest request, HttpServletResponse response);

    /**
     * Enter the server side form login handling.
     *
     * @param request http request object
     * @param response http response object
     * @return true if the user is logged in
     */
    boolean formLogin(HttpServletRequest request, HttpServletResponse response);

    /**
     * This is called by the framework with the policy whether an automatic login is allowed.
     *
     * @param autoLoginAllowed true if auto login is allowed
     */
    void setAutoLoginAllowed(boolean autoLoginAllowed);

    /**
     * Return if this user is logged in using the http session.
     *
     * @return true, if this is a session based login
     */
    boolean isSessionLogin();

}
