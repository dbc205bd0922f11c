/*
 * Turns a diagram drawing part into drawable shapes in two stages. The constructor parses the part
 * and stores the shape properties, style and text body of every dsp:sp element under the first
 * drawing and spTree. layout converts each stored entry into a shape through BorderDrawer and then
 * drops the entries. getDrawables wraps the shapes in one group with the bounds given to layout.
 * layout must be called exactly once before getDrawables, because a second call finds the entry
 * list gone.
 */
package com.inet.pdfc.plugin.docxparser.xwpf.usermodel;

import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;
import com.inet.pdfc.plugin.docxparser.document.DiagramPart;
import com.inet.pdfc.plugin.docxparser.document.DocumentContext;
import com.inet.pdfc.plugin.docxparser.document.utilities.XmlSelector;
import com.inet.pdfc.plugin.docxparser.view.drawing.BorderDrawer;
import com.inet.pdfc.plugin.docxparser.view.drawing.Drawable;
import com.inet.pdfc.plugin.docxparser.view.drawing.GroupElement;
import com.inet.pdfc.plugin.docxparser.view.drawing.SimpleShape;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ooxml.POIXMLTypeLoader;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.openxmlformats.schemas.drawingml.x2006.main.CTShapeProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTShapeStyle;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextBody;
import org.openxmlformats.schemas.presentationml.x2006.main.CTGroupShape;

/**
 * Read diagram drawing.
 */
public class DiagramDrawingPart extends DiagramPart {

    /**
     * Parsed entries waiting for layout; null after layout, and also null if parsing failed before
     * the list was created.
     */
    private List<ShapeEntry> shapes;

    /**
     * Filled by layout; entries for which BorderDrawer returns null are skipped.
     */
    private List<Drawable> drawings = new ArrayList<>();

    /**
     * Set by layout and used as the bounds of the group that getDrawables builds.
     */
    private Rectangle2D bounds;

    public DiagramDrawingPart(PackagePart packagePart) {
        super(packagePart);
        try {
            // Only XmlException and IOException are caught here; runtime exceptions propagate to
            // the caller. On either caught error shapes stays null, and a later layout call then
            // fails.
            XmlObject[] sp = XmlSelector.selectAll("dsp", "sp", //
                    XmlSelector.selectAll("dsp", "spTree", //
                            XmlSelector.selectAll("dsp", "drawing", //
                                    CTGroupShape.Factory.parse(getPackagePart().getInputStream(), POIXMLTypeLoader.DEFAULT_XML_OPTIONS))[0])[0]);
            shapes = new ArrayList<>();
            for (XmlObject xmlObject : sp) {
                parseShape(xmlObject);
            }
        } catch (XmlException e) {
            DocXParserPlugin.LOGGER.error(e);
        } catch (IOException e) {
            DocXParserPlugin.LOGGER.error(e);
        }
    }

    /**
     * The three sections are parsed independently: a missing or malformed section is logged and
     * left null, and an entry is still added with whatever did parse.
     */
    private void parseShape(XmlObject shape) {
        CTShapeProperties spPr = null;
        try {
            // The selected element is turned back into text and parsed again to get a typed
            // shape-properties object.
            spPr = CTShapeProperties.Factory.parse(XmlSelector.selectAll("dsp", "spPr", shape)[0].toString(), new XmlOptions(POIXMLTypeLoader.DEFAULT_XML_OPTIONS));
        } catch (Exception e) {
            DocXParserPlugin.LOGGER.error(e);
        }

        CTShapeStyle style = null;
        try {
            style = CTShapeStyle.Factory.parse(XmlSelector.selectAll("dsp", "style", shape)[0].toString(), new XmlOptions(POIXMLTypeLoader.DEFAULT_XML_OPTIONS));
        } catch (Exception e) {
            DocXParserPlugin.LOGGER.error(e);
        }

        CTTextBody text = null;
        try {
            // Text is optional, so an absent txBody leaves the body null without logging an error.
            XmlObject[] paragraphs = XmlSelector.selectAll("dsp", "txBody", shape);
            if (paragraphs.length > 0) {
                text = CTTextBody.Factory.parse(paragraphs[0].toString(), new XmlOptions(POIXMLTypeLoader.DEFAULT_XML_OPTIONS));
            }
        } catch (Exception e) {
            DocXParserPlugin.LOGGER.error(e);
        }
        shapes.add(new ShapeEntry(spPr, style, text));
    }

    @Override
    public void layout(DocumentContext context, Rectangle2D bounds) {
        this.bounds = bounds;
        for (ShapeEntry shape : shapes) {
            SimpleShape simpleShape = BorderDrawer.textShape(shape.properties, shape.style, shape.body, context);
            if (simpleShape != null) {
                drawings.add(simpleShape);
            }
        }
        // Releases the parsed XML once converted; it also makes any repeat layout throw
        // NullPointerException.
        shapes = null;
    }

    @Override
    public List<Drawable> getDrawables() {
        // Each call builds a new group and list around the same drawings list.
        GroupElement group = new GroupElement(bounds, drawings);
        List<Drawable> result = new ArrayList<>();
        result.add(group);
        return result;
    }

    /**
     * Holds the three parsed sections of one shape until layout; any of them may be null.
     */
    private class ShapeEntry {

        private CTShapeProperties properties;

        private CTShapeStyle style;

        private CTTextBody body;

        private ShapeEntry( CTShapeProperties properties , CTShapeStyle style , CTTextBody body ) {
            this.properties = properties;
            this.style = style;
            this.body = body;
        }
    }
}
