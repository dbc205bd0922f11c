package com.inet.pdfc.generator.model.diff;

import com.inet.pdfc.i18n.Messages;

public class CurveTypeDiff extends AttributeDifference<String>
{

    /**
     * @param isOldCubic true if the old curve is a cubic curve
     * @param isNewCubic true if the new curve is a cubic curve
     */
    public CurveTypeDiff( boolean isOldCubic, boolean isNewCubic )
    {
        // Values are localized curve-type names resolved here, so equals compares those texts, not
        // the booleans.
        super( Messages.getMsg( "module.lines.curves." + ( isOldCubic ? "cubic" : "quad" ) ),
               Messages.getMsg( "module.lines.curves." + ( isNewCubic ? "cubic" : "quad" ) ) );
    }

    @Override
    protected String getMessageKey()
    {
        return "module.lines.curves.diff.type";
    }

}
