/*
 * Shared base for Tesseract OCR. It locates the folder holding .traineddata language files and
 * falls back from the requested language to the user's language and then to English. It renders a
 * Page into an image at about 300 DPI for OCR and scales the resulting word boxes back to page
 * units. Subclasses supply getWords(BufferedImage), while tryTesseract here checks an external
 * Tesseract executable by running it and recognizing a test image. executeCommad starts the
 * process, drains stdout and stderr on two threads, waits up to 10 minutes, and filters known
 * informational stderr lines.
 */
package com.inet.pdfc.ocr.tesseract;

import com.inet.annotations.InternalApi;
import com.inet.classloader.BaseLocator;
import com.inet.graphics.buffered.GraphicsFilter;
import com.inet.http.servlet.ClientLocale;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.pdfc.config.LanguageValues;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.ocr.Language;
import com.inet.pdfc.ocr.MissingTesseractException;
import com.inet.pdfc.ocr.OcrUsage;
import com.inet.pdfc.ocr.OcrWord;
import com.inet.pdfc.util.FilteredGraphics;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Base class to work with the tesseract
 */
@InternalApi
public abstract class TesseractBase implements OcrUsage {

    /**
     * The name of the logger for ocr messages
     */
    public static final String  LOGGER_NAME   = "OCRExtension";

    /**
     * The logger to register OCR messages
     */
    public static final Logger  LOGGER        = LogManager.getLogger(LOGGER_NAME);

    /**
     * The language for the tesseract process
     */
    protected String            language      = "eng";

    /**
     * Display names of languages whose fallback has already been logged; static, so each missing
     * language is reported once across all instances.
     */
    private static Set<String>  reportedLanguages = new HashSet<>();

    /**
     * Standard Unix locations that getTesseractCommand searches when the configured path is still
     * the default.
     */
    private final static HashSet<String> tesseractPaths = new HashSet<>();
    static {
        tesseractPaths.add("/usr/bin/tesseract");
        tesseractPaths.add("/usr/local/bin/tesseract");
    }

    /**
     * {@inheritDoc}
     */
    public void setLanguage(Language language) {
        // A null language is only logged; the previous value, initially eng, stays in effect.
        if (language == null) {
            LOGGER.debug(TesseractPlugin.MSGUSAGE.getMsg("pdfc.ocr.tesseract.notSupported", language));
        } else {
            this.language = language.getTesseract();
        }
    }

    /**
     * Find the path to read the language PATHLANGUAGEVALUE is set use it in other case use the base directory.
     *
     * @return the list of paths
     * @throws IllegalStateException if no path was found
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Only administrative users are allowed to access paths here. | SwingGui should no problem")
    private List<File> getLanguagePaths() {
        List<File> result = new ArrayList<>();
        // A non-empty configured path wins outright, even if that folder does not exist; otherwise
        // the tessdata folder under the base directory's lang child is used.
        File customPath = new File((String)PATHLANGUAGEVALUE.get());
        if (!((String)PATHLANGUAGEVALUE.get()).isEmpty()) {
            result.add(customPath);
            return result;
        }
        File langFile = new File(new File(BaseLocator.getBaseDirectory().createChild("lang").getPath()), "tessdata");
        if (langFile.exists()) {
            result.add(langFile);
        }
        // Without a custom path the list holds at most this one folder, so an empty list means it
        // is missing, and the IllegalStateException names the expected path.
        if (result.isEmpty()) {
            throw new IllegalStateException(TesseractPlugin.MSGUSAGE.getMsg("pdfc.ocr.languagepath.error", langFile.getAbsolutePath()));
        }
        return result;
    }

    /**
     * Find the folder with the language file in the lang folder
     *
     * @return the folder
     */
    protected File getLanguageFolder() {
        // Up to three passes, each of which may rewrite the language field: first the requested
        // language, then the thread locale's language mapped through ISO_TO_TESS, then eng.
        List<File> folders = getLanguagePaths();
        for (File folder : folders) {
            if (hasLanguageFile(folder, language)) {
                return folder;
            }
        }
        // The code is mapped only to get a readable name for the warning; a code longer than three
        // characters that is not in TESS_MAP, such as xxx_yy, is retried as xxx.
        String tessLanguage = (String)LanguageValues.TESS_MAP.get(language);
        if (tessLanguage == null && language.length() > 3) {
            tessLanguage = (String)LanguageValues.TESS_MAP.get(language.substring(0, 3));
        }
        if (tessLanguage == null) {
            LOGGER.error("Language unknow for " + language);
        }
        // An unknown code is named as eng so that the warning still reads sensibly.
        String oriLanguage = new Locale(tessLanguage == null ? "eng" : tessLanguage).getDisplayLanguage();
        // The language field is overwritten here, so later calls on this instance start from the
        // fallback language instead of the original one.
        language = (String)LanguageValues.ISO_TO_TESS.get(ClientLocale.getThreadLocale().getLanguage());
        for (File folder : folders) {
            if (hasLanguageFile(folder, language)) {
                // The warning is logged once per missing language, keyed by its display name in
                // reportedLanguages.
                if (!reportedLanguages.contains(oriLanguage)) {
                    String locLanguage = new Locale((String)LanguageValues.TESS_MAP.get(language)).getDisplayLanguage();
                    LOGGER.error("There is no language file for " + oriLanguage + " installed in the Tesseract data folder. OCR will use the current user language of " + locLanguage + " instead.");
                    String defaultLanguage = "eng";
                    reportedLanguages.add(oriLanguage);
                }
                return folder;
            }
        }

        // Last resort: English, again written into the language field.
        language = "eng";
        for (File folder : folders) {
            if (hasLanguageFile(folder, language)) {
                if (!reportedLanguages.contains(oriLanguage)) {
                    LOGGER.error("There is no language file for " + oriLanguage + " installed in the Tesseract data folder. OCR will use the default language of English instead.");
                    reportedLanguages.add(oriLanguage);
                }
                return folder;
            }
        }
        // getLanguagePaths throws rather than returning an empty list, so here the message names
        // the first folder searched.
        String foldersName = folders.isEmpty() ? new File(".").getAbsolutePath() : folders.get(0).getAbsolutePath();
        throw new RuntimeException(TesseractPlugin.MSGUSAGE.getMsg("pdfc.ocr.tesseract.error", language, foldersName));
    }

    /**
     * Return true if the folder has the language file
     *
     * @param folder
     *            the folder to search
     * @param language
     *            the file to search
     * @return true if the file exists
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Only administrative users are allowed to access paths here. | SwingGui should no problem")
    private boolean hasLanguageFile(File folder, String language) {
        // Only existence is checked, not readability.
        return (new File(folder, language + ".traineddata").exists());
    }

    /**
     * Get a list of the available languages
     * 
     * @return list of languages
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Only administrative users are allowed to access paths here. | SwingGui should no problem")
    protected String getAvailableLanguage() {
        String available = "";
        // Resolving the folder can change the language field, as described in getLanguageFolder.
        File language = getLanguageFolder();
        if (language == null) {
            return "no language available";
        }
        // Lists every .traineddata file in that folder, not just the chosen language, joined with
        // commas; e.g. eng.traineddata and deu.traineddata give eng,deu, in the order the folder
        // listing returns them.
        for (String l : Objects.requireNonNull(language.list())) {
            if (l.contains(".traineddata")) {
                available += new File(l).getName().replace(".traineddata", ",");
            }
        }
        if (available.endsWith(",")) {
            available = available.substring(0, available.length() - 1);
        }
        return available;
    }

    public List<OcrWord> getWords(Page page, GraphicsFilter filter, boolean first) throws IOException {
        if (page == null) {
            return new ArrayList<>();
        }
        // Scales the page to render at 300 DPI; e.g. a 600x800 page at 72 DPI gives a factor of
        // about 4.1667 and a 2500x3334 image, because the sizes are rounded up with ceil.
        double factor = 300.0 / page.getDPI();

        int width = (int)Math.ceil(page.getWidth() * factor);
        int height = (int)Math.ceil(page.getHeight() * factor);

        // Each pass shrinks the factor by 1% until both sides are at most 10000 pixels; e.g. a
        // side that would be 12000 pixels needs 19 passes, since 0.99^19 is about 0.826 and gives
        // 9914 pixels.
        while (width > 10000 || height > 10000) {
            factor *= .99;
            width = (int)Math.ceil(page.getWidth() * factor);
            height = (int)Math.ceil(page.getHeight() * factor);
        }

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = (Graphics2D)image.getGraphics();
        // The scaled graphics let the page be drawn in its own units onto the larger image through
        // FilteredGraphics.usageFilter, with first and filter passed along.
        g.scale(factor, factor);
        FilteredGraphics.usageFilter(page, first, filter, g);
        try {
            List<OcrWord> list = getWords(image);
            // Word boxes come back in image pixels and are converted in place to page units before
            // the list is returned.
            scaleWords(list, factor);
            return list;
        } catch (Error e) {
            // An Error whose message mentions invalid memory access, matched case-insensitively,
            // becomes a RuntimeException naming the first or second document; any other Error is
            // rethrown unchanged.
            if (e.getMessage() != null && e.getMessage().toLowerCase().contains("Invalid memory access".toLowerCase())) {
                throw new RuntimeException(TesseractPlugin.MSGUSAGE.getMsg("pdfc.ocr.tesseract.error.invalidMemory",
                        (first ? TesseractPlugin.MSGUSAGE.getMsg("pdfc.first") : TesseractPlugin.MSGUSAGE.getMsg("pdfc.second"))));
            } else {
                throw e;
            }
        }
    }

    /**
     * Get the results of the OCR process
     *
     * @param image
     *            the image to analyze
     * @return the list of OCR word
     */
    public abstract List<OcrWord> getWords(BufferedImage image);

    private void scaleWords(List<OcrWord> words, double factor) {
        for (OcrWord word : words) {
            scaleWord(word, factor);
        }
    }

    private void scaleWord(OcrWord word, double factor) {
        Rectangle rect = word.getArea();
        double newX = rect.getX() / factor;
        double newY = rect.getY() / factor;
        double newWidth = rect.getWidth() / factor;
        double newHeight = rect.getHeight() / factor;
        // Divides each value by the factor, then flips the rectangle so that y is its bottom edge
        // and the height is negative; e.g. x=100, y=200, w=50, h=40 with factor 2 gives x=50,
        // y=120, w=25, h=-20, each truncated by the int casts.
        word.getArea().setBounds((int)newX, (int)(newY + newHeight), (int)newWidth, (int)-newHeight);
    }

    @Override
    public List<String> getInstalledLanguageFiles() {
        // Splits the comma-joined list from getAvailableLanguage back into codes; an empty string
        // gives an empty list.
        String available = getAvailableLanguage();
        if (available.isEmpty()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(available.split(",")));
    }

    /**
     * Read the errors of the tesseract process
     *
     * @param process
     *            the process
     *
     * @return the read data
     */
    public static String readErrorProcess(Process process) {
        return readStream(new BufferedReader(new InputStreamReader(process.getErrorStream())));
    }

    /**
     * Read the results of the tesseract process
     * 
     * @param process
     *            the process
     * 
     * @return the read data
     */
    public static String readProcess(Process process) {
        return readStream(new BufferedReader(new InputStreamReader(process.getInputStream())));
    }

    /**
     * Reads line by line until the end of the stream, adding a newline after each line; on
     * IOException the lines read so far are returned.
     */
    private static String readStream(BufferedReader bf) {
        String result = "";
        try {
            String line;
            while ((line = bf.readLine()) != null) {
                result += line + '\n';
            }
        } catch (IOException e) {
            LOGGER.warn("Programm error cann't be read '" + result + "'\n" + e);
        }

        return result;
    }

    /**
     * Unlike readStream, it decodes with the platform default charset, closes the reader, and logs
     * read failures only at debug level, keeping whatever was already appended.
     */
    private static void drainStream(InputStream stream, StringBuilder sink) {
        if (stream == null) {
            return;
        }

        java.nio.charset.Charset charset = java.nio.charset.Charset.defaultCharset();
        try (BufferedReader bf = new BufferedReader(new InputStreamReader(stream, charset))) {
            String line;
            while ((line = bf.readLine()) != null) {
                sink.append(line).append('\n');
            }
        } catch (IOException e) {
            LOGGER.debug("Draining process stream: " + e.getMessage());
        }
    }

    /**
     * Waits at most timeoutMs; if interrupted, it restores the interrupt flag instead of
     * propagating the exception.
     */
    private static void joinThread(Thread thread, long timeoutMs) {
        if (thread == null) {
            return;
        }
        try {
            thread.join(timeoutMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static boolean isWindows() {
        String operationSystem = System.getProperty("os.name");
        // A case-insensitive match on os.name; a missing property counts as not Windows.
        return operationSystem != null && operationSystem.toLowerCase().contains("windows");
    }

    public String getTesseractCommand() {
        String path = (String)PATHTESSERACTVALUE.get();
        if (isWindows()) {
            // On Windows the configured path is wrapped in double quotes, so splittCommand keeps a
            // path containing spaces as one argument.
            return '\"' + path + '\"';
        }
        // Elsewhere, only the unchanged default path triggers a search of tesseractPaths in set
        // iteration order; the first existing file is used, otherwise the path is returned as
        // configured.
        if (path.equals((String)PATHTESSERACT.getDefault())) {
            for (String filePath : tesseractPaths) {
                try {
                    File f = new File(filePath);
                    if (f.exists()) {
                        return f.getPath();
                    }
                } catch (Throwable e) {
                    //e.g. Permission
                    LOGGER.warn("No check for " + filePath);
                }
            }
        }
        return path;
    }

    public String getVersion() {
        String notfound = TesseractPlugin.MSGUSAGE.getMsg("tesseract.notfound");
        String result = executeCommad(getTesseractCommand() + " --version");
        // Output containing the word Command is reported as not found; otherwise the first line of
        // the output is taken as the version.
        if (result.contains("Command")) {
            return notfound;
        }
        return result.split("\n")[0];
    }

    /**
     * Runs a command script
     *
     * @param command
     *            the command
     * @return the result of the command execution
     */
    @SuppressFBWarnings(value = "COMMAND_INJECTION", justification = "No command injection possible because they are define internal.")
    public static String executeCommad(String command) {
        // Placeholder text that appears in the warnings logged when the process cannot be started
        // or the wait is interrupted.
        String result = "Command error '" + command + "'";
        Thread stdoutDrain = null;
        Thread stderrDrain = null;
        LOGGER.debug("Execute = " + Arrays.toString(splittCommand(command)));
        // The command string is split by splittCommand, not by a shell, so only its quote and
        // space rules apply.
        ProcessBuilder pb = new ProcessBuilder(splittCommand(command));
        if (!isWindows()) {
            // putIfAbsent keeps any SHELL value already present in the child's environment.
            pb.environment().putIfAbsent("SHELL", "/bin/sh");
        }
        try {
            Process process = pb.start();
            StringBuilder stdoutBuilder = new StringBuilder();
            StringBuilder stderrBuilder = new StringBuilder();
            // Both output streams are read on their own threads while this thread waits, so a
            // child that writes a lot of output cannot stall on a full pipe.
            stdoutDrain = new Thread(() -> drainStream(process.getInputStream(), stdoutBuilder), "tesseract-stdout-drain");
            stderrDrain = new Thread(() -> drainStream(process.getErrorStream(), stderrBuilder), "tesseract-stderr-drain");
            stdoutDrain.start();
            stderrDrain.start();

            //wait at most 10 minutes for the command
            if (!process.waitFor(10, TimeUnit.MINUTES)) {
                // On timeout the process is killed and each drain thread gets up to 5 seconds
                // before MissingTesseractException is thrown.
                process.destroyForcibly();
                joinThread(stdoutDrain, 5000);
                joinThread(stderrDrain, 5000);
                LOGGER.error(TesseractPlugin.MSGUSAGE.getMsg("tesseract.configuration.error", command));
                throw new MissingTesseractException(TesseractPlugin.MSGUSAGE.getMsg("tesseract.configuration.error", command));
            }
            // After the process exits, each drain thread gets up to 60 seconds, then the collected
            // stdout becomes the result.
            joinThread(stdoutDrain, 60000);
            joinThread(stderrDrain, 60000);
            result = stdoutBuilder.toString();
            // stderr is inspected only when stdout is empty. Lines ending with 'with Leptonica' or
            // starting with one of the two resolution notices are accepted and become the result,
            // e.g. for --version output. Any other non-blank line raises
            // MissingTesseractException.
            if (result.isEmpty()) {
                //filter version warning because they are on standard error instead of standard output channel
                String checkString = stderrBuilder.toString();
                String error = "";//the valid error of the stream
                String unexpectedError = "";//a disturbed error of the stream
                String[] split = checkString.split("\n");
                for (String string : split) {
                    if (!string.trim().isEmpty()) {
                        if (string.endsWith("with Leptonica") || string.startsWith("Warning: Invalid resolution") || string.startsWith("Estimating resolution")) {
                            error += string + '\n';
                        } else {
                            unexpectedError += string + '\n';
                        }
                    }
                }
                LOGGER.debug("Error filtered '" + error + '\'');
                if (!unexpectedError.isEmpty()) {
                    LOGGER.debug("Process Error channel '" + unexpectedError + '\'');
                    throw new MissingTesseractException(TesseractPlugin.MSGUSAGE.getMsg("tesseract.error.unexpected", unexpectedError));
                }
                result = error;
            }
        } catch (IOException e) {
            LOGGER.warn(result + "'\n" + e);
            throw new MissingTesseractException(TesseractPlugin.MSGUSAGE.getMsg("tesseract.error.notesseract", e));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            joinThread(stdoutDrain, 2000);
            joinThread(stderrDrain, 2000);
            LOGGER.warn(result + "'\n" + e);
            throw new MissingTesseractException(TesseractPlugin.MSGUSAGE.getMsg("tesseract.error.notesseract", e));
        }
        return result;
    }

    /**
     * Split a command into his parts
     * 
     * @param command
     *            the command to split
     * @return the parts of the command
     */
    public static String[] splittCommand(String command) {
        // Splitting on double quotes alternates between outside and inside segments: outside parts
        // are split again on spaces and inside parts kept whole. E.g. "C:\Program
        // Files\tesseract.exe" --version gives [C:\Program Files\tesseract.exe, --version]. Empty
        // quoted segments are dropped.
        List<String> parts = new ArrayList<>();
        String[] splitQuotes = command.split("\"");
        boolean normal = true;
        for (String q : splitQuotes) {
            q = q.trim();
            if (normal) {
                for (String code : q.split(" ")) {
                    if (!code.trim().isEmpty()) {
                        parts.add(code.trim());
                    }
                }
            } else if (!q.isEmpty()) {
                parts.add(q);
            }
            normal = !normal;
        }
        return parts.toArray(new String[0]);
    }

    /**
     * First runs the command with no arguments and ignores its output; a start failure or
     * unexpected stderr still throws MissingTesseractException before recognition is tried. Unlike
     * TesseractLibUsage, failures are thrown rather than returned as false.
     */
    @Override
    public boolean tryTesseract() {
        //try installed tesseract
        executeCommad(getTesseractCommand());
        try {
            List<OcrWord> list = getWords(createTestImage());
            for (OcrWord word : list) {
                LOGGER.debug("Testresult " + word);
            }
            if (list.isEmpty()) {
                throw new MissingTesseractException(TesseractPlugin.MSGUSAGE.getMsg("tesseract.disable"));
            }
            return true;
        } catch (Error e) {
            throw new MissingTesseractException(TesseractPlugin.MSGUSAGE.getMsg("tesseract.critical", e), e);
        }
    }

    /**
     * Create a test image
     *
     * @return the test image
     */
    protected BufferedImage createTestImage() {
        // A 1000x1000 binary image with the text drawn in 50-point bold at baseline position
        // 200,200; the probe needs only one recognized word.
        BufferedImage image = new BufferedImage(1000, 1000, BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D g = (Graphics2D)image.getGraphics();
        g.setFont(new Font("monospace", Font.BOLD, 50)); //$NON-NLS-1$
        g.drawString("That is a TEST!", 200, 200);
        return image;
    }

}
