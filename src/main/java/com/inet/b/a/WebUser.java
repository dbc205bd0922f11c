/*
 * Represents a user known only through the servlet request: the name is read once from the request
 * principal, roles are asked of the request on each call, and all flags are false.
 */
package com.inet.b.a;

import com.inet.b.User;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Simple User wrapper for using request.isUserInRole(String).
 *
 */
public class WebUser implements User {

    /**
     * Kept for role checks, the port and the session, so an instance is tied to the request it was
     * built from.
     */
    private final HttpServletRequest request;

    private final String userName;

    /**
     * @param request the request wrapped by this user
     */
    public WebUser(HttpServletRequest request) {
        this.request = request;
        Principal principal = request.getUserPrincipal();
        // Without a principal the container has no login for this request, and the name is null.
        if (principal == null) {
            userName = null;
        } else {
            userName = principal.getName();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return userName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isInRole(String role) {
        return request.isUserInRole(role);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isTemporary() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAnonymous() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAdministrator() {
        return false;
    }

    /**
     * @return the used request port
     */
    public int getServerPort() {
        return request.getServerPort();
    }

    /**
     * @return the http session
     */
    public HttpSession getSession() {
        // Creates a session if none exists.
        return request.getSession(true);
    }
}
