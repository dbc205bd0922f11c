/*
 * Plugs documents into a drive: it decides which entries count as documents, names their type,
 * renders a thumbnail of the first page and extracts search text and metadata. Acceptance asks the
 * document reader for its supported extensions, but type names come from a fixed extension set, so
 * an accepted extension outside that set gets a null type name. getThumbnail reads the entry
 * through PdfDriveEntrySource, which pulls bytes from the entry's random access feature.
 * getFileTypeHandler builds a PdfEntryHandler that parses the stored content once, in its
 * constructor, and then serves the cached text and metadata.
 */
package com.inet.pdfc.webgui.server.drive;

import com.inet.drive.api.DriveEntry;
import com.inet.drive.api.DriveFileTypeHandler;
import com.inet.drive.api.feature.Content;
import com.inet.drive.api.feature.MetaData;
import com.inet.drive.api.feature.MetaKey;
import com.inet.drive.api.feature.RandomAccess;
import com.inet.drive.api.feature.Thumbnail;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.config.PersistencePdfSource;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.generator.filter.ConvertFilter;
import com.inet.pdfc.model.Document;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.EnumerationProgress;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.plugin.DocumentReader;
import com.inet.pdfc.plugin.interfaces.DocumentFactory;
import com.inet.pdfc.util.TextExtractor;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.RandomAccessRead;
import com.inet.plugin.image.PreviewGenerator;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.imageio.ImageIO;

/**
 * Handler for PDF/DOCX/Text/Image files
 */
public class PdfFileTypeHandler implements DriveFileTypeHandler
{

  /**
   * Only getFileTypeName uses this set, to look up a localized name under "filetype." plus the
   * extension; acceptance relies on the reader's own list instead.
   */
  private static final Set<String> SUPPORTED_EXTENSIONS = new HashSet<>(Arrays.asList("pdf", "docx", "txt", "jpeg", "jpg", "png"));

  @Override
  public String getExtensionName()
  {
    return "pdfc.drive.documenthandler";
  }

  /**
   * @see DriveFileTypeHandler#acceptFileTyp(DriveEntry)
   */
  @Override
  public boolean acceptFileTyp( @Nonnull DriveEntry driveEntry )
  {
    @Nonnull
    String name = driveEntry.getName();
    // The extension is the text after the last dot, lowercased, so "Report.Final.PDF" yields
    // "pdf"; a name with no dot is rejected.
    int lastIndexOf = name.lastIndexOf( '.' );
    if( lastIndexOf < 0 )
    {
      return false;
    }
    String extension = name.substring( lastIndexOf + 1 ).toLowerCase();
    Set<String> supportedFileExtensions = DocumentReader.getInstance().getSupportedFileExtensions();
    // Dropping "zip" keeps archives from being handled as documents even when the reader can open
    // them.
    supportedFileExtensions.remove( "zip" );
    return supportedFileExtensions.contains( extension );
  }

  /**
   * @see com.inet.drive.api.DriveFileTypeHandler#getFileTypeName(com.inet.drive.api.DriveEntry)
   */
  @Override
  public String getFileTypeName( DriveEntry driveEntry )
  {
    // A null entry or a name without a dot gives null, meaning this handler supplies no type name.
    if( driveEntry == null )
    {
      return null;
    }
    String name = driveEntry.getName();
    int lastIndexOf = name.lastIndexOf( '.' );
    if( lastIndexOf < 0 )
    {
      return null;
    }
    String extension = name.substring( lastIndexOf + 1 ).toLowerCase();
    if( SUPPORTED_EXTENSIONS.contains( extension ) )
    {
      return PDFCWebGuiServerPlugin.MSG_SERVER.getMsg( "filetype." + extension );
    }
    else
    {
      return null;
    }
  }

  /**
   * @see DriveFileTypeHandler#getFileTypeHandler(com.inet.persistence.PersistenceEntry, com.inet.drive.api.DriveEntry)
   */
  @Override
  public FileTypeDriveEntryHandler getFileTypeHandler( PersistenceEntry contentEntry, DriveEntry driveEntry )
  {
    return new PdfEntryHandler( contentEntry, driveEntry );
  }

  /**
   * @see DriveFileTypeHandler#getThumbnail(DriveEntry, Thumbnail.Size, boolean)
   */
  @Override
  public PreviewGenerator.ImagePreview getThumbnail( DriveEntry driveEntry, Thumbnail.Size size, boolean requireExactSize ) throws IOException
  {
    // PdfDriveEntrySource reads content only through the RandomAccess feature, so an entry without
    // it cannot be rendered.
    if( !driveEntry.hasFeature( RandomAccess.class ) )
    {
      return null;
    }

    final PdfDriveEntrySource entrySource = new PdfDriveEntrySource( driveEntry );
    try(Document doc = DocumentReader.getInstance().readDocument( entrySource ))
    {
      // Only the first element of the page enumeration is used; a null page means there is nothing
      // to render, so no thumbnail is returned.
      Page p = doc.getPages( null, 0, -1 ).nextElement();
      if( p == null )
      {
        return null;
      }

      float width = p.getWidth();
      float height = p.getHeight();
      int expectedSize = size.getSize();
      int resultWidth = (int)width;
      int resultHeight = (int)height;
      // Scales down only, keeping the aspect ratio: a 612x792 page with expected size 200 gives
      // ratio 200/792 ≈ 0.2525 and a result of 154x200, while a page within the limit keeps its
      // own size.
      if( width > expectedSize || height > expectedSize )
      {
        double expectedRatio = width > height ? expectedSize / width : expectedSize / height;
        resultWidth = (int)(width * expectedRatio);
        resultHeight = (int)(height * expectedRatio);
      }

      // render the page at twice the target size
      final BufferedImage image = p.getImage( resultWidth * 2, resultHeight * 2, null, true, true );
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      // The preview reports the size of the rendered image, which is twice the scaled size, and
      // encodes it as PNG again on each getData or writeTo call.
      return new PreviewGenerator.ImagePreview( image.getWidth(), image.getHeight(), "png", stream )
      {

        @Override
        public byte[] getData()
        {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          try
          {
            ImageIO.write( image, "png", baos );
          }
          catch( IOException e )
          {
            // If encoding fails, getData returns null instead of throwing.
            return null;
          }
          return baos.toByteArray();
        }

        @Override
        public void writeTo( OutputStream out ) throws IOException
        {
          ImageIO.write( image, "png", out );
        }
      };

    }
    catch( DocumentFactory.PasswordException e )
    {
      // A password-protected document yields no thumbnail, while any other reader failure reaches
      // the caller wrapped in an IOException.
      return null;
    }
    catch( PdfcException e )
    {
      throw new IOException( e );
    }
  }

  /**
   * @see DriveFileTypeHandler#getFileSpecificDiff(DriveEntry, DriveEntry)
   */
  @Override
  public Object getFileSpecificDiff( DriveEntry older, DriveEntry newer )
  {
    // Document entries have no file-specific diff.
    return null;
  }

  /**
   * Collects the search text and the meta data of a document
   */
  private static class PdfEntryHandler implements FileTypeDriveEntryHandler
  {
    /**
     * Stays "pdf" only for names without a dot; otherwise the constructor replaces it with the
     * lowercased extension.
     */
    private String type = "pdf";

    /**
     * Null when reading fails or the document is password-protected; it is the empty string only
     * for zero-size content.
     */
    private String content;

    /**
     * Raw document metadata, which getMetaData maps to drive keys; it stays null when nothing
     * could be read.
     */
    private Map<String, String> metaData;

    /**
     * All parsing happens here, eagerly, so creating the handler costs a full text extraction of
     * the stored content.
     */
    public PdfEntryHandler( @Nonnull PersistenceEntry contentEntry, @Nonnull DriveEntry entry )
    {
      String name = entry.getName();
      int lastIndexOf = name.lastIndexOf( '.' );
      if( lastIndexOf >= 0 )
      {
        type = name.substring( lastIndexOf + 1 ).toLowerCase();
      }
      // Zero-size content is not parsed, so metaData stays null and getMetaData reports only the
      // file type.
      if( contentEntry.size() == 0 )
      {
        // empty content is not parsed
        content = "";
        return;
      }

      // read meta data
      try( Document document =
                   DocumentReader.getInstance().readDocumentReduced( new PersistencePdfSource(
                                                                                              contentEntry,
                                                                                              entry.getName() ),
                                                                     new DocumentFactory.FEATURE[]{ DocumentFactory.FEATURE.text } ) )
      {
        metaData = document.getMetaData();
        EnumerationProgress pages = document.getPages( null, 0, -1 );
        StringBuilder text = new StringBuilder();
        ConvertFilter filter = new ConvertFilter( new DefaultProfile(), null );
        TextExtractor te = new TextExtractor( new DefaultProfile() );
        while( pages.hasMoreElements() )
        {
          Page page = pages.nextElement();
          // Each page is reduced to its text elements, which ConvertFilter sorts or filters and
          // TextExtractor turns into page text; the pages are appended with no separator.
          List<DrawableElement> elements =
                                         page.getElementList().getList().stream().filter( e -> e.getType() == ElementType.Text )
                                             .collect( Collectors.toList() );
          text.append( te.createPageDescription( filter.sortOrFilterPage( page.getPageIndex(),
                                                                          elements, true, null ) ).getContent() );
          // The limit is checked after each whole page, so the collected text can exceed one
          // million characters by up to one page.
          if( text.length() > 1000000 )
          {
            break; // stop collecting text after about one million characters
          }
        }

        content = text.toString();
      }
      catch( DocumentFactory.PasswordException e )
      {
        // password protected documents are skipped
      }
      catch( Exception e )
      {
        // log and continue without text content
        PDFCCore.LOGGER_CORE.debug( "Cannot read meta data for document '" + name + "' because of an error:", e );
      }
    }

    /**
     * @see FileTypeDriveEntryHandler#getTextForSearch()
     */
    @Override
    public String getTextForSearch()
    {
      return content;
    }

    /**
     * The file type is always included; title, author and producer are copied when present. Dates
     * must be numeric strings for Long.valueOf, and a non-numeric date is logged at debug level
     * and left out.
     */
    @Override
    public Map<MetaKey<?>, Object> getMetaData()
    {
      Map<MetaKey<?>, Object> metaMap = new HashMap<>();
      metaMap.put( MetaData.FILETYPE, type );
      if( metaData != null )
      {
        if( metaData.get( "title" ) != null )
        {
          metaMap.put( MetaData.TITLE, metaData.get( "title" ) );
        }
        if( metaData.get( "author" ) != null )
        {
          metaMap.put( MetaData.AUTHOR, metaData.get( "author" ) );
        }
        if( metaData.get( "producer" ) != null )
        {
          metaMap.put( MetaData.PRODUCER, metaData.get( "producer" ) );
        }
        if( metaData.get( "creationDate" ) != null )
        {
          try
          {
            metaMap.put( MetaData.CREATE, Long.valueOf( metaData.get( "creationDate" ) ) );
          }
          catch( Exception e )
          {
            PDFCCore.LOGGER_CORE.debug( e );
          }
        }
        if( metaData.get( "modifiedDate" ) != null )
        {
          try
          {
            metaMap.put( MetaData.MODIFIED, Long.valueOf( metaData.get( "modifiedDate" ) ) );
          }
          catch( Exception e )
          {
            PDFCCore.LOGGER_CORE.debug( e );
          }
        }
      }
      return metaMap;
    }
  }

  /**
   * Pdf Source, that reads data directly from the DriveEntry
   */
  private static class PdfDriveEntrySource extends PdfSource
  {
    private DriveEntry driveEntry;

    /**
     * The entry must have a Content feature, because its size is read here when the source is
     * built.
     */
    public PdfDriveEntrySource( DriveEntry driveEntry )
    {
      super( driveEntry.getName(), driveEntry.getPath(), driveEntry.getLastModified(),
             driveEntry.getFeature( Content.class ).getSize() );
      this.driveEntry = driveEntry;
    }

    @Override
    public RandomAccessRead getContent() throws IOException
    {
      // Reads go straight to the entry's random access feature on each call instead of being
      // buffered by the source.
      return driveEntry.getFeature( RandomAccess.class ).getRandomAccess();
    }
  }
}
