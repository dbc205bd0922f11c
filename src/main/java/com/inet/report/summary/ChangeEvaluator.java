/*
 * Decides for a summary group whether a tracked field has changed. The static create picks one
 * subclass from the field's kind and a level, then sets the group and field on it. Each subclass's
 * isChanged either reads the current field value through SummaryGroup.evaluate or looks only at
 * the level it is passed. The value- and comparator-based evaluators keep the previous value
 * between calls, so each answer depends on the calls before it and one instance serves one field.
 */
package com.inet.report.summary;

import com.inet.report.GroupNumberField;
import com.inet.report.PropertyFormula;
import com.inet.report.ReportException2;
import com.inet.report.ReportField;
import com.inet.report.ReportHelper;
import com.inet.report.formula.ValueComparator;

import java.util.Comparator;

/**
 * Responsible to evaluate if summary fields did change. There are different types of evaluating to do that.<br>
 *
 */
public abstract class ChangeEvaluator {

    /**
     * Shared by every evaluator create builds; it orders values with
     * ValueComparator.compareValues, so a change means a nonzero comparison rather than a failed
     * equals.
     */
    private static final DefaultComparator defaultComparator = new DefaultComparator();

    private SummaryGroup summary;
    private ReportField field;

    /**
     * Chooses in priority order: a non-empty PropertyFormula of value type 8 gets a
     * BooleanChangeEvaluator, otherwise a level of zero or more gives a LevelChangeEvaluator,
     * otherwise a GroupNumberField gets a ComparatorChangeEvaluator and any other non-null field a
     * ValueChangeEvaluator. A null field with a negative level returns null, which callers must
     * handle.
     */
    static ChangeEvaluator create( SummaryGroup group, ReportField field, int level ) {
        ChangeEvaluator valueChangeEvaluator = null;
        if( field instanceof PropertyFormula && !( (PropertyFormula)field ).isEmpty() ) {
            switch( field.getValueType() ) {
                case 8:
                    valueChangeEvaluator = new BooleanChangeEvaluator();
                    break;
                default:
                    // Other formula value types only log a warning and fall through to the level-
                    // and value-based choices below.
                    if( ReportHelper.isWarning() ) {
                        ReportHelper.warn( "Failed to create the correct ChangeEvaluator for the field " + field.getName() + ", will use default." );
                    }
            }
        }
        if( valueChangeEvaluator == null && level >= 0 ) {
            valueChangeEvaluator = new LevelChangeEvaluator( level );
        }
        if( valueChangeEvaluator == null && field instanceof GroupNumberField ) {
            valueChangeEvaluator = new ComparatorChangeEvaluator( defaultComparator );
        }
        if( valueChangeEvaluator == null && field != null ) {
            valueChangeEvaluator = new ValueChangeEvaluator( defaultComparator );
        }
        // Group and field are set only here, not by the constructors, and the value-reading
        // isChanged methods need both, so instances have to come from this method.
        if( valueChangeEvaluator != null ) {
            valueChangeEvaluator.summary = group;
            valueChangeEvaluator.field = field;
        }

        return valueChangeEvaluator;
    }

    public abstract boolean isChanged( int level ) throws ReportException2;

    /**
     * @return summary the summary of the parent
     */
    public SummaryGroup getSummary() {
        return summary;
    }

    /**
     * @return field the field which should be tracked during the change
     */
    public ReportField getField() {
        return field;
    }

    /**
     *
     * @see com.inet.report.summary.ChangeEvaluator#isChanged(int) <br>
     * <hr>
     */
    public static class BooleanChangeEvaluator extends ChangeEvaluator {

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isChanged( int level ) throws ReportException2 {
            Object value = getSummary().evaluate( getField() );
            // Changed exactly when the field evaluates to Boolean.TRUE; null, FALSE or any
            // non-Boolean counts as unchanged, and no previous value is kept.
            return Boolean.TRUE.equals( value );
        }

    }

    /**
     *
     * @see com.inet.report.summary.ChangeEvaluator#isChanged(int) <br>
     * <hr>
     */
    public static class ValueChangeEvaluator extends ChangeEvaluator {

        private Object previousValue;
        /**
         * Makes the first call report a change whatever the value, even null.
         */
        private boolean first = true;
        private final Comparator comparator;

        public ValueChangeEvaluator( Comparator comparator ) {
            if( comparator == null ) {
                comparator = defaultComparator;
            }
            this.comparator = comparator;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isChanged( int level ) throws ReportException2 {
            Object value = getSummary().evaluate( getField() );
            if( first || comparator.compare( previousValue, value ) != 0 ) {
                first = false;
                previousValue = value;
                return true;
            }
            return false;
        }

    }

    /**
     *
     * @see com.inet.report.summary.ChangeEvaluator#isChanged(int) <br>
     * <hr>
     */
    public static class ComparatorChangeEvaluator extends ChangeEvaluator {

        private Object previousValue;
        private final Comparator comparator;

        public ComparatorChangeEvaluator( Comparator comparator ) {
            if( comparator == null ) {
                comparator = defaultComparator;
            }
            this.comparator = comparator;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isChanged( int level ) throws ReportException2 {
            Object value = getSummary().evaluate( getField() );
            // There is no first-call flag: previousValue starts null, so whether the first call
            // reports a change depends on how compareValues orders null against that value.
            if( comparator.compare( previousValue, value ) != 0 ) {
                previousValue = value;
                return true;
            }
            return false;
        }

    }

    /**
     *
     * @see com.inet.report.summary.ChangeEvaluator#isChanged(int) <br>
     * <hr>
     */
    public static class LevelChangeEvaluator extends ChangeEvaluator {

        private final int level;

        public LevelChangeEvaluator( int level ) {
            this.level = level;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isChanged( int changeLevel ) throws ReportException2 {
            // Uses only the passed level and never reads the field: with level 2, change levels 1
            // and 2 count as changed, while 0 and 3 do not.
            return changeLevel != 0 && changeLevel <= level;
        }

    }

    private static class DefaultComparator implements Comparator {

        public DefaultComparator() {
            super();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int compare( Object o1, Object o2 ) {
            return ValueComparator.compareValues( o1, o2 );
        }

    }

}
