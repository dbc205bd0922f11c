package com.inet.pdfc.gui.info;

import java.awt.Image;
import java.awt.image.ImageObserver;

/**
 * Keeps the loading spinner in a LicenseTextField animating: each image update repaints only its
 * 36 px square near the input field's right edge and asks for more updates.
 */
class RepaintObserver implements ImageObserver {
    final LicenseTextField outer;

    RepaintObserver(LicenseTextField textField) {
        outer = textField;
    }

    @Override
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
        // repaint only the moving spinner
        outer.status.getInputField().repaint(outer.getWidth() - 43, 7, 36, 36);
        return true;
    }
}
