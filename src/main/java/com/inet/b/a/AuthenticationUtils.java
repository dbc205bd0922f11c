/*
 * Chooses which GroupProvider answers user and group queries, falling back through three sources
 * in a fixed order so that a caller always gets one.
 */
package com.inet.b.a;

import com.inet.b.AuthenticationMethod;
import com.inet.b.GroupProvider;
import com.inet.plugin.PluginManager;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Here are all static services for the {@link AuthenticationMethod}.
 *
 */
public class AuthenticationUtils {

    /**
     * Return the {@link GroupProvider} for the current user and the request.
     *
     * @return the current {@link GroupProvider}
     */
    @Nonnull
    public static GroupProvider getGroupProvider() {
        // First choice is the provider supplied by the current authentication method; if there is
        // no method or it returns null, the search goes on.
        AuthenticationMethod currentMethod = RequestFilter.getCurrentMethod();
        if (currentMethod != null) {
            GroupProvider gp = currentMethod.getGroupProvider();
            if (gp != null) {
                return gp;
            }
        }
        // Second choice is the first registered GroupProvider extension, in the order the plugin
        // manager returns them.
        List<GroupProvider> extensions = PluginManager.getInstance().getExtensions(GroupProvider.class);
        if (extensions.size() > 0) {
            return extensions.get(0);
        }
        // Last resort, which keeps the result non-null: a fresh KnownUserProvider, whose user set
        // is static and shared by all instances.
        return new KnownUserProvider();
    }

}
