/*
 * Opens the configured log file for engine logging and JDBC driver logging, and zips it away once
 * it grows past a size limit. A change to the driver flag, the engine flag or the file path calls
 * reconfigure. That method swaps the static streams handed to DriverManager and LogManager, then
 * closes the previous file stream. As an appender, each instance counts events, and each 100th
 * event runs archiveIfNeeded. That method zips the file into the first free numbered .zip,
 * truncates it and removes the oldest archives beyond the configured backup count.
 */
package com.inet.logging;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.config.ConfigValue;
import com.inet.report.config.d.b.defaults.ConfigProperty;

/**
 * Log file appender.
 * <ol>
 *   <li>common log settings: {@link ConfigProperty#logFile} and driver/engine flag</li>
 *   <li>archiving log files when reaching a size max size</li>
 * </ol>
 *
 */
public class FileAppender2 implements LogAppender {

    /**
     * The file length is read once per this many events, not on every event.
     */
    private final static int CHECK_INTERVAL = 100; // check each 100 events

    /**
     * Counts events since the last size check; archiveIfNeeded resets it to zero, not append.
     */
    private int counter;

    // ********************
    // * STREAM and STREAM Setting
    // ********************

    // initialize immediately.
    private static final ConfigValue<Boolean> driverLogEnabled =new ConfigValue<Boolean>(ConfigProperty.logDriver) {

        @Override
        protected void setValue(@Nullable String rawValue) throws IllegalArgumentException {
            super.setValue(rawValue);
            reconfigure();
        }
    };

    /**
     * Holds the stream last handed to DriverManager, so it is detached only while DriverManager
     * still uses that same stream.
     */
    private static PrintStream driverStream;

    /**
     * Holds the stream on the log file opened by the latest reconfigure; the next reconfigure
     * closes it after the new stream is installed.
     */
    private static FileOutputStream fileStream; // if log file specified

    private static final ConfigValue<Boolean> streamLogEnabled = new ConfigValue<Boolean>(ConfigProperty.logEngine) {

        @Override
        protected void setValue(@Nullable String rawValue) throws IllegalArgumentException {
            super.setValue(rawValue);
            reconfigure();
        }
    };

    // ********************
    // * FILE Setting
    // ********************
    private static ConfigValue<File> logFile = new ConfigValue<File>(ConfigProperty.logFile) {

        // An empty name gives null, meaning no log file; otherwise the path is made absolute and
        // its parent directories are created.
        protected File parseFile(@Nonnull String fileName) throws IllegalArgumentException {
            if (fileName.length() > 0) {
                File logFile = new File(fileName).getAbsoluteFile();
                logFile.getParentFile().mkdirs();
                return logFile;
            } else {
                return null;
            }
        }

        @Override
        protected void setValue(@Nullable String rawValue) throws IllegalArgumentException {
            super.setValue(rawValue);
            // If setValue runs before the static field has been assigned, reconfigure would stop
            // at its null check; assigning here first lets it proceed.
            FileAppender2.logFile = this;
            reconfigure();
        }

        @Override
        protected File parseValue(String rawValue) throws IllegalArgumentException {
            return parseFile(rawValue);
        }
    };

    private static final ConfigValue<Integer> maxSizeMb = new ConfigValue<Integer>(ConfigProperty.logMaxSize);

    private static final ConfigValue<Integer> maxBackups = new ConfigValue<Integer>(ConfigProperty.logMaxNumber);

    /**
     * Reconfigure the appenders for all loggers.
     */
    static void reconfigure() {
        // Any call made while the logFile field is still null returns here without touching any
        // stream.
        if (logFile == null) {
            return;
        }
        File logFile = FileAppender2.logFile.get();
        // System.out is the fallback when no file is set, both flags are off, or opening the file
        // fails.
        PrintStream newStream = System.out;
        Exception ex = null;
        boolean driver = driverLogEnabled.get();
        boolean stream = streamLogEnabled.get();
        // A driver stream that DriverManager no longer holds is left in place, so a stream set
        // elsewhere is not removed.
        if (!driver && driverStream != null) {
            if (DriverManager.getLogStream() == driverStream) {
                DriverManager.setLogStream(null);
                driverStream = null;
            }
        }
        FileOutputStream oldFileStream = fileStream;
        if (logFile != null && (driver || stream)) {
            try {
                // Append mode keeps the existing content of the log file.
                fileStream = new FileOutputStream(logFile, true);
                newStream = new PrintStream(fileStream);
            } catch (Exception e) {
                ex = e;
            }
        }

        if (driver) {
            driverStream = newStream;
            DriverManager.setLogStream(driverStream);
        }
        // Engine logging gets the new stream, or null when the engine flag is off.
        LogManager.setLogStream(stream ? newStream : null);

        // The old file is closed only after both the driver and the engine have been switched away
        // from it.
        if (oldFileStream != null) {
            try {
                oldFileStream.close();
            } catch (IOException e) {
                ex = e;
            }
        }
        // A failure to open or close is reported only after the streams have been switched.
        if (ex != null) {
            Logger2 logger = LogManager.getDefaultLogger();
            logger.error("Could not create log stream to file: " + logFile);
            logger.error(ex);
        }

    }

    @Override
    public void append(@Nonnull LogEvent event) {
        counter++;
        // For example, the 100th event since the last check falls through to archiveIfNeeded,
        // which sets the counter back to zero.
        if (counter < CHECK_INTERVAL) {
            return;
        }
        archiveIfNeeded();
    }

    /*
     * Set if the log file could not be cleared; archiving stops then.
     */
    private boolean archivingDisabled;

    /*
     * Archives the log file if it exceeds the configured maximum size in MB.
     */
    private synchronized final void archiveIfNeeded() {
        counter = 0;
        File currentLogFile = logFile.get();
        if (currentLogFile == null) {
            return;
        }
        long filelength = currentLogFile.length();
        // Integer division gives whole KB, then float division gives MB. For example, 10,990,000
        // bytes gives 10732 KB and about 10.48 MB, which is archived when the limit is 10.
        if (archivingDisabled || (filelength / 1024 / 1024.0F) <= maxSizeMb.get()) {
            return;
        }
        String fileNamePath = currentLogFile.getParent() + File.separator + currentLogFile.getName();
        String archiveFileName = null;
        File archiveFile = null;
        try {
            int i = 1;
            // Tries name.1.zip, name.2.zip and so on, and stops at the first that does not exist,
            // so an existing archive is not overwritten.
            while (archiveFile == null || archiveFile.exists()) {
                archiveFileName = fileNamePath + "." + i + ".zip";
                archiveFile = new File(archiveFileName);
                i++;
            }
            zipFile(currentLogFile, archiveFile);
            try {
                // Opening without append truncates the file to zero length; writing the empty
                // array adds nothing.
                FileOutputStream clearStream = new FileOutputStream(currentLogFile);
                clearStream.write(new byte[0]);
                clearStream.close();
            } catch (IOException ex) {
                LogManager.getDefaultLogger().error("unable to clear log file! stopping archiving...");
                // Once this is set, each later check returns early, so the file is not zipped
                // again at every interval.
                archivingDisabled = true;
            }

            // Pruning runs only with a positive backup count; zero or less keeps every archive.
            if (maxBackups.get() > 0) {
                deleteOldArchives(currentLogFile);
            }
        } catch (IOException ex) {
            // A failed zip leaves the log file as it is, and the check after the next 100 events
            // tries again.
            LogManager.getDefaultLogger().error("unable to archive log file to " + archiveFileName);
        }
    }

    /**
     * Zips the given file into the given zip file.
     */
    private static void zipFile(File fileToArchive, File zipFile) throws IOException {
        // Writes a single entry named after the source file and copies its bytes in chunks of
        // 1024.
        FileOutputStream fout = new FileOutputStream(zipFile);
        ZipOutputStream zout = new ZipOutputStream(fout);
        try {

            // put a new ZIP-Entry to the ZipOutputStream
            ZipEntry ze = new ZipEntry(fileToArchive.getName());
            zout.putNextEntry(ze);

            // read the file and write to ZipOutputStream

            FileInputStream fileInputStream;

            fileInputStream = new FileInputStream(fileToArchive);

            BufferedInputStream in = new BufferedInputStream(fileInputStream, 1024);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                zout.write(buffer, 0, len);
            }
            // Complete the ZIP file
            zout.closeEntry();
            zout.finish();
            zout.flush();
            fout.flush();
            in.close();

        } finally {
            zout.close();
            fout.close();
        }
    }

    /**
     * Delete old archived logs
     *
     * @param logFile the current log file
     */
    private static void deleteOldArchives(@Nonnull final File logFile) {
        final File dir = logFile.getParentFile();
        String[] archives = dir.list(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                // Accepts names that start with the log file name and end in a dot, digits and
                // .zip, such as app.log.3.zip.
                return name.startsWith(logFile.getName()) && name.matches(".*\\.\\d+\\.zip");
            }
        });
        // Sorting by modification time puts the oldest first, so the leading entries are the ones
        // deleted.
        Arrays.sort(archives, new Comparator<String>() { // sort by last modified

            @Override
            public int compare(String filename1, String filename2) {
                File file1 = new File(dir, filename1);
                File file2 = new File(dir, filename2);
                return Long.compare(file1.lastModified(), file2.lastModified());
            }
        });
        int max = maxBackups.get();
        if (archives.length > max && max > 0) {
            // For example, 7 archives with a maximum of 5 give a count of 2, so the two oldest are
            // deleted.
            int count = archives.length - max;
            for (int i = 0; i < count; i++) {
                File file1 = new File(dir, archives[i]);
                // delete old archived file
                if (!file1.delete()) {
                    // A failed delete is only logged, and the loop goes on with the next archive.
                    LogManager.getDefaultLogger().error("unable to delete old log file " + archives[i]);
                }
            }
        }
    }

}
