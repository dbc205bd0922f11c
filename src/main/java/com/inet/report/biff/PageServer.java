/*
 * Serves the files that a request names in its "report" property, but only those under a whitelist
 * of path prefixes, and fills the start page index in as an HTML template. servePage resolves the
 * path to a URL through ErrorPages or ServletSupport. It then refuses paths outside the whitelist,
 * ".rpt", ".jsp" and ".xml" files, and directories. What remains is either templated by
 * sendStartPage or streamed as static content. The template values come from resolveHost, escaped
 * by encodeHtml, and from visibility markers set by three configuration switches, the address
 * filter, the license and the active plugins.
 */
package com.inet.report.biff;

import com.inet.config.ConfigValue;
import com.inet.lib.layout2.IoUtils;
import com.inet.plugin.PluginManager;
import com.inet.report.LicenseManager;
import com.inet.report.ReportException2;
import com.inet.report.ReportExceptions;
import com.inet.report.ReportHelper;
import com.inet.report.config.address.AddressFilter;
import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.error.ErrorCode;
import com.inet.shared.servlet.ServletUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Page server.
 */
public class PageServer {

    /**
     * These switches are read through get() in sendStartPage. Each one decides, together with its
     * plugin being active, whether the remote interface, ad hoc or scheduler entry of the start
     * page is marked available.
     */
    private static final ConfigValue<Boolean> remoteGuiEnabled = new ConfigValue<Boolean>(
        ConfigProperty.remoteInterfaceEnabled);

    private static final ConfigValue<Boolean> adhocEnabled = new ConfigValue<Boolean>(ConfigProperty.adhocEnabled);

    private static final ConfigValue<Boolean> schedulerEnabled = new ConfigValue<Boolean>(
        ConfigProperty.schedulerActivated);

    /**
     * Private cstr, cannot be created
     */
    private PageServer() {

    }

    /**
     * Send a page to the client.
     *
     * @param s the Servlet
     * @param req reauest
     * @param resp response
     * @param conf configuration
     * @throws IOException IO error
     */
    public static void servePage(HttpServlet s, HttpServletRequest req, HttpServletResponse resp, Properties conf)
            throws IOException {
        // The stream is fetched before any branch, so the not-found body, the start page and the
        // error response all write to it.
        OutputStream out = resp.getOutputStream();
        try {
            ServletContext context = s.getServletContext();
            String report = conf.getProperty("report");
            String startPage = ErrorPages.startPageSetting.get();
            boolean isFileProtocol = ErrorPages.isFileProtocol();
            boolean isPublic = false;
            // "public" and a "public/" prefix both set isPublic and are stripped before resolving,
            // so "public/client/a.css" becomes "client/a.css".
            if (report.equals("public")) {
                report = "";
                isPublic = true;
            }
            if (report.startsWith("public/")) {
                report = report.substring(7);
                isPublic = true;
            }
            URL url;
            boolean isIndexHTML = false;
            // is the user in the default folder?
            if (report.length() == 0) {
                // An empty path means the default folder. Unless the start page is read through
                // the file protocol, the client is redirected to the start page setting and
                // nothing else is written.
                try {
                    if (!isFileProtocol) {
                        resp.sendRedirect(startPage);
                        return;
                    }
                } catch (MalformedURLException ignore) {
                    // continue with the index page
                }
                // yes
                isIndexHTML = true;
                // With the file protocol, the index.html found beside the start page is templated
                // instead. If it is missing, the NoStartPage error is handled by the catch at the
                // end of this method.
                report = "index.html";
                url = ErrorPages.resolveResource(startPage, report);
                if (url == null) {
                    if (ReportHelper.isDebug()) {
                        ReportHelper.debug("File not found: " + report);
                    }
                    throw ReportExceptions.create(ErrorCode.NoStartPage);
                }
            } else if (report.toLowerCase().startsWith("startpage/")) {
                // A file protocol start page setting points to a file, so its last segment is cut
                // off to get the folder that startpage/ paths are resolved against. substring(9)
                // keeps the slash that follows the prefix.
                if (isFileProtocol) {
                    int ls = startPage.lastIndexOf('/');
                    if (ls >= 0) {
                        startPage = startPage.substring(0, ls);
                    }
                }
                url = ErrorPages.resolveResource(startPage, report.substring(9));
            } else {
                // Every other path is resolved inside the web application, where lib/ and core/
                // are looked up in WEB-INF/lib first.
                url = ServletSupport.getResourceUrl(report);
            }
            if (url == null) {
                sendNotFound(report, resp, out);
                return;
            }
            boolean isHtmlPath = false;
            // The whitelist is allowedPrefixes plus tutorials/, startpage/ and the start page
            // setting itself. The null check covers an unset setting. Matching is case-sensitive
            // and uses the path after public/ was stripped.
            String[] allowedRoots = new String[allowedPrefixes.length + 3];
            System.arraycopy(allowedPrefixes, 0, allowedRoots, 0, allowedPrefixes.length);
            int i = allowedPrefixes.length;
            allowedRoots[i++] = "tutorials/";
            allowedRoots[i++] = "startpage/";
            allowedRoots[i++] = startPage;
            for (String p : allowedRoots) {
                if (p != null && report.startsWith(p)) {
                    isHtmlPath = true;
                    break;
                }
            }
            // The index page passes even though "index.html" matches no prefix.
            if (!isIndexHTML && !isHtmlPath) {
                sendNotFound(report, resp, out);
                return;
            }

            String localPath = url.getPath();
            String localPathLC = url.getPath().toLowerCase();
            // The type suffixes are compared in lower case, so "A.XML" is refused too. Directories
            // are detected only for file URLs.
            boolean inFolder = "file".equals(url.getProtocol()) && new File(localPath).isDirectory();
            if (localPathLC.endsWith(".rpt") || localPathLC.endsWith(".jsp") || localPathLC.endsWith(".xml") || inFolder) {
                sendNotFound(report, resp, out);
                return;
            }

            // The content type comes from the container's mime mapping of the URL's file part.
            // When there is no mapping, no content type is set.
            String contentType = context.getMimeType(url.getFile());
            if (contentType != null) {
                resp.setContentType(contentType);
            } else if (ReportHelper.isDebug()) {
                ReportHelper.debug("Unknown mime type for: " + url.getFile());
            }
            URLConnection conn = url.openConnection();
            if (isIndexHTML) {
                sendStartPage(context, req, resp, conn, out, conf, isPublic);
            } else {
                ServletUtils.sendStaticContent(conn, s, req, resp);
            }
            out.flush();
        } catch (ReportException2 ex) {
            // Report exceptions, including NoStartPage, are logged and rendered by ErrorResponder
            // into the same stream. IOExceptions propagate to the caller.
            ReportHelper.printStackTrace(ex);
            ErrorResponder.sendError(req, resp, ex, out, conf);
        }
    }

    /**
     * Allowed path prefixes. Together with the start page setting they form the white list of the page server.
     */
    public final static String[] allowedPrefixes = new String[] {"client/",
        "core/",
        "lib/",
    };

    /**
     * Writes a minimal 404 page. The path is XML-encoded before it is placed in the title and
     * heading.
     */
    private static void sendNotFound(String report, HttpServletResponse resp, OutputStream out) throws IOException {
        String name = FileUtil.encodeXml(report);
        String body =
                "<html><head><title>File not found:" + name + "</title></head>\n" + "<body><h1>404 File not found:"
                        + name + "</h1></body></html>";
        try {
            // Once the response is committed, setting the status throws IllegalStateException, but
            // the body is still written.
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
        } catch (IllegalStateException i) {
            // the status can no longer be set
        }
        out.write(ReportHelper.getBytes(body));
    }

    /**
     * Reads the whole template and inserts a base element right after the first <head> tag, which
     * is matched case-insensitively. It then replaces the placeholders. Any Throwable is logged
     * and swallowed, so a failure before the write leaves the response without a body.
     */
    private static void sendStartPage(ServletContext s, HttpServletRequest req, HttpServletResponse resp,
            URLConnection uc, OutputStream out, Properties conf, boolean publicOnly) {
        try {
            String httpServer = encodeHtml(conf.getProperty("http_server_port"));
            // The context path is the application context followed by the servlet context, for
            // example "/app" and "/reports" give "/app/reports". It is escaped only after joining.
            String contextPath = conf.getProperty("application_context", "");
            contextPath += conf.getProperty("context", "/");
            contextPath = encodeHtml(contextPath);
            String reqIP = req.getRemoteAddr();
            String proxyReqIP = req.getHeader("X-Forwarded-For");

            String httpServerName = encodeHtml(resolveHost(conf.getProperty("http_server_port")));
            // The filter sees both the remote address and the X-Forwarded-For header. On
            // rejection, " notallowed" is appended to the remote, ad hoc and scheduler markers,
            // but not to the designer marker.
            boolean addressOk = AddressFilter.getInstance().matchesAddressOrHost(reqIP, proxyReqIP);
            String notAllowed = addressOk ? "" : " notallowed";

            // Each marker starts as "error" and becomes "invisible" when its feature is available.
            // Ad hoc also needs the remote interface conditions. The designer needs a trial
            // license and JnlpDesigner.jar. The scheduler needs an accepted address, a trial
            // license, its plugin and its switch.
            String remoteActivated = "error";
            String adhocActivated = "error";
            String remoteDesignerActivated = "error";
            String schedulerActivated = "error";

            LicenseManager lic = LicenseManager.getInstance();
            PluginManager pluginManager = PluginManager.getInstance();
            if (addressOk && remoteGuiEnabled.get() && pluginManager.isActive("remotegui")) {
                remoteActivated = "invisible";
                if (adhocEnabled.get() && pluginManager.isActive("adhoc")) {
                    adhocActivated = "invisible";
                }
            }
            if (lic.isTrial() && ServletSupport.getResourceUrl("core/JnlpDesigner.jar") != null) {
                remoteDesignerActivated = "invisible";
            }

            if (addressOk && lic.isTrial() && pluginManager.isActive("scheduler") && schedulerEnabled.get()) {
                schedulerActivated = "invisible";
            }

            boolean helpActivated = pluginManager.isActive("help") ? true : false;

            InputStream startPageDataIn = uc.getInputStream();
            String startPageData = IoUtils.readString(startPageDataIn);
            startPageDataIn.close();
            Matcher m = Pattern.compile("<head>", Pattern.CASE_INSENSITIVE).matcher(startPageData);
            // Without a <head> tag basepos is 0, and the base element goes to the very start of
            // the page.
            int basepos = m.find() ? m.end() : 0;
            // The base href is server plus context plus "startpage/", so relative template links
            // resolve there. {0} becomes the server, {1} the context, and {fqdn} the server
            // address with its host passed through resolveHost.
            byte[] data = ReportHelper.getBytes(
                    (startPageData.substring(0, basepos) + "\n<base href='" + httpServer + contextPath
                            + "startpage/'>\n" + startPageData.substring(basepos)).replace("{0}", httpServer)
                                    .replace("{1}", contextPath).replace("{fqdn}", httpServerName)
                                    .replace("{remoteActivated}", remoteActivated + notAllowed)
                                    .replace("{adhocActivated}", adhocActivated + notAllowed)
                                    .replace("{remoteDesignerActivated}", remoteDesignerActivated)
                                    .replace("{schedulerActivated}", schedulerActivated + notAllowed)
                                    .replace("{helpActivated}", helpActivated ? "invisible" : "error"));
            // The content length is the byte count after encoding, not the character count.
            resp.setContentLength(data.length);
            out.write(data);
        } catch (Throwable ioe) {
            ReportHelper.error(ioe);
        }
    }

    /**
     * Encodes the HTML special characters of a value that is written into the page.
     */
    private static String encodeHtml(String value) {
        // A null value, such as an unset http_server_port, is returned as null. For example "a<b &
        // 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&#39;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Replaces a local host name or IP address in the URL by the canonical host name of this machine.
     */
    static String resolveHost(String url) {
        try {
            // Any failure, such as an unparsable URL or a failed host lookup, is logged, and the
            // input is returned unchanged.
            URL tmp = new URL(url);
            String oldHost = tmp.getHost();
            InetAddress localInetAddr = InetAddress.getLocalHost();
            if (oldHost.equalsIgnoreCase("localhost") || oldHost.equalsIgnoreCase(localInetAddr.getHostName())
                    || isIpAddress(oldHost)) {
                //Use Hostname instead IP-Address on localhost
                String fqdn = localInetAddr.getCanonicalHostName();
                return url.replace(oldHost, fqdn);
            }
        } catch (Exception e) {
            ReportHelper.printStackTrace(e);
        }
        return url;
    }

    private static boolean isIpAddress(String addr) {
        boolean isIpV6 = addr.charAt(0) == '['; // surrounded by bracket
        int n = isIpV6 ? 16 : 10;
        int len = addr.length();
        for (int i = 0; i < len; ++i) {
            char c = addr.charAt(i);
            switch (c) {
            case '.':
                break;
            case '[':
            case ']':
            case ':':
            case '%':
                if (!isIpV6) {
                    return false;
                }
                break;
            default:
                if (Character.digit(c, n) < 0) {
                    return false;
                }
                break;
            }
        }
        return true;
    }
}
