package com.inet.pdfc.server.setup;

import com.inet.setupwizard.basicsteps.plugins.PluginActivationInformation;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A class that is responsible to activate any additional plugin that belongs to one of the comparison plugins.
 *
 */
public class ComparisonPluginActivation implements PluginActivationInformation
{

  /**
   * activate webapi.core if comparison.api is active
   * 
   * @param allPlugins the plugins with their activation state
   * @return the id comparison.api requires, or null if comparison.api is not active
   */
  @Override
  public List<String> getPluginsToActivate( Map<String, Boolean> allPlugins )
  {
    // A missing key gives null and counts as inactive, just like false.
    Boolean comparisonEnd = allPlugins.get( "comparison.api" );
    if( Boolean.TRUE == comparisonEnd )
    {
      return Arrays.asList( "webapi.core" );
    }
    // Returns null, not an empty list, whenever comparison.api is not active.
    return null;
  }
}
