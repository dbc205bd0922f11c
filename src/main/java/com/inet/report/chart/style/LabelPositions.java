package com.inet.report.chart.style;

import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;

import org.jfree.ui.TextAnchor;

/**
 * This class is responsible for resolving the label positions based on properties like alignment, position and styles.
 *
 */
public final class LabelPositions {
	
	/** Style index of 2D bars. */
	public static final int CODE_ORIGIN = 0;
	/** Style index of 3D bars. */
	public static final int CODE_RIGHT = 3;
	/** Style index of stacked 2D bars. */
	public static final int CODE_LEFT = 1;
	/** Style index of stacked 3D bars. */
	public static final int CODE_TOP = 4;
	/** Style index of percent 2D bars. */
	public static final int CODE_CENTER = 2;
	/** Style index of percent 3D bars. */
	public static final int CODE_BOTTOM = 5;

	/** <code>int</code> position index 0. */
	public static final int POSITION_OUTSIDE_START = 0;

	/** <code>int</code> position index 1. */
	public static final int POSITION_OUTSIDE_END = 1;

	/** <code>int</code> position index for center. */
	public static final int POSITION_CENTER = 2;
	
	/** <code>int</code> position index 3. */
	public static final int POSITION_INSIDE_END = 3;

	/**
	 * Resolves the position of the start item, based on the position and style information.
	 * 
	 * @param flip selects which of the two resolving variants is used.
	 * @param position The position.
	 * @param align The style index, see {@link #getStyleIndex(ChartStyle)}.
	 * @return The label positions or <code>null</code> if not applicable/not implemented.
	 */
	public static final ItemLabelPosition getStartLabelPosition( boolean flip, int position, int align ) {
		// With flip, all six style codes are handled by the centered variant. Without it,
		// CODE_ORIGIN and CODE_RIGHT get the basic position.
		if( flip ) {
			return getOutsideStartPosition( position, align );
		}
		return getOutsideStartAltPosition( position, align );
	}

	/**
	 * Resolves the position of the end item, based on the position and style information.
	 * 
	 * @param flip selects which of the two resolving variants is used.
	 * @param position The position.
	 * @param align The style index, see {@link #getStyleIndex(ChartStyle)}.
	 * @return The label positions or <code>null</code> if not applicable/not implemented.
	 */
	public static final ItemLabelPosition getEndLabelPosition( boolean flip, int position, int align ) {
		// With flip, the result is forced to center or paired. Without it, the result is rotated
		// or from the middle variant.
		if( flip ) {
			return getOutsideEndPosition( position, align );
		}
		return getOutsideEndAltPosition( position, align );
	}

	/**
	 * Resolves the position of the stacked items, based on the position and style information.
	 * 
	 * @param flip selects which of the two resolving variants is used.
	 * @param position The position.
	 * @param align The style index, see {@link #getStyleIndex(ChartStyle)}.
	 * @return The label positions or <code>null</code> if not applicable/not implemented.
	 */
	public static final ItemLabelPosition getCenterLabelPosition( boolean flip, int position, int align ) {
		if( flip ) {
			return getInsideStartPosition( position, align );
		}
		return getInsideStartAltPosition( position, align );
	}

	/**
	 * Resolves the position of the flipped stacked items, based on the position and style information.
	 * 
	 * @param flip selects which of the two resolving variants is used.
	 * @param position The position.
	 * @param align The style index, see {@link #getStyleIndex(ChartStyle)}.
	 * @return The label positions or <code>null</code> if not applicable/not implemented.
	 */
	public static final ItemLabelPosition getMiddleLabelPosition( boolean flip, int position, int align ) {
		if( flip ) {
			return getInsideEndPosition( position, align );
		}
		return getInsideEndAltPosition( position, align );
	}

	private static final ItemLabelPosition getOutsideStartPosition( int position, int align ) {
		// Every index getStyleIndex can return reaches the centered variant. The basic variant is
		// reached only for an align value outside 0 to 5.
		switch( align ) {
			case CODE_ORIGIN :
			case CODE_RIGHT :
			case CODE_CENTER :
			case CODE_LEFT :
			case CODE_TOP :
			case CODE_BOTTOM :
				return createCenteredPosition( position, false, true );
			default :
				break;
		}
		return createBasicPosition( position, true );
	}

	private static final ItemLabelPosition getOutsideStartAltPosition( int position, int align ) {
		// CODE_ORIGIN and CODE_RIGHT are not listed here, so those styles fall through to the
		// basic position.
		switch( align ) {
			case CODE_LEFT :
			case CODE_CENTER :
			case CODE_TOP :
			case CODE_BOTTOM :
				return createMiddlePosition( position, false, true );
			default :
				break;
		}
		return createBasicPosition( position, true );
	}

	private static final ItemLabelPosition getOutsideEndPosition( int position, int align ) {
		// For CODE_ORIGIN and CODE_RIGHT the label is always centered on the item, whatever
		// position was requested.
		switch( align ) {
			case CODE_ORIGIN :
			case CODE_RIGHT :
				return createCenteredPosition( position, true, true );
			case CODE_LEFT :
			case CODE_CENTER :
			case CODE_TOP :
			case CODE_BOTTOM :
				return createPairedPosition( position, true );
			default :
				break;
		}
		return createBasicPosition( position, true );
	}

	/**
	 * Unlike the non-alt variant, CODE_ORIGIN and CODE_RIGHT get rotated labels here, and the
	 * other four codes get the middle variant with rotation.
	 */
	private static final ItemLabelPosition getOutsideEndAltPosition( int position, int align ) {
		switch( align ) {
			case CODE_ORIGIN :
			case CODE_RIGHT :
				return createRotatedPosition( position, true );
			case CODE_LEFT :
			case CODE_CENTER :
			case CODE_TOP :
			case CODE_BOTTOM :
				return createMiddlePosition( position, true, true );
			default :
				break;
		}
		return createBasicPosition( position, true );
	}

	private static final ItemLabelPosition getInsideStartPosition( int position, int align ) {
		switch( align ) {
			case CODE_ORIGIN :
			case CODE_RIGHT :
			case CODE_CENTER :
			case CODE_LEFT :
			case CODE_TOP :
			case CODE_BOTTOM :
				return createCenteredPosition( position, false, false );
			default :
				break;
		}
		return createBasicPosition( position, false );
	}

	/**
	 * Like the outside-start alt variant, CODE_ORIGIN and CODE_RIGHT fall through to the basic
	 * position.
	 */
	private static final ItemLabelPosition getInsideStartAltPosition( int position, int align ) {
		switch( align ) {
			case CODE_LEFT :
			case CODE_CENTER :
			case CODE_TOP :
			case CODE_BOTTOM :
				return createMiddlePosition( position, false, false );
			default :
				break;
		}
		return createBasicPosition( position, false );
	}

	private static final ItemLabelPosition getInsideEndPosition( int position, int align ) {
		switch( align ) {
			case CODE_ORIGIN :
			case CODE_RIGHT :
				return createCenteredPosition( position, true, false );
			case CODE_LEFT :
			case CODE_CENTER :
			case CODE_TOP :
			case CODE_BOTTOM :
				return createPairedPosition( position, false );
			default :
				break;
		}
		return createBasicPosition( position, false );
	}

	private static final ItemLabelPosition getInsideEndAltPosition( int position, int align ) {
		switch( align ) {
			case CODE_ORIGIN :
			case CODE_RIGHT :
				return createRotatedPosition( position, false );
			case CODE_LEFT :
			case CODE_CENTER :
			case CODE_TOP :
			case CODE_BOTTOM :
				return createMiddlePosition( position, true, false );
			default :
				break;
		}
		return createBasicPosition( position, false );
	}

	/**
	 * Returns the basic position for the specified position index.
	 * 
	 * @param position The position.
	 * @return The label position or <code>null</code> for an unknown position.
	 */
	public static final ItemLabelPosition getDefaultPosition( int position ) {
		// Uses the outside anchors and returns null for an index outside 0 to 3.
		return createBasicPosition( position, true );
	}
	
	/**
	 * Create a simple position.
	 * 
	 * @param position The position.
	 * @param outside selects which of the two opposite anchors is used.
	 * @return The label position.
	 */
	private static final ItemLabelPosition createBasicPosition( int position, boolean outside ) {
		ItemLabelPosition labelPosition = null;
		// There is no default branch, so positions outside 0 to 3 give null. Every public getter
		// passes that null on to its caller.
		switch( position ) {
			case POSITION_OUTSIDE_START :
				// The outside flag picks the 12 o'clock anchor or the opposite 6 o'clock anchor.
				// For POSITION_INSIDE_END the pairing is reversed.
				if( outside ) {
					labelPosition = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_CENTER );
				} else {
					labelPosition = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE6, TextAnchor.TOP_CENTER );
				}
				break;
			case POSITION_OUTSIDE_END :
				if( outside ) {
					labelPosition = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE12, TextAnchor.TOP_CENTER );
				} else {
					labelPosition = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE6, TextAnchor.BOTTOM_CENTER );
				}
				break;
			case POSITION_CENTER :
				labelPosition = new ItemLabelPosition( ItemLabelAnchor.CENTER, TextAnchor.CENTER );
				break;
			case POSITION_INSIDE_END :
				if( outside ) {
					labelPosition = new ItemLabelPosition( ItemLabelAnchor.INSIDE6, TextAnchor.BOTTOM_CENTER );
				} else {
					labelPosition = new ItemLabelPosition( ItemLabelAnchor.INSIDE12, TextAnchor.TOP_CENTER );
				}
				break;
		}
		return labelPosition;
	}

	/**
	 * Create a position with rotated labels, except for the first position index.
	 * 
	 * @param position The position.
	 * @param outside selects which of the two opposite anchors is used.
	 * @return The label position.
	 */
	private static final ItemLabelPosition createRotatedPosition( int position, boolean outside ) {
		ItemLabelPosition labelPosition = null;
		// Only POSITION_OUTSIDE_START stays unrotated; the other positions turn the text by -PI/2,
		// a quarter turn.
		switch( position ) {
			case POSITION_OUTSIDE_START :
				if( outside ) {
					labelPosition = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_CENTER );
				} else {
					labelPosition = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE6, TextAnchor.TOP_CENTER );
				}
				break;
			case POSITION_OUTSIDE_END :
				// POSITION_OUTSIDE_END and POSITION_CENTER ignore the outside flag.
				labelPosition = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE12, TextAnchor.TOP_CENTER, TextAnchor.TOP_CENTER, -Math.PI / 2 );
				break;
			case POSITION_CENTER :
				labelPosition = new ItemLabelPosition( ItemLabelAnchor.CENTER, TextAnchor.CENTER, TextAnchor.CENTER, -Math.PI / 2 );
				break;
			case POSITION_INSIDE_END :
				if( outside ) {
					// POSITION_INSIDE_END still uses outside anchors, placing the rotated text
					// beyond the item edge.
					labelPosition = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE6, TextAnchor.BOTTOM_LEFT, TextAnchor.CENTER_LEFT, -Math.PI / 2 );
				} else {
					labelPosition = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE12, TextAnchor.TOP_RIGHT, TextAnchor.CENTER_RIGHT, -Math.PI / 2 );
				}
				break;
		}
		return labelPosition;
	}

	/**
	 * Create a position at the left or right side of the item.
	 * 
	 * @param position The position.
	 * @param forcecentered <code>true</code> to have a centered position.
	 * @param outside selects which of the two opposite anchors is used.
	 * @return The label position.
	 */
	private static final ItemLabelPosition createCenteredPosition( int position, boolean forcecentered, boolean outside ) {
		ItemLabelPosition labelPosition = null;
		// When forcecentered is true the requested position is overridden, so the result is always
		// CENTER on CENTER and outside has no effect.
		if( forcecentered ) {
			position = POSITION_CENTER;
		}
		switch( position ) {
			case POSITION_OUTSIDE_START :
				if( outside ) {
					labelPosition = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE3, TextAnchor.CENTER_LEFT );
				} else {
					labelPosition = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE9, TextAnchor.CENTER_RIGHT );
				}
				break;
			case POSITION_OUTSIDE_END :
				if( outside ) {
					labelPosition = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE3, TextAnchor.CENTER_RIGHT );
				} else {
					labelPosition = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE9, TextAnchor.CENTER_LEFT );
				}
				break;
			case POSITION_CENTER :
				labelPosition = new ItemLabelPosition( ItemLabelAnchor.CENTER, TextAnchor.CENTER );
				break;
			case POSITION_INSIDE_END :
				if( outside ) {
					labelPosition = new ItemLabelPosition( ItemLabelAnchor.INSIDE9, TextAnchor.CENTER_LEFT );
				} else {
					labelPosition = new ItemLabelPosition( ItemLabelAnchor.INSIDE3, TextAnchor.CENTER_RIGHT );
				}
				break;
		}
		return labelPosition;
	}

	/**
	 * Create a middle position based on the raw position and parameters.
	 * 
	 * @param position The raw position.
	 * @param straight <code>true</code> to use {@link #createRotatedPosition(int, boolean)}, otherwise
	 *            {@link #createBasicPosition(int, boolean)}.
	 * @param outside <code>true</code> indicates an outside position.
	 * @return The positioning value or <code>null</code> if not supported.
	 */
	private static final ItemLabelPosition createMiddlePosition( int position, boolean straight, boolean outside ) {
		ItemLabelPosition labelPosition = null;
		// POSITION_OUTSIDE_START gets the same unrotated anchors whatever straight is. Only the
		// other positions depend on straight.
		if( position == POSITION_OUTSIDE_START ) {
			if( outside ) {
				labelPosition = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_CENTER );
			} else {
				labelPosition = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE6, TextAnchor.TOP_CENTER );
			}
		} else if( straight ) {
			labelPosition = createRotatedPosition( position, outside );
		} else {
			labelPosition = createBasicPosition( position, outside );
		}
		return labelPosition;
	}

	/**
	 * Create a side position for the first two position indexes and a rotated centered position for the others.
	 * 
	 * @param position The position.
	 * @param inverted selects which of the two opposite anchors is used.
	 * @return The label position or <code>null</code> for an unknown position.
	 */
	private static final ItemLabelPosition createPairedPosition( int position, boolean inverted ) {
		ItemLabelPosition labelPosition = null;
		// The inverted flag never changes the result here. Both createCenteredPosition calls force
		// centering, and createRotatedPosition ignores its flag for POSITION_CENTER. Indexes 0 and
		// 1 give an unrotated centered label, indexes 2 and 3 a rotated centered one, and unknown
		// indexes give null.
		switch( position ) {
			case POSITION_OUTSIDE_START :
			case POSITION_OUTSIDE_END :
				labelPosition = createCenteredPosition( position, true, inverted );
				break;
			case POSITION_CENTER :
			case POSITION_INSIDE_END :
				labelPosition = createRotatedPosition( POSITION_CENTER, inverted );
				break;
			default :
				break;
		}
		return labelPosition;
	}

	/**
	 * Maps the stored label position value to the position index used by the code.
	 * 
	 * @param i The stored position value.
	 * @return The value used in the code.
	 */
	public static final int toPositionIndex( int i ) {
		// The plot stores values 10 to 13. 11, 12 and 13 map to indexes 1, 2 and 3, while 10 and
		// any unknown value fall back to POSITION_OUTSIDE_START.
		switch( i ) {
			case 11 :
				return POSITION_OUTSIDE_END;
			case 12 :
				return POSITION_CENTER;
			case 13 :
				return POSITION_INSIDE_END;
			default :
				return POSITION_OUTSIDE_START;
		}
	}
	
	/**
	 * Picks the index of the specified style.
	 * 
	 * @param style The chart style.
	 * @return The value used in the code.
	 */
	public static final int getStyleIndex( ChartStyle style ) {
		// The returned values match the CODE_ constants. BAR2D, stock and continuous bar styles
		// give 0 (CODE_ORIGIN), BAR3D gives 3 (CODE_RIGHT), stacked 2D gives 1 (CODE_LEFT),
		// stacked 3D gives 4 (CODE_TOP), percent 2D gives 2 (CODE_CENTER) and percent 3D gives 5
		// (CODE_BOTTOM). Any other style also falls back to 0.
		if( style.equals( BarStyle.BAR2D ) || style instanceof StockStyle || style instanceof ContinuousBarStyle ) {
			return 0;
		} else if( style.equals( BarStyle.BAR3D ) ) {
			return 3;
		} else if( style.equals( BarStyle.BAR2D_STACKED ) ) {
			return 1;
		} else if( style.equals( BarStyle.BAR3D_STACKED ) ) {
			return 4;
		} else if( style.equals( BarStyle.BAR2D_PERCENT ) ) {
			return 2;
		} else if( style.equals( BarStyle.BAR3D_PERCENT ) ) {
			return 5;
		}
		return 0;
	}

	/**
	 * Resolve label position to an {@link ItemLabelPosition}.
	 * 
	 * @param position The label position.
	 * @param flip <code>true</code> to use {@link #getEndPosition(int, boolean)}, otherwise {@link #getStartPosition(int, boolean)}.
	 * @param positiveGroup <code>true</code> to have a positive group for stacked renderer.
	 * @return The position.
	 */
	public static final ItemLabelPosition getLabelPosition( boolean flip, int position, boolean positiveGroup ) {
		// flip selects the side-anchored result of getEndPosition; otherwise the top or bottom
		// anchors of getStartPosition are used.
		if( flip ) {
			return getEndPosition( position, positiveGroup );
		}
		return getStartPosition( position, positiveGroup );
	}

	/**
	 * Translates the predefined positions also for the end items.
	 * 
	 * @param i The index of the position.
	 * @param positiveGroup a flag that controls whether the item is a positive or a negative value.
	 * @return The label position.
	 */
	public static final ItemLabelPosition getEndPosition( int i, boolean positiveGroup ) {
		// The position is not forced to center, so indexes 0 to 3 keep their side anchors.
		// positiveGroup is passed on as the outside flag.
		return createCenteredPosition( i, false, positiveGroup );
	}

	/**
	 * Translates the predefined positions also for the start items.
	 * 
	 * @param i The index of the position.
	 * @param top a flag that controls whether the item is a positive or a negative value.
	 * @return The label position.
	 */
	public static final ItemLabelPosition getStartPosition( int i, boolean top ) {
		ItemLabelPosition position = null;
		// POSITION_OUTSIDE_START repeats the basic anchors. The other known indexes delegate to
		// createBasicPosition, and unknown indexes give null.
		switch( i ) {
			case POSITION_OUTSIDE_START :
				if( top ) {
					position = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE12, TextAnchor.BOTTOM_CENTER );
				} else {
					position = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE6, TextAnchor.TOP_CENTER );
				}
				break;
			case POSITION_OUTSIDE_END :
			case POSITION_CENTER :
			case POSITION_INSIDE_END :
				position = createBasicPosition( i, top );
				break;
		}
		return position;
	}

	/**
	 * Resolve a rotated position based on the specified criteria.
	 * 
	 * @param inverted <code>true</code> to use {@link #getVerticalTopPosition(int, boolean)}, otherwise
	 *            {@link #getVerticalBottomPosition(int, boolean)}.
	 * @param i The index of the position.
	 * @param straight selects which of the two opposite anchors is used.
	 * @return The position.
	 */
	public static final ItemLabelPosition getVerticalPosition( boolean inverted, int i, boolean straight ) {
		if( inverted ) {
			return getVerticalTopPosition( i, straight );
		}
		return getVerticalBottomPosition( i, straight );
	}

	/**
	 * Resolve a rotated position anchored at the left or right side of the item.
	 * 
	 * @param i The index of the position.
	 * @param straight selects which of the two opposite anchors is used.
	 * @return The position.
	 */
	public static final ItemLabelPosition getVerticalTopPosition( int i, boolean straight ) {
		ItemLabelPosition position = null;
		// Every position here is rotated by -PI/2. Except for center, straight picks the 3 o'clock
		// anchor family or the 9 o'clock one. Unknown indexes give null.
		switch( i ) {
			case POSITION_OUTSIDE_START :
				if( straight ) {
					position = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE3, TextAnchor.TOP_CENTER, TextAnchor.TOP_CENTER, -Math.PI / 2 );
				} else {
					position = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE9, TextAnchor.BOTTOM_CENTER, TextAnchor.BOTTOM_CENTER, -Math.PI / 2 );
				}
				break;
			case POSITION_OUTSIDE_END :
				if( straight ) {
					position = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE3, TextAnchor.BOTTOM_CENTER, TextAnchor.BOTTOM_CENTER, -Math.PI / 2 );
				} else {
					position = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE9, TextAnchor.TOP_CENTER, TextAnchor.TOP_CENTER, -Math.PI / 2 );
				}
				break;
			case POSITION_CENTER :
				position = new ItemLabelPosition( ItemLabelAnchor.CENTER, TextAnchor.CENTER, TextAnchor.CENTER, -Math.PI / 2 );
				break;
			case POSITION_INSIDE_END :
				if( straight ) {
					position = new ItemLabelPosition( ItemLabelAnchor.INSIDE9, TextAnchor.TOP_CENTER, TextAnchor.TOP_CENTER, -Math.PI / 2 );
				} else {
					position = new ItemLabelPosition( ItemLabelAnchor.INSIDE3, TextAnchor.BOTTOM_CENTER, TextAnchor.BOTTOM_CENTER, -Math.PI / 2 );
				}
				break;
		}
		return position;
	}

	/**
	 * Resolve a rotated position anchored at the top or bottom of the item.
	 * 
	 * @param i The index of the position.
	 * @param straight selects which of the two opposite anchors is used.
	 * @return The position.
	 */
	public static final ItemLabelPosition getVerticalBottomPosition( int i, boolean straight ) {
		ItemLabelPosition position = null;
		// Unlike the top variant, this uses the 12 and 6 o'clock anchors. Its outside-end and
		// inside-end anchors match those of createRotatedPosition.
		switch( i ) {
			case POSITION_OUTSIDE_START :
				if( straight ) {
					position = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE12, TextAnchor.CENTER_LEFT, TextAnchor.CENTER_LEFT, -Math.PI / 2 );
				} else {
					position = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE6, TextAnchor.CENTER_RIGHT, TextAnchor.CENTER_RIGHT, -Math.PI / 2 );
				}
				break;
			case POSITION_OUTSIDE_END :
				if( straight ) {
					position = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE12, TextAnchor.TOP_RIGHT, TextAnchor.CENTER_RIGHT, -Math.PI / 2 );
				} else {
					position = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE6, TextAnchor.BOTTOM_LEFT, TextAnchor.CENTER_LEFT, -Math.PI / 2 );
				}
				break;
			case POSITION_CENTER :
				position = new ItemLabelPosition( ItemLabelAnchor.CENTER, TextAnchor.CENTER, TextAnchor.CENTER, -Math.PI / 2 );
				break;
			case POSITION_INSIDE_END :
				if( straight ) {
					position = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE6, TextAnchor.BOTTOM_LEFT, TextAnchor.CENTER_LEFT, -Math.PI / 2 );
				} else {
					position = new ItemLabelPosition( ItemLabelAnchor.OUTSIDE12, TextAnchor.TOP_RIGHT, TextAnchor.CENTER_RIGHT, -Math.PI / 2 );
				}
				break;
		}
		return position;
	}

}
