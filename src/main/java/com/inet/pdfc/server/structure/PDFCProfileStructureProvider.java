/*
 * Builds the settings-page structure for editing one compare profile: a configuration group, one
 * category, its property groups, the properties inside each group, enable/disable conditions, and
 * the save and clean-up handling. Every per-profile step first resolves the profile being edited
 * through getConfigurationPersistence, which reads the configuration name as a GUID. Values are
 * read and written through PDFCConfigMapper and stored with ProfilePersistenceManager. When the
 * profile reports problems, extra validation groups appear: a warning list, an optional
 * plugin-store link and a clean-up action. The clean-up action is handled in action().
 */
package com.inet.pdfc.server.structure;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.model.SliderConfigProperty;
import com.inet.config.structure.model.StyledLabelConfigProperty;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.id.GUID;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.config.ProfileValidator;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Structure provider for the configuration of compare profiles in the {@link ConfigStructure}.
 */
@InternalApi
public class PDFCProfileStructureProvider extends AbstractStructureProvider
{

  /**
   * Key of the configuration group created in addGroupsTo; addCategoriesTo adds the compare
   * category only when asked for this group key.
   */
  public static final String COMPARE = "configgroup.compare";

  /**
   * Key of the only category this provider fills. getCategoryIcon, addPropertyGroupsTo and
   * addConditionsTo act only on this key.
   */
  public static final String COMPARE_CONFIGURATION = "category.compare.configuration";

  /**
   * Key of the property group listing validation warnings; it is offered only while the resolved
   * profile reports problems.
   */
  public static final String VALIDATION = "propertygroup.pdfccompareconfig.validation";

  /**
   * Key of the property group holding a link into the plugin store; its header has no title and no
   * columns.
   */
  public static final String VALIDATION_STORE = "propertygroup.pdfccompareconfig.validation.store";

  /**
   * Key of the clean-up property group and also the action name that action() answers to; the same
   * key tags the resulting validation messages.
   */
  public static final String VALIDATION_CLEAN = "propertygroup.pdfccompareconfig.validation.clean";

  /**
   * Key of the group showing the profile's description text, which save() writes back under
   * "pdfc.meta.description".
   */
  public static final String DESCRIPTION = "propertygroup.pdfccompareconfig.description";

  public static final String COMPARE_MODE = "propertygroup.pdfccompareconfig.comparemode";

  public static final String FILTER_OPTIMIZING = "propertygroup.pdfccompareconfig.filteroptimizing";

  public static final String COMPARE_TEXT = "propertygroup.pdfccompareconfig.compare.text";

  public static final String COMPARE_LINE = "propertygroup.pdfccompareconfig.compare.line";

  public static final String COMPARE_IMAGE = "propertygroup.pdfccompareconfig.compare.image";

  public static final String COMPARE_ANNOTATION = "propertygroup.pdfccompareconfig.compare.annotation";

  public static final String CATEGORY_PROFILES = "category.profiles";


  /**
   * Other group keys fall through the switch and add nothing, so the set is left unchanged for
   * them.
   */
  @Override
  public void addCategoriesTo( @Nonnull Set<ConfigCategory> categoriesToFill, @Nonnull String groupKey, boolean advancedView,
                               @Nonnull ConfigStructureSettings configurationStructureSettings )
  {

    switch( groupKey )
    {
      case COMPARE:
        // Sort order 100 with an empty description; the last argument names the translation key
        // used for the category.
        categoriesToFill.add( new ConfigCategory( 100, COMPARE_CONFIGURATION, "", "pdfc.gui.profiles" ) );
        break;
    }

  }

  /**
   * Loads the icon from the class's own package. Any category other than the compare configuration
   * gets null.
   */
  @Override
  public URL getCategoryIcon( @Nonnull String categoryKey )
  {
    switch( categoryKey )
    {
      case COMPARE_CONFIGURATION:
        return getClass().getResource( "editconfig_24.png" );
    }
    return null;
  }

  /**
   * Chooses the groups from the profile's validation state. A profile with problems gets the
   * warning group (order 50), optionally the store link (90) and the clean-up action (91) ahead of
   * the description (100). The six compare groups, ordered 200 to 700, are always added for the
   * compare category.
   */
  @Override
  public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> groupsToFill, @Nonnull String categoryKey,
                                   boolean advancedView, @Nonnull ConfigStructureSettings configurationStructureSettings )
  {
    switch( categoryKey )
    {
      case COMPARE_CONFIGURATION:
        // Resolves the edited profile once here; a null result is handled like a profile without
        // problems.
        ProfilePersistence persistence = getConfigurationPersistence( configurationStructureSettings );
        if( persistence != null && persistence.hasProblems() )
        {
          groupsToFill.add( new ConfigPropertyGroup( 50, VALIDATION, //
                                                     translate( configurationStructureSettings, VALIDATION ) ) );
          // The store link group is added only when the store client plugin is loaded and the user
          // holds the configuration permission. addPropertiesTo applies the same test before
          // filling the group.
          if( isPluginStoreAvailable() )
          {
            ConfigPropertyGroup storeLink = new ConfigPropertyGroup( 90, VALIDATION_STORE, //
                                                                     null );
            storeLink.setColumnSet( ConfigPropertyGroup.COLUMN_SET.none );
            groupsToFill.add( storeLink );
          }
          // The clean-up action is offered only to users allowed to edit this profile, matching
          // the check action() makes before it runs the clean-up.
          if( canEditProfile( persistence ) )
          {
            groupsToFill.add( new ConfigPropertyGroup( 91, VALIDATION_CLEAN, //
                                                       null, new ConfigAction( VALIDATION_CLEAN,
                                                                               translate( configurationStructureSettings,
                                                                                          VALIDATION_CLEAN ) ) ) );
          }
          // With problems present the description group gets a non-breaking space as its title
          // instead of null, so its caption is blank but not empty.
          groupsToFill.add( new ConfigPropertyGroup( 100, DESCRIPTION, //
                                                     "\u00a0" ) );
        }
        else
        {
          groupsToFill.add( new ConfigPropertyGroup( 100, DESCRIPTION, //
                                                     null ) );
        }
        groupsToFill.add( new ConfigPropertyGroup( 200, COMPARE_MODE, translate( configurationStructureSettings, COMPARE_MODE ) ) );
        groupsToFill.add( new ConfigPropertyGroup( 300, FILTER_OPTIMIZING, translate( configurationStructureSettings,
                                                                                     FILTER_OPTIMIZING ) ) );
        groupsToFill.add( new ConfigPropertyGroup( 400, COMPARE_TEXT, translate( configurationStructureSettings,
                                                                                COMPARE_TEXT ) ) );
        groupsToFill.add( new ConfigPropertyGroup( 500, COMPARE_LINE, translate( configurationStructureSettings,
                                                                                COMPARE_LINE ) ) );
        groupsToFill.add( new ConfigPropertyGroup( 600, COMPARE_IMAGE, translate( configurationStructureSettings,
                                                                                 COMPARE_IMAGE ) ) );
        groupsToFill.add( new ConfigPropertyGroup( 700, COMPARE_ANNOTATION, translate( configurationStructureSettings,
                                                                                      COMPARE_ANNOTATION ) ) );
        break;
    }
  }

  /**
   * A profile in DEFAULT scope is never editable. Any other profile is editable by its owner or by
   * anyone with the system configuration permission. A null persistence yields false.
   */
  private boolean canEditProfile( ProfilePersistence persistence )
  {
    return persistence != null && persistence.getScope() != ProfilePersistence.SCOPE.DEFAULT
           && (persistence.getOwnerID().equals( UserManager.getInstance().getCurrentUserAccountID() )
               || SystemPermissionChecker.checkAccess( Permission.CONFIGURATION ));
  }

  /**
   * Both conditions must hold: the plugin with id "pluginstore.client" is loaded, and the current
   * user has the configuration permission.
   */
  private boolean isPluginStoreAvailable()
  {
    return ServerPluginManager.getInstance().isPluginLoaded( "pluginstore.client" )
           && SystemPermissionChecker.checkAccess( Permission.CONFIGURATION );
  }

  /**
   * Only the clean-up action is handled; any other action name, or a user who may not edit the
   * profile, leaves validationMessages untouched.
   */
  @Override
  public void action( String action, ArrayList<ConfigValidationMsg> validationMessages,
                      ConfigStructureSettings configurationStructureSettings )
  {
    if( VALIDATION_CLEAN.equals( action ) )
    {
      ProfilePersistence persistence = getConfigurationPersistence( configurationStructureSettings );
      if( canEditProfile( persistence ) )
      {
        ProfileValidator validator = new ProfileValidator();
        // The profile is cleaned up in place on the same persistence object, so the save below
        // writes the cleaned values.
        validator.cleanUp( persistence.getProfile() );

        ProfilePersistenceManager manager = PluginManager.getSingleInstance( ProfilePersistenceManager.class );
        try
        {
          // Saves under the profile's own owner id rather than the current user, so an
          // administrator cleaning another user's profile keeps that user as owner.
          manager.save( persistence, persistence.getOwnerID() );
          // On success a Reload message asks the page to refresh with the cleaned profile; on
          // IOException an Invalid message carries the exception text and the error is logged.
          validationMessages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Reload, "", VALIDATION_CLEAN ) );
        }
        catch( IOException e )
        {
          validationMessages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, e.getMessage(), VALIDATION_CLEAN ) );
          PDFCCore.LOGGER_CORE.error( e );
        }
      }
    }
  }

  /**
   * Fills one property group. Most groups resolve the profile again and read each value through
   * PDFCConfigMapper, so this works even when the profile could not be resolved. Sort orders that
   * depend on propertiesToFill.size() place each entry after the entries already in the set.
   */
  @Override
  public void addPropertiesTo( @Nonnull Set<ConfigProperty> propertiesToFill, @Nonnull String propertyGroupKey,
                               boolean advancedView, @Nonnull ConfigStructureSettings configurationStructureSettings )
  {
    switch( propertyGroupKey )
    {
      case VALIDATION:
        ProfilePersistence persistence = getConfigurationPersistence( configurationStructureSettings );
        // Re-checks for problems, because this group can be requested independently of
        // addPropertyGroupsTo.
        if( persistence != null && persistence.hasProblems() )
        {
          // add information text
          addTo( propertiesToFill, VALIDATION + ".description", //
                 "Label", configurationStructureSettings );
          ProfileValidator validator = new ProfileValidator();
          // The second argument is true only for DEFAULT-scope profiles, so the validator is told
          // whether it is checking the default profile.
          Map<PDFCProperty, String> messages = validator.verifyConfig( persistence.getProfile(),
                                                                       persistence.getScope() == ProfilePersistence.SCOPE.DEFAULT );

          Set<StyledLabelConfigProperty.Style> warningStyle = Set.of( StyledLabelConfigProperty.Style.warning );
          int errorCount = messages.size();
          int counter = 1;
          for( String message : messages.values() )
          {
            // Only the first warning carries the translated prefix, which receives the total
            // count; the rest get an empty prefix. For three messages the prefix is translated
            // with 3 and shown on the first entry only.
            String messagePrefix = counter == 1
              ? translate( configurationStructureSettings, VALIDATION + ".prefix", errorCount )
              : "";
            // Java evaluates the arguments left to right, so the order uses counter before the
            // post-increment in the key. The first message gets order 51 and key "warning1", the
            // second 52 and "warning2", and so on.
            propertiesToFill.add( new StyledLabelConfigProperty( warningStyle, 50 + counter, "warning" + counter++, //
                                                                 messagePrefix, message ) );
          }
        }
        break;
      case VALIDATION_STORE:
        if( isPluginStoreAvailable() )
        {
          // Link property with order 90; the target "store/category/pdfc.filter" is passed as the
          // value, and the translated ".link" text is its last argument.
          propertiesToFill.add( new ConfigProperty( 90, VALIDATION_STORE, //
                                                    "Link", translate( configurationStructureSettings, VALIDATION_STORE ), //
                                                    "store/category/pdfc.filter", null, //
                                                    translate( configurationStructureSettings, VALIDATION_STORE + ".link" ) ) );
        }
        break;
      case DESCRIPTION:
        // With no resolved profile the description field shows an empty string instead of failing.
        persistence = getConfigurationPersistence( configurationStructureSettings );
        addTo( propertiesToFill, "pdfc.meta.description", //
               "SimpleText", persistence == null ? "" : persistence.getDescription( false ), //
               configurationStructureSettings );
        break;
      case COMPARE_MODE:
        persistence = getConfigurationPersistence( configurationStructureSettings );
        addTo( propertiesToFill, PDFCConfigKey.COMPARE_MODE_STRICT.getKey(), //
               "Boolean", PDFCConfigMapper.getValue( configurationStructureSettings, persistence,
                                                     PDFCConfigKey.COMPARE_MODE_STRICT ), //
               configurationStructureSettings );
        break;
      case FILTER_OPTIMIZING:
        persistence = getConfigurationPersistence( configurationStructureSettings );
        // The merge setting is shown as a two-choice select: "0" for off and "10" for maximum.
        List<LocalizedKey<String>> mergeValues = new ArrayList<>();
        mergeValues.add( new LocalizedKey<String>( "0", translate( configurationStructureSettings,
                                                                   "pdfc.compare.diff.merge.off" ) ) );
        mergeValues.add( new LocalizedKey<String>( "10", translate( configurationStructureSettings,
                                                                    "pdfc.compare.diff.merge.max" ) ) );
        // Any stored value other than "0" maps to "10". A stored "0" selects off, while "5" or
        // "10" both show as maximum.
        String mergeType = "0".equals( PDFCConfigMapper.getValue( configurationStructureSettings, persistence,
                                                                  PDFCConfigKey.COMPARE_MERGE_DIFFS ) ) ? "0" : "10";
        String mLabel = translate( configurationStructureSettings, PDFCConfigKey.COMPARE_MERGE_DIFFS.getKey() );
        String mHint = translate( configurationStructureSettings, PDFCConfigKey.COMPARE_MERGE_DIFFS.getKey() + ".tooltip" );
        // Sort order -1 puts the select ahead of entries with non-negative orders in this group.
        propertiesToFill.add( new SelectConfigProperty( -1, PDFCConfigKey.COMPARE_MERGE_DIFFS.getKey(), //
                                                        getDefaultType( PDFCConfigKey.COMPARE_MERGE_DIFFS ), //
                                                        mLabel, mergeType, mHint, //
                                                        mergeValues ) );
        break;
      case COMPARE_TEXT:
        persistence = getConfigurationPersistence( configurationStructureSettings );
        addTo( propertiesToFill, PDFCConfigKey.TEXT.getKey(), //
               "Boolean", PDFCConfigMapper.getValue( configurationStructureSettings, persistence, PDFCConfigKey.TEXT ), //
               configurationStructureSettings );
        // The order is the set size times 100. If only the TEXT checkbox is in the set, this hint
        // label gets 100 and the slider after it gets 200.
        propertiesToFill.add( new ConfigProperty( propertiesToFill.size() * 100, PDFCConfigKey.TEXT_TOLERANCE_HINT.getKey(),
                                                  "Label", translate( configurationStructureSettings,
                                                                      "pdfc.compare.text.tolerance" ),
                                                  translate( configurationStructureSettings,
                                                             "pdfc.compare.text.tolerance.hint" ),
                                                  "", "" ) );
        // Text tolerance slider from 0 to 40, shown in percent, with no label of its own; the hint
        // label above describes it.
        propertiesToFill.add( new SliderConfigProperty( propertiesToFill.size() * 100, //
                                                        PDFCConfigKey.TEXT_TOLERANCE.getKey(), //
                                                        "", PDFCConfigMapper.getValue( configurationStructureSettings, persistence,
                                                                                       PDFCConfigKey.TEXT_TOLERANCE ), //
                                                        "", new SliderConfigProperty.SliderBound( 0, "" ),
                                                        new SliderConfigProperty.SliderBound( 40, "" ), true ).setUnit( "%" ) );
        // Turns each available document-language value into a select option of (stored profile
        // value, display string).
        List<LocalizedKey<String>> pdfcLanguageValues = PDFCProperty.DOCUMENT_LANGUAGE.getAvailableValues().stream().//
                                                                                       map( aVlaue -> new LocalizedKey<String>( aVlaue.getProfileValue(), //
                                                                                                                                aVlaue.getDisplayString() ) )
                                                                                       .collect( Collectors.toList() );
        // The language select appears only when there is a real choice, that is two or more
        // languages; with one or none it is left out.
        if( pdfcLanguageValues.size() > 1 )
        {
          addSelectTo( propertiesToFill, PDFCConfigKey.TEXT_LANGUAGE,
                       PDFCConfigMapper.getValue( configurationStructureSettings, persistence, PDFCConfigKey.TEXT_LANGUAGE ), //
                       configurationStructureSettings, pdfcLanguageValues );
        }
        addTo( propertiesToFill, PDFCConfigKey.COMPARE_TEXT_CASE_SENSITIVE.getKey(), //
               "Boolean", PDFCConfigMapper.getValue( configurationStructureSettings, persistence,
                                                     PDFCConfigKey.COMPARE_TEXT_CASE_SENSITIVE ), //
               configurationStructureSettings );

        addTo( propertiesToFill, PDFCConfigKey.COMPARE_TEXT_SIZE.getKey(), //
               "Boolean", PDFCConfigMapper.getValue( configurationStructureSettings, persistence,
                                                     PDFCConfigKey.COMPARE_TEXT_SIZE ), //
               configurationStructureSettings );
        addTo( propertiesToFill, PDFCConfigKey.COMPARE_TEXT_COLOR.getKey(), //
               "Boolean", PDFCConfigMapper.getValue( configurationStructureSettings, persistence,
                                                     PDFCConfigKey.COMPARE_TEXT_COLOR ), //
               configurationStructureSettings );
        addTo( propertiesToFill, PDFCConfigKey.COMPARE_TEXT_FAMILY.getKey(), //
               "Boolean", PDFCConfigMapper.getValue( configurationStructureSettings, persistence,
                                                     PDFCConfigKey.COMPARE_TEXT_FAMILY ), //
               configurationStructureSettings );
        addTo( propertiesToFill, PDFCConfigKey.COMPARE_TEXT_STYLE.getKey(), //
               "Boolean", PDFCConfigMapper.getValue( configurationStructureSettings, persistence,
                                                     PDFCConfigKey.COMPARE_TEXT_STYLE ), //
               configurationStructureSettings );
        addTo( propertiesToFill, PDFCConfigKey.COMPARE_TEXT_SPACING.getKey(), //
               "Boolean", PDFCConfigMapper.getValue( configurationStructureSettings, persistence,
                                                     PDFCConfigKey.COMPARE_TEXT_SPACING ), //
               configurationStructureSettings );

        // The space-count checkbox is built directly so that setLevel(1) can be applied. Its
        // enabled state depends on two checkboxes, as set up in addConditionsTo.
        BooleanConfigProperty spaceCount = new BooleanConfigProperty( propertiesToFill.size() * 100, //
                                                                      PDFCConfigKey.COMPARE_TEXT_SPACE_COUNT.getKey(), //
                                                                      translate( configurationStructureSettings,
                                                                                 PDFCConfigKey.COMPARE_TEXT_SPACE_COUNT.getKey() ),
                                                                      null, null, //
                                                                      PDFCConfigMapper.getValue( configurationStructureSettings,
                                                                                                 persistence,
                                                                                                 PDFCConfigKey.COMPARE_TEXT_SPACE_COUNT ) );
        spaceCount.setLevel( 1 );
        propertiesToFill.add( spaceCount );
        break;
      case COMPARE_LINE:
        persistence = getConfigurationPersistence( configurationStructureSettings );
        addTo( propertiesToFill, PDFCConfigKey.LINE.getKey(), //
               "Boolean", PDFCConfigMapper.getValue( configurationStructureSettings, persistence, PDFCConfigKey.LINE ), //
               configurationStructureSettings );
        propertiesToFill.add( new ConfigProperty( propertiesToFill.size() * 100, PDFCConfigKey.LINE_TOLERANCE_HINT.getKey(),
                                                  "Label", translate( configurationStructureSettings,
                                                                      "pdfc.compare.line.tolerance" ),
                                                  translate( configurationStructureSettings,
                                                             "pdfc.compare.line.tolerance.hint" ),
                                                  "", "" ) );
        // Line tolerance slider from 0 to 100 percent, ordered after the hint label added just
        // before it.
        propertiesToFill.add( new SliderConfigProperty( propertiesToFill.size() * 100, //
                                                        PDFCConfigKey.LINE_TOLERANCE.getKey(), //
                                                        "", PDFCConfigMapper.getValue( configurationStructureSettings, persistence,
                                                                                       PDFCConfigKey.LINE_TOLERANCE ), //
                                                        "", new SliderConfigProperty.SliderBound( 0, "" ),
                                                        new SliderConfigProperty.SliderBound( 100, "" ), true ).setUnit( "%" ) );
        break;
      case COMPARE_IMAGE:
        persistence = getConfigurationPersistence( configurationStructureSettings );
        addTo( propertiesToFill, PDFCConfigKey.IMAGE.getKey(), //
               "Boolean", PDFCConfigMapper.getValue( configurationStructureSettings, persistence, PDFCConfigKey.IMAGE ), //
               configurationStructureSettings );
        addTo( propertiesToFill, PDFCConfigKey.IMAGEMETA.getKey(), //
               "Boolean", PDFCConfigMapper.getValue( configurationStructureSettings, persistence, PDFCConfigKey.IMAGEMETA ), //
               configurationStructureSettings );
        addTo( propertiesToFill, PDFCConfigKey.IMAGEDETAILED.getKey(), //
               "Boolean", PDFCConfigMapper.getValue( configurationStructureSettings, persistence, PDFCConfigKey.IMAGEDETAILED ), //
               configurationStructureSettings );
        propertiesToFill.add( new ConfigProperty( propertiesToFill.size() * 100, PDFCConfigKey.IMAGE_TOLERANCE_HINT.getKey(),
                                                  "Label", translate( configurationStructureSettings,
                                                                      "pdfc.compare.image.tolerance" ),
                                                  translate( configurationStructureSettings,
                                                             "pdfc.compare.image.tolerance.hint" ),
                                                  "", "" ) );
        // Image tolerance slider from 0 to 100 percent; the image, metadata and detailed
        // checkboxes precede it and shift its order accordingly.
        propertiesToFill.add( new SliderConfigProperty( propertiesToFill.size() * 100, //
                                                        PDFCConfigKey.IMAGE_TOLERANCE.getKey(), //
                                                        "", PDFCConfigMapper.getValue( configurationStructureSettings, persistence,
                                                                                       PDFCConfigKey.IMAGE_TOLERANCE ), //
                                                        "", new SliderConfigProperty.SliderBound( 0, "" ),
                                                        new SliderConfigProperty.SliderBound( 100, "" ), true ).setUnit( "%" ) );
        break;
      case COMPARE_ANNOTATION:
        persistence = getConfigurationPersistence( configurationStructureSettings );
        addTo( propertiesToFill, PDFCConfigKey.ANNOTATION.getKey(), //
               "Boolean", PDFCConfigMapper.getValue( configurationStructureSettings, persistence, PDFCConfigKey.ANNOTATION ), //
               configurationStructureSettings );
        addTo( propertiesToFill, PDFCConfigKey.ANNOTATION_DETAILED.getKey(), //
               "Boolean", PDFCConfigMapper.getValue( configurationStructureSettings, persistence, PDFCConfigKey.ANNOTATION_DETAILED ), //
               configurationStructureSettings );
        addTo( propertiesToFill, PDFCConfigKey.COMPARISON_TAGS.getKey(), //
               "Boolean", PDFCConfigMapper.getValue( configurationStructureSettings, persistence, PDFCConfigKey.COMPARISON_TAGS ), //
               configurationStructureSettings );
        break;
    }
  }

  /**
   * Finds the profile for the configuration being edited, using the configuration name as its
   * GUID. The current user's visible profiles are searched first, and a match is returned as is.
   * Otherwise the compare persistence with that id is asked for its profile, which is wrapped in a
   * new ProfilePersistence. Returns null when nothing matches or lookup fails.
   */
  public static ProfilePersistence getConfigurationPersistence( ConfigStructureSettings configurationStructureSettings )
  {
    try
    {
      GUID id = GUID.valueOf( configurationStructureSettings.getConfiguration().getName() );
      ProfilePersistenceManager manager = PluginManager.getSingleInstance( ProfilePersistenceManager.class );
      // Only profiles returned for the current user account are scanned here, so visibility
      // follows that user.
      for( ProfilePersistence persistence : manager.getAllProfiles( UserManager.getInstance().getCurrentUserAccountID() ) )
      {
        if( id.equals( persistence.getGUID() ) )
        {
          return persistence;
        }
      }
      // Fallback lookup by the same id through the PersistenceFactory; the wrapper takes its owner
      // from the compare persistence.
      ComparePersistence persistence = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class ).getPersistence( id );
      if( persistence != null )
      {
        DefaultProfile profile = persistence.getProfile();

        return new ProfilePersistence( id, persistence.getOwnerID(), profile );
      }
    }
    catch( AccessDeniedException accessError )
    {
      // ignore: no persistence for that configuration possible
    }
    catch( IllegalArgumentException | IOException e )
    {
      // An IllegalArgumentException, for example from parsing the name as a GUID, or an
      // IOException is logged, and the method falls through to return null.
      PDFCCore.LOGGER_CORE.error( e );
    }
    return null;
  }

  /**
   * Links dependent fields to their master checkbox in the compare category, so each dependent is
   * enabled only while its master is true.
   */
  @Override
  public void addConditionsTo( List<ConfigConditionAction> conditionsToFill, String categoryKey,
                               boolean advancedView, ConfigStructureSettings configurationStructureSettings )
  {
    if( categoryKey.equals( COMPARE_CONFIGURATION ) )
    {
      // Text dependents enabled by the TEXT checkbox. COMPARE_TEXT_SPACE_COUNT is deliberately
      // absent because it gets the two-part condition below.
      addEnableActions( conditionsToFill, PDFCConfigKey.TEXT, PDFCConfigKey.COMPARE_TEXT_CASE_SENSITIVE, PDFCConfigKey.TEXT_TOLERANCE,
                        PDFCConfigKey.TEXT_TOLERANCE_HINT, PDFCConfigKey.TEXT_LANGUAGE,
                        PDFCConfigKey.COMPARE_TEXT_STYLE, PDFCConfigKey.COMPARE_TEXT_FAMILY, PDFCConfigKey.COMPARE_TEXT_COLOR,
                        PDFCConfigKey.COMPARE_TEXT_SIZE, PDFCConfigKey.COMPARE_TEXT_SPACING );
      addEnableActions( conditionsToFill, PDFCConfigKey.LINE, PDFCConfigKey.LINE_TOLERANCE, PDFCConfigKey.LINE_TOLERANCE_HINT );
      addEnableActions( conditionsToFill, PDFCConfigKey.IMAGE, PDFCConfigKey.IMAGE_TOLERANCE, PDFCConfigKey.IMAGE_TOLERANCE_HINT,
                        PDFCConfigKey.IMAGEMETA, PDFCConfigKey.IMAGEDETAILED );
      addEnableActions( conditionsToFill, PDFCConfigKey.ANNOTATION, PDFCConfigKey.ANNOTATION_DETAILED );

      ConditionGenerator generator = new ConditionGenerator();
      // Space count is enabled only when both text spacing and text comparison are true.
      // Unchecking either one disables it.
      conditionsToFill.add( generator.enableActionFor( generator.createCondition().property( PDFCConfigKey.COMPARE_TEXT_SPACING )
                                                                .equals().value( Boolean.TRUE ).and(
                                generator.createCondition().property( PDFCConfigKey.TEXT ).equals().value( Boolean.TRUE ) ),
                                                       PDFCConfigKey.COMPARE_TEXT_SPACE_COUNT ) );
    }
  }

  /**
   * Builds one condition, forKey equal to TRUE, and adds a separate enable action for each key in
   * complete; an empty complete adds nothing.
   */
  private void addEnableActions( List<ConfigConditionAction> conditionsToFill, ConfigKey<Boolean> forKey,
                                 ConfigKey<?>... complete )
  {
    ConditionGenerator generator = new ConditionGenerator();
    ConfigCondition condition = generator.createCondition().property( forKey ).equals().value( Boolean.TRUE );
    for( ConfigKey<?> c : complete )
    {
      conditionsToFill.add( generator.enableActionFor( condition, c ) );
    }
  }

  @Override
  public void addGroupsTo( @Nonnull Set<ConfigGroup> groupsToFill, boolean advancedView,
                           @Nonnull ConfigStructureSettings configurationStructureSettings )
  {
    // Single configuration group with sort order 108 and a translated title.
    groupsToFill.add( new ConfigGroup( 108, COMPARE, //
                                       translate( configurationStructureSettings, COMPARE ) ) );
  }

  @Override
  public String getApplicationKey()
  {
    return "PDFC";
  }

  @Override
  public void validate( String category, ArrayList<ConfigValidationMsg> messages,
                        ArrayList<ConfigConditionAction> conditionsToFill, ConfigStructureSettings configurationStructureSettings )
  {
    // nothing to validate
  }

  /**
   * Saves one changed value. The description is written straight into the profile. Any name
   * matching a static ConfigKey field of PDFCConfigKey is written through PDFCConfigMapper.
   * Everything else, including names whose profile cannot be resolved, goes to the superclass.
   */
  @Override
  public ConfigStructure.SaveState save( String name, String value, ConfigStructureSettings configurationStructureSettings )
  {
    switch( name )
    {
      case "pdfc.meta.description":
        ProfilePersistence persistence = getConfigurationPersistence( configurationStructureSettings );
        // If the profile cannot be resolved, break leaves only the switch. The field scan below
        // then runs for "pdfc.meta.description" and ends in super.save unless a PDFCConfigKey
        // field has that key.
        if( persistence == null )
        {
          break;
        }
        // The description is stored under the profile key "PROFIL_DESCRIPTION", the key this
        // method writes for "pdfc.meta.description".
        persistence.getProfile().putValue( "PROFIL_DESCRIPTION", value );
        ProfilePersistenceManager manager = PluginManager.getSingleInstance( ProfilePersistenceManager.class );
        try
        {
          // Here the save uses the current user's id, whereas action() saves under the profile
          // owner's id.
          manager.save( persistence, UserManager.getInstance().getCurrentUserAccountID() );
        }
        catch( IOException e )
        {
          PDFCCore.LOGGER_CORE.error( e );
        }
        // SAVE is returned once the value is put into the profile; an IOException while storing is
        // only logged.
        return ConfigStructure.SaveState.SAVE;
    }
    // Scans the declared fields by reflection. Only fields whose declared type is exactly
    // ConfigKey are read, and field.get(null) reads them as static fields. The first key equal to
    // name decides the save.
    for( Field field : PDFCConfigKey.class.getDeclaredFields() )
    {
      if( field.getType() == ConfigKey.class )
      {
        try
        {
          if( name.equals( ((ConfigKey<?>)field.get( null )).getKey() ) )
          {
            ProfilePersistence persistence = getConfigurationPersistence( configurationStructureSettings );
            if( persistence == null )
            {
              // This break leaves the field loop, not the switch, so a matching key with an
              // unresolvable profile ends in super.save.
              break;
            }
            // The mapper converts and stores the string value in the profile before the manager
            // writes it to storage.
            PDFCConfigMapper.saveInConfiguration( configurationStructureSettings, persistence, name, value );
            ProfilePersistenceManager manager = PluginManager.getSingleInstance( ProfilePersistenceManager.class );
            try
            {
              manager.save( persistence, UserManager.getInstance().getCurrentUserAccountID() );
            }
            catch( IOException e )
            {
              PDFCCore.LOGGER_CORE.error( e );
            }
            return ConfigStructure.SaveState.SAVE;
          }
        }
        catch( IllegalArgumentException e )
        {
          PDFCCore.LOGGER_CORE.error( e );
        }
        catch( IllegalAccessException e )
        {
          PDFCCore.LOGGER_CORE.error( e );
        }
      }

    }
    // Reached for names that no case or key field handles, and for matches whose profile could not
    // be resolved.
    return super.save( name, value, configurationStructureSettings );
  }

}
