package com.inet.report.config.importer;

import com.inet.classloader.ClassLoaderManager;
import com.inet.report.ReportHelper;
import com.inet.report.config.license.LicenseMessages;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Tabellenmodell für den Import der Datenquellen.
 * Enthält eine Spalte mit der Datenquelle, eine mit dem Treiber und eine mit dem Scope.
 */
public class DataSourceTableModel extends javax.swing.table.DefaultTableModel {

  /**
   * SerialVersionUID
   */
  private static final long serialVersionUID = 1L;

  /**
   * Quelltyp: die Datenquellen werden nicht importiert.
   */
  public static final int SOURCE_DO_NOT_IMPORT = 0;

  /**
   * Quelltyp: der erste Treiber jeder Datenquelle.
   */
  public static final int SOURCE_DRIVER = 1;

  /**
   * Quelltyp: der Treiber, dessen Klasse gefunden wurde.
   */
  public static final int SOURCE_CLASS = 2;

  /**
   * Liste zum Vergleich der Configurationsnamen
   */
  private ArrayList<DataSourceImporter.DriverGroup> configs;

  /**
   * Liste um die zugehörigen Scopes zu speichern
   */
  private ArrayList<Integer> scopes;

  /**
   * Liste, um die vorgeschlagenen Driver zu speichern
   */
  private ArrayList<String> values;

  /**
   * Liste zum Speichern der DoNotImport-Modus Liste
   */
  private ArrayList<String> noImportValues;

  /**
   * Liste zum Speichern der Driver-Modus Liste
   */
  private ArrayList<String> driverValues;

  /**
   * Liste zum Speichern der Class-Modus Liste
   */
  private ArrayList<String> classValues;

  /**
   * Die Tabelle, zu der dieses Modell gehört.
   */
  private JTable table;

  /**
   * Der Modus des Imports(Kommt der Import aus dem ConfigImport oder aus der Creation?)
   */
  private String importMode = "import";

  /**
   * Erzeugt ein neues Tabellenmodell
   * aus dem als Parameter übergebenen ArrayList.
   * 
   * @param s der Scope, mit dem alle Zeilen vorbelegt werden
   * @param configlist Liste von DriverGroups, die in der Liste aufgelistet werden sollen
   * @param importing Flag, ob der Import aus dem Config importer (true) oder aus der Creation (false) kommt
   */
  public DataSourceTableModel( int s , ArrayList<DataSourceImporter.DriverGroup> configlist , boolean importing ) {
    // Three per-row lists (no import, first driver, found class) are kept so selectSourceValues
    // can switch every row at once. The index in values and scopes matches the row in configs.
    super();
    noImportValues = new ArrayList<String>();
    driverValues = new ArrayList<String>();
    classValues = new ArrayList<String>();

    // ist diese Anfrage aus der Creation?
    if( !importing ) {
      // importMode becomes part of the message key: "config" + "import" gives
      // "configimport.datasources.doNotImport".
      importMode = "creation";
    }
    // Erzeuge eine Reflection-Klasse auf com.inet.report.Database um zu sehen, ob der Driver eine Datenquelle ist
    Object o = null;

    // The class is looked up through ClassLoaderManager first, then through Class.forName. If both
    // fail, o stays null and the useJdbcDriver check below is skipped for every driver.
    if( ClassLoaderManager.getClassLoader() != null ) {
      try {
        o = ClassLoaderManager.classForName( "com.inet.report.aw" );
      } catch( ClassNotFoundException e ) {
        // Nichts
      }
    }
    if( o == null ) {
      try {
        o = Class.forName( "com.inet.report.aw" );
      } catch( ClassNotFoundException e ) {
        // Nichts
      }
    }
    if( o == null ) {
      ReportHelper.warn( "Class com.inet.report.Database not found. Please add ClearReports.jar to your classpath." );
    }

    configs = new ArrayList<DataSourceImporter.DriverGroup>();
    // Rows come from a copy, so later changes to configlist do not change the table.
    configs.addAll( configlist );
    scopes = new ArrayList<Integer>();
    for( int i = 0; i < configs.size(); i++ ) {
      scopes.add( Integer.valueOf( s ) );
    }

    values = new ArrayList<String>();
    String value = null;
    for( int i = 0; i < configs.size(); i++ ) {
      DataSourceImporter.DriverGroup gr = configs.get( i );
      ArrayList<DataSourceImporter.DriverEntry> grDrivers = gr.getDrivers();
      // Each row starts with the do-not-import text. It stays the row value if no driver of the
      // group qualifies.
      value = LicenseMessages.getInstance().getMsg( "config" + importMode + ".datasources.doNotImport" );
      noImportValues.add( value );
      if( grDrivers.size() > 0 ) {
        for( int j = 0; j < grDrivers.size(); j++ ) {
          DataSourceImporter.DriverEntry de = grDrivers.get( j );
          if( j == 0 ) {
            // Frage nur den ersten Treiber nach value
            driverValues.add( de.toString() );
          }
          // Überprüfe zuerst den Treiber
          try {
            // A driver qualifies when the class named by "<name>.driver" loads. The first one that
            // qualifies ends the search for this row.
            String driver = de.getProperty( de.toString() + ".driver" );
            if( driver != null ) {
              ClassLoaderManager.classForName( driver );
              value = de.toString();
              break;
            }
          } catch( ClassNotFoundException e ) {
            // not important
          }

          // No driver found?
          // deshalb überprüfe nocheinmal die Databaseklasse
          Object oValue = null;
          try {
            // Otherwise it qualifies when the "<name>.class" class is assignable to o and its
            // useJdbcDriver() returns false. Reflection failures are ignored and the search
            // continues.
            String dllClass = de.getProperty( de.toString() + ".class" );
            if( dllClass != null ) {
              Class<?> dllClazz = ClassLoaderManager.classForName( dllClass );
              if( o != null && ( (Class<?>)o ).isAssignableFrom( dllClazz ) ) {
                Method m = dllClazz.getMethod( "useJdbcDriver", (Class[])null );
                Object dll = dllClazz.newInstance();
                oValue = m.invoke( dll, (Object[])null );
                if( !(Boolean)oValue ) {
                  value = de.toString();
                  break;
                }
              }
            }
          } catch( ClassNotFoundException | SecurityException | NoSuchMethodException | IllegalArgumentException
              | IllegalAccessException | InvocationTargetException | InstantiationException e ) {
            // Not important
          }
        }
      } else {
        driverValues.add( value );
      }
      // values and classValues start equal, so the initial view matches SOURCE_CLASS.
      values.add( value );
      classValues.add( value );
    }

  }

  /**
   * Setzt alle Scopes auf einen bestimmen Wert
   * 
   * @param scope Der neue Wert des Scopes
   */
  public void resetScopes( int scope ) {
    // The list is rebuilt with exactly one scope per row.
    scopes.clear();
    for( int i = 0; i < configs.size(); i++ ) {
      scopes.add( Integer.valueOf( scope ) );
    }
    fireTableDataChanged(); // To update the view.
  }

  /**
   * Setzt alle Values auf einen bestimmen Wert;
   * 
   * @param sourcetype Der neue Source-Type (Driver, Class oder NoImport) in der Tabelle
   */
  public void selectSourceValues( int sourcetype ) {
    // sourcetype must be one of the three SOURCE_ constants to refill values.
    values.clear();
    switch( sourcetype ) {
      case SOURCE_DO_NOT_IMPORT:
        values.addAll( noImportValues );
        break;
      case SOURCE_DRIVER:
        values.addAll( driverValues );
        break;
      case SOURCE_CLASS:
        values.addAll( classValues );
        break;
    }
    fireTableDataChanged(); // To update the view.
  }

  @Override
  public int getColumnCount() {
    return 3;
  }

  @Override
  public int getRowCount() {
    if( configs == null ) {
      return 0;
    }
    return configs.size();
  }

  @Override
  public Object getValueAt( int rowIndex, int columnIndex ) {
    switch( columnIndex ) {
      case 0:
        return configs.get( rowIndex ).toString();
      case 1:
        return values.get( rowIndex );
      case 2:
        // The scope column holds the Integer number. ScopeItem.getNameForNumber maps it to a
        // label.
        return scopes.get( rowIndex );
    }
    return "";
  }

  /**
   * Liefert die ConfigInfo an der Zeile row.
   * 
   * @param row Die Nummer der Zeile.
   * @return Die ConfigInfo die in dieser Zeile liegt
   */
  public DataSourceImporter.DriverGroup getConfigAt( int row ) {
    return configs.get( row );
  }

  @Override
  public void setValueAt( Object value, int row, int col ) {
    // Null is ignored but the view still refreshes. Column 2 expects a ScopeItem.
    if( value != null ) {
      switch( col ) {
        case 1:
          values.set( row, value.toString() );
          break;
        case 2:
          scopes.set( row, ( (ScopeItem)value ).getNumber() );
          break;
      }
    }
    fireTableDataChanged();
    // setTable must be called before editing, because the row is reselected after the data-changed
    // event.
    table.setRowSelectionInterval( row, row );
  }

  @Override
  public String getColumnName( int column ) {
    switch( column ) {
      case 0:
        return LicenseMessages.getInstance().getMsg( "configimport.datasources.dll" );
      case 1:
        return LicenseMessages.getInstance().getMsg( "configimport.datasources.driver" );
      case 2:
        return LicenseMessages.getInstance().getMsg( "configimport.datasources.scope" );
    }
    return "";
  }

  @Override
  public boolean isCellEditable( int row, int column ) {
    switch( column ) {
      case 0:
        return false;
      case 1:
      case 2:
        return true;
    }
    return false;
  }

  /**
   * Gibt die aktuell selektierte DriverEntry wieder.
   * 
   * @param row Zeile, in der sich der Treiber Befindet
   * @return DataSourceImporter.DriverEntry - Der aktuell ausgewählte Treiber oder null
   */
  public DataSourceImporter.DriverEntry getPropertyAt( int row ) {
    // The entry is matched by name within the row's group. Null is returned when the value is the
    // do-not-import text or matches no driver.
    String valueName = values.get( row );
    Iterator<DataSourceImporter.DriverEntry> itDE = null;
    DataSourceImporter.DriverEntry curDriverEntry = null;
    for( int i = 0; i < configs.size(); i++ ) {
      itDE = configs.get( row ).getDrivers().iterator();
      while( itDE.hasNext() ) {
        curDriverEntry = itDE.next();
        if( curDriverEntry.getName().equals( valueName ) ) {
          return curDriverEntry;
        }
      }
    }
    return null;
  }

  /**
   * Setzt die JTable, die dieses Model nutzen soll
   * 
   * @param table Die zugrundeliegende Table
   */
  public void setTable( JTable table ) {
    this.table = table;
  }
}
