/*
 * Flags report sections taller than the printable page height and offers an autofix that shrinks
 * them. findProblems computes page height minus top and bottom margins. It then subtracts the
 * heights of fixed-size sections without a sort formula in areas 1 and 4, and stores the result in
 * availableHeight before delegating to the superclass. checkSection reads that field by trying
 * createSectionWarning first, and createOversizedWarning only when that yields nothing. Both
 * derive a target height from contentHeight and attach the resize action only when the target is
 * positive.
 */
package com.inet.j.rule;

import com.inet.problemfinder.Problem;
import com.inet.problemfinder.Problem.Severity;
import com.inet.problemfinder.ProblemImpl;
import com.inet.problemfinder.messages.ReportMessages;
import com.inet.report.Area2;
import com.inet.report.ReportElement;
import com.inet.report.ReportEngine;
import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;
import com.inet.report.ReportSettings;
import com.inet.report.ReportContainer;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;

/**
 * Warns about sections that are higher than the available height of a page.
 */
public class ContentSectionTooLargeRule extends SectionRule
{
  /** Available height on a page without the page header and page footer sections */
  private int availableHeight;

  /**
   * {@inheritDoc}
   */
  @Override
  public List<Problem> findProblems( ReportEngine engine )
  {
    try
    {
      ReportSettings settings = engine.getPageFormat();
      // Reset on every run, because the loop below keeps subtracting from this field.
      availableHeight = settings.getPageHeight() - settings.getMarginBottom() - settings.getMarginTop();

      List<ReportContainer> darkStarSections = new ArrayList<ReportContainer>();
      List<Area2> areas = new ArrayList<Area2>();
      areas.add( engine.getArea( 1 ) );
      areas.add( engine.getArea( 4 ) );
      for( Area2 area : areas )
      {
        // getArea may return null; such an area is skipped.
        if( area != null )
        {
          for( int i = 0; i < area.getSectionCount(); i++ )
          {
            ReportContainer section = area.getSection( i );
            // Only sections with a null or empty sort formula that are not auto-size are
            // subtracted, e.g. 800 minus sections of 60 and 40 leaves 700.
            if( section.getSortFormula() == null || section.getSortFormula().isEmpty() )
            {
              if( !section.isAutoSize() )
              {
                darkStarSections.add( section );
              }
            }
          }
        }
      }
      for( ReportContainer section : darkStarSections )
      {
        availableHeight -= section.getHeight();
      }
      // The field must already hold its reduced value here, since the section checks read it.
      return super.findProblems( engine );
    }
    catch( ReportException2 e )
    {
      if( ReportHelper.isDebug() )
      {
        ReportHelper.debug( e );
      }
      // Any ReportException2 yields an empty list instead of propagating.
      return new LinkedList<Problem>();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Problem checkSection( ReportEngine engine, ReportContainer section )
  {
    try
    {
      // A section too tall for the whole page takes precedence over the check against the reduced
      // height.
      Problem p = createSectionWarning( engine, section );
      if( p != null )
      {
        return p;
      }
      return createOversizedWarning( engine, section );
    }
    catch( ReportException2 e )
    {
      if( ReportHelper.isDebug() )
      {
        ReportHelper.debug( e );
      }
      return null;
    }
  }

  /**
   * Get the oversized section problem.
   *
   * @param engine the engine
   * @param section the current section
   * @return the problem.
   */
  private Problem createOversizedWarning( ReportEngine engine, ReportContainer section )
  {
    if( ( section.getType() == 2
          || section.getType() == 5
          || section.getType() == 6 ) )
    {
      // Auto-size sections are exempt, and the limit is the reduced field, not the full page
      // height.
      if( !section.isAutoSize() && section.getHeight() > availableHeight )
      {
        try
        {
          int contentHeight = contentHeight( section );
          // With availableHeight 700 and height 900: content 500 gives 700, content 800 gives 800,
          // and content 950 gives 0, meaning no shrink keeps all elements.
          final int newHeight = (contentHeight <= availableHeight
                                  ? availableHeight
                                  : (contentHeight < section.getHeight() ? contentHeight : 0));

          AbstractAction autofix = new AbstractAction( ReportMessages.getMsg( "ProblemFinder.Rule.ContentSectionTooLarge.AutofixDetail" ) )//$NON-NLS-N$
          {
            @Override
            public void actionPerformed( ActionEvent e )
            {
              section.setHeight( newHeight );
            }
          };

          String name = ReportMessages.getGroupDescription( section );
          String msg = ReportMessages.getMsg( "ProblemFinder.Rule.ContentSectionTooLarge.warn", name );//$NON-NLS-2$
          // The autofix is attached only when it would actually shrink the section.
          if( newHeight < section.getHeight() && newHeight > 0 )
          {
            return new ProblemImpl( section, Severity.WARNING, this, msg, name, autofix );
          }
          return new ProblemImpl( section, Severity.WARNING, this, msg, name );
        }
        catch( ReportException2 e )
        {
          if( ReportHelper.isDebug() )
          {
            ReportHelper.debug( e );
          }
        }
      }
    }
    return null;
  }

  /**
   * Get the too large section problem.
   *
   * @param engine the engine
   * @param section the current section
   * @return the problem.
   * @throws ReportException2 if something went wrong
   */
  private Problem createSectionWarning( ReportEngine engine, ReportContainer section ) throws ReportException2
  {
    ReportSettings settings = engine.getPageFormat();
    // This local shadows the field and first compares against the full page height minus margins.
    int availableHeight = settings.getPageHeight() - settings.getMarginBottom() - settings.getMarginTop();

    if( section.getHeight() > availableHeight )
    {
      if( section.getType() == 2
          || section.getType() == 6
          || section.getType() == 1 )
      {
        // For these types, the target height uses the reduced field instead.
        availableHeight = this.availableHeight;
      }
      int contentHeight = contentHeight( section );
      final int newHeight = (contentHeight <= availableHeight
                              ? availableHeight
                              : (contentHeight < section.getHeight() ? contentHeight : 0));

      String name = ReportMessages.getGroupDescription( section );
      String msg = ReportMessages.getMsg( "ProblemFinder.Rule.SectionTooLarge.warn", name );//$NON-NLS-2$
      // Zero means the content is taller than the section, so no resize is offered.
      if( newHeight > 0 )
      {
        AbstractAction autofix = new AbstractAction( ReportMessages.getMsg( "ProblemFinder.Rule.SectionTooLarge.AutofixDetail" ) )//$NON-NLS-N$
        {
          @Override
          public void actionPerformed( ActionEvent e )
          {
            section.setHeight( newHeight );
          }
        };

        return new ProblemImpl( section, Severity.WARNING, this, msg, name, autofix );
      }
      return new ProblemImpl( section, Severity.WARNING, this, msg, name );
    }
    return null;
  }

  /**
   * Calculate the size of a section.
   *
   * @param section the section
   * @return the size
   */
  static public int contentHeight( ReportContainer section )
  {
    // This is the lowest element bottom, or 0 with no elements, e.g. y=100/h=50 and y=20/h=200
    // give 220.
    int real = 0;
    for( ReportElement el : section.getElements() )
    {
      int b = el.getY() + el.getHeight();
      if( b > real )
      {
        real = b;
      }
    }
    return real;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getTitle()
  {
    return ReportMessages.getMsg( "ProblemFinder.Rule.ContentSectionTooLarge.label" );//$NON-NLS-N$
  }

}
