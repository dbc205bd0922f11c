package com.inet.report.layout.element;

/**
 * Value range (phase) assigned to each rendering sub-phase so the caller can display proportional progress.
 */
public enum ProgressPhase {
    /** first - data-fetching sub phase */
    DATA_FETCHING( 0, 30 ),
    /** second - rendering sub phase */
    RENDERING( 30, 70 ),
    /** no engine - total value span */
    NO_ENGINE( 100, 0 ),
    /** no cache entry - total value span */
    NO_CACHE_ENTRY( 0, 0 );

    private int startPercent;

    private int spanPercent;

    private ProgressPhase(int start, int span) {
        this.startPercent = start;
        this.spanPercent = span;
    }

    /**
     * Determine current progress %
     * 
     * @param progress value (0-1) of the sub phase
     * @return actual progress value between 0 and 100 percent
     */
    @SuppressWarnings("hiding")
    public int mapProgress(float progress) {
        // The progress value is not clamped, and the cast truncates. For example, RENDERING at 0.5
        // gives 30 + (int)(35.0) = 65, and at 1.0 gives 100.
        return startPercent + (int)(progress * spanPercent);
    }
}
