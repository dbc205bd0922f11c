package com.inet.report.layout.tree;

import com.inet.report.ReportHelper;
import com.inet.report.graphics.OverflowMode;
import com.inet.report.html.render2.LayoutElement;
import com.inet.report.export.grid.layout.ConstraintSolver;
import com.inet.report.export.grid.layout.FlagSolver;
import com.inet.report.export.grid.layout.LayoutTree;
import com.inet.report.export.grid.layout.PositionCalculatorBase;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Helper class to compute positions from a list of {@link LayoutElement}.
 */
public class PositionCalculator extends PositionCalculatorBase
{
    /**
     * Default flags.
     */
    static final int DEFAULT_FLAGS = 257;

    /**
     * Creates a calculator for the given overflow mode.
     *
     * @param mode the overflow mode used for the calculation
     */
    public PositionCalculator( OverflowMode mode )
    {
        super( mode );
    }

    /**
     * Computes positions for the given list of {@link LayoutElement}.
     *
     * @param elements list of {@link LayoutElement}
     * @return the computed positions
     */
    public int[] computePositions( @Nonnull List<LayoutElement> elements )
    {
        // A new builder is made on every call, because it carries textbox state from element to
        // element.
        LayoutTreeBuilder builder = new LayoutTreeBuilder( getMode() );
        LayoutTree root = builder.buildTree( elements );
        // The debug output shows the tree as built, before any solver has run.
        if( ReportHelper.isDebug() )
        {
            root.print( ReportHelper.getLogStream() );
        }

        // The constraint solver runs before the flag solver.
        if( useConstraintSolver() )
        {
            ConstraintSolver constraints = new ConstraintSolver( root );
            constraints.run();
        }
        // The flag solver is skipped for linebreak and singlecell even when it is enabled.
        if( useFlagSolver() && getMode() != OverflowMode.linebreak && getMode() != OverflowMode.singlecell )
        {
            FlagSolver constraints = new FlagSolver( root, DEFAULT_FLAGS );
            constraints.run();
        }
        return root.getPositions();
    }

}
