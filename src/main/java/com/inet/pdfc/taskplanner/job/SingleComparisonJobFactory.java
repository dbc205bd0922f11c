/*
 * Registers the single-comparison job type under "job.pdfc.comparison". getInformation describes
 * its configuration form: a profile, two document file fields, the export format with its
 * dependent options, a minimum-differences condition field and the placeholders.
 * createInstanceFrom turns a saved definition into a ComparisonJob3, which reads the same property
 * ids.
 */
package com.inet.pdfc.taskplanner.job;

import com.inet.id.GUID;
import com.inet.pdfc.plugin.DocumentReader;
import com.inet.pdfc.taskplanner.utils.ComparisonMessages;
import com.inet.taskplanner.server.api.field.FileField;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.job.ConditionInfo;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobInfo;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class SingleComparisonJobFactory extends ComparisonJobFactory
{

  public SingleComparisonJobFactory()
  {
    super( "job.pdfc.comparison" );

  }

  @Override
  public JobInfo getInformation( GUID sessionGUID )
  {
    URL icon32 = getClass().getResource( "/com/inet/pdfc/taskplanner/pdfc_32.png" );

    List fields = new ArrayList<>();
    createSelectProfile( fields );
    fields.add( createFileField( "comparison.document1", "document1" ) );
    fields.add( createFileField( "comparison.document2", "document2" ) );
    SelectField exportField = createExportField();
    fields.add( exportField );
    createPDFExportOptions( exportField, fields );
    fields.add( createSelectReportFormat( exportField ) );
    fields.add( createBtnCollapsePages( exportField, false ) );
    fields.add( createBtnDetailedReport( exportField ) );

    List conditionFields = new ArrayList<>();
    // The id is the condition property that ComparisonJob3 parses in verify and evaluateCondition.
    conditionFields.add( new TextField( "comparison.differences", ComparisonMessages.getMsg( "condition.differences" ) ) );

    // These names match the metadata keys that ComparisonJob3.run puts on its result.
    List placeHolders = createPlaceholders( "comparison.document1", "comparison.document2", "comparison.differences" );

    return new JobInfo( getExtensionName(), ComparisonMessages.getMsg( "job.single.displayname" ), ComparisonMessages.getMsg( "job.single.description" ), icon32, "taskplanner.job.comparesingle", new ConditionInfo( conditionFields ), fields, placeHolders );
  }

  private FileField createFileField( String id, String msgId )
  {
    FileField field = new FileField( id, ComparisonMessages.getMsg( msgId ) );

    field.setProtocols( FileField.getAllAvailableProtocols() );

    // The filter starts with "*.*", followed by the supported extensions in sorted TreeSet order;
    // for example {"pdf","docx"} gives ["*.*","*.docx","*.pdf"].
    ArrayList<String> filter = new ArrayList<>();
    filter.add( "*.*" );
    for( String extension : new TreeSet<>( DocumentReader.getInstance().getSupportedFileExtensions() ) )
    {
      filter.add( "*." + extension );
    }
    field.setFilter( filter );
    // Users with configuration access get the url-or-path hint, and all others get the url-only
    // hint.
    field.setPlaceholder( ComparisonMessages.getMsg( "placeholder." + (ComparisonJob2.hasConfigurationAccess() ? "urlOrPath" : "url") ) );
    return field;
  }

  @Override
  protected ComparisonJob2 createInstanceFrom( JobDefinition definition )
  {
    return new ComparisonJob3( definition );
  }
}
