/*
 * Drives the summary fields of one data table through a pass over its rows. Each used SummaryField
 * gets a SummaryState that pairs a Summary function with a SummaryStore. init moves fresh states
 * to running, processRow feeds every running state from the table, and finishRow writes the final
 * results and marks each state finished. getResult hands out a store only after that pass; for a
 * state not yet started it first registers the state with the data source, and it throws while the
 * state is running.
 */
package com.inet.report.summary;

import com.inet.report.PromptField;
import com.inet.report.ReportException2;
import com.inet.report.ReportExceptions;
import com.inet.report.ReportField;
import com.inet.report.ReportHelper;
import com.inet.report.SummaryField;
import com.inet.report.formula.FormulaContext;
import com.inet.report.error.ErrorCode;
import com.inet.report.rows.RowLimitException;
import com.inet.report.rows.ValueComparator;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * This class collects the summary fields for a table and manages thier states
 * while iterating over the report data.
 * 
 */
public class SummaryGroup implements SummaryListener
{
    /**
     * the table this collection belongs to.
     */
    private final SummaryContext dataSource;

    /**
     * storage for the states
     */
    private Map<SummaryField, SummaryState> summaryStates = new HashMap<SummaryField, SummaryState>();

    /**
     * Shared comparator handed to every Summary created here.
     */
    private static Comparator<Object> DEFAULT_COMPARATOR = new ValueComparator();

    /**
     * Passed to both SummaryStore.create and Summary.create for every field.
     */
    private final int storeLimit;

    /**
     * public constructor
     * 
     * @param source Data Storage
     * @param globalLocale not used
     * @param globalVariableRollback not used
     * @param storeLimit how many entries should be kept in memory
     */
    public SummaryGroup( SummaryContext source, FormulaContext globalLocale, boolean globalVariableRollback,
            int storeLimit )
    {
        // globalLocale and globalVariableRollback are accepted but not stored.
        dataSource = source;
        this.storeLimit = storeLimit;
    }

    /**
     * Only uninitialized states become running; running or finished states keep their status, so a
     * field that already has its result is not computed again.
     */
    public void init()
    {
        for( SummaryState summaryState : summaryStates.values() )
        {
            summaryState.init();
        }
    }

    /**
     * Puts every state back to uninitialized and clears its store, so the next init starts a new
     * pass.
     */
    public void reset()
    {
        for( SummaryState summaryState : summaryStates.values() )
        {
            summaryState.reset();
        }
    }

    /**
     * Method addField. Add a summary field and test if it can be computed
     * somehow
     * 
     * @param field
     * @throws ReportException2
     */
    public void addField( SummaryField field, int groupLevelChange, int groupLevelReset ) throws ReportException2
    {
        // Fields without a value expression or not in use are skipped; adding the same field again
        // replaces its earlier state.
        if( field != null && field.getParent2() != null && field.isUsed() )
        {
            SummaryState state = SummaryState.create( field, this, groupLevelChange, groupLevelReset, storeLimit );
            summaryStates.put( field, state );
        }
    }

    Object evaluate( ReportField expression ) throws ReportException2
    {
        // prompt fields are read directly, multi value prompts by the current row
        if( expression instanceof PromptField )
        {
            PromptField prompt = ( PromptField )expression;
            // A multi-value prompt holds one value per row, indexed by the current row as
            // currentRow computes it.
            if( prompt.isAllowMultipleValues() )
            {
                return ( ( Object[] )prompt.getValue() )[dataSource.getColumnCount() - 1];
            }
            else
            {
                return prompt.getValue();
            }
        }
        return dataSource.getGroupValue( false, expression );
    }

    public void processRow( int rowIndex ) throws ReportException2, RowLimitException
    {
        // An open data source makes the row fail with RowLimitException before any state sees it.
        if( dataSource.isOpen() )
        {
            throw new RowLimitException();
        }

        for( SummaryState summaryState : summaryStates.values() )
        {
            // Uninitialized and finished states are skipped, so a summary finished in an earlier
            // pass is not fed again.
            if( summaryState.isRunning() )
            {
                summaryState.processRow( rowIndex );
            }
        }
    }

    public void finishRow( int row )
    {
        // Every state is marked finished and writes its final result, whatever its status was.
        for( SummaryState summaryState : summaryStates.values() )
        {
            summaryState.finishRow( row );
        }
    }

    public int size()
    {
        return summaryStates.size();
    }

    /**
     * Collects the stores of all states without checking their status, unlike getResult.
     */
    public Map<SummaryField, SummaryStore> getResults()
    {
        Map<SummaryField, SummaryStore> out = new HashMap<SummaryField, SummaryStore>( summaryStates.size() );
        for( SummaryState state : summaryStates.values() )
        {
            out.put( state.field, state.store );
        }
        return out;
    }

    /**
     * @return the index of the current row
     */
    private int currentRow()
    {
        // The current row is one less than the data source's column count, so a count of 5 gives
        // row 4.
        return dataSource.getColumnCount() - 1;
    }

    /**
     * Retrieves the result of a summary field for the current row
     * 
     * @param field SummaryField to read value from
     * @return the summary value for the current row
     * @throws ReportException2 of CC
     */
    public SummaryStore getResult( SummaryField field ) throws ReportException2
    {
        SummaryState state = summaryStates.get( field );
        if( state != null )
        {
            SummaryStore result = state.getResult();
            if( result != null )
            {
                return result;
            }

            // A null result means the state has not started; it is registered via addSummary and
            // asked again, which gives the store if it is now finished, null if still
            // uninitialized, and an exception if running.
            dataSource.addSummary( state );
            return state.getResult();
        }
        return null;
    }

    private static abstract class SummaryState implements SummaryListener
    {
        SummaryField field;

        SummaryStore store;

        Summary function;

        SummaryGroup group;

        /**
         * The reset evaluator restarts the accumulation and the change evaluator decides which
         * rows are skipped; either may be null, and then its test is false.
         */
        ChangeEvaluator changeEvaluator, resetEvaluator;

        ReportField valueExpression, conditionExpression;

        enum SummaryStatus
        {
            uninitialized, running, finished
        }

        /**
         * Moves to running in init and to finished in finishRow; reset goes back to uninitialized.
         */
        private SummaryStatus status = SummaryStatus.uninitialized;

        public static SummaryState create( SummaryField field, SummaryGroup source, int groupLevelChange,
                int groupLevelReset, int storeLimit ) throws ReportException2
        {

            SummaryState state;
            // The branches follow the same tests as SummaryStore.create: change-active fields get
            // a ListStore or SortedStore, fields with neither change field nor format get a
            // SingleValueStore, and the rest get a SortedStore.
            if( field.isChangeActive() )
            {
                // based on on-change-of-field
                state = new ChangeSummaryState();
                state.changeEvaluator = ChangeEvaluator.create( source, field.getChangeField(), groupLevelChange );
                state.resetEvaluator = ChangeEvaluator.create( source, field.getResetField(), groupLevelReset );
            }
            else if( field.getChangeField() == null && field.getFormat() == null )
            {
                // based on on-change-of-group
                state = new PlainSummaryState();
            }
            else
            {
                // based on on-change-of-group
                state = new ResetSummaryState();
                // Here the change field serves as the reset condition, at the change group level.
                state.resetEvaluator = ChangeEvaluator.create( source, field.getChangeField(), groupLevelChange );

            }

            state.group = source;
            state.field = field;
            state.valueExpression = field.getParent2();
            state.conditionExpression = field.getSecondField();

            state.store = SummaryStore.create( field, storeLimit );
            state.function = Summary.create( field.getOperation(), field.getSummaryNth(), storeLimit,
                    !field.isChangeActive(), false, DEFAULT_COMPARATOR );

            if( ReportHelper.isDebugEnabled() )
            {
                ReportHelper.logDebug( "### Created Summary State Machine for field '" + field.getName() + "' ###" );
                ReportHelper.logDebug( "State type is   : " + state );
                ReportHelper.logDebug( "ResetEvaluator  : " + state.resetEvaluator );
                ReportHelper.logDebug( "ChangeEvaluator : " + state.changeEvaluator );
                ReportHelper.logDebug( "Using Store type: " + state.store );
                ReportHelper.logDebug( "Function type is: " + state.function );
            }

            // Seeds index 0 with the fresh function result, so the store answers before any row
            // has been processed.
            state.store.setValue( state.function.result(), 0 );
            return state;
        }

        public void reset()
        {
            status = SummaryStatus.uninitialized;
            store.reset();
        }

        @Override
        public void finishRow( int row )
        {
            status = SummaryStatus.finished;
        }

        @Override
        public void init()
        {
            if( status == SummaryStatus.uninitialized )
            {
                status = SummaryStatus.running;
            }
        }

        public boolean isRunning()
        {
            return this.status == SummaryStatus.running;
        }

        public SummaryStore getResult() throws ReportException2
        {
            // Null tells SummaryGroup.getResult that the state still has to be registered; reading
            // while running is an error.
            if( this.status == SummaryStatus.uninitialized )
            {
                return null;
            }
            if( this.status == SummaryStatus.running )
            {
                throw ReportExceptions.create( ErrorCode.ReadOnSummaryInCaluclation );
            }
            return store;
        }

        @Override
        public abstract void processRow( int rowIndex ) throws ReportException2;

        public boolean isResetRow( int row ) throws ReportException2
        {
            return resetEvaluator != null && resetEvaluator.isChanged( row );
        }

        /**
         * True when the change evaluator reports the row as not changed; ChangeSummaryState does
         * not accumulate such rows.
         */
        public boolean isChangeRow( int row ) throws ReportException2
        {
            return changeEvaluator != null && !changeEvaluator.isChanged( row );
        }
    }

    /**
     * ChangeSummaryState
     */
    private static class ChangeSummaryState extends SummaryState
    {

        @Override
        public void processRow( int row ) throws ReportException2
        {
            boolean reset = false;
            // The reset test runs first, so a reset row still restarts the function even when its
            // value is skipped.
            if( isResetRow( row ) )
            {
                function.reset();
                reset = true;
            }

            if( isChangeRow( row ) )
            {
                // A skipped reset row still stores the reset result, so the value from before the
                // reset does not carry over for this row.
                if( reset )
                {
                    store.setValue( function.result(), group.currentRow() );
                }
                return;
            }

            function.accumulate( group.evaluate( valueExpression ),
                    conditionExpression != null ? group.evaluate( conditionExpression ) : null );
            // Each accumulated row stores the running result under the current row index.
            store.setValue( function.result(), group.currentRow() );
        }

        @Override
        public void finishRow( int row )
        {
            super.finishRow( row );
            // Writes the final result under the finished row and clears the function for the next
            // pass.
            store.setValue( function.result(), row );
            function.reset();
        }
    }

    /**
     * ResetSummaryState
     */
    private static class ResetSummaryState extends SummaryState
    {

        /**
         * Row where the current segment started; each completed segment is stored under this row.
         */
        private int lastResetRow = 0;

        @Override
        public void processRow( int row ) throws ReportException2
        {

            if( isResetRow( row ) )
            {
                // Closes the segment before this row: with a reset at row 3 and lastResetRow 0,
                // the result of rows 0 to 2 is stored under key 0 and row 3 opens the next
                // segment, so SortedStore answers rows 0 to 2 with that value.
                store.setValue( function.result(), lastResetRow );
                function.reset();
                lastResetRow = group.currentRow();
            }
            // The reset row itself is accumulated into the new segment.
            function.accumulate( group.evaluate( valueExpression ),
                    conditionExpression != null ? group.evaluate( conditionExpression ) : null );
        }

        @Override
        public void finishRow( int row )
        {
            super.finishRow( row );
            // The open segment is written under its start row.
            store.setValue( function.result(), lastResetRow );
            function.reset();
        }

        public void reset()
        {
            super.reset();
            // A new pass starts its first segment at row 0 again.
            lastResetRow = 0;
        }
    }

    /**
     * PlainSummaryState
     */
    private static class PlainSummaryState extends SummaryState
    {
        @Override
        public void processRow( int row ) throws ReportException2
        {
            // Every row is accumulated; nothing is stored until finishRow.
            function.accumulate( group.evaluate( valueExpression ),
                    conditionExpression != null ? group.evaluate( conditionExpression ) : null );
        }

        @Override
        public void finishRow( int row )
        {
            super.finishRow( row );
            // These fields get a SingleValueStore from SummaryStore.create, so the row argument
            // has no effect.
            store.setValue( function.result(), row );
            function.reset();
        }
    }
}
