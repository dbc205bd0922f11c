/*
 * Builds the settings pane that edits the shared DefaultConfiguration: a strict-mode check box,
 * one collapsible row per feature grouped by category, and load/save links at the bottom. Controls
 * write into the configuration through property binders or direct putObject calls. Configuration
 * change listeners and ConfigModel property-change listeners push outside changes back into the
 * controls, so both directions stay in step. Loading copies every PDFCProperty from an XML file
 * into the configuration, which fires those listeners. Saving writes all properties as strings to
 * an XML properties file, and the header/footer sliders push preview highlights into the host's
 * result model.
 */
package com.inet.pdfc.gui.settings;

import com.inet.pdfc.config.CheckBoxBooleanPropertyBinder;
import com.inet.pdfc.config.ComboBoxPropertyBinder;
import com.inet.pdfc.config.ConfigChangeAdapter;
import com.inet.pdfc.config.ConfigModel;
import com.inet.pdfc.config.ConfigModel.Active;
import com.inet.pdfc.config.ConfigModel.Category;
import com.inet.pdfc.config.ConfigModel.ConfigFeature;
import com.inet.pdfc.config.DefaultConfiguration;
import com.inet.pdfc.config.DefaultConfiguration.ConfigChangeListener;
import com.inet.pdfc.config.FilterType;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.Repository;
import com.inet.pdfc.config.SliderCombinedPropertyBinder;
import com.inet.pdfc.config.SliderCombinedPropertyBinder.SliderMember;
import com.inet.pdfc.config.SliderPropertyBinder;
import com.inet.pdfc.config.XMLConfiguration;
import com.inet.pdfc.generator.filter.regex.RegexFilter;
import com.inet.pdfc.generator.filter.regex.RegexFilter.FilterPattern;
import com.inet.pdfc.generator.message.HighlightData;
import com.inet.pdfc.gui.AnimatedFrame;
import com.inet.pdfc.gui.CollapsiblePanel;
import com.inet.pdfc.gui.ComparisonView;
import com.inet.pdfc.gui.ErrorDialog;
import com.inet.pdfc.gui.EyeStatePanel;
import com.inet.pdfc.gui.EyeStatePanel.EyeState;
import com.inet.pdfc.gui.FileDropHandler;
import com.inet.pdfc.gui.GuiConstants;
import com.inet.pdfc.gui.GuiUtils;
import com.inet.pdfc.gui.PdfFileChooser;
import com.inet.pdfc.gui.ShapedDialog;
import com.inet.pdfc.gui.settings.regex.RegexSettingsPanel;
import com.inet.pdfc.i18n.Messages;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.ui.PDFCLink;
import com.inet.pdfc.util.Pair;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

/**
 * Settings panel with the compare mode, the comparison features and filters
 */
public class SettingsPanel2 extends HostedSettingsPanel {

  /**
   * Icon drawn next to the text of the regex-editor link, with the text placed to its left.
   */
  private static final ImageIcon ARROW_ICON = GuiUtils.getImageIcon( "arrow_r.png" );

  /**
   * Shared configuration taken from the Repository; every control here reads from it or writes
   * into it, and listeners registered on it keep the controls current.
   */
  private DefaultConfiguration configuration;

  /**
   * Feature-level view of the configuration whose property-change events drive the enabled,
   * expanded and eye state of the rows and sub-controls.
   */
  private ConfigModel configModel;

  private JPanel contentPanel;

  /**
   * Last file used by the load and save dialogs, also set by file drops; it starts as the
   * configuration directory so the first dialog proposes config.xml inside it, and it is
   * package-visible because LoadConfigAction reads and writes it.
   */
  File lastFile = Repository.get( Repository.CONFIG_DIRECTORY );


  public SettingsPanel2( SettingsHost sliderPanel, ComparisonView board ) {
    super(sliderPanel, board);

    configuration = Repository.get( DefaultConfiguration.class );
    configModel = new ConfigModel( configuration, sliderPanel.getModel() );

    contentPanel = new JPanel( new BorderLayout() );
    contentPanel.setOpaque( false );

    JScrollPane pane = new JScrollPane( buildFeaturesPanel() );
    styleScrollPane( pane );
    contentPanel.add( pane, BorderLayout.CENTER );
    contentPanel.add( buildLoadSavePanel(), BorderLayout.SOUTH );
    // Dropping exactly one readable .xml file onto the pane loads it like the Load link; several
    // files, a directory or another extension are refused by returning false.
    contentPanel.setTransferHandler( new FileDropHandler() {

      @Override
      protected boolean handleFiles( List<File> fileList, Point dropPosition ) {
        if (fileList.size() == 1) {
          File file = fileList.get( 0 );
          if (file.canRead() && !file.isDirectory() && file.getName().toLowerCase().endsWith( ".xml" )) {
            lastFile = file;
            loadConfig( lastFile );
            return true;
          }
        }
        return false;
      }
    } );

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public JComponent getContent() {
    return contentPanel;
  }

  private JPanel buildFeaturesPanel() {

    // One fill-width column and one preferred-height row to start; each later row is inserted
    // before a component is added at "0, n", since that constraint needs the row to exist.
    double[][] size = new double[][]{ { TableLayout.FILL }, { TableLayout.PREFERRED } };
    TableLayout tableLayout1 = new TableLayout( size );

    JPanel modePanel = new CompareModePanel();
    modePanel.setLayout( tableLayout1 );
    modePanel.setOpaque( false );

    modePanel.add( createLabel( "compareMode" ), "0, 0" ); //$NON-NLS-1$

    tableLayout1.insertRow( 1, TableLayout.PREFERRED );
    final JCheckBox strictCheckBox = createCheckBox( "compareModeStrict", configModel.isStrictMode(),
            true ); //$NON-NLS-1$
    strictCheckBox.addActionListener( new ActionListener() {

      @Override
      public void actionPerformed( ActionEvent event ) {
        // The check box shows strict mode, which is the inverse of CONTINUOUS_COMPARE, so ticking
        // it stores "false" and unticking it stores "true".
        configuration.putObject( PDFCProperty.CONTINUOUS_COMPARE, Boolean.toString( !strictCheckBox.isSelected() ) );
      }
    } );

    // Keeps the check box in step when CONTINUOUS_COMPARE is changed elsewhere, for example by
    // loading a config file.
    configuration.addConfigChangeListener( new ConfigChangeAdapter() {

      @Override
      public void onPropertyUpdate( PDFCProperty property, Object newValue ) {
        if (property == PDFCProperty.CONTINUOUS_COMPARE) {
          // If CONTINUOUS_COMPARE is defined as true, then the mode is not "STRICT_MODE"
          boolean strict = (newValue != null) ? !Boolean.valueOf( newValue.toString() ) : false;
          // A null value counts as non-strict; the model is updated first and the check box is
          // only touched when it disagrees with the model.
          configModel.setStrictMode( strict );

          if (strictCheckBox.isSelected() != configModel.isStrictMode()) {
            strictCheckBox.setSelected( configModel.isStrictMode() );
          }
        }
      }
    } );
    JPanel container = new JPanel( new BorderLayout() );
    container.setBorder( BorderFactory.createEmptyBorder( 3, 3, 3, 3 ) );
    container.add( strictCheckBox, BorderLayout.CENTER );
    container.setOpaque( false );
    modePanel.add( container, "0, 1" );

    // Rows 0 and 1 hold the mode label and the strict check box, so categories start at row 2.
    int row = 2;

    // Each category gets a heading row followed by one row per feature, with row advanced after
    // every add; for example, a first category with two features fills rows 2, 3 and 4.
    for (Category category : Category.values()) {
      tableLayout1.insertRow( row, TableLayout.PREFERRED );
      modePanel.add( createLabel( category ), "0, " + row++ ); //$NON-NLS-1$
      //Features & Filter
      List<ConfigFeature> features = configModel.getCategory( category );
      for( ConfigFeature feature : features ) {
        JComponent subPanels = createFeatureRow( feature );
        // Each row starts in the feature's current enabled state; later changes arrive through
        // ConfigModel events registered in createFeatureRow.
        subPanels.setEnabled( feature.isEnabled() );
        tableLayout1.insertRow( row, TableLayout.PREFERRED );
        modePanel.add( subPanels, "0, " + row++ );
      }
    }

    // A trailing preferred-height row that receives no component.
    tableLayout1.insertRow( row, TableLayout.PREFERRED );

    return modePanel;
  }

  private JPanel buildLoadSavePanel() {
    // The Load link hands off to LoadConfigAction, which shares lastFile with this panel; the Save
    // link calls saveConfig.
    JLabel lLoad = ShapedDialog.createLinkWithAction( Messages.getMsg( "Settings.Load" ), true,
            Messages.getMsg( "Settings.Load.tooltip" ), new LoadConfigAction( this ) );

    JLabel lSave = ShapedDialog.createLinkWithAction( Messages.getMsg( "Settings.Save" ), true, null,
            new Runnable() {

              @Override
              public void run() {
                saveConfig();
              }
            } );

    JPanel linkPanels = new JPanel( new FlowLayout( FlowLayout.CENTER ) );
    linkPanels.add( lLoad );
    lLoad.setForeground( GuiConstants.accentColor );
    lSave.setForeground( GuiConstants.accentColor );
    linkPanels.add( new JLabel( "|" ) );
    linkPanels.add( lSave );
    linkPanels.setOpaque( false );

    JPanel panel = new JPanel( new BorderLayout() );
    panel.setOpaque( false );
    panel.add( new CollapsiblePanel.FooterBar(), BorderLayout.NORTH );
    panel.add( new JLabel( Messages.getMsg( "Settings.LoadSave" ) ), BorderLayout.CENTER );
    panel.add( linkPanels, BorderLayout.EAST );
    panel.setBorder( BorderFactory.createEmptyBorder( 0, 5, 0, 0 ) );

    return panel;
  }

  /**
   * Save settings to xml-formated file
   */
  public void saveConfig() {
    // Uses the same preselection rule as the load action: a null lastFile or the .pdfc directory
    // proposes config.xml there, otherwise lastFile itself.
    PdfFileChooser chooser = new PdfFileChooser( lastFile );
    chooser.setDialogTitle( Messages.getMsg( "FileChooser.Title.xml" ) );
    chooser.setMultiSelectionEnabled( false );
    if (lastFile == null || ".pdfc".equals( lastFile.getName() )) {
      chooser.setSelectedFile( lastFile != null ? new File( lastFile, "config.xml" ) : new File( "config.xml" ) );
    } else {
      chooser.setSelectedFile( lastFile );
    }
    // Accepts the same entries as XmlFileFilter: directories for navigation plus readable files
    // ending in .xml in any case.
    chooser.setFileFilter( new FileFilter() {

      @Override
      public String getDescription() {
        return "*.xml"; //$NON-NLS-1$
      }

      @Override
      public boolean accept( File file ) {
        return file.isDirectory()
                || (file.canRead() && !file.isDirectory() && file.getName().toLowerCase().endsWith( ".xml" )); //$NON-NLS-1$
      }
    } );
    if (chooser.showSaveDialog( Repository.get( AnimatedFrame.class ) ) == JFileChooser.APPROVE_OPTION) {
      // The chosen file is remembered even if writing it fails.
      lastFile = chooser.getSelectedFile();
      try {
        // The entries are copied into a new Properties object, and every non-String value in the
        // copy is replaced by its String.valueOf text (Integer 20 becomes "20"). This is needed
        // because storeToXML only accepts String entries, and the live configuration is left
        // unchanged.
        Properties properties = configuration.getProperties();
        Properties prop = new Properties();
        prop.putAll( properties );
        Set<Object> keySet = properties.keySet();
        for( Object key : keySet ) {
          Object value = prop.get( key );
          if (!(value instanceof String)) {
            prop.put( key, String.valueOf( value ) );
          }
        }
        // Closing the stream in finally releases the file even if writing throws; any IOException,
        // including failure to open the file, is shown in an error dialog.
        FileOutputStream out = new FileOutputStream( lastFile );
        try {
          prop.storeToXML( out, "" );
        } finally {
          out.close();
        }
      } catch (IOException ex) {
        new ErrorDialog( Repository.get( AnimatedFrame.class ), Messages.getMsg( "Error.Save.Headline" ), //$NON-NLS-1$
                Messages.getMsg( "Error.Save.Body", ex.getMessage() ), null, 0 ).setVisible( true ); //$NON-NLS-1$
      }
    }
  }

  /**
   * Loads the settings from the given xml file
   * @param lastFile the file to load
   */
  final void loadConfig( File lastFile ) {
    // Every PDFCProperty is overwritten with whatever the file's XMLConfiguration returns for it,
    // and each putObject fires the configuration listeners that refresh this panel's controls.
    try {
      XMLConfiguration newProp = new XMLConfiguration( lastFile );
      PDFCProperty[] values = PDFCProperty.values();
      for( PDFCProperty key : values ) {
        configuration.putObject( key, newProp.getObject( key ) );
      }

      // Asks the regex settings panel, looked up in the Repository, to reload its expressions so
      // it reflects the newly loaded configuration.
      RegexSettingsPanel regexSettingPanel = (RegexSettingsPanel)Repository.get( Repository.Key.toKey( RegexSettingsPanel.class ) );
      regexSettingPanel.reloadExpressions();
    } catch (IllegalArgumentException e) {
      new ErrorDialog( Repository.get( AnimatedFrame.class ), Messages.getMsg( "Error.Load.Headline" ), //$NON-NLS-1$
              Messages.getMsg( "Error.Load.Body", e.getMessage() ), null, JOptionPane.OK_OPTION ).setVisible( true ); //$NON-NLS-1$
    } catch (InvalidPropertiesFormatException e) {
      new ErrorDialog( Repository.get( AnimatedFrame.class ), Messages.getMsg( "Error.Load.Headline" ), //$NON-NLS-1$
              Messages.getMsg( "Error.Load.Body", e.getMessage() ), null, JOptionPane.OK_OPTION ).setVisible( true ); //$NON-NLS-1$
    }
  }

  /**
   * Builds the collapsible eye-state row for one feature. It holds sub-controls for its sub-keys
   * plus an optional combined tolerance slider, and three listeners link the row's state, the
   * ConfigModel and the configuration values.
   */
  private JComponent createFeatureRow( final ConfigFeature feature ) {
    List<PDFCProperty> subKeys = feature.getSubKeys();
    final EyeStatePanel panel = new EyeStatePanel( localize( feature.getMessageKey() ) );
    panel.setToolTipText( getTooltip( feature.getMessageKey() ) );
    panel.setTooltipText( getTooltip( "Eye" ) ); //$NON-NLS-1$

    // A feature without sub-keys or combined settings gets no content area, only the header with
    // its selection and eye.
    if (subKeys.size() > 0 || feature.getCombinedSettings().size() > 0) {
      double[][] size = new double[][]{ { TableLayout.FILL }, { TableLayout.PREFERRED } };
      TableLayout tableLayout1 = new TableLayout( size );

      JPanel subPanel = new JPanel( tableLayout1 );
      subPanel.setOpaque( false );

      int row = 0;
      for( PDFCProperty subKey : subKeys ) {
        JComponent component = null;
        // The header and footer size keys share one HeaderFooterPanel, built at the header key;
        // the footer key is skipped so the sizes are not shown twice.
        if (subKey == PDFCProperty.FIXED_HEADER_SIZE) {
          component = new HeaderFooterPanel();
        } else if (subKey == PDFCProperty.FIXED_FOOTER_SIZE) {
          continue;
        } else {
          component = createPropertyComponent( subKey, feature );
        }
        // Types without a matching control yield null and are left out without using up a row.
        if (component != null) {
          // Row 0 exists in the initial layout, so only later rows are inserted before use.
          if (row > 0) {
            tableLayout1.insertRow( row, TableLayout.PREFERRED );
          }
          subPanel.add( component, "0, " + row++ );
        }
      }

      List<SliderMember> combinedSettings = feature.getCombinedSettings();

      // All combined members are driven by one tolerance slider, and go() is called once after
      // every member has been added.
      if (combinedSettings.size() > 0) {
        final JPanel tolerancePanel = new JPanel( new BorderLayout( 5, 5 ) );
        tolerancePanel.setOpaque( false );

        JLabel label = new JLabel( localize( "tolerance" ) ); //$NON-NLS-1$
        tolerancePanel.add( label, BorderLayout.NORTH );
        JSlider slider = new JSlider();
        SliderCombinedPropertyBinder binder = new SliderCombinedPropertyBinder( slider, configuration );
        for( SliderMember member : combinedSettings ) {
          binder.addMember( member );
        }
        binder.go();
        tolerancePanel.add( slider, BorderLayout.CENTER );

        if (row > 0) {
          tableLayout1.insertRow( row, TableLayout.PREFERRED );
        }
        subPanel.add( tolerancePanel, "0, " + row++ );
      }
      panel.setContent( subPanel, 20 );
    } else {
      panel.setContent( null, 0 );
    }

    // Initial expansion follows whether the feature is active; the eye is shown only for features
    // with highlights, set ON or OFF by the feature's highlight flag.
    panel.setExpanded( feature.isActive() );
    EyeState state = EyeState.NONE;
    if (feature.hasHighlights()) {
      state = feature.isHighlightActive() ? EyeState.ON : EyeState.OFF;
    }
    panel.setEyeState( state );

    // Model to row: only events whose source is this feature are handled, updating the row's
    // enabled state, expansion and eye.
    configModel.addChangeListener( new PropertyChangeListener() {

      @Override
      public void propertyChange( PropertyChangeEvent changeEvent ) {
        if (changeEvent.getSource() == feature) {
          if (changeEvent.getPropertyName() == "enabled") {
            panel.setEnabled( Boolean.parseBoolean( String.valueOf( changeEvent.getNewValue() ) ) );
          }
          if (changeEvent.getPropertyName() == "selected") {
            panel.setExpanded( Boolean.parseBoolean( String.valueOf( changeEvent.getNewValue() ) ) );
          }
          if (changeEvent.getPropertyName() == "eyeEnabled") {
            EyeState newState = EyeState.NONE;
            if (feature.hasHighlights()) {
              newState = feature.isHighlightActive() ? EyeState.ON : EyeState.OFF;
            }
            panel.setEyeState( newState );
          }
        }
      }
    } );
    // Row to model: expanding or collapsing the row sets the feature active, and toggling the eye
    // sets its highlight flag.
    panel.addPropertyChangeListener( new PropertyChangeListener() {

      @Override
      public void propertyChange( PropertyChangeEvent evt ) {
        if (evt.getPropertyName() == "PROP_SELECTION_CHANGED") {
          feature.setActive( panel.isExpanded() );
        }
        if (evt.getPropertyName() == "PROP_EYESTATE_CHANGED") {
          feature.setHighlightActive( panel.getEyeState() == EyeState.ON );
        }
      }
    } );

    // Config to row: when either of the feature's two keys changes, the feature recomputes its
    // active state, and setSelected is only called if that differs from the row's expansion.
    configuration.addConfigChangeListener( new ConfigChangeAdapter() {

      @Override
      public void onPropertyUpdate( PDFCProperty property, Object newValue ) {
        if (property != feature.getKey( true ) && property != feature.getKey( false )) {
          return;
        }
        boolean selectedState = panel.isExpanded();
        feature.updateActiveState();
        boolean active = feature.isActive();
        if (selectedState != active) {
          panel.setSelected( active );
        }
      }
    } );
    return panel;
  }

  /**
   * Chooses a control by the property's value type. Integer or Double gives a slider, String with
   * valid values a combo box, any other String a link to the regex editor, and Boolean a check
   * box; any other type gives null.
   */
  private JComponent createPropertyComponent( final PDFCProperty subKey, final ConfigFeature feature ) {
    Class<?> type = subKey.getType();
    final JComponent component;
    if (type == Integer.class || type == Double.class) {
      component = createSliderPanel( subKey, true );
    } else if (type == String.class) {
      JLabel label = new JLabel( localize( subKey ) );
      label.setToolTipText( getTooltip( subKey ) );
      // A String key with a non-empty list of valid values becomes a labeled combo box bound to
      // the configuration.
      if (subKey.getValidValues() != null && subKey.getValidValues().length > 0) {
        JComboBox comboBox = new JComboBox();
        ComboBoxPropertyBinder binder = new ComboBoxPropertyBinder( comboBox, configuration );
        binder.bindTo( subKey );

        JPanel panel = new JPanel( new BorderLayout() );
        panel.setOpaque( false );
        panel.add( label, BorderLayout.WEST );
        panel.add( comboBox, BorderLayout.CENTER );
        component = panel;

      } else {
        // Any other String key is edited in the regex settings panel: the link opens it, and its
        // text summarizes the stored filter patterns.
        JPanel panel = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
        panel.setOpaque( false );
        AbstractAction action = new AbstractAction( regexLinkText() ) {

          @Override
          public void actionPerformed( ActionEvent e ) {
            getHost().showPanel( RegexSettingsPanel.class );
          }
        };
        action.putValue( Action.SMALL_ICON, ARROW_ICON );
        action.putValue( PDFCLink.KEY_TEXT_POSITION, SwingConstants.LEFT );
        final PDFCLink link = new PDFCLink( action );
        link.setToolTipText( localize( "Regex.Edit.tooltip" ) ); //$NON-NLS-1$
        panel.add( link );
        component = panel;

        // Refreshes the link text only when FILTER_PATTERNS really changes; lastPattern starts at
        // the current value, and null on both sides counts as unchanged.
        configuration.addConfigChangeListener( new ConfigChangeListener() {

          private String lastPattern = configuration.getString( PDFCProperty.FILTER_PATTERNS );

          @Override
          public void onPropertyUpdate( String key, Object newValue ) {
            // do nothing
          }

          @Override
          public void onPropertyUpdate( PDFCProperty property, Object newValue ) {
            if (property != PDFCProperty.FILTER_PATTERNS) {
              return;
            }
            if (lastPattern != null ? lastPattern.equals( newValue ) : newValue == null) {
              return;
            }
            lastPattern = newValue != null ? newValue.toString() : null;
            link.setText( regexLinkText() );
          }
        } );
      }
    } else if (type == Boolean.class) {
      // Boolean keys become a check box bound to the key through CheckBoxBooleanPropertyBinder.
      JCheckBox checkBox = createCheckBox( subKey, false, false );
      CheckBoxBooleanPropertyBinder binder = new CheckBoxBooleanPropertyBinder( checkBox, configuration );
      binder.toAddOrRemove( subKey );
      component = checkBox;
    } else {
      component = null;
    }
    // A created control starts enabled according to the feature's sub-key state, then follows
    // "enabled" events whose source is this sub-key.
    if (component != null) {
      component.setEnabled( feature.isSubKeyActive( subKey ) );
      configModel.addChangeListener( new PropertyChangeListener() {

        @Override
        public void propertyChange( PropertyChangeEvent changeEvent ) {
          if (changeEvent.getSource() == subKey && changeEvent.getPropertyName() == "enabled") {
            component.setEnabled( Boolean.parseBoolean( String.valueOf( changeEvent.getNewValue() ) ) );
          }
        }
      } );
    }
    return component;
  }

  /**
   * Counts parsed filter patterns by their used flag to pick a message: only active, only
   * inactive, or mixed with the active and total counts. For example, 2 used and 1 unused gives
   * LinkMixed with "2" and "3", and no patterns gives the Regex.LinkNew text.
   */
  private String regexLinkText() {
    List<FilterPattern> pattern = RegexFilter.parsePatterns( configuration );
    int activeCount = 0;
    int inactiveCount = 0;
    for( FilterPattern filterPattern : pattern ) {
      if (filterPattern.isUsed()) {
        activeCount++;
      } else {
        inactiveCount++;
      }
    }
    String txt;
    if (activeCount > 0 || inactiveCount > 0) {
      if (inactiveCount == 0) {
        txt = Messages.getMsg( "Settings.Regex.LinkActive", activeCount );
      } else if (activeCount == 0) {
        txt = Messages.getMsg( "Settings.Regex.LinkInactive", inactiveCount );
      } else {
        txt = Messages.getMsg( "Settings.Regex.LinkMixed", Integer.toString( activeCount ),
                Integer.toString( inactiveCount + activeCount ) );
      }
    } else {
      txt = localize( "Regex.LinkNew" );
    }
    return txt;
  }

  /**
   * Builds a labeled slider panel. With addBinder the slider is bound to the key between its
   * declared limits; otherwise the caller binds it, as the header/footer rows do.
   */
  private JPanel createSliderPanel( PDFCProperty subKey, boolean addBinder ) {
    JSlider slider = new JSlider();
    slider.setOpaque( false );
    slider.setPaintLabels( true );
    if (addBinder) {
      Pair<Number, Number> limits = subKey.getLimits();
      SliderPropertyBinder binder1 = new SliderPropertyBinder( slider, configuration );
      // The limits are truncated with intValue, so fractional Double limits lose their fraction on
      // the slider.
      binder1.toSetBetween( subKey, limits.get( true ).intValue(), limits.get( false ).intValue() );
    }
    JPanel subPanel = new JPanel( new BorderLayout( 5, 5 ) ) {

      // Passes the enabled state on to the label and slider, so disabling the panel greys out the
      // whole row.
      @Override
      public void setEnabled( boolean enabled ) {
        super.setEnabled( enabled );
        for( int i = 0; i < getComponentCount(); i++ ) {
          getComponent( i ).setEnabled( enabled );
        }
      }
    };
    subPanel.setOpaque( false );
    JLabel label = new JLabel( localize( subKey ) );
    label.setToolTipText( getTooltip( subKey ) );
    subPanel.add( label, BorderLayout.NORTH );
    subPanel.add( slider, BorderLayout.CENTER );

    return subPanel;
  }

  /**
   * Edits the fixed header and footer heights with an auto check box and two sliders. Auto mode is
   * kept in the sign of the stored values, and the magnitude keeps the last chosen height so
   * switching back to manual restores it.
   */
  private class HeaderFooterPanel extends JPanel {

    public HeaderFooterPanel() {
      super( new TableLayout( new double[]{ TableLayout.FILL }, new double[]{ -2, -2, -2 } ) );
      setOpaque( false );
      // Auto is on when either stored size is negative.
      boolean autoSelected = getFixedSize( true ) < 0 || getFixedSize( false ) < 0;
      applyFixedSizes( autoSelected );
      final JCheckBox autoCheck = createCheckBox( "headerFooter.auto", autoSelected, false );
      final JPanel headerSlider = createSliderRow( PDFCProperty.FIXED_HEADER_SIZE );
      final JPanel footerSlider = createSliderRow( PDFCProperty.FIXED_FOOTER_SIZE );
      headerSlider.setEnabled( !autoSelected );
      footerSlider.setEnabled( !autoSelected );
      applyFixedSizes( autoSelected );
      // Toggling auto enables or disables both sliders and flips the sign of both stored sizes.
      ActionListener autoChangeListener = new ActionListener() {

        @Override
        public void actionPerformed( ActionEvent e ) {
          boolean autoEnabled = autoCheck.isSelected();
          headerSlider.setEnabled( !autoEnabled );
          footerSlider.setEnabled( !autoEnabled );
          applyFixedSizes( autoEnabled );
        }
      };

      // Keeps the auto check box in step when either size is changed elsewhere, for example by
      // loading a config file.
      configuration.addConfigChangeListener( new ConfigChangeAdapter() {

        @Override
        public void onPropertyUpdate( PDFCProperty key, Object newValue ) {
          if (key == PDFCProperty.FIXED_HEADER_SIZE || key == PDFCProperty.FIXED_FOOTER_SIZE) {
            boolean auto = getFixedSize( true ) < 0 || getFixedSize( false ) < 0;
            autoCheck.setSelected( auto );
          }
        }
      } );

      autoCheck.addActionListener( autoChangeListener );
      add( autoCheck, "0, 0" );
      add( headerSlider, "0, 1" );
      add( footerSlider, "0, 2" );
    }

    /**
     * Auto forces both values to at most -1 while keeping their magnitude: 30 becomes -30, 0
     * becomes -1, and -30 stays -30. Manual stores the absolute value, so -30 becomes 30 and -1
     * becomes 1.
     */
    private void applyFixedSizes( boolean autoEnabled ) {
      if (autoEnabled) {
        storeFixedSize( Math.min( -1, -Math.abs( getFixedSize( true ) ) ), PDFCProperty.FIXED_HEADER_SIZE );
        storeFixedSize( Math.min( -1, -Math.abs( getFixedSize( false ) ) ), PDFCProperty.FIXED_FOOTER_SIZE );
      } else {
        storeFixedSize( Math.abs( getFixedSize( true ) ), PDFCProperty.FIXED_HEADER_SIZE );
        storeFixedSize( Math.abs( getFixedSize( false ) ), PDFCProperty.FIXED_FOOTER_SIZE );
      }
    }

    private JPanel createSliderRow( final PDFCProperty property ) {
      final JPanel subPanel = createSliderPanel( property, false );
      // Index 1 is the slider because createSliderPanel adds the label first and the slider
      // second.
      final JSlider slider = ((JSlider)subPanel.getComponent( 1 ));
      SliderCombinedPropertyBinder binder = new SliderCombinedPropertyBinder( slider, configuration );
      binder.addMember( new SliderMember( property, Active.both, -1, 100, 0, 100.0 ) );
      binder.go();
      slider.setEnabled( false );
      // The initial position is the magnitude of the stored size, so a negative auto value still
      // shows its remembered height.
      slider.setValue( Math.abs( getFixedSize( property == PDFCProperty.FIXED_HEADER_SIZE ) ) );
      slider.setEnabled( true );
      slider.putClientProperty( "KEY_MINIMUM_VALUE", Messages.getMsg( "Settings.ValueNone" ) ); //$NON-NLS-1$ //$NON-NLS-2$
      slider.putClientProperty( "KEY_MAXIMUM_VALUE", "100 Pixel" );
      // While enabled, each move pushes a preview highlight for the moved edge into the host's
      // result model, passing -1 for the other edge so that edge is read from the configuration.
      // It then repaints the comparison view if one is registered.
      slider.addChangeListener( new ChangeListener() {

        @Override
        public void stateChanged( ChangeEvent e ) {
          if (slider.isEnabled()) {
            ResultModel model = getHost().getModel();
            if (property == PDFCProperty.FIXED_HEADER_SIZE) {
              model.addData( new HeaderFooterHighlights( slider.getValue(), -1 ) );
            } else {
              model.addData( new HeaderFooterHighlights( -1, slider.getValue() ) );
            }
            ComparisonView board = Repository.get( ComparisonView.class );
            if (board != null) {
              board.repaint();
            }
          }
        }
      } );
      return subPanel;
    }

    /**
     * Returns the raw stored value, which is negative in auto mode.
     */
    private int getFixedSize( boolean header ) {
      return configuration.getInt( header ? PDFCProperty.FIXED_HEADER_SIZE : PDFCProperty.FIXED_FOOTER_SIZE );
    }

    /**
     * Every store also writes the whole configuration to file through the Repository.
     */
    private void storeFixedSize( int height, PDFCProperty property ) {
      configuration.putObject( property, Integer.toString( height ) );
      Repository.storeConfigurationToFile( configuration );
    }
  }

  /**
   * Preview highlight data: red filled rectangles covering the header band at the top and the
   * footer band at the bottom of a page.
   */
  private class HeaderFooterHighlights implements HighlightData {

    private int headerHeight;

    private int footerHeight;

    public HeaderFooterHighlights( int headerHeight, int footerHeight ) {
      this.headerHeight = headerHeight;
      this.footerHeight = footerHeight;
    }

    @Override
    public List<Highlight> getPageHighlights( int pageIndex, boolean ignoreWhitespace ) {
      ResultPage page = getHost().getModel().getPage( pageIndex, ignoreWhitespace );
      // A negative constructor height means the configured size is used. For example, (40, -1)
      // with a configured footer of 25 gives a 40-high top band and a 25-high bottom band starting
      // at page height minus 25.
      int headerH = headerHeight < 0 ? configuration.getInt( PDFCProperty.FIXED_HEADER_SIZE ) : headerHeight;
      int footerH = footerHeight < 0 ? configuration.getInt( PDFCProperty.FIXED_FOOTER_SIZE ) : footerHeight;
      List<Highlight> highlights = new ArrayList<HighlightData.Highlight>();

      // Only positive heights are drawn, so zero or negative (auto) sizes produce no rectangle.
      if (headerH > 0) {
        Highlight highlight = new Highlight( 0, 0, //
                page.getWidth(), headerH, //
                "Custom Header", Highlight.Appearance.FILLED_RECTANGLE, Color.RED );
        highlights.add( highlight );
      }
      if (footerH > 0) {
        Highlight highlight = new Highlight( 0, page.getHeight() - footerH, //
                page.getWidth(), footerH, //
                "Custom Footer", Highlight.Appearance.FILLED_RECTANGLE, Color.RED );
        highlights.add( highlight );
      }

      // Returns null instead of an empty list when neither band is drawn.
      if (highlights.size() > 0) {
        return highlights;
      } else {
        return null;
      }
    }

    @Override
    public FilterType getTypeKey() {
      return FilterType.HEADERFOOTER;
    }
  }
}
