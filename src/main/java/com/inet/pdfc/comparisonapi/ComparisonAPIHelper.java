package com.inet.pdfc.comparisonapi;

import com.inet.id.GUID;
import com.inet.pdfc.comparisonapi.server.RequestParameterParser;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.plugin.persistence.UserPersistenceManager;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.servlet.ProxyHttpServletRequest;
import com.inet.shared.servlet.ServletUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Some methods which are often used
 */
public class ComparisonAPIHelper {

    private static int maxWaitSeconds = 120;

    /**
     * Check if the mandatory parameter is included and no additional are uploaded
     *
     * @param parameterParser the parameter parser to check
     * @param parameterNames the needed parameters, mandatory parameter ends directly and optional with ;optional
     * @return null on no errors or an error string
     */
    public static String checkGetParameters(RequestParameterParser parameterParser, String... parameterNames) {
        // A set, so a parameter or file name that occurs several times is counted once.
        Set<String> requestParameterName = new HashSet<>();
        requestParameterName.addAll(parameterParser.getParameters().keySet());
        // Uploaded file fields count as parameters too. File items with a null or empty name are
        // ignored.
        requestParameterName.addAll(
                parameterParser.getFiles().stream().map(fileItem -> fileItem.getName()).filter(name -> name != null && !name.isEmpty())
                        .collect(Collectors.toList()));
        // Each expected name is removed from the set. Whatever remains was not expected, e.g.
        // request {a, b, c} with ("a", "b;optional") leaves "c" and reports it.
        for (String param: parameterNames) {
            // Any name ending in "optional" is optional, and the parameter name is the text before
            // the first ';'. It is removed if present and never reported as missing.
            if (param.endsWith("optional")) {
                String split = param.split(";")[0];
                requestParameterName.remove(split);
            } else {
                // A mandatory name that was not in the request stops the check at the first one
                // missing.
                if (!requestParameterName.remove(param)) {
                    return ComparisonAPIPlugin.MSG.getMsg("error.missingGETParameter", param);
                }
            }
        }
        if (requestParameterName.size() != 0) {
            return ComparisonAPIPlugin.MSG.getMsg("error.toManyGETParameters", String.join(", ", requestParameterName));
        }
        return null;
    }

    /**
     * Get the PersistenceFactory
     *
     * @return the PersistenceFactory
     */
    public static PersistenceFactory getPersistenceFactory() {
        return ServerPluginManager.getInstance().getSingleInstance(PersistenceFactory.class);
    }

    /**
     * Get the UserPersistenceManager
     *
     * @return the UserPersistenceManager
     */
    public static UserPersistenceManager getUserPersistenceManager() {
        return ServerPluginManager.getInstance().getSingleInstance(UserPersistenceManager.class);
    }

    /**
     * Get the ProfilePersistenceManager
     *
     * @return the ProfilePersistenceManager
     */
    public static ProfilePersistenceManager getProfilePersistenceManager() {
        return ServerPluginManager.getInstance().getSingleInstance(ProfilePersistenceManager.class);
    }

    /**
     * Get the ComparePersistence
     *
     * @param guid the guid of the persistence
     * @return the persistence of the comparison
     */
    public static ComparePersistence getComparePersistence(GUID guid) throws IOException, AccessDeniedException {
        return getPersistenceFactory().getPersistence(guid);
    }

    /**
     * Wait for the compare end, polling once per second for at most maxWaitSeconds seconds.
     *
     * @param guid the guid which should wait
     */
    public static void waitForCompare(GUID guid) throws IOException {
        // System access is used here, not the user-checked access of getComparePersistence. The
        // loop ends when the persistence is null.
        ComparePersistence pers = getPersistenceFactory().getPersistenceSystemAccess(guid);
        // At most 120 polls, one second apart, so the wait is roughly two minutes.
        int deathCounter = maxWaitSeconds;
        while (deathCounter-- > 0 && pers != null && pers.getCompareState().getState() != State.FINISHED) {
            final State state = pers.getCompareState().getState();
            // ERROR, CANCELED and IDLE end the wait at once, because the state will not move on to
            // FINISHED by itself.
            if (state == State.ERROR || state == State.CANCELED || state == State.IDLE) {
                break;
            }
            try {
                Thread.sleep(1_000);
            } catch (InterruptedException ex) {
                ComparisonAPIPlugin.LOGGER.error("waitForCompare() has internal errors because the thread was interrupted");
            }
            // Fetched again on every pass to read the current state.
            pers = getPersistenceFactory().getPersistenceSystemAccess(guid);
        }
    }

    /**
     * Convert a String into byte[]. The charset is UTF-8
     *
     * @param str the string which should converted
     * @return the byte[]
     */
    public static byte[] toUtf8Bytes(String str) {
        // Null gives an empty array instead of a NullPointerException.
        if (str == null) {
            return new byte[0];
        }

        return str.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Create a redirect url based on the rest API for the given servlet request.
     * 
     * @param req the servlet request
     * @param addUrl the additional url part e.g. /deleteall
     * @return The absolute URL to call.
     */
    public static String createRedirectUrl(HttpServletRequest req, String addUrl) {
        // A null part becomes "/". An empty string is not caught here, and charAt(0) then throws
        // StringIndexOutOfBoundsException.
        if (addUrl == null) {
            addUrl = "/";
        }
        if (addUrl.charAt(0) != '/') {
            addUrl = "/" + addUrl;
        }
        String contextPath = ProxyHttpServletRequest.getHttpServerPort(req) + ProxyHttpServletRequest.getContextPath(req);
        String apiUrl = contextPath + "/api";
        String compareUrl = apiUrl + "/comparison";
        // E.g. addUrl "deleteall" gives a URL ending in "/api/comparison/deleteall".
        return ServletUtils.createRedirectURL(req, compareUrl + addUrl);
    }
}
