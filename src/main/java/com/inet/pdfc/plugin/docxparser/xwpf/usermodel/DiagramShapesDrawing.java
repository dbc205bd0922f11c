/*
 * Reads the shapes of a diagram drawing part and turns them into drawings. The constructor walks
 * dsp:drawing, dsp:spTree and each dsp:sp child and keeps every shape's properties, style and text
 * as parsed XML objects. layoutDiagram converts them into DrawingShape objects through
 * DrawingFactory and then releases the raw data, so it can run only once per instance; getDrawings
 * wraps all shapes in a single group sized to the bounds given at layout.
 */
package com.inet.pdfc.plugin.docxparser.xwpf.usermodel;

import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;
import com.inet.pdfc.plugin.docxparser.document.DiagramPart;
import com.inet.pdfc.plugin.docxparser.document.DocumentContext;
import com.inet.pdfc.plugin.docxparser.document.utilities.XmlNodeUtils;
import com.inet.pdfc.plugin.docxparser.view.drawing.Drawing;
import com.inet.pdfc.plugin.docxparser.view.drawing.DrawingFactory;
import com.inet.pdfc.plugin.docxparser.view.drawing.DrawingGroup;
import com.inet.pdfc.plugin.docxparser.view.drawing.DrawingShape;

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
 *  The shapes of a diagram drawing part
 */
public class DiagramShapesDrawing extends DiagramPart {

  /**
   * Holds the three pieces of one shape between parsing and layout; any of them may be null if its
   * element was absent or failed to parse.
   */
  private class ShapeData {

    private CTShapeProperties shapeProperties;
    private CTShapeStyle shapeStyle;
    private CTTextBody textBody;

    private ShapeData(CTShapeProperties shapeProperties, CTShapeStyle shapeStyle, CTTextBody textBody) {
      this.shapeProperties = shapeProperties;
      this.shapeStyle = shapeStyle;
      this.textBody = textBody;
    }
  }

  private List<ShapeData> shapeData;
  private List<Drawing> drawings = new ArrayList<>();
  /**
   * Stays null until layoutDiagram runs.
   */
  private Rectangle2D bounds;

  public DiagramShapesDrawing(PackagePart part) {
    super(part);

    try {
      // The part is parsed with the CTGroupShape factory only to get an XML tree to walk; only the
      // first dsp:drawing and first dsp:spTree are used.
      XmlObject[] dspDrawing = XmlNodeUtils.selectChildren("dsp", "drawing", CTGroupShape.Factory.parse(getPackagePart().getInputStream(), POIXMLTypeLoader.DEFAULT_XML_OPTIONS));
      XmlObject[] dspSpTree = XmlNodeUtils.selectChildren("dsp", "spTree", dspDrawing[0]);
      XmlObject[] shapes = XmlNodeUtils.selectChildren("dsp", "sp", dspSpTree[0]);

      // Shapes are kept in the order of the dsp:sp children.
      shapeData = new ArrayList<>();
      for (XmlObject shape : shapes) parseShape(shape);
    } catch (XmlException e) {
      DocXParserPlugin.LOGGER.error(e);
    } catch (IOException e) {
      DocXParserPlugin.LOGGER.error(e);
    }
  }

  private void parseShape(XmlObject shape) {
    CTShapeProperties shapeProperties = null;
    try {
      // Each piece is converted by printing the selected XML to text and parsing it again as the
      // typed class; a missing dsp:spPr throws on the index, is logged and leaves shapeProperties
      // null.
      shapeProperties = CTShapeProperties.Factory.parse(XmlNodeUtils.selectChildren("dsp", "spPr", shape)[0].toString(), new XmlOptions(POIXMLTypeLoader.DEFAULT_XML_OPTIONS));
    } catch (Exception e) {
      DocXParserPlugin.LOGGER.error(e);
    }

    CTShapeStyle shapeStyle = null;
    try {
      shapeStyle = CTShapeStyle.Factory.parse( XmlNodeUtils.selectChildren("dsp", "style", shape)[0].toString(), new XmlOptions(POIXMLTypeLoader.DEFAULT_XML_OPTIONS));
    } catch (Exception e) {
      DocXParserPlugin.LOGGER.error(e);
    }

    CTTextBody textBody = null;
    try {
      // dsp:txBody is optional, so its presence is checked first; shapes without text keep a null
      // text body.
      XmlObject[] txBody = XmlNodeUtils.selectChildren("dsp", "txBody", shape);
      if (txBody.length > 0) textBody = CTTextBody.Factory.parse(txBody[0].toString(), new XmlOptions(POIXMLTypeLoader.DEFAULT_XML_OPTIONS));
    } catch (Exception e) {
      DocXParserPlugin.LOGGER.error(e);
    }

    // The entry is added even when every piece failed, so it still reaches DrawingFactory.
    shapeData.add(new ShapeData(shapeProperties, shapeStyle, textBody));
  }

  @Override
  public void layoutDiagram( DocumentContext documentContext, Rectangle2D newBounds  ) {
    bounds = newBounds;
    for( ShapeData sd : shapeData ) {
      // DrawingFactory may return null; such shapes are left out of drawings.
      DrawingShape drawingShape = DrawingFactory.createShape(sd.shapeProperties, sd.shapeStyle, sd.textBody, documentContext);
      if( drawingShape != null ) {
        drawings.add(drawingShape);
      }
    }
    // Released after conversion, which is why a second layout call cannot work.
    shapeData = null;
  }

  @Override
  public List<Drawing> getDrawings() {
    // Builds a new one-element list on each call, holding a new group over the shared drawings
    // list.
    List<Drawing> result = new ArrayList<>();
    DrawingGroup group = new DrawingGroup(bounds, drawings);
    result.add(group);
    return result;
  }
}
