/*
 * Runs the report servlet in an embedded Jetty server. The constructor only stores the connector
 * configurations, and init must run before startServer. For each configuration, init adds one
 * connector, tuned by the shared config values. It then sizes the thread pool and installs a root
 * context with sessions, a compression filter and the report servlet. Every incoming request
 * passes through handle, which resets the log id before Jetty dispatches it.
 */
package com.inet.report;

import com.inet.config.ConfigValue;
import com.inet.logging.LogId;
import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.config.validation.server.CertificateKeyReader;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.EnumSet;

import javax.net.ssl.KeyManagerFactory;
import javax.servlet.DispatcherType;
import javax.servlet.ServletException;

import org.eclipse.jetty.server.HttpChannel;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

/**
 * Embedded Jetty server for the report servlet.
 */
public class ReportWebServer extends Server {

    /**
     * Read by init; the first entry's port also names the session cookie, so the list must hold at
     * least one entry.
     */
    private ArrayList<Connector> connectionConfigs;

    private static final ConfigValue<Integer> ACCEPT_QUEUE_SIZE = new ConfigValue<>(ConfigProperty.maxConcurrentRequests);

    private static final ConfigValue<Integer> THREAD_COUNT = new ConfigValue<>(ConfigProperty.maxHttpRequests);

    /**
     * @param connectionConfigs the configs
     */
    public ReportWebServer(ArrayList<Connector> connectionConfigs) {
        this.connectionConfigs = connectionConfigs;
    }

    /**
     * Configure the server.
     *
     * @throws IOException if failed.
     */
    public void init() throws IOException {
        // create the connectors
        for (Connector connectorConfig : connectionConfigs) {
            try {
                // Connectors are added in list order, and a failure stops init with the earlier
                // connectors already added.
                configureConnector(connectorConfig);
            } catch (GeneralSecurityException e) {
                // Keystore and key manager failures are wrapped so that init only declares
                // IOException.
                throw new IOException(e);
            }
        }

        // one thread more than the configured maximum of http requests
        int maxThreads = THREAD_COUNT.get() + 1;
        QueuedThreadPool queuedThreadPool = ((QueuedThreadPool)getThreadPool());
        // One thread is added to the configured request maximum, with a floor of 4: a setting of 2
        // gives 3, which is raised to 4. The cast relies on the server's default pool being
        // Jetty's QueuedThreadPool.
        queuedThreadPool.setMaxThreads(Math.max(maxThreads, 4));
        queuedThreadPool.setIdleTimeout(1000 * 10 /* 10 seconds */);

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        setHandler(context);
        context.setContextPath("/");
        context.setResourceBase("");
        SessionHandler sessionHandler = context.getSessionHandler();
        // 30 * 60 gives an idle session lifetime of 1800 seconds.
        sessionHandler.getSessionManager().setMaxInactiveInterval(30 * 60);
        sessionHandler.addEventListener(new SessionListenerDispatcher());
        FilterHolder gzfh = new FilterHolder(new CompressionFilter());
        gzfh.setInitParameter("minGzipSize", "256");
        gzfh.setInitParameter("mimeTypes",
            "application/crystalclear,image/bmp,text/css,text/x-comma-separated-values,text/html,application/vnd.oasis.opendocument.spreadsheet,application/pdf,application/ps,application/msword,application/javascript,application/x-javascript,application/json,image/svg+xml,text/plain,application/vnd.ms-excel,text/xml");
        context.addFilter(gzfh, "/*", EnumSet.allOf(DispatcherType.class));
        context.addServlet(new ServletHolder(new ReportServlet()), "/");
        // Different ports give different cookie names, for example port 8080 gives SESSIONID8080.
        context.setInitParameter("org.eclipse.jetty.servlet.SessionCookie", "SESSIONID" + connectionConfigs.get(0).getPort());
    }

    private void configureConnector(Connector connectorConfig) throws GeneralSecurityException, IOException {
        ServerConnector connector = null;
        if ("secure".equals(connectorConfig.getType())) {
            KeyStore keyStore = null;
            keyStore = KeyStore.getInstance("JKS");
            // Loading from null creates an empty in-memory keystore, which then holds the
            // configured certificate and its private key under a single alias.
            keyStore.load(null, "jetty".toCharArray());
            CertificateKeyReader certificateReader = connectorConfig.getCertificateReader();
            keyStore.setCertificateEntry("jetty", certificateReader.getCertificate());
            // The certificate chain for the key is just the single configured certificate, and the
            // same password is used here, in kmf.init and for the SSL factory's key manager.
            keyStore.setKeyEntry("jetty", certificateReader.getPrivateKey(), "jetty".toCharArray(), new Certificate[] {certificateReader.getCertificate() });
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(keyStore, "jetty".toCharArray());

            SslContextFactory sslContextFactory = new SslContextFactory(false);
            sslContextFactory.setKeyStore(keyStore);
            sslContextFactory.setKeyStorePassword("jetty");
            sslContextFactory.setKeyManagerPassword("jetty");
            sslContextFactory.setTrustAll(false);
            connector = new ServerConnector(this, sslContextFactory);
        } else {
            connector = new ServerConnector(this);
        }
        // On Windows, address reuse lets another socket bind a port that is already in use, so it
        // is turned off there and turned on elsewhere.
        if (System.getProperty("os.name", "").toLowerCase().indexOf("windows") != -1) {
            connector.setReuseAddress(false);
        } else {
            connector.setReuseAddress(true);
        }
        connector.setPort(connectorConfig.getPort());

        connector.setAcceptQueueSize(ACCEPT_QUEUE_SIZE.get());
        String host = connectorConfig.getBindAddress();
        if (host != null) {
            connector.setHost(host);
        }

        // When no bind address is configured the connector listens on all interfaces, and its name
        // shows 0.0.0.0.
        connector.setName("ServerConnector, bound to host " + (connector.getHost() != null ? connector.getHost() : "0.0.0.0"));

        addConnector(connector);
    }

    @Override
    public void handle(HttpChannel<?> connection) throws IOException, ServletException {
        // The log id is reset and pinned before delegating, so each request begins with a fresh id
        // instead of one left on the pooled thread.
        LogId.reset();
        LogId.pin();

        super.handle(connection);
    }

    /**
     * Starts the server.
     *
     * @throws Exception if failed.
     */
    public void startServer() throws Exception {
        // Starting relies on init having added the connectors and the handler.
        start();
    }

    /**
     * Stops the server.
     *
     * @throws Exception if failed.
     */
    public void stopServer() throws Exception {
        stop();
    }
}
