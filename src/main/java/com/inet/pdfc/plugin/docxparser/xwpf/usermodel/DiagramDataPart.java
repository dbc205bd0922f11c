/*
 * Holds a diagram data part and links it to its separately stored drawing. The constructor reads a
 * relation id from the data model's first extension, layout asks the document context to lay out
 * the part with that id, and getDrawables returns that drawing's output. layout must run before
 * getDrawables; until then drawing is null.
 */
package com.inet.pdfc.plugin.docxparser.xwpf.usermodel;

import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;
import com.inet.pdfc.plugin.docxparser.document.DiagramPart;
import com.inet.pdfc.plugin.docxparser.document.DocumentContext;
import com.inet.pdfc.plugin.docxparser.document.utilities.XmlSelector;
import com.inet.pdfc.plugin.docxparser.view.drawing.Drawable;

import java.awt.geom.Rectangle2D;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.poi.ooxml.POIXMLTypeLoader;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.impl.values.XmlAnyTypeImpl;
import org.openxmlformats.schemas.drawingml.x2006.diagram.DataModelDocument;

/**
 * Read diagram data.
 */
public class DiagramDataPart extends DiagramPart {

    /**
     * Stays null when the extension or attribute cannot be read; the error is only logged.
     */
    private String relationId;

    private DiagramDrawingPart drawing;

    public DiagramDataPart(PackagePart packagePart) {
        super(packagePart);
        try {
            DataModelDocument dataModel = DataModelDocument.Factory.parse(packagePart.getInputStream(), POIXMLTypeLoader.DEFAULT_XML_OPTIONS);
            // Takes the first dataModelExt element under the first extension and reads its relId
            // attribute, which has no namespace; any missing piece throws and the catch below logs
            // it.
            XmlAnyTypeImpl id = (XmlAnyTypeImpl) XmlSelector.selectAll("dsp", "dataModelExt",
                    (XmlObject) dataModel.getDataModel().getExtLst().getExtList().get(0))[0].selectAttribute(new QName("", "relId"));
            relationId = id.getStringValue();
        } catch (Exception e) {
            DocXParserPlugin.LOGGER.error(e);
        }
    }

    @Override
    public void layout(DocumentContext context, Rectangle2D bounds) {
        // The result is cast to DiagramDrawingPart, so the id must lead to a drawing part,
        // otherwise ClassCastException is thrown.
        drawing = (DiagramDrawingPart) context.layoutTextBox(relationId, bounds);
    }

    @Override
    public List<Drawable> getDrawables() {
        return drawing.getDrawables();
    }
}
