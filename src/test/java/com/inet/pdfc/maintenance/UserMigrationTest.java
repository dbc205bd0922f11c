/*
 * Checks the setup step that turns user accounts stored under numeric folders into accounts keyed
 * by GUID. legacyUser seeds old account files straight into persistence, the test runs the step
 * once, and then it asks the UserManager what came out. The home and preferences folders must be
 * redirected before any of this runs.
 */
package com.inet.pdfc.maintenance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.id.GUID;
import com.inet.pdfc.setupwizard.steps.guid.PdfcIdToGuidStep;
import com.inet.persistence.Persistence;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The setup step that moves the user accounts of an older version, stored by number, to accounts by GUID.
 */
public class UserMigrationTest {

    @TempDir
    static Path home;

    /**
     * Points the JVM home folder and the Java preferences root into the temporary directory, so
     * whatever the test stores under them stays out of the machine's own folders.
     */
    @BeforeAll
    static void ownHome() {
        System.setProperty( "user.home", home.resolve( "home" ).toString() );
        System.setProperty( "java.util.prefs.userRoot", home.resolve( "prefs" ).toString() );
    }

    /**
     * Writes one old account record under a folder named by its number. The properties argument is
     * the raw inside of a JSON object, so the caller supplies all quoting; loginSettings and
     * permissions are JSON arrays encoded again as string values, hence the doubled escapes.
     */
    static void legacyUser( int id, String properties ) {
        Persistence.getInstance().resolve( "usersandgroups/users/0/" + id + "/" + id + ".json" ).setString( "{\"properties\":{" + properties + "},\"fields\":{}}" );
    }

    /** An active old account becomes an account with its login and permissions; an inactive one is not kept. */
    @Test
    void idToGuidStepCreatesTheAccounts() throws Exception {
        legacyUser( 5, "\"accountType\":\"Standard\",\"active\":\"true\",\"loginSettings\":\"[{\\\"loginSource\\\":\\\"system\\\",\\\"loginID\\\":\\\"carol\\\"}]\","
                        + "\"permissions\":\"[\\\"configuration\\\"]\"" );
        legacyUser( 6, "\"accountType\":\"Standard\",\"active\":\"false\",\"loginSettings\":\"[]\",\"permissions\":\"[]\"" );
        // Account 5 is active, with the system login carol and the configuration permission;
        // account 6 is inactive with empty lists.
        PdfcIdToGuidStep step = new PdfcIdToGuidStep();
        step.execute( new EmptyStepConfig(), Map.of() );

        UserManager manager = UserManager.getInstance();
        // The new GUID is derived from the old number, so generateFor(5) finds the account
        // migrated from folder 5.
        UserAccount carol = manager.getUserAccount( GUID.generateFor( 5 ) );
        assertEquals( UserAccountType.Standard, carol.getAccountType() );
        assertEquals( carol.getID(), manager.findActiveUserAccount( "system", "carol" ).getID() );
        assertEquals( Set.of( "configuration" ), manager.getUserPermissions( carol.getID() ) );
        assertNull( manager.getUserAccount( GUID.generateFor( 6 ) ) );
        // The step must end with no pending tasks, and the old folder of account 5 must be gone.
        assertFalse( step.hasPendingTasks() );
        assertFalse( Persistence.getInstance().resolve( "usersandgroups/users/0/5" ).exists() );
    }
}
