package com.inet.report.render.session;


import javax.annotation.Nonnull;

/**
 * Thread local variables for each {@link RenderSession}
 *
 */
public class RenderSessionContext {

    /**
     * Every static method goes through this one instance, so all callers share the same per-thread
     * slot.
     */
    private static final RenderSessionContext INSTANCE = new RenderSessionContext();

    private final ThreadLocal<RenderSession> sessions;

    public RenderSessionContext() {
        sessions = new ThreadLocal<RenderSession>();
    }

    /**
     * Return the render session of the current thread.
     *
     * @return current session
     * @throws IllegalStateException if no session is active.
     */
    @Nonnull
    public static RenderSession current() {
        return INSTANCE.currentOrThrow();
    }

    /**
     * @return true, if a session is active
     */
    public static boolean exists() {
        // Unlike current(), this never throws, so callers can check it first when a thread may
        // have no session.
        return INSTANCE.sessions.get() != null;
    }

    /**
     * Returns the active render session.
     * 
     * @return current render session
     * @throws IllegalStateException if no session is active.
     */
    @Nonnull
    private RenderSession currentOrThrow() {
        RenderSession session = sessions.get();
        if (session == null) {
            throw new IllegalStateException("RenderSession is null");
        }
        return session;
    }

    /**
     * Set a {@link RenderSession}. After setting a session {@link #exists()} will return <code>true</code> for the current
     * thread.
     *
     * @param session the session; may not be <code>null</code>
     * @throws IllegalArgumentException if session is null
     */
    static void bind(RenderSession session) throws IllegalArgumentException {
        INSTANCE.storeSession(session);
    }

    private void storeSession(RenderSession session) throws IllegalArgumentException {
        if (session == null) {
            throw new IllegalArgumentException("RenderSession is null");
        }
        sessions.set(session);
    }

    /**
     * Remove the render session from the current thread.
     */
    static void remove() {
        INSTANCE.clearSession();
    }

    private void clearSession() {
        sessions.remove();
    }

    /**
     * Attaches the specified session to the active thread if none exists already.
     * 
     * @param session
     *            Session to attach; may not be <code>null</code>.
     * @return true if session was attached
     */
    public static boolean attach(RenderSession session) {
        // A binding already on this thread is kept, even for a different session; onAttach is then
        // not called.
        if (exists()) {
            return false;
        }
        RenderSessionContext.bind(session);
        // onAttach runs only after bind succeeded, so a null session throws before any callback.
        session.onAttach();
        return true;
    }

    /**
     * Detaches the specified session from the active thread if attached to active thread already.
     * 
     * @param session
     *            Session to detach; may not be <code>null</code>.
     */
    public static void detach(RenderSession session) {
        boolean detached = false;
        // Identity check: a different session bound to this thread is left in place and gets no
        // onDetach.
        if (INSTANCE.sessions.get() == session) {
            RenderSessionContext.remove();
            detached = true;
        }

        if (detached) {
            // The slot is cleared first, so during onDetach exists() is false for this thread
            // unless the callback binds again.
            session.onDetach();
        }
    }
}
