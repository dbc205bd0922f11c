/*
 * Exposes a report engine's metadata through the DocumentInfo interface, reading each value at
 * call time from the engine, its variable store or its data context instead of copying it at
 * construction. Page numbers are computed anew on every call by a LayoutComputer built from the
 * stored overflow mode, and the signer is looked up from the report factory's context. No method
 * caches a result, so changes made to the engine show up in later calls.
 */
package com.inet.report.html.render2;

import com.inet.report.ReportEngine;
import com.inet.report.ReportFactory;
import com.inet.report.ReportEngine2;
import com.inet.report.ReportSettings;
import com.inet.report.graphics.DocumentInfo;
import com.inet.report.graphics.OverflowMode;
import com.inet.report.layout.node.LayoutComputer;
import com.inet.report.signing.KeyStoreSigner;
import com.inet.report.signing.SignerProvider2;

import java.util.Date;
import java.util.Locale;

/**
 * Document information of a report.
 */
public class ReportInfo implements DocumentInfo {

    /**
     * Source of every returned value; it is held by reference, so later calls see changes made to
     * the report.
     */
    private final ReportEngine2<?> report;

    /**
     * Only used to build the LayoutComputer for page numbers.
     */
    private final OverflowMode context;

    private final String reportName;

    public ReportInfo(ReportEngine2<?> report, OverflowMode context, String reportName) {
        this.report = report;
        this.context = context;
        this.reportName = reportName;
    }

    /**
     * @return the thumbnail or null
     */
    @Override
    public byte[] getThumbnail() {
        return report.getVariableStore().getThumbnailData();
    }

    /**
     * @return the reportTitle
     */
    @Override
    public String getTitle() {
        return report.getVariableStore().getReportTitle();
    }

    /**
     * @return the locale
     */
    @Override
    public Locale getLocale() {
        return report.locale;
    }

    /**
     * @return the data locale
     */
    @Override
    public Locale getDefaultLocale() {
        return report.dataLocale;
    }

    /**
     * @return the page numbers
     */
    @Override
    public int[] getPageNumbers() {
        // A new computer is created on each call, so every call repeats the full position
        // computation for the report.
        LayoutComputer lc = new LayoutComputer(context);
        return lc.computePositions(report);
    }

    /**
     * @return the reportAuthor
     */
    @Override
    public String getAuthor() {
        return report.getVariableStore().getAuthor();
    }

    /**
     * @return the company
     */
    @Override
    public String getCompany() {
        return report.getVariableStore().getComments();
    }

    /**
     * @return the reportCreated
     */
    @Override
    public Date getCreated2() {
        return report.getVariableStore().getCreated();
    }

    /**
     * @return the reportModified
     */
    @Override
    public Date getModified() {
        return report.getCreationDate();
    }

    /**
     * @return the reportKeywords
     */
    @Override
    public String getKeywords() {
        return report.getVariableStore().getKeywords();
    }

    /**
     * @return the reportSubject
     */
    @Override
    public String getSubject() {
        return report.getVariableStore().getSubject();
    }

    /**
     * @return the reportTemplate
     */
    @Override
    public String getTemplate() {
        return report.getVariableStore().getTemplate();
    }

    /**
     * @return the groupCount
     */
    @Override
    public int getRevision() {
        return report.getGroupCount();
    }

    /**
     * @return the signer or null
     */
    @Override
    public KeyStoreSigner getEncryption() {
        // With no factory context there is no signer; otherwise the signer is resolved for the
        // report's document.
        SignerProvider2 context = ReportFactory.getContext();
        if (context == null) {
            return null;
        }
        return context.getSigner(report.getDocument());
    }

    /**
     * @return the clipboard setting
     */
    @Override
    public boolean isPrintable() {
        return report.getDataContext().isClipboardEnabled();
    }

    /**
     * @return the group tree setting
     */
    @Override
    public boolean isReadOnly() {
        return report.getDataContext().isGroupTreeVisible();
    }

    /**
     * @return the printing setting
     */
    @Override
    public boolean isEncrypted() {
        return report.getDataContext().isPrintingEnabled();
    }

    /**
     * @return the printing date
     */
    @Override
    public Date getPrinted() {
        return report.getCreationDate();
    }

    @Override
    public String getApplication() {
        // The application name comes from a static engine method and is the same for every report.
        return ReportEngine.getCreator();
    }

    @Override
    public String[] getCategories() {
        ReportSettings settings = report.getDataContext();
        // With export disabled, the method returns a one-element array holding a fixed marker
        // string instead of the enabled formats.
        if (!settings.isExportEnabled()) {
            return new String[] {"export-not-enabled"};
        }
        return settings.getEnabledFormats();
    }
}
