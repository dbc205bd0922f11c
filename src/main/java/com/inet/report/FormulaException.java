package com.inet.report;

/**
 * wrapping exception for internal formula exceptions
 */
public class FormulaException extends RuntimeException {
    
    private final String formula;
    
    /**
     * @param formula the formula with the problem
     * @param toWrap the cause
     */
    public FormulaException(String formula, Throwable toWrap) {
        // The message becomes the cause's toString(), or null when the cause is null.
        super( toWrap );
        this.formula = formula;
    }
    
    /**
     * @param formula the formula with the problem
     * @param message the message
     */
    public FormulaException(String formula, String message) {
        super( message );
        this.formula = formula;
    }
    
    /**
     * @param formula the formula with the problem
     * @param msg the message
     * @param toWrap the cause
     */
    public FormulaException(String formula, String msg, Throwable toWrap) {
        super( msg, toWrap );
        this.formula = formula;
    }

    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getLocalizedMessage() {
        // Wraps the base message between a fixed prefix and the formula. With message "x" and
        // formula "a=b" this gives "Selection Formula problem:\nx\nFormula: a=b". A null message
        // or formula prints as "null".
        return "Selection Formula problem:\n"+super.getLocalizedMessage()+"\nFormula: " + this.formula;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMessage() {
        // Same format as getLocalizedMessage.
        return "Selection Formula problem:\n"+super.getMessage()+"\nFormula: " + this.formula;
    }

}
