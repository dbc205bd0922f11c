package com.inet.pdfc.rpc.model;

/**
 * How much of the result the server sends back to the client.
 */
public enum ResultVerbosity {

    /** Only the number of differences. */
    differenceCount,

    /** All result chunks while the comparison runs, and at the end the number of differences. */
    progressiveModel
}
