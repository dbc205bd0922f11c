package com.inet.pdfc;

import com.inet.pdfc.config.DefaultConfiguration;
import com.inet.pdfc.config.DirectoryPdfSource;
import com.inet.pdfc.config.FilePdfSource;
import com.inet.pdfc.config.IConfiguration;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.generator.PdfComparator;
import com.inet.pdfc.generator.PdfComparatorFactory;
import com.inet.pdfc.generator.message.ErrorData;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.generator.model.DiffGroupImpl.LicenseException;
import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.results.ResultModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * API entry point to compare PDFs.
 */
public class PDFComparer {

    /**
     * Log output from this class goes under the logger name "PDFComparer" and not under the class
     * name.
     */
    private static final Logger LOG = Logger.getLogger( "PDFComparer" );

    private IConfiguration configuration = new DefaultConfiguration();
    private List<BasePresenter> presenters = new ArrayList<BasePresenter>();

    /**
     * Sets the configuration for PDFComparer.
     * @param configuration the configuration
     * @return this
     */
    public PDFComparer setConfiguration( IConfiguration configuration ) {
        this.configuration = configuration;
        return this;
    }

    /**
     * Adds a presenter that receives the results.
     * @param presenter the presenter
     * @return this
     */
    public PDFComparer addPresenter( BasePresenter presenter ) {
        presenters.add( presenter );
        return this;
    }

    /**
     * Compares two PDFs.
     * @param pdf1 the original PDF
     * @param pdf2 the changed PDF
     * @return the model with the information where the PDFs are different
     */
    public ResultModel compare( File pdf1, File pdf2 ) {
        return compare( new FilePdfSource( pdf1 ), new FilePdfSource( pdf2 ) );
    }

    /**
     * Compares two PDFs from the given sources.
     * @param pdf1 the original PDF
     * @param pdf2 the changed PDF
     * @return the model with the information where the PDFs are different
     */
    public ResultModel compare( PdfSource pdf1, PdfSource pdf2 ) {
        // Each call builds its comparator from the configuration set at that moment, so
        // setConfiguration affects only later calls.
        PdfComparator comparator = PdfComparatorFactory.createComparator( configuration );
        ResultModel model = new ResultModel();
        // Presenters are bound to the new model before comparing, so data added during the
        // comparison already reaches them.
        attachModel( model );
        try {
            comparator.compare( pdf1, pdf2, model );
        } catch( LicenseException e ) {
            // A license failure is rethrown before onFinish, so presenters are not finished and
            // the caller receives the exception.
            throw e;
        } catch( Exception e ) {
            // other exceptions are ignored here, the presenters are finished anyway
        }
        // onFinish also runs after any other failure; the model then holds only what was added
        // before it.
        for( BasePresenter presenter : presenters ) {
            presenter.onFinish();
        }
        return model;
    }

    private void attachModel( ResultModel model ) {
        for( BasePresenter presenter : presenters ) {
            presenter.setModel( model );
        }
    }

    /**
     * Compares many PDFs in two directories. The files in the first directory are the original files. The names defines the relation between the files in the both directories.
     * The files in the second directory has the same names.
     * @param directoryOriginal the directory with the original PDF files
     * @param directoryChanged the directory with the PDF files that could be changed
     */
    public void batchCompare( File directoryOriginal, File directoryChanged ) {
        batchCompare( new DirectoryPdfSource( directoryOriginal ), new DirectoryPdfSource( directoryChanged ) );
    }

    /**
     * Compares the content of a first directory with the content of the second directory.
     * The names defines the relation between the files in the both directories. The files in the second directory has the same names.
     * @param directoryOriginal the directory with the original PDF files
     * @param directoryChanged the directory with the PDF files that could be changed
     */
    public void batchCompare( DirectoryPdfSource directoryOriginal, DirectoryPdfSource directoryChanged ) {
        PdfComparator comparator = PdfComparatorFactory.createComparator( configuration );
        ResultModel model = new ResultModel();
        attachModel( model );
        // With no presenter the batch returns without comparing, because its results would reach
        // nobody.
        if( presenters.size() == 0 ) {
            LOG.error( "There is no presenter registered for batchCompare. The operation will be interrupted." );
            return;
        }

        // Starts with every changed-side source; each one matched by name is removed, leaving
        // those without an original.
        Set<PdfSource> missingSources = new HashSet<PdfSource>( directoryChanged.getPdfSources() );
        List<PdfSource> mainSources = directoryOriginal.getPdfSources();
        for ( PdfSource fileOriginal : mainSources ) {
            PdfSource fileChanged = directoryChanged.getPdfSource( fileOriginal.getName() );
            // One model serves every pair and is cleared first, so presenters must take the data
            // as it is added.
            model.clear();
            if( fileChanged != null ) {
                missingSources.remove( fileChanged );
                try {
                    comparator.compare( fileOriginal, fileChanged, model );
                } catch( Exception e ) {
                    // only a license problem stops the batch, other exceptions are ignored
                    if( e instanceof LicenseException ) {
                        LOG.error( e.getMessage() );
                        // Returning here also skips reporting unmatched files and onFinish.
                        return;
                    }
                }
            } else {
                // An original without a counterpart is reported as info with a null changed side
                // plus a PREPARE error.
                model.addData( new InfoData( fileOriginal, null, configuration ) );
                String message = Messages.getMsg("Error.NoCorrespondingFileFound", directoryChanged.getName(), fileOriginal.getName() );
                model.addData( new ErrorData( new IllegalStateException( message ), BasePresenter.ERROR_SOURCE.PREPARE, true ) );
            }
        }

        // if we have some sources which are not in the main-directory
        if ( missingSources.size() > 0 ) {
            List<PdfSource> missingList = new ArrayList<PdfSource>( missingSources );
            // Sorting gives unmatched changed files a stable report order, unlike the HashSet they
            // came from.
            Collections.sort( missingList );
            for ( PdfSource source : missingList ) {
                model.clear();
                model.addData( new InfoData( null, source, configuration ) );
                String message = Messages.getMsg("Error.NoCorrespondingFileFound", directoryOriginal.getName(), source.getName() );
                model.addData( new ErrorData( new IllegalStateException( message ), BasePresenter.ERROR_SOURCE.PREPARE, true ) );
            }
        }

        for( BasePresenter presenter : presenters ) {
            presenter.onFinish();
        }
    }

}
