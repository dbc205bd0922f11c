/*
 * Writes log events as text lines on a PrintStream that can be replaced or closed. Each line gets
 * a prefix of module, level, timestamp and thread id, and a message with several lines repeats the
 * prefix on every line. A Throwable prints its stack trace: the first line keeps the event's level
 * and the rest is written at TRACE. When the filter suppresses the trace, only the exception's
 * toString is written. The timestamp format is shared by all instances and is replaced when the
 * logDateFormat setting is parsed.
 */
package com.inet.logging;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

import javax.annotation.Nonnull;

import com.inet.config.ConfigValue;
import com.inet.report.config.d.b.defaults.ConfigProperty;

/**
 * LogAppender that appends events to a PrintStream.
 *
 */
class StreamAppender implements LogAppender {

    /**
     * Null turns output off: append then drops events, and close sets it to null.
     */
    private PrintStream out;

    private LogFilter filter;

    /**
     * Static and shared by all instances; the initial pattern gives month/day followed by 24-hour
     * time.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("M/d H:mm:ss");

    static {
        new ConfigValue<DateFormat>(ConfigProperty.logDateFormat) { // ensure that this property setter is registered

            protected DateFormat createFormat(@Nonnull String value) throws IllegalArgumentException {
                // A blank setting falls back to the property's default pattern instead of an empty
                // format.
                if (value.trim().isEmpty()) {
                    value = ConfigProperty.logDateFormat.getDefault();
                }
                dateFormat = new SimpleDateFormat(value);
                return dateFormat;
            }

            @Override
            protected DateFormat parseValue(String rawValue) throws IllegalArgumentException {
                return createFormat(rawValue);
            }
        };
    }

    StreamAppender() {
        out = System.out;
        filter = new LogFilter();
    }

    /**
     * Appends the events to the PrintStream. This is a response to the
     * Appender interface.
     */
    @Override
    public void append(@Nonnull LogEvent event) {
        // The field is read once, so a setLogStream or close made in between cannot null it
        // between the check and the writes.
        PrintStream s = out;
        if (s != null) {
            Object msg = event.getMessage();
            if (msg instanceof Throwable) {
                logException(s, (Throwable)msg, event);
            } else {
                writeLine(s, event.getModule(), event.getLevel(), String.valueOf(msg), event.getThreadId());
            }
        }
    }

    /**
     * Log an a stack trace.
     */
    private void logException(@Nonnull PrintStream log, @Nonnull final Throwable ex, LogEvent event) {
        if (!filter.accept(event)) {
            StringWriter str = new StringWriter();
            PrintWriter pr = new PrintWriter(str);
            ex.printStackTrace(pr);
            String stack = str.toString();
            // For example, a trace of "java.io.IOException: x\n\tat A.b" gives the header line at
            // the event's level and the frame line at TRACE.
            int firstLine = stack.indexOf("\n");
            if (firstLine >= 0) {
                writeLine(log, event.getModule(), event.getLevel(), stack.substring(0, firstLine), event.getThreadId());
                writeLine(log, event.getModule(), LogLevel.TRACE, stack.substring(firstLine), event.getThreadId());
            } else {
                writeLine(log, event.getModule(), event.getLevel(), ex.toString(), event.getThreadId());
            }
        } else {
            // A filter that returns true suppresses the stack, leaving only the exception's
            // toString.
            writeLine(log, event.getModule(), event.getLevel(), ex.toString(), event.getThreadId());
        }
    }

    private static final void writeLine(@Nonnull PrintStream out, String module, LogLevel level, String msg, String id) {
        String line = '[' + module + ',' + level + ',' + dateFormat.format(new Date()) + ',' + id + "] ";
        // Both \n and \r act as delimiters and empty tokens are skipped, so \r\n makes no blank
        // line and an empty message prints nothing.
        StringTokenizer tkn = new StringTokenizer(msg, "\n\r");
        while (tkn.hasMoreTokens()) {
            out.println(line + tkn.nextToken());
        }
    }

    void setLogStream(PrintStream out) {
        this.out = out;
    }

    PrintStream getLogStream() {
        return out;
    }

    void close() {
        if (out != null) {
            // System.out and System.err are detached but never closed.
            if (out != System.out && out != System.err) {
                out.close();
            }
            out = null;
        }
    }

    void setFilter(LogFilter filter) {
        this.filter = filter;
    }
}
