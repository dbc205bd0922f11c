package com.inet.pdfc.generator.filter;

import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.LanguageValues;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.diff.AttributeDifference;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.ocr.Language;
import com.inet.pdfc.ocr.LanguageManager;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.util.CollectionUtils;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;

/**
 * A filter which checks the OCR languages used for the documents against each other and against
 * the configured languages and adds a metadata difference if they differ.
 */
public class LanguageCheckFilter implements ISortFilter {

  /**
   * Helper class which represent the width of the first page of a document
   */
  private static class PageSizeElement implements PagedElement {

    private int width;

    public PageSizeElement( int width ) {
      this.width = width;
    }

    @Override
    public Rectangle2D getBounds() {
      // This covers the full width of the first page at a fixed height of 20, placed at the origin
      // of page 0.
      return new Rectangle( width, 20 );
    }

    @Override
    public int getPageIndex() {
      return 0;
    }

    @Override
    public ElementType getType() {
      return ElementType.Language;
    }

    @Override
    public String getLabel() {
      return null;
    }
  }

  /**
   * Minimal element used for the side of a modification without a language difference
   */
  private static class LanguageMarkerElement implements PagedElement {

    @Override
    public Rectangle2D getBounds() {
      // This is a 1x1 box at the origin for the side of a modification that carries no difference.
      return new Rectangle( 1, 1 );
    }

    @Override
    public int getPageIndex() {
      return 0;
    }

    @Override
    public ElementType getType() {
      return ElementType.Language;
    }

    @Override
    public String getLabel() {
      return null;
    }
  }

  /**
   * Special difference for a used language that differs from the configured language.
   */
  private static class UnsupportedLanguageDifference extends AttributeDifference<String> {

    /**
     * Create a new UnsupportedLanguageDifference
     *
     * @param configuredTesseractValue the language used for reading with ocr
     * @param supportedValue           the configured language
     */
    public UnsupportedLanguageDifference( String configuredTesseractValue, String supportedValue ) {
      super( AttributeDifference.TYPE.LANG_UNSUPPORTED, toDisplayLanguage( configuredTesseractValue ),
             toDisplayLanguage( supportedValue ), "language.notSupported" );
    }

  }

  /**
   * Special difference for document 1 and 2 using different languages for reading.
   */
  private static class DifferentLanguageDifference extends AttributeDifference<String> {

    /**
     * Create a new DifferentLanguageDifference
     *
     * @param reading1 the language used for reading with doc1
     * @param reading2 the language used for reading with doc2
     */
    public DifferentLanguageDifference(String reading1, String reading2) {
      super( AttributeDifference.TYPE.LANG_DIFFERENT, toDisplayLanguage( reading1 ), toDisplayLanguage( reading2 ),
             "language.different" );
    }

  }

  /**
   * Once this is set, every later call returns the page unchanged, so the metadata group is added
   * at most once per instance.
   */
  private boolean sessionHandled = false;
  /**
   * The width falls back to 100 when analyze never sees page 0 of that file.
   */
  private int firstWidth = 100;
  private int secondWidth = 100;

  @Override
  public String getExtensionName() {
    return "LANGUAGE_CHECK";
  }

  @Override
  public ISortFilter setProfile( IProfile profile ) {
    return this;
  }

  @Override
  public void setTotalPages( int totalPages, boolean firstFile ) {

  }

  @Override
  public void analyze( int pageIndex, Dimension pageSize, List<DrawableElement> elements, boolean firstFile ) {
    //read the width of the first page
    if( pageIndex == 0 ) {
      // Only page 0 is read. The stored width sizes every PageSizeElement created later.
      if( firstFile ) {
        firstWidth = pageSize.width;
      } else {
        secondWidth = pageSize.width;
      }
    }
  }

  @Override
  public List<DrawableElement> sortOrFilterPage( int pageIndex,
                                                 List<DrawableElement> pageElementsOrdered,
                                                 boolean firstFile,
                                                 List<CompareDiffGroup> globalDiffGroups ) {
    synchronized( this ) {
      if( sessionHandled ) {
        // return when only done once
        return pageElementsOrdered;
      }
    }
    if( globalDiffGroups == null ) {
      // only active for comparison
      return pageElementsOrdered;
    }

    if( !PdfcSession.hasSession() ) {
      // cannot work without active session
      return pageElementsOrdered;
    }
    Properties sessionProperties = PdfcSession.getSession().getSessionProperties();
    // sessionHandled is set only after these checks pass, so calls made before a session or OCR is
    // active do not use up the single run.
    if( !"true".equals( sessionProperties.getProperty( "ocr.active" ) ) ) {
      // only interesting if ocr is used
      return pageElementsOrdered;
    }
    // only run once
    sessionHandled = true;

    boolean differentDocumentLanguage;

    String lang1 = sessionProperties.getProperty( "document.first.tess" );
    String lang2 = sessionProperties.getProperty( "document.second.tess" );

    // This is computed before the fallbacks below. The two documents are compared with each other
    // only when both session properties were set.
    differentDocumentLanguage = lang1 != null && lang2 != null;


    // configured1 is checked against the first document and configured2 against the second.
    Language configured1 = LanguageManager.getInstance().getLanguage( true );
    Language configured2 = LanguageManager.getInstance().getLanguage( false );
    // A missing session value falls back to the configured language, so that side never produces
    // an unsupported-language difference.
    if( lang1 == null ) {
      lang1 = configured1.getTesseract();
    }
    if( lang2 == null ) {
      lang2 = configured2.getTesseract();
    }
    // diff for differences
    List<Modification> allDiffs = new ArrayList<>();

    // PageSizeElement is passed in the first-document position and the marker in the second. The
    // next block mirrors this for the second document.
    if( ! lang1.equals( configured1.getTesseract() ) ) {
      // used language differs from the configured language
      allDiffs.add( new Modification( DiffGroup.GroupType.MetadataChanged, new PageSizeElement(firstWidth), new LanguageMarkerElement(),
                                      CollectionUtils.toList( new UnsupportedLanguageDifference( lang1, configured1.getTesseract() ) ) ) );
    }
    if( ! lang2.equals( configured2.getTesseract() ) ) {
      // used language differs from the configured language
      allDiffs.add( new Modification( DiffGroup.GroupType.MetadataChanged, new LanguageMarkerElement(), new PageSizeElement(secondWidth),
                                      CollectionUtils.toList( new UnsupportedLanguageDifference( lang2, configured2.getTesseract() ) ) ) );
    }

    if( differentDocumentLanguage ) {
      // the parsed pdfs use different languages during reading
      if( !Objects.equals( lang1, lang2 ) ) {
        allDiffs.add(
            new Modification( DiffGroup.GroupType.MetadataChanged, new PageSizeElement(firstWidth), new PageSizeElement(secondWidth),
                              CollectionUtils.toList(
                                  new DifferentLanguageDifference( lang1, lang2 ) ) ) );
      } else if( !Objects.equals( configured1.getTesseract(), configured2.getTesseract() ) ) {
        // Both documents were read with the same language, but the configured languages differ, so
        // the configured pair is reported instead.
        String matchingConfigured1 = configured1.getTesseract();
        String matchingConfigured2 = configured2.getTesseract();

        allDiffs.add(
            new Modification( DiffGroup.GroupType.MetadataChanged,  new PageSizeElement(firstWidth), new PageSizeElement(secondWidth),
                              CollectionUtils.toList(
                                  new DifferentLanguageDifference( matchingConfigured1,
                                                                   matchingConfigured2 ) ) ) );
      }
    }

    // All differences go into one MetadataChanged group. Nothing is added when every check passed.
    if( allDiffs.size() > 0 ) {
      globalDiffGroups.add( new CompareDiffGroup( allDiffs, null, null, null, null, DiffGroup.GroupType.MetadataChanged ) );
    }

    return pageElementsOrdered;
  }

  @Override
  public HighlightData getHighlightProvider() {
    return null;
  }

  @Override
  public int getLookAheadWindowSize() {
    return 0;
  }

  @Override
  public void setCurrentSyncOffset( int syncEst ) {
    // Not used
  }

  @Override
  public void reInit( IProfile configuration ) {
    // nothing todo
  }

  /**
   * Transform the tesseract language to the display name of a Java locale
   *
   * @param tesseract language like deu
   * @return the language display name
   */
  private static String toDisplayLanguage( String tesseract ) {

    // The lookup order is the full tesseract value, then the part before the first '_', then the
    // raw value used as the locale language.
    String isoCode = LanguageValues.TESS_MAP.get( tesseract );
    if( isoCode == null && tesseract != null ) {
      // trim to language if tesseract has a add on and is not directly mapped
      if( tesseract.contains( "_" ) ) {
        isoCode = LanguageValues.TESS_MAP.get( tesseract.substring( 0, tesseract.indexOf( '_' ) ) );
      }
    }
    Locale loc1 = new Locale( isoCode != null ? isoCode : tesseract );
    // The display name is given in the JVM default locale.
    return loc1.getDisplayLanguage();
  }
}
