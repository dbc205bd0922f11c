/*
 * Builds the configuration control panel and its search entries. Its Swing content is built only
 * once, on the first init() call, and always on the event dispatch thread; F1 anywhere in the
 * window opens the help topic from help(). getSearchEntries adds extra entries to those the
 * superclass finds, but only after init has built the content panel. For each category whose key
 * equals a found component's name, it adds one entry per property group and per usable property
 * label. Showing such an entry shows the category's entry, clicks its button after a delay, and
 * then highlights the matching item in the next window that opens.
 */
package com.inet.swing.configuration.view;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.provider.DefaultConfigurationProvider;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.help.swing.HelpManager;
import com.inet.lib.search.Activatable;
import com.inet.lib.search.ActivateObjectsAction;
import com.inet.lib.search.GlassPaneHighlighter;
import com.inet.swing.configuration.icons.ConfigIcons;
import com.inet.swing.configuration.util.GUIUtils;
import com.inet.swing.control.InitializableControlPanel;
import com.inet.swing.search.SearchEntry;
import com.inet.swing.search.SearchUtils;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * The Configuration GUI Control Panel
 */
public class ConfigurationPanel extends InitializableControlPanel {

    /**
     * The three-argument constructor replaces this default after the chained constructor has run,
     * and initGui reads the field only later in init(), so the given filter is the one that gets
     * used.
     */
    private ConfigurationFilter filter = new ConfigurationFilter();

    /**
     * Computed once: the subtitle message for the product name followed by the warning message.
     */
    private String description;

    private ShowErrorDialog showErrorDialog;

    /**
     * Guards the check-and-set of the init flag, so only the first caller of init() goes on to
     * build the GUI.
     */
    private Object lockTarget = new Object();

    /**
     * Stays null until initGui runs; getSearchEntries uses that null to return only the base
     * entries.
     */
    private ConfigContentPanel configContentPanel;

    /**
     * @param productName the name of the product
     * @param showErrorDialog the error dialog
     */
    public ConfigurationPanel( String productName, ShowErrorDialog showErrorDialog ) {
        super( productName );
        this.description = GUIUtils.MSG.getMsg( "config_select.subtitle", productName )
                + GUIUtils.MSG.getMsg( "config_select.warning" );
        this.showErrorDialog = showErrorDialog;
        // WHEN_IN_FOCUSED_WINDOW makes F1 work while any component in the window containing this
        // panel has focus, not only the panel itself.
        this.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_F1, 0 ), "help" );
        this.getActionMap().put( "help", new AbstractAction() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                HelpManager.showHelp( help(), ConfigurationPanel.this );
            }
        } );
    }

    /**
     * @param productName the name of the product
     * @param showErrorDialog the error dialog
     * @param filter the configuration filter
     */
    public ConfigurationPanel( String productName, ShowErrorDialog showErrorDialog, ConfigurationFilter filter ) {
        this( productName, showErrorDialog );
        this.filter = filter;
    }

    @Override
    public void init() {
        // The flag is decided inside the lock, but the GUI is built outside it; a second caller
        // finds isInit() true and returns without building anything.
        boolean mustInit = false;
        synchronized( lockTarget ) {
            if( !this.isInit() ) {
                setInit();
                mustInit = true;
            }
        }

        if( mustInit ) {
            // Swing components must be created on the event dispatch thread; invokeAndWait blocks
            // the calling thread until initGui has finished there.
            if( SwingUtilities.isEventDispatchThread() ) {
                initGui();
            } else {
                try {
                    SwingUtilities.invokeAndWait( new Runnable() {
                        @Override
                        public void run() {
                            initGui();
                        }
                    } );
                } catch( InterruptedException ex ) {
                    GUIUtils.logger.debug( ex );
                } catch( InvocationTargetException ex ) {
                    // An exception thrown by initGui arrives wrapped in InvocationTargetException;
                    // it goes to the error dialog if one was given, or to the error log if not.
                    if( showErrorDialog == null ) {
                        GUIUtils.logger.error( "No Gui Error Dialog defined. " + ex );
                    } else {
                        showErrorDialog.showError( ex );
                    }
                }
            }
        }
    }

    private void initGui() {
        configContentPanel = new ConfigContentPanel( this, filter );
        // Adds 10 pixels of empty space on the left and right only.
        configContentPanel.setBorder( BorderFactory.createEmptyBorder( 0, 10, 0, 10 ) );
        setLayout( new BorderLayout() );
        add( configContentPanel, BorderLayout.CENTER );
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Icon getIcon() {
        URL location = ConfigIcons.getResource( "Config_32.png" );

        // A multi-resolution icon is preferred; when the helper returns null, a plain ImageIcon is
        // loaded from the same resource.
        ImageIcon multiResolutionImage = GUIUtils.createMultiResolutionImage( location );
        if( multiResolutionImage != null ) {
            return multiResolutionImage;
        }

        return new ImageIcon( location );
    }

    @Override
    public String help() {
        return "configuration";
    }

    @Override
    public List<SearchEntry> getSearchEntries( SearchUtils search ) {
        // The superclass list is extended in place and returned, with the extra entries appended
        // after the base ones.
        List<SearchEntry> searchEntries = super.getSearchEntries( search );

        if( configContentPanel == null ) {
            return searchEntries;
        }

        // Uses the configuration selected in the content panel, or the manager's current
        // configuration when nothing is selected.
        Configuration configuration = configContentPanel.getSelectedConfiguration();
        if( configuration == null ) {
            configuration = ConfigurationManager.getInstance().getCurrent();
        }

        List<SearchEntry> dummyEntries = new ArrayList<>();
        ConfigStructure configStructure =
            new ConfigStructure( configuration, Locale.getDefault(), true, null, new DefaultConfigurationProvider() );
        List<ConfigGroup> groups = configStructure.getGroups();

        for( ConfigGroup configGroup : groups ) {
            List<ConfigCategory> categories = configStructure.getCategories( configGroup.getKey() );
            for( final ConfigCategory configCategory : categories ) {
                for( final SearchEntry sourceEntry : searchEntries ) {
                    // Ties a category to the base entry whose component name equals the category
                    // key; the break keeps the first match, so each category contributes entries
                    // at most once.
                    if( configCategory.getKey().equals( sourceEntry.getComponent().getName() ) ) {
                        List<ConfigPropertyGroup> propertyGroups =
                            configStructure.getPropertyGroups( configCategory.getKey() );
                        for( ConfigPropertyGroup propertyGroup : propertyGroups ) {
                            // One entry for the group's display name, followed by the entries for
                            // each of its properties.
                            dummyEntries.add( createSearchEntryDummys( propertyGroup.getDisplayName(), sourceEntry ) );
                            List<ConfigProperty> properties = configStructure.getProperties( propertyGroup.getKey() );
                            for( ConfigProperty configProperty : properties ) {
                                dummyEntries.addAll( forProperty( configProperty, sourceEntry ) );
                            }
                        }
                        break;
                    }
                }
            }
        }
        searchEntries.addAll( dummyEntries );
        return searchEntries;
    }

    /**
     * Gathers the searchable labels of one property: each select option, a boolean property's post
     * text, and the display name. A label that both starts and ends with "$" is skipped; "$foo$"
     * and a lone "$" are dropped, while "$foo" and "foo$" are kept.
     */
    private List<SearchEntry> forProperty( ConfigProperty property, SearchEntry sourceEntry ) {
        List<SearchEntry> dummyEntries = new ArrayList<>();

        if( property instanceof SelectConfigProperty ) {
            // An option without a display name falls back to its key, the same rule the window
            // scan uses for LocalizedKey items, so the labels can match later.
            List<LocalizedKey> selectValues = ((SelectConfigProperty)property).getOptions();
            for( LocalizedKey value : selectValues ) {
                String label = value.getDisplayName();
                if( label == null ) {
                    label = value.getKey();
                }
                dummyEntries.add( createSearchEntryDummys( label, sourceEntry ) );
            }
        }

        if( property instanceof BooleanConfigProperty ) {
            String postText = ((BooleanConfigProperty)property).getPostText();
            if( postText != null && (!postText.startsWith( "$" ) || !postText.endsWith( "$" )) ) {
                dummyEntries.add( createSearchEntryDummys( postText, sourceEntry ) );
            }
        }

        if( property.getDisplayName() != null
            && (!property.getDisplayName().startsWith( "$" ) || !property.getDisplayName().endsWith( "$" )) ) {
            dummyEntries.add( createSearchEntryDummys( property.getDisplayName(), sourceEntry ) );
        }

        return dummyEntries;
    }

    /**
     * Creates an entry that has only a label and no component of its own. Its first show step
     * opens the source entry's category; its second step, ActivateObjectsAction, runs after it.
     * Its path is the source entry's display name followed by that step's label.
     */
    private SearchEntry createSearchEntryDummys( final String match, final SearchEntry sourceEntry ) {
        final SearchEntry dummy = new SearchEntry( match, null );
        dummy.addShowStep( new Activatable() {
            @Override
            public void activate() {
                // The listener is registered before the category is opened, so it receives the
                // next WINDOW_OPENED event; it removes itself only after handling that event, and
                // other window events leave it registered.
                Toolkit.getDefaultToolkit().addAWTEventListener( new AWTEventListener() {
                    @Override
                    public void eventDispatched( AWTEvent event ) {
                        if( event instanceof WindowEvent ) {
                            WindowEvent we = (WindowEvent)event;
                            if( we.getID() == WindowEvent.WINDOW_OPENED ) {
                                // Scans the opened window with a SearchUtils that labels
                                // LocalizedKey items by display name, or by key if that is null.
                                List<SearchEntry> entries = new SearchUtils() {
                                    protected String getItemDisplayValue( Object item ) {
                                        if( item instanceof LocalizedKey ) {
                                            LocalizedKey lKey = (LocalizedKey)item;
                                            String label = lKey.getDisplayName();
                                            if( label == null ) {
                                                label = lKey.getKey();
                                            }
                                            return label;
                                        }
                                        return super.getItemDisplayValue( item );
                                    };
                                }.getSearchEntries( we.getWindow() );

                                List<SearchEntry> matches = new ArrayList<>();
                                for( SearchEntry entry : entries ) {
                                    // The match must be exactly equal to the label; substrings are
                                    // not accepted.
                                    if( match.equals( entry.getDisplayName() ) ) {
                                        matches.add( entry );
                                    }
                                }
                                // With exactly one match, its full show sequence runs. With
                                // several matches, only the GlassPaneHighlighter steps run, so all
                                // of them are highlighted and none is navigated to. With zero
                                // matches, nothing happens.
                                if( matches.size() == 1 ) {
                                    matches.get( 0 ).show();
                                } else {
                                    for( SearchEntry entry : matches ) {
                                        for( Activatable step : entry.getStepList() ) {
                                            if( step instanceof GlassPaneHighlighter ) {
                                                step.activate();
                                            }
                                        }
                                    }
                                }
                                Toolkit.getDefaultToolkit().removeAWTEventListener( this );
                            }
                        }
                    }
                }, AWTEvent.WINDOW_EVENT_MASK );
                Runnable doRun = new Runnable() {
                    public void run() {
                        sourceEntry.show();
                        // Each activation starts a new Timer. After 700 ms, the category button is
                        // clicked, but only if it is showing by then.
                        new Timer( "open category" ).schedule( new TimerTask() {
                            public void run() {
                                // The cast requires the source entry's component to be a JButton,
                                // which is the component whose name matched the category key.
                                JButton button = ((JButton)sourceEntry.getComponent());
                                if( button.isShowing() ) {
                                    button.doClick();
                                }
                            };
                        }, 700 );
                    };
                };

                // The show sequence runs directly when already on the event dispatch thread, and
                // is queued there otherwise.
                if( SwingUtilities.isEventDispatchThread() ) {
                    doRun.run();
                } else {
                    SwingUtilities.invokeLater( doRun );
                }
            }

            @Override
            public String getLabel() {
                return "";
            }
        } );
        // The label of this step also becomes the last path element of the entry.
        ActivateObjectsAction step = new ActivateObjectsAction( getActivJateObjects() );
        dummy.addShowStep( step );
        dummy.addPathName( sourceEntry.getDisplayName() );
        dummy.addPathName( step.getLabel() );
        return dummy;
    }
}
