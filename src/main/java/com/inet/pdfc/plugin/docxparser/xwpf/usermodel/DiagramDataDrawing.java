/*
 * Represents a diagram data part that holds no shapes itself but points to the diagram drawing
 * part that does. The constructor reads that pointer, layoutDiagram resolves it to the matching
 * DiagramShapesDrawing through the document context, and getDrawings passes that part's drawings
 * on, so layoutDiagram has to run before getDrawings.
 */
package com.inet.pdfc.plugin.docxparser.xwpf.usermodel;

import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;
import com.inet.pdfc.plugin.docxparser.document.DiagramPart;
import com.inet.pdfc.plugin.docxparser.document.DocumentContext;
import com.inet.pdfc.plugin.docxparser.document.utilities.XmlNodeUtils;
import com.inet.pdfc.plugin.docxparser.view.drawing.Drawing;

import java.awt.geom.Rectangle2D;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.poi.ooxml.POIXMLTypeLoader;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.impl.values.XmlAnyTypeImpl;
import org.openxmlformats.schemas.drawingml.x2006.diagram.DataModelDocument;

public class DiagramDataDrawing extends DiagramPart {
  private String dataModelRelId;
  private DiagramShapesDrawing diagramDrawing;

  public DiagramDataDrawing(PackagePart pPart ) {
    super(pPart);
    try {
      // Takes the relId attribute of the dsp:dataModelExt child in the first extension of the data
      // model; any missing step throws, is logged and leaves dataModelRelId null.
      dataModelRelId = ((XmlAnyTypeImpl) XmlNodeUtils.selectChildren("dsp", "dataModelExt", (XmlObject) DataModelDocument.Factory.parse(pPart.getInputStream(),
          POIXMLTypeLoader.DEFAULT_XML_OPTIONS).getDataModel().getExtLst().getExtList().get(0))[0].selectAttribute(new QName("", "relId")))
              .getStringValue();
    } catch (Exception e) {
      DocXParserPlugin.LOGGER.error(e);
    }
  }

  @Override
  public void layoutDiagram( DocumentContext documentContext, Rectangle2D bounds ) {
    // The cast assumes the referenced part was registered as a DiagramShapesDrawing.
    diagramDrawing = (DiagramShapesDrawing) documentContext.getDiagramPart(dataModelRelId, bounds);
  }

  @Override
  public List<Drawing> getDrawings() {
    return diagramDrawing.getDrawings();
  }
}
