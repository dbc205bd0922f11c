/*
 * Wraps the viewer list for JSON storage. The field starts as an empty list, so the no-argument
 * constructor gives an empty list, not null.
 */
package com.inet.pdfc.server.persistence.impl.file;

import com.inet.annotations.JsonData;
import com.inet.pdfc.plugin.persistence.UserSession;

import java.util.ArrayList;
import java.util.List;

/**
 * The viewers of a comparison as they are stored in the file "viewers.properties".
 */
@JsonData
public class UserList
{

    private List<UserSession> users = new ArrayList<>();

    /**
     * Internal constructor to allow serialization.
     */
    public UserList()
    {
    }

    /**
     * @param users the viewers
     */
    public UserList( List<UserSession> users )
    {
        // Copies the list, so later changes to the caller's list do not reach this one.
        this.users = new ArrayList<>( users );
    }

    /**
     * @return the viewers, can be changed
     */
    public List<UserSession> getUsers()
    {
        return users;
    }
}
