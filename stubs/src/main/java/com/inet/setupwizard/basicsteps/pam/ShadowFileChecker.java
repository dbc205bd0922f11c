// Stand-in for the platform's class com.inet.setupwizard.basicsteps.pam.ShadowFileChecker (the maker's platform is not served by any registry).
package com.inet.setupwizard.basicsteps.pam;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Checks whether the system login (PAM) can verify passwords: it needs to read the file /etc/shadow.
 */
public class ShadowFileChecker {

    /**
     * @return true if the system has no /etc/shadow or the process can read it
     */
    public boolean isShadowFileReadable() {
        return !Files.exists( Paths.get( "/etc/shadow" ) ) || Files.isReadable( Paths.get( "/etc/shadow" ) );
    }
}
