package com.inet.report.formula.node;

import com.inet.report.ReportException2;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNode;
import com.inet.report.error.ErrorCode;
import com.inet.report.SqlDialect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This node holds a sequence of statements. It evaluates to the last non-NULL value of its children.
 */
public class CompoundNode extends BaseFormulaNode implements Serializable {

    /**
     * All childrens from this compound
     */
    private FormulaNode[] children;

    /**
     * The cached result type of this compound, Integer.MIN_VALUE if it is not computed yet.
     */
    private int           cachedType   = Integer.MIN_VALUE;

    /**
     * Result type per child, indexed like children. Integer.MIN_VALUE marks a type that is not
     * computed yet.
     */
    private int[]         childTypes;

    /**
     * If set, the evaluation leaves the remaining children and returns the last value.
     */
    private boolean       inEvaluation;

    /**
     * The last non-NULL value of the evaluated children.
     */
    private Object        value;

    /**
     * If set, an assignment-like child always results in an assignment typo error.
     */
    private boolean       strict;

    /**
     * Initialize the instance of this object without children.
     */
    public CompoundNode() {
        super( null );
        children = new FormulaNode[0];
        childTypes = new int[0];
        value = null;
        inEvaluation = false;
    }

    /**
     * Add another child to this compound.
     *
     * @param node the new child
     */
    public void addChild( FormulaNode node ) {
        // allocate the new child array
        FormulaNode[] t = new FormulaNode[children.length + 1];
        System.arraycopy( children, 0, t, 0, children.length );
        // assign the new node on the last element
        t[children.length] = node;
        children = t;
        // mark all child types as not computed
        childTypes = new int[children.length];
        // All types are reset because the new child can change the compound's type.
        Arrays.fill( childTypes, 0, childTypes.length, Integer.MIN_VALUE );
        // and reset the cache
        cachedType = Integer.MIN_VALUE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getResultType( EvalContext context ) throws ReportException2 {
        // use the cached result type if possible
        if( cachedType != Integer.MIN_VALUE && !context.isVolatile() ) {
            // Outside check mode the cache is trusted. In check mode the types are always
            // recomputed so the assignment check runs again.
            return cachedType;
        }
        int ct = -1;
        // Storing -1 before the loop means a recursive request for this compound's type during the
        // loop gets -1 from the cache instead of recursing again.
        cachedType = ct;
        FormulaNode assignment = null;
        boolean multiple = false;
        for( int i = 0; i < children.length; i++ ) {
            if( children[i] == null ) {
                // An early return leaves -1 cached, so the type stays unknown until the next
                // recompute.
                return -1;
            }
            int type = children[i].getResultType( context );
            childTypes[i] = type;
            // take the first type if not already set
            if( ct == -1 ) {
                // The first child's type is taken even when it is 0.
                ct = type;
            }
            // check for an unknown child type
            if( type == -1 ) {
                // an unknown child results in an unknown type
                return -1;
            }
            // check next type
            if( type != 0 ) {
                if( assignment != null ) {
                    // A non-zero type after a detected assignment makes the compound's value come
                    // from a later statement.
                    multiple = true;
                }
                // Type 0 children never replace the type. Example: child types 0, 6, 0 give 6.
                ct = type;
            }
            // check if there is an assignment
            if( context.isVolatile() && type == 8 && DateTimeFunctions.isFormulaOfKind( children[i] ) ) {
                // Assignments are detected only in check mode, and the last match is kept.
                assignment = children[i];
            }
        }
        if( assignment != null && ( multiple || strict ) ) {
            // In strict mode any detected assignment fails. Otherwise it fails only when a
            // non-zero type follows it.
            throw FormulaException.create( ErrorCode.AssignmentTypo, ( (FormulaTreeNode)assignment ).getLocation() );
        }
        if( children.length == 0 ) {
            // An empty compound has type 0.
            ct = 0;
        }
        cachedType = ct;
        return ct;
    }

    /**
     * Returns the count of children.
     *
     * @return the count of children
     */
    public int size() {
        return children.length;
    }

    /**
     * Evaluate all children's.
     *
     * @return return the last non-NULL value of the children.
     * @throws ReportException2 is thrown only from children's
     */
    @Override
    public Object evaluate( EvalContext context ) throws ReportException2 {
        // Cleared on entry so a leave request from an earlier run does not cut this one short.
        inEvaluation = false;
        Object result = null;
        value = null;
        // Child types are needed for the inactive-context path below.
        if( cachedType == Integer.MIN_VALUE && !context.isActive() ) {
            // in new compounds the result types are required
            getResultType( context );
        }
        for( int i = 0, len = children.length; i < len; i++ ) {
            FormulaNode node = children[i];
            // The flag is set through setInEvaluation while a child runs. The remaining children
            // are then skipped and the last stored value is returned.
            if( inEvaluation ) {
                // if we have to leave the statements, reset the flag
                inEvaluation = false;
                int count = children.length;
                for( int j = 0; j < count; j++ ) {
                    if( children[j] instanceof LoopStatement ) {
                        // reset the exit request flag
                        ( (LoopStatement)children[j] ).setExitRequested( false );
                    }
                    if( children[j] instanceof CompoundNode ) {
                        ( (CompoundNode)children[j] ).setInEvaluation( false );
                    }
                }
                // Returns the stored value, not result, so the interrupted child's result only
                // counts if it was already stored.
                return value;
            }
            if( node != null ) {
                if( context.isActive() ) {
                    result = node.evaluate( context );
                } else {
                    // Outside an active context the child runs through DateTimeFunctions.evaluate
                    // with its precomputed type. It uses the child's own location if it has one,
                    // else the compound's.
                    result = DateTimeFunctions.evaluate( node, node instanceof FormulaTreeNode ? ( (FormulaTreeNode)node ).getLocation() : getLocation(), childTypes[i], context );
                }
            }
            // save the last value without a NULL value
            if( result != FormulaConstant.NULL_CONSTANT ) {
                // NULL_CONSTANT results are skipped, so a trailing NULL statement does not hide an
                // earlier value.
                value = result;
            }
        }
        return value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEvalTime( EvalContext context, int evalTime ) throws ReportException2 {
        if( children != null ) {
            // mark the time in all children's
            for( FormulaNode node : children ) {
                node.setEvalTime( context, evalTime );
            }
        }
    }

    @Override
    public int getEvalTime( EvalContext context ) throws ReportException2 {
        if( children == null ) {
            return 0;
        }
        // we have children's
        int maxTime = 0;
        for( int i = 0, count = children.length; i < count; i++ ) {
            FormulaNode node = children[i];
            if( node != null ) {
                int childTime = node.getEvalTime( context );
                if( childTime > maxTime ) {
                    // set higher time
                    maxTime = childTime;
                }
                // 2 is treated as the highest evaluation time, so later children are not queried.
                if( maxTime == 2 ) {
                    break;
                }
            }
        }
        return maxTime;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append( '(' );
        for( int i = 0; i < children.length; i++ ) {
            sb.append( children[i] ).append( ";\n" );
        }
        sb.append( ')' );
        return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toFormulaString( EvalContext context, SqlDialect dialect, boolean shortform, boolean migill ) throws ReportException2 {
        String result = "";
        for( int i = 0; i < children.length; i++ ) {
            // Each child is rendered with migill false, whatever the caller passed.
            if( i > 0 ) {
                result += ";\n";
            }
            result += children[i].toFormulaString( context, dialect, shortform, false );
        }
        return result;
    }

    /**
     * Optimize all children of this node.
     */
    @Override
    FormulaNode optimize2( EvalContext context ) throws ReportException2 {
        int count = children.length;
        // Types are computed from the children as they are before optimization.
        if( cachedType == Integer.MIN_VALUE && !context.isActive() ) {
            // in new compounds the result types are required
            getResultType( context );
        }
        boolean allChildrenConstant = false;
        for( int i = 0; i < count; i++ ) {
            FormulaNode node = children[i];
            if( node != null ) {
                // update all children's
                children[i] = node.optimize( context );
                if( children[i] != null ) {
                    allChildrenConstant = false;
                }
            }
        }
        if( allChildrenConstant ) {
            return null;
        }
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    BaseFormulaNode copy() {
        CompoundNode node = new CompoundNode();
        node.inEvaluation = inEvaluation;
        // New arrays are made, but the child nodes themselves are shared with this compound.
        node.children = children != null ? Arrays.copyOf( children, children.length ) : null;
        node.cachedType = cachedType;
        node.childTypes = childTypes != null ? Arrays.copyOf( childTypes, childTypes.length ) : null;
        node.value = value;
        node.strict = strict;
        node.setLocation( getLocation() );
        return node;
    }

    @Override
    public void bind( EvalContext context ) throws ReportException2 {
        if( children == null ) {
            return;
        }
        for( int i = 0; i < children.length; i++ ) {
            children[i].bind( context );
        }
    }

    /**
     * @return Childrens of this node
     */
    public FormulaNode[] getChildren3() {
        return children;
    }

    /**
     * Marks this node as in evaluation or not.
     *
     * @param inEvaluation the new state of this marker
     */
    void setInEvaluation( boolean inEvaluation ) {
        this.inEvaluation = inEvaluation;
    }

    /**
     * Activates the strict check for assignments.
     * 
     * @param strict ignored, the check is always activated
     */
    public void setStrict( boolean strict ) {
        this.strict = true;
    }

    @Override
    public FormulaTreeNode[] getChildren() {
        List<FormulaTreeNode> result = new ArrayList<FormulaTreeNode>();
        addChildren( children, result );
        // Returns null rather than an empty array when no syntax children were collected.
        if( result.size() > 0 ) {
            return result.toArray( new FormulaTreeNode[result.size()] );
        }
        return null;
    }
}
