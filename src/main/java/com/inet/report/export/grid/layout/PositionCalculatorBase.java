/*
 * Holds an overflow mode for grid calculators and derives from it whether ConstraintSolver and
 * FlagSolver should run.
 */
package com.inet.report.export.grid.layout;

import com.inet.report.graphics.OverflowMode;

/**
 * Base of the calculators that compute the grid of a band for an overflow mode.
 */
public abstract class PositionCalculatorBase
{

    /**
     * Kept as given; no default is substituted for null.
     */
    private final OverflowMode mode;

    /**
     * @param mode the overflow mode, null for the default
     */
    protected PositionCalculatorBase( OverflowMode mode )
    {
        this.mode = mode;
    }

    /**
     * @return the overflow mode, can be null
     */
    public OverflowMode getMode()
    {
        return mode;
    }

    /**
     * @return true if the elements are kept inside their parents; not for a static layout
     */
    protected boolean useConstraintSolver()
    {
        // Any mode other than staticlayout, including null, enables both solvers, since null never
        // equals that constant.
        return mode != OverflowMode.staticlayout;
    }

    /**
     * @return true if nearby edges are joined to one grid line; not for a static layout
     */
    protected boolean useFlagSolver()
    {
        return mode != OverflowMode.staticlayout;
    }
}
