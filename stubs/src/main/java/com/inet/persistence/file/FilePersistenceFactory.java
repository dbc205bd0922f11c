// Stand-in for the platform's class com.inet.persistence.file.FilePersistenceFactory (the maker's platform is not served by any registry).
package com.inet.persistence.file;

import com.inet.config.ConfigurationManager;
import com.inet.logging.Logger;
import com.inet.persistence.Persistence;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.Nullable;

/**
 * Creates the file persistence of an application and a configuration: the folder "&lt;application ID&gt;_&lt;scope of the
 * configuration&gt;_&lt;name of the configuration&gt;" below the base folder of the persistences.
 */
public class FilePersistenceFactory {

    private final Path folder;

    /**
     * @param applicationId the ID of the core plugin of the application
     * @param scope the scope of the configuration, "User" or "System"
     * @param configName the name of the configuration
     * @param basePath the base folder, null for the default one
     * @param logger the logger of the persistence
     * @throws IOException if the persistence can not be reached
     */
    public FilePersistenceFactory( String applicationId, String scope, String configName, @Nullable Path basePath, Logger logger ) throws IOException {
        folder = (basePath != null ? basePath : getDefaultBasePath( "System".equals( scope ) )).resolve( applicationId + '_' + scope + '_' + configName );
    }

    /**
     * @param basePath the base folder, null for the default one
     * @return the factory of the running application and its user configuration
     * @throws IOException if the persistence can not be reached
     */
    public static FilePersistenceFactory createFilePersistenceFactory( @Nullable Path basePath ) throws IOException {
        return new FilePersistenceFactory( ServerPluginManager.getInstance().getCorePluginId(), "User", ConfigurationManager.NAME_DEFAULT, basePath, null );
    }

    /**
     * @param system true for the configurations of the system scope; the stand-in keeps them in the same base folder
     * @return the default base folder: ".persistences" in the home folder of the user
     */
    public Path getDefaultBasePath( boolean system ) {
        return Paths.get( System.getProperty( "user.home" ), ".persistences" );
    }

    /**
     * @return the folder of the persistence
     */
    public Path getPersistenceFolder() {
        return folder;
    }

    /**
     * @return the persistence in the folder
     */
    public Persistence createInstance() {
        return new FilePersistence( folder.toFile() );
    }
}
