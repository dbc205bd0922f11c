/*
 * Holds the state for parsing one formula. This is the evaluation context, the function resolver,
 * the profile validator, the token list, the tokenizer listener and a map of the variable names
 * declared in this parse. declareVariable normalizes the name and checks it against earlier
 * declarations in the same parse. It then reuses a variable from the scope table or creates one,
 * records the current field as a dependent, runs the profile check and remembers the name.
 * lookupVariable only finds names that declareVariable has already stored. Once the context is
 * finished, both methods return a VariableReference instead of the Variable. clearContext resets
 * the state between parses.
 */
package com.inet.report.formula.functions;

import com.inet.report.ArgumentExceptions;
import com.inet.report.PropertyFormula;
import com.inet.report.ReportException2;
import com.inet.report.formula.EvalContext;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.VariableReference;
import com.inet.report.formula.VariableTable;
import com.inet.report.formula.function.ProfileRegistry;
import com.inet.report.formula.function.ProfileValidator;
import com.inet.report.formula.node.FormulaVariableHolder;
import com.inet.report.formula.node.Variable;
import com.inet.report.error.ErrorCode;

import java.util.HashMap;
import java.util.List;

public class ParserContext {

    private EvalContext formulaContext;

    private FunctionResolver functionFactory;

    /**
     * Names declared in the current parse, keyed by the normalized id. The map is created on the
     * first declaration, so null means nothing has been declared yet.
     */
    private HashMap<String, Variable> variables;

    private List<Token> tokens;

    private TokenizerBase listener;

    private ProfileValidator profile = ProfileRegistry.defaultProfile;

    public ParserContext( EvalContext formulaContext, FunctionResolver functionFactory, ProfileValidator profile ) {
        this.formulaContext = formulaContext;
        // A null profile falls back to the registry default, which allows every feature.
        this.profile = profile != null ? profile : ProfileRegistry.defaultProfile;
        if( functionFactory == null )
            ArgumentExceptions.argumentIsEmpty( "functionFactory", null );
        this.functionFactory = functionFactory;
        // The evaluation context must not be null, because it is reset here to start the parse
        // from a clean context.
        formulaContext.reset();
    }

    public void clearContext() {
        // The map may still be null if nothing was declared, so it is only cleared when present.
        if( variables != null )
            variables.clear();
        formulaContext.reset();
    }

    public EvalContext getFormulaContext() {
        return formulaContext;
    }

    public List<Token> getTokens() {
        return tokens;
    }

    public void setTokens( List<Token> tokens ) {
        this.tokens = tokens;
    }

    public void setListener( TokenizerBase listener ) {
        this.listener = listener;
    }

    public TokenizerBase getListener() {
        return listener;
    }

    /**
     * Shorthand for a declaration that is neither strict nor case-sensitive.
     */
    public FormulaVariableHolder declareVariable( int scope, int type, boolean isArray, FormulaNode formula, boolean isRef, Token variableToken ) throws com.inet.report.formula.FormulaException {
        return declareVariable( scope, type, isArray, formula, isRef, variableToken, false, false );
    }

    /**
     * Declares a variable or returns an already declared one with the same name.
     * 
     * @param strict true to reject a variable that is already declared
     * @param caseSensitive true to keep the case of the variable name
     * @throws com.inet.report.formula.FormulaException if the declaration conflicts with an existing one or is not allowed
     */
    public FormulaVariableHolder declareVariable( int scope, int type, boolean isArray, FormulaNode formula, boolean isRef, Token variableToken, boolean strict,
            boolean caseSensitive ) throws com.inet.report.formula.FormulaException {
        // Normalization must match lookupVariable. With caseSensitive false, "Total" and "total"
        // give the same id and so the same variable.
        String id;
        if( caseSensitive ) {
            id = variableToken.getContent();
        } else {
            id = variableToken.getContent().toLowerCase();
        }

        // Scope code stored on the Variable: local 0, global 1, shared 2. Any other scope token
        // keeps 0, and the default branch below likewise picks the local table.
        int variableType = 0;
        switch( scope ) {
        case Token.LOCAL:
            variableType = 0;
            break;

        case Token.GLOBAL_VARIABLE:
            variableType = 1;
            break;

        case Token.SHARED_VARIABLE:
            variableType = 2;
            break;
        }
        // Flag values are added to the base type. A FORMULA_FIELD_TOKEN gives 9, plus 128 with
        // isRef gives 137, plus 256 when also an array gives 393.
        int resultType = resolveType( type );
        if( isRef ) {
            resultType += 128;
        }
        if( isArray ) {
            resultType += 256;
        }

        Variable formulaVariable = null;
        VariableTable scopeTable;
        switch( scope ) {
        case Token.LOCAL:
            scopeTable = formulaContext.getLocals();
            break;

        case Token.GLOBAL_VARIABLE:
            scopeTable = formulaContext.getScopes().getGlobals();
            break;

        case Token.SHARED_VARIABLE:
            scopeTable = formulaContext.getScopes().getSharedVariables();
            break;

        default:
            scopeTable = formulaContext.getLocals();
        }

        // A name already declared in this parse is returned unchanged when scope and result type
        // match. Strict mode rejects any redeclaration, and otherwise a scope or type mismatch is
        // an error.
        if( variables != null ) {
            Variable dupl = variables.get( id );
            if( dupl != null ) {
                if( strict ) {
                    throw FormulaException.create( ErrorCode.AlreadyDeclared, false, variableToken, new Object[]{ variableToken.getContent() } );
                }
                if( dupl.getScope() != variableType ) {
                    throw FormulaException.create( ErrorCode.AlreadyDeclaredScope, false, variableToken, new Object[]{ variableToken.getContent() } );
                }
                try {
                    if( dupl.getResultType( formulaContext ) != resultType ) {
                        throw FormulaException.create( ErrorCode.AlreadyDeclaredType, false, variableToken, new Object[]{ variableToken.getContent() } );
                    }
                } catch( ReportException2 ex ) {
                    // Errors raised while computing the type are re-raised at the variable's token
                    // so the message points into the formula.
                    throw FormulaException.createAt( ex.getMessage(), false, variableToken, ex.getErrorCode() );
                }
                return dupl;
            }
        }

        Variable pendingVar = null;

        // Next, a variable of the same name already in the scope table is looked up; findReusable
        // drops an unused one whose type differs.
        pendingVar = findReusable( id, scopeTable, resultType );

        try {
            // A kept variable with another type is still referenced by dependents, so the error
            // names its first dependent. A resultType of 0 skips this comparison.
            if( pendingVar != null && resultType != 0 && pendingVar.getResultType( formulaContext ) != resultType ) {
                throw FormulaException.create( ErrorCode.AlreadyDeclaredTypeGS, false, variableToken, new Object[]{ variableToken.getContent(), pendingVar.getDependents().get( 0 ).getName() } );
            }
        } catch( ReportException2 ex ) {
            // ignore on invalid formulas
            if( ex instanceof FormulaException ) {
                // Only FormulaException is passed on; other report errors while computing the type
                // are swallowed, and the found variable is still reused.
                throw (FormulaException)ex;
            }
        }
        formulaVariable = pendingVar;

        // A new variable gets its initializer formula, if any, before init. It is then stored in
        // the scope table so later lookups by name find it.
        if( formulaVariable == null ) {
            formulaVariable = new Variable( resultType, id, isArray, variableType );
            if( formula != null ) {
                formulaVariable.assignFormula( formula, formulaContext );
            }
            try {
                formulaVariable.init( formulaContext );
            } catch( ReportException2 ex ) {
                throw FormulaException.createAt( ex.getMessage(), false, variableToken, ex.getErrorCode() );
            }
            scopeTable.putVariable( formulaVariable );
        }
        // Add current field as dependent
        PropertyFormula currentField = formulaContext.getDataContext();
        // The field being parsed is added as a dependent once, and only if it has a name.
        // Dependents stop findReusable from discarding the variable.
        if( currentField != null ) {
            if( !formulaVariable.getDependents().contains( currentField ) ) {
                if( currentField.getName() != null ) {
                    formulaVariable.getDependents().add( currentField );
                }
            }
        }

        // The profile check uses the stored scope code. A rejected declaration throws here, before
        // the name enters this parse's map.
        profile.validateVariable( formulaVariable );

        // Add to variables
        if( variables == null ) {
            variables = new HashMap<String, Variable>();
        }
        variables.put( id, formulaVariable );
        // After the context is finished, callers get a VariableReference carrying type, id and
        // scope, placed at the declaring token.
        if( formulaContext.isFinished() ) {
            VariableReference ref = new VariableReference( resultType, id, variableType );
            ref.setLocation( variableToken.getSpan() );
            return ref;
        } else {
            return formulaVariable;
        }
    }

    /**
     * Maps a type token to the result type of a variable; other tokens give 0.
     * 
     * @param type the token type
     * @return the result type
     */
    public int resolveType( int type ) {
        // Any other token yields 0, which disables the type comparison against a variable found in
        // the scope table.
        int resultType = 0;
        switch( type ) {
        case Token.FORMULA_FIELD_TOKEN:
            resultType = 9;
            break;

        case Token.DATABASE_FIELD_TOKEN:
            resultType = 6;
            break;

        case Token.REPORT_FIELD_TOKEN:
            resultType = 7;
            break;

        case Token.SUMMARY_FIELD_TOKEN:
            resultType = 11;
            break;

        case Token.SPECIAL_FIELD_TOKEN:
            resultType = 10;
            break;

        case Token.PARAMETER_FIELD_TOKEN:
            resultType = 8;
            break;

        case Token.SORT_FIELD_TOKEN:
            resultType = 15;
            break;
        }
        return resultType;
    }

    /**
     * Finds a variable in the scope table. A variable without dependents and with another result type is removed from the
     * table and not returned.
     */
    private Variable findReusable( String id, VariableTable scopeTable, int resultType ) {
        // A variable with dependents is returned even if its type differs, leaving the caller to
        // report the conflict. One without dependents is kept only when its type matches.
        Variable variable = scopeTable.findByName( id );
        if( variable != null && variable.getDependents().size() == 0 ) {
            if( variable.getResultType( (EvalContext)null ) != resultType ) {
                scopeTable.remove( id ); // be sure to not use it
                variable = null;
            }
        }
        return variable;
    }

    /**
     * @param variableToken the token with the variable name
     * @param caseSensitive true to keep the case of the variable name
     * @return the declared variable or a reference to it
     * @throws FormulaException if the variable was not declared
     */
    public FormulaVariableHolder lookupVariable( Token variableToken, boolean caseSensitive ) throws FormulaException {
        // Before any declaration in this parse every name is unknown, even one present in the
        // global or shared tables.
        if( variables == null ) {
            throw FormulaException.create( ErrorCode.UnknownVariable, false, variableToken, new Object[]{ variableToken.getContent() } );
        }
        String id;
        if( caseSensitive ) {
            id = variableToken.getContent();
        } else {
            id = variableToken.getContent().toLowerCase();
        }
        Variable var = variables.get( id );
        if( var != null ) {
            // As in declareVariable, a finished context yields a reference instead of the variable
            // itself.
            if( formulaContext.isFinished() ) {
                FormulaVariableHolder varRef = new VariableReference( var.getResultType( formulaContext ), id, var.getScope() );
                return varRef;
            } else {
                return var;
            }
        } else {
            // A name missing from this parse but present in the global or shared table gets a
            // specific error saying it must be declared in this formula.
            if( formulaContext.getScopes().getGlobals().findByName( id ) != null ) {
                throw FormulaException.create( ErrorCode.GlobaVariableHasToBeDeclared, false, variableToken, new Object[]{ variableToken.getContent() } );
            }
            if( formulaContext.getScopes().getSharedVariables().findByName( id ) != null ) {
                throw FormulaException.create( ErrorCode.SharedVariableHasToBeDeclared, false, variableToken, new Object[]{ variableToken.getContent() } );
            }
            throw FormulaException.create( ErrorCode.UnknownVariable, false, variableToken, new Object[]{ variableToken.getContent() } );
        }
    }

    public FunctionResolver getFunctionFactory() {
        return functionFactory;
    }

    public ProfileValidator getProfile() {
        return profile;
    }

    /**
     * @return the call count of the formula context
     */
    public int getDepth() {
        // Depth is taken from the evaluation context's call count, not tracked by the parser.
        return formulaContext.getCallCount();
    }

}
