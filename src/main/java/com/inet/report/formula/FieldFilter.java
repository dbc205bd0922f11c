/*
 * Decides whether a report field draws only on a fixed set of tables: database fields are checked
 * by their own table, while summary and SQL fields are checked by recursing into the fields they
 * refer to.
 */
package com.inet.report.formula;

import com.inet.report.DbField;
import com.inet.report.Datasource;
import com.inet.report.ReportField;
import com.inet.report.SqlField;
import com.inet.report.SummaryField;
import com.inet.report.TableSource;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Accepts report fields whose tables belong to a given set of tables. Without a set of tables every field is accepted.
 */
public class FieldFilter
{

  /**
   * Held as a HashSet so each table lookup in accepts is a hash-based membership check.
   */
  private Set<TableSource> fields;

  public FieldFilter()
  {
  }

  public FieldFilter( @Nullable List<TableSource> filter )
  {
    fields = filter != null ? new HashSet<TableSource>( filter ) : null;
  }

  public FieldFilter( Datasource ds )
  {
    // A null data source leaves the set null, which makes accepts return true for every field.
    if( ds != null )
    {
      fields = new HashSet<TableSource>();
      for( int i = 0; i < ds.getTableCount(); i++ )
      {
        fields.add( ds.getTable( i ) );
      }
    }
  }

  public boolean accepts( ReportField reportField )
  {
    if( fields == null || reportField == null )
    {
      return true;
    }

    if( reportField instanceof DbField )
    {
      return fields.contains( ( (DbField)reportField ).getTable() );
    }
    if( reportField instanceof SummaryField )
    {
      SummaryField sf = (SummaryField)reportField;
      // Null child fields pass the first check, so only the parts that exist must match; a summary
      // with no reset field depends on its other three.
      return accepts( sf.getParent2() ) && accepts( sf.getSecondField() ) && accepts( sf.getChangeField() )
          && accepts( sf.getResetField() );
    }
    if( reportField instanceof SqlField )
    {
      return accepts( ( (SqlField)reportField ).getParent2() );
    }

    // Field kinds other than these three pass without any table check.
    return true;
  }

}
