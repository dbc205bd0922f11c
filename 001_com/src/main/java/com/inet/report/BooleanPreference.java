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
        // If super.setValue throws, updateFlags is skipped. Every successful set refreshes the
        // flags.
        super.setValue( value );
        owner.notifyChanged( ConfigHub.getConfiguration() );
    }

}
