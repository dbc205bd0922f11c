package com.inet.report.formula.function;

import com.inet.report.error.ErrorCode;

/**
 * the FormulaProfile is used to check the formula against restrictions, to prevent the use of some features.
 */
public interface FormulaProfile {

    /**
     * FeatureKind
     */
    public static enum FeatureKind {

        /**
         * One kind per allows method; ProfileValidator passes it to getRejection so a profile can
         * choose an error code per feature.
         */
        Function,
        Variable,
        Loop,
        UDFCall,
        UserFunctionCall,
        FieldRef
    }

    /**
     * Check if the function can be used
     * 
     * @param id the id of the function
     * @return true if it is allowed
     */
    public boolean allowsFunction( int id );

    /**
     * Check if the variable for the given scope can be used
     * 
     * @param scope the scope of the variable
     * @return true if it is allowed
     */
    public boolean allowsVariable( int scope );

    /**
     * Check if a loop can be used
     * 
     * @return true if it is allowed
     */
    public boolean allowsLoop();

    /**
     * Check if a UDF can be used
     * 
     * @return true if it is allowed
     */
    public boolean allowsUdfCall();

    /**
     * Check if a UserDefinedFunction can be used
     * 
     * @return true if it is allowed
     */
    public boolean allowsUserFunctionCall();

    /**
     * Check if a field reference can be used
     * 
     * @param fieldType the field type
     * @return true if it is allowed
     */
    public boolean allowsFieldRef( int fieldType );

    /**
     * Gets the type name of this profile to display it in the error message.
     * 
     * @return the type name
     */
    public String getTypeName();

    /**
     * get the error code for the given feature when its use is rejected
     * 
     * @param kind the rejected feature
     * @return the error code
     */
    public ErrorCode getRejection( FeatureKind kind );

}
