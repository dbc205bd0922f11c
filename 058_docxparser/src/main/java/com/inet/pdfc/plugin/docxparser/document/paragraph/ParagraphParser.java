/*
 * Converts an Apache POI XWPFParagraph into the program's Paragraph block. parseParagraph first
 * resolves paragraph properties and style, optionally attaches section render settings, and then
 * walks the paragraph's XML children with an XmlCursor. Runs inside plain runs, simple fields,
 * hyperlinks, smart tags, tracked changes and content controls are handed to addRunContent, which
 * turns each run child into text, field, break, comment, drawing, footnote, tab or symbol
 * elements; math is handled separately. Afterwards neighbouring text elements with equal format
 * and colors are merged, and a paragraph mark is loaded when the paragraph asks for it. The shared
 * DocumentContext supplies styles, theme, footnotes and comments, and registers each computed
 * TextFormat.
 */
package com.inet.pdfc.plugin.docxparser.document.paragraph;

import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;
import com.inet.pdfc.plugin.docxparser.document.DocumentContext;
import com.inet.pdfc.plugin.docxparser.document.elements.Comment;
import com.inet.pdfc.plugin.docxparser.document.elements.style.Borders;
import com.inet.pdfc.plugin.docxparser.document.elements.style.DirectProperties;
import com.inet.pdfc.plugin.docxparser.document.elements.style.FrameProperties;
import com.inet.pdfc.plugin.docxparser.document.elements.style.Indentation;
import com.inet.pdfc.plugin.docxparser.document.elements.style.ResolvedStyle;
import com.inet.pdfc.plugin.docxparser.document.elements.style.TextFormat;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.BreakElement;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.CommentElement;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.ContentElement;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.EmptyRowElement;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.FieldCharElement;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.FieldElement;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.FootnoteData;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.FootnoteReferenceElement;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.MathConverter;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.TabStop;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.TextElement;
import com.inet.pdfc.plugin.docxparser.document.utilities.DateFormatter;
import com.inet.pdfc.plugin.docxparser.document.utilities.XmlNodeUtils;
import com.inet.pdfc.plugin.docxparser.view.RenderConfig;
import com.inet.pdfc.plugin.docxparser.view.drawing.DrawingFactory;

import java.awt.Color;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ooxml.POIXMLTypeLoader;
import org.apache.poi.xwpf.usermodel.IBody;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.impl.values.XmlAnyTypeImpl;
import org.apache.xmlbeans.impl.values.XmlValueOutOfRangeException;
import org.apache.xmlbeans.impl.xb.xmlschema.SpaceAttribute;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTOMath;
import org.openxmlformats.schemas.officeDocument.x2006.math.CTOMathPara;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDrawing;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTEmpty;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFldChar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFramePr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFtnEdnRef;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHyperlink;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTMarkup;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTMarkupRange;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTNumPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTObject;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPTab;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTParaRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPicture;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRunTrackChange;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSdtRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSimpleField;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSmartTagRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTString;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSym;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTText;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.impl.CTProofErrImpl;
import org.w3c.dom.Node;

/**
 * Parser for paragraph elements.
 *
 */
public class ParagraphParser {

    /**
     * Get a built Paragraph element by transforming the supplied XWPFParagraph
     *
     * @param documentContext resource storage
     * @param apachePara element to be converted
     * @param newSection indicates whether to generate a 'RenderConfig' attribute for this paragraph
     * @param parentStyle paragraph base style, may be null
     * @return transformed Paragraph block
     */
    public static Paragraph parseParagraph( DocumentContext documentContext, XWPFParagraph apachePara, boolean newSection,
                                             ResolvedStyle parentStyle )
    {
        // Order matters: properties are applied first so that the base style and text format
        // stored on para are already present when addRunContent builds elements, and merging runs
        // only after every child element has been added.
        Paragraph para = new Paragraph();
        // get paragraph properties and start building paragraph
        CTSectPr ctSectPr = applyParagraphProperties( documentContext, apachePara, para, parentStyle );
        // section settings are only applied for a new section
        if( newSection && ctSectPr != null )
        {
            RenderConfig renderConfig = new RenderConfig( ctSectPr, documentContext );
            para.setRenderConfig( renderConfig );
        }
        // add every single run element
        addParagraphChildren( documentContext, apachePara, para );
        // merge text elements with same style
        mergeTextElements( para );
        if( para.needsParagraphMark() )
        {
            // load the paragraph mark
            para.loadParagraphMark( documentContext );
        }
        return para;
    }

    /**
     * Picks the paragraph style and stores it on para together with its direct properties and text
     * format. With a pStyle value, the named style is looked up in the context and merged with its
     * based-on style; without one, the given base style is used unchanged. Contextual spacing and
     * widow control are only filled from the style while still null, so values already set on para
     * take precedence. Returns the chosen style so the caller can take frame, border and alignment
     * fallbacks from it.
     */
    private static ResolvedStyle resolveParagraphStyle( Paragraph para, CTParaRPr rPr, CTString ctString,
                                                        DocumentContext ctx, ResolvedStyle baseStyle )
    {
        ResolvedStyle style = null;
        String styleId = null;
        // get new style (PStyle) or get already defined style
        if( ctString != null )
        {
            styleId = ctString.getVal();
            style = ctx.getStyle( styleId );
            // A pStyle id the context cannot resolve would give a null style here, and the merge
            // dereferences it.
            style = ResolvedStyle.merge( style, style.getBasedOn() );
            // with new style, the paragraph values can be updated directly
            if( para.getContextualSpacing() == null )
            {
                para.setContextualSpacing( style.getKeepNext() );
            }
            if( para.getWidowControl() == null )
            {
                para.setWidowControl( style.getKeepLines() );
            }
        }
        else
        {
            // The caller must pass a non-null base style on this path; applyParagraphProperties
            // substitutes the context's default style when its parentStyle is null.
            styleId = baseStyle.getStyleId();
            style = baseStyle;
        }
        // merge with direct formatting (rPr)
        DirectProperties proStyle = DirectProperties.merge( DirectProperties.fromParagraphRunProperties( rPr, ctx ), style );
        para.setDirectProperties( proStyle );
        // set base style for paragraph
        para.setBaseStyle( style, styleId, ctx );
        // calculate text format
        TextFormat textFormat = proStyle.toTextFormat( ctx );
        // update paragraph properties which change the whole block
        if( style.getAlignment() != null )
        {
            para.setAlignment( style.getAlignment() );
        }
        // Registering the format with the context happens before it is stored on para; the same
        // format is later used as the text format of empty row elements.
        ctx.registerTextFormat( textFormat );
        para.setTextFormat( textFormat );
        return style;
    }

    /**
     * Reads the pPr element and copies shading, spacing, borders, numbering, indentation,
     * alignment, tabs and page flow flags onto para, using the resolved style as fallback. Returns
     * the section properties found in pPr, or null when there is no pPr or it holds no sectPr.
     * Without any pPr only the style is resolved.
     */
    private static CTSectPr applyParagraphProperties( DocumentContext documentContext, XWPFParagraph apachePara,
                                                      Paragraph para, ResolvedStyle baseStyle )
    {
        // prepare return value
        CTSectPr result = null;
        // get text properties from paragraph
        CTPPr ctpPr = apachePara.getCTP().getPPr();
        // A null parent style, for example for comment paragraphs parsed by loadAnnotation, falls
        // back to the document's default style, so resolveParagraphStyle always gets a base.
        if( baseStyle == null )
        {
            baseStyle = documentContext.getDefaultStyle();
        }
        if( ctpPr != null )
        {
            CTShd ctShd = ctpPr.getShd();
            if( ctShd != null )
            {
                para.setShading( DateFormatter.createShading( ctShd.getVal(),
                                                               ctShd.getColor(), ctShd.getFill(),
                                                               ctShd.getThemeFill(), documentContext.getTheme() ) );
            }
            // Contextual spacing is set before the style is resolved, because
            // resolveParagraphStyle only overwrites it while it is still null.
            para.setContextualSpacing( DateFormatter.toBoolean( ctpPr.getContextualSpacing() ) );
            result = ctpPr.getSectPr();
            CTParaRPr rPr = ctpPr.getRPr();
            // The style must be resolved here, before the alignment and tab steps below, because
            // those read the alignment and text format it stores on para.
            ResolvedStyle style = resolveParagraphStyle(para, rPr, ctpPr.getPStyle(), documentContext, baseStyle);
            // frame properties of the paragraph, merged with those of the style
            CTFramePr framePr = ctpPr.getFramePr();
            if( framePr != null )
            {
                // Frame values from the paragraph are merged with the style's value; when the
                // paragraph has none, the style's value is used as is.
                para.setFrameProperties( FrameProperties.merge( new FrameProperties( framePr), style.getLineRule() ) ) ;
            }
            else
            {
                para.setFrameProperties( style.getLineRule() );
            }
            para.setBorders( DateFormatter.createBorders( ctpPr.getPBdr(), documentContext.getTheme() ) );
            // use the style value if the paragraph has no borders
            if( para.getBorders() == null )
            {
                para.setBorders( style.getIndentation() );
            }
            if( ctpPr.isSetPageBreakBefore() )
            {
                para.setPageBreakBefore( true );
            }
            // Widow control set directly in pPr overrides the value resolveParagraphStyle may have
            // taken from the style.
            if( ctpPr.isSetWidowControl() )
            {
                para.setWidowControl( DateFormatter.toBoolean( ctpPr.getWidowControl() ) );
            }
            if( ctpPr.isSetKeepLines() )
            {
                // the whole paragraph should always be on the same page
                para.setKeepLines( true );
            }
            if( ctpPr.isSetKeepNext() )
            {
                // paragraph should not be separated from the following paragraph by a page break
                para.setKeepNext( true );
            }
            if( ctpPr.isSetSpacing() )
            {
                // The direct spacing is combined with the spacing already on para or, if none is
                // set yet, with the style's getBorderSet(true) result.
                Borders innerBorders = (para.getSpacing() != null) ? para.getSpacing()
                                : style.getBorderSet(true);
                // generate new line spacing from paragraph properties and style properties
                para.setSpacing( new Borders( ctpPr.getSpacing(), innerBorders ) );
            }
            if( ctpPr.isSetNumPr() )
            {
                CTNumPr ctNumPr = ctpPr.getNumPr();
                // A numPr without ilvl is treated as level 0; for example numId 3 without ilvl
                // calls setNumbering with 3 and 0.
                BigInteger value = ctNumPr.getIlvl() != null ? ctNumPr.getIlvl().getVal() : BigInteger.ZERO;
                para.setNumbering( documentContext, ctNumPr.getNumId().getVal().intValue(), value.intValue() );
            }
            if( ctpPr.isSetInd() )
            {
                para.setIndentation( DateFormatter.createIndentation(
                                                      ctpPr.getInd(), (Indentation) null ) );
            }
            if( ctpPr.isSetJc() )
            {
                // An alignment value outside the schema enumeration throws here and is skipped,
                // leaving any alignment already taken from the style.
                try
                {
                    // set paragraph alignment
                    para.setAlignment( ctpPr.getJc().getVal() );
                }
                catch( XmlValueOutOfRangeException e )
                {
                    // ignore alignment values outside of the enumeration
                }
            }
            else if( para.getAlignment() == null && style.getAlignment() != null )
            {
                // use alignment from base style if not already set
                para.setAlignment( style.getAlignment() );
            }
            if( ctpPr.isSetTabs() )
            {
                // Tabs are built with the text format resolved earlier in this method, which is
                // why this step comes after resolveParagraphStyle.
                para.setTabs( DateFormatter.createTabs(
                        ctpPr.getTabs(), para.getTextFormat() ) );
            }
        }
        else
        {
            // update property values without explicitly set values
            resolveParagraphStyle( para, null, null, documentContext, baseStyle );
        }
        return result;
    }

    /**
     * Visits every direct child of the paragraph XML in document order and dispatches it by type.
     * The counter remaining starts at the child count and is only decreased for pPr, so it equals
     * the number of non-pPr children once pPr has been passed. Example: a paragraph holding only
     * pPr gives count 1, remaining drops to 0 and an empty row is added; pPr plus one run gives
     * remaining 1 for that run.
     */
    private static void addParagraphChildren( DocumentContext documentContext, XWPFParagraph apachePara,
                                              Paragraph para )
    {
        XmlObject xword;
        XmlCursor newCursor = apachePara.getCTP().newCursor();
        newCursor.selectPath( "./*" );
        int count = newCursor.getSelectionCount();
        int remaining = count;
        while( newCursor.toNextSelection() )
        {
            xword = newCursor.getObject();
            if( xword instanceof CTPPr )
            {
                remaining--;
                // Reaches 0 only when pPr is the sole child, meaning the paragraph has no content
                // at all.
                if( remaining == 0 )
                {
                    // a paragraph without content gets an empty row element
                    CTPPr ctpPr = (CTPPr) xword;
                    if( ctpPr != null )
                    {
                        // Records whether the empty paragraph's mark has run properties of its
                        // own.
                        para.setNoRunProperties( ctpPr.getRPr() == null );
                    }
                    EmptyRowElement e = new EmptyRowElement( para.getTextFormat() );
                    para.addElement( e );
                }
            }
            else if( xword instanceof CTR )
            {
                // The body is passed so drawings inside alternate content can be resolved against
                // it; remaining lets addRunContent detect a single-child paragraph.
                addRunContent( documentContext, (CTR) xword, para, apachePara.getBody(), remaining, null );
            }
            else if( xword instanceof CTSimpleField )
            {
                CTSimpleField field = (CTSimpleField) xword;
                for( CTR ctr : field.getRList() )
                {
                    // Every run of a simple field gets the field instruction as its field type, so
                    // its text becomes FieldElement entries rather than plain text.
                    addRunContent( documentContext, ctr, para, apachePara.getBody(), remaining, field.getInstr() );
                }
            }
            else if( xword instanceof CTOMath )
            {
                MathConverter mathConverter = new MathConverter( (CTOMath) xword, documentContext );
                // Inline math is only appended when the converter handled the whole formula;
                // otherwise a visible placeholder text is added.
                if( mathConverter.isComplete() )
                {
                    mathConverter.appendTo( para );
                }
                else
                {
                    addUnsupportedFeature( documentContext, para, "Math" );
                }
            }
            else if( xword instanceof CTOMathPara )
            {
                // With the experimental flag the converter is built for a math paragraph, but its
                // result is not used; the paragraph always receives the placeholder text.
                if( DateFormatter.EXPERIMENTAL )
                {
                    new MathConverter( (CTOMathPara) xword, documentContext );
                }
                // math paragraphs are shown as unsupported
                addUnsupportedFeature( documentContext, para, "Math" );
            }
            else if( xword instanceof CTProofErrImpl || xword instanceof CTMarkupRange )
            {
                // ignore comment marks and spell check output
            }
            else if( xword instanceof CTHyperlink )
            {
                for( CTR item : ((CTHyperlink) xword).getRList() )
                {
                    String fieldType = null;
                    @SuppressWarnings( "unchecked" ) List<CTFldChar> fieldCharList = item.getFldCharList();
                    if( fieldCharList.size() > 0 )
                    {
                        // A hyperlink run that starts with a fldChar passes that character's type
                        // as field type, so text in the same run is wrapped in FieldElement; runs
                        // without fldChar add plain text.
                        fieldType = fieldCharList.get( 0 ).getFldCharType().toString();
                    }
                    addRunContent( documentContext, item, para, apachePara.getBody(), remaining, fieldType );
                }
            }
            else if( xword instanceof CTSmartTagRun )
            {
                // Smart tags may nest, so their children are walked recursively.
                addSmartTagRuns((CTSmartTagRun)xword, documentContext, apachePara.getBody(), para, remaining );
            }
            else if( xword instanceof CTRunTrackChange )
            {
                for( CTR item : ((CTRunTrackChange) xword).getRList() )
                {
                    addRunContent( documentContext, item, para, apachePara.getBody(), remaining, null );
                }
            }
            else if( xword instanceof CTSdtRun )
            {
                for( CTR item : ((CTSdtRun) xword).getSdtContent().getRList() )
                {
                    addRunContent( documentContext, item, para, apachePara.getBody(), remaining, null );
                }
            }
            else
            {
                DocXParserPlugin.LOGGER.error( "Unknown object: " + xword.getClass().getName() );
            }
        }
        // The cursor is released once iteration ends; XmlBeans cursors hold resources until
        // disposed.
        newCursor.dispose();
        // ensure at least one element
        if( para.getElementCount() == 0 )
        {
            // Guarantees that callers such as mergeTextElements and the layout always see at least
            // one element, using the document's default text format.
            para.addElement( new EmptyRowElement( documentContext.getDefaultTextFormat() ) );
        }
    }

    /**
     * Walks a smart tag's children, recursing into nested smart tags and sending each run to
     * addRunContent with the same remaining count; other child types are only logged.
     */
    private static void addSmartTagRuns( CTSmartTagRun t, DocumentContext documentContext, IBody body,
                                         Paragraph block, int remaining )
    {
        XmlObject xword;
        XmlCursor newCursor = t.newCursor();
        newCursor.selectPath( "./*" );
        while( newCursor.toNextSelection() )
        {
            xword = newCursor.getObject();
            if( xword instanceof CTSmartTagRun )
            {
                addSmartTagRuns( (CTSmartTagRun) xword, documentContext, body, block, remaining );
            }
            else if( xword instanceof CTR )
            {
                addRunContent( documentContext, (CTR) xword, block, body, remaining, null );
            }
            else
            {
                DocXParserPlugin.LOGGER.error( "Unknown smart tag sub object: " + xword.getClass().getName() );
            }
        }
    }

    /**
     * Converts each child of one run into content elements appended to block, in XML order. Every
     * element built from text derives its format from the run's rPr merged over the paragraph's
     * base style. A non-null fieldType turns text into FieldElement entries. The remaining count
     * is only consulted for alternate content.
     */
    private static void addRunContent( DocumentContext documentContext, CTR run, Paragraph block, IBody body,
                                       int remaining, String fieldType )
    {
        XmlObject xword;
        XmlCursor newCursor = run.newCursor();
        newCursor.selectPath( "./*" );
        while( newCursor.toNextSelection() )
        {
            xword = newCursor.getObject();
            if( xword instanceof CTText )
            {
                CTText text = (CTText) xword;
                String stringValue = text.getStringValue();
                // Text without xml:space="preserve" is trimmed, so " a b " becomes "a b";
                // preserved text goes through the context's preserveSpaces instead.
                if( text.getSpace() != SpaceAttribute.Space.PRESERVE )
                {
                    stringValue = stringValue.trim();
                }
                else
                {
                    if( text.isSetSpace() )
                    {
                        stringValue = documentContext.preserveSpaces( stringValue );
                    }
                }
                TextElement textElement = createTextElement( documentContext, run.getRPr(), block, stringValue );
                if( fieldType != null )
                {
                    block.addElement( new FieldElement( fieldType, documentContext, textElement ) );
                    // continue skips adding the bare text element, because it is already contained
                    // in the field element.
                    continue;
                }
                block.addElement( textElement );
            }
            else if( xword instanceof CTRPr )
            {
                // A run with its own rPr marks the paragraph as having run properties.
                block.setNoRunProperties( false );
            }
            else if( xword instanceof CTFldChar )
            {
                TextFormat textFormat = createTextStyle( documentContext, run.getRPr(), block.getBaseStyle() );
                block.addElement( new FieldCharElement( (CTFldChar) xword, textFormat ) );
            }
            else if( xword instanceof CTBr )
            {
                TextFormat textFormat = createTextStyle( documentContext, run.getRPr(), block.getBaseStyle() );
                block.addElement(  new BreakElement( ((CTBr) xword).getType(), textFormat ) );
            }
            else if( xword instanceof CTMarkup ) // Parsing and displaying of comments
            {
                // Comment reference markup pulls the comment from the context and parses its
                // paragraphs before wrapping it.
                Comment ann = loadAnnotation( documentContext, ((CTMarkup) xword).getId() );
                block.addElement( new CommentElement( ann ) );
            }
            else if( xword instanceof CTDrawing )
            {
                TextFormat textFormat = createTextStyle( documentContext, run.getRPr(), block.getBaseStyle() );
                block.addElement( DrawingFactory.createDrawing( (CTDrawing) xword, documentContext, null, textFormat ) );
            }
            else if( xword instanceof CTObject )
            {
                block.addElement( DrawingFactory.createObject( (CTObject) xword, documentContext ) );
            }
            else if( xword instanceof CTPicture )
            {
                block.addElement( DrawingFactory.createPicture( (CTPicture) xword, documentContext ) );
            }
            else if( xword instanceof org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFtnEdnRef )
            {
                CTFtnEdnRef ctFtnEdnRef = (CTFtnEdnRef) xword;
                BigInteger footnoteId = ctFtnEdnRef.getId();
                // The footnote number from the context becomes the displayed reference text,
                // formatted like the run.
                FootnoteData note = documentContext.getFootnote( footnoteId );
                TextElement textElement = createTextElement( documentContext, run.getRPr(), block,
                                                             String.valueOf( note.getNumber() ) );
                FootnoteReferenceElement footnoteReferenceElement = new FootnoteReferenceElement( textElement, note );
                block.addElement( footnoteReferenceElement );
            }
            else if( xword instanceof org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPTab )
            {
                CTPTab cTPTab = (CTPTab) xword;
                TabStop tabStop = new TabStop( cTPTab.getAlignment(), cTPTab.getLeader(), cTPTab.getRelativeTo() );
                TextElement textElement;
                // A text element is created in the run's formatting only to feed its style, color
                // and highlight color into the leader; that element is not added to the block.
                tabStop.initLeader( (textElement = createTextElement( documentContext, run.getRPr(), block, "void" ))
                    .getStyle(), textElement.getColor(), textElement.getHighlightColor() );
                block.addElement( tabStop );
            }
            else if( xword instanceof XmlAnyTypeImpl
                && "mc:AlternateContent".equals( ((XmlAnyTypeImpl) xword).getDomNode().getNodeName() ) )
            {
                // Only mc:Choice branches are read; a choice whose first child is w:drawing is
                // parsed into a CTDrawing, any other choice name is logged.
                for( XmlObject alternate : XmlNodeUtils.getChildren( "mc", "Choice", xword) )
                {
                    String choice = alternate.getDomNode().getFirstChild().getNodeName();
                    if( "w:drawing".equals( choice ) )
                    {
                        try
                        {
                            Node item = alternate.getDomNode().getFirstChild();
                            // The drawing is parsed from the DOM node beneath the choice's first
                            // child, using POI's default XML options, and parse failures are
                            // logged instead of aborting the paragraph.
                            CTDrawing ctDrawing = CTDrawing.Factory.parse( item.getFirstChild(),
                                                                           new XmlOptions(
                                                                                           POIXMLTypeLoader.DEFAULT_XML_OPTIONS ) );
                            TextFormat textFormat = createTextStyle( documentContext, run.getRPr(), block.getBaseStyle() );
                            block.addElement( DrawingFactory.createDrawing( ctDrawing, documentContext, body, textFormat ) );
                        }
                        catch( Exception e )
                        {
                            DocXParserPlugin.LOGGER.error( e );
                        }
                    }
                    else
                    {
                        DocXParserPlugin.LOGGER.error( "Alternate content name: " + choice );
                    }
                }
                // When this run is the paragraph's only content child and the alternate content
                // added nothing, an empty row keeps the paragraph from being empty.
                if( remaining == 1 && block.isEmpty() )
                {
                    block.addElement( new EmptyRowElement(
                                    createTextStyle( documentContext, run.getRPr(), block.getBaseStyle() ) ) );
                }
            }
            else if( xword instanceof CTEmpty )
            {
                String nodeName = xword.getDomNode().getNodeName();
                // w:tab elements appear as CTEmpty and become a default tab stop with no
                // alignment, no leader and position 0; lastRenderedPageBreak is ignored silently.
                if( nodeName.endsWith( ":tab" ) )
                {
                    TabStop tabStop = new TabStop( null, null, 0 );
                    TextElement textElement;
                    tabStop.initLeader( (textElement = createTextElement( documentContext, run.getRPr(), block, "void" ))
                                    .getStyle(),
                                                  textElement.getColor(), textElement.getHighlightColor() );
                    block.addElement( tabStop );
                }
                else if( !nodeName.endsWith( ":lastRenderedPageBreak" ) )
                {
                    DocXParserPlugin.LOGGER.error( "Unknown empty: " + nodeName + " " + xword.getClass().getName() );
                }
            }
            else if( xword instanceof CTSym )
            {
                CTSym ctSym = (CTSym) xword;
                // The sym char attribute is hexadecimal and only its low byte is kept; for example
                // "F0E0" parses to 0xF0E0 and masks to 0xE0.
                char character = (char) (Integer.parseInt( ctSym.xgetChar().getStringValue(), 16 ) & 0xff);
                TextElement textElement = createTextElement( documentContext, run.getRPr(), block,
                                                             new String( new char[] {character} ) );
                TextFormat textStyle = textElement.getStyle();
                String symName = ctSym.getFont();
                // When the symbol font differs from the run's font, a copy of the format with the
                // symbol font name and the same size, weight, effects and vertical alignment
                // replaces the element's format.
                if( !symName.equals( textStyle.getName() ) )
                {
                    TextFormat changedTf = new TextFormat( symName, textStyle.getFontSize(), textStyle.getWeight(),
                                                           textStyle.getEffects(), textStyle.isVisible(),
                                                           textStyle.isHidden(), textStyle.isSmallCaps(),
                                                           textStyle.getTwips(), textStyle.getSpacing(),
                                                           textStyle.getOffset() );
                    changedTf.setVerticalAlign( textStyle.getVerticalAlign() );
                    documentContext.registerTextFormat( textStyle );
                    textElement = new TextElement( textElement.getText(), changedTf, textElement.getColor(),
                                                   textElement.getHighlightColor() );
                }
                block.addElement( textElement );
            }
        }
        newCursor.dispose();
    }

    /**
     * Merges the run's rPr over the given base style; the result carries color, highlight, caps
     * and other direct values as well as the font data.
     */
    private static DirectProperties createRunStyle( DocumentContext documentContext, CTRPr ctrPr,
                                                    ResolvedStyle baseStyle )
    {
        // create a direct formatting regarding global and direct formatting
        return DirectProperties.merge( DirectProperties.fromRunProperties( ctrPr, documentContext ), baseStyle );
    }

    /**
     * Convenience for callers that only need the resulting TextFormat, such as field characters,
     * breaks, drawings and empty rows.
     */
    private static TextFormat createTextStyle( DocumentContext documentContext, CTRPr ctrPr,
                                               ResolvedStyle baseStyle )
    {
        return createRunStyle( documentContext, ctrPr, baseStyle ).toTextFormat( documentContext );
    }

    /**
     * Create an text element independent of the element class and the concrete content
     *
     * @param ctx the general style elements
     * @param ctrPr direct formatting
     * @param block block element (used if base styles are needed)
     * @param value text content
     * @return PDF element with text representation
     */
    private static TextElement createTextElement( DocumentContext ctx, CTRPr ctrPr, Paragraph block,
                                                  String value )
    {
        // create element which directly reproduces the displayed text
        DirectProperties directProperties = createRunStyle( ctx, ctrPr, block.getBaseStyle() );
        // All caps is applied to the text itself before the format is built, so "Note" is stored
        // as "NOTE".
        if( directProperties.isAllCaps() )
        {
            // reproduce the all caps formatting
            value = value.toUpperCase();
        }
        // get TextFormat attached to text element
        TextFormat textFormat = directProperties.toTextFormat( ctx );
        // create text element
        return new TextElement( value, textFormat, directProperties.getColor(), directProperties.getHighlightColor() );
    }

    /**
     * Returns the comment with the given id after parsing its pending paragraphs into blocks, or
     * null when the context has no such comment.
     */
    private static Comment loadAnnotation( DocumentContext ctx, BigInteger commentId )
    {
        Comment comment = ctx.getComment( commentId );
        if( comment != null )
        {
            @SuppressWarnings( "rawtypes" ) ArrayList paragraphs = comment.takeParagraphs();
            while( paragraphs.size() > 0 )
            {
                // Comment paragraphs are parsed without a new section and without a parent style,
                // so each falls back to the default style.
                comment.addBlock( parseParagraph( ctx, (XWPFParagraph) paragraphs.remove( 0 ), false, null ) );
            }
        }
        return comment;
    }

    /**
     * Null-safe color equality: two nulls are equal, one null never equals a color.
     */
    private static boolean colorsEqual( Color c1, Color c2 )
    {
        if( c1 == null && c2 == null )
        {
            return true;
        }
        if( c1 != null && c2 != null )
        {
            return c1.equals( c2 );
        }
        return false;
    }

    /**
     * Only merge text elements with 100% identical formatting, including sup and sub formatting
     *
     * @param block
     *            Block, in which merge is done
     */
    private static void mergeTextElements( Paragraph block )
    {
        int count = block.getElementCount();
        ContentElement before;
        ContentElement after;
        // Walks from the end so that removing element i does not shift the indices still to be
        // visited. Example: texts A, B, C with equal format and colors first merge C into B, then
        // B+C into A, leaving one element.
        for( int i = count - 1; i >= 1; i-- )
        {
            before = block.getElement( i - 1 );
            after = block.getElement( i );
            // Are first Text component and second Text component are of the type TextElement
            if( before.getType() != ContentElement.ElementType.Text || after.getType() != ContentElement.ElementType.Text )
            {
                continue;
            }

            TextElement beforeA = (TextElement) before;
            TextElement afterA = (TextElement) after;
            // Analyze TextElement, exist changes between TextElement?
            if( !beforeA.getStyle().equals( afterA.getStyle() ) )
            {
                continue;
            }
            // colors must be equal
            if( !colorsEqual( beforeA.getColor(), afterA.getColor() )
                    || !colorsEqual( beforeA.getHighlightColor(), afterA.getHighlightColor() ) )
            {
                continue;
            }
            // do not merge text directly before a comment element
            ContentElement afterAfter = i < block.getElementCount() - 1 ? block.getElement( i + 1 ) : null;
            // Text followed by a comment element is not merged, so the comment stays after the
            // same text.
            if( afterAfter instanceof CommentElement )
            {
                continue;
            }

            // The later text is appended to the earlier one and then removed from the block.
            beforeA.append( afterA );
            block.removeElement( i );
        }
    }

    /**
     * Adds a red text on yellow highlight naming the unsupported feature, formatted with the base
     * style's properties.
     */
    private static void addUnsupportedFeature(DocumentContext documentContext, Paragraph block, String title )
    {
        TextFormat textStyle = block.getBaseStyle().getProperties().toTextFormat( documentContext );
        TextElement textElement = new TextElement( "Currently not supported Feature " + title, textStyle, Color.RED,
                                                   Color.YELLOW );
        block.addElement( textElement );
    }
}
