/*
 * Turns a format name into a DocumentWriter and supplies the layout objects an export uses.
 * getWriter builds the writer from the name on its first call and caches it. createPass wraps a
 * writer in a DefaultLayoutDispatcher. createCommand picks the PaintSink for painting, based on
 * the writer's renderer.
 */
package com.inet.report.html.render2;

import com.inet.report.font3.ConfigPdfOptions;
import com.inet.report.font3.PdfExporter;
import com.inet.report.graphics.DocumentWriter;
import com.inet.report.graphics.GraphicsProvider;
import com.inet.report.graphics.TableWriter;
import com.inet.report.html2.HtmlExporter;
import com.inet.report.odf.style.OdsDocumentWriter;
import com.inet.report.postscript.PsDocumentWriter;
import com.inet.report.rtf.RtfDocumentWriter;
import com.inet.report.text.layout.TxtDocumentWriter;

import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * the factory for different export formats
 *
 *
 */
public class ExportFormat implements Serializable {

    private final String format;
    /**
     * Null until the first getWriter call, which sets it once.
     */
    private DocumentWriter writer;

    /**
     * constructor
     *
     * @param format the export format
     */
    ExportFormat(String format) {
        this.format = format;
    }

    /**
     * Get the document writer
     *
     * @return the document writer
     */
    DocumentWriter getWriter() {
        if (writer == null) {
            writer = createWriter();
        }
        return writer;
    }

    private DocumentWriter createWriter() {
        if (format == null) {
            throw new NullPointerException("Format is null");
        } else if (format.startsWith("htm") && !"htm.zip".equals(format)) {
            String subPath = format.substring(3);
            return new HtmlExporter(subPath);
        } else if ("ods".equals(format)) {
            return new OdsDocumentWriter();
        } else if ("htm.zip".equals(format)) {
            String subPath = format.substring(7);
            return new HtmlExporter(subPath);
        } else if ("ps".equals(format)) {
            // The PostScript names differ only in the level passed: ps gives 1, ps2 gives 2, ps3
            // gives 3.
            return new PsDocumentWriter(1);
        } else if ("ps2".equals(format)) {
            return new PsDocumentWriter(2);
        } else if ("ps3".equals(format)) {
            return new PsDocumentWriter(3);
        } else if ("pdf".equals(format)) {
            return new PdfExporter(new ConfigPdfOptions());
        } else if ("rtf".equals(format)) {
            return new RtfDocumentWriter();
        } else if ("txt".equals(format)) {
            return new TxtDocumentWriter();
        } else {
            // Unmatched names, such as an upper-case PDF, fail here on the first getWriter call.
            throw new IllegalStateException("Unknown format: " + format);
        }
    }

    /**
     * Create a pass
     *
     * @param writer document writer
     * @return the layout pass
     */
    @Nonnull
    LayoutDispatcher createPass(DocumentWriter writer) {
        return new DefaultLayoutDispatcher(writer);
    }

    /**
     * Create a command
     *
     * @param owner the owner
     * @param writer the writer
     * @param lastCommand last command
     * @return the command
     */
    @Nonnull
    PaintSink createCommand(HtmlPageRenderer owner, DocumentWriter writer, PaintSink lastCommand) {
        // A TableWriter renderer gets a new HtmlLayoutBuilder linked to the previous sink, so
        // lastCommand must then be null or an HtmlLayoutBuilder for the cast to succeed.
        GraphicsProvider r = writer.getRenderer();
        if (r instanceof TableWriter) {
            return new HtmlLayoutBuilder(owner, writer.getTableWriter(), (HtmlLayoutBuilder)lastCommand, r);
        }
        // Other renderers reuse the previous sink; a LineLayout is made only when there is none.
        if (lastCommand != null) {
            return lastCommand;
        }
        return new LineLayout(owner);
    }

    /**
     * @return the export format
     */
    public String getFormat() {
        return format;
    }

}
