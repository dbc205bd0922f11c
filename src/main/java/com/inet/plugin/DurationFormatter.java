package com.inet.plugin;

/**
 * Formatter for durations.
 *
 */
public interface DurationFormatter
{
    /**
     * Formats a duration.
     *
     * @param duration to format
     * @return the formatted duration
     */
    String formatDuration( long duration );

    /**
     * @return the pattern of this Formatter.
     */
    String getPattern();
}
