// Stand-in for the platform's class com.inet.taskplanner.server.api.action.ResultActionFactory (the maker's platform is not served by any registry).
package com.inet.taskplanner.server.api.action;

import com.inet.id.GUID;
import com.inet.plugin.NamedExtension;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A kind of result action that a plugin registers; it describes the settings and creates the actions from a
 * definition.
 *
 * @param <T> the type of the actions
 */
public abstract class ResultActionFactory<T extends ResultAction> implements NamedExtension {

    private final String extensionName;

    /**
     * @param extensionName the unique name, used by the action definitions
     */
    protected ResultActionFactory( String extensionName ) {
        this.extensionName = extensionName;
    }

    @Override
    public String getExtensionName() {
        return extensionName;
    }

    /**
     * @return true if the current user may use this kind of action
     */
    public boolean isAvailable() {
        return true;
    }

    /**
     * @param definition the definition
     * @return the flavors of the results that the action handles
     */
    public abstract List<ResultFlavor> getSupportedFlavors( ResultActionDefinition definition );

    /**
     * @param userGUID the current user
     * @return the description for the user
     */
    public abstract ResultActionInfo getInformation( GUID userGUID );

    /**
     * @param definition the definition
     * @param userGUID the user of the task
     * @throws ValidationException if the settings are not valid
     */
    protected abstract void validate( ResultActionDefinition definition, GUID userGUID ) throws ValidationException;

    /**
     * @param definition the definition
     * @return the summary for the user
     */
    public abstract SummaryInfo getSummary( ResultActionDefinition definition );

    /**
     * @param definition a valid definition
     * @return the action
     */
    protected abstract T createInstanceFrom( ResultActionDefinition definition );

    /**
     * @param definition the definition
     * @param userGUID the user of the task, null for a guest
     * @throws ValidationException if the settings are not valid
     */
    public void validateDefinition( ResultActionDefinition definition, @Nullable GUID userGUID ) throws ValidationException {
        validate( definition, userGUID );
    }

    /**
     * @param definition a valid definition
     * @return the action
     */
    public T createAction( ResultActionDefinition definition ) {
        return createInstanceFrom( definition );
    }
}
