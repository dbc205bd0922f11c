package com.inet.pdfc.gui;

import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.config.Repository;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.gui.contextmenu.DiffContextMenu;
import com.inet.pdfc.gui.diffgroupdetail.DiffGroupPopup;
import com.inet.pdfc.gui.export.ExportPanel;
import com.inet.pdfc.gui.settings.SettingsBar;
import com.inet.pdfc.gui.settings.SettingsShadowPanel;
import com.inet.pdfc.gui.textselection.CopyAction;
import com.inet.pdfc.gui.textselection.SelectionMouseListener;
import com.inet.pdfc.gui.textselection.TextSelectionManager;
import com.inet.pdfc.gui.textselection.search.TextSearch;
import com.inet.pdfc.gui.textselection.search.TextSearchController;
import com.inet.pdfc.handler.WindowResizer;
import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.model.ResultHitTester;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.print.PrintPainter;
import com.inet.pdfc.results.PageLayout;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.results.painter.DiffBlockModel;
import com.inet.pdfc.results.painter.DiffBlockModel.DiffBlock;
import com.inet.pdfc.results.painter.DiffLayoutMapper;
import com.inet.pdfc.results.painter.DiffOverlayPainter;
import com.inet.pdfc.results.painter.PagePainter;
import com.inet.pdfc.results.painter.ViewLayout;
import com.inet.pdfc.ui.PDFCHorizontalScrollBarUI;
import com.inet.pdfc.ui.PDFCLayeredPane;
import com.inet.pdfc.ui.PDFCVerticalScrollBarUI;
import com.inet.pdfc.util.Pair;
import com.inet.pdfc.util.RectangleUtils;

import de.anormalmedia.vividswinganimations.AbstractAnimation;
import de.anormalmedia.vividswinganimations.listener.AnimationAdapter;
import de.anormalmedia.vividswinganimations.runner.DefaultAnimationRunner;

import inet.elements.PagedElement;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * Displays the comparison and its items (new, modified, deleted).
 */
public class ComparisonView extends JPanel
								  implements GuiConstants,
								  			 VisibleAreaListener,
								  			 ResultModel.ResultModelChangeListener,
								  			 ViewLayout
{
	
	/**
	 * Special value of the "prop_zoom" property for the fit-to-width zoom.
	 */
	public static final Integer ZOOM_FIT_WIDTH = -1;

	/**
	 * Special value of the "prop_zoom" property for the "fit-to-height" zoom.
	 */
	public static final Integer ZOOM_FIT_HEIGHT = -2;

	private static final long ANIMATION_DURATION = 300;

	private static final double MAX_ZOOM = 400.0 / 100; // 400%
	private static final double MIN_ZOOM = 25.0 / 100; // 25%

	private PagePanel leftPagePanel;
	private PagePanel rightPagePanel;
	private JScrollPane leftScrollPane;

	/*package*/ JScrollPane rightScrollPane;
	private JSplitPane splitPane;

	private DiffOverviewPanel overviewBar;

	/**
	 * Drawing support for the left scroll pane
	 */
	private ZoomViewport leftViewport;

	/**
	 * Drawing support for the right scroll pane
	 */
	private ZoomViewport rightViewport;

	private ScrollOverlayPanel overlapPanel;

	/**
	 * The print preview.
	 */
	private PreviewPanel printPreview;

	/**
	 * {@code true} iff the overlap mode is currently enabled,
	 * even if a preview is shown.
	 */
	private boolean overlapActive;

	/*package protected*/ DiffOverlayPainter pagePainter;

	private DiffLayoutMapper layoutCalculator;

	/*package protected*/ DiffBlockModel pageRenderer;

	/**
	 * Model holding result information
	 */
	private ResultModel model;

	/**
	 * Handle some user-related details of a comparison (details window, markers)
	 */
	private ResultHitTester modelAdapter;

	private DiffGroupPopup detailPanel;

	private DiffContextMenu contextMenu;

	private TextSelectionManager textSelection;

	/**
	 * Store for the zoom factor. Only enabled if autoZoom == false
	 */
	private double zoomFactor = 1.0;

	/**
	 * If true, PDFC will recalculate the zoom to fit the available space.
	 */
	private boolean autoZoom = true;

	/**
	 * Only valid if autoZoom is enabled. If true, the mode also scales the current page instead of just the width.
	 */
	private boolean fitToHeight = false;

	/**
	 * The settings bar on the left side.
	 */
	private SettingsBar settingsPanel;

	private FloatingToolbar pageOverlay;

	private Thread repaintThread;
	private long repaintDeadline;

	/**
	 * Last valid page sizes. Only used if a new update is waiting or running
	 */
	private Pair<Dimension> pageSizes = new Pair<>(new Dimension(), new Dimension());

	/**
	 * Constructor
	 */
	public ComparisonView()
	{
		super(new BorderLayout());

		this.model = new ResultModel();

		layoutCalculator = new DiffLayoutMapper(model);

		pageRenderer = new DiffBlockModel(model);

		CachedPagePainter previewCachedPainter = new CachedPagePainter(model, this);

		pagePainter = new DiffOverlayPainter(this, model, previewCachedPainter, pageRenderer, gray167);

		// The preview and the view painter share one cached painter, so pages rendered once serve
		// both.
		this.printPreview = new PreviewPanel(this, new com.inet.pdfc.print.PrintPainter(pageRenderer, layoutCalculator, model, previewCachedPainter), layoutCalculator);

		this.overlapPanel = new ScrollOverlayPanel(this, pagePainter, layoutCalculator) ;

		this.modelAdapter = new ResultHitTester(this);

		// initialize pop-up windows
		this.detailPanel = new DiffGroupPopup(this, pagePainter, pageRenderer, modelAdapter);
		this.contextMenu = new DiffContextMenu(detailPanel, modelAdapter);

		// create comparison view

		this.leftPagePanel = new PagePanel(true);
		this.rightPagePanel = new PagePanel(false);

		this.pageOverlay = new FloatingToolbar(this);

		// register this view for model change updates
		this.model.addChangeListener(this);
		this.model.addChangeListener(modelAdapter);

		// Listeners are attached after the layout, because they reference the panes, viewports and
		// overview bar created there.
		initLayout();
		initListeners();
	}

	/**
	 * Create the components and add them to this container (not the listeners)
	 */
	private void initLayout()
	{
		setOpaque(false);
		// These must run before line 251, because createScrollPane assigns leftViewport and
		// rightViewport.
		leftScrollPane = createScrollPane(leftPagePanel, true);
		rightScrollPane = createScrollPane(rightPagePanel, false);

		textSelection = new TextSelectionManager(this, model);
		pagePainter.setTextSelection(textSelection);

		pagePainter.setSearchController(Repository.get(TextSearchController.class));

		// Both viewports follow one range model driven by the right vertical bar. This keeps left
		// and right scrolling in step.
		SliderRangeModel rangeModel = new SliderRangeModel();
		rightScrollPane.getVerticalScrollBar().setModel(rangeModel);
		new PageIndicator(rightScrollPane.getVerticalScrollBar(), this, layoutCalculator, model);
		rightViewport.setPositionModel(rangeModel);
		leftViewport.setPositionModel(rangeModel);

		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftScrollPane, rightScrollPane);
		splitPane.setContinuousLayout(true);
		splitPane.setOpaque(false);
		splitPane.setUI(new DividerShadowSplitPaneUI(this));
		splitPane.setDividerSize(20);
		splitPane.setResizeWeight(0.5);
		splitPane.setBorder(null);

		JPanel contentPanel = new JPanel(new BorderLayout());

		PDFCLayeredPane layerPane = new PDFCLayeredPane(new Insets(0, 0, 0, 0));
		layerPane.add(splitPane);
		// Add zoom tooltip (pointer info, like "50%", which shows up when zooming)
		layerPane.add(new ZoomTooltip(this), Integer.valueOf(50));
		// Add Preview label (top-left corner info while view is in preview mode)
		layerPane.add(new PreviewLabelPanel(this), Integer.valueOf(60));
		// Add the page overlay buttons and slider
		layerPane.add(pageOverlay, Integer.valueOf(100));
		contentPanel.add(layerPane, BorderLayout.CENTER);

		SettingsShadowPanel shadowPanel = new SettingsShadowPanel(this);
		settingsPanel = new SettingsBar(model, this);
		Repository.put(Repository.Key.toKey(SettingsBar.class), settingsPanel);
		shadowPanel.add(settingsPanel, BorderLayout.CENTER);
		contentPanel.add(shadowPanel, BorderLayout.WEST);

		add(contentPanel, BorderLayout.CENTER);

		// The following adds keyboard shortcut to toggle compare mode
		getInputMap(WHEN_IN_FOCUSED_WINDOW).put( KeyStroke.getKeyStroke(KeyEvent.VK_1, 0), "sAction1" );
		getActionMap().put( "sAction1", new AbstractAction()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				if(overlapActive)
				{
					setOverlayAlpha(0);
					pageOverlay.showTemporarily();
				}
			}
		});
		getInputMap( WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_2, 0 ), "sAction2" );
		getActionMap().put( "sAction2", new AbstractAction()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				if(overlapActive)
				{
					setOverlayAlpha(1);
					pageOverlay.showTemporarily();
				}
			}
		} );
		getInputMap( WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_PAGE_DOWN, 0 ), "pageDownAction" );
		getActionMap().put( "pageDownAction", new AbstractAction()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				JScrollBar scrollBar = rightScrollPane.getVerticalScrollBar();
				// Paging moves only the right bar; the left side follows through the shared range
				// model.
				scrollBar.getModel().setValue(scrollBar.getModel().getValue() + scrollBar.getBlockIncrement(1));
			}
		} );
		getInputMap( WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_PAGE_UP, 0 ), "pageUpAction" );
		getActionMap().put( "pageUpAction", new AbstractAction()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				JScrollBar scrollBar = rightScrollPane.getVerticalScrollBar();
				scrollBar.getModel().setValue(scrollBar.getModel().getValue() - scrollBar.getBlockIncrement(-1));
			}
		} );
		getInputMap( WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_DOWN, 0 ), "downAction" );
		getActionMap().put( "downAction", new AbstractAction()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				JScrollBar scrollBar = rightScrollPane.getVerticalScrollBar();
				scrollBar.getModel().setValue(scrollBar.getModel().getValue() + scrollBar.getUnitIncrement(1));
			}
		} );
		getInputMap( WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_UP, 0 ), "upAction" );
		getActionMap().put( "upAction", new AbstractAction()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				JScrollBar scrollBar = rightScrollPane.getVerticalScrollBar();
				scrollBar.getModel().setValue(scrollBar.getModel().getValue() - scrollBar.getUnitIncrement(-1));
			}
		} );
		final DiffNavigator navigator = new DiffNavigator(this, pageRenderer, layoutCalculator, rightScrollPane.getVerticalScrollBar());
		getInputMap( WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_RIGHT, 0 ), "rightAction" );
		getActionMap().put( "rightAction", new AbstractAction()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				navigator.selectNextGroup();
			}
		} );
		getInputMap( WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_LEFT, 0 ), "leftAction" );
		getActionMap().put( "leftAction", new AbstractAction()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				navigator.selectPreviousGroup();
			}
		} );
		getInputMap( WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_HOME, 0 ), "homeAction" );
		getActionMap().put( "homeAction", new AbstractAction()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				rightScrollPane.getVerticalScrollBar().getModel().setValue(0);
			}
		} );
		getInputMap( WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_END, 0 ), "endAction" );
		getActionMap().put( "endAction", new AbstractAction()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				JScrollBar scrollBar = rightScrollPane.getVerticalScrollBar();
				scrollBar.getModel().setValue(scrollBar.getModel().getMaximum());
			}
		} );
		getInputMap( WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), "showDetailsAction" );
		getActionMap().put( "showDetailsAction", new AbstractAction()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				DiffBlock selected = (pageRenderer.getSelectedBlock());
				if(selected != null)
					detailPanel.showForMarker( selected, true );
			}
		} );
		getInputMap( WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ), "searchAction" );
		getActionMap().put( "searchAction", new AbstractAction()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				TextSearchController searchController = Repository.get(TextSearchController.class);
				searchController.applySettings();
			}
		} );
		getInputMap( WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() ), "printPAction" );
		getActionMap().put( "printPAction", new AbstractAction()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				SettingsBar compareSettingsBar = Repository.get(SettingsBar.class);
				compareSettingsBar.removePanel(ExportPanel.class);
			}
		} );
		getInputMap( WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), "escapeAction" );
		getActionMap().put( "escapeAction", new AbstractAction()
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				SettingsBar compareSettingsBar = Repository.get(SettingsBar.class);
				if(compareSettingsBar.isOpen())
					compareSettingsBar.setOpen(false);

				// Escape also returns keyboard focus to the compare panel's action button.
				Repository.get(ComparePanel.class).getActionButton().requestFocus();
			}
		} );
	}

	/*package*/ void animateScrollBar(final JScrollBar scrollBar, final int startY, final int endY)
	{
		final DefaultAnimationRunner runner = new DefaultAnimationRunner();

		AbstractAnimation animation = new AbstractAnimation()
		{
			@Override
			public void animate(long currentTime)
			{
				// The fraction of elapsed time sets the value linearly. Example: 0 to 1000 at 150
				// of 300 ms gives 500.
				double position = ((double)currentTime / getDuration());
				int currentValue = (int)(startY + ((endY - startY) * position));

				scrollBar.getModel().setValue(currentValue);
			}
		};

		animation.setDuration(ANIMATION_DURATION);

		animation.addAnimationListener(new AnimationAdapter()
		{
			@Override
			public void animationFinished()
			{
				// The end value is set exactly, since the last frame may stop short of the full
				// duration.
				scrollBar.getModel().setValue(endY);
			}
		});

		runner.addAnimation(animation);
		runner.start();
	}

	public boolean isOverlapActive()
	{
		return overlapActive;
	}

	/**
	 * Switches between split view and overlap view.
	 *
	 * @param overlap
	 */
	public void setOverlapActive(boolean overlap)
	{
		// Calling this with the state already set toggles the overlay alpha instead of switching
		// views.
		if(overlapActive != overlap)
		{
			// The fit zoom before switching is captured now. After the layout change the scroll
			// value is scaled by new/old zoom, so the same content stays at the top. Example: fit
			// 0.8 split, 1.6 overlap, value 1000 becomes 2000.
			final double originalZoom = computeFitZoom();

			final Component originalScrollRight = rightScrollPane.getViewport().getView(); // might be null or preview panel

			// Only switch the shown view if no preview is shown.
			if(originalScrollRight == rightPagePanel || originalScrollRight == overlapPanel)
			{
				showPrintPreview(overlap ? overlapPanel : null);
				overlapActive = overlap;

				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						double newZoom = computeFitZoom();
						double factor = newZoom / originalZoom;

						JScrollBar scrollBar = rightScrollPane.getVerticalScrollBar();
						scrollBar.getModel().setValue((int)((double)scrollBar.getModel().getValue() * factor));

						invalidate();
						getPagePanel(true).invalidate();
						getPagePanel(false).invalidate();
					}
				});

				if(!overlap)
					splitPane.setDividerLocation((splitPane.getWidth() - 30 + splitPane.getDividerSize()) / 2);

			}
			else
			{
				// a preview is shown, only remember the state
				overlapActive = overlap;
			}
			// This fires even when a preview is shown and the state is only remembered.
			firePropertyChange("prop_overlapstate", !overlap, overlap);
		}
		else
			toggleOverlay();
	}

	/**
	 * Create a basic scroll pane with a limited scroll increment.
	 *
	 * @param component
	 * @param left
	 * @return
	 */
	/*package*/ JScrollPane createScrollPane(Component component, final boolean left)
	{
		// the left pane has no vertical scroll bar, its scrolling is synchronized with the right scroll pane
		final int barPolicy = left ? JScrollPane.VERTICAL_SCROLLBAR_NEVER : JScrollPane.VERTICAL_SCROLLBAR_ALWAYS;
		// Ctrl+wheel is sent to this view's wheel listeners for zooming and consumed. The left
		// pane has no vertical bar, so its wheel events go to the right pane and both scroll
		// together.
		final JScrollPane scrollPane = new JScrollPane(component, barPolicy, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS) {
			/** {@inheritDoc} */
			@Override
			protected void processMouseWheelEvent(MouseWheelEvent e)
			{
				// Zooming needs to be handled globally, not by each scrollPane
				if(e.isControlDown())
				{
					// convert the MouseWheelEvent
					MouseWheelEvent mwe = (MouseWheelEvent)SwingUtilities.convertMouseEvent( e.getComponent(), e, ComparisonView.this);

					// distribute the event e to the MouseWheelListener
					MouseWheelListener[] wheelListeners = ComparisonView.this.getMouseWheelListeners();
					for( MouseWheelListener mwListener : wheelListeners )
					{
						mwListener.mouseWheelMoved(mwe);
					}
					e.consume();
				}
				else if(left) // synchronize scrolling with the right page panel
				{
					// convert the MouseWheelEvent
					MouseWheelEvent mwe = (MouseWheelEvent)SwingUtilities.convertMouseEvent( e.getComponent(), e, rightScrollPane);

					// distribute the event e to the MouseWheelListener
					MouseWheelListener[] wheelListeners = rightScrollPane.getMouseWheelListeners();
					for( MouseWheelListener mwListener : wheelListeners )
					{
						mwListener.mouseWheelMoved(mwe);
					}
				}
				else
					super.processMouseWheelEvent(e);
			}
		};
		// The viewport fields are set here, so both panes must be created before the shared range
		// model is assigned in initLayout.
		ZoomViewport viewport = new ZoomViewport(this, component);
		if(left)
			leftViewport = viewport;
		else
			rightViewport = viewport;
		scrollPane.setViewport(viewport);
		scrollPane.setBorder( null );

		if(left)
			scrollPane.setMinimumSize(new Dimension(0, 0));
		else
			scrollPane.setMinimumSize(new Dimension(30, 0));

		scrollPane.getVerticalScrollBar().setUnitIncrement( 50 );
		if(!left)
		{
			scrollPane.getVerticalScrollBar().setBackground(lightText);
			scrollPane.getVerticalScrollBar().setForeground(darkGray);
			overviewBar = new DiffOverviewPanel(layoutCalculator, model);
			overviewBar.setBackground(Color.LIGHT_GRAY);
			scrollPane.getVerticalScrollBar().setUI( new PDFCVerticalScrollBarUI(overviewBar) );
		}
		scrollPane.getHorizontalScrollBar().setBackground(lightText);
		scrollPane.getHorizontalScrollBar().setForeground(darkGray);
		scrollPane.getHorizontalScrollBar().setUI( new PDFCHorizontalScrollBarUI(left ? PDFCHorizontalScrollBarUI.SHADOW.left : PDFCHorizontalScrollBarUI.SHADOW.right) );
		scrollPane.getHorizontalScrollBar().setUnitIncrement( 50 );
		scrollPane.setCorner( JScrollPane.LOWER_RIGHT_CORNER, new ShadowPanel() );
		return scrollPane;
	}

	/**
	 * Create listeners for various user interactions: mouse click on highlight, zooming, scrolling, etc.
	 */
	private void initListeners()
	{
		// Scroll listeners
		rightScrollPane.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener()
		{
			@Override
			public void adjustmentValueChanged(AdjustmentEvent e)
			{
				// In split mode the divider shadow is repainted and the left panel is re-placed to
				// follow the right side on each scroll.
				if(isOverlapActive())
				{
					rightScrollPane.getVerticalScrollBar().revalidate();
				}
				else
				{
					((BasicSplitPaneUI)splitPane.getUI()).getDivider().repaint();
					leftPagePanel.update();
				}

				// The detail popup is hidden only once a track adjustment is finished, not while
				// dragging.
				if(!e.getValueIsAdjusting() && e.getAdjustmentType() == AdjustmentEvent.TRACK)
					detailPanel.hideIfOutOfView();
			}
		});

		MouseInputAdapter overviewListener = new MouseInputAdapter()
		{
			private Point pressPoint = null;
			private int startValue;


			@Override
			public void mousePressed(MouseEvent e)
			{
				pressPoint = e.getPoint();
				startValue = rightScrollPane.getVerticalScrollBar().getValue();
			}

			@Override
			public void mouseClicked(MouseEvent e)
			{
				// The click height maps proportionally onto the scroll range, then half the
				// visible amount is removed to center the view. Example: height 500, click 250,
				// maximum 10000, visible 1000 gives 4500.
				int y = (int)((float)(e.getPoint().y) / overviewBar.getHeight() * rightScrollPane.getVerticalScrollBar().getMaximum());
				y = Math.max(0, y - rightScrollPane.getVerticalScrollBar().getVisibleAmount()/2);
				rightScrollPane.getVerticalScrollBar().setValue(y);
			}

			@Override
			public void mouseMoved(MouseEvent e)
			{
				// Ignore movements over the floating toolbar
				Point point = e.getLocationOnScreen();
				SwingUtilities.convertPointFromScreen(point, pageOverlay);
				if(pageOverlay.contains(point))
					return;

				// No hovering while the search is active
				TextSearchController searchController = Repository.get(TextSearchController.class);
				if(searchController.isViewActive())
					return;

				// Hover the marker/block that "belongs" to the Overview rectangle (ScrollBar)

				DiffBlock oldSelected = pageRenderer.getSelectedBlock();
				// The selection is cleared and then set again by getGroupPageName as a side
				// effect. The split pane is repainted only if the selection changed.
				pageRenderer.setSelectedBlock(null);
				DiffGroup group = overviewBar.findGroupAt(e.getY());

				ComponentPopup popup = ComponentPopup.getInstance();

				if(group != null)
				{
					String pages = getGroupPageName(group);
					Component component = e.getComponent();
					String message = ComponentPopup.toHtml(new ComponentPopup.TableRows().add(Messages.getMsg("Label.Differences"), pages));
					popup.showText(e.getXOnScreen(), e.getYOnScreen(), component, message);
					setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ));
				}
				else
				{
					popup.hide();
					setCursor(Cursor.getDefaultCursor());
				}

				if(oldSelected != pageRenderer.getSelectedBlock())
					splitPane.repaint();
			}

			@Override
			public void mouseExited( MouseEvent e )
			{
				setCursor(Cursor.getDefaultCursor());
			};

			@Override
			public void mouseDragged(MouseEvent e)
			{
				// The drag distance is scaled from pixels to scroll units relative to the press
				// value.
				rightScrollPane.getVerticalScrollBar().setValue(startValue + (((e.getPoint().y-pressPoint.y)) * rightScrollPane.getVerticalScrollBar().getMaximum() / getHeight()));
			}
		};

		overviewBar.addMouseListener(overviewListener);
		overviewBar.addMouseMotionListener(overviewListener);

		// View layout listeners
		addMouseWheelListener(new MouseWheelListener()
		{
			public void mouseWheelMoved(MouseWheelEvent e)
			{
				// Zooming
				if(e.isControlDown())
				{
					// Ctrl+wheel ends fit mode. A negative rotation zooms in.
					zoomBy(e.getWheelRotation() < 0, true);
					autoZoom = false;
				}
			}
		});

		// Click to select highlight marker
		PageMouseListener clickHandler = new PageMouseListener(this, pagePainter, pageRenderer, modelAdapter, detailPanel, contextMenu, true);
		leftPagePanel.addMouseListener(clickHandler);
		leftPagePanel.addMouseMotionListener(clickHandler);

		SelectionMouseListener leftSelection;
		leftSelection = new SelectionMouseListener(this, true, leftViewport); // left = T
		leftPagePanel.addMouseListener(leftSelection);
		leftPagePanel.addMouseMotionListener(leftSelection);

		clickHandler = new PageMouseListener(this, pagePainter, pageRenderer, modelAdapter, detailPanel, contextMenu, false);
		rightPagePanel.addMouseListener(clickHandler);
		rightPagePanel.addMouseMotionListener(clickHandler);

		SelectionMouseListener rightSelection;
		rightSelection = new SelectionMouseListener(this, false, rightViewport); // left = F
		rightPagePanel.addMouseListener(rightSelection);
		rightPagePanel.addMouseMotionListener(rightSelection);

		PageMouseListener overlapClickHandler;
		overlapClickHandler = new PageMouseListener(this, pagePainter, pageRenderer, modelAdapter, detailPanel, contextMenu, false);
		overlapPanel.addMouseListener(overlapClickHandler);
		overlapPanel.addMouseMotionListener(overlapClickHandler);

		SelectionMouseListener overlapSelection;
		// The overlap panel uses the right viewport and the right-side setting for selection.
		overlapSelection = new SelectionMouseListener(this, false, rightViewport); // left = F
		overlapPanel.addMouseListener(overlapSelection);
		overlapPanel.addMouseMotionListener(overlapSelection);

		// Copy text
		getInputMap( WHEN_FOCUSED ).put(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "copyTextAction");
		getActionMap().put("copyTextAction", new CopyAction());
	}

	/**
	 * Returns the tooltip of the block that contains the given group and selects that block.
	 *
	 * @param group
	 * @return the tooltip of the block, or "unknown"
	 */
	private String getGroupPageName(DiffGroup group)
	{
		for(DiffBlock block: pageRenderer.getBlocks())
		{
			for(DiffGroup childGroup: block.getGroups())
			{
				// Groups are matched by identity. The matching block also becomes the selected
				// block.
				if(childGroup == group)
				{
					pageRenderer.setSelectedBlock(block);
					return block.getTooltip();
				}
			}
		}
		return "unknown";
	}

	public JSplitPane getSplitPane()
	{
		return splitPane;
	}

	/**
	 * Get one of the page panels
	 * @param left <code>true</code> to get the left page panel
	 * @return
	 */
	public PagePanel getPagePanel(boolean left)
	{
		return left ? leftPagePanel : rightPagePanel;
	}

	public JScrollPane getScrollPane(boolean left)
	{
		return left ? leftScrollPane : rightScrollPane;
	}


	/**
	 * Show the print preview on the right side (in place of the page panel).
	 *
	 * @param previewPanel the preview panel to use, or null to fall back.
	 */
	public void showPrintPreview(JComponent previewPanel)
	{
		// A preview that is already showing is ignored. So is a revert when the split pane is
		// still attached.
		if(previewPanel != null && previewPanel.isShowing()) // ignore double set
			return;
		if(previewPanel == null && splitPane.getParent() != null) // ignore double revert
			return;

		final JScrollPane scrollRight = rightScrollPane;
		// The scroll position is saved and restored after the swap, once the new layout is done.
		final int offsetY = scrollRight.getVerticalScrollBar().getValue();
		if(previewPanel != null)
		{
			scrollRight.getViewport().setView(previewPanel);
			scrollRight.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

			splitPane.remove(scrollRight);

			Container parent = splitPane.getParent();
			if(parent != null)
			{
				parent.remove(splitPane);
				parent.add(scrollRight, BorderLayout.CENTER);
			}
		}
		else
		{
			scrollRight.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
			scrollRight.getViewport().setView(rightPagePanel);

			Container parent = scrollRight.getParent();
			parent.remove(scrollRight);
			splitPane.setRightComponent(scrollRight);
			parent.add(splitPane, BorderLayout.CENTER);
			splitPane.invalidate();
		}

		boolean show = previewPanel == getPrintPreview();
		firePropertyChange("prop_print_preview", !show, show);
		// The divider is centered later because the split pane width is known only after
		// revalidation. Example: width 1050, divider 20 gives (1050 - 30 - 20) / 2 = 500.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				if(splitPane.getParent() != null)
				{
					// center the divider
					splitPane.setDividerLocation((splitPane.getWidth() - 30 - splitPane.getDividerSize()) / 2);
				}
				scrollRight.getVerticalScrollBar().setValue(offsetY);
			}
		});
		// RE-layout
		revalidate();
		repaint();
	}

	public ResultModel getModel()
	{
		return model;
	}

	/**
	 * Repaints the whole view if the change is in visible range.
	 *
	 * @param changeInfo
	 * @param viewY
	 * @param left
	 * @return {@code true} iff the update should be finished, {@code false} to continue in case viewY is partially on the next page.
	 */
	private boolean repaintIfAffected(ResultModel.ChangeInfo changeInfo, Point viewY, boolean left)
	{
		ResultPage page = model.getPageAt(viewY, left);
		if(page != null && changeInfo.isAffected(page.getPageIndex(), left))
		{
			repaint(); // intersecting with visible area => repaint all
			return true;
		}

		return false;
	}

	@Override
	public void modelChanged(ResultModel.ChangeInfo changeInfo)
	{
		// Do a partial repaint, this only works if no page changes its size
		if(changeInfo.getType() == ResultModel.STATE_CHANGE_TYPE.HIGHLIGHT_UPDATE)
		{
			Dimension leftSize = new Dimension(pageSizes.get(true));
			// The changed range is widened by one page before its start and capped at
			// getMaxPageCount(). The cached maxima only ever grow here.
			int startIndex = Math.max(0, changeInfo.getStartL()-1);
			int endIndex = Math.min(model.getMaxPageCount(), Math.max(0, changeInfo.getEndL()));
			for(int i = startIndex; i < endIndex; ++i)
			{
				ResultPage page = model.getPage(i, true);

				leftSize.width = Math.max(page.getWidth(), leftSize.width);
				leftSize.height = Math.max(page.getHeight(), leftSize.height);
			}

			Dimension rightSize = new Dimension(pageSizes.get(false));
			startIndex = Math.max(0, changeInfo.getStartR()-1);
			endIndex = Math.min(model.getMaxPageCount(), Math.max(0, changeInfo.getEndR()));
			for(int i = startIndex; i < endIndex; ++i)
			{
				ResultPage page = model.getPage(i, false);

				rightSize.width = Math.max(page.getWidth(), rightSize.width);
				rightSize.height = Math.max(page.getHeight(), rightSize.height);
			}

			// only do a partial repaint if all page sizes are equal
			if(leftSize.equals(pageSizes.get(true)) && rightSize.equals(pageSizes.get(false)))
			{
				// first visible area
				Point viewPoint = leftScrollPane.getViewport().getViewPosition();
				if(repaintIfAffected(changeInfo, viewPoint, true))
					return;

				// last visible area
				viewPoint.translate(0, leftScrollPane.getViewport().getHeight());
				if(repaintIfAffected(changeInfo, viewPoint, true))
					return;

				// first visible area
				viewPoint = rightScrollPane.getViewport().getViewPosition();
				if(repaintIfAffected(changeInfo, viewPoint, false))
					return;

				// last visible area
				viewPoint.translate(0, rightScrollPane.getViewport().getHeight());
				if(repaintIfAffected(changeInfo, viewPoint, false))
					return;

				// not in visible area
				return;
			}

			// page sizes were updated, maximize the cached maximum
			pageSizes.set(true, leftSize);
			pageSizes.set(false, rightSize);

			// fall back to non-partial repaint
			repaint();
			return;
		}
		else
		{
			// refresh the offsets of the pages, then trigger the various components on which the actual change lies
			boolean cleared = changeInfo.getType() == ResultModel.STATE_CHANGE_TYPE.CLEARED;
			// The layout works in unzoomed units, so the viewport height is divided by the zoom.
			// Example: 800 px at 200% gives 400.
			layoutCalculator.update((int)Math.round(getViewportHeight() / getZoom()));
			overviewBar.setTotalLines(layoutCalculator.getTotalHeight());

			if(cleared)
				updateGUI(); // page layout will be changing, repaint.
			else
			{
				// recalculate the maximal page dimensions once the comparison is completed
				if(changeInfo.getType() == ResultModel.STATE_CHANGE_TYPE.COMPLETED)
				{
					// This starts at 1×1 so the cached sizes are never zero even if all pages
					// report zero size.
					Dimension leftSize = new Dimension(1, 1);
					Dimension rightSize = new Dimension(1, 1);

					for(int i = 0; i < model.getMaxPageCount(); i++)
					{
						ResultPage page = model.getPage(i, true);
						ResultPage page2 = model.getPage(i, false);
						leftSize.width = Math.max(page.getWidth(), leftSize.width);
						leftSize.height = Math.max(page.getHeight(), leftSize.height);
						rightSize.width = Math.max(page2.getWidth(), rightSize.width);
						rightSize.height = Math.max(page2.getHeight(), rightSize.height);
					}

					pageSizes = new Pair<>(leftSize, rightSize);
				}

				// Inside this block "model" is the scroll bar's range model and hides the result
				// model field. The restore request keeps the scroll position while the bar's range
				// changes.
				SliderRangeModel model = (SliderRangeModel)(rightScrollPane.getVerticalScrollBar().getModel());
				model.requestValueRestore();
				rightScrollPane.getVerticalScrollBar().revalidate();

				// relayout component
				leftPagePanel.revalidate();
				rightPagePanel.revalidate();
			}
		}

		// Search
		TextSearchController searchController = Repository.get(TextSearchController.class);
		searchController.onModelStateChanged(new TextSearch(model, searchController), changeInfo.getType());

		// If the filter for pages with differences leaves no page visible, switch to fit-to-width.
		if(changeInfo.getType() == ResultModel.STATE_CHANGE_TYPE.FILTER_CHANGE)
		{
			if(changeInfo.getChangedFilter() == DiffGroup.GroupType.OnlyPagesWithDiffs)
			{
				// check if the filter removes all content
				if(model.isTypeVisible(DiffGroup.GroupType.OnlyPagesWithDiffs)) // only check if showing pages with diffs
				{
					// A page index counts if a real page exists on either side. When none remains,
					// the view switches to fit-to-height so the empty area is still sized.
					int count = 0;
					for(int i = 0; i < model.getMaxPageCount(); i++)
					{
						if(PageLayout.isRealPage(model.getPage(i, true)))
							count++;
						else if(PageLayout.isRealPage(model.getPage(i, false)))
							count++;
					}
					// no visible content
					if(count == 0)
						this.setFitMode(true);
				}
			}

			repaint();
		}
	}

	/**
	 * Update all components and repaint.
	 */
	private void updateGUI()
	{
		if(isOverlapActive())
		{
			overlapPanel.update();
			overlapPanel.invalidate();
			rightScrollPane.invalidate();
			rightScrollPane.validate();
		}
		else
		{
			leftPagePanel.update();
			rightPagePanel.update();
			leftPagePanel.invalidate();
			rightPagePanel.invalidate();

			((BasicSplitPaneUI)splitPane.getUI()).getDivider().repaint();

			leftScrollPane.invalidate();
			rightScrollPane.invalidate();
			leftScrollPane.validate();
			rightScrollPane.validate();
		}
		repaint();
	}

	public class PagePanel extends JPanel
	{
		/**
		 * True if this panel is the left one
		 */
		private final boolean left;

		public PagePanel(boolean left)
		{
			// A null layout is used; children are not laid out, and size comes from
			// getPreferredSize.
			super(null);
			this.left = left;
			setDoubleBuffered(false);
		}

		@Override
		protected void paintComponent(Graphics g)
		{
			try
			{
				Rectangle visibleRect = getVisibleRect();
				pagePainter.fillBackground((Graphics2D)g, visibleRect);
				pagePainter.paint((Graphics2D)g, visibleRect, left, true, Repository.get(AnimatedFrame.class).isHandlerBusy());
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}

		@Override
		public void setBounds(int x, int y, int width, int height)
		{
			int viewHeight = getParent().getHeight();
			int compViewHeight = ComparisonView.this.getScaledWidth(left);
			int previousY = getY();
			// The panel's y is minus the scroll position. It is shifted by an offset from the
			// layout mapper, taken at one third down the viewport, so content of the next page
			// appears sooner. The offset is then clamped so the document end never rises above the
			// viewport bottom and the panel never moves below the top (offset ≤ -y).
			if(viewHeight > compViewHeight) // view bigger than component, no need to offset
				y = 0;
			else
			{
				// shift component down when scrolling to rather show the content of the next page.
				int offset = layoutCalculator.mapPosition(-y + viewHeight / 3, left, getZoom());
				if(-y + viewHeight - offset > compViewHeight) // shift up by the amount needed to move component down
					offset = Math.max(offset, -y + viewHeight - compViewHeight);
				else if(-y < offset)
					offset = -y;
				y += offset;
			}
			// When the position did not change, the panel is repainted explicitly, because the
			// content shift may still differ.
			if(previousY == y)
				repaint();

			// if the actual scrollpane is greater than component (because we don't have enough pages) keep the scrollpane visible by resizing
			if(height < viewHeight)
			{
				height = viewHeight;
			}

			super.setBounds(x, y, width, height);
		}

		/**
		 * return the size of all pages, not taking the zoom factor into account.
		 *
		 * @return
		 */
		public Dimension getPagesSize()
		{
			if(!model.isEmpty())
			{
				// maximal document width is max page width
				// maximal document height is document height as already calculated
				float maxWidth = 0;
				for(int i = 0, nMaxPageCount = model.getMaxPageCount(); i < nMaxPageCount; i++)
				{
					ResultPage page = model.getPage(i, left);
					// Pages are valid only up to the first page with a width ≤ 0. Later pages are
					// not measured.
					if(page.getWidth() <= 0) // pages are only valid up to the first invalid page
						break;
					maxWidth = Math.max(maxWidth, Math.max(maxWidth, page.getWidth()));
				}

				/*
				 * don't add page size, offset as this is already added by the layoutCalculator
				 */
				Dimension dim = new Dimension((int)(maxWidth), layoutCalculator.getTotalHeight());
				return dim;
			}
			return super.getPreferredSize();
		}

		/**
		 * return the preferred size for this component. We calculate this from the total size of all pages, combined them
		 * with the zoom ratio, or the size of the parent if the model is empty.
		 */
		@Override
		public Dimension getPreferredSize()
		{
			if(!model.isEmpty())
			{
				Dimension dim = getPagesSize();
				dim.width = (int)(dim.width * getZoom());
				dim.height = (int)(dim.height * getZoom());
				return dim;
			}
			Container parent = getParent();
			if(parent != null)
				return parent.getSize();
			return super.getPreferredSize();
		}

		/**
		 * Returns true if this panel is on the left side of the model.
		 * @return
		 */
		public boolean isLeft()
		{
			return left;
		}

		public void update()
		{
			// A synthetic resize event is sent so that component listeners recompute as after a
			// real resize.
			processComponentEvent(new ComponentEvent(this, ComponentEvent.COMPONENT_RESIZED));
		}
	}

	/**
	 * Recalculate the document layout, then update all components.
	 *
	 * @param force_update true to forces a layout update, independent if the sizes have changed.
	 */
	public void refreshLayout(boolean force_update)
	{
		layoutCalculator.update((int)Math.round(getViewportHeight() / getZoom()));
		overviewBar.setTotalLines(layoutCalculator.getTotalHeight());

		if(force_update)
			updateGUI();
		else
		{
			// use scrollBar value restore when resizing the scroll bar
			SliderRangeModel model = (SliderRangeModel)(rightScrollPane.getVerticalScrollBar().getModel());
			model.requestValueRestore();

			// relayout component
			leftPagePanel.invalidate();
			rightPagePanel.invalidate();
		}
	}

	public int getViewportHeight()
	{
		return rightViewport.getHeight();
	}

	/**
	 * Toggle the text overlap mode. Handles the View button.
	 */
	public void toggleOverlay()
	{
		// Toggle overlay on/off.
		if(overlapPanel.getOverlapAlpha() < 1.0f)
		{
			setOverlayAlpha(1.0f);
		}
		else
		{
			setOverlayAlpha(0.0f);
		}
	}

	/**
	 * Set the alpha transparency of the overlap panel, the print preview and the toolbar
	 * @param alpha 0-1 range
	 */
	private void setOverlayAlpha(float alpha)
	{
		overlapPanel.setOverlapAlpha(alpha);
		printPreview.setOverlapAlpha(alpha);
		if(pageOverlay != null)
			pageOverlay.setZoomFraction(alpha);
	}

	/**
	 * Return the alpha transparency currently setup in the View
	 * @return
	 */
	public float getOverlayAlpha()
	{
		return overlapPanel.getOverlapAlpha();
	}

	@Override
	public double getZoom()
	{
		// In fit mode the zoom is recomputed on every call from the current sizes.
		if(!autoZoom)
			return zoomFactor;
		return computeFitZoom();
	}

	public int getScaledWidth(boolean left)
	{
		return (int)(layoutCalculator.getDocumentHeight(left) * getZoom());
	}

	@Override
	public int findPageIndex(int width, boolean left, boolean retrieveFixAlign)
	{
		ZoomViewport viewport = (left && !isOverlapActive() ? leftViewport : rightViewport);
		Rectangle rect = viewport.getViewRect();
		double zoom = getZoom();

		if(retrieveFixAlign)
		{
			// height of the longer document
			int modelWidth = Math.max(layoutCalculator.getDocumentHeight(true), layoutCalculator.getDocumentHeight(false));

			// layout not calculated yet, do it now
			if(modelWidth == 0 && model.getPage(0, left) != null)
			{
				layoutCalculator.update((int)Math.round(getViewportHeight() / zoom));
				overviewBar.setTotalLines(layoutCalculator.getTotalHeight());
				modelWidth = Math.max(layoutCalculator.getDocumentHeight(true), layoutCalculator.getDocumentHeight(false));
			}

			// center vertically if the document is smaller than the view
			double scaledModelWidth = modelWidth*zoom;
			// This centers the document vertically when it is shorter than the view. Example: view
			// 800, longer document 500 at zoom 0.8 gives (800 - 400) / 2 = 200.
			return (int)Math.round(rect.height > scaledModelWidth ? ((rect.height - scaledModelWidth) / 2) : 0);
		}
		else
		{
			ResultPage page = model.getPage(width, left);
			double pageWidth = (page != null ? page.getWidth() : 0);

			// center the page horizontally
			double diffToWidth = pageSizes.get(left).width - pageWidth;
			double scaledWidth = pageWidth*zoom;
			double scaledDiff = diffToWidth*zoom;
			double paintStartX = scaledWidth + scaledDiff;

			double xOffset = rect.getWidth() > paintStartX ? (rect.getWidth() - paintStartX) / 2 : 0;

			return (int)Math.round(xOffset + scaledDiff / 2);// center align
		}
	}

	/**
	 * Calculate the zoom to fit the width.
	 * @return
	 */
	private double computeFitZoom()
	{
		// With an empty model the fit zoom is 1.0, so layout code never divides by zero page
		// sizes.
		if(model.isEmpty())
			return 1.0;

		// overlay or preview => full width, side => half width (so both sides are visible)
		Component c = rightScrollPane.getViewport().getView();
		double width;
		double modelWidth;
		double pageHeight;
		boolean singleView = overlapActive; // begin with the overlap state

		if(c == rightPagePanel || c == overlapPanel)
		{
			// Size is max width/height of pages
			Dimension pageSizeLeft = pageSizes.get(true);
			Dimension pageSizeRight = pageSizes.get(false);

			modelWidth = Math.max(pageSizeLeft.width, pageSizeRight.width);
			pageHeight = Math.max(pageSizeLeft.height, pageSizeRight.height);
		}
		else
		{
			Dimension pageSize = printPreview.getPageSize();
			int gap = printPreview.getGap();

			// A preview column holds a page plus a gap on both sides horizontally, but only one
			// gap vertically.
			modelWidth = pageSize.width + 2*gap;
			pageHeight = pageSize.height + 1*gap;

			singleView = true;
		}

		// Side by side, each column gets half the split width minus 25 px. Example: split 1000 px,
		// widest page 595 gives (500 - 25) / 595 ≈ 0.80. Overlap or preview uses the full right
		// viewport width.
		width = singleView
				? (double)rightViewport.getWidth() / modelWidth
				: (double)(splitPane.getWidth() / 2 - 25) / modelWidth;

		// same for height, except there is always only one column
		double height = (double)(getScrollPane(false).getViewport().getHeight()) / pageHeight;

		// Fit-to-height takes the smaller of the width and height ratios so a whole page fits. The
		// result is always within MIN_ZOOM..MAX_ZOOM.
		return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, fitToHeight ? Math.min(width, height) : width));
	}

	/**
	 * Set the zoom factor
	 *
	 * @param zoomFactor
	 */
	private void applyZoom(double zoomFactor)
	{
		// Zoom is ignored while there is no result. Values within 0.0444 of 1.0 snap to 100%, for
		// example 0.96 or 1.04 become 1.0.
		if(getModel().isEmpty())
			return;

		// snap to 100% if close to it
		if(Math.abs(zoomFactor - 1.0) < 0.044444444444)
			zoomFactor = 1.0;

		// The old value for the "prop_zoom" event is a percentage, or ZOOM_FIT_WIDTH /
		// ZOOM_FIT_HEIGHT while fit mode was on. Any explicit zoom ends fit mode.
		Integer oldZoom = (int)Math.round(this.zoomFactor * 100);
		if(autoZoom)
			oldZoom = (fitToHeight ? ComparisonView.ZOOM_FIT_HEIGHT : ComparisonView.ZOOM_FIT_WIDTH);
		this.zoomFactor = zoomFactor;
		this.autoZoom = false;
		firePropertyChange("prop_zoom", oldZoom, Integer.valueOf((int)Math.round(this.zoomFactor * 100)));
		updateGUI();
	}

	/**
	 * Set a fit-width or fit-height zoom mode
	 * @param fitToHeight {@code true} to fi the height also, {@code false} to use fit-to-width zoom.
	 */
	public void setFitMode(boolean fitToHeight)
	{
		Integer oldZoom = (int)Math.round(this.zoomFactor * 100);
		if(autoZoom)
			oldZoom = (this.fitToHeight ? ComparisonView.ZOOM_FIT_HEIGHT : ComparisonView.ZOOM_FIT_WIDTH);
		this.autoZoom = true;
		// fit width or fit height
		this.fitToHeight = fitToHeight;
		// trigger zoom change
		firePropertyChange("prop_zoom", oldZoom, this.fitToHeight ? ComparisonView.ZOOM_FIT_HEIGHT : ComparisonView.ZOOM_FIT_WIDTH);
		// re-center the divider as the fit zoom is calculated from the splitpane width
		this.splitPane.setDividerLocation((splitPane.getWidth() - 30 - splitPane.getDividerSize()) / 2);
		updateGUI();
	}

	/**
	 * Trigger a scroll zooming
	 * @param zoomIn <code>true</code> to zoom in
	 * @param animated whether the window is marked as resizing while zooming
	 */
	public void zoomBy(boolean zoomIn, boolean animated)
	{
		if(animated)
		{
			// Only one watcher thread runs at a time. Later zoom steps just push repaintDeadline
			// forward by 120 ms. The thread polls every 20 ms and clears the resizing flag, then
			// repaints, once no step has come for 120 ms.
			if(repaintThread == null || !repaintThread.isAlive())
			{
				repaintThread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						while(System.currentTimeMillis() < repaintDeadline)
						{
							try
							{
								Thread.sleep(20);
							}
							catch(InterruptedException e)
							{
								return;
							}
						}
						Repository.get(WindowResizer.class).setResizing(false);
						repaint();
					}
				});
				repaintThread.start();
			}

			Repository.get(WindowResizer.class).setResizing(true);
			repaintDeadline = System.currentTimeMillis() + 120;
			// The zoom-out step 0.8888… is the inverse of 1.125, so one wheel notch in and one out
			// return to the start: 1.0 × 1.125 × 0.8889 ≈ 1.0, and the snap in applyZoom then
			// makes it exactly 100%. The result is clamped to 25%–400%.
			applyZoom(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, getZoom() * (zoomIn ? 1.125 : 0.88888888888))));
		}
		else
			applyZoom(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, getZoom() * (zoomIn ? 1.125 : 0.88888888888))));
	}

	/**
	 * Programatically set the overlay alpha in percent.
	 *
	 * @param percentage 0-100
	 */
	public void setZoomPercent(int percentage)
	{
		setOverlayAlpha((float)(percentage/100.f));
	}

	@Override
	public void onVisibleAreaChanged(Rectangle bounds)
	{
		int oldHeight = getHeight();
		setBounds(bounds);
		// The layout depends on the viewport height, so it is recomputed only when the height
		// changes.
		if(oldHeight != bounds.height)
		{
			layoutCalculator.update((int)Math.round(getViewportHeight() / getZoom()));
			overviewBar.setTotalLines(layoutCalculator.getTotalHeight());
		}
	}

	/**
	 * Scroll to position the group in the view if the group isn't already inside the visible rect.
	 *
	 * @param group The group to scroll to.
	 * @param left  the element of the group in the left document, or null.
	 * @param right the element of the group in the right document, or null.
	 */
	public void scrollToGroup(DiffGroup group, PagedElement left, PagedElement right)
	{
		// the view position (the top left corner), for both panels
		OffsetRectangle leftView = getPageBounds(true);
		OffsetRectangle rightView = getPageBounds(false);

		// check if the view position is inside the element
		Rectangle leftDrawBounds = null;
		Rectangle rightDrawBounds = null;

		// Without an element, the whole group bounds on both sides are used.
		if(left == null && right == null)
		{
			leftDrawBounds = RectangleUtils.scale(getZoom(), group.getBounds(true));
			rightDrawBounds = RectangleUtils.scale(getZoom(), group.getBounds(false));
		}
		else
		{
			if(left != null)
			{
				leftDrawBounds = RectangleUtils.scale(getZoom(), RectangleUtils.getDrawBounds(left));
				leftDrawBounds.y += model.getPage(left.getPageIndex(), true).getPageOffset() * getZoom();
			}
			if(right != null)
			{
				rightDrawBounds = RectangleUtils.scale(getZoom(), RectangleUtils.getDrawBounds(right));
				rightDrawBounds.y += model.getPage(right.getPageIndex(), false).getPageOffset() * getZoom();
			}
		}


		boolean moveY = true, moveX1 = true, moveX2 = true;

		// Vertical scrolling happens only if a present side's bounds leave its view. Horizontal
		// scrolling happens only for an explicitly given element.
		if((leftDrawBounds == null || leftDrawBounds.getMaxY() <= leftView.y + leftView.height && leftDrawBounds.getMinY() >= leftView.y) &&
				(rightDrawBounds == null || rightDrawBounds.getMaxY() <= rightView.y + rightView.height && rightDrawBounds.getMinY() >= rightView.y))
			moveY = false;
		if(leftDrawBounds == null || left == null || leftDrawBounds.getMaxX() <= leftView.x + leftView.width && leftDrawBounds.getMinX() >= leftView.x)
			moveX1 = false;
		if(rightDrawBounds == null || right == null || rightDrawBounds.getMaxX() <= rightView.x + rightView.width && rightDrawBounds.getMinX() >= rightView.x)
			moveX2 = false;

		if(moveY)
		{
			JScrollBar vertBar = rightScrollPane.getVerticalScrollBar();
			// move the scroll bar;
			int sidePadding = leftViewport.getHeight() / 3;

			Map<Integer, List<DiffGroup>> groupsByOffset = layoutCalculator.getGroupsByOffset();

			Set<Integer> offsets = groupsByOffset.keySet();
			List<Integer> sorted = new ArrayList<>(offsets);
			Collections.sort(sorted);

			search:
			for(Integer offset: sorted)
			{
				for(DiffGroup diffGroup: groupsByOffset.get(offset))
				{
					if(diffGroup == group) // use identityEquals
					{
						// found the offset value
						int startValue = vertBar.getModel().getValue();
						// The target puts the group one third down the viewport, scaled to zoom
						// and never negative. position then adds the distance of the given element
						// from the group's top.
						int targetValue = Math.max(0, (int)((offset - sidePadding) * getZoom()));
						double position;
						if(left != null)
							position = leftDrawBounds.y - group.getBounds(true).getY() * getZoom();
						else if(right != null)
							position = rightDrawBounds.y - group.getBounds(false).getY() * getZoom();
						else
							position = 0;
						animateScrollBar(vertBar, startValue, targetValue + (int)position);
						break search;
					}
				}
			}
		}

		// auto-scroll in an animated way to show the element as good as possible
		if(moveX1)
		{
			scrollBarTo(leftView.width, leftScrollPane.getHorizontalScrollBar(), leftDrawBounds);
		}
		if(moveX2)
		{
			scrollBarTo(rightView.width, rightScrollPane.getHorizontalScrollBar(), rightDrawBounds);
		}
	}

	/**
	 * Scroll a page in the given direction (right or left scrollpane and its x value) to show the highlight at the most optimized location.
	 *
	 * @param rect The highlight rect
	 * @param left True to use the leftViewport
	 */
	public void scrollToRect(Rectangle2D rect, boolean left)
	{
		// the view position (the top left corner), for both panels
		OffsetRectangle leftView = getPageBounds(true);
		OffsetRectangle rightView = getPageBounds(false);

		boolean moveY = true, moveX = true;

		// try to move it more into the middle if is almost completely visible
		int padding = 40;
		if(left)
		{
			// A rectangle within 40 px of the top counts as not visible, so it is moved further
			// into the view.
			if(rect.getMaxY() <= leftView.y + leftView.height && rect.getMinY() >= leftView.y + padding)
				moveY = false;
			if(rect.getMaxX() <= leftView.x + leftView.width && rect.getMinX() >= leftView.x)
				moveX = false;
		}
		else
		{
			if(rect.getMaxY() <= rightView.y + rightView.height && rect.getMinY() >= rightView.y + padding)
				moveY = false;
			if(rect.getMaxX() <= rightView.x + rightView.width && rect.getMinX() >= rightView.x)
				moveX = false;
		}


		if(moveY)
		{
			// The scroll target puts the rectangle one third down the viewport, in unzoomed units
			// adjusted by the layout, never below 0.
			int offset = layoutCalculator.adjustOffset((int)(rect.getY() / getZoom()), left);
			// move the scroll bar;
			JScrollBar vertBar = rightScrollPane.getVerticalScrollBar();

			int sidePadding = leftViewport.getHeight() / 3;
			animateScrollBar(vertBar, vertBar.getModel().getValue(), (int)Math.max(0, offset * getZoom() - sidePadding));
		}

		if(moveX)
			scrollBarTo(left ? leftView.width : rightView.width, left ? leftScrollPane.getHorizontalScrollBar() : rightScrollPane.getHorizontalScrollBar(), rect);
	}

	/**
	 * Scroll the view so the return element will be in the center of the view (horizontally)
	 *
	 * @param viewW The viewport width.
	 * @param scrollBar The scrollbar to align
	 * @param rect The highlight rectangle.
	 */
	private void scrollBarTo(int viewW, JScrollBar scrollBar, Rectangle2D rect)
	{
		// sync scroll to center to the middle of the view; center the viewport to the highlights x value
		int startX = (int)(rect.getX() - (double)(viewW - rect.getWidth()) / 2);
		// use scrollbar limiter, as just negative values might be out of range
		animateScrollBar(scrollBar, scrollBar.getModel().getValue(), Math.min(Math.max(0, startX), scrollBar.getMaximum()));
	}

	/**
	 * Return the overlap panel
	 * @return
	 */
	public ScrollOverlayPanel getOverlapPanel()
	{
		return overlapPanel;
	}

	/**
	 * Return the block at the given point, or null if the point is in no bounding rect.
	 * @param left
	 * @return
	 */
	public DiffBlock findPageAt(Point point, boolean left)
	{
		int docX = findPageIndex(0, left, true);
		// The y is made relative to the document by removing the vertical centering offset.
		int yOffset = point.y - docX;

		for(DiffBlock block: pageRenderer.getBlocks())
		{
			Rectangle drawBounds = (left ? block.getLeftBounds() : block.getRightBounds());

			// small blocks are extended to a minimal height of 6
			int padY = (drawBounds.height < 6 && drawBounds.height > 0? (6 - drawBounds.height) / 2 : 0);

			if((drawBounds.y - padY) * getZoom() <= yOffset
					&& (drawBounds.y * getZoom()) + ((padY + drawBounds.height) * getZoom()) >= yOffset)
				return block;
		}
		return null;
	}

	/**
	 * Return the text selection utility
	 * @return
	 */
	public TextSelectionManager getTextSelection()
	{
		return textSelection;
	}

	@Override
	public OffsetRectangle getPageBounds( boolean left )
	{
		// the view position (the top left corner)
		ZoomViewport viewport = (left ? leftViewport : rightViewport); // left or right
		int scrollY = viewport.getViewPosition().y;
		int scrollX = viewport.getViewPosition().x;
		int viewHeight = viewport.getViewRect().height;
		int viewWidth = viewport.getViewRect().width;

		// This mirrors the offset logic in PagePanel.setBounds, so hit testing and painting agree.
		// The returned y is the unshifted document position and offset is the shift applied. Any
		// change here must be made there too.
		int offset = layoutCalculator.mapPosition((int)(scrollY + viewHeight / 3), left, getZoom());
		int compViewHeight = getScaledWidth(left);

		if( compViewHeight <= viewHeight) // view bigger than component, no need to offset
		{
			offset = 0;
			// The document is shorter than the view, so scrollY becomes negative. Example: view
			// 800, scaled document 600 gives scrollY -200.
			scrollY = -(viewHeight - compViewHeight);
		}
		else
		{
			// shift component down when scrolling to rather show the content of the next page.
			if(scrollY + viewHeight - offset > compViewHeight) // shift up by the amount needed to move component down
			{
				offset = Math.max(offset, scrollY + viewHeight - compViewHeight);

				scrollY = scrollY - offset;
				if( viewHeight > compViewHeight )
					offset -= viewHeight - compViewHeight;
			}
			else if(scrollY < offset)
			{
				offset = scrollY;
				scrollY = 0;
			}
			else
			{
				scrollY = scrollY - offset;
				if( viewHeight > compViewHeight )
					offset -= viewHeight - compViewHeight;
			}
		}

		return new OffsetRectangle( scrollX, scrollY, viewWidth, viewHeight, offset );
	}

	@Override
	public int getPageOffset2( int offset, boolean left )
	{
		return 0;
	}

	@Override
	public void setVisibleArea( Rectangle rabge, boolean isRightUsed )
	{
	}

	@Override
	public void errorOcurred(Throwable e, boolean finished, BasePresenter.ERROR_SOURCE errorSource)
	{
		// Errors from background tasks arrive wrapped in ExecutionException; the cause is shown.
		Throwable throwable = (e instanceof ExecutionException ? e.getCause() : e);

		throwable.printStackTrace();

		String details = throwable.getMessage();

		// Shorten the details if too long
		if(details != null && details.length() > 120)
			details = details.substring(0, 120) + "...";

		if(details == null)
			details = Messages.describeException(throwable);

		PdfSource file1 = model.getComparisonParameters().getFirstFile();
		PdfSource file2 = model.getComparisonParameters().getSecondFile();

		Window window = SwingUtilities.getWindowAncestor(Repository.get(HeaderPanel.class));
		String title = Messages.getMsg("Error.Title.Error");
		String msg;

		if(file1 != null && file2 != null)
			msg = Messages.getMsg("Error.ComparingFiles", file1.getName(), file2.getName()) + "\n\n" + details + "\n("+throwable.getClass().getName()+")";
		else
			msg = details;

		ErrorDialog errorDialog = new ErrorDialog(window, title, msg, throwable, finished ? 0 : 1);
		errorDialog.setVisible(true);

		// When the run has finished, the toolbar command goes back to PLAY.
		if(finished)
			Repository.get(ComparePanel.class).setCommand(ToolbarIcon.PLAY);
	}

	public com.inet.pdfc.print.PrintPainter createPrintPainter()
	{
		// This painter gets a new PagePainter rather than the cached one used by the preview.
		return new com.inet.pdfc.print.PrintPainter(pageRenderer, layoutCalculator, model, new PagePainter(model));
	}

	public PreviewPanel getPrintPreview()
	{
		return printPreview;
	}

	public FloatingToolbar getPageOverlay()
	{
		return pageOverlay;
	}
}
