package com.inet.report;

/**
 * A DefaultValue that returns the result of a Formula when the value is get.
 *
 */
public class FormulaDefaultValue extends TypedValue
{
    private PropertyFormula formula;

    protected FormulaDefaultValue( final PropertyFormula formula, final String name, final int type )
    {
        super( name, type );

        this.formula = formula;
        FormulaProperties.withValueAndIndex( this.formula, null, type );
    }


    /**
     * Return true, if the Formula is a String Field, else false
     *
     * @return true, if the Formula is a String Field, else false
     */
    @SuppressWarnings("javadoc")
    public boolean isStringType()
    {

        // Only the flag value 1002 counts as a string type; any other flag gives false.
        return formula.getFlags() == 1002;
    }


    /**
     * Return the result of the Formula.
     *
     */
    @Override
    public Object getValue()
    {
        try
        {
            // Evaluates the identifier text afresh on every call. An evaluation error is logged
            // and yields null.
            return formula.reportDef.getFormulaEngine().evaluate( getFormulaText(), isStringType(), null, null );
        }
        catch( ReportException2 exc )
        {
            ReportHelper.printStackTrace( exc );
            return null;
        }
    }

    /**
     * Sets an formula identifier.
     *
     * @param value an formula field
     */
    @Override
    public void setValue( final Object value )
    {
        if( value instanceof PropertyFormula )
        {
            // Only the identifier of the given formula is copied. The held Formula object stays
            // the same.
            formula.setName2( ((PropertyFormula)value).getIdentifier() );
        }
        else
        {
            throw new IllegalArgumentException( "can not set anything but a formula field as a FormulaDefaultValue's value: " + value );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        try
        {
            // Whitespace becomes non-breaking spaces so the HTML label does not wrap. Any failure
            // falls back to the plain identifier.
            return "<html><b>formula:</b>&nbsp;<i>" + getFormulaText().replaceAll( "\\s", "&nbsp;" ) + "</i>";
        }
        catch( Exception e )
        {
            return formula.getIdentifier();
        }
    }

    public String getFormulaText()
    {
        return formula.getIdentifier();
    }

    public PropertyFormula getFormula()
    {
        return formula;
    }


    public void setFormula( PropertyFormula formula )
    {
        this.formula = formula;
    }
}
