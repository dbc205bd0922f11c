/*
 * Recognizes tables on a page, replaces their content with table structure and markers for the
 * comparison, and joins a table that runs on from the previous page. During analysis, findTables
 * asks the active builders for table models, picks the best non-overlapping set, and either
 * appends TableAreaMarker elements (analyze) or rebuilds the tree with Table structure elements
 * (analyzeProfileRecommendation); both feed the per-document recommendation flags.
 * sortOrFilterPage strips those markers, finds the tables again, removes repeated header rows
 * matched against the previous page's table, and swaps table content for TableInformation
 * structures. Per-document state lives in Pair fields selected by isFirst, and the last table of a
 * page is carried to the next, so pages of a document must be sorted in order. The comparator and
 * tableDiffer are only assigned in setProfile, so it has to run before pages are sorted.
 */
package com.inet.pdfc.filter.baselinetable;

import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.filter.baselinetable.layout.GridLayout;
import com.inet.pdfc.filter.baselinetable.layout.LayoutStrategy;
import com.inet.pdfc.filter.baselinetable.layout.TableLayoutRows;
import com.inet.pdfc.filter.baselinetable.model.compare.TableDiffer;
import com.inet.pdfc.filter.baselinetable.model.compare.TableInformation;
import com.inet.pdfc.filter.baselinetable.model.scan.BaselineTableBuilder;
import com.inet.pdfc.filter.baselinetable.model.scan.PageElements;
import com.inet.pdfc.filter.baselinetable.model.scan.TableModel;
import com.inet.pdfc.filter.baselinetable.model.scan.TableModel.TableCell;
import com.inet.pdfc.filter.baselinetable.model.scan.TableModel.TableRow;
import com.inet.pdfc.filter.baselinetable.model.scan.TableModelBuilder;
import com.inet.pdfc.filter.baselinetable.model.scan.TableRegistry;
import com.inet.pdfc.filter.baselinetable.model.scan.TagTableModelBuilder;
import com.inet.pdfc.generator.comparator.ElementComparatorFactory;
import com.inet.pdfc.generator.comparator.IElementComparator;
import com.inet.pdfc.generator.continuous.structure.StructureElement;
import com.inet.pdfc.generator.filter.ISortFilter;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.generator.filter.SortFilterBase;
import com.inet.pdfc.generator.message.BasicHighlightDataImpl;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.message.HighlightData.Highlight;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.DrawableElementXY;
import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.util.ElementSearch;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfc.util.Pair;
import com.inet.plugin.ServerPluginManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Filter that recognizes rectangular tables
 */
public class BaselineTableFilter extends SortFilterBase
{

  /**
   * Color for highlights of tables
   */
  public static final Color TABLE_COLOR = Color.ORANGE;

  /**
   * Highlights per document and page index; createHighlights registers one list per page here, and
   * getHighlightProvider hands the whole object out.
   */
  private BasicHighlightDataImpl highlightData = new BasicHighlightDataImpl( "BASELINETABLE" );

  /**
   * Starts as true but is overwritten from the profile in setProfile.
   */
  private boolean ignoreRepeatingHeader = true;

  /**
   * Table model of the previous page per document, kept only when that page ended in a table;
   * sortOrFilterPage reads it and clears it before anything else.
   */
  private Pair<TableModel> lastTables = new Pair<>();

  /**
   * expensive to compare -> stored to compare against next page
   */
  private Pair<TableInformation> lastInfos = new Pair<>();

  /**
   * List of row rectangles per page
   */
  private Pair<Map<Integer, List<Rectangle2D>>> rowBounds = new Pair<>( new HashMap<>(), new HashMap<>() );

  /**
   * Per document, one PageElements record for each page whose repeated header was removed, holding
   * the removed header and caption elements and the table's start and end element; appends
   * synchronize on the list.
   */
  private Pair<List<PageElements>> pageElementsPair = new Pair<>( new ArrayList<>(), new ArrayList<>() );

  /**
   * Built in setProfile with continuous compare forced on; countMatches, findMatch and sameLayout
   * use it to decide element equality.
   */
  private transient IElementComparator comparator;
  /**
   * Passed to TableInformation.addRows whenever rows are added or a table is continued from the
   * previous page.
   */
  private transient TableDiffer tableDiffer;

  /**
   * Optional sorter for the content of each cell; it stays unset when the plugin lookup throws,
   * and cell elements are then used in their given order.
   */
  private transient ISortFilter subFilter;

  /**
   * Highest share of differing caption elements for which a repeated header still counts as the
   * same header; compared with 1 minus the matched fraction.
   */
  private double headerDiffRatio;

  /**
   * True when the profile's filter list contains HEADERFOOTER; analyze then skips page 0 entirely.
   */
  private boolean skipHeaderFooter;

  /**
   * The finished flags mean the recommendation for that document is decided; the recommended flags
   * mean a table was found within the first ten pages.
   */
  private boolean firstFinished;

  private boolean secondFinished;

  private boolean firstRecommended;

  private boolean secondRecommended;

  /**
   * Current strategies to recognize tables
   */
  private List<LayoutStrategy> layoutStrategies = new ArrayList<>();

  /**
   * Active builders that create table models.
   */
  @Nonnull
  private List<@Nonnull TableModelBuilder> modelBuilders = new ArrayList<>();

  /**
   * Standard constructor
   */
  public BaselineTableFilter()
  {
    // The constructor picks builders with a default profile only; setProfile filters them again
    // against the real profile.
    super( "BASELINETABLE" );
    layoutStrategies.add( new TableLayoutRows() );
    layoutStrategies.add( new GridLayout() );
    IProfile defaultProfile = new DefaultProfile();
    modelBuilders = ServerPluginManager.getInstance().get( TableModelBuilder.class )
            .stream()
            .filter( b -> b.isActive( defaultProfile ) )
            .collect( Collectors.toList() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ISortFilter setProfile( IProfile profile )
  {
    super.setProfile( profile );
    // Both header settings are read first because later steps in sortOrFilterPage and
    // toTableInformation depend on them.
    ignoreRepeatingHeader = profile.getBool( BaselineTablePlugin.TABLE_IGNORE_REPEATING_HEADER );
    headerDiffRatio = profile.getDouble( BaselineTablePlugin.TABLE_HEADER_DIFF_RATIO );
    // The comparator gets a profile derived from the given one with CONTINUOUS_COMPARE set to
    // CONTINUOUS, while TableDiffer gets the given profile as it is.
    IProfile profile2 = new DefaultProfile( profile );
    profile2.putValue( PDFCProperty.CONTINUOUS_COMPARE, "CONTINUOUS" );
    comparator = ElementComparatorFactory.createComparator( profile2 );
    tableDiffer = new TableDiffer( profile );
    try
    {
      // On IllegalStateException only a warning is logged and subFilter keeps whatever value it
      // had before.
      subFilter = ServerPluginManager.getInstance().getSingleInstanceByName( ISortFilterFactory.class, "type", false )
              .createInstance( profile );
    }
    catch ( IllegalStateException e )
    {
      BaselineTablePlugin.LOGGER.warn( e );
    }
    // Header/footer filtering is detected by its name in the FILTERS list of the profile.
    skipHeaderFooter = profile.containsListValue( PDFCProperty.FILTERS, "HEADERFOOTER" );
    // Builders are filtered against this profile so that only those active for it take part in
    // collectTableModels.
    modelBuilders = ServerPluginManager.getInstance().get( TableModelBuilder.class )
            .stream()
            .filter( b -> b.isActive( profile ) )
            .collect( Collectors.toList() );
    // A new profile starts a fresh recommendation pass, so earlier decisions for both documents
    // are dropped.
    resetRecommendation();
    return this;
  }

  /**
   * Adds one TableAreaMarker per recognized table to the caller's list itself, which
   * sortOrFilterPage later removes again before recognition.
   */
  @Override
  public void analyze( int pageIndex, Dimension pageSize, @Nonnull List<@Nonnull DrawableElement> elements,
                       boolean isFirst )
  {
    super.analyze( pageIndex, pageSize, elements, isFirst );
    // With header/footer filtering on, page 0 is left out, including the recommendation update.
    if ( skipHeaderFooter && pageIndex == 0 )
    {
      return;
    }
    List<TableModel> keep = findTables( pageIndex, elements, isFirst, getPageSize( pageIndex, isFirst ) );
    for ( TableModel model : keep )
    {
      // The marker takes the table bounds and a descendant of the first table element's ID.
      elements.add(
              new TableAreaMarker( pageIndex, model.getBounds(), model.getFirstElement().getElementID().getDescendant() ) );
    }
    // Any kept table counts as found here, even one with a single row.
    updateRecommendation( pageIndex, isFirst, !keep.isEmpty() );
  }

  /**
   * Runs the same recognition as analyze but adds no markers and returns a rebuilt element list in
   * which recognized tables are Table structure elements.
   */
  public @Nonnull List<@Nonnull DrawableElement> analyzeProfileRecommendation( int pageIndex, @Nonnull Dimension pageSize,
                                                                               @Nonnull List<@Nonnull DrawableElement> elements,
                                                                               boolean isFirst )
  {
    super.analyze( pageIndex, pageSize, elements, isFirst );
    List<TableModel> keep = findTables( pageIndex, elements, isFirst, getPageSize( pageIndex, isFirst ) );
    // Only a table with more than one row and more than one column makes the page count as
    // table-bearing.
    updateRecommendation( pageIndex, isFirst, keep.stream().anyMatch( t -> t.getRowCount() > 1 && t.getColumnCount() > 1 ) );
    return buildElements( elements, keep );
  }

  /**
   * Models from all builders are reduced to the best-scoring non-intersecting set, then
   * single-column tables are dropped unless they already carry a structure element.
   */
  private @Nonnull List<@Nonnull TableModel> findTables( int pageIndex, @Nonnull List<@Nonnull DrawableElement> elements,
                                                         boolean isFirst, @Nonnull Dimension pageSize )
  {
    List<@Nonnull TableModel> models = collectTableModels( pageIndex, elements, isFirst, pageSize );
    return selectCluster( models ).stream()
            .filter( t -> t.getColumnCount() > 1 || t.getStructureElement() != null )
            .collect( Collectors.toList() );
  }

  /**
   * Collects what has to change and hands it to rebuildElements; elements are matched by identity
   * in every set and map, not by equals.
   */
  private @Nonnull List<@Nonnull DrawableElement> buildElements( @Nonnull List<@Nonnull DrawableElement> elements,
                                                                 @Nonnull List<@Nonnull TableModel> keep )
  {
    Set<@Nonnull DrawableElement> consumed = Collections.newSetFromMap( new IdentityHashMap<>() );
    Set<@Nonnull StructureElement> handled = Collections.newSetFromMap( new IdentityHashMap<>() );
    Map<@Nonnull DrawableElement, @Nonnull StructureElement> replacement = new IdentityHashMap<>();

    for( TableModel model : keep )
    {
      StructureElement existing = model.getStructureElement();
      // A table that already exists as a structure element in the tree stays in place; its other
      // elements elsewhere are removed, but the structure element itself is excluded from removal.
      if( existing != null && containsInTree( elements, existing ) )
      {
        handled.add( existing );
        consumed.addAll( model.getElements() );
        consumed.remove( existing );
      }
      else
      {
        // A model without elements produces nothing.
        List<@Nonnull DrawableElement> source = model.getElements();
        if( source.isEmpty() )
        {
          continue;
        }
        consumed.addAll( source );
        // The first source element that occurs anywhere in the tree is replaced in place by the
        // new Table structure, so the table appears where its content started.
        DrawableElement anchor = findAnchor( elements, source );
        if( anchor == null )
        {
          // Without an anchor the source elements are released again, so content is never removed
          // without a replacement.
          consumed.removeAll( source );
          continue;
        }
        // The new structure takes a copy of the source list, the model bounds, and the anchor's
        // page and descendant ID.
        replacement.put( anchor,
                         new StructureElement(
                                 ElementType.Table,
                                 model.getBounds(),
                                 new ArrayList<>( source ),
                                 anchor.getPageIndex(),
                                 anchor.getElementID().getDescendant() ) );
      }
    }

    return rebuildElements( elements, consumed, handled, replacement );
  }

  /**
   * Returns the first element of source, in source order, that occurs in the tree at any depth, or
   * null if none does.
   */
  private @Nullable DrawableElement findAnchor( @Nonnull List<@Nonnull DrawableElement> root,
                                                 @Nonnull List<@Nonnull DrawableElement> source )
  {
    for( DrawableElement element : source )
    {
      if( containsInTree( root, element ) )
      {
        return element;
      }
    }
    return null;
  }

  /**
   * Depth-first search by identity through the children of each StructureElement.
   */
  private boolean containsInTree( @Nonnull List<@Nonnull DrawableElement> root, @Nonnull DrawableElement target )
  {
    for( DrawableElement element : root )
    {
      if( element == target )
      {
        return true;
      }
      if( element instanceof StructureElement && containsInTree( ( (StructureElement)element ).getChildren(), target ) )
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Rebuilds the tree recursively and returns the very same list instance when nothing changed,
   * which the recursive call relies on by comparing references.
   */
  private @Nonnull List<@Nonnull DrawableElement> rebuildElements( @Nonnull List<@Nonnull DrawableElement> elements,
                                                                   @Nonnull Set<@Nonnull DrawableElement> consumed,
                                                                   @Nonnull Set<@Nonnull StructureElement> handled,
                                                                   @Nonnull Map<@Nonnull DrawableElement, @Nonnull StructureElement> replacement )
  {
    List<@Nonnull DrawableElement> updated = new ArrayList<>( elements.size() );
    boolean changed = false;

    for( DrawableElement element : elements )
    {
      // The replacement check comes first, so an anchor is swapped for its table even though it is
      // also in the consumed set.
      StructureElement replacedElement = replacement.get( element );
      if( replacedElement != null )
      {
        updated.add( replacedElement );
        changed = true;
        continue;
      }
      // An existing table structure is kept as it is and its children are not visited.
      if( handled.contains( element ) )
      {
        updated.add( element );
        continue;
      }
      if( element instanceof StructureElement )
      {
        StructureElement structure = (StructureElement)element;
        List<@Nonnull DrawableElement> children = rebuildElements( structure.getChildren(), consumed, handled,
                                                                  replacement );
        // Changed children make a new structure with the old type, bounds, IDs and tag; a parent
        // left with no children is dropped, and a Paragraph or TextLine that holds only tables is
        // replaced by its children.
        if( children != structure.getChildren() )
        {
          if( children.isEmpty() )
          {
            changed = true;
            continue;
          }
          if( isTableWrapper( structure, children ) )
          {
            updated.addAll( children );
            changed = true;
            continue;
          }
          updated.add( new StructureElement( structure.getType(), structure.getBounds(), children,
                                             structure.getPageIndex(), structure.getElementID(),
                                             structure.getTagElement() ) );
          changed = true;
          continue;
        }
        // Even without changes a wrapper that holds only tables is flattened into its parent.
        if( isTableWrapper( structure, children ) )
        {
          updated.addAll( children );
          changed = true;
          continue;
        }
        // A structure element that belongs to a table's content is dropped after its children were
        // checked.
        if( consumed.contains( element ) )
        {
          changed = true;
          continue;
        }
        updated.add( structure );
        continue;
      }

      if( consumed.contains( element ) )
      {
        changed = true;
        continue;
      }

      updated.add( element );
    }

    return changed ? updated : elements;
  }

  /**
   * Wraps a Paragraph or TextLine whose children are all tables; because allMatch is true on an
   * empty list, such an element with no children also qualifies.
   */
  private boolean isTableWrapper( @Nonnull StructureElement element, @Nonnull List<@Nonnull DrawableElement> children )
  {
    ElementType type = element.getType();
    return ( type == ElementType.Paragraph || type == ElementType.TextLine )
           && children.stream().allMatch( child -> child.getType() == ElementType.Table );
  }

  /**
   * Updates the profile recommendation per table-bearing page.
   *
   * @param pageIndex
   *          the zero-based page index
   * @param isFirst
   *          true if the current page belongs to the first document
   * @param found
   *          true if a table structure was recognized on the page
   */
  private void updateRecommendation( int pageIndex, boolean isFirst, boolean found )
  {
    // Only pages before index 10 can decide in favour; example: a table on page 3 recommends and
    // finishes, no table on pages 0 to 8 leaves it open, and page 9 without a table finishes
    // without a recommendation.
    if( !isRunInProfileRecommendationPrefetch() || isProfileRecommendationFinished( isFirst ) )
    {
      return;
    }
    if( pageIndex < 10 && found )
    {
      // Marking also finishes the pass, so later pages return at once through the check above.
      markRecommended( isFirst );
    }
    else if( pageIndex + 1 >= 10 )
    {
      // From page 9 on, a page without a table ends the pass; a page from index 10 on also ends it
      // even when a table was found.
      finishProfileRecommendation( isFirst );
    }
  }

  /**
   * Marks the recommendation as useful and ends the current pass.
   *
   * @param isFirst
   *          true if the current page belongs to the first document
   */
  private void markRecommended( boolean isFirst )
  {
    // Sets both flags for the document, so a positive result is also a final one.
    if( isFirst )
    {
      firstRecommended = true;
      firstFinished = true;
    }
    else
    {
      secondRecommended = true;
      secondFinished = true;
    }
  }

  /**
   * Resets the recommendation decision for the next prefetch pass.
   */
  private void resetRecommendation()
  {
    // All four flags are cleared together so no half-finished state survives into the next pass.
    firstFinished = false;
    secondFinished = false;
    firstRecommended = false;
    secondRecommended = false;
  }

  /**
   * Controls whether table analysis runs in the profile recommendation prefetch.
   *
   * @return always true
   */
  public boolean isRunInProfileRecommendationPrefetch()
  {
    // Because this is constant, the guard in updateRecommendation depends only on the finished
    // flags.
    return true;
  }

  /**
   * Returns whether a document finished the prefetch.
   *
   * @param isFirst
   *          true if the first document is checked
   * @return true if the result is known
   */
  public boolean isProfileRecommendationFinished( boolean isFirst )
  {
    // Stays false until updateRecommendation, markRecommended or finishProfileRecommendation sets
    // it.
    return isFirst ? firstFinished : secondFinished;
  }

  /**
   * Finishes analysing the given document early.
   *
   * @param isFirst
   *          true if the first document finished
   */
  public void finishProfileRecommendation( boolean isFirst )
  {
    // Ends the pass for one document without recommending anything, unless it was recommended
    // earlier.
    if( isFirst )
    {
      firstFinished = true;
    }
    else
    {
      secondFinished = true;
    }
  }

  /**
   * Returns the recommended profile changes for the received document.
   *
   * @param isFirst
   *          true if the first document is checked
   * @return profile changes or null if not finished
   */
  public @Nullable Map<PDFCProperty<?>, String> getRecommendedProfileValues( boolean isFirst )
  {
    // Three outcomes: null while undecided, an empty map when no table was found, and otherwise a
    // single entry that sets FILTERS to BASELINETABLE.
    if( !isProfileRecommendationFinished( isFirst ) )
    {
      return null;
    }
    boolean recommended = isFirst ? firstRecommended : secondRecommended;
    if( !recommended )
    {
      return Collections.emptyMap();
    }
    return Collections.singletonMap( PDFCProperty.FILTERS, "BASELINETABLE" );
  }

  @Override
  @Nonnull
  protected Dimension getPageSize( int index, boolean expected )
  {
    // Falls back to a fixed size of 595 by 842 when the base class has no size for the page, so
    // callers never get null.
    Dimension pageSize = super.getPageSize( index, expected );
    if( pageSize == null )
    {
      return new Dimension( 595, 842 );
    }
    return pageSize;
  }

  @Override
  @SuppressFBWarnings( value = "ASE_ASSERTION_WITH_SIDE_EFFECT",
                  justification = "This assert is intenational to create cell highlights in developement and table highlights in production." )
  public @Nonnull List<@Nonnull DrawableElement> sortOrFilterPage( int pageIndex,
                                                                   @Nonnull List<@Nonnull DrawableElement> pageElements,
                                                                   boolean isFirst, List<CompareDiffGroup> diffGroups )
  {

    // remove marker
    int markerIndex = -1;
    // Looks for the first TableAreaMarker; when there is none, the given list is used as it is and
    // nothing is copied.
    for( int i = 0; i < pageElements.size(); i++ )
    {
      DrawableElement element = pageElements.get( i );
      if( element.getType() == ElementType.InternalMarkup && element instanceof TableAreaMarker )
      {
        markerIndex = i;
        break;
      }
    }
    // Elements before the first marker are copied in one step, and the rest are copied one by one
    // without any further markers, so table builders and the result never see them.
    if( markerIndex >= 0 )
    {
      @Nonnull
      List<@Nonnull DrawableElement> newElements = new ArrayList<>( pageElements.size() );
      newElements.addAll( pageElements.subList( 0, markerIndex ) );

      for( int i = markerIndex + 1; i < pageElements.size(); i++ )
      {
        DrawableElement element = pageElements.get( i );
        if( element.getType() != ElementType.InternalMarkup || !( element instanceof TableAreaMarker ) )
        {
          newElements.add( element );
        }
      }

      pageElements = newElements;
    }

    // The page size for the search is taken after marker removal but does not depend on it.
    Dimension pageSize = getPageSize( pageIndex, isFirst );
    // Registers a fresh highlight list for this page, replacing any list an earlier call left for
    // it.
    final List<Highlight> highlights = createHighlights( pageIndex, isFirst );

    // collect table models
    List<TableModel> models = collectTableModels( pageIndex, pageElements, isFirst, pageSize );

    // The previous page's table and info are taken and cleared right away, so they carry over to
    // the next page only if this page sets them again near the end; an empty page breaks the
    // chain.
    TableModel lastTable = lastTables.get( isFirst );
    TableInformation lastInfo = lastInfos.get( isFirst );
    lastTables.set( isFirst, null );
    lastInfos.set( isFirst, null );

    // With no models at all the page is returned after marker removal only.
    if( models.isEmpty() )
    {
      return pageElements;
    }

    // Logs each model with its score as a whole percentage, for example 0.873 is printed as 87%.
    if( BaselineTablePlugin.LOGGER.isDebug() )
    {
      BaselineTablePlugin.LOGGER
              .debug( "TABLE: Found " + models.size() + " tables on page " + pageIndex
                      + ", " + ( isFirst ? "FIRST" : "SECOND" ) );
      for( int i = 0; i < models.size(); i++ )
      {
        TableModel m = models.get( i );
        Rectangle2D b = m.getBounds();
        BaselineTablePlugin.LOGGER.debug( "TABLE #" + i + ": Rows=" + m.getRowCount() + ", Cols=" + m.getColumnCount()
                        + ", Source=" + m.getSource() + ", Score=" + (int)( m.getScore() * 100 ) + "%"
                        + ", Bounds=[" + (int)b.getX() + ", " + (int)b.getY()
                        + ", " + (int)b.getWidth() + ", " + (int)b.getHeight() + "]" );
      }
    }

    // select tables
    final List<TableModel> tables = selectCluster( models ).stream()
            .filter( t -> t.getColumnCount() > 1 || t.getStructureElement() != null )
            .collect( Collectors.toList() );

    // collect contained elements of each table
    HashMap<DrawableElement, TableModel> contents = new HashMap<>();
    // Maps every contained element to its owning table, filled by each table's collectContents;
    // removeTableElements uses it to find where a table starts.
    tables.forEach( t -> t.collectContents( contents ) );

    // Elements that make up a table, plus its structure element, are dropped from the output
    // unless they are the first one met for that table.
    Set<DrawableElement> already = new HashSet<>();
    tables.forEach( t -> {
      already.addAll( t.getElements() );
      StructureElement marker = t.getStructureElement();
      if( marker != null )
      {
        already.add( marker );
      }
    } );

    // Records, per page, the header area of each table whose header matches the table before it;
    // the first table is compared with the previous page's table.
    if( isIgnoreRepeatingHeader() )
    {
      List<Rectangle2D> rowList = new ArrayList<>();
      getRowBounds().get( isFirst ).put( pageIndex, rowList );
      int i = 0;
      TableModel lastModel = lastTable;
      ElementSearch search = new ElementSearch( new Rectangle( getPageSize( pageIndex, isFirst ) ) );

      search.addAll( pageElements );

      for( TableModel model : tables )
      {
        if( sameLayout( lastModel, model ) )
        {
          // The header rectangle starts at the table top and its height is the offset of the last
          // header row.
          double y = model.getRowOffset( model.getHeaderRowCount() - 1 );
          rowList.add(
                  new Rectangle2D.Double( model.getBounds().getX(), model.getBounds().getY(),
                          model.getBounds().getWidth(), y ) );
        }
        // Only the first table gets everything above it, and only the last of several gets what
        // lies between it and the table before; with three tables the middle one gets no preceding
        // elements.
        if( i == 0 )
        {
          // A width of 10000 from x 0 makes the search cover the full page width above the table.
          List<DrawableElement> previous = search.getElementsInAreaAsList( 0, 0, 10000, model.getBounds().getMinY() - 1, true );
          model.setPrecedingElements( previous );
        }
        else if( i == tables.size() - 1 )
        {
          TableModel lastTable2 = tables.get( i - 1 );
          List<DrawableElement> previous = search.getElementsInAreaAsList( 0, lastTable2.getBounds().getMaxY() + 1, 10000,
                  model.getBounds().getMinY() - 1, true );
          model.setPrecedingElements( previous );
        }
        lastModel = model;
        i++;
      }
    }

    // Header removal only runs when the previous page left a table and this page has at least one;
    // only the first table on this page is checked against it.
    if( isIgnoreRepeatingHeader() && tables.size() > 0 && lastTable != null )
    {
      TableModel currentTable = tables.get( 0 );
      // ok starts as true only when the header rows match in geometry and content.
      boolean ok = sameLayout( lastTable, currentTable );

      PageElements info = new PageElements( pageIndex );
      int firstRowIndex = 0;
      // check if same layout
      if( ok || lastTable.isSimilar( currentTable ) )
      {
        // count is how many trailing caption elements of the current table match the previous
        // table's captions.
        int count = countMatches( lastTable.getCaptionElements(), currentTable.getCaptionElements(), headerDiffRatio );
        // checks matching captions
        if( count > 0 )
        {
          // Example: 3 of 4 captions matched gives d 0.75 and ratio 0.25; with headerDiffRatio 0.3
          // the last three captions are kept out of the comparison and highlighted pink, with 0.2
          // the header is not removed.
          double d = count / (double)( currentTable.getCaptionElements().size() );
          double ratio = 1.0 - d;
          if( ratio > headerDiffRatio )
          {
            ok = false;
          }
          else
          {
            List<DrawableElement> caption = currentTable.getCaptionElements();
            // The matched captions are the last count elements, because countMatches walks both
            // lists from the end.
            List<DrawableElement> stable = caption.subList( caption.size() - count, caption.size() );
            info.getElements().addAll( stable );
            already.addAll( stable );
            Rectangle joinedBounds = LocationUtils.getJoinedBounds( stable ).getBounds();
            highlights
                    .add( new Highlight( joinedBounds.x, joinedBounds.y, joinedBounds.width, joinedBounds.height,
                            "Caption", Highlight.Appearance.FILLED_RECTANGLE, Color.PINK ) );
          }
        }
      }
      // The header rows of the current table are marked as removed and their elements recorded;
      // merged cells are skipped so a spanning cell's elements are taken once.
      if( ok )
      {
        currentTable.setHeaderRemoved( true );
        Rectangle r = LocationUtils.getBounds( currentTable.getBounds() );
        int headerRows = currentTable.getHeaderRowCount();
        // Body rows start after the header, so the start element below comes from the first row
        // after it.
        firstRowIndex = headerRows;
        for( int i = 0; i < headerRows; i++ )
        {
          TableRow row = currentTable.getRow( i );
          for( TableCell cell : row.getCells() )
          {
            if( !cell.isMerged() )
            {
              // only not merged to get only one occurrence
              info.getElements().addAll( cell.getElements() );
            }
          }
        }
        // The red highlight covers the header from the table top to the offset of its last header
        // row.
        double y = currentTable.getRowOffset( headerRows - 1 );
        highlights
                .add( new Highlight( r.x, r.y, r.width, (int)y, "Removed Header",
                        Highlight.Appearance.FILLED_RECTANGLE, Color.RED ) );
      }

      // set start/end elements
      if( ( info.getElements().size() > 0 ) && ( firstRowIndex < currentTable.getNumberOfRows() ) )
      {
        // make ordering assumption
        TableRow headerRow = currentTable.getRow( firstRowIndex );
        // The start element is the first element of cell 0 of the first body row, set only when
        // cell 0 has elements and some cell there starts in that row.
        for( int j = 0; j < headerRow.getCellCount(); j++ )
        {
          if( headerRow.getCell( j ).getElements().size() > 0 && headerRow.getCell( j ).getRow() == firstRowIndex
              && headerRow.getCell( 0 ).getElements().size() > 0 )
          {
            info.setStartElement( headerRow.getCell( 0 ).getElements().get( 0 ) );
            break;
          }
        }
        // The end element is the last element of the rightmost cell in the last row that starts in
        // that row and has elements.
        TableRow row = currentTable.getRow( currentTable.getNumberOfRows() - 1 );
        for( int j = row.getCellCount() - 1; j >= 0; j-- )
        {
          List<DrawableElement> all = row.getCell( j ).getElements();
          if( ( all.size() > 0 ) && ( row.getCell( j ).getRow() == currentTable.getNumberOfRows() - 1 ) )
          {
            info.setEndElement( all.get( all.size() - 1 ) );
            break;
          }
        }
        // Only records that hold elements and have a body row left are stored.
        List<PageElements> list = pageElementsPair.get( isFirst );
        synchronized ( list )
        {
          list.add( info );
        }
      }
    }

    // remove found elements
    TableContext context = new TableContext( pageIndex, lastInfo );
    // Table content is replaced by table structures and markers; context starts with the previous
    // page's info so the first table can continue it.
    pageElements = removeTableElements( pageElements, already, contents, context );

    if( tables.size() > 0 )
    {
      // add some highlights
      boolean alldebug = false;
      // The assignment inside the assert only runs when assertions are enabled, switching to one
      // highlight per cell; otherwise each table gets one highlight.
      assert alldebug = true;
      if( !alldebug )
      {
        for( TableModel table : tables )
        {
          Rectangle r = LocationUtils.getBounds( table.getBounds() );
          highlights
                  .add( new Highlight( r.x, r.y, r.width, r.height, "Table", Highlight.Appearance.FILLED_RECTANGLE,
                          TABLE_COLOR ) );
        }
      }
      else
      {
        for( TableModel table : tables )
        {
          for( int i = 0; i < table.getRowCount(); i++ )
          {
            for( int j = 0; j < table.getColumnCount(); j++ )
            {
              TableCell cell = table.getCell( i, j );
              // Only the origin cell of a spanned area is highlighted, so a merged cell appears
              // once.
              if( ( cell.getColumn() == j ) && ( cell.getRow() == i ) )
              {
                Rectangle r = LocationUtils.getBounds( cell.getBounds() );
                String name = "Cell " + i + ":" + j + " | " + cell.getElements().size() + " elements";
                // The top-left cell is labelled with the simple name of the builder class instead
                // of its cell text.
                if( i == 0 && j == 0 )
                {
                  name = "Table " + ( table.getBuilderClass() != null ? table.getBuilderClass().getSimpleName() : "" );
                }
                highlights
                        .add( new Highlight( r.x, r.y, r.width, r.height, name,
                                Highlight.Appearance.FILLED_RECTANGLE, TABLE_COLOR ) );
              }
            }
          }
        }
      }

      // check if table really ends at the end of the page (no growing over end possible)
      DrawableElement last = findLastElementAbove( pageElements, pageSize.height );
      // The table is kept for the next page only if the last element starting above the page's
      // bottom edge is a table structure or an InternalMarkup element.
      if( last != null && ( last.getType() == ElementType.Table || last.getType() == ElementType.InternalMarkup ) )
      {
        lastTables.set( isFirst, context.lastTable );
        lastInfos.set( isFirst, context.lastInfo );
      }
    }
    return pageElements;
  }

  /**
   * Walks the tree and builds new lists, but structure elements are changed in place through
   * setChildren.
   */
  private @Nonnull List<@Nonnull DrawableElement> removeTableElements( @Nonnull List<@Nonnull DrawableElement> elements,
                                                                       @Nonnull Set<@Nonnull DrawableElement> skipped,
                                                                       @Nonnull Map<@Nonnull DrawableElement, TableModel> contentMap,
                                                                       @Nonnull TableContext context )
  {
    List<@Nonnull DrawableElement> updated = new ArrayList<>( elements.size() );

    for( DrawableElement element : elements )
    {
      // The first element met that belongs to a table is replaced by that table's output;
      // afterwards the table's entries are gone from the map, so it is emitted once.
      if( handleTableElement( element, contentMap, context, updated ) )
      {
        continue;
      }
      // Remaining table elements and table structure elements are dropped here.
      if( skipped.contains( element ) )
      {
        continue;
      }

      if( element.getType().isStructuralType() && element instanceof StructureElement )
      {
        StructureElement structure = (StructureElement)element;
        structure.setChildren( removeTableElements( structure.getChildren(), skipped, contentMap, context ) );
        // Ruling lines are removed from the children of Table structures after their children were
        // processed.
        removeLineChildren( structure );
      }
      updated.add( element );
    }

    return updated;
  }

  /**
   * Handles one element and its consumed table descendants.
   *
   * @param element
   *          current element.
   * @param contentMap
   *          table content map.
   * @param context
   *          mutable table context for page state.
   * @param target
   *          output list.
   * @return true if the element was handled.
   */
  private boolean handleTableElement( @Nonnull DrawableElement element,
                                      @Nonnull Map<@Nonnull DrawableElement, TableModel> contentMap,
                                      @Nonnull TableContext context, @Nonnull List<@Nonnull DrawableElement> target )
  {
    // Returns false for elements that belong to no table, leaving them to the caller's other
    // checks.
    TableModel owner = contentMap.get( element );
    if( owner == null )
    {
      return false;
    }

    // A table with no lines and only one row or one column is given back as its plain elements;
    // example: a 1 by 3 table without ruling.
    if( owner.getLines().size() <= 0 && ( owner.getRowCount() < 2 || owner.getColumnCount() < 2 ) )
    {
      // add lines of tiny "table"
      target.addAll( owner.getElements() );
    }
    else
    {
      // make information
      TableInformation info = toTableInformation( owner, context.pageNr );

      // cache info to compare next page
      boolean forCompare = false;
      // Only the first table on the page can continue the previous page's table, since cachedInfo
      // is cleared whether merging works or not.
      if( context.cachedInfo != null )
      {
        ElementID tableID = owner.getFirstElement().getElementID().getDescendant();
        // Merging needs matching columns and row order, and addRows must not return null;
        // otherwise this table starts fresh.
        if( !canMerge( context.cachedInfo, info )
            || context.cachedInfo.addRows( info.getRows(), owner.getBounds(), tableDiffer, isIgnoreRepeatingHeader(),
                                           context.pageNr, tableID ) == null )
        {
          // can't merged -> this is new info
          context.cachedInfo = null;
        }
        else
        {
          // After merging, the cache of the combined info is invalidated and the combined info
          // replaces the new one, so no start marker is written for a continued table.
          context.cachedInfo.getCache().invalidate();
          info = context.cachedInfo;
          context.cachedInfo = null;
          forCompare = true;
        }
      }
      if( !forCompare )
      {
        target.add( info.createMarker( true, context.pageNr ) );
      }
      // Output is an optional start marker, the last structure element of the info, and an end
      // marker.
      target.add( info.getStructureElements().get( info.getStructureElements().size() - 1 ) );
      target.add( info.createMarker( false, context.pageNr ) );
      // The context remembers the last emitted table so sortOrFilterPage can carry it to the next
      // page.
      context.lastTable = owner;
      context.lastInfo = info;
    }

    // All content entries of the handled table are removed from the map, so none of its other
    // elements trigger a second output.
    Map<DrawableElement, TableModel> removed = new HashMap<>();
    owner.collectContents( removed );
    removed.keySet().forEach( contentMap::remove );
    return true;
  }

  /**
   * Only Table structures lose their horizontal and vertical lines; the child list is replaced
   * only when something was removed.
   */
  private static void removeLineChildren( @Nonnull StructureElement element )
  {
    if( element.getType() != ElementType.Table )
    {
      return;
    }
    @Nonnull
    List<@Nonnull DrawableElement> children = element.getChildren();
    @Nonnull
    List<@Nonnull DrawableElement> filtered = children.stream()
            .filter( e -> e.getType() != ElementType.LineHorizontal
                          && e.getType() != ElementType.LineVertical )
            .collect( Collectors.toList() );
    if( filtered.size() != children.size() )
    {
      element.setChildren( filtered );
    }
  }

  /**
   * Context shared while replacing several table models for one page.
   */
  private static class TableContext
  {
    /**
     * Page number given to markers, TableInformation rows and merges for this page.
     */
    private final int pageNr;

    /**
     * Previous page's info, consumed by the first table that is handled.
     */
    private TableInformation cachedInfo;

    /**
     * The last table and info emitted on this page, read after processing to decide what carries
     * over.
     */
    private TableModel lastTable;

    private TableInformation lastInfo;

    /**
     * Creates a new table replacement context.
     *
     * @param pageNr
     *          page number.
     * @param cachedInfo
     *          table information from the previous page.
     */
    TableContext( int pageNr, TableInformation cachedInfo )
    {
      this.pageNr = pageNr;
      this.cachedInfo = cachedInfo;
    }
  }

  /**
   * Scans backwards by list order, not by coordinate, skipping elements whose y is greater than
   * maxY, and returns the deepest qualifying child of a structure element, or the structure itself
   * when none of its children qualify.
   */
  private static DrawableElement findLastElementAbove( @Nonnull List<@Nonnull DrawableElement> elements, double maxY )
  {
    ListIterator<DrawableElement> listIterator = elements.listIterator( elements.size() );
    while( listIterator.hasPrevious() )
    {
      DrawableElement element = listIterator.previous();
      if( element.getY() > maxY )
      {
        // below
        continue;
      }
      if( element.getType().isStructuralType() && element instanceof StructureElement )
      {
        StructureElement se = (StructureElement)element;
        DrawableElement e = findLastElementAbove( se.getChildren(), maxY );
        if( e != null )
        {
          return e;
        }
      }
      return element;
    }
    return null;
  }

  /**
   * Collects table models from the active builders in a deterministic order.
   *
   * @param pageNumber
   *          the zero-based page index
   * @param pageElements
   *          the flat page elements
   * @param isFirst
   *          true if the current page belongs to the first document
   * @param pageSize
   *          the handled page size
   * @return table models from all active builders
   */
  private @Nonnull List<@Nonnull TableModel> collectTableModels( int pageNumber,
                                                                 @Nonnull List<@Nonnull DrawableElement> pageElements,
                                                                 boolean isFirst, @Nonnull Dimension pageSize )
  {
    // One TableRegistry is shared by all builders of a call, and builders run in a fixed order so
    // earlier ones are processed first.
    List<@Nonnull TableModel> models = new ArrayList<>();
    TableRegistry registry = new TableRegistry();
    for( TableModelBuilder builder : sortBuilders( modelBuilders ) )
    {
      List<@Nonnull TableModel> built = builder.buildTableModels( pageNumber, isFirst, pageElements, pageSize,
                                                                  registry );
      // A builder may return null, which counts as no tables.
      if( built == null )
      {
        continue;
      }
      // Overlaps are resolved only within one builder's output; overlaps between builders are left
      // to selectCluster.
      removeOverlapping( built );
      // The builder class is recorded on each model for the debug highlight label.
      built.forEach( model -> model.setBuilderClass( builder.getClass() ) );
      models.addAll( built );
    }
    return models;
  }

  /**
   * Orders the active builders for deterministic table claiming.
   *
   * @param builders
   *          active table builders
   * @return builders sorted by their order
   */
  private static @Nonnull List<@Nonnull TableModelBuilder> sortBuilders( @Nonnull List<@Nonnull TableModelBuilder> builders )
  {
    // Sorts a copy so the field keeps its order; List.sort is stable, so builders with the same
    // order keep their plugin order.
    List<@Nonnull TableModelBuilder> sorted = new ArrayList<>( builders );
    sorted.sort( ( first, second ) -> Integer.compare( builderOrder( first ), builderOrder( second ) ) );
    return sorted;
  }

  /**
   * Returns the deterministic order of one builder.
   *
   * @param builder
   *          table builder
   * @return builder order
   */
  private static int builderOrder( @Nonnull TableModelBuilder builder )
  {
    // Tag based builders come first with 0, baseline builders next with 1, all others last with 2.
    if( builder instanceof TagTableModelBuilder )
    {
      return 0;
    }
    if( builder instanceof BaselineTableBuilder )
    {
      return 1;
    }
    return 2;
  }

  /**
   * Checks whether the previous page's table can grow by this page's rows: same column count, both
   * have rows, row indices follow on, equal cell count in the first row, and column x positions
   * within 1.1.
   */
  private static boolean canMerge( TableInformation oldInfo, TableInformation newInfo )
  {
    if( oldInfo.getColumnCount() != newInfo.getColumnCount() )
    {
      // different number of columns
      return false;
    }

    if( oldInfo.getRowCount() == 0 || newInfo.getRowCount() == 0 )
    {
      // one of the tables has no rows
      return false;
    }

    // Example: a previous table ending at row index 4 can only be continued by a table whose first
    // row index is 5.
    if( oldInfo.getLastRowIndex() + 1 != newInfo.getFirstRowIndex() )
    {
      // not ordered correctly (last vs current)
      return false;
    }
    TableInformation.Row info1 = oldInfo.getRows().get( 0 );
    TableInformation.Row info2 = newInfo.getRows().get( 0 );
    if( info1.getCellCount() != info2.getCellCount() )
    {
      // different number of columns in row 1
      return false;
    }
    // The loop is bounded by the first row's cell count, which equals for both after the check
    // above.
    for( int i = 0; i < info1.getCellCount(); i++ )
    {
      if( Math.abs( oldInfo.getColumnX( i ) - newInfo.getColumnX( i ) ) > 1.1 )
      {
        // different left column position
        return false;
      }
    }
    return true;
  }

  private TableInformation toTableInformation( TableModel model, int pageIndex )
  {
    // The table ID is a descendant of the first element's ID; each row ID is the next after the
    // previous one, starting from the table ID, and cell IDs are descendants of the row ID,
    // advanced for every cell including spanned ones.
    ElementID tableID = model.getFirstElement().getElementID().getDescendant();
    @Nonnull
    List<TableInformation.Row> rowInfo = new ArrayList<>();
    ElementID rowID = tableID;
    // When the header was removed the header rows are skipped and cell row numbers are shifted
    // down by their count, while each Row still receives the model row index.
    int firstRow = model.isHeaderRemoved() ? model.getHeaderRowCount() : 0;
    for( int i = firstRow; i < model.getNumberOfRows(); i++ )
    {
      rowID = rowID.getNext();
      TableRow row = model.getRow( i );
      List<TableInformation.Cell> cellInfo = new ArrayList<>( row.getCellCount() );
      ElementID cellID = rowID.getDescendant();
      for( int j = 0; j < row.getCellCount(); j++ )
      {
        TableCell cell = row.getCell( j );
        // A cell is a real cell only at its own origin; other positions of a merged area become
        // spanned cells.
        if( ( cell.getColumn() == j ) && ( cell.getRow() == i ) )
        {
          // not spanned cell -> all elements
          @Nonnull
          List<@Nonnull DrawableElement> sorted = subFilter != null
                  ? subFilter.sortOrFilterPage( pageIndex, cell.getElements(), true, null )
                  : cell.getElements();

          TableInformation.MergeType mergeInfo = TableInformation.MergeType.none;
          if( cell.isMergedVertically() )
          {
            // Vertical and horizontal merging together give area, either alone gives vertical or
            // horizontal.
            mergeInfo = cell.isMergedHorizontally()
                    ? TableInformation.MergeType.area
                    : TableInformation.MergeType.vertical;
          }
          else if( cell.isMergedHorizontally() )
          {
            mergeInfo = TableInformation.MergeType.horizontal;
          }
          // The sub filter, if present, orders cell content as if it belonged to the first
          // document, with no diff groups.
          cellInfo
                  .add( new TableInformation.Cell( i - firstRow, j, mergeInfo, pageIndex, cell.getBounds(), cell.getStyle(), sorted,
                          cellID ) );
          cellID = cellID.getNext();
        }
        else
        {
          // spanned cell -> empty
          cellInfo
                  .add( new TableInformation.Cell( cell.getRow() - firstRow, cell.getColumn(), TableInformation.MergeType.spanned, pageIndex,
                          model.getCellBounds( i, j ),
                          cell.getStyle(), new ArrayList<>(), cellID ) );
          cellID = cellID.getNext();
        }
      }
      rowInfo.add( new TableInformation.Row( pageIndex, i, LocationUtils.getJoinedBounds( cellInfo ), cellInfo,
              rowID ) );
    }
    TableInformation info = new TableInformation( pageIndex );
    // The rows are added to a new empty info with this page's index, so a single-page table uses
    // the same path as a merged one.
    info.addRows( rowInfo, model.getBounds(), tableDiffer, ignoreRepeatingHeader, pageIndex, tableID );
    return info;
  }

  /**
   * Walks both lists from their ends, skipping annotations, and returns how many elements of list2
   * were consumed at the last point where the share of differences was within diffRatio.
   */
  private int countMatches( @Nonnull List<@Nonnull DrawableElement> list1,
                            @Nonnull List<@Nonnull DrawableElement> list2,
                            double diffRatio )
  {
    int bestMatch = 0;

    // start compare at end of list
    int i = 0;
    int j = 0;
    int diffCount = 0;
    int matchCount = 0;

    while( i < list1.size() && j < list2.size() )
    {
      DrawableElement de1 = list1.get( list1.size() - 1 - i );
      DrawableElement de2 = list2.get( list2.size() - 1 - j );
      if( de1.getType() == ElementType.Annotation )
      {
        // ignore annotations
        i++;
        continue;
      }
      if( de2.getType() == ElementType.Annotation )
      {
        // ignore annotations
        j++;
        continue;
      }

      // Example: list1 A B C and list2 X B C match C and B giving 2, then A and X have no later
      // match, so the loop stops and 2 is returned.
      if( comparator.isEqual( de1, de2 ) )
      {
        // good match
        i++;
        j++;
        matchCount++;
        if( (double)diffCount / ( matchCount + diffCount ) <= diffRatio )
        {
          bestMatch = j;
        }
      }
      else
      {
        // search next match
        int indexInList1 = findMatch( de2, list1, i + 1 );
        int indexInList2 = findMatch( de1, list2, j + 1 );
        if( indexInList1 == Integer.MAX_VALUE && indexInList2 == Integer.MAX_VALUE )
        {
          // no match found
          break;
        }
        // If one search found nothing its index is Integer.MAX_VALUE, so the gap on the other side
        // is always smaller and taken.
        if( indexInList1 - i < indexInList2 - j )
        {
          // skip the differing elements of list1
          diffCount += ( indexInList1 - i );
          i = indexInList1;
        }
        else
        {
          // skip the differing elements of list2
          diffCount += ( indexInList2 - j );
          j = indexInList2;
        }
        // check again for similarity
        matchCount++;
        i++;
        j++;
        if( (double)diffCount / ( matchCount + diffCount ) <= diffRatio )
        {
          bestMatch = j;
        }
      }
    }
    // return the found similarities
    return bestMatch;
  }

  /**
   * Indices count from the end of the list, as in countMatches; Integer.MAX_VALUE means no match
   * from startAt onwards.
   */
  private int findMatch( DrawableElement de, List<DrawableElement> list, int startAt )
  {
    for( int i = startAt; i < list.size(); i++ )
    {
      DrawableElement de2 = list.get( list.size() - 1 - i );
      if( comparator.isEqual( de, de2 ) )
      {
        // return index, if found
        return i;
      }
    }
    return Integer.MAX_VALUE;
  }

  /**
   * Compares only the header rows: their count, row offsets within 1.1, cell count per row, cell
   * left and right edges relative to the table's left edge within 1.1, and cell content element by
   * element.
   */
  private boolean sameLayout( TableModel last, TableModel current )
  {
    if( last == null )
    {
      return false;
    }
    int rows = last.getHeaderRowCount();
    if( rows != current.getHeaderRowCount() )
    {
      // different row count
      return false;
    }
    for( int i = 0; i < rows; i++ )
    {
      if( Math.abs( last.getRowOffset( i ) - current.getRowOffset( i ) ) > 1.1 )
      {
        // row size differs
        return false;
      }
    }
    for( int i = 0; i < rows; i++ )
    {
      List<TableCell> cells1 = last.getCells( i );
      List<TableCell> cells2 = current.getCells( i );
      if( cells1.size() != cells2.size() )
      {
        // different cell count
        return false;
      }
      for( int j = 0; j < cells1.size(); j++ )
      {
        TableCell cell1 = cells1.get( j );
        TableCell cell2 = cells2.get( j );
        // Positions are relative to each table, so a table shifted sideways as a whole still
        // matches; example: cells at 70 and 80 in tables starting at 50 and 60 both sit at 20.
        if( Math
                .abs( cell1.getBounds().getX() - last.getBounds().getX() - ( cell2.getBounds().getX() - current.getBounds().getX() ) ) > 1.1 )
        {
          // column x differs
          return false;
        }
        if( Math.abs( ( cell1.getBounds().getMaxX() - last.getBounds().getX() ) - ( cell2.getBounds().getMaxX()
                                                                             - current.getBounds().getX() ) ) > 1.1 )
        {
          // column width differs
          return false;
        }
        // Equal content counts guarantee that the element-wise loop below compares lists of the
        // same length.
        if( countContentElements( cell1.getElements() ) != countContentElements( cell2.getElements() ) )
        {
          // different amount of elements
          return false;
        }
        List<DrawableElement> list1 = contentOnly( cell1.getElements() );
        List<DrawableElement> list2 = contentOnly( cell2.getElements() );
        for( int k = 0; k < list1.size(); k++ )
        {
          if( !comparator.isEqual( list1.get( k ), list2.get( k ) ) )
          {
            // different text content
            return false;
          }
        }
      }
    }
    // same
    return true;
  }

  /**
   * Counts elements that are neither structural nor annotations.
   */
  private static long countContentElements( List<@Nonnull DrawableElement> list )
  {
    return list.stream()
            .filter( e -> !e.getType().isStructuralType() && e.getType() != ElementType.Annotation )
            .count();
  }

  /**
   * Returns the given list itself when it holds only content elements, and otherwise a filtered
   * copy.
   */
  private static List<@Nonnull DrawableElement> contentOnly( List<@Nonnull DrawableElement> list )
  {
    if( (int)countContentElements( list ) == list.size() )
    {
      return list;
    }
    return list.stream()
            .filter( e -> !e.getType().isStructuralType() && e.getType() != ElementType.Annotation )
            .collect( Collectors.toList() );
  }

  /**
   * @param pageIndex
   *          the index of the current page.
   * @param isFirst
   *          <b>true</b> when it is the first/only document to check.
   * @return the list to which the highlights of this page are added.
   */
  protected List<Highlight> createHighlights( int pageIndex, boolean isFirst )
  {
    // A new list replaces any list stored earlier for the same page and document.
    final List<Highlight> highlights = new ArrayList<>();
    if( isFirst )
    {
      highlightData.getFirst().put( pageIndex, highlights );
    }
    else
    {
      highlightData.getSecond().put( pageIndex, highlights );
    }
    return highlights;
  }

  /**
   * Removes intersecting models from the list in place, keeping the one with the larger area times
   * score; ties keep the later model.
   */
  private static void removeOverlapping( @Nonnull List<@Nonnull TableModel> models )
  {
    for( int i = 0; i < models.size() - 1; i++ )
    {
      TableModel ti = models.get( i );
      for( int j = i + 1; j < models.size(); j++ )
      {
        TableModel tj = models.get( j );
        // Example: 100 by 50 with score 0.8 gives 4000 and 80 by 40 with score 1 gives 3200, so
        // the first one stays.
        if( ti.getBounds().intersects( tj.getBounds() ) )
        {
          models.remove( j );
          // When the kept model stays, j is stepped back because removal shifted the next model
          // into slot j.
          if( tableArea( ti ) * ti.getScore() > tableArea( tj ) * tj.getScore() )
          {
            // keep i, continue
            j--;
          }
          else
          {
            // keep j, restart
            models.set( i, tj );
            ti = tj;
            j = i;
          }
        }
      }
    }
  }

  /**
   * Calculates the area of the table bounds.
   *
   * @param table the table
   * @return the area
   */
  private static double tableArea( TableModel table )
  {
    // Width times height of the bounds, used with the score as a table's weight.
    return table.getBounds().getWidth() * table.getBounds().getHeight();
  }

  /**
   * Selects the best cluster of tables.
   *
   * @param tables the detected tables
   * @return the cluster
   */
  private static @Nonnull List<@Nonnull TableModel> selectCluster( @Nonnull List<@Nonnull TableModel> tables )
  {
    // Stays true only while no two tables intersect; in that case the input list is returned
    // unchanged.
    boolean computed = true;

    List<List<TableModel>> clusterList = new ArrayList<>();
    for( TableModel table1 : tables )
    {
      List<List<TableModel>> found = new ArrayList<>();
      for( List<TableModel> cluster : clusterList )
      {
        for( TableModel table2 : cluster )
        {
          // A table joins every existing cluster with any member it intersects; clusters bridged
          // by one table are merged into one.
          if( LocationUtils.intersects( table1.getBounds(), table2.getBounds() ) )
          {
            found.add( cluster );
            computed = false;
            break;
          }
        }
      }
      if( found.isEmpty() )
      {
        clusterList.add( new ArrayList<>( Arrays.asList( table1 ) ) );
      }
      else if( found.size() == 1 )
      {
        found.get( 0 ).add( table1 );
        computed = false;
      }
      else
      {
        clusterList.removeAll( found );
        ArrayList<TableModel> all = found.stream()
                .flatMap( l -> l.stream() )
                .collect( Collectors.toCollection( ArrayList::new ) );
        all.add( table1 );
        clusterList.add( all );
        computed = false;
      }
    }

    if( computed )
    {
      return tables;
    }

    // For each cluster every table seeds a set, to which the other tables are added greedily in
    // cluster order when they do not intersect the area collected so far; the set with the highest
    // sum of area times score wins.
    List<TableModel> best = new ArrayList<>();
    for( List<TableModel> cluster : clusterList )
    {
      // calculate the cluster with the highest scoring model
      double topScore = -1;
      Map<Set<TableModel>, Double> clusters = new HashMap<>();
      for( TableModel table : cluster )
      {
        double score = tableArea( table ) * table.getScore();
        Area area = new Area( table.getBounds() );
        Set<TableModel> tmpCluster = new LinkedHashSet<>();
        tmpCluster.add( table );
        for( TableModel table2 : cluster )
        {
          if( table2 == table || area.intersects( table2.getBounds() ) )
          {
            continue;
          }
          score += tableArea( table2 ) * table2.getScore();
          area.add( new Area( table2.getBounds() ) );
          tmpCluster.add( table2 );
        }
        // Sets are compared by content, so the same set built from different seeds is counted
        // once.
        if( !clusters.containsKey( tmpCluster ) )
        {
          clusters.put( tmpCluster, score );
          topScore = Math.max( score, topScore );
        }
      }
      final double fScore = topScore;
      List<Set<TableModel>> top = clusters.entrySet().stream()
              .filter( e -> e.getValue() == fScore )
              .map( e -> e.getKey() )
              .collect( Collectors.toList() );
      // Ties in score are broken by the larger total area; the first set wins when areas are also
      // equal.
      if( top.size() == 1 )
      {
        best.addAll( top.get( 0 ) );
      }
      else
      {
        // more than one, get largest
        double max = -1;
        Set<TableModel> topCluster = null;
        for( Set<TableModel> models : top )
        {
          double sum = models.stream()
                  .mapToDouble( BaselineTableFilter::tableArea )
                  .sum();
          if( sum > max )
          {
            max = sum;
            topCluster = models;
          }
        }
        if( topCluster != null )
        {
          best.addAll( topCluster );
        }
      }
    }
    return best;
  }

  /**
   * Does the first rectangle include the complete second rectangle.
   *
   * @param r1 the rectangle to test
   * @param r2 the rectangle that must be included
   * @return <code>true</code> if {@code r1} include {@code r2}
   */
  public static boolean contains( Rectangle2D r1, Rectangle2D r2 )
  {
    // Edges may touch; a rectangle contains itself.
    return r1.getMinX() <= r2.getMinX()
            && r1.getMinY() <= r2.getMinY()
            && r1.getMaxX() >= r2.getMaxX()
            && r1.getMaxY() >= r2.getMaxY();
  }

  /**
   * Checks if both values are almost equals.
   *
   * @param d1 is the first value
   * @param d2 is the second value
   * @return <code>true</code> if both are almost identical
   */
  public static boolean approxEqual( double d1, double d2 )
  {
    // The tolerance is the larger of 1.1 and half a percent of the sum; example: 400 and 403
    // differ by 3 against 4.015 and are equal, 10 and 12 differ by 2 against 1.1 and are not.
    return Math.abs( d1 - d2 ) < Math.max( 1.1, ( d1 + d2 ) * 0.005 );
  }

  /**
   * {@inheritDoc}
   */
  public HighlightData getHighlightProvider()
  {
    return highlightData;
  }

  /**
   * {@inheritDoc}
   */
  public void reInit( IProfile profile )
  {
    // Reinitializing goes through setProfile, so recommendation flags are reset and the comparator
    // and builders are built again.
    setProfile( profile );
  }

  /**
   * Gets the rows of the tables whose duplicated header rows should be hidden.
   *
   * @return per document a map whose key is the page index. The mapped value contains a list of
   *         rectangles that should be removed.
   */
  protected Pair<Map<Integer, List<Rectangle2D>>> getRowBounds()
  {
    // Filled in sortOrFilterPage with the header rectangles of tables whose header layout repeats.
    return rowBounds;
  }

  /**
   * Gets whether equal table headers which appears in both documents should be ignored.
   *
   * @return <code>true</code> to not compare repeating headers; otherwise <code>false</code>
   */
  public boolean isIgnoreRepeatingHeader()
  {
    return ignoreRepeatingHeader;
  }

  /**
   * Denotes the model area of a table.
   */
  private static class TableAreaMarker extends DrawableElementXY
  {

    /**
     * Table bounds given at construction; the marker has no content of its own and is always
     * InternalMarkup.
     */
    private Rectangle2D bounds;

    /**
     * Creates a new instance.
     *
     * @param pageIndex the page index
     * @param bounds    the bounds
     * @param elementID the element id
     */
    public TableAreaMarker( int pageIndex, Rectangle2D bounds, @Nonnull ElementID elementID )
    {
      super( pageIndex, elementID );
      this.bounds = bounds;
    }

    /**
     * {@inheritDoc}
     */
    public String getLabel()
    {
      return "Table area marker";
    }

    /**
     * {@inheritDoc}
     */
    public ElementType getType()
    {
      return ElementType.InternalMarkup;
    }

    /**
     * {@inheritDoc}
     */
    public Rectangle2D getBounds()
    {
      return bounds;
    }

    /**
     * {@inheritDoc}
     */
    public int getCompareHash()
    {
      // Every marker returns the same constant compare hash.
      return 1357;
    }

  }

}
