package com.inet.report;

import com.inet.config.ConfigHub;
import com.inet.config.ConfigValue;
import com.inet.report.config.d.b.defaults.ConfigProperty;

class BooleanPreference extends ConfigValue<Boolean> {
    final ReportConfigProvider owner;

    BooleanPreference( ReportConfigProvider owner, ConfigProperty property ) {
        super( property );
        this.owner = owner;
    }

    @Override
    protected void setValue( String value ) throws IllegalArgumentException{
        // If super.setValue throws, nothing is notified. Every successful set notifies the font
        // settings, except the first one, which the constructor of ConfigValue makes before the
        // owner is set.
        super.setValue( value );
        if( owner != null ) {
            owner.notifyChanged( ConfigHub.getConfiguration() );
        }
    }

}
