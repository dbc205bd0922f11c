/*
 * Turns a finished comparison into PNG files: per-page renderings of each side and, for pages with
 * differences, a side-by-side image with the changed areas outlined. configure or the setters set
 * the output flags and the scale. onInit then creates the target directory, and the write methods
 * depend on that directory, so onInit must run before onComparisonDone. onComparisonDone first
 * groups every modification under each page index it touches. It then renders each page once per
 * side at the current scale and reuses that image for both the plain page files and the difference
 * image.
 */
package com.inet.pdfc.presenter;

import com.inet.pdfc.config.IConfiguration;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.DiffGroup.GroupType;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.Modification.ModificationType;
import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.results.diffimage.ImageFactory.PageImage;
import com.inet.pdfc.results.diffimage.PageDiffImage;
import com.inet.pdfc.results.diffimage.PageDiffImage.IMAGE_CONFIG;
import com.inet.pdfc.util.DiffColors;
import com.inet.pdfc.util.RectangleUtils;

import inet.elements.ElementType;
import inet.elements.PagedElement;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

/**
 * Presenter for image export.
 */
public class DifferencesImagePresenter extends BasePresenter {

    /**
     * Passed with GroupType.Modified to DiffColors.colorFor when outlining attribute differences.
     */
    private final static Color MODIFIED_COLOR = new Color( 0x9A, 0xCD, 0x32 );

    /**
     * Lower bound that configure applies to the configured scale, so a configured 0 or negative
     * value becomes 0.01 instead of making setImageScaleFactor throw.
     */
    private final static float MIN_SCALE = 0.01f;

    private final static Logger LOG = Logger.getLogger( "DiffImagePresenter" );

    /**
     * Base directory; onInit creates a subdirectory in it that receives every file.
     */
    private File outputDir;

    /**
     * Controls whether the original page is drawn as the leftmost panel; its width also decides
     * where every later panel starts.
     */
    private boolean drawLeft = true;

    private boolean drawRight = true;

    /**
     * Requests the XOR panel; createDiffImage draws it only when both sides have a real page
     * image.
     */
    private boolean drawDifference = false;

    /**
     * When set, each rendered page is also written on its own as orig_pageN.png or new_pageN.png.
     */
    private boolean createPageImages = false;

    /**
     * Used both for rendering the pages and for scaling the highlight rectangles, which are
     * computed in unscaled page coordinates; kept above 0 by setImageScaleFactor.
     */
    private double imageScaleFactor = 1.0;

    /**
     * Set by onInit; both write methods resolve their output files against it.
     */
    private File targetDir;

    /**
     * Creates a new default instance, which will write all PNG-Files to
     * <code>differences</code> subdir.
     */
    public DifferencesImagePresenter() {
        // A relative path, so it resolves against the process working directory.
        this.outputDir = new File( "differences" );
    }

    /**
     * Creates a new instance, which will write all PNG-Files to the specified
     * directory.
     * 
     * @param outputDir directory for PNG-Files
     */
    public DifferencesImagePresenter( File outputDir ) {
        this.outputDir = outputDir;
    }

    /**
     * The left and right flags come from the CREATE_DIFFIMAGES setting, read through
     * PageDiffImage, and the XOR flag comes from CREATE_XORIMAGES. Returns this so calls can be
     * chained.
     */
    public DifferencesImagePresenter configure( IConfiguration config ) {
        this.setCreatePageImages( config.getBool( PDFCProperty.CREATE_ORIGIMAGES ) );
        IMAGE_CONFIG ic = PageDiffImage.getConfigSetting( config );
        boolean drawDiffs = config.getBool( PDFCProperty.CREATE_XORIMAGES );
        this.setCreateDifferenceImages( ic.isDrawLeft(), ic.isDrawRight(), drawDiffs );

        // value greater than 0 allowed
        double scale = config.getDouble( PDFCProperty.IMAGE_SCALE_FACTOR );
        this.setImageScaleFactor( Math.max( MIN_SCALE, scale ) );
        return this;
    }

    /**
     * Specify which images shall be generated. Images will be written to the directory which was specified with
     * {@link #DifferencesImagePresenter(File)}
     * 
     * @param drawOriginal if <code>true</code>, external images of the left side (first file, original file) will be
     *            saved. Default is <code>true</code>.
     * @param drawNew if <code>true</code>, external images of the right side (second file, modified file) will be saved.
     *            Default is <code>true</code>.
     * @param drawDiffs if <code>true</code>, an additional XOR view of both pages is added to the difference image.
     *            Default is <code>false</code>
     */
    public void setCreateDifferenceImages( boolean drawOriginal, boolean drawNew, boolean drawDiffs ) {
        this.drawLeft = drawOriginal;
        this.drawRight = drawNew;
        this.drawDifference = drawDiffs;
    }

    public void setCreatePageImages( boolean createPageImages ) {
        this.createPageImages = createPageImages;
    }

    /**
     * Sets the scale for the output. Default is 1.
     * 
     * @param scale in (0.0, ...].
     * @throws IllegalArgumentException if the scale is not greater than 0
     */
    public void setImageScaleFactor( double scale ) {
        if( scale <= 0.0 ) {
            throw new IllegalArgumentException( "An image scale factor or " + scale
                + " is not allowed. The value has to be > 0" );
        }
        this.imageScaleFactor = scale;
    }

    @Override
    public void onInit() throws Exception {
        // When no output kind is enabled, it returns before creating any directory.
        if( !drawLeft && !drawRight && !drawDifference && !createPageImages ) {
            return;
        }

        // create target dir
        targetDir = new File( outputDir, getModel().getComparisonParameters().getFirstFile().getName() );
        // An existing directory is reused. If creation fails, the IOException aborts
        // initialisation.
        if( !targetDir.exists() && !targetDir.mkdirs() ) {
            throw new IOException( Messages.getMsg( "diffimage.error.createtargetdir", targetDir.getAbsolutePath() ) );
        }
        LOG.info( Messages.getMsg( "Export.imageTarget", outputDir.getAbsoluteFile() ) );
    }

    @Override
    public void onComparisonDone() throws Exception {
        if( !drawLeft && !drawRight && !drawDifference && !createPageImages ) {
            return;
        }

        // With zero pages there is nothing to render, so no files are written.
        if( getModel().getMaxPageCount() > 0 ) {
            exportAllPages();
        }
    }

    /**
     * Builds a map from 0-based page index to the modifications touching that page, so that
     * exportAllPages can look pages up directly. Groups whose modification list is null are
     * skipped.
     */
    private Map<Integer, List<Modification>> collectModificationsByPage() {
        Map<Integer, List<Modification>> modsPerPage = new HashMap<>();

        for( DiffGroup group : getModel().getDifferences( false ) ) {
            List<Modification> modifications = group.getModifications();
            if( modifications == null ) {
                continue;
            }

            for( Modification currentModification : modifications ) {
                addModificationToPages( modsPerPage, currentModification );
            }
        }

        return modsPerPage;
    }

    /**
     * Each side's first and last affected elements are taken as that side's lowest and highest
     * page. Every page between them is included, even a page with no affected element. Within one
     * modification, no page gets the modification twice.
     */
    private void addModificationToPages( Map<Integer, List<Modification>> modsPerPage, Modification currentModification ) {
        List<PagedElement> affectedElementsLeft = currentModification.getAffectedElements( true );
        List<PagedElement> affectedElementsRight = currentModification.getAffectedElements( false );
        boolean hasModificationAffectedElementsLeft = affectedElementsLeft.size() > 0;
        boolean hasModificationAffectedElementsRight = affectedElementsRight.size() > 0;

        // if the modification doesn't affect any element, nothing needs to be done
        if( !( hasModificationAffectedElementsLeft || hasModificationAffectedElementsRight ) ) {
            return;
        }

        // if a modification has only affected elements on one side, the related modification is added to the pages of
        // this side
        if( !hasModificationAffectedElementsRight ) {
            // Only the left side has elements: for example, elements on pages 2 and 4 add the
            // modification to pages 2, 3 and 4.
            int firstPageIndexLeft = affectedElementsLeft.get( 0 ).getPageIndex();
            int lastPageIndexLeft = affectedElementsLeft.get( affectedElementsLeft.size() - 1 ).getPageIndex();

            for( int i = firstPageIndexLeft; i <= lastPageIndexLeft; i++ ) {
                getPageList( modsPerPage, i ).add( currentModification );
            }

            return;
        } else if( !hasModificationAffectedElementsLeft ) {
            int firstPageIndexRight = affectedElementsRight.get( 0 ).getPageIndex();
            int lastPageIndexRight = affectedElementsRight.get( affectedElementsRight.size() - 1 ).getPageIndex();

            for( int i = firstPageIndexRight; i <= lastPageIndexRight; i++ ) {
                getPageList( modsPerPage, i ).add( currentModification );
            }

            return;
        }

        // if the elements are on the same page, the modification can simply be added
        // if the elements are on different pages, the modification needs to be added to all pages, where elements are
        // affected
        int firstPageIndexLeft = affectedElementsLeft.get( 0 ).getPageIndex();
        int lastPageIndexLeft = affectedElementsLeft.get( affectedElementsLeft.size() - 1 ).getPageIndex();

        int firstPageIndexRight = affectedElementsRight.get( 0 ).getPageIndex();
        int lastPageIndexRight = affectedElementsRight.get( affectedElementsRight.size() - 1 ).getPageIndex();

        // if the page ranges overlap on both sides, we can simply use the minimal and maximal page indices from left and
        // right side
        // we can therefore simply maintain one range of pages where the modification needs to be added, and this range
        // will include the lowest and the highest page index
        if( ( lastPageIndexLeft >= firstPageIndexRight ) && lastPageIndexRight >= firstPageIndexLeft ) {
            int modStart = Math.min( firstPageIndexLeft, firstPageIndexRight );
            int modEnd = Math.max( lastPageIndexLeft, lastPageIndexRight );
            for( int i = modStart; i <= modEnd; i++ ) {
                getPageList( modsPerPage, i ).add( currentModification );
            }
        } else {
            // on both sides, the modification is affected on disjoint subsets of pages, so these disjoint subsets have
            // to be handled separately
            for( int i = firstPageIndexLeft; i <= lastPageIndexLeft; i++ ) {
                getPageList( modsPerPage, i ).add( currentModification );
            }
            for( int i = firstPageIndexRight; i <= lastPageIndexRight; i++ ) {
                getPageList( modsPerPage, i ).add( currentModification );
            }
        }
    }

    /**
     * Returns the list for the page, creating and storing an empty one on first use so that
     * callers can append to it directly.
     */
    private List<Modification> getPageList( Map<Integer, List<Modification>> modsPerPage, int page ) {
        Integer pageNo = Integer.valueOf( page );
        List<Modification> list = modsPerPage.get( pageNo );
        if( list == null ) {
            list = new ArrayList<>();
            modsPerPage.put( pageNo, list );
        }
        return list;
    }

    /**
     * Loops over pages 0 to getMaxPageCount() minus 1, taking the same index on both sides; a side
     * that lacks the page gets a null image.
     */
    private void exportAllPages() {
        // sort modifications by page
        Map<Integer, List<Modification>> modsPerPage = this.collectModificationsByPage();

        // export for all pages
        for( int i = 0; i < getModel().getMaxPageCount(); i++ ) {
            PageImage left = this.getPageImage( i, true, imageScaleFactor );
            PageImage right = this.getPageImage( i, false, imageScaleFactor );

            // Sanity check, this situation should not occur, but who knows...
            if( left == null && right == null ) {
                continue;
            }

            if( createPageImages ) {
                if( left != null ) {
                    savePageImage( i, left.getWidth(), left.getHeight(), left.getImage(), true );
                }
                if( right != null ) {
                    savePageImage( i, right.getWidth(), right.getHeight(), right.getImage(), false );
                }
            }

            // Pages without modifications get page images at most, never a difference image.
            List<Modification> mods = modsPerPage.get( i );
            if( mods != null && mods.size() > 0 ) {
                this.createDiffImage( mods, i, left, right );
            }
        }
    }

    /**
     * Returns null when that side has no such page or the page renders to null. The dimensions are
     * taken from the rendered, already scaled image.
     */
    private PageImage getPageImage( int page, boolean original, double scale ) {
        ResultPage rp = getModel().getPage( page, original );
        if( rp == null ) {
            return null;
        }

        BufferedImage in = rp.getPageImage( scale );
        if( in == null ) {
            return null;
        }

        return new PageImage( in.getWidth(), in.getHeight(), in );
    }

    /**
     * Panels sit left to right: original, XOR, modified. For example, with left 600x800, right
     * 620x800 and all panels enabled, the original is at x 0, the XOR panel at 600 with width 620,
     * and the modified page at 1220; the canvas is 1840x800. A missing side becomes a placeholder
     * without an image but with the other side's size, so the offsets still work out.
     * exportAllPages never passes two nulls.
     */
    private void createDiffImage( List<Modification> mods, int page, PageImage original, PageImage modified ) {
        if( modified == null ) {
            modified = new PageImage( original.getWidth(), original.getHeight(), null );
        }

        if( original == null ) {
            original = new PageImage( modified.getWidth(), modified.getHeight(), null );
        }

        int left = 0;
        // The x where the panel after the original starts, or 0 when the original is not drawn.
        int xorDeltaX = this.drawLeft ? original.getWidth() : 0;
        int right = xorDeltaX;

        int canvasWidth = right;
        int canvasHeight = Math.max( modified.getHeight(), original.getHeight() );

        // XOR needs real pixels on both sides; a placeholder alone disables it.
        boolean drawXOR = this.drawDifference && original.getImage() != null && modified.getImage() != null;

        // With no panel to draw, no canvas is allocated and no file is written.
        if( !this.drawLeft && !this.drawRight && !drawXOR ) {
            return;
        }

        // The XOR panel is as wide and as tall as the larger of the two pages, so it can hold
        // either image.
        if( drawXOR ) {
            // append xor-view at right
            Rectangle rw = this.unionBounds( original, modified );
            right += rw.width;
            canvasWidth += rw.width;
            canvasHeight = Math.max( canvasHeight, rw.height );
        }

        if( this.drawRight ) {
            canvasWidth += modified.getWidth();
        }
        BufferedImage out = new BufferedImage( canvasWidth, canvasHeight, BufferedImage.TYPE_4BYTE_ABGR );
        Graphics2D g = (Graphics2D)out.getGraphics();

        boolean hasDrawn = false;

        if( this.drawLeft ) {
            // Both panels are drawn with isLeft true, so each gets the translucent white layer
            // that lightens the page under the outlines.
            hasDrawn |= this.drawPageImage( g, original, left, true );
        }

        if( this.drawRight ) {
            hasDrawn |= this.drawPageImage( g, modified, right, true );
        }

        if( drawXOR ) {
            this.drawXorPixels( original, modified, out );
            g.setColor( Color.BLACK );
            // This separator sits at the right edge of the XOR panel, which is the start of the
            // modified panel.
            g.drawLine( right, 0, right, canvasHeight );
            hasDrawn = true;
        }

        if( this.drawRight ) {
            g.setColor( Color.BLACK );
            g.drawLine( xorDeltaX, 0, xorDeltaX, canvasHeight );
        }

        long drawCount = 0;
        if( this.drawLeft ) {
            drawCount += this.drawModifications( mods, page, g, true, left );
        }

        if( this.drawRight ) {
            // highlightRectangle multiplies the whole rectangle, offset included, by the scale, so
            // the pixel offset is first divided back into page units. For example, right 1220 at
            // scale 2 gives 610, which becomes 1220 again after scaling. The left offset of 0
            // needs no conversion.
            int xOffset = (int)Math.round( right / imageScaleFactor );
            drawCount += this.drawModifications( mods, page, g, false, xOffset );
        }

        // When no page image was drawn and no highlight was counted, the image would hold nothing
        // useful, so no file is written.
        if( !hasDrawn && drawCount == 0 ) {
            return;
        }

        LOG.debug( Messages.getMsg( "diffimage.debug.creatingdiffimage", drawCount, getModel()
                .getComparisonParameters().getFirstFile().getName() ) );

        writeDifferencesImage( page, out );
    }

    /**
     * The file name comes from getDefaultExportName with a 1-based page number. Any failure is
     * only logged at trace level, so the remaining pages are still exported.
     */
    protected void writeDifferencesImage( int page, BufferedImage img ) {
        try {
            File outFile = new File( targetDir, getDefaultExportName( "diffpage" + ( page + 1 ) ) + ".png" );
            ImageIO.write( img, "png", outFile );
        } catch( Throwable t ) {
            LOG.trace( Messages.getMsg( "diffimage.error.exceptionexport" ), t );
        }
    }

    /**
     * For each modification, it collects this side's affected elements on the page and outlines
     * them. Consecutive elements with the same bottom edge merge into one rectangle. For example,
     * bottoms 100, 100 and 120 give two outlines: the union of the first two, and the third on its
     * own. It returns the number of modifications outlined that count towards writing a file.
     */
    private long drawModifications( List<Modification> mods, int page, Graphics2D g2d, boolean left, int baseX ) {
        long drawCount = 0;

        for( Modification currentModification : mods ) {
            List<PagedElement> affectedElements = currentModification.getAffectedElements( left );
            // affected elements on the same line are unioned to one bigbelem
            Rectangle bigbelem = null;
            for( PagedElement element : affectedElements ) {
                if( element.getPageIndex() == page ) {
                    Rectangle elementRect = null;
                    // A whole-page element is outlined at the full page size taken from the
                    // ResultPage.
                    if( element.getType() == ElementType.Page ) {
                        ResultPage rp = getModel().getPage( page, left );
                        elementRect = new Rectangle( Math.round( rp.getWidth() ), Math.round( rp.getHeight() ) );
                    } else {
                        elementRect = RectangleUtils.getElementBounds( element );
                    }
                    if( bigbelem == null ) {
                        bigbelem = elementRect;
                    } else if( bigbelem.y + bigbelem.height == elementRect.y + elementRect.height ) {
                        // elements are affected on the same line
                        bigbelem = bigbelem.union( elementRect );
                    } else {
                        // do everything nearly the same as outside the loop and set bigbelem after to
                        // elementRect
                        bigbelem.translate( baseX, 0 );
                        this.highlightRectangle( bigbelem, currentModification.getModificationType(), g2d, false );

                        bigbelem = elementRect;
                    }
                } else if( element.getPageIndex() > page ) {
                    // element information are sorted by page. If the elements have later pages we are done
                    break;
                }
            }

            if( bigbelem != null ) {
                bigbelem.translate( baseX, 0 );
                this.highlightRectangle( bigbelem, currentModification.getModificationType(), g2d, false );

                // On the right side, only modifications from AddedOrRemoved groups are counted;
                // every outlined modification on the left side counts.
                if( currentModification.getSourceType() == GroupType.AddedOrRemoved || left ) {
                    // count added or removed modifications and all modifications drawn on the left side
                    drawCount++;
                }
            }
        }
        return drawCount;
    }

    /**
     * Draws the original and then the modified image into the XOR panel. The area both images
     * cover is then overwritten pixel by pixel. For channels 0 to 2 the result is (255 - original)
     * XOR modified, which gives 255 when the values are equal (for example 200: 55 ^ 200 = 255).
     * Matching pixels therefore come out 255 in every channel, and differing ones do not. Channel
     * 3 is forced to 255.
     */
    private void drawXorPixels( PageImage original, PageImage modified, BufferedImage out ) {
        Rectangle bxor = this.unionBounds( original, modified );

        int xOffLeft = this.drawLeft ? original.getWidth() : 0;
        out.getGraphics().drawImage( original.getImage(), xOffLeft, 0, null );
        out.getGraphics().drawImage( modified.getImage(), xOffLeft, 0, null );

        Rectangle bxorsame = this.intersectionBounds( original, modified );

        int[] ocolor = new int[4];
        int[] ncolor = new int[4];
        for( int yr = 0; yr < bxorsame.height; yr++ ) {
            for( int xr = 0; xr < bxorsame.width; xr++ ) {
                original.getImage().getRaster().getPixel( xr, yr, ocolor );
                modified.getImage().getRaster().getPixel( xr, yr, ncolor );

                ncolor[0] = ( 255 - ocolor[0] ) ^ ncolor[0];
                ncolor[1] = ( 255 - ocolor[1] ) ^ ncolor[1];
                ncolor[2] = ( 255 - ocolor[2] ) ^ ncolor[2];
                ncolor[3] = 255;

                // Both bounds start at (0,0), so their x and y terms cancel and the pixel lands at
                // xr + xOffLeft, yr.
                int pixelX = xr + xOffLeft + bxorsame.x - bxor.x;
                int pixelY = yr + bxorsame.y - bxor.y;

                out.getRaster().setPixel( pixelX, pixelY, ncolor );
            }
        }
    }

    /**
     * Both rectangles are anchored at the origin. The union is the larger width by the larger
     * height, for example 600x800 and 620x780 give 620x800; the intersection below would give
     * 600x780.
     */
    private Rectangle unionBounds( PageImage img0, PageImage img1 ) {
        return new Rectangle( img0.getWidth(), img0.getHeight() ).union( new Rectangle( img1.getWidth(), img1
                .getHeight() ) );
    }

    private Rectangle intersectionBounds( PageImage img0, PageImage img1 ) {
        return new Rectangle( img0.getWidth(), img0.getHeight() ).intersection( new Rectangle( img1.getWidth(), img1
                .getHeight() ) );
    }

    /**
     * Returns false for a placeholder without an image, so the caller knows nothing was drawn. The
     * overlay is white at alpha 63 of 255.
     */
    private boolean drawPageImage( Graphics2D g, PageImage pageImage, int baseX, boolean isLeft ) {
        if( pageImage.getImage() != null ) {
            g.drawImage( pageImage.getImage(), baseX, 0, null );
            if( isLeft ) {
                g.setColor( new Color( 255, 255, 255, 63 ) );
                g.fillRect( baseX, 0, pageImage.getWidth(), pageImage.getHeight() );
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Picks the color from the modification type; any other type keeps whatever color the Graphics
     * last had. Every call in this class passes outline false. The rectangle is then scaled in
     * place, so the caller's instance is changed.
     */
    private void highlightRectangle( Rectangle area, ModificationType type, Graphics2D g2d, boolean outline ) {
        switch( type ) {
            case add:
            case remove:
                g2d.setColor( DiffColors.colorFor( GroupType.AddedOrRemoved, !outline ? Color.RED : Color.ORANGE
                        .darker() ) );
                break;
            case replace:
                g2d.setColor( DiffColors.colorFor( GroupType.Replaced, Color.ORANGE ) );
                break;
            case attributeDifference:
                g2d.setColor( DiffColors.colorFor( GroupType.Modified, MODIFIED_COLOR ) );
                break;
            default:
                break;
        }

        // For example, at scale 1.5 the area (10, 20, 30, 40) becomes (15, 30, 45, 60).
        if( this.imageScaleFactor != 1 ) {
            area.x = (int)Math.round( area.x * imageScaleFactor );
            area.y = (int)Math.round( area.y * imageScaleFactor );
            area.width = (int)Math.round( area.width * imageScaleFactor );
            area.height = (int)Math.round( area.height * imageScaleFactor );
        }

        g2d.drawRect( area.x, area.y, area.width, area.height );
    }

    /**
     * Copies the page image into a new ABGR image of the given size before writing it.
     */
    private void savePageImage( int page, int width, int height, Image pageImage, boolean isOriginal ) {
        BufferedImage img = new BufferedImage( width, height, BufferedImage.TYPE_4BYTE_ABGR );
        img.getGraphics().drawImage( pageImage, 0, 0, null );
        this.writePageImage( page, isOriginal, img );
    }

    /**
     * The file is named orig_pageN.png or new_pageN.png, where N is the 1-based page. Failures are
     * logged as errors and not rethrown.
     */
    protected void writePageImage( int page, boolean isOriginal, BufferedImage img ) {
        try {
            File outFile = new File( targetDir, ( isOriginal ? "orig_" : "new_" ) + "page" + ( page + 1 ) + ".png" );
            ImageIO.write( img, "png", outFile );
        } catch( Throwable t ) {
            LOG.error( Messages.getMsg( "diffimage.error.exceptionexport" ), t );
        }
    }

    /**
     * Get the enabled diff image creation
     * 
     * @param config to read from
     * @return the set mode
     */
    public static IMAGE_CONFIG getConfigSetting( IConfiguration config ) {
        Object result = config.getObject( PDFCProperty.CREATE_DIFFIMAGES );

        if( result == null ) {
            return IMAGE_CONFIG.disabled;
        }

        String test = result.toString().trim().toLowerCase();

        if( test.equals( IMAGE_CONFIG.originalFile.getConfigKey() ) ) {
            return IMAGE_CONFIG.originalFile;
        }
        if( test.equals( IMAGE_CONFIG.newFile.getConfigKey() ) ) {
            return IMAGE_CONFIG.newFile;
        }
        if( test.equals( IMAGE_CONFIG.bothFiles.getConfigKey() ) ) {
            return IMAGE_CONFIG.bothFiles;
        }

        return IMAGE_CONFIG.disabled;
    }
}
