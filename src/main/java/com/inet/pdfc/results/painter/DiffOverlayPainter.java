/*
 * Paints one side of the comparison view: page images or loading placeholders, page highlights,
 * filled bars and gutter brackets for each diff block, emphasis for chosen modifications, and then
 * the registered PaintHandler overlays. paintOverlays drives this. It first calls paintPages,
 * which draws the content and returns the page origin. It then collects shapes per GroupType into
 * ShapeBatch maps and fills them in two passes, so the selected block lands on top of the others.
 * paintConnectors draws the horizontal bars between both panes from the same block and layout
 * data. selectedModification and the modifications set persist between calls and are read on every
 * paint.
 */
package com.inet.pdfc.results.painter;

import com.inet.pdfc.generator.message.HighlightData.Highlight;
import com.inet.pdfc.generator.message.HighlightData.Highlight.Appearance;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.DiffGroup.GroupType;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.rendercache.PageImageCache;
import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.results.PageLayout;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.results.painter.DiffBlockModel.DiffBlock;
import com.inet.pdfc.results.painter.ViewLayout.OffsetRectangle;
import com.inet.pdfc.textselection.PdfTextSelection;
import com.inet.pdfc.util.RectangleUtils;
import com.inet.pdfc.util.ShapeBatch;
import com.inet.report.font3.c_2;

import inet.elements.PagedElement;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class paints the visual representations of {@link Modification}s over the diff view and over the actual file views.
 */
public class DiffOverlayPainter {

  /**
   * Horizontal distance in pixels between a highlight's left edge and the start of its caption
   * text.
   */
  public static final int MARGIN = 5;

  /**
   * Width of the bracket gutter in pixels. The same value is also passed as the alpha argument
   * when the selected block's layer is painted.
   */
  private static final int GUTTER_WIDTH = 30;

  private static final int BRACKET_INSET = 5;

  /**
   * Supplies page content: it either paints pages directly or hands out cached and scaled page
   * images, depending on isCacheable.
   */
  private final PagePainter pageRenderer;

  /**
   * Font for highlight captions; loadingFont is derived from it.
   */
  private static final Font captionFont = new Font( "Sans Serif", Font.BOLD, 12 );

  /**
   * Starting size for the loading message; paintLoadingPage shrinks it further for narrow pages.
   */
  private static final Font loadingFont = captionFont.deriveFont( 36f );

  /**
   * Set by selectModification and reset by clearHighlights. paintOverlays gives it the extra
   * emphasis only while it belongs to the selected block.
   */
  private Modification selectedModification = null;

  /**
   * Affected elements of both sides of the selected modification, rebuilt on each
   * selectModification call.
   */
  private Set<PagedElement> selectedElements = new HashSet<>();

  /**
   * Modifications added through addModification; their areas are emphasized on every paint,
   * whichever block is selected.
   */
  private Set<Modification> modifications = new HashSet<>();

  private ResultModel model;

  /**
   * Source of zoom, page offsets, pane bounds and page positions for all coordinate math in this
   * class.
   */
  private ViewLayout pageLayout;

  /**
   * A null value makes fillBackground a no-op.
   */
  private Color background;

  /**
   * Handlers in registration order without duplicates. paintPages notifies them, and paintOverlays
   * calls them last in page-translated coordinates.
   */
  private List<PaintHandler> painters = new ArrayList<>();

  /**
   * Provides the diff blocks to draw and the currently selected block.
   */
  private DiffBlockModel groupModel;

  public DiffOverlayPainter( ViewLayout pageLayout, ResultModel model, PagePainter pageRenderer, DiffBlockModel groupModel,
                             Color background ) {
    this.pageLayout = pageLayout;
    this.model = model;
    this.pageRenderer = pageRenderer;
    this.groupModel = groupModel;
    this.background = background;
  }

  /**
   * Rejects null with a NullPointerException. A painter that is already registered (by equals) is
   * ignored, so registering it twice does not make it paint twice.
   */
  public void addPainter( PaintHandler painter ) {
    if( painter == null ) {
      throw new NullPointerException( "Painter must not be null" );
    }
    if( !painters.contains( painter ) ) {
      painters.add( painter );
    }
  }

  public void fillBackground( Graphics2D g2d, Rectangle bounds ) {
    if( background == null ) {
      return;
    }
    g2d.setColor( background );
    // Works on a copy so the caller's rectangle is left unchanged.
    Rectangle fill = new Rectangle( bounds.x, bounds.y, bounds.width, bounds.height );
    fill.intersection( g2d.getClipBounds() );
    g2d.fill( fill );
  }

  /**
   * Grows bounds in place by the extra layout offsets (getPageOffset2) of the pages it covers. The
   * start page is the last page whose offset lies before bounds.y divided by zoom. bounds.y is
   * moved by that page's extra offset. Each further page starting before the bottom adds the step
   * between consecutive extra offsets to the height. For example, extra offsets of 0, 20 and 40
   * with bounds spanning pages 0 to 2 add 40 to the height.
   */
  public void expandToPages( Rectangle bounds, boolean left ) {
    int top = (int)( bounds.y / pageLayout.getZoom() );
    int page = 0;
    // The search stops at the last page starting before top; when page 1 already starts at or
    // after top, page 0 is used.
    while( page + 1 < model.getMaxPageCount() && model.getPage( page + 1, left ).getPageOffset() < top ) {
      page++;
    }
    int bottom = (int)( ( bounds.y + bounds.height ) / pageLayout.getZoom() );
    bounds.y += pageLayout.getPageOffset2( page, left );
    while( page + 1 < model.getMaxPageCount() && model.getPage( page + 1, left ).getPageOffset() < bottom ) {
      page++;
      int diff = pageLayout.getPageOffset2( page, left ) - pageLayout.getPageOffset2( page - 1, left );
      bounds.height += diff;
    }
  }

  /**
   * Same as paintOverlays with annotations included.
   */
  public void paint( Graphics2D g2d, Rectangle bounds, boolean paintLeft, boolean brackets, boolean offscreen ) {
    paintOverlays( g2d, bounds, paintLeft, brackets, offscreen, false );
  }

  /**
   * Paints the overlays of the current diff view explicitly, without connectors. Call
   * {@link #paintConnectors(Graphics2D, Rectangle, boolean, boolean, boolean)} for drawing them separately.
   * 
   * @param g2d graphics to draw to.
   * @param bounds view bounds to draw.
   * @param left the side to draw.
   * @param brackets <code>true</code> if brackets should be drawn.
   * @param offscreen <code>true</code> to paint the existing page images without requesting scaled ones.
   * @param skipAnnotations if <code>true</code> annotations are not painted.
   */
  public void paintOverlays( Graphics2D g2d, Rectangle bounds, boolean left, boolean brackets, boolean offscreen,
                             boolean skipAnnotations ) {
    // getBounds on a Rectangle yields a new instance, so the later y adjustments cannot leak to
    // the caller.
    bounds = bounds.getBounds();
    // With nothing compared yet, only the placeholder text is drawn and no page or overlay work
    // happens.
    if( model.isEmpty() ) {
      paintNotStarted( g2d, bounds, left );
      return;
    }
    // Only when the graphics is a c_2 are marker rectangles and messages passed to its a method
    // below; otherwise that whole step is skipped.
    c_2 renderGraphicsExt = null;
    if( g2d instanceof c_2 ) {
      renderGraphicsExt = (c_2)g2d;
    }

    double zoom = pageLayout.getZoom();
    // The returned x is the smallest horizontal offset of the visible pages. The returned y is the
    // layout offset found for the last page with a positive height. Every overlay shape below is
    // shifted by this origin.
    Rectangle pageBounds = paintPages( g2d, left, bounds, offscreen, skipAnnotations );

    // for the bracket painter
    OffsetRectangle leftBounds = pageLayout.getPageBounds( true );
    OffsetRectangle rightBounds = pageLayout.getPageBounds( false );
    // This clip is restored at the end; paintTypeLayer resets to it before each layer because the
    // emphasis passes narrow it.
    Shape clipBackup = g2d.getClip();
    Rectangle clipBounds = clipBackup.getBounds();

    // Four layers keyed by group type: fills for unselected blocks, the fill for the selected
    // block, all modification areas inside the selected block, and the areas of the selected
    // modification plus explicitly added ones.
    Map<GroupType, ShapeBatch> fillShapes = new HashMap<>();
    Map<GroupType, ShapeBatch> selectedFillShapes = new HashMap<>();
    Map<GroupType, ShapeBatch> selectedGroupShapes = new HashMap<>();
    Map<GroupType, ShapeBatch> selectedModificationShapes = new HashMap<>();
    DiffBlock selectedBlock = groupModel.getSelectedBlock();

    // Mark selected Modification elements
    for( Modification modification : modifications ) {
      collectAffectedAreas( left, zoom, pageBounds.getLocation(), clipBounds, selectedModificationShapes, modification );
    }

    // Bottom edges of both panes' page areas, used in the visibility test.
    int leftPageMax = leftBounds.y + leftBounds.height;
    int rightPageMax = rightBounds.y + rightBounds.height;
    // Caps how many blocks lying entirely outside both panes are still drawn because they bridge
    // across the view.
    int count = 0;

    for( DiffBlock block : groupModel.getBlocks() ) {
      // Block bounds are stored unzoomed and are scaled to view pixels here.
      Rectangle leftBlockBounds = RectangleUtils.scale( zoom, block.getLeftBounds() );
      Rectangle rightBlockBounds = RectangleUtils.scale( zoom, block.getRightBounds() );
      int leftBlockMax = leftBlockBounds.y + leftBlockBounds.height;
      int rightBlockMax = rightBlockBounds.y + rightBlockBounds.height;

      // && binds tighter than ||. A block is drawn when it overlaps the left pane or the right
      // pane. It is also drawn when it sits above one pane and below the other (so its bracket
      // crosses the view), but only for the first five such blocks. count advances only when that
      // last part is evaluated.
      if( leftBlockMax >= leftBounds.y && leftBlockBounds.y <= leftPageMax || rightBlockMax >= rightBounds.y
          && rightBlockBounds.y <= rightPageMax
          || ( leftBlockMax < leftBounds.y && rightBlockBounds.y > rightPageMax
               || leftBlockMax > leftPageMax && rightBlockBounds.y < rightBounds.y )
             && count++ < 5 ) {
        pageLayout.setVisibleArea( leftBlockBounds, true );
        pageLayout.setVisibleArea( rightBlockBounds, false );

        // This is the same object as the side's block rectangle, so the y shift also changes it.
        // The minimum height of 1 keeps blocks that are empty on this side visible as a thin line.
        Rectangle visibleBounds = left ? leftBlockBounds : rightBlockBounds;
        visibleBounds.y += pageBounds.y;
        if( visibleBounds.height < 1 ) {
          visibleBounds.height = 1;
        }

        // The selected block goes into its own map, which is painted after all other blocks with a
        // different alpha argument, so it ends up on top.
        ShapeBatch fillShapeGroup = getOrCreatePainter( fillShapes, block.getType() );
        if( block == selectedBlock ) {
          fillShapeGroup = getOrCreatePainter( selectedFillShapes, block.getType() );

          // Mark selected Modification elements
          for( DiffGroup group : block.getGroups() ) {
            for( Modification m : group.getModifications() ) {
              if( m == selectedModification ) {
                collectAffectedAreas( left, zoom, pageBounds.getLocation(), clipBounds, selectedModificationShapes, m );
              }
              collectAffectedAreas( left, zoom, pageBounds.getLocation(), clipBounds, selectedGroupShapes, m );
            }
          }
        }

        if( renderGraphicsExt != null ) {
          for( DiffGroup group : block.getGroups() ) {
            for( Modification modification : group.getModifications() ) {
              List<PagedElement> affectedElements = modification.getAffectedElements( left );
              if( affectedElements.size() == 0 ) {
                continue;
              }

              // mark the affected areas together with the modification message
              List<Rectangle2D> markerList = new ArrayList<>();
              for( PagedElement element : affectedElements ) {
                int pageIndex = element.getPageIndex();
                float pageOffset = model.getPage( pageIndex, left ).getPageOffset()
                                   + pageLayout.getPageOffset2( pageIndex, left );
                Rectangle2D scaledRect = element.getBounds();
                Rectangle2D markerBounds = new Rectangle2D.Double( pageBounds.x + zoom * scaledRect.getX(), pageBounds.y
                                                                                                            + zoom
                                                                                                              * ( scaledRect.getY() + pageOffset ),
                                                                   zoom * scaledRect.getWidth(),
                                                                   zoom * scaledRect.getHeight() );
                PdfTextSelection.normalizeRect( markerBounds );
                Rectangle2D markerIntersection = clipBounds.intersection( markerBounds.getBounds() );
                if( !markerIntersection.isEmpty() ) {
                  markerList.add( markerIntersection );
                }
              }
              // A modification with no visible element on this side produces no call.
              if( markerList.isEmpty() ) {
                continue;
              }
              renderGraphicsExt.a( markerList.toArray( new Rectangle2D[markerList.size()] ), modification.getMessage(),
                      Color.WHITE );
            }
          }
        }

        int count2;
        // Without brackets only the fills and markers collected above are kept for this block.
        if( !brackets ) {
          continue;
        }

        // x1 is the pane edge facing the other side: the right edge for the left pane and the left
        // edge for the right pane. The bracket tip sits there.
        int x1 = bounds.x + ( left ? bounds.width : 0 );

        if( left ) {
          int x2 = x1 - GUTTER_WIDTH;
          // A block with no real height on this side but a known x position gets a thin line from
          // the gutter to the object and a 6 px circle at its end, instead of a full-width bar.
          if( visibleBounds.height == 1 && visibleBounds.x > 0 ) {
            // draw until we reach the object on the page
            int maxX = Math.max( visibleBounds.x + pageBounds.x, bounds.x );
            fillShapeGroup.add( new Rectangle( Math.min( x2, maxX ), visibleBounds.y, Math.abs( maxX - x2 ),
                                               visibleBounds.height ) );
            // draw a small marker on the page for where the outgoing connector goes
            fillShapeGroup.add( new Arc2D.Double( new Rectangle2D.Double( maxX, visibleBounds.y - 3, 6, 6 ), 0, 360,
                                                  Arc2D.PIE ) );
          } else {
            // A normal block gets a bar from the page's left edge up to the start of the gutter.
            fillShapeGroup.add( new Rectangle( pageBounds.x, visibleBounds.y, x2 - pageBounds.x, visibleBounds.height ) );
          }
        } else {
          int x2 = GUTTER_WIDTH + bounds.x;
          if( visibleBounds.height == 1 && visibleBounds.x > 0 ) {
            // draw until we reach the object on the page
            int max = bounds.x + bounds.width - 6;
            max = Math.min( visibleBounds.x + pageBounds.x, max );
            fillShapeGroup.add( new Rectangle( x2, visibleBounds.y,
                    visibleBounds.x + pageBounds.x - GUTTER_WIDTH - bounds.x, visibleBounds.height ) );
            // draw a small marker on the page for where the outgoing connector goes
            fillShapeGroup.add( new Arc2D.Double( new Rectangle2D.Double( max, visibleBounds.y - 3, 6, 6 ), 0, 360,
                                                  Arc2D.PIE ) );
          } else {
            // The bar is added only when the page reaches past the gutter; otherwise its width
            // would be zero or negative.
            int endX = pageBounds.x + pageBounds.width;
            if( endX > x2 ) {
              fillShapeGroup.add( new Rectangle( x2, visibleBounds.y, endX - x2, visibleBounds.height ) );
            }
          }
        }

        // The other side's block center is needed so the bracket tip points halfway toward it. It
        // is moved by the other side's first-page offset from the layout.
        Rectangle countIndicatorBounds = left ? rightBlockBounds : leftBlockBounds;
        countIndicatorBounds.y += pageLayout.findPageIndex( 0, !left, true );
        OffsetRectangle myBounds = left ? leftBounds : rightBounds;
        OffsetRectangle otherBounds = left ? rightBounds : leftBounds;
        // A non-negative y for each pane selects which of the four projections below brings the
        // other block into this pane's coordinates.
        boolean hasTopLeft = myBounds.getY() >= 0;
        boolean hasTopRight = otherBounds.getY() >= 0;
        // adjust y values for block bounds to project them to the current pane bounds
        if( hasTopLeft && hasTopRight ) {
          count2 = otherBounds.getYOffset() - myBounds.getYOffset();
        } else if( hasTopLeft ) {
          count2 = myBounds.y;
        } else if( hasTopRight ) {
          count2 = -otherBounds.y;
        } else {
          count2 = 0;
        }
        int yAdjust = count2;
        // The tip y is the average of both block centers. For example, a visible block at y 100
        // with height 40 (center 120) and an adjusted other center of 200 give a tip at 160.
        fillShapeGroup.add( createBracketPath( visibleBounds,
                                               left ? -GUTTER_WIDTH : GUTTER_WIDTH,
                                               ( ( countIndicatorBounds.y + yAdjust ) + countIndicatorBounds.height / 2
                                                 + visibleBounds.y + visibleBounds.height / 2 ) / 2, x1, zoom ) );
      }
    }

    // Antialiasing for the curved brackets and circles that follow.
    g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
    // All unselected block layers are painted first, in the fixed order of valuesVisible, with
    // alpha argument 0.
    for( GroupType group : GroupType.valuesVisible() ) {
      if( group.isTypePainted() ) {
        paintTypeLayer( g2d, clipBackup, fillShapes.get( group ), GroupColors.getFillColor( group ), 0, !skipAnnotations );
      }
    }
    for( GroupType group : GroupType.valuesVisible() ) {
      if( group.isTypePainted() ) {
        // The selected block's layer uses GUTTER_WIDTH as its alpha argument. The group and
        // modification emphasis follow, clipped to the rectangle of the original clip.
        paintTypeLayer( g2d, clipBackup, selectedFillShapes.get( group ), GroupColors.getFillColor( group ), GUTTER_WIDTH,
                        !skipAnnotations );
        g2d.setClip( clipBounds );
        ShapeBatch area = selectedGroupShapes.get( group );
        if( area != null ) {
          Color color = GroupColors.getBorderColor( group );
          area.fill( g2d, GroupColors.withAlpha( color, -10 ), !skipAnnotations );
        }
        area = selectedModificationShapes.get( group );
        if( area != null ) {
          Color color = GroupColors.getBorderColor( group ).brighter();
          area.fill( g2d, GroupColors.withAlpha( color, 40 ), !skipAnnotations );
        }
      }
    }
    // Handlers draw relative to the page origin; the translation is undone right after so the
    // caller's transform is restored.
    if( pageBounds.x != 0 || pageBounds.y != 0 ) {
      g2d.translate( pageBounds.x, pageBounds.y );
    }
    // Passes this pane's vertical page range so handlers can limit their drawing to it.
    int yMin = left ? leftBounds.y : rightBounds.y;
    int yMax = yMin + ( left ? leftBounds.height : rightBounds.height );
    for( PaintHandler painter : painters ) {
      painter.paintOverlay( g2d, left, zoom, yMin, yMax );
    }
    if( pageBounds.x != 0 || pageBounds.y != 0 ) {
      g2d.translate( -pageBounds.x, -pageBounds.y );
    }
    g2d.setClip( clipBackup );
  }

  /**
   * Draws horizontal bars in the area between the panes, centered halfway between a block's left
   * and right centers. Shapes are only produced when left is true. offscreen disables antialiasing
   * on the fills.
   */
  public void paintConnectors( Graphics2D g2d, Rectangle bounds, boolean left, boolean skipCount, boolean offscreen ) {
    if( model.isEmpty() ) {
      return;
    }
    // Layout offsets of each side's first page, used instead of the pane y when that pane's bounds
    // start above zero.
    int backFillOffset = pageLayout.findPageIndex( 0, true, true );
    int topFillOffset = pageLayout.findPageIndex( 0, false, true );

    double zoom = pageLayout.getZoom();
    OffsetRectangle leftBounds = pageLayout.getPageBounds( true );
    OffsetRectangle rightBounds = pageLayout.getPageBounds( false );
    Shape clipBackup = g2d.getClip();

    Map<GroupType, ShapeBatch> fillShapes = new HashMap<>();
    Map<GroupType, ShapeBatch> selectedFillShapes = new HashMap<>();
    DiffBlock selectedBlock = groupModel.getSelectedBlock();

    for( DiffBlock block : groupModel.getBlocks() ) {
      Rectangle leftBlockBounds = RectangleUtils.scale( zoom, block.getLeftBounds() );
      Rectangle rightBlockBounds = RectangleUtils.scale( zoom, block.getRightBounds() );
      pageLayout.setVisibleArea( leftBlockBounds, true );
      pageLayout.setVisibleArea( rightBlockBounds, false );

      // A block outside the vertical range of both panes is skipped.
      if( ( leftBlockBounds.getMaxY() < leftBounds.y || leftBlockBounds.getMinY() > leftBounds.y + leftBounds.height )
          && ( rightBlockBounds.getMaxY() < rightBounds.y
               || rightBlockBounds.getMinY() > rightBounds.y + rightBounds.height ) ) {
        continue;
      }

      // Each block rectangle is brought into pane coordinates, either by the first-page offset
      // (pane y negative) or by subtracting the pane's y.
      if( leftBounds.getY() < 0 && rightBounds.getY() < 0 ) {
        leftBlockBounds.y += backFillOffset;
        rightBlockBounds.y += topFillOffset;
      } else if( leftBounds.getY() < 0 ) {
        leftBlockBounds.y += backFillOffset;
        rightBlockBounds.y -= (int)rightBounds.getY();
      } else if( rightBounds.getY() < 0 ) {
        leftBlockBounds.y -= (int)leftBounds.getY();
        rightBlockBounds.y += topFillOffset;
      } else {
        leftBlockBounds.y -= (int)leftBounds.getY();
        rightBlockBounds.y -= (int)rightBounds.getY();
      }

      // The selected block goes to the layer painted last, so its bar covers the others.
      Map<GroupType, ShapeBatch> fillShapeGroup = block == selectedBlock ? selectedFillShapes : fillShapes;
      ShapeBatch fillShapes0 = getOrCreatePainter( fillShapeGroup, block.getType() );

      // paint the connecting bar at the center line of the block
      if( left ) {
        // Half height of the bar, scaled by zoom: at zoom 2 it is 10, giving a 20 px bar.
        int x2 = (int)Math.round( 5 * zoom ); // size of spoke
        int countIndicatorY = ( ( leftBlockBounds.y + leftBlockBounds.height / 2 )
                                + rightBlockBounds.y + rightBlockBounds.height / 2 ) / 2;
        // Starts 2 px left of bounds.x. The width bounds.x + bounds.width + 4 reaches 2 px past
        // the right edge when bounds.x is 0.
        fillShapes0.add( new Rectangle( bounds.x - 2, countIndicatorY - x2, bounds.x + bounds.width + 4, 2 * x2 ) );
      }
    }
    g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
    for( GroupType group : GroupType.valuesVisible() ) {
      if( group.isTypePainted() ) {
        paintTypeLayer( g2d, clipBackup, fillShapes.get( group ), GroupColors.getFillColor( group ), 0, !offscreen );
      }
    }
    for( GroupType group : GroupType.valuesVisible() ) {
      if( group.isTypePainted() ) {
        paintTypeLayer( g2d, clipBackup, selectedFillShapes.get( group ), GroupColors.getFillColor( group ),
                        GUTTER_WIDTH, !offscreen );
      }
    }
    g2d.setClip( clipBackup );
  }

  /**
   * Adds one rectangle per affected element on the given side to the batch of the modification's
   * source type. Each draw bound is scaled, moved down by its page offset times zoom, and shifted
   * by the page origin. Nothing happens when the side has no affected elements.
   */
  private void collectAffectedAreas( boolean left, double zoom, Point pageOffset, Rectangle clipBounds,
                                     Map<GroupType, ShapeBatch> emphElements, Modification modification ) {
    List<PagedElement> affectedElements = modification.getAffectedElements( left );
    if( affectedElements.size() == 0 ) {
      return;
    }
    ShapeBatch elementFillShapes = getOrCreatePainter( emphElements, modification.getSourceType() );
    for( PagedElement element : affectedElements ) {
      Rectangle scaledRect = RectangleUtils.scale( zoom, RectangleUtils.getDrawBounds( element ) );
      // The compound assignment truncates the fractional part of the scaled offset.
      scaledRect.y += model.getPage( element.getPageIndex(), left ).getPageOffset() * zoom + pageOffset.y;
      scaledRect.x += pageOffset.x;
      if( !scaledRect.intersects( clipBounds ) ) {
        // also removes invalid rectangles
        continue;
      }
      elementFillShapes.add( scaledRect );
    }
  }

  /**
   * Creates the batch for a group type on first use, so each map holds at most one batch per type.
   */
  private static ShapeBatch getOrCreatePainter( Map<GroupType, ShapeBatch> emphElements, GroupType group ) {
    ShapeBatch elementFillShapesTmp = emphElements.get( group );
    if( elementFillShapesTmp == null ) {
      emphElements.put( group, elementFillShapesTmp = new ShapeBatch() );
    }
    return elementFillShapesTmp;
  }

  /**
   * A null batch means no shape of that type was collected and nothing is drawn. The clip is reset
   * because earlier emphasis passes narrow it, and the same color is used for both fill and
   * outline.
   */
  private static void paintTypeLayer( Graphics2D g2d, Shape clip, ShapeBatch fillShapes, Color color, int alpha,
                                      boolean antiAliasing ) {
    if( fillShapes != null ) {
      color = GroupColors.withAlpha( color, alpha );
      g2d.setClip( clip );
      g2d.setColor( color );
      fillShapes.fill( g2d, color, antiAliasing );
      fillShapes.outline( g2d, color, antiAliasing );
    }
  }

  /**
   * Builds the bracket as one open path that fill closes implicitly. x0 is the pane edge, and x1
   * is the signed gutter width, negative on the left pane so it points into the page. The tip ends
   * one pixel past the edge (x2 is the opposite sign of x1), with a spoke height of 2h around
   * countIndicatorY. For example, x0 500 and x1 -30 start the curves at 470 and put the tip at
   * 501.
   */
  private static GeneralPath createBracketPath( Rectangle blockBounds, int x1, int countIndicatorY, int x0, double zoom ) {
    float y1 = blockBounds.y;
    float y2 = blockBounds.y + blockBounds.height;

    GeneralPath path = new GeneralPath( GeneralPath.WIND_NON_ZERO );
    int x2 = -1 * (int)Math.signum( x1 );
    path.moveTo( x0 + x1, y1 );
    int h = (int)Math.round( 5 * zoom ); // size of spoke
    path.curveTo( x0, y1, x0 + x1, countIndicatorY - h, x0 + x2, countIndicatorY - h );
    path.lineTo( x0 + x2, countIndicatorY + h );
    path.curveTo( x0 + x1, countIndicatorY + h, x0, y2, x0 + x1, y2 );
    return path;
  }

  /**
   * Paints each page of the side that has a positive height and overlaps bounds, translating by
   * the zoomed extra layout offset while it works. A page renderer that cannot be cached paints
   * vector content directly. In offscreen mode an existing image is stretched or a placeholder is
   * shown while a scaled image is requested. Otherwise the scaled image is requested and drawn,
   * with a placeholder as long as it is missing. The pages just before and after the visible range
   * are requested ahead of time.
   */
  private Rectangle paintPages( Graphics2D g2d, boolean left, Rectangle bounds, boolean offscreen,
                                boolean skipAnnotations ) {
    Rectangle result = new Rectangle();
    boolean paint = !pageRenderer.isCacheable();
    ResultPage bigPage = null;

    boolean wasInBounds = false;
    double zoom = pageLayout.getZoom();
    // The device scale is applied to requested image sizes: at 2.0 a 300x400 page rect asks for a
    // 600x800 image.
    double graphicsScale = g2d.getTransform().getScaleX();

    for( PaintHandler painterHandler : painters ) {
      painterHandler.setHighlighted( left );
    }

    int minX = Integer.MAX_VALUE;
    int maxWidth = -1;
    for( int i = 0; i < model.getMaxPageCount(); i++ ) {
      ResultPage page = model.getPage( i, left );
      if( page.getHeight() <= 0 ) {
        continue;
      }
      int yOffset = (int)( pageLayout.getPageOffset2( i, left ) * zoom );
      g2d.translate( 0, yOffset );
      int minY = (int)Math.round( page.getPageOffset() * zoom );
      // Example: offset 0, height 100, zoom 1.5 gives minY 0, maxY round(149) = 149 and a rect
      // height of 149.
      int maxY = (int)Math.round( ( page.getPageOffset() + page.getHeight() ) * zoom - 1 );
      Rectangle pageRect = new Rectangle( 0, minY, (int)Math.ceil( page.getWidth() * zoom ), maxY - minY );
      // Overwritten for every page with height, so the returned y belongs to the last such page.
      result.y = pageLayout.findPageIndex( i, left, true );
      pageRect.y += result.y;
      Dimension scaledSize = pageRect.getSize();
      if( graphicsScale != 1.0 ) {
        scaledSize.width = (int)Math.round( scaledSize.width * graphicsScale );
        scaledSize.height = (int)Math.round( scaledSize.height * graphicsScale );
      }
      // pageRect does not include yOffset, so it is added back for the test against bounds.
      if( pageRect.getMaxY() + yOffset >= bounds.getMinY() && pageRect.getMinY() + yOffset <= bounds.getMaxY() ) {
        wasInBounds = true;
        // The last page that lay above the view is requested once, at the first visible page, and
        // then forgotten.
        if( bigPage != null && !offscreen ) {
          // request the scaled image of the last page outside the view
          if( bigPage.getHeight() > 0 ) {
            minY = (int)Math.round( bigPage.getPageOffset() * zoom );
            maxY = (int)Math.round( ( bigPage.getPageOffset() + bigPage.getHeight() ) * zoom - 1 );
            Dimension bigPageSize = new Dimension( (int)Math.round( bigPage.getWidth() * zoom * graphicsScale ),
                    (int)Math.round( ( maxY - minY ) * graphicsScale ) );
            pageRenderer.createScaledImage( left, bigPage.getPageIndex(), bigPageSize );
            bigPage = null;
          }
        }
        result.x = pageLayout.findPageIndex( i, left, false );
        minX = Math.min( minX, result.x );
        maxWidth = Math.max( maxWidth, pageRect.width );
        // Vector painting does not use the image cache at all.
        if( paint ) {
          Graphics2D g2;
          g2 = (Graphics2D)g2d.create();
          g2.translate( pageRect.x + result.x, pageRect.y );
          pageRenderer.paintPage( left, i, zoom, g2, true );
        } else {
          if( offscreen ) {
            Image image = pageRenderer.createPageImage( left, i );

            Graphics2D g2 = (Graphics2D)g2d.create();
            if( image != null ) {
              g2.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR );
              g2.drawImage( image, pageRect.x + result.x, pageRect.y, pageRect.width, pageRect.height, null );
            } else {
              // paint final size
              g2.translate( pageRect.x + result.x, pageRect.y );
              paintLoadingPage( g2, 0, i, new Rectangle( pageRect.getSize() ) );
              // request the image at scaled size
              pageRenderer.createScaledImage( left, i, scaledSize );
            }
            g2.dispose();
          } else {
            // Nearest-neighbor drawing keeps the image from being blurred when its size differs
            // slightly from the rect; the previous hint is put back afterwards.
            Image image = pageRenderer.createScaledImage( left, i, scaledSize );
            if( image != null ) {
              Object oldHints = g2d.getRenderingHint( RenderingHints.KEY_INTERPOLATION );
              g2d.setRenderingHint( RenderingHints.KEY_INTERPOLATION,
                                    RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR );
              g2d.drawImage( image, pageRect.x + result.x, pageRect.y, pageRect.width, pageRect.height, null );
              if( oldHints != null ) {
                g2d.setRenderingHint( RenderingHints.KEY_INTERPOLATION, oldHints );
              }
            } else {
              paintLoadingPage( g2d, result.x, i, pageRect );
            }
          }
        }
        for( PaintHandler painterHandler : painters ) {
          painterHandler.updateZoom( left, zoom, i );
        }
        // The outline sits one pixel outside the page image.
        Rectangle outlineRect = new Rectangle( pageRect.x - 1, pageRect.y - 1, pageRect.width + 1, pageRect.height + 1 );
        paintOutline( g2d, result.x, i, outlineRect, skipAnnotations );
        if( PageLayout.isRealPage( page ) ) {
          List<Highlight> highlights = page.getHighlights();
          paintHighlights( g2d, zoom, result.x, pageRect, highlights, model.getPageImageCache(), skipAnnotations );
        }
      } else {
        // Keeps the most recent page outside the view as a prefetch candidate. When the view was
        // just left, this first page below it is requested at once.
        bigPage = page;
        if( wasInBounds ) {
          if( !offscreen ) {
            // prefetch if not in page range
            pageRenderer.createScaledImage( left, i, scaledSize );
          }
          wasInBounds = false;
        }
      }

      // The translation is undone so the next page's offset is applied from the same base.
      g2d.translate( 0, -yOffset );
    }
    // When no page is visible, x stays Integer.MAX_VALUE and width stays -1.
    result.x = minX;
    result.width = maxWidth;
    return result;
  }

  /**
   * Shows a white page with a centered gray message carrying the 1-based page number. A message
   * wider than half the page shrinks the font by that ratio: 400 px of text on a 600 px page
   * scales 36 pt by 300/400 to 27 pt.
   */
  public void paintLoadingPage( Graphics2D g2d, int offsetX, int pageIndex, Rectangle pageBounds ) {
    String msg = Messages.getMsg( "Status.LoadingPage", Integer.toString( pageIndex + 1 ) );
    Rectangle2D stringBounds = loadingFont.getStringBounds( msg, g2d.getFontRenderContext() );
    Font font = loadingFont;
    if( stringBounds.getWidth() > pageBounds.width / 2 ) {
      font = font.deriveFont( (float)( loadingFont.getSize2D() * pageBounds.width / 2 / stringBounds.getWidth() ) );
      stringBounds = font.getStringBounds( msg, g2d.getFontRenderContext() );
    }
    g2d.setFont( font );
    g2d.setColor( Color.WHITE );
    g2d.fillRect( pageBounds.x + offsetX, pageBounds.y, pageBounds.width, pageBounds.height );
    g2d.setColor( Color.LIGHT_GRAY );
    g2d.drawString( msg, pageBounds.x + offsetX + (float)( pageBounds.width - stringBounds.getWidth() ) / 2, pageBounds.y
                                                                                                             + (float)( pageBounds.height + stringBounds.getHeight() ) / 2 );
  }

  /**
   * Each highlight is scaled, positioned inside the page rect plus xOffset, and clipped to its
   * overlap with the current clip. A highlight with a zero overlap is skipped. Outlines use alpha
   * 60 and fills use 60/3 = 20.
   */
  private static void paintHighlights( Graphics2D g2d, double zoom, int xOffset, Rectangle bounds,
                                       List<Highlight> highlights, PageImageCache cache, boolean skipAnnotations ) {
    int highLightColorAlpha = 60;
    int underLineOffset = 4;
    if( highlights == null || highlights.size() <= 0 ) {
      return;
    }
    Shape clip = g2d.getClip();

    // Clip, transform, font and stroke changes go to this copy, which is disposed at the end, so
    // the caller's graphics keeps its state.
    Graphics2D imgG2D = (Graphics2D)g2d.create();
    for( Highlight highlight : highlights ) {
      Rectangle scaledRect = RectangleUtils.scale( zoom, highlight );
      Rectangle bounds2 = new Rectangle( bounds.x + scaledRect.x + xOffset, bounds.y + scaledRect.y, scaledRect.width,
                                         scaledRect.height );
      if( clip != null ) {
        Rectangle imageBounds = clip.getBounds().intersection( bounds2 );
        if( imageBounds.width <= 0 || imageBounds.height <= 0 ) {
          continue;
        }
        imgG2D.setClip( imageBounds );
      } else {
        imgG2D.setClip( bounds2 );
      }

      // A cached rendering replaces all other drawing for this highlight; it is drawn at the
      // highlight origin, scaled by zoom.
      if( highlight.getRenderCacheKey() != null ) {
        AffineTransform oldTrans = imgG2D.getTransform();
        imgG2D.translate( bounds2.getX(), bounds2.getY() );
        imgG2D.scale( zoom, zoom );
        cache.renderPage( highlight.getRenderCacheKey(), imgG2D );
        imgG2D.setTransform( oldTrans );
        continue;
      }

      Appearance appearance = highlight.getAppearance();
      switch( appearance ) {
        // There is no break here, so a filled rectangle also receives the outline of RECTANGLE.
        case FILLED_RECTANGLE:
          imgG2D.setColor( withAlpha( highlight.getColor(), highLightColorAlpha / 3 ) );
          imgG2D.fill( bounds2 );
        case RECTANGLE:
          imgG2D.setColor( withAlpha( highlight.getColor(), highLightColorAlpha ) );
          imgG2D.drawRect( bounds.x + scaledRect.x + xOffset, bounds.y + scaledRect.y, scaledRect.width - 1, scaledRect.height
                                                                                                             - 1 );
          break;
        case STRIKEOUT:
          imgG2D.setColor( highlight.getColor() );
          imgG2D.setStroke( new BasicStroke( 4 ) );
          imgG2D.drawLine( (int)bounds2.getX(), (int)bounds2.getCenterY(), (int)bounds2.getMaxX(), (int)bounds2.getCenterY() );
          break;
        case UNDERLINE:
          imgG2D.setColor( highlight.getColor() );
          imgG2D.setStroke( new BasicStroke( 4 ) );
          // The underline is drawn 4 px above the bottom edge so the 4 px stroke stays inside the
          // clip.
          imgG2D.drawLine( (int)bounds2.getX(), (int)bounds2.getMaxY() - underLineOffset, (int)bounds2.getMaxX(),
                           (int)bounds2.getMaxY() - underLineOffset );
          break;
        default:
          break;
      }
      // Captions are not drawn for annotations; the baseline sits 20 px below the highlight top.
      if( highlight.getCaption() != null && !highlight.isAnnotation() ) {
        imgG2D.setFont( captionFont );
        imgG2D.drawString( highlight.getCaption(), bounds.x + scaledRect.x + MARGIN + xOffset, bounds.y + scaledRect.y + 20 );
      }

      Image image = highlight.getImage();
      if( !skipAnnotations && image != null ) {
        // The original clip is restored so the image can be drawn above the highlight box, where
        // it is placed.
        imgG2D.setClip( clip );
        imgG2D.drawImage( image, (int)bounds2.getX(), (int)( bounds2.getY() - image.getHeight( null ) ), null );
      }
    }
    imgG2D.dispose();
  }

  private static void paintOutline( Graphics2D g2d, int xOffset, int pageIndex, Rectangle bounds, boolean skipAnnotations ) {
    g2d.setColor( Color.BLACK );
    g2d.draw( new Rectangle( bounds.x + xOffset, bounds.y, bounds.width, bounds.height ) );
    g2d.setPaint( null );
  }

  /**
   * Fills the pane white and draws the gray not-started label, centered horizontally with its
   * baseline at one third of the height.
   */
  private static void paintNotStarted( Graphics2D g2d, Rectangle bounds, boolean left ) {
    Rectangle fillRect = new Rectangle( bounds.x, bounds.y, bounds.width - 1, bounds.height - 1 );
    g2d.setColor( Color.WHITE );
    g2d.fill( fillRect );
    g2d.setColor( Color.GRAY );
    g2d.setFont( new Font( "Arial", Font.BOLD | Font.ITALIC, 16 ) );
    String noFiles = Messages.getMsg( "Label.noStartedYet" );
    g2d.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
    g2d.drawString( noFiles, bounds.x + bounds.width / 2 - g2d.getFontMetrics().stringWidth( noFiles ) / 2, bounds.y
                                                                                                             + bounds.height
                                                                                                               / 3 );
  }

  /**
   * Keeps the RGB values and replaces the alpha; Color rejects alpha outside 0 to 255.
   */
  private static Color withAlpha( Color color, int alpha ) {
    return new Color( color.getRed(), color.getGreen(), color.getBlue(), alpha );
  }

  /**
   * The modification must not be null. selectedElements is replaced by the affected elements of
   * both sides, and a null list for a side is skipped.
   */
  public void selectModification( Modification modification ) {
    selectedModification = modification;
    selectedElements.clear();
    if( modification.getAffectedElements( true ) != null ) {
      selectedElements.addAll( modification.getAffectedElements( true ) );
    }
    if( modification.getAffectedElements( false ) != null ) {
      selectedElements.addAll( modification.getAffectedElements( false ) );
    }
  }

  /**
   * Held in a set, so adding the same modification twice has no extra effect; it stays emphasized
   * until clearHighlights.
   */
  public void addModification( Modification modification ) {
    modifications.add( modification );
  }

  /**
   * Returns the internal set itself, so changes made by the caller alter what is painted.
   */
  public Set<Modification> getModifications() {
    return modifications;
  }

  /**
   * Resets the selection, the selected elements and all added modifications; the next paint shows
   * no emphasis.
   */
  public void clearHighlights() {
    selectedModification = null;
    selectedElements.clear();
    modifications.clear();
  }

  public Modification getSelectedModification() {
    return selectedModification;
  }

}
