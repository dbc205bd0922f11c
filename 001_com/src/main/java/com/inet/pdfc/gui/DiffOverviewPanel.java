package com.inet.pdfc.gui;

import com.inet.pdfc.config.Repository;
import com.inet.pdfc.generator.message.PageTextMetrics;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.DiffGroup.GroupType;
import com.inet.pdfc.gui.textselection.search.MatchList;
import com.inet.pdfc.gui.textselection.search.TextSearchController;
import com.inet.pdfc.presenter.BasePresenter.ERROR_SOURCE;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultModel.ChangeInfo;
import com.inet.pdfc.results.ResultModel.ResultModelChangeListener;
import com.inet.pdfc.results.ResultModel.STATE_CHANGE_TYPE;
import com.inet.pdfc.results.painter.DiffLayoutMapper;
import com.inet.pdfc.results.painter.GroupColors;
import com.inet.pdfc.textselection.PdfTextSelection;
import com.inet.pdfc.ui.PDFCVerticalScrollBarUI;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.JPanel;

/**
 * A component that shows all differences in the document in an overview.
 */
public class DiffOverviewPanel extends JPanel {

	/**
	 * Ordering that gives the order in which groups will be painted. Any types not listed here will not be painted.
	 */
	private static final DiffGroup.GroupType[] groupTypes = new DiffGroup.GroupType[]{ DiffGroup.GroupType.AddedOrRemoved,
			DiffGroup.GroupType.Replaced, DiffGroup.GroupType.Modified };

	private ResultModel model;

	private final DiffLayoutMapper painter;

	/**
	 * Document extent used to scale offsets to pixels; -1 or 0 means unknown, and then nothing is
	 * drawn.
	 */
	private int totalLines;

	private BufferedImage buffer;

	/**
	 * Set when the buffer must be rebuilt on the next paint.
	 */
	private boolean dirty = false;

	private int highlightY;

	private int highlightHeight;

	/**
	 * Construct a new {@link DiffOverviewPanel}.
	 * 
	 * @param painter
	 *            the {@link DiffLayoutMapper}
	 * @param model
	 *            the {@link ResultModel}
	 */
	public DiffOverviewPanel( DiffLayoutMapper painter, ResultModel model ) {
		this.painter = painter;
		this.model = model;
		setOpaque( false );

		model.addChangeListener( new ResultModelChangeListener() {

			@Override
			public void modelChanged( ChangeInfo chanInfo ) {
				ResultModel.STATE_CHANGE_TYPE type = chanInfo.getType();
				if( type == STATE_CHANGE_TYPE.INIT ) {
					// Drawing stays off until setTotalLines supplies the new extent.
					totalLines = -1;
				}
				if( type == STATE_CHANGE_TYPE.FILTER_CHANGE ) {
					//invalidate buffer, if the filter is changed
					buffer = null;
				}
				// Every change marks the buffer stale, but only a filter change or completion
				// repaints at once.
				dirty = true;
				if( type == STATE_CHANGE_TYPE.FILTER_CHANGE || type == STATE_CHANGE_TYPE.COMPLETED ) {
					// Calls the parent, so the panel must already be added to a container when
					// these events arrive.
					getParent().repaint();
				}
			}

			@Override
			public void errorOcurred( Throwable th, boolean isFatal, ERROR_SOURCE errorSource ) {
			}
		} );
	}

	/**
	 * Get the text message height from the diff
	 * 
	 * @param diff
	 *            the diff
	 * @return the height of the messages in pixels.
	 */
	protected int messageHeight( PageTextMetrics diff ) {
		// The larger of the two sides' y values.
		return (int)Math.max( diff.getY( true ), diff.getY( false ) );
	}

	/**
	 * Convert a document position to a pixel y position.
	 * 
	 * @param documentY
	 *            the document y position
	 * @return the pixel y position
	 */
	public double toPixelY( int documentY ) {
		// Offset 0 maps exactly to the top row. Any other offset gets at least 1 pixel. Example:
		// totalLines 2000, height 400: 500 gives 100.0, and 2 gives 0.4, raised to 1.
		if( documentY == 0 ) {
			return 0;
		}
		return Math.max( ( documentY / (double)totalLines ) * getHeight(), 1 );
	}

	@Override
	public void setBounds( int x, int y, int width, int height ) {
		// The buffer matches the component size, so any resize forces a rebuild.
		dirty |= width != getWidth() || height != getHeight();
		super.setBounds( x, y, width, height );
	}

	private void rebuildBuffer() {
		if( model == null || model.isEmpty() || getWidth() == 0 || getHeight() == 0 || totalLines <= 0 ) {
			buffer = null;
			return;
		}

		// while the frame handler is busy keep the existing buffer and rebuild later
		if( Repository.get( AnimatedFrame.class ).isHandlerBusy() && buffer != null ) {
			// Stays dirty so the next paint tries again.
			dirty = true;
			return;
		}

		// Cleared before painting, so changes that arrive during the rebuild mark it dirty again.
		dirty = false;
		buffer = new BufferedImage( getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB );
		Graphics g = buffer.getGraphics();

		// collect the offsets that have at least one visible group that is not a sync group
		Map<Integer, List<DiffGroup>> groupsByOffset = painter.getGroupsByOffset();
		List<Integer> pages = new ArrayList<Integer>();
		for( Entry<Integer, List<DiffGroup>> entry : groupsByOffset.entrySet() ) {
			Integer offset = entry.getKey();
			for( DiffGroup group : entry.getValue() ) {
				if( group.getType() == GroupType.Sync ) {
					continue;
				}

				if( model.isTypeVisible( group.getType() ) ) {
					pages.add( offset );
					// One visible non-sync group is enough. The break adds each offset at most
					// once.
					break;
				}
			}
		}
		paintGroups( g, groupsByOffset, pages );
	}

	@Override
	public void paint( Graphics g ) {
		// Nothing buffered and no rebuild pending: plain component painting only.
		if( model == null || ( buffer == null && !dirty ) ) {
			super.paint( g );
			return;
		}

		// if we are dirty we first rebuild our buffer
		if( dirty ) {
			rebuildBuffer();
		}

		if( Repository.get( TextSearchController.class ).isViewActive() ) {
			//made image translucent only during textsearch
			( (Graphics2D)g ).setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 0.4f ) );
			g.drawImage( buffer, 0, 0, getWidth(), getHeight(), null );
			( (Graphics2D)g ).setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 1.0f ) );
		} else {
			g.drawImage( buffer, 0, 0, getWidth(), getHeight(), null );
		}
		// Children paint over the buffered image; search cursors and the viewport highlight go on
		// top.
		super.paint( g );

		drawCursors( g );
		g.setColor( PDFCVerticalScrollBarUI.DIFF_OVERVIEW_HIGHLIGHT );
		// The viewport band, in pixels, as last given to setHighlight.
		g.fillRect( 0, highlightY, getWidth(), highlightHeight );
	}

	/**
	 * Paint the marked regions of all visible groups
	 * 
	 * @param g
	 *            the graphics
	 * @param groupsByOffset
	 *            the groups as offset map
	 * @param groupOffsets
	 *            the offsets that have groups
	 */
	public void paintGroups( Graphics g, Map<Integer, List<DiffGroup>> groupsByOffset, List<Integer> groupOffsets ) {
		// sort offsets
		Collections.sort( groupOffsets );

		// scan through all diff groups and mark the regions that should be marked for each group type
		Map<GroupType, boolean[]> markRegions = new HashMap<DiffGroup.GroupType, boolean[]>();
		for( GroupType groupType : groupTypes ) {
			// One flag per pixel row for each painted type.
			markRegions.put( groupType, new boolean[getHeight()] );
		}
		for( Integer offset : groupOffsets ) {
			for( DiffGroup group : groupsByOffset.get( offset ) ) {
				GroupType type = group.getType();
				if( !model.isTypeVisible( type ) ) {
					continue;
				}
				// Both sides of the group mark the same rows, starting at the same offset.
				markRange( markRegions, type, offset, group.getBounds( true ) );
				markRange( markRegions, group.getType(), offset, group.getBounds( false ) );
			}
		}

		Graphics2D g2d = (Graphics2D)g;

		// find the types that have marked regions
		List<GroupType> foundTypes = new ArrayList<DiffGroup.GroupType>();
		for( GroupType groupType : groupTypes ) {
			// test if the regions is visible at all
			boolean[] regionsMarked = markRegions.get( groupType );
			for( int y = 0; y < getHeight(); y++ ) {
				if( regionsMarked[y] ) {
					// Types without a marked row get no column, so the width is shared only among
					// the types present.
					foundTypes.add( groupType );
					break;
				}
			}
		}

		// no groups to show
		if( groupOffsets.size() == 0 ) {
			return;
		}

		// create boxes for each of the types required.
		final double partWidth = (double)getWidth() / foundTypes.size();
		for( int i = 0; i < foundTypes.size(); i++ ) {
			GroupType type = foundTypes.get( i );
			g2d.setColor( GroupColors.getBaseColor( type ).darker() );
			boolean[] markedRegions = markRegions.get( type );
			for( int y = 0; y < getHeight(); y++ ) {
				if( markedRegions[y] ) {
					int j = y++;
					for( ; j < markedRegions.length && markedRegions[j]; j++ ) {
						// scan to the end of the marked run
					}
					// Both edges are rounded separately, so adjacent columns meet without gaps.
					// Example: width 100 and 3 types: the second column runs from 33 with width
					// 34.
					int x1 = (int)Math.round( partWidth * i );
					int x2 = (int)Math.round( partWidth * ( i + 1 ) ) - x1;
					g2d.fillRect( x1, y, x2, j - y );
					y = j;
				}
			}
		}

	}

	/**
	 * Among the visible groups, the one whose type has the lowest enum ordinal wins. Returns null
	 * if none is visible.
	 */
	private DiffGroup findVisibleGroup( List<DiffGroup> groups ) {
		DiffGroup visibleGroup = null;
		for( DiffGroup diffGroup : groups ) {
			if( !model.isTypeVisible( diffGroup.getType() ) ) {
				continue;
			}
			if( visibleGroup == null || diffGroup.getType().ordinal() < visibleGroup.getType().ordinal() ) {
				visibleGroup = diffGroup;
			}
		}
		return visibleGroup;
	}

	/**
	 * Find a {@link DiffGroup} that is located at the provided y position
	 * 
	 * @param y
	 *            y position
	 * @return the group found or null if none is found
	 */
	public DiffGroup findGroupAt( int y ) {
		Map<Integer, List<DiffGroup>> groupsByOffset = painter.getGroupsByOffset();
		//find first hit
		for( Integer offset : groupsByOffset.keySet() ) {
			DiffGroup visibleGroup = findVisibleGroup( groupsByOffset.get( offset ) );
			if( visibleGroup == null ) {
				continue;
			}
			// Sync groups are never hit.
			if( visibleGroup.getType() == GroupType.Sync ) {
				continue;
			}
			Rectangle r1 = visibleGroup.getBounds( true );
			Rectangle r2 = visibleGroup.getBounds( false );

			if( r1.height > 0 ) {
				int start = (int)toPixelY( offset );
				// Scaled like toPixelY. Both ends count as a hit.
				int h = (int)( ( r1.height / (double)totalLines ) * getHeight() );
				if( start <= y && start + h >= y ) {
					return visibleGroup;
				}
			}

			if( r2.height > 0 ) {
				int start = (int)toPixelY( offset );
				int h = (int)( ( r2.height / (double)totalLines ) * getHeight() );
				if( start <= y && start + h >= y ) {
					return visibleGroup;
				}
			}
		}
		return null;
	}

	private void markRange( Map<GroupType, boolean[]> markRegions, GroupType type, int offset, Rectangle r ) {
		if( r.height == 0 ) {
			return;
		}

		boolean[] marked = markRegions.get( type );
		if( marked == null ) {
			return;
		}

		double pos = toPixelY( offset );
		int pixelStart = (int)pos;
		int pixelEnd = (int)( ( r.height / (double)totalLines ) * getHeight() + pos );
		// Even a tiny group marks at least two rows. Example: totalLines 1000, height 200, offset
		// 500, height 3: pos 100.0, end 100, bumped to 101.
		if( pixelEnd == pixelStart ) {
			pixelEnd++;
		}
		// The end is clamped to the last row of the array.
		pixelEnd = Math.min( pixelEnd, marked.length - 1 );
		for( int y = pixelStart; y <= pixelEnd; y++ ) {
			marked[y] = true;
		}

	}

	/**
	 * Draw a diff rectangle for the page
	 * 
	 * @param g
	 *            the graphics
	 * @param offset
	 *            the page offset
	 * @param markerBounds
	 *            the rectangle to mark
	 * @param c1
	 *            the fill color
	 * @param doFill
	 *            not used for painting
	 */
	private void drawMarker( Graphics g, int offset, Rectangle markerBounds, Color c1, boolean doFill ) {
		if( markerBounds.height == 0 ) {
			return;
		}

		double y = toPixelY( offset );
		double h = ( markerBounds.height / (double)totalLines ) * getHeight();
		g.setColor( c1 );
		// Inset by 1 pixel on each side and at least 1 pixel tall.
		g.fillRect( 1, (int)Math.round( y ), getWidth() - 2, Math.max( 1, (int)Math.round( h ) ) );
	}

	/**
	 * @param totalLines
	 *            The totalLines to set.
	 */
	public void setTotalLines( int totalLines ) {
		// Only an actual change forces a rebuild.
		dirty |= this.totalLines != totalLines;
		this.totalLines = totalLines;
	}

	private void drawCursors( Graphics g ) {
		TextSearchController mgr = Repository.get( TextSearchController.class );
		List<MatchList> allMatches = mgr.getResults();
		if( !mgr.isViewActive() || allMatches == null ) {
			return;
		}
		for( MatchList matches : allMatches ) {
			//get first match
			PdfTextSelection sel = matches.get( 0 );
			int offset = matches.getScrollPosition();
			// A scroll position of 0 means not yet computed; the result is cached on the match
			// list.
			if( offset == 0 ) {
				offset = painter.adjustOffset( (int)sel.getY(), sel.isLeft() );
				matches.setScrollPosition( offset );
			}
			drawMarker( g, offset, new Rectangle( 1, (int)sel.getHeight() ), Color.cyan, sel.isLeft() );
		}

	}

	/**
	 * Set the offset and height of the currently visible view
	 * 
	 * @param offset
	 *            the top offset
	 * @param height
	 *            the height of the visible portion
	 */
	public void setHighlight( int offset, int height ) {
		// Only stored here; it takes effect on the next paint.
		highlightY = offset;
		highlightHeight = height;

	}

}
