/*
 * Receives each newly generated font and registers the font, its file bytes and its character map
 * in the session font cache, so the PDF export can use them later. A font that cannot be
 * registered is logged as an error and the exception is not rethrown.
 */
package com.inet.pdfc.reporting;

import com.inet.annotations.InternalApi;
import com.inet.font.truetype.SessionFontFactoryCache;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.pdfc.plugin.interfaces.DocumentFontListener;

import java.awt.Font;
import java.io.IOException;
import java.util.Map;

/**
 * Controller that listens for new generated fonts.
 * Register them for later addition in generated PDF
 */
@InternalApi
public class FontGenerationCtrl implements DocumentFontListener {

    private Logger logger = LogManager.getLogger("Reporting");

    @Override
    public void fontGenerated(Font font, byte[] fontFile, Map<Character, char[]> cmap) {
        try {
            if (logger.isDebug()) {
                // The debug check avoids building the string when debug logging is off. A null
                // font file is logged with size 0.
                logger.debug("Register font in session: " + font + "; size=" + (fontFile != null ? fontFile.length : 0) + "bytes");
            }
            SessionFontFactoryCache.addTempFont(font, fontFile, cmap);
        } catch (IOException e) {
            logger.error("Unable to register font '" + font.getName() + "' for the PDF export.");
            logger.debug(e);
        } catch (IllegalStateException e) {
            logger.error("Unable to register font '" + font.getName() + "' for the PDF export since there is no session object.");
            logger.debug(e);
        }
    }

}
