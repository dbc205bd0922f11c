/*
 * Holds a chart legend's placement, font, colors, outline and visibility, writes them as an XML
 * Legend element and reads them back. Setters reject bad input, such as null, -1 used as "no
 * color" for the legend and outline colors, or a width below one. readXml sets most values through
 * these setters. writeXml writes a child element only for a value that differs from its field
 * default, and skips the whole element when no child was written and placement is RIGHT, so a
 * default legend writes nothing. readXml first maps the placement attribute, then handles
 * Background, Outline, Label and DrawOutline children and ignores any other element.
 */
package com.inet.report.chart;

import com.inet.report.ChartUtils;
import com.inet.report.ReportHelper;
import com.inet.report.XmlReportReader;

import java.awt.Font;
import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ChartLegend implements Serializable {

    /**
     * writeXml compares the legend font with this default to decide whether a Label element is
     * needed.
     */
    public static final Font DEFAULT_FONT = new Font( "SansSerif", Font.PLAIN, 12 ); //$NON-NLS-1$

    public static final int DEFAULT_ALIGNMENT = 0;

    public static final int DEFAULT_ROW = 0;

    /**
     * RIGHT is the default placement, which writeXml leaves out of the XML.
     */
    private LegendPlacement placement = LegendPlacement.RIGHT;

    private Font legendFont = DEFAULT_FONT;

    /**
     * The default legend color is 0, and writeXml writes a Label only when the font or this color
     * differs.
     */
    private int legendColor = 0x00000000;

    /**
     * -1 means no background color is set: writeXml writes Background only for other values, and
     * readXml ignores a stored -1.
     */
    private int backgroundColor = -1;

    private int outlineColor = 0;

    /**
     * The defaults for style 1 and width 20 are repeated as literals in writeXml and as fallbacks
     * in readXml, so a change here must be made there too.
     */
    private int outlineStyle = 1;

    private int outlineWidth = 20;

    /**
     * Only false is written, as a DrawOutline element, because true is the default.
     */
    private boolean visible = true;

    /**
     * readXml uses this table to match the placement attribute against each placement's toString
     * name.
     */
    private static final LegendPlacement[] PLACEMENTS = new LegendPlacement[] {
            LegendPlacement.NONE, LegendPlacement.RIGHT, LegendPlacement.BOTTOM,
            LegendPlacement.LEFT };

    /**
     * if this legend should be visible or not
     * 
     * @return true if visible
     * @see #setVisible( boolean )
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Sets the legend visible or invisible.
     * 
     * @param visible TRUE if the label should be visible
     */
    public void setVisible( boolean visible ) {
        this.visible = visible;
    }

    /** Definition for the legend. */
    public final static String LEGEND_KEY = "Legend";

    public LegendPlacement getPlacement() {
        return placement;
    }

    public void setPlacement( LegendPlacement placement ) {
        // Null is rejected so that writeXml can call getPlacement().equals without a check.
        if( placement == null ) {
            throw ChartUtils.nullParameterException( "legendPlacement" ); //$NON-NLS-1$
        }
        this.placement = placement;
    }

    public Font getLegendFont() {
        return legendFont;
    }

    public void setLegendFont( Font legendFont ) {
        if( legendFont == null ) {
            throw ChartUtils.nullParameterException( "legendFont" ); //$NON-NLS-1$
        }
        this.legendFont = legendFont;
    }

    public int getLegendColor() {
        return legendColor;
    }

    public void setLegendColor( int legendColor ) {
        // -1 counts as "no color" and is refused for the legend text, while setBackgroundColor
        // accepts it.
        if( legendColor == -1 ) {
            throw ChartUtils.noColorException( "legendColor" ); //$NON-NLS-1$
        }
        this.legendColor = legendColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor( int backgroundColor ) {
        this.backgroundColor = backgroundColor;
    }

    public int getOutlineColor() {
        return outlineColor;
    }

    public void setOutlineColor( int outlineColor ) {
        if( outlineColor == -1 ) {
            throw ChartUtils.noColorException( "outlineColor" ); //$NON-NLS-1$
        }
        this.outlineColor = outlineColor;
    }

    public int getOutlineStyle() {
        return outlineStyle;
    }

    public void setOutlineStyle( int outlineStyle ) {
        ChartUtils.validateLineStyle( outlineStyle );
        this.outlineStyle = outlineStyle;
    }

    public int getOutlineWidth() {
        return outlineWidth;
    }

    public void setOutlineWidth( int outlineWidth ) {
        // The width must be at least 1, and readXml replaces smaller values with 20 before calling
        // this, so an odd file does not throw here.
        if( outlineWidth < 1 ) {
            throw new IllegalArgumentException( "The parameter 'outlineWidth' should be greater zero." ); //$NON-NLS-1$
        }
        this.outlineWidth = outlineWidth;
    }

    /**
     * The child elements are collected in sb first, because whether the Legend element is written
     * at all depends on whether any child was produced.
     */
    public void writeXml( PrintWriter pw, int indent ) {
        String I = ReportHelper.getIndent( indent );
        int indent2 = indent + 1;
        StringBuilder sb = new StringBuilder();
        // A Label element carries both the font and the color, so it is written when either one
        // differs from its default.
        if( !getLegendFont().equals( DEFAULT_FONT ) || ( getLegendColor() != 0x00000000 ) ) {
            ChartXmlUtil.appendLabel( sb, indent2, getLegendFont(), getLegendColor() );
        }
        // The whole outline is written as soon as any one of color, style or width differs from
        // its default.
        if( ( getOutlineColor() != 0 ) || ( getOutlineStyle() != 1 ) || ( getOutlineWidth() != 20 ) ) {
            ChartXmlUtil.appendOutline( sb, null, indent2, getOutlineColor(), getOutlineStyle(), getOutlineWidth() );
        }
        if( getBackgroundColor() != -1 ) {
            ChartXmlUtil.appendElementWithAttribute( sb, indent2, "Background", "color", String.valueOf( getBackgroundColor() ) );
        }
        if( !isVisible() ) {
            ChartXmlUtil.appendValueElement( sb, indent2, "DrawOutline", String.valueOf( isVisible() ) );
        }
        // Example: with placement RIGHT and all defaults, sb is empty and nothing is written. With
        // LEFT and all defaults, only the open and close tags with the placement attribute are
        // written.
        if( !getPlacement().equals( LegendPlacement.RIGHT ) || ( sb.length() > 0 ) ) {
            ChartXmlUtil.writeTag( pw, I, LEGEND_KEY, getPlacement().toAttributeString(), false );
            if( sb.length() > 0 ) {
                pw.print( sb.toString() );
            }
            ChartXmlUtil.writeTag( pw, I, LEGEND_KEY, null, true );
        }
    }

    /**
     * Values missing from the element keep their current field values, and only attributes and
     * direct child elements of node are read.
     */
    public void readXml( Element node ) {
        NamedNodeMap nm = node.getAttributes();
        for( int i = 0; i < nm.getLength(); i++ ) {
            Node n = nm.item( i );
            if( n.getNodeName().equals( "placement" ) && ( n.getNodeValue() != null ) ) { //$NON-NLS-1$
                // The placement is reset to NONE first, so an unknown name gives NONE instead of
                // the earlier placement. For example "LegendPlacement.LEFT" gives LEFT, while
                // "LegendPlacement.TOP" gives NONE.
                setPlacement( LegendPlacement.NONE );
                for( int k = 0; k < PLACEMENTS.length; k++ ) {
                    if( PLACEMENTS[k].toString().equals( n.getNodeValue() ) ) {
                        setPlacement( PLACEMENTS[k] );
                        break;
                    }
                }
            }
        }
        NodeList childList = node.getChildNodes();
        for( int i = 0; i < childList.getLength(); i++ ) {
            // Text and whitespace nodes between the child elements are skipped.
            if( !( childList.item( i ) instanceof Element ) ) {
                continue;
            }
            Element n = (Element)childList.item( i );
            if( n.getNodeName().equals( "Background" ) ) {
                if( n.getAttribute( "color" ).length() > 0 ) { //$NON-NLS-1$
                    // A non-numeric value makes Integer.parseInt throw a NumberFormatException,
                    // and a stored -1 leaves the background as it was.
                    int c = Integer.parseInt( n.getAttribute( "color" ) ); //$NON-NLS-1$
                    if( c != -1 ) {
                        setBackgroundColor( c );
                    }
                }
            } else if( n.getNodeName().equals( "Outline" ) ) { //$NON-NLS-1$
                NamedNodeMap childs = n.getAttributes();
                for( int j = 0; j < childs.getLength(); j++ ) {
                    Node childNode = childs.item( j );
                    if( childNode.getNodeName().equals( "color" ) ) { //$NON-NLS-1$
                        setOutlineColor( Integer.parseInt( childNode.getNodeValue() ) );
                    } else if( childNode.getNodeName().equals( "style" ) ) { //$NON-NLS-1$
                        int style = Integer.parseInt( childNode.getNodeValue() );
                        // Styles other than 0, 1, 3 and 4 fall back to 1 before validation; for
                        // example style 2 is read as 1.
                        if( ( style != 0 ) && ( style != 3 ) && ( style != 4 ) && ( style != 1 ) ) {
                            style = 1;
                        }
                        setOutlineStyle( style );
                    } else if( childNode.getNodeName().equals( "width" ) ) { //$NON-NLS-1$
                        int width = Integer.parseInt( childNode.getNodeValue() );
                        // A width below 1, for example 0, is read as 20 so that setOutlineWidth
                        // does not throw.
                        if( width < 1 ) {
                            width = 20;
                        }
                        setOutlineWidth( width );
                    }
                }
            } else if( n.getNodeName().equals( "Label" ) ) { //$NON-NLS-1$
                NodeList labelChildes = n.getChildNodes();
                if( labelChildes.getLength() > 0 ) { // Handle with Color and Style childs
                    // Both values come from the children of the Label's first child node, and the
                    // color goes through setLegendColor, so a -1 returned here throws, unlike the
                    // attribute path below, which skips -1.
                    setLegendColor( XmlReportReader.readFontColor( labelChildes.item( 0 ).getChildNodes() ) );
                    setLegendFont( XmlReportReader.readFont( labelChildes.item( 0 ).getChildNodes() ) );
                } else {//Keep old functionality
                    NamedNodeMap labelChilds = n.getAttributes();
                    for( int j = 0; j < labelChilds.getLength(); j++ ) {
                        Node childNode = labelChilds.item( j );
                        if( childNode.getNodeName().equals( "font" ) ) { //$NON-NLS-1$
                            // If parseFont returns null, the current legend font stays in place.
                            Font f = ChartXmlUtil.parseFont( childNode.getNodeValue() );
                            if( f != null ) {
                                setLegendFont( f );
                            }
                        } else if( childNode.getNodeName().equals( "color" ) ) { //$NON-NLS-1$
                            int c = Integer.parseInt( childNode.getNodeValue() );
                            if( c != -1 ) {
                                setLegendColor( c );
                            }
                        }
                    }
                }
            } else if( n.getNodeName().equals( "DrawOutline" ) ) { //$NON-NLS-1$
                String value = n.getAttribute( "value" ); //$NON-NLS-1$
                // Boolean.valueOf treats any value other than "true", ignoring case, as false, so
                // an unexpected value hides the legend.
                if( value.length() > 0 ) {
                    setVisible( Boolean.valueOf( value ).booleanValue() );
                }
            }
        }
    }

}
