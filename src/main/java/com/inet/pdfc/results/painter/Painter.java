package com.inet.pdfc.results.painter;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.ColorSetting;
import com.inet.pdfc.config.DefaultSetting;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.print.MasterAlphaGraphics;
import com.inet.pdfc.results.CollapsePagesModelData;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.util.BitmapArea;
import com.inet.pdfc.util.LocationUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Painting engine to render a viewport on a Graphics object using a view info provider to query the current view
 * state.
 */
@InternalApi
public class Painter {

    /**
     * Paints the highlights of the pages.
     */
    private HighlightPainter highlightPainter;

    private static class HighlightEntry implements Comparable {
        /**
         * Half-transparent fill, so the page content under a group highlight stays visible.
         */
        private static final Color highlightColor = new Color( 0, 128, 255, 128 );
        private int offsetX;
        private String message;
        private List<HighlightEntry> children;
        private Rectangle2D bounds;

        HighlightEntry( Rectangle2D bounds, int centerOffsetX, String message ) {
            this.bounds = bounds;
            this.offsetX = centerOffsetX;
            this.message = message;
        }

        /**
         * Accumulates the other entry's rectangle and appends its message after a separator line.
         * The result is one annotation for a cluster of nearby highlights.
         */
        void merge( HighlightEntry other ) {
            if( children == null ) {
                children = new ArrayList<>();
            }
            children.add( other );
            message += "\n _____________ \n\n" + other.message;
        }

        /**
         * Orders entries by the top edge of their bounds. drawPendingHighlights depends on this
         * order when it merges neighbours.
         */
        public int compareByY( HighlightEntry other ) {
            return Double.compare( LocationUtils.getMinY( bounds ), LocationUtils.getMinY( other.bounds ) );
        }

        @Override
        public int compareTo( Object other ) {
            return compareByY( (HighlightEntry)other );
        }
    }

    static final Font defaultFont = new Font( "Sans Serif", Font.BOLD, 12 );

    /**
     * Half-height of the link band in unscaled units. It is multiplied by the view scale where
     * used.
     */
    public static final int MID_HEIGHT_HALF = 5;

    private static final Font loadingFont = defaultFont.deriveFont( 36f );

    private IViewInfoProvider viewInfoProvider;

    private List<ILayerPainter> layerPainters = new ArrayList<ILayerPainter>();

    private ResultModel model;

    /**
     * The Modification which is highlighted currently.
     */
    private Modification highlightedDiff = null;

    /**
     * Additional modifications to highlight.
     */
    private Set<Modification> highlightedExtraDiffs = new HashSet<Modification>();

    /**
     * The cache for the rendered page images.
     */
    private final DifferenceImageCache imageCache;

    /**
     * Provides the markers which are painted.
     */
    private MarkerManager markerManager;

    /**
     * The painted sides mode. The values 1 (left) and 2 (right) enable the side specific group highlights.
     */
    private int paintSides = 3;

    /**
     * A null color disables painting the background.
     */
    private Color pageAreaBackground;

    private List<HighlightEntry> pendingHighlights;

    private Settings settings = new DefaultSetting();

    /**
     * Create a new instance of this class.
     *
     * @param viewInfoProvider provides all information of the current view including which portion to paint.
     * @param model the result model to paint
     * @param scaledImageCache the cache for the page images
     * @param markerManager provides the markers to paint
     * @param pageAreaBG the background color of the pages area
     */
    public Painter( IViewInfoProvider viewInfoProvider, ResultModel model, DifferenceImageCache scaledImageCache, MarkerManager markerManager,
                    Color pageAreaBG ) {
        this.viewInfoProvider = viewInfoProvider;
        this.model = model;
        this.imageCache = scaledImageCache;
        this.markerManager = markerManager;
        this.pageAreaBackground = pageAreaBG;
        highlightPainter = new HighlightPainter( settings );
    }

    /**
     * Adds an additional painter for paint events, if it is not already registered. Painters are called in the order of registration.
     *
     * @param painter to add
     * @throws NullPointerException if the painter is null
     */
    public void addPainter( ILayerPainter painter ) {
        if( painter == null ) {
            throw new NullPointerException( "Painter must not be null" );
        }
        // Duplicates are detected with equals and ignored, so a painter is called once per event.
        if( !layerPainters.contains( painter ) ) {
            layerPainters.add( painter );
        }
    }

    /**
     * Paint the background of the pages area.
     *
     * @param g2 Graphics2D to draw onto.
     * @param rect the area to fill, restricted to the current clip bounds.
     */
    public void paintBackground( Graphics2D g2, Rectangle rect ) {
        if( pageAreaBackground == null ) {
            return;
        }

        g2.setColor( pageAreaBackground );

        // Copies rect so the caller's rectangle is not changed by the intersection. Without a
        // clip, the whole rectangle is filled.
        Rectangle background = new Rectangle( rect.x, rect.y, rect.width, rect.height );
        Rectangle clipBounds = g2.getClipBounds();
        if( clipBounds != null ) {
            background = background.intersection( clipBounds );
        }

        g2.fill( background );
    }

    /**
     * Setter for the backgroundColor.
     */
    public void setPageAreaBG( Color pageAreaBG ) {
        pageAreaBackground = pageAreaBG;
    }

    /**
     * Paint the visible content (pages) of the currently active viewport including the page borders.
     *
     * @param g2 the Graphics2D to draw onto.
     * @param rect bounds of the viewport of the active side.
     * @param left <code>true</code> if the left side of the document should be painted. Otherwise it is the right one.
     * @param highlightAreas <code>true</code> if the marker areas for the current paint region are to be computed.
     * @param useFastScale <code>true</code> to paint the cached preview images of the pages
     */
    public void paintContent( Graphics2D g2, Rectangle rect, boolean left, boolean highlightAreas, boolean useFastScale ) {
        paintContent( g2, rect, left, highlightAreas, useFastScale, false, true );
    }

    /**
     * Paints a viewport area to the specified Graphics.
     *
     * @param g the graphics to paint to.
     * @param rect the area in the canvas of the pages to paint.
     * @param left <code>true</code> if the left page should be painted, <code>false</code> for right page.
     * @param highlightAreas <code>true</code> if the marker areas for the current paint region are to be computed.
     * @param useFastScale <code>true</code> to paint the cached preview images of the pages
     * @param export <code>false</code> if the view on an interactive control is painted, <code>true</code> if the document is exported.
     * @param pageBorders if true the page borders are also painted
     */
    public void paintContent( Graphics2D g, Rectangle rect, boolean left, boolean highlightAreas, boolean useFastScale, boolean export,
                              boolean pageBorders ) {
        Rectangle bounds = rect.getBounds();
        // An empty model shows only the start label. The flag tells it whether at least one source
        // file has been given.
        if( model.isEmpty() ) {
            InfoData resultInfo = model.getComparisonParameters();
            paintStartedLabel( g, bounds, left, resultInfo.getFirstFile() != null || resultInfo.getSecondFile() != null );
            return;
        }

        Rectangle pageAreaBounds = paintPages( g, left, bounds, useFastScale, export, pageBorders );

        if( pageAreaBounds == null ) {
            return;
        }

        highlightPainter.clear();

        double viewScale = viewInfoProvider.getViewScale();

        AnnotationDrawer annoDrawer = null;
        // The annotation target is the graphics itself or the destination wrapped by a
        // MasterAlphaGraphics. If neither supports annotations, none are written.
        if( g instanceof AnnotationDrawer ) {
            annoDrawer = (AnnotationDrawer)g;
        } else if( g instanceof MasterAlphaGraphics ) {
            Graphics2D dest = ((MasterAlphaGraphics)g).getDestination();
            if( dest instanceof AnnotationDrawer ) {
                annoDrawer = (AnnotationDrawer)dest;
            }
        }

        IViewInfoProvider.ViewInfo leftInfo = viewInfoProvider.computeCurrentViewPosition( true );
        IViewInfoProvider.ViewInfo rightInfo = viewInfoProvider.computeCurrentViewPosition( false );

        Rectangle leftDoc = viewInfoProvider.computeCurrentDocumentPosition( true );
        Rectangle rightDoc = viewInfoProvider.computeCurrentDocumentPosition( false );
        Shape oldClip = g.getClip();
        Rectangle docVisibleBounds = oldClip != null ? oldClip.getBounds() : null;

        Map<DiffGroup.GroupType, BitmapArea> markerAreas = new HashMap<DiffGroup.GroupType, BitmapArea>();
        Map<DiffGroup.GroupType, BitmapArea> markerAreasSelectedColor = new HashMap<DiffGroup.GroupType, BitmapArea>();
        Map<DiffGroup.GroupType, BitmapArea> diffAreas = new HashMap<DiffGroup.GroupType, BitmapArea>();
        Map<DiffGroup.GroupType, BitmapArea> extraDiffAreas = new HashMap<DiffGroup.GroupType, BitmapArea>();

        MarkerManager.Marker highlightedMarker = markerManager.getHighlightedMarker();

        // Extra highlighted diffs are collected regardless of whether any of their markers are
        // visible.
        for( Modification m : highlightedExtraDiffs ) {
            collectModificationArea( left, viewScale, pageAreaBounds.getLocation(), docVisibleBounds, extraDiffAreas, m );
        }

        int paintedMarkers = 0;
        int leftMaxY = leftInfo.y + leftInfo.height;
        int rightMaxY = rightInfo.y + rightInfo.height;

        // A fresh list for each paint, but only in the side-specific modes. addGroupHighlight
        // creates one if it is missing.
        if( paintSides == 1 || paintSides == 2 ) {
            pendingHighlights = new ArrayList<HighlightEntry>();
        } else {
            pendingHighlights = null;
        }

        int leftDocMaxY = leftDoc.y + leftDoc.height;
        int rightDocMaxY = rightDoc.y + rightDoc.height;

        for( MarkerManager.Marker marker : markerManager.getMarkers() ) {
            Rectangle mlb = marker.getBoundsLeft();
            Rectangle mrb = marker.getBoundsRight();

            int mlbMaxY = mlb != null ? mlb.y + mlb.height : 0;
            int mrbMaxY = mrb != null ? mrb.y + mrb.height : 0;

            // markers which only cross the visible area are limited to 5
            if( !(mlb != null && mlbMaxY >= leftDoc.y && mlb.y <= leftDocMaxY
                || mrb != null && mrbMaxY >= rightDoc.y && mrb.y <= rightDocMaxY
                || mlb != null && mrb != null && (mlbMaxY < leftDoc.y && mrb.y > rightDocMaxY || mlbMaxY > leftDocMaxY && mrb.y < rightDoc.y)
                   && paintedMarkers++ < 5) ) {

                continue;
            }

            // The counter is shared by both visibility checks and only advances when a marker
            // spans the visible area without having bounds inside it. A marker that spans both the
            // document window and the view is therefore counted twice.
            Rectangle leftR = viewInfoProvider.updateMarkerRect( mlb, true );
            Rectangle rightR = viewInfoProvider.updateMarkerRect( mrb, false );
            Rectangle thisR = left ? leftR : rightR;
            if( thisR == null ) {
                continue;
            }

            Rectangle thatR = left ? rightR : leftR;

            int leftMaxYM = leftR != null ? leftR.y + leftR.height : 0;
            int rightMaxYM = rightR != null ? rightR.y + rightR.height : 0;

            // Group highlights are collected before the view check. A marker that passes the
            // document window but lies outside the view can still add highlights, which are
            // clipped to the visible box.
            if( paintSides == 1 || paintSides == 2 ) {
                for( DiffGroup dg : marker.getMarkedGroups() ) {
                    addGroupHighlight( g, dg, pageAreaBounds, docVisibleBounds, viewScale, left );
                }
            }

            if( !(leftR != null && leftMaxYM >= leftInfo.y && leftR.y <= leftMaxY
                || rightR != null && rightMaxYM >= rightInfo.y && rightR.y <= rightMaxY
                || leftR != null && rightR != null && (leftMaxYM < leftInfo.y && rightR.y > rightMaxY || leftMaxYM > leftMaxY
                                                                                                        && rightR.y < rightInfo.y)
                   && paintedMarkers++ < 5) ) {

                continue;
            }

            // Moves the marker into page-area coordinates. A zero-height marker is raised to
            // height 1, which addMarkerToArea then treats as a point marker if its x is positive.
            thisR.y = thisR.y + pageAreaBounds.y;
            if( thisR.height < 1 ) {
                thisR.height = 1;
            }
            BitmapArea allMarkerArea = getOrCreateArea( markerAreas, marker.getType() );

            // The highlighted marker goes to the selected map, which is painted with 30 more
            // alpha. Its other visible modifications go to the diff areas; highlightedDiff itself
            // is collected into the extra areas after the loop.
            if( marker == highlightedMarker ) {
                allMarkerArea = getOrCreateArea( markerAreasSelectedColor, marker.getType() );
                for( DiffGroup dg : marker.getMarkedGroups() ) {
                    for( Modification m : dg.getModifications() ) {
                        if( m != highlightedDiff && m.isVisible() ) {
                            collectModificationArea( left, viewScale, pageAreaBounds.getLocation(), docVisibleBounds, diffAreas, m );
                        }
                    }
                }
            }

            // Annotations are written even when marker areas are not computed.
            annotateMarker( annoDrawer, left, pageAreaBounds, viewScale, marker, docVisibleBounds );

            if( !highlightAreas ) {
                continue;
            }

            addMarkerToArea( thisR, thatR, viewScale, bounds, left, allMarkerArea, pageAreaBounds, leftInfo, rightInfo );
        }

        g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

        // Pending highlights are drawn before the marker areas, so the areas paint over them.
        drawPendingHighlights( g, annoDrawer );

        /*
         * draw the remaining highlighted diffs.
         */
        if( highlightedDiff != null && highlightedDiff.isVisible() ) {
            collectModificationArea( left, viewScale, pageAreaBounds.getLocation(), docVisibleBounds, extraDiffAreas, highlightedDiff );
        }

        paintMarkerOutlines( g, oldClip, diffAreas, markerAreas, markerAreasSelectedColor, extraDiffAreas, export );

        // View coordinates are divided by the scale to get document coordinates for the page
        // lookup. A position past the last page falls back to the last page index.
        int topY = (int)((left ? leftInfo.y : rightInfo.y) / viewScale);
        int bottomY = (int)((left ? leftMaxY : rightMaxY) / viewScale);
        ResultPage topPage = model.getPageAt( new Point( 0, topY ), left );
        ResultPage bottomPage = model.getPageAt( new Point( 0, bottomY ), left );
        int topPageIdx = topPage != null ? topPage.getPageIndex() : model.getPageCount( left ) - 1;
        int bottomPageIdx = bottomPage != null ? bottomPage.getPageIndex() : model.getPageCount( left ) - 1;
        int centerOffset = Integer.MAX_VALUE;

        for( int i = topPageIdx; i <= bottomPageIdx; i++ ) {
            centerOffset = Math.min( centerOffset, viewInfoProvider.getCenterOffset( i, left, false ) );
        }

        // This is the smallest center offset among the visible pages, or 0 if the loop never ran.
        pageAreaBounds.x = centerOffset < Integer.MAX_VALUE ? centerOffset : 0;

        // Layer painters see coordinates relative to the page area origin. The translation must be
        // undone below with the same values.
        if( pageAreaBounds.x != 0 || pageAreaBounds.y != 0 ) {
            g.translate( pageAreaBounds.x, pageAreaBounds.y );
        }

        int viewY = left ? leftInfo.y : rightInfo.y;
        int viewMaxY = viewY + (left ? leftInfo.height : rightInfo.height);

        for( ILayerPainter painter : layerPainters ) {
            painter.paintDocumentLayer( g, left, viewScale, viewY, viewMaxY );
        }

        if( pageAreaBounds.x != 0 || pageAreaBounds.y != 0 ) {
            g.translate( -pageAreaBounds.x, -pageAreaBounds.y );
        }

        // paintArea replaces the clip, so the caller's clip is restored here.
        g.setClip( oldClip );
    }

    /**
     * adds the point areas belonging to the marker to the given markerArea
     *
     * @param leftR is the marker bounds on the painted side.
     * @param rightR is the marker bounds on the other side, may be null.
     * @param viewScale scale in the viewport. 1 means 1:1 (no scale)
     * @param preDocVisibleBounds the visible bounds of the painted side
     * @param left true if the left side is painted
     * @param markerArea is the area in which the markers are painted.
     * @param pageAreaBounds the bounds on which the pages are painted.
     * @param leftInfo the view info of the left side
     * @param rightInfo the view info of the right side
     */
    protected void addMarkerToArea( Rectangle leftR, Rectangle rightR, double viewScale, Rectangle preDocVisibleBounds, boolean left, BitmapArea markerArea,
                                    Rectangle pageAreaBounds, IViewInfoProvider.ViewInfo leftInfo, IViewInfoProvider.ViewInfo rightInfo ) {
        int xOffset = 0;
        // The inner edge faces the middle of the view: the right edge of the visible bounds on the
        // left side and the left edge on the right side.
        int pageXOffset = preDocVisibleBounds.x + (left ? preDocVisibleBounds.width : 0);

        int leftPageIdx = model.getPageAt( new Point( 0, (int)(leftR.y / viewScale) ), left ).getPageIndex();
        int rightPageIdx = model.getPageAt( new Point( 0, (int)((leftR.y + leftR.height) / viewScale) ), left ).getPageIndex();
        int centerOffset = Integer.MAX_VALUE;

        for( int i = leftPageIdx; i <= rightPageIdx; i++ ) {
            centerOffset = Math.min( centerOffset, viewInfoProvider.getCenterOffset( i, left, false ) );
        }

        xOffset = centerOffset < Integer.MAX_VALUE ? centerOffset : 0;

        if( left ) {
            // innerX sits 30 px inside the inner edge of the visible bounds. That strip is where
            // createMarkerPath draws the link curve, which uses the same offset of -30/+30.
            int innerX = pageXOffset - 30;
            // A height of 1 with a positive x is a point marker. It is drawn as a bar from the
            // marker x to innerX, plus a 6x6 dot whose left edge is at that x and which is
            // vertically centred on y (y - 3).
            if( leftR.height == 1 && leftR.x > 0 ) {
                int w = Math.max( leftR.x + xOffset, preDocVisibleBounds.x );
                int x = Math.min( innerX, w );
                int width = Math.abs( w - innerX );

                markerArea.add( new Rectangle( x, leftR.y, width, leftR.height ) );

                Rectangle2D ellipseBounds = new Rectangle2D.Double( w, leftR.y - 3, 6, 6 );
                markerArea.add( new Arc2D.Double( ellipseBounds, 0, 360, Arc2D.PIE ) );
            } else if( rightR == null ) {
                int maxX = (int)pageAreaBounds.getMaxX() - 30;
                int rOff = Math.min( 5, leftR.height / 2 );

                Area ar = new Area( new Rectangle( xOffset, leftR.y, maxX - xOffset, leftR.height ) );
                ar.add( new Area( new RoundRectangle2D.Double( maxX - 1, leftR.y, 30, leftR.height, rOff, rOff ) ) );

                markerArea.add( ar );
            } else {
                // Both sides have the marker. The bar stops at innerX and the link path fills the
                // rest of the way.
                int x = xOffset;
                int width = innerX - xOffset;
                markerArea.add( new Rectangle( x, leftR.y, width, leftR.height ) );
            }
        } else {
            int innerX = pageXOffset + 30;
            if( leftR.height == 1 && leftR.x > 0 ) {
                int w = leftR.x + xOffset;
                int maxX = preDocVisibleBounds.x + preDocVisibleBounds.width - 6;
                int x = Math.min( w, maxX );

                markerArea.add( new Rectangle( innerX, leftR.y, leftR.x + xOffset - 30 - preDocVisibleBounds.x, leftR.height ) );

                Rectangle2D ellipseBounds = new Rectangle2D.Double( x, leftR.y - 3, 6, 6 );
                markerArea.add( new Arc2D.Double( ellipseBounds, 0, 360, Arc2D.PIE ) );
            } else {
                int w = xOffset + pageAreaBounds.width;
                if( rightR == null ) {
                    int x = 30 + xOffset;
                    if( w > preDocVisibleBounds.x ) {
                        Rectangle bound = new Rectangle( x, leftR.y, w - x, leftR.height );
                        int rOff = Math.min( 5, leftR.height / 2 );
                        Area ar = new Area( bound );
                        ar.add( new Area( new RoundRectangle2D.Double( xOffset, leftR.y, 31, leftR.height, rOff, rOff ) ) );
                        markerArea.add( ar );
                    }
                } else {
                    if( w > innerX ) {
                        markerArea.add( new Rectangle( innerX, leftR.y, w - innerX, leftR.height ) );
                    }
                }
            }
        }

        if( rightR == null ) {
            return;
        }

        // Mutates the caller's rectangle of the other side, shifting it by that side's vertical
        // center offset.
        rightR.y += viewInfoProvider.getCenterOffset( 0, !left, true );

        IViewInfoProvider.ViewInfo thisV = left ? leftInfo : rightInfo;
        IViewInfoProvider.ViewInfo thatV = left ? rightInfo : leftInfo;

        // A view y below zero means the document is offset inside the view rather than scrolled.
        // The vertical correction between the sides depends on which of the two views is scrolled.
        // If neither is scrolled, the correction stays 0.
        boolean lBeforeVis = thisV.y >= 0;
        boolean rBeforeVis = thatV.y >= 0;

        int yOffset = 0;
        if( lBeforeVis && rBeforeVis ) {
            yOffset = thatV.getYOffset() - thisV.getYOffset();
        } else if( lBeforeVis ) {
            yOffset = thisV.y;
        } else if( rBeforeVis ) {
            yOffset = -thatV.y;
        }

        // yMid is the integer midpoint between the vertical centers of both marker rectangles.
        // Example: this y=100, h=20 (center 110) and other y=140, h=40, yOffset 0 (center 160)
        // give yMid 135.
        GeneralPath path =
            createMarkerPath( leftR, left ? -30 : 30, (rightR.y + yOffset + rightR.height / 2 + leftR.y + leftR.height / 2) / 2, pageXOffset, viewScale );

        markerArea.add( path );
    }

    private void annotateMarker( AnnotationDrawer annoDrawer, boolean left, Rectangle pageAreaBounds, double viewScale, MarkerManager.Marker marker,
                                 Rectangle docVisibleBounds ) {
        if( !settings.isEnabled( Settings.EXPORT.COMMENTS ) || annoDrawer == null ) {
            return;
        }

        // Mode 1 annotates only the left side and mode 2 only the right side; mode 3 annotates
        // both.
        if( paintSides == 1 && !left || paintSides == 2 && left ) {
            return;
        }

        for( DiffGroup dg : marker.getMarkedGroups() ) {
            for( Modification m : dg.getModifications() ) {
                if( !m.isVisible() ) {
                    continue;
                }

                List<PagedElement> elements = m.getAffectedElements( left );

                if( elements.size() == 0 ) {
                    continue;
                }

                // In modes 1 and 2 these modification types are annotated through the pending
                // group highlights instead. Skipping them here avoids duplicate comments.
                if( paintSides == 1 && m.getModificationType() == Modification.ModificationType.add
                    || paintSides == 2 && m.getModificationType() == Modification.ModificationType.remove ) {
                    continue;
                }

                // convert absolute document coordinates to the absolute view coordinates
                List<Rectangle2D> rectList = new ArrayList<Rectangle2D>();
                for( PagedElement e: elements ) {
                    int pI = e.getPageIndex();
                    ResultPage page = model.getPage( pI, left );
                    float pageOffset = page.getPageOffset() + viewInfoProvider.getPageGap( pI, left );
                    Rectangle2D cont = LocationUtils.scaleRect( viewScale, e.getBounds() );

                    // The page offset plus the gap before the page is scaled along with the
                    // element bounds. The result is then moved by the page area origin.
                    cont.setRect( cont.getX() + pageAreaBounds.x, cont.getY() + pageAreaBounds.y + pageOffset * viewScale, cont.getWidth(),
                                  cont.getHeight() );
                    normalizeRect( cont );

                    // A null clip means no restriction. Rectangles fully outside the visible
                    // bounds are dropped.
                    Rectangle2D allowed = docVisibleBounds != null ? docVisibleBounds.intersection( cont.getBounds() ) : cont.getBounds();
                    if( !allowed.isEmpty() ) {
                        rectList.add( allowed );
                    }
                }

                if( rectList.isEmpty() ) {
                    continue;
                }

                annoDrawer.annotateHighlight( rectList.toArray( new Rectangle2D[rectList.size()] ), m.getMessage(), Color.WHITE );
            }
        }
    }

    private void drawPendingHighlights( Graphics2D g, AnnotationDrawer annotationDrawer ) {
        if( pendingHighlights == null || pendingHighlights.isEmpty() ) {
            return;
        }

        // csx = round(10 * cos(60°)) = 5. The pointer triangle (0,0), (5,5), (5,-5) therefore
        // points left, with its tip at offsetX and the entry's center y.
        int h = 10;
        double rad = Math.PI / 3;
        int csx = (int)Math.round( h * Math.cos( rad ) );

        Color c = g.getColor();

        g.setColor( HighlightEntry.highlightColor );
        Collections.sort( pendingHighlights );

        Iterator<HighlightEntry> it = pendingHighlights.iterator();
        // Non-empty is guaranteed by the early return. A merged entry stays current, and its text
        // and rectangles grow until a distant entry or the end of the list is reached.
        HighlightEntry entry = it.next();
        HighlightEntry n;

        do {
            n = it.hasNext() ? it.next() : null;

            // entries close to each other are joined to a single annotation
            if( n != null && LocationUtils.getMaxY( n.bounds ) < LocationUtils.getMaxY( entry.bounds ) + 2 * csx ) {
                entry.merge( n );
                continue;
            }

            Polygon p = new Polygon();
            p.addPoint( 0, 0 );
            p.addPoint( csx, csx );
            p.addPoint( csx, -csx );
            p.translate( entry.offsetX, (int)entry.bounds.getCenterY() );

            List<Rectangle2D> rects = new ArrayList<Rectangle2D>();
            rects.add( entry.bounds );

            g.fill( entry.bounds );
            if( entry.children != null ) {
                for( HighlightEntry e: entry.children ) {
                    rects.add( e.bounds );
                    g.fill( e.bounds );
                }
            }
            g.fill( p );

            rects.add( p.getBounds2D() );
            if( annotationDrawer != null ) {
                annotationDrawer.annotateHighlight( rects.toArray( new Rectangle2D[rects.size()] ), entry.message, Color.white );
            }
            // The next unmerged entry becomes current, and the loop ends once the iterator is
            // exhausted.
            entry = n;
        } while( n != null && entry != null );

        // Restores the caller's color, since the fills above used the translucent highlight color.
        g.setColor( c );
    }

    /**
     * paints all marker areas
     */
    private void paintMarkerOutlines( Graphics2D g, Shape oldClip, Map<DiffGroup.GroupType, BitmapArea> diffAreas,
                                      Map<DiffGroup.GroupType, BitmapArea> markerAreas, Map<DiffGroup.GroupType, BitmapArea> markerAreasSelectedColor,
                                      Map<DiffGroup.GroupType, BitmapArea> extraDiffAreas, boolean exporting ) {
        // With the outline option disabled, neither marker areas nor diff areas are painted.
        if( !settings.isEnabled( Settings.METAOPTION.ALLOUTLINEMARKER ) ) {
            return;
        }

        // Regular marker areas are painted first and selected ones second, with 30 more alpha, so
        // the selection stays on top.
        for( DiffGroup.GroupType type : DiffGroup.GroupType.valuesVisible() ) {
            if( type.isTypePainted() ) {
                Color markerColor = settings.getMarkerColor( type );
                paintArea( g, oldClip, markerAreas.get( type ), markerColor, 0, !exporting );
            }
        }

        for( DiffGroup.GroupType type : DiffGroup.GroupType.valuesVisible() ) {
            if( type.isTypePainted() ) {
                paintArea( g, oldClip, markerAreasSelectedColor.get( type ), settings.getMarkerColor( type ), 30, !exporting );

                // The clip becomes the rectangular bounds of the old clip before the diff areas
                // are filled.
                if( oldClip != null ) {
                    g.setClip( oldClip.getBounds() );
                }

                BitmapArea a = diffAreas.get( type );
                if( a != null ) {
                    // Diffs of the highlighted marker use the outline color with alpha reduced by
                    // 10. The extra and currently highlighted diffs use a brighter color with 40
                    // more alpha.
                    Color oldAreaColor = DiffConstants.changeAlpha( settings.getOutlineColor( type ), -10 );
                    a.fill( g, oldAreaColor, !exporting );
                }

                a = extraDiffAreas.get( type );
                if( a != null ) {
                    Color newAreaColor = DiffConstants.changeAlpha( settings.getOutlineColor( type ).brighter(), 40 );
                    a.fill( g, newAreaColor, !exporting );
                }
            }
        }
    }

    /**
     * Normalizes the rect if width or height have negative values.
     *
     * @param cont to normalize.
     */
    private void normalizeRect( Rectangle2D cont ) {
        // Example: x=50 with width -10 becomes x=40 with width 10. The height is handled the same
        // way.
        if( cont.getWidth() < 0 ) {
            cont.setRect( cont.getX() + cont.getWidth(), cont.getY(), -cont.getWidth(), cont.getHeight() );
        }
        if( cont.getHeight() < 0 ) {
            cont.setRect( cont.getX(), cont.getY() + cont.getHeight(), cont.getWidth(), -cont.getHeight() );
        }
    }

    /**
     * Setter for the settings instance with the stored color data.
     */
    public void setSettings( Settings settings ) {
        this.settings = settings;
        // The image cache and the highlight painter receive the same settings, so page rendering
        // and highlights use the same colors.
        imageCache.setColorProvider( this.settings );
        highlightPainter.setSettings( settings );
    }

    /**
     * Active only in modes 1 (left) and 2 (right). The left side shows added elements and add
     * modifications; the right side shows removed elements and remove modifications.
     */
    private void addGroupHighlight( Graphics2D g, DiffGroup dg, Rectangle pageAreaBounds, Rectangle visibleDocBox, double viewScale, boolean left ) {
        if( !(paintSides == 1 && left || paintSides == 2 && !left) ) {
            return;
        }

        List<PagedElement> paint = !left ? dg.getRemovedElements() : dg.getAddedElements();
        if( paint == null || paint.isEmpty() ) {
            return;
        }

        List<Modification> mods = new ArrayList<Modification>( 2 );
        for( Modification m: dg.getModifications() ) {
            if( !(left && m.getModificationType() == Modification.ModificationType.add || !left && m.getModificationType() == Modification.ModificationType.remove) ) {
                continue;
            }
            mods.add( m );
        }
        if( mods.isEmpty() ) {
            return;
        }

        if( pendingHighlights == null ) {
            pendingHighlights = new ArrayList<HighlightEntry>();
        }

        int pageI = paint.get( 0 ).getPageIndex();
        ResultPage page = model.getPageAt( new Point( 0, dg.getBounds( left ).y ), left );
        int pageOffset = 0;

        if( page != null ) {
            pageOffset = page.getPageOffset() + viewInfoProvider.getPageGap( pageI, left );
        }

        Rectangle2D rect = null;

        PagedElement cornerOpEl =
            left ? dg.getBoundingElements().getBeforeFirst() : dg.getBoundingElements().getBeforeSecond();
        PagedElement cornerEd = left ? dg.getBoundingElements().getAfterFirst() : dg.getBoundingElements().getAfterSecond();

        if( cornerOpEl != null ) {
            rect =
                new Rectangle2D.Double( cornerOpEl.getBounds().getMaxX(), cornerOpEl.getBounds().getY(), MID_HEIGHT_HALF * 2 / 5,
                                        cornerOpEl.getBounds().getHeight() );
        } else if( cornerEd != null ) {
            rect =
                new Rectangle2D.Double( cornerEd.getBounds().getMinX() - MID_HEIGHT_HALF * 2 / 5, cornerEd.getBounds().getY(),
                                        MID_HEIGHT_HALF * 2 / 5, cornerEd.getBounds().getHeight() );
        }

        // Without a bounding element on this side there is no place for the bar, so nothing is
        // added.
        if( rect == null ) {
            return;
        }

        double x = pageAreaBounds.x + viewScale * rect.getX();
        double y = pageAreaBounds.y + viewScale * (rect.getY() + pageOffset);
        double width = viewScale * rect.getWidth();
        double height = viewScale * rect.getHeight();

        Rectangle2D scaledRect = new Rectangle2D.Double( x, y, width, height );
        normalizeRect( scaledRect );

        Rectangle2D allowed = visibleDocBox != null ? visibleDocBox.intersection( scaledRect.getBounds() ) : scaledRect.getBounds();
        if( allowed.isEmpty() ) {
            return;
        }

        // Every matching modification gets an entry with the same bounds. These entries always
        // fall within the merge distance, so they end up as one highlight with combined messages.
        for( Modification m: mods ) {
            // The pointer tip sits 30 px left of the page's right edge in view coordinates.
            int offsetX = (int)(pageAreaBounds.x + (page != null ? viewScale * page.getWidth() : 0.0)) - 30;
            HighlightEntry e = new HighlightEntry( allowed, offsetX, m.getMessage() );
            pendingHighlights.add( e );
        }
    }

    /**
     * @param paintedSide the painted sides mode; 1 (left) and 2 (right) enable the side specific group highlights
     */
    public void setPaintSides( int paintedSide ) {
        this.paintSides = paintedSide;
    }

    public void paintLinks( Graphics2D g, Rectangle rect, boolean highlightAreas, boolean useFastScale, boolean export ) {
        if( model.isEmpty() ) {
            return;
        }

        int yOffsetLeftCanvas = viewInfoProvider.getCenterOffset( 0, true, true );
        int yOffsetRightCanvas = viewInfoProvider.getCenterOffset( 0, false, true );

        double viewScale = viewInfoProvider.getViewScale();

        IViewInfoProvider.ViewInfo leftInfo = viewInfoProvider.computeCurrentViewPosition( true );
        IViewInfoProvider.ViewInfo rightInfo = viewInfoProvider.computeCurrentViewPosition( false );

        Shape oldClip = g.getClip();

        Map<DiffGroup.GroupType, BitmapArea> markerAreas = new HashMap<DiffGroup.GroupType, BitmapArea>();
        Map<DiffGroup.GroupType, BitmapArea> markerAreasSelectedColor = new HashMap<DiffGroup.GroupType, BitmapArea>();

        MarkerManager.Marker highlightedMarker = markerManager.getHighlightedMarker();
        for( MarkerManager.Marker marker : markerManager.getMarkers() ) {
            Rectangle mlb = marker.getBoundsLeft();
            Rectangle mrb = marker.getBoundsRight();

            Rectangle leftR = viewInfoProvider.updateMarkerRect( mlb, true );
            Rectangle rightR = viewInfoProvider.updateMarkerRect( mrb, false );

            // Only markers present on both sides can be linked. A marker is skipped when it lies
            // outside the view on both sides.
            if( leftR == null || rightR == null
                || (leftR.getMaxY() < leftInfo.y || leftR.getMinY() > leftInfo.y + leftInfo.height)
                    && (rightR.getMaxY() < rightInfo.y || rightR.getMinY() > rightInfo.y + rightInfo.height) ) {

                continue;
            }

            int leftYOffset;
            int rightYOffset;
            // A negative view y means the side is offset inside the view, so the canvas center
            // offset is added back. Otherwise the scroll position is subtracted; both cases give
            // viewport coordinates.
            if( leftInfo.getY() < 0 && rightInfo.getY() < 0 ) {
                leftYOffset = -yOffsetLeftCanvas;
                rightYOffset = -yOffsetRightCanvas;
            } else if( leftInfo.getY() < 0 ) {
                leftYOffset = -yOffsetLeftCanvas;
                rightYOffset = (int)rightInfo.getY();
            } else if( rightInfo.getY() < 0 ) {
                leftYOffset = (int)leftInfo.getY();
                rightYOffset = -yOffsetRightCanvas;
            } else {
                leftYOffset = (int)leftInfo.getY();
                rightYOffset = (int)rightInfo.getY();
            }

            leftR.y -= leftYOffset;
            rightR.y -= rightYOffset;

            BitmapArea allMarkerArea = getOrCreateArea( marker == highlightedMarker ? markerAreasSelectedColor : markerAreas, marker.getType() );

            if( !highlightAreas ) {
                continue;
            }

            int yl = leftR.y + leftR.height / 2;
            int yr = rightR.y + rightR.height / 2;
            // The link band is 2 * round(5 * scale) high around the midpoint of both marker
            // centers. For example, scale 2 gives a 20 px band.
            int rOff = (int)Math.round( MID_HEIGHT_HALF * viewScale );
            int middleY = (yl + yr) / 2;
            allMarkerArea.add( new Rectangle( rect.x - 2, middleY - rOff, rect.x + rect.width + 4, 2 * rOff ) );
        }

        g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

        /*
         * paint all area outlines.
         */
        if( settings.isEnabled( Settings.METAOPTION.ALLOUTLINEMARKER ) ) {
            for( DiffGroup.GroupType type : DiffGroup.GroupType.valuesVisible() ) {
                if( type.isTypePainted() ) {
                    paintArea( g, oldClip, markerAreas.get( type ), settings.getMarkerColor( type ), 0, !export );
                }
            }

            for( DiffGroup.GroupType type : DiffGroup.GroupType.valuesVisible() ) {
                if( type.isTypePainted() ) {
                    paintArea( g, oldClip, markerAreasSelectedColor.get( type ), settings.getMarkerColor( type ), 30, !export );
                }
            }

        }

        /*
         * restore the clip
         */
        g.setClip( oldClip );
    }

    private void collectModificationArea( boolean left, double viewScale, Point offset, Rectangle visibleArea,
                                          Map<DiffGroup.GroupType, BitmapArea> areas, Modification m ) {
        List<PagedElement> covers = m.getAffectedElements( left );
        if( covers.size() == 0 ) {
            return;
        }

        // The area is keyed by the modification's source type, and is created even if no element
        // turns out to be visible.
        BitmapArea area = getOrCreateArea( areas, m.getSourceType() );

        int xOffset = 0;
        int pageGap = 0;
        int currentPage = -1;

        for( PagedElement pe : covers ) {
            Rectangle cball = LocationUtils.scaleRect( viewScale, LocationUtils.getOutline(pe) );
            ResultPage page = model.getPage( pe.getPageIndex(), left );
            int pageOffset = page.getPageOffset();

            // The page gap and the center offset are looked up only when the page index changes.
            // Elements on the same page that follow each other reuse them.
            if( pe.getPageIndex() != currentPage ) {
                currentPage = pe.getPageIndex();
                pageGap = viewInfoProvider.getPageGap( currentPage, left );
                xOffset = viewInfoProvider.getCenterOffset( currentPage, left, false );
            }
            cball.y = (int)(cball.y + ((pageOffset + pageGap) * viewScale + offset.y));
            cball.x += xOffset;

            if( visibleArea != null ) {
                // A null visible area accepts every element.
                if( !cball.intersects( visibleArea ) ) {
                    continue;
                }
            }

            area.add( cball );
        }
    }

    /**
     * Gets the {@link BitmapArea} for the given type and creates it, if missing. Never <code>null</code>.
     *
     * @param areas is the target map.
     * @param type the group type
     * @return the element
     */
    private static BitmapArea getOrCreateArea( Map<DiffGroup.GroupType, BitmapArea> areas, DiffGroup.GroupType type ) {
        BitmapArea allMarkerArea;
        allMarkerArea = areas.get( type );
        if( allMarkerArea == null ) {
            allMarkerArea = new BitmapArea();
            areas.put( type, allMarkerArea );
        }
        return allMarkerArea;
    }

    private static void paintArea( Graphics2D g, Shape oldClip, BitmapArea area, Color color, int alphaChange, boolean usingFit ) {
        if( area != null ) {
            Color col = DiffConstants.changeAlpha( color, alphaChange );
            // Resets the clip to the caller's clip before filling and outlining the area. Any clip
            // narrowed earlier does not apply here.
            g.setClip( oldClip );
            g.setColor( col );
            area.fill( g, col, usingFit );
            area.drawAllShapes( g, col, usingFit );
        }
    }

    /**
     * Creates the path which links the marker bounds with the middle line.
     *
     * @param cball is the marker area on the painted page
     * @param pathOffset the offset of the middle part of the area
     * @param yMid the y position of linking line
     * @param mid the position on the canvas, where all paths are linked through.
     * @param scale the view scale
     */
    private static GeneralPath createMarkerPath( Rectangle cball, int pathOffset, int yMid, int mid, double scale ) {
        // The path starts pathOffset away from mid at the marker top and curves into mid at yMid -
        // mhh. It runs straight down to yMid + mhh, then curves back out to the marker bottom. mhh
        // is the link half-height scaled and rounded; scale 1.5 gives round(7.5) = 8.
        GeneralPath pathMain = new GeneralPath( GeneralPath.WIND_NON_ZERO );
        pathMain.moveTo( mid + pathOffset, cball.y );
        int mhh = (int)Math.round( Painter.MID_HEIGHT_HALF * scale );
        pathMain.curveTo( mid, cball.y, mid + pathOffset, yMid - mhh, mid + 0, yMid - mhh );
        pathMain.lineTo( mid + 0, yMid + mhh );
        pathMain.curveTo( mid + pathOffset, yMid + mhh, mid, cball.y + cball.height, mid + pathOffset, cball.y + cball.height );
        return pathMain;
    }

    /**
     * Paints the visible pages of one side.
     *
     * @param g2 the graphics to paint to
     * @param left true for the left side
     * @param r the area to paint
     * @param usePreview true to paint the cached preview images
     * @param export true if the document is exported
     * @param pageBorders true to paint the page borders
     * @return the bounds of the painted page area
     */
    private Rectangle paintPages( Graphics2D g2, boolean left, Rectangle r, boolean usePreview, boolean export, boolean pageBorders ) {
        Rectangle pageAreaBounds = new Rectangle();

        // When the cache has lazy loading disabled, pages are rendered directly into the graphics.
        // Otherwise scaled or preview images are taken from the cache.
        boolean lazyPaint = !imageCache.isLazyLoadingEnabled();
        // During export with page-height scaling or automatic page size, pages that reach beyond r
        // by more than a margin are skipped. The margin is a tenth of the unscaled page height.
        boolean calcBelow = (settings.isEnabled( Settings.EXPORT.SCALETOPAGEHEIGHT ) || settings.isEnabled( Settings.EXPORT.AUTOPAGESSIZE )) && export;

        ResultPage prePage = null;
        boolean paintedPage = false;

        double viewScale = viewInfoProvider.getViewScale();
        double printScale = g2.getTransform().getScaleX();
        for( ILayerPainter painter : layerPainters ) {
            painter.notifyPaintStart( left );
        }

        int centerOffset = Integer.MAX_VALUE;
        int maxRight = -1;
        int pageCount = Math.max( model.getPageCount( true ), model.getPageCount( false ) );
        for( int i = 0; i < pageCount; i++ ) {
            ResultPage page = model.getPage( i, left );

            if( page == null || page.getHeight() <= 0 ) {
                continue;
            }

            // the gap before the page
            int pageGap = viewInfoProvider.getPageGap( i, left );

            Rectangle p1 =
                new Rectangle( 0, page.getPageOffset() + pageGap, page.getWidth(), page.getHeight() );

            Rectangle scaledPageOutline = LocationUtils.scaleRect( viewScale, p1 );

            // The outline is one pixel shorter than the scaled page. The direct-render graphics
            // and the border rectangle add that pixel back.
            scaledPageOutline.height -= 1;

            // Overwritten for every page examined, so the returned y is the vertical center offset
            // of the last page the loop reached.
            pageAreaBounds.y = viewInfoProvider.getCenterOffset( i, left, true );
            scaledPageOutline.y += pageAreaBounds.y;
            Dimension imgDim = scaledPageOutline.getSize();

            // The image size follows the device scale of the transform. Example: print scale 2
            // turns a 200x300 outline into a 400x600 image request.
            if( printScale != 1 ) {
                imgDim.width = (int)Math.round( imgDim.width * printScale );
                imgDim.height = (int)Math.round( imgDim.height * printScale );
            }

            double scaledMaxY = scaledPageOutline.getMaxY();
            double scaledMinY = scaledPageOutline.getMinY();
            double mb = page.getHeight() * 0.1;

            // Pages are laid out by increasing offset. Once a page has been painted, the first
            // page below the view is only requested from the cache ahead of time, and the loop
            // stops.
            if( scaledMaxY < r.getMinY() || scaledMinY > r.getMaxY() ) {
                // Remembers the last page above the view so its image can be requested when the
                // first visible page is reached.
                prePage = page;
                if( paintedPage ) {
                    if( !usePreview && !lazyPaint ) {
                        imageCache.getScaledImageFromCache( left, i, imgDim );
                    }
                    break;
                }
                continue;
            }

            paintedPage = true;


            if( prePage != null && !usePreview && !lazyPaint ) {
                if( prePage.getHeight() > 0 ) {
                    // Mirrors the one-pixel height reduction and the print scale, so the
                    // prefetched size matches what scrolling up later requests.
                    int prHeight = (int)Math.round( prePage.getHeight() * viewScale - 1 );
                    Dimension renderedSize = new Dimension( (int)Math.round( prePage.getWidth() * viewScale * printScale ),
                                                            (int)Math.round( prHeight * printScale ) );
                    /*
                     * pre render the scaled image of the preceding page.
                     */
                    imageCache.getScaledImageFromCache( left, prePage.getPageIndex(), renderedSize );
                    prePage = null;
                }

            }

            // A skipped page does not contribute to the center offset or the width of the returned
            // area.
            if( calcBelow && (scaledMinY <= r.getMinY() - mb || scaledMaxY >= r.getMaxY() + mb) ) {
                continue;
            }

            pageAreaBounds.x = viewInfoProvider.getCenterOffset( i, left, false );
            centerOffset = Math.min( centerOffset, pageAreaBounds.x );

            maxRight = Math.max( maxRight, scaledPageOutline.width );

            if( lazyPaint ) {
                // The child graphics is translated and clipped to the page. Its extra pixel of
                // height restores the one removed from the outline.
                Graphics2D g = (Graphics2D)g2.create( scaledPageOutline.x + pageAreaBounds.x, scaledPageOutline.y, scaledPageOutline.width,
                                                      scaledPageOutline.height + 1 );

                imageCache.renderPage( left, i, viewScale, g, true );
                g.dispose();
            } else if( usePreview ) {
                Image forCacheImg = imageCache.getImageFromCache( left, i );
                Graphics2D g = (Graphics2D)g2.create();

                // Without a cached preview, a loading placeholder is drawn and the scaled image is
                // requested so a later paint can show it.
                if( forCacheImg != null ) {

                    /*
                     * paint the cached preview image.
                     */
                    g.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR );
                    g.drawImage( forCacheImg, scaledPageOutline.x + pageAreaBounds.x, scaledPageOutline.y, scaledPageOutline.width, scaledPageOutline.height,
                                 null );
                } else {
                    g.translate( scaledPageOutline.x + pageAreaBounds.x, scaledPageOutline.y );
                    drawLoadingPage( g, 0, i, left, new Rectangle( scaledPageOutline.getSize() ) );
                    // schedule the image to cache.
                    imageCache.getScaledImageFromCache( left, i, imgDim );
                }
                g.dispose();
            } else {
                /*
                 * paint the scaled image from the cache
                 */
                Image img = imageCache.getScaledImageFromCache( left, i, imgDim );
                if( img != null ) {
                    // The interpolation hint is restored only if one was set before.
                    Object oldInterpolation = g2.getRenderingHint( RenderingHints.KEY_INTERPOLATION );
                    g2.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR );
                    g2.drawImage( img, scaledPageOutline.x + pageAreaBounds.x, scaledPageOutline.y, scaledPageOutline.width, scaledPageOutline.height,
                                  null );
                    if( oldInterpolation != null ) {
                        g2.setRenderingHint( RenderingHints.KEY_INTERPOLATION, oldInterpolation );
                    }
                } else {
                    drawLoadingPage( g2, pageAreaBounds.x, i, left, scaledPageOutline );
                }
            }

            for( ILayerPainter painter : layerPainters ) {
                painter.notifyPaintPage( left, viewScale, i );
            }

            // One pixel larger toward the top-left, so the border surrounds the image instead of
            // covering its first row and column.
            Rectangle paintBounds = new Rectangle( scaledPageOutline.x - 1, scaledPageOutline.y - 1, scaledPageOutline.width + 1, scaledPageOutline.height + 1 );

            if( pageBorders ) {
                paintPageBorder( g2, pageAreaBounds.x, i, paintBounds, export );
            }

            // Highlights are drawn only for real pages, not for collapsed placeholder pages.
            if( CollapsePagesModelData.isRealPage( page ) ) {
                List<HighlightData.Highlight> highlights = page.getHighlights();
                highlightPainter.drawHighlights( g2, viewScale, pageAreaBounds.x, scaledPageOutline, highlights, model.getPageImageCache(), export );
            }

        }
        for( ILayerPainter painter : layerPainters ) {
            painter.notifyPaintDone( left );
        }

        // If no page was painted, x falls back to 0 and the width stays -1.
        pageAreaBounds.x = centerOffset < Integer.MAX_VALUE ? centerOffset : 0;
        pageAreaBounds.width = maxRight;
        return pageAreaBounds;
    }

    /**
     * Painting a page number label as long as the real content for the view port is not painted so far.
     *
     * @param g2 is the destination graphics to paint to.
     * @param xOffset is the x offset for the current side in the align canvas.
     * @param pageIndex is the page on the left or right page.
     * @param left is true if the page is on the left side, otherwise it is one the right
     * @param r is the bounds of the currently painting page in the left or right side.
     */
    public void drawLoadingPage( Graphics2D g2, int xOffset, int pageIndex, boolean left, Rectangle r ) {
        g2.setColor( Color.WHITE );
        g2.fillRect( r.x + xOffset, r.y, r.width, r.height );

        // Placeholder pages only get the white fill, without a label.
        if( !CollapsePagesModelData.isRealPage( model.getPage( pageIndex, left ) ) ) {
            return;
        }

        // Page numbers in the label are 1-based.
        String loadingLabel = Msg.getMsg( "Status.LoadingPage", Integer.toString( pageIndex + 1 ) );
        FontRenderContext frc = g2.getFontRenderContext();
        Rectangle2D b = loadingFont.getStringBounds( loadingLabel, frc );
        Font usingFont = loadingFont;

        // shrink the font if the label is wider than half of the page
        if( b.getWidth() > r.width / 2 ) {
            // Example: a 36 pt label 300 px wide on a page 400 px wide is shrunk to 36 * 200 / 300
            // = 24 pt.
            usingFont = usingFont.deriveFont( (float)(loadingFont.getSize2D() * r.width / 2f / b.getWidth()) );
            b = usingFont.getStringBounds( loadingLabel, frc );
        }

        g2.setFont( usingFont );

        g2.setColor( Color.LIGHT_GRAY );
        g2.drawString( loadingLabel, r.x + xOffset + (float)(r.width - b.getWidth()) / 2, r.y + (float)(r.height + b.getHeight()) / 2 );
    }

    private static void paintPageBorder( Graphics2D g2, int xOffset, int i, Rectangle p2, boolean export ) {
        g2.setColor( Color.GRAY );
        // A thinner border stroke is used for export than for the interactive view.
        if( export ) {
            g2.setStroke( new BasicStroke( 0.2f ) );
        } else {
            g2.setStroke( new BasicStroke( 0.6f ) );
        }

        p2 = new Rectangle( p2.x + xOffset, p2.y, p2.width, p2.height );

        g2.draw( p2 );
        g2.setPaint( null );
    }

    /**
     * Paint the label text if the model is empty.
     *
     * @param g2 the destination graphics to paint to.
     * @param viewPort is position of the current viewed area of the document on the left or right side.
     * @param left is based where the painting action should take place.
     * @param pdfAreLoaded a flag which notes if a source file is given.
     */
    private static void paintStartedLabel( Graphics2D g2, Rectangle viewPort, boolean left, boolean pdfAreLoaded ) {
        g2.setColor( Color.GRAY );

        g2.setFont( new Font( "Arial", Font.BOLD | Font.ITALIC, 16 ) );
        String str = Msg.getMsg( "Label.started" );
        g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
        // The label is centered horizontally and placed a third of the way down the viewport.
        g2.drawString( str, viewPort.x + viewPort.width / 2 - g2.getFontMetrics().stringWidth( str ) / 2, viewPort.y + viewPort.height / 3 );
    }

    /**
     * Setter for the highlighted difference
     *
     * @param highlightedDiff a Modification
     */
    public void setHighlighted( Modification highlightedDiff ) {
        this.highlightedDiff = highlightedDiff;
    }

    /**
     * add a Modification to highlight. The highlighted differences are drawn in an alternative style.
     */
    public void addHighlightedExtraDiff( Modification highlightedDiff ) {
        this.highlightedExtraDiffs.add( highlightedDiff );
    }

    /**
     * @return all highlighted differences.
     */
    public Set<Modification> getHighlightedExtraDiffs() {
        // This is the live set; changes made through it affect what is painted.
        return this.highlightedExtraDiffs;
    }

    /**
     * Clears the highlighted elements.
     */
    public void clearHighlights() {
        this.highlightedDiff = null;
        this.highlightedExtraDiffs.clear();
    }

    /**
     * @return The Modification which is highlighted.
     */
    public Modification getHighlightedDiff() {
        return highlightedDiff;
    }

    /**
     * Color setting identified by its name.
     */
    @InternalApi
    public static class HighlightColorSetting implements ColorSetting {

        private String label;

        /**
         * Creates a new Instance for an color setting element.
         *
         * @param label of the element
         */
        public HighlightColorSetting( String label ) {
            this.label = label;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String name() {
            return label;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getTyp() {
            return "OPTION";
        }

    }

}
