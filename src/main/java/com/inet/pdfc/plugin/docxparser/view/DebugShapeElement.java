/*
 * Defines a shape element whose fill and stroke paints come from a debug category. Each category
 * has a translucent colour and, optionally, a visibility switch that blanks one of the two paints.
 * Whether a category counts as enabled depends on both a static list of categories and the global
 * flag in DocxConversionUtils. The element reports an Unknown type and keeps a text string that
 * can be replaced or extended.
 */
package com.inet.pdfc.plugin.docxparser.view;

import com.inet.pdfc.model.ElementID;
import com.inet.pdfc.model.ElementType;
import com.inet.pdfc.model.ShapeElement;
import com.inet.pdfc.plugin.docxparser.document.utilities.DocxConversionUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

public class DebugShapeElement extends ShapeElement {
    
    private static List<DebugShapeType> enabledTypes = new ArrayList<>();

    /**
     * Both conditions must hold, so a listed category stays disabled while the global flag is off.
     */
    public static boolean isEnabled(DebugShapeType debugShapeType) {
        return enabledTypes.contains( debugShapeType ) && DocxConversionUtils.enabledFlag;
    }

    
    public static enum DebugShapeType {

    	TEXT(new Color(0,255,0,70)),
    	TEXTBOX(new Color(0,255,0,70), false),
    	TEXTBOUNDS(new Color(0,255,255,70)),
    	TEXTBOXTRANSFORMED(new Color(0,255,255,70), false),
    	GROUP(new Color(255,255,0,70)),
    	WRAPPINGSHAPE(new Color(255,0,0,70)),
    	DOCXSTRUCTURE(new Color(255,0,255,50));
    	
    	private Color color;
    	private Boolean visibility = null;
    	
    	private DebugShapeType(Color c) {
    		this.color = c;
    	}
    	
    	private DebugShapeType(Color c, boolean visibility) {
    		this.color = c;
    		this.visibility = visibility;
    	}
    	
    	/**
    	 * With visibility set, the colour is returned only when realShape equals it, and fully
    	 * transparent black is returned otherwise. For example, TEXTBOX (visibility false) gives
    	 * its green for getColor(false) and transparent for getColor(true). Categories built with
    	 * the one-argument constructor give their colour for both.
    	 */
    	public Color getColor(boolean realShape) {
    		//visibility will be empty, if shape should always be drawn
    		if(visibility != null) {
    			return visibility == realShape ? color : new Color(0,0,0,0);
    		} else {
    			return color;
    		}
    	}
    }
    private final DebugShapeType type;
    
    

    /**
     * Starts as an empty string, so appendText on a fresh element yields exactly the appended
     * text.
     */
    private String text = "";
    
    
    public DebugShapeElement( Shape shape, DebugShapeType debugShapeType, ElementID id ) {
        // The anchor point is the top-left corner of the shape's bounds. The two paints passed to
        // the superclass are getColor(false) and then getColor(true), so for TEXTBOXTRANSFORMED
        // the first is tinted and the second transparent.
        super( false, 0, new Point2D.Double( shape.getBounds2D().getX(), shape.getBounds2D().getY()), shape, new BasicStroke(), debugShapeType.getColor(false), debugShapeType.getColor(true), id);
        type = debugShapeType;
    }

    public void setText( String text ) {
        this.text = text;
    }
    
    public void appendText( String text ) {
        this.text += text;
    }

    @Override
    public ElementType getType() {
        return ElementType.Unknown;
    }
}
