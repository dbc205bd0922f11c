/*
 * Contributes the quota and comparison-profile settings to the configuration structure. Under the
 * "group.comparison" group it adds two categories, each with one property group, whose properties
 * are three quota limits and an item list of every registered profile plugin. The profile setting
 * is stored as a JSON set of blacklisted GUIDs. Listing and validation prefer the pending changed
 * value, an array of entries with an active flag, over the stored JSON. Saving applies those flags
 * to the original stored set, and quota values starting with "-" are stored as "-1".
 */
package com.inet.pdfc.server.structure;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.ItemListConfigProperty;
import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.lib.json.Json;
import com.inet.logging.LogManager;
import com.inet.pdfc.i18n.Msg;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.server.persistence.ContingentManager;
import com.inet.plugin.DynamicExtensionManager;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Structure provider for the PDF comparison's contingent and comparison profile settings.
 */
public class ComparisonStructureProvider extends AbstractStructureProvider
{

  /**
   * Adds no groups; the categories below are placed under "group.comparison", which this provider
   * does not create.
   */
  @Override
  public void addGroupsTo( @Nonnull Set<ConfigGroup> target, boolean advanced, @Nonnull ConfigStructureSettings settings )
  {
  }

  @Override
  public void addCategoriesTo( @Nonnull Set<ConfigCategory> target, @Nonnull String group, boolean advanced, @Nonnull ConfigStructureSettings settings )
  {

    switch( group )
    {
      case "group.comparison":
        // The contingent category id is spelled "categorie.contingent", and getCategoryIcon,
        // addPropertyGroupsTo and validate match that exact string, so a rename must change all
        // four places together.
        target.add( new ConfigCategory( 400, "categorie.contingent", Msg.getMsg( "Settings.contingents" ), "pdfc-contingents" ) );
        target.add( new ConfigCategory( 500, "category.profiles", translate( settings, "category.profiles" ), "pdfc-profiles" ) );
        break;

    }
  }

  @Override
  public URL getCategoryIcon( @Nonnull String categoryid )
  {
    // Icons are resolved relative to this class's package; any other category id gets null.
    switch( categoryid )
    {
      case "categorie.contingent":
        return getClass().getResource( "quota_48.png" );
      case "category.profiles":
        return getClass().getResource( "profiles_48.png" );
      default:
        return null;
    }
  }

  @Override
  public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> target, @Nonnull String category, boolean advanced, @Nonnull ConfigStructureSettings settings )
  {
    // Each of the two categories gets exactly one property group at order 100; any other category
    // adds nothing.
    switch( category )
    {

      case "categorie.contingent":
        target.add( new ConfigPropertyGroup( 100, "group.contingent" ) );
        break;
      case "category.profiles":
        target.add( new ConfigPropertyGroup( 100, "group.profiles" ) );
        break;
      default:
        return;
    }

  }

  @Override
  public void addPropertiesTo( @Nonnull Set<ConfigProperty> target, @Nonnull String propertyGroup, boolean advanced, @Nonnull ConfigStructureSettings settings )
  {
    switch( propertyGroup )
    {
      case "group.contingent":
        target.add( new ConfigProperty( 1, ContingentManager.LIMITCOMPARISIONPERUSER.getKey(), getDefaultType( ContingentManager.LIMITCOMPARISIONPERUSER ),
                                        Msg.getMsg( "Settings.contingent.comparision" ),
                                        ContingentManager.CONTIGENT_COMPARISIONPERUSER.get(),
                                        Msg.getMsg( "Settings.contingent.tooltip.comparision" ), "10" ) );

        // Unit factors are relative to MB, which has factor 1: for example, 2048 MB times 1/1024
        // is 2 GB, and times 1/1024/1024 is 1/512 TB.
        ArrayList<UnitConfigProperty.Unit> units = new ArrayList<>();
        units.add( new UnitConfigProperty.Unit( 1f, "MB" ) );
        units.add( new UnitConfigProperty.Unit( 1f / 1024, "GB" ) );
        units.add( new UnitConfigProperty.Unit( 1f / 1024 / 1024, "TB" ) );

        target.add( new UnitConfigProperty( 10, ContingentManager.LIMITHDD.getKey(), getDefaultType( ContingentManager.LIMITHDD ),
                                            Msg.getMsg( "Settings.contingent.hdd" ),
                                            ContingentManager.CONTIGENT_HDD.get(),
                                            Msg.getMsg( "Settings.contingent.tooltip.hdd" ),
                                            units, "500 MB" ) );
        target.add( new ConfigProperty( 100, ContingentManager.LIMITNUMOFPAGES.getKey(), getDefaultType( ContingentManager.LIMITNUMOFPAGES ),
                                        Msg.getMsg( "Settings.contingent.numofpages" ),
                                        ContingentManager.CONTIGENT_NUMOFPAGES.get(),
                                        Msg.getMsg( "Settings.contingent.tooltip.numofpages" ), "5000" ) );
        break;
      case "group.profiles":
        List<CompareProfileEntry> profiles = new ArrayList<>();
        // The stored value is a JSON array of the GUID strings of disabled profiles.
        String compareProfilesBlacklist = settings.getValue( PDFCConfigKey.COMPARE_PROFILES_BLACKLIST );

        Set<String> blacks = new HashSet<>();
        // changed values take precedence over the stored blacklist
        CompareProfileEntry[] changedValue = settings.getChangedValue( PDFCConfigKey.COMPARE_PROFILES_BLACKLIST, CompareProfileEntry[].class );
        // With pending edits, the set is rebuilt only from entries whose active flag is false;
        // otherwise the stored JSON is parsed into a set.
        if( changedValue != null )
        {
          for( CompareProfileEntry compareProfile : changedValue )
          {
            if( !compareProfile.isActive() )
              blacks.add( compareProfile.getGuid() );
          }
        }
        else
          blacks = new Json().fromJson( compareProfilesBlacklist, HashSet.class );

        // Builds one list entry per ProfilePersistence extension, so profiles that exist only as
        // stored data and not as extensions are not listed.
        for( ProfilePersistence plugin : DynamicExtensionManager.getInstance().get( ProfilePersistence.class ) )
        {
          // A plugin is shown as enabled unless its GUID string is in the blacklist; GUIDs in the
          // list that match no plugin are ignored here.
          boolean isEnabled = !blacks.contains( plugin.getGUID().toString() );

          CompareProfileEntry profile = new CompareProfileEntry( plugin.getName(), plugin.getDescription( true ),
                                                                 plugin.getGUID().toString(), isEnabled );
          profiles.add( profile );
        }

        // The sort order comes from how many properties the target already holds, e.g. an empty
        // target gives order 0 and one existing property gives 100.
        target.add( new ItemListConfigProperty( target.size() * 100, PDFCConfigKey.COMPARE_PROFILES_BLACKLIST.getKey(), "compareconfig",
                                                translate( settings, "pdfc.compareprofiles.enable" ), null, profiles, null,
                                                new ConfigRowAction[0] ) );
        break;
      default:
        return;
    }
  }

  @Override
  public void validate( @Nullable String group, @Nonnull ArrayList<ConfigValidationMsg> messages, @Nonnull ArrayList<ConfigConditionAction> conditions,
                        @Nonnull ConfigStructureSettings settings )
  {
    // A null group means the whole structure is being validated, so the quota checks also run
    // then.
    ConfigValidator validator = new ConfigValidator( messages, settings );
    if( group == null || group.equals( "categorie.contingent" ) )
    {
      // The bounds are the full int and long ranges, so these limits reject no value that fits the
      // respective type.
      validator.validateNumberRange( ContingentManager.LIMITCOMPARISIONPERUSER, Integer.MIN_VALUE, Integer.MAX_VALUE );
      validator.validateNumberRange( ContingentManager.LIMITHDD, Long.MIN_VALUE, Long.MAX_VALUE );
      validator.validateNumberRange( ContingentManager.LIMITNUMOFPAGES, Integer.MIN_VALUE, Integer.MAX_VALUE );
    }
    // The profile check runs only when the profiles category is named explicitly; it is skipped
    // for a null group.
    if( "category.profiles".equals( group ) )
    {
      String compareProfilesBlacklist = settings.getValue( PDFCConfigKey.COMPARE_PROFILES_BLACKLIST );
      Set<String> blacks = new HashSet<>();
      // changed values take precedence over the stored blacklist
      CompareProfileEntry[] changedValue = settings.getChangedValue( PDFCConfigKey.COMPARE_PROFILES_BLACKLIST, CompareProfileEntry[].class );
      // Uses the same precedence as addPropertiesTo, so the check sees the pending, not the
      // stored, enabled state.
      if( changedValue != null )
      {
        for( CompareProfileEntry compareProfile : changedValue )
        {
          if( !compareProfile.isActive() )
            blacks.add( compareProfile.getGuid() );
        }
      }
      else
        blacks = new Json().fromJson( compareProfilesBlacklist, HashSet.class );

      ConfigValidationMsg compareProfileError = new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid,
                                                                         translate( settings, "pdfc.compareprofiles.notempty" ), PDFCConfigKey.COMPARE_PROFILES_BLACKLIST );
      // Returns without a message as soon as any plugin profile is not blacklisted.
      for( ProfilePersistence plugin : DynamicExtensionManager.getInstance().get( ProfilePersistence.class ) )
      {
        if( !blacks.contains( plugin.getGUID().toString() ) )
          return;
      }
      try
      {
        // When every plugin profile is disabled, a single public profile is still enough to pass.
        ProfilePersistenceManager profileManager = PluginManager.getSingleInstance( ProfilePersistenceManager.class );
        List<ProfilePersistence> profiles = profileManager.getAllProfiles( null );
        for( ProfilePersistence profile : profiles )
        {
          if( profile.getScope() == ProfilePersistence.SCOPE.PUBLIC )
            return;
        }
        // Example: two plugins, both blacklisted, and no PUBLIC profile among all profiles leads
        // to this one Invalid message on the blacklist key.
        messages.add( compareProfileError );
      }
      catch( IOException e )
      {
        // A failure to load the profiles is only logged, and no validation message is added.
        LogManager.getConfigLogger().error( e );
      }
    }
  }

  @Override
  public ConfigStructure.SaveState save( String key, String value, @Nonnull ConfigStructureSettings settings )
  {
    // The blacklist key is handled before the switch because its key comes from PDFCConfigKey
    // rather than a literal.
    if( key.equals( PDFCConfigKey.COMPARE_PROFILES_BLACKLIST.getKey() ) )
    {
      // the stored blacklist before any changes
      String compareProfilesBlacklist = settings.getOriginalValue( PDFCConfigKey.COMPARE_PROFILES_BLACKLIST );
      // Starting from the original stored set means each save applies the changes to the state
      // before editing began.
      HashSet<String> blacks = new Json().fromJson( compareProfilesBlacklist, HashSet.class );

      CompareProfileEntry[] changedValue = settings.getChangedValue( PDFCConfigKey.COMPARE_PROFILES_BLACKLIST, CompareProfileEntry[].class );
      if( changedValue != null )
      {
        for( CompareProfileEntry compareProfile : changedValue )
        {
          // Active entries remove their GUID and inactive ones add it; GUIDs not in the changed
          // array keep their stored state, e.g. stored {A}, changed [A active, B inactive] gives
          // {B}.
          if( compareProfile.isActive() )
            blacks.remove( compareProfile.getGuid() );
          else
            blacks.add( compareProfile.getGuid() );
        }
      }

      // The value parameter is not used for this key; the saved JSON is built from the changed
      // entries.
      settings.save( PDFCConfigKey.COMPARE_PROFILES_BLACKLIST, new Json().toJson( blacks ) );
      return ConfigStructure.SaveState.SAVE;
    }
    switch( key )
    {
      case "quotaComparisionPerUser":
        // An empty value saves null for the key; any other value goes through normalizeQuotaValue
        // first.
        settings.save( ContingentManager.LIMITCOMPARISIONPERUSER, value.isEmpty() ? null : normalizeQuotaValue( value ) );
        return ConfigStructure.SaveState.SAVE;
      case "quotaHDD":
        settings.save( ContingentManager.LIMITHDD, value.isEmpty() ? null : normalizeQuotaValue( value ) );
        return ConfigStructure.SaveState.SAVE;
      case "quotaPages":
        settings.save( ContingentManager.LIMITNUMOFPAGES, value.isEmpty() ? null : normalizeQuotaValue( value ) );
        return ConfigStructure.SaveState.SAVE;
      default:
        return ConfigStructure.SaveState.NONE;
    }
  }


  // all negative quota values are normalized to -1
  private static String normalizeQuotaValue( String value )
  {
    // Only the leading character is tested, with no numeric parsing: "-5" and "-" both become
    // "-1", while "abc" and "0" are returned unchanged.
    if( value.startsWith( "-" ) )
    {
      return "-1";
    }
    return value;
  }

}
