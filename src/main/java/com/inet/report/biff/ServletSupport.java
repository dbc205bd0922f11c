/*
 * Turns servlet requests and the servlet configuration into the properties and configuration state
 * used by the report servlet. getRequestProperties copies the request parameters.
 * fillServerProperties derives the externally visible scheme, host and port, honoring proxy
 * headers, and stores them through setServerAddress along with the context paths.
 * initConfiguration runs once behind a static flag: it registers the servlet context with
 * ServletUtils and selects or imports the active configuration. getServletContext and
 * getResourceUrl then read through that registered context.
 */
package com.inet.report.biff;

import com.inet.config.ConfigHub;
import com.inet.config.Configuration;
import com.inet.report.ReportHelper;
import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.shared.servlet.ProxyHttpServletRequest;
import com.inet.shared.servlet.ServletUtils;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Collection of static methods to simplify servlet development.
 */
public class ServletSupport {

    /**
     * The flag is set before any work on the first initConfiguration call. Later calls therefore
     * return at once, even if that first call failed partway.
     */
    private static boolean configured = false;

    /**
     * Copies each parameter name with its first value, as returned by getParameter. Names whose
     * value is null are skipped, since Properties rejects null values.
     */
    public static Properties getRequestProperties(HttpServletRequest req) {
        Properties properties = new Properties();
        Enumeration namesList = req.getParameterNames();

        while (namesList.hasMoreElements()) {
            String name = (String)namesList.nextElement();
            String value = req.getParameter(name);
            if (ReportHelper.isDebug()) {
                ReportHelper.debug("Property:" + name + "=" + value);
            }

            if (value != null) {
                properties.put(name, value);
            }
        }

        return properties;
    }

    /**
     * Fills the server and context properties of the current request.
     *
     * @param req servlet request of the current request
     * @param properties properties to fill
     */
    public static void fillServerProperties(HttpServletRequest req, Properties properties) {
        // X-Forwarded-Proto replaces the scheme and clears the port, because the container's port
        // belongs to the internal connection.
        String requestScheme = getRequestScheme(req);
        String requestServer = req.getServerName();
        String requestServerPort = String.valueOf(req.getServerPort());
        String forwardProto = req.getHeader("X-Forwarded-Proto");
        if (forwardProto != null) {
            requestScheme = forwardProto + "://";
            requestServerPort = "";
        }
        // Host headers are tried in the order X-Forwarded-Host, X-Host, X-Forwarded-Server. The
        // first two clear the port. The last keeps the container port unless the header itself
        // carries one.
        String forwardServer = req.getHeader("X-Forwarded-Host");
        if (forwardServer != null) {
            requestServer = forwardServer;
            requestServerPort = "";
        } else {
            forwardServer = req.getHeader("X-Host");
            if (forwardServer != null) {
                requestServer = forwardServer;
                requestServerPort = "";
            } else {
                forwardServer = req.getHeader("X-Forwarded-Server");
                if (forwardServer != null) {
                    requestServer = forwardServer;
                }
            }
        }
        // Fix an IPV6 address
        boolean bracket = requestServer.indexOf(']') >= 0;
        // More than one colon means an unbracketed IPv6 literal. It is bracketed so that the port
        // search below skips the colons inside it.
        boolean ipv6 = requestServer.indexOf(':') != requestServer.lastIndexOf(':');
        if (ipv6 && !bracket) {
            requestServer = '[' + requestServer + ']';
        }
        // search a port string in the Server address
        int e = requestServer.indexOf(']');
        // For bracketed hosts the port colon is searched after ']', otherwise the last colon is
        // used. "example.org:8443" splits into "example.org" and "8443". "[::1]" has no colon
        // after index 4, so the earlier port stays.
        int p = e < 0 ? requestServer.lastIndexOf(':') : requestServer.indexOf(':', e);
        if (p != -1) {
            requestServerPort = requestServer.substring(p + 1);
            requestServer = requestServer.substring(0, p);
        }
        if (requestServer != null) {
            requestServer = requestServer.trim();
        }
        try {
            StringBuffer sb = new StringBuffer();
            sb.append(requestScheme);
            sb.append(requestServer);
            if (requestServerPort.length() > 0) {
                sb.append(':').append(requestServerPort);
            }
            setServerAddress(properties, sb.toString());
        } catch (Exception ignore) {
            ReportHelper.printStackTrace(ignore);
        }

        // An existing "context" property wins. Otherwise the servlet path or path info is used,
        // with a leading slash added. The application context is stored separately, and
        // sendStartPage joins the two.
        String context = properties.getProperty("context");
        if (context == null || context.length() == 0) {
            context = getRequestPath(req);
        }
        if (context.length() > 0 && !context.startsWith("/")) {
            context = "/" + context;
        }
        String appContext = ProxyHttpServletRequest.getContextPath(req);
        properties.put("context", context);
        properties.put("application_context", appContext);
    }

    /**
     * Returns the current scheme.
     *
     * @param req servlet request
     * @return the current scheme
     */
    private static String getRequestScheme(HttpServletRequest req) {
        String defaultScheme = "http://";
        try {
            defaultScheme = req.getScheme() + "://";
        } catch (Exception ignore) {
            // keep the default scheme
        }
        return defaultScheme;
    }

    /**
     * Sets the server address in the given properties.
     *
     * @param prop the property to store
     * @param sb the server address archtype
     */
    private static void setServerAddress(Properties prop, String sb) {
        // An http_server_port already present in the properties takes precedence over the address
        // built from the request. Adding 3 to the first colon skips past "://".
        String httpServerPort = prop.getProperty("http_server_port", sb);
        int astart = httpServerPort.indexOf(":") + 3;
        String httpServer;
        boolean bracket = httpServerPort.indexOf(']', astart) >= 0;
        // For a bracketed IPv6 host, the port colon is searched after ']', so the colons inside
        // the address are skipped.
        int aend = bracket ? httpServerPort.indexOf(":", httpServerPort.indexOf(']', astart))
                : httpServerPort.indexOf(":", astart);
        String cssLink = null;
        if (aend != -1) {
            httpServer = httpServerPort.substring(0, aend);
            if (httpServerPort.startsWith("http://") && httpServerPort.endsWith(":80")) {
                httpServerPort = httpServer;
            } else if (httpServerPort.startsWith("https://") && httpServerPort.endsWith(":443")) {
                httpServerPort = httpServer;
            }
        } else {
            httpServer = httpServerPort;
        }
        prop.put("http_server_port", httpServerPort);
        prop.put("http_server", httpServer);
    }

    /**
     * Returns the current page path.
     *
     * @param req servlet request
     * @return the current page path
     */
    private static String getRequestPath(HttpServletRequest req) {
        // Prefers the servlet path and falls back to the path info, then to "", adding a leading
        // slash when one is missing.
        String path = req.getServletPath();
        if (path == null || path.length() == 0) {
            path = req.getPathInfo();
        }
        if (path == null) {
            path = "";
        }
        if (path.length() > 0 && path.charAt(0) != '/') {
            path = "/" + path;
        }
        return path;
    }

    /**
     * The initial of the configuration. It is only done once. Subsequent calls have no effect.
     *
     * @param config the servlet configuration
     */
    public static void initConfiguration(ServletConfig config) {
        if (configured) {
            return;
        }
        configured = true;
        ServletContext servletContext = config.getServletContext();
        ServletUtils.setServletContext(servletContext);
        // A "clearreports.configfile" init parameter wins. That file is imported by ErrorPages,
        // and "clearreports.config" is not read.
        String userPropFile = servletContext.getInitParameter("clearreports.configfile");
        if (userPropFile != null && userPropFile.length() > 0) {
            ReportHelper.info("Using properties file for the configuration :" + userPropFile);
            // read a configuration file
            ErrorPages.importConfig(userPropFile);
        } else {
            // "clearreports.config" holds "scope/id", and without a slash no configuration is
            // selected. Scope USER selects code 2 and any other scope selects 1. A scope that is
            // neither readable nor writable is replaced by 4.
            String configProp = servletContext.getInitParameter("clearreports.config");
            if (configProp != null) {
                try {
                    ConfigHub config0 = ConfigHub.getInstance();
                    // scope/configuration
                    int i = configProp.indexOf('/');
                    if (i != -1) {
                        String scope = configProp.substring(0, i);
                        int s = 1;
                        if (scope.equalsIgnoreCase("USER")) {
                            s = 2;
                        }
                        if (!ConfigHub.isReadable(s) && !ConfigHub.isWritable(s)) {
                            // fall back to another scope
                            s = 4;
                        }
                        String id = configProp.substring(i + 1);
                        Configuration sc = config0.getConfiguration(s, id);
                        // While no configuration with this id exists in scope s, the loop imports
                        // "configuration_<id>.xml" from the class path into s when s is writable.
                        // It then moves on from 1 to 2 to 4 and stops after 4 or when the resource
                        // is missing.
                        while (sc == null) {
                            InputStream is = ReportHelper.class.getClassLoader().getResourceAsStream(
                                "configuration_" + id + ".xml");
                            if (is == null) {
                                break;
                            }
                            try {
                                if (ReportHelper.isInfoEnabled()) {
                                    ReportHelper.info("Import Servlet Configuration: " + id);
                                }
                                if (ConfigHub.isWritable(s)) {
                                    // An empty stream counts as a new configuration. It is checked
                                    // before the import reads the stream, and for such a
                                    // configuration the remote interface is switched on and
                                    // flushed.
                                    boolean newConf = is.available() == 0;
                                    config0.importConfiguration(s, id, is);
                                    sc = config0.getConfiguration(s, id);
                                    if (sc != null) {
                                        if (newConf) {
                                            // enable remote interface for a new configuration
                                            try {
                                                sc.put(ConfigProperty.remoteInterfaceEnabled.getKey(), "true");
                                                sc.flush();
                                            } catch (Exception e) {
                                                if (ReportHelper.isError()) {
                                                    ReportHelper
                                                        .error("Could not enabled remote interface for specified configuration: "
                                                            + id);
                                                }
                                            }
                                        }
                                        // Leaves the loop once the import produced a
                                        // configuration, so later scopes are not tried.
                                        break;
                                    }
                                } else if (ReportHelper.isError()) {
                                    ReportHelper.error("Could not create specified configuration in non writable scope '"
                                        + ConfigHub.getScopeName(s) + "': " + id);
                                }
                            } catch (Throwable ex) {
                                if (ReportHelper.isError()) {
                                    ReportHelper.error("Could not create specified configuration: " + id);
                                }
                            } finally {
                                // The stream is closed on every pass, and the next pass opens a
                                // fresh one.
                                is.close();
                            }
                            // try the next scope
                            if (s == 1) {
                                s = 2;
                            } else if (s == 2) {
                                s = 4;
                            } else {
                                break;
                            }
                            sc = config0.getConfiguration(s, id);
                        }
                        // setCurrent is also called with null when nothing was found, and an error
                        // is logged in that case.
                        config0.setCurrent(sc);
                        if (sc != null) {
                            ReportHelper.info("Using the configuration :" + ConfigHub.getScopeName(sc.getScope()) + "/"
                                + sc.getName());
                        } else {
                            ReportHelper.error("Configuration " + ConfigHub.getScopeName(s) + "/" + id
                                + " could not be found! "
                                + "Creating a default, temporary(!) Sample Suite configuration "
                                + "called <temporary default>.");
                        }
                    }
                } catch (Exception ex2) {
                    // Problems are logged rather than thrown, so the servlet still starts.
                    ReportHelper.error("Problem in setting the configuration.");
                    ReportHelper.error(ex2);
                }
            }
        }
    }

    /**
     * Returns the {@link ServletContext} of the servlet.
     *
     * @return the {@link ServletContext}
     */
    public static ServletContext getServletContext() {
        return ServletUtils.getServletContext();
    }

    /**
     * lib/ and core/ resources are looked up by file name in /WEB-INF/lib, then at their own path.
     * So "core/JnlpDesigner.jar" tries "/WEB-INF/lib/JnlpDesigner.jar" and then
     * "/core/JnlpDesigner.jar". Other paths just get a leading slash. The lookup uses the context
     * registered with ServletUtils.
     */
    public static URL getResourceUrl(String res) throws MalformedURLException {
        ServletContext sc = getServletContext();
        if (res.startsWith("lib/") || res.startsWith("core/")) {
            String name = new File(res).getName();
            URL url = sc.getResource("/WEB-INF/lib/" + name);
            // try to access the resource directly
            if (url == null) {
                url = sc.getResource('/' + res);
            }
            return url;
        }
        return sc.getResource('/' + res);
    }
}
