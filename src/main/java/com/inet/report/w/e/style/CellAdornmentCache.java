/*
 * Maps each distinct Adornment2 to a CSS class name with the "cas" prefix and writes one border
 * rule per mapped frame; null frames get an empty name and are never stored.
 */
package com.inet.report.w.e.style;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.graphics.Adornment2;
import com.inet.report.html2.StyleWriter;

import java.util.HashMap;
import java.util.Map.Entry;
import java.util.Set;

public class CellAdornmentCache extends StyleCache
{
    /**
     * Keys are matched by equals/hashCode, so equal frames share one name; HashMap order leaves
     * the rule order in writeTo unspecified.
     */
    private final HashMap<Adornment2, String> styleMap = new HashMap<Adornment2, String>();

    public CellAdornmentCache()
    {
    }

    public String styleFor(Adornment2 frame)
    {
        if(frame == null)
            return "";
        String name = styleMap.get(frame);
        if(name == null)
        {
            // The index is the map size plus the count carried over from earlier clears, so names
            // stay distinct after clear.
            name = StylePrefix.CELL_ADORNMENT_STYLE_PREFIX.indexedName(styleMap.size()+getSize());
            styleMap.put(frame, name);
        }
        return name;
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
        Set<Entry<Adornment2, String>> set = styleMap.entrySet();
        for(Entry<Adornment2, String> entry:set)
        {
            Adornment2 frame = entry.getKey();
            if(frame == null)
                continue;
            String name = entry.getValue();
            StyleWriter.openRule(null, name, out);
            StyleWriter.writeBorder(frame, out);
            out.write('}');
        }
    }
}
