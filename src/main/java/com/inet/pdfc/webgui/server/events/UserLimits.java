package com.inet.pdfc.webgui.server.events;

import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * A {@code UserLimits} provides utility methods around user permission limits.
 */
public class UserLimits {

    /**
     * The maximum selected differences count
     *
     * @return the maximum possible selected differences count, or -1 if there is no limit
     */
    public static int getDiffLimit()
    {
        // -1 means no limit. It is returned for an anonymous user or when the field is unset.
        int limit = -1;
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        if( account != null )
        {
            // The field must hold an Integer; any other type throws ClassCastException.
            Integer value = account.getValue( PDFCWebGuiServerPlugin.USERFIELD_LIMIT_DIFFS );
            if( value != null )
            {
                limit = value;
            }
        }
        return limit;
    }

}
