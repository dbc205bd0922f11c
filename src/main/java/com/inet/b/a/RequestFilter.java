/*
 * Decides for each request who the user is. authenticateRequest reuses a user stored in the HTTP
 * session, or else asks the configured AuthenticationMethod or tries all methods by priority. It
 * runs an explicit login when the Authorization header calls for one and stores the result in a
 * thread-local read by getCurrentUser. Method selection is static and shared by all threads: a
 * change of the login type setting raises a flag that the next authenticateRequest uses to reload
 * the methods and to invalidate older sessions. getUser applies a policy on top, and
 * clearCurrentUser resets the thread state.
 */
package com.inet.b.a;

import com.inet.b.AuthenticationMethod;
import com.inet.b.LoginUser;
import com.inet.b.User;
import com.inet.config.ConfigValue;
import com.inet.logging.LogManager;
import com.inet.logging.Logger2;
import com.inet.plugin.PluginManager;
import com.inet.report.config.d.b.defaults.ConfigProperty;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Central logic to detect the user and setup a session.
 */
public class RequestFilter {

    /**
     * Hold the current user.
     */
    private static final ThreadLocal<User> currentUser = new ThreadLocal<>();

    /**
     * Override user for Servlets to manage/log another user on their pages.
     */
    private static final ThreadLocal<User> overrideUser = new ThreadLocal<>();

    /**
     * Method chosen by configuration or the one that last ran in the automatic loop; while it is
     * null, authenticateRequest tries every method in priority order.
     */
    private static AuthenticationMethod currentMethod = null;

    /**
     * Set by the loginType setter and cleared once authenticateRequest has reloaded the methods.
     */
    private static boolean configChanged;

    /**
     * Milliseconds of the last login type change; it stays zero until then, so no session is
     * invalidated before any change.
     */
    private static long configChangedTime;

    private static final ConfigValue<String> loginType = new ConfigValue<String>(
        ConfigProperty.permissionLoginType) {
        @Override
        protected void setValue(@Nullable String value) throws IllegalArgumentException {
            // Records the change before storing the value, so the next authenticated request picks
            // up the new method.
            configChanged = true;
            configChangedTime = System.currentTimeMillis();
            super.setValue(value);
        }
    };

    /**
     * All loaded methods sorted by ascending priority; null until loadMethods has run once.
     */
    private static List<AuthenticationMethod> methods;

    /**
     * The logger for warnings and errors
     */
    private static final Logger2 logger = LogManager.getLogger("Authentication");

    /**
     * This is the pseudo user for all anonymous sessions.
     */
    public static final User ANONYMOUS = new User() {

        // The anonymous user has no name and reports false for every role and flag.
        @Override
        public boolean isInRole(String name) {
            return false;
        }

        @Override
        public String getName() {
            return null;
        }

        @Override
        public boolean isTemporary() {
            return false;
        }

        @Override
        public boolean isAnonymous() {
            return false;
        }

        @Override
        public boolean isAdministrator() {
            return false;
        }
    };

    /**
     * Attribute of the session, which indicated the user.
     */
    public static final String SESSION_USER_ATTRIBUTE = "WebUserInfo";

    private RequestFilter() {
        // private ctor
    }

    /**
     * Retrieve the current {@link AuthenticationMethod}, which has a current user.
     *
     * @return {@link AuthenticationMethod} or null
     */
    @Nullable
    static AuthenticationMethod getCurrentMethod() {
        if (currentMethod == null) {
            // Without a current method the configured one is looked up on every call, which
            // reloads the extensions each time, and the result is not kept; an unknown login type
            // gives null.
            return loadMethods().get(loginType.get());
        }
        return currentMethod;
    }

    @Nonnull
    private static HashMap<String, AuthenticationMethod> loadMethods() {
        List<AuthenticationMethod> loadedMethods =
            PluginManager.getInstance().getExtensions(AuthenticationMethod.class);
        HashMap<String, AuthenticationMethod> map = new HashMap<>();
        for (AuthenticationMethod method : loadedMethods) {
            // When two methods share a name, the later one in extension order takes the map entry,
            // and a warning names both classes.
            AuthenticationMethod previous = map.put(method.name(), method);
            if (previous != null) {
                logger.warn("Duplicate authentication providers: " + method.name() + '(' + method.getClass() + ','
                    + previous.getClass() + ')');
            }
        }
        // Ascending priority, so a method with priority 1 is tried before one with 5; the list
        // from the plugin manager is sorted in place.
        Collections.sort(loadedMethods, new Comparator<AuthenticationMethod>() {

            public int comparePriority(AuthenticationMethod o1, AuthenticationMethod o2) {
                return o1.getPriority() - o2.getPriority();
            }

            @Override
            public int compare(AuthenticationMethod o1, AuthenticationMethod o2) {
                return comparePriority(o1, o2);
            }
        });
        // The list and the map come from the same load, so the automatic loop and the name lookup
        // see the same methods.
        methods = loadedMethods;
        return map;
    }

    /**
     * Get the current user. This also triggers the user detection of the new request.
     *
     * @param request the current request
     * @param response the response
     * @param policy the current system policy for user detection
     * @return the current user
     */
    public static User getUser(HttpServletRequest request, HttpServletResponse response, PermissionPolicy policy) {
        User currentUser;
        if (policy.isLoginRequired()) {
            // returns null, if unauthenticated
            if (!authenticateRequest(request, response, policy)) {
                // With login required, null tells the caller that a challenge or a failed login
                // has already been written to the response.
                return null;
            }
            currentUser = RequestFilter.getCurrentUser();
            // A login user without a name has not logged in yet, so the browser is challenged with
            // empty login properties.
            if (currentUser.getName() == null && currentUser instanceof LoginUser) {
                Properties loginProperties = new Properties();
                ((LoginUser)currentUser).challenge(request, response, loginProperties, null);
                return null;
            }
        } else {
            currentUser = RequestFilter.getCurrentUser();
            // Without a login requirement a missing user falls back to ANONYMOUS, so this branch
            // never returns null.
            if (currentUser == null) {
                currentUser = RequestFilter.ANONYMOUS;
            }
        }
        return currentUser;
    }

    /**
     * Authenticate the request of the current user with the default policy.
     *
     * @param request the request
     * @param response the response
     * @return true, if allowed
     */
    public static boolean authenticateDefault(HttpServletRequest request, HttpServletResponse response) {
        // Creates a new DefaultPermissionPolicy for each call.
        return authenticateRequest(request, response, new DefaultPermissionPolicy());
    }

    /**
     * Authenticate the request. After a request is authenticated @see
     * {@link RequestFilter#getCurrentUser()}.
     *
     * @param request the request
     * @param response the response
     * @param policy the current system policy for user detection
     * @return true if the user is authenticated
     */
    public static boolean authenticateRequest(HttpServletRequest request, HttpServletResponse response,
                                              PermissionPolicy policy) {
        String auth = request.getHeader("Authorization");
        User user = null;
        AuthenticationMethod method = currentMethod;
        // A pending login type change is applied first: the methods are reloaded and the
        // configured one becomes current for all threads.
        if (configChanged) {
            method = loadMethods().get(loginType.get());
            currentMethod = method;
            configChanged = false;
        }

        HttpSession session = request.getSession(true);
        // Sessions created more than one second before the last change are replaced. Example: a
        // change at 12000 ms and a session created at 10500 gives 11500 < 12000, so it is
        // invalidated; one created at 11500 is kept.
        if (session.getCreationTime() + 1000 < configChangedTime) { // ensure we have a session that was not just
                                                                    // created after configuration change
            session.invalidate();
            session = request.getSession(true);
        }
        Object webUserAttribute = session.getAttribute(SESSION_USER_ATTRIBUTE);
        // A user kept in the session skips all methods; a WebUser is rebuilt because it holds the
        // request it was made from.
        if (webUserAttribute instanceof User) {
            // the user was already authenticated
            if (webUserAttribute instanceof WebUser) {
                // renew the user always based on the request, if it is a webuser, the internal is request is not valid!
                webUserAttribute = new WebUser(request);
            }
            user = (User)webUserAttribute;
        } else if (method == null) {
            // an unknown user should logged in
            for (AuthenticationMethod currentMethod : methods) {
                // Each method that returns without throwing becomes the shared current method, so
                // after the loop it is the one that found the user, or the last one that did not
                // throw; an exception only moves on to the next method.
                try {
                    user = currentMethod.authenticate(request, true);
                    method = currentMethod;
                    RequestFilter.currentMethod = method;
                    if (user != null) {
                        break;
                    }
                } catch (Exception e) {
                    // ignore, method "fails"
                    logger.error(e);
                }
            }
        } else {
            // the user should be logged in from this method
            try {
                // The configured method is asked for a real authentication; if it throws, user
                // stays null and the request ends up with a WebUser.
                user = method.authenticate(request, false);
            } catch (Exception e) {
                logger.error(e);
                // ignore, method "fails"
            }
        }
        // An explicit login runs only when an Authorization header is present and the user is a
        // login user that either has no name yet or receives a repeated NTLM handshake as an empty
        // POST.
        if (auth != null && user instanceof LoginUser
            && (user.getName() == null // not already logged in
                || (auth.startsWith("NTLM") // client sends NTLM-Data again
                && request.getMethod().equals("POST") && request.getContentLength() == 0))) {
            // trigger additional login and sending um the authentication data to the user
            LoginUser loginUser = (LoginUser)user;
            // The policy decides before login whether automatic login may be used.
            loginUser.setAutoLoginAllowed(policy.isAutoLoginAllowed());
            if (!loginUser.login(request, response)) {
                // login failed
                session.setAttribute(SESSION_USER_ATTRIBUTE, user);
                return false;
            }
            String name = user.getName();
            if (name != null && name.length() > 0) {
                // Temporary users are kept out of the known-user list, but listeners still hear of
                // every login that yields a name.
                if (!user.isTemporary()) {
                    KnownUserProvider.addKnownUser(name);
                }
                for (SessionListener sessionLogin : PluginManager.getInstance().getExtensions(SessionListener.class)) {
                    sessionLogin.onLogin(user, session);
                }
            }
        }
        // When no user is found, a WebUser wraps the request but is not put into the session, so
        // the next request goes through the methods again.
        if (user == null) {
            // anonymous session, probably not forced to be logged in
            user = new WebUser(request);
        } else {
            // save the found user to the user in this session
            session.setAttribute(SESSION_USER_ATTRIBUTE, user);
        }
        if (user instanceof LoginUser) {
            // Only the thread-local value is wrapped; the session keeps the original login user.
            user = new WrappedLoginUser((LoginUser)user);
        }
        currentUser.set(user);
        return true;

    }

    /**
     * Convert a path to UNIX notation.
     *
     * @param path the path to convert
     * @return path
     */
    public static String normalizePath(String path) {
        if (path != null) {
            // The pattern matches one backslash, so a\b\c becomes a/b/c; null is returned
            // unchanged.
            return path.replaceAll("\\\\", "/");
        }
        return path;
    }

    /**
     * Set a user that is returned instead of the current user. If NULL, the current user is returned. This can be used
     * in Servlet to log on a different user on the same pages.
     *
     * @param currentSessionUser or NULL
     */
    public static void setOverrideUser(User currentSessionUser) {
        overrideUser.set(currentSessionUser);
    }

    /**
     * If the user of a thread is changed, then this should be reset to the current user in the session.
     *
     * @param user current user
     */
    public static void setCurrentUser(User user) {
        currentUser.set(user);
    }

    /**
     * Reset the current user (e.g. at the end of a request)
     */
    public static void clearCurrentUser() {
        // Both values stay bound to the thread until cleared, so this must run before the thread
        // serves another request.
        currentUser.set(null);
        overrideUser.remove();
    }

    /**
     * Returns the current user or the override user.
     *
     * @return the current user or NULL
     */
    public static User getCurrentUser() {
        User override = overrideUser.get();
        // An override set on this thread takes precedence over the authenticated user.
        if (override != null) {
            return override;
        }
        return currentUser.get();
    }

    /**
     * Add an extension to get notification on session establishment.
     */
    public interface SessionListener {

        /**
         * Session establishment.
         *
         * @param user which be logged in
         * @param session http session
         */
        public void onLogin(User user, HttpSession session);

    }
}
