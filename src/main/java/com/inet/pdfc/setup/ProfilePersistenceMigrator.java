package com.inet.pdfc.setup;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManagerImpl;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Migrates stored profiles from an owner field to an ownerID field.
 */
@InternalApi
public class ProfilePersistenceMigrator
{

    /**
     * Migrates a jsons owner field to a ownerID.
     * 
     * @param binary jsons
     * @param ownerID the id of the correct UserAccount
     * @param guct the user data of the account; the data is stored via the {@link UserManager}
     * @throws IOException If data can not be stored
     */
    public void migrate( byte[] binary, GUID ownerID, MutableUserData guct ) throws IOException
    {
        String json = new String( binary, "UTF-8" );
        // Every match is replaced with "ownerID": followed by the text of ownerID in quotes. The pattern
        // only matches with no spaces around the colon and a non-empty value without quote
        // characters; other forms stay unchanged.
        json = json.replaceAll( "\"owner\"\\:\"[^\"]+\"", "\"ownerID\":\"" + ownerID + "\"" );
        binary = json.getBytes( "UTF-8" );

        ByteArrayInputStream in = new ByteArrayInputStream( binary );

        // The length is the byte count after re-encoding, not the character count.
        UserManager.getInstance().storeBinaryData( ownerID, ProfilePersistenceManagerImpl.PROFILES_KEY, in,
                                                   binary.length );
    }

}
