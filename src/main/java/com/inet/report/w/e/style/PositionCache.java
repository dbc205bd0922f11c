/*
 * Assigns "po" class names to element positions and writes them as rules combined with a shared
 * "loc" class. As in the size cache, the name is stored on the ElementKey, so repeated calls on
 * the same object bypass the map. writeTo first emits the base "loc" rule and then one position
 * rule per key; when a second buffer was set with setWriter, rotated elements also get a rule
 * there.
 */
package com.inet.report.w.e.style;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.html2.ElementKey;
import com.inet.report.html2.HtmlExporter;
import com.inet.report.html2.StyleWriter;

import java.util.HashMap;
import java.util.Map.Entry;
import java.util.Set;

public class PositionCache extends StyleCache
{
    private final HashMap<ElementKey, String> styleMap = new HashMap<ElementKey, String>();
    private OutputBuffer writer;

    public PositionCache()
    {
    }

    public String styleFor(ElementKey elem)
    {
        String ret = elem.getCssClass();
        if(ret != null)
            return ret;

        ret = styleMap.get(elem);
        if(ret == null)
        {
            ret = StylePrefix.POSITION_STYLE_PREFIX_NEW.indexedName(styleMap.size()+getSize());
            styleMap.put(elem, ret);
        }
        elem.setCssClass(ret);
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
        Set<Entry<ElementKey, String>> set = styleMap.entrySet();
        // With no registered positions nothing is written, not even the base rule.
        if(set.size() == 0)
            return;
        HtmlExporter.writeNewLine(out);
        // The base rule is relatively positioned and floated left with zero width and visible
        // overflow, so each anchor takes no horizontal space while its content still shows.
        out.write('.');
        out.writeString("loc");
        out.write('{');
        HtmlExporter.writeNewLine(out);
        out.writeString("position: relative;");
        HtmlExporter.writeNewLine(out);
        out.writeString("float: left;");
        HtmlExporter.writeNewLine(out);
        out.writeString("width: 0px;");
        HtmlExporter.writeNewLine(out);
        out.writeString("overflow: visible;");
        HtmlExporter.writeNewLine(out);
        out.write('}');
        HtmlExporter.writeNewLine(out);
        for(Entry<ElementKey, String> entry:set)
        {
            ElementKey elem = entry.getKey();
            String name = entry.getValue();
            StyleWriter.openRule("loc", name, out);
            // The main buffer always gets the rotation-aware position; writePosition output goes
            // only to the second buffer and only for a non-zero rotation.
            StyleWriter.writeRotatedPosition(elem, out);
            out.write('}');

            // Without a second buffer, rotated elements get only the rule above.
            if(writer != null && elem.getRotation() != 0)
            {
                // rotated elements get an additional position rule in the second writer
                StyleWriter.openRule("loc", name, writer);
                StyleWriter.writePosition(elem, writer);
                writer.write('}');
                HtmlExporter.writeNewLine(writer);
            }
        }
    }

    public void setWriter(OutputBuffer writer)
    {
        this.writer = writer;
    }
}
