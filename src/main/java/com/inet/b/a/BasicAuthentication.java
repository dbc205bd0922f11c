/*
 * Implements HTTP Basic authentication for a stateful login user: challenge answers with a 401 and
 * a WWW-Authenticate header, and login parses the Authorization header and hands name and password
 * to the subclass's checkCredentials. Both share lastFailureTime, which the first challenge sets;
 * login then holds back for AUTO_LOGIN_DELAY milliseconds so the browser can ask the user for
 * credentials first. setAutoLoginAllowed(false) moves that time so the hold ends at once. Form
 * login is refused.
 */
package com.inet.b.a;

import com.inet.b.ErrorHandler2;
import com.inet.b.LoginUser;
import com.inet.logging.LogManager;
import com.inet.logging.Logger2;
import com.inet.lib.layout2.TextUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base implementation of Basic authentication.
 *
 */
public abstract class BasicAuthentication implements LoginUser {

    /**
     * Logger
     */
    public static final Logger2 logger = LogManager.getLogger("Authentication");

    private static final Charset UTF8 = TextUtils.UTF8;
    /**
     * Fallback charset for credential bytes that are not valid UTF-8; it maps every byte to a
     * character, so decoding with it never produces a replacement character.
     */
    private static final Charset ISO_8859_1 = Charset.forName("iso8859_1");

    /**
     * Time of the first challenge in milliseconds; zero means this instance has not challenged yet
     * and setAutoLoginAllowed(false) has not been called.
     */
    private long lastFailureTime;

    /**
     * If the user has made an error without having a chance to change credentials, this time (in milliseconds) is the
     * time in which automatic login is still suspended and the user will be asked again.
     */
    public static final int AUTO_LOGIN_DELAY = 1000;

    /**
     * {@inheritDoc}
     */
    @Override
    public void challenge(HttpServletRequest request, HttpServletResponse response, Properties properties,
                          ErrorHandler2 errorHandler) {
        String realm;
        try {
            // Reading a system property can throw SecurityException under a security manager, in
            // which case the same default realm is used.
            realm = System.getProperty("BasicSecurityFilterProvider.realm", "Example Portal");
        } catch (SecurityException e) {
            realm = "Example Portal";
        }
        response.addHeader("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
        response.setStatus(401);
        // Only the first challenge starts the delay window; later challenges keep the earlier
        // time.
        if (lastFailureTime == 0) {
            lastFailureTime = System.currentTimeMillis();
        }
        try {
            response.getOutputStream().write(
                "<html><head><title>Unauthorized</title></head>\n<body><h1>401 Unauthorized</h1></body></html>"
                    .getBytes(TextUtils.UTF8));
        } catch (IOException e) {
            logger.debug(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean login(HttpServletRequest request, HttpServletResponse response) {
        // Rejects without looking at the credentials in two cases: nothing has been challenged yet
        // while the request carries the id of the existing session, or the delay window is still
        // open. Example: first challenge at 10000 ms and a retry at 10400 ms gives 10000 + 1000 >
        // 10400, so a new challenge is sent.
        if ((lastFailureTime == 0 && request.getSession().getId().equals(request.getRequestedSessionId())) //
            || lastFailureTime + AUTO_LOGIN_DELAY > System.currentTimeMillis()) { // limitation to get the chance to get
                                                                                  // the credentials before retry
            logger.warn("Automatic login not accepted.");
            challenge(request, response, null, null); // make sure this is a challenge!
            return false;
        }
        String auth = request.getHeader("Authorization");
        // Only the Basic scheme is accepted; any other scheme gets a fresh challenge.
        if (!auth.startsWith("Basic ")) {
            logger.error("Wrong authorization header: " + auth);
            challenge(request, response, null, null);
            return false;
        }
        // Drops the six characters of the Basic prefix; the Base64 decoder throws
        // IllegalArgumentException on malformed input, which is not caught here.
        String userpassDecoded = auth.substring(6);
        byte[] userpass = java.util.Base64.getDecoder().decode(userpassDecoded);

        // first try with UTF-8 and then with iso-8859-1, if there was an invalid character
        String userpassStr = new String(userpass, UTF8);
        // UTF-8 decoding replaces invalid byte sequences with U+FFFD, so its presence triggers a
        // second decoding as ISO-8859-1; credentials that really contain U+FFFD take the same
        // path.
        if (userpassStr.contains("\uFFFD")) {
            userpassStr = new String(userpass, ISO_8859_1);
        }
        // The limit of 2 splits at the first colon only, so the password may contain colons:
        // user:pa:ss gives user and pa:ss.
        String[] colon = userpassStr.split(":", 2);
        if (colon.length != 2) {
            logger.error("Invalid username:password in Authorization header");
            challenge(request, response, null, null);
            return false;
        }
        try {
            // Exceptions from the subclass are rethrown unchecked, so login never returns false
            // for them.
            return checkCredentials(colon[0], colon[1], request, response);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Check the given credentials against the user database/backend.
     *
     * @param username the user
     * @param password the password
     * @param request the http request
     * @param response the response for errors or transferring data
     * @return true if the login was successful and the user is logged in
     * @throws Exception occured exception
     */
    protected abstract boolean checkCredentials(@Nonnull String username, @Nonnull String password,
                                                @Nonnull HttpServletRequest request,
                                                @Nonnull HttpServletResponse response) throws Exception;

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean formLogin(HttpServletRequest request, HttpServletResponse response) {
        throw new IllegalStateException("Formular authentication is not supported from this instance.");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAutoLoginAllowed(boolean autoLoginAllowed) {
        if (!autoLoginAllowed) {
            // Puts the time exactly one delay in the past, so the window ends right now and the
            // value is non-zero; on the next attempt neither rejection clause in login applies.
            lastFailureTime = System.currentTimeMillis() - AUTO_LOGIN_DELAY;
        }
    }
    
    @Override
    public boolean isSessionLogin() {
        return false;
    }

    @Override
    public boolean isAnonymous() {
        return false;
    }

}
