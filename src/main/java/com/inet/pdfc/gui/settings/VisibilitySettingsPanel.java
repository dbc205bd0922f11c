/*
 * Builds the visibility and coloring page as a one-column TableLayout grid of checkbox rows: one
 * for each visible diff group type and two extra options, then a filter section with rows for the
 * filter color settings named in the profile's filter groups. Each checkbox click saves on a
 * SwingWorker while a transparent overlay and a timer block input, and a footer link resets
 * everything to defaults. A ProfileObserver, registered with ProfileManager, the profile and the
 * persistence, shows or hides filter rows by whether the profile's FILTERS string contains their
 * key, and hides the filter header when no filter row is shown.
 */
package com.inet.pdfc.gui.settings;

import com.inet.pdfc.Startup;
import com.inet.pdfc.config.ColorSetting;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.SettingUtil;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.config.UserSettings;
import com.inet.pdfc.config.VisibilitySetting;
import com.inet.pdfc.generator.filter.ISortFilter;
import com.inet.pdfc.generator.filter.ISortFilterFactory;
import com.inet.pdfc.generator.filter.SortFilterVisualization;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.gui.CollapsiblePanel;
import com.inet.pdfc.gui.ComparePanel;
import com.inet.pdfc.gui.ErrorDialog;
import com.inet.pdfc.gui.GUIUtils;
import com.inet.pdfc.gui.Palette;
import com.inet.pdfc.gui.ThemedDialog;
import com.inet.pdfc.gui.config.ProfileChangeAdapter;
import com.inet.pdfc.gui.config.ProfileManager;
import com.inet.pdfc.gui.config.SettingsModel;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.plugin.persistence.PersistenceObserver;
import com.inet.plugin.ServerPluginManager;

import info.clearthought.layout.TableLayout;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.event.MouseInputAdapter;

/**
 * A panel which contains the options for highlighting and coloring.
 */
public class VisibilitySettingsPanel extends AbstractSettingsPanel
{

  /**
   * Built once in the constructor and handed out by createComponent.
   */
  private JComponent rootPanel;

  private JPanel settingsList;

  private UserSettings userSettings;

  /**
   * Keyed by the setting the editor edits, which for a filter row can be the visualization's
   * settings key; update() reapplies user settings to each editor.
   */
  private HashMap<ColorSetting, ColorSettingPanel> colorEditors = new HashMap<ColorSetting, ColorSettingPanel>();

  /**
   * One checkbox per row setting; update() reselects each from the user settings.
   */
  private HashMap<VisibilitySetting, JCheckBox> visibilityBoxes = new HashMap<VisibilitySetting, JCheckBox>();

  private ImageIcon brushIcon;

  /**
   * The latest save; the busy timer reads it, and it is assigned in the same event-thread call
   * that starts the timer, so it is set by the first tick at 500 ms.
   */
  private SwingWorker<Void, Void> saveWorker;

  private JPanel busyOverlay;

  // disables the rows while the saving is still running
  private Timer busyTimer = new Timer( 500, e -> {
    // A Swing Timer repeats by default; once the worker is done each tick does nothing, so rows
    // re-enabled in done() stay enabled.
    if( !saveWorker.isDone() )
    {
      Component[] components = settingsList.getComponents();
      for( Component comp : components )
      {
        // For plain rows the container forwards setEnabled to its checkbox.
        comp.setEnabled( false );
      }
    }
  } );

  /**
   * The JScrollPane that receives the busy overlay on top of the grid.
   */
  private JComponent scrollContainer;

  private JLabel filterHeader;

  /**
   * Created at field init so addVisibilityRow can register filter rows during construction, before
   * observer.update() runs at the end of the constructor.
   */
  private ProfileObserver observer = new ProfileObserver();

  /**
   * Create a new Settings panel
   * 
   * @param host the host which has to be informed about panel changes
   * @param controller the ComparePanel
   */
  public VisibilitySettingsPanel( SettingsHost host, ComparePanel controller )
  {
    super( host, controller );

    // Paints nothing, so the rows stay visible underneath while it covers them.
    busyOverlay = new JPanel()
    {
      @Override
      public void paint( Graphics g )
      {
      }
    };

    // An empty mouse listener makes the overlay the target of mouse events, so clicks stop there
    // instead of reaching the rows below.
    busyOverlay.addMouseListener( new MouseInputAdapter()
    {
    } );

    brushIcon = GUIUtils.getImageIcon( "brush.png" );
    if( brushIcon == null )
    {
      new ErrorDialog( null, "Error", "Icon could't be founded.", null, 0 ).setVisible( true );
    }

    // One FILL column and one PREFERRED row for the header; each later row is inserted before its
    // component is added with the constraint "0,row".
    double[][] size = new double[][]{ { TableLayout.FILL }, { TableLayout.PREFERRED } };
    TableLayout layout = new TableLayout( size );
    this.userSettings = controller.getUserSettings();
    layout.setVGap( 5 );
    settingsList = new ProfileSettingsGrid();
    settingsList.setLayout( layout );
    settingsList.setOpaque( false );
    int row = 0;
    settingsList.add( createLabel( "visibility" ), "0," + row );

    // Copied into an ArrayList because the list from Arrays.asList is fixed size and the following
    // add calls would throw.
    List<VisibilitySetting> filterSettings = new ArrayList<>( Arrays.asList( DiffGroup.GroupType.valuesVisible() ) );
    filterSettings.add( Settings.METAOPTION.ALLOUTLINEMARKER );
    filterSettings.add( Settings.OPTION.ONLYPAGESWITHDIFFS );

    for( VisibilitySetting s : filterSettings )
    {
      row++;
      layout.insertRow( row, TableLayout.PREFERRED );
      addVisibilityRow( s, settingsList, row );
    }

    row++;
    layout.insertRow( row, TableLayout.PREFERRED );

    filterHeader = createLabel( "Filter.Visibilities.h1" );
    settingsList.add( filterHeader, "0," + row );

    // The model reads the current profile, and its Filter category groups decide which filter rows
    // exist and in what order.
    SettingsModel model = new SettingsModel( ProfileManager.getProfile() );
    List<SettingsModel.OptionGroup> checkboxes = model.getGroups( SettingsModel.Category.Filter );

    for( SettingsModel.OptionGroup option : checkboxes )
    {
      // A group gets a row only if its value string equals the name of one of the filter color
      // settings; otherwise s is null and nothing is inserted.
      ColorSetting s = SettingUtil.getFilterSettings().stream().filter( s2 -> option.getValue().toString().equals( s2.name() ) ).findFirst().orElse( null );

      if( s != null )
      {
        row++;
        layout.insertRow( row, TableLayout.PREFERRED );
        addVisibilityRow( s, settingsList, row );
      }
    }

    JPanel mainPanel = new JPanel( new BorderLayout() );
    mainPanel.setOpaque( false );

    JScrollPane scroll = new JScrollPane( settingsList );
    scrollContainer = scroll;
    styleScrollPane( scroll );
    mainPanel.add( scroll, BorderLayout.CENTER );

    new JPanel().setOpaque( false );
    mainPanel.add( createFooter(), BorderLayout.SOUTH );

    this.rootPanel = mainPanel;
    
    // Applies filter-row visibility once before listening, so rows for filters missing from the
    // profile start hidden.
    observer.update();
    // Registered on the manager, the current profile and the persistence, so profile switches,
    // property edits and comparison info all refresh the filter rows.
    ProfileManager.addChangeListener( observer );
    ProfileManager.getProfile().addProfileChangeListener( observer );
    getController().getPersistence().addObserver( observer );
  }

  /**
   *  Create the footer with the reset link.
   */
  private JPanel createFooter()
  {
    // The link's action runs resetSettings on click.
    JLabel res = ThemedDialog.createLinkWithAction( getSettingsText( "gui.visibilities.reset" ), true, getTooltipText( "gui.visibilities.reset" ), this::resetSettings );
    res.setForeground( Palette.royalBlue );

    JPanel footer = new JPanel( new BorderLayout() );
    footer.setOpaque( false );
    footer.add( new CollapsiblePanel.SubSettingsBackground(), BorderLayout.NORTH );
    footer.add( res, BorderLayout.EAST );
    return footer;
  }

  /**
   * Reset all settings to their default value.
   */
  private void resetSettings()
  {
    try
    {
      // If reset throws, neither update() nor applySettings runs and only the error dialog
      // appears.
      userSettings.reset();
      // Refreshes the checkboxes and color editors from the reset values before the comparison is
      // re-rendered.
      update();
      ComparePanel controller = getController();
      controller.applySettings();
    }
    catch( IOException ex )
    {
      String msg = Msg.getMsg( "Gui.setting.error.store.setting.failed" );
      new ErrorDialog( null, "Error", msg, null, 0 ).setVisible( true );
    }
  }

  /**
   * Updates the color editors and check boxes from the user settings.
   */
  public void update()
  {
    // Only the user settings are read here; the filter rows' visibility is handled separately by
    // the observer.
    for( ColorSettingPanel csp : colorEditors.values() )
    {
      csp.applySettings( userSettings );
    }
    for( VisibilitySetting key : visibilityBoxes.keySet() )
    {
      boolean selected = userSettings.isEnabled( key );
      visibilityBoxes.get( key ).setSelected( selected );
    }
  }

  /**
   * Add a new visibility row.
   * 
   * @param setting the accompanying setting
   * @param grid the grid the row feeds into, should be a JPanel with a TableLayout for best results
   * @param row the row in the grid
   */
  private void addVisibilityRow( VisibilitySetting setting, JPanel grid, int row )
  {
    String key = setting.getTranslationKey();
    boolean enabled = userSettings.isEnabled( setting );
    // The checkbox starts from the stored state; the key also selects the tooltip text below.
    JCheckBox checkbox = createCheckBox( key, enabled, true );

    visibilityBoxes.put( setting, checkbox );
    // Every toggle starts a background save with the new checkbox state.
    checkbox.addActionListener( e -> setVisibilityAsync( setting, checkbox.isSelected() ) );
    // setEnabled is forwarded to the checkbox only, which is how the busy timer and done() reach
    // each plain row.
    JPanel container = new JPanel( new BorderLayout() )
    {
      @Override
      public void setEnabled( boolean enabled )
      {
        checkbox.setEnabled( enabled );
      }
    };
    container.setBorder( BorderFactory.createEmptyBorder( 3, 3, 3, 3 ) );

    container.add( checkbox, BorderLayout.CENTER );

    JTextArea tooltipLabel = new JTextArea()
    {
      @Override
      public void paint( Graphics g )
      {
        // Draws the description at half opacity whenever the parent container reports itself
        // disabled.
        if( getParent().isEnabled() )
          super.paint( g );
        else
        {
          // A copy of the graphics keeps the composite from leaking into later painting; the copy
          // is disposed right after.
          g = g.create();
          ( (Graphics2D)g ).setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, .5f ) );
          super.paint( g );
          g.dispose();
        }
      }
    };
    tooltipLabel.setLineWrap( true );
    tooltipLabel.setWrapStyleWord( true );
    tooltipLabel.setFont( tooltipLabel.getFont().deriveFont( 8 ) );
    tooltipLabel.setText( getSettingsText( key + ".tooltip" ) );
    tooltipLabel.setOpaque( false );
    tooltipLabel.setEditable( false );
    tooltipLabel.setBorder( BorderFactory.createEmptyBorder( 0, 20, 0, 0 ) );
    tooltipLabel.setDisabledTextColor( Color.GRAY );

    container.add( tooltipLabel, BorderLayout.SOUTH );

    container.setOpaque( false );

    // showSetting goes to ColorSettingPanel; settings may be swapped for a visualization's key
    // further down.
    boolean showSetting = true;
    VisibilitySetting settings = setting;
    if( setting instanceof Settings.METAOPTION )
      showSetting = false;
    /*
     * Filter options take their texts from the plugin's filter factory or visualization.
     */
    boolean filterExist = false;
    // Plugin lookup by setting name is done only for OPTION settings other than
    // ONLYPAGESWITHDIFFS.
    if( "OPTION".equals( setting.getTyp() ) && !setting.name().equalsIgnoreCase( "ONLYPAGESWITHDIFFS" ) )
    {
      try
      {
        ISortFilterFactory factory = ServerPluginManager.getInstance().getSingleInstanceByName( ISortFilterFactory.class, setting.name(), false );

        if( factory != null )
        {
          tooltipLabel.setText( factory.getFilterTooltip() );
          checkbox.setText( factory.getFilterName() );
          checkbox.setToolTipText( factory.getFilterTooltip() );

          try
          {
            // A throwaway instance built on a DefaultProfile is checked for a highlight provider;
            // returning here adds no container and no observer entry, though the checkbox is
            // already in visibilityBoxes.
            ISortFilter filterInstance = factory.createInstance( new DefaultProfile() );
            // filters without a highlight provider get no row
            if( filterInstance.getHighlightProvider() == null )
              return;
          }
          catch( Throwable ex )
          {
          }
        }
        try
        {
          // A visualization registered under the same name overrides the texts and supplies the
          // setting the swatch and editor work on.
          SortFilterVisualization visualization = ServerPluginManager.getInstance().getSingleInstanceByName( SortFilterVisualization.class, setting.name(), false );
          if( visualization != null )
          {
            tooltipLabel.setText( visualization.getVisualizationDescription() );
            checkbox.setText( visualization.getVisualizationName() );
            checkbox.setToolTipText( visualization.getVisualizationDescription() );

            settings = visualization.getSettingsKey();
          }
        }
        catch( IllegalStateException e1 )
        {
        }
        // Reached whether or not a factory or visualization was found, so such a setting becomes
        // an observer-managed filter row with showSetting false.
        showSetting = false;
        filterExist = true;
      }
      catch( Throwable ex )
      {
        // Any failure leaves filterExist false, so the row is added as an ordinary, always visible
        // one.
        Startup.LOGGER_GUI.debug( ex );
      }
    }

    // Color rows get a clickable swatch and an initially hidden editor, wrapped together in
    // bigContainer.
    if( settings instanceof ColorSetting )
    {
      BrushSwatch swatch = new BrushSwatch();
      // Both sides use the icon width, so the swatch is square.
      swatch.setPreferredSize( new Dimension( brushIcon.getIconWidth(), brushIcon.getIconWidth() ) );
      swatch.setSize( brushIcon.getIconWidth(), brushIcon.getIconWidth() );
      swatch.setBackground( userSettings.getColor( (ColorSetting)settings ) );
      container.add( swatch, BorderLayout.EAST );
      JPanel bigContainer = new JPanel( new BorderLayout() );
      bigContainer.setOpaque( false );
      bigContainer.add( container, BorderLayout.CENTER );
      ColorSettingPanel colorEditor = new ColorSettingPanel( getController(), (ColorSetting)settings, showSetting, userSettings );

      colorEditors.put( (ColorSetting)settings, colorEditor );
      colorEditor.setBorder( BorderFactory.createEmptyBorder( 0, 20, 0, 0 ) ); // indent the color editing thingy
      colorEditor.setVisible( false ); // but it starts out invisible
      // Each release on the swatch toggles the editor open or closed.
      swatch.addMouseListener( new MouseAdapter()
      {
        @Override
        public void mouseReleased( MouseEvent e )
        {
          colorEditor.setVisible( !colorEditor.isVisible() ); // toggle visibility
        }
      } );
      // Colors picked in the editor show on the swatch at once.
      colorEditor.addColorListener( ( e ) -> swatch.setBackground( e ) );
      bigContainer.add( colorEditor, BorderLayout.SOUTH );

      // From here on the wrapper is what the grid holds and what the observer shows or hides.
      container = bigContainer;
    }

    // The key is upper-cased before the substring match against the profile's FILTERS string.
    if( filterExist )
      observer.addEntry( settings.name().toUpperCase(), container, row );
    grid.add( container, "0," + row );
  }

  /**
   * If the key exists in the filters of the profile the visibility setting is shown, else not.
   *
   * @param container the container to show or hide
   * @param key the filter to check for
   * @param row table row
   * @param layout the used tablelayout
   * @return true, if the filter exists
   */
  private boolean updateFilterRow( JComponent container, String key, int row, TableLayout layout )
  {
    // A plain substring test: with FILTERS "A,B" the key "B" shows its row and the key "C" hides
    // it.
    boolean existFilter = ProfileManager.getProfile().getString( PDFCProperty.FILTERS ).contains( key );
    container.setVisible( existFilter );
    // Height 0 collapses a hidden row so it leaves no gap apart from the vertical gap.
    layout.setRow( row, existFilter ? TableLayout.PREFERRED : 0 );
    return existFilter;
  }

  /**
   * Save setting asynchronously.
   */
  private void setVisibilityAsync( VisibilitySetting setting, boolean enabled )
  {
    // The overlay goes up before the timer restarts, so input is blocked from the click on.
    showBusyOverlay();

    if( busyTimer.isRunning() )
    {
      busyTimer.stop();
    }
    busyTimer.start();

    // create and execute saving in background
    saveWorker = new SwingWorker<Void, Void>()
    {
      protected Void saveSettings()
      {
        try
        {
          // Runs off the event thread; any Throwable is logged and done() still re-enables rows
          // and removes the overlay.
          userSettings.setEnabled( enabled, setting );
          userSettings.save();
          getController().applySettings();
        }
        catch( Throwable ex )
        {
          Startup.LOGGER_GUI.error( ex );
        }
        return null;
      }

      @Override
      protected void done()
      {
        // done() runs on the event thread, so re-enabling the rows and removing the overlay is
        // safe Swing access here.
        Component[] components = settingsList.getComponents();
        for( Component comp : components )
        {
          comp.setEnabled( true );
        }
        hideBusyOverlay();
      }

      @Override
      protected Void doInBackground() throws Exception
      {
        return saveSettings();
      }
    };
    saveWorker.execute();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public JComponent createComponent()
  {
    return rootPanel;
  }

  /**
   * Overlays the component with a JPanel which blocks any mouse input.
   */
  private void showBusyOverlay()
  {
    // Sized to the scroll pane and moved to z-order 0 so it lies in front of the viewport and
    // catches input.
    scrollContainer.add( busyOverlay );
    Dimension d = scrollContainer.getSize();
    busyOverlay.setBounds( 0, 0, d.width, d.height );
    scrollContainer.setComponentZOrder( busyOverlay, 0 );
    scrollContainer.repaint();
  }

  /**
   * Removes the busy overlay
   */
  private void hideBusyOverlay()
  {
    // Removing the overlay lets mouse events reach the rows again.
    scrollContainer.remove( busyOverlay );
    scrollContainer.repaint();
  }

  /**
   * A small icon which indicates that it calls for an action when pressed.
   */
  public class BrushSwatch extends JPanel

  {
    /**
     * Set by mouse enter and exit and drive the black outline.
     */
    private boolean hovered = false;

    /**
     * True between press and release; drives the grey tint.
     */
    private boolean pressed = false;

    /**
     * Create a new BrushSwatch.
     */
    public BrushSwatch()
    {
      addMouseListener( new MouseAdapter()
      {
        @Override
        public void mouseEntered( MouseEvent e )
        {
          setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
          hovered = true;
          repaint();
        }

        @Override
        public void mouseExited( MouseEvent e )
        {
          setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
          hovered = false;
          repaint();
        }

        @Override
        public void mousePressed( MouseEvent e )
        {
          pressed = true;
          repaint();
        }

        @Override
        public void mouseReleased( MouseEvent e )
        {
          pressed = false;
          repaint();
        }
      } );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBackground( Color bg )
    {
      super.setBackground( bg );
      repaint();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void paint( Graphics g )
    {
      if( brushIcon != null )
      {
        // White first, then the chosen color, then the brush icon on top, so the color fills the
        // icon's transparent parts.
        Color col = getBackground();
        g.setColor( Color.WHITE );
        g.fillRect( 0, 0, brushIcon.getIconWidth(), brushIcon.getIconWidth() );
        g.setColor( col );
        g.fillRect( 0, 0, brushIcon.getIconWidth(), brushIcon.getIconWidth() );
        brushIcon.paintIcon( null, g, 0, 0 ); // fancy icon coloring technique

      }
      if( pressed )
      {
        // A translucent grey, alpha 40 of 255, darkens the swatch while pressed.
        g.setColor( new Color( 155, 155, 155, 40 ) );
        g.fillRect( 0, 0, brushIcon.getIconWidth() - 1, brushIcon.getIconWidth() - 1 );
      }
      if( hovered )
      {
        // The outline is one pixel smaller than the icon width so it stays inside the swatch.
        g.setColor( Color.BLACK );
        g.drawRect( 0, 0, brushIcon.getIconWidth() - 1, brushIcon.getIconWidth() - 1 );
      }
    }
  }

  /**
   * ProfileObserver updates user visible settings for the filter related entries.
   */
  private class ProfileObserver extends ProfileChangeAdapter implements PersistenceObserver, PropertyChangeListener
	{
	  /**
	   * One entry per filter row, filled while the rows are built.
	   */
	  private List<FilterEntry> entries = new ArrayList<FilterEntry>();

		public void addEntry(String key, JComponent container, int row)
		{
			entries.add(new FilterEntry(key, container, row));
		}

	@Override
	public void onPropertyUpdate( PDFCProperty<?> property, Object defaultValue )
	{
		// Refreshes only when getPageCount(true) or getPageCount(false) is positive.
		if( getController().getPageCount(true) > 0 || (getController().getPageCount(false) > 0) )
			update();
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public <T> void changed( PersistenceObserver.EventType<T> event, T arg, boolean old )
	{
		// Of the persistence events only COMPARISON_INFO triggers a refresh.
		if( event == PersistenceObserver.EventType.COMPARISON_INFO )
			update();
	}

	@Override
	public void propertyChange( PropertyChangeEvent evt )
	{
		if( getController().getPageCount( true ) > 0 || ( getController().getPageCount( false ) > 0) )
			update();
	}

	private void update()
	{
		// The header shows if at least one filter row is visible; with no entries it stays hidden.
		boolean show = false;
		for(FilterEntry entry : entries)
		{
			// Each row is resized in the grid's own TableLayout, so the index must be the row it
			// was added at.
			boolean temp = updateFilterRow(entry.component, entry.key, entry.index, (TableLayout)settingsList.getLayout());
			if(temp)
			{
				show = true;
			}
		}
		filterHeader.setVisible( show );
	}
	}

    /**
     * FilterEntry caches the row for easier access.
     */
    private static class FilterEntry {
        /**
         * Upper-cased setting name matched against the FILTERS string.
         */
        private String key;
        private JComponent component;
        /**
         * TableLayout row index the container was added at.
         */
        private int index;

        public FilterEntry( String key, JComponent component, int index ) {
            this.key = key;
            this.component = component;
            this.index = index;
        }
    }

}
