/*
 * Turns WordprocessingML drawing markup into Drawing objects whose content is a Drawable tree, and
 * builds the Java2D outlines used for several preset shapes and for border edges. DrawingML input
 * enters at parseDrawing, which reads size, anchors, wrapping and insets from the inline or anchor
 * element and then hands the graphic data to the picture, diagram, shape, group or canvas paths;
 * shapes pass through shapeFromProperties, applyStyleColor and, for text boxes, textboxContent.
 * VML input (pictures, OLE objects, rectangles, text paths) flows through a DrawingProperties
 * accumulator that addVmlStyle, addShape and addRect fill before the caller turns it into a
 * Drawing. Every method is static and the only fields are constant QNames, so calls share no
 * mutable state. The polygon helpers chain polygonVertices, fitPoints (scale, then center) and
 * translatePoints before tracing a closed path.
 */
package com.inet.pdfc.plugin.docxparser.view.drawing;

import org.apache.poi.ooxml.util.POIXMLUnits;
import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;
import com.inet.pdfc.plugin.docxparser.document.DiagramPart;
import com.inet.pdfc.plugin.docxparser.document.DocumentContext;
import com.inet.pdfc.plugin.docxparser.document.elements.DocumentElement;
import com.inet.pdfc.plugin.docxparser.document.elements.style.LineStyle;
import com.inet.pdfc.plugin.docxparser.document.elements.style.BorderSpec;
import com.inet.pdfc.plugin.docxparser.document.elements.style.FrameProperties;
import com.inet.pdfc.plugin.docxparser.document.elements.style.ParagraphSpacing;
import com.inet.pdfc.plugin.docxparser.document.elements.style.RunStyle;
import com.inet.pdfc.plugin.docxparser.document.elements.style.RunStyle2;
import com.inet.pdfc.plugin.docxparser.document.elements.style.TextBodyProperties;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.ElementStyles;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.ContentElement;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.Drawing;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.FloatingTable;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.TextElement;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.drawing.Anchor;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.drawing.DrawingProperties;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.drawing.LineGeometry;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.drawing.PositionOffset;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.drawing.TextBoxDrawing;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.drawing.VmlPath;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.drawing.WrapType;
import com.inet.pdfc.plugin.docxparser.document.excel.ExcelSheetConverter;
import com.inet.pdfc.plugin.docxparser.document.paragraph.Paragraph;
import com.inet.pdfc.plugin.docxparser.document.paragraph.ParagraphParser;
import com.inet.pdfc.plugin.docxparser.document.paragraph.TextMetrics;
import com.inet.pdfc.plugin.docxparser.document.table.TableBuilder;
import com.inet.pdfc.plugin.docxparser.document.utilities.DocxConversionUtils;
import com.inet.pdfc.plugin.docxparser.document.utilities.StyleStringParser;
import com.inet.pdfc.plugin.docxparser.document.utilities.XmlSelector;
import com.inet.pdfc.plugin.docxparser.view.ShapeTransform;
import com.inet.pdfc.plugin.docxparser.view.drawing.Drawable;
import com.inet.pdfc.plugin.docxparser.view.drawing.FlipMode;
import com.inet.pdfc.plugin.docxparser.view.drawing.GradientFill;
import com.inet.pdfc.plugin.docxparser.view.drawing.GroupElement;
import com.inet.pdfc.plugin.docxparser.view.drawing.PictureElement;
import com.inet.pdfc.plugin.docxparser.view.drawing.SimpleShape;
import com.inet.pdfc.plugin.docxparser.view.drawing.SimpleShape.ShapeType;
import com.inet.pdfc.plugin.docxparser.xwpf.usermodel.SdtBlockElement;
import com.microsoft.schemas.office.office.STHrAlign;
import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STTrueFalse;
import com.microsoft.schemas.office.office.impl.CTOLEObjectImpl;
import com.microsoft.schemas.vml.CTFill;
import com.microsoft.schemas.vml.CTGroup;
import com.microsoft.schemas.vml.CTImageData;
import com.microsoft.schemas.vml.CTOval;
import com.microsoft.schemas.vml.CTRect;
import com.microsoft.schemas.vml.CTShape;
import com.microsoft.schemas.vml.CTShapetype;
import com.microsoft.schemas.vml.CTStroke;
import com.microsoft.schemas.vml.CTTextPath;
import com.microsoft.schemas.vml.CTTextbox;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.poi.ooxml.POIXMLTypeLoader;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.xwpf.usermodel.IBody;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.impl.values.XmlAnyTypeImpl;
import org.apache.xmlbeans.impl.values.XmlObjectBase;
import org.openxmlformats.schemas.drawingml.x2006.chart.impl.CTRelIdImpl;
import org.openxmlformats.schemas.drawingml.x2006.diagram.impl.CTRelIdsImpl;
import org.openxmlformats.schemas.drawingml.x2006.main.CTAdjPoint2D;
import org.openxmlformats.schemas.drawingml.x2006.main.CTBlipFillProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTFontReference;
import org.openxmlformats.schemas.drawingml.x2006.main.CTGeomGuide;
import org.openxmlformats.schemas.drawingml.x2006.main.CTGradientFillProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTGradientStop;
import org.openxmlformats.schemas.drawingml.x2006.main.CTGroupShapeProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTLineEndProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTLineProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTLinearShadeProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPath2D;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPath2DArcTo;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPath2DCubicBezierTo;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPath2DMoveTo;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPoint2D;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPositiveSize2D;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPresetGeometry2D;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPresetLineDashProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTRegularTextRun;
import org.openxmlformats.schemas.drawingml.x2006.main.CTShapeProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTShapeStyle;
import org.openxmlformats.schemas.drawingml.x2006.main.CTStyleMatrixReference;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextBody;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextBodyProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextParagraph;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextParagraphProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTransform2D;
import org.openxmlformats.schemas.drawingml.x2006.main.STLineCap;
import org.openxmlformats.schemas.drawingml.x2006.main.STLineEndLength;
import org.openxmlformats.schemas.drawingml.x2006.main.STLineEndType;
import org.openxmlformats.schemas.drawingml.x2006.main.STLineEndWidth;
import org.openxmlformats.schemas.drawingml.x2006.main.impl.CTPath2DCloseImpl;
import org.openxmlformats.schemas.drawingml.x2006.main.impl.CTPath2DLineToImpl;
import org.openxmlformats.schemas.drawingml.x2006.picture.CTPicture;
import org.openxmlformats.schemas.drawingml.x2006.wordprocessingDrawing.CTAnchor;
import org.openxmlformats.schemas.drawingml.x2006.wordprocessingDrawing.CTInline;
import org.openxmlformats.schemas.drawingml.x2006.wordprocessingDrawing.CTPosH;
import org.openxmlformats.schemas.drawingml.x2006.wordprocessingDrawing.CTPosV;
import org.openxmlformats.schemas.drawingml.x2006.wordprocessingDrawing.CTWrapPath;
import org.openxmlformats.schemas.drawingml.x2006.wordprocessingDrawing.STAlignH;
import org.openxmlformats.schemas.drawingml.x2006.wordprocessingDrawing.STAlignV;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTControl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDrawing;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTObject;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSdtBlock;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTbl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTxbxContent;

/**
 * Holds no instance state: each method works only on its arguments and the constant QNames, so no
 * call of this class has to precede another.
 */
public class BorderDrawer
{

    /**
     * Attribute name without namespace, read from the sizeRelH or sizeRelV element in
     * applyAnchorSize to give a percentage size its reference frame.
     */
    private static final QName relativeFromQName = new QName( "", "relativeFrom" );

    private static final QName wp14PicQName = new QName( XmlSelector.getNamespace( "wp14" ), "pic" );

    /**
     * Child element of sizeRelH holding the relative width; applyAnchorSize uses it only when it
     * is positive.
     */
    private static final QName wp14PctWidthQName = new QName( XmlSelector.getNamespace( "wp14" ), "pctWidth" );

    /**
     * Child element of sizeRelV holding the relative height; applyAnchorSize uses it only when it
     * is positive.
     */
    private static final QName wp14PctHeightQName = new QName( XmlSelector.getNamespace( "wp14" ), "pctHeight" );

    /**
     * Consulted by verticalPositionOf only when positionV has no absolute posOffset.
     */
    private static final QName wp14PctPosVOffsetQName = new QName( XmlSelector.getNamespace( "wp14" ), "pctPosVOffset" );

    /**
     * Consulted by horizontalPositionOf only when positionH has no absolute posOffset.
     */
    private static final QName wp14PctPosHOffsetQName = new QName( XmlSelector.getNamespace( "wp14" ), "pctPosHOffset" );

    /**
     * @param drawing the CTDrawing
     * @param context the document context
     * @param body the IBody surrounding the drawing
     * @param runStyle the current RunStyle
     * @return a new drawing item
     */
    public static Drawing parseDrawing( CTDrawing drawing, final DocumentContext context, IBody body, RunStyle runStyle )
    {

        // An empty inline list means the drawing is anchored and the first anchor is used; further
        // inlines or anchors are ignored. When the drawing has neither an inline nor an anchor
        // child, get(0) throws IndexOutOfBoundsException.
        List<CTInline> inlineList = drawing.getInlineList();
        CTAnchor anchor = inlineList.size() == 0 ? drawing.getAnchorList().get( 0 ) : null;
        CTPositiveSize2D extent = anchor != null ? anchor.getExtent() : inlineList.get( 0 ).getExtent();
        // The extent is in EMU; its horizontal size cx goes into wrapEnd and its vertical size cy
        // into wrapStart, matching the Drawing constructor below and addVmlStyle, which also
        // stores width in wrapEnd and height in wrapStart.
        PositionOffset wrapEnd = new PositionOffset( DocxConversionUtils.emuToTwips( extent.getCx() ) );
        PositionOffset wrapStart = new PositionOffset( DocxConversionUtils.emuToTwips( extent.getCy() ) );

        Anchor verticalAnchor = null;
        Anchor horizontalAnchor = null;
        // Only anchored drawings carry position, wrap and distance data; an inline drawing keeps
        // both anchors null and its absolute extent.
        if( anchor != null )
        {
            CTPoint2D simplePos = anchor.getSimplePos();
            CTPosH horizontalPos = getHorizontalPosition( anchor );
            CTPosV verticalPos = getVerticalPosition( anchor );

            // Positions wrapped in mc:AlternateContent choices replace the ones read above. Each
            // recognised Choice is reparsed from its string form into a typed CTPosH or CTPosV,
            // and a later Choice overrides an earlier one, so the last matching choice wins.
            for( XmlObject xmlObject : XmlSelector.selectAll( "mc", "AlternateContent", anchor ) )
            {
                for( XmlObject xObj : XmlSelector.selectAll( "mc", "Choice", xmlObject ) )
                {
                    // The decision rests on the first child's qualified node name, so it matches
                    // only when the markup uses the literal wp prefix.
                    String nodeName = xObj.getDomNode().getFirstChild().getNodeName();
                    try
                    {
                        if( "wp:positionH".equals( nodeName ) )
                        {
                            horizontalPos = CTPosH.Factory.parse( XmlSelector.selectAll( "wp", "positionH", xObj )[0].toString(),
                                    new XmlOptions( POIXMLTypeLoader.DEFAULT_XML_OPTIONS ) );
                        }
                        else if( "wp:positionV".equals( nodeName ) )
                        {
                            verticalPos = CTPosV.Factory.parse( XmlSelector.selectAll( "wp", "positionV", xObj )[0].toString(),
                                    new XmlOptions( POIXMLTypeLoader.DEFAULT_XML_OPTIONS ) );
                        }
                        else
                        {
                            DocXParserPlugin.LOGGER.error( "Unhandled alternate choice: " + nodeName );
                        }
                    }
                    catch( Exception e )
                    {
                        // A parse failure is only logged, leaving the position that was found
                        // before this choice.
                        DocXParserPlugin.LOGGER.error( e );
                    }
                }
            }

            // simplePos yields page-relative anchors with top and left alignment and the point as
            // offset; the positionV and positionH blocks below replace them, so simplePos only
            // survives for an axis that has no position element.
            if( simplePos != null )
            {
                int offsetX = (int)DocxConversionUtils.emuToTwips( POIXMLUnits.parseLength( simplePos.xgetX() ) );
                int offsetY = (int)DocxConversionUtils.emuToTwips( POIXMLUnits.parseLength( simplePos.xgetY() ) );
                // Anchor arguments are reference frame, alignment, offset in twips, a percent flag
                // and a vertical flag, the same order used by horizontalPositionOf and
                // verticalPositionOf.
                verticalAnchor = new Anchor( Anchor.AnchorPosition.page, Anchor.AnchorAlign.top, offsetY, false, true );
                horizontalAnchor = new Anchor( Anchor.AnchorPosition.page, Anchor.AnchorAlign.left, offsetX, false, false );
            }

            if( verticalPos != null )
            {
                verticalAnchor = verticalPositionOf( verticalPos );
            }
            if( horizontalPos != null )
            {
                horizontalAnchor = horizontalPositionOf( horizontalPos );
            }
            // applyAnchorSize may swap the absolute extent for a percentage size relative to a
            // frame taken from sizeRelV and sizeRelH.
            wrapStart = applyAnchorSize( anchor, false, wrapStart );
            wrapEnd = applyAnchorSize( anchor, true, wrapEnd );
        }
        Drawing xDrawing = new Drawing( wrapEnd, wrapStart, runStyle, verticalAnchor, horizontalAnchor );

        if( anchor != null )
        {
            // The anchor's relativeHeight serves as z-order; oleObjectElement and
            // vmlPictureElement fill the same slot from the VML z-index.
            xDrawing.setZOrder( anchor.getRelativeHeight() );
            // Drawing keeps behindDoc in its visible flag; paint draws such a drawing behind the text.
            xDrawing.setVisible( anchor.getBehindDoc() );
            // The wrap elements are tested in a fixed order and the first one present wins;
            // wrapNone or no wrap element leaves the Drawing's default wrapping. Only through and
            // tight wrapping supply a polygon.
            CTWrapPath wrapPolygon = null;
            if( anchor.getWrapSquare() != null )
            {
                xDrawing.setTextWrapping( WrapType.SQUARE );
                xDrawing.setTextWrappingSide( DocxConversionUtils.getWrapSide( anchor.getWrapSquare().getWrapText() ) );
            }
            else if( anchor.getWrapTopAndBottom() != null )
            {
                xDrawing.setTextWrapping( WrapType.TOPANDBOTTOM );
            }
            else if( anchor.getWrapThrough() != null )
            {
                xDrawing.setTextWrapping( WrapType.THROUGH );
                xDrawing.setTextWrappingSide( DocxConversionUtils.getWrapSide( anchor.getWrapThrough().getWrapText() ) );
                wrapPolygon = anchor.getWrapThrough().getWrapPolygon();
            }
            else if( anchor.getWrapTight() != null )
            {
                xDrawing.setTextWrapping( WrapType.TIGHT );
                xDrawing.setTextWrappingSide( DocxConversionUtils.getWrapSide( anchor.getWrapTight().getWrapText() ) );
                wrapPolygon = anchor.getWrapTight().getWrapPolygon();
            }
            // wrapPathToPolygon returns null for fewer than three points, in which case no wrap
            // shape is set.
            if( wrapPolygon != null )
            {
                Polygon polygon = wrapPathToPolygon( wrapPolygon );
                if( polygon != null )
                {
                    xDrawing.setWrapShape( polygon );
                }
            }

            // Each missing distance attribute stays 0; present ones are converted from EMU to
            // twips and truncated to int.
            int topInset = 0;
            int rightInset = 0;
            int bottomInset = 0;
            int leftInset = 0;
            if( anchor.isSetDistT() )
            {
                topInset = (int)DocxConversionUtils.emuToTwips( anchor.getDistT() );
            }
            if( anchor.isSetDistR() )
            {
                rightInset = (int)DocxConversionUtils.emuToTwips( anchor.getDistR() );
            }
            if( anchor.isSetDistB() )
            {
                bottomInset = (int)DocxConversionUtils.emuToTwips( anchor.getDistB() );
            }
            if( anchor.isSetDistL() )
            {
                leftInset = (int)DocxConversionUtils.emuToTwips( anchor.getDistL() );
            }

            // java.awt.Insets takes top, left, bottom, right, so the right distance goes into the
            // last slot.
            xDrawing.setInsets( new Insets( topInset, leftInset, bottomInset, rightInset ) );
        }
        else
        {
            // Inline drawings land here: they get no z-order, visibility, wrapping or insets.
            DocXParserPlugin.LOGGER.warn( "Anchor is not available." );
        }

        List<Drawable> drawables = new ArrayList<>();

        // Only the first element child of graphicData is inspected, because the cursor below is
        // advanced once and never again.
        XmlObject object = anchor != null ? anchor.getGraphic().getGraphicData() : inlineList.get( 0 ).getGraphic().getGraphicData();

        XmlCursor newCursor = object.newCursor();

        ShapeTransform groupTransform = null;
        newCursor.selectPath( "./*" );
        if( newCursor.toNextSelection() )
        {
            XmlObject xmlObject = newCursor.getObject();

            // A chart reference adds no drawable, so such a drawing ends up with the red crossed
            // placeholder built at the end of this method.
            if( xmlObject instanceof CTRelIdImpl )
            {
                // Chart references are not rendered
            }
            else if( xmlObject instanceof CTPicture )
            {
                // pictureElement builds the image id from the blip relationship id and the
                // context's current key.
                drawables.add( pictureElement( (CTPicture)xmlObject, context.getCurrentKey() ) );
            }
            else if( xmlObject instanceof CTRelIdsImpl )
            {
                CTRelIdsImpl deiu = (CTRelIdsImpl)xmlObject;
                // The diagram is laid out by the context inside a box of the drawing's own size at
                // the origin; a null result is only logged and leaves the list empty, which leads
                // to the placeholder.
                DiagramPart diagramPart = context.layoutTextBox( deiu.getDm(), new Rectangle2D.Double( 0, 0, xDrawing.getWidth(), xDrawing.getHeight() ) );
                if( diagramPart == null )
                {
                    DocXParserPlugin.LOGGER
                            .error( "Unhandled relation data: " + deiu.getDm() + " layout: " + deiu.getLo() + " ...." );
                }
                else
                {
                    drawables.addAll( diagramPart.getDrawables() );
                }
            }
            else if( "wps:wsp".equals( xmlObject.getDomNode().getNodeName() ) )
            {
                // A single wordprocessing shape outside any group, so no group fill color applies.
                drawables.add( shapeFromObject( xmlObject, context, body, xDrawing, null ) );
            }
            else if( "wpg:wgp".equals( xmlObject.getDomNode().getNodeName() ) )
            {

                // Children of a wordprocessing group are visited in document order. groupFillColor
                // is captured when wpg:grpSpPr is met, so only shapes that follow it can inherit
                // the group fill through grpFill.
                XmlCursor paneCursor = xmlObject.newCursor();
                paneCursor.selectPath( "./*" );

                Color groupFillColor = null;

                while( paneCursor.toNextSelection() )
                {
                    XmlObject moreObject = paneCursor.getObject();

                    if( "wpg:grpSpPr".equals( moreObject.getDomNode().getNodeName() ) )
                    {
                        try
                        {
                            CTGroupShapeProperties groupShapeProperties = CTGroupShapeProperties.Factory.parse(
                                    moreObject.toString(),
                                    new XmlOptions( POIXMLTypeLoader.DEFAULT_XML_OPTIONS ) );
                            groupFillColor = DocxConversionUtils.resolveFillColor( groupShapeProperties.getSolidFill(), context, null );
                            // Setting groupTransform also forces the GroupElement branch at the
                            // end of this method, even if the group yields just one drawable.
                            groupTransform = new ShapeTransform( groupShapeProperties.getXfrm() );
                        }
                        catch( Throwable t )
                        {
                            DocXParserPlugin.LOGGER.error( t );
                        }
                    }
                    else if( "wps:wsp".equals( moreObject.getDomNode().getNodeName() ) )
                    {
                        drawables.add( shapeFromObject( moreObject, context, body, xDrawing, groupFillColor ) );
                    }
                    else if( "wpg:grpSp".equals( moreObject.getDomNode().getNodeName() ) )
                    {
                        // Nested groups go through groupShape, which passes no group fill color
                        // down and returns null when it fails.
                        drawables.add( groupShape( moreObject, context, body, xDrawing ) );
                    }
                    else if( "pic:pic".equals( moreObject.getDomNode().getNodeName() ) )
                    {
                        try
                        {
                            // The generic child is reparsed through its string form to obtain a
                            // typed CTPicture.
                            CTPicture xPict = CTPicture.Factory.parse( moreObject.toString(), POIXMLTypeLoader.DEFAULT_XML_OPTIONS );
                            drawables.add( pictureElement( xPict, context.getCurrentKey() ) );
                        }
                        catch( Exception e )
                        {
                            DocXParserPlugin.LOGGER.error( e );
                        }
                    }
                    else if( moreObject.getDomNode().getNodeName().endsWith( ":cNvGrpSpPr" ) )
                    {
                        // Nothing to do.
                    }
                    else
                    {
                        moreObject.selectPath( "./*" );
                        moreObject.selectChildren( wp14PicQName );
                        // Any other child is logged with its node name and skipped.
                        DocXParserPlugin.LOGGER.error( "Unknown inner content " + "\tclass => " + moreObject.getClass() + "\tclass2 => "
                                + xmlObject.getClass() + "\tnodename => " + moreObject.getDomNode().getNodeName() );
                    }
                }
                paneCursor.dispose();
            }
            else if( "wpc:wpc".equals( xmlObject.getDomNode().getNodeName() ) )
            {
                // A drawing canvas, render each of its shapes
                XmlObject[] wsps = XmlSelector.selectAll( "wps", "wsp", xmlObject );
                // Each canvas shape is added separately; the canvas sets no group transform, so
                // several shapes become a GroupElement with zero rotation and zero ratios, and a
                // single shape becomes the content directly.
                for( int i = 0; i < wsps.length; i++ )
                {
                    drawables.add( shapeFromObject( wsps[i], context, body, xDrawing, null ) );
                }
            }
            else
            {
                DocXParserPlugin.LOGGER
                        .error( "Unknown content " + "\tclass => " + xmlObject.getClass() + "\tclass2 => " + xmlObject.getClass()
                                + "\tnodename => " + xmlObject.getDomNode().getNodeName() );
            }
        }

        newCursor.dispose();

        // One drawable without a group transform is used directly; a group transform always leads
        // to a GroupElement so its rotation, ratios and flip are kept.
        if( drawables.size() == 1 && groupTransform == null )
        {
            xDrawing.setContent( drawables.get( 0 ) );
        }
        else if( !drawables.isEmpty() )
        {
            // Without a group transform the rotation and both ratios are 0 and there is no flip.
            double rotation = groupTransform == null ? 0 : groupTransform.getRotation();
            double widthRatio = groupTransform == null ? 0 : groupTransform.getWidthRatio();
            double heightRatio = groupTransform == null ? 0 : groupTransform.getHeightRatio();
            FlipMode flipMode = groupTransform == null ? FlipMode.NONE : groupTransform.getFlipMode();
            // The group's bounds are the union of the children's position-and-size boxes, as
            // computed by unionBounds.
            xDrawing.setContent( new GroupElement( drawables, unionBounds( drawables ), rotation, widthRatio, heightRatio, flipMode ) );
        }
        else
        {
            // Placeholder for unknown content: a red crossed box
            SimpleShape simpleShape = new SimpleShape(
                    ShapeType.rect.name(),
                    new Rectangle2D.Double( 0, 0, xDrawing.getWidth(), xDrawing.getHeight() ),
                    0,
                    1,
                    1,
                    FlipMode.NONE );
            // The cross is drawn in a unit square, the same 0 to 1 range that adjPoint produces
            // for custom geometry: both diagonals plus the four sides, with one moveTo splitting
            // the path.
            Path2D.Double p = new Path2D.Double();
            p.moveTo( 0, 0 );
            p.lineTo( 1, 1 );
            p.lineTo( 1, 0 );
            p.lineTo( 0, 1 );
            p.lineTo( 1, 1 );
            p.moveTo( 1, 0 );
            p.lineTo( 0, 0 );
            p.lineTo( 0, 1 );
            simpleShape.addSubPath( p );
            // In SimpleShape the fill paint slot receives outline colors: shapeFromProperties
            // stores the ln solid fill there and the shape's own solid fill in the line paint, so
            // red goes to the outline slot here.
            simpleShape.setFillPaint( Color.RED );
            xDrawing.setContent( simpleShape );
        }

        return xDrawing;
    }

    /**
     * Looks for wp:sizeRelH or wp:sizeRelV first and, only if none exists, for the wp14 variant;
     * the second selectAll runs only inside the short-circuit of the condition. From the first
     * match it reads the pctWidth or pctHeight child and, when positive, returns a PositionOffset
     * of that percentage relative to the relativeFrom frame; otherwise wrapSpec comes back
     * unchanged. For example pctWidth 50000 with relativeFrom page yields PositionOffset(50000,
     * "page", true).
     */
    private static PositionOffset applyAnchorSize( CTAnchor anchor, boolean isWidth, PositionOffset wrapSpec )
    {
        XmlObject[] selectAll = XmlSelector.selectAll( "wp", isWidth ? "sizeRelH" : "sizeRelV", anchor );
        if( selectAll.length > 0 || (selectAll = XmlSelector.selectAll( "wp14", isWidth ? "sizeRelH" : "sizeRelV", anchor )).length > 0 )
        {
            // Integer.MIN_VALUE is the result when the child is missing, so both a missing element
            // and a zero or negative percentage keep the absolute size.
            int pctWidth = DocxConversionUtils.getIntElement( (XmlObjectBase)selectAll[0],
                    isWidth ? wp14PctWidthQName : wp14PctHeightQName, Integer.MIN_VALUE );
            if( pctWidth > 0 )
            {
                wrapSpec = new PositionOffset(
                        pctWidth,
                        ((XmlAnyTypeImpl)selectAll[0].selectAttribute( relativeFromQName )).getStringValue(),
                        isWidth );
            }
        }
        return wrapSpec;
    }

    /**
     * @param paragraph the paragraph
     * @param frame the frame
     * @return an element representing the paragraph as a drawing
     */
    public static Drawing paragraphShape( Paragraph paragraph, FrameProperties frame )
    {
        // The frame drawing always holds exactly this one paragraph.
        List<DocumentElement> paragraphs = new ArrayList<>();
        paragraphs.add( paragraph );
        // Missing frame coordinates default to 0, and a missing width or height gives a zero-sized
        // frame on that axis.
        double horifset = frame.getPosX() != null ? frame.getPosX().doubleValue() : 0.0;
        double vertoffset = frame.getPosY() != null ? frame.getPosY().doubleValue() : 0.0;
        // The frame's own anchor frames and alignments are used as they stand; the last argument
        // marks the vertical anchor.
        Anchor verticalAnchor = new Anchor( frame.getVAnchor(), frame.getYAlign(), vertoffset, false, true );
        Anchor horizontalAnchor = new Anchor( frame.getHAnchor(), frame.getXAlign(), horifset, false, false );

        double frameWidth = frame.getWidth() != null ? frame.getWidth().doubleValue() : 0.0;
        double frameHeight = frame.getHeight() != null ? frame.getHeight().doubleValue() : 0.0;
        Drawing drawing = new Drawing( new PositionOffset( frameWidth ), new PositionOffset( frameHeight ), paragraph.getParagraphStyle(),
                verticalAnchor, horizontalAnchor );

        drawing.setTextWrapping( frame.getWrapType() );

        SimpleShape shape = new SimpleShape( "rect", new Rectangle2D.Double( 0, 0, frameWidth, frameHeight ) );
        // This is the flag shapeFromObject derives from bodyPr spAutoFit; paragraph frames always
        // set it.
        shape.setMirrored( true );
        drawing.setContent( new TextBoxDrawing( shape, paragraphs ) );
        return drawing;
    }

    /**
     * Collects the wrap polygon's start point and every lineTo point in order, converting each
     * coordinate from EMU to twips and multiplying by 20 before truncating to int. Fewer than
     * three points cannot enclose an area, so null is returned and parseDrawing sets no wrap
     * shape.
     */
    private static Polygon wrapPathToPolygon( CTWrapPath wrapPolygon )
    {
        Polygon polygon = new Polygon();
        polygon.addPoint( (int)(DocxConversionUtils.emuToTwips( POIXMLUnits.parseLength( wrapPolygon.getStart().xgetX() ) ) * 20),
                (int)(DocxConversionUtils.emuToTwips( POIXMLUnits.parseLength( wrapPolygon.getStart().xgetY() ) ) * 20) );
        for( CTPoint2D pt : wrapPolygon.getLineToList() )
        {
            polygon.addPoint( (int)(DocxConversionUtils.emuToTwips( POIXMLUnits.parseLength( pt.xgetX() ) ) * 20),
                    (int)(DocxConversionUtils.emuToTwips( POIXMLUnits.parseLength( pt.xgetY() ) ) * 20) );
        }
        if( polygon.npoints < 3 )
        {
            polygon = null;
        }
        return polygon;
    }

    /**
     * Bounds, rotation, size ratios and flip all come from the picture's own spPr transform; the
     * image id is the blip's embed relationship id plus "_" plus prefix, for example "rId4_k" for
     * prefix "k".
     */
    private static PictureElement pictureElement( CTPicture picture, String prefix )
    {
        String id = picture.getBlipFill().getBlip().getEmbed() + "_" + prefix;
        CTTransform2D xfrm = picture.getSpPr().getXfrm();
        ShapeTransform shapeTransform = new ShapeTransform( xfrm );
        CTBlipFillProperties blipFill = picture.getBlipFill();
        return new PictureElement( shapeTransform.getBounds(), shapeTransform.getRotation(), shapeTransform.getWidthRatio(),
                shapeTransform.getHeightRatio(), id, blipFill, shapeTransform.getFlipMode() );
    }

    /**
     * Uses the typed positionV child when XMLBeans bound it; otherwise selects the first
     * wp:positionV element and reparses its string form. A parse error is logged and null
     * returned, which leaves parseDrawing with the simplePos anchor or none.
     */
    private static CTPosV getVerticalPosition( CTAnchor anchor )
    {
        CTPosV ctPosV = anchor.getPositionV();
        if( ctPosV == null )
        {
            XmlObject[] selectAll = XmlSelector.selectAll( "wp", "positionV", anchor );
            if( selectAll.length > 0 )
            {
                try
                {
                    ctPosV = CTPosV.Factory.parse( selectAll[0].toString(), new XmlOptions( POIXMLTypeLoader.DEFAULT_XML_OPTIONS ) );
                }
                catch( XmlException e )
                {
                    DocXParserPlugin.LOGGER.error( e );
                }
            }
        }
        return ctPosV;
    }

    /**
     * Same lookup as getVerticalPosition for the horizontal axis: typed getter first, then the
     * first wp:positionH reparsed; null when absent or unparsable.
     */
    private static CTPosH getHorizontalPosition( CTAnchor anchor )
    {
        CTPosH ctPosH = anchor.getPositionH();
        if( ctPosH == null )
        {

            XmlObject[] selectAll = XmlSelector.selectAll( "wp", "positionH", anchor );
            if( selectAll.length > 0 )
            {
                try
                {
                    return CTPosH.Factory.parse( selectAll[0].toString(), new XmlOptions( POIXMLTypeLoader.DEFAULT_XML_OPTIONS ) );
                }
                catch( XmlException e )
                {
                    DocXParserPlugin.LOGGER.error( e );
                }
            }
            return null;
        }
        return ctPosH;
    }

    /**
     * An absolute posOffset wins and is converted from EMU to twips. Without it the wp14
     * pctPosHOffset element is tried; the Integer.MIN_VALUE default marks it missing and 0 is
     * treated like missing, so the offset then stays an absolute 0. A value such as 25000 is
     * passed through unscaled with usePercent set. A missing alignment defaults to left.
     */
    private static Anchor horizontalPositionOf( CTPosH xPosH )
    {
        boolean usePercent = false;
        int offset = 0;

        STAlignH.Enum alignH = xPosH.getAlign();
        if( xPosH.isSetPosOffset() )
        {
            offset = (int)DocxConversionUtils.emuToTwips( xPosH.getPosOffset() );
        }
        else
        {
            int pctPosHOffset = DocxConversionUtils.getIntElement( (XmlObjectBase)xPosH, wp14PctPosHOffsetQName, Integer.MIN_VALUE );
            if( pctPosHOffset > Integer.MIN_VALUE && pctPosHOffset != 0 )
            {
                usePercent = true;
                offset = pctPosHOffset;
            }
        }

        return new Anchor( xPosH.getRelativeFrom().toString(), alignH == null ? "left" : alignH.toString(), offset, usePercent, false );
    }

    /**
     * Vertical counterpart of horizontalPositionOf: absolute posOffset in twips first, then a
     * nonzero wp14 pctPosVOffset as a percent offset, else 0; a missing alignment defaults to top
     * and the anchor is flagged vertical.
     */
    private static Anchor verticalPositionOf( CTPosV xPosV )
    {
        boolean usePercent = false;
        STAlignV.Enum alignV = xPosV.getAlign();
        int offset = 0;

        if( xPosV.isSetPosOffset() )
        {
            offset = (int)DocxConversionUtils.emuToTwips( xPosV.getPosOffset() );
        }
        else
        {
            int pctPosVOffset = DocxConversionUtils.getIntElement( (XmlObjectBase)xPosV, wp14PctPosVOffsetQName, Integer.MIN_VALUE );
            if( pctPosVOffset > Integer.MIN_VALUE && pctPosVOffset != 0 )
            {
                usePercent = true;
                offset = pctPosVOffset;
            }
        }

        return new Anchor( xPosV.getRelativeFrom().toString(), alignV == null ? "top" : alignV.toString(), offset, usePercent, true );
    }

    /**
     * Builds a nested group from its first wpg:grpSpPr and the wps:wsp shapes found under it;
     * pictures and deeper groups inside are not collected. Any Throwable, including a missing
     * grpSpPr (index 0 of an empty array) or a shape that shapeFromObject returns as null, is
     * logged and the whole group becomes null.
     */
    private static GroupElement groupShape( XmlObject xmlObject, DocumentContext context, IBody body, Drawing xDrawing )
    {
        try
        {
            List<Drawable> drawables = new ArrayList<>();
            CTGroupShapeProperties groupShapeProperties = CTGroupShapeProperties.Factory
                    .parse( XmlSelector.selectAll( "wpg", "grpSpPr", xmlObject )[0].toString(),
                            new XmlOptions( POIXMLTypeLoader.DEFAULT_XML_OPTIONS ) );
            ShapeTransform shapeTransform = new ShapeTransform( groupShapeProperties.getXfrm() );
            Point2D childPosition = shapeTransform.getChildPosition();
            double childPosX = childPosition != null ? childPosition.getX() : 0;
            XmlObject[] selectAll = XmlSelector.selectAll( "wps", "wsp", xmlObject );
            // The box covers each shape's position and its position plus path-bounds size on both
            // axes. Because the maxima start at 0, the box always reaches at least to x 0 and y 0;
            // with no shapes at all the untouched start values give a negative width and height.
            double minX = Double.MAX_VALUE;
            double maxX = 0;
            double minY = Double.MAX_VALUE;
            double maxY = 0;
            for( int i = 0; i < selectAll.length; i++ )
            {
                SimpleShape shape = shapeFromObject( selectAll[i], context, body, xDrawing, null );
                minX = Math.min( Math.min( minX, shape.getPosition().getX() ),
                        shape.getPosition().getX() + shape.getShape().getBounds2D().getWidth() );
                maxX = Math.max( Math.max( maxX, shape.getPosition().getX() ),
                        shape.getPosition().getX() + shape.getShape().getBounds2D().getWidth() );
                minY = Math.min( Math.min( minY, shape.getPosition().getY() ),
                        shape.getPosition().getY() + shape.getShape().getBounds2D().getHeight() );
                maxY = Math.max( Math.max( maxY, shape.getPosition().getY() ),
                        shape.getPosition().getY() + shape.getShape().getBounds2D().getHeight() );
                drawables.add( shape );
            }
            // A negative child offset is folded into the transform: the width held by getSize
            // grows by its magnitude and the child x is reset to 0, so childPosX -120 adds 120 to
            // the width. This mutates the transform's objects after the shapes are built and
            // before rotation, ratios and flip are read.
            if( childPosX < 0 )
            {
                shapeTransform.getSize().width -= (int)childPosX;
                childPosition.setLocation( 0, childPosition.getY() );
            }
            return new GroupElement( drawables, new Rectangle2D.Double( minX, minY, maxX - minX, maxY - minY ),
                    shapeTransform.getRotation(), shapeTransform.getWidthRatio(), shapeTransform.getHeightRatio(),
                    shapeTransform.getFlipMode() );
        }
        catch( Throwable e )
        {
            DocXParserPlugin.LOGGER.error( e );
        }
        return null;
    }

    /**
     * Builds a SimpleShape from DrawingML shape properties: geometry from a preset name plus
     * guides or from custom paths, then fill, outline, line ends and gradient. Custom path
     * coordinates are normalised to 0..1 by adjPoint, and preset guides and line-end data are both
     * collected in the adjustment map that the shape receives last.
     */
    private static SimpleShape shapeFromProperties( CTShapeProperties shapeProperties, DocumentContext context )
    {
        // Callers must provide spPr with an xfrm: shapeTransform is dereferenced unconditionally
        // when the SimpleShape is built, and custom paths without their own w or h read the xfrm
        // extent.
        CTTransform2D xfrm = shapeProperties.getXfrm();
        ShapeTransform shapeTransform = null;
        String shapeName = "";
        HashMap<String, String> adjustment = new HashMap<>();
        List<Path2D.Double> pathItems = new ArrayList<>();
        if( xfrm != null )
        {
            shapeTransform = new ShapeTransform( xfrm );
        }

        // Preset guides are stored by name with their raw formula text, for example "adj" mapped
        // to "val 50000"; presetShape and parseAdjustment strip the "val " prefix when they read
        // them.
        if( shapeProperties.isSetPrstGeom() )
        {
            CTPresetGeometry2D prstGeom = shapeProperties.getPrstGeom();
            shapeName = prstGeom.xgetPrst().getStringValue();

            List<CTGeomGuide> gdList = prstGeom.getAvLst().getGdList();
            if( gdList.size() > 0 )
            {
                for( CTGeomGuide gd : gdList )
                {
                    adjustment.put( gd.getName(), gd.getFmla() );
                }
            }
        }
        else if( shapeProperties.isSetCustGeom() )
        {
            // Custom geometry becomes a multiline shape with one sub path per CTPath2D, all in
            // unit coordinates.
            shapeName = ShapeType.multiline.name();
            List<CTPath2D> pathLst = shapeProperties.getCustGeom().getPathLst().getPathList();
            for( CTPath2D path : pathLst )
            {
                // The divisor is the path's own coordinate space when set, otherwise the transform
                // extent; with w 21600 a moveTo x of 10800 lands at 0.5.
                long w = path.isSetW() ? path.getW() :xfrm.getExt().getCx();
                long h = path.isSetH() ? path.getH() :xfrm.getExt().getCy();
                Path2D.Double p = new Path2D.Double();

                XmlCursor newCursor = path.newCursor();
                newCursor.selectPath( "./*" );
                // Path commands are replayed in document order, which Path2D needs because each
                // segment continues from the previous point.
                while( newCursor.toNextSelection() )
                {
                    XmlObject pathObject = newCursor.getObject();

                    if( pathObject instanceof CTPath2DMoveTo )
                    {
                        Point2D adjPoint = adjPoint( ((CTPath2DMoveTo)pathObject).getPt(), w, h );
                        p.moveTo( adjPoint.getX(), adjPoint.getY() );
                    }
                    else if( pathObject instanceof CTPath2DCubicBezierTo )
                    {
                        List<CTAdjPoint2D> pts = ((CTPath2DCubicBezierTo)pathObject).getPtList();
                        // A cubic segment needs exactly three points; any other count is logged
                        // and the segment skipped, so the next command continues from the old
                        // current point.
                        if( pts.size() == 3 )
                        {
                            Point2D[] points = new Point2D[3];
                            for( int i = 0; i < points.length; i++ )
                            {
                                points[i] = adjPoint( pts.get( i ), w, h );
                            }
                            p.curveTo( points[0].getX(), points[0].getY(), points[1].getX(), points[1].getY(), points[2].getX(),
                                    points[2].getY() );
                        }
                        else
                        {
                            DocXParserPlugin.LOGGER
                                    .error( "To few or much points for a CubicCurve2D. It was " + pts.size() + " points available" );
                        }
                    }
                    else if( pathObject instanceof CTPath2DCloseImpl )
                    {
                        p.closePath();
                    }
                    else if( pathObject instanceof CTPath2DLineToImpl )
                    {
                        Point2D adjPoint = adjPoint( ((CTPath2DLineToImpl)pathObject).getPt(), w, h );
                        p.lineTo( adjPoint.getX(), adjPoint.getY() );
                    }
                    else if( pathObject instanceof CTPath2DArcTo )
                    {
                        // DrawingML angles are in 60000ths of a degree and run clockwise in a
                        // y-down space, while Arc2D counts counterclockwise, so the sweep is
                        // negated and the start mirrored: stAng 5400000 and swAng 5400000 give
                        // start 270 and extent -90.
                        CTPath2DArcTo pathArc = (CTPath2DArcTo)pathObject;
                        float extent = -((Number)pathArc.getSwAng()).floatValue() / 60000f;
                        float startAngle = 360f - ((Number)pathArc.getStAng()).floatValue() / 60000f;
                        // wR and hR are radii in path units; doubling them and dividing by w or h
                        // gives the ellipse frame's width and height on the same unit scale as the
                        // other points. The frame sits at the origin, and append with connect true
                        // joins the arc to the current point with a line.
                        double hr = ((Number)pathArc.getWR()).doubleValue() * 2 / w;
                        double vr = ((Number)pathArc.getHR()).doubleValue() * 2 / h;
                        Arc2D.Double arc = new Arc2D.Double( 0, 0, hr, vr, startAngle, extent, Arc2D.OPEN );
                        p.append( arc, true );
                    }
                    else
                    {
                        DocXParserPlugin.LOGGER.error( "Unknown path object: " + pathObject.getClass().getName() );
                    }
                }
                newCursor.dispose();
                pathItems.add( p );
            }
        }
        SimpleShape shape = new SimpleShape(
                shapeName,
                shapeTransform.getBounds(),
                shapeTransform.getRotation(),
                shapeTransform.getWidthRatio(),
                shapeTransform.getHeightRatio(),
                shapeTransform.getFlipMode() );
        for( Path2D.Double p : pathItems )
        {
            shape.addSubPath( p );
        }
        // A shape-level noFill marks the shape hollow.
        shape.setHollow( shapeProperties.isSetNoFill() );
        // The shape's own solid fill goes into the line paint slot; applyStyleColor later fills
        // the same slot from the style's fillRef under the same isPlain check, so the explicit
        // fill is set before the style is consulted.
        if( shape.isPlain() )
        {
            shape.setLinePaint( DocxConversionUtils.resolveFillColor( shapeProperties.getSolidFill(), context, null ) );
        }
        // Outline cap mapping: sq, rnd and flat become the matching BasicStroke caps and no cap
        // leaves the shape's default. A round join takes precedence over bevel; a miter join
        // leaves the default.
        if( shapeProperties.isSetLn() )
        {
            CTLineProperties ln = shapeProperties.getLn();
            STLineCap.Enum cap = ln.getCap();
            if( STLineCap.SQ.equals( cap ) )
            {
                shape.setLineCap( BasicStroke.CAP_SQUARE );
            }
            else if( STLineCap.RND.equals( cap ) )
            {
                shape.setLineCap( BasicStroke.CAP_ROUND );
            }
            else if( STLineCap.FLAT.equals( cap ) )
            {
                shape.setLineCap( BasicStroke.CAP_BUTT );
            }
            if( ln.getRound() != null )
            {
                shape.setLineJoin( BasicStroke.JOIN_ROUND );
            }
            else if( ln.getBevel() != null )
            {
                shape.setLineJoin( BasicStroke.JOIN_BEVEL );
            }

            // An outline noFill turns filled off, which also stops applyStyleColor from taking the
            // lnRef color.
            if( ln.isSetNoFill() )
            {
                shape.setFilled( false );
            }
            else
            {
                shape.setFillPaint( DocxConversionUtils.resolveFillColor( ln.getSolidFill(), context, null ) );
                double lineWidth = ln.getW(); // In EMU
                if( lineWidth == 0 )
                {
                    // A width of 0 falls back to 6350 EMU, which is half a point at 12700 EMU per
                    // point.
                    lineWidth = 6350;
                }
                if( ln.isSetCmpd() )
                {
                    shape.setCompoundType( ln.getCmpd().toString() );
                }
                // Dividing by 635 turns EMU into twentieths of a point, so the 6350 default
                // becomes 10 and a 12700 EMU one-point line becomes 20.
                shape.setLineWidth( lineWidth / 635 );
                CTPresetLineDashProperties prstDash = ln.getPrstDash();
                // Without a preset dash LineStyle.parse gets an empty string.
                shape.setLineStyle( LineStyle.parse( prstDash != null ? prstDash.getVal().toString() : "" ) );
            }
            // Line ends are recorded only for straightConnector1 and only when ln exists;
            // putLineEnd writes keys such as head_type and tail_len into the adjustment map.
            if( "straightConnector1".equals( shapeName ) )
            {
                // This is a line, so we use the line end properties
                putLineEnd( ln.getHeadEnd(), adjustment, "head_" );
                putLineEnd( ln.getTailEnd(), adjustment, "tail_" );
            }
        }
        if( shapeProperties.isSetGradFill() )
        {
            CTGradientFillProperties gradFill = shapeProperties.getGradFill();
            CTLinearShadeProperties lin = gradFill.getLin();
            // Only a linear gradient is read, so lin must be present. Its angle is converted from
            // 60000ths of a degree, so 2700000 becomes 45.
            GradientFill gradientFill = new GradientFill( lin.getAng() / 60000f, lin.getScaled() );
            List<CTGradientStop> gsList = gradFill.getGsLst().getGsList();
            for( CTGradientStop stop : gsList )
            {
                // Each stop color is resolved from its scheme, RGB or preset child, and its
                // position from parsePercent scaled so that 100000 maps to 1, e.g. 50000 becomes
                // 0.5.
                gradientFill.addStop( DocxConversionUtils.resolveColor( stop.getSchemeClr(), stop.getSrgbClr(), stop.getPrstClr(), context, null ),
                        POIXMLUnits.parsePercent( stop.xgetPos() ) / 100000f );
            }
            shape.setFillFactory( gradientFill );
        }

        // The adjustment map is always set, and stays empty when the geometry had no guides and no
        // line ends were recorded.
        shape.setAdjustments( adjustment );
        return shape;
    }

    /**
     * Writes prefix+"type", prefix+"w" and prefix+"len"; a null end writes nothing, and an end
     * without type writes only type none. A missing width or length defaults to "med", so a bare
     * triangle head yields head_type triangle, head_w med and head_len med.
     */
    private static void putLineEnd( CTLineEndProperties lineEnd, HashMap<String, String> adjustment, String prefix )
    {
        if( lineEnd != null )
        {
            STLineEndType.Enum type = lineEnd.getType();
            if( type == null )
            {
                adjustment.put( prefix + "type", "none" );
                return;
            }
            adjustment.put( prefix + "type", type.toString() );
            STLineEndWidth.Enum w = lineEnd.getW();
            adjustment.put( prefix + "w", w != null ? w.toString() : "med" );
            STLineEndLength.Enum len = lineEnd.getLen();
            adjustment.put( prefix + "len", len != null ? len.toString() : "med" );
        }
    }

    /**
     * Applies theme style references where explicit properties left gaps and returns the fontRef
     * color as default text color, or null. The fillRef color goes to the line paint slot only
     * while isPlain holds; the lnRef color goes to the fill paint slot only if that slot is still
     * empty and the shape is filled, so an ln solid fill or ln noFill from shapeFromProperties
     * takes precedence. It must run after shapeFromProperties for these checks to see the explicit
     * values.
     */
    private static Color applyStyleColor( SimpleShape shape, CTShapeStyle xStyle, DocumentContext context )
    {
        if( shape.isPlain() )
        {
            CTStyleMatrixReference fillRef = xStyle.getFillRef();
            if( fillRef != null )
            {
                shape.setLinePaint( DocxConversionUtils.resolveColor( fillRef.getSchemeClr(), fillRef.getSrgbClr(), fillRef.getPrstClr(), context,
                        null ) );
            }
        }
        if( shape.getFillPaint() == null && shape.isFilled() )
        {
            CTStyleMatrixReference lnRef = xStyle.getLnRef();
            if( lnRef != null )
            {
                shape.setFillPaint( DocxConversionUtils.resolveColor( lnRef.getSchemeClr(), lnRef.getSrgbClr(), lnRef.getPrstClr(), context,
                        null ) );
            }
        }
        CTFontReference fontRef = xStyle.getFontRef();
        if( fontRef != null )
        {
            return DocxConversionUtils.resolveColor( fontRef.getSchemeClr(), fontRef.getSrgbClr(), fontRef.getPrstClr(), context, null );
        }
        return null;
    }

    /**
     * Parses the shape's wps:spPr into a SimpleShape and then layers on group fill, body
     * properties, style colors and text box content; a shape without spPr yields null. Each part
     * is reparsed from its string form into the typed XMLBeans class. The text box is handled
     * after the style so its uncolored runs get the fontRef color, and it replaces shapeObj with a
     * TextBoxDrawing wrapping the shape. An XmlException is logged and whatever was built so far
     * is returned.
     */
    private static SimpleShape shapeFromObject( XmlObject xmlObject, final DocumentContext context, IBody body, Drawable parent,
            Color groupFillColor )
    {
        SimpleShape shapeObj = null;
        XmlObject[] spPr = XmlSelector.selectAll( "wps", "spPr", xmlObject );
        try
        {
            if( spPr.length > 0 )
            {
                CTShapeProperties shapeProperties = CTShapeProperties.Factory.parse( spPr[0].toString(),
                        new XmlOptions( POIXMLTypeLoader.DEFAULT_XML_OPTIONS ) );
                shapeObj = shapeFromProperties( shapeProperties, context );
                // grpFill takes effect only when the enclosing group supplied a color, which
                // happens only on parseDrawing's top-level group path.
                if( shapeProperties.isSetGrpFill() && groupFillColor != null )
                {
                    shapeObj.setLinePaint( groupFillColor );
                }
                XmlObject[] bodyPrs = XmlSelector.selectAll( "wps", "bodyPr", xmlObject );
                if( bodyPrs.length > 0 )
                {
                    CTTextBodyProperties xBodyPr = CTTextBodyProperties.Factory.parse( bodyPrs[0].toString(),
                            new XmlOptions( POIXMLTypeLoader.DEFAULT_XML_OPTIONS ) );
                    shapeObj.setStyleRef( new TextBodyProperties( xBodyPr ) );
                    // The mirrored flag follows bodyPr spAutoFit.
                    shapeObj.setMirrored( xBodyPr.isSetSpAutoFit() );
                }

                Color defaultTextColor = null;

                XmlObject[] styles = XmlSelector.selectAll( "wps", "style", xmlObject );
                if( styles.length > 0 )
                {
                    CTShapeStyle xStyle = CTShapeStyle.Factory.parse( styles[0].toString(),
                            new XmlOptions( POIXMLTypeLoader.DEFAULT_XML_OPTIONS ) );

                    defaultTextColor = applyStyleColor( shapeObj, xStyle, context );
                }

                XmlObject[] txbx = XmlSelector.selectAll( "wps", "txbx", xmlObject );
                if( txbx.length > 0 )
                {
                    CTTextbox xTextbox = CTTextbox.Factory.parse( txbx[0].toString(), new XmlOptions( POIXMLTypeLoader.DEFAULT_XML_OPTIONS ) );
                    shapeObj = textboxContent( xTextbox, shapeObj, context, defaultTextColor, body );
                }
                // Shape properties, outline and hidden state are copied from the parent drawing
                // onto the returned object, which is the text box wrapper when one was built.
                shapeObj.setShapeProperties( parent.getShapeProperties() );
                shapeObj.setOutline( parent.getOutline() );
                shapeObj.setHidden( parent.isHidden() );
            }
        }
        catch( XmlException e )
        {
            DocXParserPlugin.LOGGER.error( e );
        }
        return shapeObj;
    }

    /**
     * @param properties the shape properties
     * @param style the shape style
     * @param textBody the text body
     * @param context the document context
     * @return a new shape
     */
    public static SimpleShape textShape( CTShapeProperties properties, CTShapeStyle style, CTTextBody textBody,
            final DocumentContext context )
    {
        // Same base shape and style handling as shapeFromObject; the returned color is the
        // fallback for runs without their own color.
        SimpleShape shape = shapeFromProperties( properties, context );
        Color color = applyStyleColor( shape, style, context );
        if( textBody != null )
        {
            List<CTTextParagraph> paragraphList = textBody.getPList();
            List<DocumentElement> paragraphs = new ArrayList<>();
            for( CTTextParagraph paragraph : paragraphList )
            {
                // Paragraphs without a regular run are skipped entirely, so empty lines do not
                // appear in the text box.
                if( paragraph.getRList().size() > 0 )
                {
                    Paragraph xParagraph = new Paragraph();
                    // Children are walked in order: pPr is kept for spacing and alignment, each r
                    // becomes a TextElement, and other children such as breaks or fields are
                    // ignored.
                    XmlCursor rRun = paragraph.newCursor();
                    rRun.selectPath( "./*" );
                    CTTextParagraphProperties paragraphProperties = null;

                    double fontHeight = 0;
                    while( rRun.toNextSelection() )
                    {
                        XmlObject xObj = rRun.getObject();

                        if( xObj instanceof CTTextParagraphProperties )
                        {
                            paragraphProperties = (CTTextParagraphProperties)xObj;
                        }
                        else if( xObj instanceof CTRegularTextRun )
                        {
                            CTRegularTextRun rRun2 = (CTRegularTextRun)xObj;
                            String text = rRun2.getT();

                            // Run properties are resolved against the current style's default
                            // style.
                            RunStyle2 runStyle = RunStyle2.fromDrawingRun( rRun2.getRPr(), null, context,
                                    context.getCurrentStyle().getDefaultStyle() );
                            Color runColor = runStyle.getColor() != null ? runStyle.getColor() : color;

                            RunStyle resolve = runStyle.resolve( context );
                            xParagraph.addChild( new TextElement( text, resolve, runColor, runStyle.getHighlightColor() ) );
                            // The tallest run font sets the line height passed to
                            // ParagraphSpacing.
                            fontHeight = Math.max( fontHeight, context.createFont( resolve ).getMetrics().getHeight() );
                        }
                    }
                    rRun.dispose();

                    // ParagraphSpacing is used only with pPr and a positive measured height;
                    // otherwise the context's default spacing applies.
                    xParagraph.setRunStyle(
                            paragraphProperties != null && fontHeight > 0 ? new ParagraphSpacing( paragraphProperties, fontHeight )
                                    : context.getDefaultSpacing() );

                    // Alignment defaults to center both when pPr is missing and when it has no
                    // algn.
                    Object alignment = paragraphProperties != null ? paragraphProperties.getAlgn() : "center";
                    xParagraph.setAlignmentByName( alignment != null ? alignment.toString() : "center" );
                    paragraphs.add( xParagraph );
                }
            }
            if( paragraphs.size() > 0 )
            {
                // Only text that produced paragraphs wraps the shape; bodyPr becomes the style
                // reference of the wrapper.
                shape = new TextBoxDrawing( shape, paragraphs );
                shape.setStyleRef( new TextBodyProperties( textBody.getBodyPr() ) );
            }
        }
        return shape;
    }

    /**
     * Normalises a custom geometry point to the path's coordinate space; x and y arrive as Objects
     * because they may hold guide names, and anything that is not a Number counts as 0.
     */
    private static Point2D adjPoint( CTAdjPoint2D pt, long w, long h )
    {
        Object objX = pt.getX();
        Object objY = pt.getY();
        float x = scaleCoordinate( objX, w );
        float y = scaleCoordinate( objY, h );
        return new Point2D.Double( x, y );
    }

    /**
     * Divides as float; a max of 0 gives Infinity, or NaN for a zero coordinate.
     */
    private static float scaleCoordinate( Object obj, float max )
    {
        return (obj instanceof Number ? ((Number)obj).longValue() : 0f) / max;
    }

    /**
     * @param type the number of points of the star
     * @param x the x position
     * @param y the y position
     * @param width the width of the destination rectangle
     * @param height the height of the destination rectangle
     * @param adjustment optional adjustment parameter
     * @return a star shape with the given number of points, size and adjustment
     */
    public static java.awt.Shape presetShape( int type, double x, double y, double width, double height, HashMap<String, String> adjustment )
    {
        // ratio of the inner to the outer radius
        double amount = 0.75;
        // Counts not listed, such as 12 or 16, keep the default ratio.
        switch( type )
        {
        case 4:
            amount = 0.252;
            break;
        case 5:
            amount = 0.386;
            break;
        case 6:
            amount = 0.572;
            break;
        case 7:
            amount = 0.692;
            break;
        case 8:
            amount = 0.746;
            break;
        case 10:
            amount = 0.852;
            break;
        }
        // An adj guide overrides the table. After stripping "val ", the integer is divided by
        // 50000, so "val 25000" gives 0.5; a value that is not a plain integer throws
        // NumberFormatException.
        if( adjustment != null && adjustment.get( "adj" ) != null )
        {
            String adj = adjustment.get( "adj" );
            if( adj.startsWith( "val " ) )
            {
                adj = adj.substring( 4 );
            }
            amount = Integer.parseInt( adj ) / 50000d;
        }
        Path2D.Double path = new Path2D.Double();
        // Twice as many vertices as points: even indices are outer tips and odd ones inner
        // notches, starting with a tip at the top center. All vertices lie on a circle of radius
        // width/2 around the origin until fitPoints stretches them.
        List<Point2D.Double> polygonVertices = polygonVertices( type * 2, width, height, 0, false );
        // With a ratio below 1 the odd vertices are pulled toward the origin, which is the center;
        // a ratio of 1 or more leaves a regular polygon with 2×type corners. For 5 points and
        // ratio 0.386 the five notches sit at 38.6% of the tip radius.
        if( amount < 1 )
        {
            for( int i = 1; i < polygonVertices.size(); i += 2 )
            {
                Point2D.Double point = polygonVertices.get( i );
                polygonVertices.set( i, (Point2D.Double)new AffineTransform( amount, 0, 0, amount, 0, 0 ).transform( point, null ) );
            }
        }
        // Fitting rescales the whole outline so its extremes touch the destination box, then the
        // box offset is added.
        polygonVertices = fitPoints( polygonVertices, width, height );

        polygonVertices = translatePoints( polygonVertices, x, y );
        // The path starts at the last vertex and lines through the others in order; closePath
        // returns to the start, giving one closed outline.
        path.moveTo( polygonVertices.get( polygonVertices.size() - 1 ).getX(), polygonVertices.get( polygonVertices.size() - 1 ).getY() );
        for( int i = 0; i < polygonVertices.size() - 1; i++ )
        {
            Point2D.Double point = polygonVertices.get( i );
            path.lineTo( point.getX(), point.getY() );
        }
        path.closePath();
        return path;
    }

    /**
     * Reads prefix+"x" and prefix+"y" as fractions of width and height, so x "0.25" with width 200
     * gives 50. A missing x returns null; an x without a y throws NullPointerException from
     * Double.parseDouble.
     */
    private static Point2D.Double readPoint( HashMap<String, String> adjustment, double width, double height, String prefix )
    {
        String px = adjustment.get( prefix + "x" );
        if( px != null )
        {
            String py = adjustment.get( prefix + "y" );
            double x = Double.parseDouble( px ) * width;
            double y = Double.parseDouble( py ) * height;

            return new Point2D.Double( x, y );
        }
        return null;
    }

    /**
     * @param x the x position
     * @param y the y position
     * @param width the width of the destination rectangle
     * @param height the height of the destination rectangle
     * @param adjustment optional adjustment parameter
     * @return the arrow shape
     */
    public static java.awt.Shape arrowShape( double x, double y, double width, double height, HashMap<String, String> adjustment )
    {
        // startP and endP must be present in the map; readPoint returns null for them otherwise
        // and the getX calls fail.
        Point2D.Double startP = readPoint( adjustment, width, height, "startP" );
        Point2D.Double endP = readPoint( adjustment, width, height, "endP" );

        Path2D.Double path = new Path2D.Double();
        path.moveTo( x + startP.getX(), y + startP.getY() );
        // The optional head triangle is traced start, headA, headB, start before the shaft, so
        // headBP must exist whenever headAP does.
        Point2D.Double headAP = readPoint( adjustment, width, height, "headAP" );
        if( headAP != null )
        {
            path.lineTo( x + headAP.getX(), y + headAP.getY() );
            Point2D.Double headBP = readPoint( adjustment, width, height, "headBP" );
            path.lineTo( x + headBP.getX(), y + headBP.getY() );
            path.lineTo( x + startP.getX(), y + startP.getY() );
        }
        path.lineTo( x + endP.getX(), y + endP.getY() );
        // The tail triangle is traced from the end point in the same way and needs tailBP whenever
        // tailAP exists.
        Point2D.Double tailAP = readPoint( adjustment, width, height, "tailAP" );
        if( tailAP != null )
        {
            path.lineTo( x + tailAP.getX(), y + tailAP.getY() );
            Point2D.Double tailBP = readPoint( adjustment, width, height, "tailBP" );
            path.lineTo( x + tailBP.getX(), y + tailBP.getY() );
            path.lineTo( x + endP.getX(), y + endP.getY() );
        }

        path.moveTo( width, height );
        return path;
    }

    /**
     *
     * @param x the x position
     * @param y the y position
     * @param width the width of the destination rectangle
     * @param height the height of the destination rectangle
     * @param adjustment optional adjustment parameter
     * @return the triangle shape
     */
    public static java.awt.Shape triangleShape( double x, double y, double width, double height, HashMap<String, String> adjustment )
    {
        // A null map or a missing adj gives 1, placing the apex over the right edge; "val 50000"
        // gives 0.5, a centred apex, so ax is 100 for width 200.
        float adj = adjustment == null ? 1 : parseAdjustment( adjustment.get( "adj" ) );
        double ax = adj * width;
        Path2D.Double path = new Path2D.Double();
        path.moveTo( x + ax, y );
        path.lineTo( x + width, y + height );
        path.lineTo( x, y + height );
        path.lineTo( x + ax, y );
        path.closePath();
        return path;
    }

    /**
     *
     * @param x the x position
     * @param y the y position
     * @param width the width of the destination rectangle
     * @param height the height of the destination rectangle
     * @return the right triangle shape
     */
    public static java.awt.Shape plainTriangleShape( double x, double y, double width, double height )
    {
        Path2D.Double path = new Path2D.Double();
        // The right angle sits at the bottom-left corner: the vertices are top-left, bottom-right
        // and bottom-left.
        path.moveTo( x, y );
        path.lineTo( x + width, y + height );
        path.lineTo( x, y + height );
        path.lineTo( x, y );
        path.closePath();
        return path;
    }

    /**
     *
     * @param x the x position
     * @param y the y position
     * @param width the width of the destination rectangle
     * @param height the height of the destination rectangle
     * @param adjustment optional adjustment parameter
     * @return the chevron shape
     */
    public static java.awt.Shape chevronShape( double x, double y, double width, double height, HashMap<String, String> adjustment )
    {

        Path2D.Double p = new Path2D.Double();
        // Only a null map gets the 50000 defaults; a map lacking adj1 or adj2 yields 1 for that
        // value from parseAdjustment.
        if( adjustment == null )
        {
            adjustment = new HashMap<>();
            adjustment.put( "adj1", "50000" );
            adjustment.put( "adj2", "50000" );
        }

        float adj1 = parseAdjustment( adjustment.get( "adj1" ) );
        float adj2 = parseAdjustment( adjustment.get( "adj2" ) );

        // adj1 is the shaft thickness as a fraction of height, centred vertically, and adj2 the
        // head length as a fraction of height. With width 300, height 100 and both at 0.5, aHalfy
        // is 25 and aWidth 250: the shaft runs from y+25 to y+75 up to x+250, and the head ends in
        // a tip at (x+300, y+50).
        double aHalfy = (1 - adj1) / 2 * height;
        double aWidth = width - height * adj2;
        p.moveTo( x, y + aHalfy );
        p.lineTo( x, y + height - aHalfy );
        p.lineTo( x + aWidth, y + height - aHalfy );
        p.lineTo( x + aWidth, y + height );
        p.lineTo( x + width, y + height / 2 );
        p.lineTo( x + aWidth, y );
        p.lineTo( x + aWidth, y + aHalfy );
        p.lineTo( x, y + aHalfy );
        p.closePath();
        return p;
    }

    /**
     * Strips an optional "val " prefix and divides by 100000, so "val 25000" gives 0.25; null
     * gives 1, and text that is not a plain integer throws NumberFormatException.
     */
    private static float parseAdjustment( String adjs )
    {
        if( adjs == null )
        {
            return 1f;
        }
        String adj = adjs;
        if( adj.startsWith( "val " ) )
        {
            adj = adj.substring( 4 );
        }
        return Integer.parseInt( adj ) / 100000f;
    }

    /**
     *
     * @param border a border
     * @param shape the bounds of the element
     * @return an element drawing the visible edges of the border, or null if no edge is visible
     */
    public static Drawing rectangleElementFromEdges( ElementStyles border, Rectangle2D shape )
    {
        // articleRTop is the top-left corner, articleRBottom top-right, articleLTop bottom-left
        // and articleLBottom bottom-right; the edges below pair them as top, bottom, left and
        // right.
        Point2D.Double articleRTop = new Point2D.Double( shape.getX(), shape.getY() );
        Point2D.Double articleRBottom = new Point2D.Double( shape.getX() + shape.getWidth(), shape.getY() );
        Point2D.Double articleLTop = new Point2D.Double( shape.getX(), shape.getY() + shape.getHeight() );
        Point2D.Double articleLBottom = new Point2D.Double( shape.getX() + shape.getWidth(), shape.getY() + shape.getHeight() );
        ArrayList<LineGeometry> edges = new ArrayList<>();
        edges.add( new LineGeometry( border.getTop(), articleRTop, articleRBottom ) );
        edges.add( new LineGeometry( border.getBottom(), articleLTop, articleLBottom ) );
        edges.add( new LineGeometry( border.getLeft(), articleRTop, articleLTop ) );
        edges.add( new LineGeometry( border.getRight(), articleRBottom, articleLBottom ) );
        // elementFromEdges drops edges whose style is not visible and returns null if none remain.
        return elementFromEdges( edges );
    }

    /**
     * @param borderGeometries a list of line geometries describing the border
     * @return a new drawing item
     */
    public static Drawing elementFromEdges( ArrayList<LineGeometry> borderGeometries )
    {
        // Invisible edges are removed from the caller's list itself; iterating backwards keeps the
        // remaining indices valid while removing.
        for( int i = borderGeometries.size() - 1; i >= 0; i-- )
        {
            if( !isVisibleStyle( borderGeometries.get( i ).getLineStyle() ) )
            {
                borderGeometries.remove( i );
            }
        }

        if( borderGeometries.size() > 0 )
        {
            // The extremes run over both end points of every edge. As the maxima start at 0, the
            // box always reaches to the origin; only its width and height are used.
            double minX = Double.MAX_VALUE;
            double maxX = 0;
            double minY = Double.MAX_VALUE;
            double maxY = 0;
            for( LineGeometry edge : borderGeometries )
            {
                minX = Math.min( minX, edge.getStartPoint().getX() );
                maxX = Math.max( maxX, edge.getStartPoint().getX() );
                minY = Math.min( minY, edge.getStartPoint().getY() );
                maxY = Math.max( maxY, edge.getStartPoint().getY() );

                minX = Math.min( minX, edge.getEndPoint().getX() );
                maxX = Math.max( maxX, edge.getEndPoint().getX() );
                minY = Math.min( minY, edge.getEndPoint().getY() );
                maxY = Math.max( maxY, edge.getEndPoint().getY() );
            }

            // The drawing is sized from the extent in both directions after toTwips; the edge
            // points below are converted the same way but keep their absolute coordinates, and the
            // drawing itself is placed at 0,0.
            Drawing xDrawing = new Drawing( DocxConversionUtils.toTwips( Math.abs( minX - maxX ) ),
                    DocxConversionUtils.toTwips( Math.abs( minY - maxY ) ) );

            ArrayList<Drawable> lineEdges = new ArrayList<>();
            for( LineGeometry edge : borderGeometries )
            {
                Point2D.Double startP = new Point2D.Double( DocxConversionUtils.toTwips( edge.getStartPoint().getX() ),
                        DocxConversionUtils.toTwips( edge.getStartPoint().getY() ) );
                Point2D.Double endP = new Point2D.Double( DocxConversionUtils.toTwips( edge.getEndPoint().getX() ),
                        DocxConversionUtils.toTwips( edge.getEndPoint().getY() ) );
                lineEdges.add( newLineEdge( edge.getLineStyle(), startP, endP ) );
            }
            // The group bounds come from unionBounds over the converted line shapes.
            xDrawing.setContent( new GroupElement( unionBounds( lineEdges ), lineEdges ) );
            xDrawing.setX( 0 );
            xDrawing.setY( 0 );
            return xDrawing;
        }

        return null;
    }

    /**
     * @param lineEdges list of drawable items
     * @return a new Rectangle
     */
    public static Rectangle2D unionBounds( List<Drawable> lineEdges )
    {
        // Returns null for an empty list; otherwise each drawable's position plus width and height
        // forms a box and the boxes are united, so (0,0,10,10) and (20,5,10,10) give (0,0,30,15).
        Rectangle2D r = null;
        for( Drawable jx : lineEdges )
        {
            if( r == null )
            {
                r = new Rectangle2D.Double( jx.getPosition().getX(), jx.getPosition().getY(), jx.getWidth(), jx.getHeight() );
            }
            else
            {
                r = r.createUnion( new Rectangle2D.Double( jx.getPosition().getX(), jx.getPosition().getY(), jx.getWidth(), jx.getHeight() ) );
            }
        }
        return r;
    }

    /**
     * @param lineStyle the line style
     * @param startP the start point
     * @param endP the end point
     * @return a new shape item
     */
    public static SimpleShape newLineEdge( BorderSpec lineStyle, Point2D startP, Point2D endP )
    {
        return new SimpleShape( lineStyle, startP, endP );
    }

    /**
     * @param lineStyle the line style
     * @return true if the style describes a line visible to the user
     */
    public static boolean isVisibleStyle( BorderSpec lineStyle )
    {
        // && binds tighter than ||, so a SINGLE line is visible even without color or size, while
        // any other type needs a color, a positive size and a type other than NONE; null is never
        // visible.
        return lineStyle != null && (LineStyle.SINGLE == lineStyle.getType() || lineStyle.getColor() != null
                && lineStyle.getSize() > 0 && LineStyle.NONE != lineStyle.getType());
    }

    /**
     * Builds a regular polygon fitted to the box; unlike the star helpers it passes
     * addNegativeOffset true, so even corner counts get a flat top: a square is turned by 45° and
     * a hexagon by 30°, while a triangle keeps its apex on top.
     */
    static java.awt.Shape regularPolygon( int corners, double x, double y, double width, double height, final double angular )
    {
        Path2D p = new Path2D.Double();
        List<Point2D.Double> polygonVertices = polygonVertices( corners, width, height, angular, true );
        polygonVertices = fitPoints( polygonVertices, width, height );
        polygonVertices = translatePoints( polygonVertices, x, y );

        p.moveTo( polygonVertices.get( polygonVertices.size() - 1 ).getX(), polygonVertices.get( polygonVertices.size() - 1 ).getY() );
        for( int i = 0; i < polygonVertices.size() - 1; i++ )
        {
            Point2D.Double point = polygonVertices.get( i );
            p.lineTo( point.getX(), point.getY() );
        }
        p.closePath();
        return p;
    }

    /**
     *
     * @param x the x position
     * @param y the y position
     * @param width the width of the destination rectangle
     * @param height the height of the destination rectangle
     * @param angular the angular offset
     * @return the star shape
     */
    public static java.awt.Shape starShape( double x, double y, double width, double height, double angular )
    {
        // Four corners with no inner notches produce vertices at top, left, bottom and right, i.e.
        // a diamond fitted to the box; angular rotates it.
        int corners = 4;
        Path2D p = new Path2D.Double();
        List<Point2D.Double> polygonVertices = polygonVertices( corners, width, height, angular, false );
        polygonVertices = fitPoints( polygonVertices, width, height );
        polygonVertices = translatePoints( polygonVertices, x, y );

        p.moveTo( polygonVertices.get( polygonVertices.size() - 1 ).getX(), polygonVertices.get( polygonVertices.size() - 1 ).getY() );
        for( int i = 0; i < polygonVertices.size() - 1; i++ )
        {
            Point2D.Double point = polygonVertices.get( i );
            p.lineTo( point.getX(), point.getY() );
        }
        p.closePath();
        return p;
    }

    /**
     * Places corners vertices at equal angular steps on a circle of radius width/2; height is
     * unused here and fitPoints later stretches the circle to the box. Both optional pre-rotations
     * act on the start point before the 90° base step, so they turn the whole polygon.
     */
    private static List<Point2D.Double> polygonVertices( int corners, double width, double height, final double angular, boolean addNegativeOffset )
    {
        List<Point2D.Double> points = new ArrayList<>();
        double rx = width / 2;
        double ry = height / 2;
        // Using 90° as start point
        Point2D.Double p = new Point2D.Double( rx, 0 );
        if( corners % 2 == 0 && addNegativeOffset )
        {
            // For an even number of corners rotate by half a segment
            p = rotatePoint( p, (360. / corners) / 2 );
        }
        if( angular != 0 )
        {
            // The angular offset is given in radians
            p = rotatePoint( p, -Math.toDegrees( angular ) );
        }
        double angle = 360. / corners;
        for( int i = 0; i < corners; i++ )
        {
            // With 4 corners the step is 90°, so the vertices sit at 90, 180, 270 and 360 degrees:
            // top, left, bottom and right in y-down coordinates.
            points.add( rotatePoint( p, (angle * (i)) + 90. ) );
        }
        return points;
    }

    /**
     * The matrix gives x' = x·cos + y·sin and y' = y·cos − x·sin, so a positive angle turns toward
     * negative y, which is upward on screen: (10, 0) at 90° becomes (0, −10) up to rounding
     * residue.
     */
    private static Point2D.Double rotatePoint( Point2D.Double p, double angle )
    {
        AffineTransform rotate = new AffineTransform(
                Math.cos( Math.toRadians( angle ) ),
                -Math.sin( Math.toRadians( angle ) ),
                Math.sin( Math.toRadians( angle ) ),
                Math.cos( Math.toRadians( angle ) ),
                0,
                0 );
        Point2D.Double p2 = new Point2D.Double();
        rotate.transform( p, p2 );
        return p2;
    }

    /**
     * Scaling must come first because centering uses the scaled extent.
     */
    private static List<Point2D.Double> fitPoints( List<Point2D.Double> points, double width, double height )
    {
        points = scalePoints( points, width, height );
        points = centerPoints( points, width, height );
        return points;
    }

    /**
     * Shifts the points so the middle of their bounding box lands at (width/2, height/2); a box
     * from −49.5 to 49.5 on x with width 100 moves by 50.
     */
    private static List<Point2D.Double> centerPoints( List<Point2D.Double> polygonCoords, double width, double height )
    {
        double minX = Double.MAX_VALUE;
        double maxX = Double.MIN_VALUE;
        double minY = Double.MAX_VALUE;
        double maxY = Double.MIN_VALUE;
        for( Point2D.Double point : polygonCoords )
        {
            minX = Math.min( minX, point.getX() );
            maxX = Math.max( maxX, point.getX() );
            minY = Math.min( minY, point.getY() );
            maxY = Math.max( maxY, point.getY() );
        }
        AffineTransform rotate = new AffineTransform( 1, 0, 0, 1, (maxX + minX) / -2 + width / 2, (maxY + minY) / -2 + height / 2 );
        List<Point2D.Double> shiftedPolygonCoords = new ArrayList<>();
        for( Point2D.Double point : polygonCoords )
        {
            shiftedPolygonCoords.add( (Point2D.Double)rotate.transform( point, null ) );
        }
        return shiftedPolygonCoords;
    }

    private static List<Point2D.Double> scalePoints( List<Point2D.Double> polygonCoords, double width, double height )
    {
        double minX = Double.MAX_VALUE;
        double maxX = Double.MIN_VALUE;
        double minY = Double.MAX_VALUE;
        double maxY = Double.MIN_VALUE;
        for( Point2D.Double point : polygonCoords )
        {
            minX = Math.min( minX, point.getX() );
            maxX = Math.max( maxX, point.getX() );
            minY = Math.min( minY, point.getY() );
            maxY = Math.max( maxY, point.getY() );
        }
        // Scales about the origin so the extent becomes width−1 by height−1, e.g. 99 for width
        // 100; after centering the outline stays half a unit inside each edge of the box.
        AffineTransform rotate = new AffineTransform( (width - 1) / (maxX - minX), 0, 0, (height - 1) / (maxY - minY), 0, 0 );
        List<Point2D.Double> shiftedPolygonCoords = new ArrayList<>();
        for( Point2D.Double point : polygonCoords )
        {
            shiftedPolygonCoords.add( (Point2D.Double)rotate.transform( point, null ) );
        }
        return shiftedPolygonCoords;
    }

    /**
     * Adds x and y to every point.
     */
    private static List<Point2D.Double> translatePoints( List<Point2D.Double> polygonCoords, double x, double y )
    {
        AffineTransform rotate = new AffineTransform( 1, 0, 0, 1, x, y );
        List<Point2D.Double> shiftedPolygonCoords = new ArrayList<>();
        for( Point2D.Double point : polygonCoords )
        {
            shiftedPolygonCoords.add( (Point2D.Double)rotate.transform( point, null ) );
        }
        return shiftedPolygonCoords;
    }

    /**
     * @param object the xml object
     * @param body the according body
     * @param context the document context
     * @return a new element
     */
    public static ContentElement oleObjectElement( CTObject object, IBody body, DocumentContext context )
    {
        DrawingProperties drawingProperties = new DrawingProperties();

        // Children are visited in document order, and v:shape and v:rect both write into the one
        // DrawingProperties, so the last one processed decides the size used below.
        XmlCursor cursor = object.newCursor();
        cursor.selectPath( "./*" );

        while( cursor.toNextSelection() )
        {
            XmlObject paneObject = cursor.getObject();
            if( paneObject instanceof CTShape )
            {
                addShape( (CTShape)paneObject, context, drawingProperties );
            }
            else if( paneObject instanceof CTOLEObjectImpl )
            {
                CTOLEObjectImpl oleObject = (CTOLEObjectImpl)paneObject;
                // The OLE element's relationship id, program id, shape id, type and draw aspect
                // are stored for the Excel check below.
                drawingProperties.setOleObject( oleObject.getId(), oleObject.getProgID(), oleObject.getShapeID(), oleObject.getType(),
                        oleObject.getDrawAspect() );
            }
            else if( paneObject instanceof CTRect )
            {
                addRect( (CTRect)paneObject, body, context, drawingProperties );
            }
            else if( paneObject instanceof CTShapetype )
            {
                // Nothing to do
            }
            else if( paneObject instanceof CTControl )
            {
                CTControl control = (CTControl)paneObject;
                // Nothing to do
            }
            else
            {
                DocXParserPlugin.LOGGER.error( object );
                DocXParserPlugin.LOGGER.error( "Unhandled data " + paneObject.getClass().getName() + "!" );
            }
        }
        cursor.dispose();

        DrawingProperties.OleObject oleObject = drawingProperties.getOleObject();

        // Anchors and z-order likewise are whatever the last processed shape or rect left in the
        // accumulator.
        Drawing drawing = new Drawing( drawingProperties.getWrapEnd(), drawingProperties.getWrapStart(), null,
                drawingProperties.getVerticalAnchor(), drawingProperties.getHorizontalAnchor() );
        drawing.setZOrder( drawingProperties.getRelativeHeight() );

        // An embedded Excel sheet that is not shown as an icon is rebuilt as a table from its
        // package part; the converter also receives the DrawingProperties.
        if( oleObject != null && oleObject.isExcelSheet() && !oleObject.isIcon() )
        {
            PackagePart source = context.getPackagePart( oleObject.getSource() );
            ExcelSheetConverter sheetConverter = new ExcelSheetConverter( source, drawingProperties, context );
            // distance holds the VML rotation that addVmlStyle parsed; it is passed on here and to
            // the PictureElement below.
            drawing.setContent( new FloatingTable( sheetConverter.getTable(),
                    new Rectangle2D.Double( 0, 0, drawingProperties.getWrapEnd().getValue(), drawingProperties.getWrapStart().getValue() ),
                    drawingProperties.getDistance(), 1, 1 ) );
        }
        else if( drawingProperties.getImage() != null )
        {
            // Otherwise the image recorded by addImageData is shown at the style size, keyed by
            // image id plus current key.
            drawing.setContent( new PictureElement(
                    new Rectangle2D.Double( 0, 0, drawingProperties.getWrapEnd().getValue(), drawingProperties.getWrapStart().getValue() ),
                    drawingProperties.getDistance(), 1, 1, drawingProperties.getImage() + "_" + context.getCurrentKey(), null ) );
        }
        else
        {
            // With neither an Excel sheet nor an image, the drawing keeps no content.
            DocXParserPlugin.LOGGER.error( "Unhandled content!" );
        }

        return drawing;
    }

    /**
     * @param picture the xml picture
     * @param body the according body
     * @param context the document context
     * @return a new element
     */
    public static Drawing vmlPictureElement( org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPicture picture, IBody body,
            DocumentContext context )
    {
        DrawingProperties drawingProperties = null;

        XmlObject[] selectAll = XmlSelector.selectAll( "v", "group", picture );

        // For a v:group, the group's own style gives the drawing's size, position and anchors;
        // only the shapes are taken from the group's children, with the group's coordorigin passed
        // to any shapetype.
        if( selectAll.length > 0 )
        {
            CTGroup vmlGroup = (CTGroup)selectAll[0];
            drawingProperties = new DrawingProperties();
            addVmlStyle( vmlGroup.getStyle(), context, drawingProperties );
            DrawingProperties groupDrawingProperties = vmlContent( vmlGroup, body, context, vmlGroup.getCoordorigin() );
            drawingProperties.getShapes().addAll( groupDrawingProperties.getShapes() );
        }
        else
        {
            drawingProperties = vmlContent( picture, body, context, null );
        }

        Drawing drawing = new Drawing( drawingProperties.getWrapEnd(), drawingProperties.getWrapStart(), null,
                drawingProperties.getVerticalAnchor(), drawingProperties.getHorizontalAnchor() );
        drawing.setZOrder( drawingProperties.getRelativeHeight() );
        List<Drawable> shapes = new ArrayList<>( drawingProperties.getShapes() );
        // One shape becomes the content directly, several a GroupElement over their union bounds,
        // and none leaves the drawing empty.
        if( shapes.size() == 1 )
        {
            drawing.setContent( shapes.get( 0 ) );
        }
        else if( !shapes.isEmpty() )
        {
            drawing.setContent( new GroupElement( unionBounds( shapes ), shapes ) );
        }

        return drawing;
    }

    /**
     * Collects the VML children of one container into a fresh DrawingProperties: the first
     * shapetype is registered, then every v:shape and v:rect is added. Only when nothing produced
     * a shape and the container is a w:pict does it fall back to a plain ellipse or rectangle from
     * the first v:oval, else the first v:rect, sized by its style and filled with its fillcolor.
     */
    private static DrawingProperties vmlContent( XmlObject xmlObject, IBody body, DocumentContext context, String coordOrigin )
    {
        DrawingProperties drawingProperties = new DrawingProperties();

        // Only the first shapetype is registered, and before the shapes, since addShape looks the
        // type up by its "#id" reference.
        XmlObject[] shapeType = XmlSelector.selectAll( "v", "shapetype", xmlObject );
        if( shapeType.length > 0 )
        {
            addShapeType( (CTShapetype)shapeType[0], drawingProperties, coordOrigin );
        }

        XmlObject[] selectAll = XmlSelector.selectAll( "v", "shape", xmlObject );
        for( int i = 0; i < selectAll.length; i++ )
        {
            addShape( (CTShape)selectAll[i], context, drawingProperties );
        }

        selectAll = XmlSelector.selectAll( "v", "rect", xmlObject );
        if( selectAll.length > 0 )
        {
            for( int i = 0; i < selectAll.length; i++ )
            {
                addRect( (CTRect)selectAll[i], body, context, drawingProperties );
            }
        }

        // For a w:pict container the fallback also covers rects that addRect left without a shape.
        if( drawingProperties.getShapes().size() == 0 )
        {
            if( xmlObject instanceof org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPicture )
            {
                try
                {
                    XmlObject[] selectAllOval = XmlSelector.selectAll( "v", "oval", xmlObject );
                    XmlObject[] selectAllRect = XmlSelector.selectAll( "v", "rect", xmlObject );
                    if( selectAllOval.length > 0 || selectAllRect.length > 0 )
                    {
                        String shapeName;
                        String style;
                        String fillColorValue;
                        if( selectAllOval.length > 0 )
                        {
                            shapeName = ShapeType.ellipse.name();
                            CTOval oval = (CTOval)selectAllOval[0];
                            style = oval.xgetStyle().getStringValue();
                            fillColorValue = oval.getFillcolor();
                        }
                        else
                        {
                            shapeName = ShapeType.rect.name();
                            CTRect rect = (CTRect)selectAllRect[0];
                            style = rect.getStyle();
                            fillColorValue = rect.getFillcolor();
                        }

                        addVmlStyle( style, context, drawingProperties );
                        // A missing fillcolor yields black.
                        Color color = fillColor( fillColorValue, null );
                        SimpleShape shape = new SimpleShape( shapeName,
                                new Rectangle2D.Double( 0,
                                        0,
                                        drawingProperties.getWrapEnd().getValue(),
                                        drawingProperties.getWrapStart().getValue() ),
                                0,
                                1,
                                1,
                                FlipMode.NONE );
                        shape.setLinePaint( color );
                        drawingProperties.addShape( shape );
                    }
                }
                catch( Throwable t )
                {
                    DocXParserPlugin.LOGGER.error( t );
                }
                if( drawingProperties.getShapes().size() == 0 )
                {
                    DocXParserPlugin.LOGGER.error( "CTPicture with unknown content " + xmlObject );
                }
            }

        }
        return drawingProperties;
    }

    /**
     * @param shape the CTShapetype
     * @param drawingProperties the properties to change
     * @param origin the coordinates origin
     */
    public static void addShapeType( CTShapetype shape, DrawingProperties drawingProperties, String origin )
    {
        // The key is "#" plus the id, the form a v:shape type attribute uses for its reference, so
        // addShape finds it with getStyle(shape.getType()). An origin from an enclosing group
        // replaces the shapetype's own coordorigin.
        drawingProperties.addStyle( "#" + shape.getId(),
                new VmlPath( shape.getPath2(), shape.getCoordsize(), origin != null ? origin : shape.getCoordorigin(), shape.getAdj(),
                        shape.getFormulasList() ) );
    }

    /**
     * @param shape the CTShape
     * @param context the document context
     * @param drawingProperties the properties to change
     */
    public static void addShape( CTShape shape, DocumentContext context, DrawingProperties drawingProperties )
    {

        // The style is applied first because every branch below reads the size, rotation and flip
        // it stores.
        addVmlStyle( shape.getStyle(), context, drawingProperties );

        // Image data ends processing: the image is recorded and no shape is added.
        if( addImageData( shape.getImagedataList(), drawingProperties, shape.getId() ) )
        {
            return;
        }

        int iTextPathCount = 0;

        // Each text path becomes its own text box over the style rectangle, with rotation from
        // distance and flip from direction; its text is styled by textStyleForVml to fit the box.
        for( CTTextPath tPath : shape.getTextpathList() )
        {
            SimpleShape simpleShape = new SimpleShape( ShapeType.rect.name(), new Rectangle2D.Double( 0, 0, drawingProperties.getWrapEnd().getValue(),
                    drawingProperties.getWrapStart().getValue() ), drawingProperties.getDistance(), 1, 1, drawingProperties.getDirection() );

            // Textpath style declarations are split with the context's list separator and then at
            // ':'.
            Map<String, String> qListOfStylings = StyleStringParser.parseStyleDeclarations(
                    tPath.getStyle().split( context.getListSeparator() ),
                    ':' );

            Paragraph paragraph = new Paragraph();
            paragraph.setRunStyle( context.getDefaultSpacing() );
            String text = tPath.getString();
            // The fill color, with the first v:fill opacity applied, becomes the text color.
            Color fillColor = fillColor( shape.getFillcolor(), shape.getFillList() );
            RunStyle style = textStyleForVml( text, context, qListOfStylings, (float)simpleShape.getHeight(), (float)simpleShape.getWidth() );
            paragraph.addChild( new TextElement( text, style, fillColor, null ) );
            List<DocumentElement> paragraphs = new ArrayList<>();
            paragraphs.add( paragraph );
            drawingProperties.addShape( new TextBoxDrawing( simpleShape, paragraphs ) );
            iTextPathCount++;
        }

        // Without text paths the outline comes from the referenced shapetype path.
        if( iTextPathCount == 0 )
        {
            // addVmlStyle stores top in positionX and left in positionY, so posX here receives
            // left and posY top.
            double posX = drawingProperties.getPositionY();
            double posY = drawingProperties.getPositionX();
            String shapeLink = shape.getType();
            VmlPath shapeSpec = shapeLink != null ? drawingProperties.getStyle( shapeLink ) : null;
            Path2D.Double p = null;
            if( shapeSpec != null )
            {
                // The shapetype's path origin is subtracted so the path's origin point lines up
                // with the style position.
                posX = drawingProperties.getPositionY() - shapeSpec.getPathOrigin().getX();
                posY = drawingProperties.getPositionX() - shapeSpec.getPathOrigin().getY();
                p = shapeSpec.buildPath();
            }

            SimpleShape simpleShape = new SimpleShape( ShapeType.rect.name(), new Rectangle2D.Double( posX, posY, drawingProperties.getWrapEnd().getValue(),
                    drawingProperties.getWrapStart().getValue() ), drawingProperties.getDistance(), 1, 1, drawingProperties.getDirection() );
            if( p != null )
            {
                simpleShape.addSubPath( p );
                String strokeweight = shape.getStrokeweight();
                // A missing strokeweight falls back to 15 in the units
                // StyleStringParser.parseLength returns.
                simpleShape.setLineWidth( strokeweight != null ? StyleStringParser.parseLength( strokeweight ) : 15 );
                Color fillPaint = parseColor( shape.getFillcolor(), null );
                // As in shapeFromProperties, the fill paint slot holds the outline color:
                // strokecolor with the first v:stroke opacity, defaulting to black when no
                // fillcolor was given and to white otherwise; the fillcolor itself goes to the
                // line paint slot.
                simpleShape.setFillPaint( strokeColor( shape.getStrokecolor(), shape.getStrokeList(), fillPaint == null ? Color.BLACK : Color.WHITE ) );
                simpleShape.setLinePaint( fillPaint );
            }
            else
            {
                // Without a resolvable shapetype the shape has no path and is marked with red in
                // the line paint slot.
                simpleShape.setLinePaint( Color.RED );
            }
            drawingProperties.addShape( simpleShape );
        }

    }

    /**
     * A leading # selects hex parsing of the rest, falling back to black; any other text is looked
     * up as a named color; null gives defaultValue.
     */
    private static Color parseColor( String color, Color defaultValue )
    {
        if( color != null )
        {
            if( color.startsWith( "#" ) )
            {
                return DocxConversionUtils.parseHexColor( color.substring( 1 ), Color.BLACK );
            }
            return DocxConversionUtils.getNamedColor( color );
        }
        return defaultValue;
    }

    /**
     * Starts from parseColor with the given default and replaces the alpha with the first
     * v:stroke's opacity when it has one.
     */
    private static Color strokeColor( String strokecolor, List<CTStroke> strokeList, Color defaultColor )
    {
        Color c = parseColor( strokecolor, defaultColor );
        if( strokeList != null && strokeList.size() > 0 )
        {
            String opacity = strokeList.get( 0 ).getOpacity();
            if( opacity != null )
            {
                // The opacity string becomes an alpha value of 255 × opacity. For example,
                // "0.25" gives 63. A value that is not a plain float throws
                // NumberFormatException.
                int transparent = (int)(255 * Float.parseFloat( opacity ));
                c = new Color( c.getRed(), c.getGreen(), c.getBlue(), transparent );
            }
        }
        return c;
    }

    /**
     * Like parseColor but with black as the default, then applies the first v:fill opacity: "0.5"
     * gives alpha 127 after truncating 127.5.
     */
    private static Color fillColor( String color, List<CTFill> fillList )
    {
        Color c = Color.BLACK;
        if( color != null )
        {
            if( color.startsWith( "#" ) )
            {
                c = DocxConversionUtils.parseHexColor( color.substring( 1 ), Color.BLACK );
            }
            else
            {
                c = DocxConversionUtils.getNamedColor( color );
            }
        }
        if( fillList != null && fillList.size() > 0 )
        {
            String opacity = fillList.get( 0 ).getOpacity();
            if( opacity != null )
            {
                int transparent = (int)(255 * Float.parseFloat( opacity ));
                c = new Color( c.getRed(), c.getGreen(), c.getBlue(), transparent );
            }
        }
        return c;
    }

    /**
     * Records every image data entry in order and reports whether there was any; true makes
     * addShape stop and addRect skip the horizontal rule path.
     */
    private static boolean addImageData( List<CTImageData> imageDataList, DrawingProperties drawingProperties, String id )
    {
        if( imageDataList.size() > 0 )
        {
            for( CTImageData data : imageDataList )
            {
                drawingProperties.setImage( data.getId2(), data.getTitle(), id );
            }
            return true;
        }
        return false;
    }

    /**
     * Reads the CSS-like VML style into the accumulator: position, size, rotation, flip, z-index
     * and both anchors. styleString must not be null.
     */
    private static void addVmlStyle( String styleString, DocumentContext context, DrawingProperties drawingProperties )
    {
        // The context's list separator is tried first; if it leaves one piece, ";" is tried and
        // used only when it splits further, so "width:10pt;height:5pt" becomes two declarations.
        String[] styleStrings = styleString.split( context.getListSeparator() );
        if( styleStrings.length == 1 )
        {
            // Fall back to ';' separated declarations
            String[] split = styleString.split( ";" );
            if( split.length > styleStrings.length )
            {
                styleStrings = split;
            }
        }

        Map<String, String> styleDeclarations = StyleStringParser.parseStyleDeclarations( styleStrings, ':' );

        // top goes into positionX and left into positionY; addShape reads them crosswise
        // accordingly.
        drawingProperties.setPositionX( StyleStringParser.parseLength( styleDeclarations.get( "top" ) ) );
        drawingProperties.setPositionY( StyleStringParser.parseLength( styleDeclarations.get( "left" ) ) );

        // height feeds wrapStart and width feeds wrapEnd.
        drawingProperties.setWrapStart( new PositionOffset( StyleStringParser.parseLength( styleDeclarations.get( "height" ) ) ) );
        drawingProperties.setWrapEnd( new PositionOffset( StyleStringParser.parseLength( styleDeclarations.get( "width" ) ) ) );

        // rotation is stored in the distance slot and flip in direction; a rotation or z-index
        // that is not a plain number throws NumberFormatException.
        drawingProperties.setDistance( styleDeclarations.get( "rotation" ) != null ? Double.parseDouble( styleDeclarations.get( "rotation" ) ) : 0 );
        drawingProperties.setDirection( styleDeclarations.get( "flip" ) );
        drawingProperties.setRelativeHeight( styleDeclarations.get( "z-index" ) != null ? Long.parseLong( styleDeclarations.get( "z-index" ) ) : 0 );

        // position:absolute makes both anchors exist even without a relative frame; otherwise an
        // axis without position-*-relative gets no anchor.
        drawingProperties.setVerticalAnchor( positionOf( styleDeclarations.get( "position-vertical" ),
                styleDeclarations.get( "position-vertical-relative" ), styleDeclarations.get( "margin-top" ), true,
                "absolute".equals( styleDeclarations.get( "position" ) ) ) );

        drawingProperties.setHorizontalAnchor( positionOf( styleDeclarations.get( "position-horizontal" ),
                styleDeclarations.get( "position-horizontal-relative" ), styleDeclarations.get( "margin-left" ), false,
                "absolute".equals( styleDeclarations.get( "position" ) ) ) );
    }

    /**
     * Returns null when neither a relative frame nor absolute positioning is given. Otherwise
     * missing values default to paragraph and top vertically or margin and left horizontally, the
     * offset is parsed from the margin value, and the anchor never uses percent.
     */
    private static Anchor positionOf( String align, String relativeTo, String offsetValue, boolean isVertical, boolean absolut )
    {
        if( relativeTo == null && !absolut )
        {
            return null;
        }
        double offset = 0;
        if( relativeTo == null )
        {
            relativeTo = isVertical ? "paragraph" : "margin";
        }
        if( align == null )
        {
            align = isVertical ? "top" : "left";
        }
        offset = StyleStringParser.parseLength( offsetValue );
        return new Anchor( relativeTo, align, offset, false, isVertical );
    }

    /**
     * Derives the RunStyle for text path text: the font size comes from font-size or, when none is
     * usable, from a binary search for the size whose line height fits the height split across the
     * text's lines; a horizontal scale then makes the widest line span the given width.
     */
    private static RunStyle textStyleForVml( String text, DocumentContext context, Map<String, String> qListOfStylings, float height, float width )
    {
        // The parsed length is divided by 20 to give the font size; a result of 1 or less,
        // including an absent font-size, triggers the search.
        float parseLength = (float)(StyleStringParser.parseLength( qListOfStylings.get( "font-size" ) ) / 20.0);
        String family = qListOfStylings.get( "font-family" );
        String fontFamily;
        if( family != null )
        {
            // The first and last characters of font-family are dropped before lookup, which strips
            // surrounding quotes.
            fontFamily = context.findFontFamily( family.substring( 1, family.length() - 1 ) );
        }
        else
        {
            fontFamily = context.getThemeFonts().getAsciiOrMinorFont();
        }
        String fontWeight = qListOfStylings.get( "font-weight" );
        String fontStyle = qListOfStylings.get( "font-style" );
        // Bold adds 1 and italic 2, matching the values of java.awt.Font.BOLD and ITALIC.
        int fontStyleInt = ("bold".equals( fontWeight ) ? 1 : 0) + ("italic".equals( fontStyle ) ? 2 : 0);
        RunStyle style;
        TextMetrics fm;
        String[] split = text.split( "\n" );
        if( parseLength <= 1 )
        {
            // No font size given: search the size whose line height fits the available height per line
            float asfloat = height / split.length;
            // The search bisects sizes between 10 and 600: each candidate compares the style's
            // getShading().getHeight() minus 20 with the per-line height, raising the lower bound
            // when the line fits and lowering the upper bound otherwise, and stops once they
            // differ by less than 2 or the interval cannot shrink. For height 200 and two lines
            // the target is 100 and the first candidate is 305.
            float top = 10;
            float bot = 600;
            double d;
            do
            {
                float next = (top + bot) / 2;
                style = new RunStyle( fontFamily, next, fontStyleInt, null, false, false, false, 0, 1, 0 );
                fm = context.createFont( style );
                double paragHeight = style.getShading().getHeight() - 20;
                if( asfloat > paragHeight )
                {
                    d = asfloat - paragHeight;
                    top = next;
                }
                else
                {
                    d = paragHeight - asfloat;
                    bot = next;
                }
            }
            while( !(d < 2) && Math.nextUp( top ) < bot );
        }
        else
        {
            style = new RunStyle( fontFamily, parseLength, fontStyleInt, null, false, false, false, 0, 1, 0 );
            fm = context.createFont( style );
        }
        float maxLineWidth = 0;

        for( String regex : split )
        {
            maxLineWidth = Math.max( maxLineWidth, (float)fm.getStringWidth( regex ) );
        }

        // The horizontal scale makes the widest line, measured with the last font from above, span
        // the width: width 1000 and a widest line of 800 give 1.25. Empty text measures 0 and
        // gives an infinite scale.
        return new RunStyle( fontFamily, style.getFontSize(), fontStyleInt, null, false, false, false, 0, width / maxLineWidth, 0 );
    }

    /**
     * @param rect the CTRect
     * @param body the according body
     * @param context the document context
     * @param drawingProperties the properties to change
     */
    public static void addRect( final CTRect rect, IBody body, final DocumentContext context, DrawingProperties drawingProperties )
    {
        String styleString = rect.getStyle();
        // The list separator is used when the style contains it; otherwise ";" separates the
        // declarations.
        String[] styleStrings = styleString.contains( context.getListSeparator() ) ? styleString.split( context.getListSeparator() )
                : styleString.split( ";" );
        Map<String, String> styleDeclarations = StyleStringParser.parseStyleDeclarations( styleStrings, ':' );

        PositionOffset wrapEnd = new PositionOffset( StyleStringParser.parseLength( styleDeclarations.get( "width" ) ) );
        PositionOffset wrapStart = new PositionOffset( StyleStringParser.parseLength( styleDeclarations.get( "height" ) ) );
        // A zero width or height becomes the same relative form applyAnchorSize builds, here
        // PositionOffset(100000, "margin", ...) with the width flag set for the horizontal size.
        if( wrapEnd.getValue() == 0 )
        {
            wrapEnd = new PositionOffset( 100000, "margin", true );
        }
        if( wrapStart.getValue() == 0 )
        {
            wrapStart = new PositionOffset( 100000, "margin", false );
        }
        drawingProperties.setWrapStart( wrapStart );
        drawingProperties.setWrapEnd( wrapEnd );

        PositionOffset positionTop = new PositionOffset( 0 );
        PositionOffset positionLeft = new PositionOffset( 0 );
        // Only absolute positioning reads top and left; otherwise the rect sits at 0,0 and the
        // accumulator's position is left unchanged. positionX again receives top.
        if( "absolute".equals( styleDeclarations.get( "position" ) ) )
        {
            positionTop = new PositionOffset( StyleStringParser.parseLength( styleDeclarations.get( "top" ) ) );
            positionLeft = new PositionOffset( StyleStringParser.parseLength( styleDeclarations.get( "left" ) ) );
            drawingProperties.setPositionX( positionTop.getValue() );
            drawingProperties.setPositionY( positionLeft.getValue() );
        }

        drawingProperties.setRelativeHeight( styleDeclarations.get( "z-index" ) != null ? Long.parseLong( styleDeclarations.get( "z-index" ) ) : 0 );

        String fillColorString = rect.getFillcolor();
        Color fillColor = null;
        if( fillColorString != null )
        {
            // Only seven-character values, # plus six hex digits, are parsed; shorter forms and
            // named colors leave the color null.
            if( fillColorString.length() == 7 )
            {
                fillColor = DocxConversionUtils.parseHexColor( fillColorString.substring( 1 ), null );
            }
        }
        // The bounds use left as x and top as y.
        Rectangle2D.Double bounds = new Rectangle2D.Double( positionLeft.getValue(), positionTop.getValue(), wrapEnd.getValue(), wrapStart.getValue() );
        SimpleShape shape = new SimpleShape( bounds, fillColor );

        shape.setFilled( false );
        // addImageData runs first and records any image even when the rest of the condition fails;
        // a standard horizontal rule is a rect with no image data and both hr and hrstd true.
        if( !addImageData( rect.getImagedataList(), drawingProperties, rect.getId() ) && STTrueFalse.T.equals( rect.getHr() )
                && STTrueFalse.T.equals( rect.getHrstd() ) )
        {
            // A standard horizontal rule
            STHrAlign.Enum alignH = rect.getHralign();
            // A rule aligned other than left is anchored to the margin with that alignment; a left
            // rule keeps the anchor set before.
            if( alignH != null && !"left".equals( alignH.toString() ) )
            {
                drawingProperties.setHorizontalAnchor( positionOf( alignH.toString(), "margin", null, false, false ) );
            }
            drawingProperties.addShape( shape );
        }
        else
        {
            // Other rects become text boxes from their first textbox with black as default text
            // color; a rect with neither is only logged and adds nothing.
            List<CTTextbox> textBox = rect.getTextboxList();
            if( textBox.size() > 0 )
            {
                drawingProperties.addShape( textboxContent( textBox.get( 0 ), shape, context, Color.BLACK, body ) );
            }
            else
            {
                DocXParserPlugin.LOGGER.info( "Rect not implemented: " + rect );
            }
        }
    }

    /**
     * Converts w:txbxContent children in document order into paragraphs, tables and the paragraphs
     * of block content controls, then resolves fields and wraps everything around the given shape.
     * textColor fills TextElements without a color only in directly contained paragraphs.
     */
    private static TextBoxDrawing textboxContent( CTTextbox textBox, SimpleShape shape, final DocumentContext context, Color textColor, IBody body )
    {
        CTTxbxContent txbxContent = textBox.getTxbxContent();
        List<DocumentElement> elements = new ArrayList<>();
        XmlCursor rRun = txbxContent.newCursor();
        rRun.selectPath( "./*" );
        while( rRun.toNextSelection() )
        {
            XmlObject xObj = rRun.getObject();
            if( xObj instanceof CTP )
            {
                XWPFParagraph prgr = new XWPFParagraph( (CTP)xObj, body );
                Paragraph parsedParagraph = ParagraphParser.convert( context, prgr, false, null );
                if( textColor != null )
                {
                    for( ContentElement c : parsedParagraph.getChildren() )
                    {
                        if( c instanceof TextElement && ((TextElement)c).getColor() == null )
                        {
                            ((TextElement)c).setColor( textColor );
                        }
                    }
                }
                elements.add( parsedParagraph );
            }
            else if( xObj instanceof CTTbl )
            {
                XWPFTable xTable = new XWPFTable( (CTTbl)xObj, body );
                elements.add( TableBuilder.buildTable( xTable, context ) );
            }
            else if( xObj instanceof CTSdtBlock )
            {
                // Every element of a block content control is cast to XWPFParagraph and converted
                // without the default text color.
                SdtBlockElement subSdtBlock = new SdtBlockElement( (CTSdtBlock)xObj, body );
                for( IBodyElement bodyElement : subSdtBlock.getElements() )
                {
                    elements.add( ParagraphParser.convert( context, (XWPFParagraph)bodyElement, false, null ) );
                }
            }
            else
            {
                DocXParserPlugin.LOGGER.error( "Unknown Textbox sub element: " + xObj.getClass().getName() );
            }
        }
        rRun.dispose();
        // applyField is called until it returns null, so every field of each paragraph is
        // resolved, including paragraphs that came from content controls.
        for( DocumentElement element : elements )
        {
            if( element instanceof Paragraph )
            {
                // apply fields until there are no more results
                while( ((Paragraph)element).applyField( context ) != null )
                {
                }
            }
        }
        return new TextBoxDrawing( shape, elements );
    }

    /**
     * @param rect the rectangle
     * @param color the fill color
     * @return a new element
     */
    public static Drawing rectangleElement( Rectangle2D rect, Color color )
    {
        // The shape keeps the rectangle's own x and y while the drawing itself is placed at 0,0.
        Drawing drawing = new Drawing( rect.getWidth(), rect.getHeight() );
        drawing.setContent( new SimpleShape( rect, color ) );
        drawing.setX( 0 );
        drawing.setY( 0 );
        return drawing;
    }

}
