package com.inet.report.web;

import com.inet.i.resource.FileResource;
import com.inet.i.resource.Resource;
import com.inet.report.ReportHelper;
import com.inet.report.error.Messages;
import com.inet.report.biff.BaseLocator;
import com.inet.shared.servlet.ProxyHttpServletRequest;
import com.inet.shared.servlet.ServletUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that returns for a request of a resource during viewing
 */
public class StaticContentServlet extends HttpServlet {

    private final String rootPath;
    private final boolean listDirectories;
    private final FileFilter fileFilter;

    /**
     * Creates a new servlet.
     *
     * @param rootPath          the root started at.
     * @param listDirectories   boolean flag to list directories or not
     * @param fileFilter        a filter for files to output.
     */
    public StaticContentServlet(String rootPath, boolean listDirectories, FileFilter fileFilter) {
        this.rootPath = rootPath;
        this.listDirectories = listDirectories;
        this.fileFilter = fileFilter;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException,
                                                                                            IOException {
        Messages.initRequest(request);
        // All later reads, including the final not-found response, use this wrapped request.
        HttpServletRequest r = new ProxyHttpServletRequest(request);
        String pathInfo = r.getPathInfo();
        // A missing path, or one that climbs above the root through "..", is answered as not
        // found.
        if (pathInfo != null && staysInsideRoot(pathInfo)) {
            try {
                String path = rootPath + pathInfo;
                if (fileFilter.accept(new File(path))) {
                    // A base locator, when present, resolves the path. Otherwise the servlet
                    // context's real path is used, and a null real path means there is no
                    // resource.
                    Resource resource = BaseLocator.resolveBaseLocator();
                    if (resource != null) {
                        resource = resource.resolve(path);
                    } else {
                        String realPath = getServletContext().getRealPath(path);
                        resource = realPath != null ? new FileResource(realPath) : null;
                    }
                    if (resource != null) {
                        ServletUtils.sendStaticContent(resource.getURL(), this, r, response);
                        return;
                    }
                }
                // The root itself can always be listed. Other directories are listed only when
                // listDirectories is set.
                if (path.equals(rootPath + "/") || listDirectories) {
                    Resource resource = BaseLocator.resolveBaseLocator();
                    if (resource != null) {
                        resource = resource.resolve(path);
                    } else {
                        String realPath = getServletContext().getRealPath(path);
                        resource = realPath != null ? new FileResource(realPath) : null;
                    }

                    if (resource != null && resource.isDirectory()) {
                        ArrayList<String> files = listFiles(resource, resource);
                        StringBuilder sb = new StringBuilder();
                        for(String name : files){
                            if (sb.length() > 0) {
                                sb.append("\n");
                            }
                            sb.append(name);
                        }
                        response.setContentType("text/plain");
                        // getBytes() uses the platform default charset. The content length is the
                        // byte count, not the character count.
                        byte[] bytes = sb.toString().getBytes();
                        response.setContentLength(bytes.length);
                        response.getOutputStream().write(bytes);
                        return;
                    }
                }
            } catch (IOException e) {
                if (ReportHelper.isDebug()) {
                    ReportHelper.debug(e);
                }
            }
        }
        ServletUtils.sendFileNotExist(r, response);
    }

    /**
     * Checks that the requested path does not leave the root path through ".." segments.
     *
     * @param pathInfo the requested path below the root path
     * @return true if the path stays below the root path
     */
    private static boolean staysInsideRoot(String pathInfo) {
        int depth = 0;
        // Both slash kinds separate segments. Empty and "." segments keep the depth unchanged.
        // Example: "a/../../b" goes 1, 0, -1 and is rejected, while "a/b/../c" stays at depth 2 or
        // above.
        for (String segment : pathInfo.split("[/\\\\]")) {
            if (segment.equals("..")) {
                if (--depth < 0) {
                    return false;
                }
            } else if (!segment.isEmpty() && !segment.equals(".")) {
                depth++;
            }
        }
        return true;
    }

    /**
     * List all files in the directory - as referenced locations (starting on the base location).
     *
     * @param dir the directory whose children are listed
     * @param base the base directory to provide relative paths
     * @return the resource locations starting on the base root
     */
    private ArrayList<String> listFiles(Resource dir, Resource base) {
        ArrayList<String> files = new ArrayList<>();
        // Child URIs have this base URI removed to form relative names. Only direct children are
        // listed, with no recursion.
        String basePath = new File(base.getAbsolutePath()).toURI().toString();
        Resource[] children = dir.listResources();
        if (children != null) {
            for (Resource res : children) {
                File file = new File(res.getAbsolutePath());
                // && binds tighter: a child is listed if the filter accepts it, or if it is a
                // directory while listDirectories is set.
                if (fileFilter.accept(file) || listDirectories && res.isDirectory()) {
                    String e = file.toURI().toString().replace(basePath, "");
                    if (e.startsWith("/")) { // make relative and without leading slash
                        e = e.substring(1);
                    }
                    files.add(e);
                }
            }
        }
        return files;
    }
}
