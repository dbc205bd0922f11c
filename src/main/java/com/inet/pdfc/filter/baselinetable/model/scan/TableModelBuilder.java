package com.inet.pdfc.filter.baselinetable.model.scan;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.filter.baselinetable.BaselineTablePlugin;
import com.inet.pdfc.model.DrawableElement;
import com.inet.plugin.NamedExtension;

import java.awt.Dimension;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Interface for a single type of table data model scanning mechanism.
 * 
 */

@InternalApi
public interface TableModelBuilder extends NamedExtension
{

    /**
     * Config key which defines whether this extension should be active or not.
     * 
     * @return configkey
     */
    @Nonnull
    ConfigKey getConfigKey();

    /**
     * The default ignores the profile and returns only the configuration flag. Override this to
     * make activation depend on profile settings.
     */
    default boolean isActive( @Nonnull IProfile profile )
    {
        return isActiveInConfig();
    }

    default boolean isActiveInConfig()
    {
        return true;
    }

    default boolean isAlwaysActive()
    {
        return false;
    }

    /**
     * The default does nothing, so isActiveInConfig keeps returning true unless both methods are
     * overridden together.
     */
    default void setActiveInConfig( boolean active )
    {
        // do nothing
    }

    default String getDisplayName()
    {
        // The message key is built from the extension name as "pdfc.table.<name>.name". Each
        // builder needs a matching entry in the plugin's message bundle.
        return BaselineTablePlugin.MSG.getMsg( "pdfc.table." + getExtensionName() + ".name" );
    }

    /**
     * Some information about this extension. E.g. if required software has not been installed. Or other things have already been used.<br>
     * Must be customer readable. For some types or builder, this will not be called during regular operation.<br>
     * May return null if no information should be displayed
     * 
     * @return the status
     */
    default @Nullable String getStatus()
    {
        return null;
    }

    /**
     * @param segmentNr The nr of the running segment for which the model should be build
     * @param preferStructure whether the structure should be preferred
     * @param elements list of all elements on the current page
     * @param pageSize size of the current page
     * @param tableRegistry registry of previously created tables and covered elements (can be used to check if certain elements are already covered by a table)
     * @return Returns a matrix of the columns/rows in the found table. If no usable column/row structures were found then null
     */
    @Nullable
    List<@Nonnull TableModel> buildTableModels( int segmentNr, boolean preferStructure, @Nonnull List<@Nonnull DrawableElement> elements, @Nonnull Dimension pageSize,
                                                @Nonnull TableRegistry tableRegistry );
}
