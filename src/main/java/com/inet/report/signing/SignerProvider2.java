package com.inet.report.signing;

import com.inet.report.ReportEngine;

/**
 * The signer provider is used by the report engine to get a {@link KeyStoreSigner} for signing documents.
 *
 */
public interface SignerProvider2 {

    /**
     * Gets the signer of this provider.
     *
     * @param engine the engine
     * @return an {@link KeyStoreSigner}, need not be the same instance
     */
    public KeyStoreSigner getSigner( ReportEngine engine );

}
