/*
 * Pairs the bytes of one rendered page, such as the PNG made by PageGraphicsConverterImpl, with
 * their mime type. The array is stored and returned as given, without a copy, so every caller
 * shares the same bytes.
 */
package com.inet.pdfc.pagegraphics;

import com.inet.annotations.InternalApi;

/**
 * The data to display one page of a comparison, for example an image of the page, with its mime type.
 */
@InternalApi
public class PageGraphicsData
{
    private final byte[] data;

    private final String mimeType;

    /**
     * @param data the data of the page
     * @param mimeType the mime type of the data
     */
    public PageGraphicsData( byte[] data, String mimeType )
    {
        this.data = data;
        this.mimeType = mimeType;
    }

    /**
     * @return the data of the page
     */
    public byte[] getData()
    {
        return data;
    }

    /**
     * @return the mime type of the data
     */
    public String getMimeType()
    {
        return mimeType;
    }
}
