/*
 * Wraps a range value (start and end, an optional step, and whether each end is included) as a
 * node of the formula tree, adding the source range it was parsed from. The endpoints that are
 * themselves tree nodes become its children. Any formula error raised while rendering the range as
 * text is tagged with that source range before it is rethrown.
 */
package com.inet.report.formula.node;

import com.inet.report.RangeValue;
import com.inet.report.ReportException2;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.SourceRange;
import com.inet.report.SqlDialect;

import java.util.ArrayList;
import java.util.List;

public class BinaryFormula extends RangeValue implements FormulaTreeNode
{

  private static final long serialVersionUID = -2546190796199506718L;

  /**
   * Source position used to tag rendering errors; it is exactly what the constructor or
   * setLocation was given.
   */
  private SourceRange location;

  public BinaryFormula( Object first, Object last, boolean includingFirst, boolean inclusingLast, SourceRange position )
  {
    super( first, last, includingFirst, inclusingLast );
    location = position;
  }

  public BinaryFormula( Object first, Object last, String step, boolean includingFirst, boolean inclusingLast,
                        SourceRange position )
  {
    super( first, last, step, includingFirst, inclusingLast );
    location = position;
  }

  @Override
  public SourceRange getLocation()
  {
    return location;
  }

  @Override
  public void setLocation( SourceRange pos )
  {
    location = pos;
  }

  @Override
  public FormulaTreeNode[] getChildren()
  {
    List<FormulaTreeNode> childs = new ArrayList<FormulaTreeNode>();
    if( getStartValue() instanceof FormulaTreeNode )
    {
      childs.add( (FormulaTreeNode)getStartValue() );
    }
    if( getEndValue() instanceof FormulaTreeNode )
    {
      childs.add( (FormulaTreeNode)getEndValue() );
    }
    // Returns null rather than an empty array when neither endpoint is a tree node, for example a
    // range between two plain numbers.
    if( childs.size() > 0 )
    {
      return childs.toArray( new FormulaTreeNode[childs.size()] );
    }
    return null;
  }

  @Override
  public String toFormulaString( EvalContext context, SqlDialect sqlDialect, boolean closeFunction,
                                 boolean valueAsGiven ) throws ReportException2
  {
    try
    {
      return super.toFormulaString( context, sqlDialect, closeFunction, valueAsGiven );
    }
    catch( FormulaException e )
    {
      // Points the error at this range in the formula; other ReportException2 types pass through
      // unchanged.
      e.setPosition( getLocation() );
      throw e;
    }
  }
}
