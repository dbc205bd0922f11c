package com.inet.report.formula.functions;

import com.inet.report.error.ErrorCode;
import com.inet.report.ReportException2;
import com.inet.report.ReportExceptions;
import com.inet.report.formula.FormulaEngine3;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.SourceRange;
import com.inet.report.formula.expander.FunctionInfo;
import com.inet.report.formula.node.FormulaTreeNode;
import com.inet.report.formula.node.FieldFormula;
import com.inet.report.formula.node.FormulaConstant;
import com.inet.report.formula.node.FunctionNode;
import com.inet.report.formula.node.RecordPhaseFunction;
import com.inet.report.formula.node.UserDefinedFunction;
import com.inet.report.formula.node.UserFunctionCall;
import com.inet.report.formula.userfunction.UserFunctionImpl;

import java.util.List;

/**
 * Resolves function names and builds AST nodes for invoking them.
 */
public class FunctionResolver {

    /** Ids of the keywords registered by this class. */
    private static final int MAKE_ARRAY = 2500;

    /** Id of the keyword {@code array}; handled like {@code makearray}. */
    private static final int ARRAY = 2501;

    /**
     * The remaining keyword ids follow ARRAY consecutively; each needs a matching case in invoke.
     */
    private static final int BEFORE_READING_RECORDS = 2502;
    private static final int WHILE_READING_RECORDS = 2503;
    private static final int WHILE_PRINTING_RECORDS = 2504;
    private static final int EVALUATE_AFTER = 2505;
    private static final int CURRENT_FIELD_VALUE = 2506;
    private static final int DEFAULT_ATTRIBUTE = 2507;

    /**
     * Registers the keyword ids with the function registry.
     */
    static {
        // All keyword ids are 2500 or higher, so invoke routes them to its keyword switch instead
        // of the regular built-in path. They must stay distinct from the registry built-in ids,
        // which lie below 2500.
        FunctionRegistry.register("makearray", MAKE_ARRAY);
        FunctionRegistry.register("array", ARRAY);
        FunctionRegistry.register("beforereadingrecords", BEFORE_READING_RECORDS);
        FunctionRegistry.register("whilereadingrecords", WHILE_READING_RECORDS);
        FunctionRegistry.register("whileprintingrecords", WHILE_PRINTING_RECORDS);
        FunctionRegistry.register("evaluateafter", EVALUATE_AFTER);
        FunctionRegistry.register("currentfieldvalue", CURRENT_FIELD_VALUE);
        FunctionRegistry.register("defaultattribute", DEFAULT_ATTRIBUTE);
    }

    /** Kind of a resolved function. */
    public enum FunctionType {
        /**
         * buildIn covers registry functions, constants and keywords. userFunction comes from the
         * engine; userJavaFunction and userConstant come from the problem set's function and
         * constant lists.
         */
        buildIn, userFunction, userJavaFunction, userConstant
    }

    /**
     * May be null; resolve then finds only built-ins, and invoke skips handing values to the
     * context.
     */
    private final FormulaEngine3 context;

    public FunctionResolver(FormulaEngine3 context) {
        this.context = context;
    }

    /**
     * Resolve a function name to a {@link FunctionRef}.
     *
     * @param name function name (case-insensitive for built-ins)
     * @return resolved reference or null if unknown
     */
    public FunctionRef resolve(String name) {
        // Built-in lookup uses the lower-cased name, while the engine, Java-function and constant
        // lookups get the name as written. Precedence is built-in, then engine user function, then
        // Java function, then constant, so an earlier match hides any later one with the same
        // name. A null name throws NullPointerException.
        int id = FunctionRegistry.idOf(name.toLowerCase());
        if (id >= 0) {
            return new FunctionRef(id);
        }
        UserFunctionImpl uf = null;
        // Without an engine context only built-ins and the keywords registered here can be
        // resolved.
        if (context != null) {
            uf = context.getFunction(name);
        }
        if (uf != null) {
            return new FunctionRef(uf);
        }
        if (context != null && context.getProblemSet() != null) {
            List<FunctionInfo> functions = context.getProblemSet().getFunctionsByName(name);
            // An empty list counts as not found, so the lookup moves on to constants.
            if (functions != null && functions.size() > 0) {
                return new FunctionRef(functions, false);
            }
        }
        if (context != null && context.getProblemSet() != null) {
            List<FunctionInfo> constants = context.getProblemSet().getFieldsByName(name);
            if (constants != null && constants.size() > 0) {
                return new FunctionRef(constants, true);
            }
        }
        // Unknown names return null; reporting is left to the caller.
        return null;
    }

    /**
     * Invokes a resolved function with parsed arguments in span.
     *
     * @param fn resolved function
     * @param args argument nodes
     * @param span name token
     * @return node or null if unsupported
     */
    public FormulaNode invoke(FunctionRef fn, FormulaNode[] args, Token span) throws ReportException2 {
        switch (fn.getType()) {
            case buildIn:
                int functionId = fn.getIndex();
                // For built-in id 1333 with a non-null first argument, that argument is handed to
                // the engine context before any parameter check. It is therefore set even if the
                // call later fails validation.
                if(context!=null && functionId==1333 && args !=null && args.length>0 && args[0]!=null) {
                    context.setValue(args[0]);
                }
                // Registry ids below MAKE_ARRAY form two bands: up to 2000 are callable functions
                // and 2001–2499 are constants. The keywords registered by this class start at 2500
                // and are handled by the switch below.
                if (functionId < MAKE_ARRAY) {
                    // A null args array means no argument list was parsed. An empty array still
                    // takes this branch; no composite form accepts zero arguments, so the
                    // parameter count check decides.
                    if (args != null) {
                        if (functionId <= 2000) {
                            // Dispatch composite builtins (e.g. sum/avg/count variants)
                            FormulaNode composite = invokeBuiltIn(functionId, args, span.getSpan());
                            if (composite != null) {
                                return composite;
                            }
                            // Regular builtin call with arguments
                            FunctionRegistry.checkParamCount(functionId, args.length, span);
                            return new FunctionNode(functionId, args, span.getSpan());
                        } else {
                            // Constants (ids 2001–2499) take no argument list; the error names the
                            // token text.
                            throw FormulaException.create(ErrorCode.ConstantWithParams, false, span, span.getContent());
                        }
                    } else {
                        if (functionId <= 2000) {
                            // Builtin call without explicit arguments
                            FunctionRegistry.checkParamCount(functionId, 0, span);
                            // An empty array is stored rather than null, so the node always has an
                            // argument array.
                            return new FunctionNode(functionId, new FormulaNode[0], span.getSpan());
                        } else {
                            // Without an argument list, an id in 2001–2499 becomes a constant node
                            // carrying that id.
                            return new FormulaConstant(functionId, span.getSpan());
                        }
                    }
                } else {
                    switch (functionId) {
                        case MAKE_ARRAY:
                        case ARRAY:
                            // makearray and array build the same array constant from the arguments
                            // as given, including a null array when no list was parsed. No count
                            // check applies.
                            return new FormulaConstant(args, span.getSpan());
                        case BEFORE_READING_RECORDS:
                            // Record phases 0, 1 and 2 correspond, in that order, to
                            // beforereadingrecords, whilereadingrecords and whileprintingrecords.
                            return new RecordPhaseFunction(0);
                        case WHILE_READING_RECORDS:
                            return new RecordPhaseFunction(1);
                        case WHILE_PRINTING_RECORDS:
                            return new RecordPhaseFunction(2);
                        case EVALUATE_AFTER:
                            // evaluateafter accepts exactly one argument: a formula field
                            // reference whose field is a String starting with "@". That reference
                            // itself is returned with error suppression turned on, so no wrapping
                            // node enters the tree.
                            if(args != null && args.length==1 && args[0] instanceof FieldFormula && ((FieldFormula)args[0]).getField()instanceof String && ((String)((FieldFormula)args[0]).getField()).startsWith("@")) {

                                ((FieldFormula)args[0]).markSuppressErrors();
                                return args[0];
                            }else {
                                // Every other argument shape is rejected, including no list, a
                                // wrong count or a field not starting with "@".
                                throw FormulaException.create(ErrorCode.FormulaReferenceRequired, false, span);
                            }
                        case CURRENT_FIELD_VALUE:
                            // currentfieldvalue and defaultattribute map to the fixed built-in ids
                            // 1507 and 1508 with a null argument array. Any given arguments are
                            // dropped and no count check runs.
                            return new FunctionNode(1507, null, span.getSpan());
                        case DEFAULT_ATTRIBUTE:
                            return new FunctionNode(1508, null, span.getSpan());
                    }
                    // Reached only for a keyword id at or above MAKE_ARRAY that has no case here;
                    // invoke then returns null.
                    return null;
                }
            // Every path of the buildIn case returns or throws, so control never falls through
            // into this case.
            case userFunction:
                // args is passed unchanged and may be null when no list was parsed.
                return new UserFunctionCall(fn.getFunction(), args, span.getSpan());
            case userJavaFunction :
            case userConstant :
                List<FunctionInfo> functionList = fn.getFunctionList();
                // A missing list yields null rather than an exception.
                if (functionList != null) {
                    return new UserDefinedFunction(functionList, args, span.getSpan());
                }
                return null;
        }
        return null;
    }

    /**
     * Build composite built-in AST nodes for functions that expand into multiple builtins or group calls.
     *
     * @param functionId function id
     * @param args parsed arguments
     * @param span token location for constants/group fields when needed
     * @return composite node or null if not handled
     */
    private static FormulaNode invokeBuiltIn(int functionId, FormulaNode[] args, SourceRange span) throws ReportException2 {
        switch (functionId) {
            case 1020:
                // One argument aggregates the field over everything. Two add a group name or nth
                // level. Three add a group condition constant, which must name a registered option
                // code.
                switch (args.length) {
                    case 1:
                        return sum(args[0], span);
                    case 2:
                        return sumWhere(args[0], args[1], span);
                    case 3:
                        return sumWhereGrouped(args[0], args[1], args[2], span);
                }
                return null;
            case 1021:
                switch (args.length) {
                    case 1:
                        // Id 1021 is assembled inline with aggregate code 1, using the same
                        // argument layout as the other single-field aggregates.
                        return buildGroupCall(1, args[0], null, null, new FormulaConstant(0, 6, span), null, span);
                    case 2:
                        return buildGroupCall(1, args[0], null, args[1], new FormulaConstant(0, 6, span), null, span);
                    case 3:
                        return buildGroupCall(1, args[0], null, args[1], new FormulaConstant(0, 6, span), args[2], span);
                }
                return null;
            case 1022:
                switch (args.length) {
                    case 1:
                        return min(args[0], span);
                    case 2:
                        return minWhere(args[0], args[1], span);
                    case 3:
                        return minWhereGrouped(args[0], args[1], args[2], span);
                }
                return null;
            case 1023:
                switch (args.length) {
                    case 1:
                        return stdDev(args[0], span);
                    case 2:
                        return stdDevWhere(args[0], args[1], span);
                    case 3:
                        return stdDevWhereGrouped(args[0], args[1], args[2], span);
                }
                return null;
            case 1024:
                switch (args.length) {
                    case 1:
                        return count(args[0], span);
                    case 2:
                        return countWhere(args[0], args[1], span);
                    case 3:
                        return countWhereGrouped(args[0], args[1], args[2], span);
                }
                return null;
            case 1025:
                switch (args.length) {
                    case 1:
                        return median(args[0], span);
                    case 2:
                        return medianWhere(args[0], args[1], span);
                    case 3:
                        return medianWhereGrouped(args[0], args[1], args[2], span);
                }
                return null;
            case 1026:
                switch (args.length) {
                    case 1:
                        return average(args[0], span);
                    case 2:
                        return averageWhere(args[0], args[1], span);
                    case 3:
                        return averageWhereGrouped(args[0], args[1], args[2], span);
                }
                return null;
            case 1027:
                switch (args.length) {
                    case 1:
                        return variance(args[0], span);
                    case 2:
                        return varianceWhere(args[0], args[1], span);
                    case 3:
                        return varianceWhereGrouped(args[0], args[1], args[2], span);
                }
                return null;
            case 1028:
                switch (args.length) {
                    case 1:
                        return max(args[0], span);
                    case 2:
                        return maxWhere(args[0], args[1], span);
                    case 3:
                        return maxWhereGrouped(args[0], args[1], args[2], span);
                }
                return null;
            case 1029:
                switch (args.length) {
                    case 1:
                        return distinctCount(args[0], span);
                    case 2:
                        return distinctCountWhere(args[0], args[1], span);
                    case 3:
                        return distinctCountWhereGrouped(args[0], args[1], args[2], span);
                }
                return null;
            case 1030:
                switch (args.length) {
                    // The second argument becomes the conditional group field, not a group name;
                    // the optional third is the group name.
                    case 2 :
                        return product(args[0], args[1], span);
                    case 3 :
                        return productWhere(args[0], args[1], args[2], span);
                }
                return null;
            case 1031:
                switch (args.length) {
                    case 2 :
                        return distinct(args[0], args[1], span);
                    case 3 :
                        return distinctWhere(args[0], args[1], args[2], span);
                }
                return null;
            case 1032:
                switch (args.length) {
                    case 2 :
                        // Two or three arguments use sumDistinctWhere, which passes a null
                        // evalTime. Only the four-argument form supplies the default constant and
                        // a group condition.
                        return sumDistinctWhere(args[0], args[1], null, span);
                    case 3:
                        return sumDistinctWhere(args[0], args[1],args[2], span);
                    case 4 :
                        return sumDistinct(args[0], args[1], args[2], args[3], span);
                }
                return null;
            case 1033:
                switch (args.length) {
                    case 1:
                        return sampleVariance(args[0], span);
                    case 2:
                        return sampleVarianceWhere(args[0], args[1], span);
                    case 3:
                        return sampleVarianceWhereGrouped(args[0], args[1], args[2], span);
                }
                return null;
            case 1034:
                switch (args.length) {
                    case 2 :
                        // The first argument lands in the evalTime slot and the second is the
                        // aggregated field. The same swap applies to first and last (1035, 1036)
                        // and to nth (1038).
                        return lastValue(args[0], args[1], span);
                    case 3 :
                        return lastValueWhere(args[0], args[1], args[2], span);
                }
                return null;
            case 1035:
                switch (args.length) {
                    case 2 :
                        return first(args[0], args[1], span);
                    case 3 :
                        return firstWhere(args[0], args[1], args[2], span);
                    case 4 :
                        return firstWhereGrouped(args[0], args[1], args[2], args[3], span);
                }
                return null;
            case 1036:
                switch (args.length) {
                    case 2 :
                        return last(args[0], args[1], span);
                    case 3 :
                        return lastWhere(args[0], args[1], args[2], span);
                    case 4 :
                        return lastWhereGrouped(args[0], args[1], args[2], args[3], span);
                }
                return null;
            case 1037:
                switch (args.length) {
                    case 1:
                        return mode(args[0], span);
                    case 2:
                        return modeWhere(args[0], args[1], span);
                    case 3:
                        return modeWhereGrouped(args[0], args[1], args[2], span);
                }
                return null;
            case 1038:
                switch (args.length) {
                    case 2 :
                        return nth(args[0], args[1], span);
                    case 3 :
                        return nthWhere(args[0], args[1], args[2], span);
                    case 4 :
                        return nthWhereGrouped(args[0], args[1], args[2], args[3], span);
                }
                return null;
            case 1039:
            case 1040:
            case 1041:
            case 1042:
            case 1043:
            case 1044:
                // The combined aggregates 1039–1044 accept only two arguments: the field and a
                // group name or level.
                switch (args.length) {
                    case 2 :
                        return buildGroupAggregate(functionId, args[0], args[1], span);
                }
                return null;
            case 1092 :
                switch (args.length) {
                    case 2 :
                        // Running totals never go through buildGroupCall. All three forms end in a
                        // four-argument node with id 1092.
                        return runningTotal(args[0], args[1], span);
                    case 3 :
                        return runningTotalWhere(args[0], args[1], args[2], span);
                    case 4 :
                        // The four-argument form is built directly from the arguments, with no
                        // defaults added.
                        return buildRunningTotal(args[0], args[1], args[2], args[3], span);
                }
                return null;
            case 1171 :
                switch (args.length) {
                    case 1:
                        // countall has only a one-argument composite form; other counts fall back
                        // to the plain call.
                        return countAll(args[0], span);
                }
                return null;
        }
        return null;
    }

    /**
     * Build the AVG(...) group function with a single argument.
     *
     * @param group group field
     * @param span location for errors
     * @return function node
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode average(FormulaNode group, SourceRange span) throws ReportException2 {
        // Single-argument forms delegate with a null group name, so the aggregate is not tied to a
        // named group.
        return averageWhere(group, null, span);
    }

    /**
     * Build the average-aggregation for one specific group.
     *
     * @param group group field
     * @param groupNameField group field name
     * @param span location for errors
     * @return function node
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode averageWhere(FormulaNode group, FormulaNode groupNameField, SourceRange span) throws ReportException2 {
        return buildGroupCall(4, group, null, groupNameField, new FormulaConstant(0, 6, span), null, span);
    }

    /**
     * Build the average-aggregation for one specific group.
     *
     * @param group group field
     * @param groupNameField group field name
     * @param nthGroupField group condition
     * @param span location for errors
     * @return function node
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode averageWhereGrouped(FormulaNode group, FormulaNode groupNameField, FormulaNode nthGroupField, SourceRange span) throws ReportException2 {
        return buildGroupCall(4, group, null, groupNameField, new FormulaConstant(0, 6, span), nthGroupField, span);
    }

    /**
     * Build the VARIANCE(...) group function with a single argument.
     *
     * @param group group field
     * @param span location for errors
     * @return function node
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode variance(FormulaNode group, SourceRange span) throws ReportException2 {
        return varianceWhere(group, null, span);
    }

    /**
     * Build the variance-aggregation for one specific group.
     *
     * @param group group field
     * @param groupNameField group field name
     * @param span location for errors
     * @return function node
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode varianceWhere(FormulaNode group, FormulaNode groupNameField, SourceRange span) throws ReportException2 {
        return buildGroupCall(5, group, null, groupNameField, new FormulaConstant(0, 6, span), null, span);
    }

    /**
     * Build the variance-aggregation for one specific group.
     *
     * @param group group field
     * @param groupNameField group field name
     * @param nthGroupField group condition
     * @param span location for errors
     * @return function node
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode varianceWhereGrouped(FormulaNode group, FormulaNode groupNameField, FormulaNode nthGroupField, SourceRange span) throws ReportException2 {
        return buildGroupCall(5, group, null, groupNameField, new FormulaConstant(0, 6, span), nthGroupField, span);
    }

    /**
     * Build the SAMPLEVARIANCE(...) group function with a single argument.
     *
     * @param group group field
     * @param span location for errors
     * @return function node
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode sampleVariance(FormulaNode group, SourceRange span) throws ReportException2 {
        return sampleVarianceWhere(group, null, span);
    }

    /**
     * Build the samplevariance-aggregation for one specific group.
     *
     * @param group group field
     * @param groupNameField group field name
     * @param span location for errors
     * @return function node
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode sampleVarianceWhere(FormulaNode group, FormulaNode groupNameField, SourceRange span) throws ReportException2 {
        return buildGroupCall(13, group, null, groupNameField, new FormulaConstant(0, 6, span), null, span);
    }

    /**
     * Build the samplevariance-aggregation for one specific group.
     *
     * @param group group field
     * @param groupNameField group field name
     * @param nthGroupField group condition
     * @param span location for errors
     * @return function node
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode sampleVarianceWhereGrouped(FormulaNode group, FormulaNode groupNameField, FormulaNode nthGroupField, SourceRange span) throws ReportException2 {
        return buildGroupCall(13, group, null, groupNameField, new FormulaConstant(0, 6, span), nthGroupField, span);
    }

    /**
     * Build the MODE(...) group function with a single argument.
     *
     * @param group group field
     * @param span location for errors
     * @return function node
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode mode(FormulaNode group, SourceRange span) throws ReportException2 {
        return modeWhere(group, null, span);
    }

    /**
     * Build the mode-aggregation for one specific group.
     *
     * @param group group field
     * @param groupNameField group field name
     * @param span location for errors
     * @return function node
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode modeWhere(FormulaNode group, FormulaNode groupNameField, SourceRange span) throws ReportException2 {
        return buildGroupCall(17, group, null, groupNameField, new FormulaConstant(0, 6, span), null, span);
    }

    /**
     * Build the mode-aggregation for one specific group.
     *
     * @param group group field
     * @param groupNameField group field name
     * @param nthGroupField group condition
     * @param span location for errors
     * @return function node
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode modeWhereGrouped(FormulaNode group, FormulaNode groupNameField, FormulaNode nthGroupField, SourceRange span) throws ReportException2 {
        return buildGroupCall(17, group, null, groupNameField, new FormulaConstant(0, 6, span), nthGroupField, span);
    }

    /**
     * Build the NTH(...) group function with two arguments.
     *
     * @param nthField nth field
     * @param nthGroupField nth group field
     * @param span location for errors
     * @return function node
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode nth(FormulaNode nthField, FormulaNode nthGroupField, SourceRange span) throws ReportException2 {
        return nthWhere(nthField, nthGroupField, null, span);
    }

    /**
     * Build the nth-aggregation for one specific group.
     *
     * @param nthField nth field
     * @param nthGroupField nth group field
     * @param groupNameField group field name
     * @param span location for errors
     * @return function node on success; on error a report exception is thrown
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode nthWhere(FormulaNode nthField, FormulaNode nthGroupField, FormulaNode groupNameField, SourceRange span) throws ReportException2 {
        // The nth argument is placed in the evalTime slot, and nthGroupField is the value
        // aggregated.
        return buildGroupCall(18, nthGroupField, null, groupNameField, nthField, null, span);
    }

    /**
     * Build the nth-aggregation for one specific group.
     *
     * @param nthField nth field
     * @param nthGroupField nth group field
     * @param groupNameField group field name
     * @param level group condition
     * @param span location for errors
     * @return function node on success; on error a report exception is thrown
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode nthWhereGrouped(FormulaNode nthField, FormulaNode nthGroupField, FormulaNode groupNameField, FormulaNode level, SourceRange span) throws ReportException2 {
        return buildGroupCall(18, nthGroupField, null, groupNameField, nthField, level, span);
    }

    /**
     * Build the FIRST(...) group function with two arguments.
     *
     * @param group group field
     * @param field aggregated field
     * @param span location for errors
     * @return function node
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode first(FormulaNode group, FormulaNode field, SourceRange span) throws ReportException2 {
        return firstWhere(group, field, null, span);
    }

    /**
     * Build the first-aggregation for one specific group.
     *
     * @param group group field
     * @param field aggregated field
     * @param groupNameField group field name
     * @param span location for errors
     * @return function node on success; on error a report exception is thrown
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode firstWhere(FormulaNode group, FormulaNode field, FormulaNode groupNameField, SourceRange span) throws ReportException2 {
        // The parameter named group is passed in the evalTime slot; field is the aggregated value.
        return buildGroupCall(15, field, null, groupNameField, group, null, span);
    }

    /**
     * Build the first-aggregation for one specific group.
     *
     * @param group group field
     * @param field aggregated field
     * @param groupNameField group field name
     * @param level group condition
     * @param span location for errors
     * @return function node on success; on error a report exception is thrown
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode firstWhereGrouped(FormulaNode group, FormulaNode field, FormulaNode groupNameField, FormulaNode level, SourceRange span) throws ReportException2 {
        return buildGroupCall(15, field, null, groupNameField, group, level, span);
    }

    /**
     * Build the LAST(...) group function with two arguments.
     *
     * @param group group field
     * @param field aggregated field
     * @param span location for errors
     * @return function node
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode last(FormulaNode group, FormulaNode field, SourceRange span) throws ReportException2 {
        return lastWhere(group, field, null, span);
    }

    /**
     * Build the last-aggregation for one specific group.
     *
     * @param group group field
     * @param field aggregated field
     * @param groupNameField group field name
     * @param span location for errors
     * @return function node on success; on error a report exception is thrown
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode lastWhere(FormulaNode group, FormulaNode field, FormulaNode groupNameField, SourceRange span) throws ReportException2 {
        // As in firstWhere, group goes into the evalTime slot and field is aggregated.
        return buildGroupCall(16, field, null, groupNameField, group, null, span);
    }

    /**
     * Build the last-aggregation for one specific group.
     *
     * @param group group field
     * @param field aggregated field
     * @param groupNameField group field name
     * @param level group condition
     * @param span location for errors
     * @return function node on success; on error a report exception is thrown
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode lastWhereGrouped(FormulaNode group, FormulaNode field, FormulaNode groupNameField, FormulaNode level, SourceRange span) throws ReportException2 {
        return buildGroupCall(16, field, null, groupNameField, group, level, span);
    }

    /**
     * Build the stddev-aggregation with a single argument.
     *
     * @param group group field
     * @param span location for errors
     * @return function node on success; on error a report exception is thrown
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode stdDev(FormulaNode group, SourceRange span) throws ReportException2 {
        return stdDevWhere(group, null, span);
    }

    /**
     * Build the stddev-aggregation for one specific group.
     *
     * @param group group field
     * @param groupNameField group field name
     * @param span location for errors
     * @return function node on success; on error a report exception is thrown
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode stdDevWhere(FormulaNode group, FormulaNode groupNameField, SourceRange span) throws ReportException2 {
        return buildGroupCall(8, group, null, groupNameField, new FormulaConstant(0, 6, span), null, span);
    }

    /**
     * Build the stddev-aggregation for one specific group.
     *
     * @param group group field
     * @param groupNameField group field name
     * @param nthGroupField group condition
     * @param span location for errors
     * @return function node on success; on error a report exception is thrown
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode stdDevWhereGrouped(FormulaNode group, FormulaNode groupNameField, FormulaNode nthGroupField, SourceRange span) throws ReportException2 {
        return buildGroupCall(8, group, null, groupNameField, new FormulaConstant(0, 6, span), nthGroupField, span);
    }

    /**
     * Build the MEDIAN(...) group function with a single argument.
     *
     * @param group group field
     * @param span location for errors
     * @return function node
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode median(FormulaNode group, SourceRange span) throws ReportException2 {
        return medianWhere(group, null, span);
    }

    /**
     * Build the median-aggregation for one specific group.
     *
     * @param group group field
     * @param groupNameField group field name
     * @param span location for errors
     * @return function node
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode medianWhere(FormulaNode group, FormulaNode groupNameField, SourceRange span) throws ReportException2 {
        return buildGroupCall(7, group, null, groupNameField, new FormulaConstant(0, 6, span), null, span);
    }

    /**
     * Build the median-aggregation for one specific group.
     *
     * @param group group field
     * @param groupNameField group field name
     * @param nthGroupField group condition
     * @param span location for errors
     * @return function node
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode medianWhereGrouped(FormulaNode group, FormulaNode groupNameField, FormulaNode nthGroupField, SourceRange span) throws ReportException2 {
        return buildGroupCall(7, group, null, groupNameField, new FormulaConstant(0, 6, span), nthGroupField, span);
    }

    /**
     * Build the MIN(...) group function with a single argument.
     *
     * @param group group field
     * @param span location for errors
     * @return function node
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode min(FormulaNode group, SourceRange span) throws ReportException2 {
        return minWhere(group, null, span);
    }

    /**
     * Build the min-aggregation for one specific group.
     *
     * @param group group field
     * @param groupNameField group field name
     * @param span location for errors
     * @return function node
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode minWhere(FormulaNode group, FormulaNode groupNameField, SourceRange span) throws ReportException2 {
        return buildGroupCall(3, group, null, groupNameField, new FormulaConstant(0, 6, span), null, span);
    }

    /**
     * Build the min-aggregation for one specific group.
     *
     * @param group group field
     * @param groupNameField group field name
     * @param nthGroupField group condition
     * @param span location for errors
     * @return function node
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode minWhereGrouped(FormulaNode group, FormulaNode groupNameField, FormulaNode nthGroupField, SourceRange span) throws ReportException2 {
        return buildGroupCall(3, group, null, groupNameField, new FormulaConstant(0, 6, span), nthGroupField, span);
    }

    /**
     * Build the SUM(...) group function with a single argument.
     *
     * @param group group field
     * @param span location for errors
     * @return function node
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode sum(FormulaNode group, SourceRange span) throws ReportException2 {
        return sumWhere(group, null, span);
    }

    /**
     * Build the sum-aggregation for one specific group.
     *
     * @param group group field
     * @param groupNameField group field name
     * @param span location for errors
     * @return function node
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode sumWhere(FormulaNode group, FormulaNode groupNameField, SourceRange span) throws ReportException2 {
        return buildGroupCall(0, group, null, groupNameField, new FormulaConstant(0, 6, span), null, span);
    }

    /**
     * Build the sum-aggregation for one specific group.
     *
     * @param group group field
     * @param groupNameField group field name
     * @param nthGroupField group condition
     * @param span location for errors
     * @return function node
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode sumWhereGrouped(FormulaNode group, FormulaNode groupNameField, FormulaNode nthGroupField, SourceRange span) throws ReportException2 {
        return buildGroupCall(0, group, null, groupNameField, new FormulaConstant(0, 6, span), nthGroupField, span);
    }

    /**
     * Build the COUNTALL(...) function.
     *
     * @param field aggregated field
     * @param span location for errors
     * @return function node
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode countAll(FormulaNode field, SourceRange span) throws ReportException2 {
        return buildGroupCall(19, field, null, null, new FormulaConstant(0, 6, span), null, span);
    }

    /**
     * Build the lastValue-aggregation for one specific group.
     *
     * @param field aggregated field
     * @param group group field
     * @param span location for errors
     * @return function node
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode lastValue(FormulaNode field, FormulaNode group, SourceRange span) throws ReportException2 {
        // field goes into the evalTime slot and group is the aggregated value, with no group name.
        return buildGroupCall(14, group, null, null, field, null, span);
    }

    /**
     * Build the lastValue-aggregation for one specific group.
     *
     * @param field aggregated field
     * @param group group field
     * @param sectionId group field name
     * @param span location for errors
     * @return function node
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode lastValueWhere(FormulaNode field, FormulaNode group, FormulaNode sectionId, SourceRange span) throws ReportException2 {
        return buildGroupCall(14, group, null, sectionId, field, null, span);
    }

    /**
     * Build the COUNT(...) group function with a single argument.
     *
     * @param group group field
     * @param span location for errors
     * @return function node
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode count(FormulaNode group, SourceRange span) throws ReportException2 {
        return countWhere(group, null, span);
    }

    /**
     * Build the count-aggregation for one specific group.
     *
     * @param group group field
     * @param groupNameField group field name
     * @param span location for errors
     * @return function node
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode countWhere(FormulaNode group, FormulaNode groupNameField, SourceRange span) throws ReportException2 {
        return buildGroupCall(2, group, null, groupNameField, new FormulaConstant(0, 6, span), null, span);
    }

    /**
     * Build the count-aggregation for one specific group.
     *
     * @param group group field
     * @param groupNameField group field name
     * @param nthGroupField group condition
     * @param span location for errors
     * @return function node
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode countWhereGrouped(FormulaNode group, FormulaNode groupNameField, FormulaNode nthGroupField, SourceRange span) throws ReportException2 {
        return buildGroupCall(2, group, null, groupNameField, new FormulaConstant(0, 6, span), nthGroupField, span);
    }

    /**
     * Build the SUMDISTINCT(...) group function with four arguments.
     *
     * @param field1 aggregated field
     * @param field2 aggregated field 2
     * @param groupNameField group field name
     * @param nthGroupField group condition
     * @param span location for errors
     * @return function node
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode sumDistinct(FormulaNode field1, FormulaNode field2, FormulaNode groupNameField, FormulaNode nthGroupField, SourceRange span) throws ReportException2 {
        return buildGroupCall(12, field1, field2, groupNameField, new FormulaConstant(0, 6, span), nthGroupField, span);
    }

    /**
     * Build the sumDistinct-aggregation for one specific group.
     *
     * @param field1 aggregated field
     * @param field2 aggregated field 2
     * @param groupNameField group field name
     * @param span location for errors
     * @return function node
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode sumDistinctWhere(FormulaNode field1, FormulaNode field2, FormulaNode groupNameField, SourceRange span) throws ReportException2 {
        // evalTime is null here, unlike the single-field aggregates that pass the default
        // constant.
        return buildGroupCall(12, field1, field2, groupNameField, null, null, span);
    }

    /**
     * Build the DISTINCT(...) group function with two arguments.
     *
     * @param field aggregated field
     * @param groupNameField group field
     * @param span location for errors
     * @return function node on success; On error a report exception is thrown
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode distinct(FormulaNode field, FormulaNode groupNameField, SourceRange span) throws ReportException2 {
        // The second argument becomes the conditional group field. Two field references yield one
        // FieldFormula with both names; otherwise the node holds field, group and the fixed
        // constant.
        return buildGroupCall(11, field, groupNameField, null, null, null, span);
    }

    /**
     * Build the distinct-aggregation for one specific group.
     *
     * @param field aggregated field
     * @param groupNameField group field
     * @param sectionId group field name
     * @param span location for errors
     * @return function node on success; On error a report exception is thrown
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode distinctWhere(FormulaNode field, FormulaNode groupNameField, FormulaNode sectionId, SourceRange span) throws ReportException2 {
        return buildGroupCall(11, field, groupNameField, sectionId, null, null, span);
    }

    /**
     * Build the PRODUCT(...) group function with two arguments.
     *
     * @param field aggregated field
     * @param groupNameField group field
     * @param span location for errors
     * @return function node
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode product(FormulaNode field, FormulaNode groupNameField, SourceRange span) throws ReportException2 {
        return buildGroupCall(10, field, groupNameField, null, null, null, span);
    }

    /**
     * Build the product-aggregation for one specific group.
     *
     * @param field aggregated field
     * @param groupNameField group field
     * @param sectionId group field name
     * @param span location for errors
     * @return function node on success; On error a report exception is thrown
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode productWhere(FormulaNode field, FormulaNode groupNameField, FormulaNode sectionId, SourceRange span) throws ReportException2 {
        return buildGroupCall(10, field, groupNameField, sectionId, null, null, span);
    }

    /**
     * Build the Max(...) group function with a single argument.
     *
     * @param group group field
     * @param span location for errors
     * @return function node
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode max(FormulaNode group, SourceRange span) throws ReportException2 {
        return maxWhere(group, null, span);
    }

    /**
     * Build the maximum-aggregation for one specific group.
     *
     * @param group group field
     * @param groupNameField group field name
     * @param span location for errors
     * @return function node
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode maxWhere(FormulaNode group, FormulaNode groupNameField, SourceRange span) throws ReportException2 {
        return buildGroupCall(6, group, null, groupNameField, new FormulaConstant(0, 6, span), null, span);
    }

    /**
     * Build the maximum-aggregation for one specific group.
     *
     * @param group group field
     * @param groupNameField group field name
     * @param nthGroupField group condition
     * @param span location for errors
     * @return function node
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode maxWhereGrouped(FormulaNode group, FormulaNode groupNameField, FormulaNode nthGroupField, SourceRange span) throws ReportException2 {
        return buildGroupCall(6, group, null, groupNameField, new FormulaConstant(0, 6, span), nthGroupField, span);
    }

    /**
     * Build the DISTINCTCOUNT(...) group function with a single argument.
     *
     * @param group group field
     * @param span location for errors
     * @return function node
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode distinctCount(FormulaNode group, SourceRange span) throws ReportException2 {
        return distinctCountWhere(group, null, span);
    }

    /**
     * Build the DISTINCTCOUNT-aggregation for one specific group.
     *
     * @param group group field
     * @param groupNameField group field name
     * @param span location for errors
     * @return function node
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode distinctCountWhere(FormulaNode group, FormulaNode groupNameField, SourceRange span) throws ReportException2 {
        return buildGroupCall(9, group, null, groupNameField, new FormulaConstant(0, 6, span), null, span);
    }

    /**
     * Build the distinct-count-aggregation for one specific group.
     *
     * @param group group field
     * @param groupNameField group field name
     * @param nthGroupField group condition
     * @param span location for errors
     * @return function node
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode distinctCountWhereGrouped(FormulaNode group, FormulaNode groupNameField, FormulaNode nthGroupField, SourceRange span) throws ReportException2 {
        return buildGroupCall(9, group, null, groupNameField, new FormulaConstant(0, 6, span), nthGroupField, span);
    }

    /**
     * Build the RunningTotal-aggregation with two arguments.
     *
     * @param group field
     * @param groupNameField evaluation timing expression
     * @param span location for errors
     * @return function node
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode runningTotal(FormulaNode group, FormulaNode groupNameField, SourceRange span) throws ReportException2 {
        // Defaults are a reset condition constant of true and an occurrence constant of 0. The
        // two-argument form therefore equals the four-argument call with those values.
        return buildRunningTotal(group, groupNameField, new FormulaConstant(true, -1, span), new FormulaConstant(0, -1, span), span);
    }

    /**
     * Build the runningTotal-aggregation with a reset condition.
     *
     * @param group field
     * @param groupNameField evaluation timing expression
     * @param condition reset condition expression
     * @param span location for errors
     * @return function node
     * @throws ReportException2 if parameters are not valid
     */
    private static FormulaNode runningTotalWhere(FormulaNode group, FormulaNode groupNameField, FormulaNode condition, SourceRange span) throws ReportException2 {
        // Only the occurrence limit is defaulted; the caller's reset condition is kept as given.
        return buildRunningTotal(group, groupNameField, condition, new FormulaConstant(0, -1, span), span);
    }

    /**
     * Build an AST node for the internal running-total aggregation.
     *
     * @param group field.
     * @param evalTime evaluation timing expression.
     * @param resetCondition reset condition expression.
     * @param onNthOccurence occurrence limit.
     * @param span for error reporting.
     * @return function node with the internal running-total id.
     */
    private static FormulaNode buildRunningTotal(FormulaNode group, FormulaNode evalTime, FormulaNode resetCondition, FormulaNode onNthOccurence, SourceRange span) throws ReportException2 {
        // The argument order is fixed: group, evalTime, resetCondition, onNthOccurence.
        return new FunctionNode(1092, new FormulaNode[] { group, evalTime, resetCondition, onNthOccurence }, span);
    }

    /**
     * Builds a field-based summary call for sum/average/... functions.
     *
     * @param functionId target summary function id.
     * @param field value expression.
     * @param groupField conditional field for where/grouped forms.
     * @param groupNameField group name or nth level.
     * @param evalTime or code
     * @param resetCondition condition code or expression.
     * @param span for error reporting.
     * @return resulting function node.
     * @throws ReportException2 if condition codes are invalid.
     */
    private static FormulaNode buildGroupCall(int functionId, FormulaNode field, FormulaNode groupField, FormulaNode groupNameField, FormulaNode evalTime, FormulaNode resetCondition, SourceRange span) throws ReportException2 {
        // Returns null for a null field. invoke reads a null composite result as "not handled" and
        // falls back to a plain FunctionNode with the original id after the parameter count check.
        // The functionId here is an aggregate code, not a built-in id. The helpers pass: 0 sum, 1
        // (id 1021), 2 count, 3 min, 4 average, 5 variance, 6 max, 7 median, 8 stddev, 9 distinct
        // count, 10 product, 11 distinct, 12 sum distinct, 13 sample variance, 14 lastValue, 15
        // first, 16 last, 17 mode, 18 nth, 19 countAll.
        if (field == null) {
            return null;
        }
        // -1 means no group condition and stays -1 when resetCondition is null. The condition is
        // parsed before any field checks, so an unknown or non-constant condition throws whichever
        // branch would follow.
        int groupConditonCode = -1;
        if (resetCondition != null) {
            if (resetCondition instanceof FormulaConstant) {
                groupConditonCode = parseGroupCondition((FormulaConstant) resetCondition);
            } else {
                // Only a FormulaConstant can name a condition. Any other node, such as an
                // expression that computes the name, is rejected with its text in the message.
                throw ReportExceptions.create(ErrorCode.UnknownGroupCondition, resetCondition.toString());
            }
        }
        if (groupField == null) {
            if (field instanceof FieldFormula) {
                String fieldName = ((FieldFormula) field).getField().toString();
                // Names that begin with "?" skip the group handling entirely. The node gets only
                // the field and evalTime, and neither groupNameField nor the condition code
                // reaches it.
                if (fieldName.startsWith("?")) { //is a special field
                    return new FunctionNode(new FormulaNode[] { field, evalTime }, span, functionId);
                }
                String groupName = null;
                if (groupNameField != null) {
                    // A field reference contributes its field name; any other node contributes its
                    // toString text.
                    if (groupNameField instanceof FieldFormula) {
                        groupName = ((FieldFormula) groupNameField).getField().toString();
                    } else {
                        groupName = groupNameField.toString();
                    }
                }
                // The outer id is always 1020. The requested aggregate code travels inside the new
                // FieldFormula, together with the group name, evalTime and condition code. The
                // field's own location is kept when it is an FormulaTreeNode, so errors point at
                // the argument rather than at the function name.
                return new FunctionNode(1020, new FormulaNode[] { new FieldFormula(fieldName, null, groupName, functionId, field instanceof FormulaTreeNode ? ((FormulaTreeNode) field).getLocation() : span, evalTime, groupConditonCode) }, span);
            }
            // A group name or nth level can only be attached to a plain field reference. For any
            // other expression it is rejected, pointing at the group-name argument when that has a
            // location.
            if (groupNameField != null) {
                throw FormulaException.create(ErrorCode.GroupNameOrNthNotAllowedHere, groupNameField instanceof FormulaTreeNode ? ((FormulaTreeNode) groupNameField).getLocation() : span);
            }
            // Note the constructor order: here the aggregate code comes last, while the 1020
            // wrapper passes its id first.
            return new FunctionNode(new FormulaNode[] { field, evalTime }, span, functionId);
        }
        // Only when both operands are plain field references is the call folded into a single
        // FieldFormula that carries both names.
        if (field instanceof FieldFormula && groupField instanceof FieldFormula) {
            String fieldName = ((FieldFormula) field).getField().toString();
            String groupFieldName = ((FieldFormula) groupField).getField().toString();
            String groupName = null;
            if (groupNameField != null) {
                if (groupNameField instanceof FieldFormula) {
                    groupName = ((FieldFormula) groupNameField).getField().toString();
                } else {
                    groupName = groupNameField.toString();
                }
            }
            // In the two-field form evalTime is passed as null and the location is the function
            // span, not the field's.
            return new FunctionNode(1020, new FormulaNode[] { new FieldFormula(fieldName, groupFieldName, groupName, functionId, span, null, groupConditonCode) }, span);
        } else {
            if (groupNameField != null) {
                throw FormulaException.create(ErrorCode.GroupNameOrNthNotAllowedHere, groupNameField instanceof FormulaTreeNode ? ((FormulaTreeNode) groupNameField).getLocation() : span);
            }
            // For mixed or non-field operands evalTime is not forwarded. The third argument is
            // always the fixed constant (0, 6).
            return new FunctionNode(new FormulaNode[] { field, groupField, new FormulaConstant(0, 6, span) }, span, functionId);
        }
    }

    /**
     * Build an AST node that combines an aggregate over the given group with the same aggregate without a group.
     *
     * @param functionId the aggregate to be created.
     * @param field the expression to be aggregated.
     * @param subsection group name or level
     * @param span for error reporting.
     * @return the combined node or null
     * @throws ReportException2 if option codes are invalid.
     */
    private static FormulaNode buildGroupAggregate(int functionId, FormulaNode field, FormulaNode subsection, SourceRange span) throws ReportException2 {
        // Maps each combined aggregate id to its base aggregate code: 1039→0, 1040→1, 1041→4,
        // 1042→5, 1043→6, 1044→9. Only these six ids reach this method.
        int baseAggregate = 0;
        switch (functionId) {
            case 1039:
                baseAggregate = 0;
                break;
            case 1040:
                baseAggregate = 1;
                break;
            case 1041:
                baseAggregate = 4;
                break;
            case 1042:
                baseAggregate = 5;
                break;
            case 1043:
                baseAggregate = 6;
                break;
            case 1044:
                baseAggregate = 9;
                break;
        }
        // A subsection that is a call of built-in 1331 is rejected before any node is built.
        if (subsection instanceof FunctionNode && ((FunctionNode) subsection).getIndex() == 1331) {
            throw FormulaException.create(ErrorCode.AbuseOfGroupName, ((FormulaTreeNode) subsection).getLocation());
        }
        // Both calls share the same field node. The grouped variant is built first, so its errors,
        // such as a group name on a non-field expression, are reported before the ungrouped one is
        // tried.
        FormulaNode withGroup = buildGroupCall(baseAggregate, field, null, subsection, new FormulaConstant(0, 6, span), null, span);
        FormulaNode withoutGroup = buildGroupCall(baseAggregate, field, null, null, new FormulaConstant(0, 6, span), null,  span);
        // Either call returns null only when field is null. The whole combination is then dropped,
        // and invoke falls back to the plain call.
        if (withGroup != null && withoutGroup != null) {
            return new FunctionNode(functionId, new FormulaNode[] { withGroup, withoutGroup }, span);
        }
        return null;
    }

    /**
     * Resolve a group-condition constant to its engine code.
     *
     * @param groupCondition constant expression.
     * @return integer condition code or -1 when absent.
     * @throws ReportException2 if the condition is unknown.
     */
    private static int parseGroupCondition(FormulaConstant groupCondition) throws ReportException2 {
        // -1 is the result when no condition is defined.
        int conditionCode = -1; // Invalid
        if (groupCondition == null || groupCondition.toString() == null) {
            /* there is no group or nth condition defined, so ignore*/
            return conditionCode;
        }
        // Matching ignores case and surrounding whitespace: a constant whose text is "  ABC " is
        // looked up as "abc".
        String condition = groupCondition.toString().toLowerCase().trim();
        Object code = FunctionRegistry.optionCodes.get(condition);
        if (code == null) {
            throw FormulaException.create(ErrorCode.UnknownGroupCondition, groupCondition.getLocation(), groupCondition);
        } else {
            // The registered option code is cast to Integer; a value of any other type throws
            // ClassCastException.
            conditionCode = (Integer) code;
        }
        return conditionCode;
    }

    /**
     * Describes a resolved function reference.
     */
    public static class FunctionRef {

        /**
         * Each constructor sets only the field that matches its type. The others keep 0 or null,
         * so getIndex is meaningful only for buildIn.
         */
        private final FunctionType type;

        private int index;

        private UserFunctionImpl function;

        private List<FunctionInfo> functionList;

        /** Built-in function index. */
        public FunctionRef(int index) {
            this.type = FunctionType.buildIn;
            this.index = index;
        }

        /** User function wrapper. */
        public FunctionRef(UserFunctionImpl function) {
            this.type = FunctionType.userFunction;
            this.function = function;
        }

        /** Java function or constant list. */
        public FunctionRef(List<FunctionInfo> functionList, boolean constant) {
            // The flag only chooses between constant and Java function; invoke builds the same
            // UserDefinedFunction node for both.
            this.type = constant ? FunctionType.userConstant : FunctionType.userJavaFunction;
            this.functionList = functionList;
        }

        public FunctionType getType() {
            return type;
        }

        public int getIndex() {
            return index;
        }

        public UserFunctionImpl getFunction() {
            return function;
        }

        public List<FunctionInfo> getFunctionList() {
            return functionList;
        }
    }

}
