package com.inet.report;

/**
 * A plain database that turns off the SQL92 syntax and escapes everything.
 */
public class DefaultDatabaseBase extends SqlDialect {

    private static final long serialVersionUID = -2734271298826164520L;

    public DefaultDatabaseBase() {
        // default syntax
        super();
        // Neither flag is locked, so a later configuration call may still override both.
        getCapabilities().setUseSQL92syntax(false, false, false);
        getCapabilities().setUseEscapeEverything(true, false);
    }

}
