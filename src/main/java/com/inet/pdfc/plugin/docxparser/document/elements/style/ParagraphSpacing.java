package com.inet.pdfc.plugin.docxparser.document.elements.style;

import org.apache.poi.ooxml.util.POIXMLUnits;
import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;
import com.inet.pdfc.plugin.docxparser.document.utilities.DocxConversionUtils;

import java.math.BigInteger;

import org.apache.xmlbeans.impl.values.XmlValueOutOfRangeException;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextParagraphProperties;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextSpacing;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextSpacingPercent;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextSpacingPoint;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSpacing;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STLineSpacingRule;
import org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STOnOff;

/**
 * Provides paragraph spacing information: the spacing before and after a paragraph and the line spacing within it.
 */
public class ParagraphSpacing {

    /**
     * Shared value stored as the before or after spacing whenever the matching autospacing flag is
     * on. It is always the same Integer instance.
     */
    public static final Integer AUTO_SPACING = new Integer( 280 );

    private Integer spacingAfter;

    private Integer spacingLine;

    private Integer spacingBefore;

    private Double spacingFactor;

    private STLineSpacingRule.Enum spacingLineRule = STLineSpacingRule.AUTO;

    private ParagraphSpacing contextBefore;

    private ParagraphSpacing contextAfter;

    /**
     * All spacing values stay null and the line rule stays AUTO. merge therefore takes every value
     * from its secondary argument except the rule.
     */
    private ParagraphSpacing()
    {
        // used to create things like empty or default
    }

    /**
     * Creates a copy of a ParagraphSpacing.
     * 
     * @param slave the original instance to be copied
     */
    private ParagraphSpacing( ParagraphSpacing slave )
    {
        // contextBefore and contextAfter are not copied. A copy builds its own context instances
        // on first request.
        this.spacingBefore = slave.spacingBefore;
        this.spacingAfter = slave.spacingAfter;
        this.spacingLine = slave.spacingLine;
        this.spacingLineRule = slave.spacingLineRule;
        this.spacingFactor = slave.spacingFactor;
    }

    /**
     * Creates ParagraphSpacing from a WordprocessingML spacing definition
     * @param spacing the spacing definition
     * @param parent a parent definition or null
     */
    public ParagraphSpacing( CTSpacing spacing, ParagraphSpacing parent )
    {
        // Each value falls back to the parent's value only when the definition leaves it out.
        // Without a parent, a missing value stays null and the getters report 0.
        if( spacing != null )
        {
            STOnOff beforeAutospacing = spacing.xgetBeforeAutospacing();
            // When the autospacing flag is on, it wins over an explicit before value. The
            // inherited value is then ignored too.
            if( beforeAutospacing != null && DocxConversionUtils.isEnabledValue( beforeAutospacing ) )
            {
                this.spacingBefore = AUTO_SPACING;
            }
            else
            {
                BigInteger before = spacing.isSetBefore() ? BigInteger.valueOf( DocxConversionUtils.getIntAttribute( spacing, "before" ) ) : null;
                if( before != null )
                {
                    this.spacingBefore = before.intValue();
                }
                else if( parent != null )
                {
                    this.spacingBefore = parent.spacingBefore;
                }
            }

            BigInteger line = null;
            // An out-of-range line value is logged and treated as absent, so the parent's line
            // value is inherited instead.
            try
            {
                line = spacing.isSetLine() ? BigInteger.valueOf( DocxConversionUtils.getIntAttribute( spacing, "line" ) ) : null;
            }
            catch( XmlValueOutOfRangeException ex )
            {
                DocXParserPlugin.LOGGER.error( "Out of Range Exception: " + ex );
            }
            if( line != null )
            {
                this.spacingLine = line.intValue();
            }
            else if( parent != null )
            {
                this.spacingLine = parent.spacingLine;
            }

            STOnOff afterAutospacing = spacing.xgetAfterAutospacing();
            if( afterAutospacing != null && DocxConversionUtils.isEnabledValue( afterAutospacing ) )
            {
                this.spacingAfter = AUTO_SPACING;
            }
            else
            {
                BigInteger after = spacing.isSetAfter() ? BigInteger.valueOf( DocxConversionUtils.getIntAttribute( spacing, "after" ) ) : null;
                if( after != null )
                {
                    this.spacingAfter = after.intValue();
                }
                else if( parent != null )
                {
                    this.spacingAfter = parent.spacingAfter;
                }
            }

            // The rule can end up null here, replacing the AUTO default, when neither the
            // definition nor the parent has one. getLineFactor then returns 1.0, and merge takes
            // the secondary's rule.
            this.spacingLineRule = spacing.getLineRule();
            if( this.spacingLineRule == null && parent != null )
            {
                this.spacingLineRule = parent.getLineRule();
            }

            // The factor is computed from an inherited line value too, and for any rule. Example:
            // line 360 gives 1.5. Only getLineFactor checks the rule.
            if( this.spacingLine != null )
            {
                // the line value is given in 240ths of a line
                this.spacingFactor = new Double( this.spacingLine / 240.0F );
            }
        }
        else
        {
            // Without a definition the parent's values are taken as a whole. With no parent
            // either, the result matches createEmpty.
            if( parent != null )
            {
                this.spacingBefore = parent.spacingBefore;
                this.spacingAfter = parent.spacingAfter;
                this.spacingLine = parent.spacingLine;
                this.spacingLineRule = parent.spacingLineRule;
                this.spacingFactor = parent.spacingFactor;
            }
        }

    }

    /**
     * Creates ParagraphSpacing from pptx definition
     * @param properties the paragraph properties to extract the spacing from
     * @param scale the scale to be used to convert relative spacing to absolute spacing
     */
    public ParagraphSpacing( CTTextParagraphProperties properties, double scale )
    {
        // The line rule keeps its AUTO default here, so the computed factor always applies.
        // properties must not be null.
        this.spacingLine = convertSpacing( properties.getLnSpc(), scale );
        this.spacingBefore = convertSpacing( properties.getSpcBef(), scale );
        this.spacingAfter = convertSpacing( properties.getSpcAft(), scale );

        if( this.spacingLine != null )
        {
            // With a percentage line the factor is percent / 100000. For example, 150000 with
            // scale 240 gives 360 and then 1.5.
            this.spacingFactor = new Double( this.spacingLine / scale );
        }
    }

    private Integer convertSpacing( CTTextSpacing spacing, double scale )
    {
        if( spacing == null )
        {
            return null;
        }
        // Point values are in hundredths of a point, so dividing by 5 gives twentieths of a point.
        // For example, 1200 (12 pt) becomes 240. Integer division truncates.
        CTTextSpacingPoint pt = spacing.getSpcPts();
        if( pt != null )
        {
            return new Integer( pt.getVal() / 5 );
        }
        CTTextSpacingPercent pct = spacing.getSpcPct();
        if( pct != null )
        {
            // Percent values are in thousandths of a percent, so 100000 means 100 % of scale.
            return new Integer( (int)(POIXMLUnits.parsePercent( pct.xgetVal() ) * scale / 100000) );
        }
        return null;
    }

    /**
     * Returns the line spacing multiplier. It only applies with the AUTO line rule and a known factor.
     * 
     * @return the factor to be applied with AUTO line spacing, otherwise 1.0
     */
    public double getLineFactor()
    {
        if( spacingLineRule == STLineSpacingRule.AUTO && spacingFactor != null )
        {
            return spacingFactor;
        }
        return 1.0;
    }

    /**
     * Returns the amount of spacing after the paragraph in twentieth of a point or 0 if there is no direct
     * spacingAfter
     * 
     * @return spacingAfter in twip or 0
     */
    public int getSpacingAfter()
    {
        if( spacingAfter != null )
        {
            return spacingAfter.intValue();
        }
        return 0;
    }

    /**
     * Returns the amount of spacing before the paragraph in twentieth of a point or 0 if there is no direct
     * spacingBefore
     * 
     * @return spacingBefore in twip or 0
     */
    public int getSpacingBefore()
    {
        if( spacingBefore != null )
        {
            return spacingBefore.intValue();
        }
        return 0;
    }

    /**
     * @return the spacingLineRule
     */
    public STLineSpacingRule.Enum getLineRule()
    {
        return spacingLineRule;
    }

    @Override
    public String toString()
    {
        return "Spacing{" + "spacingAfter=" + spacingAfter + ", spacingLine=" + spacingLine + ", spacingBefore=" + spacingBefore + ", spacingFactor=" + spacingFactor + ", spacingLineRule=" + spacingLineRule + ", contextBefore=" + contextBefore + ", contextAfter=" + contextAfter + '}';
    }

    /**
     * @return the contextBefore
     */
    public ParagraphSpacing getContextBefore()
    {
        // Created lazily from the values at the first call and cached. Later changes to this
        // instance do not reach it. It differs only by a before spacing of 0.
        if( this.contextBefore == null )
        {
            this.contextBefore = new ParagraphSpacing( this );
            this.contextBefore.spacingBefore = 0;
        }
        return this.contextBefore;
    }

    /**
     * @return the contextAfter
     */
    public ParagraphSpacing getContextAfter()
    {
        if( contextAfter == null )
        {
            // Same as getContextBefore but with the after spacing set to 0.
            contextAfter = new ParagraphSpacing( this );
            contextAfter.spacingAfter = 0;
        }
        return contextAfter;
    }

    /**
     * Creates a ParagraphSpacing instance without spacing values.
     * 
     * @return an 'empty' new instance
     */
    public static ParagraphSpacing createEmpty()
    {
        return new ParagraphSpacing();
    }

    /**
     * Merges two ParagraphSpacings into one, where the first instance holds precedence over the second. Neither
     * modifies the original instances.
     * 
     * @param primary the ParagraphSpacing whose values take precedence
     * @param secondary the ParagraphSpacing that provides the missing values
     * @return the merged spacing, or one of the arguments if the other is null
     * @see ParagraphSpacing#createEmpty() help to generate initial empty spacings
     */
    public static ParagraphSpacing merge( ParagraphSpacing primary, ParagraphSpacing secondary )
    {
        // A null argument returns the other argument itself, not a copy.
        if( primary == null )
        {
            return secondary;
        }
        if( secondary == null )
        {
            return primary;
        }

        ParagraphSpacing target = new ParagraphSpacing();

        // line and factor are always taken together
        if( primary.spacingLine != null )
        {
            target.spacingLine = primary.spacingLine;
            target.spacingFactor = primary.spacingFactor;
        }
        else
        {
            target.spacingLine = secondary.spacingLine;
            target.spacingFactor = secondary.spacingFactor;
        }

        target.spacingAfter = primary.spacingAfter != null ? primary.spacingAfter : secondary.spacingAfter;
        target.spacingBefore = primary.spacingBefore != null ? primary.spacingBefore : secondary.spacingBefore;
        // Context instances are not taken over. The merged spacing builds its own on first request.
        target.contextBefore = null;
        target.contextAfter = null;

        // Only a null rule falls back. Instances from createEmpty or the pptx constructor carry
        // AUTO and always win here.
        target.spacingLineRule = primary.spacingLineRule != null ? primary.spacingLineRule : secondary.spacingLineRule;

        return target;
    }

}
