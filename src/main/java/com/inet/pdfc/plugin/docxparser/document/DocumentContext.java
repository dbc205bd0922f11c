package com.inet.pdfc.plugin.docxparser.document;

import com.inet.cache.image.SerializableImage;
import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;
import com.inet.pdfc.plugin.docxparser.document.elements.ElementList;
import com.inet.pdfc.plugin.docxparser.document.elements.Comment;
import com.inet.pdfc.plugin.docxparser.document.elements.DocumentElement;
import com.inet.pdfc.plugin.docxparser.document.elements.style.BorderSpec;
import com.inet.pdfc.plugin.docxparser.document.elements.style.FrameProperties;
import com.inet.pdfc.plugin.docxparser.document.elements.style.Indentation;
import com.inet.pdfc.plugin.docxparser.document.elements.style.NumberingLevel;
import com.inet.pdfc.plugin.docxparser.document.elements.style.ParagraphSpacing;
import com.inet.pdfc.plugin.docxparser.document.elements.style.RunStyle;
import com.inet.pdfc.plugin.docxparser.document.elements.style.RunStyle2;
import com.inet.pdfc.plugin.docxparser.document.elements.style.StyleContainer;
import com.inet.pdfc.plugin.docxparser.document.elements.style.ResolvedStyle;
import com.inet.pdfc.plugin.docxparser.document.elements.style.TableStyle;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.Field2;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.Field2.FieldType;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.FootnoteData;
import com.inet.pdfc.plugin.docxparser.document.paragraph.Paragraph;
import com.inet.pdfc.plugin.docxparser.document.paragraph.ParagraphParser;
import com.inet.pdfc.plugin.docxparser.document.paragraph.TextMetrics;
import com.inet.pdfc.plugin.docxparser.document.utilities.DocxConversionUtils;
import com.inet.pdfc.plugin.docxparser.view.PageProperties;
import com.inet.pdfc.plugin.docxparser.xwpf.ParsedXWPFDocument;
import com.inet.pdfc.plugin.docxparser.xwpf.usermodel.TextStyle;
import com.inet.pdfc.plugin.docxparser.xwpf.usermodel.ThemeFonts;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.thread.SessionLocator;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.font.TextAttribute;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.poi.ooxml.POIXMLProperties;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFFootnote;
import org.apache.poi.xwpf.usermodel.XWPFNum;
import org.apache.poi.xwpf.usermodel.XWPFNumbering;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFStyle;
import org.apache.poi.xwpf.usermodel.XWPFStyles;
import org.apache.xmlbeans.impl.values.XmlValueOutOfRangeException;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTAbstractNum;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBackground;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDocument1;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFramePr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTLvl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTNum;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTNumLvl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPrGeneral;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageNumber;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyle;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STFtnEdn;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STStyleType;
import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STVerticalAlignRun;

/**
 * The DocumentContext contains state information for the processing of the document as well as the document structure
 * itself.
 */
public class DocumentContext {

  private Color background = Color.WHITE;

  private int defaultTabStop;

  private String listSeparator = ";";

  private boolean evenAndOddHeadings;

  private PageProperties sectionLayout;

  private TextStyle themeFonts;

  /**
   * The keys in the map are the style ids, the values the loaded styles.
   */
  private HashMap<String, StyleContainer> styleMap = new HashMap<>();

  /**
   * Map between the numId+level and the numbering.
   */
  private HashMap<String, NumberingLevel> numberingLevels = new HashMap<>();

  /**
   * Created fonts, keyed by the string form of the run style they were created for.
   */
  private HashMap<String, TextMetrics> fontCache = new HashMap<>();

  /**
   * Elements looked up by their reference id in {@link #findHeaderFooter(BigInteger)}.
   */
  private ArrayList<Comment> headerFooterList;

  /**
   * Styles of the document, used to load styles on demand.
   */
  private XWPFStyles xwpfStyles;

  /**
   * Header/footer {@link ElementList}s stored with the flag set, by id.
   */
  private HashMap<String, ElementList> defaultHeaderFooters = new HashMap<>();

  /**
   * Header/footer {@link ElementList}s stored with the flag not set, by id.
   */
  private HashMap<String, ElementList> alternateHeaderFooters = new HashMap<>();

  private HashMap<String, Color> themeColors;

  private Integer pageNumberStart;

  /**
   * Run style derived from the normal style.
   */
  private RunStyle defaultRunStyle;

  /**
   * Fields collected while parsing the document.
   */
  private ArrayList<Field2> elements = new ArrayList<Field2>();

  private HashMap<String, Paragraph> contentCache = new HashMap<>();

  /**
   * Document properties, mapped from the word metadata fields, so they can easily be looked up for use the
   * {@link Field2}s.
   */
  private HashMap<FieldType, Object> documentProperties = new HashMap<FieldType, Object>();

  private HashMap<BigInteger, FootnoteData> footnotes = new HashMap<>();

  private HashMap<String, Object> imageReferences = new HashMap<>();

  private Set<String> fontFamilies;

  private HashMap<String, PackagePart> packageParts;

  private Map<String, DiagramPart> textBoxes;

  private String defaultStyleId = "Normal";

  private Map<String, ArrayList<String>> orderedIdsByKey;

  private List<String> currentIds;

  private String currentKey;

  /**
   * Create a new document context for the given document instance.
   *
   * @param document             the root object of the document to be displayed.
   */
  public DocumentContext( ParsedXWPFDocument document ) {
    CTDocument1 ctDocument = document.getDocument();

    CTBackground background = ctDocument.getBackground();
    if (background != null) {
      // White stays the color if the background color cannot be converted.
      this.background = DocxConversionUtils.colorFromBytes(background.getColor(), this.background);
    }

    POIXMLProperties.CoreProperties coreProperties = document.getProperties().getCoreProperties();
    // Missing properties are stored as null values. getDocumentProperty cannot tell them apart
    // from unset keys.
    documentProperties.put(FieldType.CREATEDATE, coreProperties.getCreated());
    documentProperties.put(FieldType.PRINTDATE, coreProperties.getLastPrinted());
    documentProperties.put(FieldType.SAVEDATE, coreProperties.getModified());
    documentProperties.put(FieldType.LASTSAVEDBY, coreProperties.getLastModifiedByUser());
    documentProperties.put(FieldType.TITLE, coreProperties.getTitle());
    documentProperties.put(FieldType.AUTHOR, coreProperties.getCreator());
    documentProperties.put(FieldType.SUBJECT, coreProperties.getSubject());
    documentProperties.put(FieldType.REVNUM, coreProperties.getRevision());
    documentProperties.put(FieldType.COMMENTS, coreProperties.getDescription());
    documentProperties.put(FieldType.KEYWORDS, coreProperties.getKeywords());

    POIXMLProperties.ExtendedProperties extendedProperties = document.getProperties().getExtendedProperties();
    documentProperties.put(FieldType.NUMPAGES, extendedProperties.getPages());
    documentProperties.put(FieldType.TEMPLATE, extendedProperties.getTemplate());
    documentProperties.put(FieldType.APPLICATION, extendedProperties.getApplication());
    documentProperties.put(FieldType.APPVERSION, extendedProperties.getAppVersion());
    documentProperties.put(FieldType.NUMWORDS, extendedProperties.getWords());
    documentProperties.put(FieldType.NUMCHARS, extendedProperties.getCharacters());

    DocXParserPlugin.LOGGER.info(documentProperties.get(FieldType.APPLICATION) +
        " " + documentProperties.get(FieldType.APPVERSION) + " pages " + documentProperties.get(FieldType.NUMPAGES));

    this.packageParts = document.getWorkbookParts();

    TextStyle styles = document.getTextStyle();

    ThemeFonts theme = document.getThemePart();

    if (theme != null) {
      // Without a theme, themeColors stays null and fontFamilies becomes an empty set.
      themeColors = theme.getColors();
      styles.loadTheme(theme);

      this.fontFamilies = theme.getFontNames();
    } else {
      this.fontFamilies = new HashSet<>();
    }

    CTSectPr sectPr = ctDocument.getBody().getSectPr();

    if (sectPr != null) {
      CTPageNumber pgNumType = sectPr.getPgNumType();
      if (pgNumType != null && pgNumType.getStart() != null) {
        // If no start is given, pageNumberStart stays null.
        pageNumberStart = pgNumType.getStart().intValue();
      }

      // Styles and theme fonts are not loaded yet when the page properties are built. Only the
      // theme colors are already set.
      sectionLayout = new PageProperties(sectPr, this);
    } else {
      // Without a section layout, default to letter size with one inch margins (in twips).
      sectionLayout = new PageProperties(PageProperties.LETTER_WIDTH, PageProperties.LETTER_HEIGHT, new Insets(1440, 1440, 1440, 1440));
    }

    this.xwpfStyles = document.getStyles();

    // The Normal style is looked up by its name, not its id. Styles, theme fonts and theme colors
    // must be in place before this, since loadStyle reads them.
    loadDefaultStyles(styles, xwpfStyles.getStyleWithName("Normal"));

    loadNumbering(document.getNumbering());

    defaultTabStop = document.getDefaultTabStop();

    // The default ";" stays if the document gives no separator.
    if (document.getListSeparator() != null) {
      listSeparator = document.getListSeparator();
    }

    try {
      evenAndOddHeadings = document.getEvenAndOddHeadings();
    } catch (Throwable e) {
      DocXParserPlugin.LOGGER.error("No data available " + e);
      evenAndOddHeadings = false;
    }

    // This relies on loadDefaultStyles having stored "Normal" or "DEFAULT_FONT_STYLE".
    ResolvedStyle nstyle = getNormalStyle();
    // The default run style has no border, no underline, strike-through or small caps, spacing 0,
    // width scale 1.0 and position 0.
    defaultRunStyle = new RunStyle(nstyle.getFontName(), nstyle.getFontSize(), nstyle.getWeight(), null, false, false, false, 0.0, 1.0, 0);
    // Creating the font sets the metrics on defaultRunStyle, so copies returned by
    // getDefaultRunStyle carry them.
    createFont(defaultRunStyle);
    this.headerFooterList = document.getParsedComments();

    // orderedIdsByKey must be assigned before setCurrentKey, which reads it. If the map has no
    // entry for a key, currentIds becomes null.
    orderedIdsByKey = document.getPartTexts();
    setCurrentKey("footnote");
    // Footnotes are parsed against the Normal style, so this must come after the default styles
    // are loaded.
    loadFootnotes(document.getFootnotes());
    textBoxes = document.getDrawingParts();
  }

  /**
   * Returns the key of the part ids currently searched.
   * @return the current key
   */
  public String getCurrentKey() {
    return currentKey;
  }

  /**
   * Sets the key and selects the part ids stored for it.
   * @param currentKey the key of the part ids to search next
   */
  public void setCurrentKey(String currentKey) {
    this.currentKey = currentKey;
    this.currentIds = orderedIdsByKey.get(currentKey);
  }

  /**
   * Looks up the given id among the part ids of the current key. An id is also matched if it only differs by
   * surrounding whitespace.
   * @param listId the id to look up
   * @return the stored form of the id, or the given id if none matches
   */
  public String consumeListId(String listId) {
    int idx = this.currentIds.indexOf(listId);
    if( idx > -1) {
      currentIds.remove(idx);
      return listId;
    }

    for( String i : currentIds) {
      if( listId.equals(i.trim())) {
        currentIds.remove(i);
        return i;
      }
    }
    return listId;
  }

  /**
   * Lays out the text box with the given id in the given bounds.
   *
   * @param textBoxId the id of the text box
   * @param bounds the bounds to lay out in
   * @return the text box
   */
  public DiagramPart layoutTextBox(String textBoxId, Rectangle2D bounds){
    DiagramPart dp = textBoxes.get(textBoxId);
    dp.layout(this, bounds);
    return dp;
  }

  /**
   * Returns a {@link PackagePart} ( external file like images, audio or other ) from the document by the given relation ID.
   *
   * @param relationId the relation id for which the part needs to be loaded.
   * @return the PackagePart or null, if none exists.
   */
  public PackagePart getPackagePart( String relationId ) {
    // packageParts may be null if the document supplied none.
    if (packageParts == null) {
      return null;
    }
    return packageParts.get( relationId );
  }

  /**
   * Find and return a font or font family by it's name. As this uses
   * case-insensitive search operations, when finding the font, the case will
   * differ. Using the correct case here for all following lookups will be the
   * fastest lookup.
   *
   * @param original the name of the font to be looked up.
   * @return the matching font name or the original parameter if none matches.
   */
  public String findFontFamily( String original ) {
    // Linear scan. The first case-insensitive match wins, and with no theme the set is empty, so
    // the name comes back unchanged.
    for (String name : fontFamilies) {
      if (name.equalsIgnoreCase( original )) {
        return name;
      }
    }
    return original;
  }

  private void loadFootnotes( List<XWPFFootnote> footnotes ) {
    int footnoteNumber = 1;
    for (XWPFFootnote footnote : footnotes) {
      BigInteger id = footnote.getId();
      // Only normal or untyped footnotes are collected. Other types are skipped and use up no
      // number, so numbering runs 1, 2, 3 over the collected ones in document order.
      if (footnote.getCTFtnEdn().getType() == STFtnEdn.NORMAL || footnote.getCTFtnEdn().getType() == null) {
        List<IBodyElement> bodyElements = footnote.getBodyElements();
        ArrayList<Paragraph> fParagraphs = new ArrayList<>();

        for (IBodyElement ibe : bodyElements) {
          if (!(ibe instanceof XWPFParagraph)) {
            continue;
          }
          XWPFParagraph p = (XWPFParagraph)ibe;
          fParagraphs.add( ParagraphParser.convert(this, p, false, getNormalStyle()) );
        }

        FootnoteData ca = new FootnoteData(footnoteNumber++, fParagraphs);
        this.footnotes.put(id, ca);
      }
    }
  }

  @Nullable
  public FootnoteData getFootnote( BigInteger id ) {
    return footnotes.get(id);
  }

  /**
   * Gets the document information property corresponding to the given {@link FieldType}. Used for the rendering of
   * {@link Field2}s.
   *
   * @param code the {@link FieldType} for which the value should be returned.
   * @return the property value, or null, if it is not set.
   */
  public Object getDocumentProperty( FieldType code ) {
    return documentProperties.get(code);
  }

  /**
   * Adds an element to the list of elements.
   *
   * @param e the element to be added.
   */
  public void addElement( Field2 e ) {
    elements.add(e);
  }

  /**
   * Gets the page number the first page of the document should have, instead of 1.
   *
   * @return an Integer object indicating the pageNumber for the first page in the document.
   */
  public Integer getPageNumberStart() {
    return pageNumberStart;
  }

  /**
   * Gets the background color this document has.
   *
   * @return a Color object.
   */
  public Color getBackground() {
    return background;
  }

  /**
   * Looks up the current representation of the given theme font.
   *
   * @param font the font to be resolved with the current theme.
   * @return the font name
   */
  public String resolveThemeFont( String font ) {
    // Only the minor and major Latin theme tokens are mapped. Any other name is returned
    // unchanged.
    if (font.equals( "+mn-lt" )) {
      return this.themeFonts.getMinorFont();
    } else if (font.equals( "+mj-lt" )) {
      return this.themeFonts.getMajorFont();
    } else {
      return font;
    }
  }

  /**
   * Looks up the color object for the given color identifier.
   *
   * @param themeColor the theme color identifier.
   * @return the Color object corresponding to the theme color id.
   */
  public Color getThemeColor( String themeColor ) {
    return themeColors.get( themeColor );
  }

  public HashMap<String, Color> getThemeColors(){
    return themeColors;
  }

  /**
   * Stores a list of {@link Element}s in a {@link ElementList} map to be later referenced and included on the pages
   * where they are applied.
   *
   * @param first             selects which of the two header/footer maps the group is stored in.
   * @param idWithoutExtension the id for the header/footer, without a file extension.
   * @param group             the list of elements in this header/footer.
   */
  public void putHeaderFooter( boolean first, String idWithoutExtension, List<DocumentElement> group ) {
    if (first) {
      // The list captures the section layout in effect at the time of the call. A second call with
      // the same id replaces the earlier list.
      defaultHeaderFooters.put(idWithoutExtension, new ElementList( group, sectionLayout, true ));
    } else {
      alternateHeaderFooters.put(idWithoutExtension, new ElementList( group, sectionLayout, false ));
    }
  }

  /**
   * Creates a type to ElementList mapping for one of the two header/footer maps based on a set of
   * header/footer references collected from the appropriate section properties
   *
   * @param first      indicates the group of headers and footers to be mapped.
   * @param references the list of id and type tuples as derived from a section's header/footer properties.
   * @return a map of the given references and the footer/header parts, or null if there are no references.
   */
  public Map<String, ElementList> mapHeaderFooters( boolean first, List<String[]> references ) {
    if (references == null) {
      return null;
    }

    // The flag picks the map that putHeaderFooter filled for the same flag value.
    HashMap<String, ElementList> lookupMap = first ? defaultHeaderFooters : this.alternateHeaderFooters;
    Map<String, ElementList> resultMap = new HashMap<>();
    for (String[] ref : references) {
      // If no header/footer is stored for the id, the type is mapped to null. A later reference of
      // the same type replaces an earlier one.
      ElementList group = lookupMap.get( ref[0] );
      String key = ref[1];
      
      if ("even".equals(key) && !this.evenAndOddHeadings)
      {
        //Even page entries are not used when even and odd headings are disabled.
        //Mapping them to an invalid key stops them being used
        key = "invalid";
      }
      
      resultMap.put(key, group);
    }
    return resultMap;
  }

  /**
   * Returns the element with the given reference id.
   *
   * @param relId the relation id of the wanted header/footer.
   * @return the element, or null if none matches.
   */
  public Comment findHeaderFooter( BigInteger relId ) {
    // Linear scan over headerFooterList. The first element with an equal reference id is returned.
    for (Comment element : headerFooterList) {
      if (relId.equals( element.getCommentId() )) {
        return element;
      }
    }
    return null;
  }

  /**
   * Stores information about the extracted image data for later retrieval based on their id.
   *
   * @param id       the relation id this image is referenced by.
   * @param image    the image for fast access from the underlying model.
   * @param imageData the raw image bytes.
   */
  public void registerImage( String id, BufferedImage image, byte[] imageData ) {
    // The first registration for an id wins. Without a PdfcSession nothing is recorded, so a later
    // call with the same id tries again.
    if (getImageReference( id ) == null) {
      if (SessionLocator.exists() && SessionLocator.getCurrent() instanceof PdfcSession) {
        Object ref = PdfcSession.getStoreMapFromSession().putImage( new SerializableImage( image, imageData ) );
        imageReferences.put( id, ref );
      }
    } else {
      DocXParserPlugin.LOGGER.debug( "Duplicate reference information for id " + id );
    }
  }

  /**
   * Gets the image reference for the given id.
   *
   * @param id the id of the image reference.
   * @return the stored image reference, or null.
   */
  public Object getImageReference( String id ) {
    return imageReferences.get( id );
  }

  /**
   * Provides access to the image data of an image previously registered via
   * {@link #registerImage(String, BufferedImage, byte[])}.
   *
   * @param id the id with which the image has been registered.
   * @return the stored image, or null if there is no session or no reference.
   */
  public SerializableImage getImage( String id ) {
    Object ref = getImageReference( id );
    // Without a PdfcSession or a registered reference, the result is null.
    if (SessionLocator.exists() && SessionLocator.getCurrent() instanceof PdfcSession && ref != null) {
      return PdfcSession.getStoreMapFromSession().getImage( ref );
    }
    return null;
  }

  /**
   * Creates a java Font instance that mirrors the given RunStyle.
   *
   * @param parentStyle the style describing the font to be loaded.
   * @return a TextMetrics instance.
   */
  public TextMetrics createFont( RunStyle parentStyle ) {
    // The cache key is the style's string form, so run styles with equal strings share one
    // TextMetrics instance.
    TextMetrics textMetrics = fontCache.get( parentStyle.toString() );

    if (textMetrics == null) {
      int fontSize = (int)parentStyle.getFontSize();
      // The Font constructor takes only an integer size. deriveFont sets the real size, e.g. 10.5
      // stays 10.5 instead of 10.
      Font rawFont = new Font( parentStyle.getFontName(), parentStyle.getWeight(), fontSize ).deriveFont( parentStyle.getFontSize() );
      // re-apply a font size with a fractional part
      if (fontSize < parentStyle.getFontSize()) {
        rawFont = rawFont.deriveFont( parentStyle.getFontSize() );
      }

      if (parentStyle.getSpacingPoints() != 0d) {
        Map<TextAttribute, Object> propertyMap = new HashMap<TextAttribute, Object>( rawFont.getAttributes() );
        propertyMap.put( TextAttribute.TRACKING, parentStyle.getSpacingPoints() );
        rawFont = rawFont.deriveFont( propertyMap );
      }

      // A width scale outside 0.5 to 10 only causes a warning and is still applied below.
      if (parentStyle.getPositionOffset() < 0.5 || parentStyle.getPositionOffset() > 10.0)
        DocXParserPlugin.LOGGER.warn( "A Textwidth smaller as 0.5 or higher than 10 are not supported." );
      if(parentStyle.getPositionOffset() != 1.0) {
        Map<TextAttribute, Object> propertyMap = new HashMap<TextAttribute, Object>( rawFont.getAttributes() );
        propertyMap.put( TextAttribute.WIDTH, parentStyle.getPositionOffset() );
        rawFont = rawFont.deriveFont( propertyMap );
      }

      // The flag is true for every vertical alignment except baseline.
      textMetrics = new TextMetrics( rawFont, parentStyle.getVerticalAlign() != STVerticalAlignRun.BASELINE );
      fontCache.put( parentStyle.toString(), textMetrics );
    }
    // The metrics are set on the style on every call, including cache hits.
    parentStyle.setShading(textMetrics.getMetrics());
    return textMetrics;
  }

  /**
   * Close this context and unload all contained resources if possible. All rendering must have occurred at this point,
   * thus it is ok to close all resources that might have been loaded before.
   */
  public void close() {
    // Without xwpfStyles, only styles already in styleMap can be resolved.
    xwpfStyles = null;

    // Each cached TextMetrics is closed, but the entries stay in fontCache.
    for (Map.Entry<String, TextMetrics> entry : fontCache.entrySet()) {
      entry.getValue().close();
    }
  }

  /**
   * Returns the page size / margin to use as a layout base for the run related to this context.
   *
   * @return a page layout reference.
   */
  public PageProperties getSectionLayout() {
    return sectionLayout;
  }

  /**
   * Returns the {@link NumberingLevel} with the given settings, if it exists.
   * 
   * @param currentNumId the numbering id
   * @param levelNumber the level within the numbering
   * @return a {@link NumberingLevel}, or null.
   */
  public NumberingLevel getNumberingLevel( int currentNumId, int levelNumber ) {
    return numberingLevels.get( currentNumId + "." + levelNumber );
  }

  public int getDefaultTabStop() {
    return defaultTabStop;
  }

  public String getListSeparator() {
    return listSeparator;
  }

  /**
   * Loads the numbering levels that can be retrieved by the numbering id.
   *
   * @param xwpfNumbering the numbering instance as it was generated from the POI lib.
   */
  private void loadNumbering( XWPFNumbering xwpfNumbering ) {
    if (xwpfNumbering == null) {
      return;
    }

    HashMap<String, NumberingLevel> checkMap = new HashMap<String, NumberingLevel>();
    // Every numbering id defined in the document is checked.
    for (XWPFNum xwpfNum : xwpfNumbering.getNums()) {
      long currentNumId = xwpfNum.getCTNum().getNumId().longValue();
      if (xwpfNumbering.numExist( BigInteger.valueOf( currentNumId ) )) {
        CTNum ctn = xwpfNumbering.getNum( BigInteger.valueOf( currentNumId ) ).getCTNum();
        List<CTNumLvl> ctnumlvls = ctn.getLvlOverrideList();
        CTAbstractNum abstractNum = xwpfNumbering.getAbstractNum( ctn.getAbstractNumId().getVal() ).getAbstractNum();
        List<CTLvl> ctlvls = abstractNum.getLvlList();
        BigInteger abstractNumID = abstractNum.getAbstractNumId();

        NumberingLevel lastNumberingLevel = null;
        for (int currentLevel = 0; currentLevel < ctlvls.size(); currentLevel++) {
          // The key has the form numId.level, e.g. numId 2, level 0 gives "2.0". getNumberingLevel
          // builds the same form, so both must stay in step.
          String key = currentNumId + "." + currentLevel;
          String checkKey = abstractNumID + "." + currentLevel;
          // checkMap is keyed by abstract numbering id and level, e.g. "5.0" for abstract id 5,
          // level 0. Numbering ids that reference the same abstract numbering therefore start from
          // one shared NumberingLevel.
          NumberingLevel numLevel = checkMap.get( checkKey );
          if (numLevel == null) {
            numLevel = new NumberingLevel( ctlvls.get( currentLevel ), this, currentNumId, currentLevel );
            checkMap.put( checkKey, numLevel );
          }
          numLevel = applyNumberingOverrides(numLevel, ctnumlvls, lastNumberingLevel);
          numLevel.setNumId(currentNumId);
          lastNumberingLevel=numLevel;
          numberingLevels.put( key, numLevel );
        }

        for (CTNumLvl ctUpdateNumLvlAttributes : ctnumlvls) {
          // override levels beyond the levels of the abstract numbering
          int ilvl = ctUpdateNumLvlAttributes.getIlvl().intValue();
          if (ilvl >= ctlvls.size()) {
            String key = currentNumId + "." + ilvl;
            String checkKey = abstractNumID + "." + ilvl;
            NumberingLevel numLevel = checkMap.get( checkKey );
            if (numLevel == null) {
              CTLvl ctLevelInformation = ctUpdateNumLvlAttributes.getLvl();
              // An override beyond the abstract levels that has no level definition of its own
              // cannot be built and is skipped.
              if(ctLevelInformation==null) {
                continue;
              }
              numLevel = new NumberingLevel( ctLevelInformation, this, currentNumId, ilvl);
              checkMap.put( checkKey, numLevel );
            }

            // The predecessor comes from checkMap, so it is the shared level without overrides.
            // For ilvl 0 the key ends in ".-1" and the result is null.
            NumberingLevel lastNumberingLevelmap = checkMap.get( abstractNumID + "." + (ilvl-1) );
            numLevel = applyNumberingOverrides(numLevel, ctnumlvls, lastNumberingLevelmap);
            numLevel.setNumId(currentNumId);
            numberingLevels.put( key, numLevel );
          }
        }
      }
    }
  }

  /**
   * Applies the level overrides matching the level and links it to the previous level.
   * @param numLevel the level to apply the overrides to
   * @param ctnumlvls the level overrides of the numbering
   * @param lastNumberingLevel the previous level, or null
   * @return the resulting level
   */
  private NumberingLevel applyNumberingOverrides( NumberingLevel numLevel, List<CTNumLvl> ctnumlvls, NumberingLevel lastNumberingLevel ) {
    for (CTNumLvl ctNum : ctnumlvls) {
      // Every override for this level is applied in list order. applyOverride may return a
      // different instance, so the returned value is used from then on.
      if (numLevel.getLevel() == ctNum.getIlvl().intValue()) {
        numLevel = numLevel.applyOverride( ctNum, this );
      }
    }
    if (lastNumberingLevel != null) {
      if (lastNumberingLevel.isOverride() && !numLevel.isOverride()) {
        // The copy keeps the later setNumId and setParent calls off the shared level held in
        // checkMap, which other numbering ids that use the same abstract numbering also reuse.
        numLevel = numLevel.copy();
      }
      // The previous level is linked to this one through setParent, so each level of a numbering
      // chains to the next.
      lastNumberingLevel.setParent( numLevel );
    }
    return numLevel;
  }

  /**
   * Reads the default styles from the settings. The default styles are used to specify the default values which do
   * not have special handling in OOXML.
   *
   * @param styles the theme fonts
   * @param normal the normal style according to the document, null if it was not set.
   */
  private void loadDefaultStyles( TextStyle styles, XWPFStyle normal ) {
    this.themeFonts = styles;
    // The default style is built from the theme fonts and has no parent. All four indent values
    // are null.
    ResolvedStyle defaultStyle = new ResolvedStyle( RunStyle2.fromXwpfFont( styles ), null );
    defaultStyle.setStyleId( "DEFAULT_FONT_STYLE" );
    defaultStyle.setSpacing(styles.getSpacing());
    defaultStyle.setAlignment(styles.getAlignment());
    Indentation indent = new Indentation(null, null, null, null);
    defaultStyle.setIndent(indent);
    styleMap.put( "DEFAULT_FONT_STYLE", defaultStyle );

    if (normal != null) {
      // From here on getCurrentStyle uses the document's own id for the Normal style. If the
      // document has none, it stays "Normal".
      defaultStyleId = normal.getStyleId();
      loadStyle( defaultStyleId, normal );
      ResolvedStyle nss = getParagraphStyle( defaultStyleId );
      ResolvedStyle normalStyle = ResolvedStyle.merge( nss, defaultStyle );
      // The merged style always goes under the key "Normal", whatever the document's style id is.
      // If that id is "Normal", the style loaded just above is replaced by the merged one.
      styleMap.put( "Normal", normalStyle );
    } else {
      ResolvedStyle normalStyle = new ResolvedStyle( defaultStyle.getDefaultStyle(), defaultStyle );
      normalStyle.setStyleId( "Normal" );
      styleMap.put( "Normal", normalStyle );
    }
  }

  /**
   * Returns the default spacing for the current {@link StyleDefinition} of document.
   *
   * @return the {@link ParagraphSpacing} of the current style if set, otherwise the spacing of the theme fonts.
   */
  public ParagraphSpacing getDefaultSpacing() {
    // The current style's spacing takes precedence over the theme spacing.
    if (getCurrentStyle().getParagraphSpacing( false ) != null) {
      return getCurrentStyle().getParagraphSpacing( false );
    }
    return themeFonts.getSpacing();
  }

  /**
   * Getter for the {@link TextStyle}. This is used to access the normal font properties and themes used within this
   * document.
   * 
   * @return the {@link TextStyle}.
   */
  public TextStyle getThemeFonts() {
    return themeFonts;
  }

  /**
   * Resolves the paragraph style with the given id
   *
   * @param id the id of the style definition
   * @return the StyleDefinition.
   */
  public ResolvedStyle getParagraphStyle( String id ) {
    return (ResolvedStyle)resolveStyle( id );
  }

  /**
   * Returns the style definition from the styleMap with the name "Normal".
   * 
   * @return the style or the default style as fallback.
   */
  public ResolvedStyle getNormalStyle() {
    ResolvedStyle normal = (ResolvedStyle)styleMap.get( "Normal" );
    return normal != null ? normal : (ResolvedStyle)styleMap.get( "DEFAULT_FONT_STYLE" );
  }

  /**
   * Returns the current active default style for the processing of this context.
   *
   * @return the style stored under the default style id.
   */
  public ResolvedStyle getCurrentStyle() {
    // This is the style stored under defaultStyleId. It is the document's Normal style id, or
    // "Normal" if the document has none.
    return (ResolvedStyle)styleMap.get( defaultStyleId );
  }

  /**
   * Returns the default run style this document uses
   * 
   * @return a copy of the default runstyle
   */
  public RunStyle getDefaultRunStyle() {
    // A copy is returned so callers can change it without touching the shared default.
    return this.defaultRunStyle.copy();
  }

  /**
   * Returns the style with the given id, loading it and its base styles first if needed.
   *
   * @param id the id of the style
   * @return the style, or null if the document has no style with this id.
   */
  public StyleContainer resolveStyle( String id ) {
    // Ids the document does not define are never cached. Every lookup for them asks xwpfStyles
    // again.
    if (styleMap.get( id ) == null) {
      XWPFStyle xwpfStyle = xwpfStyles.getStyle( id );
      if (xwpfStyle != null) {
        String basisStyleID = xwpfStyle.getBasisStyleID();
        if (basisStyleID != null) {
          // Base styles are loaded first, because loadStyle takes the base only if it is already
          // in styleMap.
          resolveStyle( basisStyleID );
        }
        loadStyle( id, xwpfStyle );
      }
    }
    return styleMap.get( id );
  }

  /**
   * TableStyles as defined in the style set need to be extracted from the document. This method will return the
   * TableStyle without a base style, or loads the "Normal Table" style.
   *
   * @return the TableStyle, or null.
   */
  public TableStyle getTableStyle() {
    // HashMap order is not defined, so if several table styles have no base, any one of them may
    // be returned.
    for (String key : styleMap.keySet()) {
      StyleContainer style = styleMap.get( key );
      if (style.getParent() == null && style instanceof TableStyle) {
        return (TableStyle)style;
      }
    }

    // no loaded table style, load it from the document styles
    XWPFStyle xwpfTableStyle = xwpfStyles.getStyleWithName( "Normal Table" );
    if (xwpfTableStyle != null) {
      String styleID = xwpfTableStyle.getStyleId();
      // The style is looked up by name, but it is stored and returned under its id.
      loadStyle( xwpfTableStyle.getStyleId(), xwpfTableStyle );
      return (TableStyle)styleMap.get( styleID );
    }

    // no table style...
    return null;
  }

  /**
   * @return evenAndOddHeadings
   */
  public boolean isEvenAndOddHeadings() {
    return evenAndOddHeadings;
  }

  /**
   * Loads a style, taking the base style, link style and name from the xwpfstyle instance and
   * storing it in the {@link #styleMap}.
   *
   * @param styleId the id of the style to be loaded
   * @param xwpfStyle  the xwpf style instance.
   */
  private void loadStyle( String styleId, XWPFStyle xwpfStyle ) {
    CTStyle ctStyle = xwpfStyle.getCTStyle();
    CTRPr runPropertiesObject = ctStyle.getRPr();
    RunStyle2 runStyle = RunStyle2.fromRunProps( runPropertiesObject, this );

    String basisStyleID = xwpfStyle.getBasisStyleID();

    if (STStyleType.PARAGRAPH.equals( xwpfStyle.getType() ) ||
        STStyleType.CHARACTER.equals( xwpfStyle.getType() )) {
      CTPPrGeneral pPr = ctStyle.getPPr();
      // Paragraph and character styles both become a StyleDefinition whose parent is the default
      // font style.
      ResolvedStyle style = new ResolvedStyle( runStyle, (ResolvedStyle)styleMap.get( "DEFAULT_FONT_STYLE" ) );
      style.setStyleId( ctStyle.getName().getVal() );

      ResolvedStyle linkedStyle = null;
      if (basisStyleID != null) {
        // The base style is used only if it is already in styleMap. Otherwise it is treated as
        // having no base.
        linkedStyle = (ResolvedStyle)styleMap.get( basisStyleID );
      }
      style.setParentStyle(linkedStyle);

      if (pPr != null) {
        CTFramePr framePr = pPr.getFramePr();
        if (framePr != null) {
          style.setFrameProperties(new FrameProperties(framePr));
        }

        if (pPr.isSetInd()) {
          Indentation inheritIndent = linkedStyle != null ? linkedStyle.getIndent() : null;
          style.setIndent(DocxConversionUtils.applyIndent(pPr.getInd(), inheritIndent));
        }

        if (pPr.isSetSpacing()) {
          ParagraphSpacing inheritSpacing = linkedStyle != null ? linkedStyle.getParagraphSpacing( false ) : null;
          style.setSpacing(new ParagraphSpacing(pPr.getSpacing(), inheritSpacing));
        } else {
          if (linkedStyle != null) {
            // the spacing is taken from the base style
          } else {
            // Without a base style and without its own spacing, the style takes the theme spacing.
            // If pPr is absent, no spacing is set at all.
            style.setSpacing(themeFonts.getSpacing());
          }
        }
        style.setBorder(DocxConversionUtils.createParagraphBorders(pPr.getPBdr(), getThemeColors()));
        style.setKeepNext(DocxConversionUtils.getOnOff(pPr.getContextualSpacing()));
        style.setKeepLines(DocxConversionUtils.getOnOff(pPr.getWidowControl()));

        if (pPr.isSetTabs()) {
          BorderSpec inheritedBorder = style.getUnderline();
          // Where the style gives no value, the run used for the tab stops falls back to Arial 11
          // pt, width scale 1 and position 0.
          boolean inheritedUnderline = style.getStrike() != null ? style.getStrike() : false;
          boolean inheritedStrikeThrough = style.getHidden() != null ? style.getHidden() : false;
          boolean inheritedSmallCaps = style.getSmallCaps() != null ? style.getSmallCaps() : false;
          String inheritedFontName = style.getFontName() != null ? style.getFontName() : "Arial";
          float inheritedFontSize = style.getFontSize() != null ? style.getFontSize() : 11f;
          float inheritedTextWidth = style.getScale() != null ? style.getScale() : 1f;
          int inheritedTextPosition = style.getPosition() != null ? style.getPosition() : 0;
          RunStyle rStyle = new RunStyle(inheritedFontName, inheritedFontSize, style.getWeight(), inheritedBorder, inheritedUnderline, inheritedStrikeThrough, inheritedSmallCaps, 0.0, inheritedTextWidth, inheritedTextPosition);
          // Creating the font sets the run's metrics, which the tab stop conversion receives with
          // the run.
          createFont(rStyle);
          style.setTabStops(DocxConversionUtils.createTabStops( pPr.getTabs(), rStyle));
        }

        if (pPr.isSetKeepLines()) {
          style.enableBold();
        }

        if (pPr.isSetKeepNext()) {
          style.enableItalic();
        }

        if (pPr.isSetPageBreakBefore()) {
          // A page break element without a value counts as on. Only an explicit false value leaves
          // it off.
          if (DocxConversionUtils.isOn(pPr.getPageBreakBefore())) {
            style.enableUnderline();
          }
        }

        if (pPr.isSetJc()) {
          try {
            style.setAlignment(pPr.getJc().getVal());
          } catch (XmlValueOutOfRangeException e) {
            // invalid justification values are ignored
          }
        } else if (linkedStyle == null) {
          STJc.Enum themeJustification = this.themeFonts.getAlignment();
          if (themeJustification == null) {
            // default to left justification
            themeJustification = STJc.LEFT;
          }
          style.setAlignment(themeJustification);
        }
      }

      // The style is stored before its linked style is resolved. A linked style that links back to
      // this one then finds it in styleMap and does not load it again, which ends the recursion.
      styleMap.put( styleId, style );

      // resolve and set the linked style
      String numStyle = xwpfStyle.getLinkStyleID();
      if (numStyle != null) {
        ResolvedStyle numNumStyle = getParagraphStyle( numStyle );
        style.setNextStyle( numNumStyle );
      }
    } else if (STStyleType.TABLE.equals( xwpfStyle.getType() )) {
      TableStyle tableStyle = null;
      if (basisStyleID != null) {
        tableStyle = (TableStyle)styleMap.get( basisStyleID );
      }
      // The base table style is taken from styleMap and may be null. The table style is built
      // against the current default style.
      tableStyle = new TableStyle( tableStyle, getCurrentStyle(), themeColors, ctStyle, this, styleId );
      styleMap.put( styleId, tableStyle );
    } else if (STStyleType.NUMBERING.equals( xwpfStyle.getType() )) {
      // Numbering styles are only logged and never stored, so resolveStyle returns null for them.
      DocXParserPlugin.LOGGER.info( "### Unhandled STYLE: " + styleId + " " + xwpfStyle.getType() + " " + (runPropertiesObject != null) );
    }
  }

}
