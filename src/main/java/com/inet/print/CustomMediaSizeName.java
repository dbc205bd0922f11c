/*
 * Registers user-defined paper sizes as MediaSizeName enum values. Each public constructor call
 * takes the current list size as its index, then appends a display name and itself to static lists
 * that back the string and value tables. It also creates a CustomMediaSize bound to that name.
 * getCustomMediaSizes fills its static array on the first call and returns that same array
 * afterwards.
 */
package com.inet.print;

import java.util.ArrayList;

import javax.print.attribute.EnumSyntax;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;

public class CustomMediaSizeName extends MediaSizeName
{
    private static ArrayList customNames = new ArrayList();

    private static ArrayList customValues = new ArrayList();

    private static MediaSizeName[] customMediaSizes;

    public CustomMediaSizeName(final float width, final float height, final int units)
    {
        // The index equals the list size before the adds, so the value with index i sits at
        // position i in both lists.
        super(customNames.size());
        // For example, width 210 and height 297 give the name "Custom 210.0 x 297.0".
        customNames.add("Custom " + width + " x " + height);
        customValues.add(this);
        new CustomMediaSize(width, height, units, this);
    }

    private CustomMediaSizeName()
    {
        // Used only to reach the value table; it adds nothing to the lists.
        super(0);
    }

    @Override
    protected String[] getStringTable()
    {
        String[] table = new String[customNames.size()];
        return (String[]) customNames.toArray(table);
    }

    @Override
    protected EnumSyntax[] getEnumValueTable()
    {
        final MediaSizeName[] names = new MediaSizeName[customValues.size()];
        return (MediaSizeName[]) customValues.toArray(names);
    }

    protected MediaSizeName[] getCustomValues()
    {
        return (MediaSizeName[]) super.getEnumValueTable();
    }

    public static MediaSizeName[] getCustomMediaSizes()
    {
        if (customMediaSizes == null)
        {
            customMediaSizes = new CustomMediaSizeName().getCustomValues();
        }
        return customMediaSizes;
    }

    static class CustomMediaSize extends MediaSize
    {
        private final boolean landscape;

        public CustomMediaSize(final float width, final float height, final int units, final MediaSizeName name)
        {
            // MediaSize needs x not larger than y, so the size is stored portrait. For width 297
            // and height 210 it stores 210 x 297 with landscape true, and getX then returns 297.
            super(Math.min(width, height), Math.max(width, height), units, name);
            landscape = width > height;
        }

        @Override
        public float getX(final int units)
        {
            if (landscape)
            {
                return super.getY(units);
            }
            return super.getX(units);
        }

        @Override
        public float getY(final int units)
        {
            if (landscape)
            {
                return super.getX(units);
            }
            return super.getY(units);
        }

        @Override
        public boolean equals(final Object object)
        {
            // Equal sizes with different orientation are not equal.
            return super.equals(object) && object instanceof CustomMediaSize && ((CustomMediaSize) object).landscape == landscape;
        }
    }
}
