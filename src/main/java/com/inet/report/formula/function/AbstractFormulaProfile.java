package com.inet.report.formula.function;

import com.inet.report.error.ErrorCode;

/**
 * Base class for profiles that reject every feature with {@link ErrorCode#FeatureForbidden}
 */
public abstract class AbstractFormulaProfile implements FormulaProfile {

    @Override
    public ErrorCode getRejection( FeatureKind kind ) {
        // Same code for every feature kind.
        return ErrorCode.FeatureForbidden;
    }

}
