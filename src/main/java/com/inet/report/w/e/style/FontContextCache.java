/*
 * Hands out one "fc"-prefixed class name per distinct FontKey and writes a font rule for each name
 * registered since the last clear.
 */
package com.inet.report.w.e.style;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.font.FontKey;
import com.inet.report.html2.StyleWriter;

import java.util.HashMap;
import java.util.Map.Entry;
import java.util.Set;

public class FontContextCache extends StyleCache
{
    private final HashMap<FontKey, String> styleMap = new HashMap<FontKey, String>();

    public FontContextCache()
    {
    }

    public String styleFor(FontKey font)
    {
        String ret = styleMap.get(font);
        if(ret == null)
        {
            // New names count on from entries dropped by earlier clears, e.g. after clearing 4
            // entries the first new font gets "fc4".
            ret = StylePrefix.FONT_CONTEXT_STYLE_PREFIX.indexedName(styleMap.size()+getSize());
            styleMap.put(font, ret);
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
        // Rule order follows HashMap iteration, not registration order.
        Set<Entry<FontKey, String>> set = styleMap.entrySet();
        for(Entry<FontKey, String> entry:set)
        {
            String name = entry.getValue();
            StyleWriter.openRule(null, name, out);
            StyleWriter.writeFont(entry.getKey(), out);
            out.write('}');
        }
    }
}
