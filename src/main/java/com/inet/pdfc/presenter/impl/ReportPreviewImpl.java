package com.inet.pdfc.presenter.impl;

import com.inet.pdfc.presenter.Preview;
import com.inet.pdfc.results.ResultModel;
import com.inet.report.Engine;
import com.inet.report.ReportException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 *
 * The preview for the Report creation that use the PDFCReport.rpt for the creation of the preview
 *
 *
 */
public class ReportPreviewImpl implements Preview
{

    /**
     * {@inheritDoc}
     */
    @Override
    public BufferedImage getPreview( ResultModel results, boolean detailed ) throws Exception
    {
        // The preview uses the same data and prompts as the export, but renders only the first
        // page as a PNG.
        Engine engine = new Engine( "png" );
        ReportPDFPresenterImpl.fillReport( engine, results, detailed );
        // The comparison settings are never added to the preview.
        engine.setPrompt( "addCmpSettings", String.valueOf( false ) );
        engine.execute();
        byte[] data = engine.getPageData( 1 );
        // The engine is stopped once the first page's data has been read.
        engine.stop();
        InputStream in = new ByteArrayInputStream( data );
        return ImageIO.read( in );
    }

    /**
     * Creates a PNG engine once to initialize the report engine
     *
     * @throws ReportException for any issue that may occur during the engine creation
     */
    @Override
    public void initEngine() throws ReportException
    {
        // Only the construction matters here; the instance is discarded.
        new Engine( "png" );
    }

}
