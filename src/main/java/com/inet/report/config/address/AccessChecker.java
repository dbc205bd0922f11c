package com.inet.report.config.address;

import com.inet.b.User;
import com.inet.b.a.RequestFilter;
import com.inet.config.ConfigValue;
import com.inet.report.config.d.b.defaults.ConfigProperty;
import com.inet.report.permission.Permission;
import com.inet.report.permission.Principal2;
import com.inet.report.permission.PermissionConfig;
import com.inet.report.permission.PermissionStore;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

public class AccessChecker {

    /**
     * Replaceable through setInstance. Only hasPermission goes through the instance; the static
     * checks bypass it.
     */
    private static AccessChecker instance = new AccessChecker();
    private static final ConfigValue<Boolean> enabled = new ConfigValue<Boolean>(ConfigProperty.systemPermissionEnabled);
    
    
    /**
     * The "*" user and "*" role stand for everyone. A grant to either one allows any non-null
     * user.
     */
    private static final Principal2 anyUser = new Principal2("*", Principal2.PrincipalType.USER);
    private static final Principal2 anyRole = new Principal2("*", Principal2.PrincipalType.ROLE);
    
    /**
     * One name can map to several permissions. Access is granted if any one of them grants it.
     */
    private static final ConcurrentHashMap<String, Permission[]> permissionsByName = new ConcurrentHashMap<>();
    
    static {
        registerPermission("interface_repository", Permission.INTERFACE_REMOTE_DESIGNER);
    }
    
    private AccessChecker(){
    }
    
    /**
     * @return the instance
     */
    public static AccessChecker getInstance()
    {                                        
        return instance;
    }

    static void setInstance(AccessChecker instance)
    {
        AccessChecker.instance = instance;
    }
    
    /**
     * Check if the user has the given permission.
     * 
     * @param user      the user. Must not be null
     * @param permission The permission. Must not be null
     * @return true, if the user has the give permission. Otherwise false.
     */
    public static boolean hasPermission( User user, Permission permission )
    {
        return getInstance().checkPermission( user, permission );
    }
    
    /**
     * Register a permission by name. The permission name can be used in {@link #hasPermissionByName(User, String)} to check
     * if a user has the permission.
     * 
     * @param permissionName The permission name.
     * @param permission The {@link Permission} that is used to check the user permission.
     */
    public static void registerPermission( String permissionName, Permission permission )
    {
        // Appends to the existing array. Registering the same pair twice stores it twice.
        Permission[] permissions = permissionsByName.get( permissionName );
        if(permissions == null) {
            permissions = new Permission[1];
        } else {
            permissions = Arrays.copyOf(permissions, permissions.length+1);
        }
        permissions[permissions.length-1] = permission;
        permissionsByName.put( permissionName, permissions );
    }
    
    /**
     * Check if the user has the permission that was {@link #registerPermission(String, Permission) registered} for a name.
     * 
     * @param user The user. not null
     * @param permissionName The name of the permission that was {@link #registerPermission(String, Permission) registered}.
     * @return true, if the user has the give permission. Otherwise false.
     */
    public static boolean hasPermissionByName( User user, String permissionName )
    {
        // An unregistered name gives a null array. That means false when checks are enabled and
        // true when they are disabled.
        return checkAccess( PermissionConfig.instance, user, permissionsByName.get( permissionName ));
    }

    /**
     * Check if the user has the given permission.
     * 
     * @param user      the user. Can be null.
     * @param permission The permission. Can be null.
     * @return true, if the user has the give permission. Otherwise false. If user or permissions was null false is returned.
     */
    public boolean checkPermission( User user, Permission permission )
    {
        return checkAccess( PermissionConfig.instance, user, permission );
    }
    
    /**
     * Check the access of the user, if the permission check is enabled.
     * @param store the permission store
     * @param user the user who wants access
     * @param permissions The {@link Permission} to check.
     * @return true, if access is allowed. Otherwise false.
     */
    public static boolean checkAccess(PermissionStore store, User user, Permission... permissions) {
        // With permission checks disabled, every call returns true, even for a null user.
        if (!enabled.get()) {
            return true;
        }
        return evaluateAccess(store, user, permissions);
    }
    
    public static boolean evaluateAccess(PermissionStore store, User user, Permission... permissions) {
        if (store == null ) {
            return true;
        }
        if (user == null || permissions == null) {
            return false;
        }
        if (user.isAdministrator()) {
            return true;
        }
        //check any access
        for (Permission permission : permissions) {
            // check returns null when no entry exists. Only TRUE grants access; FALSE does not
            // deny, and the search goes on.
            Boolean value = store.getFlag(anyUser, permission);
            if (value!= null && value) {
                return true;
            } 
            value = store.getFlag(anyRole, permission);
            if (value!= null && value) {
                return true;
            }
        }
        // Resolved once per call. The result is used as a user principal name, and the check is
        // skipped when it is null or empty.
        final String userAddress = RequestFilter.normalizePath( user.getName() );
        
        // check user/address
        for (Permission permission : permissions) {
            if(userAddress != null && !userAddress.isEmpty()) {
                Boolean value = store.getFlag(new Principal2(userAddress, Principal2.PrincipalType.USER), permission);
                if (value!= null && value) {
                    return true;
                }                    
            }
           //check roles
            for (Principal2 principal : store.getPrincipalsByType(Principal2.PrincipalType.ROLE)) {
                Boolean hasAccess = store.getFlag(principal, permission);
                if (hasAccess != null && hasAccess && user.isInRole(principal.getName())) {
                    return true;
                }
            }
        }            
        return false;    
    }
    
}
