package com.inet.logging;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 *
 * This class manages the mapping of log events for loggers to appenders.
 *
 */
public class LogManager {

    private static final Map<String, Logger> loggers = new ConcurrentHashMap<String, Logger>();

    private static final List<LogAppender> appenders = new ArrayList<LogAppender>();

    /**
     * Snapshot read without a lock by dispatch(). toArray into this array null-terminates it after
     * a removal, so readers stop at the first null.
     */
    private static LogAppender[] appenderArray = new LogAppender[0];

    private static final List<LogAppender> preAppenders = new ArrayList<LogAppender>();

    private static LogAppender[] preAppenderArray = new LogAppender[0];

    private static SourceProvider sourceProvider = new SourceProvider();

    private final static StreamAppender streamAppender = new StreamAppender();

    private static volatile Thread spoolerThread;

    private static Logger configLogger;

    static {
        // Failures are only printed, so the class still loads and logging falls back to
        // getDefaultLogger().
        try {
            addAppender(streamAppender);
            configLogger = LogManager.getLogger("Config");
            // At exit the daemon spooler hands every queued event to the appenders before the JVM stops.
            Runtime.getRuntime().addShutdownHook(new Thread(LogManager::drain, "Logging Spooler drain"));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Start the thread to dispatch the log events.
     */
    private static void startSpooler() {
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                LogId.setID("logger");
                // The loop keeps running after shutdown() until the queue is drained, so queued
                // events are not lost.
                while (spoolerThread != null || !LogQueue.isEmpty()) {
                    try {
                        dispatch(LogQueue.take(), appenderArray);
                    } catch (InterruptedException e) {
                        // The interrupt from shutdown() ends the loop once the queue is empty.
                        spoolerThread = null;
                    } catch (Throwable e) {
                        // On this thread log() dispatches directly, so the spooler never blocks on
                        // the queue it alone drains.
                        LogManager.getDefaultLogger().debug(e);
                    }
                }
                LogManager.getDefaultLogger().debug("Logging Spooler stopped");
            }
        }, "Logging Spooler");
        // Daemon thread, so logging never keeps the JVM alive.
        t.setDaemon(true);
        spoolerThread = t;
        t.start();
    }

    /**
     * <b>INTERNAL</b> Stops the spooler thread and closes the stream appender.
     */
    public static void shutdown() {
        drain();
        streamAppender.close();
    }

    /**
     * Stops the spooler thread and waits until it has dispatched the queued events; later events are dispatched
     * directly.
     */
    private static void drain() {
        Thread t = spoolerThread;
        spoolerThread = null;
        if (t != null) {
            t.interrupt();
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Return the logger for the given name.
     *
     * @param name the name of the logging module
     * @return the logger for the given name.
     */
    @Nonnull
    public static Logger getLogger(@Nonnull String name) {
        // Double-checked under the loggers lock. The first request configures the file output and
        // starts the spooler exactly once.
        if (spoolerThread == null) {
            synchronized (loggers) {
                // The null check covers calls that arrive while this class's static fields are
                // still being initialized.
                if (spoolerThread == null && streamAppender != null) {
                    FileAppender2.reconfigure();
                    startSpooler();
                }
            }
        }
        String orgName = name;
        name = toModuleName(name);
        Logger logger = loggers.get(name);
        if (logger == null) {
            if (!orgName.equalsIgnoreCase(name)) {
                getDefaultLogger().debug("Changed '" + orgName + "' to '" + name + "'");
            }
            // Loggers are keyed by module name, so all classes that map to the same module share
            // one logger and one level.
            logger = new ConfiguredLogger(name);
            loggers.put(name, logger);
        }
        return logger;
    }

    /**
     * Return a friendly name of the module.
     *
     * @param name the Java class / name
     * @return the friendly module name
     */
    @Nonnull
    private static String toModuleName(@Nonnull String name) {
        if (name.startsWith("waffle.")) {
            return "Authentication";
        } else if (name.startsWith("com.bradmcevoy.")) {
            return "Webdav";
        } else if (name.startsWith("org.compass.")) {
            return "Lucene";
        } else if (name.startsWith("net.sf.ehcache.")) {
            return "Cache";
        } else if (name.startsWith("com.asual.lesscss.")) {
            return "Theme";
        }
        int idx = name.indexOf('.');
        if (idx > 0) {
            String n = null;
            // A first segment longer than three characters is the module. For example, "mylib.Foo"
            // gives "Mylib", while "com.inet.report.Engine" uses the second segment and gives
            // "Report".
            if (idx > 3) {
                n = name.substring(0, idx);
            } else {
                idx = name.indexOf('.', idx + 1);
                if (idx > 0) {
                    int idx2 = name.indexOf('.', idx + 1);
                    // Names with fewer than three segments, or an empty second segment, are left
                    // unchanged.
                    if (idx2 > 0 && idx2 - idx > 1) {
                        n = name.substring(idx + 1, idx2);
                    }
                }
            }
            if (n != null) {
                char ch = n.charAt(0);
                if (Character.isLowerCase(ch)) {
                    n = Character.toUpperCase(ch) + n.substring(1);
                }
                if (name.startsWith("org.apache.")) {
                    // For example, "org.apache.commons.logging" gives "Apache Commons".
                    n = "Apache " + n;
                }
                name = n;
            }
        }
        return name;
    }

    /**
     * Returns a list of logger names sorted by name.
     *
     * @return list of logger names
     */
    public static List<String> getLoggerNames() {
        Object[] list = loggers.keySet().toArray();
        Arrays.sort(list);
        // Fixed-size list backed by the sorted array.
        return (List)Arrays.asList(list);
    }

    /**
     * Adds a new appender to the list of appenders.
     */
    public static void addAppender(LogAppender newAppender) {
        if (newAppender == null) {
            throw new NullPointerException("LoggingAppender is null");
        }
        synchronized (appenders) {
            appenders.add(newAppender);
            appenderArray = appenders.toArray(appenderArray);
        }
    }

    /**
     * Remove appender from the list of pre appenders.
     */
    public static void removePreAppender(LogAppender appender) {
        synchronized (preAppenders) {
            preAppenders.remove(appender);
            preAppenderArray = preAppenders.toArray(preAppenderArray);
        }
    }

    /**
     * Adds a new appender to the list of pre appenders.<br>
     * Pre appenders are called in the logging thread before the event is passed to the spooler thread.
     */
    public static void addPreAppender(LogAppender newAppender) {
        if (newAppender == null) {
            throw new NullPointerException("LoggingAppender is null");
        }
        synchronized (preAppenders) {
            preAppenders.add(newAppender);
            preAppenderArray = preAppenders.toArray(preAppenderArray);
        }
    }

    /**
     * Remove appender from the list of appenders.
     */
    public static void removeAppender(LogAppender appender) {
        synchronized (appenders) {
            appenders.remove(appender);
            appenderArray = appenders.toArray(appenderArray);
        }
    }

    public static void setLogStream(PrintStream out) {
        streamAppender.setLogStream(out);
    }

    public static PrintStream getLogStream() {
        return streamAppender.getLogStream();
    }

    public static void setSourceProvider(SourceProvider sourceProvider) {
        LogManager.sourceProvider = sourceProvider;
    }

    /**
     * Adds a factory of the source of the log events; the first source that is not null is used.
     *
     * @param factory the factory
     */
    public static void addSourceFactory(SourceFactory factory) {
        SourceProvider previous = sourceProvider;
        sourceProvider = new SourceProvider() {
            @Override
            public Object getSource() {
                Object source = factory.getSourceDescription().getSource();
                return source != null ? source : previous.getSource();
            }
        };
    }

    public static void setFilter(LogFilter filter) {
        streamAppender.setFilter(filter);
    }

    /**
     * There is no logger defined for the internal use of the logging.
     *
     * @return the logger to use for tasks internal to the Logging feature
     */
    @Nonnull
    public static Logger getDefaultLogger() {
        // Until configLogger is set during static initialization, a console-only fallback logger
        // is returned.
        if (configLogger != null) {
            return configLogger;
        }
        return new AbstractLogger("Config") {

            @Override
            protected void log(LogLevel level, Object message) {
                if (message instanceof Throwable) {
                    ((Throwable)message).printStackTrace();
                } else {
                    // The fallback prints only levels with a value of 1 or less; exceptions always
                    // print their stack trace.
                    if (level.getValue() <= 1) {
                        System.out.println(message);
                    }
                }
            }
        };
    }

    /**
     * @return the default logger, see {@link #getDefaultLogger()}
     */
    @Nonnull
    public static Logger getLogger() {
        return getDefaultLogger();
    }

    /**
     * @return the logger of the configuration
     */
    @Nonnull
    public static Logger getConfigLogger() {
        return getDefaultLogger();
    }

    /**
     * @return the logger of the application
     */
    @Nonnull
    public static Logger getApplicationLogger() {
        return getLogger("Application");
    }

    /**
     * This the logging method used by all loggers. We will create a LoggingEvent and pass it on to the currently
     * registered LoggingAppender.
     *
     * @param name the name of the logger who is making the call.
     * @param level the resolved level for this logging event.
     * @param msg the message object to log.
     */
    static void log(String name, LogLevel level, Object msg) {
        // The source and id are taken here because LogId is thread-local and the appenders may run
        // on the spooler thread.
        LogEvent loggingEvent = new LogEvent(name, sourceProvider.getSource(), level, msg, LogId.getID());
        // Pre-appenders run synchronously on the calling thread, before queuing.
        dispatch(loggingEvent, preAppenderArray);
        Thread spooler = spoolerThread;
        // Dispatch is direct when there is no spooler or when the caller is the spooler, because
        // put() there could wait forever on a full queue.
        if (spooler != null && spooler != Thread.currentThread()) {
            LogQueue.put(loggingEvent);
        } else {
            dispatch(loggingEvent, appenderArray);
        }
    }

    /**
     * This is the method that actually fires the events to the appenders.
     *
     * @param event the logging event to fire.
     * @param appenderArray the array of appenders.
     */
    static void dispatch(@Nonnull LogEvent event, LogAppender[] appenderArray) {
        for (LogAppender appender : appenderArray) {
            // A null marks the end of the array written by toArray after a removal.
            if (appender == null) {
                break;
            }
            appender.append(event);
        }
    }
}
