package com.inet.pdfc.results.painter;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.DefaultSetting;
import com.inet.pdfc.error.ExceptionData;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.print.ColorProvider;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfc.util.Pair;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Renders page images with the outlines of the differences, caching the affected elements per page.
 */
@InternalApi
public class DifferenceImageCache
{
    private ResultModel model;

    /**
     * Drops the cached elements of both documents on errors and on the listed change types, so the
     * next getCachedElements call rebuilds them from the current model.
     */
    private ResultModel.ResultModelChangeListener changeListener = new ResultModel.ResultModelChangeListener()
    {

        @Override
        public boolean errorOcurred( ExceptionData error, boolean interrupted, BasePresenter.ERROR_SOURCE source )
        {
            clearElementCache();
            return false;
        }

        @Override
        public void modelChanged( ResultModel.ChangeInfo change )
        {
            switch( change.getType() )
            {
                case CLEARED:
                case VISIBILITY_CHANGE:
                case INCREMENTAL:
                case COMPLETED:
                case FILTER_CHANGE:
                    clearElementCache();
                    break;
                default:
                    break; // do nothing
            }
        }
    };

    /**
     * Per side, with true meaning the first document, this maps each group type to an array of
     * element lists indexed by page. A null entry means that side must be rebuilt.
     */
    private Pair<Map<DiffGroup.GroupType, List<PagedElement>[]>> elementCache = new Pair<>();

    private ColorProvider colorProvider = new DefaultSetting();

    /**
     * Creates a new caching facility.
     * 
     * @param model the DiffModel to display.
     */
    public DifferenceImageCache( ResultModel model )
    {
        this.model = model;
        model.addChangeListener( changeListener );
    }

    /**
     * Uses the cache for a new model.
     * 
     * @param model The model to use.
     */
    public void setResultModel( ResultModel model )
    {
        if( this.model != null )
        {
            // Unregisters from the previous model so its changes no longer clear this cache.
            this.model.removeChangeListener( changeListener );
        }
        this.model = model;
        clearElementCache();
        model.addChangeListener( changeListener );
    }

    /**
     * Drops the cached elements of both documents.
     */
    private void clearElementCache()
    {
        // Locks on the same object as getCachedElements. The Pair itself is never replaced,
        // only its entries.
        synchronized( elementCache )
        {
            elementCache.set( true, null );
            elementCache.set( false, null );
        }
    }

    /**
     * Sets a {@link ColorProvider} to use for coloring.
     * 
     * @param colorProvider new instance of a ColorProvider.
     */
    public void setColorProvider( ColorProvider colorProvider )
    {
        this.colorProvider = colorProvider;
    }

    /**
     * Draws an image of a page and the outlines of its differences.
     * 
     * @param first flag whether the left or the right document should be returned
     * @param pageIndex The index of the page object by which the image is supposed to be generated.
     * @return Returns the image, or null if it is not available.
     */
    public Image getImageFromCache( boolean first, int pageIndex )
    {
        ResultPage page = model.getPage( pageIndex, first );
        if( page == null )
        {
            return null;
        }
        return createPageImage( first, page, page.getSize() );
    }

    /**
     * Draws an image of a page and the outlines of its differences in the given size.
     * 
     * @param first flag whether the left or the right document should be returned
     * @param pageIndex The index of the page object by which the image is supposed to be generated.
     * @param size The size the resulting image must have.
     * @return Returns the image, or null if it is not available.
     */
    public Image getScaledImageFromCache( boolean first, int pageIndex, Dimension size )
    {
        // A non-positive target size yields null instead of a zero-sized image.
        if( size.getWidth() <= 0 || size.getHeight() <= 0 )
        {
            return null;
        }
        ResultPage page = model.getPage( pageIndex, first );
        // A page width of zero would make scaleX infinite.
        if( page == null || page.getWidth() <= 0 )
        {
            return null;
        }
        return createPageImage( first, page, size );
    }

    private BufferedImage createPageImage( final boolean isLeft, ResultPage page, Dimension size )
    {
        // Example: a 600-wide page rendered 300 wide gives scaleX 0.5. X and Y are scaled
        // separately, so the aspect ratio may change.
        double scaleX = size.getWidth() / page.getWidth();
        double scaleY = size.getHeight() / page.getHeight();
        BufferedImage image = page.getPageImage( scaleX, scaleY );
        if( image == null )
        {
            return null;
        }

        Graphics2D g2 = image.createGraphics();
        // Scaling is applied so the outlines below are drawn in page coordinates.
        g2.scale( scaleX, scaleY );
        g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

        // Types are painted in valuesVisible order, so later types paint over earlier ones where
        // they overlap.
        for( DiffGroup.GroupType type : DiffGroup.GroupType.valuesVisible() )
        {
            if( type.isTypePainted() )
            {
                drawOutlines( g2, isLeft, model, page.getPageIndex(), type );
            }

        }
        return image;
    }

    /**
     * Renders the outlines of a diff group on a graphics.
     * 
     * @param graphics the graphics to draw on
     * @param isLeft the document side
     * @param model the model containing the diff
     * @param pageIndex the page to render the outlines on
     * @param type the type of the diff to be rendered
     */
    private void drawOutlines( Graphics2D graphics, boolean isLeft, ResultModel model, int pageIndex,
                               DiffGroup.GroupType type )
    {
        List<PagedElement> outlines = getCachedElements( pageIndex, model, isLeft, type );

        graphics.setColor( colorProvider.getOutlineColor( type ) );

        // With a scaled graphics the clip comes back in page coordinates. Without a clip the whole
        // page is used.
        Rectangle clip = graphics.getClipBounds();
        if( clip == null )
        {
            ResultPage page = model.getPage( pageIndex, isLeft );
            if( page == null )
            {
                return;
            }
            clip = new Rectangle( page.getWidth(), page.getHeight() );
        }

        for( PagedElement element : outlines )
        {
            Rectangle location = LocationUtils.getOutline( element );
            if( clip.intersects( location ) )
            {
                graphics.fill( location );
            }
        }
    }

    /**
     * Retrieves the outline of the diffs for the various pages.
     * 
     * @param pageIndex the page index to be retrieved.
     * @param model the model to use the data from.
     * @param first the document side.
     * @param type the type of the diff to be rendered
     * @return Returns the cached element, or {@code new ArrayList<>()} if there is no outlines element for the page.
     */
    @SuppressWarnings("unchecked")
    private List<PagedElement> getCachedElements( int pageIndex, ResultModel model, boolean first,
                                                 DiffGroup.GroupType type )
    {
        synchronized( elementCache )
        {
            Map<DiffGroup.GroupType, List<PagedElement>[]> map = elementCache.get( first );
            if( map == null )
            {
                // The page count is fixed when the cache is built. Larger page indexes later get
                // an empty list.
                final int pageCount = model.getPageCount( first );
                map = new HashMap<>();
                elementCache.set( first, map );

                for( DiffGroup.GroupType t : DiffGroup.GroupType.values() )
                {
                    // Sync gets no lists, so Sync groups are skipped below.
                    if( t != DiffGroup.GroupType.Sync )
                    {
                        List<PagedElement>[] lists = new List[pageCount];
                        for( int i = 0; i < pageCount; i++ )
                        {
                            lists[i] = new ArrayList<>();
                        }
                        map.put( t, lists );
                    }
                }

                for( DiffGroup diff : model.getDifferences( true ) )
                {
                    List<PagedElement>[] elementLists = map.get( diff.getType() );
                    if( elementLists == null )
                    {
                        continue;
                    }

                    List<Modification> modifications = diff.getModifications();
                    if( modifications == null || modifications.size() <= 0 )
                    {
                        continue;
                    }
                    for( Modification mod : modifications )
                    {
                        // Hidden modifications are left out, which is why a visibility change must
                        // clear the cache.
                        if( !mod.isVisible() )
                        {
                            continue;
                        }
                        List<PagedElement> affectedElems = mod.getAffectedElements( first );
                        if( affectedElems != null && affectedElems.size() > 0 )
                        {
                            for( PagedElement elem : affectedElems )
                            {
                                // Each element's page index must be below the page count captured
                                // above, or the array access throws.
                                elementLists[elem.getPageIndex()].add( elem );
                            }
                        }
                    }
                }
            }
            List<PagedElement>[] lists = map.get( type );
            if( lists == null || pageIndex >= lists.length )
            {
                return new ArrayList<>();
            }
            // This is the cached list itself, not a copy, so callers must not modify it.
            return lists[pageIndex];
        }
    }

    /**
     * Renders the page with the given index on the given {@code Graphics2D}.
     *
     * @param first flag whether the left or the right document should be returned.
     * @param pageIndex the page index to be retrieved
     * @param scale the scale factor to render the document.
     * @param g2 the target graphics object.
     * @param outlineDiffs flag whether the outlines of the differences are rendered.
     */
    public void renderPage( boolean first, int pageIndex, double scale, Graphics2D g2, boolean outlineDiffs )
    {
        ResultPage page = model.getPage( pageIndex, first );
        if( page == null )
        {
            return;
        }

        // Page rendering gets its own graphics copy so its transform and state don't carry over
        // into the outline pass, which then scales a fresh copy.
        Graphics2D g2d = (Graphics2D)g2.create();
        page.renderPage( scale, g2d );
        g2d.dispose();
        g2d = (Graphics2D)g2.create();
        g2d.scale( scale, scale );
        if( outlineDiffs )
        {
            for( DiffGroup.GroupType type : DiffGroup.GroupType.valuesVisible() )
            {
                if( type.isTypePainted() )
                {
                    drawOutlines( g2d, first, model, pageIndex, type );
                }

            }
        }
        g2d.dispose();
    }

    /**
     * Does nothing; the cached elements are reset on model changes.
     */
    public void clearCache()
    {
        // do nothing
    }

    /**
     * Gets whether the {@link DifferenceImageCache} will do lazy loading.
     * 
     * @return Returns always false.
     */
    public boolean isLazyLoadingEnabled()
    {
        return false;
    }
}
