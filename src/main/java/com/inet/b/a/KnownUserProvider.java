/*
 * Keeps a process-wide set of user names recorded at login and offers them as the user list,
 * sorted without regard to case; it knows no groups.
 */
package com.inet.b.a;

import com.inet.b.GroupProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * GroupProvider that list all users where a login was executed during this process run.
 *
 */
public class KnownUserProvider implements GroupProvider {

    /**
     * Static, so every instance shares one set, and a name is kept once however often that user
     * logs in.
     */
    private static final HashSet<String> knownUsers = new HashSet<>();

    /**
     * Add a known user to the list.
     *
     * @param userName to add
     */
    public static void addKnownUser(String userName) {
        knownUsers.add(userName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public List<String> getUserNames() {
        // sorted list
        ArrayList<String> userList = new ArrayList<>(knownUsers);
        // Sorts a copy, so callers may change the returned list; example: b, A, C comes back as A,
        // b, C.
        Collections.sort(userList, String.CASE_INSENSITIVE_ORDER);
        return userList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public List<String> getGroups() {
        return new ArrayList<>();
    }

}
