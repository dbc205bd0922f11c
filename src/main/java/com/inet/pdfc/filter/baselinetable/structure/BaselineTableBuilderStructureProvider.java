package com.inet.pdfc.filter.baselinetable.structure;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.StyledLabelConfigProperty;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.pdfc.filter.baselinetable.model.scan.TableModelBuilder;
import com.inet.pdfc.filter.baselinetable.tatr.TatrTableModelBuilder;
import com.inet.plugin.DynamicExtensionManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Adds the "categorie.table" category to the comparison group. It lists every registered
 * TableModelBuilder with its activation switch and offers a dependency install for the TATR
 * builder.
 */
public class BaselineTableBuilderStructureProvider extends AbstractStructureProvider
{
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> set, boolean advanced,
                             @Nonnull ConfigStructureSettings configStructureSettings )
    {
        // Nothing to do
    }

    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> configCategories,
                                 @Nonnull String groupKey,
                                 boolean advanced,
                                 @Nonnull ConfigStructureSettings configSettings )
    {
        switch( groupKey )
        {
            case "group.comparison":
                // The key "categorie.table" must match exactly the case labels in getCategoryIcon,
                // addPropertyGroupsTo and addConditionsTo.
                ConfigCategory table = new ConfigCategory( 710, "categorie.table",
                                                           translate( configSettings, "categorie.table" ),
                                                           "pdfc-table" );
                configCategories.add( table );
                break;
        }
    }

    @Override
    public URL getCategoryIcon( @Nonnull String categoryKey )
    {
        switch( categoryKey )
        {
            case "categorie.table":
                return getClass().getResource( "filter_table_48.png" );
        }
        return null;
    }

    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> configPropertyGroups,
                                     @Nonnull String categoryKey,
                                     boolean advanced,
                                     @Nonnull ConfigStructureSettings configSettings )
    {
        switch( categoryKey )
        {
            case "categorie.table":

                ConfigPropertyGroup propertyGroup = new ConfigPropertyGroup( 1, "group.table.builders",
                                                                             translate( configSettings,
                                                                                        "group.table.builders" ) );
                configPropertyGroups.add( propertyGroup );

                // The install group is offered only for a TATR builder that reports a status, can
                // install its dependencies, and is not already installing.
                List<TableModelBuilder> builders = DynamicExtensionManager.getInstance().get( TableModelBuilder.class );
                for( TableModelBuilder builder : builders )
                {
                    if( builder instanceof TatrTableModelBuilder )
                    {
                        TatrTableModelBuilder tatrBuilder = (TatrTableModelBuilder)builder;
                        if( builder.getStatus() != null && tatrBuilder.canInstallDependencies() )
                        {
                            if( tatrBuilder.getInstallState() != TatrTableModelBuilder.InstallState.installing )
                            {
                                ConfigAction dlTatr = null;
                                try
                                {
                                    dlTatr = new ConfigAction( "action.loadDeps",
                                                               translate( configSettings,
                                                                          "action.loadDeps" ) );
                                    // The order value 3000 puts the install group after the
                                    // builders group (1).
                                    configPropertyGroups.add( new ConfigPropertyGroup( 3000, "group.loadDeps",
                                                                                       translate( configSettings,
                                                                                                  "group.loadDeps" ),
                                                                                       dlTatr ) );
                                }
                                catch( Throwable t )
                                {
                                    // nothing to do
                                }
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> configProperties,
                                 @Nonnull String propertyGroupKey,
                                 boolean advanced,
                                 @Nonnull ConfigStructureSettings configSettings )
    {
        switch( propertyGroupKey )
        {
            case "group.table.builders":
                // The heading label is added before the builder loop so it precedes every builder
                // entry.
                addTo( configProperties, "table.detection.label", "Label", configSettings );
                List<TableModelBuilder> builders = DynamicExtensionManager.getInstance().get( TableModelBuilder.class );
                for( TableModelBuilder builder : builders )
                {
                    addTo( configProperties, builder.getConfigKey(), configSettings );

                    String status = builder.getStatus();
                    if( status != null )
                    {
                        // place the status label directly behind the property of this builder
                        int position = configProperties.size() * 100 - 1;
                        Set<StyledLabelConfigProperty.Style> styles = new HashSet<>();
                        styles.add( StyledLabelConfigProperty.Style.warning );
                        StyledLabelConfigProperty statusLabel = new StyledLabelConfigProperty(
                                styles,
                                position,
                                "pdfc.table." + builder.getExtensionName() + ".status",
                                status );
                        configProperties.add( statusLabel );
                    }
                }
                break;
            // Fills the install group with its explanatory text. The order value 3001 follows the
            // group's 3000.
            case "group.loadDeps":
                StyledLabelConfigProperty statusLabel = new StyledLabelConfigProperty(
                        new HashSet<>(), 3001, "group.loadDeps" + ".label",
                        translate( configSettings, "group.loadDeps" + ".label" ) );
                configProperties.add( statusLabel );
                break;
        }
    }

    @Override
    public void addConditionsTo( @Nonnull List<ConfigConditionAction> configConditions,
                                 @Nonnull String categoryKey,
                                 boolean advanced,
                                 @Nonnull ConfigStructureSettings configSettings )
    {
        ConditionGenerator cg = new ConditionGenerator();
        List<TableModelBuilder> builders = DynamicExtensionManager.getInstance().get( TableModelBuilder.class );

        switch( categoryKey )
        {
            case "categorie.table":
                for( TableModelBuilder builder : builders )
                {
                    // A builder that reports a status, or that is always active, gets its switch
                    // permanently disabled.
                    if( builder.getStatus() != null || builder.isAlwaysActive() )
                    {
                        configConditions.add( cg.enableActionFor( cg.alwaysFalse(),
                                                                  builder.getConfigKey().getKey() ) );
                    }
                }
                break;
        }
    }

    @Override
    public void action( @Nonnull String actionKey, @Nonnull ArrayList<ConfigValidationMsg> validationMessages,
                        @Nonnull ConfigStructureSettings configSettings )
    {

        switch( actionKey )
        {
            case "action.loadDeps":
                List<TableModelBuilder> builders = DynamicExtensionManager.getInstance().get( TableModelBuilder.class );

                for( TableModelBuilder builder : builders )
                {
                    if( builder instanceof TatrTableModelBuilder )
                    {
                        TatrTableModelBuilder tatrBuilder = (TatrTableModelBuilder)builder;
                        // Every TATR builder found adds a Valid message and a Reload message, both
                        // carrying the same success text.
                        tatrBuilder.installDependencies( false );
                        validationMessages.add(
                                new ConfigValidationMsg( ConfigValidationMsg.Type.Valid,
                                                         translate( configSettings, "action.loadDeps.success" ),
                                                         "action.loadDeps" ) );
                        validationMessages.add(
                                new ConfigValidationMsg( ConfigValidationMsg.Type.Reload,
                                                         translate( configSettings, "action.loadDeps.success" ),
                                                         "action.loadDeps" ) );
                    }
                }
                break;
        }
    }

    @Override
    public void validate( @Nullable String categoryKey,
                          @Nonnull ArrayList<ConfigValidationMsg> validationMessages,
                          @Nonnull ArrayList<ConfigConditionAction> resultConditionActions,
                          @Nonnull ConfigStructureSettings configSettings )
    {
        // Nothing to do
    }

    /**
     * The framework save runs first and its state is returned unchanged. For keys starting with
     * "pdfc.table." the suffix is also matched against extension names, so "pdfc.table.tatr"
     * targets "tatr".
     */
    @Override
    public ConfigStructure.SaveState save( String propertyGroupKey,
                                           String value,
                                           ConfigStructureSettings configSettings )
    {
        ConfigStructure.SaveState state = super.save( propertyGroupKey, value, configSettings );

        final String namespace = "pdfc.table.";
        if( propertyGroupKey.startsWith( namespace ) )
        {

            String tableBuilderName = propertyGroupKey.substring( namespace.length() );

            for( TableModelBuilder builder : DynamicExtensionManager.getInstance().get( TableModelBuilder.class ) )
            {
                // Only the first builder with a matching name is updated. Without a match, nothing
                // beyond the framework save happens.
                if( builder.getExtensionName().equals( tableBuilderName ) )
                {
                    builder.setActiveInConfig( Boolean.parseBoolean( value ) );
                    break;
                }
            }
        }
        return state;
    }
}
