package com.inet.report.font3;

import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.graphics.AbstractPageRenderer;
import com.inet.report.graphics.DocumentInfo;
import com.inet.report.graphics.GraphicsProvider;
import com.inet.report.graphics.LayoutSettings;
import com.inet.report.pdf.encrypt.PdfCryptoUtil;
import com.inet.report.pdf.encrypt.PdfEncryptor;
import com.inet.report.pdf.encrypt.PdfEncryptorFactory;
import com.inet.report.pdf.objects.PdfDocumentContext;
import com.inet.report.pdf.objects.PdfPage;
import com.inet.report.pdf.objects.SignatureDictionary;
import com.inet.report.tagging.tree.StructTreeBuilder;

import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * A export to write PDF documents.
 * <p>
 * The PDF file format is made of up 4 parts:
 * <ol>
 * <li>A header line which invidates the format and version
 * <li>A body which consist of a series of PDF objects
 * <li>A cross reference table used to access the file directly.
 * <li>A trailer giving the location of te cross reference table
 *     and any neccessary additional startup information
 * </ol>
 */
public class PdfExporter extends AbstractPageRenderer
{

    /**
     * Property to select the navigation view of the PDF. Valid values are 'bookmarks' and 'pages'.
     */
    public static final String NAV_VIEW = "navview";

    //bookmarks and thumbnails
    //if value = 'bookmarks' - Display PDF with Bookmarks on Open
    //if value = 'pages' - Display PDF with Thumbnails on Open

    public static final String BOOKMARKS = "bookmarks";

    public static final String PAGES = "pages";

    /**
     * owner password of the document. Only the owner of the PDF can open the file and has control
     * about the access constraints of the file
     */
    public static final String OWNER_PASSWORD = "opass";

    /**
     * the password which is requested by a PDF reader to view the document
     */
    public static final String USER_PASSWORD = "upass";

    /**
     * The algorithm for the PDF document encoding.
     */
    public static final String ALG_TYPE = "algtype";

    /**
     * Whether the metadata should be encrypted as well. The metadata is encrypted unless the value is "false".
     */
    public static final String ENCRYPT_META = "encryptmeta";

    /**
     * Create a PDF/A document, an ISO 19005 standard version of PDF appropriate for the long-term archiving of documents.
     * The parameter value have to be "true" or "false". Encrypted documents can not be exported as PDF/A.
     */
    public static final String PDFA = "pdfa";

    /**
     * The optimization method to allow a deferred processing of the document as soon as the first page is recieved.
     */
    public static final String FAST_WEB_VIEW = "fastwebview";

    /**
     * This option controls if the pdf export uses tags to embed more information like the text of Glyphs or the BoundingBox of Glyphs.
     * By default the option depends on the settings of the document.
     */
    public static final String PDF_TAGS = "pdftags";

    private PdfWriter writer;

    private PdfDocumentContext      context;
    private PdfGraphicsProvider    pageWriter;
    private PageFontMetricsFactory resourceWriter;

    private PdfEncryptor encryption;

    private boolean encrypted = false;

    private boolean printAllowed;

    private boolean copyAllowed;

    private Date creationDate;

    private boolean modifyAllowed;

    /**
     * Stays null until the first prepareOutput and goes back to null after each flushPage.
     * prepareOutput reads null as "first page" and writes the file header into that page's buffer.
     */
    private OutputBuffer pageBuffer = null;

    /**
     * Running total of bytes handed to getPages(). It is where the next page's data starts in the
     * output, and it is used for the offset passed to signing.
     */
    private int          bytesWritten;
    /**
     * Non-null only when the fast web view property is "true". Pages are then collected and
     * written all at once in endDocument instead of being flushed one by one.
     */
    private DocumentWriter fastWebWriter;

    /**
     * May be null. It is kept because setDocumentInfo and setupEncryption read it later, so
     * setProperties must run before setDocumentInfo for the PDF/A and encryption options to apply.
     */
    private Properties props;

    private PdfPage pageStream;

    /**
     * Constructs a new PDF renderer
     *
     * @param options the options of the PDF export
     */
    public PdfExporter( PdfOptions options )
    {
        // The writer is created first because the context, page writer and font factory below all
        // come from it or depend on it.
        writer = new PdfWriter( options );
        context = writer.getEnvironment();
        pageWriter = new PdfGraphicsProvider( writer, context );
        resourceWriter = new PageFontMetricsFactory( context.getObjectFactory(), pageWriter, context.getSettings().isEmbedSymbolFonts() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GraphicsProvider getRenderer()
    {
        return pageWriter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LayoutSettings getTableWriter()
    {
        return resourceWriter;
    }

    /**
     * {@inheritDoc}
     * <br>Additionally reads the navigation, fast web view and tagging options.
     */
    @Override
    public void setProperties( Properties props )
    {
        super.setProperties( props );
        this.props = props;
        applyNavigation( props );

        // The tagging default comes from the settings. Only the exact, case-sensitive values
        // "true" and "false" override it; any other value keeps the default.
        boolean pdfTags = context.getSettings().isOutlineFonts();
        if( props != null )
        {
            String fastWebViewProperty = props.getProperty( FAST_WEB_VIEW, "false" );
            boolean useFastWeb = "true".equalsIgnoreCase(fastWebViewProperty);
            context.getSettings().setUnicodeText(useFastWeb);
            if( useFastWeb )
            {
                //we will not write any pages immediately but store a list of pages instead
                //if all pages are available they will be written in the correct format
                fastWebWriter = new DocumentWriter(context);
            }
            String pdfTagsProperty = props.getProperty( PDF_TAGS );
            if( "true".equals(pdfTagsProperty) )
            {
                pdfTags = true;
            }
            else if( "false".equals(pdfTagsProperty) )
            {
                pdfTags = false;
            }
        }
        // The builder is stored in the context so that startDocument can find it through
        // getCurrentPage and attach its tree to the painter.
        if( pdfTags )
        {
            StructTreeBuilder currentPage = new StructTreeBuilder( context );
            context.setCurrentPage( currentPage );
            pageWriter.setStructTreeBuilder( currentPage );
        }
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public void setDocumentInfo( DocumentInfo metaData )
    {
        super.setDocumentInfo( metaData );
        writer.setDataSource( metaData );

        // These flags and the creation date must be set before setupEncryption, which reads them.
        printAllowed = metaData.isPrintable();
        modifyAllowed = metaData.isReadOnly();
        copyAllowed = metaData.isEncrypted();
        creationDate = metaData.getPrinted();
        // setupEncryption calls getTime on this date, so it must not be null; the current time is
        // the fallback.
        if( creationDate == null )
        {
            creationDate = new Date();
        }

        // This must run before the PDF/A check below, because it is what sets the encrypted flag.
        setupEncryption(); //also initializes the writer

        if( props == null )
        {
            return;
        }
        if( "true".equalsIgnoreCase( props.getProperty( PDFA, "false" ) ) )
        {
            // For an encrypted document the error is only logged. The export continues encrypted
            // and without the PDF/A setting.
            if( encrypted )
            {
                ReportHelper.error( "Documents which are encrypted or constraint the access to their content can not be exported in PDF/A format" );
            }
            else
            {
                context.getSettings().setPdfA( true );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startPage( int pageWidth, int pageHeight, boolean landscape, int marginTop, int marginBottom, int marginLeft, int marginRight )
    {
        super.startPage( pageWidth, pageHeight, landscape, marginTop, marginBottom, marginLeft, marginRight );
        writer.setPageLayout( pageWidth, pageHeight, marginLeft, marginTop );
    }

    /**
     * {@inheritDoc}<br>Starts the PDF output.
     * @throws ReportException2 an error occurred while writing the PDF file
     */
    @Override
    public void startDocument() throws ReportException2
    {
        super.startDocument();
        writer.start();
        // Offsets are counted from the start of this document, so the counter restarts at 0 after
        // the writer has started.
        bytesWritten = 0;
        // The builder is non-null only when setProperties enabled tagging.
        StructTreeBuilder currentPage = context.getCurrentPage();
        if( currentPage != null )
        {
            StructTreeBuilder tagTree = currentPage;
            writer.getPainter().setStructTreeRoot(tagTree.getTree());
            DocumentInfo documentInfo = getContext();
            if (documentInfo != null)
            {
                Locale defaultLocale = documentInfo.getDefaultLocale();
                if (defaultLocale != null)
                {
                    // Locale.toLanguageTag gives the language and country joined by a hyphen, for
                    // example "en-US".
                    String language = defaultLocale.toLanguageTag();
                    writer.getPainter().setLanguage(language);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     * @throws ReportException2 an error occurred while writing the PDF file
     */
    @Override
    public void prepareOutput() throws ReportException2
    {
        super.prepareOutput();
        boolean writeHeader = pageBuffer == null;
        if( !writeHeader )
        {
            // Earlier pages are flushed with pageFinished false, so finishPage is called only for
            // the last page, from endDocument.
            flushPage( false );
        }
        pageStream = pageWriter.newPage();
        pageBuffer = new OutputBuffer();
        // In fast web mode no header goes into the page buffer; the document writer produces the
        // whole file in endDocument.
        if (fastWebWriter != null)
        {
            fastWebWriter.addPage(pageStream);
        }
        else if( writeHeader )
        {
            //the header is written into the buffer of the first page
            writer.writeHeader( pageBuffer );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endPage() throws ReportException2
    {
        super.endPage();
    }

    /**
     * writes the current page out to the output stream
     * @param pageFinished indicates if the page is finished
     * @throws ReportException2 if the buffered page stream can not be written
     */
    private void flushPage( boolean pageFinished ) throws ReportException2
    {
        if (pageFinished)
        {
            pageWriter.finishPage();
        }
        pageWriter.endPage();
        if (fastWebWriter == null)
        {
            // This is the number of blocks already stored plus one. For example, with 2 stored it
            // is 3.
            int elementCount = getPages().getPageCount()+1;
            // The count of bytes already stored is passed because that is where this buffer begins
            // in the output.
            writer.writeElements(pageBuffer, elementCount, bytesWritten);
            byte[] data = pageBuffer.toByteArray();
            getPages().setGroupTree2(data);
            // For example, pages of 1200 and 800 bytes leave bytesWritten at 2000.
            bytesWritten += data.length;
            //dispose the page so we can free all resources
            pageStream.dispose();
        }
        // Null marks that no page is open, so endDocument skips a second flush.
        pageBuffer = null;
    }

    /**
     * {@inheritDoc}
     * @throws ReportException2 an error occurred while writing the PDF file
     */
    @Override
    public void endDocument() throws ReportException2
    {
        super.endDocument();
        // Null when no page was ever prepared.
        if (pageBuffer != null)
        {
            flushPage( true );
        }
        int offset;
        if (fastWebWriter != null)
        {
            offset = fastWebWriter.write(writer, getPages());
        }
        else
        {
            OutputBuffer tail = new OutputBuffer();
            writer.writeTrailer( tail );

            byte[] data = tail.toByteArray();
            getPages().setGroupTree2(data);
            // This is the total file length. For example, 2000 bytes of pages plus a 300-byte
            // trailer gives 2300.
            offset = bytesWritten + data.length;
        }

        // Signing comes last because it needs every stored block and the final length.
        SignatureDictionary sig = pageWriter.getSignature();
        if (sig != null)
        {
            sig.signPages(getPages(), offset);
        }
    }

    //
    // special helper methods
    //

    /**
     * Reads the permission constraints and the passwords and initializes the writer with the encryption
     */
    private void setupEncryption()
    {

        //by default we encrypt the metadata as well
        boolean encryptMeta = true;
        String option;
        if( props != null )
        {
            // Only "false", ignoring case, turns off metadata encryption; a missing key or any
            // other value keeps it on.
            option = props.getProperty( ENCRYPT_META, "true" );
            if( option != null && option.equalsIgnoreCase( "false" ) )
            {
                encryptMeta = false;
            }
        }

        int permissions = PdfCryptoUtil.computePermissions(printAllowed, copyAllowed);

        String[] passwords = PdfCryptoUtil.resolvePasswords( props );
        // With no value in the first slot, encryption happens only if printing or copying is
        // restricted. In that case a fixed placeholder value fills the slot.
        if( passwords[0] == null )
        {
            if( !printAllowed || !copyAllowed )
            {
                encrypted = true;
                passwords[0] = "DEFAULT_ALG";
            }
        }
        else
        {
            encrypted = true;
        }

        byte[] documentID = null;
        if(encrypted)
        {
            // The ID is derived only from the creation time, so two documents with the same date
            // get the same ID.
            documentID = PdfCryptoUtil.computeDocumentId(creationDate.getTime());
        }
        if( encrypted )
        {
            encryption = PdfEncryptorFactory.createEncryptor(passwords[0], passwords[1], passwords[2], permissions, encryptMeta, creationDate, documentID);
        }
        // This is called even without encryption; then both the encryptor and the document ID are
        // null.
        writer.initialize(encryption, documentID);
    }

    /**
     * Applies the navigation view ('bookmarks' or 'pages') from the properties
     */
    private void applyNavigation( Properties props )
    {
        if( props != null )
        {
            // Values other than the two constants are ignored without a message.
            String type = props.getProperty( NAV_VIEW, "" );
            if( BOOKMARKS.equals( type ) || PAGES.equals( type ) )
            {
                ReportHelper.info( "PDF Export navigation type: " + type );
                writer.setDocumentId( type );
            }
        }
        else if( ReportHelper.isDebug() )
        {
            ReportHelper.debug( "pdf export: user properties not defined" );
        }
    }

}
