/*
 * Writes the bytes of each generated font to a .ttf file in a temporary directory and registers
 * that file with the font registry. It tracks the Font2D objects of each font name through weak
 * references, so a name's file is deleted once all its instances have been garbage collected. A
 * single shared instance is built when the class initializes; its constructor creates the
 * directory and adds a shutdown hook that removes it. fontGenerated and cleanup both lock the map,
 * and fontGenerated runs cleanup first, so stale names are cleared before a lookup.
 */
package com.inet.pdfc.generator.message;

import com.inet.report.ReportEnvironment;
import com.inet.report.config.font.FontRegistry;
import com.inet.report.config.font.FontUtils;
import com.sun.pdfview.font.ttf.FontGenerationListener;

import java.awt.Font;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;

import sun.font.Font2D;
import sun.font.FontAccess;

/** Manages the font pool and registers font files for generated fonts. */
public class FontPool implements FontGenerationListener {

    /**
     * Built eagerly at class initialization, so the temp directory and shutdown hook exist before
     * the first call to getInstance.
     */
    private static final FontPool INSTANCE = new FontPool();

    public static FontPool getInstance() {
        return INSTANCE;
    }

    private Logger logger = Logger.getLogger("FontGeneration");

    /** Directory where the temporar font files are created */
    private File tempFontDir;
    /** Map to store the weak reference of a created font. */
    private Map<String, Collection<WeakReference<Font2D>>> map = new HashMap<String, Collection<WeakReference<Font2D>>>();

    /** Private ctor. */
    private FontPool() {
        ReportEnvironment.isLocaleEnabled();
        FontUtils.setSettings(new FontUtils.FontSettings() {
            @Override
            public boolean isSystemFontsEnabled() {
                return true;
            }

            @Override
            public String getFontFilePath() {
                return "";
            }
        });

        try {
            // A failure is only logged, and tempFontDir then stays null.
            tempFontDir = Files.createTempDirectory("FontPool_TTFonts").toFile();
            logger.debug("TempFontPath: " + tempFontDir);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }

        // cleanup on exit
        Runtime.getRuntime().addShutdownHook(new Thread() {

            @Override
            public void run() {
                logger.debug("Shutdown, delete all temporary font files");
                // delete all files in the temp foldr
                File[] files = tempFontDir.listFiles();
                // listFiles returns null when the directory is missing or unreadable. Only plain
                // files are deleted here, and File.delete removes the folder only if it is empty.
                if (files != null) {
                    for (File file : files) {
                        if (file.isFile()) {
                            file.delete();
                        }
                    }
                }

                // delete the folder
                tempFontDir.delete();
            }
        });
    }

    @Override
    public void fontGenerated(Font font, byte[] data) {
        synchronized (map) {
            // Java locks are reentrant, so cleanup can take the same lock here. A name whose
            // references were all collected loses its file and entry, and is then handled below as
            // a new name, which writes its file again.
            cleanup();
            // store font
            String name = font.getFontName();
            Collection<WeakReference<Font2D>> list = map.get(name);
            // Instances are matched by the identity of their Font2D, not by the Font object.
            Font2D font2D = FontAccess.getFontAccess().getFont2D(font);
            logger.debug("fontGenerated " + name + "  " + System.identityHashCode(font2D));
            // Only the first Font2D of a name writes and registers a file. If writing fails, the
            // name stays in the map, so no retry happens while any of its references live.
            if (list == null) {
                // new font name generated
                list = new LinkedList<WeakReference<Font2D>>();
                map.put(name, list);
                // create the file
                try {
                    // Recreates the directory if it was removed; it does nothing when the
                    // directory already exists.
                    tempFontDir.mkdir();
                    File file = new File(tempFontDir, name + ".ttf");
                    BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
                    out.write(data);
                    out.close();
                    logger.debug("Created font file " + file);
                    // register the new font file
                    FontRegistry.registerFontFile(file.getAbsolutePath());
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                }
            } else {
                // already in weak map
                for (WeakReference<Font2D> weak : list) {
                    // The same Font2D reported twice is stored once.
                    if (weak.get() == font2D) {
                        logger.debug("Font2D already in weak map: " + name);
                        // nothing todo in this case
                        return;
                    }
                }
            }
            // Reached for both a new name and a known name with an unseen Font2D.
            list.add(new WeakReference<>(font2D));
            logger.debug("Added Font2D to map: " + name);
        }
    }

    /**
     * Cleanup the pool, delete unsed fonts.
     */
    public void cleanup() {
        synchronized (map) {
            Iterator<Map.Entry<String, Collection<WeakReference<Font2D>>>> iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Collection<WeakReference<Font2D>>> entry = iterator.next();
                // and cleanup the wekreferences
                Iterator<WeakReference<Font2D>> iterator2 = entry.getValue().iterator();
                while (iterator2.hasNext()) {
                    WeakReference<Font2D> weak = iterator2.next();
                    // check if it's freed by gc
                    if (weak.get() == null) {
                        iterator2.remove();
                    }
                }
                // Example: name X holds two references and both were collected, so the list is
                // empty, X.ttf is deleted and the entry removed.
                if (entry.getValue().isEmpty()) {
                    // cleanup font path
                    boolean ret = new File(tempFontDir, entry.getKey() + ".ttf").delete();
                    iterator.remove();
                    logger.debug("Cleanup font path, delete " + entry.getKey() + ", success=" + ret);
                }
            }
            // Also true when the map was already empty, as on the first fontGenerated call, so
            // fonts are reloaded on every cleanup of an empty pool.
            if (map.isEmpty()) {
                // if weak references empty force the generator to reload the font path
                logger.debug("Font pool reload");
                FontRegistry.reloadFonts();
            }
        }
    }

    /**
     * Get the font directory
     * @return the tempFontDir
     */
    protected File getTempFontDir() {
        // Null if creating the temp directory failed.
        return tempFontDir;
    }

}
