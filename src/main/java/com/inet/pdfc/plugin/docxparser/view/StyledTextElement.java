/*
 * Subclass of TextElement that adds no state or behaviour. Its constructor forwards font, size,
 * start transform, text, fill and stroke paints, the per-character offset arrays, the kerning flag
 * and the id unchanged.
 */
package com.inet.pdfc.plugin.docxparser.view;

import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.FontInfo;
import com.inet.pdfc.model.TextElement;

import java.awt.Paint;
import java.awt.geom.AffineTransform;

public class StyledTextElement extends TextElement {

    public StyledTextElement( FontInfo fontInfo, float fontSize, AffineTransform startTransform, String text, Paint fillPaint, Paint strokeColor, double[] dx, double[] dy, boolean kerning, ElementID id ) {
        super( fontInfo, fontSize, startTransform, text, fillPaint, strokeColor, dx, dy, kerning, id);
    }
}
