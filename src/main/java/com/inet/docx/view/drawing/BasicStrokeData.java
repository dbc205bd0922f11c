package com.inet.docx.view.drawing;

import com.inet.docx.document.elements.style.LineStyle;
import com.inet.docx.document.utilities.Util;
import com.inet.graphics.BasicStrokeStyle;

import java.awt.BasicStroke;
import java.awt.Paint;

/**
 * Reads all information needed for a stroke to be generated.
 */
public class BasicStrokeData
{
    private Paint borderColor;

    private boolean borderLines = true;

    /**
     * The width is in twips. getBasicStroke converts it to points, so the default of 20 gives a 1
     * point line.
     */
    private double borderLineWidth = 20;

    private String multiLineStyle;

    private LineStyle lineStyle = LineStyle.SINGLE;

    /**
     * Join and cap are passed to the stroke unchanged; the line style only decides the width and
     * the dash pattern.
     */
    private int lineJoin = BasicStroke.JOIN_MITER;

    private int lineCap = BasicStroke.CAP_SQUARE;

    /**
     * @return the borderColor
     */
    public Paint getBorderColor()
    {
        // This returns null whenever borders are switched off, even if a color was set. Use
        // needsBorderColor to tell a disabled border from a missing color.
        return borderLines ? borderColor : null;
    }

    /**
     * @return if a border is defined
     */
    public boolean needsBorderColor()
    {
        return borderLines;
    }

    /**
     * @return the borderLineWidth
     */
    public double getBorderLineWidth()
    {
        return borderLineWidth;
    }

    /**
     * @return the multilineStyle
     */
    public String getMultiLineStyle()
    {
        return multiLineStyle;
    }

    /**
     * @return the lineStyle
     */
    public LineStyle getLineStyle()
    {
        return lineStyle;
    }

    /**
     * @param borderLineWidth the borderLineWidth to set
     */
    public void setBorderLineWidth( double borderLineWidth )
    {
        this.borderLineWidth = borderLineWidth;
    }

    /**
     * @param multiLineStyle the multiLineStyle to set
     */
    public void setMultiLineStyle( String multiLineStyle )
    {
        this.multiLineStyle = multiLineStyle;
    }

    /**
     * @param lineStyle the lineStyle to set
     */
    public void setLineStyle( LineStyle lineStyle )
    {
        this.lineStyle = lineStyle;
    }

    /**
     * @param lineCap the lineCap to set
     */
    public void setLineCap( int lineCap )
    {
        this.lineCap = lineCap;
    }

    /**
     * @param lineJoin the lineJoin to set
     */
    public void setLineJoin( int lineJoin )
    {
        this.lineJoin = lineJoin;
    }

    /**
     * @param borderLines the borderLines to set
     */
    public void setPaintBorders( boolean borderLines )
    {
        this.borderLines = borderLines;
    }

    /**
     * @param borderColor the borderColor to set
     */
    public void setBorderColor( Paint borderColor )
    {
        this.borderColor = borderColor;
    }

    /**
     * @return the stroke, or null if there is no basic stroke to generate
     */
    public BasicStroke getBasicStroke()
    {

        BasicStrokeStyle ls;
        // Styles not listed below, SINGLE among them, fall back to LINE_STYLE_SINGLE.
        if( lineStyle == LineStyle.NONE )
        {
            ls = BasicStrokeStyle.LINE_STYLE_NONE;
        }
        else if( lineStyle == LineStyle.DOTTED || lineStyle == LineStyle.DOT )
        {
            ls = BasicStrokeStyle.LINE_STYLE_DOTTED;
        }
        else if( lineStyle == LineStyle.DASHSMALLGAP || lineStyle == LineStyle.DASHED )
        {
            ls = BasicStrokeStyle.LINE_STYLE_DASHED;
        }
        else if( lineStyle == LineStyle.DASHEDSMALL )
        {
            ls = BasicStrokeStyle.LINE_STYLE_DOTTED_SQUARE;
        }
        else if( lineStyle == LineStyle.DOTDASHLONG )
        {
            ls = BasicStrokeStyle.LINE_STYLE_LONGDASHEDPOINT;
        }
        else if( lineStyle == LineStyle.DOTDASHLONG )
        {
            ls = BasicStrokeStyle.LINE_STYLE_LONGDASHEDPOINT;
        }
        else if( lineStyle == LineStyle.DOTDASH )
        {
            ls = BasicStrokeStyle.LINE_STYLE_DASHEDPOINT;
        }
        else if( lineStyle == LineStyle.DASHLONG )
        {
            ls = BasicStrokeStyle.LINE_STYLE_LONGDASHED;
        }
        else if( lineStyle == LineStyle.DOTDOTDASH )
        {
            ls = BasicStrokeStyle.LINE_STYLE_LONGDASHEDPOINTPOINT;
        }
        else
        {
            ls = BasicStrokeStyle.LINE_STYLE_SINGLE;
        }
        BasicStroke bs = BasicStrokeStyle.getBasicStrokeFromStyle( ls,
                (float)Util.convertTwipsToPoint( borderLineWidth ) );
        // Only the width and dash array of the style stroke are kept; cap and join come from this
        // object, with miter limit 10 and dash phase 0. A null style stroke is passed on as null.
        return bs != null ? new BasicStroke( bs.getLineWidth(), lineCap, lineJoin, (float)10, bs.getDashArray(),
                (float)0 ) : null;
    }

}
