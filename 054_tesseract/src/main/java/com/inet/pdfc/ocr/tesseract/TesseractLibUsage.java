/*
 * Runs OCR in-process through the tess4j binding to the native Tesseract library on Windows,
 * turning each recognized word into an OcrWord. getWords resolves the language data folder through
 * TesseractBase, points a fresh Tesseract instance at it, and maps every returned word to its
 * bounding box, text and confidence. tryTesseract probes the library by logging its name and
 * recognizing a generated test image. The probe's outcome is cached in libraryLoaded, so later
 * calls return at once. Off Windows, tryTesseract defers to the base class's external-process
 * check.
 */
package com.inet.pdfc.ocr.tesseract;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.ocr.OcrWord;
import com.inet.pdfc.thread.PdfcSession;

import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.ITesseract;
import net.sourceforge.tess4j.TessAPI;
import net.sourceforge.tess4j.Tesseract;
import net.sourceforge.tess4j.Word;
import net.sourceforge.tess4j.util.LoadLibs;

/**
 * Instance for OCR using tesseract lib (Windows only)
 */
@InternalApi
public class TesseractLibUsage extends TesseractBase {

    /**
     * Three-state cache of the library probe: null means not yet tried, and TRUE or FALSE is a
     * settled result that tryTesseract returns without probing again.
     */
    private Boolean libraryLoaded = null;

    @Override
    public String getOcrName() {
        try {
            // Asks the native library for its version; if that call throws an Exception, a fixed
            // text is returned instead.
            return "Tesseract " + TessAPI.INSTANCE.TessVersion();
        } catch (Exception e) {
            return "Tesseract couldn't read version";
        }

    }

    @Override
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Only administrative users are allowed to access paths here. | SwingGui should no problem")
    public List<OcrWord> getWords(BufferedImage image) {
        if (PdfcSession.hasSession()) {
            // mark OCR as active for the current session
            PdfcSession.getSession().getSessionProperties().setProperty("ocr.active", Boolean.TRUE.toString());
        }
        List<OcrWord> list = new ArrayList<>();
        // getLanguageFolder may switch the language field to the user's language or to eng when
        // the requested data file is missing, and throws when no folder can be used. The language
        // set on the instance below is whatever it settled on.
        File defaultLibraryPath = getLanguageFolder();
        if (LOGGER.isDebug()) {
            // With debug logging on, JNA is asked to log how it loads native libraries; the flag
            // is switched off again after recognition completes.
            System.setProperty("jna.debug_load", "true");
            LOGGER.debug(TesseractPlugin.MSGUSAGE.getMsg("pdfc.ocr.tesseractwin.defaultFolder", defaultLibraryPath == null ? defaultLibraryPath : defaultLibraryPath.getAbsolutePath(), new File(".").getAbsolutePath()));
            File languageData = new File(defaultLibraryPath, language + ".traineddata");
            LOGGER.debug("Exist = " + languageData.exists());
            LOGGER.debug("Read Access = " + languageData.canRead());
            File englishData = new File(defaultLibraryPath, "eng.traineddata");
            LOGGER.debug("English Exist = " + englishData.exists());
            LOGGER.debug("English Read Access = " + englishData.canRead());
        }
        // When either the folder or the image is null, the empty list is returned rather than an
        // error.
        if (defaultLibraryPath != null && image != null) {
            if (LOGGER.isDebug()) {
                LOGGER.debug(TesseractPlugin.MSGUSAGE.getMsg("pdfc.ocr.tesseractwin.usedFolder", defaultLibraryPath.getAbsolutePath(), getAvailableLanguage(), image));
            }

            //Define an instance for the OCR
            ITesseract instance = new Tesseract();
            // Tesseract looks for <language>.traineddata inside this data path, the same file name
            // hasLanguageFile checks for.
            instance.setDatapath(defaultLibraryPath.getAbsolutePath());
            instance.setLanguage(language);
            //start OCR!
            long start = System.currentTimeMillis();
            // RIL_WORD makes Tesseract return one entry per word rather than per line or block.
            List<Word> words = instance.getWords(image, ITessAPI.TessPageIteratorLevel.RIL_WORD);
            for (Word word : words) {
                // The font size is the box height in pixels cast to int, e.g. a 42.0-pixel-high
                // box gives a 42-point Arial; boxes are still in image pixels here, and
                // TesseractBase.getWords(Page, ...) scales them back to page units.
                OcrWord ocrWord = new OcrWord(word.getBoundingBox(), new Font("Arial", Font.PLAIN, (int)word.getBoundingBox().getHeight()), word.getText(), word.getConfidence());
                list.add(ocrWord);
            }
            long tesseractTime = System.currentTimeMillis() - start;
            LOGGER.debug(TesseractPlugin.MSGUSAGE.getMsg("pdfc.ocr.tesseractwin.timeneeded", tesseractTime, list.size()));
            if (LOGGER.isDebug()) {
                System.setProperty("jna.debug_load", "false");
            }
        }

        return list;
    }

    @Override
    public boolean tryTesseract() {
        if (!isWindows()) {
            return super.tryTesseract();
        }
        // A cached result short-circuits the probe, so once the outcome is TRUE or FALSE the test
        // image is not recognized again by this instance.
        if (Boolean.FALSE.equals(libraryLoaded)) {
            return false;
        }
        if (Boolean.TRUE.equals(libraryLoaded)) {
            return true;
        }
        //try local sources
        try {
            // Resolving the library name is the first call into tess4j; any Throwable here, such
            // as a linkage error, marks the library as unusable.
            LOGGER.info(TesseractPlugin.MSGUSAGE.getMsg("pdfc.ocr.tesseractwin.load.lib", LoadLibs.getTesseractLibName()));
        } catch (Throwable e) {
            LOGGER.debug(TesseractPlugin.MSGUSAGE.getMsg("pdfc.ocr.tesseractwin.notload.lib", e));
            libraryLoaded = false;
            return false;
        }
        try {
            // Only Error is caught below; a RuntimeException from getWords, such as an
            // unresolvable language folder, leaves the cache null and reaches the caller. At least
            // one recognized word is needed to count as working.
            List<OcrWord> list = getWords(createTestImage());
            if (LOGGER.isDebug()) {
                for (OcrWord word : list) {
                    LOGGER.debug("Testresult " + word);
                }
            }
            if (!list.isEmpty()) {
                LOGGER.debug(TesseractPlugin.MSGUSAGE.getMsg("pdfc.ocr.tesseractwin.active"));
                libraryLoaded = true;
                return true;
            } else {
                LOGGER.warn(TesseractPlugin.MSGUSAGE.getMsg("pdfc.ocr.tesseractwin.disable") + TesseractPlugin.MSGUSAGE.getMsg("pdfc.ocr.tesseractwin.noresult"));
                libraryLoaded = false;
                return false;
            }
        } catch (Error e) {
            // The error text and each stack frame on its own line go into a single warning, and
            // the JNA debug flag is reset because getWords did not reach its own reset.
            String error = e.toString();
            for (StackTraceElement stackTraceElement : e.getStackTrace()) {
                error += "\n" + stackTraceElement;
            }

            System.setProperty("jna.debug_load", "false");
            LOGGER.warn(TesseractPlugin.MSGUSAGE.getMsg("pdfc.ocr.tesseractwin.critical", error));
            libraryLoaded = false;
            return false;
        }

    }

}
