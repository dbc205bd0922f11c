/*
 * Recognizes PDF input and turns it into the comparison model's Document by handing the bytes or
 * the file to PDFDocument. Detection looks for the "%PDF-" header within the first 16 KiB instead
 * of trusting the extension, and the file variant of canRead reads that prefix and delegates to
 * the byte variant. Both readDocument variants translate parser failures into PdfcException, with
 * decryption failures becoming PasswordException. Font generation events from the parser are
 * passed on to every DocumentFontListener registered with the plugin manager.
 */
package com.inet.pdfc.plugin.pdfparser;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.pdfc.PDFCCorePlugin;
import com.inet.pdfc.error.PdfcErrorCode;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.plugin.interfaces.DocumentFontListener;
import com.sun.pdfview.ArrayBuffer;
import com.sun.pdfview.FileBuffer;
import com.sun.pdfview.decrypt.PDFDecrypter;
import com.sun.pdfview.error.PDFParseException;
import com.sun.pdfview.font.FontGenerationListener;

import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@InternalApi
public class PDFDocumentFactory implements DocumentFactory
{
    /**
     * Localized texts for this plugin, looked up with PDFParserPlugin as the reference class; used
     * here for the document type name.
     */
    private static final I18nMessages messages = new I18nMessages("com.inet.pdfc.plugin.pdfparser.structure.i18n.ConfigStructure", PDFParserPlugin.class);

    @Override
    public Set<String> getSupportedFileExtensions()
    {
        // A new set is built on every call; the extension is lower case and has no leading dot.
        return new HashSet<String>()
        {
            {
                add("pdf");
            }
        };
    }

    @Override
    public String getDocumentTypeName(Locale locale)
    {
        return messages.getMsg(locale, "plugin.pdf.docname");
    }

    @Override
    public boolean canRead(String fileName, byte[] bytes)
    {
        // Input shorter than 8 bytes is rejected before any scanning.
        if (bytes == null || bytes.length < 8)
        {
            return false;
        }
        // Names containing "toimage" in any letter case are refused even when the content is a
        // PDF.
        if (fileName.toLowerCase().contains("toimage"))
        {
            return false;
        }
        // The marker may start at any offset below 16384, and subtracting 4 keeps bytes[i + 4] in
        // range. Example: a 10-byte array gives limit 6, so i runs 0 to 5 and the last check reads
        // index 9; the 16384-byte buffer from the file variant gives limit 16380.
        int limit = Math.min(bytes.length - 4, 0x4000);
        for (int i = 0; i < limit; i++)
        {
            if (bytes[i] == '%' && bytes[i + 1] == 'P' && bytes[i + 2] == 'D' && bytes[i + 3] == 'F' && bytes[i + 4] == '-')
            {
                return true;
            }

        }
        return false;
    }

    @Override
    public boolean canRead(String fileName, File file)
    {
        // Missing paths, directories and files shorter than 8 bytes are rejected without being
        // opened.
        if (file == null || !file.isFile() || file.length() < 8)
        {
            return false;
        }
        if (fileName.toLowerCase().contains("toimage"))
        {
            return false;
        }
        try (InputStream is = new FileInputStream(file))
        {
            // Only the first 16 KiB are read; for shorter files the rest of the array stays zero
            // and cannot form the marker. The byte check is given file.getName() rather than
            // fileName, so the "toimage" test runs again on the file's own name.
            byte[] bytes = new byte[0x4000];
            is.read(bytes);
            return canRead(file.getName(), bytes);
        }
        catch (IOException e)
        {
            // An unreadable file is logged at debug level and reported as not readable.
            PDFCCorePlugin.LOGGER_CORE.debug(e);
            return false;
        }
    }

    @Override
    public Document readDocument(byte[] bytes, String fileName, String password) throws PdfcException
    {
        try
        {
            // A decryption failure is rethrown as PasswordException carrying its cause, the file
            // name and whether a password was used; any other parse error becomes a generic
            // PdfcException.
            return new PDFDocument(ArrayBuffer.wrap(bytes), fileName, password, getFontGenerationListener());
        }
        catch (PDFDecrypter.DecryptionExcpetion e)
        {
            throw new PasswordException(e.getCause(), e.getFilename(), e.wasUsingPassword());
        }
        catch (PDFParseException e)
        {
            throw PdfcException.create(e);
        }

    }

    /**
     * @see DocumentFactory#readDocument(String, File, String)
     * Read a PDF file
     */
    @Override
    public Document readDocument(String fileName, File file, String password) throws PdfcException
    {
        try
        {
            // The FileBuffer is closed as soon as the PDFDocument constructor returns or throws;
            // an IOException from opening or closing it maps to cannotReadDocument.
            try (FileBuffer buffer = new FileBuffer(file)) {
                return new PDFDocument(buffer, fileName, password, getFontGenerationListener());
            }
        }
        catch (PDFDecrypter.DecryptionExcpetion e)
        {
            throw new PasswordException(e.getCause(), e.getFilename(), e.wasUsingPassword());
        }
        catch (PDFParseException e)
        {
            throw PdfcException.create(e);
        }
        catch (IOException e)
        {
            throw PdfcException.create(PdfcErrorCode.cannotReadDocument, e);
        }
    }

    @Override
    public FontGenerationListener getFontGenerationListener()
    {
        // Stays null when no DocumentFontListener extension is registered, so the parser then
        // receives no listener at all.
        DocumentFontListenerBridge value = null;
        List<DocumentFontListener> extensionPoints = PluginManager.get(DocumentFontListener.class);
        if (extensionPoints.size() > 0)
        {
            value = new DocumentFontListenerBridge(extensionPoints);
        }
        return value;
    }

    /**
     * Adapter from the parser's FontGenerationListener to the DocumentFontListener extensions; it
     * keeps its own copy of the list taken at construction, so later changes to the passed list
     * are not seen.
     */
    private class DocumentFontListenerBridge implements FontGenerationListener
    {

        private List<DocumentFontListener> listeners;

        public DocumentFontListenerBridge(List<DocumentFontListener> extensionPoints)
        {
            listeners = new ArrayList<DocumentFontListener>();
            if (extensionPoints != null)
            {
                listeners.addAll(extensionPoints);
            }
        }

        /**
         * @see com.sun.pdfview.font.FontGenerationListener#fontGenerated(java.awt.Font,
         *      byte[])
         */
        @Override
        public void fontGenerated(Font fontData, byte[] data)
        {
            // Each listener receives the same Font and byte array, in list order.
            for (DocumentFontListener listener : listeners)
            {
                listener.fontGenerated(fontData, data);
            }
        }
    }
}
