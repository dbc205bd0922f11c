/*
 * obtain keeps one slice as the active context of the FormatCache. It builds a new one, laying out
 * the HTML once to learn its total height, only when none exists or the stored one is used up.
 * Each fragment takes two calls: clipToRemaining fixes the height of the next piece, then
 * nextFragment emits a TextCommand at the current offset and advances by that height. The cell is
 * set invisible after every fragment but the last.
 */
package com.inet.report.html.render2;

import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlWriter;
import com.inet.html.css.HTML;
import com.inet.html.utils.ImageInliner;
import com.inet.report.ElementAccessor;
import com.inet.report.ReportEngine2;
import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;
import com.inet.report.TextElement;
import com.inet.report.font2.FontAttributes;
import com.inet.report.layout.element.FormatCache;
import com.inet.report.graphics.LayoutSettings;
import com.inet.report.font.BaseFont2;
import com.inet.report.font.FontKey;
import com.inet.report.html.render.HtmlSection;

import java.io.StringWriter;

import javax.annotation.Nonnull;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;

/**
 * Splits the HTML content of a text element into fragments of a given height.
 * The fragments are emitted one after another until the complete height of the content is used.
 */
public class PageSlice {

    private final FormatCache context;

    private final String html;
    private final FontKey pageLayout;
    private final int totalHeight;

    /**
     * Stays 0 until clipToRemaining is called; until then nextFragment would not advance the
     * offset.
     */
    private int currentHeight;
    private int offset;

    private PageSlice(ReportEngine2<?> engine, String html, LayoutSettings renderSettings, FormatCache context, int height) throws ReportException2 {
        this.context = context;

        TextElement template = context.getCell();
        HtmlSection document = new HtmlSection();
        document.computeHeight(template, html, height, engine);
        totalHeight = document.getTotalHeight();
        this.html = inlineBody(document.getDocument(), html);
        String fontName = FontAttributes.getFontNameFor(template);
        int fontStyle = FontAttributes.getFontStyle(template);
        BaseFont2 layoutFont = renderSettings.createFontInfo(fontName, fontStyle, FontAttributes.getFontHeight(template), "");
        pageLayout = new FontKey(layoutFont, FontAttributes.getFontColor(template), fontStyle);
    }

    @Nonnull
    static PageSlice obtain(ReportEngine2<?> engine, String html, LayoutSettings renderSettings, FormatCache context, int height) throws ReportException2 {
        // While a slice is unfinished, later calls return it unchanged and ignore their html and
        // height arguments.
        PageSlice slice = context.getActiveContext();
        if (slice == null || slice.isComplete()) {
            slice = new PageSlice(engine, html, renderSettings, context, height);
            context.setActiveContext(slice);
        }
        return slice;
    }

    private boolean isComplete() {
        return offset == totalHeight;
    }

    public int clipToRemaining(int remainingHeight) {
        // Example: total 500, offset 300 and remaining 400 give 200; the next fragment then ends
        // at 500 and completes the slice. The cap keeps offset from passing totalHeight, which
        // isComplete compares exactly.
        return currentHeight = Math.min(totalHeight - offset, remainingHeight);
    }

    @Nonnull
    TextCommand nextFragment() {
        TextCommand item = new TextCommand(html, pageLayout, offset);
        offset += currentHeight;
        ElementAccessor.setVisible(context.getCell(), isComplete());
        return item;
    }

    private static String inlineBody(InetHtmlDocument doc, String fallback) {
        // Only the direct children of the first root element are searched for the BODY tag.
        Element root = doc.getRootElements()[0];
        Element body = null;
        for (int i = 0; i < root.getElementCount(); i++) {
            Element cur = root.getElement(i);
            if (cur.getAttributes().getAttribute(StyleConstants.NameAttribute) == HTML.Tag.BODY) {
                body = cur;
                break;
            }
        }
        // Without a body the original markup is kept and images are not inlined.
        if (body == null) {
            return fallback;
        }
        new ImageInliner().inlineImages(doc);
        doc.putProperty(InetHtmlDocument.PROPERTY_INDENT_SPACE, 0);
        try {
            StringWriter writer = new StringWriter();
            InetHtmlWriter.setSorted(true);
            InetHtmlWriter iWriter = new InetHtmlWriter(writer, body);
            iWriter.setInlineMode(true);
            // With no indentation and an empty line separator, the body is written as one unbroken
            // line.
            iWriter.setLineSeparator("");
            iWriter.write();
            return writer.toString();
        } catch (Exception e) {
            ReportHelper.printStackTrace(e);
        }
        return fallback;
    }
}
