/*
 * Converts one word-processing paragraph (a POI XWPFParagraph) into the internal Paragraph model.
 * convert first applies the paragraph properties: style, shading, frame, borders, spacing,
 * numbering, indentation, alignment and tabs. When asked, it also turns a section break into page
 * properties. It then walks the paragraph's XML children in document order and sends runs, simple
 * fields, hyperlinks, smart tags, content controls, tracked changes and math to handlers that
 * append content elements. At the end it joins neighbouring text elements with equal formatting
 * and wraps absolutely positioned paragraphs in a drawing. Comment references met inside runs call
 * loadNumbering, which re-enters convert for the referenced paragraphs.
 */
package com.inet.pdfc.plugin.docxparser.document.paragraph;

import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;
import com.inet.pdfc.plugin.docxparser.document.DocumentContext;
import com.inet.pdfc.plugin.docxparser.document.elements.Comment;
import com.inet.pdfc.plugin.docxparser.document.elements.style.FrameProperties;
import com.inet.pdfc.plugin.docxparser.document.elements.style.Indentation;
import com.inet.pdfc.plugin.docxparser.document.elements.style.ParagraphSpacing;
import com.inet.pdfc.plugin.docxparser.document.elements.style.RunStyle2;
import com.inet.pdfc.plugin.docxparser.document.elements.style.RunStyle;
import com.inet.pdfc.plugin.docxparser.document.elements.style.ResolvedStyle;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.EmptyRowElement;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.CommentElement;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.BreakElement;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.ContentElement;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.FieldCharElement;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.Field2;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.FootnoteReferenceElement;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.FootnoteData;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.MathConverter;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.TabStop;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.TextElement;
import com.inet.pdfc.plugin.docxparser.document.utilities.DocxConversionUtils;
import com.inet.pdfc.plugin.docxparser.document.utilities.XmlSelector;
import com.inet.pdfc.plugin.docxparser.view.PageProperties;
import com.inet.pdfc.plugin.docxparser.view.drawing.BorderDrawer;

import java.awt.Color;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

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
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPTab;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTParaRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPicture;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRunTrackChange;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSdtContentRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSdtRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSimpleField;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSmartTagRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSpacing;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTString;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSym;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTText;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.impl.CTProofErrImpl;
import org.w3c.dom.Node;

/**
 *  Parsing a {@link XWPFParagraph}.
 */
public class ParagraphParser {

    /**
     * Converts a {@link XWPFParagraph} to the internal object model.
     * @param context the conversion context object.
     * @param paragraph the paragraph object.
     * @param parseProperties if set to true the underlying section property object will be parsed as a view definition (margins, borders, ...)
     * @param parentStyle the given style of the preview paragraph, or <b>null</b>.
     * @return the rendered {@link Paragraph} object.
     */
    public static Paragraph convert( DocumentContext context, XWPFParagraph paragraph, boolean parseProperties, ResolvedStyle parentStyle ) {
        // Properties are applied before the runs are parsed. The empty-row fallbacks in
        // parseParagraphRuns use the paragraph style stored by resolveParagraphStyle, and run
        // elements are styled against para.getParentStyle().
        Paragraph para = new Paragraph();
        CTSectPr sectPr = applyParagraphProperties( context, paragraph, para, parentStyle );
        // A section break in the paragraph properties becomes the paragraph's page view only when
        // the caller asks for it. loadNumbering passes false, so section properties of the
        // paragraphs it converts are ignored.
        if( parseProperties && sectPr != null ) {
            para.setView( new PageProperties( sectPr, context ) );
        }

        parseParagraphRuns( context, paragraph, para );

        // Runs on this pass after all children exist, so text split across separate XML runs,
        // hyperlinks or content controls is also combined when style and colors match.
        mergeAdjacentText( para );
        if( para.hasDrawingPosition() ) {
            //para has absolute position
            //wrap in drawing
            para.wrapInDrawing( context );
        }
        return para;
    }

    /**
     * Picks the effective style: a named style from pStyle merged with its base style, or else the
     * inherited parentStyle unchanged. keepNext and the visible override come from the named style
     * only when the paragraph's own properties left them null. The paragraph-mark run properties
     * are then layered over the style defaults, stored as the default props, and resolved to a
     * concrete RunStyle that becomes the paragraph style. The chosen style is returned so the
     * caller can read its frame, border, spacing and alignment fallbacks.
     */
    private static ResolvedStyle resolveParagraphStyle( Paragraph para, CTParaRPr paraRPr, CTString paraStyleDef, DocumentContext context,
            ResolvedStyle parentStyle ) {
        ResolvedStyle paraStyle;
        String styleId;
        if( paraStyleDef != null ) {
            styleId = paraStyleDef.getVal();
            paraStyle = context.getParagraphStyle( styleId );
            // merge the paragraph style with its base style
            paraStyle = ResolvedStyle.merge( paraStyle, paraStyle.getBaseStyle() );
            if( para.getKeepNext() == null ) {
                para.setKeepNext( paraStyle.getKeepNext() );
            }
            if( para.getVisibleOverride() == null ) {
                para.setVisibleOverride( paraStyle.getKeepLines() );
            }
        } else {
            // Without pStyle the style id is also taken from parentStyle, so parentStyle must be
            // non-null on this path.
            styleId = parentStyle.getStyleId();
            paraStyle = parentStyle;
        }
        RunStyle2 props = RunStyle2.fromParagraphProps( paraRPr, context );
        // Values set in the paragraph-mark run properties win; anything unset falls back to the
        // chosen style.
        props = RunStyle2.withDefaults( props, paraStyle );
        para.setDefaultProps( props );
        para.applyStyle( paraStyle, styleId, context );
        RunStyle style = props.resolve( context );
        if( paraStyle.getAlignment() != null ) {
            para.setAlignment( paraStyle.getAlignment() );
        }
        // The font is registered in the context from the resolved style before that style is
        // stored on the paragraph.
        context.createFont( style );
        para.setParagraphStyle( style );
        return paraStyle;
    }

    /**
     * @param context the conversion context object.
     * @param paragraph the paragraph object.
     * @param para The converted paragraph object
     * @param parentStyle the given style of the preview paragraph, or <b>null</b>.
     *
     */
    private static CTSectPr applyParagraphProperties( DocumentContext context, XWPFParagraph paragraph, Paragraph para,
            ResolvedStyle parentStyle ) {
        // Holds the section properties found in pPr. It stays null when there is no pPr or no
        // section break, and convert then builds no page view.
        CTSectPr result = null;
        CTP proto = paragraph.getCTP();
        CTPPr pPr = proto.getPPr();
        ResolvedStyle paraStyle;
        // Callers such as loadNumbering pass null; the context's current style is then the base
        // the paragraph inherits from.
        if( parentStyle == null ) {
            parentStyle = context.getCurrentStyle();
        }
        if( pPr != null ) {
            CTShd shd = pPr.getShd();
            if( shd != null ) {
                // Shading is resolved against the theme colors, so a theme fill becomes a concrete
                // paragraph background color.
                para.setColor( DocxConversionUtils.resolveShadingColor( shd.getVal(), shd.getColor(), shd.getFill(), shd.getThemeFill(),
                        context.getThemeColors() ) );
            }
            // Set before resolveParagraphStyle, which copies keepNext from the named style only
            // when this call left it null.
            para.setKeepNext( DocxConversionUtils.getOnOff( pPr.getContextualSpacing() ) );
            result = pPr.getSectPr();

            paraStyle =
                    resolveParagraphStyle( para, pPr.getRPr(), pPr.getPStyle(), context, parentStyle );

            CTFramePr framePr = pPr.getFramePr();
            if( framePr != null ) {
                // Explicit frame properties are merged with those of the style. Without them the
                // style's frame properties are used, which may be null.
                para.setPendingField( FrameProperties.merge( new FrameProperties( framePr ), paraStyle.getFrameProperties() ) );
            } else {
                para.setPendingField( paraStyle.getFrameProperties() );
            }

            // Borders declared on the paragraph replace the style borders entirely; the style
            // border is used only when none were created here.
            para.setBorder( DocxConversionUtils.createParagraphBorders( pPr.getPBdr(), context.getThemeColors() ) );
            if( para.getBorder() == null ) {
                para.setBorder( paraStyle.getBorder() );
            }
            if( pPr.isSetPageBreakBefore() ) {
                para.setPageBreakBefore( true );
            }

            if( pPr.isSetWidowControl() ) {
                para.setVisibleOverride( DocxConversionUtils.getOnOff( pPr.getWidowControl() ) );
            }
            if( pPr.isSetKeepLines() ) {
                para.setHidden( true );
            }
            if( pPr.isSetKeepNext() ) {
                para.setKeepTogether( true );
            }

            if( pPr.isSetSpacing() ) {
                ParagraphSpacing spacing;
                // Spacing already on the paragraph is the base for the explicit spacing element;
                // otherwise the style's paragraph spacing is.
                if( !(para.getStyle() == null) ) {
                    spacing = para.getStyle();
                } else {
                    spacing = paraStyle.getParagraphSpacing( true );
                }
                CTSpacing spacing1 = pPr.getSpacing();
                ParagraphSpacing paraSpacing = new ParagraphSpacing( spacing1, spacing );
                para.setRunStyle( paraSpacing );
            }

            if( pPr.isSetNumPr() ) {
                CTNumPr numpr = pPr.getNumPr();
                // numId is read without a null check, so numPr must carry it; a missing ilvl means
                // level 0.
                BigInteger level = numpr.getIlvl() == null ? BigInteger.ZERO : numpr.getIlvl().getVal();
                para.applyStyleRange( context, (numpr.getNumId().getVal()).intValue(), level.intValue() );
            }

            if( pPr.isSetInd() ) {
                // Indentation is computed from the ind element alone, with no base indentation,
                // and then merged into the paragraph's style.
                para.mergeStyle( DocxConversionUtils.applyIndent( pPr.getInd(), (Indentation)null ) );
            }

            if( pPr.isSetJc() ) {
                // A jc value outside the enumeration makes getVal throw. The exception is ignored,
                // which keeps the alignment resolveParagraphStyle may have taken from the style.
                try {
                    para.setAlignment( pPr.getJc().getVal() );
                } catch( XmlValueOutOfRangeException ex ) {
                    //ignore
                }
            } else if( para.getAlignment() == null && paraStyle.getAlignment() != null ) {
                // Without jc, the style alignment is used only when no alignment has been set yet.
                para.setAlignment( paraStyle.getAlignment() );
            }

            if( pPr.isSetTabs() ) {
                // Tab stops are built against the paragraph style set by resolveParagraphStyle
                // above, so this step must stay after that call.
                para.mergeTabStops( DocxConversionUtils.createTabStops( pPr.getTabs(), para.getParagraphStyle() ) );
            }
        } else {
            //basic format merge
            resolveParagraphStyle( para, null, null, context, parentStyle );
        }
        return result;
    }

    /**
     * Walks the direct children of the paragraph XML in document order and turns each into content
     * elements. x starts as the number of children and drops by one when pPr is passed. If pPr
     * comes first, every later handler sees the count of non-pPr children: for pPr plus one run,
     * the run is parsed with x equal to 1. Unknown child types are logged and skipped rather than
     * aborting the conversion.
     */
    private static void parseParagraphRuns( DocumentContext context, XWPFParagraph paragraph, Paragraph para ) {
        XmlCursor cursor = paragraph.getCTP().newCursor();
        cursor.selectPath( "./*" );
        int x = cursor.getSelectionCount();
        while( cursor.toNextSelection() ) {
            XmlObject obj = cursor.getObject();
            if( obj instanceof CTPPr ) {
                x--;
                // x reaches zero here when pPr is the only child, for example a count of 1
                // decremented to 0. The paragraph then stays visible only if its mark has no run
                // properties, and it gets one empty row.
                if( x == 0 ) {
                    CTPPr pPr = (CTPPr)obj;
                    if( pPr != null ) {
                        CTParaRPr runRPr = pPr.getRPr();
                        para.setVisible( runRPr == null );
                    }
                    para.addChild( new EmptyRowElement( para.getParagraphStyle() ) );
                }
            } else if( obj instanceof CTR ) {
                parseRun( context, (CTR)obj, para, paragraph.getBody(), x, null );

            } else if( obj instanceof CTSimpleField ) {
                // A simple field passes its instruction text to each of its runs, so their text
                // becomes field elements instead of merged plain text.
                CTSimpleField fld = (CTSimpleField)obj;
                List<CTR> run = fld.getRList();
                for( CTR ctR : run ) {
                    parseRun( context, ctR, para, paragraph.getBody(), x, fld.getInstr() );
                }
            } else if( obj instanceof CTOMath ) {
                MathConverter cel = new MathConverter( (CTOMath)obj, context );
                // Inline math is rendered only when the converter handles it completely; otherwise
                // a visible notice is added.
                if( cel.isComplete() ) {
                    cel.appendTo( para );
                } else {
                    addUnsupportedNotice( context, para, "Math" );
                }
            } else if( obj instanceof CTOMathPara ) {
                // Display math always ends with an unsupported notice; the converter is
                // constructed only when the flag is on.
                if( DocxConversionUtils.enabledFlag ) {
                    new MathConverter( (CTOMathPara)obj, context );
                }
                addUnsupportedNotice( context, para, "Math" );
            } else if( obj instanceof CTProofErrImpl ) {
                //proof errors are not rendered
            } else if( obj instanceof CTMarkupRange ) {
                //Markup but not render relevant!
            } else if( obj instanceof CTHyperlink ) {
                CTHyperlink hyperlink = (CTHyperlink)obj;
                parseHyperlink( context, hyperlink, para, paragraph.getBody(), x );
            } else if( obj instanceof CTSmartTagRun ) {
                CTSmartTagRun tag = (CTSmartTagRun)obj;
                parseSmartTagRun( tag, context, paragraph.getBody(), para, x );
            } else if( obj instanceof CTRunTrackChange ) {
                CTRunTrackChange change = (CTRunTrackChange)obj;
                // Runs inside a tracked change are parsed like ordinary runs, with no field.
                List<CTR> run = change.getRList();
                for( CTR ctR : run ) {
                    parseRun( context, ctR, para, paragraph.getBody(), x, null );
                }
            } else if( obj instanceof CTSdtRun ) {
                CTSdtRun sdtRun = (CTSdtRun)obj;
                parseSdtRun( context, sdtRun, para, paragraph.getBody(), x );
            } else {
                DocXParserPlugin.LOGGER.error( "Unknown object: " + obj.getClass().getName() );
            }
        }
        cursor.dispose();
        // Checked only after every child was handled, so a paragraph whose only child was pPr
        // already has its empty row and gets no second one.
        if( para.childCount() == 0 ) {
            //empty paragraph, but with a i.e. border
            para.addChild( new EmptyRowElement( para.getParagraphStyle() ) );
        }
        para.updateSubelement( context );
    }

    /**
     * Flattens a content control: runs and hyperlinks inside its content are parsed as if they sat
     * directly in the paragraph, and nested controls recurse. x is passed through unchanged.
     */
    private static void parseSdtRun( DocumentContext context, CTSdtRun obj, Paragraph para, IBody paragraph, int x ) {
        CTSdtRun sdtRun = obj;
        CTSdtContentRun content = sdtRun.getSdtContent();
        XmlCursor cursor1 = content.newCursor();
        cursor1.selectPath( "./*" );
        while( cursor1.toNextSelection() ) {
            XmlObject selected = cursor1.getObject();
            if( selected instanceof CTR ) {
                parseRun( context, (CTR)selected, para, paragraph, x, null );
            } else if( selected instanceof CTHyperlink ) {
                CTHyperlink proto = (CTHyperlink)selected;
                parseHyperlink( context, proto, para, paragraph, x );
            } else if( selected instanceof CTSdtRun ) {
                CTSdtRun proto = (CTSdtRun)selected;
                parseSdtRun( context, proto, para, paragraph, x );
            } else if( selected instanceof CTMarkupRange ) {
                //don't care
            } else {
                DocXParserPlugin.LOGGER.error( "Unknown object: " + selected.getClass().getName() );
            }
        }
        cursor1.dispose();
    }

    private static void parseHyperlink( DocumentContext context, CTHyperlink obj, Paragraph para, IBody paragraph, int x ) {
        // Each hyperlink run is parsed on its own. A run holding a fldChar passes the type of its
        // first fldChar as the field value, so its text becomes a field element; other runs are
        // treated as plain text.
        for( CTR run : obj.getRList() ) {
            List<CTFldChar> fields = run.getFldCharList();
            String fldChar = fields.size() > 0 ? fields.get( 0 ).getFldCharType().toString() : null;
            parseRun( context, run, para, paragraph, x, fldChar );
        }

    }

    /**
     * Flattens smart tags recursively. Only nested smart tags and runs are handled; any other
     * child is logged.
     */
    private static void parseSmartTagRun( CTSmartTagRun smarttagrun, DocumentContext context, IBody paragraph, Paragraph para, int x ) {
        XmlCursor smarttgcursor = smarttagrun.newCursor();
        smarttgcursor.selectPath( "./*" );
        while( smarttgcursor.toNextSelection() ) {
            XmlObject sel = smarttgcursor.getObject();
            if( sel instanceof CTSmartTagRun ) {
                CTSmartTagRun element = (CTSmartTagRun)sel;
                parseSmartTagRun( element, context, paragraph, para, x );
            } else if( sel instanceof CTR ) {
                CTR childrun = (CTR)sel;
                parseRun( context, childrun, para, paragraph, x, null );
            } else {
                DocXParserPlugin.LOGGER.error( "Unknown smart tag sub object: " + sel.getClass().getName() );
            }
        }
    }

    /**
     * Turns the children of one run into content elements in order. Every element styled from the
     * run's rPr is resolved over the paragraph's parent style. A non-null field wraps text in
     * Field2 elements instead of merging it. x is used only to decide whether alternate content in
     * a single-run paragraph needs a blank row.
     */
    private static void parseRun( DocumentContext context, CTR obj, Paragraph para, IBody paragraph, int x, String field ) {
        XmlCursor rangeCursor = obj.newCursor();
        rangeCursor.selectPath( "./*" );
        while( rangeCursor.toNextSelection() ) {
            XmlObject o = rangeCursor.getObject();

            if( o instanceof CTText ) {
                CTText txt = (CTText)o;
                String inner = txt.getStringValue();
                // Text without preserved spacing is trimmed, so ' a ' becomes 'a'; preserved text
                // is kept and passed through consumeListId instead.
                if( txt.getSpace() != SpaceAttribute.Space.PRESERVE ) {
                    inner = inner.trim();
                } else {
                    if( txt.isSetSpace() ) {
                        inner = context.consumeListId( inner );
                    }
                }

                TextElement cel = createTextElement( context, obj.getRPr(), para, inner );
                if( field != null ) {
                    para.addChild( new Field2( field, context, cel ) );
                } else {
                    // Plain text first tries to join the previous text element; it is added as a
                    // new child only when that fails.
                    boolean addChild = mergeIntoPrevious( para, inner, cel );
                    if( !addChild ) {
                        para.addChild( cel );
                    }
                }
            } else if( o instanceof CTRPr ) {
                //if properties are given, don't paint text
                para.setVisible( false );
            } else if( o instanceof CTFldChar ) {
                CTFldChar chr = (CTFldChar)o;

                // Field begin, separate and end markers become elements carrying the run's
                // resolved font.
                RunStyle props = resolveRunFont( context, obj.getRPr(), para.getParentStyle() );
                FieldCharElement proto = new FieldCharElement( chr, props );
                para.addChild( proto );
            } else if( o instanceof CTBr ) {
                CTBr chr = (CTBr)o;
                RunStyle props = resolveRunFont( context, obj.getRPr(), para.getParentStyle() );
                para.addChild( new BreakElement( chr.getType(), props ) );
            } else if( o instanceof CTMarkup ) {
                // A markup reference is looked up by its id and the paragraphs it holds are
                // converted. The CommentElement is added even when the lookup returns null.
                CTMarkup insert = (CTMarkup)o;
                BigInteger id1 = insert.getId();
                Comment elem = loadNumbering( context, id1 );
                para.addChild( new CommentElement( elem ) );
            } else if( o instanceof CTDrawing ) {
                CTDrawing drawing = (CTDrawing)o;
                RunStyle props = resolveRunFont( context, obj.getRPr(), para.getParentStyle() );
                para.addChild( BorderDrawer.parseDrawing( drawing, context, paragraph, props ) );
            } else if( o instanceof CTObject ) {
                para.addChild( BorderDrawer.oleObjectElement( (CTObject)o, paragraph, context ) );
            } else if( o instanceof CTPicture ) {
                CTPicture p = (CTPicture)o;
                para.addChild( BorderDrawer.vmlPictureElement( p, paragraph, context ) );
            } else if( o instanceof CTFtnEdnRef ) {
                CTFtnEdnRef ref = (CTFtnEdnRef)o;
                // A footnote reference shows the footnote's id as text in the run's style. An id
                // the context does not know yields empty text and a null footnote.
                FootnoteData footnote = context.getFootnote( ref.getId() );
                String val = footnote == null ? "" : String.valueOf( footnote.getFootnoteId() );
                TextElement footrun = createTextElement( context, obj == null ? null : obj.getRPr(), para, val );
                para.addChild( new FootnoteReferenceElement( footrun, footnote ) );
            } else if( o instanceof CTPTab ) {
                CTPTab sym = (CTPTab)o;
                // The position tab keeps its alignment, leader and relative base. The placeholder
                // text element is created only to get the run's style and colors for the leader.
                TabStop stop = new TabStop( sym.getAlignment(), sym.getLeader(), sym.getRelativeTo() );
                TextElement run = createTextElement( context, obj.getRPr(), para, "void" );
                stop.initLeader( run.getStyle(), run.getColor(), run.getBackgroundColor() );
                para.addChild( stop );
            } else if( o instanceof XmlAnyTypeImpl && "mc:AlternateContent".equals( o.getDomNode().getNodeName() ) ) {
                // Each mc:Choice whose first child is w:drawing is re-parsed from that element's
                // first child as a CTDrawing with POI's default options. A parse failure is logged
                // and that choice skipped; choices with other content are only logged.
                for( XmlObject sub : XmlSelector.selectAll( "mc", "Choice", o ) ) {
                    String name = sub.getDomNode().getFirstChild().getNodeName();
                    if( "w:drawing".equals( name ) ) {
                        try {
                            Node canvas = sub.getDomNode().getFirstChild();
                            RunStyle props = resolveRunFont( context, obj.getRPr(), para.getParentStyle() );
                            CTDrawing drawing = CTDrawing.Factory
                                    .parse( canvas.getFirstChild(), new XmlOptions( POIXMLTypeLoader.DEFAULT_XML_OPTIONS ) );
                            para.addChild( BorderDrawer.parseDrawing( drawing, context, paragraph, props ) );
                        } catch( Exception e ) {
                            DocXParserPlugin.LOGGER.error( e );
                        }
                    } else {
                        DocXParserPlugin.LOGGER.error( "Alternate content name: " + name );
                    }
                }
                // x equals 1 for example in a paragraph made of pPr plus this single run. A
                // paragraph with more children gets no blank row here, even if the choices
                // produced nothing.
                if( x == 1 && para.isEmpty() ) {
                    //filled alternate content, but no draw instructions stored --> add blank run
                    RunStyle props = resolveRunFont( context, obj.getRPr(), para.getParentStyle() );
                    para.addChild( new EmptyRowElement( props ) );
                }
            } else if( o instanceof CTEmpty ) {
                // Empty elements are told apart by the suffix of their qualified node name, so the
                // namespace prefix does not matter. A tab becomes a tab stop with no alignment or
                // leader, a carriage return becomes a break with no type, and the rendered
                // page-break marker is dropped.
                String name = o.getDomNode().getNodeName();
                if( name.endsWith( ":tab" ) ) {
                    TabStop stop = new TabStop( null, null, 0 );
                    TextElement run = createTextElement( context, obj.getRPr(), para, "void" );
                    stop.initLeader( run.getStyle(), run.getColor(), run.getBackgroundColor() );
                    para.addChild( stop );
                } else if( name.endsWith( ":cr" ) ) {
                    RunStyle props = resolveRunFont( context, obj.getRPr(), para.getParentStyle() );
                    para.addChild( new BreakElement( null, props ) );
                } else if( name.endsWith( ":lastRenderedPageBreak" ) ) {
                    //no content here
                } else {
                    DocXParserPlugin.LOGGER.error( "Unknown empty: " + name + " " + o.getClass().getName() );
                }
            } else if( o instanceof CTSym ) {
                CTSym sym = (CTSym)o;
                // The char attribute is read as hexadecimal and masked to 16 bits, so '0041' gives
                // 0x41, 'A'. A value that is not hex makes parseInt throw.
                String tk = sym.xgetChar().getStringValue();
                char t = (char)(Integer.parseInt( tk, 16 ) & 65535);

                TextElement cel = createTextElement( context, obj.getRPr(), para, new String( new char[]{ t } ) );
                RunStyle props = cel.getStyle();
                String spec = sym.getFont();
                // When the symbol's font differs from the run font, a copy of the run style with
                // only the font name replaced is registered. The text element is rebuilt with that
                // style, keeping its text and colors.
                if( !spec.equals( props.getFontName() ) ) {
                    //generate secondary font style
                    RunStyle run = new RunStyle( spec, props.getFontSize(), props.getWeight(), props.getBorder(),
                            props.isBold(), props.isItalic(), props.isUnderline(),
                            props.getSpacingTwips(), props.getPositionOffset(), props.getKerning() );
                    run.setVerticalAlign( props.getVerticalAlign() );
                    context.createFont( run );
                    cel = new TextElement( cel.getText(), run, cel.getColor(), cel.getBackgroundColor() );
                }

                // The hex code string, not the decoded character, is passed as the text for the
                // single-space test in mergeIntoPrevious.
                if( !mergeIntoPrevious( para, tk, cel ) ) {
                    para.addChild( cel );
                }
            }
        }
        rangeCursor.dispose();
    }

    /**
     * Appends cel to the paragraph's last child when that child is a text element and the join
     * rules below hold. It returns true so the caller does not add cel separately; an empty
     * paragraph or a non-text last child gives false.
     */
    private static boolean mergeIntoPrevious( Paragraph para, String inner, TextElement cel ) {
        if (!para.getChildren().isEmpty()) {
            ContentElement preceed = (ContentElement)para.getChildren().get( para.getChildren().size() - 1 );
            if( preceed instanceof TextElement ) {
                TextElement textRun = (TextElement)preceed;
                // A text of a single space joins the previous text run whenever the font name
                // matches, even if size or color differ. Otherwise text colors are compared by
                // reference and background colors by value, so equal but distinct text Color
                // objects are not joined here; mergeAdjacentText may still join them later by value.
                if( (inner.equals( " " ) && textRun.getStyle().getFontName().equals( cel.getStyle().getFontName() ))
                        || (textRun.getColor() == cel.getColor() && sameColor( textRun.getBackgroundColor(), cel.getBackgroundColor() )
                                && textRun.getStyle().equals( cel.getStyle() )) ) {
                    textRun.append( cel );
                    return true;
                }
            }
        }
        return false;
    }

    private static RunStyle2 resolveRunStyle( DocumentContext context, @Nullable CTRPr obj, ResolvedStyle parentStyle ) {
        // Run properties are layered over the parent style's defaults; a null obj leaves only the
        // defaults.
        RunStyle2 props = RunStyle2.fromRunProps( obj, context );
        return RunStyle2.withDefaults( props, parentStyle );
    }

    /**
     * Resolves the run style
     * @param context the conversion context
     * @param obj run style definition
     * @param parentStyle paragraph style definition
     * @return the resolved run style.
     */
    private static RunStyle resolveRunFont( DocumentContext context, @Nullable CTRPr obj, ResolvedStyle parentStyle ) {
        RunStyle2 props = resolveRunStyle( context, obj, parentStyle );
        return props.resolve( context );
    }

    /**
     * Create a text element
     * @param context the conversion context.
     * @param obj the run style definition.
     * @param para the paragraph style definition
     * @param inner the text content
     * @return the text element.
     */
    private static TextElement createTextElement( DocumentContext context, CTRPr obj, Paragraph para, String inner ) {
        RunStyle2 run = resolveRunStyle( context, obj, para.getParentStyle() );
        // Caps is applied to the stored text itself before the style is resolved, so 'abc' is kept
        // as 'ABC'.
        if( run.isCaps() ) {
            inner = inner.toUpperCase();
        }
        RunStyle style = run.resolve( context );
        // Only a font named exactly Symbol is shifted. Each character gets 0xF000 added, so 'a'
        // (0x61) becomes 0xF061.
        if( style.getFontName().equals( "Symbol" ) ) {
            // shift the characters into the 0xF000 range used by the Symbol font
            char[] chrArr = inner.toCharArray();
            for( int i = 0; i < chrArr.length; i++ ) {
                chrArr[i] += 0xf000;
            }
            inner = new String( chrArr );

        }
        // The run's highlight color becomes the element's background color.
        return new TextElement( inner, style, run.getColor(), run.getHighlightColor() );
    }

    /**
     * Finds the element for the id through the context and converts the paragraphs returned by
     * takeParagraphs. The list is drained from the front, so the blocks are added in their
     * original order. Each paragraph goes through convert without page properties and with a null
     * parent style, so the context's current style applies. Returns null when the id is unknown.
     */
    private static Comment loadNumbering( DocumentContext context, BigInteger id1 ) {
        Comment elem = context.findHeaderFooter( id1 );
        if( elem != null ) {
            ArrayList<XWPFParagraph> sub = elem.takeParagraphs();
            while( sub.size() > 0 ) {
                elem.addBlock( convert( context, sub.remove( 0 ), false, null ) );
            }
        }
        return elem;
    }

    /**
     * Compares colors by value without failing on null: two nulls are equal, and a single null
     * never matches.
     */
    private static boolean sameColor( Color c1, Color c2 ) {
        if( c1 == null && c2 == null ) {
            return true;
        }
        if( c1 == null || c2 == null ) {
            return false;
        }
        return c1.equals( c2 );
    }

    /**
     * Joins neighbouring text elements with equal style and value-equal text and background
     * colors. It walks from the end, so removing index i never shifts the lower indices still to
     * be visited. Three matching runs A, B, C become one in two steps: B absorbs C, then A absorbs
     * B. A pair is kept apart when the second run is followed by a CommentElement.
     */
    private static void mergeAdjacentText( Paragraph para ) {
        for( int i = para.childCount() - 1; i >= 1; i-- ) {
            ContentElement child1 = para.getChild( i - 1 );
            ContentElement child2 = para.getChild( i );
            if( child1.getType() == ContentElement.ElementType.Text && child2.getType() == ContentElement.ElementType.Text ) {
                TextElement txt1 = (TextElement)child1;
                TextElement txt2 = (TextElement)child2;
                if( txt1.getStyle().equals( txt2.getStyle() ) ) {
                    if( !sameColor( txt1.getColor(), txt2.getColor() ) //
                            || !sameColor( txt1.getBackgroundColor(), txt2.getBackgroundColor() ) ) {
                        continue;
                    }
                    ContentElement next = null;
                    if( i < para.childCount() - 1 ) {
                        next = para.getChild( i + 1 );
                    }
                    if( next instanceof CommentElement ) {
                        continue; //text followed by a bookmark is not merged
                    }
                    txt1.append( txt2 );
                    para.removeChildAt( i );
                }
            }
        }
    }

    /**
     * In case something can't be rendered a {@link TextRun} will be created with this message.
     * This is to be applied if WordDocument contains not supported features.
     * @param context the conversion context.
     * @param para paragraph containing the not supported feature.
     * @param feature the unspecified feature.
     */
    private static void addUnsupportedNotice( DocumentContext context, Paragraph para, String feature ) {
        // The notice is red text on yellow, drawn in the resolved default style of the paragraph's
        // parent style, so unsupported content stays visible in the output.
        para.addChild( new TextElement( "Currently not supported Feature " + feature, para.getParentStyle().getDefaultStyle().resolve( context ),
                Color.RED, Color.YELLOW ) );
    }
}
