package com.inet.report.formula.debug;

import com.inet.report.PropertyFormula;
import com.inet.report.ReportField;
import com.inet.report.formula.FormulaElement;
import com.inet.report.formula.userfunction.UserFunction;

/**
 * This class contains the information for a {@link Formula} which is to be executed or evaluated in the debugger.
 */
public class FormulaDebugInfo
{

    private String text;

    private int kind;

    private int mode;

    private Object value;

    private ReportField context;

    private FormulaElement formula;

    /**
     * Create a new instance for a {@link Formula}
     *
     * @param formula {@link Formula} that needs to be evaluated
     * @param value the value for the formula
     * @param context the context field
     */
    public FormulaDebugInfo(PropertyFormula formula, Object value, ReportField context)
    {
        // Only this constructor turns CRLF into LF; a null identifier stays null, and user
        // function text is taken unchanged.
        text = formula.getIdentifier();
        if (text != null)
        {
            text = text.replace("\r\n", "\n");
        }
        // Kind and mode are copied once here, so later changes on the formula do not show in
        // getKind() or getMode().
        kind = formula.getFormulaType();
        mode = formula.getNullBehavior();
        this.value = value;
        this.context = context;
        this.formula = formula;
    }

    /**
     * Create a new instance for a user function
     *
     * @param formula {@link UserFunction} that needs to be evaluated
     */
    public FormulaDebugInfo(UserFunction formula)
    {
        text = formula.getIdentifier();
        // A user function has no kind, null behaviour, value or context, so these stay 0 or null.
        kind = 0;
        mode = 0;
        value = null;
        context = null;
        this.formula = formula;
    }

    /**
     * The formula string
     *
     * @return string
     */
    public String getText()
    {
        return text;
    }

    /**
     * Whether the formula flags have the value 1002.
     *
     * @return true if this is an expression.
     */
    public boolean isExpression()
    {
        // Unlike kind and mode, the flags are read from the element on each call.
        return formula.getFlags() == 1002;
    }

    /**
     * The formula kind.
     *
     * @return kind
     */
    public int getKind()
    {
        return kind;
    }

    /**
     * The formula mode.
     *
     * @return mode
     */
    public int getMode()
    {
        return mode;
    }

    /**
     * The value for the formula.
     *
     * @return value
     */
    public Object getValue()
    {
        return value;
    }

    /**
     * The context field.
     *
     * @return context field
     */
    public ReportField getContext()
    {
        return context;
    }

    /**
     * Get the associated FormulaElement.
     * 
     * @return the formula element
     */
    public FormulaElement getFormula()
    {
        return formula;
    }

    /**
     * Get the name of the formula/function/expression
     * 
     * @return the name
     */
    public String getName()
    {
        return formula.getName();
    }

}
