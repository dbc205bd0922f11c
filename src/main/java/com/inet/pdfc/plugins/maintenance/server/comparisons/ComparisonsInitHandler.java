/*
 * Answers the "maintenance_comparisons_init" call with the date and size ranges computed over all
 * stored comparisons. The request carries no data: invoke casts it to Void, and initComparisons
 * wraps ComparisonsUtils.computeRanges.
 */
package com.inet.pdfc.plugins.maintenance.server.comparisons;

import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.maintenance.api.MaintenanceHandler;

import java.io.IOException;

public class ComparisonsInitHandler extends MaintenanceHandler<Void, ComparisonsInitResponse> {

    public ComparisonsInitResponse initComparisons(Void object) throws ClientMessageException {
        try {
            // computeRanges walks every comparison of every managed user twice, so the cost of
            // this call grows with the number of stored comparisons.
            return new ComparisonsInitResponse(ComparisonsUtils.computeRanges());
        } catch (IOException ioe) {
            throw new ClientMessageException(StringFunctions.getUserFriendlyErrorMessage(ioe));
        }
    }

    @Override
    public String getMethodName() {
        return "maintenance_comparisons_init";
    }

    @Override
    public Object invoke(final Object object) throws ClientMessageException {
       return initComparisons((Void) object);
    }
}
