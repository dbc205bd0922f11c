/*
 * A dynamic prompt whose values come from a query on a data source, configured from report XML.
 * The public constructor needs a non-null query and data source, while the package constructor
 * leaves both null. In that case `beginElement` fills them in, one XML element per call. The
 * element name selects a `QueryAttribute`, and the element's "value" attribute supplies the
 * setting. `getProviderValue` returns the reference name.
 */
package com.inet.report;

import com.inet.report.export.ElementHandler;
import com.inet.report.export.ReportTag;
import com.inet.report.export.XmlElementException;

import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Dynamic prompt that takes its values from a query on a data source. Its settings are read from the report XML.
 */
public class QueryTagHandler extends DynamicPrompt implements FieldValueProvider
{

    private String query;

    private Datasource dataSource;

    private String referenceName;

    public QueryTagHandler( String query, Datasource dataSource )
    {
        if( query == null )
        {
            throw new IllegalArgumentException( "query was null" );
        }
        if( dataSource == null )
        {
            throw new IllegalArgumentException( "datasource was null" );
        }
        this.query = query;
        this.dataSource = dataSource;
    }

    /**
     * Until `beginElement` or the setters run, `getQuery` and `getDatasource` return null.
     */
    QueryTagHandler()
    {
    }

    /**
     * Sets the data source of the query.
     *
     * @param dataSource the data source, must not be null
     */
    public void setDataSource( Datasource dataSource )
    {
        if( dataSource == null )
        {
            throw new IllegalArgumentException( "datasource was null" );
        }
        this.dataSource = dataSource;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Datasource getDatasource()
    {
        return dataSource;
    }

    /**
     * Sets the query.
     *
     * @param query the query, must not be null
     */
    public void setQuery( String query )
    {
        if( query == null )
        {
            throw new IllegalArgumentException( "query was null" );
        }
        this.query = query;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getQuery()
    {
        return query;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getProviderValue()
    {
        // Stays null until a ReferenceName element or `setReferenceName` supplies it.
        return referenceName;
    }

    /**
     * Sets the reference name.
     *
     * @param referenceName the reference name
     */
    public void setReferenceName( String referenceName )
    {
        this.referenceName = referenceName;
    }

    /**
     * `QueryAttribute.valueOf` matches these constant names exactly, case included, against the
     * element name.
     */
    private enum QueryAttribute
    {
        Query,
        ReferenceName,
        DataSourceName,
        SortType,
        Reference;
    }

    @Override
    public ElementHandler beginElement( ReportTag tag, String name,
                                        Attributes attrs, Map<String, Object> params ) throws XmlElementException
    {
        // The engine is only used by the DataSourceName case.
        ReportEngine engine = (ReportEngine)params.get( PromptField.ParseKey.CurrentEngine.name() );
        // This is null if the element has no "value" attribute; a Query element would then make
        // `setQuery` throw, while `setReferenceName` accepts null.
        String value = attrs.getValue( "value" );
        // Any other element name, such as "query" in lower case, throws `IllegalArgumentException`
        // here.
        QueryAttribute attr = QueryAttribute.valueOf( name );
        switch( attr )
        {
            case DataSourceName :
                try
                {
                    int count = engine.getDataSources().getConnectionCount();
                    for( int i = 0; i < count; i++ )
                    {
                        Datasource datasource = engine.getDataSources().getConnection( i );
                        // The first connection whose name equals the value wins. If none matches,
                        // the current data source stays unchanged.
                        if( datasource.getDataSourceName().equals( value ) )
                        {
                            setDataSource( datasource );
                            return null;
                        }
                    }
                }
                catch( ReportException2 e )
                {
                    // Lookup failures are logged, not rethrown, so parsing continues.
                    ReportHelper.printStackTrace( e );
                }
                break;
            case Query :
                setQuery( value );
                break;
            case ReferenceName :
                setReferenceName( value );
                break;
        }
        // SortType and Reference reach here with no effect, and no nested element handler is
        // returned.
        return null;
    }
}
