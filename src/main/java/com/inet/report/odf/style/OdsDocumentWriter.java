/*
 * Adapts the page-renderer lifecycle to an OdsArchive. begin builds the archive over a
 * ChunkedOutputStream on the page store, then the content writer and layout settings that share
 * it; setProperties and setDocumentInfo push options and metadata into the archive. startDocument
 * and endDocument drive the archive around the content writer, with the archive opening first and
 * finishing last, while getRenderer and getTableWriter expose the content writer and sheet
 * settings to the rendering engine.
 */
package com.inet.report.odf.style;

import com.inet.report.ReportHelper;
import com.inet.report.ReportException2;
import com.inet.config.ConfigValue;
import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.cache3.PageStore;
import com.inet.report.graphics.AbstractPageRenderer;
import com.inet.report.graphics.DocumentInfo;
import com.inet.report.graphics.GraphicsProvider;
import com.inet.report.graphics.LayoutSettings;
import com.inet.report.graphics.OverflowMode;
import com.inet.report.odf.util.ChunkedOutputStream;

import java.util.Map;
import java.util.Properties;

/**
 * OdsDocument implementation.
 */
public class OdsDocumentWriter
    extends AbstractPageRenderer
{

    private ReportEventWriter contentWriter;

    private ChunkedOutputStream writerContext;

    private OdsArchive archive;

    private OdsSheetSettings sheetSettings;

    /**
     * Configuration defaults that setProperties uses when the user properties lack
     * celldistribution or celltruncate.
     */
    private static final ConfigValue<String> defaultCellDistribution = new ConfigValue<String>( ConfigProperty.xlsCellDistribution );

    private static final ConfigValue<Boolean> defaultCellTruncate = new ConfigValue<Boolean>( ConfigProperty.xlsCellTruncate );

    @Override
    public void begin( PageStore store )
        throws ReportException2
    {
        // The archive has to exist before the content writer and sheet settings, because both take
        // it; each begin replaces all four objects.
        super.begin( store );
        this.writerContext = new ChunkedOutputStream( store );
        archive = createArchive( writerContext );
        contentWriter = createContentWriter( archive );
        sheetSettings = new OdsSheetSettings( archive );
    }

    /**
     * Protected factories, so a subclass can supply its own archive or content writer.
     */
    protected OdsArchive createArchive( ChunkedOutputStream stream )
        throws ReportException2
    {
        return new OdsArchive( stream );
    }

    protected ReportEventWriter createContentWriter( OdsArchive archive2 )
        throws ReportException2
    {
        return new ReportEventWriter( archive2 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startDocument()
        throws ReportException2
    {
        super.startDocument();
        // The archive writes its leading entries and switches to the body temp file before the
        // content writer starts emitting.
        archive.startDocument();
        if( ReportHelper.isDebug() )
        {
            ReportHelper.debug( "OdsDocumentWriter.startDocument" );
        }
        contentWriter.startDocument();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endDocument()
        throws ReportException2
    {
        if( ReportHelper.isDebug() )
        {
            ReportHelper.debug( "OdsDocumentWriter.endDocument" );
        }
        // The content is finished before the archive writes the remaining parts and closes the ZIP
        // stream.
        contentWriter.endDocument();
        archive.endDocument();
        super.endDocument();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setProperties( Properties userProperties )
    {
        super.setProperties( userProperties );
        // A null set leaves the archive's current options untouched.
        if( userProperties == null )
        {
            return;
        }
        if( ReportHelper.isDebug() )
        {
            ReportHelper.debug( "OdsDocument.setUserProperties" );
            for( Map.Entry<Object, Object> entry : userProperties.entrySet() )
            {
                ReportHelper.debug( entry.getKey() + "=" + entry.getValue() );
            }
        }
        // Requires begin to have created the archive. A non-numeric grouplevel throws
        // NumberFormatException.
        int groupLevel = Integer.parseInt( userProperties.getProperty( "grouplevel", "0" ) );
        archive.setGroupLevel( groupLevel );
        String property = userProperties.getProperty( "celltruncate" );
        if( property != null )
        {
            // parseBoolean treats anything other than "true", in any letter case, as false.
            boolean cellTruncate = Boolean.parseBoolean( property );
            archive.setCellTruncate( cellTruncate );
        }
        else
        {
            archive.setCellTruncate( defaultCellTruncate.get().booleanValue() );
        }
        boolean firstGroupAsSheets = Boolean.parseBoolean( userProperties.getProperty( "firstgroupassheets", "false" ) );
        archive.setFirstGroupAsSheets( firstGroupAsSheets );
        if( userProperties.getProperty( "celldistribution" ) != null )
        {
            // The value has to match an OverflowMode constant name exactly, otherwise valueOf
            // throws IllegalArgumentException; the configured default goes through the same
            // conversion.
            OverflowMode cellDistribution = OverflowMode.valueOf( userProperties.getProperty( "celldistribution" ) );
            archive.setCellDistribution( cellDistribution );
        }
        else
        {
            archive.setCellDistribution( OverflowMode.valueOf( defaultCellDistribution.get() ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startPage( int pageNumber, int orientation, boolean landscape, int leftMargin, int topMargin,
                           int rightMargin, int bottomMargin )
    {
        super.startPage( pageNumber, orientation, landscape, leftMargin, topMargin, rightMargin, bottomMargin );
        archive.setPageLayout( pageNumber, orientation, landscape, leftMargin, topMargin, rightMargin, bottomMargin );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void prepareOutput()
        throws ReportException2
    {
        super.prepareOutput();
        if( ReportHelper.isDebug() )
        {
            ReportHelper.debug( "OdsDocumentWriter.startPage" );
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endPage()
        throws ReportException2
    {
        super.endPage();
        if( ReportHelper.isDebug() )
        {
            ReportHelper.debug( "OdsDocumentWriter.endPage" );
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GraphicsProvider getRenderer()
    {
        return contentWriter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LayoutSettings getTableWriter()
    {
        return sheetSettings;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDocumentInfo( DocumentInfo documentInfo )
    {
        super.setDocumentInfo( documentInfo );
        archive.setThumbnail( documentInfo.getThumbnail() );
        archive.setLocale( documentInfo.getLocale() );
        // setDocumentLocale also registers the page-settings number style for this locale.
        archive.setDocumentLocale( documentInfo.getDefaultLocale() );
        archive.setColumnWidths( documentInfo.getPageNumbers() );
        archive.setAuthor( documentInfo.getAuthor() );
        archive.setKeywords( documentInfo.getKeywords() );
        archive.setComments( documentInfo.getCompany() );
        String titel = documentInfo.getTitle();
        // A missing or empty title becomes "Table1".
        if( titel == null || titel.isEmpty() )
        {
            titel = "Table1";
        }
        archive.setTitle( titel );
        archive.setSubject( documentInfo.getSubject() );
        archive.setCreationDate( documentInfo.getCreated2() );
        // A null modification date leaves the archive to stamp its entries with the current time.
        archive.setDate( documentInfo.getModified() );
    }

    /**
     * Delete any temporary files created during rendering.
     */
    @Override
    public void clean()
    {
        // The archive is null before begin, and then there is nothing to delete.
        if( this.archive != null )
        {
            this.archive.clean();
        }
    }
}
