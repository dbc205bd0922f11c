/*
 * Builds the file name for a job's exported result. It looks up the job's persistence and, if
 * found, derives the name from the prefix and the two document names in its metadata. If there is
 * no persistence or reading fails, it uses the optional prefix plus the job's GUID.
 */
package com.inet.pdfc.taskplanner.utils;

import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.taskplanner.job.ComparisonJob2;
import com.inet.pdfc.util.FileNameUtil;

import java.io.IOException;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ExportNames
{

  public static @Nonnull String createExportFileName( @Nonnull GUID job, @Nullable String prefix, @Nullable String ext )
  {
    // The dot is added here, so a null ext gives a name with no suffix.
    String extension = ext != null ? "." + ext : "";
    try
    {
      ComparePersistence persistence = ComparisonJob2.getPersistenceFactory().getPersistence( job );
      if( persistence != null )
      {
        Properties props = persistence.getMetaData();
        return FileNameUtil.createExportFilename( prefix, props.getProperty( "first.name" ),
                                                  props.getProperty( "second.name" ) ) + extension;
      }
    }
    catch( IOException e )
    {
      // use the default naming when an exception happens
    }
    // Fallback example: prefix "diff" and ext "pdf" give "diff_<guid>.pdf"; a null prefix gives
    // "<guid>.pdf".
    return ( prefix != null ? prefix + "_" : "" ) + job.toString() + extension;
  }
}
