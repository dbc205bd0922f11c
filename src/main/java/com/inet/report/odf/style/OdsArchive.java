/*
 * Builds an ODS package as a ZIP stream: a mimetype entry first, then the settings part, then the
 * spreadsheet body written to a temporary file while styles are collected, and finally the
 * remaining parts, the thumbnail and the manifest. All XML goes through the write* wrappers, which
 * delegate to whichever StAX writer is current, so the part writers emit into the ZIP or into the
 * temp file depending on the phase. Style objects come from factory methods and are registered in
 * StyleRegistry caches, whose collected lists endDocument hands to the part writers. Callers run
 * startDocument before the body and endDocument once at the end; closeArchive copies the temporary
 * body into the ZIP stream and clean removes the temp file.
 */
package com.inet.report.odf.style;

import com.inet.report.ReportHelper;
import com.inet.report.ReportException2;
import com.inet.report.ReportExceptions;
import com.inet.report.ReportEnvironment;
import com.inet.config.Configuration;
import com.inet.lib.io.StreamUtils;
import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.image.PngConverter;
import com.inet.report.graphics.BooleanFormat;
import com.inet.report.graphics.CellFormat;
import com.inet.report.graphics.CellStyle;
import com.inet.report.graphics.IndexedName;
import com.inet.report.graphics.OverflowMode;

import java.awt.Image;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nullable;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Class for writing Open Document Spreadsheet (ODS).
 */
class OdsArchive
{

   /**
    * Level for entries written with addTextEntry; it is applied through ZipOutputStream.setLevel,
    * so the entry is deflated at level 0 rather than switched to the STORED method.
    */
   static final int ZIP_STORE_LEVEL = 0;

   /**
    * Level for addEmptyEntry and so for every entry streamed through addStreamEntry, such as
    * pictures and the thumbnail.
    */
   static final int ZIP_DEFLATE_LEVEL = 9;

   static final String OFFICE_VERSION = "1.2";

   static final String XML_VERSION = "1.0";

   static final String XML_ENCODING = "UTF-8";

   static final String GENERATOR_NAME = "Sample Sheet Writer";

   static final String DATE_FORMAT = "yyyy-MM-dd";

   /**
    * A SimpleDateFormat-style pattern in which the quoted letters are literals, so a time of
    * 01:05:09 renders as PT01H05M09S.
    */
   static final String DURATION_FORMAT = "'PT'HH'H'mm'M'ss'S'";

   static final String DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

   static final String META_ENTRY = "meta.xml";

   static final String SETTINGS_ENTRY = "settings.xml";

   static final String STYLES_ENTRY = "styles.xml";

   static final String CONTENT_ENTRY = "content.xml";

   static final String MANIFEST_ENTRY = "META-INF/manifest.xml";

   static final String THUMBNAIL_ENTRY = "Thumbnails/thumbnail.png";

   static final String META_ROOT_TAG = "office:document-meta";

   static final String SETTINGS_ROOT_TAG = "office:document-settings";

   static final String STYLES_ROOT_TAG = "office:document-styles";

   static final String CONTENT_ROOT_TAG = "office:document-content";

   static final String MANIFEST_ROOT_TAG = "manifest:manifest";

   static final String MIMETYPE_ENTRY = "mimetype";

   static final String MIMETYPE_SPREADSHEET = "application/vnd.oasis.opendocument.spreadsheet";

   static final String FONT_MONOSPACED = "Monospaced";

   static final String FONT_SERIF = "Serif";

   static final String FONT_SANS_SERIF = "SansSerif";

   static final String FONT_COURIER_NEW = "Courier New";

   static final String FONT_TIMES_NEW_ROMAN = "Times New Roman";

   static final String FONT_ARIAL = "Arial";

   /**
    * Shared by all instances and created on first use in createXmlWriter.
    */
   private static XMLOutputFactory xmlOutputFactory;

   /**
    * Writes into the ZIP through bufferedZipStream and is the current writer for every part except
    * the body.
    */
   private final XMLStreamWriter rootWriter;

   private final ZipOutputStream zipStream;

   /**
    * Buffers XML from rootWriter and the body copy in closeArchive; addZipEntry and addStreamEntry
    * write to zipStream directly instead.
    */
   private final BufferedOutputStream bufferedZipStream;

   /**
    * The temp file, its stream and its XML writer hold the body from startDocument until
    * closeArchive; all three stay null until startDocument runs.
    */
   private File tempFile;

   private OutputStream tempStream;

   private XMLStreamWriter tempWriter;

   /**
    * Target of every write* method: rootWriter outside the body phase, tempWriter from
    * startDocument until endDocument switches it back.
    */
   private XMLStreamWriter writer;

   private final MetaPart metaWriter;

   private final SettingsPart fontWriter;

   private final OdfContentWriter bodyWriter;

   private final StylesXmlPart stylesWriter;

   private final ManifestPart packageWriter;

   /**
    * The cache* methods return the instance the registry hands back, and callers use that one in
    * place of the one they passed; endDocument gives each registry's styles to a part writer.
    */
   private final StyleRegistry styleCache = new StyleRegistry(0);

   private final StyleRegistry columnStyleCache = new StyleRegistry(0);

   private final StyleRegistry rowStyleCache = new StyleRegistry(0);

   private final StyleRegistry tableStyleCache = new StyleRegistry(0);

   private final StyleRegistry cellStyleCache = new StyleRegistry(0);

   private final StyleRegistry drawStyleCache = new StyleRegistry(0);

   private final StyleRegistry paragraphStyleCache = new StyleRegistry(0);

   private final StyleRegistry frameStyleCache = new StyleRegistry(0);

   private final StyleRegistry annotationCache = new StyleRegistry(0);

   private final StyleRegistry objectCache = new StyleRegistry(1000);

   /**
    * Font declarations keyed by resolved name; endDocument sorts them by name and gives the same
    * list to the content and styles parts.
    */
   private final Map<String, Style> fontFaces = new HashMap<>();

   /**
    * Maps logical Java font names to the names written into the document, filled from
    * configuration in the constructor.
    */
   private final Map<String, String> fontNames = new HashMap<>();

   /**
    * Counters passed to the meta part in endDocument; createSheetWriter raises sheetCount, the
    * other two change only through their increment methods.
    */
   private int sheetCount;

   private int tableCount;

   private int groupCount;

   /**
    * PNG bytes; when non-null, endDocument adds them as an entry and flags the manifest.
    */
   private byte[] thumbnail;

   private Locale locale;
   private Locale documentLocale;
   private String title;
   private int[] columnWidths;
   private DataStyle pageSettings;
   /**
    * Post-incremented for each text box or image element, so indices run 0, 1, 2 in creation order
    * across both kinds.
    */
   private int objectIndex;
   /**
    * Timestamp of every ZIP entry; getDateOrNow fills it with the current time on first use when
    * unset.
    */
   private Date date;
   private int groupLevel;
   private boolean cellTruncate;
   private boolean firstGroupAsSheets;
   private OverflowMode cellDistribution;

   /**
    * Page geometry stored by setPageLayout and only read back through the getters.
    */
   private int pageWidth;
   private int pageHeight;
   private boolean landscape;
   private int marginTop;
   private int marginLeft;
   private int marginBottom;
   private int marginRight;

   OdsArchive( OutputStream stream )
       throws ReportException2
   {
      // The chain is rootWriter, then bufferedZipStream, then zipStream, then the caller's stream,
      // so closing zipStream in endDocument also closes the caller's stream.
      this.zipStream = new ZipOutputStream( stream );
      this.bufferedZipStream = new BufferedOutputStream( zipStream );
      this.rootWriter = createXmlWriter( bufferedZipStream );
      this.writer = rootWriter;

      // Part writers receive this archive and write through its write* methods, so they are built
      // only after the writer fields are set.
      this.metaWriter = new MetaPart( this );
      this.bodyWriter = new OdfContentWriter( this );
      this.fontWriter = new SettingsPart( this );
      this.stylesWriter = new StylesXmlPart( this );
      this.packageWriter = new ManifestPart( this );
      // The four XML parts go into the manifest up front; pictures are added later by
      // addImageEntry and the thumbnail flag by endDocument.
      packageWriter.addFile( CONTENT_ENTRY );
      packageWriter.addFile( STYLES_ENTRY );
      packageWriter.addFile( META_ENTRY );
      packageWriter.addFile( SETTINGS_ENTRY );
      initFontNames();
      initFontFaces();
   }

   /**
    * Creates a UTF-8 StAX writer over the given stream and wraps XMLStreamException into
    * ReportException2.
    */
   private static XMLStreamWriter createXmlWriter( OutputStream stream )
       throws ReportException2
   {
      try
      {
         if( xmlOutputFactory == null )
         {
            xmlOutputFactory = XMLOutputFactory.newInstance();
         }
         return xmlOutputFactory.createXMLStreamWriter( stream, XML_ENCODING );
      }
      catch( XMLStreamException e )
      {
         throw ReportExceptions.wrap( e );
      }
   }

   /**
    * Every write* wrapper targets the current writer field, so the same part code lands in the ZIP
    * or in the body temp file depending on the phase; each wrapper turns XMLStreamException into
    * ReportException2.
    */
   void writeStartDocument( String version, String encoding )
       throws ReportException2
   {
      try
      {
         writer.writeStartDocument( version, encoding );
      }
      catch( XMLStreamException e )
      {
         throw ReportExceptions.wrap( e );
      }
   }

   void writeStartElement( String tagName )
       throws ReportException2
   {
      try
      {
         writer.writeStartElement( tagName );
      }
      catch( XMLStreamException e )
      {
         throw ReportExceptions.wrap( e );
      }
   }

   void writeAttribute( String name, String value )
       throws ReportException2
   {
      try
      {
         writer.writeAttribute( name, value );
      }
      catch( XMLStreamException e )
      {
         throw ReportExceptions.wrap( e );
      }
   }

   void writeEndElement()
       throws ReportException2
   {
      try
      {
         writer.writeEndElement();
      }
      catch( XMLStreamException e )
      {
         throw ReportExceptions.wrap( e );
      }
   }

   void writeEmptyElement( String tagName )
       throws ReportException2
   {
      try
      {
         writer.writeEmptyElement( tagName );
      }
      catch( XMLStreamException e )
      {
         throw ReportExceptions.wrap( e );
      }
   }

   void writeCharacters( String text )
       throws ReportException2
   {
      try
      {
         writer.writeCharacters( text );
      }
      catch( XMLStreamException e )
      {
         throw ReportExceptions.wrap( e );
      }
   }

   void writeEndDocument()
       throws ReportException2
   {
      try
      {
         writer.writeEndDocument();
      }
      catch( XMLStreamException e )
      {
         throw ReportExceptions.wrap( e );
      }
   }

   /**
    * Requires startDocument to have created the temp file. Under StAX rules closing tempWriter
    * leaves tempStream open, so tempStream is closed next to flush its buffer to disk before the
    * file is read back into bufferedZipStream; clean runs afterwards even when the copy fails.
    */
   void closeArchive()
       throws ReportException2
   {
      try
      {
         tempWriter.close();
         tempStream.close();
         FileInputStream inputStream = new FileInputStream( tempFile );
         StreamUtils.copyStream( inputStream, bufferedZipStream );
         inputStream.close();
      }
      catch( Exception e )
      {
         throw ReportExceptions.wrap( e );
      }
      finally
      {
         clean();
      }
   }

   /**
    * Closes the temp stream while ignoring errors and deletes the temp file; it does nothing when
    * startDocument never created them, so the owner can call it after a failure.
    */
   public void clean()
   {
      if( tempStream != null )
      {
         try
         {
            tempStream.close();
         }
         catch( IOException e )
         {

            // ignore
         }
      }
      if( tempFile != null )
      {
         tempFile.delete();
      }
   }

   /**
    * Opens a new entry and writes data into it but leaves it open, so the caller must call
    * closeZipEntry before the next part. The level is set before putNextEntry so that it governs
    * this entry, and I/O errors surface as unchecked IllegalArgumentException.
    */
   private
   void addZipEntry( String name, byte[] data, int compressionLevel )
   {
      try
      {
         zipStream.setLevel( compressionLevel );
         ZipEntry entry = new ZipEntry( name );
         // Uses the shared date, so all entries carry one timestamp; the first call fixes it to
         // now when no date was set.
         entry.setTime( getDateOrNow().getTime() );
         zipStream.putNextEntry( entry );

         // Null or empty data yields an empty open entry, which addStreamEntry relies on before it
         // writes its own bytes.
         if( data != null && data.length > 0 )
         {
            zipStream.write( data, 0, data.length );
         }
      }
      catch( IOException e )
      {
         throw new IllegalArgumentException( e );
      }

   }

   void addEmptyEntry( String name )
   {
      addZipEntry( name, (byte[]) null, ZIP_DEFLATE_LEVEL );
   }

   /**
    * Used for the mimetype entry, which startDocument writes first and without compression.
    */
   void addTextEntry( String name, String content )
   {
      addZipEntry( name, ReportHelper.getBytes( content ), ZIP_STORE_LEVEL );
   }

   /**
    * Flushes the current XML writer first so pending XML ends up inside the entry being closed
    * rather than the next one.
    */
   void closeZipEntry()
   {
      try
      {
         writer.flush();
         zipStream.closeEntry();
      }
      catch( Exception e )
      {
         throw new IllegalArgumentException( e );
      }
   }

   /**
    * The order matters: the mimetype entry first, then the settings part through rootWriter, and
    * only then the switch to a fresh temp file, so the body can be generated while styles are
    * still being collected.
    */
   void startDocument()
       throws ReportException2
   {

      addTextEntry( MIMETYPE_ENTRY, MIMETYPE_SPREADSHEET );
      closeZipEntry();

      fontWriter.write();

      try
      {
         this.tempFile = File.createTempFile( "ods", ".xml" );
         this.tempStream = new BufferedOutputStream( new FileOutputStream( tempFile ) );
         this.tempWriter = createXmlWriter( tempStream );
      }
      catch( Exception e )
      {
         throw ReportExceptions.wrap( e );
      }
      this.writer = tempWriter;
      bodyWriter.writeBodyStart();
   }

   /**
    * Finishes the body in the temp file, switches back to rootWriter and writes the remaining
    * parts with the styles collected while the body was written. The manifest goes last so that it
    * reflects the thumbnail flag and every picture added earlier, and closing zipStream finishes
    * the archive and the caller's stream.
    */
   void endDocument()
       throws ReportException2
   {
      bodyWriter.endBody();
      writer = rootWriter;
      bodyWriter.setDateStyles( objectCache.getStyles() );
      bodyWriter.setCellStyles( cellStyleCache.getStyles() );
      bodyWriter.setTextStyles( tableStyleCache.getStyles() );
      bodyWriter.setRowStyles( rowStyleCache.getStyles() );
      bodyWriter.setColumnStyles( columnStyleCache.getStyles() );
      // Sorted once and shared by the content and styles parts, so both declare the same fonts in
      // the same order.
      List list = StyleRegistry.sortByName( fontFaces.values() );

      bodyWriter.setFontFaces( list );
      bodyWriter.setPageStyles( drawStyleCache.getStyles() );
      bodyWriter.setMasterStyles( paragraphStyleCache.getStyles() );
      bodyWriter.setAutoStyles( styleCache.getStyles() );
      bodyWriter.write();
      stylesWriter.setFontFaceDecls( list );
      stylesWriter.setCommonStyles( annotationCache.getStyles() );
      stylesWriter.setObjectStyles( frameStyleCache.getStyles() );
      stylesWriter.write();
      metaWriter.setTableCount( sheetCount );
      metaWriter.setCellCount( tableCount );
      metaWriter.setObjectCount( groupCount );
      metaWriter.write();
      // Added before the manifest is written so that setHasThumbnail is reflected in it.
      if( thumbnail != null )
      {
         addStreamEntry( THUMBNAIL_ENTRY, new ByteArrayInputStream( thumbnail ) );
         packageWriter.setHasThumbnail( true );
      }
      packageWriter.write();
      try
      {
         zipStream.close();
      }
      catch( IOException e )
      {
         throw ReportExceptions.wrap( e );
      }
   }

   TableElement createSheet( String name, int[] colWidths )
       throws ReportException2
   {
      // The widths are kept in the shared field, so later sheets created through createSheetWriter
      // reuse them until they are changed.
      this.columnWidths = colWidths;
      return createSheetWriter( name );
   }

   TableElement createSheetWriter( String name )
       throws ReportException2
   {
      // Every sheet is counted, even when its table style matches one already cached.
      incrementSheetCount();
      TableStyle sheetContext = createSheetContext();
      // The instance returned by the registry, not sheetContext, is passed on to the body writer.
      TableStyle context = cacheTableStyle( sheetContext );
      return bodyWriter.startTable( name, context, columnWidths );
   }

   TableStyle createSheetContext()
   {
      return new TableStyle( this );
   }

   /**
    * Row and column styles are registered at once and the registry's instance is returned; the
    * other factories below return unregistered objects, which callers register through the
    * matching cache* method.
    */
   TableRowStyle rowStyle( int height )
   {
      return cacheRowStyle( new TableRowStyle( this, height ) );
   }

   TableColumnStyle columnStyle( int width )
   {
      return cacheColumnStyle( new TableColumnStyle( this, width ) );
   }

   TableCellStyle cellStyle( DataStyle numberType )
   {
      return new TableCellStyle( this, numberType );
   }

   TableCellStyle createCellWriter()
   {
      return new TableCellStyle( this );
   }

   DashStyle dashStyle( CellBorder.LineStyle lineStyle, float lineWidth )
   {
      return new DashStyle( this, lineStyle, lineWidth );
   }

   GraphicStyle graphicStyle( float lineWidth, int color )
   {
      // Each GraphicStyle factory fixes the GraphicType; the two DRAW overloads differ only in
      // whether a line style is given.
      return new GraphicStyle( this, GraphicStyle.GraphicType.DRAW, lineWidth, color );
   }

   GraphicStyle graphicStyle( CellBorder.LineStyle lineStyle, float lineWidth, int color )
   {
      return new GraphicStyle( this, GraphicStyle.GraphicType.DRAW, lineStyle, lineWidth, color );
   }

   GraphicStyle textGraphicStyle( int faceIndex )
   {
      return new GraphicStyle( this, GraphicStyle.GraphicType.TEXT, faceIndex );
   }

   GraphicStyle solidFillStyle( int color )
   {
      return new GraphicStyle( this, GraphicStyle.GraphicType.FILL_SOLID, color );
   }

   GraphicStyle gradientFillStyle( String value )
   {
      return new GraphicStyle( this, GraphicStyle.GraphicType.FILL_GRADIENT, value );
   }

   GraphicStyle bitmapFillStyle( String href )
   {
      return new GraphicStyle( this, GraphicStyle.GraphicType.FILL_BITMAP, href );
   }

   GraphicStyle imageFillStyle()
   {
      return new GraphicStyle( this, GraphicStyle.GraphicType.FILL_IMAGE );
   }

   TextStyle2 textStyle( TextStyle style )
   {
      return new TextStyle2( this, style );

   }

   TextStyle2 textStyle( String fontName, float height, int color, boolean bold,
                         boolean italic, boolean underline, boolean strikethrough )
   {

      return new TextStyle2( this, fontName, height, color, bold, italic, underline, strikethrough );
   }

   TextStyle2 textStyle()
   {
      return new TextStyle2( this );
   }

   NumberStyle numberStyle( com.inet.report.graphics.NumberStyle cellFormat )
   {
      // The number, currency, percentage, text, boolean, date and time factories all take
      // documentLocale, so setDocumentLocale has to run before them or they receive null.
      return new NumberStyle( this, documentLocale, cellFormat );
   }

   CurrencyStyle currencyStyle( com.inet.report.graphics.NumberStyle cellFormat )
   {
      return new CurrencyStyle( this, documentLocale, cellFormat );
   }

   PercentageStyle percentageStyle( com.inet.report.graphics.NumberStyle format )
   {
      return new PercentageStyle( this, documentLocale, format );
   }

   NumberTextContent createFontWriter()
   {
      return new NumberTextContent( this, documentLocale );
   }

   BooleanStyle booleanStyle( BooleanFormat format )
   {
      return new BooleanStyle( this, documentLocale, format );
   }

   DateStyle dateStyle( CellStyle getStyle )
   {
      return new DateStyle( this, documentLocale, getStyle );
   }

   DateTimeStyle dateTimeStyle( IndexedName dateFmt, CellStyle dateStyle, CellFormat timeFormat )
   {
      return new DateTimeStyle( this, documentLocale, dateFmt, dateStyle, timeFormat );
   }

   TimeStyle timeStyle( CellFormat format )
   {
      return new TimeStyle( this, documentLocale, format );
   }

   DataStyle cacheNumberStyle( DataStyle style )
   {
      return (DataStyle) objectCache.addStyle( style );
   }

   ParagraphStyle paragraphStyle()
   {
      return new ParagraphStyle( this );
   }

   LinearGradientStyle linearGradient( Paint gradient )
   {
      return new LinearGradientStyle( this, gradient );
   }

   RadialGradientStyle radialGradient( RadialGradientPaint radialGradient, Rectangle2D frame )
   {
      return new RadialGradientStyle( this, radialGradient, frame );
   }

   ImageFill imageFill( TexturePaint texturePaint )
   {
      return new ImageFill( this, texturePaint );
   }

   TableStyle cacheTableStyle( TableStyle context )
   {
      return (TableStyle) styleCache.addStyle( context );
   }

   TableRowStyle cacheRowStyle( TableRowStyle style )
   {
      return (TableRowStyle) columnStyleCache.addStyle( style );
   }

   TableColumnStyle cacheColumnStyle( TableColumnStyle style )
   {
      return (TableColumnStyle) rowStyleCache.addStyle( style );
   }

   TableCellStyle cacheCellStyle( TableCellStyle style )
   {
      return (TableCellStyle) tableStyleCache.addStyle( style );
   }

   TextStyle2 cacheTextStyle( TextStyle2 style )
   {
      return (TextStyle2) cellStyleCache.addStyle( style );
   }

   GraphicStyle cacheGraphicStyle( GraphicStyle style )
   {
      return (GraphicStyle) drawStyleCache.addStyle( style );
   }

   DashStyle cacheDashStyle( DashStyle style )
   {
      return (DashStyle) frameStyleCache.addStyle( style );
   }

   ParagraphStyle cacheParagraphStyle( ParagraphStyle style )
   {
      return (ParagraphStyle) paragraphStyleCache.addStyle( style );
   }

   GenericStyle cacheGenericStyle( GenericStyle style )
   {
      return (GenericStyle) annotationCache.addStyle( style );
   }

   /**
    * Resolves the logical name first and declares each resolved name once. With default
    * configuration, "SansSerif" resolves to "Arial", which initFontFaces already declared, so
    * nothing is added and "Arial" is returned; an unmapped "Verdana" gets a new declaration and is
    * returned unchanged.
    */
   String registerFontFace( String fontName )
   {
      String name = resolveFontName( fontName );
      Style fontDecl = fontFaces.get( name );
      if( fontDecl == null )
      {
         fontDecl = new FontFaceDecl( this, name, name );
         fontFaces.put( name, fontDecl );
      }

      return name;
   }

   String resolveFontName( String fontName )
   {
      // Names without a mapping pass through unchanged.
      String name = fontNames.get( fontName );
      if( name == null )
      {
         name = fontName;
      }
      return name;
   }

   Map<String, String> getFontNameMap()
   {
      // Returns the live map, so changes made by a caller affect later resolution.
      return this.fontNames;
   }

   /**
    * Maps the three logical Java families to configured names, falling back to Courier New, Times
    * New Roman and Arial when the configuration has no value.
    */
   private void initFontNames()
   {
      Configuration config = ReportEnvironment.config;
      this.fontNames.put( FONT_MONOSPACED, config.get( ConfigProperty.fontMappingXlsMonospaced.getKey(), FONT_COURIER_NEW ) );
      this.fontNames.put( FONT_SERIF, config.get( ConfigProperty.fontMappingXlsSerif.getKey(), FONT_TIMES_NEW_ROMAN ) );
      this.fontNames.put( FONT_SANS_SERIF, config.get( ConfigProperty.fontMappingXlsSansSerif.getKey(), FONT_ARIAL ) );
   }

   /**
    * These four faces are declared in every document whether or not anything uses them, because
    * endDocument writes all entries of fontFaces.
    */
   private void initFontFaces()
   {
      this.fontFaces.put( FONT_ARIAL, new FontFaceDecl( this, FONT_ARIAL, FONT_ARIAL ) );
      this.fontFaces.put( "Lucida Sans Unicode", new FontFaceDecl( this, "Lucida Sans Unicode", "Lucida Sans Unicode" ) );
      this.fontFaces.put( "SimSun", new FontFaceDecl( this, "SimSun", "SimSun" ) );
      this.fontFaces.put( "Tahoma", new FontFaceDecl( this, "Tahoma", "Tahoma" ) );
   }

   String addImageEntry( byte[] image )
   {
      // The manifest allocates the entry path for a PNG, and the bytes are written under it;
      // elements reference the returned path.
      String uri = packageWriter.addPicture( "text/png" );
      addStreamEntry( uri, new ByteArrayInputStream( image ) );
      return uri;
   }

   String addImage( Image image )
   {
      // Converts the AWT image to PNG first, so pictures added here are stored as PNG.
      byte[] pngBytes = PngConverter.toPngBytes( image );
      return addImageEntry( pngBytes );
   }

   /**
    * Opens an empty level-9 entry, copies the input one byte at a time straight into zipStream,
    * closes the input even on failure and then closes the entry; I/O errors become
    * IllegalArgumentException.
    */
   void addStreamEntry( String target, InputStream stream )
   {
      addEmptyEntry( target );
      try
      {
         int i;
         while( (i = stream.read()) != -1 )
         {
            zipStream.write( i );
         }
      }
      catch( IOException e )
      {
         throw new IllegalArgumentException( e );
      }
      finally
      {
         if( stream != null )
         {
            try
            {
               stream.close();
            }
            catch( IOException e )
            {
               throw new IllegalArgumentException( e );
            }
         }
      }
      closeZipEntry();
   }

   void incrementSheetCount()
   {
      sheetCount++;
   }

   void incrementTableCount()
   {
      tableCount++;
   }

   void incrementGroupCount()
   {
      groupCount++;
   }

   byte[] getThumbnail()
   {
      return thumbnail;
   }

   void setThumbnail( byte[] thumbnail )
   {
      this.thumbnail = thumbnail;
   }

   Locale getLocale()
   {
      return locale;
   }

   void setLocale( Locale locale )
   {
      this.locale = locale;
   }

   Locale getDocumentLocale()
   {
      return documentLocale;
   }

   void setDocumentLocale( Locale documentLocale )
   {
      this.documentLocale = documentLocale;
      // Also builds a NumberTextContent for the new locale, registers it in the number-style cache
      // and keeps the registry's instance as the page settings, so each call replaces them.
      this.setPageSettings( cacheNumberStyle( new NumberTextContent( this, documentLocale ) ) );
   }

   void setColumnWidths( int[] widths )
   {
      this.columnWidths = widths;
      debugColumns( widths );
   }

   /**
    * Logs each width with the running right edge; for widths {1440, 720} it prints the positions
    * 1440 and 2160.
    */
   private void debugColumns( int[] widths )
   {
      if( ReportHelper.isDebug() )
      {
         ReportHelper.debug( "**********************************************" );
         ReportHelper.debug( "columnWidths[twips]\t\t\tposition[twips]" );
         int position = 0;
         for( int i = 0; i < widths.length; i++ )
         {
            position += widths[i];
            if( ReportHelper.isDebug() )
            {
               ReportHelper.debug( "c[" + i + "] " + widths[i] + "\t\t\t\t" + position );
            }
         }
         ReportHelper.debug( "**********************************************" );
      }
   }

   void setPageSettings( DataStyle pageStyle )
   {
      this.pageSettings = pageStyle;
   }

   DataStyle getPageSettings()
   {
      return pageSettings;
   }

   TextBoxElement createTextBox( GraphicStyle drawStyle, String url, String linkName, String text, Rectangle2D frame, AffineTransform textTransform )
   {
      // objectIndex++ gives each text box and image element its own index in creation order.
      return new TextBoxElement( this, drawStyle, url, linkName, text, frame, textTransform, objectIndex++ );
   }

   ImageElement createImageElement( GraphicStyle drawStyle, String href, byte[] bytes, Rectangle bounds, AffineTransform textTransform, String previewTag )
   {
      return new ImageElement( this, drawStyle, href, bytes, bounds, textTransform, previewTag, objectIndex++ );
   }

   void setCreationDate( Date created )
   {
      // Metadata is forwarded to the meta part, which writes it during endDocument.
      this.metaWriter.setCreationDate( created );
   }

   void setAuthor( String author )
   {
      this.metaWriter.setAuthor( author );
   }

   void setKeywords( String keywords )
   {
      this.metaWriter.setKeywords( keywords );
   }

   void setComments( String comments )
   {
      this.metaWriter.setComments( comments );
   }

   void setSubject( String subject )
   {
      this.metaWriter.setSubject( subject );

   }

   String getTitle()
   {
      return title;
   }

   void setTitle( String title )
   {
      this.title = title;
   }

   void setGroupingEnabled( boolean grouping )
   {
      this.bodyWriter.setHasGraphicStyle( grouping );
   }

   /**
    * Fixes the date to the time of the first call and keeps it, so later calls and every ZIP entry
    * share it; setDate can still replace it, and after setDate(null) the next call takes the
    * current time again.
    */
   Date getDateOrNow()
   {
      if( date == null )
      {
         this.date = new Date();
      }
      return date;
   }

   void setDate( Date date )
   {
      this.date = date;
   }

   int getGroupLevel()
   {
      return groupLevel;
   }

   public void setGroupLevel( int groupLevel )
   {
      this.groupLevel = groupLevel;
   }

   boolean isGroupsEnabled()
   {
      return cellTruncate;
   }

   public void setCellTruncate( boolean cellTruncate )
   {
      this.cellTruncate = cellTruncate;
   }

   public void setCellDistribution( @Nullable OverflowMode cellDistribution )
   {
      // null is accepted and handed back as is by getCellDistribution.
      this.cellDistribution = cellDistribution;
   }

   @Nullable
   public OverflowMode getCellDistribution()
   {
      return cellDistribution;
   }

   boolean isFirstGroupAsSheets()
   {
      return firstGroupAsSheets;
   }

   public void setFirstGroupAsSheets( boolean firstGroupAsSheets )
   {
      this.firstGroupAsSheets = firstGroupAsSheets;
   }

   /**
    * The values are stored as given, with no conversion or checks.
    */
   public void setPageLayout( int pageWidth, int pageHeight, boolean landscape,
                              int marginTop, int marginLeft, int marginBottom, int marginRight )
   {
      this.pageWidth = pageWidth;
      this.pageHeight = pageHeight;
      this.landscape = landscape;
      this.marginTop = marginTop;
      this.marginLeft = marginLeft;
      this.marginBottom = marginBottom;
      this.marginRight = marginRight;
   }

   public int getPageWidth()
   {
      return pageWidth;
   }

   public int getPageHeight()
   {
      return pageHeight;
   }

   public boolean isLandscape()
   {
      return landscape;
   }

   public int getMarginTop()
   {
      return marginTop;
   }

   public int getMarginLeft()
   {
      return marginLeft;
   }

   public int getMarginBottom()
   {
      return marginBottom;
   }

   public int getMarginRight()
   {
      return marginRight;
   }
}
