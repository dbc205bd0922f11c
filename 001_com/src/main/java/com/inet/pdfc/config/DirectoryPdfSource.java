package com.inet.pdfc.config;

import com.inet.pdfc.i18n.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Represents a directory, containing multiple {@link PdfSource}. They can be
 * retrieved with {@link #getPdfSource(String) name}.
 */
public class DirectoryPdfSource {

    /**
     * Keyed by normalized name, so a source with an equal normalized name replaces an earlier one.
     * The TreeMap order is case-sensitive, and getPdfSources re-sorts.
     */
    private Map<String, PdfSource> pdfSources = new TreeMap<String, PdfSource>();

    private String name;

    /**
     * For subclasses that fill the collection themselves through addPdfSource.
     */
    protected DirectoryPdfSource(String name) {
        this.name = name;
    }

    /**
     * Create a PdfSource that transforms the given {@link File} into a
     * virtual directory.
     * 
     * @param directory
     *            to convert into a pdf source.
     * @throws IllegalArgumentException
     *             if the given file does not exist or is not a directory.
     */
    public DirectoryPdfSource(File directory) {
        if (!directory.exists()) {
            throw new IllegalArgumentException(Messages.getMsg("Error.DoesNotExist", directory.getPath()));
        }
        if (!directory.isDirectory()) {
            throw new IllegalArgumentException(Messages.getMsg("Error.NotDiretory", directory.getPath()));
        }
        name = directory.getName();

        // listFiles returns null on an I/O error, which yields an empty collection. Only direct
        // children are read, with no recursion.
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                // Unreadable files are skipped here so the FilePdfSource constructor does not
                // throw for them.
                if (!file.canRead() || file.isDirectory()) {
                    continue;
                }
                String name = file.getName();
                // The extension is matched case-insensitively, so "a.PDF" is included.
                if (name.toLowerCase().endsWith(".pdf")) {
                    addPdfSource(new FilePdfSource(file));
                }
            }
        }
    }

    /**
     * Create a PdfSource that manages a collection of other PdfSources under
     * the given name.
     * 
     * @param name
     *            the name of this collection.
     * @param pdfS
     *            containing the PdfSources of this collection.
     */
    public DirectoryPdfSource(String name, PdfSource... pdfS) {
        this.name = name;
        // A null array gives an empty collection.
        if (pdfS != null) {
            for (PdfSource pdf : pdfS) {
                addPdfSource(pdf);
            }
        }
    }

    protected void addPdfSource(PdfSource pdfSource) {
        pdfSources.put(normalize(pdfSource.getName()), pdfSource);
    }

    private String normalize(String relName) {
        // Only the extension is lowered, so "Report.PDF" becomes "Report.pdf". The rest keeps its
        // case, which makes lookups case-sensitive apart from the extension.
        if (relName.toLowerCase().endsWith(".pdf")) {
            relName = relName.substring(0, relName.length() - 4) + ".pdf";
        }
        return relName;
    }

    /**
     * @return all PdfSources that have been registered to this directory.
     */
    public List<PdfSource> getPdfSources() {
        ArrayList<PdfSource> list = new ArrayList<PdfSource>(pdfSources.values());
        // Sorted with PdfSource.compareTo, which is case-insensitive first.
        Collections.sort(list);
        return list;
    }

    /**
     * Get the {@link PdfSource} identified by the given name. If this
     * directory does not contain a pdf with the given name, <code>null</code> is returned.
     * 
     * @param name
     *            the name of the pdf.
     * @return the pdf source with the given name, <code>null</code> otherwise.
     */
    public PdfSource getPdfSource(String name) {
        // The name is normalized like the keys, so a ".pdf" extension in any case becomes ".pdf". For
        // example, "Report.PDF" is looked up as "Report.pdf".
        String normalized = normalize(name);
        return pdfSources.get(normalized);
    }

    /**
     * @return name of this collection of pdf sources.
     */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // For example: "DirectoryPdfSource: docs, 3 Files".
        return getClass().getSimpleName() + ": " + name + ", " + pdfSources.size() + " Files";
    }
}
