package com.inet.report.cache2;

import com.inet.report.DbField;
import com.inet.report.ReportEngine;
import com.inet.report.ReportElementUtils;
import com.inet.report.ReportEngine2;
import com.inet.report.ReportException2;
import com.inet.report.ReportExceptions;
import com.inet.report.ReportField;
import com.inet.report.ReportFactory;
import com.inet.report.ReportHelper;
import com.inet.report.RangeValue;
import com.inet.report.SqlField;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.formula.numeric.BigNumber;
import com.inet.report.cache3.ElementList;
import com.inet.report.cache3.NamedList;
import com.inet.report.rows.RowSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Writes a report together with its received data into a core file archive.
 *
 */
public class CoreFileWriter {

    /**
     * Set once the report file has been written; every later archive access reopens the file
     * through this path.
     */
    private Path archivePath;

    /**
     * Creates the file.
     *
     * @param engine the engine to save.
     * @throws IOException if we are not a ZIP or we cant write.
     * @throws ReportException2 if the report cannot be saved.
     */
    public CoreFileWriter(ReportEngine2<?> engine) throws IOException, ReportException2 {
        ReportEngine report = engine.getDocument();
        URL url = report.getReportUrl();

        // use only the path of the url to prevent writing url args in the output file
        String fileName = new File(URLDecoder.decode(url.getPath(), "UTF-8")).getName();
        // A URL path ending in a separator gives an empty name, so the report title is used
        // instead, or "" when there is none.
        if (fileName.isEmpty()) {
            fileName = report.getReportTitle();
            if (fileName == null) {
                fileName = "";
            }
        }

        // Drops the extension so the temp file is "CCcore.sales.<random>.rpt" rather than
        // "CCcore.sales.rpt.<random>.rpt".
        if (fileName.endsWith(".rpt")) {
            fileName = fileName.substring(0, fileName.length() - 4);
        }

        final File dumpDirectory = CoreFileConfig.getDirectory();
        // The "CCcore." prefix keeps the prefix above the three-character minimum of
        // createTempFile even for an empty name; a null directory means the system temp directory.
        final File outputFile = File.createTempFile("CCcore." + fileName + '.', ".rpt", dumpDirectory);
        if (outputFile.getParent() == null) {
            // the temp file has no parent directory
            if (ReportHelper.isError()) {
                ReportHelper.error("The core file prefix is invalid and contains no path info: \"" + CoreFileConfig.getPrefix() + "\".");
            }
            if (ReportHelper.isInfoEnabled()) {
                ReportHelper.info("Could not capture data.");
            }
            return;
        }
        // The saved report file doubles as a ZIP archive; all core data is added to it afterwards
        // as entries under "CoreData".
        ReportFactory.saveReport(outputFile, report);
        // Resets the report URL to the source location, whatever the save set it to.
        report.setReportUrl(url);

        writeTimezone(outputFile);
    }

    /**
     * Stores the ID of the current default timezone in the archive.
     */
    private void writeTimezone(File outputFile) throws IOException {
        archivePath = outputFile.toPath();
        try (FileSystem zipfs = openArchive()) {
            // Files.newOutputStream does not create parent directories inside the ZIP file system,
            // so "CoreData" must exist before any entry is written.
            Files.createDirectories(zipfs.getPath("CoreData"));
            try (OutputStream os = Files.newOutputStream(zipfs.getPath("CoreData", "timezone"))) {
                os.write(TimeZone.getDefault().getID().getBytes(Charset.forName("UTF8")));
            }
        }
    }

    private FileSystem openArchive() throws IOException {
        // A null loader searches only installed providers. Closing the returned file system
        // flushes its changes into the file, so each caller opens and closes it around one write.
        return FileSystems.newFileSystem(archivePath, (ClassLoader) null);
    }

    /**
     * Writes the binary data to the file of the core file.
     *
     * @param engine the engine to saves.
     * @throws ReportException2 if anything happened with the engine.
     */
    public void writeBinaryCore(ReportEngine2<?> engine) throws ReportException2 {
        try {
            String name = CoreDataUtils.getDataEntryName(engine);
            if (ReportHelper.isInfoEnabled()) {
                ReportHelper.info("write binary core called: " + name);
            }
            // Without received page output there is nothing to capture, and no entry is written.
            if (engine.getPageStore() == null) {
                if (ReportHelper.isInfoEnabled()) {
                    ReportHelper.info("writing core file failed because of no received data");
                }
                return;
            }
            // The data starts at offset 16; the first 16 bytes stay zero.
            OutputBuffer buffer = new OutputBuffer();
            // reserve 16 leading bytes
            buffer.write(new byte[16]);
            writeData(engine, buffer);
            // The buffer is closed before its bytes are read.
            buffer.close();

            try (FileSystem zipfs = openArchive()) {
                Path path = zipfs.getPath("CoreData", name);
                // The first data written under a name wins; a later call with the same name writes
                // neither the data nor its properties.
                if (Files.exists(path)) {
                    if (ReportHelper.isDebug()) {
                        ReportHelper.debug("Core path '" + path + "' already exists. Duplicate will be skipped.");
                    }
                } else {
                    try (OutputStream os = Files.newOutputStream(path)) {
                        os.write(buffer.getBuffer());
                    }

                    try (OutputStream os = Files.newOutputStream(zipfs.getPath("CoreData", name + ".properties"))) {
                        Properties properties = new Properties();
                        properties.setProperty("sortExecutedOnDB", Boolean.toString(ReportElementUtils.isFlagged(engine.getDocument().getDataSources())));
                        properties.store(os, "");
                    }
                }
            }
        } catch (Throwable e) {
            // Every failure, including Errors, reaches the caller as a ReportException2.
            throw ReportExceptions.wrap(e);
        }
    }

    /**
     * Writes a value to an output buffer.
     *
     * @param output the target buffer.
     * @param value the object.
     */
    public void writeValue(OutputBuffer output, Object value) {
        // Each value is one tag byte followed by its payload. Time and Timestamp extend
        // java.util.Date, and BigDecimal is a Number, so they are tested before Date and the
        // generic Number branch.
        if (value == null) {
            output.write(0);
        } else if (value instanceof Boolean) {
            output.write(1);
            output.writeBoolean((Boolean) value);
        } else if (value instanceof Float) {
            output.write(2);
            output.writeFloat((Float) value);
        } else if (value instanceof Double) {
            output.write(3);
            output.writeDouble((Double) value);
        } else if (value instanceof Byte) {
            output.write(4);
            output.writeByte((Byte) value);
        } else if (value instanceof Short) {
            output.write(5);
            output.writeShort((Short) value);
        } else if (value instanceof Integer) {
            output.write(6);
            output.writeInt((Integer) value);
        } else if (value instanceof Long) {
            output.write(7);
            output.writeLong((Long) value);
        } else if (value instanceof String) {
            output.write(8);
            output.writeString((String) value);
        } else if (value instanceof Time) {
            output.write(9);
            output.writeLong(((Time) value).getTime());
        } else if (value instanceof Timestamp) {
            output.write(10);
            output.writeLong(((Timestamp) value).getTime());
        } else if (value instanceof Date) {
            output.write(11);
            output.writeLong(((Date) value).getTime());
        } else if (value instanceof byte[]) {
            output.write(12);
            byte[] data = (byte[]) value;
            output.writeInt(data.length);
            output.write(data);
        } else if (value instanceof BigDecimal) {
            // Scale, then the two's-complement unscaled bytes with their length: 12.34 gives scale
            // 2, unscaled 1234, length 2, bytes 0x04 0xD2.
            output.write(14);
            BigDecimal big = (BigDecimal) value;
            output.writeInt(big.scale());
            byte[] data = big.unscaledValue().toByteArray();
            output.writeInt(data.length);
            output.write(data);
        } else if (BigNumber.isBigNumber(value)) {
            output.write(16);
            output.writeDouble(((BigNumber) value).doubleValue());
        } else if (value instanceof RangeValue) {
            // Start and end values are written recursively with their own tags; a missing bound
            // becomes tag 0.
            output.write(32);
            writeValue(output, ((RangeValue) value).getStartValue());
            writeValue(output, ((RangeValue) value).getEndValue());
        } else if (value instanceof Number) {
            // unknown Number instance
            output.write(3);
            output.writeDouble(((Number) value).doubleValue());
        } else {
            // Unknown types are stored as their toString text and read back as a String.
            output.write(8);
            output.writeString(value.toString());
            ReportHelper.error("[WriteCoreFile] Unknown datatype: " + value.getClass());
        }
    }

    /**
     * Writes the data to an output buffer.
     *
     * @param engine the engine to read.
     * @param output the target buffer.
     * @throws Exception if something goes wrong.
     */
    private void writeData(ReportEngine2<?> engine, OutputBuffer output) throws Exception {
        NamedList pageOutput = engine.getResultFields();

        RowSource rowSource = engine.getDataCursor().getRowSource();
        ElementList dbFields = rowSource.getFields();

        NamedList list = new NamedList();
        for (int i = 0; i < pageOutput.size(); i++) {
            ReportField field = pageOutput.get(i);
            if (isIncluded(dbFields, field, engine)) {
                // Header names must be non-null. This renames the page-output field itself.
                if (field.getName() == null) {
                    field.setName("null");
                }
                list.add(field);
            }
        }
        // Layout: field count, field names, row count, field count again, then values row by row.
        output.writeInt(list.size());
        for (int i = 0; i < list.size(); i++) {
            output.writeUTF(((ReportField) list.getElement(i)).getName());
        }
        output.writeInt(rowSource.getRowCount());
        output.writeInt(list.size());
        for (int i = 0; i < rowSource.getRowCount(); i++) {
            rowSource.setCurrentRow(i);
            for (int f = 0; f < rowSource.getColumnCount(); f++) {
                // Row-source column f is matched by position with page-output element f. Only
                // included fields are written, in column order.
                if (list.containsName(pageOutput.get(f))) {
                    Object obj = rowSource.getObject(f);
                    writeValue(output, obj);
                }
            }
        }
    }

    /**
     * Tells if the field is included in the page output element list.
     *
     * @param dbFields the list of all database fields.
     * @param field the field.
     * @param engine the engine
     * @return true if the field needs to be written, false otherwise.
     */
    private static boolean isIncluded(ElementList dbFields, ReportField field, ReportEngine2 engine) {
        // SqlFields are always written; DbFields only when the row source knows them; all other
        // field kinds never.
        if (field instanceof SqlField) {
            return true;
        } else if (field instanceof DbField) {
            if (dbFields == null) {
                // no list of database fields available, so just accept unknown fields
                return true;
            }
            return dbFields.containsElement((DbField) field);
        }
        return false;
    }

    /**
     * Saves the properties in little compatible manner (string values only).
     * 
     * @param saveProperties Properties to save.
     * @throws IOException if these properties cannot be written.
     */
    public void saveUserProperties(Properties saveProperties) throws IOException {
        // Works on a copy so the caller's properties keep their non-string entries.
        Properties props = (Properties) saveProperties.clone();
        Enumeration<Object> keyEnum = props.keys();
        while (keyEnum.hasMoreElements()) {
            String key = (String) keyEnum.nextElement();
            // getProperty yields null for non-string values, so those entries are removed.
            // Removing while enumerating is allowed because Hashtable enumerations are not
            // fail-fast.
            if (!(props.getProperty(key) instanceof String)) {
                props.remove(key);
            }
        }
        writeProperties("user.properties", props);
    }

    /**
     * Writes an instance of {@link java.util.Properties} to a new archive entry in the given core file.
     *
     * @param key the key.
     * @param properties the properties to store.
     * @throws IOException if the given core file does not exist.
     */
    public void writeProperties(String key, Properties properties) throws IOException {
        try (FileSystem zipfs = openArchive()) {
            // "CoreData" already exists from the constructor. An existing entry with the same key
            // is overwritten.
            try (OutputStream os = Files.newOutputStream(zipfs.getPath("CoreData", key))) {
                properties.store(os, "");
            }
        }
    }

    /**
     * Tells if the archive entry with the given key exists.
     *
     * @param key the key.
     * @return true, if the key exists, false otherwise.
     */
    public boolean hasEntry(String key) {
        try (FileSystem zipfs = openArchive()) {
            return Files.exists(zipfs.getPath("CoreData", key));
        } catch (IOException e) {
            // An archive that cannot be opened counts as having no entry.
            return false;
        }
    }
}
