/*
 * Runs a fixed set of report-checking rules against a report and its subreports, and keeps the
 * problems they find. The main report gets one list and each subreport gets its own list. A single
 * shared instance holds the rule list, filled on first use, and both result collections, which
 * persist between calls until clearAll empties them. check picks rule families from a bit mask and
 * hands each family to runRules, which asks every matching rule for its problems and swaps that
 * rule's old entries for the new ones. Callers read results through getWarningList and
 * getWarningsByReport, which return the live collections.
 */
package com.inet.problemfinder;

import com.inet.j.rule.ElementRule;
import com.inet.j.rule.FieldRule;
import com.inet.j.rule.FieldValidRule;
import com.inet.j.rule.FormulaEmptyRule;
import com.inet.j.rule.ProblemRule;
import com.inet.j.rule.ReflectionRule;
import com.inet.j.rule.SectionRule;
import com.inet.j.rule.FontHeightRule;
import com.inet.j.rule.OutOfSectionRule;
import com.inet.j.rule.SignatureRule;
import com.inet.j.rule.SignaturesRule;
import com.inet.j.rule.ElementTooSmallRule;
import com.inet.j.rule.EmptyDetailSectionRule;
import com.inet.j.rule.PromptFormulaRule;
import com.inet.j.rule.PropertyFormulaEmptyRule;
import com.inet.j.rule.PropertyFormulaValidRule;
import com.inet.j.rule.ContentSectionTooLargeRule;
import com.inet.j.rule.PageHeaderFooterSizeRule;
import com.inet.j.rule.SubreportLinkingRule;
import com.inet.j.rule.SubreportSizeRule;
import com.inet.j.rule.UnlinkedTablesRule;
import com.inet.j.rule.InvalidJavaBeanRule;
import com.inet.j.rule.SubreportInPageHeaderRule;
import com.inet.j.rule.PageFooterCanGrowRule;
import com.inet.j.rule.UnusedFieldRule;
import com.inet.report.ReportEngine;
import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * <p>
 * The ProblemFinder class.
 * </p>
 *
 */
public class ProblemFinder
{

    /**
     * A field rule target kind.
     */
    public static final int FLAG_TYPE_1 = 1;

    /**
     * A field rule target kind.
     */
    public static final int FLAG_TYPE_2 = 2;

    /**
     * A field rule target kind.
     */
    public static final int FLAG_TYPE_4 = 4;

    /**
     * A field rule target kind.
     */
    public static final int FLAG_TYPE_8 = 8;

    /**
     * All field rule target kinds.
     */
    public static final int FLAG_TYPE_MASK = 0xF;

    /**
     * Runs the element rules.
     */
    public static final int FLAG_TYPE_16 = 16;

    /**
     * Runs the section rules.
     */
    public static final int FLAG_TYPE_32 = 32;

    /**
     * Runs the reflection rules.
     */
    public static final int FLAG_TYPE_64 = 64;

    /**
     * All rule flags.
     */
    public static final int FLAG_ALL = 0x7F;

    /**
     * Created when the class loads; the constructor leaves the rule list empty, so the rules are
     * built on the first runRules call.
     */
    private static ProblemFinder INSTANCE = new ProblemFinder();

    /**
     * Empty until init runs; each rule object is then kept for the life of the instance, so
     * removeRuleWarnings can match older problems to it with equals.
     */
    private ArrayList<ProblemRule> rules = new ArrayList<ProblemRule>();

    /**
     * Problems found in the main report passed to check; each rule's entries are replaced every
     * time that rule runs.
     */
    private List<Problem> warnings = new LinkedList<Problem>();

    /**
     * Problems per subreport, keyed by the subreport engine; entries are created on demand in
     * runRules and pruned only when the main report has fewer subreports than there are keys.
     */
    private HashMap<ReportEngine, List<Problem>> warningsByReport = new HashMap<ReportEngine, List<Problem>>();

    private ProblemFinder()
    {

    }

    /**
     * Registers twenty rules in a fixed order, which is the order runRules asks them for problems
     * within one family.
     */
    private void init()
    {
        rules.add( new OutOfSectionRule() );
        rules.add( new ElementTooSmallRule() );
        rules.add( new FieldValidRule() );
        rules.add( new FormulaEmptyRule() );
        rules.add( new UnusedFieldRule() );
        rules.add( new PropertyFormulaEmptyRule() );
        rules.add( new PropertyFormulaValidRule() );
        rules.add( new FontHeightRule() );
        rules.add( new PageFooterCanGrowRule() );
        rules.add( new ContentSectionTooLargeRule() );
        rules.add( new PageHeaderFooterSizeRule() );
        rules.add( new SubreportLinkingRule() );
        rules.add( new SubreportSizeRule() );
        rules.add( new UnlinkedTablesRule() );
        rules.add( new InvalidJavaBeanRule() );
        rules.add( new SubreportInPageHeaderRule() );
        rules.add( new SignatureRule() );
        rules.add( new SignaturesRule() );
        rules.add( new PromptFormulaRule() );
        rules.add( new EmptyDetailSectionRule() );

    }

    /**
     * Get the singleton instance.
     *
     * @return the instances of the ProblemFinder
     */
    public static ProblemFinder getInstance()
    {
        return INSTANCE;
    }

    /**
     * Clears all found problems.
     */
    public void clearAll()
    {
        // Empties both collections in place, so references obtained from the getters stay valid
        // but become empty; the rule list itself is kept.
        warnings.clear();
        warningsByReport.clear();
    }

    /**
     * Returns true if all rules have finished, or false if the report is null or a rule returned no result.
     *
     * @param report a {@link com.inet.report.ReportEngine} object.
     * @param flags a int.
     * @return a boolean.
     */
    public boolean check( ReportEngine report, int flags )
    {
        // fields
        if( ( flags & FLAG_TYPE_MASK ) != 0 )
        {
            // Field rules get the caller's flags so each can be matched by its target kinds; e.g.
            // flags 48 (16|32) gives 48 & 0xF = 0, skipping field rules and running only element
            // and section rules, while FLAG_ALL runs all four families.
            boolean ok = runRules( FieldRule.class, report, flags );
            if( !ok )
            {
                // A false result stops the remaining families; problems from rules that already
                // ran stay in the lists.
                return ok;
            }
        }

        // reflection
        if( ( flags & FLAG_TYPE_64 ) != 0 )
        {
            // Non-field families pass 0, since runRules reads flags only for FieldRule instances.
            boolean ok = runRules( ReflectionRule.class, report, 0 );
            if( !ok )
            {
                return ok;
            }
        }

        // elements
        if( ( flags & FLAG_TYPE_16 ) != 0 )
        {
            boolean ok = runRules( ElementRule.class, report, 0 );
            if( !ok )
            {
                return ok;
            }
        }

        // sections
        if( ( flags & FLAG_TYPE_32 ) != 0 )
        {
            boolean ok = runRules( SectionRule.class, report, 0 );
            if( !ok )
            {
                return ok;
            }
        }

        return true;
    }

    /**
     * Returns false when report is null or a matching rule yields a null list, and true otherwise,
     * including when no rule matches t or a ReportException2 cuts a subreport pass short.
     */
    private boolean runRules( Class<? extends ProblemRule> t, ReportEngine report, int flags )
    {
        // init runs only while the list is empty, so after the first call the same rule objects
        // are reused.
        if( rules.isEmpty() )
        {
            init();
        }
        if( report != null )
        {
            for( ProblemRule ruleObj : rules )
            {
                // Selects rules whose class is t or a subtype of t.
                if( t.isAssignableFrom( ruleObj.getClass() ) )
                {
                    // main  report
                    if( ruleObj instanceof FieldRule )
                    {
                        // if the right flags
                        FieldRule rule = (FieldRule)ruleObj;
                        // A field rule runs only if one of its target kind bits is set in flags;
                        // otherwise continue skips its subreport pass as well.
                        if( ( rule.getTargetKinds() & flags ) != 0 )
                        {
                            List<Problem> prob = rule.findProblems( report );
                            if( prob == null )
                            {
                                return false;
                            }
                            // Old problems of this rule are dropped before the new ones are
                            // appended, so repeated checks do not pile up duplicates.
                            removeRuleWarnings( rule, warnings );
                            warnings.addAll( prob );
                        }
                        else
                        {
                            continue;
                        }
                    }
                    else
                    {
                        List<Problem> prob = ruleObj.findProblems( report );
                        if( prob == null )
                        {
                            return false;
                        }
                        removeRuleWarnings( ruleObj, warnings );
                        warnings.addAll( prob );
                    }

                    // search subreports
                    try
                    {
                        // delete subreports, who not longer exits
                        if( report.getSubreportCount() < warningsByReport.size() )
                        {
                            // Rebuilt only when the subreport count is below the map size: e.g.
                            // with three stored subreports and a report now holding two, only
                            // entries for those two that already exist are kept.
                            HashMap<ReportEngine, List<Problem>> map = new HashMap<>();
                            for( int i = 0; i < report.getSubreportCount(); i++ )
                            {
                                ReportEngine subreport = report.getSubreport( i );
                                if( warningsByReport.containsKey( subreport ) )
                                {
                                    map.put( subreport, warningsByReport.get( subreport ) );
                                }
                            }
                            // Cleared and refilled in place rather than replaced, so a map already
                            // handed out by getWarningsByReport sees the pruning.
                            warningsByReport.clear();
                            warningsByReport.putAll( map );
                        }

                        // search subreports
                        for( int i = 0; i < report.getSubreportCount(); i++ )
                        {
                            ReportEngine subreport = report.getSubreport( i );
                            List<Problem> subreportWarnings = warningsByReport.get( subreport );
                            // A subreport seen for the first time gets an empty list, which also
                            // ensures removeRuleWarningsFor below finds a non-null entry.
                            if( subreportWarnings == null )
                            {
                                subreportWarnings = new LinkedList<>();
                                warningsByReport.put( subreport, subreportWarnings );
                            }

                            // Every matched rule, field rules included, is also applied to each
                            // subreport returned by getSubreport.
                            List<Problem> prob = ruleObj.findProblems( subreport );
                            if( prob == null )
                            {
                                // Returning here skips the remaining rules; subreports handled
                                // earlier in this loop already hold this rule's new results.
                                return false;
                            }
                            removeRuleWarningsFor( ruleObj, subreport );
                            subreportWarnings.addAll( prob );
                        }
                    }
                    catch( ReportException2 e )
                    {
                        // A ReportException2 ends only the subreport pass of the current rule; the
                        // outer loop continues with the next rule.
                        if( ReportHelper.isDebug() )
                        {
                            ReportHelper.debug( e );
                        }
                    }
                }
            }
        }
        else
        {
            return false;
        }

        return true;
    }

    /**
     * Keeps the problems whose rule does not equal the given one, in their original order;
     * clearing and refilling keeps the same list object that callers of getWarningList hold.
     */
    private void removeRuleWarnings( ProblemRule rule, List<Problem> warningsList )
    {
        // TODO optimieren
        List<Problem> newList = new LinkedList<Problem>();
        for( Problem problem : warningsList )
        {
            if( !problem.getRule().equals( rule ) )
            {
                newList.add( problem );
            }
        }
        warningsList.clear();
        warningsList.addAll( newList );
    }

    private void removeRuleWarningsFor( ProblemRule rule, ReportEngine subreport )
    {
        // TODO optimieren
        //Problemliste für den Bericht filtern
        removeRuleWarnings( rule, warningsByReport.get( subreport ) );
    }

    /**
     * <p>
     * Getter for the field <code>warningList</code>.
     * </p>
     *
     * @return the warningList
     */
    public List<Problem> getWarningList()
    {
        // Returns the field itself, so later check or clearAll calls change what the caller sees.
        return warnings;
    }

    /**
     * <p>
     * Getter for the field <code>warningsByReport</code>.
     * </p>
     *
     * @return the warningsByReport
     */
    public HashMap<ReportEngine, List<Problem>> getWarningsByReport()
    {
        // Returns the field itself, keyed by subreport engine and changed in place by later runs.
        return warningsByReport;
    }

}
