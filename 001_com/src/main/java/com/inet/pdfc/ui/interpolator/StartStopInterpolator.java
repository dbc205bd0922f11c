/*
 * Maps elapsed time to an eased position in three phases: a quadratic speed-up over the first
 * accelerationRatio share, constant cruising, and a mirrored slow-down over the last share. The
 * constructor precomputes the speeds and phase boundaries. Position and speed therefore join
 * without jumps, and the curve ends exactly at totalDuration.
 */
package com.inet.pdfc.ui.interpolator;

import de.anormalmedia.vividswinganimations.interpolation.Interpolator;

/**
 * Moves with increased speed and brakes with decreased speed before it stops so it doesn't just makes sharp a movement. 
 */
public class StartStopInterpolator implements Interpolator {
  
  private double accelerationRatio;
  private double decelStart;
  private double accelDistance;
  private double decelStartPosition;
  private double peakSpeed;
  private double cruiseSpeed;
  
  /**
   * Construct a custom interpolator. 
   * 
   * @param accelerationRatio The ratio of the acceleration phase related to the total duration. 
   */
  public StartStopInterpolator(double accelerationRatio) {
    
    // Ratios above 0.5 would make the speed-up end after the slow-down begins, so the cruise phase
    // could not exist.
    if (accelerationRatio < 0 || accelerationRatio > 0.5)
    {
      throw new IllegalArgumentException("Acceleration phase ratio must be a value between 0 and 0.5!");
    }
    
    this.accelerationRatio = accelerationRatio;
    decelStart = 1 - accelerationRatio;
    // With a = accelerationRatio, peakSpeed · a equals cruiseSpeed, so the speed is continuous at
    // x = a. For example, a = 0.25 gives cruise 4/3, accelDistance 1/6 and decelStartPosition 5/6,
    // so 500 of 1000 maps to 1/6 + 4/3 · 0.25 = 0.5, i.e. 500. With a = 0, peakSpeed is infinite
    // and the cruise branch alone gives linear motion.
    peakSpeed = 1 / accelerationRatio / decelStart;
    cruiseSpeed = 1 / decelStart;
    accelDistance = (accelerationRatio / decelStart) / 2;
    decelStartPosition = 1 - accelDistance;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long interpolate(long currentTime, long totalDuration) {
    
    double x = (double)currentTime / totalDuration;
    double result;
    
    if (x <= accelerationRatio)
    {
      //acceleration
      return Math.round(totalDuration * peakSpeed * x * x / 2);
    }
    else if (x <= decelStart)
    {
      //cruise
      result = accelDistance + cruiseSpeed * (x - accelerationRatio);
    }
    else
    {
      //deceleration
      double overshoot = x - decelStart;
      result = decelStartPosition + cruiseSpeed * overshoot - peakSpeed * overshoot * overshoot / 2;
    }
    
    return Math.round(result * totalDuration);
  }
}
