/*
 * Loads a Word document through POI and gathers extra data while loading: diagram parts, workbook
 * parts, theme, comments, settings, header and footer parts, raw text snippets of several parts
 * and default styles. POI's loading inside the super constructor calls read and then
 * onDocumentRead, which fill the fields; after that the constructor swaps the body's block content
 * controls for DocPartSdt objects. Getters hand out the collected maps and lists directly, and
 * several stay null when the document lacks the matching part.
 */
package com.inet.pdfc.plugin.docxparser.xwpf;

import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;
import com.inet.pdfc.plugin.docxparser.document.DiagramPart;
import com.inet.pdfc.plugin.docxparser.document.elements.Comment;
import com.inet.pdfc.plugin.docxparser.xwpf.usermodel.CommentsReader;
import com.inet.pdfc.plugin.docxparser.xwpf.usermodel.DefaultStyles;
import com.inet.pdfc.plugin.docxparser.xwpf.usermodel.DiagramDataDrawing;
import com.inet.pdfc.plugin.docxparser.xwpf.usermodel.DiagramShapesDrawing;
import com.inet.pdfc.plugin.docxparser.xwpf.usermodel.DocPartSdt;
import com.inet.pdfc.plugin.docxparser.xwpf.usermodel.ThemePart;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ooxml.POIXMLDocumentPart;
import org.apache.poi.ooxml.POIXMLFactory;
import org.apache.poi.ooxml.POIXMLTypeLoader;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFHeaderFooter;
import org.apache.poi.xwpf.usermodel.XWPFRelation;
import org.apache.poi.xwpf.usermodel.XWPFSDT;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBody;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDocDefaults;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTLanguage;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSdtBlock;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSettings;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyle;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyles;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTwipsMeasure;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.SettingsDocument;

/**
 * This class is based on the XWPFDocument of poi. It additionally reads comments, diagrams, settings and the raw texts of the parts.
 */
public class ParsedDocument extends XWPFDocument {
  /**
   * Every DocPartSdt built by loadSdts, in the order of the body's sdt list.
   */
  private List<DocPartSdt> bodySdts;
  private ThemePart themePart;
  private DefaultStyles defaultStyles;
  private ArrayList<Comment> comments;
  /**
   * Text snippets per part: keyed by part name for the main document, headers and footers, and by
   * the fixed key "footnote" for the footnotes part.
   */
  private Map<String, ArrayList<String>> partTexts;
  /**
   * In twips as read from the settings; stays 0 if the settings could not be read.
   */
  private int defaultTabStop;
  private String listSeparator;

  /**
   * Keyed by relationship id, which is the key getHeaderFooter expects.
   */
  private HashMap<String, XWPFHeaderFooter> headerFooters;
  /**
   * Created on the first workbook relation, so it stays null when the document has none.
   */
  private HashMap<String, PackagePart> workbookParts;
  private Map<String, DiagramPart> diagramDrawings;

  /**
   * Constructor for a word document
   *
   * @param in
   *            The inputStream to get the document from.
   * @throws IOException
   */
  public ParsedDocument( InputStream in ) throws IOException {
    // These fields carry no initializers: super(in) runs read before this class's initializers
    // would run, so an initializer would wipe what read stored.
    super( in );

    // Must follow super(in), since it works on bodyElements that POI fills while loading.
    loadSdts();
  }

  /**
   * Read all parts of the doc
   */
  @Override
  protected void read(POIXMLFactory poiFactory, Map<PackagePart, POIXMLDocumentPart> context) throws OpenXML4JException {
    // Runs first so getRelationParts already returns the loaded parts.
    super.read(poiFactory, context);

    partTexts = new HashMap<>();
    headerFooters = new HashMap<>();
    diagramDrawings = new HashMap<>();
    List<RelationPart> parts = getRelationParts();
    // Set only by the settings branch and used after the loop for the default styles, which is why
    // those are built only once every relation has been seen.
    CTLanguage thhemeLang = null;
    for( RelationPart part : parts ) {
      PackagePart pPart = part.getDocumentPart().getPackagePart();
      String partId = part.getRelationship().getId();
      // Each relation takes at most one branch; content types are tested before relationship
      // types, so a chart or diagram part never reaches a later branch.
      if( "application/vnd.openxmlformats-officedocument.drawingml.chart+xml".equals(pPart.getContentType()) ) {
        // charts are skipped here
      } else if( "application/vnd.openxmlformats-officedocument.drawingml.diagramData+xml".equals(pPart.getContentType()) ) {
        diagramDrawings.put(partId, new DiagramDataDrawing(pPart));
      } else if( "application/vnd.ms-office.drawingml.diagramDrawing+xml".equals(pPart.getContentType()) ) {
        diagramDrawings.put(partId, new DiagramShapesDrawing(pPart));
      } else if( XWPFRelation.WORKBOOK.getRelation().equals(part.getRelationship().getRelationshipType()) ) {
        if( workbookParts == null ) {
          workbookParts = new HashMap<>();
        }
        workbookParts.put(partId, pPart);
      } else if( XWPFRelation.THEME.getRelation().equals(part.getRelationship().getRelationshipType()) ) {
        themePart = new ThemePart(pPart);
      } else if( XWPFRelation.COMMENT.getRelation().equals(part.getRelationship().getRelationshipType()) ) {
        comments = new CommentsReader(pPart, this).getComments();
      } else if( XWPFRelation.SETTINGS.getRelation().equals(part.getRelationship().getRelationshipType()) ) {
        // Any failure here, such as a missing default tab stop, is logged; values assigned before
        // the failure keep them and the others keep their defaults.
        try( InputStream inputStream = pPart.getInputStream(); ) {
          CTSettings settings = SettingsDocument.Factory.parse(inputStream, POIXMLTypeLoader.DEFAULT_XML_OPTIONS).getSettings();
          CTTwipsMeasure ctTwipsMeasure = settings.getDefaultTabStop();
          thhemeLang = settings.getThemeFontLang();
          defaultTabStop = ctTwipsMeasure.getVal().intValue();
          // Without a list separator in the settings, ";" is used.
          listSeparator = settings.getListSeparator() != null ? settings.getListSeparator().getVal() : ";";
        } catch (Exception e) {
          DocXParserPlugin.LOGGER.error(e);
        }
      } else if( XWPFRelation.HEADER.getRelation().equals(part.getRelationship().getRelationshipType()) ) {
        // The cast relies on POI having loaded header and footer relations as XWPFHeaderFooter
        // parts.
        headerFooters.put(partId, (XWPFHeaderFooter) part.getDocumentPart());
        partTexts.put(pPart.getPartName().toString(), readXmlTexts(pPart));
      } else if( XWPFRelation.FOOTER.getRelation().equals(part.getRelationship().getRelationshipType()) ) {
        headerFooters.put(partId, (XWPFHeaderFooter) part.getDocumentPart());
        partTexts.put(pPart.getPartName().toString(), readXmlTexts(pPart));
      } else if( XWPFRelation.FOOTNOTE.getRelation().equals(part.getRelationship().getRelationshipType()) ) {
        // All footnotes share one key, so a second footnotes part would replace the first.
        partTexts.put("footnote", readXmlTexts(pPart));
      }
    }
    try {
      // Default styles come from the docDefaults run and paragraph properties when present, else
      // from the first declared style, else from nothing; the theme language is passed in every
      // case.
      CTStyles style = super.getStyle();
      CTDocDefaults docDefaults = style.getDocDefaults();
      if( docDefaults != null ) {
        defaultStyles = new DefaultStyles(docDefaults.getRPrDefault().getRPr(), docDefaults.getPPrDefault().getPPr(), thhemeLang);
      } else {
        List<CTStyle> styleList = style.getStyleList();
        if( styleList != null && styleList.size() > 0 ) {
          CTStyle defaultCtStyle = styleList.get(0);
          defaultStyles = new DefaultStyles(defaultCtStyle.getRPr(), defaultCtStyle.getPPr(), thhemeLang);
        } else {
          defaultStyles = new DefaultStyles(null, null, thhemeLang);
        }
      }
    } catch (Exception e) {
      // An error here, for example docDefaults without an rPrDefault, is logged and leaves
      // defaultStyles null.
      DocXParserPlugin.LOGGER.error(e);
    }
  }

  public Map<String, ArrayList<String>> getPartTexts() {
    return partTexts;
  }

  /**
   * POI calls this after read, so partTexts already exists; the main document's text is added
   * under its own part name before POI builds the body elements.
   */
  @Override
  protected void onDocumentRead() throws IOException {
    PackagePart pPart = getPackagePart();
    partTexts.put(pPart.getPartName().toString(), readXmlTexts(pPart));
    super.onDocumentRead();
  }

  public Map<String, DiagramPart> getDiagramDrawings() {
    return diagramDrawings;
  }

  public DefaultStyles getDefaultStyles() {
    return defaultStyles;
  }

  /**
   * Returns the live key set of headerFooters; removing a key from it also removes that header or
   * footer.
   */
  public Set<String> getHeaderFooterIds() {
    return headerFooters.keySet();
  }

  public XWPFHeaderFooter getHeaderFooter( String dataRelId ) {
    return headerFooters.get(dataRelId);
  }

  public HashMap<String, PackagePart> getWorkbookParts() {
    return workbookParts;
  }

  /**
   * Replace the sdt elements of the body with DocPartSdt instances
   */
  private void loadSdts() {

    // Rebuilt from scratch on each call.
    bodySdts = new ArrayList<>();

    final CTBody body = getDocument().getBody();
    final List<CTSdtBlock> sdtList = body.getSdtList();
    if( sdtList != null ) {
      for( int s = 0; s < sdtList.size(); s++ ) {
        CTSdtBlock sdtBlock = sdtList.get(s);
        DocPartSdt newSdt = new DocPartSdt(sdtBlock, this);
        bodySdts.add(newSdt);
        // Takes the first XWPFSDT in bodyElements and puts the new DocPartSdt at the same index,
        // so body order is kept; break ends the search after one swap.
        for( int b = 0; b < bodyElements.size(); b++ ) {
          final IBodyElement e = bodyElements.get(b);
          if( e instanceof XWPFSDT ) {
            XWPFSDT existingSdt = (XWPFSDT) bodyElements.remove(b);
            // The replaced control is also dropped from POI's content control list, so it is no
            // longer listed there either.
            contentControls.remove(existingSdt);
            bodyElements.add(b, newSdt);
            break;
          }
        }
      }
    }
  }

  public ThemePart getThemePart() {
    return themePart;
  }

  public ArrayList<Comment> getParsedComments() {
    return comments;
  }

  /* ThemeLang:
   *      <ns0:themeFontLang ns1:bidi="ar-SA" ns1:eastAsia="ja-JP" ns1:val="de-DE"/> */

  public int getDefaultTabStop() {
    return defaultTabStop;
  }

  public String getListSeparator() {
    return listSeparator;
  }

  /**
   * Collects the text that follows opening tags carrying xml:space="preserve", reading the part
   * one character at a time instead of parsing it as XML.
   */
  private static ArrayList<String> readXmlTexts( PackagePart pPart ) {
    ArrayList<String> texts = new ArrayList<>();
    // The reader decodes the part as UTF-8.
    try( InputStream inputStream = pPart.getInputStream();
         InputStreamReader in = new InputStreamReader(inputStream, StandardCharsets.UTF_8) ) {
      StringBuilder element = new StringBuilder();
      int c;
      while( (c = in.read()) != -1 ) {
        element.append((char) c);
        // A '<' ends a collected text only when the buffer began with '<'; the text is what lies
        // between the first '>' found from index 25 on and this '<'. For example, <w:t
        // xml:space="preserve">Hi< has its '>' at index 25 and yields Hi. If no '>' is found
        // nothing is added; the buffer is cleared either way.
        if( c == '<' && element.length() > 1 && element.charAt(0) == '<' ) {
          for( int i = 25; i < element.length(); i++ ) { // skip the <?xml...
            if( element.charAt(i) == '>' ) {
              texts.add(element.substring(i + 1, element.length() - 1));
              break;
            }
          }
          element.setLength(0);
        } else if( c == '>' && element.indexOf("xml:space=\"preserve\"") == -1 ) {
          element.setLength(0); // only tags that preserve whitespace are kept to collect the following text
        }
      }
    } catch (Exception e) {
      // A read error is logged and the texts found so far are still returned.
      DocXParserPlugin.LOGGER.error(e);
    }
    return texts;
  }
}
