/*
 * Assigns one "hs" class name per distinct integer height and writes a height rule for each,
 * starting with a line break.
 */
package com.inet.report.w.e.style;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.html2.HtmlExporter;
import com.inet.report.html2.StyleWriter;

import java.util.HashMap;
import java.util.Map.Entry;
import java.util.Set;

public class HeightCache extends StyleCache
{
    private final HashMap<Integer, String> styleMap = new HashMap<Integer, String>();

    public HeightCache()
    {
    }

    public String styleForHeight(int height)
    {
        // The int is autoboxed to an Integer key, so equal heights share a name.
        String ret = styleMap.get(height);
        if(ret == null)
        {
            // E.g. with two heights mapped and five counted from earlier clears, a new height gets
            // "hs7".
            ret = StylePrefix.HEIGHT_STYLE_PREFIX.indexedName(styleMap.size()+getSize());
            styleMap.put(height, ret);
        }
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
        HtmlExporter.writeNewLine(out);
        Set<Entry<Integer, String>> set = styleMap.entrySet();
        for(Entry<Integer, String> entry:set)
        {
            Integer height = entry.getKey();
            String name = entry.getValue();
            StyleWriter.openRule(null, name, out);
            // The third argument is passed as true for every rule this cache writes.
            StyleWriter.writeHeight(height.intValue(), out, true);
            out.write('}');
        }
    }
}
