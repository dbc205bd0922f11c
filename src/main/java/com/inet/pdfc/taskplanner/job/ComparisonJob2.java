package com.inet.pdfc.taskplanner.job;

import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.taskplanner.utils.ComparisonMessages;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.job.Job;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobSummaryInfo;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.usersandgroups.api.user.UserManager;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base class for a comparison.
 */
public abstract class ComparisonJob2 extends Job
{
    private JobDefinition definition;

    /**
     * A job based on the given definition
     * @param definition the definition
     */
    public ComparisonJob2( @Nonnull JobDefinition definition )
    {
        // The job's condition goes to the base class. The definition is kept because every setting
        // below is read from its properties.
        super( definition.getCondition() );
        this.definition = definition;
    }

    /**
     * @return the registered persistence factory
     */
    @Nonnull
    public static PersistenceFactory getPersistenceFactory()
    {
        // Returns the one instance registered with the plugin manager for this type, cast to the
        // factory type.
        return ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );
    }

    /**
     * @return a localized description for this comparison. The description needs to be displayed for the user to get the needed information.
     * E.g. what are the documents or folder that will be compared.
     */
    @Nonnull
    public abstract JobSummaryInfo getSummaryInfo();

    /**
     * Check if this job is allowed to execute and throw an exception if not.
     *
     * @throws ValidationException thrown if not all needed settings are set
     */
    public abstract void validate() throws ValidationException;

    /**
     * Check if the given profile exists
     * @param profileID the profile id to check
     * @param problems the error list
     */
    protected void checkProfile( String profileID, List<String> problems)
    {
        // A null profile id adds no problem, so an unset profile passes this check.
        if(profileID != null )
        {
            ProfilePersistenceManager profilePersistenceManager = ServerPluginManager.getInstance().getSingleInstance( ProfilePersistenceManager.class );
            ProfilePersistence profile = null;
            // The profile is looked up for the account of the current user, so the same id can
            // pass for one user and fail for another.
            try {
                profile = profilePersistenceManager.getUserProfile(UserManager.getInstance().getCurrentUserAccountID(), profileID);
            } catch (IOException e) {
                // ignore
            }
            // An IOException during the lookup leaves the profile null, so it is reported as a
            // missing profile.
            if(profile == null)
            {
                problems.add( ComparisonMessages.getMsg( "error.missingProfile", profileID ) );
            }
        }
    }

    /**
     * @return the flavor settings
     */
    @Nonnull
    public abstract List<ResultFlavor> getResultFlavors();

    /**
     * Checks the settings of the job.
     *
     * @throws ValidationException thrown if the settings have a problem
     */
    public abstract void verify() throws ValidationException;

    /**
     * Checks for a file property that the property is set and references a valid and accessible file.
     *
     * @param problems the list to get the problems
     * @param prop the name of the property in resources
     * @param key the key in the properties
     */
    protected void checkFileProperty( @Nonnull List<String> problems, @Nonnull String prop, @Nonnull String key )
    {
        // At most one problem is added per call. Each branch below returns after adding its
        // message.
        String value = getDefinition().getProperty( key );
        if( value == null )
        {
            problems.add( ComparisonMessages.getMsg( "error.notset." + prop ) );
            return;
        }
        // Only users with the configuration permission may name a local path or a "file:" URL. For
        // them an existing file is accepted first.
        if( hasConfigurationAccess() )
        {
            File file = new File( value );
            if( file.exists() )
            {
                try
                {
                    file.toURI().toURL();
                    return;
                }
                catch( MalformedURLException e )
                {
                    if( !file.canRead() )
                    {
                        problems.add( ComparisonMessages.getMsg( "error.cannotread." + prop, value ) );
                        return;
                    }
                }
            }
            if( value.toLowerCase().startsWith( "file:" ) )
            {
                try
                {
                    new URL( value );
                    return;
                }
                catch( MalformedURLException e )
                {
                    problems.add( ComparisonMessages.getMsg( "error.cannotread." + prop, value ) );
                    return;
                }
            }
        }
        // The prefix test is case-insensitive, so "FILE:" is rejected here just like "file:".
        if( value.toLowerCase().startsWith( "file:" ) )
        {
            // only admins can do that
            problems.add( ComparisonMessages.getMsg( prop ) + ": " + ComparisonMessages.getMsg( "error.noFilePermission" ) );
            return;
        }
        try
        {
            new URL( value );
            return;
        }
        catch( MalformedURLException e )
        {
            // For a value that is neither a file nor a parseable URL, the message depends on
            // permission: a read error for configuration users, a permission error for everyone
            // else.
            if( hasConfigurationAccess() )
            {
                problems.add( ComparisonMessages.getMsg( "error.cannotread." + prop, value ) );
            }
            else
            {
                problems.add( ComparisonMessages.getMsg( prop ) + ": " + ComparisonMessages.getMsg( "error.noFilePermission" ) );
            }
        }
    }

    /**
     * @return the definition for this job
     */
    @Nonnull
    public JobDefinition getDefinition()
    {
        return definition;
    }

    /**
     * @return the export format or 'pdf' if not set or invalid.
     */
    @Nonnull
    protected ComparisonJobFactory.EXPORT getExportFormat()
    {
        // The value is lower-cased before the lookup, so "PDF" and "pdf" both resolve. A missing
        // or unknown name gives pdf.
        String val = getDefinition().getProperties().getOrDefault( "comparison.exportformat", ComparisonJobFactory.EXPORT.pdf.name() ).toLowerCase();
        try
        {
            return ComparisonJobFactory.EXPORT.valueOf( val );
        }
        catch( IllegalArgumentException e )
        {
            return ComparisonJobFactory.EXPORT.pdf;
        }
    }

    /**
     * Check if text blocks should be collapsed or splitted.
     * @return true if text blocks should be collapsed to have an exchange of only full lines.
     */
    protected boolean isCollapse()
    {
        // Only the text "true", in any case, gives true. A missing property or any other text
        // gives false. The same holds for the flags below.
        return Boolean.valueOf( getDefinition().getProperties().getOrDefault( "comparison.collapse", "false" ).toLowerCase() );
    }

    /**
     * Check if detailed comparison should be used
     * @return true if detailed comparison should be used
     */
    protected boolean isDetailed()
    {
        return Boolean.valueOf( getDefinition().getProperties().getOrDefault( "comparison.detailed", "false" ).toLowerCase() );
    }

    /**
     * Check if a pdf should be created even if there are no differences
     * @return true if a pdf should be created
     */
    protected boolean isPdfForNoDifferences()
    {
        return !Boolean.valueOf( getDefinition().getProperties().getOrDefault( "comparison.pdffornodiffs", "false" ).toLowerCase() );
    }

    /**
     * Check if the comparison result should be scaled to fit on the page
     * @return true if the comparison result should be scaled to fit on the page
     */
    protected boolean isScaleToFit()
    {
        return Boolean.valueOf( getDefinition().getProperties().getOrDefault( "comparison.export.scaletofit", "false" ).toLowerCase() );
    }

    /**
     * Check if headers and footers should be created
     * @return true if headers and footers should be created
     */
    protected boolean isHeaderFooter()
    {
        return Boolean.valueOf( getDefinition().getProperties().getOrDefault( "comparison.export.headerfooter", "false" ).toLowerCase() );
    }

    /**
     * Check if comments of the given pdf files should be exported
     * @return true if comments of the given pdf files should be exported
     */
    protected boolean isExportComments()
    {
        return Boolean.valueOf( getDefinition().getProperties().getOrDefault( "comparison.export.comments", "false" ).toLowerCase() );
    }

    /**
     * Check if markups of the given pdf files should be exported
     * @return true if markups of the given pdf files should be exported
     */
    protected boolean isExportMarkup()
    {
        return Boolean.valueOf( getDefinition().getProperties().getOrDefault( "comparison.export.markup", "false" ).toLowerCase() );
    }

    /**
     * Check if the comparison result should be displayed in portrait
     * @return true if the comparison result should be displayed in portrait
     */
    protected boolean isPortrait()
    {
        return "portrait".equals( getDefinition().getProperties().getOrDefault( "comparison.export.orientation", "landscape" ).toLowerCase() );
    }

    /**
     * Get the information about whether both documents should be displayed side by side ('both'), only the first ('first') or only the last ('last').
     * @return the wanted documents to be displayed as String.
     */
    protected String getExportDocuments()
    {
        // Returned lower-cased, with no check against the listed values.
        return getDefinition().getProperties().getOrDefault( "comparison.export.documents", "both" ).toLowerCase();
    }

    /**
     * Get the page dimensions of the comparison result
     * @return dimensions for 'A3', 'A4', 'A5', 'B4', 'B5', 'letter' or 'legal', null for 'default'
     */
    protected Dimension getPageDimension()
    {
        // The sizes are in pixels at 96 per inch. For example, A4 is 210 mm, which is about 8.27
        // in, and 8.27 × 96 = 793. Letter is 8.5 × 96 = 816 wide and 11 × 96 = 1056 high. Any
        // unlisted format gives null.
        String format = getDefinition().getProperties().getOrDefault( "comparison.export.pageformat", "default" ).toLowerCase();
        switch( format )
        {
            case "a3":
                return new Dimension( 1122, 1587 );
            case "a4":
                return new Dimension( 793, 1122 );
            case "a5":
                return new Dimension( 559, 793 );
            case "b4":
                return new Dimension( 971, 1375 );
            case "b5":
                return new Dimension( 687, 971 );
            case "letter":
                return new Dimension( 816, 1056 );
            case "legal":
                return new Dimension( 816, 1344 );
            default:
                return null;
        }
    }

    /**
     * Get the report format of this job.
     * @return possible values: PDF, RTF, XLS, XLSX, ODS.
     */
    protected String getReportFormat()
    {
        // Unlike the settings above, this value is not lower-cased. "rtf" is not recognised and
        // falls back to "PDF".
        String reportFormat = getDefinition().getProperties().getOrDefault( "comparison.export.report.format", "PDF" );
        switch( reportFormat )
        {
            case "PDF":
            case "RTF":
            case "XLS":
            case "XLSX":
            case "ODS":
                return reportFormat;
            default:
                return "PDF";
        }
    }

    /**
     * Converts the passed string to a URL, the passed path string converting by the following logic:
     *
     * <ol>
     *   <li>If the user has the configuration permission the path will be used as file path</li>
     *   <li>If the path starts with 'file:', it will be converted to an URL.</li>
     *   <li>Otherwise an url will be build, maybe it has starts with a different protocol.</li>
     * </ol>
     *
     * File paths and file URLs are only permitted for users with the configuration permission.
     *
     * @param path the path to convert, can't be null.
     * @param first true if it's the first document
     * @return the URL for the given path
     * @throws IllegalArgumentException if path is not usable
     */
    protected URL toDocumentUrl( String path, boolean first ) throws IllegalArgumentException
    {
        String position = first ? "first" : "second";
        if( path == null )
        {
            throw new IllegalArgumentException( "The " + position + " document has to be set" );
        }

        // The order matters. For a configuration user an existing path wins over URL parsing, and
        // a directory is rejected rather than passed on as a URL.
        if( hasConfigurationAccess() )
        {
            File file = new File( path );
            if( file.exists() )
            {
                if( file.isDirectory() )
                {
                    throw new IllegalArgumentException( "The reference to the " + position + " document is a directory, required is a file. Path was " + path );
                }
                try
                {
                    return file.toURI().toURL();
                }
                catch( MalformedURLException e )
                {
                    // fall through to the URL handling
                }
            }
            if( path.toLowerCase().startsWith( "file:" ) )
            {
                try
                {
                    return new URL( path );
                }
                catch( MalformedURLException e )
                {
                    throw new IllegalArgumentException( "The reference to the " + position + " document is not a valid URL: '" + path + "'", e );
                }
            }
        }
        // Any case of the "file:" prefix is refused for users without the configuration
        // permission, before URL parsing could accept it.
        if( path.toLowerCase().startsWith( "file:" ) )
        {
            // only admins can do that
            throw new IllegalArgumentException( "Using the file URL '" + path + "' is only permitted for administrators." );
        }
        try
        {
            return new URL( path );
        }
        catch( MalformedURLException e )
        {
            // A lower-case scheme-like prefix means a bad URL. For example, "abc:x" gets the URL
            // message, while "docs/a.pdf" or "C:\a.pdf" gets the permission message.
            if( path.matches( "^[a-z0-9]+:.*" ) )
            {
                throw new IllegalArgumentException( "The reference to the " + position + " document is not a valid URL: '" + path + "'", e );
            }
            throw new IllegalArgumentException( "Using the file reference '" + path + "' is only permitted for administrators." );
        }
    }

    /**
     * The permission is checked for the current caller on each call. Nothing is cached.
     */
    static boolean hasConfigurationAccess()
    {
        return SystemPermissionChecker.checkAccess( Permission.valueOfExistingOrCreate( "configuration" ) );
    }

    /**
     * @param first the first document
     * @param second the second document
     * @return a string that contains information about both documents (their file names) used for the title of the job
     */
    protected @Nonnull String getComparisonTitle(@Nullable String first, @Nullable String second) {
    	String firstFileName = getFileName(first);
    	String secondFileName = getFileName(second);
    	// If both names are missing the title is a single "unset". If only one is missing, "unset"
    	// takes its place in the "versus" message.
    	if(firstFileName == null && secondFileName == null) 
    		return ComparisonMessages.getMsg( "unset" ); 
    	else {
    		return ComparisonMessages.getMsg("versus", firstFileName != null ? firstFileName : ComparisonMessages.getMsg("unset"), secondFileName != null ? secondFileName : ComparisonMessages.getMsg("unset")); 
    	}
    }

    /**
     * @param file the file to get the name of
     * @return the file name without path
     */
    protected @Nullable String getFileName(@Nullable String file) {
    	if (file == null) 
    		return null;
    	
    	try {
            final URL url = new URL( file );
            if( "file".equals( url.getProtocol() ) )
            {
                try
                {
                    return new File( url.toURI() ).getName();
                }
                catch( URISyntaxException e )
                {
                    // fall back to the path of the URL
                }
            }
            file = url.getPath();
        } catch (MalformedURLException e) {
        	// if it's not a URL, it's just a file name 
		}
    	
		String fileName = file;
		if (fileName != null) {
			// A backslash is searched only when there is no '/'.
			int pos = fileName.lastIndexOf('/');
			if (pos < 0)
				pos = fileName.lastIndexOf('\\');
			if (pos >= 0 && pos < fileName.length() - 2)
			    return fileName.substring(pos + 1);
			else
				return fileName;
    	} else
    		return file;
    }
}
