package com.inet.report.formula.node;

import com.inet.report.ReportException2;
import com.inet.report.SqlDialect;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.FormulaEngine2;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.numeric.BigNumber;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * This formula node evaluates to a fixed default value of its type.
 */
public class ConstantNode extends BaseFormulaNode {
    /**
     * Number zero, returned for the type 6.
     */
    public static final Object NUMBER_ZERO_FALSE = BigNumber.create( 0.0, false );

    /**
     * Number zero, returned for the type 7.
     */
    static final Object         NUMBER_ZERO_TRUE  = BigNumber.create( 0.0, true );

    /**
     * Zero date, created from year, month and day 0.
     */
    static final Object         DATE_ZERO         = new Date( 0, 0, 0 );

    /**
     * Zero timestamp, created from all fields 0.
     */
    static final Object         TIMESTAMP_ZERO    = new Timestamp( 0, 0, 0, 0, 0, 0, 0 );

    /**
     * Zero time, created from hour, minute and second 0.
     */
    static final Object         TIME_ZERO         = new Time( 0, 0, 0 );

    // marker returned for types without a default value
    private static final Object UNDEFINED_MARKER  = new Object();

    /**
     * The result type of this constant.
     */
    private final int           constantType;

    /**
     * Create a constant node for the given type.
     *
     * @param type the result type of this constant
     */
    public ConstantNode( int type ) {
        // A constant has no source location.
        super( null );
        constantType = type;
    }

    @Override
    public int getEvalTime( EvalContext context ) throws ReportException2 {
        return 0;
    }

    @Override
    public int getResultType( EvalContext context ) throws ReportException2 {
        // The type is fixed at construction, so no computation or cache is needed.
        return constantType;
    }

    /**
     * This method does nothing.
     */
    @Override
    public void setEvalTime( EvalContext context, int parseTime ) throws ReportException2 {
        // nothing to set
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object evaluate( EvalContext context ) throws ReportException2 {
        switch( constantType ) {
        // Each listed type maps to one shared zero value, returned as the same instance on every
        // call. Unlisted types have no default value and evaluate to null.
        case 11:
            return "";
        case 6:
            return NUMBER_ZERO_FALSE;
        case 7:
            return NUMBER_ZERO_TRUE;
        case 15:
            return TIMESTAMP_ZERO;
        // DATE_ZERO comes from the deprecated constructor, where year 0 means 1900 and day 0 rolls
        // back into the previous month. It is therefore not the epoch value.
        case 9:
            return DATE_ZERO;
        case 10:
            return TIME_ZERO;
        case 8:
            return Boolean.FALSE;
        default:
            // types without a default value
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    FormulaNode optimize2( EvalContext context ) throws ReportException2 {
        // cannot optimize anything
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    BaseFormulaNode copy() {
        // not needed
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toFormulaString( EvalContext context, SqlDialect dialect, boolean shortform, boolean migill ) throws ReportException2 {
        // The described type name is upper-cased and wrapped in '#' marks.
        return "#" + FormulaEngine2.describeType( constantType ).toUpperCase() + " CONSTANT#";
    }

    @Override
    public void bind( EvalContext context ) throws ReportException2 {
        // nothing to bind
    }

    @Override
    public FormulaTreeNode[] getChildren() {
        // no children
        return null;
    }

}
