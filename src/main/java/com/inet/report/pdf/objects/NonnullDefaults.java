package com.inet.report.pdf.objects;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Apply a global default for NonNull.
 */
@ParametersAreNonnullByDefault
interface NonnullDefaults
{
}
