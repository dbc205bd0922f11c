package com.inet.report;

/**
 * level of text(Paragraphs) have interpretable informations:
 * NONE -> Text is plain text
 * RTF_TEXT -> Text comes in RTF Standard
 * RTF_FIELD -> RTF Text with Reportfields
 * 
 */

public interface TextInterpretable
{
    /** Text is plain text */
    int INTERPRETATION_NONE = 0;

    /** Text comes in RTF Standard */
    int RTF_TEXT = 1;

    /** RTF Text with Reportfields */
    int RTF_FIELD = 2;

    /** RTF Text with Reportfields and images for 'unicode' chars */
    int RTF_UNICODE = 3;
    
    /**
     * returns the interpretation-Formel of the element. This formula is either of
     * NONE -> Text is plain text
     * RTF_TEXT -> Text comes in RTF Standard
     * RTF_FIELD -> RTF Text with Reportfields
     * 
     * @return int interpretation-Formel
     */
    public int getInterpretation();

    /**
     * Sets the interpretation-formula of the element. This formula is set to one of this values:
     * NONE -> Text is plain text
     * RTF_TEXT -> Text comes in RTF Standard
     * RTF_FIELD -> RTF Text with Reportfields
     * 
     * @param interpretation interpretation-Formel
     */
    public void setInterpretation( int interpretation );
    
    /**
     * Returns the interpretation PropertyFormula
     * (@see ReportElement#setFormulaByProperty(PropertyFormula formula))
     * 
     * @return PropertyFormula
     */
    public PropertyFormula getInterpretationFormula();
    
    /**
     * Sets the interpretation PropertyFormula.
     * (@see ReportElement#setFormulaByProperty(PropertyFormula formula))
     * 
     * @param formula The interpretation formula
     */
    public void setInterpretationFormula( PropertyFormula formula );
    
    /**
     * set the base url for relative links
     * 
     * @param baseurl base url for relative links
     */
    public void setBaseUrl( String baseurl );
    
    /**
     * returns the base url for links
     * 
     * @return base url for relative links
     */
    public String getBaseUrl();

    /**
     * Sets the base url PropertyFormula.
     * (@see ReportElement#setFormulaByProperty(PropertyFormula formula))
     * 
     * @param formula the base url-Formel to set
     */
    public void setBaseUrlFormula( PropertyFormula formula );
    
    /**
     * Returns the base url PropertyFormula
     * (@see ReportElement#setFormulaByProperty(PropertyFormula formula))
     * 
     * @return PropertyFormula base URL
     */
    public PropertyFormula getBaseUrlFormula();

}
