package com.inet.report.font;

import com.inet.report.ReportElement;

import java.awt.Graphics2D;

/**
 * To render text on a graphics context.
 */
public interface GraphicsRenderer
{
    /**
     * @param area A area that will hold the font
     * @param textLength the text length
     * @return the grahpics to render on
     */
    public Graphics2D createGraphics( ReportElement area, int textLength );

    /**
     * @param x the text x coordinate
     * @param y the text y coordinate
     * @param w the text width
     * @param h the text height
     * @param text the text to render
     * @param fontPostfix a special postfix
     */
    public void drawText( int x, int y, int w, int h, String text, String fontPostfix );
}
