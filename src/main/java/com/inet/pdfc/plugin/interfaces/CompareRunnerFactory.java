/*
 * Finds the single registered runner factory through the plug-in manager and lets it create
 * runners. createRunner repeats the lookup on every call and returns whatever that factory's
 * createInstance gives.
 */
package com.inet.pdfc.plugin.interfaces;

import com.inet.annotations.InternalApi;
import com.inet.plugin.NamedExtension;
import com.inet.plugin.ServerPluginManager;

/**
 * Extension that creates the {@link CompareRunner}s.
 */
@InternalApi
public abstract class CompareRunnerFactory implements NamedExtension
{
    /**
     * Create a runner.
     * @return the runner
     */
    public abstract CompareRunner createInstance();

    /**
     * The registered factory.
     * @return the factory
     * @throws IllegalStateException if there is none or more than one
     */
    public static CompareRunnerFactory createFactory()
    {
        return ServerPluginManager.getInstance().getSingleInstance( CompareRunnerFactory.class );
    }

    /**
     * Create a runner with the registered factory.
     * @return the runner
     */
    public static CompareRunner createRunner()
    {
        // Each call repeats the lookup, so it fails in the same way whenever no single factory is
        // registered.
        return createFactory().createInstance();
    }
}
