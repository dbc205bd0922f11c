/*
 * Maps width/height pairs to "bl" class names and writes a dimension rule for each pair. The map
 * is created lazily on the first styleForSize call, so clear and writeTo do nothing until then.
 */
package com.inet.report.w.e.style;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.html2.StyleWriter;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.Map.Entry;
import java.util.Set;

public class GlyphPropCache extends StyleCache
{
    private HashMap<Dimension, String> styleMap;

    public GlyphPropCache()
    {
    }

    public String styleForSize(int width, int height)
    {
        String ret = null;
        // Dimension compares by width and height, so (10, 20) requested twice returns one name.
        Dimension d = new Dimension(width, height);
        if(styleMap == null)
            styleMap = new HashMap<Dimension, String>();
        else
            ret = styleMap.get(d);
        if(ret == null)
        {
            ret = StylePrefix.GLYPH_PROP_PREFIX.indexedName(styleMap.size()+getSize());
            styleMap.put(d, ret);
        }
        return ret;
    }

    @Override
    public void clear()
    {
        // Before any lookup the map is null and there is nothing to count or drop.
        if(styleMap != null)
        {
            addSize(styleMap.size());
            styleMap.clear();
        }
    }

    @Override
    public void writeTo(OutputBuffer out)
    {
        if(styleMap != null)
        {
            Set<Entry<Dimension, String>> set = styleMap.entrySet();
            for(Entry<Dimension, String> entry:set)
            {
                String name = entry.getValue();
                StyleWriter.openRule(null, name, out);
                StyleWriter.writeDimension(entry.getKey(), out);
                out.write('}');
            }
        }
    }
}
