/*
 * Builds the tree of settings shown by the configuration interface: four sections, each holding
 * categories whose properties carry validators, listener validators, visibility conditions and
 * choice lists. buildCategories runs the four section builders in a fixed order and adds each
 * result to one shared list. A SettingFinder wraps that same list, so a later builder can link its
 * properties to properties that earlier sections created. Static state sets some of what is built.
 * The plugin flags are read at class load, the value resolver and item codec are installed by the
 * static initializer, and readOnlyMode must be set before building. The builders also register
 * value providers with ConfigLoader, and ListSettingHandler fills user and group choices at load
 * time.
 */
package com.inet.report.config.license;

import com.inet.b.GroupProvider;
import com.inet.b.AuthenticationMethod;
import com.inet.b.a.AuthenticationUtils;
import com.inet.config.Configuration;
import com.inet.lib.json.Json;
import com.inet.logging.LogManager;
import com.inet.plugin.PluginManager;
import com.inet.report.config.ConfigLoader;
import com.inet.report.config.model.Category;
import com.inet.report.config.model.PropertySet;
import com.inet.report.config.model.Section;
import com.inet.report.config.condition.AndCondition;
import com.inet.report.config.condition.BooleanFalseCondition;
import com.inet.report.config.condition.BooleanTrueCondition;
import com.inet.report.config.condition.Condition;
import com.inet.report.config.condition.EqualsCondition;
import com.inet.report.config.condition.GreaterThanCondition;
import com.inet.report.config.condition.NotCondition;
import com.inet.report.config.condition.NotEmptyCondition;
import com.inet.report.config.condition.OrCondition;
import com.inet.report.config.condition.StringEqualsCondition;
import com.inet.report.config.condition.TrueValueCondition;
import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.config.d.b.defaults.DefaultValueMap;
import com.inet.report.config.d.b.property.BooleanProperty;
import com.inet.report.config.d.b.property.CheckProperty;
import com.inet.report.config.d.b.property.ChoiceItem;
import com.inet.report.config.d.b.property.CompositeProperty;
import com.inet.report.config.d.b.property.ConnectionProperty;
import com.inet.report.config.d.b.property.ConnectionProperty.ConnectionType;
import com.inet.report.config.d.b.property.CustomStringProperty;
import com.inet.report.config.d.b.property.DecimalProperty;
import com.inet.report.config.d.b.property.DefaultModeProperty;
import com.inet.report.config.d.b.property.DelimitedStringProperty;
import com.inet.report.config.d.b.property.DelimiterProperty;
import com.inet.report.config.d.b.property.DualStringProperty;
import com.inet.report.config.d.b.property.EmptyProperty;
import com.inet.report.config.d.b.property.EncodedStringItem;
import com.inet.report.config.d.b.property.FlaggedStringProperty;
import com.inet.report.config.d.b.property.IntegerProperty;
import com.inet.report.config.d.b.property.LogLevelItem;
import com.inet.report.config.d.b.property.MarkedStringProperty;
import com.inet.report.config.d.b.property.NumberItem;
import com.inet.report.config.d.b.property.ParamItem;
import com.inet.report.config.d.b.property.ChoiceItem2;
import com.inet.report.config.d.b.property.Property;
import com.inet.report.config.d.b.property.PropertyPair;
import com.inet.report.config.d.b.property.ReportingLevelItem;
import com.inet.report.config.d.b.property.SimpleLabelProperty;
import com.inet.report.config.d.b.property.StringLabelProperty;
import com.inet.report.config.d.b.property.StringListItem;
import com.inet.report.config.d.b.property.StringProperty;
import com.inet.report.config.d.b.property.TextFlagProperty;
import com.inet.report.config.d.b.property.TextProperty;
import com.inet.report.config.d.b.property.ToggleProperty;
import com.inet.report.config.d.b.property.UnitProperty;
import com.inet.report.config.item.codec.ItemGroup;
import com.inet.report.config.item.codec.JsonMapCodec;
import com.inet.report.config.valuefmt.DefaultValueResolver;
import com.inet.report.config.valuefmt.FormattedValue;
import com.inet.report.config.validation.rules.InvalidCharacterValidator;
import com.inet.report.config.validation.rules.NotEmptyValidator;
import com.inet.report.config.validation.rules.OriginalValueValidator;
import com.inet.report.config.validation.rules.RangeValidator;
import com.inet.report.config.validation.rules.TwipsRangeValidator;
import com.inet.report.config.validation.server.CertificateFileValidator;
import com.inet.report.config.validation.server.ClassNameValidator;
import com.inet.report.config.validation.server.DateFormatValidator;
import com.inet.report.config.validation.server.DirectoryValidator;
import com.inet.report.config.validation.server.EmailValidator;
import com.inet.report.config.validation.server.FileExistsValidator;
import com.inet.report.config.validation.server.HttpUrlValidator;
import com.inet.report.config.validation.server.IntRangeValidator;
import com.inet.report.config.validation.server.InvalidCharactersValidator;
import com.inet.report.config.validation.server.LibDirectoriesValidator;
import com.inet.report.config.validation.server.PluginValidator;
import com.inet.report.config.validation.server.PrivateKeyFileValidator;
import com.inet.report.config.validation.server.ResourceBundleValidator;
import com.inet.report.config.validation.server.StartPageValidator;
import com.inet.report.config.validation.server.TextValidator;
import com.inet.report.config.validation.server.UniquePortValidator;
import com.inet.report.config.validation.server.WritablePathValidator;
import com.inet.report.config.license.provider.AuthenticationTypeProvider;
import com.inet.report.config.license.provider.ConfigItemListProvider;
import com.inet.report.config.license.provider.ConfigValueSelector;
import com.inet.report.config.license.provider.HostAddressProvider;
import com.inet.report.config.license.provider.LocalizedValueProvider;
import com.inet.report.config.license.provider.MemoryDefaultProvider;
import com.inet.report.config.license.provider.ValueProvider;
import com.inet.report.mail.TlsMode;

import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles the configuration of the default categories containing properties and their conditions, validators and gui elements.
 */
public class ConfigCategories {

    /**
     * The id of the cache category
     */
    public static final String cacheCategoryName = "category.cache";
    /**
     * The three plugin flags are read once, when the class initializes. Activating or deactivating
     * the "repository", "theme" or "adhoc" plugin afterwards does not change which categories and
     * choices later calls to buildCategories create.
     */
    private static final boolean repositoryEnabled = PluginManager.getInstance().isActive( "repository" );
    private static final boolean themeEnabled = PluginManager.getInstance().isActive( "theme" );
    private static final boolean adHocEnabled = PluginManager.getInstance().isActive( "adhoc" );

    /**
     * Characters that are not allowed in file paths
     */
    public static final String invalidFileChars = "*?\"<>|";

    /**
     * Read only inside buildSystemCategory, where it decides the required flag of the row source
     * cache group. setReadOnlyMode therefore has to be called before buildCategories to have any
     * effect, and a later change leaves a tree that was already built untouched.
     */
    private static boolean readOnlyMode;

    static {
        // Runs once at class load, before any method here can create a FormattedValue
        // (security section) or an ItemGroup (logging category). Both therefore find their
        // resolver and codec already installed.
        FormattedValue.setResolver( new DefaultValueResolver() );
        ItemGroup.setCodec( new JsonMapCodec() );
    }

    /**
     * Returns a new list on each call. The finder holds this same list while it is being filled,
     * so it can only see sections that were already added. The security section looks up the
     * remote interface switch from the system section. The component section looks up the guest
     * and report permission switches from the security section. Moving these adds around would
     * make those lookups return null. Each call also registers the builders' value providers with
     * ConfigLoader again.
     */
    public static List<Section> buildCategories() {
        List<Section> categories = new ArrayList<>();
        SettingFinder finder = new SettingFinder( categories );
        // Each section is added right after its builder returns, and this is what makes its
        // properties visible to the finder in the next builder call.
        categories.add( buildSystemCategory( finder ) );
        categories.add( buildReportCategory( finder ) );
        categories.add( buildSecurityCategory( finder ) );
        categories.add( buildComponentCategory( finder ) );
        return categories;
    }

    /**
     * Builds the license, web server, performance, customization, logging, cache and other
     * categories under one section. It registers the host address, memory default, localized value
     * and logger name providers with ConfigLoader. Whether the collation group exists depends on
     * Collator extensions present at build time. The finder argument is not used here, because no
     * earlier section exists yet to look things up in.
     */
    private static Section buildSystemCategory( SettingFinder finder ) {
        Section systemCategories = new Section( "categorygroup.system" );

        //category license
        Category license = new Category( "category.license", "com/inet/report/config/icons/newicons/licensekey_48.png", "system-license" );
        license.setVisibility( 7 );
        systemCategories.addCategory( license );
        // Each license key entry is held in a StringListItem bound to ConfigProperty.licenseKey.
        // The item and its category are given the same visibility value.
        StringListItem item = new StringListItem( ConfigProperty.licenseKey );
        item.setVisibility( 7 );
        license.addProperty( item );

        // The three providers are registered as a side effect of building the tree, not at class
        // load. They are therefore only present once buildCategories has run, and each further
        // build adds new instances next to the earlier ones.
        ConfigLoader.addListener( new HostAddressProvider() );
        ConfigLoader.addListener( new MemoryDefaultProvider() );
        ConfigLoader.addListener( new LocalizedValueProvider() );

        //web server category
        Category webserver = new Category( "category.webServer", "com/inet/report/config/icons/newicons/webserver_48.png", "system-webserver" );
        webserver.setVisibility( 3 );
        systemCategories.addCategory( webserver );
        /* URL to start page*/
        Property<String> startPage = new CheckProperty( ConfigProperty.startpageLocation );
        startPage.add( new StartPageValidator() );
        startPage.add( new InvalidCharacterValidator( invalidFileChars ) );
        startPage.getListeners().add( new InvalidCharactersValidator( invalidFileChars ) );
        webserver.addProperty( startPage );

        /*web interface group*/
        Property<String> webInterfaceStartPage = new StringLabelProperty( "group.remoteinterface" );
        webInterfaceStartPage.setVisibility( 3 );
        webserver.addProperty( webInterfaceStartPage );
        Property<Boolean> enabled = new BooleanProperty( ConfigProperty.remoteInterfaceEnabled );
        enabled.setVisibility( 3 );
        webInterfaceStartPage.addChild( enabled );
        /*web interface imprint logo locations*/
        Property<String> imprintLogo = new StringProperty( ConfigProperty.imprintLogoUrl );
        imprintLogo.add( new HttpUrlValidator() );
        imprintLogo.add( new InvalidCharacterValidator( invalidFileChars ) );
        imprintLogo.getListeners().add( new InvalidCharactersValidator( invalidFileChars ) );
        imprintLogo.add( new BooleanTrueCondition( enabled ) );
        webInterfaceStartPage.addChild( imprintLogo );
        /*web interface imprint related links*/
        Property<String> imprintContentURL = new StringProperty( ConfigProperty.imprintContentUrl );
        imprintContentURL.add( new HttpUrlValidator() );
        imprintContentURL.add( new InvalidCharacterValidator( invalidFileChars ) );
        imprintContentURL.getListeners().add( new InvalidCharactersValidator( invalidFileChars ) );
        imprintContentURL.add( new BooleanTrueCondition( enabled ) );
        webInterfaceStartPage.addChild( imprintContentURL );

        // The link text applies only when the remote interface is on and a content URL has been
        // entered. Clearing the URL hides the link text even while the interface stays enabled,
        // because AndCondition needs both parts.
        DualStringProperty imprintContentLink = new DualStringProperty( ConfigProperty.imprintContentLinkText, "imprint.linktitle" );
        AndCondition andCondition = new AndCondition( new BooleanTrueCondition( enabled ), new NotEmptyCondition( imprintContentURL ) );
        imprintContentLink.add( andCondition );
        webInterfaceStartPage.addChild( imprintContentLink );

        /*group connection*/
        Property<String> connectionGroup = new StringLabelProperty( "group.connection" );
        connectionGroup.setVisibility( 1 );
        webserver.addProperty( connectionGroup );

        //connectiontype selection
        TextProperty listenerConnectionType = new TextProperty( ConfigProperty.listenerConnectionType );
        listenerConnectionType.setVisibility( 1 );
        listenerConnectionType.add( new ChoiceItem<String>( "plain", "plain" ) );
        listenerConnectionType.add( new ChoiceItem<String>( "plain_and_secure", "plain_and_secure" ) );
        listenerConnectionType.add( new ChoiceItem<String>( "secure", "secure" ) );
        connectionGroup.addChild( listenerConnectionType );

        //section plain connection
        Property<String> plainGroup = new SimpleLabelProperty( "group.connection.plain" );
        plainGroup.setVisibility( 1 );
        // The plain group shows for "plain" or "plain_and_secure". Selecting "plain_and_secure"
        // satisfies both this OrCondition and the secure one, so both port groups are shown
        // together.
        OrCondition orCond = new OrCondition( new StringEqualsCondition( listenerConnectionType, "plain" ), new StringEqualsCondition( listenerConnectionType, "plain_and_secure" ) );
        plainGroup.add( orCond );
        connectionGroup.addChild( plainGroup );

        //http port
        NumberItem listenerPort = new NumberItem( ConfigProperty.listenerPort, new RangeValidator( 1, 65535 ) );
        listenerPort.setVisibility( 1 );
        listenerPort.setEditable( true );
        listenerPort.getListeners().add( new IntRangeValidator( 1, 65535 ) );
        plainGroup.addChild( listenerPort );

        //section secure connection
        Property<String> secureGroup = new SimpleLabelProperty( "group.connection.secure" );
        secureGroup.setVisibility( 1 );
        // Mirror of the plain group: the secure group shows for "secure" or "plain_and_secure".
        OrCondition orCondHttps = new OrCondition( new StringEqualsCondition( listenerConnectionType, "secure" ), new StringEqualsCondition( listenerConnectionType, "plain_and_secure" ) );
        secureGroup.add( orCondHttps );
        connectionGroup.addChild( secureGroup );

        //section secure port
        NumberItem listenerSslPort = new NumberItem( ConfigProperty.listenerSslPort, new RangeValidator( 1, 65535 ) );
        listenerSslPort.setVisibility( 1 );
        listenerSslPort.setEditable( true );
        listenerSslPort.getListeners().add( new IntRangeValidator( 1, 65535 ) );
        secureGroup.addChild( listenerSslPort );

        //unique port validator
        UniquePortValidator validator = new UniquePortValidator( ConfigProperty.listenerConnectionType, ConfigProperty.listenerPort, ConfigProperty.listenerSslPort );
        listenerPort.add( validator );
        listenerSslPort.add( validator );

        //ssl certificate
        ToggleProperty certificatePathSetting = new ToggleProperty( ConfigProperty.listenerSslCertificate );
        certificatePathSetting.setVisibility( 1 );
        certificatePathSetting.setEditable( true );
        certificatePathSetting.add( new InvalidCharacterValidator( invalidFileChars ) );
        certificatePathSetting.add( new CertificateFileValidator() );
        certificatePathSetting.getListeners().add( new InvalidCharactersValidator( invalidFileChars ) );
        secureGroup.addChild( certificatePathSetting );

        //ssl private key
        ToggleProperty privatekeyPathSetting = new ToggleProperty( ConfigProperty.listenerSslPrivateKey );
        privatekeyPathSetting.setVisibility( 1 );
        privatekeyPathSetting.setEditable( true );
        privatekeyPathSetting.add( new InvalidCharacterValidator( invalidFileChars ) );
        privatekeyPathSetting.add( new PrivateKeyFileValidator() );
        privatekeyPathSetting.getListeners().add( new InvalidCharactersValidator( invalidFileChars ) );
        secureGroup.addChild( privatekeyPathSetting );

        // An EmptyProperty without any option is appended as the last child of the secure group,
        // after the certificate and private key items.
        EmptyProperty illegalState = new EmptyProperty();
        illegalState.setVisibility( 1 );
        secureGroup.addChild( illegalState );

        //category performance
        Category otherSystem = new Category( "category.performance", "com/inet/report/config/icons/newicons/performance_48.png", "system-performance" );
        otherSystem.setVisibility( 7 );
        systemCategories.addCategory( otherSystem );
        /*web server */
        Property<String> webServer = new StringLabelProperty( "group.webServer" );
        webServer.setVisibility( 1 );
        otherSystem.addProperty( webServer );
        // Max Concurrent Requests
        NumberItem maxConcurrentRequests = new NumberItem( ConfigProperty.maxConcurrentRequests, new RangeValidator( 5, 10000 ) );
        maxConcurrentRequests.setVisibility( 1 );
        maxConcurrentRequests.setEditable( true );
        maxConcurrentRequests.getListeners().add( new IntRangeValidator( 5, 10000 ) );
        webServer.addChild( maxConcurrentRequests );
        // Max active Requests
        NumberItem maxActiveRequests = new NumberItem( ConfigProperty.maxActiveRequests, new RangeValidator( 1, 1000 ) );
        maxActiveRequests.setVisibility( 1 );
        maxActiveRequests.setEditable( true );
        maxActiveRequests.getListeners().add( new IntRangeValidator( 1, 1000 ) );
        webServer.addChild( maxActiveRequests );
        // max http Requests
        NumberItem maxHttpRequests = new NumberItem( ConfigProperty.maxHttpRequests, new RangeValidator( 3, 1000 ) );
        maxHttpRequests.setVisibility( 1 );
        maxHttpRequests.getListeners().add( new IntRangeValidator( 3, 1000 ) );
        maxHttpRequests.setEditable( true );
        webServer.addChild( maxHttpRequests );
        /*Databaseoptions*/
        Property<String> database = new StringLabelProperty( "group.database" );
        database.setVisibility( 7 );
        otherSystem.addProperty( database );
        //max connections
        NumberItem maxConnections = new NumberItem( ConfigProperty.maxConnections, new RangeValidator( 0, 1000 ) );
        maxConnections.setVisibility( 7 );
        maxConnections.getListeners().add( new IntRangeValidator( 0, 1000 ) );
        database.addChild( maxConnections );
        //connection pool timeout
        NumberItem connectionPoolTimeout = new UnitProperty( ConfigProperty.connectionPoolTimeout, "config.unit.minutes", new RangeValidator( 0, 1000 ) );
        connectionPoolTimeout.setVisibility( 7 );
        connectionPoolTimeout.getListeners().add( new IntRangeValidator( 0, 1000 ) );
        database.addChild( connectionPoolTimeout );
        //login timeout
        NumberItem loginTimeOut = new UnitProperty( ConfigProperty.loginTimeout, "config.unit.seconds", new RangeValidator( 0, 10000 ) );
        loginTimeOut.setVisibility( 7 );
        loginTimeOut.getListeners().add( new IntRangeValidator( 0, 10000 ) );
        database.addChild( loginTimeOut );
        //query timeout
        NumberItem queryTimeout = new UnitProperty( ConfigProperty.queryTimeout, "config.unit.seconds", new RangeValidator( 0, 10000 ) );
        queryTimeout.setVisibility( 7 );
        queryTimeout.getListeners().add( new IntRangeValidator( 0, 10000 ) );
        database.addChild( queryTimeout );
        //cache connection metadata
        Property<Boolean> metaDataCache = new BooleanProperty( ConfigProperty.metaDataCacheEnabled );
        metaDataCache.setVisibility( 7 );
        database.addChild( metaDataCache );
        //cache timeout
        NumberItem metaDataCacheTimeout = new UnitProperty( ConfigProperty.metaDataCacheTimeout, "config.unit.minutes", new RangeValidator( 0, 10000 ) );
        metaDataCacheTimeout.setVisibility( 7 );
        metaDataCacheTimeout.add( new BooleanTrueCondition( metaDataCache ) );
        metaDataCacheTimeout.getListeners().add( new IntRangeValidator( 0, 10000 ) );
        database.addChild( metaDataCacheTimeout );
        /*report*/
        Property<String> report = new StringLabelProperty( "group.report" );
        report.setVisibility( 7 );
        otherSystem.addProperty( report );
        //stop after page
        NumberItem stopAfterPage = new NumberItem( ConfigProperty.stopAfterPage, new RangeValidator( 0, 10000 ) );
        stopAfterPage.setVisibility( 7 );
        stopAfterPage.getListeners().add( new IntRangeValidator( 0, 10000 ) );
        report.addChild( stopAfterPage );
        //row limit
        NumberItem rowLimit = new NumberItem( ConfigProperty.rowLimit, new RangeValidator( 0, Integer.MAX_VALUE ) );
        rowLimit.setVisibility( 7 );
        rowLimit.getListeners().add( new IntRangeValidator( 0, Integer.MAX_VALUE ) );
        report.addChild( rowLimit );
        //crosstab cell limit
        NumberItem crosstabCellLimit = new NumberItem( ConfigProperty.crosstabCellLimit, new RangeValidator( 0, 10000 ) );
        crosstabCellLimit.setVisibility( 7 );
        crosstabCellLimit.getListeners().add( new IntRangeValidator( 0, 10000 ) );
        report.addChild( crosstabCellLimit );
        /*--------------------customization----------------------------*/
        Category customization = new Category( "category.custom", "com/inet/report/config/icons/newicons/custom_48.png", "system-customization" );
        customization.setVisibility( 7 );
        systemCategories.addCategory( customization );

        // isEnabled() is evaluated once here and its value is passed to both validators. They keep
        // the value as it was at this point; later changes to the check state do not reach them.
        // The same applies to every isEnabled() argument below.
        CheckProperty libDir = new CheckProperty( ConfigProperty.libDirectory, true );
        libDir.add( new LibDirectoriesValidator() );
        libDir.add( new InvalidCharacterValidator( invalidFileChars, libDir.isEnabled() ) );
        libDir.getListeners().add( new InvalidCharactersValidator( invalidFileChars, libDir.isEnabled() ) );
        customization.addProperty( libDir );

        //formula expanders
        Property<String> formulaExpanders = new DelimiterProperty( ConfigProperty.formulaExpanderClass, ";" );
        formulaExpanders.setVisibility( 7 );
        formulaExpanders.add( new ClassNameValidator() );
        customization.addProperty( formulaExpanders );

        Property<String> propertyChecker = new DelimiterProperty( ConfigProperty.propertyChecker );
        propertyChecker.add( new ClassNameValidator() );
        customization.addProperty( propertyChecker );

        //servlet filter
        Property<String> servletFilter = new DelimiterProperty( ConfigProperty.servletFilter, "," );
        servletFilter.add( new ClassNameValidator() );
        customization.addProperty( servletFilter );

        //language resource settings
        StringProperty languageResource = new StringProperty( ConfigProperty.languageResource );
        languageResource.setVisibility( 7 );
        languageResource.add( new ResourceBundleValidator() );
        customization.addProperty( languageResource );

        // The collation group is built only when no plugin supplies a Collator extension. If one
        // is present, none of the collation settings appear in the tree. This check runs once per
        // build.
        if( PluginManager.getInstance().getExtensions( Collator.class ).size() == 0 ) {
            //collation settings
            Property<String> collation = new StringLabelProperty( "group.collation" );
            collation.setVisibility( 7 );
            customization.addProperty( collation );
            // When this switch is true, the locale and strength settings below are hidden, because
            // both carry a BooleanFalseCondition on it.
            BooleanProperty defaultCompare = new BooleanProperty( ConfigProperty.collationDefaultCollation );
            defaultCompare.setVisibility( 7 );
            collation.addChild( defaultCompare );

            StringProperty collationProp = new StringProperty( ConfigProperty.collationLocale );
            collationProp.setVisibility( 7 );
            collationProp.add( new BooleanFalseCondition( defaultCompare ) );
            collationProp.add( new TextValidator() );
            collation.addChild( collationProp );
            // The strength choices are stored as the names of java.text.Collator's strength
            // constants, as plain strings.
            TextProperty collationStrength = new TextProperty( ConfigProperty.collationStrength );
            collationStrength.setVisibility( 7 );
            collationStrength.add( new BooleanFalseCondition( defaultCompare ) );
            collationStrength.add( new ChoiceItem<String>( "PRIMARY", "PRIMARY" ) );
            collationStrength.add( new ChoiceItem<String>( "SECONDARY", "SECONDARY" ) );
            collationStrength.add( new ChoiceItem<String>( "TERTIARY", "TERTIARY" ) );
            collationStrength.add( new ChoiceItem<String>( "IDENTICAL", "IDENTICAL" ) );
            collation.addChild( collationStrength );
        }

        /*-----------------------logging------------------------------*/
        Category logging = new Category( "category.logging", "com/inet/report/config/icons/newicons/logging_48.png", "system-logging" );
        logging.setVisibility( 7 );
        systemCategories.addCategory( logging );
        // The group label is created with a null key. Through SettingFinder it can only be matched
        // by a lookup whose setting is also null.
        Property<String> logging1 = new StringLabelProperty( null );
        logging1.setVisibility( 7 );
        logging.addProperty( logging1 );
        final BooleanProperty logEnginePropertyHS = new BooleanProperty( ConfigProperty.logEngine );
        logEnginePropertyHS.setVisibility( 7 );
        logging1.addChild( logEnginePropertyHS );
        // hsenabled is one condition instance shared by the overall log level item and by every
        // per-logger item. All of them depend on the engine logging switch.
        BooleanTrueCondition hsenabled = new BooleanTrueCondition( logEnginePropertyHS );

        // log ALL
        final LogLevelItem logItem = new LogLevelItem();
        logItem.setVisibility( 7 );
        logItem.add( hsenabled );
        // dependentLogSettingsCondition holds while logItem equals LEVEL_CUSTOM. The level item
        // gets its negation as secondary validator, while the ItemGroup gets the condition itself
        // as secondary and tertiary validator. When the level is custom, the group's validators
        // hold and the item's does not, and the reverse holds for any other level.
        EqualsCondition<?> dependentLogSettingsCondition = new EqualsCondition<>( logItem, LogLevelItem.LEVEL_CUSTOM );
        logItem.setSecondaryValidator( new NotCondition( dependentLogSettingsCondition ) );
        logging1.addChild( logItem );
        // The group's defaults come from parsing the logLevels default string as JSON into a
        // DefaultValueMap. ItemGroup then works with the JsonMapCodec installed by the static
        // initializer.
        DefaultValueMap defaultValueMapping = new Json().fromJson( ConfigProperty.logLevels.getDefault(), DefaultValueMap.class );
        ItemGroup items = new ItemGroup( ConfigProperty.logLevels, (java.util.HashMap)defaultValueMapping, false );
        items.setVisibility( 7 );
        items.setTertiaryValidator( dependentLogSettingsCondition );
        items.setSecondaryValidator( dependentLogSettingsCondition );
        logging1.addChild( items );
        // add for each logger a log level item
        for( String logName : LogManager.getLoggerNames() ) {
            IntegerProperty logPropertyItem = new ReportingLevelItem( logName, items, false );
            logPropertyItem.setVisibility( 7 );
            logPropertyItem.add( new ChoiceItem<Integer>( "log.levels.log.level.STATUS", 0 ) );
            logPropertyItem.add( new ChoiceItem<Integer>( "log.levels.log.level.ERROR", 1 ) );
            logPropertyItem.add( new ChoiceItem<Integer>( "log.levels.log.level.WARN", 2 ) );
            logPropertyItem.add( new ChoiceItem<Integer>( "log.levels.log.level.INFO", 3 ) );
            logPropertyItem.add( new ChoiceItem<Integer>( "log.levels.log.level.DEBUG", 4 ) );
            logPropertyItem.add( hsenabled );
        }
        // populate casts the property to LogLevelItem without a check, so it depends on receiving
        // only properties of the type getType returns. Each call appends every logger name
        // LogManager knows at that moment to the item's logger collection. The Configuration
        // argument is not read.
        ConfigLoader.addListener( new ValueProvider() {

            @Override
            public void populate( Property property, Configuration globalOpts ) {
                addLoggerNames( (LogLevelItem)property, globalOpts );
            }

            //add all known logger names
            public void addLoggerNames( LogLevelItem logLevels, Configuration config ) {
                List<String> allKnownName = LogManager.getLoggerNames();
                logLevels.getLoggers().addAll( allKnownName );
            }

            @Override
            public Class<LogLevelItem> getType() {
                return LogLevelItem.class;
            }
        } );
        // fileLoggingCondition holds when either the driver switch or the engine switch is on. The
        // date format, the log file and both file limits below depend on it.
        final BooleanProperty logDriver = new BooleanProperty( ConfigProperty.logDriver );
        logDriver.setVisibility( 7 );
        logging1.addChild( logDriver );
        // a condition for enable file logging items
        OrCondition fileLoggingCondition = new OrCondition( new BooleanTrueCondition( logDriver ), new BooleanTrueCondition( logEnginePropertyHS ) );

        //log date format
        StringProperty logDateFormat = new StringProperty( ConfigProperty.logDateFormat );
        logDateFormat.setVisibility( 7 );
        logDateFormat.add( fileLoggingCondition );
        logDateFormat.add( new DateFormatValidator() );
        logging.addProperty( logDateFormat );

        //log file
        ToggleProperty logFileProperty = new ToggleProperty( ConfigProperty.logFile );
        logFileProperty.setVisibility( 7 );
        logFileProperty.add( fileLoggingCondition );
        logFileProperty.add( new InvalidCharacterValidator( invalidFileChars ) );
        logFileProperty.add( new WritablePathValidator() );
        logFileProperty.getListeners().add( new InvalidCharactersValidator( invalidFileChars ) );
        logging.addProperty( logFileProperty );
        // The maximum size (0 to 10000) and maximum count (0 to 1000) apply only while file
        // logging is on and the log file path is not empty. Two separate but equal AndCondition
        // instances are built, one for each item.
        NumberItem logFileMaxSizeProperty = new NumberItem( ConfigProperty.logMaxSize, new RangeValidator( 0, 10000 ) );
        logFileMaxSizeProperty.setVisibility( 7 );
        AndCondition logfileEnabledAndMaxSizeEnabled = new AndCondition( fileLoggingCondition, new NotEmptyCondition( logFileProperty ) );
        logFileMaxSizeProperty.add( logfileEnabledAndMaxSizeEnabled );
        logging.addProperty( logFileMaxSizeProperty );
        NumberItem logFileMaxNumberProperty = new NumberItem( ConfigProperty.logMaxNumber, new RangeValidator( 0, 1000 ) );
        logFileMaxNumberProperty.setVisibility( 7 );
        AndCondition logfileEnabledAndMaxNumberEnabled = new AndCondition( fileLoggingCondition, new NotEmptyCondition( logFileProperty ) );
        logFileMaxNumberProperty.add( logfileEnabledAndMaxNumberEnabled );
        logging.addProperty( logFileMaxNumberProperty );

        //debug properties
        StringLabelProperty debug = new StringLabelProperty( "group.logging.debug" );
        debug.setVisibility( 7 );
        logging.addProperty( debug );
        Property<Boolean> dumpIO = new BooleanProperty( ConfigProperty.logData );
        dumpIO.setVisibility( 7 );
        debug.addChild( dumpIO );
        CheckProperty debugFile = new CheckProperty( ConfigProperty.coreFile );
        debugFile.setVisibility( 7 );
        debugFile.add( new BooleanTrueCondition( dumpIO ) );
        debugFile.add( new DirectoryValidator( false, true ) );
        debugFile.add( new InvalidCharacterValidator( invalidFileChars ) );
        debugFile.getListeners().add( new InvalidCharactersValidator( invalidFileChars ) );
        debug.addChild( debugFile );
        /*-----------------------cache------------------------------*/
        Category cache = new Category( cacheCategoryName, "com/inet/report/config/icons/newicons/cache_48.png", "system-cache" );
        cache.setTooltip( "category.cache.plusMessage" );
        cache.setVisibility( 7 );
        systemCategories.addCategory( cache );
        //report cache
        Property<String> reportCache = new StringLabelProperty( "group.cache.report" );
        cache.addProperty( reportCache );
        // The cache type choices are stored as integers 0 to 3. The conditions below compare with
        // the strings "1" and "2", so the DB group shows for DBCache and the HD group for HDCache.
        // MemoryCache and ExtDBCache have no dependent group here. Changing a choice value means
        // updating the matching string condition.
        IntegerProperty type = new DefaultModeProperty();
        type.add( new ChoiceItem<Integer>( "MemoryCache", 0 ) );
        type.add( new ChoiceItem<Integer>( "DBCache", 1, true ) );
        type.add( new ChoiceItem<Integer>( "HDCache", 2, true ) );
        type.add( new ChoiceItem<Integer>( "ExtDBCache", 3, true ) );
        type.add( new OriginalValueValidator() );
        reportCache.addChild( type );
        //memory cache
        NumberItem memoryCache = new UnitProperty( ConfigProperty.engineCacheTimeout, "config.unit.minutes", new RangeValidator( 0, 10000 ) );
        reportCache.addChild( memoryCache );
        //reload on new request property
        BooleanProperty reloadOnNewRequest = new BooleanProperty( ConfigProperty.reloadOnNewRequest );
        reportCache.addChild( reloadOnNewRequest );
        //cache clear on new request property
        BooleanProperty cacheClearOnNewRequest = new BooleanProperty( ConfigProperty.cacheClearOnRequest );
        reportCache.addChild( cacheClearOnNewRequest );
        //db cache
        StringEqualsCondition dbCacheCondition = new StringEqualsCondition( type, "1" );
        Property<String> dbCache = new SimpleLabelProperty( "group.cache.db" );
        dbCache.add( dbCacheCondition );
        reportCache.addChild( dbCache );
        //db url
        Property<String> url = new StringProperty( ConfigProperty.cacheDbUrl );
        url.add( dbCacheCondition );
        dbCache.addChild( url );
        //db user
        Property<String> user = new StringProperty( ConfigProperty.cacheDbUsername );
        user.add( dbCacheCondition );
        dbCache.addChild( user );
        //db password
        EncodedStringItem password = new EncodedStringItem( ConfigProperty.cacheDbPassword );
        password.add( dbCacheCondition );
        dbCache.addChild( password );
        // db driver
        Property<String> driver = new DelimiterProperty( ConfigProperty.cacheDbDriverClass );
        driver.add( dbCacheCondition );
        dbCache.addChild( driver );
        //connection
        ConnectionProperty connection = new ConnectionProperty( ConnectionType.DATABASE );
        connection.add( dbCacheCondition );
        dbCache.addChild( connection );
        //hd cache
        StringEqualsCondition hdCacheCondition = new StringEqualsCondition( type, "2" );
        Property<String> hdCache = new SimpleLabelProperty( "group.cache.hd" );
        hdCache.add( hdCacheCondition );
        reportCache.addChild( hdCache );
        //hd cache root directory
        Property<String> hdCacheRootDirectory = new CheckProperty( ConfigProperty.cacheHdRootDirectory );
        hdCacheRootDirectory.add( hdCacheCondition );
        hdCacheRootDirectory.add( new InvalidCharacterValidator( invalidFileChars ) );
        hdCacheRootDirectory.getListeners().add( new InvalidCharactersValidator( invalidFileChars ) );
        hdCache.addChild( hdCacheRootDirectory );
        //hd sub directory
        IntegerProperty hdCacheSubDirectory = new IntegerProperty( ConfigProperty.cacheHdSubDirectory );
        hdCacheSubDirectory.add( hdCacheCondition );
        hdCacheSubDirectory.add( new ChoiceItem<Integer>( "SubDirPerReport", 0 ) );
        hdCacheSubDirectory.add( new ChoiceItem<Integer>( "SubDirPerReportAndAllParameters", 1 ) );
        hdCacheSubDirectory.add( new ChoiceItem<Integer>( "SubDirPerReportAndEachParameters", 2 ) );
        hdCache.addChild( hdCacheSubDirectory );
        //row source caches
        StringLabelProperty rowSourceCache = new StringLabelProperty( "group.cache.rowsource" );
        rowSourceCache.setVisibility( 7 );
        // The required flag is the inverse of readOnlyMode at build time. If setReadOnlyMode(true)
        // was called first, this group is built as not required.
        rowSourceCache.setRequired( !ConfigCategories.readOnlyMode );
        cache.addProperty( rowSourceCache );
        BooleanProperty enableRowSourceCache = new BooleanProperty( ConfigProperty.rowSourceCacheEnabled );
        enableRowSourceCache.setVisibility( 7 );
        rowSourceCache.addChild( enableRowSourceCache );
        // One BooleanTrueCondition on the row source cache switch is shared by the heap size, disk
        // size, idle time and live time items.
        var rowSourceEnabledCondition = new BooleanTrueCondition( enableRowSourceCache );

        // The heap size upper bound is derived at build time. The long from maxMemory() is cast to
        // int first and then halved, so a value of 4096 gives a range of 1 to 2048. The disk size
        // and both time limits accept 0 up to Integer.MAX_VALUE.
        long maxMemory = MemoryDefaultProvider.maxMemory();
        NumberItem rowSourceCacheHeapSize = new UnitProperty( ConfigProperty.rowSourceCacheHeapSize, "config.unit.mb", new RangeValidator( 1, (int)maxMemory / 2 ) );
        rowSourceCacheHeapSize.setVisibility( 7 );
        rowSourceCacheHeapSize.add( rowSourceEnabledCondition );
        rowSourceCache.addChild( rowSourceCacheHeapSize );

        NumberItem rowSourceCacheDiskSize = new UnitProperty( ConfigProperty.rowSourceCacheDiskSize, "config.unit.mb", new RangeValidator( 0, Integer.MAX_VALUE ) );
        rowSourceCacheDiskSize.setVisibility( 7 );
        rowSourceCacheDiskSize.getListeners().add( new IntRangeValidator( 0, Integer.MAX_VALUE ) );
        rowSourceCacheDiskSize.add( rowSourceEnabledCondition );
        rowSourceCache.addChild( rowSourceCacheDiskSize );

        NumberItem rowSourceCacheTimeToIdle = new UnitProperty( ConfigProperty.rowSourceCacheTimeToIdle, "config.unit.seconds", new RangeValidator( 0, Integer.MAX_VALUE ) );
        rowSourceCacheTimeToIdle.setVisibility( 7 );
        rowSourceCacheTimeToIdle.getListeners().add( new IntRangeValidator( 0, Integer.MAX_VALUE ) );
        rowSourceCacheTimeToIdle.add( rowSourceEnabledCondition );
        rowSourceCache.addChild( rowSourceCacheTimeToIdle );

        NumberItem rowSourceCacheTimeToLive = new UnitProperty( ConfigProperty.rowSourceCacheTimeToLive, "config.unit.seconds", new RangeValidator( 0, Integer.MAX_VALUE ) );
        rowSourceCacheTimeToLive.setVisibility( 7 );
        rowSourceCacheTimeToLive.getListeners().add( new IntRangeValidator( 0, Integer.MAX_VALUE ) );
        rowSourceCacheTimeToLive.add( rowSourceEnabledCondition );
        rowSourceCache.addChild( rowSourceCacheTimeToLive );

        /*-----------------------other------------------------------*/
        Category other = new Category( "category.other", "com/inet/report/config/icons/newicons/other_48.png", "system-other-options" );
        other.setVisibility( 7 );
        systemCategories.addCategory( other );

        return systemCategories;
    }

    /**
     * Builds the font and layout, behaviour, PDF, PostScript, RTF, Excel and text export
     * categories. It ends by registering ConfigItemListProvider with ConfigLoader. The finder
     * argument is not used.
     */
    private static Section buildReportCategory( SettingFinder finder ) {
        Section reportCategoriesSection = new Section( "categorygroup.report" );
        /*-----------------------font and layout------------------------------*/
        Category fontlayoutCategory = new Category( "category.fontLayout", "com/inet/report/config/icons/newicons/font_48.png", "report-font-layout" );
        fontlayoutCategory.setVisibility( 7 );
        reportCategoriesSection.addCategory( fontlayoutCategory );

        Property<String> fonts = new StringLabelProperty( "group.font" );
        fonts.setVisibility( 7 );
        fontlayoutCategory.addProperty( fonts );
        //root path
        CheckProperty fontPath = new CheckProperty( ConfigProperty.fontPath, true );
        fontPath.setVisibility( 7 );
        fontPath.add( new DirectoryValidator( fontPath.isEnabled() ) );
        fontPath.add( new InvalidCharacterValidator( invalidFileChars, fontPath.isEnabled() ) );
        fontPath.getListeners().add( new InvalidCharactersValidator( invalidFileChars, fontPath.isEnabled() ) );
        fonts.addChild( fontPath );
        //native fonts
        BooleanProperty nativeFonts = new BooleanProperty( ConfigProperty.useNativeFonts );
        nativeFonts.setVisibility( 7 );
        fonts.addChild( nativeFonts );
        //auto scaling
        BooleanProperty scaling = new BooleanProperty( ConfigProperty.fontAutoScaling );
        scaling.setVisibility( 7 );
        fonts.addChild( scaling );
        //compress fonts
        BooleanProperty compressed = new BooleanProperty( ConfigProperty.compressFontViewer );
        compressed.setVisibility( 7 );
        fonts.addChild( compressed );
        // layout group
        Property<String> layouts = new StringLabelProperty( "group.layout" );
        layouts.setVisibility( 7 );
        fontlayoutCategory.addProperty( layouts );
        //default page orientation
        IntegerProperty orientation = new IntegerProperty( ConfigProperty.defaultOrientation );
        orientation.setVisibility( 7 );
        orientation.add( new ChoiceItem<Integer>( "Portrait", 1 ) );
        orientation.add( new ChoiceItem<Integer>( "Landscape", 2 ) );
        layouts.addChild( orientation );
        //default paper size
        IntegerProperty paper = new IntegerProperty( ConfigProperty.defaultPaperSize );
        paper.setVisibility( 7 );
        paper.add( new ChoiceItem<Integer>( "Letter_8_1/2_x_11_in", 1 ) );
        paper.add( new ChoiceItem<Integer>( "Letter_Small_8_1/2_x_11_in", 2 ) );
        paper.add( new ChoiceItem<Integer>( "Tabloid_11_x_17_in", 3 ) );
        paper.add( new ChoiceItem<Integer>( "Ledger_17_x_11_in", 4 ) );
        paper.add( new ChoiceItem<Integer>( "Legal_8_1/2_x_14_in", 5 ) );
        paper.add( new ChoiceItem<Integer>( "Statement_5_1/2_x_8_1/2_in", 6 ) );
        paper.add( new ChoiceItem<Integer>( "Executive_7_1/4_x_10_1/2_in", 7 ) );
        paper.add( new ChoiceItem<Integer>( "A3_297_x_420_mm", 8 ) );
        paper.add( new ChoiceItem<Integer>( "A4_210_x_297_mm", 9 ) );
        paper.add( new ChoiceItem<Integer>( "A4_Small_210_x_297_mm", 10 ) );
        paper.add( new ChoiceItem<Integer>( "A5_148_x_210_mm", 11 ) );
        paper.add( new ChoiceItem<Integer>( "B4_(JIS)_257_x_364_mm", 12 ) );
        paper.add( new ChoiceItem<Integer>( "B5_(JIS)_182_x_257_mm", 13 ) );
        layouts.addChild( paper );
        /*-----------------------behaviour------------------------------*/
        Category behavior = new Category( "category.behaviour", "com/inet/report/config/icons/newicons/behavior_48.png", "report-behaviour" );
        behavior.setVisibility( 7 );
        reportCategoriesSection.addCategory( behavior );
        Property<String> general = new StringLabelProperty( "group.generalBehaviour" );
        general.setVisibility( 7 );
        behavior.addProperty( general );
        // The general behaviour switches carry no conditions. The SQL fallback, group tree and
        // unknown data source switches get a visibility value, while the client locale and time
        // zone switches are left with the default of their class.
        BooleanProperty execute = new BooleanProperty( ConfigProperty.onErrorExecuteSqlWithoutSf );
        execute.setVisibility( 7 );
        general.addChild( execute );
        BooleanProperty clientLocal = new BooleanProperty( ConfigProperty.useClientLocale );
        general.addChild( clientLocal );
        BooleanProperty clientTimezone = new BooleanProperty( ConfigProperty.useClientTimezone );
        general.addChild( clientTimezone );
        Property<Boolean> navigationTree = new BooleanProperty( ConfigProperty.hasGroupTree );
        navigationTree.setVisibility( 7 );
        general.addChild( navigationTree );
        //allows unknown data source
        Property<Boolean> allowUnknowsProperty = new BooleanProperty( ConfigProperty.permissionAllowUnknownDataSource );
        allowUnknowsProperty.setVisibility( 7 );
        general.addChild( allowUnknowsProperty );
        //default rendering output format
        TextProperty defaultRenderingFormatTextProperty = new TextProperty( ConfigProperty.defaultRenderingFormat );
        defaultRenderingFormatTextProperty.setVisibility( 3 );
        defaultRenderingFormatTextProperty.add( new ChoiceItem<String>( "htm", "htm" ) );
        defaultRenderingFormatTextProperty.add( new ChoiceItem<String>( "java", "java" ) );
        defaultRenderingFormatTextProperty.add( new ChoiceItem<String>( "pdf", "pdf" ) );
        general.addChild( defaultRenderingFormatTextProperty );

        /*------------------------compatibility group------------------------------*/
        final Property<String> compatibility = new StringLabelProperty( "group.CompatibilitySettings" );
        compatibility.setVisibility( 7 );
        behavior.addProperty( compatibility );
        // The prompt behaviour is stored as one of the three constant-like strings, and each
        // string also serves as its label key.
        TextProperty promptBehavior = new TextProperty( ConfigProperty.promptBehavior );
        promptBehavior.setVisibility( 7 );
        promptBehavior.add( new ChoiceItem<String>( "VALUES_MUST_BE_EXPLICITLY_SET", "VALUES_MUST_BE_EXPLICITLY_SET" ) );
        promptBehavior.add( new ChoiceItem<String>( "TAKE_VALUE_FROM_DEFAULT_VALUES", "TAKE_VALUE_FROM_DEFAULT_VALUES" ) );
        promptBehavior.add( new ChoiceItem<String>( "NEVER_PROMPT", "NEVER_PROMPT" ) );
        compatibility.addChild( promptBehavior );
        //Compatibility Mode
        final IntegerProperty compatibility100_130HS = new IntegerProperty( ConfigProperty.compatibilityLevel );
        compatibility100_130HS.setVisibility( 7 );
        compatibility100_130HS.add( new ChoiceItem<Integer>( "default", Integer.MAX_VALUE ) );
        compatibility100_130HS.add( new ChoiceItem<Integer>( "12_x_compliant", 12 ) );
        compatibility100_130HS.add( new ChoiceItem<Integer>( "9_x_compliant", 9 ) );
        compatibility100_130HS.add( new ChoiceItem<Integer>( "8_x_compliant", 8 ) );
        compatibility100_130HS.add( new ChoiceItem<Integer>( "7_x_compliant", 7 ) );
        compatibility100_130HS.add( new ChoiceItem<Integer>( "up_to_6_x_compliant", 6 ) );
        compatibility.addChild( compatibility100_130HS );

        /*-------------------------error handling---------------------------------*/
        Property<String> errorHandling = new StringLabelProperty( "group.ErrorHandling" );
        errorHandling.setVisibility( 7 );
        behavior.addProperty( errorHandling );
        //tolerate errors
        BooleanProperty errors = new BooleanProperty( ConfigProperty.tolerateErrors );
        errors.setVisibility( 7 );
        errorHandling.addChild( errors );
        //maximum errors
        NumberItem maxErrors = new NumberItem( ConfigProperty.maximumErrors, new RangeValidator( 0, 10000 ) );
        maxErrors.setVisibility( 7 );
        maxErrors.getListeners().add( new IntRangeValidator( 0, 10000 ) );
        maxErrors.add( new BooleanFalseCondition( errors ) );
        errorHandling.addChild( maxErrors );

        /*----------------------------pdf-----------------------------*/
        Category pdfExport = new Category( "category.pdfExport", "com/inet/report/config/icons/newicons/export_pdf_48.png", "report-export-pdf" );
        pdfExport.setVisibility( 7 );
        pdfExport.setTooltip( "category.pdf.plusMessage" );
        reportCategoriesSection.addCategory( pdfExport );
        //pdf encoding
        final IntegerProperty customFontEncoding = new IntegerProperty( ConfigProperty.pdfAsianFontEncoding );
        customFontEncoding.setVisibility( 7 );
        customFontEncoding.add( new ChoiceItem<Integer>( "japanese", 932 ) );
        customFontEncoding.add( new ChoiceItem<Integer>( "simplifiedChinese", 936 ) );
        customFontEncoding.add( new ChoiceItem<Integer>( "traditionalChinese", 950 ) );
        pdfExport.addProperty( customFontEncoding );
        //map to adobe fonts
        BooleanProperty adobeFont = new BooleanProperty( ConfigProperty.mapToAdobeFonts );
        adobeFont.setVisibility( 7 );
        pdfExport.addProperty( adobeFont );
        //replace invalid char
        BooleanProperty replaceMissingChar = new BooleanProperty( ConfigProperty.pdfReplaceMissingChar );
        replaceMissingChar.setVisibility( 7 );
        pdfExport.addProperty( replaceMissingChar );
        //Compress the PDF file
        BooleanProperty compressPDF = new BooleanProperty( ConfigProperty.compressedPdf );
        compressPDF.setVisibility( 7 );
        pdfExport.addProperty( compressPDF );
        //tagged pdf
        BooleanProperty taggedPDF = new BooleanProperty( ConfigProperty.pdfTagged );
        taggedPDF.setVisibility( 7 );
        pdfExport.addProperty( taggedPDF );

        /* export category pdf and sign */
        StringLabelProperty signPDFAndSign = new StringLabelProperty( "group.sign" );
        signPDFAndSign.setVisibility( 7 );
        pdfExport.addProperty( signPDFAndSign );
        final Property<Boolean> enabledProp = new BooleanProperty( ConfigProperty.signPdfEnabled );
        enabledProp.setVisibility( 7 );
        enabledProp.setRequired( true );
        signPDFAndSign.addChild( enabledProp );
        TextProperty keystoreTypeProp = new TextProperty( ConfigProperty.signKeystoreType );
        keystoreTypeProp.setVisibility( 7 );
        keystoreTypeProp.setRequired( true );
        keystoreTypeProp.add( new BooleanTrueCondition( enabledProp ) );
        keystoreTypeProp.add( new ChoiceItem<String>( "JKS", "JKS" ) );
        keystoreTypeProp.add( new ChoiceItem<String>( "JCEKS", "JCEKS" ) );
        keystoreTypeProp.add( new ChoiceItem<String>( "PKCS12", "PKCS12" ) );
        signPDFAndSign.addChild( keystoreTypeProp );
        // The keystore file gets two FileExistsValidator instances, one added with add and one
        // added as listener. It also gets character checks that receive the isEnabled() value at
        // build time.
        ToggleProperty keystoreFileProp = new ToggleProperty( ConfigProperty.signKeystoreFile );
        keystoreFileProp.setVisibility( 7 );
        keystoreFileProp.setRequired( true );
        keystoreFileProp.add( new BooleanTrueCondition( enabledProp ) );
        keystoreFileProp.add( new FileExistsValidator() );
        keystoreFileProp.getListeners().add( new FileExistsValidator() );
        keystoreFileProp.add( new InvalidCharacterValidator( invalidFileChars, keystoreFileProp.isEnabled() ) );
        keystoreFileProp.getListeners().add( new InvalidCharactersValidator( invalidFileChars, keystoreFileProp.isEnabled() ) );
        signPDFAndSign.addChild( keystoreFileProp );
        EncodedStringItem keyPasswordProp = new EncodedStringItem( ConfigProperty.signKeystorePassword );
        keyPasswordProp.setVisibility( 7 );
        keyPasswordProp.setRequired( true );
        keyPasswordProp.add( new BooleanTrueCondition( enabledProp ) );
        signPDFAndSign.addChild( keyPasswordProp );
        StringProperty keyNameProp = new StringProperty( ConfigProperty.signKeyName );
        keyNameProp.setVisibility( 7 );
        keyNameProp.setRequired( true );
        keyNameProp.add( new BooleanTrueCondition( enabledProp ) );
        signPDFAndSign.addChild( keyNameProp );
        EncodedStringItem keyProp = new EncodedStringItem( ConfigProperty.signKeyPassword );
        keyProp.setVisibility( 7 );
        keyProp.setRequired( true );
        keyProp.add( new BooleanTrueCondition( enabledProp ) );
        signPDFAndSign.addChild( keyProp );
        // A KEYSTORE ConnectionProperty closes the signing group and, like the other details,
        // applies only while signing is enabled.
        ConnectionProperty connection = new ConnectionProperty( ConnectionType.KEYSTORE );
        connection.setVisibility( 7 );
        connection.setRequired( true );
        connection.add( new BooleanTrueCondition( enabledProp ) );
        signPDFAndSign.addChild( connection );
        /*---------------------------postscript---------------------------------*/
        Category postscript = new Category( "category.postScriptExport", "com/inet/report/config/icons/newicons/export_ps_48.png", "report-export-ps" );
        postscript.setVisibility( 7 );
        reportCategoriesSection.addCategory( postscript );
        BooleanProperty setPageDevice = new BooleanProperty( ConfigProperty.useSetPageDevice );
        setPageDevice.setVisibility( 7 );
        postscript.addProperty( setPageDevice );
        BooleanProperty imageCompression = new BooleanProperty( ConfigProperty.useImageCompression );
        imageCompression.setVisibility( 7 );
        postscript.addProperty( imageCompression );
        // The PostScript font mappings are TextFlagProperty items created with false. The RTF and
        // Excel mappings below follow the same pattern, while the text export font name uses true.
        StringLabelProperty postScriptFont = new StringLabelProperty( "group.fontmapping.ps" );
        postScriptFont.setVisibility( 7 );
        postscript.addProperty( postScriptFont );
        TextFlagProperty psserif = new TextFlagProperty( ConfigProperty.fontMappingPsSerif, false );
        psserif.setVisibility( 7 );
        postScriptFont.addChild( psserif );
        TextFlagProperty pssansserif = new TextFlagProperty( ConfigProperty.fontMappingPsSansSerif, false );
        pssansserif.setVisibility( 7 );
        postScriptFont.addChild( pssansserif );
        TextFlagProperty psmono = new TextFlagProperty( ConfigProperty.fontMappingPsMonospaced, false );
        psmono.setVisibility( 7 );
        postScriptFont.addChild( psmono );
        /*---------------------RTFCategory---------------------------------*/
        Category rtfExport = new Category( "category.richTextFormatExport", "com/inet/report/config/icons/newicons/export_rtf_48.png", "report-export-rtf" );
        rtfExport.setVisibility( 7 );
        reportCategoriesSection.addCategory( rtfExport );
        StringLabelProperty rtfFont = new StringLabelProperty( "group.fontmapping.rtf" );
        rtfFont.setVisibility( 7 );
        rtfExport.addProperty( rtfFont );
        TextFlagProperty rtfserif = new TextFlagProperty( ConfigProperty.fontMappingRtfSerif, false );
        rtfserif.setVisibility( 7 );
        rtfFont.addChild( rtfserif );
        TextFlagProperty rtfsansserif = new TextFlagProperty( ConfigProperty.fontMappingRtfSansSerif, false );
        rtfsansserif.setVisibility( 7 );
        rtfFont.addChild( rtfsansserif );
        TextFlagProperty rtfmono = new TextFlagProperty( ConfigProperty.fontMappingRtfMonospaced, false );
        rtfmono.setVisibility( 7 );
        rtfFont.addChild( rtfmono );
        /*---------------------XLSCategory---------------------------------*/
        Category xlsExport = new Category( "category.msExcel", "com/inet/report/config/icons/newicons/export_xls_48.png", "report-export-xls" );
        xlsExport.setVisibility( 7 );
        reportCategoriesSection.addCategory( xlsExport );
        StringLabelProperty xlsFont = new StringLabelProperty( "group.fontmapping.xls" );
        xlsFont.setVisibility( 7 );
        xlsExport.addProperty( xlsFont );
        TextFlagProperty xlsserif = new TextFlagProperty( ConfigProperty.fontMappingXlsSerif, false );
        xlsserif.setVisibility( 7 );
        xlsFont.addChild( xlsserif );
        TextFlagProperty xlssansserif = new TextFlagProperty( ConfigProperty.fontMappingXlsSansSerif, false );
        xlssansserif.setVisibility( 7 );
        xlsFont.addChild( xlssansserif );
        TextFlagProperty xlsmono = new TextFlagProperty( ConfigProperty.fontMappingXlsMonospaced, false );
        xlsmono.setVisibility( 7 );
        xlsFont.addChild( xlsmono );
        // The Excel cell distribution is stored as one of six strings, each also used as its label
        // key.
        TextProperty xlsCellDistribution = new TextProperty( ConfigProperty.xlsCellDistribution );
        xlsCellDistribution.setVisibility( 7 );
        xlsCellDistribution.add( new ChoiceItem<String>( "staticlayout", "staticlayout" ) );
        xlsCellDistribution.add( new ChoiceItem<String>( "oneline", "oneline" ) );
        xlsCellDistribution.add( new ChoiceItem<String>( "linebreak", "linebreak" ) );
        xlsCellDistribution.add( new ChoiceItem<String>( "multicells", "multicells" ) );
        xlsCellDistribution.add( new ChoiceItem<String>( "mergecells", "mergecells" ) );
        xlsCellDistribution.add( new ChoiceItem<String>( "singlecell", "singlecell" ) );
        xlsExport.addProperty( xlsCellDistribution );
        BooleanProperty xlsTrunc = new BooleanProperty( ConfigProperty.xlsCellTruncate );
        xlsTrunc.setVisibility( 7 );
        xlsExport.addProperty( xlsTrunc );
        /*---------------------text---------------------------------*/
        Category text = new Category( "category.textExport", "com/inet/report/config/icons/newicons/export_txt_48.png", "report-export-txt" );
        text.setVisibility( 7 );
        reportCategoriesSection.addCategory( text );
        TextFlagProperty fontName = new TextFlagProperty( ConfigProperty.txtFontName, true );
        fontName.setVisibility( 7 );
        text.addProperty( fontName );
        // The text font size is limited to 45 to 9999 by TwipsRangeValidator. The listener
        // validator is written with its full package name because the simple name
        // TwipsRangeValidator is already imported from the rules package.
        DecimalProperty fontSize = new DecimalProperty( ConfigProperty.txtFontSize, new TwipsRangeValidator( 45, 9999 ) );
        fontSize.setVisibility( 7 );
        fontSize.getListeners().add( new com.inet.report.config.validation.server.TwipsRangeValidator( 45, 9999 ) );
        text.addProperty( fontSize );

        ConfigLoader.addListener( new ConfigItemListProvider() );
        return reportCategoriesSection;
    }

    /**
     * Builds the login and IP filter, system permission, report permission, report location and
     * URL parameter categories. It uses the finder to reach the remote interface switch of the
     * system section, which buildCategories has already added to the list.
     */
    private static Section buildSecurityCategory( SettingFinder finder ) {
        Section securityCategories = new Section( "categorygroup.security" );

        // category ip filter
        Category ipFilter = new Category( "category.loginIpFilter", "com/inet/report/config/icons/newicons/ipfilter_48.png", "security-login-ipfilter" );
        ipFilter.setVisibility( 3 );
        securityCategories.addCategory( ipFilter );

        Property<String> loginSection = new StringLabelProperty( "group.login" );
        loginSection.setVisibility( 3 );
        ipFilter.addProperty( loginSection );

        // AuthenticationTypeProvider is registered just before the ParamItem for the login type is
        // created.
        ConfigLoader.addListener( new AuthenticationTypeProvider() );
        ParamItem loginType = new ParamItem( ConfigProperty.permissionLoginType );
        loginType.setVisibility( 3 );
        loginSection.addChild( loginType );
        // The login URL conditions always include "automatic", plus one condition per
        // AuthenticationMethod extension that reports itself enabled at build time. The list is
        // therefore never empty. With two enabled methods, for example, it holds three conditions.
        List<Condition> conditions = new ArrayList<>();
        conditions.add( new StringEqualsCondition( loginType, "automatic" ) );
        for( AuthenticationMethod method : PluginManager.getInstance().getExtensions( AuthenticationMethod.class ) ) {
            if( method.isEnabled() ) {
                conditions.add( new StringEqualsCondition( loginType, method.name() ) );
            }
        }
        // toArray writes into a StringEqualsCondition array. This works only because every element
        // added above is a StringEqualsCondition; adding another Condition type to the list would
        // throw ArrayStoreException here. The resulting OrCondition instance is shared by the
        // login URL and the trust-all switch.
        OrCondition orConditions = new OrCondition( conditions.toArray( new StringEqualsCondition[conditions.size()] ) );
        StringProperty loginUrl = new StringProperty( ConfigProperty.permissionLoginUrl );
        loginUrl.setVisibility( 3 );
        loginUrl.add( orConditions );
        loginUrl.add( new PluginValidator() );
        loginSection.addChild( loginUrl );
        BooleanProperty loginUrlTrustAll = new BooleanProperty( ConfigProperty.permissionLoginUrlTrustAll );
        loginUrlTrustAll.setVisibility( 3 );
        loginUrlTrustAll.add( orConditions );
        loginSection.addChild( loginUrlTrustAll );

        // The guest switch is later found by the component section through SettingFinder. The
        // guest username is its child, applies while the switch is on, and must not be empty.
        final BooleanProperty guestActivatedItem = new BooleanProperty( ConfigProperty.permissionGuestActivated );
        loginSection.addChild( guestActivatedItem );

        final StringProperty guestUsernameItem = new StringProperty( ConfigProperty.permissionGuestUsername );
        guestUsernameItem.add( new BooleanTrueCondition( guestActivatedItem ) );
        guestUsernameItem.add( new NotEmptyValidator() );
        guestActivatedItem.addChild( guestUsernameItem );

        //ip filter
        Property<String> section = new StringLabelProperty( "group.IPFilter" );
        section.setVisibility( 3 );
        ipFilter.addProperty( section );
        // The IP filter applies only while the remote interface switch from the system section is
        // true. The finder is called twice with the same key and returns the same first match:
        // once for the condition, once for the link PropertySet. The PropertySet's last argument
        // repeats the third argument of the web server Category.
        MarkedStringProperty hsFilter = new MarkedStringProperty( ConfigProperty.remoteInterfaceIpFilter );
        hsFilter.setVisibility( 3 );
        hsFilter.add( new BooleanTrueCondition( finder.findSetting( ConfigProperty.remoteInterfaceEnabled, BooleanProperty.class ) ) );
        var hsLink = new PropertySet( "link.remoteinterface", "link.remoteinterface.description", "system-webserver" );
        hsLink.addProperty( finder.findSetting( ConfigProperty.remoteInterfaceEnabled, BooleanProperty.class ) );
        hsFilter.setGroup( hsLink );
        section.addChild( hsFilter );

        //category system permissions
        Category reportPermissions = new Category( "category.systemPermissions", "com/inet/report/config/icons/newicons/systemrights_48.png", "security-system-permissions" );
        reportPermissions.setTooltip( "category.systemPermissions.plusMessage" );
        reportPermissions.setVisibility( 3 );
        securityCategories.addCategory( reportPermissions );

        // The system permission list is a FormattedValue held as ChoiceItem2. It applies while the
        // switch is on, and its user and group choices come from the ListSettingHandler registered
        // below.
        final BooleanProperty systemPermissionEnabled = new BooleanProperty( ConfigProperty.systemPermissionEnabled );
        systemPermissionEnabled.setVisibility( 3 );
        reportPermissions.addProperty( systemPermissionEnabled );
        final ChoiceItem2 systemPermission = new FormattedValue( ConfigProperty.systemPermissions );
        systemPermission.add( new BooleanTrueCondition( systemPermissionEnabled ) );
        // ListSettingHandler fills the user and group choices of ChoiceItem2 instances
        // from the current authentication.
        ConfigLoader.addListener( new ListSettingHandler() );
        // ConfigValueSelector is registered alongside ListSettingHandler during the same build.
        ConfigLoader.addListener( new ConfigValueSelector() );
        reportPermissions.addProperty( systemPermission );

        //category reportPermissions
        Category reportLocations = new Category( "category.reportPermissions", "com/inet/report/config/icons/newicons/reportPermission_48.png", "security-report-permissions" );
        securityCategories.addCategory( reportLocations );

        // This report permission switch is the one the component section later finds by key, both
        // for its user directory permission condition and for its link.
        BooleanProperty permissionEnabled = new BooleanProperty( ConfigProperty.permissionEnabled );
        reportLocations.addProperty( permissionEnabled );
        Property<String> permissions = new FlaggedStringProperty( ConfigProperty.permission );
        permissions.add( new BooleanTrueCondition( permissionEnabled ) );
        reportLocations.addProperty( permissions );

        /*category report locations*/
        Category repositoryCategory = new Category( "category.reportLocations", "com/inet/report/config/icons/newicons/reportLocation_48.png", "security-report-locations" );
        repositoryCategory.setTooltip( "category.reportLocations.plusMessage" );
        securityCategories.addCategory( repositoryCategory );
        // enableRepository is the configuration switch ConfigProperty.repositoryEnabled. It is
        // separate from the static plugin flag of the same name tested below. The repository
        // location switch exists only when that plugin is active, while the file, JNDI and
        // localhost switches and the path list always exist.
        BooleanProperty enableRepository = new BooleanProperty( ConfigProperty.repositoryEnabled );
        repositoryCategory.addProperty( enableRepository );
        StringLabelProperty permittedLocations = new StringLabelProperty( "reportlocations.group.permitted" );
        permittedLocations.add( new BooleanTrueCondition( enableRepository ) );
        repositoryCategory.addProperty( permittedLocations );
        Property<Boolean> fileEnabled = new BooleanProperty( ConfigProperty.fileLocationEnabled );
        fileEnabled.add( new BooleanTrueCondition( enableRepository ) );
        permittedLocations.addChild( fileEnabled );
        Property<Boolean> jndiEnabled = new BooleanProperty( ConfigProperty.jndiLocationEnabled );
        jndiEnabled.add( new BooleanTrueCondition( enableRepository ) );
        permittedLocations.addChild( jndiEnabled );
        if( repositoryEnabled ) {
            Property<Boolean> repository = new BooleanProperty( ConfigProperty.repoLocationEnabled );
            repository.add( new BooleanTrueCondition( enableRepository ) );
            repository.setRequired( true );
            permittedLocations.addChild( repository );
        }
        Property<Boolean> localhostEnabled = new BooleanProperty( ConfigProperty.localhostEnabled );
        localhostEnabled.add( new BooleanTrueCondition( enableRepository ) );
        permittedLocations.addChild( localhostEnabled );
        Property<String> reportPaths = new CustomStringProperty( ConfigProperty.repository );
        reportPaths.add( new BooleanTrueCondition( enableRepository ) );
        permittedLocations.addChild( reportPaths );

        /*category url parameter*/
        Category urlParameter = new Category( "category.urlParameter", "com/inet/report/config/icons/newicons/urlparam_48.png", "security-report-url-parameter" );
        securityCategories.addCategory( urlParameter );
        urlParameter.addProperty( new BooleanProperty( ConfigProperty.allowParamDataSource ) );
        urlParameter.addProperty( new BooleanProperty( ConfigProperty.allowParamPassword ) );
        urlParameter.addProperty( new BooleanProperty( ConfigProperty.allowParamPrompt ) );
        urlParameter.addProperty( new BooleanProperty( ConfigProperty.allowParamInit ) );
        urlParameter.addProperty( new BooleanProperty( ConfigProperty.allowParamSproc ) );
        urlParameter.addProperty( new BooleanProperty( ConfigProperty.allowParamSf ) );
        urlParameter.addProperty( new BooleanProperty( ConfigProperty.allowParamGf ) );
        urlParameter.addProperty( new BooleanProperty( ConfigProperty.allowParamQueryFile ) );
        urlParameter.addProperty( new BooleanProperty( ConfigProperty.allowParamStopAfterPage ) );
        return securityCategories;
    }

    /**
     * Builds the ad hoc category (only with the adhoc plugin), the repository category (only with
     * the repository plugin) and the email category (always). The repository category links to the
     * guest and report permission switches that the finder locates in the security section.
     */
    private static Section buildComponentCategory( SettingFinder finder ) {
        Section categories = new Section( "categorygroup.components" );

        // repository path list, shared by the ad hoc and the repository category
        Property<?> label;
        if( repositoryEnabled ) {
            label = new DelimitedStringProperty( ConfigProperty.ccRepositoryPathList );
        } else {
            label = new StringLabelProperty( "" );
        }

        if( adHocEnabled ) {
            Category adHoc = new Category( "category.adHoc", "com/inet/report/config/icons/newicons/adhoc_48.png", "components-adhoc" );
            adHoc.setTooltip( "category.adHoc.plusMessage" );
            categories.addCategory( adHoc );

            BooleanProperty enable = new BooleanProperty( ConfigProperty.adhocEnabled );
            adHoc.addProperty( enable );
            BooleanTrueCondition isEnable = new BooleanTrueCondition( enable );

            // location type
            IntegerProperty adHocLocation = new IntegerProperty( ConfigProperty.adhocDataLocationType );
            adHocLocation.add( isEnable );
            adHocLocation.add( new ChoiceItem<>( "internal", 0 ) );
            adHocLocation.add( new ChoiceItem<>( "directory", 1 ) );
            adHocLocation.add( new ChoiceItem<>( "repository", 2, new TrueValueCondition( label ), true ) );
            adHocLocation.add( new OriginalValueValidator() );
            adHoc.addProperty( adHocLocation );

            // location directory
            CheckProperty adHocDirectoryLocation = new CheckProperty( ConfigProperty.adhocDataLocationDirectory );
            adHocDirectoryLocation.add( new AndCondition( isEnable, new StringEqualsCondition( adHocLocation, "1" ) ) );
            adHocDirectoryLocation.add( new NotEmptyValidator() );
            adHocDirectoryLocation.add( new DirectoryValidator( false ) );
            adHocDirectoryLocation.add( new InvalidCharacterValidator( invalidFileChars, adHocDirectoryLocation.isEnabled() ) );
            adHocDirectoryLocation.getListeners().add( new InvalidCharactersValidator( invalidFileChars, adHocDirectoryLocation.isEnabled() ) );
            adHoc.addProperty( adHocDirectoryLocation );

            // location repository
            Property<String> adHocRepositoryLocation = new StringProperty( ConfigProperty.adhocDataLocationRoot );
            // The repository location root applies only when ad hoc is enabled and the type is 2.
            // It carries no validators.
            adHocRepositoryLocation.add( new AndCondition( isEnable, new StringEqualsCondition( adHocLocation, "2" ) ) );
            adHoc.addProperty( adHocRepositoryLocation );

            // saving ad hoc report
            TextProperty adHocSave = new TextProperty( ConfigProperty.adhocSaveEnabled );
            adHocSave.add( isEnable );
            adHocSave.add( new ChoiceItem<String>( "dontsave", "false" ) );
            adHocSave.add( new ChoiceItem<String>( "directory", "true" ) );
            adHocSave.add( new ChoiceItem<String>( "repository", "repo", new TrueValueCondition( label ), true ) );
            adHocSave.add( new OriginalValueValidator() );
            adHoc.addProperty( adHocSave );

            // saving directory
            CheckProperty adHocDirectory = new CheckProperty( ConfigProperty.adhocSaveDirectory );
            adHocDirectory.add( new AndCondition( isEnable, new StringEqualsCondition( adHocSave, "true" ) ) );
            adHocDirectory.add( new NotEmptyValidator() );
            adHocDirectory.add( new DirectoryValidator( false ) );
            adHocDirectory.add( new InvalidCharacterValidator( invalidFileChars, adHocDirectory.isEnabled() ) );
            adHocDirectory.getListeners().add( new InvalidCharactersValidator( invalidFileChars, adHocDirectory.isEnabled() ) );
            adHoc.addProperty( adHocDirectory );

            //ad hoc upload enable
            Property<String> uploadGroup = new StringLabelProperty( "group.adhoc.upload" );
            uploadGroup.add( isEnable );
            adHoc.addProperty( uploadGroup );
            Property<Boolean> uploadEnabled = new BooleanProperty( ConfigProperty.adhocUploadEnabled );
            uploadGroup.addChild( uploadEnabled );
            //upload row limit
            NumberItem uploadRows = new NumberItem( ConfigProperty.adhocUploadSizeLimit );
            uploadRows.add( new AndCondition( isEnable, new BooleanTrueCondition( uploadEnabled ) ) );
            uploadRows.add( new RangeValidator( 1, 1000000 ) );
            uploadGroup.addChild( uploadRows );
            //upload column limit
            NumberItem uploadColumns = new NumberItem( ConfigProperty.adhocUploadColumnLimit );
            uploadColumns.add( new AndCondition( isEnable, new BooleanTrueCondition( uploadEnabled ) ) );
            uploadColumns.add( new RangeValidator( 1, 1000 ) );
            uploadGroup.addChild( uploadColumns );

            //ad hoc download rpt, state
            Property<String> downloadGroup = new StringLabelProperty( "group.adhoc.download" );
            downloadGroup.add( isEnable );
            adHoc.addProperty( downloadGroup );
            BooleanProperty downloadState = new BooleanProperty( ConfigProperty.adhocDownloadStateEnabled );
            downloadGroup.addChild( downloadState );
            BooleanProperty downloadRPT = new BooleanProperty( ConfigProperty.adhocDownloadRptEnabled );
            downloadGroup.addChild( downloadRPT );

            //rendering format
            Property<String> renderAsImageGroup = new StringLabelProperty( "group.adhoc.rendering" );
            renderAsImageGroup.add( isEnable );
            adHoc.addProperty( renderAsImageGroup );
            // The rendering format is stored as 0, 1 or 2 for PDF, JPG and PNG. Only its group
            // label carries isEnable.
            IntegerProperty renderFormat = new IntegerProperty( ConfigProperty.adhocRenderingFormat );
            renderFormat.add( new ChoiceItem<>( "PDF", 0 ) );
            renderFormat.add( new ChoiceItem<>( "JPG", 1 ) );
            renderFormat.add( new ChoiceItem<>( "PNG", 2 ) );
            renderAsImageGroup.addChild( renderFormat );
        }
        // category repository/cc
        if( repositoryEnabled ) {
            // The repository category depends on two finder lookups into the security section,
            // which buildCategories added to the list before this method runs.
            Category repository = new Category( "category.repository", "com/inet/report/config/icons/newicons/repository_48.png", "components-repository" );
            repository.setTooltip( "category.repository.plusMessage" );
            categories.addCategory( repository );

            StringLabelProperty ccPathes = new StringLabelProperty( "group.repository" );
            ccPathes.setRequired( true );
            repository.addProperty( ccPathes );
            // Here the shared label becomes part of the tree, as the only child of the repository
            // path group.
            ccPathes.addChild( label );

            // user directories
            StringLabelProperty userdirectories = new StringLabelProperty( "group.userdirectories" );
            userdirectories.setRequired( true );
            repository.addProperty( userdirectories );
            BooleanProperty enableDirectories = new BooleanProperty( ConfigProperty.userDirectoriesEnabled );
            userdirectories.addChild( enableDirectories );
            BooleanTrueCondition enableDirectoriesIsTrue = new BooleanTrueCondition( enableDirectories );
            BooleanProperty guestAccountEnabled = new BooleanProperty( ConfigProperty.userDirectoriesGuestAccountEnabled );
            enableDirectories.addChild( guestAccountEnabled );
            // The guest account setting for user directories applies only when user directories
            // are on and the security section's guest switch is on. Its PropertySet links to that
            // guest switch, with a subtitle that extends the IP filter category's third argument
            // by "-login".
            Property<Boolean> guestActivatedItem = finder.findSetting( ConfigProperty.permissionGuestActivated, BooleanProperty.class );
            guestAccountEnabled.add( new AndCondition( enableDirectoriesIsTrue, new BooleanTrueCondition( guestActivatedItem ) ) );
            var guestAccountLink = new PropertySet( "link.enableGuestAccount" );
            guestAccountLink.addProperty( guestActivatedItem );
            guestAccountLink.setSubtitle( "security-login-ipfilter-login" );
            guestAccountEnabled.setGroup( guestAccountLink );

            // User directory permissions apply only when user directories are on and the report
            // permission switch from the security section is on. The link PropertySet's last
            // argument repeats the report permissions category's third argument.
            FlaggedStringProperty userDirectoriesPermissions = new FlaggedStringProperty( ConfigProperty.userDirectoriesPermissions, true );
            var permissionEnabledItem = finder.findSetting( ConfigProperty.permissionEnabled, BooleanProperty.class );
            userDirectoriesPermissions.add( new AndCondition( enableDirectoriesIsTrue, new BooleanTrueCondition( permissionEnabledItem ) ) );
            var reportPermissionLinkProps = new PropertySet( "link.reportpermissions", "link.reportpermissions.description", "security-report-permissions" );
            reportPermissionLinkProps.addProperty( permissionEnabledItem );
            userDirectoriesPermissions.setGroup( reportPermissionLinkProps );
            StringLabelProperty userdirsSystemPermissionsLabel = new StringLabelProperty( "group.userdirpermissions" );
            userdirsSystemPermissionsLabel.setRequired( true );
            repository.addProperty( userdirsSystemPermissionsLabel );
            userdirsSystemPermissionsLabel.addChild( userDirectoriesPermissions );
        }

        // category email settings
        Category email = new Category( "category.email", "com/inet/report/config/icons/newicons/email_48.png", "components-email" );
        email.setVisibility( 7 );
        categories.addCategory( email );

        // The support address must pass EmailValidator. The category is built whatever plugins are
        // active.
        StringProperty supportMail = new StringProperty( ConfigProperty.supportEmail );
        supportMail.setVisibility( 7 );
        supportMail.add( new EmailValidator() );
        email.addProperty( supportMail );

        StringLabelProperty label2 = new StringLabelProperty( "group.emailserver" );
        label2.setVisibility( 3 );
        email.addProperty( label2 );
        // add host an port
        CompositeProperty ports = new PropertyPair( ConfigProperty.mailSmtpHost, ConfigProperty.mailSmtpPort );
        label2.addChild( ports );

        // encryption etc
        TextProperty encryption = new TextProperty( ConfigProperty.mailEncryption );
        encryption.add( new ChoiceItem<>( "none", TlsMode.NONE.name() ) );
        encryption.add( new ChoiceItem<>( "starttls", TlsMode.STARTTLS.name() ) );
        encryption.add( new ChoiceItem<>( "ssl", TlsMode.SSL.name() ) );
        label2.addChild( encryption );
        // add authentication method
        IntegerProperty authentication = new IntegerProperty( ConfigProperty.mailAuthentication );
        authentication.add( new ChoiceItem<Integer>( "none", 0 ) );
        authentication.add( new ChoiceItem<Integer>( "smtp", 1 ) );
        authentication.add( new ChoiceItem<Integer>( "pop3", 2 ) );
        authentication.add( new ChoiceItem<Integer>( "smtpPop3", 3 ) );
        label2.addChild( authentication );
        // add pop3 host and port
        CompositeProperty pop3Host = new PropertyPair( ConfigProperty.mailPop3Host, ConfigProperty.mailPop3Port );
        OrCondition pop3Condition = new OrCondition( new StringEqualsCondition( authentication, "2" ), new StringEqualsCondition( authentication, "3" ) );
        pop3Host.add( pop3Condition );
        label2.addChild( pop3Host );
        // maybe add user and password
        GreaterThanCondition useAuthentication = new GreaterThanCondition( authentication, 0 );
        StringProperty authenticationUser = new StringProperty( ConfigProperty.mailUser );
        authenticationUser.add( useAuthentication );
        label2.addChild( authenticationUser );
        EncodedStringItem authenticationPassword = new EncodedStringItem( ConfigProperty.mailPassword );
        authenticationPassword.add( useAuthentication );
        label2.addChild( authenticationPassword );
        // add sender property
        Property<String> sender = new StringProperty( ConfigProperty.mailSender );
        label2.addChild( sender );
        // add email connection
        ConnectionProperty connection = new ConnectionProperty( ConnectionType.EMAIL );
        label2.addChild( connection );
        if( themeEnabled ) {
        }

        return categories;
    }

    /**
     * Fills the user and group choices of a ChoiceItem2 from
     * AuthenticationUtils.getGroupProvider(). getType returns ChoiceItem2.class, which is what
     * makes the cast in populate hold.
     */
    private static final class ListSettingHandler extends ValueProvider {
        /**
         * The guest is inserted at index 0 only when the guest setting parses as true.
         * Boolean.parseBoolean gives false for null or any text other than "true" in any case, so
         * "TRUE" counts and "yes" does not. The guest name falls back to the ConfigProperty
         * default when no value is set.
         */
        public void populateChoices( ChoiceItem2<Serializable> property, Configuration globalOpts ) {
            GroupProvider authInfo = AuthenticationUtils.getGroupProvider();
            // The users are copied into a new ArrayList, so inserting the guest below does not
            // change the list held by the GroupProvider.
            List<String> systemPermissions = new ArrayList<>( authInfo.getUserNames() );
            // add the guest account at the start of the list if it is activated
            if( Boolean.parseBoolean( globalOpts.get( ConfigProperty.permissionGuestActivated.getKey() ) ) ) {
                var guestName = globalOpts.get( ConfigProperty.permissionGuestUsername.getKey(), ConfigProperty.permissionGuestUsername.getDefault() );
                systemPermissions.add( 0, guestName );
            }
            // The choices receive the user names (with the guest first, when present), and the
            // labels receive the provider's groups unchanged.
            property.setChoices( systemPermissions );
            property.setLabels( authInfo.getGroups() );
        }

        @Override
        public Class<?> getType() {
            return ChoiceItem2.class;
        }

        @Override
        public void populate( Property property, Configuration globalOpts ) {
            populateChoices( (ChoiceItem2)property, globalOpts );
        }
    }

    /**
     * Holds the very list that buildCategories is filling, not a copy. Sections added after the
     * finder was created are therefore visible to it.
     */
    private static class SettingFinder {
        private final List<Section> categories;

        private SettingFinder( List<Section> categories ) {
            this.categories = categories;
        }

        /**
         * Go through properties and verifies their options and class
         * 
         * @param <T> of the objects
         * @param setting the config property of the setting to look for
         * @param type the class type expected return
         * @return a {@link Property} with wanted option and type, or null if not found
         */
        public <T extends Serializable> Property<T> findSetting( ConfigProperty setting, Class<? extends Property<T>> type ) {
            // Walks sections and their categories in list order and returns the first property the
            // recursive search accepts. It returns null when no section added so far contains a
            // match. The result is returned through a raw Property.
            for(Section category : categories) {
                for(Category settingCategory : category.getCategories()) {
                    Property _return = findSettingIn( setting, type, settingCategory.getProperties() );
                    if( _return != null ) {
                        return _return;
                    }
                }
            }
            return null;
        }

        /**
         * Depth-first search in list order. A property with an option matches when the option
         * equals setting and its class is assignable to type. A property without an option matches
         * only when setting is null too. A non-matching property's children are searched before
         * its next sibling, so a match nested under an earlier sibling wins over a later top-level
         * one. A null list yields null, so leaves without children end the recursion.
         */
        private Property<?> findSettingIn( ConfigProperty setting, Class<? extends Property<?>> type, List<Property<?>> properties ) {
            if( properties == null ) {
                return null;
            }
            for(Property<?> property : properties) {
                if( property.getOption() == null ) {
                    if( setting == null && type.isAssignableFrom( property.getClass() ) ) {
                        return property;
                    }
                } else if( property.getOption().equals( setting ) && type.isAssignableFrom( property.getClass() ) ) {
                    return property;
                }
                Property<?> _return = findSettingIn( setting, type, property.getChildren() );
                if( _return != null && type.isAssignableFrom( _return.getClass() ) ) {
                    return _return;
                }
            }
            return null;
        }
    }

    /**
     * Set readonly mode in configuration categories, needed by properties to verify if they have to set the required flag
     * 
     * @param readOnly is true if readonly mode is enabled 
     */
    public static void setReadOnlyMode( boolean readOnly ) {
        // Only affects builds started after this call. A tree already returned by buildCategories
        // keeps the required flag it was built with.
        readOnlyMode = readOnly;
    }
}
