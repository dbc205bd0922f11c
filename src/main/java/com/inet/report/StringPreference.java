package com.inet.report;

import com.inet.config.ConfigHub;
import com.inet.config.ConfigValue;
import com.inet.report.config.d.b.defaults.ConfigProperty;

class StringPreference extends ConfigValue<String> {
    final ReportConfigProvider owner;

    StringPreference( ReportConfigProvider owner, ConfigProperty property ) {
        super( property );
        this.owner = owner;
    }

    @Override
    protected void setValue( String value ) throws IllegalArgumentException{
        super.setValue( value );
        // If super.setValue throws, nothing is refreshed. The default folder is refreshed only
        // while defaultFolderSetting is non-null, so not for the first set, which the constructor of
        // ConfigValue makes before the owner is set.
        if( owner != null && owner.defaultFolderSetting != null ) {
            owner.refreshRegistry( ConfigHub.getConfiguration() );
        }
    }

}
