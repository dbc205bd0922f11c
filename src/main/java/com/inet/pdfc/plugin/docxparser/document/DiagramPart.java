/*
 * Base of a diagram part: each part keeps the package part it was read from. A subclass first lays
 * the diagram out in the given bounds and then returns the drawables of that layout.
 */
package com.inet.pdfc.plugin.docxparser.document;

import com.inet.pdfc.plugin.docxparser.view.drawing.Drawable;

import java.awt.geom.Rectangle2D;
import java.util.List;

import org.apache.poi.openxml4j.opc.PackagePart;

/**
 * A part of a diagram (SmartArt) of the document, read from its own package part.
 */
public abstract class DiagramPart {

    private final PackagePart packagePart;

    /**
     * @param packagePart the package part holding the diagram data
     */
    protected DiagramPart( PackagePart packagePart ) {
        // The package part is fixed at construction and is handed to callers unchanged through
        // getPackagePart.
        this.packagePart = packagePart;
    }

    /**
     * @return the package part holding the diagram data
     */
    public PackagePart getPackagePart() {
        return packagePart;
    }

    /**
     * Lays out the diagram in the given bounds.
     * @param context the document context
     * @param bounds the bounds of the diagram
     */
    public abstract void layout( DocumentContext context, Rectangle2D bounds );

    /**
     * @return the drawables of the laid out diagram
     */
    public abstract List<Drawable> getDrawables();
}
