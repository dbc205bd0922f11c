/*
 * Keeps the current HTTP request and its session in a thread-local holder, so code deep in a call
 * can reach them without passing parameters. bind stores both and reset clears them. getHolder and
 * setHolder let a caller carry the holder, as an opaque object, to another thread, or save and
 * restore it around nested work.
 */
package com.inet.servlet.filter;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Access during request to current session.
 *
 */
public class RequestContext
{
    private static final ThreadLocal<RequestHolder> context = new ThreadLocal<RequestHolder>();

    /**
     * Get the current session. This is only valid inside a Filter or Servlet call.
     * 
     * @return the session or null.
     */
    public static HttpSession getSession()
    {
        RequestHolder holder = context.get();
        return holder != null ? holder.session : null;
    }

    /**
     * Get the current request or null, if no request is bound to this thread.
     */
    @Nullable
    public static HttpServletRequest getHttpServletRequest()
    {
        RequestHolder holder = context.get();
        return holder != null ? holder.request : null;
    }

    /**
     * Bind the current request and its session to this thread. This can be unbound
     * via {@link #reset()}.
     * 
     * @param req HttpServletRequest which will be bound
     * @see #reset()
     */
    public static void bind( HttpServletRequest req )
    {
        RequestHolder holder = new RequestHolder();
        holder.request = req;
        // getSession() without arguments creates a session when the request has none, so binding
        // always stores a session.
        holder.session = req.getSession();
        context.set( holder );
    }

    /**
     * Reset the current session to an undefined state.
     *
     * @see #bind(HttpServletRequest)
     */
    public static void reset()
    {
        // Setting null leaves the thread-local entry in place with a null value, which the getters
        // treat the same as nothing bound.
        context.set( null );
    }

    /**
     * Get the holder bound to this thread, to be restored later via {@link #setHolder(Object)}.
     */
    @Nullable
    public static Object getHolder()
    {
        return context.get();
    }

    /**
     * Bind a holder previously returned by {@link #getHolder()} to this thread.
     */
    public static void setHolder( @Nullable Object holder )
    {
        // The cast throws ClassCastException for any object that was not obtained from getHolder;
        // null clears the binding.
        context.set( (RequestHolder)holder );
    }

    private static class RequestHolder
    {

        private HttpServletRequest request;

        private HttpSession session;

    }

}
