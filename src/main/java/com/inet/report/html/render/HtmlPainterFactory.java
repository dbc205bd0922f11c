/*
 * Each call creates a new ClipPainter with no paint state.
 */
package com.inet.report.html.render;

import com.inet.html.PainterFactory;
import com.inet.html.ViewPainter;

public class HtmlPainterFactory implements PainterFactory
{

    @Override
    public ViewPainter createInstance()
    {
        return new ClipPainter();
    }
}
