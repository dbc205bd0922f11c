package com.inet.pdfc.plugin.docxparser.document;

import static com.inet.pdfc.plugin.docxparser.DocXParserPlugin.LOGGER;

import com.inet.pdfc.plugin.docxparser.document.elements.DocumentElement;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.EmptyRowElement;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.ContentElement;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.FieldCharElement;
import com.inet.pdfc.plugin.docxparser.document.paragraph.Paragraph;
import com.inet.pdfc.plugin.docxparser.document.paragraph.ParagraphParser;
import com.inet.pdfc.plugin.docxparser.document.table.TableBuilder;
import com.inet.pdfc.plugin.docxparser.layout.PageBuilder;
import com.inet.pdfc.plugin.docxparser.view.PageLayout;
import com.inet.pdfc.plugin.docxparser.view.PageProperties;
import com.inet.pdfc.plugin.docxparser.xwpf.ParsedXWPFDocument;
import com.inet.pdfc.plugin.docxparser.xwpf.HeaderFooterBodyReader;
import com.inet.pdfc.plugin.docxparser.xwpf.usermodel.SdtBlockElement;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.poi.hemf.usermodel.HemfPicture;
import org.apache.poi.ooxml.POIXMLDocumentPart;
import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.ISDTContent;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFHeaderFooter;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPictureData;
import org.apache.poi.xwpf.usermodel.XWPFSDT;
import org.apache.poi.xwpf.usermodel.XWPFSDTContent;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STFldCharType;

/**
 * Class DocumentParser parses whole document is based on paragraphs, headers, footers, sectionPages, creates structure of elements and
 * page elements, set fields...
 *
 */
public class DocumentParser
{

    private DocumentContext context;

    private List<PageLayout> pages;

    /**
     * The whole pipeline runs here: convert, lay out, close the context. getPages only returns the
     * result.
     */
    public DocumentParser( ParsedXWPFDocument docx )
    {
        this.context = new DocumentContext( docx );
        List<DocumentSection> parsed = parseDocument( docx );
        pages = PageBuilder.layoutSections( parsed, context );
        // The context is closed only after layout, which still receives it.
        this.context.close();
    }

    /**
     * Parse Document: This method parse document based on sectionPages and headers/footers around the document.
     *
     * @param docx this is a "ParsedXWPFDocument" object given from a previous method. It contains information about the document which we are
     *            parsing.
     *
     * @return List of document pages, which contain elements, header&footer id and sectionPages
     */
    private List<DocumentSection> parseDocument( ParsedXWPFDocument docx )
    {
        // Headers and footers are converted before the body and stored in the context by id, each
        // with its own pictures registered first.
        for( String id : docx.getHeaderFooterIds() )
        {
            XWPFHeaderFooter headerFooter = docx.getHeaderFooter( id );
            extractPictures( headerFooter );
            List<IBodyElement> headerFooterElements = HeaderFooterBodyReader.readBodyElements( headerFooter );
            List<DocumentElement> elements = convertBody( headerFooterElements,
                                                  headerFooter.getOwner().getPackagePart().getPartName() );
            for( DocumentElement e : elements )
            {
                if( e instanceof Paragraph )
                {
                    // applyField is repeated until it returns null. Unlike linkFields, it does not
                    // stop at a FieldChar, so header and footer fields are never linked across
                    // paragraphs.
                    while( true )
                    {
                        ContentElement f = ((Paragraph)e).applyField( context );
                        if( f == null )
                        {
                            break;
                        }
                    }
                }
            }
            context.putHeaderFooter( headerFooter instanceof XWPFHeader, id, elements );
        }

        // Body pictures are registered before the body is converted, the same order used for
        // headers and footers.
        extractPictures( docx );
        List<IBodyElement> body = docx.getBodyElements();
        List<DocumentElement> elements = convertBody( body, docx.getPackagePart().getPartName() );
        return splitIntoPages( elements, context.getSectionLayout() );
    }

    /**
     * Checks all image relation to the documentPart and render all pictures.
     * @param xwpfContainer the xwpf document part which contains images.
     */
    private void extractPictures( POIXMLDocumentPart xwpfContainer )
    {
        for( POIXMLDocumentPart.RelationPart relPart : xwpfContainer.getRelationParts() )
        {
            POIXMLDocumentPart documentPart = relPart.getDocumentPart();
            if( documentPart instanceof XWPFPictureData )
            {
                // Relationship ids are unique only within one part, so the source part name is
                // added. For example, "rId5" in the body and "rId5" in a header give different
                // keys.
                String name = relPart.getRelationship().getId() + "_" + relPart.getRelationship().getSource().getPartName();
                XWPFPictureData pictureData = (XWPFPictureData)documentPart;
                byte[] data = pictureData.getData();
                BufferedImage image = renderPicture( pictureData );
                context.registerImage( name, image, data );
            }
        }
    }

    /**
     * Draw a picture so it can be shown
     * @param pictureData the pictureData to draw and render
     * @return the rendered BufferedImage
     */
    public BufferedImage renderPicture( XWPFPictureData pictureData )
    {
        if( pictureData == null )
        {
            return null;
        }
        BufferedImage image = null;
        String errorMessage = null;
        switch( pictureData.getPictureType() )
        {
            case 2://=Picture.EMF
                //parse the strange format
                try
                {
                    HemfPicture hemf = new HemfPicture( new ByteArrayInputStream( pictureData.getData() ) );
                    Rectangle2D dim;
                    Dimension2D size = hemf.getSize();
                    // A size above 10000 in either direction is not trusted. The header bounds are
                    // used instead, shifted to origin 0,0.
                    if( size.getWidth() > 10000 || size.getHeight() > 10000 )
                    {
                        //something in the header is a bit strange. Use the HEMF header instead.
                        Rectangle2D bounds = hemf.getHeader().getBoundsRectangle();
                        dim = new Rectangle2D.Double( 0, 0, bounds.getWidth(), bounds.getHeight() );
                    }
                    else
                    {
                        dim = new Rectangle2D.Double( 0, 0, size.getWidth(), size.getHeight() );
                    }
                    try
                    {
                        //make sure that if drawing the image throws an exception, the rest of the document continues fine.
                        image = new BufferedImage( (int)dim.getWidth(), (int)dim.getHeight(), BufferedImage.TYPE_INT_ARGB );
                        hemf.draw( image.createGraphics(), dim );
                    }
                    catch( Throwable exc )
                    {
                        LOGGER.error( exc );
                        errorMessage = exc.getClass().getSimpleName() + ": " + exc.getMessage();
                    }
                }
                catch( Throwable e1 )
                {
                    LOGGER.error( e1 );
                    errorMessage = e1.getClass().getSimpleName() + ": " + e1.getMessage();
                }
                break;
            case 3://=Picture.WMF:
                errorMessage = "Unsupported Image Type WMF";
                break;
            case 4://Picture.PICT
                errorMessage = "Unsupported Image Type PICT";
                break;
            case 7://Picture.DIB
                errorMessage = "Unsupported Image Type DIB";
                break;
            case 10://Picture.EPS
                errorMessage = "Unsupported Image Type EPS";
                break;
            case 12://Picture.WPG
                errorMessage = "Unsupported Image Type WPG";
                break;
            case 5://Picture.PNG
            case 6://Picture.JPEG
            case 8://Picture.PDF
            case 9://Picture.BMP
            case 11://Picture.TIFF:
                try
                {
                    // ImageIO.read returns null when no installed reader handles the data, for
                    // example PDF. Without an error message, the placeholder then shows
                    // "Unsupported Image Type 8".
                    image = ImageIO.read( new ByteArrayInputStream( pictureData.getData() ) );
                }
                catch( IOException e )
                {
                    LOGGER.error( e );
                    errorMessage = e.getClass().getSimpleName() + ": " + e.getMessage();
                }
                break;
        }
        // Any type code not listed in the switch also ends here. For non-null picture data the
        // result is never null: a 350x350 yellow square with red text.
        if( image == null )
        {
            //draw something
            int imgSize = 350;
            image = new BufferedImage( imgSize, imgSize, BufferedImage.TYPE_4BYTE_ABGR );
            Graphics g = image.getGraphics();
            g.setColor( Color.YELLOW );
            g.fillRect( 0, 0, imgSize, imgSize );
            g.setColor( Color.RED );
            g.setFont( new Font( "Arial", Font.BOLD, 20 ) );
            g.drawString(
                          (errorMessage != null) ? errorMessage : "Unsupported Image Type " + pictureData.getPictureType(),
                          10,
                          20 );
        }

        return image;
    }

    /**
     * Get page elements stored in each element and page elements container<br>
     * PageElements contain Element class object
     *
     * @return all pageElements
     */
    public List<PageLayout> getPages()
    {
        return pages;
    }

    /**
     * link fields in the paragraphs together
     *
     * @param elements all elements (list of elements/paragraphs)
     * @param fieldParagraphs a List of paragraphs that could contain fields
     * @param context the document context
     */
    public static void linkFields( List<DocumentElement> elements, List<Paragraph> fieldParagraphs, DocumentContext context )
    {
        for( DocumentElement element : elements )
        {
            if( element instanceof Paragraph )
            {
                Paragraph paragraph = (Paragraph)element;
                while( true )
                {
                    ContentElement f = paragraph.applyField( context );
                    if( f == null )
                    {
                        break;
                    }
                    if( f instanceof FieldCharElement )
                    {
                        fieldParagraphs.add( paragraph );
                        // A paragraph is collected once, at its first FieldChar. Its remaining
                        // fields stay unapplied.
                        break;
                    }
                }
            }
        }

        while( fieldParagraphs.size() > 0 )
        {
            // The last paragraph holding BEGIN is paired with the first holding END. With
            // [A(begin), B(begin), C(end)], B pairs with C and A stays.
            Paragraph start = findFieldParagraph( fieldParagraphs, STFldCharType.BEGIN );
            Paragraph end = findFieldParagraph( fieldParagraphs, STFldCharType.END );
            // A BEGIN or END without a counterpart stops linking, and the remaining paragraphs
            // stay in the shared list.
            if( start == null || end == null )
            {
                // unmatched field parts
                return;
            }
            // do the field merge
            fieldParagraphs.remove( start );
            // When BEGIN and END share one paragraph, it was collected only once, so this second
            // remove finds nothing.
            fieldParagraphs.remove( end );
            // The returned result is not used here; the call matters for the children it removes.
            extractFieldResult( start );
            removeFieldEnd( end );
        }
    }

    /**
     * Extract content from field, reset Field result and return the contained element at child
     *
     * @param paragraph field paragraph
     * @return inner element or null
     */
    private static ContentElement extractFieldResult( Paragraph paragraph )
    {
        // With SEPARATE, the children between BEGIN and SEPARATE are removed, walking back from
        // SEPARATE. [BEGIN, instr, SEPARATE, text] becomes [text], and instr is returned.
        ContentElement result = null;
        FieldCharElement start = findFieldRun( paragraph, STFldCharType.BEGIN );
        FieldCharElement separate = findFieldRun( paragraph, STFldCharType.SEPARATE );
        int startIndex = paragraph.getChildren().indexOf( start );
        if( separate != null )
        {
            // all children of separate are result
            int resultIndex = paragraph.getChildren().indexOf( separate ) - 1;
            // Without SEPARATE, the child after BEGIN is removed only if at least two children
            // follow BEGIN. [BEGIN, x, END] loses x, but [BEGIN, x] keeps it.
            while( resultIndex > startIndex )
            {
                result = paragraph.getChildren().get( resultIndex-- );
                paragraph.removeChild( result );
            }
            // remove separate
            paragraph.removeChild( separate );
        }
        else if( startIndex < paragraph.getChildren().size() - 2 )
        {
            // no separate, the next child is the content
            result = paragraph.getChildren().get( startIndex + 1 );
            paragraph.removeChild( result );
        }
        //remove start
        paragraph.removeChild( start );
        return result;
    }

    /**
     * remove the end part from a Field and be sure there is some content (required because of whitespace preserve)
     *
     * @param paragraph field paragraph
     */
    private static void removeFieldEnd( Paragraph paragraph )
    {
        // remove end
        FieldCharElement end = findFieldRun( paragraph, STFldCharType.END );
        // Only paragraphs found holding END reach here, so end is not null below.
        paragraph.removeChild( end );

        // for stylistic (only important for style changes) we want atleast one run
        if( paragraph.getChildren().size() == 0 )
        {
            // If removing END leaves the paragraph empty, a blank run carrying END's run style
            // keeps the paragraph's style.
            paragraph.addChild( new EmptyRowElement( end.getStyle() ) );
        }
    }

    /**
     * Find a Paragraph in which the field part is stored. For "END" parts all others are skipped until the first "END"
     * is found.
     *
     * @param paragraphs the list of paragraphs to search in
     * @param part The type of field part we are looking for ("BEGIN"/"SEPARATE"/"END")
     * @return A paragraph in which part is defined.
     */
    private static Paragraph findFieldParagraph( List<Paragraph> paragraphs, STFldCharType.Enum part )
    {
        Paragraph result = null;
        for( Paragraph paragraph : paragraphs )
        {
            FieldCharElement field = findFieldRun( paragraph, part );
            if( field != null )
            {
                // END returns the first match. Every other part keeps scanning, so the last
                // matching paragraph wins.
                if( part == STFldCharType.END )
                {
                    return paragraph;
                }
                result = paragraph;
            }
        }
        return result;
    }

    /**
     * Find a Pargraph Child in which that part is defined.
     * @param paragaph  paragaph to search in
     * @param part The type of field part we are looking for ("BEGIN"/"SEPARATE"/"END")
     * @return A paragaph child in which part is defined.
     */
    private static FieldCharElement findFieldRun( Paragraph paragaph, STFldCharType.Enum part )
    {
        for( ContentElement child : paragaph.getChildren() )
        {
            if( child instanceof FieldCharElement && part.equals( ((FieldCharElement)child).getFieldCharType() ) )
            {
                return (FieldCharElement)child;
            }
        }
        return null;
    }

    /**
     * Converts a List of IBodyElements into a list of Element containing all paragrahs/tables/...
     * @param body that body to convert
     * @param packagePartName partname of a document part
     * @return a List of elements converted from the POI format to internal format
     */
    private List<DocumentElement> convertBody( List<IBodyElement> body, PackagePartName packagePartName )
    {
        // Everything converted below is attributed to this part name in the context.
        context.setCurrentKey( packagePartName.toString() );
        List<DocumentElement> elements = new ArrayList<>();
        convertElements( body, elements );
        return elements;
    }

    /**
     * Convert a List of POI Objects into the internal form
     *
     * @param bodyElements the body elements
     * @param elements the created elements
     */
    protected void convertElements( List<? extends Object> bodyElements, List<DocumentElement> elements )
    {
        for( Object bodyElement : bodyElements )
        {
            if( bodyElement instanceof XWPFParagraph )
            {
                Paragraph paragraph = ParagraphParser.convert( context, (XWPFParagraph)bodyElement, true, context.getCurrentStyle() );
                if( elements.size() > 0 )
                {
                    DocumentElement lastElem = elements.get( elements.size() - 1 );
                    if( lastElem instanceof Paragraph )
                    {
                        Paragraph lastParagraph = (Paragraph)lastElem;
                        // A keep-with-next paragraph that follows a paragraph with the same style
                        // id has both run styles marked as joined.
                        if( Boolean.TRUE.equals( paragraph.getKeepNext() )
                            && paragraph.getStyleId().equals( lastParagraph.getStyleId() ) )
                        {
                            paragraph.setRunStyle( paragraph.getStyle().getContextBefore() );
                            lastParagraph.setRunStyle( lastParagraph.getStyle().getContextAfter() );
                        }
                    }
                }
                elements.add( paragraph );
            }
            else if( bodyElement instanceof XWPFTable )
            {
                elements.add( TableBuilder.buildTable( (XWPFTable)bodyElement, context ) );
            }
            else if( bodyElement instanceof SdtBlockElement )
            {
                SdtBlockElement block = (SdtBlockElement)bodyElement;
                for( IBodyElement e : block.getElements() )
                {
                    // Every element of a block must be an XWPFParagraph. These paragraphs are
                    // converted with false and no current style, and skip the join check above.
                    Paragraph paragraph = ParagraphParser.convert( context, (XWPFParagraph)e, false, null );
                    elements.add( paragraph );
                }
            }
            else if( bodyElement instanceof XWPFSDT )
            {
                ISDTContent content = ((XWPFSDT)bodyElement).getContent();
                if( content instanceof XWPFSDTContent )
                {
                    List<Object> contentElements = getSdtBodyElements( (XWPFSDTContent)content );
                    // The SDT content is converted recursively, so nested SDTs and tables are
                    // handled by the same rules.
                    convertElements( contentElements, elements );
                }
            }
            else
            {
                //skip everything else.
                LOGGER.info( "######### " + bodyElement + " #########" );
            }
        }
    }

    /**
     * Some internal Objects are hidden and need the POI Parser to be updated to support it. For now we meed to reflect it.
     * @param xwpfsdtContent the content object
     * @return a list of all child elements of the content object.
     */
    private List<Object> getSdtBodyElements( XWPFSDTContent xwpfsdtContent )
    {
        if( xwpfsdtContent == null )
        {
            return null;
        }
        Object bodyElements = null;
        try
        {
            // Reads the private POI field "bodyElements" by reflection. If the field is renamed or
            // is not a List, null is returned.
            Field field = xwpfsdtContent.getClass().getDeclaredField( "bodyElements" );
            field.setAccessible( true );
            bodyElements = field.get( xwpfsdtContent );
            if( bodyElements instanceof List )
            {
                return (List)bodyElements;
            }
            LOGGER.error( "Cannot access SDT sub structures of the document since the POI parser API has been changed" );
        }
        catch( NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e )
        {
            LOGGER.error( "Cannot access SDT sub structures of the document: " + e.getMessage() );
            LOGGER.debug( e );
        }
        return null;
    }

    /**
     * Splits the list into pages
     *
     * @param elements All paragraphs and tables
     * @param sectionProperties the PageView properties to use for the final result
     * @return the pages with their elements
     */
    private List<DocumentSection> splitIntoPages( List<DocumentElement> elements, PageProperties sectionProperties )
    {
        List<DocumentSection> documentPages = new ArrayList<>();
        List<DocumentElement> pageElements = new ArrayList<>();
        PageProperties lastViewProperties = null;
        List<Paragraph> fieldParagraphs = new ArrayList<>();

        for( DocumentElement element : elements )
        {
            // page breaks are valid elements
            if( element instanceof Paragraph )
            {
                // A paragraph carrying page properties closes a section. It and all elements
                // gathered since the previous one form one page entry.
                PageProperties paragraphPageView = ((Paragraph)element).getView();
                if( paragraphPageView != null )
                {
                    //the previous paragraph was the last paragraph with the same properties.
                    if( lastViewProperties != null )
                    {
                        // Each section's properties have mergeReferences applied with the next
                        // section's, in document order.
                        lastViewProperties.mergeReferences( paragraphPageView );
                    }

                    DocumentSection page = new DocumentSection( paragraphPageView );
                    lastViewProperties = paragraphPageView;

                    // An empty section-ending paragraph is dropped, but its properties still open
                    // a page entry.
                    if( !element.isEmpty() )
                    {
                        pageElements.add( element );
                    }
                    linkFields( pageElements, fieldParagraphs, context );
                    page.getElements().addAll( pageElements );
                    documentPages.add( page );
                    pageElements.clear();
                    continue;
                }
            }
            pageElements.add( element );
        }
        // This count is taken before the trailing elements below are linked.
        if( fieldParagraphs.size() > 0 )
        {
            LOGGER.error( fieldParagraphs.size() + " unreferenced field parts!" );
        }
        if( pageElements.size() > 0 )
        {
            // Elements after the last section-ending paragraph use a copy of the document's
            // section layout.
            PageProperties paragraphPageView = sectionProperties.copy();
            if( lastViewProperties != null )
            {
                lastViewProperties.mergeReferences( paragraphPageView );
            }
            DocumentSection page = new DocumentSection( paragraphPageView );

            lastViewProperties = paragraphPageView;
            linkFields( pageElements, fieldParagraphs, context );
            page.getElements().addAll( pageElements );
            documentPages.add( page );
        }
        return documentPages;
    }

}
