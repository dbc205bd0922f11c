/*
 * Builds paragraph CSS classes from a ParagraphState's spacing, indents and alignment, reusing an
 * existing ParagraphStyle when one matches. Styles sit in a list searched linearly, so lookup cost
 * grows with the number of distinct paragraphs since the last clear. writeTo emits one rule per
 * style and then a shared "nw" rule, which justified paragraphs pick up as a second class.
 */
package com.inet.report.w.e.style;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.html2.ParagraphStyle;
import com.inet.report.html2.StyleWriter;
import com.inet.report.html2.HtmlReportWriter.ParagraphState;

import java.util.ArrayList;
import java.util.List;

/**
 * Verwaltet die Paragraphs, die für Einrückungen, Zeilenabstände und Ausrichtung benötigt werden
 */
public class ParagraphCache extends StyleCache
{
    private final List<ParagraphStyle> paragraphs = new ArrayList<ParagraphStyle>();

    public ParagraphCache()
    {
    }

    public String styleFor(ParagraphState prop)
    {
        int lineSpacing = prop.getSpacingBefore();
        double lineSpacingFactor = prop.getLineSpacing();
        int lineSpacingType = ParagraphStyle.computeLineSpacingType(lineSpacing, lineSpacingFactor);
        int marginLeft = prop.getIndentLeft();
        int marginRight = prop.getIndentRight();
        int marginFirst = prop.getFirstLineIndent();
        int alignment = prop.getAlignment();

        String name = null;
        int size = paragraphs.size();
        // Scanning from the newest style backwards finds the most recently added match first.
        for(int i = size - 1; i >= 0; i--)
        {
            ParagraphStyle ps = paragraphs.get(i);
            if(ps.matches(lineSpacingType, marginLeft, marginRight, marginFirst, lineSpacing, lineSpacingFactor, alignment))
            {
                // found paragraph which can be used
                name = ps.getName();
                break;
            }
        }

        if(name == null)
        {
            // paragraph do not exists
            name = StylePrefix.PARAGRAPH_STYLE_PREFIX.indexedName(size+getSize());
            ParagraphStyle ps = new ParagraphStyle(name, lineSpacingType, marginLeft, marginRight, marginFirst,
                                                   lineSpacing, lineSpacingFactor, alignment);
            paragraphs.add(ps);
        }

        if(prop.isJustified())
            name += " nw";

        return name;
    }

    @Override
    public void clear()
    {
        addSize(paragraphs.size());
        paragraphs.clear();
    }

    @Override
    public void writeTo(OutputBuffer out)
    {
        for(ParagraphStyle p:paragraphs)
        {
            StyleWriter.openRule(null, p.getName(), out);
            StyleWriter.writeParagraph(p, out);
            out.write('}');
        }
        // Written on every call, even when the list is empty.
        StyleWriter.openRule(null, "nw", out);
        StyleWriter.writeNoWrap(out);
    }
}
