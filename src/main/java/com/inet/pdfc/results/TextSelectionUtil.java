package com.inet.pdfc.results;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.textselection.TextInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * ATTENTION: This class is internal to the PDFC product and not API!
 *
 */
@InternalApi
public class TextSelectionUtil
{

    /**
     * Return a list of text information of a page.
     *
     * @param page page to return the text information
     * @return text information list
     */
    public static List<TextInfo> getTextInfos( ResultPage page )
    {
        // Pages that isRealPage rejects give a new empty list instead of their text infos.
        if( CollapsePagesModelData.isRealPage( page ) )
        {
            return (List<TextInfo>)page.getTextInfos();
        }
        else
        {
            return new ArrayList<>();
        }
    }
}
