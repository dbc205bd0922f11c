/*
 * Names distinct CellSize blocks with "sec" classes and writes them as rules combined with a base
 * "section" class. The chosen name is stored as the block's text, and a block whose text is
 * already set returns that text without touching the map.
 */
package com.inet.report.w.e.style;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.html2.CellSize;
import com.inet.report.html2.HtmlExporter;
import com.inet.report.html2.StyleWriter;

import java.util.HashMap;
import java.util.Map.Entry;
import java.util.Set;

public class SectionCache extends StyleCache
{
    private final HashMap<CellSize, String> styleMap = new HashMap<CellSize, String>();

    public SectionCache()
    {
    }

    public String styleFor(CellSize block)
    {
        // Any non-null text counts as an existing class name here.
        String ret = block.getText();
        if(ret != null)
            return ret;

        ret = styleMap.get(block);
        if(ret == null)
        {
            ret = StylePrefix.MAIN_SECTION_STYLE_PREFIX.indexedName(styleMap.size()+getSize());
            styleMap.put(block, ret);
        }
        block.setText(ret);
        return ret;
    }

    @Override
    public void clear()
    {
        addSize(styleMap.size());
        styleMap.clear();
    }

    @Override
    public void writeTo(OutputBuffer out)
    {
        // Unlike the position cache, this base rule is written even when no blocks are registered.
        out.write('.');
        out.writeString("section");
        out.write('{');
        HtmlExporter.writeNewLine(out);
        out.writeString("position: relative;");
        HtmlExporter.writeNewLine(out);
        out.write('}');
        Set<Entry<CellSize, String>> set = styleMap.entrySet();
        for(Entry<CellSize, String> entry:set)
        {
            CellSize block = entry.getKey();
            String name = entry.getValue();
            // Each rule pairs the shared "section" class with the block's own name.
            StyleWriter.openRule("section", name, out);
            StyleWriter.writeBlock(block, out);
            out.write('}');
        }
    }
}
