package com.inet.b;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Service for other plugin to load groups and existing users for this framework.
 *
 */
public interface GroupProvider {

    /**
     * Return a list of registered users.
     *
     * @return list of user names
     */
    @Nonnull
    public List<String> getUserNames();

    /**
     * Return a list of registered groups.
     *
     * @return list of group names
     */
    @Nonnull
    public List<String> getGroups();

}
