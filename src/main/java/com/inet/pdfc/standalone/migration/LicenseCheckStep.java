/*
 * A setup step that does no work of its own and only takes part in the wizard's life cycle.
 * hasPendingTasks reports work only once at least 15 seconds have passed since it was first
 * queried, and then only if the current license key is valid or a trial. The first query starts
 * the timer, so the delay counts from that call and not from construction.
 */
package com.inet.pdfc.standalone.migration;

import com.inet.config.ConfigKeyParser;
import com.inet.pdfc.standalone.PDFCStandalonePlugin;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;

import java.util.Map;

/**
 * Checks after a delay if the license is valid or a trial
 */
public class LicenseCheckStep extends AutoSetupStep<EmptyStepConfig>
{
  /**
   * 1000 * 15 = 15000 milliseconds.
   */
  private long checkDelayMillis = 1000 * 15;
  /**
   * Zero means not yet queried; the first hasPendingTasks call stores the current time here.
   */
  private long firstCheckTime = 0;

  @Override
  public StepKey stepKey()
  {
    return new StepKey( "LicenseCheck" );
  }

  @Override
  public String getStepDisplayName()
  {
    return PDFCStandalonePlugin.MSG.getMsg( "licensecheck.displayname" );
  }


  @Override
  public boolean hasPendingTasks()
  {
    if( firstCheckTime == 0 )
    {
      firstCheckTime = System.currentTimeMillis();
    }
    // Example: a first call at t=100000 returns false until t=115000, and after that returns the
    // license result.
    if( firstCheckTime + checkDelayMillis <= System.currentTimeMillis() )
    {
      return ConfigKeyParser.getCurrent().isValid() || ConfigKeyParser.getCurrent().isTrial();
    }
    return false;
  }

  @Override
  public void execute( EmptyStepConfig config, Map<String, String> properties ) throws StepExecutionException
  {
    // just interested in the stepper life cycle.
  }

  @Override
  public SetupStepPriority getPriority()
  {
    return new SetupStepPriority( 1000 );
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig config )
  {
    // No message
    return null;
  }

}
