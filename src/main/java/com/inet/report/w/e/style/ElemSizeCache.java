/*
 * Gives ElementStyle objects a size CSS class and writes one size rule per distinct style. The
 * name is also stored on the element itself, so a repeat call on the same object skips the map,
 * while an equal but separate element is matched through the map.
 */
package com.inet.report.w.e.style;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.html2.ElementStyle;
import com.inet.report.html2.HtmlExporter;
import com.inet.report.html2.StyleWriter;

import java.util.HashMap;
import java.util.Map.Entry;
import java.util.Set;

public class ElemSizeCache extends StyleCache
{
    private final HashMap<ElementStyle, String> styleMap = new HashMap<ElementStyle, String>();

    public ElemSizeCache()
    {
    }

    public String styleFor(ElementStyle elem)
    {
        // An element that already carries a class returns it directly, even if this cache did not
        // assign it.
        String ret = elem.getCssClass();
        if(ret != null)
            return ret;

        ret = styleMap.get(elem);
        if(ret == null)
        {
            ret = StylePrefix.ELEM_SIZE_STYLE_PREFIX.indexedName(styleMap.size()+getSize());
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
        // A line break separates these rules from whatever was written before.
        HtmlExporter.writeNewLine(out);
        Set<Entry<ElementStyle, String>> set = styleMap.entrySet();
        for(Entry<ElementStyle, String> entry:set)
        {
            ElementStyle elem = entry.getKey();
            String name = entry.getValue();
            StyleWriter.openRule(null, name, out);
            StyleWriter.writeSize(elem, out);
            out.write('}');
        }
    }
}
