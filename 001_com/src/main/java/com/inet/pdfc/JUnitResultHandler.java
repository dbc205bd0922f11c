/*
 * Turns the outcome of a PDF comparison into JUnit assertions. addResult counts the differences on
 * every page of a report and fails the test once that count passes the configured per-file
 * maximum. notifyException fails the test with the exception's stack trace. Ignore strings are
 * registered per document name through addIgnores; they must be added before results arrive,
 * because each difference is checked against them at the moment it is counted.
 */
package com.inet.pdfc;

import com.inet.pdfc.config.IConfiguration;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.results.IDifference;
import com.inet.pdfc.results.IPageResult;
import com.inet.pdfc.results.IReportResult;
import com.inet.pdfc.results.IResultHandler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.Assert;

/**
 * A result handler that automatically fails a JUnit test if the PDF file
 * comparison failed.
 */
public class JUnitResultHandler implements IResultHandler {

    /**
     * Maps a document name, as returned by IReportResult.getName, to a set of substrings. A
     * difference of that document whose formatted message contains any of these substrings is not
     * counted. The set drops duplicate ignore strings.
     */
    private final HashMap<String, HashSet<String>> ignoredMessages = new HashMap<>();

    private final IConfiguration configuration;

    /**
     * Instantiates a configured handler for JUnit failure development.
     * 
     * @param configuration
     *            for comparison and data procession
     */
    public JUnitResultHandler(IConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void addResult(IReportResult result) {
        List<IPageResult> pageResults = result.getPageResults();
        // The count restarts at zero for each report, so the limit applies per file. Example: with
        // a maximum of 2, the first and second counted differences pass and the third fails the
        // test with its own message. With a maximum of 0, the first counted difference fails it.
        int max = configuration.getInt(PDFCProperty.MAX_ERRORS_PER_FILE);
        int currentErrors = 0;
        if (pageResults.size() > 0) {
            for (IPageResult pageResult : pageResults) {
                nextDifference: for (IDifference diff : pageResult.getDifferences()) {
                    if (ignoredMessages.containsKey(result.getName())) {
                        // The ignore check matches against the same localized status text a
                        // failure would show. An ignore string can therefore match the file name,
                        // the page number or the description.
                        String message =
                                Messages.getMsg("Status.DifferencesFound", result.getName(), pageResult.getPageNumber(), diff.getDescription());
                        for (String ignoreMessage : ignoredMessages.get(result.getName())) {
                            if (message.contains(ignoreMessage)) {
                                // Moves on to the next difference without counting this one.
                                continue nextDifference;
                            }
                        }
                    }
                    currentErrors++;

                    if (currentErrors > max) {
                        Assert.fail(Messages.getMsg("Status.DifferencesFound", result.getName(), pageResult.getPageNumber(), diff.getDescription()));
                    }

                }
            }

        }
    }

    /**
     * Adds a {@link String} to ignore for the specified PDF file.
     * 
     * @param docName
     *            the name of the PDF file.
     * @param ignoreMessage
     *            the message that you want to ignore.
     */
    public void addIgnores(String docName, String ignoreMessage) {
        // Creates the set for a document when its first ignore string is added.
        if (ignoredMessages.get(docName) == null) {
            ignoredMessages.put(docName, new HashSet<>());
        }
        ignoredMessages.get(docName).add(ignoreMessage);
    }

    @Override
    public void finish() {

    }

    @Override
    public void notifyPageResultDone(IPageResult result) {

    }

    @Override
    public void notifyException(String name, Throwable ex) {
        // Assert.fail throws, so the first reported exception ends the test. The stack trace is
        // embedded in the failure message so it appears in the JUnit report.
        StringWriter errorStringWriter = new StringWriter();
        ex.printStackTrace(new PrintWriter(errorStringWriter));
        Assert.fail("Failed due to an exception: " + errorStringWriter.toString());
    }
}
