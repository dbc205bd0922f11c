/*
 * Converts between a PermissionStore and its string form by handing both directions to
 * PermissionHandler: toXml for output in the given format, and parse for input.
 */
package com.inet.report.config.valuefmt;

import com.inet.report.permission.PermissionHandler;
import com.inet.report.permission.PermissionStore;

/**
 * Default implememtation of value resolver.
 */
public class DefaultValueResolver implements ValueResolver {

    /**
     * {@inheritDoc}
     */
    @Override
    public String resolve( PermissionStore store, String format ) {
        return PermissionHandler.toXml( store, format );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PermissionStore fromString( String permissions ) {
        return PermissionHandler.parse( permissions );
    }

}
