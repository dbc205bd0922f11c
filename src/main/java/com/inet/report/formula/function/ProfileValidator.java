package com.inet.report.formula.function;

import com.inet.report.ReportEngine2;
import com.inet.report.ReportField;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaNode;
import com.inet.report.formula.node.FieldFormula;
import com.inet.report.formula.node.FunctionNode;
import com.inet.report.formula.node.LoopStatement;
import com.inet.report.formula.node.UserDefinedFunction;
import com.inet.report.formula.node.UserFunctionCall;
import com.inet.report.formula.node.Variable;
import com.inet.report.error.Messages;

/**
 * a helper class to validate several nodes and abort with exception
 */
public class ProfileValidator {

    private final FormulaProfile formulaProfile;

    public ProfileValidator( FormulaProfile formulaProfile ) {
        this.formulaProfile = formulaProfile;
    }

    /**
     * validate a function
     * 
     * @param function the node, only function calls are checked
     * @throws FormulaException if the function is not allowed
     */
    public void validateFunction( FormulaNode function ) throws FormulaException {
        // Other node types pass, so validate and callers may hand in any node.
        if( !(function instanceof FunctionNode) ) {
            return;
        }
        FunctionNode f = (FunctionNode)function;
        if( !formulaProfile.allowsFunction( f.getIndex() ) ) {
            // The message gets the function name and the profile's display name; the location
            // points at the call in the source.
            throw FormulaException.create( formulaProfile.getRejection( FormulaProfile.FeatureKind.Function ), f.getLocation(), f.getName(), formulaProfile.getTypeName() );
        }
    }

    /**
     * Validate a variable definition
     * 
     * @param var the variable
     * @throws FormulaException if the variable is not allowed
     */
    public void validateVariable( Variable var ) throws FormulaException {
        // Scope is the code stored in the Variable, not the token type.
        if( !formulaProfile.allowsVariable( var.getScope() ) ) {
            throw FormulaException.create( formulaProfile.getRejection( FormulaProfile.FeatureKind.Variable ), var.getLocation(), Messages.getMsg( "Variables" ),
                formulaProfile.getTypeName() );
        }
    }

    /**
     * validate a loop
     * 
     * @param loop the loop
     * @throws FormulaException if loops are not allowed
     */
    public void validateLoop( LoopStatement loop ) throws FormulaException {
        if( !formulaProfile.allowsLoop() ) {
            throw FormulaException.create( formulaProfile.getRejection( FormulaProfile.FeatureKind.Loop ), loop.getLocation(), loop.getTypeString(), formulaProfile.getTypeName() );
        }
    }

    /**
     * validate a UDF call
     * 
     * @param udf the call
     * @throws FormulaException if UDF calls are not allowed
     */
    public void validateUdfCall( UserDefinedFunction udf ) throws FormulaException {
        if( !formulaProfile.allowsUdfCall() ) {
            throw FormulaException.create( formulaProfile.getRejection( FormulaProfile.FeatureKind.UDFCall ), udf.getLocation(), Messages.getMsg( "UserDefinedFunction" ),
                formulaProfile.getTypeName() );
        }
    }

    /**
     * validate a User Formula Call
     * 
     * @param udf the call
     * @throws FormulaException if user function calls are not allowed
     */
    public void validateUserCall( UserFunctionCall udf ) throws FormulaException {
        if( !formulaProfile.allowsUserFunctionCall() ) {
            throw FormulaException.create( formulaProfile.getRejection( FormulaProfile.FeatureKind.UserFunctionCall ), udf.getLocation(), Messages.getMsg( "UserDefined" ),
                formulaProfile.getTypeName() );
        }
    }

    /**
     * Validate a Field Access
     * 
     * @param field the field reference
     * @throws FormulaException if the field type is not allowed
     */
    public void validateFieldRef( FieldFormula field ) throws FormulaException {
        // 14 is kept when the field is neither a ReportField nor a String.
        int type = 14;
        if( field.getField() instanceof ReportField ) {
            type = ((ReportField)field.getField()).getType();
        }
        // String fields are classified by their prefix.
        if( field.getField() instanceof String ) {
            type = ReportEngine2.getFieldTypeByPrefix( (String)field.getField() );
        }
        if( !formulaProfile.allowsFieldRef( type ) ) {
            // Types not listed in the switch, 14 included, are reported as DATABASE FIELD.
            String text = "DATABASE FIELD";
            switch( type ) {
            case 10:
                text = "SPECIAL FIELD";
                break;
            case 11:
                text = "SUMMARY FIELD";
                break;
            case 12:
                text = "GROUP FIELD";
                break;
            case 13:
                text = "FORMULA FIELD";
                break;
            case 15:
                text = "SORT FIELD";
                break;
            case 16:
                text = "PROMPT FIELD";
                break;
            case 17:
                text = "SQL FIELD";
                break;
            default:
                break;
            }
            throw FormulaException.create( formulaProfile.getRejection( FormulaProfile.FeatureKind.FieldRef ), field.getLocation(), text, formulaProfile.getTypeName() );
        }
    }

    /**
     * Validate a node.
     * 
     * @param node the AST node
     * @throws FormulaException if the node is not allowed
     */
    public void validate( FormulaNode node ) throws FormulaException {
        // First match wins, so a node matching several classes gets only the first check; other
        // node types pass without a check.
        if( node instanceof FunctionNode ) {
            validateFunction( node );
        } else if( node instanceof Variable ) {
            validateVariable( (Variable)node );
        } else if( node instanceof FieldFormula ) {
            validateFieldRef( (FieldFormula)node );
        } else if( node instanceof UserDefinedFunction ) {
            validateUdfCall( (UserDefinedFunction)node );
        } else if( node instanceof UserFunctionCall ) {
            validateUserCall( (UserFunctionCall)node );
        } else if( node instanceof LoopStatement ) {
            validateLoop( (LoopStatement)node );
        }
    }

}
