package com.inet.docx.xwpf.usermodel;

import com.inet.docx.document.DocumentProperties;
import com.inet.docx.document.RelationObject;
import com.inet.docx.document.utilities.NameSpaceHandler;
import com.inet.docx.document.utilities.Util;
import com.inet.docx.view.drawing.DrawingElement;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.poi.ooxml.POIXMLTypeLoader;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.impl.values.XmlAnyTypeImpl;
import org.openxmlformats.schemas.drawingml.x2006.diagram.DataModelDocument;
import org.openxmlformats.schemas.drawingml.x2006.main.CTOfficeArtExtensionList;

/**
 * Diagram data part. It holds the data model of a diagram and references the
 * diagram drawing which is used to display the diagram.
 */
public class XWPFDiagramData extends RelationObject
{
  /**
   * Relationship id of the diagram drawing, read from the dsp:dataModelExt extension. It stays
   * null if the constructor fails to read it.
   */
  private String drawingObjectKey;

  private XWPFDiagramDrawing drawingObject;

  /**
   * creates an XWPFDiagramData object, from the given {@link PackagePart}.
   *
   * @param part the {@link PackagePart} to get the data from.
   */
  public XWPFDiagramData(PackagePart part)
  {
    super(part);
    try
    {
      DataModelDocument dataModelDoc = DataModelDocument.Factory.parse(part.getInputStream(),
                                                                       POIXMLTypeLoader.DEFAULT_XML_OPTIONS);
      CTOfficeArtExtensionList artExtensionList = dataModelDoc.getDataModel().getExtLst();
      // Only the first extension of the data model is examined. A data model without an extension
      // list fails here, and the failure is only logged.
      XmlObject[] drawingObjects = NameSpaceHandler.examineNamespace("dsp", "dataModelExt", artExtensionList.getExtList().get(0));
      drawingObjectKey = ((XmlAnyTypeImpl)drawingObjects[0].selectAttribute(new QName("", "relId"))).getStringValue();
    }
    catch (Exception ex)
    {
      Util.LOGGER.error(ex);
    }
  }

  /**
   * initializes all depending document relation objects.
   *
   * @param docProps the 'root' document properties with all needed global objects (like styles, images, ...)
   * @param bounds the bounds of the diagram
   */
  @Override
  public void init(DocumentProperties docProps, Rectangle2D bounds)
  {
    // Resolves the drawing through the document's relations. The cast fails unless that relation
    // is a diagram drawing.
    drawingObject = (XWPFDiagramDrawing)docProps.getRelation(drawingObjectKey, bounds);
  }

  @Override
  public List<DrawingElement> getDisplayElements()
  {
    // Before init, or when no drawing was resolved, a new empty list is returned so that callers
    // never get null.
    if (drawingObject == null)
    {
      return new ArrayList<>();
    }
    return drawingObject.getDisplayElements();
  }
}
