package com.inet.pdfc.presenter;

import com.inet.annotations.PublicApi;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.error.PdfcErrorCode;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.DiffGroup.GroupType;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.model.Modification.ModificationType;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.PagedElement;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.results.diffimage.ImageFactory.PageImage;
import com.inet.pdfc.results.painter.DiffConstants;
import com.inet.pdfc.util.LocationUtils;
import com.inet.pdfc.util.PdfcImageIO;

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

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * The main part to produce an image artifact for each difference between two given documents. The base of this presenter and any custom presenter should be
 * the {@link BasePresenter}.
 * <p>
 * The images contain a copy of each differensable area on each relevant page. The coloring of the bounds of such an area depends on the type of
 * modification.
 *
 * @see BasePresenter to see the driving methods for this presenter
 *
 */
@PublicApi
@SuppressFBWarnings(value = "PATH_TRAVERSAL_IN",justification = "No files are being read")
public class DifferencesImagePresenter extends BasePresenter
{
	private static final Color yellowGreen = new Color( 154, 205, 50 ); // Color.YellowGreen

	private Boolean createDiffImagesFirst = null;

	private Boolean createDiffImagesSecond = null;

	private Boolean createXorImages = null;

	private Boolean createPageImages = null;

	private Double imageScaleFactor = null;

	private File rootFolder;

	// the target folder for the images of the current comparison
	private File outputFolder;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getExtensionName()
	{
		return "Presenter_Image";
	}

	/**
	 * Legacy configuration which difference images should be created
	 *
	 */
	@Deprecated
	public static enum IMAGE_CONFIG
	{
		disabled( false, false, "false" ), originalFile( true, false, "first" ), newFile( false, true, "second" ), bothFiles( true, true, "true" );

		private final boolean drawLeft;

		private final boolean drawRight;

		private final String configKey;

		private IMAGE_CONFIG( boolean drawLeft, boolean drawRight, String key )
		{
			this.drawLeft = drawLeft;
			this.drawRight = drawRight;
			this.configKey = key;
		}

		public String getConfigKey()
		{
			return configKey;
		}

		public boolean isDrawLeft()
		{
			return drawLeft;
		}

		public boolean isDrawRight()
		{
			return drawRight;
		}

	}

	/**
	 * Create a new {@link DifferencesImagePresenter} with default configuration. The images should be written to a "differences" folder.
	 */
	public DifferencesImagePresenter()
	{
		rootFolder = new File( "differences" );
	}

	/**
	 * Create a new {@link DifferencesImagePresenter} with default configuration.
	 *
	 * @param rootFolder the folder where the result images should be stored
	 */
	public DifferencesImagePresenter( File rootFolder )
	{
		this.rootFolder = rootFolder;
	}

	@Override
	public BasePresenter spawn( boolean spawnWithParent )
	{
		DifferencesImagePresenter spawned = (DifferencesImagePresenter)super.spawn( spawnWithParent );

		spawned.rootFolder = rootFolder;
		spawned.createDiffImagesFirst = createDiffImagesFirst;
		spawned.createDiffImagesSecond = createDiffImagesSecond;
		spawned.createPageImages = createPageImages;
		spawned.createXorImages = createXorImages;
		spawned.imageScaleFactor = imageScaleFactor;

		return spawned;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DifferencesImagePresenter configure( IProfile config )
	{
		// Profile values are only applied when they differ from the property defaults. Diff, XOR
		// and scale values also never override a value already set through the setters.
		if( !Boolean.valueOf( (boolean)PDFCProperty.CREATE_ORIGIMAGES.getDefaultValue() ).equals( config.getBool( PDFCProperty.CREATE_ORIGIMAGES ) ) )
		{
			setCreatePageImages( config.getBool( PDFCProperty.CREATE_ORIGIMAGES ) );
		}

		if( !PDFCProperty.CREATE_DIFFIMAGES.getDefaultValue().equalsIgnoreCase( config.getString( PDFCProperty.CREATE_DIFFIMAGES ) ) )
		{
			// legacy mode
			IMAGE_CONFIG config2 = getConfigSetting( config );
			if( createDiffImagesFirst == null )
			{
				createDiffImagesFirst = config2.isDrawLeft();
			}
			if( createDiffImagesSecond == null )
			{
				createDiffImagesSecond = config2.isDrawRight();
			}
		}

		if( !Boolean.valueOf( (boolean)PDFCProperty.CREATE_XORIMAGES.getDefaultValue() ).equals( config.getBool( PDFCProperty.CREATE_XORIMAGES ) ) )
		{
			boolean createXor = config.getBool( PDFCProperty.CREATE_XORIMAGES );
			if( createXorImages == null )
			{
				createXorImages = createXor;
			}
		}

		// The scale is compared against its default as an int but applied as a double, and only if
		// no factor was set explicitly.
		if( config.getInt( PDFCProperty.IMAGE_SCALE_FACTOR ) != PDFCProperty.IMAGE_SCALE_FACTOR.getDefaultValue().doubleValue() )
		{
			if( imageScaleFactor == null )
			{
				setImageScaleFactor( config.getDouble( PDFCProperty.IMAGE_SCALE_FACTOR ) );
			}
		}

		return this;
	}

	/**
	 * Use this function to enable and disable which differnece image should be written to disk.
	 *
	 * @param forFirstDocument to write or not
	 * @param forSecondDocument true for writing, false else
	 * @param xorOfDocuments create a part with the xor modifications of both documents
	 * @deprecated use instead {@link Settings#EXPORT}
	 */
	@Deprecated
	public void setCreateDifferenceImages( boolean forFirstDocument, boolean forSecondDocument, boolean xorOfDocuments )
	{
		// Without a model the flags are cached in the fields and then take precedence over the
		// settings once the model exists.
		if( getModel() != null )
		{
			getModel().getSettings().setEnabled( forFirstDocument, Settings.EXPORT.CREATE_DIFFIMAGES_FIRST );
			getModel().getSettings().setEnabled( forSecondDocument, Settings.EXPORT.CREATE_DIFFIMAGES_SECOND );
			getModel().getSettings().setEnabled( xorOfDocuments, Settings.EXPORT.CREATE_XORIMAGES );
		}
		else
		{
			// model isn't there yet cache the values for later setup
			createDiffImagesFirst = forFirstDocument;
			createDiffImagesSecond = forSecondDocument;
			createXorImages = xorOfDocuments;
		}
	}

	/**
	 * Sets flag to write or not the original images of the given PDF files to disk (compare {@link #setCreateDifferenceImages(boolean, boolean, boolean)}).
	 *
	 * @param createPageImages true for writing, false else
	 * @deprecated use instead {@link Settings#EXPORT}
	 */
	@Deprecated
	public void setCreatePageImages( boolean createPageImages )
	{
		if( getModel() != null )
		{
			getModel().getSettings().setEnabled( createPageImages, Settings.EXPORT.CREATE_ORIGIMAGES );
		}
		this.createPageImages = createPageImages;
	}

	/**
	 * @return true if write to disk of the difference images of the first document is enabled.
	 */
	private boolean isCreateDiffImagesFirst()
	{
		// A value cached before the model existed overrides the model settings; otherwise the
		// settings decide.
		return createDiffImagesFirst == null ? getModel().getSettings().isEnabled( Settings.EXPORT.CREATE_DIFFIMAGES_FIRST ) : !Boolean.FALSE.equals( createDiffImagesFirst );
	}

	/**
	 * @return true if write to disk of the difference images of the second document is enabled.
	 */
	private boolean isCreateDiffImagesSecond()
	{
		return createDiffImagesSecond == null ? getModel().getSettings().isEnabled( Settings.EXPORT.CREATE_DIFFIMAGES_SECOND ) : !Boolean.FALSE.equals( createDiffImagesSecond );
	}

	/**
	 * @return true if write to disk parts with the xor modifications of the original images is enabled (compare
	 *         {@link #setCreateDifferenceImages(boolean, boolean, boolean)}).
	 */
	private boolean isCreateXorImages()
	{
		return createXorImages == null ? getModel().getSettings().isEnabled( Settings.EXPORT.CREATE_XORIMAGES ) : Boolean.TRUE.equals( createXorImages );
	}

	/**
	 * @return true if write to disk of the original images is enabled. (compare {@link #setCreateDifferenceImages(boolean, boolean, boolean)}).
	 */
	private boolean isCreatePageImages()
	{
		return createPageImages == null ? getModel().getSettings().isEnabled( Settings.EXPORT.CREATE_ORIGIMAGES ) : Boolean.TRUE.equals( createPageImages );
	}

	/**
	 * Set the scale factor of the difference images. Scaled images will show modified elements but the modified elements themselves could only be detected
	 * with less accuracy so the bounds of the detected modifications may be higher compared with the actual modifications.
	 *
	 * @param imageScaleFactor the factor for the size of the image, has to be greater than 0. If the factor is greater than 1 the image accuracy will rise
	 *            but the image's size and the processing time will grow simultaneously.
	 */
	public void setImageScaleFactor( double imageScaleFactor )
	{
		// Zero and negative factors are rejected; getScale additionally clamps the factor to at
		// least 0.01.
		if( imageScaleFactor <= 0f )
		{
			throw new IllegalArgumentException( "An image scale factor or " + imageScaleFactor + " is not allowed. The value has to be > 0" );
		}
		this.imageScaleFactor = imageScaleFactor;
	}

	private double getScale()
	{
		if( getModel() != null )
		{
			// A scale factor in the model settings takes precedence over the one set on this
			// presenter.
			Object value = getModel().getSettings().getSetting( Settings.IMAGE_SCALE_FACTOR.name() );
			if( value != null )
			{
				return (Double)value;
			}
		}
		// ensure image not get too small (50*0.01 = 1/2 pixel)
		return Math.max( (imageScaleFactor != null ? imageScaleFactor.doubleValue() : 1.0d), 0.01f );
	}

	@Override
	public void onInit() throws Exception
	{
		if( isCreateDiffImagesFirst() || isCreateDiffImagesSecond() || isCreateXorImages() || isCreatePageImages() )
		{
			outputFolder = new File( rootFolder, getModel().getComparisonParameters().getFirstFile().getName() );
			if( !outputFolder.exists() )
			{
				// The folder is created once to prove it can be made, then its leaf is removed
				// again; the write methods recreate it on demand, so no empty target folder
				// remains when no image gets written. Parent folders created by mkdirs stay.
				if( outputFolder.mkdirs() || outputFolder.isDirectory() )
				{
					outputFolder.delete();
				}
				else
				{
					throw new IOException( Msg.getMsg( "diffimage.error.createtargetdir", outputFolder.getAbsolutePath() ) );
				}
			}
		}
	}

	@Override
	public void onComparisonDone() throws Exception
	{
		LOGGER.info( Msg.getMsg( "Export.imageTarget", rootFolder.getAbsoluteFile() ) );
		if( !isCreateDiffImagesFirst() && !isCreateDiffImagesSecond() && !isCreateXorImages() && !isCreatePageImages() )
		{
			return; // not enabled
		}
		// Images are only produced when both documents have at least one page. The target is
		// logged even when image export is disabled.
		if( getModel().getPageCount( true ) > 0 && getModel().getPageCount( false ) > 0 )
		{
			createDifferenceImages();
		}
	}

	/**
	 * mapping from page index to modifications affecting that page but with either one to many relation or many to one
	 */
	private Map<Integer, List<Modification>> collectModificationsByPage()
	{
		Map<Integer, List<Modification>> modificationsByPage = new HashMap<>();
		for( DiffGroup grp : getModel().getDifferences( false ) )
		{
			// Sync groups and groups without a modification list contribute nothing to any page.
			if( grp.getType() == GroupType.Sync )
			{
				continue;
			}
			List<Modification> modifications = grp.getModifications();
			if( modifications == null )
			{
				continue;
			}
			for( Modification mod : modifications )
			{
				addModificationToPages( modificationsByPage, mod );
			}
		}
		return modificationsByPage;
	}

	/**
	 * For each page related to the given modification add that modification to that page key in the modificationsPerPage map
	 */
	private void addModificationToPages( Map<Integer, List<Modification>> modificationsPerPage, Modification mod )
	{
		List<PagedElement> affectedFirst = mod.getAffectedElements( true );
		List<PagedElement> affectedSecond = mod.getAffectedElements( false );

		if( affectedFirst.size() == 0 && affectedSecond.size() == 0 )
		{
			return; // no area (e.g. attribute changed)
		}
		if( affectedSecond.size() == 0 )
		{
			int startPageIndex = affectedFirst.get( 0 ).getPageIndex();
			int endPageIndex = affectedFirst.get( affectedFirst.size() - 1 ).getPageIndex();
			for( int i = startPageIndex; i <= endPageIndex; i++ )
			{
				List<Modification> pageModifications = getOrCreateModificationList( modificationsPerPage, i );
				pageModifications.add( mod );
			}
			return;
		}
		if( affectedFirst.size() == 0 )
		{
			int startPageIndex = affectedSecond.get( 0 ).getPageIndex();
			int endPageIndex = affectedSecond.get( affectedSecond.size() - 1 ).getPageIndex();
			for( int i = startPageIndex; i <= endPageIndex; i++ )
			{
				List<Modification> pageModifications = getOrCreateModificationList( modificationsPerPage, i );
				pageModifications.add( mod );
			}
			return;
		}

		// The affected element lists are taken to be sorted by page, so the first and last entries
		// bound the page range of each document.
		int startPageIndexFirst = affectedFirst.get( 0 ).getPageIndex();
		int endPageIndexFirst = affectedFirst.get( affectedFirst.size() - 1 ).getPageIndex();
		int startPageIndexSecond = affectedSecond.get( 0 ).getPageIndex();
		int endPageIndexSecond = affectedSecond.get( affectedSecond.size() - 1 ).getPageIndex();

		// separate page ranges of both documents are added each on its own,
		// overlapping ranges are merged so that all pages in between are affected too
		if( endPageIndexFirst < startPageIndexSecond || endPageIndexSecond < startPageIndexFirst )
		{
			for( int i = startPageIndexFirst; i <= endPageIndexFirst; i++ )
			{
				List<Modification> pageModifications = getOrCreateModificationList( modificationsPerPage, i );
				pageModifications.add( mod );
			}

			for( int i = startPageIndexSecond; i <= endPageIndexSecond; i++ )
			{
				List<Modification> pageModifications = getOrCreateModificationList( modificationsPerPage, i );
				pageModifications.add( mod );
			}
		}
		else
		{
			// ranges overlaps, whatever asc/desc is used we only use the bounds of that
			int startPageIndexMerged = Math.min( startPageIndexFirst, startPageIndexSecond );
			int endPageIndexMerged = Math.max( endPageIndexFirst, endPageIndexSecond );
			for( int i = startPageIndexMerged; i <= endPageIndexMerged; i++ )
			{
				List<Modification> pageModifications = getOrCreateModificationList( modificationsPerPage, i );
				pageModifications.add( mod );
			}
		}

	}

	private List<Modification> getOrCreateModificationList( Map<Integer, List<Modification>> modificationsPerPage, int index )
	{
		Integer key = index;
		List<Modification> pageModifications = modificationsPerPage.get( key );
		if( pageModifications == null )
		{
			pageModifications = new ArrayList<>();
			modificationsPerPage.put( key, pageModifications );
		}
		return pageModifications;
	}

	private void createDifferenceImages()
	{
		Map<Integer, List<Modification>> modificationsPerPage = collectModificationsByPage();

		// iterate over each page index and create a union image for each document on this page index.
		int pageCount = Math.max( getModel().getPageCount( true ), getModel().getPageCount( false ) );
		for( int i = 0; i < pageCount; i++ )
		{
			PageImage pageImg0 = getPageImage( i, true, getScale() );
			PageImage pageImg1 = getPageImage( i, false, getScale() );
			if( pageImg0 == null && pageImg1 == null )
			{
				continue; // both pages does not exist
			}
			if( isCreatePageImages() )
			{
				if( pageImg0 != null )
				{
					writeOriginalPageImage( i, pageImg0.getWidth(), pageImg0.getHeight(), pageImg0.getImage(), true );
				}
				if( pageImg1 != null )
				{
					writeOriginalPageImage( i, pageImg1.getWidth(), pageImg1.getHeight(), pageImg1.getImage(), false );
				}
			}
			List<Modification> pageModifications = modificationsPerPage.get( i );
			if( pageModifications == null || pageModifications.size() <= 0 )
			{
				continue; // no modifications on this page
			}
			// create a difference image for all modifications on this page
			composeDifferenceImage( pageModifications, i, pageImg0, pageImg1 );
		}
	}

	private PageImage getPageImage( int index, boolean isOriginal, double scale )
	{
		ResultPage resultPage = getModel().getPage( index, isOriginal );
		if( resultPage == null )
		{
			return null;
		}
		BufferedImage image = resultPage.getPageImage( scale );
		if( image == null )
		{
			return null;
		}
		int imgWidth = image.getWidth();
		int imgHeight = image.getHeight();
		return new PageImage( imgWidth, imgHeight, image );
	}

	private void composeDifferenceImage( List<Modification> pageModifications, int pageIndex, PageImage pageImg0, PageImage pageImg1 )
	{
		// A missing page is replaced by a placeholder with the other page's size and a null image.
		// The caller skips indices where both are null, so at least one real image exists here.
		if( pageImg1 == null )
		{
			pageImg1 = new PageImage( pageImg0.getWidth(), pageImg0.getHeight(), null );
		}
		if( pageImg0 == null )
		{
			pageImg0 = new PageImage( pageImg1.getWidth(), pageImg1.getHeight(), null );
		}

		// end of the first page image
		int xOffset = 0;
		if( isCreateDiffImagesFirst() )
		{
			xOffset = pageImg0.getWidth();
		}
		// start of the second page image
		int xMaxDiff = xOffset;
		int yMax = Math.max( pageImg1.getHeight(), pageImg0.getHeight() );

		// XOR needs two real page images; with a placeholder it is skipped even if enabled.
		boolean xorOfImages = isCreateXorImages() && pageImg0.getImage() != null && pageImg1.getImage() != null;
		if( !isCreateDiffImagesFirst() && !isCreateDiffImagesSecond() && !xorOfImages )
		{
			return;
		}
		if( xorOfImages )
		{
			Rectangle unionBounds = unionBounds( pageImg0, pageImg1 );
			xMaxDiff += unionBounds.width;
			yMax = Math.max( yMax, unionBounds.height );
		}
		int xMax = xMaxDiff;
		if( isCreateDiffImagesSecond() )
		{
			xMax += pageImg1.getWidth();
		}
		BufferedImage destImg = new BufferedImage( xMax, yMax, BufferedImage.TYPE_4BYTE_ABGR );

		// copy the page images into the new image
		Graphics2D g2d = (Graphics2D)destImg.getGraphics();
		long count = 0;
		boolean updateImg = false;
		if( isCreateDiffImagesFirst() )
		{
			updateImg |= drawPageImage( g2d, pageImg0, 0, true );
		}
		if( isCreateDiffImagesSecond() )
		{
			updateImg |= drawPageImage( g2d, pageImg1, xMaxDiff, true );
		}

		if( xorOfImages )
		{
			drawXorPixels( pageImg0, pageImg1, destImg );
			updateImg = true;

			// line to mark the start of the second page image
			g2d.setColor( Color.BLACK );
			g2d.drawLine( xMaxDiff, 0, xMaxDiff, yMax );
		}
		if( isCreateDiffImagesSecond() )
		{
			// line to mark the end of the first page image
			g2d.setColor( Color.BLACK );
			g2d.drawLine( xOffset, 0, xOffset, yMax );
		}

		// mark the modifications
		if( isCreateDiffImagesFirst() )
		{
			count += drawModifications( pageModifications, pageIndex, g2d, true, 0 );
		}
		if( isCreateDiffImagesSecond() )
		{
			// The offset is divided by the scale because drawModificationOutline multiplies the
			// translated rectangle by the scale again. Example: xMaxDiff 1200 at scale 2 gives
			// 600, which is scaled back to 1200 pixels.
			count += drawModifications( pageModifications, pageIndex, g2d, false, (int)Math.round( xMaxDiff / getScale() ) );
		}

		// Nothing is written when no page image was drawn and no outline was counted.
		if( !updateImg && count == 0 )
		{
			return; // don't write empty image
		}

		LOGGER.debug( Msg.getMsg( "diffimage.debug.creatingdiffimage", Long.valueOf( count ), getModel().getComparisonParameters().getFirstFile().getName() ) );

		writeDifferencesImage( pageIndex, destImg );
	}

	/**
	 * Method to write the difference image to the adequate location. The image should be a PNG and the location should be something like
	 * {@code rootFolder/firstFileName/diffpageInd.png}. Override this method to change the export name or the image format.
	 *
	 * @param pageIndex The page from both files
	 * @param targetImg The image showing the differences of both documents. The width should be the sum of the widths from the single files.
	 */
	protected void writeDifferencesImage( int pageIndex, BufferedImage targetImg )
	{
		// write the image
		try
		{
			if( !outputFolder.exists() )
			{
				if( !outputFolder.mkdirs() )
				{
					LOGGER.error( PdfcException.create( PdfcErrorCode.cannotCreateFileOrFolder, outputFolder.getAbsolutePath() ) );
					return;
				}
			}
			File imageFile = new File( outputFolder, getDefaultExportName( "diffpage" + ( pageIndex + 1 ) ) + ".png" );
			// The resolution is derived from the scale: round(72 * scale), e.g. scale 2 gives 144.
			// The file name uses the 1-based page number.
			PdfcImageIO.writeImage( targetImg, (int)Math.round( 72.0 * getScale() ), "png", imageFile );
		}
		catch( Throwable e )
		{
			LOGGER.debug( Msg.getMsg( "diffimage.error.exceptionexport" ) );
			LOGGER.debug( e );
			return;
		}
	}

	/**
	 * collect all modification areas with bounds and visually mark them
	 */
	private long drawModifications( List<Modification> pageModifications, int pageIndex, Graphics2D g2d, boolean isFirst, int xOffset )
	{
		long count = 0;
		for( Modification mod : pageModifications )
		{
			Rectangle areaBounds = null;
			for( PagedElement e : mod.getAffectedElements( isFirst ) )
			{
				// Elements are assumed sorted by page, so the first element past this page ends
				// the scan.
				if( e.getPageIndex() != pageIndex )
				{
					if( e.getPageIndex() > pageIndex )
					{
						// the list is sorted so if we was not on the page so far we can stop here
						break;
					}
					continue;
				}
				Rectangle bounds;
				if( e.getType() == ElementType.Page )
				{
					// for pages empty modification we just select the whole page
					ResultPage page = getModel().getPage( pageIndex, isFirst );
					// An element of type Page stands for a whole-page modification and is outlined
					// with the full page size.
					bounds = new Rectangle( page.getWidth(), page.getHeight() );
				}
				else
				{
					bounds = LocationUtils.getBounds( e );
				}
				if( areaBounds == null )
				{
					areaBounds = bounds;
				}
				else
				{
					// Simply-Merge all Rect on same line
					if( areaBounds.y + areaBounds.height == bounds.y + bounds.height )
					{
						areaBounds = areaBounds.union( bounds );
					}
					else
					{
						// lines are not aligned. They could inside a text box for example (if they are on the same page)
						areaBounds.translate( xOffset, 0 );
						drawModificationOutline( areaBounds, mod.getModificationType(), g2d, false );
						areaBounds = bounds;
					}
				}
			}
			if( areaBounds != null )
			{
				areaBounds.translate( xOffset, 0 );
				drawModificationOutline( areaBounds, mod.getModificationType(), g2d, false );
				// count all areas of the first document but only added or removed ones of the second
				if( mod.getSourceType() == GroupType.AddedOrRemoved || isFirst )
				{
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * draw both page images and the xor of their common part
	 */
	private void drawXorPixels( PageImage pageImg0, PageImage pageImg1, BufferedImage destImg )
	{
		Rectangle unionBounds = unionBounds( pageImg0, pageImg1 );

		int xOffset = 0;
		if( isCreateDiffImagesFirst() )
		{
			xOffset = pageImg0.getWidth();
		}

		// first copy content to new image
		destImg.getGraphics().drawImage( pageImg0.getImage(), xOffset, 0, null );
		destImg.getGraphics().drawImage( pageImg1.getImage(), xOffset, 0, null );

		Rectangle intersactionBounds = intersectionBounds( pageImg0, pageImg1 );

		// now xor the common parts of the images
		int[] pix1 = new int[4];
		int[] pix2 = new int[4];
		for( int y = 0; y < intersactionBounds.height; y++ )
		{
			for( int x = 0; x < intersactionBounds.width; x++ )
			{
				pageImg0.getImage().getRaster().getPixel( x, y, pix1 );
				pageImg1.getImage().getRaster().getPixel( x, y, pix2 );
				// XOR against the inverted first pixel turns equal channels into 255, so identical
				// areas become white and only differences keep colour. Example: a=b=128 gives
				// 127^128=255; a=0, b=255 gives 255^255=0.
				pix2[0] = (255 - pix1[0]) ^ pix2[0];
				pix2[1] = (255 - pix1[1]) ^ pix2[1];
				pix2[2] = (255 - pix1[2]) ^ pix2[2];
				// Alpha is forced to 255 so the XOR result is fully opaque regardless of the
				// source alpha.
				pix2[3] = 255;
				// Both page rectangles start at the origin, so the intersection and union offsets
				// cancel out and the pixel lands in the XOR panel at the same x and y.
				destImg.getRaster().setPixel( x + xOffset + intersactionBounds.x - unionBounds.x, y + intersactionBounds.y - unionBounds.y, pix2 );
			}
		}
	}

	private Rectangle unionBounds( PageImage pageImg0, PageImage pageImg1 )
	{
		Rectangle bounds0 = new Rectangle( pageImg0.getWidth(), pageImg0.getHeight() );
		Rectangle bounds1 = new Rectangle( pageImg1.getWidth(), pageImg1.getHeight() );
		return bounds0.union( bounds1 );
	}

	private Rectangle intersectionBounds( PageImage pageImg0, PageImage pageImg1 )
	{
		Rectangle bounds0 = new Rectangle( pageImg0.getWidth(), pageImg0.getHeight() );
		Rectangle bounds1 = new Rectangle( pageImg1.getWidth(), pageImg1.getHeight() );
		return bounds0.intersection( bounds1 );
	}

	private boolean drawPageImage( Graphics2D g2d, PageImage pageImage, int xOffset, boolean addWhitePane )
	{
		if( pageImage.getImage() != null )
		{
			g2d.drawImage( pageImage.getImage(), xOffset, 0, null );
			if( addWhitePane )
			{
				// A white overlay with alpha 63 of 255 (about a quarter) is painted over the page
				// copy before the outlines are drawn on top.
				g2d.setColor( new Color( 255, 255, 255, 63 ) );
				g2d.fillRect( xOffset, 0, pageImage.getWidth(), pageImage.getHeight() );
			}
			return true;
		}
		return false;
	}

	private void drawModificationOutline( Rectangle rect, ModificationType modificationType, Graphics2D g2d, boolean likeAddedOrRemoved )
	{
		Color c;
		switch( modificationType )
		{
			case remove:
			case add:
				c = DiffConstants.getOutlineColor( GroupType.AddedOrRemoved );
				if( likeAddedOrRemoved )
				{
					c = c.brighter().brighter();
				}
				break;
			case replace:
				c = DiffConstants.getOutlineColor( GroupType.Replaced );
				break;
			case attributeDifference:
				c = DiffConstants.getOutlineColor( GroupType.Modified );
				break;
			case validationError:
				c = DiffConstants.getOutlineColor( GroupType.ValidationError );
				break;
			default:
				return; // ignore
		}
		// The outline colour is always drawn fully opaque, whatever alpha the configured colour
		// has.
		g2d.setColor( new Color( c.getRed(), c.getGreen(), c.getBlue(), 255 ) );

		double scale = getScale();
		// The rectangles are in page coordinates and are scaled to image pixels here; e.g. x = 100
		// at scale 1.5 becomes 150. The rectangle passed in is changed in place.
		if( scale != 1.0d )
		{
			rect.x = (int)Math.round( rect.x * scale );
			rect.y = (int)Math.round( rect.y * scale );
			rect.width = (int)Math.round( rect.width * scale );
			rect.height = (int)Math.round( rect.height * scale );
		}

		g2d.drawRect( rect.x, rect.y, rect.width, rect.height );
	}

	private void writeOriginalPageImage( int pageIndex, int width, int height, Image image, boolean isFirst )
	{
		// The page is copied into a fresh ABGR buffer of the given size before being written.
		BufferedImage pageImg = new BufferedImage( width, height, BufferedImage.TYPE_4BYTE_ABGR );
		pageImg.getGraphics().drawImage( image, 0, 0, null );
		writePageImage( pageIndex, isFirst, pageImg );
	}

	/**
	 * Method to write the page image to the adequate location. The image should be a PNG and the location should be something like
	 * {@code rootFolder/firstFileName/(orig|new)_pageInd.png}.
	 *
	 * @param pageIndex The page from the imageFactory.
	 * @param isFirstPDF The original or difference PDF page
	 * @param img The componentImage. The size of the image is the element size.
	 */
	protected void writePageImage( int pageIndex, boolean isFirstPDF, BufferedImage img )
	{
		// write the image
		try
		{

			if( !outputFolder.exists() )
			{
				if( !outputFolder.mkdirs() )
				{
					LOGGER.error( PdfcException.create( PdfcErrorCode.cannotCreateFileOrFolder, outputFolder.getAbsolutePath() ) );
					return;
				}
			}
			// Page images are named orig_ or new_ plus the 1-based page number; failures are
			// logged as warnings and never thrown.
			File helperFile = new File( outputFolder, ( isFirstPDF ? "orig_" : "new_" ) + "page" + ( pageIndex + 1 ) + ".png" );
			PdfcImageIO.writeImage( img, (int)Math.round( 72.0 * getScale() ), "png", helperFile );
		}
		catch( Throwable e )
		{
			LOGGER.warn( Msg.getMsg( "diffimage.error.exceptionexport" ) );
			LOGGER.warn( e );
		}

	}

	/**
	 * Get the export settings, setup by legacy mode
	 *
	 * @param config the configuration to lookup
	 * @return the export options
	 */
	@Deprecated
	public static IMAGE_CONFIG getConfigSetting( IProfile config )
	{
		Object rawValue = config.getObject( PDFCProperty.CREATE_DIFFIMAGES );
		if( rawValue == null )
		{
			return IMAGE_CONFIG.disabled;
		}
		// The legacy value is trimmed and lower-cased before matching; null and any unmatched
		// value yield disabled.
		String value = rawValue.toString().trim().toLowerCase();
		if( value.equals( IMAGE_CONFIG.originalFile.getConfigKey() ) )
		{
			return IMAGE_CONFIG.originalFile;
		}
		if( value.equals( IMAGE_CONFIG.newFile.getConfigKey() ) )
		{
			return IMAGE_CONFIG.newFile;
		}
		if( value.equals( IMAGE_CONFIG.bothFiles.getConfigKey() ) )
		{
			return IMAGE_CONFIG.bothFiles;
		}
		return IMAGE_CONFIG.disabled;
	}

}
