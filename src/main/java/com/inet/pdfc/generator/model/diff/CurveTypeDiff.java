package com.inet.pdfc.generator.model.diff;

import com.inet.pdfc.i18n.Msg;

/**
 * A difference between two curves based on the kind of curve (quadratic vs. cubic) not their geometric form.
 */
public class CurveTypeDiff extends AttributeDifference<String>
{

    /**
     * @param oldCurveType
     * @param newCurveType
     */
    public CurveTypeDiff( boolean oldCurveType, boolean newCurveType )
    {
        // true means cubic and false quadratic. The names are localized at construction, so the
        // stored strings keep the locale current at that time.
        super( TYPE.CURVE_TYPE, Msg.getMsg( "module.lines.curves." + (oldCurveType ? "cubic" : "quad") ),
               Msg.getMsg( "module.lines.curves." + (newCurveType ? "cubic" : "quad") ), "module.lines.curves.diff.type");
    }
}
