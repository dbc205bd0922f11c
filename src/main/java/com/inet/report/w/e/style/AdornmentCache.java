/*
 * Assigns each distinct Adornment a generated CSS class name and later writes one border rule per
 * name, plus a gradient-filter rule into a separate buffer for partly transparent backgrounds.
 * styleFor registers frames, writeTo emits everything registered since the last clear, and
 * setWriter must supply the second buffer before writeTo meets such a background.
 */
package com.inet.report.w.e.style;

import com.inet.lib.layout2.ColorUtils;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.graphics.Adornment;
import com.inet.report.html2.StyleWriter;

import java.util.LinkedHashMap;
import java.util.Map.Entry;
import java.util.Set;

public class AdornmentCache extends StyleCache
{
    /**
     * Insertion-ordered, so writeTo emits rules in the order names were first handed out.
     */
    private LinkedHashMap<Adornment,String> styleMap = new LinkedHashMap<Adornment,String>();
    private OutputBuffer writer;

    public String styleFor(Adornment frame)
    {
        if(frame == null)
            return "";
        String name = styleMap.get(frame);
        if(name == null)
        {
            // The index continues past earlier clears: with 3 entries already cleared and 2 in the
            // map, the new name is "as5".
            name = StylePrefix.ADORNMENT_STYLE_PREFIX.indexedName(styleMap.size()+getSize());
            styleMap.put(frame, name);
        }
        return name;
    }

    @Override
    public void clear()
    {
        // Counting the dropped entries before clearing keeps later names from reusing earlier
        // indices.
        addSize(styleMap.size());
        styleMap.clear();
    }

    @Override
    public void writeTo(OutputBuffer out)
    {
        Set<Entry<Adornment, String>> set = styleMap.entrySet();
        for(Entry<Adornment, String> entry:set)
        {
            Adornment frame = entry.getKey();
            if(frame == null)
                continue;
            String name = entry.getValue();
            StyleWriter.openRule(null, name, out);
            StyleWriter.writeBorder(frame, out);
            out.write('}');

            int background = frame.getBackground(); // ARGB
            int alpha = ColorUtils.getAlpha(background);
            // Fully opaque (255) and fully transparent (0) backgrounds need no extra rule; a value
            // such as 128 gets one.
            if(alpha != 255 && alpha != 0)
            {
                // semi-transparent backgrounds get an additional rule in the second writer
                StyleWriter.openRule(null, name, writer);
                StyleWriter.writeGradientFilter(background, alpha, writer);
                writer.write('}');
            }
        }
    }

    public void setWriter(OutputBuffer writer)
    {
        this.writer = writer;
    }
}
