/*
 * Loads a Word package through POI and, while its relations are read, collects data the base
 * document does not expose: diagram parts, embedded workbook parts, theme fonts, parsed comments,
 * the default tab stop and list separator, header and footer parts, and the preserved text runs of
 * the body, headers, footers and footnotes. read creates the maps and fills most fields.
 * onDocumentRead then adds the main body text to a map that read created, so it depends on read
 * having run first. After loading, the getters only hand out what was collected; fields for
 * relations the package lacks stay null.
 */
package com.inet.pdfc.plugin.docxparser.xwpf;

import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;
import com.inet.pdfc.plugin.docxparser.document.DiagramPart;
import com.inet.pdfc.plugin.docxparser.document.elements.Comment;
import com.inet.pdfc.plugin.docxparser.xwpf.usermodel.CommentsReader;
import com.inet.pdfc.plugin.docxparser.xwpf.usermodel.DiagramDataPart;
import com.inet.pdfc.plugin.docxparser.xwpf.usermodel.DiagramDrawingPart;
import com.inet.pdfc.plugin.docxparser.xwpf.usermodel.TextStyle;
import com.inet.pdfc.plugin.docxparser.xwpf.usermodel.ThemeFonts;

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
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFHeaderFooter;
import org.apache.poi.xwpf.usermodel.XWPFRelation;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDocDefaults;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTLanguage;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSettings;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyle;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyles;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTwipsMeasure;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.SettingsDocument;

/**
 * A document representation with parsed language and effective styles.
 */
public class ParsedXWPFDocument extends XWPFDocument {

    /**
     * Font data from the theme relation; null when the package has no theme relation.
     */
    private ThemeFonts theme;

    private TextStyle styles;

    /**
     * Comments from the comments relation; null when there is none.
     */
    private ArrayList<Comment> comments;

    /**
     * Preserved text runs keyed by part name for the body, headers and footers, and by the fixed
     * key "footnote" for footnotes, so a second footnote relation would replace the first entry.
     */
    private Map<String, ArrayList<String>> partTexts;

    /**
     * Default tab stop from the settings; 0 when the settings omit it or there is no settings
     * relation.
     */
    private int defaultTabStop;

    /**
     * List separator from the settings, ";" when the settings omit it, but null when there is no
     * settings relation or parsing fails before it is set.
     */
    private String listSeparator;

    /**
     * Header and footer parts keyed by relation id.
     */
    private HashMap<String, XWPFHeaderFooter> headerFooters;

    /**
     * Created on the first workbook relation, so it stays null when there are none.
     */
    private HashMap<String, PackagePart> workbookParts;

    /**
     * Diagram data and diagram drawing parts keyed by relation id.
     */
    private Map<String, DiagramPart> drawingParts;

    public ParsedXWPFDocument( InputStream stream ) throws IOException {
        super( stream );
    }

    /**
     * Calls the base read first so that the relation parts exist. It then files each relation in
     * the first branch that matches. Content types for charts and diagrams are tested before
     * relationship types, so each part lands in one branch at most.
     */
    @Override
    protected void read(POIXMLFactory factory, Map<PackagePart, POIXMLDocumentPart> context) throws OpenXML4JException {
        super.read(factory, context);
        partTexts = new HashMap<>();
        headerFooters = new HashMap<>();
        drawingParts = new HashMap<>();

        List<RelationPart> relations = getRelationParts();
        // Set only from the settings but used after the loop, so the settings relation may come
        // before or after the styles in any order.
        CTLanguage language = null;
        for (RelationPart relation : relations) {

            PackagePart part = relation.getDocumentPart().getPackagePart();
            String id = relation.getRelationship().getId();
            if ("application/vnd.openxmlformats-officedocument.drawingml.chart+xml".equals(part.getContentType())) {
                // can't handle
            } else if ("application/vnd.openxmlformats-officedocument.drawingml.diagramData+xml".equals(part.getContentType())) {
                drawingParts.put(id, new DiagramDataPart(part));
            } else if ("application/vnd.ms-office.drawingml.diagramDrawing+xml".equals(part.getContentType())) {
                drawingParts.put(id, new DiagramDrawingPart(part));
            } else if (XWPFRelation.WORKBOOK.getRelation().equals(relation.getRelationship().getRelationshipType())) {
                if (workbookParts == null) {
                    workbookParts = new HashMap<>();
                }
                workbookParts.put(id, part);
            } else if (XWPFRelation.THEME.getRelation().equals(relation.getRelationship().getRelationshipType())) {
                theme = new ThemeFonts(part);
            } else if (XWPFRelation.COMMENT.getRelation().equals(relation.getRelationship().getRelationshipType())) {
                comments = new CommentsReader(part, this).getComments();
            } else if (XWPFRelation.SETTINGS.getRelation().equals(relation.getRelationship().getRelationshipType())) {
                try (InputStream inputStream = part.getInputStream()) {
                    CTSettings settings = SettingsDocument.Factory.parse(inputStream, POIXMLTypeLoader.DEFAULT_XML_OPTIONS).getSettings();
                    CTTwipsMeasure tabStop = settings.getDefaultTabStop();
                    language = settings.getThemeFontLang();
                    // The value is cast to Number; a value of another type throws, and the catch
                    // below logs it, leaving the list separator unset.
                    defaultTabStop = tabStop == null ? 0 : ((Number)tabStop.getVal()).intValue();
                    listSeparator = settings.getListSeparator() != null ? settings.getListSeparator().getVal() : ";";
                } catch (Exception e) {
                    DocXParserPlugin.LOGGER.error(e);
                }
            } else if (XWPFRelation.HEADER.getRelation().equals(relation.getRelationship().getRelationshipType())) {
                // Header text is keyed by part name, so each header keeps its own entry in
                // partTexts.
                headerFooters.put(id, (XWPFHeaderFooter)relation.getDocumentPart());
                partTexts.put(part.getPartName().toString(), readTextNodes(part));
            } else if (XWPFRelation.FOOTER.getRelation().equals(relation.getRelationship().getRelationshipType())) {
                headerFooters.put(id, (XWPFHeaderFooter)relation.getDocumentPart());
                partTexts.put(part.getPartName().toString(), readTextNodes(part));
            } else if (XWPFRelation.FOOTNOTE.getRelation().equals(relation.getRelationship().getRelationshipType())) {
                // Every footnote relation writes the same key, so only the last one read is kept.
                partTexts.put("footnote", readTextNodes(part));
            }
        }

        // styles
        try {
            // Any exception in this block is logged and leaves the text style null.
            CTStyles styles = getStyle();
            CTDocDefaults docDefaults = styles.getDocDefaults();
            if (docDefaults != null) {
                this.styles = new TextStyle(docDefaults.getRPrDefault() != null ? docDefaults.getRPrDefault().getRPr() : null,
                                docDefaults.getPPrDefault() != null ? docDefaults.getPPrDefault().getPPr() : null, language);
            } else {
                // Without document defaults, the first declared style, whatever its type, supplies
                // the base run and paragraph properties; an empty list gives a style with no
                // properties but the theme language.
                List<CTStyle> styleList = styles.getStyleList();
                if (styleList != null && styleList.size() > 0) {
                    CTStyle ctStyle = styleList.get(0);
                    this.styles = new TextStyle(ctStyle.getRPr(), ctStyle.getPPr(), language);
                } else {
                    this.styles = new TextStyle(null, null, language);
                }
            }
        } catch (Exception e) {
            DocXParserPlugin.LOGGER.error(e);
        }
    }

    public Map<String, ArrayList<String>> getPartTexts() {
        return partTexts;
    }

    @Override
    protected void onDocumentRead() throws IOException {
        PackagePart part = getPackagePart();
        partTexts.put(part.getPartName().toString(), readTextNodes(part));
        super.onDocumentRead();
    }

    public Map<String, DiagramPart> getDrawingParts() {
        return drawingParts;
    }

    public TextStyle getTextStyle() {
        return styles;
    }

    /**
     * Returns the map's live key set, so changes to the map show through it.
     */
    public Set<String> getHeaderFooterIds() {
        return headerFooters.keySet();
    }

    public XWPFHeaderFooter getHeaderFooter(String id) {
        return headerFooters.get(id);
    }

    /**
     * Null when the document has no workbook relation.
     */
    public HashMap<String, PackagePart> getWorkbookParts() {
        return workbookParts;
    }

    public ThemeFonts getThemePart() {
        return theme;
    }

    public ArrayList<Comment> getParsedComments() {
        return comments;
    }

    public int getDefaultTabStop() {
        return defaultTabStop;
    }

    public String getListSeparator() {
        return listSeparator;
    }

    /**
     * A character scanner, not an XML parser. It keeps only text that follows a tag carrying
     * xml:space="preserve". For example, <w:t xml:space="preserve">Hi </w:t> yields "Hi ".
     * Entities such as &amp; stay unescaped. On a read error, the texts collected so far are
     * returned.
     */
    private static ArrayList<String> readTextNodes(PackagePart part) {
        ArrayList<String> nodes = new ArrayList<>();
        try (InputStream inputStream = part.getInputStream(); InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
            StringBuilder value = new StringBuilder(); // only the tags and values
            // The buffer collects from a tag that carries the preserve attribute through the text
            // after it, and it is cleared at every '>' whose buffer lacks that attribute.
            // Unpreserved text therefore rides along until its closing tag's '>' and is then
            // dropped.
            for (int c = reader.read(); c != -1; c = reader.read()) {
                value.append((char) c);
                // A second '<' while the buffer starts with a tag ends the preserved text. Trace:
                // the buffer "<w:t xml:space=\"preserve\">Hi <" has its first '>' at index 25, so
                // substring(26, length - 1) yields "Hi ".
                if (c == '<' && value.length() > 1 && value.charAt(0) == '<') { // new tag
                    // Only a '>' at index 25 or later counts; if there is none, nothing is added
                    // for this buffer.
                    for (int i = 25; i < value.length(); i++) { // find tag ending
                        if (value.charAt(i) == '>') {
                            nodes.add(value.substring(i + 1, value.length() - 1));
                            break;
                        }
                    }
                    // The '<' just read is cleared too, so the following closing tag is scanned
                    // without it and is discarded at its '>'.
                    value.setLength(0);
                } else if (c == '>' && value.indexOf("xml:space=\"preserve\"") == -1) { // ignore if tag does not preserve
                    value.setLength(0);
                }
            }
        } catch (Exception e) {
            DocXParserPlugin.LOGGER.error(e);
        }
        return nodes;
    }
}
