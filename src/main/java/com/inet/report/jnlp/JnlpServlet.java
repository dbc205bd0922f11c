/*
 * Serves JNLP descriptors under /jnlp, plus two listings of the server's library jars. service
 * answers the two listing parameters before authentication. It then authenticates, checks the
 * permission, takes the application name from the last path segment, and looks up the shared
 * document in JnlpRegistry. It fills that document with arguments and client properties from the
 * query, the codebase, icons and session suffix, then renders it. For paths ending in .jnlp.app
 * with a matching zip beside this class, the descriptor is embedded in a copy of that zip instead.
 */
package com.inet.report.jnlp;

import com.inet.b.LoginUser;
import com.inet.b.User;
import com.inet.b.a.RequestFilter;
import com.inet.config.ConfigHub;
import com.inet.lib.layout2.IoUtils;
import com.inet.lib.layout2.UrlUtils;
import com.inet.report.LicenseManager;
import com.inet.report.ReportEnvironment;
import com.inet.report.ReportException2;
import com.inet.report.ReportExceptions;
import com.inet.report.ReportHelper;
import com.inet.report.biff.BaseLocator;
import com.inet.report.biff.ErrorResponder;
import com.inet.report.biff.ServletSupport;
import com.inet.report.config.address.AccessChecker;
import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.error.ErrorCode;
import com.inet.report.error.Messages;
import com.inet.report.permission.Permission;
import com.inet.servlet.PluginServlet;
import com.inet.shared.servlet.ProxyHttpServletRequest;
import com.inet.shared.servlet.ServletUtils;
import com.inet.i.resource.Resource;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 
 * This servlet creates dynamic jnlp files for remote Java applications.
 * 
 */
public class JnlpServlet extends HttpServlet implements PluginServlet {

    /**
     * Context parameter that must not be added.
     */
    private static final String[] contextParams = {"http_server_port", "http_server", "application_context", "context"};

    @Override
    @Nonnull
    public String getPathSpec() {
        return "/jnlp";
    }

    /**
     * Calls super.init(config), ServletSupport.initConfiguration(config) and ReportEnvironment.initialize() to complete the servlet initialization.
     */
    @Override
    public void init( ServletConfig config ) throws ServletException {
        // super.init must run first because it stores the config that getServletContext depends
        // on, and getLibraryJars later uses getServletContext.
        super.init(config);
        ServletSupport.initConfiguration(config);
        ReportEnvironment.initialize();
    }

    @Override
    public void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
        Messages.initRequest(request);
        // getjnlplibrarylist responds with the keys of getLibraryJars separated by single spaces,
        // for example ../lib/a.jar ../lib/b.jar. The order follows HashMap iteration.
        if (request.getParameter("getjnlplibrarylist") != null) {
            Map<String, File> map = getLibraryJars();
            StringBuilder sb = new StringBuilder();
            for (String name : map.keySet()) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(name);
            }
            byte[] data = sb.toString().getBytes("UTF-8");
            // The current time is passed as the last-modified value on each request.
            long lastModified = System.currentTimeMillis();
            ServletUtils.checkLastModified(request, response, lastModified);
            response.setContentType("text/plain");
            // The content length is the byte count of the UTF-8 encoding, not the character count.
            response.setContentLength(data.length);
            response.setStatus(HttpServletResponse.SC_OK);
            ServletOutputStream sos = response.getOutputStream();
            sos.write(data);
            sos.flush();
            return;
        } else if (request.getParameter("getlibpackages") != null) {
            Properties data = getLibraryPackages();
            long lastModified = System.currentTimeMillis();
            ServletUtils.checkLastModified(request, response, lastModified);
            response.setContentType("text/xml; charset=UTF-8");
            response.setStatus(HttpServletResponse.SC_OK);
            ServletOutputStream sos = response.getOutputStream();
            data.storeToXML(sos, null, "UTF-8");
            sos.flush();
            return;
        }

        try {
            // When authentication fails, this method returns without writing anything itself. The
            // finally block still clears the current user.
            if (!RequestFilter.authenticateDefault(request, response)) {
                return;
            }
            User user = RequestFilter.getCurrentUser();
            // When the system permission setting is on, a LoginUser without a name is sent a login
            // challenge and the request ends. When the setting is off, a missing user is replaced
            // by ANONYMOUS.
            if (readFlag()) {
                if (user.getName() == null && user instanceof LoginUser) {
                    Properties properties = new Properties();
                    ((LoginUser)user).challenge(request, response, properties, null);
                    return;
                }
            } else if (user == null) {
                user = RequestFilter.ANONYMOUS;
            }

            // check designer permission
            if (!LicenseManager.getInstance().isTrial() || !AccessChecker.hasPermission(user, Permission.INTERFACE_REMOTE_DESIGNER)) {
                // The 403 reply carries an error page built from a forbidden ReportException2 and
                // the server properties, and ErrorResponder writes it.
                response.setStatus(403);
                ServletOutputStream os = response.getOutputStream();
                ReportException2 ex = ReportExceptions.create(ErrorCode.forbidden);
                Properties props = new Properties();
                ServletSupport.fillServerProperties(request, props);
                ErrorResponder.sendError(request, response, ex, os, props);
                return;
            }

            // From here on, every read of the URI, query, header, session and URL goes through
            // this wrapper rather than the raw request.
            ProxyHttpServletRequest proxyRequest = new ProxyHttpServletRequest(request);

            String appName = null;
            boolean appArchive = false;

            String requestPath = proxyRequest.getRequestURI();
            if (requestPath != null) {
                int pos = requestPath.lastIndexOf('/');
                if (pos != -1) {
                    // The name is the text before the last .jnlp, matched ignoring case. For
                    // example, designer.jnlp.app gives appName designer with appArchive true, and
                    // designer.JNLP gives designer with appArchive false. A file name without
                    // .jnlp leaves appName null.
                    String fileName = requestPath.substring(pos + 1);
                    pos = fileName.toLowerCase().lastIndexOf(".jnlp");
                    if (pos != -1) {
                        appName = fileName.substring(0, pos);
                    }
                    appArchive = fileName.toLowerCase().lastIndexOf(".jnlp.app") != -1;
                }
            }

            // A missing name, or a name the registry does not know, gets a 404 that echoes the
            // path.
            if (appName != null) {
                JnlpDocument document = JnlpRegistry.getInstance().getEntry(appName);
                if (document != null) {

                    // Collects the query parameters whose keys start with jnlp.; they become
                    // client property elements instead of arguments.
                    List<PropertyResource> properties = new ArrayList<PropertyResource>();

                    // read query string and separate client side only properties
                    ApplicationDesc appDesc = document.getApplicationDesc();
                    // Without an application description the query string is not parsed at all, so
                    // neither arguments nor jnlp. properties come from it.
                    if (appDesc != null) {
                        List<String> arguments = new ArrayList<String>();

                        String queryString = proxyRequest.getQueryString();
                        if (queryString != null) {

                            // Each &-separated part is split on =. The first token is the key, and
                            // later tokens are decoded and joined back with =. For example,
                            // a=1&jnlp.x=2&--open&p%20q gives the arguments a=1, --openUTF8encoded
                            // and p%20q (kept encoded), plus the property jnlp.x=2.
                            String[] parts = queryString.split("&");
                            boolean openPath = false;
                            for (String part : parts) {
                                String[] token = part.split("=");
                                // Starts as the raw part, so the part right after --open keeps its
                                // undecoded key.
                                String entry = part;
                                for (int i = 0; i < token.length; i++) {
                                    if (i == 0) {
                                        if (openPath) {
                                            // the value following "--open" is passed on undecoded
                                            openPath = false;
                                        } else {
                                            // check if "--open" is part of the request
                                            if ("--open".equals(token[i])) {
                                                openPath = true;
                                                // The key is renamed so the client knows the next
                                                // part carries an encoded path.
                                                token[i] = "--openUTF8encoded";
                                            }
                                            entry = UrlUtils.decode(token[i]);
                                        }
                                    } else {
                                        // A jnlp. key with a value becomes a property and sets
                                        // entry to null, so it is not added as an argument.
                                        if (entry == null || !entry.startsWith("jnlp.")) {
                                            entry += "=" + UrlUtils.decode(token[i]);
                                        } else {
                                            // this is a client side property
                                            properties.add(new PropertyResource(entry, UrlUtils.decode(token[i])));
                                            entry = null;
                                        }
                                    }
                                }
                                // Keys listed in contextParams are dropped whether they stand
                                // alone or carry a value; context=/x is skipped, while
                                // contextual=1 is kept.
                                if (entry != null) {
                                    boolean skip = false;
                                    for (String paramName : contextParams) {
                                        if (entry.equals(paramName) || entry.startsWith(paramName + "=")) {
                                            skip = true;
                                            break;
                                        }
                                    }
                                    if (!skip) {
                                        arguments.add(entry);
                                    }
                                }
                            }
                        }

                        // add the Cookie header, if any
                        String cookie = proxyRequest.getHeader("Cookie");
                        // The whole Cookie header becomes one argument, for example Cookie=a=1;
                        // b=2.
                        if (cookie != null) {
                            arguments.add("Cookie=" + cookie);
                        }

                        // This replaces the argument list of the shared description in place, so
                        // the rendered arguments reflect only the current request.
                        appDesc.setArguments(arguments);
                    }

                    // The codebase is the request URL up to and including the last slash, so a URL
                    // ending in /jnlp/designer.jnlp keeps everything through /jnlp/.
                    String codebase = proxyRequest.getRequestURL().toString();
                    int pos = codebase.lastIndexOf('/');
                    if (pos != -1) {
                        // cut filename
                        codebase = codebase.substring(0, pos + 1);
                    }

                    document.setCodebase(codebase);
                    // addIcon is keyed by OS, so repeating these calls on every request overwrites
                    // the same three entries, and render writes three information blocks.
                    document.addIcon("Linux", "../client/favicon.ico");
                    document.addIcon("Windows", "../client/favicon.ico");
                    document.addIcon("Mac", "../client/favicon.icns");

                    // add the codebase property for the client
                    List<PropertyResource> allProperties = new ArrayList<PropertyResource>();
                    allProperties.addAll(properties);
                    // jnlp.codebase is added after the properties taken from the query, so render
                    // always writes at least one property.
                    allProperties.add(new PropertyResource("jnlp.codebase", codebase));
                    document.setProperties(allProperties);

                    // add the session suffix if exists
                    HttpSession session = proxyRequest.getSession();
                    String sessionSuffix = "";
                    // Extension resources append the suffix ;jsessionid=<id> to their href, while
                    // jar and j2se resources ignore it.
                    if (session != null) {
                        sessionSuffix = ";jsessionid=" + session.getId();
                    }

                    String content = document.render(sessionSuffix);

                    if (content != null) {

                        byte[] data = content.getBytes("UTF-8");

                        // The zip is attempted only for .jnlp.app paths. When no matching zip
                        // resource exists, writeAppArchive returns false and the plain descriptor
                        // is sent instead.
                        if (!appArchive || !writeAppArchive(response, appName, data)) {
                            response.setContentType("application/x-java-jnlp-file");
                            response.setContentLength(data.length);
                            response.setStatus(HttpServletResponse.SC_OK);

                            response.getOutputStream().write(data);
                        }
                    }

                } else {
                    send404(response, requestPath);
                }

            } else {
                send404(response, requestPath);
            }
        } finally {
            RequestFilter.clearCurrentUser();
        }
    }

    /**
     * Streams a copy of the resource <name>.app.zip found beside this class into the response,
     * writing the rendered descriptor as <name>.jnlp. Returns false only when the resource is
     * missing, and in that case it has not touched the response.
     */
    private boolean writeAppArchive( HttpServletResponse response, String shortName, byte[] jnlpContent ) throws IOException {

        String resourceName = shortName + ".app.zip";
        String entryName = shortName + ".jnlp";

        Class<?> resourceClass = this.getClass();
        URL resUrl = resourceClass.getResource(resourceName);

        if (resUrl == null) {
            return false;
        }

        String disposition = "inline; filename=\"" + resourceName + "\"";

        response.setContentType("application/zip");
        response.setHeader("Content-disposition", disposition);

        ZipInputStream zipIn = new ZipInputStream(resUrl.openStream());
        ZipOutputStream zipOut = new ZipOutputStream(response.getOutputStream());

        boolean writeJnlp = false;

        ZipEntry entry = null;

        String appDirName = null;

        while ((entry = zipIn.getNextEntry()) != null) {
            if (entry.isDirectory()) {
                // The first directory ending in .app/ fixes the target path; for example,
                // Designer.app/ gives Designer.app/Contents/_CodeSignature/ followed by
                // designer.jnlp.
                if (entry.getName().endsWith(".app/") && appDirName == null) {
                    appDirName = entry.getName() + "Contents/_CodeSignature/";
                }
                // Directory entries are copied unchanged and have no data.
                zipOut.putNextEntry(entry);
                zipOut.closeEntry();
                continue;
            }

            // Until an .app directory has been seen, any entry ending in <name>.jnlp is replaced.
            // After that, only the exact target path is replaced, compared ignoring case.
            if ((appDirName == null && entry.getName().endsWith(entryName)) || entry.getName().equalsIgnoreCase(appDirName + entryName)) {
                writeJnlp = true;
                // A fresh entry holding just the name, the extra data and the new size lets the
                // new content replace the old entry's data without carrying over its recorded
                // sizes.
                ZipEntry direntry = new ZipEntry(entry.getName());
                direntry.setExtra(entry.getExtra());
                direntry.setSize(jnlpContent.length);
                zipOut.putNextEntry(direntry);
                zipOut.write(jnlpContent);
            } else {
                // Other entries reuse the source ZipEntry, and their uncompressed bytes are copied
                // in 4 KB chunks. read returns -1 at the end of the current entry, not at the end
                // of the zip.
                zipOut.putNextEntry(entry);
                byte[] toWrite = new byte[4096];
                int len = 0;
                while ((len = zipIn.read(toWrite)) != -1) {
                    zipOut.write(toWrite, 0, len);
                }
            }
            zipOut.closeEntry();
        }

        // If the zip has an .app directory but no descriptor entry, the descriptor is added at the
        // target path.
        if (!writeJnlp && appDirName != null) {
            ZipEntry direntry = new ZipEntry(appDirName + entryName);
            direntry.setSize(jnlpContent.length);
            zipOut.putNextEntry(direntry);
            zipOut.write(jnlpContent);
            zipOut.closeEntry();
        }

        zipOut.flush();
        // finish completes the zip data without closing the response stream.
        zipOut.finish();
        zipIn.close();

        return true;
    }

    /**
     * Get a list of the jars from the lib folders
     *
     * @return HashMap of relative paths (starting with ../lib/) to the file to load
     */
    private HashMap<String, File> getLibraryJars() {
        // The base directory comes from BaseLocator. When it is null, lib and WEB-INF/lib are
        // first resolved relative to the working directory.
        Resource resource = BaseLocator.resolveBaseLocator();
        String basePath = "";

        if (resource != null) {
            basePath = resource.getAbsolutePath() + File.separatorChar;
        }

        // get the lib path
        String libpath = "";
        File libfolder = new File(basePath + "lib");
        // Falls back to the servlet context's real path. If neither location is a directory,
        // libpath stays empty and this folder contributes nothing.
        if (!libfolder.isDirectory()) {
            String realPath = getServletContext().getRealPath("lib");
            if (realPath != null) {
                libfolder = new File(realPath);
            }
        }
        if (libfolder.isDirectory()) {
            libpath = libfolder.getAbsolutePath();
        }

        HashMap<String, File> serverlibs = new HashMap<String, File>();
        if (libpath.length() > 0) {
            // Only file URLs under libpath are kept. Each key is the path relative to the folder
            // with / separators and the prefix ../lib/, so <lib>/ext/a.jar becomes
            // ../lib/ext/a.jar.
            for (URL url : ReportHelper.collectJarUrls(libpath)) {
                if ("file".equalsIgnoreCase(url.getProtocol())) {
                    File file = IoUtils.urlToFile(url);
                    String uri = file.getPath();
                    if (uri.startsWith(libpath)) {
                        uri = uri.substring(libpath.length());
                        if (uri.startsWith(File.separator)) {
                            uri = uri.substring(1);
                        }
                        serverlibs.put("../lib/" + uri.replace(File.separatorChar, '/'), file);
                    }
                }
            }
        }

        // get the WEB-INF/lib path
        String libpath2 = "";
        libfolder = new File(basePath + "WEB-INF/lib");
        if (!libfolder.isDirectory()) {
            String realPath = getServletContext().getRealPath("WEB-INF/lib");
            if (realPath != null) {
                libfolder = new File(realPath);
            }
        }
        if (libfolder.isDirectory()) {
            libpath2 = libfolder.getAbsolutePath();
        }

        // From WEB-INF/lib, only jars named in the Class-Path of the named jar's manifest are
        // taken. Without that jar or that attribute, no jars from this folder are added.
        if (libpath2.length() > 0) {
            /*
             * The ClearReports.jar contains a Manifest with the Class-Path that can be used to get the jars that are deployed to the server
             */
            File clearreports = new File(libfolder, "ClearReports.jar");
            Set<String> libjarnames = null;
            if (clearreports.isFile()) {
                try {
                    JarFile clearreportsjar = new JarFile(clearreports);
                    Attributes attributes = clearreportsjar.getManifest().getMainAttributes();
                    if (attributes != null) {
                        String classpath = attributes.getValue("Class-Path");
                        if (classpath != null) {
                            // Removes manifest line continuations, meaning a line break followed
                            // by whitespace, so that names wrapped across lines join back together
                            // before the split on spaces.
                            classpath = classpath.replaceAll("\\r*\\n\\s+", "");
                            libjarnames = new HashSet<String>();
                            for (String lib : classpath.split(" ")) {
                                if (lib.length() != 0) {
                                    //remove the path from the lib entry
                                    int index = lib.lastIndexOf('/');
                                    if (index >= 0 && index < lib.length() - 1) {
                                        lib = lib.substring(index + 1);
                                    }
                                    // don't add the root folder (".") to the libjarnames
                                    if (!lib.equals(".")) {
                                        libjarnames.add(lib.toLowerCase());
                                    }
                                }
                            }
                        }
                    }
                    clearreportsjar.close();
                } catch (IOException exc) {
                    ReportHelper.error(exc);
                }
            }
            // only add files that are referenced in the manifest file
            if (libjarnames != null) {
                for (URL url : ReportHelper.collectJarUrls(libpath2)) {
                    if ("file".equalsIgnoreCase(url.getProtocol())) {
                        File file = IoUtils.urlToFile(url);
                        String uri = file.getPath();
                        if (uri.startsWith(libpath2)) {
                            uri = uri.substring(libpath2.length());
                            if (uri.startsWith(File.separator)) {
                                uri = uri.substring(1);
                            }
                            // The match compares the relative path ignoring case. A jar in a
                            // subfolder, such as sub/a.jar, does not match the manifest name
                            // a.jar.
                            if (!libjarnames.contains(uri.toLowerCase())) {
                                continue;
                            }
                            // These keys use the same ../lib/ prefix as the lib folder, so a
                            // WEB-INF/lib jar replaces a lib jar with the same relative path.
                            serverlibs.put("../lib/" + uri.replace(File.separatorChar, '/'), file);
                        }
                    }
                }
            }
        }
        return serverlibs;
    }

    /**
     * Get all package names that are part of a server jar.
     *
     * @return a properties file with all package names that are part of a jar and the jar name as the property value
     */
    private Properties getLibraryPackages() {
        // Each non-directory entry outside META-INF maps its package to the jar key. The package
        // is the path up to the last slash, with slashes turned into dots; for example,
        // com/x/A.class in ../lib/a.jar gives com.x=../lib/a.jar. Files at the root map to the
        // empty key. When two jars hold the same package, the jar visited later in HashMap order
        // wins.
        Map<String, File> serverlibs = getLibraryJars();
        Properties properties = new Properties();
        for (Map.Entry<String, File> lib : serverlibs.entrySet()) {
            String jarPath = lib.getKey();
            // Only keys ending in .jar are scanned, and keys ending in odbc.jar or jna.jar are
            // left out. A jar that cannot be read is skipped, with a warning only when warnings
            // are enabled.
            if (jarPath.endsWith(".jar") && !jarPath.endsWith("odbc.jar") && !jarPath.endsWith("jna.jar")) {
                try {
                    ZipFile jarfile = new ZipFile(lib.getValue());
                    Enumeration<? extends ZipEntry> enumeration = jarfile.entries();
                    while (enumeration.hasMoreElements()) {
                        ZipEntry zipEntry = enumeration.nextElement();
                        String name = zipEntry.getName();
                        if (!name.startsWith("META-INF/") && !zipEntry.isDirectory()) {
                            int index = name.lastIndexOf('/');
                            String pack = index >= 0 ? name.substring(0, index) : "";
                            properties.setProperty(pack.replace('/', '.'), jarPath);
                        }
                    }
                    jarfile.close();
                } catch (IOException exc) {
                    if (ReportHelper.isWarning()) {
                        ReportHelper.warn(exc);
                    }
                }
            }
        }
        return properties;
    }

    /**
     * Reads whether the system permission setting is enabled in the configuration.
     *
     * @return true if enabled
     */
    private static boolean readFlag() {
        // The setting is read from the configuration on every request. A missing value or any
        // value other than true, ignoring case, parses as false.
        return Boolean.parseBoolean(ConfigHub.getInstance().getConfiguration().get(ConfigProperty.systemPermissionEnabled.getKey()));
    }

    private static void send404( HttpServletResponse response, String requestPath ) throws IOException {
        // The path is HTML-escaped before it is echoed, and a null path prints as the text null
        // because of String.valueOf.
        String text = String.valueOf(requestPath).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        byte[] data = ("<h1>404 NOT FOUND " + text + "</h1>").getBytes();
        response.setContentType("text/html");
        response.setContentLength(data.length);
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        response.getOutputStream().write(data);
    }

}
