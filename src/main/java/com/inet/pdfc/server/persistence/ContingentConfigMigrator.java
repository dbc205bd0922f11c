/*
 * Moves the legacy HDD, comparison and page quota settings onto the keys declared in
 * ContingentManager, each through the same copy-then-clear step.
 */
package com.inet.pdfc.server.persistence;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationMigrator;

/**
 * Migrator for the old quota configuration keys to the new configuration keys
 */
public class ContingentConfigMigrator implements ConfigurationMigrator {
    
    @Override
    public void migrate(Configuration configuration) {
        // HDD
        migrateSetting("limitHDD", ContingentManager.LIMITHDD, configuration);
        
        // Comparisons
        migrateSetting("limitComparisionPerUser", ContingentManager.LIMITCOMPARISIONPERUSER, configuration);
        
        // PAGES
        migrateSetting("limitPages", ContingentManager.LIMITNUMOFPAGES, configuration);
    }
    
    private void migrateSetting(String oldKey, ConfigKey newKey, Configuration configuration) {
        String value = configuration.get(oldKey);
        if (value == null) {
            return;
        }
        // Copies only when the new key has no value yet, so a value already under the new key wins
        // and the old key stays untouched; after a copy the old key is cleared, so a second run
        // finds nothing to move.
        if (configuration.get(newKey.getKey(), null) == null) {
            // an old value of 0 becomes -1
            if ("0".equals(value)) {
                value = "-1";
            }
            configuration.put(newKey, value);
            configuration.put(oldKey, null);
        }
    }
    
}
