/*
 * Permits every formula feature: each check returns true, so a ProfileValidator built on it never
 * rejects a node, and the registry returns it for any unknown profile name.
 */
package com.inet.report.formula.function;

import com.inet.report.error.Messages;

/**
 * a default profile that allows everything
 */
public class DefaultFormulaProfile extends AbstractFormulaProfile {

    @Override
    public String getTypeName() {
        // The display name is read from the message bundle, not fixed here.
        return Messages.getMsg( "FormulaDefault" );
    }

    @Override
    public boolean allowsFunction( int id ) {
        return true;
    }

    @Override
    public boolean allowsVariable( int scope ) {
        return true;
    }

    @Override
    public boolean allowsLoop() {
        return true;
    }

    @Override
    public boolean allowsUdfCall() {
        return true;
    }

    @Override
    public boolean allowsUserFunctionCall() {
        return true;
    }

    /**
     * Accepts any field type code, including codes the validator has no label for.
     */
    @Override
    public boolean allowsFieldRef( int type ) {
        return true;
    }

}
