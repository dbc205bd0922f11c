/*
 * Maps elapsed time to an eased position for an animation. Within the first accelerationRatio
 * share of the duration, the position grows quadratically. After that it follows a parabola whose
 * speed falls to zero exactly at totalDuration.
 */
package com.inet.pdfc.ui.interpolator;

import de.anormalmedia.vividswinganimations.interpolation.Interpolator;

/**
 * Moves with increased speed and brakes with decreased speed before it stops so it doesn't just makes sharp a movement. 
 */
public class AttackInterpolator implements Interpolator {
  
  private double accelerationRatio;
  
  /**
   * Construct a custom interpolator. 
   * 
   * @param accelerationRatio The ratio of the acceleration phase related to the total duration. 
   */
  public AttackInterpolator(double accelerationRatio) {
    
    this.accelerationRatio = accelerationRatio;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long interpolate(long currentTime, long totalDuration) {
    
    double x = (double)currentTime / totalDuration;
    double result;
    
    // With a = accelerationRatio, the position reaches a at x = a with speed 2; e.g. a = 0.5 and
    // 250 of 1000 gives 1000 · 0.0625 / 0.5 = 125.
    if (x <= accelerationRatio)
    {
      //acceleration
      return Math.round(totalDuration * x * x / accelerationRatio);
    }
    else
    {
      //deceleration
      double rest = x - accelerationRatio;
      // The speed then falls linearly from 2 to 0 and ends at position 1; e.g. a = 0.5 and 750 of
      // 1000 gives 0.5 + 0.5 − 0.125 = 0.875, so 875.
      double factor = (-2 / (1 - accelerationRatio));
      result = accelerationRatio + 2 * rest + factor * rest * rest / 2;
    }
    
    return Math.round(result * totalDuration);
  }
}
