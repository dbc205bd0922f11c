/*
 * Removes page elements that lie inside configured rectangles before comparison, or in include
 * mode removes everything not inside them, and draws those rectangles as page highlights.
 * setProfile reads three profile values: the enabled flag, the include flag and the area string.
 * parseAreas turns that string into Area records, and the same set goes to the FilterHighlights
 * instance, so filtering and highlighting select areas by the same rule. sortOrFilterPage keeps
 * the areas that match the page and document side. It drops elements that are fully contained and
 * narrows the render clip of images that only partly overlap, using the two shape helpers.
 */
package com.inet.pdfc.filter.area;

import com.inet.annotations.JsonData;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.filter.ISortFilter;
import com.inet.pdfc.generator.message.BasicHighlightDataImpl;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.model.CompareDiffGroup;
import com.inet.pdfc.model.DrawableElement;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.ImageElement;
import com.inet.pdfc.plugin.ProfileHighlighter;
import com.inet.pdfc.util.FilterUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AreaSortFilter
  implements ISortFilter, ProfileHighlighter
{

  /**
   * The color used to visualize this filter.
   */
  public static final Color COLOR = Color.GRAY;

  /**
   * true if the filter is active
   */
  private boolean filterEnabled = false;

  /**
   * Include mode include everything else will be excluded
   */
  private boolean includeMode = false;

  /**
   * Parsed areas for all pages and both sides. setProfile and getPageHighlight replace this set as
   * a whole and never edit it in place.
   */
  private HashSet<Area> filtedAreaForPage = new HashSet<>();

  /**
   * Shares its area set with setProfile so its highlights match what the filter removes. It keeps
   * the default gray color.
   */
  private FilterHighlights highlightData = new FilterHighlights();

  /**
   * {@inheritDoc}
   */
  @Override
  public ISortFilter setProfile( IProfile config )
  {
    // The filter counts as enabled when the extension name appears anywhere in the FILTERS value,
    // ignoring case, so "AREA" inside a longer list also turns it on.
    filterEnabled = config.getString( PDFCProperty.FILTERS ).toLowerCase().contains( FilterAreaPlugin.EXTENSION_NAME.toLowerCase() );
    // Only the text "true", in any letter case, turns on include mode.
    includeMode = config.getString( FilterAreaPlugin.AREA_INCLUDE ).equalsIgnoreCase( Boolean.TRUE.toString() );
    // Trimming makes a value made only of blanks give an empty set.
    filtedAreaForPage = parseAreas( config.getString( FilterAreaPlugin.AREA ).trim() );
    highlightData.setUpdateData( filtedAreaForPage );
    return this;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setTotalPages( int pages, boolean primary )
  {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void analyze( int pageNr, Dimension pageSize, List<DrawableElement> elements, boolean primary )
  {
  }

  /**
   * Elements within the configured areas are removed in place from the element list
   * (or, in include mode, all elements outside of them).
   *
   * @param List<DrawableElement> the elements of the page
   * @return List<DrawableElement> a list element that is already filtered
   */
  @Override
  public List<DrawableElement> sortOrFilterPage( int pageNr, List<DrawableElement> elements, boolean primary,
                                                 @Nullable List<CompareDiffGroup> syncGroups )
  {
    // When the filter is disabled the list comes back untouched, and no image clip is changed
    // either.
    if (!filterEnabled )
    {
      return elements;
    }
    List<Rectangle> relevantAreas = new ArrayList<>();
    // An area applies when its side is null or equals primary, and when its page is -1 (every
    // page) or equals the zero-based pageNr.
    for ( Area area : filtedAreaForPage )
    {
      if ((area.getFirst() == null || area.getFirst() == primary) && (area.getPageNumber() == -1 || area.getPageNumber() == pageNr))
      {
        relevantAreas.add( area.getArea() );
      }
    }
    FilterAreaPlugin.LOGGER
      .debug( FilterAreaPlugin.MSG.getMsg( "pdfc.filter.debug", pageNr + 1, FilterAreaPlugin.MSG.getMsg( "pdfc.filter.".concat( String.valueOf( primary ) ) ), relevantAreas.size() ) );
    // we can't remove element in place to support include mode
    final Set<DrawableElement> alteredList = new HashSet<>();
    // In include mode the removal set starts with every element, and elements found inside an area
    // are taken out of it again. In exclude mode the set starts empty and collects the contained
    // elements. Because it is a set, an element inside two areas is still listed only once.
    if( includeMode )
    {
      alteredList.addAll( elements );
    }
    for ( Rectangle currentArea : relevantAreas )
    {
      for ( DrawableElement t : elements )
      {
        // A fully contained element is settled by this area and skips the image clipping below.
        if ( containsElement( t, currentArea ) )
        {
          if( includeMode )
          {
            alteredList.remove( t );
          }
          else
          {
            alteredList.add( t );
          }
          continue;
        }
        // Images not fully inside the current area get clipped. In include mode an image fully
        // inside some other relevant area is skipped, because that area's pass already keeps it
        // whole.
        if (t.getType() == ElementType.Image && !( includeMode && relevantAreas.stream().anyMatch( r -> containsElement( t, r ) ) ) )
        {
          ImageElement image = (ImageElement)t;
          if( includeMode)
          {
            // In include mode the image is kept, but its visible part is limited to the area. For
            // example, a clip of 0,0,100,100 with area 50,0,100,100 leaves 50,0,50,100.
            image.setRenderClip( intersectShapes( image.getRenderClip(), currentArea ) );
            alteredList.remove( t );
          }
          else
          {
            // In exclude mode the image stays in the list and only the area's part is cut from its
            // clip. A null clip stays null.
            image.setRenderClip( subtractShapes( image.getRenderClip(), currentArea ) );
          }
        }
      }
    }
    // A single removeAll runs after all areas, so include-mode changes to the set never disturb
    // later passes. The caller's list is changed and returned.
    elements.removeAll( alteredList );
    return elements;

  }

  /**
   * substract a shap from another
   * @param shape1  shape that is main shape
   * @param shape2  shape that should be substractet
   * @return
   */
  public static @Nullable Shape subtractShapes( @Nullable Shape shape1, @Nullable Shape shape2 )
  {
    // A null main shape gives null. A null second shape returns the main shape unchanged.
    if( shape1 == null )
    {
      return null;
    }
    if( shape2 == null )
    {
      return shape1;
    }
    // The geometry is computed with java.awt.geom.Area and then copied into a Path2D, so the
    // caller receives a plain path.
    java.awt.geom.Area a1 = new java.awt.geom.Area( shape1 );
    java.awt.geom.Area a2 = new java.awt.geom.Area( shape2 );
    a1.subtract( a2 );
    Path2D path2D = new Path2D.Double();
    path2D.append(a1.getPathIterator( null ), false);
    return path2D;
  }

  /**
   * intersect a shape with another
   * @param shape1  shape that is main shape
   * @param shape2  shape that should be intersected
   * @return
   */
  public static @Nullable Shape intersectShapes( @Nullable Shape shape1, @Nullable Shape shape2 )
  {
    // A null on either side acts as no limit, and the other shape is returned as it is. If both
    // are null the result is null.
    if( shape2 == null )
    {
      return shape1;
    }
    if( shape1 == null )
    {
      return shape2;
    }
    java.awt.geom.Area a1 = new java.awt.geom.Area( shape1 );
    java.awt.geom.Area a2 = new java.awt.geom.Area( shape2 );
    a1.intersect( a2 );
    Path2D path2D = new Path2D.Double();
    path2D.append(a1.getPathIterator( null ), false);
    return path2D;
  }

  /**
   * True only when the element's box lies wholly within the rectangle, with touching edges
   * counting as inside. Elements without bounds never count as inside.
   */
  private boolean containsElement( DrawableElement t, Rectangle rectangle )
  {
    if( t.getBounds() == null )
    {
      return false;
    }
    double startX = t.getX();
    double startY = t.getY();
    double width = t.getBounds().getWidth();
    double height = t.getBounds().getHeight();
    // A negative height means the box extends upward from y. For example, y 100 with height -20
    // becomes y 80 with height 20.
    if (height < 0 )
    {
      startY += height;
      height = Math.abs( height );
    }
    return rectangle.getX() <= startX &&
           (rectangle.getX() + rectangle.getWidth()) >= (startX + width) &&
           rectangle.getY() <= startY &&
           (rectangle.getY() + rectangle.getHeight()) >= (startY + height);
  }

  /**
   * Returns the shared highlight object that setProfile fills. Its area set is empty until then.
   */
  public HighlightData getHighlightProvider()
  {
    return highlightData;
  }

  @Override
  public  @Nonnull String getExtensionName()
  {
    return FilterAreaPlugin.EXTENSION_NAME;
  }

  /**
   * Unlike setProfile, this builds a fresh red highlight object on each call. It also overwrites
   * filterEnabled and the area set of this instance, and it does not read include mode.
   */
  @Override
  public HighlightData getPageHighlight( IProfile config, Object pageData )
  {
    filterEnabled = config.getString( PDFCProperty.FILTERS ).toLowerCase().contains( FilterAreaPlugin.EXTENSION_NAME.toLowerCase() );
    filtedAreaForPage = parseAreas( config.getString( FilterAreaPlugin.AREA ).trim() );
    FilterHighlights highlight = new FilterHighlights();
    highlight.setUpdateData( filtedAreaForPage );
    highlight.setColor( Color.RED );
    return highlight;
  }

  @Override
  public String getFilterKey()
  {
    return getExtensionName();
  }

  /**
   * Zero means this filter needs no pages ahead of the current one.
   */
  @Override
  public int getLookAheadWindowSize()
  {
    return 0;
  }

  @Override
  public void setCurrentSyncOffset( int syncOffset )
  {
  }

  @Override
  public void reInit( IProfile config )
  {

  }

  /**
   *
   * @param areas areas to parse
   * @return areas that are a hashset
   */
  private HashSet<Area> parseAreas( String areas )
  {
    // Empty input, or input for which FilterUtils returns an error message, gives an empty set, so
    // nothing is filtered.
    HashSet<Area> recs = new HashSet<>();
    if( areas.isEmpty() )
    {
      return recs;
    }
    String errorMsg = FilterUtils.getErrorMessage( FilterAreaPlugin.AREA.name(), areas );
    if( errorMsg != null )
    {
      return recs;
    }
    // Areas are separated by ";". Each area is "x,y,width,height", optionally followed by "F" or
    // "S" to limit it to the first or second document, and a one-based page number. For example,
    // "10,20,30,40,S,3" gives Rectangle(10,20,30,40) on page index 2 of the second document only.
    for ( String area : areas.split( ";" ) )
    {
      if( area.trim().isEmpty() )
      {
        continue;
      }
      String[] values = area.split( "," );
      int[] st =new int[4];
      // Missing or blank coordinates stay 0, so "10,20" yields a width and height of 0.
      for( int i = 0; i < 4; i++)
      {
        if( values.length >= i+1 && !values[i].trim().isEmpty()  )
        {
          st[i] = Integer.parseInt( values[i] );
        }
      }
      int pageIndex = -1;
      Boolean first = null;
      // Later tokens overwrite earlier ones, and unrecognised tokens are ignored.
      for( int i = 4; i<values.length;i++)
      {
        String addional = values[i].trim();
        if(addional.isEmpty())
        {
          continue;
        }
        if( addional.equalsIgnoreCase( "F" ))
        {
          first = true;
        }
        else if( addional.equalsIgnoreCase( "S" ))
        {
          first = false;
        }
        else if( addional.matches( "[0-9]+" ))
        {
          // Converts the one-based page to a zero-based index, so "0" becomes -1, which means all
          // pages.
          pageIndex = Integer.parseInt( addional ) - 1;
        }
      }
      // Area does not override equals, so repeated identical entries stay as separate members of
      // the set.
      recs.add( new Area( new Rectangle( st[0], st[1], st[2], st[3] ), pageIndex, first ) );
    }
    return recs;
  }

  /**
   * Immutable area record holding a rectangle in page coordinates and a zero-based page, or -1 for
   * all pages. Its side is null for both documents, true for the first (primary) document and
   * false for the second.
   */
  @JsonData
  private static class Area
  {

    private final Rectangle area;

    private final int pageNumber;

    private final Boolean isFirst;

    Rectangle getArea()
    {
      return area;
    }

    int getPageNumber()
    {
      return pageNumber;
    }

    Boolean getFirst()
    {
      return isFirst;
    }

    private Area( Rectangle area, int pageNumber, Boolean isFirst )
    {
      this.area = area;
      this.pageNumber = pageNumber;
      this.isFirst = isFirst;
    }
  }

  @JsonData
  private static class FilterHighlights
    extends BasicHighlightDataImpl
  {

    // the color is stored as an int in this RGB format: 0xAARRGGBB.
    private int colorValue = COLOR.getRGB();

    private HashSet<Area> filtedAreaForPage = new HashSet<>();

    public FilterHighlights()
    {
      super( FilterAreaPlugin.EXTENSION_NAME );
    }

    void setUpdateData(HashSet<Area> filtedAreaForPage)
    {
      this.filtedAreaForPage = filtedAreaForPage;
    }

    void setColor( Color color )
    {
      this.colorValue = color.getRGB();
    }

    /**
     * Uses the same selection rule as sortOrFilterPage. It returns one filled rectangle per
     * matching area, each labelled with the localized filter name and drawn in colorValue.
     */
    @Override
    public List<HighlightData.Highlight> getPageHighlights( int pageNr, boolean primary )
    {
      List<HighlightData.Highlight> highlights = new ArrayList<>();
      List<Rectangle> relevantAreas = new ArrayList<>();
      for ( Area area : filtedAreaForPage )
      {
        if ((area.getFirst() == null || area.getFirst() == primary) && (area.getPageNumber() == -1 || area.getPageNumber() == pageNr))
        {
          relevantAreas.add( area.getArea() );
        }
      }
      for ( Rectangle area : relevantAreas )
      {
        highlights.add( new HighlightData.Highlight( area.x, area.y, area.width, area.height, FilterAreaPlugin.MSG.getMsg( "pdfc.filter.".concat( FilterAreaPlugin.EXTENSION_NAME ) ), HighlightData.Highlight.Appearance.FILLED_RECTANGLE, new Color( colorValue ) ) );
      }
      return highlights;
    }

  }
}
