package com.inet.report.config.datasource.dialog;

import com.inet.report.config.datasource.DataSourceConfig;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.DataSourceListener;
import com.inet.report.config.datasource.driver.DriverDescriptor;
import com.inet.report.config.datasource.driver.DriverRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.table.DefaultTableModel;

/**
 * The table model for a list of data source configurations.
 * 
 */
public class DataSourceTableModel extends DefaultTableModel implements DataSourceListener
{

    private DialogMessages messages = DialogMessages.getInstance( Locale.getDefault() );

    /** message key for column 1 */
    private static final String propertyNameKey = "property_name";

    /** message key for column 2 */
    private static final String driverKey = "driver";

    /** the current list of data sources (sorted) */
    private ArrayList<DataSourceConfig> dataSources = new ArrayList<DataSourceConfig>();

    /** the type of connection handled */
    private final int connectionType;

    /** indicates data sources should be shown without url templates */
    private final boolean excludeTemplateUrls;

    /**
     * Creates a new instance and registers with the data source configuration
     * manager.
     * 
     * @param connectionType the type of configurations to display
     * @param excludeTemplateUrls indicates data sources should be shown without url templates
     */
    public DataSourceTableModel( int connectionType, boolean excludeTemplateUrls )
    {
        super();
        this.connectionType = connectionType;
        this.excludeTemplateUrls = excludeTemplateUrls;
        // The list is filled before registering, so it is already populated when the first
        // listener callback arrives.
        reload();
        DataSourceConfigurationManager.addListener( this );
    }

    /**
     * Returns the number of columns.
     * 
     * @return the number of columns of this model
     */
    public int getColumnCount()
    {
        return 2;
    }

    /**
     * Returns the name of a column.
     * 
     * @param column the index of the column (starting with 0)
     * @return the name
     */
    public String getColumnName( int column )
    {
        switch( column )
        {
            case 0:
                return messages.getMsg( propertyNameKey );
            case 1:
                return messages.getMsg( driverKey );
        }
        return null;
    }

    /**
     * Returns the number of rows.
     * 
     * @return the row count
     */
    public int getRowCount()
    {
        // DefaultTableModel's constructor can call this override before field initializers run,
        // while dataSources is still null.
        if( dataSources == null )
        {
            return 0;
        }
        return dataSources.size();
    }

    /**
     * Returns the data source config for a row from this model.
     * 
     * @param row the selected row
     * @return the data source config belonging to that row or <code>null</code>
     *         if the index is invalid
     */
    public DataSourceConfig getDataSource( int row )
    {
        // Out-of-range rows give null here, whereas getValueAt throws for them.
        if( row >= 0 && row < dataSources.size() )
        {
            return dataSources.get( row );
        }
        return null;
    }

    /**
     * Returns all data sources of this model in the internally defined order.
     * 
     * @return the data sources of the model
     */
    DataSourceConfig[] getAllDataSources()
    {
        // A new array in the sorted, filtered row order, so changes to it do not affect the model.
        return dataSources.toArray( new DataSourceConfig[dataSources.size()] );
    }

    /**
     * Returns the index of the passed data source.
     * 
     * @param dataSource a (possibly) contained data source
     * @return its row number or <code>-1</code> if its not contained
     */
    public int indexOf( DataSourceConfig dataSource )
    {
        for( int i = 0; i < dataSources.size(); i++ )
        {
            // Compares by identity, not equals, so an equal but distinct config instance yields
            // -1.
            if( dataSources.get( i ) == dataSource )
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the value at a location.
     * 
     * @param row the row index
     * @param column the column index
     * @return the value as object
     */
    public Object getValueAt( int row, int column )
    {
        DataSourceConfig dataSource = dataSources.get( row );
        switch( column )
        {
            case 0:
                // return the name
                return dataSource.getConfigurationName();
            case 1:
                // return the driver
                DriverRegistry registry = DriverRegistry.getInstance( Locale.getDefault() );
                DriverDescriptor descriptor = registry.findDriver( dataSource );
                if( descriptor == null )
                {
                    // no known driver, fall back to the driver values of the configuration
                    String ret = dataSource.getDatabaseClassName();
                    if( ret != null && ret.length() > 0 )
                    {
                        return ret;
                    }
                    ret = dataSource.getDriverClassName();
                    if( ret != null && ret.length() > 0 )
                    {
                        return ret;
                    }
                    return "";
                }
                return descriptor.getDisplayName();
        }
        return null;
    }

    /**
     * Determines if a cell is editable.
     * 
     * @param row row index
     * @param column column index
     * @return <code>true</code> if the cell at row and column is editable
     */
    public boolean isCellEditable( int row, int column )
    {
        // Rows are read-only. Changes arrive only through the listener callbacks.
        return false;
    }

    /**
     * Updates the data sources in this model if a configuration has been edited.
     * 
     * @param oldConfiguration data source which will be referenced.
     * @param name value of the tag_configuration field
     * @param description value of the tag_description field
     * @param driverName value of the tag_driver field
     */
    @Override
    public void onPropertyChanged( DataSourceConfig oldConfiguration, String name, String description, String driverName )
    {
        // The row is looked up before reload, and only that row is reported updated even if the
        // reload reorders rows.
        int row = indexOf( oldConfiguration );
        if( row >= 0 )
        {
            reload();
            fireTableRowsUpdated( row, row );
        }
    }

    /**
     * Updates the data sources in this model if a configuration has been created.
     * 
     * @param newConfiguration newly added data source
     */
    @Override
    public void onSaved( DataSourceConfig newConfiguration )
    {
        reload();
        // Looked up after reload, because a new config is only in the list once reloaded.
        int row = indexOf( newConfiguration );
        if( row >= 0 )
        {
            fireTableRowsInserted( row, row );
        }
    }

    /**
     * Updates the data sources in this model if a configuration has been removed.
     * 
     * @param oldConfiguration data source which was referenced.
     */
    @Override
    public void onDeleted( DataSourceConfig oldConfiguration )
    {
        // Looked up before reload, because the removed config is gone afterwards.
        int row = indexOf( oldConfiguration );
        reload();
        if( row >= 0 )
        {
            fireTableRowsDeleted( row, row );
        }
    }

    /**
     * Reloads the list of data sources.
     */
    private void reload()
    {
        DataSourceConfig[] ds = DataSourceConfigurationManager.getConfigurations( connectionType );
        // Sorting uses DataSourceConfig's natural ordering, so row order is stable for a given set
        // of configs.
        Arrays.sort( ds );
        dataSources.clear();
        for( int n = 0; n < ds.length; n++ )
        {
            // check if the url is a template url
            String url = ds[n].getUrl();
            if( !excludeTemplateUrls )
            {
                // add all driver configs
                dataSources.add( ds[n] );
            }
            else
            {
                // ignore driver configs with a template url
                if( !url.contains( "{0}" ) && !url.contains( "{1}" ) && !url.contains( "{2}" ) )
                {
                    dataSources.add( ds[n] );
                }
            }
        }
    }
}
