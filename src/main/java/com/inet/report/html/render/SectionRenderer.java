package com.inet.report.html.render;

import com.inet.report.ReportElement;
import com.inet.report.ReportEngine2;
import com.inet.report.TextElement;
import com.inet.report.font.GraphicsRenderer;

/**
 * Renders a section in parts. computeHeight must be called before each render, and render relies on
 * the values it computed.
 */
public interface SectionRenderer
{

    /**
     * Compute the size of the content under the specified height.
     * 
     * @param textElement The {@link TextElement} that have to be rendered.
     * @param html The content.
     * @param maxHeight The maximum allowed height.
     * @param reportEngine The report engine for rendering.
     * @return The actual height of the content, will be maximal as the specified maxHeight.
     */
    int computeHeight( TextElement textElement, String html, int maxHeight, ReportEngine2<?> reportEngine );

    /**
     * Paint the specified section.
     * 
     * @param section The {@link ReportElement} to render.
     * @param renderer The target renderer.
     */
    void render( ReportElement section, GraphicsRenderer renderer );

}
