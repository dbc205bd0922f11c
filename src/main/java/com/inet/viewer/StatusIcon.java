/*
 * Paints a 16-pixel-wide status glyph, an X of three-pixel-wide diagonals, followed by an optional
 * file icon to its right. status selects the frame: 2 draws a sunken border and shifts the glyph
 * one pixel down and right, 3 draws a raised border, 0 draws nothing at all, and any other value
 * draws the glyph alone. paintIcon records the last paint position for getBounds.
 */
package com.inet.viewer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.Icon;

class StatusIcon implements Icon{
  private int iconX, iconY, width, height;
  private Icon fileIcon;

  int status = 1;
  boolean visible = true;

  public StatusIcon(Icon fileIcon, boolean visible){
    this.fileIcon = fileIcon;
    width = 16;
    height = 16;
    this.visible = visible;
    }
    
  public void paintIcon(Component c, Graphics g, int x, int y){
    // A hidden icon paints nothing and leaves the recorded bounds unchanged, though getIconWidth
    // still reports the full width.
    if (!visible) return;

    iconX = x;
    iconY = y;
    Color oldColor = g.getColor();
    // Everything below is drawn two pixels lower than the requested y.
    y += 2;

    if (status == 2){
      g.setColor(Color.gray);
      g.drawLine(x, y, x+15, y);
      g.drawLine(x, y, x, y+15);
      g.setColor(Color.darkGray);
      g.drawLine(x+1, y+1, x+14, y+1);
      g.drawLine(x+1, y+1, x+1, y+14);
      g.setColor(Color.white);
      g.drawLine(x+1, y+15, x+14, y+15);
      g.drawLine(x+2, y+14, x+14, y+14);
      g.drawLine(x+15, y+1, x+15, y+15);
      g.drawLine(x+14, y+2, x+14, y+15);
      g.setColor(Color.black);
      x++;
      y++;
      }
    else if (status == 3){
      g.setColor(Color.white);
      g.drawLine(x, y, x+15, y);
      g.drawLine(x, y, x, y+14);
      g.drawLine(x+1, y+1, x+14, y+1);
      g.drawLine(x+1, y+1, x+1, y+14);
      g.setColor(Color.darkGray);
      g.drawLine(x, y+15, x+15, y+15);
      g.drawLine(x+15, y, x+15, y+15);
      g.setColor(Color.gray);
      g.drawLine(x+1, y+14, x+14, y+14);
      g.drawLine(x+14, y+1, x+14, y+14);
      g.setColor(Color.black);
      }
    else if (status == 0){
      // Status 0 restores the colour and returns before both the glyph and the file icon.
      g.setColor(oldColor);
      return;
      }

    x++;
    g.drawLine(x+3, y+3, x+10, y+10);
    g.drawLine(x+3, y+4, x+9, y+10);
    g.drawLine(x+4, y+3, x+10, y+9);

    g.drawLine(x+10, y+3, x+3, y+10);
    g.drawLine(x+10, y+4, x+4, y+10);
    g.drawLine(x+9, y+3, x+3, y+9);

    // Marks the top-right end of the cross with a 2-by-2 outline.
    g.drawRect(x+9, y+3, 1, 1);

    g.setColor(oldColor);
    // The file icon starts right after the 16-pixel glyph, at the same shifted y.
    if (fileIcon != null) fileIcon.paintIcon(c, g, x+width, y);
    }
    
  public int getIconWidth(){
    // Total width is the glyph plus the file icon, so callers reserve space for both.
    return width + (fileIcon != null?fileIcon.getIconWidth():0);
    }
    
  public int getIconHeight(){
    return height;
    }
    
  /**
   * Covers only the glyph, at the position of the last paint that got past the visibility check;
   * it is at (0,0) before the first one.
   */
  public Rectangle getBounds(){
    return new Rectangle(iconX, iconY, width, height);
    }

  }
