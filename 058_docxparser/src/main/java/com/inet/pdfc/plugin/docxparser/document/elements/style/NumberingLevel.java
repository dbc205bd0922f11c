package com.inet.pdfc.plugin.docxparser.document.elements.style;

import java.util.ArrayList;

import com.inet.pdfc.plugin.docxparser.document.DocumentContext;
import com.inet.pdfc.plugin.docxparser.document.elements.subelements.TabStop;
import com.inet.pdfc.plugin.docxparser.document.utilities.DateFormatter;
import com.inet.pdfc.plugin.docxparser.document.utilities.NumberFormatter;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDecimalNumber;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTLvl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTNumLvl;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTabs;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STNumberFormat;

/**
 * This class represents a numbering level.
 */
public class NumberingLevel
{

    private String text;

    private STJc.Enum justification = STJc.LEFT;

    private STNumberFormat.Enum format;

    /**
     * Last number handed out; equals start before first use.
     */
    private int current;

    /**
     * Zero-based: one less than the first number shown. E.g. a start value of 3 gives start 2, and
     * next(true) then yields 3.
     */
    private int start;

    private ResolvedStyle paragraphStyle;

    private int numId;

    private int level;

    private Indentation indent;

    /**
     * Set only through setParent; copy() does not carry it over.
     */
    private NumberingLevel parent;

    private ArrayList<TabStop> tabs;

    /**
     * True only for levels made by copy() or withOverride.
     */
    private boolean override = false;

    /**
     * Sets the Id and level of the {@link NumberingLevel}.
     * 
     * @param numId Id Value
     * @param level Nested level
     */
    private NumberingLevel( long numId, int level )
    {
        this.numId = (int)numId;
        this.level = level;
    }

    /**
     * @param level containing the original style
     * @param context parent document
     * @param numId NumId
     * @param level2 depth
     */
    public NumberingLevel( CTLvl level, DocumentContext context, long numId, int level2 )
    {
        this( numId, level2 );

        this.start = 0;
        // Without a start value the first number is 1.
        if( level.isSetStart() )
            this.start = DateFormatter.toInt( level.getStart().getVal(), 0 ) - 1;
        this.current = start;

        this.text = level.isSetLvlText() ? level.getLvlText().getVal() : "";

        if( level.isSetNumFmt() )
            this.format = level.getNumFmt().getVal();

        if( level.isSetLvlJc() )
            this.justification = level.getLvlJc().getVal();

        if( level.isSetPStyle() )
        {
            this.paragraphStyle = context.getStyle( level.getPStyle().getVal() );
            this.paragraphStyle.setTextStyle( this );
        }

        if( level.isSetRPr() )
        {
            if( this.paragraphStyle == null )
            {
                // Run properties without a paragraph style build a style on the document default,
                // named after the level, e.g. numId 5 at level 2 gives "numbering_5_2". With a
                // paragraph style the run properties are layered on it.
                this.paragraphStyle = new ResolvedStyle( DirectProperties.create( level.getRPr(), context ), context.getDefaultStyle() );
                this.paragraphStyle.setStyleId( "numbering_" + numId + "_" + level2 );
            }
            else
            {
                this.paragraphStyle = ResolvedStyle.create( level.getRPr(), context, this.paragraphStyle, "numbering_" + numId + "_" + level2 );
            }
        }

        if( level.isSetPPr() )
        {
            CTPPr props = level.getPPr();
            // The base has every field null, so unset values stay unset and can fall back later in
            // Indentation.merge.
            if( props.isSetInd() )
                this.indent = DateFormatter.toIndentation( props.getInd(), new Indentation( null, null, null, null ) );

            CTTabs ctTabs = props.getTabs();
            if( ctTabs != null )
                this.tabs = DateFormatter.toTabStops( ctTabs, this.paragraphStyle != null && this.paragraphStyle.getDirectProps() != null ? this.paragraphStyle.getDirectProps().getTabStops( context ) : null );
        }
    }

    /**
     * Sets the parent numbering level
     * @param parent numbering same Id but level down
     */
    public void setParent( NumberingLevel parent )
    {
        this.parent = parent;
    }

    /**
     * Returns the numbering Id.
     * 
     * @return numId the ID
     */
    public int getNumId()
    {
        return numId;
    }

    /**
     * Returns the level.
     * 
     * @return the level
     */
    public int getLevel()
    {
        return level;
    }

    /**
     * @return the ind
     */
    public Indentation getIndent()
    {
        return indent;
    }

    /**
     * Returns the tab stops
     * @return tab stops
     */
    public ArrayList<TabStop> getTabs()
    {
        return this.tabs;
    }

    /**
     * @return the paragraphStyle
     */
    public ResolvedStyle getParagraphStyle()
    {
        return paragraphStyle;
    }

    /**
     * @return the text
     */
    public String getText()
    {
        return this.text;
    }

    /**
     * @return the format
     */
    public STNumberFormat.Enum getFormat()
    {
        return format;
    }

    /**
     * Returns the number depending on formatting.
     * 
     * @param restartParent true for first element until the parent level is increased
     * @return new current value
     */
    public int next( boolean restartParent )
    {
        // Without a restart the number only advances on first use, and later calls repeat the
        // current value. A restart always advances and resets every parent up the chain to its
        // start.
        if( !restartParent && this.current != this.start )
            return this.current;
        this.current++;
        if( restartParent )
            if( parent != null )
                parent.reset();
        return this.current;
    }

    /**
     * Decrease the current by one
     */
    public void decrement()
    {
        this.current--;
    }

    /**
     * Reset the current and all parent level to the beginning value.
     */
    private void reset()
    {
        this.current = start;
        if( parent != null )
            parent.reset();
    }

    /**
     * @return true if values where changed inside the Numbering.XMLElement for the same numId and level
     */
    public boolean isOverride()
    {
        return override;
    }

    /**
     * @return A copy of the numbering level for a override
     */
    public NumberingLevel copy()
    {
        // Style, indentation and tabs are shared with this level; the parent link is not copied.
        NumberingLevel copy = new NumberingLevel( this.numId, this.level );
        copy.text = this.text;
        copy.justification = this.justification;
        copy.format = this.format;
        copy.start = this.start;
        copy.current = this.current;
        copy.paragraphStyle = this.paragraphStyle;
        copy.indent = this.indent;
        copy.tabs = this.tabs;
        copy.override = true;

        return copy;
    }

    /**
     * Apply the override parameters
     * @param overrideInstance override instance in Numbering.XML
     * @param context parent document
     * @return new copy of the numbering with override weight priority
     */
    public NumberingLevel withOverride( CTNumLvl overrideInstance, DocumentContext context )
    {
        CTDecimalNumber numOverride = overrideInstance.getStartOverride();
        CTLvl lvlInstance = overrideInstance.getLvl();
        // A start override wins over a level definition and changes only start and current. A
        // level definition rebuilds the level from scratch. With neither, this instance is
        // returned and not marked as an override.
        if( numOverride != null )
        {
            NumberingLevel copy = this.copy();
            // Same zero-based rule as the constructor: override 1 restarts numbering at 1.
            copy.start = numOverride.getVal().intValue() - 1;
            copy.current = copy.start;
            return copy;
        }
        else if( lvlInstance != null )
        {
            NumberingLevel copy = new NumberingLevel( lvlInstance, context, this.numId, this.level );
            copy.override = true;
            return copy;
        }
        return this;
    }

    /**
     * Numbering values are derived from old values on other numbering levels, just depending on their format.
     * 
     * @param text old text for numbering level
     * @param context parent document
     * @param numId NumId the level depends on
     * @param level depth the level depends on
     * @return the new text representation of the numbering
     */
    public static String formatNumber( String text, DocumentContext context, int numId, int level )
    {
        NumberingLevel numLevel = context.getNumberingLevel( numId, level );
        // Bullet levels return their own text, discarding whatever was built so far, and end the
        // recursion.
        if( STNumberFormat.BULLET.equals( numLevel.getFormat() ) )
            return numLevel.getText();
        // Uses next(false), so a lower level used for the first time advances while being
        // formatted.
        int number = numLevel.next( false );
        String newText = replacePlaceholder( text, level, NumberFormatter.formatNumber( numLevel.getFormat(), number ) );
        // Fills placeholders from the deepest level down to level 0. E.g. "%1.%2." at level 1,
        // with decimal numbers 3 for level 1 and 2 for level 0, gives "2.3.".
        if( level > 0 )
            return formatNumber( newText, context, numId, level - 1 );
        return newText;
    }

    /**
     * @param text to format
     * @param level depth of the new level
     * @param replacement format of previous level
     * @return new string with formatted number
     */
    private static String replacePlaceholder( String text, int level, String replacement )
    {
        // Level 0 fills "%1" and level 1 fills "%2". Text without the placeholder is returned
        // unchanged.
        String placeholder = "%" + ( level + 1 );
        return text.contains( placeholder ) ? text.replace( placeholder, replacement ) : text;
    }

    /**
     * @return a copy of the numbering level of the same reference Id and level
     * @throws CloneNotSupportedException not thrown in any case
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return this.copy();
    }
}
