/*
 * A SqlDialect subclass that keeps all inherited behavior; its finalize only delegates to the
 * superclass.
 */
package com.inet.report;

public class ResourceReleasingBase extends SqlDialect {
    private static final long serialVersionUID = 7477211661715633371L;

    /** Creates a new instance.
     */
    public ResourceReleasingBase() {
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

}
