package com.inet.report.chart;

import com.inet.report.ChartUtils;
import com.inet.report.JFreeChartElement;
import com.inet.report.PropertyFormula;
import com.inet.report.ReportHelper;
import com.inet.report.XmlReportReader;
import com.inet.report.biff.XmlUtil;

import java.awt.Font;
import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Contains all get/set methods and logic methods for the title object.
 * 
 */
public class ChartTitle implements Serializable {

    /** Definition for the header. */
    public final static String HEADER_KEY = "Header";

    /** Definition for the subtitle. */
    public final static String SUBTITLE_KEY = "Subtitle";

    /** Definition for the footnote. */
    public final static String FOOTNOTE_KEY = "Footnote";

    /** Definition for the axis title. */
    public final static String AXIS_TITLE_KEY = "AxisTitle";

    /**
     * Attribute name shared by writeXml and readXml; changing it on one side stops the other from
     * finding the flag.
     */
    private static final String SHOW_AUTO_TITLE_ATTR = "showAutoTitle";

    private boolean showAutoTitle;

    /** The manual title text */
    private String title;

    /** The automatic title text */
    private String autoTitle;

    /** The title font */
    private Font font;

    /** The title color */
    private int color;

    /**
     * Optional formula for the title. Null means no formula, and writeXml then writes no
     * chartTitle element.
     */
    private PropertyFormula chartTitle;

    /**
     * Creates a new chart title
     * 
     * @param titleFont of this title
     * @param titleColor of this title
     */
    public ChartTitle( Font titleFont, int titleColor ) {
        // Title and auto title start as empty strings, so getTitle never returns null. The setters
        // reject a null font and the color -1, so the constructor throws for those values too.
        showAutoTitle = true;
        setFont( titleFont );
        setColor( titleColor );
        setTitle( "" ); //$NON-NLS-1$
        setAutoTitle( "" ); //$NON-NLS-1$
    }

    /**
     * if true an automatic title is shown
     * 
     * @return if false no auto title is shown
     */
    public boolean isShowAutoTitle() {
        return showAutoTitle;
    }

    /**
     * Set if an automatic title is used
     * 
     * @param showAutoTitle if an automatic title should be shown
     */
    public void setShowAutoTitle( boolean showAutoTitle ) {
        this.showAutoTitle = showAutoTitle;
    }

    void setAutoTitle( String autoTitle ) {
        if( autoTitle == null ) {
            throw ChartUtils.nullParameterException( "autoTitle" ); //$NON-NLS-1$
        }
        this.autoTitle = autoTitle;
    }

    String getAutoTitle() {
        return autoTitle;
    }

    /**
     * Get the current title text. The returned string is never null.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Saves the title. If the parameter title is null an exception is thrown
     * 
     * @param title to be set
     */
    public void setTitle( String title ) {
        if( title == null ) {
            throw ChartUtils.nullParameterException( "title" ); //$NON-NLS-1$
        }
        this.title = title;
    }

    /**
     * 
     * @return color of the title as int
     */
    public int getColor() {
        return color;
    }

    /**
     * Sets the color of the title. If the parameter color is -1 an exception is thrown
     * 
     * @param color to be set
     */
    public void setColor( int color ) {
        if( color == -1 ) {
            throw ChartUtils.noColorException( "titleColor" );
        }
        this.color = color;
    }

    /**
     * 
     * @return the font of the title
     */
    public Font getFont() {
        return font;
    }

    /**
     * Sets the font of the title. If the parameter font is null an exception is thrown
     * 
     * @param font to be set
     */
    public void setFont( Font font ) {
        if( font == null ) {
            throw ChartUtils.nullParameterException( "titleFont" ); //$NON-NLS-1$
        }
        this.font = font;
    }

    /**
     * Test if the appearance of the other chart title is the same
     * 
     * @param ct the other title
     */
    public boolean isSameAppearance( ChartTitle ct ) {
        // Returns true only when font and color match and both titles show the auto title. If
        // either uses a manual title the result is false, even for equal text. A null ct throws
        // NullPointerException.
        if( !getFont().equals( ct.getFont() ) ) {
            return false;
        }
        if( getColor() != ct.getColor() ) {
            return false;
        }
        if( isShowAutoTitle() && ct.isShowAutoTitle() ) { // auto title is same
            return true;
        }
        return false;
    }

    /**
     * write the title into xml form
     * 
     * @param builder the target to append the xml to
     * @param tag to start the element
     * @param indent indentation of parent level
     */
    public void writeXml( StringBuilder builder, String tag, int indent ) {
        builder.append( ReportHelper.getIndent( indent ) );
        builder.append( "<" ); //$NON-NLS-1$
        builder.append( tag );
        builder.append( ' ' );
        ChartXmlUtil.appendAttribute( builder, SHOW_AUTO_TITLE_ATTR, String.valueOf( isShowAutoTitle() ) );
        // Only the title text needs escaping; the auto title flag is always "true" or "false".
        ChartXmlUtil.appendAttribute( builder, "title", XmlUtil.escape( getTitle() ) ); //$NON-NLS-1$
        builder.append( ">\n" ); //$NON-NLS-1$
        ChartXmlUtil.appendFontProperties( builder, indent, getFont(), getColor() );
        if( chartTitle != null ) {
            XmlReportReader.appendFormula( builder, indent, chartTitle, "chartTitle" );
        }
        builder.append( ReportHelper.getIndent( indent ) );
        builder.append( "<" ); //$NON-NLS-1$
        builder.append( "/" ); //$NON-NLS-1$
        builder.append( tag );
        builder.append( ">\n" ); //$NON-NLS-1$
    }

    /**
     * Read the title from node, prepare the label to set the node text
     * 
     * @param node the reader
     * @param formulaParent Parent to get the formula from
     */
    public void readXml( Element node, JFreeChartElement formulaParent ) {
        // An absent or empty attribute keeps the current flag instead of resetting it to false.
        if( node.getAttribute( SHOW_AUTO_TITLE_ATTR ).length() > 0 ) {
            setShowAutoTitle( Boolean.parseBoolean( node.getAttribute( SHOW_AUTO_TITLE_ATTR ) ) );
        }
        String titleString = node.getAttribute( "title" ); //$NON-NLS-1$
        if( titleString == null ) {
            titleString = ""; //$NON-NLS-1$
        }
        setTitle( titleString );
        NodeList children = node.getChildNodes();
        // The current format holds font and color in the first child node. Only a node without
        // children falls back to the older font and color attributes.
        if( children.getLength() > 0 ) {
            setColor( XmlReportReader.readFontColor( children.item( 0 ).getChildNodes() ) );
            setFont( XmlReportReader.readFont( children.item( 0 ).getChildNodes() ) );
        } else { // Keep Backwards compatibility
            Font f = ChartXmlUtil.parseFont( node.getAttribute( "font" ) );
            if( f != null ) {
                setFont( f );
            }
            if( node.getAttribute( "color" ).length() > 0 ) { //$NON-NLS-1$
                // A color of -1 is skipped because setColor rejects it. A non-numeric value throws
                // NumberFormatException.
                int c = Integer.parseInt( node.getAttribute( "color" ) ); //$NON-NLS-1$
                if( c != -1 ) {
                    setColor( c );
                }
            }
        }
        PropertyFormula formula = XmlReportReader.findFormula( node.getChildNodes(), formulaParent, "chartTitle" );
        // The formula is only replaced when one is found, and the parent's child links are
        // refreshed after it is attached.
        if( formula != null ) {
            setChartTitle( formula );
            formulaParent.refreshChildLinks();
        }
    }

    /**
     * Copy chart title
     * 
     * @return a copy of this chart title
     */
    public ChartTitle copy() {
        // The font object is shared, not duplicated. The chartTitle formula is not carried over,
        // so the copy has none.
        ChartTitle title = new ChartTitle( font, color );
        title.autoTitle = autoTitle;
        title.showAutoTitle = showAutoTitle;
        title.title = this.title;
        return title;
    }

    /**
     * Set the formula to determine the title
     * 
     * @param chartTitle the formula
     */
    public void setChartTitle( PropertyFormula chartTitle ) {
        // exit() is called on the previous formula when it is replaced. Passing null also releases
        // the previous formula.
        if( this.chartTitle != null && this.chartTitle != chartTitle ) {
            this.chartTitle.exit();
        }
        this.chartTitle = chartTitle;
    }

    /**
     * @return Get the formula to determine the title
     */
    public PropertyFormula getChartTitle() {
        return this.chartTitle;
    }

    /**
     * Additional clone method
     * 
     * @see java.lang.Object#clone()
     * @return a copy
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Delegates to copy(), so this never throws CloneNotSupportedException, although the class
        // does not implement Cloneable.
        return copy();
    }
}
