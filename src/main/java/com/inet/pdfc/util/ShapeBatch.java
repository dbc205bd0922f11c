/*
 * Collects shapes and paints them in one go. Filling either builds the union of all shapes as one
 * Area, or, for at least MIN_SHAPES_FOR_IMAGE shapes with useImage set, draws them onto a
 * two-color image painted once. Either way each covered pixel gets the color once, so overlapping
 * translucent shapes do not stack. Outlining draws every shape separately.
 */
package com.inet.pdfc.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Collect several shapes to paint them as one. 
 *
 */
public class ShapeBatch {

  private static final int OUTLINE_MODE = 1;
  private static final int FILL = 2;
  private static final int MIN_SHAPES_FOR_IMAGE = 10;
  /**
   * Kept in insertion order and never cleared, so each paint covers every shape added so far.
   */
  private List<Shape> shapes;
  
  /**
   * Create a new {@link ShapeBatch}.
   */
  public ShapeBatch() {
    
    shapes = new ArrayList<Shape>();
  }
  
  /**
   * Add a shape to the batch. 
   * 
   * @param shape The shape to add
   */
  public void add(Shape shape)
  {
    shapes.add(shape);
  }
  
  /**
   * Add all {@link Shape}s from the collection to the batch. 
   * 
   * @param shapeCollection The collection of shapes to add
   */
  public void addAll(Collection<? extends Shape> shapeCollection)
  {
    shapes.addAll(shapeCollection);
  }
  
  /**
   * Fill all {@link Shape}s in the batch with a color. 
   * 
   * @param g The {@link Graphics2D} to use for painting
   * @param color The color to fill the shapes with
   */
  public void fill(Graphics2D g, Color color)
  {
    // Uses the image path by default once enough shapes are collected.
    paint(g, color, FILL, true);
  }
  
  /**
   * Fill all {@link Shape}s in the batch with a color.
   * 
   * @param g The {@link Graphics2D} to use for painting
   * @param color The color to fill the shapes with
   * @param useImage Set to <code>true</code> to use an image to fill the shapes instead of an {@link Area}
   */
  public void fill(Graphics2D g, Color color, boolean useImage)
  {
    paint(g, color, FILL, useImage);
  }
  
  /**
   * Outline all {@link Shape}s in the batch. 
   * 
   * @param g The {@link Graphics2D} on which to draw the outlines
   * @param color The color passed on to the painting, not used for outlines
   * @param useImage Passed on to the painting, not used for outlines
   */
  public void outline(Graphics2D g, Color color, boolean useImage)
  {
    paint(g, color, OUTLINE_MODE, useImage);
  }  
  
  private void paint(Graphics2D g, Color color, int mode, boolean useImage)
  {
    // Outlining uses whatever color g already has; color and useImage are ignored here.
    if (mode == OUTLINE_MODE)
    {
      for (Shape shape : shapes)
      {
        if (shape instanceof Rectangle)
        {
          //draw only the top and the bottom edge of rectangles
          Rectangle rect = (Rectangle)shape;
          g.drawLine(rect.x, rect.y, rect.x + rect.width, rect.y);
          g.drawLine(rect.x, rect.y + rect.height, rect.x + rect.width, rect.y + rect.height);
        }
        else
        {
          g.draw(shape);
        }
      }
    }
    else
    {
      //with many shapes paint them on an image instead of building one Area
      if (shapes.size() >= MIN_SHAPES_FOR_IMAGE && useImage)
      {
        //collect information about the image size
        double minX = Double.MAX_VALUE, minY=Double.MAX_VALUE, maxX=0, maxY=0;
        // The image bounds come from each shape's integer bounding box. For example, shapes
        // covering x 10 to 50 and y 5 to 20 give a 41 by 16 image placed at (10, 5).
        for (Shape shape : shapes)
        {
          //adjust minimum x-coordinate
          Rectangle rect = shape.getBounds();
          if (rect.getMinX() < minX)
          {
            minX = rect.getMinX();
          }
          //adjust minimum y-coordinate
          if (rect.getMinY() < minY)
          {
            minY = rect.getMinY();
          }
          //adjust max x-coordinate
          if (rect.getMaxX() > maxX)
          {
            maxX = rect.getMaxX();
          }
          //adjust max y-coordinate
          if (rect.getMaxY() > maxY)
          {
            maxY = rect.getMaxY();
          }
        }
        
        // Casting truncates, so the image origin lies on whole pixels and matches the translate
        // and drawImage below.
        int offsetX = (int) minX;
        int offsetY = (int) minY;

        //create an alpha depending color model
        byte[] red, green, blue, alpha;
        // Index 0 is fully transparent and index 1 is the fill color with its own alpha. With two
        // entries, TYPE_BYTE_BINARY stores one bit per pixel. A fresh image is all index 0, so
        // uncovered area stays invisible.
        red = new byte[] {0x00, (byte)color.getRed()};
        blue = new byte[] {0x00, (byte)color.getBlue()};
        green = new byte[] {0x00, (byte)color.getGreen()};
        alpha = new byte[] {0x00, (byte)color.getAlpha()};
        IndexColorModel colorModel = new IndexColorModel(8, 2, red, green, blue, alpha);
        
        //create a new image to paint all the shapes on
        BufferedImage shapeImage = new BufferedImage((int)(maxX - offsetX + 1), (int)(maxY - offsetY + 1), BufferedImage.TYPE_BYTE_BINARY, colorModel);
        
        //get the graphics of the image, translate the offset based on the bounds of all the shapes
        Graphics2D imageGraphics = shapeImage.createGraphics();
        // Shifting by minus the offset puts the top-left of the shapes at the image origin;
        // drawImage at the offset below shifts it back.
        imageGraphics.translate(-offsetX, -offsetY);
        
        //use the image graphics to fill all the shapes. They will be painted on the image
        for (Shape shape : shapes)
        {
          imageGraphics.fill(shape);
        }
        
        //paint the finished image including all the shapes
        g.drawImage(shapeImage, offsetX, offsetY, null);
        
        //cleanup the image graphics
        imageGraphics.dispose();
      }
      else
      {
        //add all shapes to one area - the area will have the union of all shapes as its shape
        Area area = new Area();
        for (Shape shape : shapes)
        {
          // Adding each shape merges it into the union, so overlapping parts are filled once.
          area.add(new Area(shape));
        }
        // The color stays set on g after this call returns.
        g.setColor(color);
        g.fill(area);  
      }
    }
  }
}
