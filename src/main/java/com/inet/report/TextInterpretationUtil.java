package com.inet.report;

import com.inet.report.cache3.AttributeMap;

/**
 * Provides methods for saving the InterpretationProperty to xml or
 * to generate the definite TextInterpretation for a element
 */
public class TextInterpretationUtil extends FormulaValueHelper
{

    /**
     * The defaults let writeInterpretation leave out values equal to the default.
     */
    private static final AttributeMap interpretationDefaults = new AttributeMap();

    static
    {
        // 1061: element interpretation property
        interpretationDefaults.put( 1061, TextInterpretable.INTERPRETATION_NONE );
    }

    /**
     * Writes element interpretation in to the given StringBuilder; default values are not saved
     * @param interpretableElement the element
     * @param builder the StringBuilder
     * @param nestingLevel the indentation nesting level
     */
    public static void writeInterpretation( TextInterpretable interpretableElement, StringBuilder builder, int nestingLevel )
    {
        //Interpretation
        int interpretation = interpretableElement.getInterpretation();
        // The static value is written only when it differs from the default. The formula and base
        // URL below are written independently, whenever they are non-null.
        if( !interpretationDefaults.equalsInt( 1061, interpretation ) )
        {
            ReportXmlWriter.appendValueElement( builder, nestingLevel, ReportElement.TextAttribute2.TextInterpretation.name(),
                ReportXmlWriter.intToString( interpretation ) );
        }
        PropertyFormula interpretationFormula = interpretableElement.getInterpretationFormula();
        if( interpretationFormula != null )
        {
            interpretationFormula.savePropertyFormula( builder, nestingLevel, "text interpretation" );
        }

        String baseUrl = interpretableElement.getBaseUrl();
        if( baseUrl != null )
        {
            ReportXmlWriter.appendValueElement( builder, nestingLevel, ReportElement.TextAttribute2.BaseUrl.name(), baseUrl );
        }
        PropertyFormula baseUrlFormula = interpretableElement.getBaseUrlFormula();
        if( baseUrlFormula != null )
        {
            baseUrlFormula.savePropertyFormula( builder, nestingLevel, "base url" );
        }
    }

    /**
     * Compute base Url for links
     * @param textElement the element
     * @return base url
     */
    public static String computeInterpretation( TextElement textElement )
    {
        // The element's section serves as the formula cache for resolving the base URL.
        ReportField fc = textElement.getSection();
        // resolve base URL
        return FormulaValueHelper.getFormString( textElement.getBaseUrlFormula(), textElement.getBaseUrl(), fc );
    }

    /**
     * Compute the definitive TextInterpretation for the element
     * @param textElement the element
     * @param engine the report engine
     * @return definitive interpretation
     */
    public static int resolveInterpretation( TextElement textElement, ReportEngine2 engine )
    {
        ReportField fc = textElement.getSection();
        int tip = getFormInteger( textElement.getInterpretationFormula(), textElement.getInterpretation(), fc );
        // RTF_UNICODE uses images for unicode characters. When the engine cannot render graphics,
        // it falls back to RTF_FIELD.
        if( tip == TextInterpretable.RTF_UNICODE && !engine.supportsGraphics() )
        {
            tip = TextInterpretable.RTF_FIELD;
        }
        return tip;
    }
}
