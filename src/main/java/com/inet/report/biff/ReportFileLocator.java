package com.inet.report.biff;

import com.inet.report.error.ErrorCode;
import com.inet.report.ReportException2;
import com.inet.report.ReportExceptions;
import com.inet.report.ReportHelper;

import java.io.File;

/**
 * Provides functionality to locate a Report Reader file.
 */
public class ReportFileLocator
{
    private final static String commonProgramDir;

    private final static String[] searchDirs;

    /**
     * When CommonProgramFiles is unset, or reading it is denied, the last search directory is a
     * second "./".
     */
    static
    {
        String commonProgramDirTmp = "./";
        try
        {
            commonProgramDirTmp = System.getenv( "CommonProgramFiles" );
            if( commonProgramDirTmp != null )
            {
                commonProgramDirTmp += File.separatorChar + "i-net Clear Reports/";
            }
            else
            {
                commonProgramDirTmp = "./";
            }
        }
        catch( SecurityException e )
        {//ignore
        }
        commonProgramDir = commonProgramDirTmp;
        // The order matters because the first existing file wins. Relative entries resolve against
        // the working directory.
        searchDirs = new String[] {"./", "./lib/", "plugins/com.inet.designer.plugin.eclipse/lib/", "../lib/ext/", commonProgramDir};
    }

    /**
     * Search Report Reader
     * @param filename name of file
     * @return found file
     * @throws ReportException2 if reader not found
     */
    public static File findReportReader( String filename ) throws ReportException2
    {
        if( ReportHelper.isDebug() )
        {
            ReportHelper.debug( "[ReportReader]looking up " + filename );
        }
        // look for the report reader in the root of the classpath
        java.net.URL url = ReportFileLocator.class.getResource( "/" + filename );
        if( url != null )
        {
            File f = new File( FileUtil.decodeParameter( url.getFile(), null, false ) );
            if( f.exists() && f.isFile() )
            {
                if( ReportHelper.isDebug() )
                {
                    ReportHelper.debug( "[ReportReader] found as system resource: " + f.getAbsolutePath() );
                }
                return f;
            }
        }
        // search the known directories
        for( String searchDir : searchDirs )
        {
            File f = findInDirectory( searchDir, filename );
            if( f != null )
            {
                return f;
            }
        }
        // Reached only when every location misses, so this method never returns null.
        throw ReportExceptions.create( ErrorCode.ReportReaderNotFound, filename );
    }

    /**
     * Search for a file in a directory
     * @param dir name of directory
     * @param filename name of file
     * @return found file
     */
    public static File findInDirectory( String dir, String filename )
    {
        // Either separator counts as a trailing one, so a Windows-style dir is not given a second
        // separator.
        if( !dir.endsWith( "/" ) && !dir.endsWith( "\\" ) )
        {
            dir = dir + "/";
        }
        File f = new File( dir + filename );
        // A directory with that name is ignored, and null means nothing matched.
        if( f.exists() && f.isFile() )
        {
            if( ReportHelper.isDebug() )
            {
                ReportHelper.debug( "[ReportReader] found in " + dir + ":" + f.getAbsolutePath() );
            }
            return f;
        }
        return null;
    }
}
