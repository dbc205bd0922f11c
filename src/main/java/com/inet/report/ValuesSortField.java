package com.inet.report;

import com.inet.report.export.ElementHandler;
import com.inet.report.export.ReportTag;
import com.inet.report.export.XmlElementException;

import java.util.Map;

import org.xml.sax.Attributes;

/**
 * This class stores the information for a values-sort Field.
 *
 *
 */
public class ValuesSortField extends DynamicPrompt 
    implements FieldValueProvider
{

  /**
   * The datasource it is used for.
   */
  private Datasource dataSource;

  /**
   * The type of sorting: 0 ascending, 1 descending, 2 off.
   */
  private int sortType;
  
  /**
   * The description field.
   */
  private DbField descriptionField;
  
  /**
   * The field that contains the values.
   */
  private DbField valuesField;
  
  /**
   * Create a new ValuesSortField with the given valuesField {@link DbField}
   * and descriptionField {@link DbField}.
   * The descriptionField can be <code>null</code>.
   * @param valuesField the field to use for the values
   * @param descriptionField the field to use for the description
   * @param sortType the sort type (0 ascending, 1 descending, 2 off)
   */
  public ValuesSortField( DbField valuesField, DbField descriptionField, int sortType )
  {
    if ( valuesField == null )
      throw new IllegalArgumentException( "values database field is not allowed to be null" );
    
    // The sort type is checked before any field is stored, so an invalid value leaves the object
    // untouched.
    checkSortType( sortType );
    
    // use the setter method to ensure that the given fields are valid
    setValuesField( valuesField );
    this.descriptionField = descriptionField;
    
    this.sortType = sortType;
    
    // setValuesField ran while the description was still null, so it only checked the SQL rule.
    // The data source has to be assigned before checkFields runs again, because the description
    // field is compared against it.
    dataSource = valuesField.table.getSource();
    
    checkFields( valuesField, descriptionField );
  }
  
  /**
   * Create a new ValuesSortField. To make it valid it must have a valuesField 
   * {@link DbField} set.
   * The descriptionField can be <code>null</code>.
   */
  ValuesSortField()
  {
  }
  
  /**
   * A check method that ensures that the values and description field are 
   * from the same datasource and same table.
   * @param valuesField the values field
   * @param descriptionField the description field
   */
  private void checkFields( DbField valuesField, DbField descriptionField )
  {
    if ( descriptionField != null )
    {
      // The description's source is compared with dataSource, which therefore must already be set.
      if ( !descriptionField.table.getSource().equals( dataSource ) )
        throw new IllegalArgumentException( "database fields do not come from the same data source!" );
      
      if ( !descriptionField.table.equals( valuesField.table ) )
        throw new IllegalArgumentException( "database fields do not come from the same table source!" );
    }
    
    // A field of a table defined by its own SQL query is rejected, with or without a description.
    if ( valuesField.table.getSql() != null )
      throw new IllegalArgumentException( "database field comes from an SQL Query, this is not allowed!" );
  }
  
  /**
   * Built the sql query.
   * @param whereClause the already built where clause ( includes "where")
   * @return The query for the database 
   */
  protected String buildQuery ( String whereClause )
  {

    try
    {
      // An invalid sort type throws IllegalArgumentException out of this method, since only
      // ReportException2 is caught.
      checkSortType( sortType );
      
      String query;
      
      TableSource tbl = getValuesField().table;
      
      Datasource ds = tbl.getSource();
      ReportEngine reportEngine = ds.getEngine();
      SqlDialect factory = ds.getAwFactory();
      
      
      DatabaseTables dsDef = reportEngine.getDataSources();
      String values =  factory.formatName( dsDef, getValuesField().getName() );
      String description = null;
      
      StringBuilder sb = new StringBuilder();
      
      sb.append( "select " ).append( values );
      
      if ( descriptionField != null )
      {
        description = factory.formatName( dsDef, descriptionField.getName() );
        
        sb.append( ", " ).append( description );
      }

      // For example, with qualified value name V, no description, table T, alias token K, alias A
      // and sort type 1 the result is "select V from T K A group by V order by V DESC".
      sb.append( " from " ).append( tbl.getTableName() ).append( ' ' ).append( factory.getCapabilities().getAliasToken() ).append( ' ' ).append( tbl.getAlias() );

      // A non-empty where clause must end in whitespace, since "group by" follows it directly.
      sb.append( ' ' ).append( whereClause );

      sb.append( "group by " + values );
      if ( descriptionField != null )
        sb.append( ", " ).append( description );

      // add order by only if sorting is not turned off and the dialect allows it
      if ( sortType != 2 && factory.getCapabilities().isUseOrderBy() )
      {
        // Sort type 2, or a dialect that does not use ORDER BY, leaves the query without an ORDER
        // BY clause.
        sb.append( " order by " ).append( values );

        if ( sortType == 0 )
          sb.append( " ASC" );
        else if ( sortType == 1 )
          sb.append( " DESC" );
      }
      
      query = sb.toString();
      return query;
    }
    catch ( ReportException2 e )
    {
      ReportHelper.printStackTrace( e );
    }
    
    // This is reached only after a ReportException2, which is printed; callers then get an empty
    // query.
    return "";
  }

  /**
   * Returns the query, as it is used for this values sort field. The query
   * is build without a where-clause and selects the distinct value as well
   * as the description (if set).
   * Sort sequence depends on the sort-type setting.
   * @return the query.
   */
  @Override
  public String getQuery()
  {
    return buildQuery( "" );
  }

  /**
   * This private method is a check method for the sort types to make sure that
   * only legal values can be set as the sort type.
   * @param sortType the sort type to check 
   */
  private void checkSortType( int sortType )
  {
    switch ( sortType )
    {
      case 0 :
      case 1 :
      case 2 :
        break;
      default:
        throw new IllegalArgumentException( "sort type " + sortType + " is not a valid sort type." );
    }
  }

  public int getSortType()
  {
    return sortType;
  }

  public void setSortType( int sortType )
  {
    checkSortType( sortType );
    this.sortType = sortType;
  }
  
  public DbField getDescriptionField()
  {
    return descriptionField;
  }
  
  public void setDescriptionField( DbField descriptionField )
  {
    checkFields( getValuesField(), descriptionField );
    this.descriptionField = descriptionField;
  }


  public DbField getValuesField()
  {
    return valuesField;
  }
  
  public void setValuesField( DbField valuesField )
  {
    if ( valuesField == null )
      throw new IllegalArgumentException( "values field was null" );
    
    // The description field already set is checked against the new values field before the new
    // field is stored.
    checkFields( valuesField, descriptionField );
    
    this.valuesField = valuesField;
  }


  @Override
  public Datasource getDatasource()
  {
    return dataSource;
  }
  
  public void setDataSource( Datasource ds )
  {
    if ( ds == null )
        throw new IllegalArgumentException( "datasource was null" );
    
    this.dataSource = ds;
  }

  @Override
  public String getProviderValue()
  {
    // This needs a values field. If the name lookup fails, the exception is printed and an empty
    // string is returned.
    TableSource tbl = getValuesField().table;
    
    Datasource ds = tbl.getSource();
    ReportEngine reportEngine = ds.getEngine();
    SqlDialect factory = ds.getAwFactory();
    
    
    try
    {
      DatabaseTables dsDef = reportEngine.getDataSources();
      return factory.formatName( dsDef, getValuesField().getName() );
    }
    catch ( ReportException2 e )
    {
      ReportHelper.printStackTrace( e );
    }
    return "";
  }

  private enum SortAttribute{
    SortType,
    Reference
  }

  @Override
  public ElementHandler beginElement( ReportTag inside, String element, Attributes attributes, Map<String, Object> helperMap ) throws XmlElementException
  {
   
    // Any failure here is printed and ignored, including an unknown element name, a bad number or
    // a field that is no DbField. The method always returns null.
    ReportEngine reportEngine = ( ReportEngine ) helperMap.get( PromptField.ParseKey.CurrentEngine.name() );
    try
    {
      SortAttribute sa = SortAttribute.valueOf( element );
      switch ( sa )
      {
        case SortType :
        {
          setSortType( Integer.parseInt( attributes.getValue( "value" ) ) );
         break;
        }
        case Reference :
        {
          String type = attributes.getValue( "name" );
          String refName = attributes.getValue( "value" );
          ReportField refField = reportEngine.reportData.findField( false, refName );
          
          if ( refField == null )
            break;
          
          // The data source is taken from the first referenced field before the field setters run,
          // because checkFields compares against it.
          if ( dataSource == null )
            dataSource = ( ( DbField )refField).getTable().getSource();
          
          // The value field must be read first, because setDescriptionField uses the values
          // field's table. A failure there is caught below and the description is dropped. A name
          // other than these two leaves the field unused.
          if ( "dynamic value field".equals( type ) )
            setValuesField( ( DbField )refField );
          else if ( "dynamic description field".equals( type ) )
            setDescriptionField( ( DbField )refField );
          
          break;
        }
      }
      
    }
    catch ( Throwable t )
    {
      ReportHelper.printStackTrace( t );
    }
    
    return null;
  }
}
