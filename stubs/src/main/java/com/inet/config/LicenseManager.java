// Stand-in for the platform's class com.inet.config.LicenseManager (the maker's platform is not served by any registry).
package com.inet.config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.annotation.Nullable;

/**
 * Tells listeners when the license keys of the current configuration change.
 */
public class LicenseManager {

    private static final LicenseManager INSTANCE = new LicenseManager();

    private final List<Consumer<LicenseInfo>> listeners = new CopyOnWriteArrayList<>();

    private ConfigValue<String> licenseKeys;

    /**
     * @return the instance
     */
    public static LicenseManager getInstance() {
        return INSTANCE;
    }

    /**
     * Adds a listener that receives the active license after each change of the license keys.
     *
     * @param listener the listener
     */
    public synchronized void addLicenseListener( Consumer<LicenseInfo> listener ) {
        listeners.add( listener );
        if( licenseKeys == null ) {
            licenseKeys = new ConfigValue<String>( ConfigKey.LICENSEKEY ) {
                @Override
                protected void setValue( @Nullable String rawValue ) {
                    super.setValue( rawValue );
                    if( licenseKeys != null ) {
                        LicenseInfo current = ConfigKeyParser.getCurrent();
                        listeners.forEach( l -> l.accept( current ) );
                    }
                }
            };
        }
    }
}
