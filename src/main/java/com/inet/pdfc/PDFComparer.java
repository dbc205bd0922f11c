package com.inet.pdfc;

import com.inet.annotations.PublicApi;
import com.inet.id.GUID;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.DefaultSetting;
import com.inet.pdfc.config.DirectoryPdfSource;
import com.inet.pdfc.config.FilePdfSource;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.error.PdfcErrorCode;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.error.PresenterExceptionData;
import com.inet.pdfc.generator.ComparatorProperty;
import com.inet.pdfc.generator.InvalidLicenseException;
import com.inet.pdfc.generator.PDFParserTask;
import com.inet.pdfc.generator.filter.FilterFactory;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.interfaces.ComparatorFactory;
import com.inet.pdfc.plugin.interfaces.CompareRunner;
import com.inet.pdfc.plugin.interfaces.CompareRunnerFactory;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.painter.Painter;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/**
 * Class that allows to compare two PDF documents and fires events to be notified
 * <p>
 *  You can register multiple or custom presenters to get streams and data objects depending on your use case.
 *  <p>
 *  PDF Compare comes with several built-in presenter types. They can be found in
 *  {@code com.inet.pdfc.presenter}. For more details, see these classes.
 *  <br>
 *
 *  The compare can be configured through the {@link Settings}.
 */
@PublicApi
@SuppressWarnings( "deprecation" )
public class PDFComparer {

    static {
        // Runs once when the class is loaded, before any comparer is built or a static helper
        // runs. The API plugin filter is set before the conditional plugin initialization.
        PluginManager.setPluginFilterForAPI();
        PluginManager.initConditionally();
    }

    /**
     * A DefaultProfile and DefaultSetting stay in effect until setProfile or setSettings replaces
     * them.
     */
    private IProfile              profile         = new DefaultProfile();

    /**
     * Every runner made by createCompareRunner gets this same list. Presenters are only added,
     * never removed.
     */
    private List<BasePresenter>   presenters      = new ArrayList<>();

    /**
     * Holds only the most recent asynchronous comparison. compareAsync uses it to refuse
     * overlapping runs.
     */
    private CompletableFuture<ResultModel> asyncComparison;

    private Settings              settings        = new DefaultSetting();

    /**
     * Constructs a PDF comparer.
     */
    public PDFComparer() throws RuntimeException, InvalidLicenseException {
        // Counts as direct use unless a PDFC frame appears somewhere on the current stack.
        boolean isDirectParentOfPDFComparer = true;
        // The whole stack is scanned, not just the immediate caller, so a PDFC frame at any depth
        // counts.
        for (StackTraceElement stackTraceElement : new Exception().getStackTrace()) {
            // if it finds PDFC then we shoud check if the parent constructor is called, if not PDFC is called directly
            if (PDFC.class.getName().equals(stackTraceElement.getClassName())) {
                isDirectParentOfPDFComparer = false;
            }
        }
        try {
            // The second and third flags are always opposite: one marks direct API use, the other
            // marks use through PDFC.
            PDFParserTask.checkLicense(true, isDirectParentOfPDFComparer, !isDirectParentOfPDFComparer, false);
        } catch (InvalidLicenseException ex) {
            String msg = Msg.getMsg("License.ActivationForAPI", "PDFC.requestAndSetTrialLicenseIfRequired()");
            PDFCCore.LOGGER_CORE.fatal(msg);
            // Direct API callers get an exception they can handle. When built through PDFC, the
            // process ends with exit code 2.
            if (isDirectParentOfPDFComparer) {
                throw new InvalidLicenseException( msg);
            } else {
                System.exit(2);
            }
        }
    }

    /**
     * Sets the profile that defines the settings for the comparison. If the profile is not set, the default values
     * will be used.
     *
     * @param newProfile
     *            New profile.
     * @return this
     */
    public PDFComparer setProfile( IProfile newProfile ) {
        // The profile is stored as given. Only a DefaultProfile also reconfigures logging.
        this.profile = newProfile;
        if( newProfile instanceof DefaultProfile ) {
            PDFCCorePlugin.configureLogging( (DefaultProfile)newProfile, true );
        }

        // Settings change only when EXPORT_PDF_ALWAYS is explicitly present. Then "always export"
        // turns ONLY_ON_DIFFERENCES off, and false turns it on. setSettings repeats this for a
        // settings object set later.
        if( newProfile instanceof DefaultProfile
            && ((DefaultProfile)newProfile).getProperties().getProperty( PDFCProperty.EXPORT_PDF_ALWAYS.name() ) != null ) {
            boolean exportPDFAlways = Boolean.valueOf(profile.getBool( PDFCProperty.EXPORT_PDF_ALWAYS ));
            settings.setEnabled(!exportPDFAlways, Settings.EXPORT.ONLY_ON_DIFFERENCES);
        }
        return this;
    }

    /**
     * Uses the profile with the given name or id
     *
     * @param profileID
     *            name or id of the profile
     * @throws IllegalArgumentException
     *             if there is no profile with the given id registered
     * @return this
     */
    public PDFComparer setProfile( String profileID ) throws IllegalArgumentException {
        // Null is rejected. To reset, pass a profile object to setProfile(IProfile).
        if( profileID != null) {
            // Normalized through GUID, so both lookups below compare against its string form.
            profileID = new GUID( profileID ).toString();

            ProfilePersistenceManager manager = ServerPluginManager.getInstance()
                    .getSingleInstance( ProfilePersistenceManager.class );

            // The current user's profiles are tried first. An IOException is only logged, and the
            // search falls through to the registered ProfilePersistence extensions.
            try {
                ProfilePersistence profile = manager
                        .getUserProfile( UserManager.getInstance().getCurrentUserAccountID(), profileID );
                if( profile != null ) {
                    setProfile( profile.getProfile() );
                    return this;
                }
            } catch( IOException ex ) {
                PDFCCore.LOGGER_CORE.error( ex );
            }

            // Raw cast to a typed list. The first extension whose GUID string matches wins.
            for( ProfilePersistence profilePersistence : (List<ProfilePersistence>)(List)DynamicExtensionManager.getInstance()
                    .get( ProfilePersistence.class ) ) {
                if( profileID.equals( profilePersistence.getGUID().toString() ) ) {
                    setProfile( profilePersistence.getProfile() );
                    return this;
                }
            }
            // Reached only when neither the user's profiles nor the extensions hold the id.
            throw new IllegalArgumentException( "There is no profile with name or id '" + profileID + "' registered." );
        } else {
            throw new IllegalArgumentException("Cannot set a profile with ID 'null'. To reset the profile use setProfile( IProfile ) instead");
        }
    }

    /**
     * Registers the provided {@link BasePresenter} for events produced while comparing the PDF
     * documents. Several Presenter can be registered here depending on your use case.<br>
     * PDF Compare comes with several built-in presenter types. They can be found in
     * {@code com.inet.pdfc.presenter}. To implement custom use cases, you can
     * extends {@link BasePresenter}.
     *
     * @param presenter
     *            the presenter
     * @return this
     */
    public PDFComparer addPresenter( BasePresenter presenter ) {
        presenters.add( presenter );
        return this;
    }

    /**
     * This convenient method compares two PDF document given as files. This is the same as calling
     * {@link #compare(PdfSource, PdfSource)} with a {@link FilePdfSource}
     *
     * @param file1
     *            First PDF document as file.
     * @param file2
     *            Second PDF document as file.
     *
     * @throws PdfcException
     *             on errors during comparing
     * @return the result model
     * @see #compare(PdfSource, PdfSource)
     */
    public ResultModel compare( File file1, File file2 ) throws PdfcException {
        return compare( new FilePdfSource( file1 ), new FilePdfSource( file2 ) );
    }


    /**
     * A fresh runner is built per call from the current settings, profile and presenters. Later
     * changes to this comparer do not touch runners already created. The text selection flag comes
     * from the overridable isCreateTextSelectionData.
     */
    CompareRunner createCompareRunner() {
        CompareRunner cr = CompareRunnerFactory.createRunner();
        cr.setSettings(settings);
        cr.setProfile(profile);
        cr.setPresenters(presenters);
        cr.setComparerProperty(ComparatorProperty.createTextSelectionData, Boolean.toString(isCreateTextSelectionData()));
        return cr;
    }

    /**
     * Compares two PDF-Documents and fires events returning the result.
     *
     * @param pdf1
     *            This is the first document which should be tested.
     * @param pdf2
     *            This is the expected document, all differences which are marked as errors are deviations from this document.
     * @throws PdfcException
     *             on errors during comparing
     */
    public ResultModel compare(PdfSource pdf1, PdfSource pdf2) throws PdfcException {
        try {
            // Blocks the calling thread until the asynchronous comparison finishes.
            return createCompareRunner().compare(pdf1, pdf2).get();
        } catch (InterruptedException | ExecutionException e) {
            // An ExecutionException carries the runner's failure as its cause, which is reported
            // as errorWhileComparing. An exception without a cause is wrapped directly.
            Throwable cause = e.getCause();
            if (cause != null) {
                throw PdfcException.create(PdfcErrorCode.errorWhileComparing, cause);
            }
            throw PdfcException.create(e);
        }
    }

    /**
     * Compare two directories with PDF document and report differences.
     * The files have to be named equally as pairs for the comparison to work correctly.
     *
     * @param directory1
     *            the left directory with test files
     * @param directory2
     *            the right directory with to compare files
     */
    public void batchCompare(File directory1, File directory2){
        PDFCCore.LOGGER_CORE.info( "Checking directories for documents to compare as batch" );
        batchCompare( new DirectoryPdfSource( directory1 ), new DirectoryPdfSource( directory2 ) );
    }

    /**
     * Compare two directories with PDF document and report differences.
     * The files have to be named equally as pairs for the comparison to work correctly.
     *
     * @param left
     *            the left directory with test files
     * @param right
     *            the right directory with to compare files
     */
    public void batchCompare(DirectoryPdfSource left, DirectoryPdfSource right){
        // Uses a runner with the same settings, profile and presenters as single comparisons.
        createCompareRunner().batchCompare(left, right);
    }

    /**
     * If true, text selection data will be created for highlighting texts in the side-by-side
     * PDF and similar.
     * The default implementation returns false, overwrite this method to return true.
     *
     * @return true if data needs to be created, otherwise false
     */
    protected boolean isCreateTextSelectionData() {
        // Subclasses override this to get text selection data; createCompareRunner passes the
        // value as a string.
        return false;
    }

    /**
     * Set the visible differences.
     *
     * @param typ
     *            the visible difference
     * @see #setVisibleHighlights(String...)
     * @deprecated the difference types have to be changed in {@link Settings} with {@link Settings#setEnabled(boolean, String)} and {@link DiffGroup.GroupType}.
     */
    @Deprecated
    public void setVisibleDifferences( DiffGroup.GroupType... typ ) {
        // Only enables the listed types; types not listed keep their current state. An empty call
        // changes nothing.
        for( DiffGroup.GroupType t : typ ) {
            settings.setEnabled(true, t);
        }
    }

    /**
     * Set the visible highlights.
     *
     * @param typ
     *            the visible highlight
     * @see #setVisibleDifferences(DiffGroup.GroupType...)
     * @deprecated the difference types have to be changed in {@link Settings} with {@link Settings#setEnabled(boolean, String)} and {@link Painter.HighlightColorSetting}.
     */
    @Deprecated
    public void setVisibleHighlights( String... typ ) {
        // Each name is wrapped in a HighlightColorSetting and enabled; unlisted highlights are
        // untouched.
        for( String t : typ ) {
            settings.setEnabled(true, new Painter.HighlightColorSetting( t ));
        }
    }

    /**
     * Sets the {@link Settings} with the settings that are in effect during the comparison.
     *
     * @param settings
     *            the new settings
     * @return this
     */
    public PDFComparer setSettings(Settings settings ) {
        // The object is replaced whole. The profile's EXPORT_PDF_ALWAYS, if present, is written
        // again into the new settings, since the value setProfile applied lived in the old one.
        this.settings = settings;

        if( profile instanceof DefaultProfile
            && ((DefaultProfile)profile).getProperties().getProperty( PDFCProperty.EXPORT_PDF_ALWAYS.name() ) != null ) {
            boolean exportPDFAlways = Boolean.valueOf(profile.getBool( PDFCProperty.EXPORT_PDF_ALWAYS ));
            settings.setEnabled(!exportPDFAlways, Settings.EXPORT.ONLY_ON_DIFFERENCES);
        }
        return this;
    }

    /**
     * Starts the comparison of the given PDF files in concurrently. A completable future with the result model is
     * created and returned.
     * <p>
     * If the compareAsync method is invoked to compare two documents, while another compare task is running and a
     * presenter is registered, an exception is thrown. To avoid the exception, either use
     * {@link #batchCompare(File, File)} or create a new PDFComparer to compare the new files.
     *
     * @param document1 the first document to be compared
     * @param document2 the second document to be compared
     * @return the new {@link CompletableFuture} created for this compare task
     * @throws IllegalStateException if a previous compare task was not completed and a presenter is registered.
     */
    public CompletableFuture<ResultModel> compareAsync( PdfSource document1, PdfSource document2 ) {
        // Refuses only while an earlier future is still running and at least one presenter is
        // registered. Without presenters, overlapping comparisons are allowed because nothing
        // shared receives their events.
        if( asyncComparison != null && presenters.size() > 0 && !asyncComparison.isCancelled()
            && !asyncComparison.isCompletedExceptionally() && !asyncComparison.isDone() ) {
            throw new IllegalStateException( "To compare several documents in parallel, please either use batchCompre() or"
                                             + " create a new PDFComparer per document pair. Otherwise the registered presenters"
                                             + " may created corrupted results." );
        }
        CompletableFuture<ResultModel> comparison = createCompareRunner().compare( document1, document2 );
        asyncComparison = comparison;
        // thenRun fires only on normal completion. A failed or cancelled future stays in the
        // field, but the check above treats it as finished.
        comparison.thenRun( () -> asyncComparison = null);
        return comparison;
    }

    /**
     * Get the list of all unique ids for the available compare modes
     *
     * @return the list, which should be treated unmodifiable
     */
    public static List<String> getAvailableCompareModeKeys() {
            PluginManager.setPluginFilterForAPI();
            PluginManager.initConditionally();
        // A new list on every call, one entry per ComparatorFactory extension, in the plugin
        // manager's order.
        List<String> result = new ArrayList<>();
        ServerPluginManager.getInstance()
            .get( ComparatorFactory.class )
            .forEach( i -> result.add( i.getExtensionName() ) );
        return result;
    }

    /**
     * Get the list of all unique ids for the available filters.
     *
     * @return the list, which should be treated unmodifiable
     */
    public static List<String> getAvailableFilterKeys() {
        // Input filter keys come first, then result filter keys. A key present in both appears
        // twice.
        List<String> result = new ArrayList<>();
        result.addAll( FilterFactory.getAvailableInputFilterKeys() );
        result.addAll( FilterFactory.getAvailableResultFilterKeys() );
        return result;
    }

    /**
     * @return A list of presenter exceptions if any occurred. The exceptions are produced by presenters
     *         registered with this PDFComparer.
     */
    public List<PresenterExceptionData> getPresenterExceptions() {
        // At most one entry per presenter: its last recorded exception. The list is empty when
        // none failed.
        List<PresenterExceptionData> exceptions = new ArrayList<>();
        for( BasePresenter presenter : presenters ) {
            PresenterExceptionData exceptionData = presenter.getLastPresenterException();
            if( exceptionData != null ) {
                exceptions.add( exceptionData );
            }
        }
        return exceptions;
    }
}
