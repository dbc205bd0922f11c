package com.inet.viewer;

import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.zip.Adler32;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.bind.DatatypeConverter;

import com.inet.cookie.InMemoryCookieHandler;
import com.inet.viewer.messages.Messages;

/**
 * The data of a single remote report.
 */
public class RemoteReportData implements ReportDocument {

    private final static String timeoutMessage = Messages.getMsg("error.renderdata.ignoring_timeout");

    private final Properties reportProperties = new Properties();
    private Properties exportProperties;
    private boolean promptOnRefresh;
    private String title;
    private String reportLocation;
    /**
     * Seconds since the epoch at creation time; sent as vgen with every request.
     */
    private long generationTime = System.currentTimeMillis() / 1000;
    private String timeZoneId = TimeZone.getDefault().getID();
    private boolean refreshPending;
    private boolean cancelled;
    private ExportConnection currentExport;
    private boolean strictMode;
    private String cookie; //A cookie that we may receive and want to "re-send" to the server.
    private SSLSocketFactory sslSocketFactory;
    private HostnameVerifier hostnameVerifier;

    /**
     * Weak keys let closed connections be collected without being removed by hand. stop() replaces
     * the map under mutex instead of clearing it.
     */
    private WeakHashMap<HttpURLConnection, ?> openConnections = new WeakHashMap<HttpURLConnection, Object>();
    private final Object mutex = new Object();

    /**
     * Maps a bare MIME type to the suffix that matchesContentType compares with the command. "bin"
     * marks binary protocol responses. Unknown types give null and are treated as an error.
     */
    private static final Hashtable<String,String> mimeExtensions = new Hashtable<String,String>();
    static {
        mimeExtensions.put("application/crystalclear", "bin");
        mimeExtensions.put("application/clearreports", "bin");
        mimeExtensions.put("application/pdf", "pdf");
        mimeExtensions.put("application/ps", "ps");
        mimeExtensions.put("application/msword", "rtf");
        mimeExtensions.put("application/rtf", "rtf");
        mimeExtensions.put("application/jra", "jra");
        mimeExtensions.put("application/jar", "jar");
        mimeExtensions.put("text/rtf", "rtf");
        mimeExtensions.put("application/vnd.ms-excel", "xls");
        mimeExtensions.put("text/x-comma-separated-values", "csv");
        mimeExtensions.put("text/comma-separated-values", "csv");
        mimeExtensions.put("text/xml", "xml");
        mimeExtensions.put("text/plain", "txt");
        mimeExtensions.put("text/html", "htm");
        mimeExtensions.put("image/svg+xml", "svg");
        mimeExtensions.put("image/bmp", "bmp");
        mimeExtensions.put("image/gif", "gif");
        mimeExtensions.put("image/png", "png");
        mimeExtensions.put("image/jpeg", "jpg");
        mimeExtensions.put("application/zip", "zip");
        mimeExtensions.put("application/vnd.oasis.opendocument.spreadsheet", "ods");
    }

    /**
     * Creates a new report data object from the given server url.
     *
     * @param url the url to a server that provides report data, e.g.
     * http:&frasl;&frasl;localhost/crystalreportviewers13/reportserver
     */
    public RemoteReportData(String url) {
        setReportLocation(url);
    }

    /**
     * Creates a new report data object from the given server url.
     *
     * @param url the url to a server that provides report data, e.g.
     * http:&frasl;&frasl;localhost/crystalreportviewers13/reportserver
     */
    public RemoteReportData(URL url) {
        setReportLocation(url.toString());
    }

    /**
     * Defines the server to receive report data from.
     *
     * @param url the url to a server that provides report data, e.g.
     * http:&frasl;&frasl;localhost/crystalreportviewers13/reportserver
     */
    public void setReportLocation(String url) {
        // A null URL leaves the previous location and properties in place.
        if (url == null) {
            return;
        }

        // The stored location always ends with '?' so that buildGetUrl can append the query
        // directly. URL parameters are added to the existing properties, not put in their place.
        String queryString = "";
        int index = url.indexOf('?');
        if (index >= 0) {
            queryString = url.substring(index + 1);
            url = url.substring(0, index + 1);
            parseQuery(queryString);
        } else {
            url += "?"; // query sign
        }
        reportLocation = url;
        // Drops the running export, so getNextExportChunk returns null afterwards.
        reset();
    }

    /**
     * Delimiters are returned as tokens. "&" ends a pair and "=" switches from the name to the
     * value. So "a=1&b" stores a=1 and b with an empty value. In "a=1=2" the later token wins, and
     * the value is 2.
     */
    private void parseQuery(String query) {
        StringTokenizer st = new StringTokenizer(query, "&=", true);
        boolean nameMode = true;
        String token;
        String name = "";
        String value = "";
        String lastName = "";
        while (st.hasMoreTokens()) {
            token = st.nextToken();
            if (token.equals("&")) {
                storeParameter(name, value);
                name = "";
                value = "";
                nameMode = true;
            } else if (token.equals("=")) {
                nameMode = false;
            } else {
                if (nameMode) {
                    name = token;
                } else {
                    value = token;
                }
            }
        }
        // The last pair has no trailing '&', so it is stored after the loop.
        storeParameter(name, value);
    }

    private void storeParameter(String name, String value) {
        try {
            // promptonrefresh is matched before decoding and sets the flag only. Values other than
            // true or false are dropped, and the parameter never reaches reportProperties.
            if ("promptonrefresh".equalsIgnoreCase(name)) {
                if ("true".equalsIgnoreCase(value)) {
                    setPromptOnRefresh(true);
                } else if ("false".equalsIgnoreCase(value)) {
                    setPromptOnRefresh(false);
                }
            } else {
                try {
                    // Names are lower-cased so that they match the keys written by
                    // setReportProperty. If decoding fails, the raw token is kept, without entity
                    // decoding or lower-casing.
                    name = URLDecoder.decode(name, "UTF-8").toLowerCase();
                    name = decodeEntities(name);
                } catch (IllegalArgumentException e) {
                    Log2.debug("Error: " + name + " could not be decoded. Reason: ");
                    e.printStackTrace(Log2.getLogStream());
                }

                try {
                    value = URLDecoder.decode(value, "UTF-8");
                    value = decodeEntities(value);
                } catch (IllegalArgumentException e) {
                    Log2.debug("Error: " + value + " could not be decoded. Reason: ");
                    e.printStackTrace(Log2.getLogStream());
                }

                reportProperties.put(name, value);
            }
        } catch (UnsupportedEncodingException uee) {
            Log2.error(uee.toString());
            reportProperties.put(name, value);
        }
    }

    /**
     * Replaces decimal numeric character references with their character, so "a&#38;b" becomes
     * "a&b". Hex or named references stay as they are. A value above 0xFFFF is cut to 16 bits by
     * the char cast. An "&#" without a following ';' stops the scan.
     */
    private static String decodeEntities(String s) {
        StringBuilder sb = new StringBuilder(s);
        int cursor = 0;
        while ((cursor = sb.indexOf("&#", cursor)) >= 0) {
            int end = sb.indexOf(";", cursor);
            if (end < 0) {
                break;
            }
            try {
                char character = (char) Integer.parseInt(sb.substring(cursor + 2, end));
                sb.delete(cursor, end + 1);
                sb.insert(cursor, character);
            } catch (NumberFormatException e) {
                // ignore, that's no character reference
            }
            // Moves past the inserted character, so it is not scanned again as the start of a
            // reference.
            ++cursor;
        }
        return sb.toString();
    }

    /**
     * Returns the current server url.
     *
     * @return the server url, e.g.
     * http:&frasl;&frasl;localhost/crystalreportviewers13/reportserver
     */
    public String getReportLocation() {
        return reportLocation;
    }

    /**
     * Keys and values are joined exactly as stored; commonProperties has already encoded them. The
     * order follows the Properties enumeration, not the insertion order. For example:
     * "cmd=get_pg&page=2".
     */
    private static String buildQueryString(Properties properties) {
        StringBuilder query = new StringBuilder();
        Enumeration keys = properties.propertyNames();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String val = properties.getProperty(key, "");
            query.append(key);
            query.append('=');
            query.append(val);
            if (keys.hasMoreElements()) {
                query.append('&');
            }
        }
        return query.toString();
    }

    /**
     * setDoOutput and the header must come before getOutputStream, because request properties
     * cannot change once the connection is open. Every pair, the last included, is followed by
     * '&'. Values are written exactly as stored.
     */
    private static void writeFormBody(Properties properties, URLConnection urlConnection) throws IOException {
        urlConnection.setDoOutput(true);
        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        PrintWriter pw = new PrintWriter(urlConnection.getOutputStream());
        Enumeration keys = properties.propertyNames();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String val = properties.getProperty(key, "");
            pw.print(key + "=" + val + "&");
        }
        pw.close();
    }

    /**
     * The TLS settings, cookie and headers must be set before writeFormBody opens the output
     * stream, which starts the request. Every connection is registered so that stop() can
     * disconnect it. A body is written whenever the query is not in the URL, or whenever the URL
     * would be too long.
     */
    private void sendRequest(HttpURLConnection connection, Properties properties, boolean appendQueryToUrl,
            boolean mustSendFormData/* can't append to Url even if that's the desired method */) throws IOException {
        if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection https = ((HttpsURLConnection) connection);
            if (sslSocketFactory != null) {
                https.setSSLSocketFactory(sslSocketFactory);
            }
            if (hostnameVerifier != null) {
                https.setHostnameVerifier(hostnameVerifier);
            }
        }
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        connection.setRequestProperty("Accept-Encoding", "gzip, identity");
        synchronized (mutex) {
            openConnections.put(connection, null);
        }

        if (!appendQueryToUrl || mustSendFormData) {
            writeFormBody(properties, connection);
        }
        connection.connect();
    }

    /**
     * Sends one request and checks that the response type fits the command. On success,
     * exportConnection holds the open stream, the connection and the length. Otherwise a
     * ReportException carries the start of the server's response. With useGet or strictMode the
     * query goes into the URL; if that URL is too long, the properties are posted to the base
     * location instead.
     */
    void handleRedirect(ExportConnection exportConnection, Properties properties, String command, boolean useGet)
            throws IOException, ReportException {
        boolean mustUseFormData = false;
        String urlStr = reportLocation;

        if (useGet || strictMode) {
            String getUrl = buildGetUrl(properties);
            if (getUrl != null) {
                urlStr = getUrl;
            } else {
                mustUseFormData = true;
            }
        }

        URL url = new URL(urlStr);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        sendRequest(connection, properties, useGet || strictMode, mustUseFormData);

        exportConnection.connection = connection;
        try {
            // A ProtocolException here is taken as an authentication challenge. The request is
            // sent once more with a Basic Authorization header. If no such header can be built,
            // the original exception propagates.
            exportConnection.stream = connection.getInputStream();
        } catch (ProtocolException e) {
            //no input stream can be provided: try again with authorization header
            HttpURLConnection newConnection = retryWithBasicAuth(connection);
            if (newConnection == null) {
                throw e;
            }
            // Reassigned so that the cookie, length and type checks below read the authenticated
            // response.
            connection = newConnection;

            sendRequest(newConnection, properties, useGet || strictMode, mustUseFormData);

            exportConnection.connection = newConnection;
            exportConnection.stream = newConnection.getInputStream();
        }
        throwIfCancelled();

        // see if cookies are sent with the connection
        if (connection.getHeaderField("Set-Cookie") != null) {
            // store the cookies in the default cookie handler
            CookieHandler cookieHandler = CookieHandler.getDefault();
            // Installs a process-wide default handler, which then applies to every URL connection
            // in the JVM. The class is loaded by reflection so this also runs where CookieManager
            // is absent, falling back to InMemoryCookieHandler.
            if (cookieHandler == null) {
                // CookieManager may not be available
                try {
                    cookieHandler = (CookieHandler) Class.forName("java.net.CookieManager").newInstance();
                } catch (Throwable t) {
                    cookieHandler = new InMemoryCookieHandler();
                }
                CookieHandler.setDefault(cookieHandler);
            }

            try {
                // Stores the response cookies, then asks the handler which Cookie header it would
                // send back to this URI. The first value becomes this instance's cookie and is
                // re-sent by sendRequest.
                cookieHandler.put(connection.getURL().toURI(), connection.getHeaderFields());
                Map<String, List<String>> map = cookieHandler.get(connection.getURL().toURI(), connection.getHeaderFields());
                if (map.containsKey("Cookie")) {
                    List<String> list = map.get("Cookie");
                    if (list != null && list.size() > 0) {
                        String content = list.get(0);
                        if (content != null && content.length() > 0) {
                            // store a cookie on this instance
                            setCookie(content);
                        }
                    }
                }
            } catch (URISyntaxException e) {
                Log2.printStackTrace(e);
            }
        }
        // The length is -1 when the server sends no Content-Length; readAll then reads until the
        // stream ends.
        exportConnection.length = connection.getContentLength();

        String responseType = connection.getContentType();
        if (responseType == null) {
            throw new ReportException(
                    Messages.getMsg("error.renderdata.contentType_returns_null") + " " + connection.getContentLength());
        }
        // Content-Length counts compressed bytes, so the length is reset to force reading until
        // the end of the stream.
        if ("gzip".equals(connection.getContentEncoding())) {
            exportConnection.stream = new GZIPInputStream(exportConnection.stream, 8192);
            exportConnection.length = -1; // length of the decompressed data is unknown
        }

        // Strips the parameters, so "text/html; charset=UTF-8" becomes "text/html".
        int index = responseType.indexOf(';');

        String mimeType = (index == -1) ? responseType : responseType.substring(0, index);

        String expectedSuffix = mimeExtensions.get(mimeType);

        if (expectedSuffix != null && matchesContentType(command, expectedSuffix)) {
            return; // everything is alright
        }

        // The whole body is consumed by readAll here, so the read below then gets -1 and the
        // message becomes "no data".
        if ("bin".equals(expectedSuffix)) {
            // check whether this is readable
            BinaryResponse reader = new BinaryResponse();
            reader.data = readAll(exportConnection);
            reader.parse();
        }

        // probably a server error. read server error message in a string and throw a Report Exception
        throwIfCancelled();
        String serverErrorMessage = null;
        try {
            // Only what a single read returns, at most 1024 bytes, is kept as the server message.
            byte[] buffer = new byte[1024];
            int l = exportConnection.stream.read(buffer);
            exportConnection.stream.close();
            serverErrorMessage = l > 0 ? BinaryResponse.toText(buffer, 0, l) : "no data";
        } catch (Throwable t) {
            Log2.printStackTrace(t);
        }

        throw new ReportException(0, Messages.getMsg("error.renderdata.wrong_mime_type") + " " + mimeType, command, null, null, null, 0, serverErrorMessage);
    }

    /**
     * Returns a new, unconnected connection that carries the Authorization header. The caller must
     * send the request again. Returns null when there is no Basic challenge, when the default
     * Authenticator gives no credentials, or on an I/O error. For user "u" and password "p", the
     * header is "Basic dTpw".
     */
    private static HttpURLConnection retryWithBasicAuth(HttpURLConnection connection) {
        try {
            // test the header, if the request is accepted but an authentication is requested (WWW-Authenticate -> Basic)
            Map<String, List<String>> headerFields = connection.getHeaderFields();
            List<String> list = headerFields.get("WWW-Authenticate");
            if (list == null) {
                return null;
            }
            for (String s : list) {
                // The scheme name is matched case-insensitively by comparing the upper-cased
                // prefix.
                if (s.toUpperCase().startsWith("BASIC")) { //$NON-NLS-1$
                    // request authorization to build the "Authorization" header
                    URL url = connection.getURL();
                    PasswordAuthentication pa = Authenticator
                            .requestPasswordAuthentication(url.getHost(), null, url.getPort(), url.getProtocol(),
                                    "", "BASIC", url, Authenticator.RequestorType.SERVER);
                    if (pa != null) {
                        String authHeader = DatatypeConverter.printBase64Binary((pa.getUserName() + ':'
                                + new String(pa.getPassword())).getBytes("UTF-8"));
                        HttpURLConnection nextConnection;
                        nextConnection = (HttpURLConnection) url.openConnection();
                        // send the connection again with the header that was generated from the auth
                        nextConnection.setRequestProperty("Authorization", "Basic " + authHeader); //$NON-NLS-1$
                        return nextConnection;
                    }
                }
            }
        } catch (IOException ioe) {
            Log2.printStackTrace(ioe);
        }
        return null;
    }

    /**
     * Creates a GET request URL out of the given properties. The request will return report data as
     * described in the given properties.
     *
     * @param properties The properties that describes the request.
     * @return The request URL or <code>null</code> if the URL would be too long and the
     *         properties have to be sent with http POST.
     */
    String buildGetUrl(Properties properties) {
        String url = reportLocation;
        String queryString = buildQueryString(properties);
        // A location that does not end in '?', such as one taken from a Location header, gets '&'
        // before the query.
        if (!url.endsWith("?")) {
            url += "&";
        }
        url += queryString;
        // URLs longer than 1023 characters return null, so that the caller posts the properties
        // instead. In strict mode the URL is returned whatever its length.
        if (url.length() > 1023) {
            if (strictMode) {
                return url;
            } else {
                return null;
            }
        } else {
            return url;
        }
    }

    /**
     * The data command is compared as csv, and a zip response is accepted for the image commands.
     * The suffix only has to be a prefix, so "xlsx" matches "xls".
     */
    private boolean matchesContentType(String command, String expectedSuffix) {
        // compare expected mime-type with given command/format
        if (command.equalsIgnoreCase("data")) {
            command = "csv";
        } else if ("zip".equals(expectedSuffix) && ("jpg".equals(command) || "png".equals(command) || "gif".equals(command) || "bmp".equals(command))) {
            return true;
        }
        return (command.toLowerCase().startsWith(expectedSuffix));
    }

    /**
     * Sends the properties to the report server and waits until the server
     * responds. If there's a communication problem, wrong data in the property list or a problem
     * on the server side, a ReportException is thrown.
     *
     * @param properties list of entries with which the server will be called
     * @param command the expected format of the response, e.g. "bin" or an export format
     * @return data that is the result of the called server report. For Example if the command
     *         'get_pg' is called, this returns a page of a report.
     * @throws ReportException a exception that contains information about an error that occurred in
     *             the processing of the report
     */
    private byte[] requestData(Properties properties, String command) throws ReportException {
        return requestWithRetry(properties, command, true);
    }

    /**
     * The loop repeats only after a socket timeout or an HTTP 504; every other path returns or
     * throws. There is no retry limit. When canRetry is false the body never runs and null is
     * returned. The order of attempts is: first a request without forced GET, then a followed
     * redirect if the server asked for one, and finally a GET fallback.
     */
    private byte[] requestWithRetry(Properties properties, String command, boolean canRetry) throws ReportException {
        // This only logs a stack trace; the request still runs on the event dispatch thread.
        if (EventQueue.isDispatchThread()) {
            Log2.debug("contacting server on EDT...");
            Log2.printStackTrace(new ReportException("debug info"));
        }
        while (canRetry) {
            ExportConnection eConn = new ExportConnection();
            try {
                boolean doRetry = true;
                ReportException re = null;
                try {
                    handleRedirect(eConn, properties, command, false);
                    doRetry = false;
                } catch (ReportException e) {
                    re = e;
                    try {
                        doRetry = handleRedirectResult(eConn, properties, command);
                    } catch (ReportException e2) {
                        re = e2;
                    }
                    if (doRetry) {
                        if (strictMode || re.detail != null && re.detail.length() > 0 || cancelled) {
                            // When we have detailed information from the server - Don't
                            // retry
                            // When the report render was canceled - Don't retry
                            // When strictMode - Don't retry
                            throw re;
                        } else {
                            Log2.debug("Encountered: " + re.getMessage() + " while trying POST request.");
                        }
                    }
                } catch (IOException e) {
                    // A 401 is rethrown at once and ends in the IOException handler below, not in
                    // the GET fallback. Other errors only log the response and the error body, and
                    // then fall through to the GET fallback unless strictMode is set or the
                    // request was cancelled.
                    if (eConn.connection instanceof HttpURLConnection) {
                        // log the reason of the failure
                        HttpURLConnection hConnection = (HttpURLConnection) eConn.connection;
                        int responseCode = hConnection.getResponseCode();
                        if (responseCode == 401) {
                            throw e;
                        }
                        if (responseCode >= 300 && responseCode <= 399) {
                            // we received a redirection header "Location"
                            String redirectedURL = hConnection.getHeaderField("Location");
                            Log2.debug("encountered HTTP " + responseCode + " --> " + redirectedURL);
                        }
                        InputStream errstream = hConnection.getErrorStream();
                        if (errstream != null) {
                            String contentType = hConnection.getContentType();
                            if ("gzip".equals(hConnection.getContentEncoding())) {
                                errstream = new GZIPInputStream(errstream, 8192);
                            }
                            Log2.debug(decodeText(readStream(errstream), contentType));
                        }
                    }
                    if (strictMode || cancelled) {
                        throw e;
                    }
                    Log2.debug("Encountered: " + e.getMessage() + " while trying POST request.");
                }
                if (!doRetry) {
                    byte[] buf = readAll(eConn);
                    String cmd = properties.get("cmd").toString();
                    // && binds tighter than ||, so a buffer is accepted when the command is
                    // get_pg_count or ping, when its checksum matches, or in strict mode. The
                    // accepted buffer still ends with its 4 checksum bytes.
                    if (cmd != null && (cmd.equals("get_pg_count") || cmd.equals("ping")) || verifyChecksum(buf) || strictMode) {
                        return buf;
                    }
                    Log2.debug("Encountered Checksum Problem!");
                }
                // Reached after a failed attempt or a checksum mismatch. The GET result below is
                // returned without a checksum check.
                Log2.debug(" => Fallback to HTTP GET Request instead of POST");
                // Fallback to GET
                handleRedirect(eConn, properties, command, true);
                return readAll(eConn);
            } catch (SocketTimeoutException e) {
                throwIfCancelled();
                Log2.debug(timeoutMessage);
            } catch (IOException e) {
                Log2.error("Problem when attemping to connect via GET with URL '" + reportLocation + "'");
                throwIfCancelled();
                try {
                    if (eConn.connection instanceof HttpURLConnection) {
                        HttpURLConnection hConnection = (HttpURLConnection) eConn.connection;
                        int responseCode = hConnection.getResponseCode();
                        // A gateway timeout is handled like a read timeout: the request loop
                        // starts over.
                        if (responseCode == 504) {
                            //504 is "Gateway Timeout" that is the same as a connection.setReadTimeout(...)
                            Log2.debug(timeoutMessage);
                            continue;
                        }
                        InputStream errstream = hConnection.getErrorStream();
                        String contentType = hConnection.getContentType();
                        if ("gzip".equals(hConnection.getContentEncoding())) {
                            errstream = new GZIPInputStream(errstream, 8192);
                        }
                        ByteArrayOutputStream message = readStream(errstream);
                        // The full Content-Type header, parameters included, is the key here, so
                        // only a bare MIME type finds its suffix.
                        String des = mimeExtensions.get(contentType);
                        if ("bin".equals(des)) {
                            // maybe this is readable
                            try {
                                BinaryResponse reader = new BinaryResponse();
                                reader.data = message.toByteArray();
                                reader.parse();
                            } catch (ReportException e2) {
                                throw e2;
                            } catch (Throwable t) {
                            }
                        }
                        String msg = decodeText(message, contentType);
                        Log2.debug(msg);

                        // An HTML error page becomes the exception message. Other error text
                        // longer than 5 characters is attached as helpText.
                        if (msg.startsWith("<html>")) {
                            throw ReportException.wrapWithMessage(msg, e);
                        } else {
                            ReportException reportException = ReportException.wrap(e);
                            if (msg.length() > 5) {
                                reportException.helpText = msg;
                            }
                            throw reportException;
                        }
                    }
                    if (eConn.stream != null) {
                        eConn.stream.close();
                    }
                } catch (IOException ioe) {
                    // do nothing
                }
                throw ReportException.wrap(e);
            } catch (Exception e) {
                try {
                    eConn.stream.close();
                } catch (Exception otherE) {
                    // do nothing
                }
                throwIfCancelled();
                throw ReportException.wrap(e);
            }
        }

        return null;
    }

    /**
     * Follows a 3xx redirect only when the Location differs from the current location. The new
     * location replaces reportLocation for this and all later requests, and its query is not
     * parsed into properties. Returns false when the new request succeeded, and true when the
     * caller should fall back.
     */
    private boolean handleRedirectResult(ExportConnection eConn, Properties properties, String command) throws ReportException,
            IOException {
        if (eConn.connection instanceof HttpURLConnection) {
            HttpURLConnection hConnection = (HttpURLConnection) eConn.connection;
            int responseCode = hConnection.getResponseCode();
            if (responseCode >= 300 && responseCode <= 399) {
                // we received a redirection header "Location"
                String redirectedURL = hConnection.getHeaderField("Location");
                if (redirectedURL != null && !redirectedURL.equals(reportLocation)) {
                    Log2.debug("Redirect from: " + reportLocation + " to: " + redirectedURL);
                    reportLocation = redirectedURL;
                    handleRedirect(eConn, properties, command, false);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Reads until the end of the stream. A null stream gives an empty buffer.
     */
    private ByteArrayOutputStream readStream(InputStream istream) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        if (istream == null) {
            return message;
        }
        byte[] buf = new byte[1024];
        int l;
        while ((l = istream.read(buf)) != -1) {
            message.write(buf, 0, l);
        }
        return message;
    }

    /**
     * The charset runs to the end of the header. Quotes are stripped only when both ends hold the
     * same quote and the value is longer than 2 characters. `text/plain; charset="ISO-8859-1"`
     * gives ISO-8859-1. A missing charset gives utf8. An unsupported name, such as one followed by
     * a further parameter, falls back to the platform default.
     */
    private String decodeText(ByteArrayOutputStream baos, String contentType) {
        String charset;
        if (contentType != null) {
            //find charset in contentType
            int indexCharSet = contentType.indexOf("charset=");
            if (indexCharSet > 0) {
                charset = contentType.substring(indexCharSet + "charset=".length());
                int len = charset.length();
                if (len > 2) {
                    char sep = charset.charAt(0);
                    if (sep == charset.charAt(len - 1) && (sep == '\'' || sep == '"')) {
                        //strip " or ' from the end of the charset string
                        charset = charset.substring(1, len - 1);
                    }
                }
            } else {
                charset = "utf8";
            }
        } else {
            charset = "utf8";
        }
        try {
            return baos.toString(charset);
        } catch (UnsupportedEncodingException ex) {
            // not supported or not parseable, just use the normal toString
            return baos.toString();
        }
    }

    /**
     * Checks the trailer that the server appends to binary responses. The last 4 bytes hold the
     * Adler-32 of all preceding bytes, big-endian. A buffer shorter than 4 bytes never passes. For
     * an empty payload the Adler-32 is 1, so the 4-byte buffer 00 00 00 01 passes.
     */
    private boolean verifyChecksum(byte[] buf) {
        int off = buf.length - 4;
        if (off < 0) {
            return false;
        }
        // The first byte needs no 0xff mask, because its sign-extension bits are shifted out by
        // the shift of 24.
        int checkSumProvided = (buf[off++] << 24) + ((buf[off++] & 0xff) << 16) + ((buf[off++] & 0xff) << 8)
                + (buf[off++] & 0xff);
        Adler32 adlerChecksum = new Adler32();
        adlerChecksum.update(buf, 0, buf.length - 4);
        // Casting the long to int keeps the low 32 bits, so sums of 2^31 and above compare equal
        // to the signed value read from the trailer.
        int calculatedCheckSum = (int) adlerChecksum.getValue();
        return calculatedCheckSum == checkSumProvided;
    }

    void reset() {
        currentExport = null;
    }

    private byte[] readAll(ExportConnection eConn) throws IOException {
        return readChunk(eConn, eConn.length, true);
    }

    /**
     * A positive chunkSize reads exactly that many bytes and may need several read calls. If the
     * stream ends early, throwIfEOF decides between an exception and returning the partial bytes,
     * or null when nothing was read. A chunkSize of zero or less reads until the end of the
     * stream.
     */
    private byte[] readChunk(ExportConnection eConn, int chunkSize, boolean throwIfEOF) throws IOException {
        throwIfCancelled();
        if (chunkSize > 0) {
            byte[] buf = new byte[chunkSize];
            int off = 0;
            while (chunkSize > 0) {
                int l = eConn.stream.read(buf, off, chunkSize);
                if (l < 0) {
                    if (throwIfEOF) {
                        // we do not have enough data
                        throw new ReportException(Messages.getMsg("error.renderdata.wrong_packet_size_received") + " " + off + " "
                                + Messages.getMsg("error.renderdata.bytes_expected") + " " + (off + chunkSize));
                    } else if (off > 0) {
                        // spill out what we have now, otherwise we'll lose
                        // information
                        byte[] copy = new byte[off];
                        System.arraycopy(buf, 0, copy, 0, off);
                        return copy;
                    } else {
                        return null;
                    }
                }
                chunkSize -= l;
                off += l;
            }
            return buf;
        } else {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int l;
            while ((l = eConn.stream.read(buf)) != -1) {
                baos.write(buf, 0, l);
            }
            return baos.toByteArray();
        }
    }

    /**
     * Requests the data for a single page of the report from the report server.
     *
     * @param pageNo - no of the page (starting count for page numbers here is 1) -- greater than 0
     * @return the data of a page
     * @throws ReportException - the exception that contains information about the error that occurred.
     */
    public byte[] getPageData(int pageNo) throws ReportException {
        if (pageNo < 1) {
            throw new ReportException("Page out of allowed range: " + pageNo);
        }
        // The page numbers sent to the server start at 1.
        byte[] buf = requestData(pageProperties("get_pg", pageNo), "bin");
        BinaryResponse reader = new BinaryResponse();
        reader.data = buf;
        // Parsed only as a check. The unparsed bytes, checksum trailer included, are returned.
        reader.parse();
        return buf;
    }

    public byte[] refreshPageData(int pageNo) throws ReportException {
        // The flag makes the next pageProperties call send promptOnRefresh. A cancel left over
        // from an earlier stop is cleared so that it does not abort the refresh.
        refreshPending = true;
        cancelled = false;
        return requestData(pageProperties("rfsh", pageNo), "bin");
    }

    /**
     * Requests the number of pages of the report to be calculated.
     *
     * @return the number of pages of the currently loaded report
     * @throws ReportException when something has gone wrong with the server side
     * (for example a corrupt report), or others.
     */
    public int getPageCount() throws ReportException {
        // A 4-byte answer is the big-endian page count, so 00 00 01 02 means 258. get_pg_count is
        // exempt from the checksum check, so there is no trailer. Any other answer is parsed and
        // then rejected.
        byte[] buf = requestData(pageCountProperties(), "bin");
        if (buf.length == 4) {
            // This is the server which is capable of counting the pages
            int off = 0;
            return (buf[off++] << 24) + ((buf[off++] & 0xff) << 16) + ((buf[off++] & 0xff) << 8) + (buf[off++] & 0xff);
        } else {
            BinaryResponse reader = new BinaryResponse();
            reader.data = buf;
            reader.parse();
            throw new ReportException(new String("unknown data from the server: " + buf));
        }
    }

    /**
     * Determines if the limit of pages is exceeded. The server will check
     * whether the page limit is exceeded.
     *
     * @return <code>true</code> if the limit of pages is exceeded or
     *         <code>false</code> when pages can be retrieved without limit
     * @throws ReportException
     */
    public boolean isPageLimitExceeded() throws ReportException {
        Properties properties = commonProperties();
        properties.put("cmd", "get_pg_limit");
        byte[] data = requestData(properties, "bin");
        LimitedArchiveReader reader = new LimitedArchiveReader();
        reader.data = data;
        reader.parse();
        return reader.isPageLimitExceeded();
    }

    /**
     * Returns the next chunk of the export data that was started with
     * {@link #getExportChunkCount(Properties)}.
     *
     * @return one more chunk of export data or <code>null</code> if there is no more data.
     * @throws ReportException for instance when the stream to the server has
     *             been interrupted
     */
    public byte[] getNextExportChunk() throws ReportException {
        // getExportChunkCount must have been called first.
        if (exportProperties == null) {
            throw new ReportException(Messages.getMsg("error.renderdata.getChunkCount_needed"));
        }
        while (true) {
            try {
                if (currentExport == null) {
                    return null;
                }
                // With an unknown length, 4096-byte chunks are read until the stream ends; the
                // last chunk may be shorter, and null marks the end. With a known length of 10000,
                // the chunks are 4096, 4096 and then the remaining 1808 through readAll.
                if (currentExport.length < 0) {
                    byte[] buf = readChunk(currentExport, 4096, false);
                    if (buf == null) {
                        currentExport = null;
                    }
                    return buf;
                } else if (currentExport.length < 4096) {
                    byte[] buf = readAll(currentExport);
                    currentExport = null;
                    return buf;
                }
                currentExport.length -= 4096;
                return readChunk(currentExport, 4096, true);
            } catch (SocketTimeoutException e) {
                throwIfCancelled();
                Log2.debug(timeoutMessage);
            } catch (Exception e) {
                try {
                    currentExport.stream.close();
                } catch (Exception otherE) {
                    // do nothing
                }
                throwIfCancelled();
                throw ReportException.wrap(e);
            }
        }
    }

    /**
     * Starts the export and returns the number of chunks of 4096 bytes to be
     * read with {@link #getNextExportChunk()}. If the length of the export
     * data is not known, 0 is returned.
     *
     * @param exportProperties the rest of the export properties
     * @return the number of chunks to be read for the export file.
     * @throws ReportException for instance when the stream to the server has
     *             been interrupted
     */
    public int getExportChunkCount(Properties exportProperties) throws ReportException {
        // Caller keys are copied without encoding, unlike in commonProperties. A caller "cmd"
        // replaces "export". A null argument is rejected only after this field has been replaced.
        this.exportProperties = commonProperties();
        this.exportProperties.put("cmd", "export");
        if (exportProperties != null) {
            Enumeration keys = exportProperties.propertyNames();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                String value = Log2.encode(exportProperties.getProperty(key));
                this.exportProperties.put(key, value);
            }
        } else {
            throw new IllegalArgumentException("Null is not supported as argument for getExportChunkCount.");
        }
        try {
            currentExport = new ExportConnection();
            // export_fmt is the command that the response MIME type must match.
            handleRedirect(currentExport, this.exportProperties, this.exportProperties.getProperty("export_fmt"), false);
            // Rounds up to whole 4096-byte chunks. An unknown length of -1 gives ceil(-0.0002) =
            // 0, which is the documented "unknown" result.
            return (int) Math.ceil(currentExport.length / 4096.0);
        } catch (ReportException e) {
            if (strictMode || e.detail != null && e.detail.length() > 0 || cancelled) {
                // When we have detailed information from the server - Don't retry
                // When the report render was canceled - Don't retry
                // When strictMode - Don't retry
                throw e;
            } else {
                Log2.debug("Encountered: " + e.getMessage() + " while trying POST request.");
            }
        } catch (SocketTimeoutException e) {
            throwIfCancelled();
            Log2.debug(timeoutMessage);
        } catch (IOException e) {
            if (strictMode || cancelled) {
                throwIfCancelled();
                throw ReportException.wrap(e);
            } else {
                try {
                    //closing the stream may fail when we cannot read from a stream with error data
                    currentExport.stream.close();
                } catch (Exception ex) {
                    // do nothing
                }
                Log2.debug("Encountered: " + e.getMessage() + " while trying POST request.");
            }
        } catch (Exception e) {
            try {
                currentExport.stream.close();
            } catch (Exception otherE) {
                // do nothing
            }
            throwIfCancelled();
            throw ReportException.wrap(e);
        }
        // Reached only when the POST attempt failed without being rethrown above.
        try {
            // try the properties of a GET request as last resort
            Log2.debug(" => Fallback to HTTP GET Request instead of POST");
            currentExport = new ExportConnection();
            handleRedirect(currentExport, this.exportProperties, this.exportProperties.getProperty("export_fmt"), true);
            return (int) Math.ceil(currentExport.length / 4096.0);
        } catch (Exception e) {
            try {
                currentExport.stream.close();
            } catch (Exception otherE) {
                // do nothing
            }
            throwIfCancelled();
            throw ReportException.wrap(e);
        }
    }

    /**
     * A cancel is reported once: the flag is cleared when it is thrown, so only the first check
     * after stop() fails.
     */
    private void throwIfCancelled() throws ReportException {
        if (cancelled) {
            cancelled = false;
            throw new ReportException(Messages.getMsg("error.renderdata.page_rendering_canceled"));
        }
    }

    /**
     * Returns the group tree in a binary serializable format.
     *
     * @return the group tree data.
     * @throws ReportException for instance when the stream to
     *             the server has been interrupted
     */
    public byte[] getGroupTree() throws ReportException {
        return requestData(groupTreeProperties(), "bin");
    }

    /**
     * Sets the title of the report.
     *
     * @param title a string containing the title of the report.
     */
    public void setReportTitle(String title) {
        this.title = title;
    }

    /**
     * Gets the title of the report.
     *
     * @return a string containing the title of the report, can be null.
     */
    public String getReportTitle() {
        return title;
    }

    /**
     * These three values go with every request.
     */
    private Properties baseProperties() {
        Properties properties = new Properties();
        properties.put("viewer", "java2");
        properties.put("vgen", String.valueOf(generationTime));
        properties.put("timezone", String.valueOf(timeZoneId));
        return properties;
    }

    /**
     * Both keys and values are encoded.
     */
    private Properties commonProperties() {
        Properties properties = baseProperties();
        if (reportProperties != null) {
            Enumeration keys = reportProperties.propertyNames();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                String value = Log2.encode(reportProperties.getProperty(key));
                properties.put(Log2.encode(key), value);
            }
        }
        return properties;
    }

    /**
     * promptOnRefresh is sent as "1" or "0" only with the first page request after
     * refreshPageData, because the pending flag is cleared here for any command.
     */
    private Properties pageProperties(String command, int page) {
        Properties properties = commonProperties();
        if (refreshPending && isPromptOnRefresh()) {
            properties.put("promptOnRefresh", "1");
        } else if (refreshPending && !isPromptOnRefresh()) {
            properties.put("promptOnRefresh", "0");
        }
        refreshPending = false;

        properties.put("cmd", command);
        properties.put("page", String.valueOf(page));
        return properties;
    }

    private Properties groupTreeProperties() {
        Properties properties = commonProperties();
        properties.put("cmd", "get_grouptree");
        return properties;
    }

    private Properties pageCountProperties() {
        Properties properties = commonProperties();
        properties.put("cmd", "get_pg_count");
        return properties;
    }

    /**
     * Sets the given property for the report with the given name to the given
     * value. Note that the property name will always be translated to lower
     * case. If the given value is <code>null</code>, the property with the
     * given name will be removed.
     *
     * @param name the name of the property
     * @param value the new value of the property or <code>null</code> to remove
     *            the property with the given name.
     */
    public final void setReportProperty(String name, String value) {
        // Names are lower-cased here, but getReportProperty looks them up unchanged, so lookups
        // need lower-case names.
        if (value == null) {
            reportProperties.remove(name.toLowerCase());
        } else {
            reportProperties.put(name.toLowerCase(), value);
        }
        reset();
    }

    /**
     * Returns the properties of the report.
     *
     * @return the properties of the report.
     */
    public final Properties getProperties() {
        // Returns the live table, not a copy; the export is reset because the caller may change
        // it.
        reset();
        return reportProperties;
    }

    /**
     * Returns the value for the given property of the report with the given
     * name.
     *
     * @param name the name of the property
     * @return the value of the property as <code>String</code> or
     *         <code>null</code> if the property is unknown in the report data
     */
    public final String getReportProperty(String name) {
        return reportProperties.getProperty(name);
    }

    /**
     * Sets whether the server should prompt again when the report is
     * refreshed. The flag is sent with the next refresh request.
     *
     * @param flag the promptOnRefresh flag to be sent.
     * @see RemoteReportData#isPromptOnRefresh
     */
    public void setPromptOnRefresh(boolean flag) {
        reset();
        this.promptOnRefresh = flag;
    }

    /**
     * Returns whether the server should prompt again when the report is
     * refreshed.
     *
     * @return the flag to be sent with the promptOnRefresh property.
     * @see RemoteReportData#setPromptOnRefresh
     */
    public boolean isPromptOnRefresh() {
        return promptOnRefresh;
    }

    /**
     * The copy gets a fresh generation time and time zone. The title, the promptOnRefresh flag and
     * the export state are not copied. The socket factory and hostname verifier are shared.
     */
    public ReportDocument getCopy() {
        RemoteReportData copy = new RemoteReportData(getReportLocation());
        copy.refreshPending = refreshPending;
        copy.strictMode = strictMode;
        copy.reportProperties.putAll(reportProperties);
        copy.cookie = cookie;
        copy.sslSocketFactory = sslSocketFactory;
        copy.hostnameVerifier = hostnameVerifier;
        return copy;
    }

    /**
     * Stops the server side, closes all URLConnections;
     */
    public void stop() {
        // The flag is set first so that reads already running fail as cancelled. Building the stop
        // properties also clears a pending refresh.
        cancelled = true;
        Properties props = pageProperties("stop", 1);
        requestWithRetry(props, "bin", false);

        // all open connections from this connection must be stopped
        WeakHashMap<HttpURLConnection, ?> map;
        // it's not enough to clear the map! There are synchronous parts that open connections.
        // so -> a new empty map has to be set!
        synchronized (mutex) {
            // Swapped under the lock so that connections opened from now on go into the new map.
            // The old ones are then disconnected outside the lock.
            map = openConnections;
            openConnections = new WeakHashMap<HttpURLConnection, Object>();
        }
        for (URLConnection con : map.keySet()) {
            if (con != null && con instanceof HttpURLConnection) {
                ((HttpURLConnection) con).disconnect();
            }
        }
    }

    /**
     * Search a phrase.
     *
     * @param phrase The phrase.
     * @param page The start page.
     * @param options The search options.
     * @return result data.
     */
    public byte[] search(String phrase, int page, int options) {
        Properties properties = commonProperties();
        properties.put("cmd", "search");
        properties.put("phrase", Log2.encode(phrase));
        properties.put("page", Integer.toString(page));
        properties.put("flags", Integer.toString(options));
        return requestData(properties, "bin");
    }

    /**
     * Reuses get_pg with export_fmt set to font.
     */
    public byte[] getFontData(int page) {
        Properties properties = commonProperties();
        properties.put("export_fmt", "font");
        properties.put("cmd", "get_pg");
        properties.put("page", Integer.toString(page));
        return requestData(properties, "bin");
    }

    /**
     * Pings the server so that the information which the server keeps for
     * rendering this report does not expire.
     */
    public void resetServerCacheTimeout() {
        Properties properties = commonProperties();
        properties.put("cmd", "ping");
        // ping is exempt from the checksum check.
        byte[] ping = requestData(properties, "bin");
        PingResponse reader = new PingResponse();
        reader.data = ping;
        reader.parse();
    }

    /**
     * In strict mode, requests are always sent with the URL of a GET request,
     * checksums are not verified and no fallbacks are performed in case of an
     * error, so that the viewer receives the error response from the server.
     *
     * @param strictMode {@code true} if strict server protocols have to be followed, {@code false} otherwise.
     */
    public void setStrictMode(boolean strictMode) {
        this.strictMode = strictMode;
    }

    /**
     * Returns {@code true} if strict server protocols have to be followed,
     * {@code false} otherwise.
     *
     * @return {@code true} if strict server protocols have to be followed,
     *         {@code false} otherwise.
     * @see #setStrictMode(boolean)
     */
    public boolean isStrictMode() {
        return strictMode;
    }

    /**
     * A cookie will be appended to each request
     *
     * @param cookie the cookie that needs to be set.
     */
    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    /**
     * Retrieves a cookie that was last set or <code>null</code>
     *
     * @return the cookie that was last set or <code>null</code>.
     */
    public String getCookie() {
        return cookie;
    }

    void clearCancel() {
        cancelled = false;
    }

    /**
     * Sets the {@link javax.net.ssl.SSLSocketFactory} used for all future
     * <code>https</code>-connections. If (<code>sslSocketFactory = null</code>)
     * is true during a call, the {@link javax.net.ssl.SSLSocketFactory} will be
     * reset to the default of the protocol handler.
     *
     * @param sslSocketFactory the {@link javax.net.ssl.SSLSocketFactory} used
     *            for future <code>https</code>-connections.
     * @see javax.net.ssl.SSLSocketFactory
     * @see javax.net.ssl.HttpsURLConnection
     */
    public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
    }

    /**
     * Sets the {@link javax.net.ssl.HostnameVerifier} used for all future
     * <code>https</code>-connections. If (<code>hostnameVerifier = null</code>)
     * is true during a call, the {@link javax.net.ssl.HostnameVerifier} will be
     * reset to the default of the protocol handler.
     *
     * @param hostnameVerifier the {@link javax.net.ssl.HostnameVerifier} used
     *            for future <code>https</code>-connections.
     * @see javax.net.ssl.HostnameVerifier
     * @see javax.net.ssl.HttpsURLConnection
     */
    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        this.hostnameVerifier = hostnameVerifier;
    }

    /**
     * connection is kept so that the error handlers can read the response code and the error
     * stream after a failed read.
     */
    private static class ExportConnection {
        // length <=0: we don't know the length -> read as long as packets come
        private InputStream stream;
        private int length;
        private URLConnection connection;
    }

}
