package com.inet.pdfc.gui;

import com.inet.pdfc.i18n.Messages;

import de.anormalmedia.vividswinganimations.listener.AnimationAdapter;
import de.anormalmedia.vividswinganimations.panels.SlidePanel;
import de.anormalmedia.vividswinganimations.panels.SlidePanelAnimation;
import de.anormalmedia.vividswinganimations.runner.DefaultAnimationRunner;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * A large info banner that displays at the top of the display area and then slides away again.
 * <p>
 * The banner positions itself when the visible area changes.
 */
public class ResultBanner extends SlidePanel implements GuiConstants, VisibleAreaListener, MouseListener {

	private static final String noDiffText = Messages.getMsg( "Result.NoDiff" );

	private static final String oneDiffText = Messages.getMsg( "Result.OneDiff" );

	private static final String manyDiffText = Messages.getMsg( "Result.ManyDiff" );

	private static final String filteredText = Messages.getMsg( "Result.Filtered" );

	public final static Color[] redColors = new Color[]{ new Color( 177, 0, 0 ), new Color( 80, 0, 0 ) };

	public final static Color[] greenColors = new Color[]{ new Color( 0, 168, 36 ), new Color( 0, 126, 27 ) };

	private DefaultAnimationRunner animationRunner;

	private RoundedLabelPanel messageLabel;

	/**
	 * Construct a new {@link ResultBanner}.
	 */
	public ResultBanner() {
		// A slide value of 0 means fully slid out, so the banner starts hidden.
		super( DIRECTION.fromTop );
		setLayout( new BorderLayout() );
		setSlideValue( 0 );
		setVisible( false );
		// Builds the "no differences" message so the banner has content before it is first shown.
		updateMessage( 0, 0 );
	}

	/**
	 * Show a result banner for the diff counts.
	 * 
	 * @param total
	 *            the total number of difference
	 * @param visible
	 *            the number of visible differences
	 */
	public void showCounts( int total, int visible ) {
		updateMessage( total, visible );
		slideIn( 1000 );
	}

	/**
	 * Show a custom result banner.
	 * 
	 * @param message
	 *            the message to show
	 * @param isError
	 *            if true, the error colors will be used
	 */
	public void show( String message, boolean isError ) {
		// The banner is fully hidden, so it can slide in directly. Otherwise the visible message
		// is first slid out and then replaced.
		if( getSlideValue() == 0 ) {
			buildMessage( message, isError );
			slideIn( 1000 );
		} else {
			replaceMessage( message, isError );
		}
	}

	/**
	 * hasDiff receives the isError flag from show; true selects the red colors.
	 */
	private void replaceMessage( final String message, final boolean hasDiff ) {
		// Only one runner exists at a time. Starting a new animation cancels the previous one, so
		// show and hide never run together.
		if( animationRunner != null ) {
			animationRunner.cancel();
		}
		animationRunner = new DefaultAnimationRunner();

		final SlidePanelAnimation animHide = new SlidePanelAnimation( this, 0 );
		animHide.setDuration( 300 );
		animHide.addAnimationListener( new AnimationAdapter() {

			@Override
			public void animationFinished() {
				setVisible( false );
				buildMessage( message, hasDiff );
				// No delay, since the banner was on screen a moment ago.
				slideIn( 0 );
			}
		} );
		animationRunner.addAnimation( animHide );
		animationRunner.start();
	}

	/**
	 * Cleanly animate the message from the top to the screen.
	 */
	private void slideIn( int delay ) {
		if( animationRunner != null ) {
			animationRunner.cancel();
		}
		animationRunner = new DefaultAnimationRunner();

		SlidePanelAnimation anim = new SlidePanelAnimation( this, 1 );
		// Delay in milliseconds before the slide starts; the first showing waits 1000.
		anim.setStartOffset( delay );
		anim.setDuration( 300 );
		anim.addAnimationListener( new AnimationAdapter() {

			@Override
			public void animationStarted() {
				setVisible( true );
			}

			@Override
			public void animationFinished() {
				// Once shown, the banner slides out by itself after 30000 ms unless it is clicked
				// or replaced first.
				slideOut( 30000 );
			}
		} );
		animationRunner.addAnimation( anim );
		animationRunner.start();
	}

	/**
	 * Remove the banner from the screen.
	 */
	public void hideBanner() {
		slideOut( 0 );
	}

	/**
	 * Cleanly animate the message from the screen back to the top.
	 */
	private void slideOut( int delay ) {
		// Already fully hidden, so there is nothing to animate.
		if( getSlideValue() == 0 ) {
			return;
		}
		if( animationRunner != null ) {
			animationRunner.cancel();
		}
		animationRunner = new DefaultAnimationRunner();

		SlidePanelAnimation anim = new SlidePanelAnimation( this, 0 );
		anim.setStartOffset( delay );
		anim.setDuration( 300 );
		anim.addAnimationListener( new AnimationAdapter() {

			@Override
			public void animationFinished() {
				setVisible( false );
			}
		} );
		animationRunner.addAnimation( anim );
		animationRunner.start();
	}

	private void updateMessage( int diffCount, int visibleDiffCount ) {
		String text = noDiffText;
		// Example: 5 differences with 3 visible give "5 <ManyDiff> (3 <Filtered>)", drawn red.
		if( diffCount == 1 ) {
			text = oneDiffText;
		} else if( diffCount > 1 ) {
			text = diffCount + " " + manyDiffText;
		}

		if( visibleDiffCount != diffCount ) {
			text += " (" + visibleDiffCount + " " + filteredText + ")";
		}
		// Red whenever any difference exists, even if all of them are filtered out.
		buildMessage( text, diffCount != 0 );
	}

	private void buildMessage( String message, boolean hasDiff ) {
		// The old label is detached from this listener before a new label replaces it.
		removeAll();
		if( messageLabel != null ) {
			messageLabel.removeMouseListener( this );
		}

		Color c1 = null;
		Color c2 = null;
		if( hasDiff ) {
			c1 = redColors[0];
			c2 = redColors[1];
		} else {
			c1 = greenColors[0];
			c2 = greenColors[1];
		}
		messageLabel = new RoundedLabelPanel( message, c1, c2 );
		// Clicking the label hides the banner.
		messageLabel.addMouseListener( this );
		add( messageLabel, BorderLayout.NORTH );
	}

	@Override
	public void setBounds( int x, int y, int width, int height ) {
		synchronized( getTreeLock() ) {
			// ensure that concurrent calls do not collide here
			super.setBounds( x, y, width, height );
		}
	}

	@Override
	public void mouseClicked( MouseEvent e ) {
		hideBanner();
	}

	@Override
	public void mouseEntered( MouseEvent e ) {
	}

	@Override
	public void mouseExited( MouseEvent e ) {
	}

	@Override
	public void mousePressed( MouseEvent e ) {
	}

	@Override
	public void mouseReleased( MouseEvent e ) {
	}

	@Override
	public void onVisibleAreaChanged( Rectangle rect ) {
		// Half the visible width, centered. Example: x 0, width 800 gives width 400 at x 200.
		int w = rect.width / 2;
		setBounds( rect.x + ( w / 2 ), rect.y, w, getPreferredSize().height );
	}
}
