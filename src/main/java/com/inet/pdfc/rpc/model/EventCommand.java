package com.inet.pdfc.rpc.model;

/**
 * The commands of the websocket RPC protocol between the comparison client and the server.
 */
public enum EventCommand {

    /** Opens a session; the server answers with HANDSHAKE or LOGIN_REQUIRED. */
    HANDSHAKE,

    /** The user is missing or lacks the permission to compare. */
    LOGIN_REQUIRED,

    /** The comparison configuration as properties. */
    COMPARE_CONFIG,

    /** The name of a stored comparison configuration. */
    COMPARE_CONFIGURATION_NAME,

    /** The comparator properties. */
    COMPARE_PROPERTIES,

    /** The {@link ResultVerbosity} of the answers. */
    RESULT_VERBOSITY,

    /** The name of the expected (first) document. */
    PDF_EXPECTED,

    /** The content of the expected (first) document. */
    PDF_EXPECTED_DATA,

    /** The name of the actual (second) document. */
    PDF_ACTUAL,

    /** The content of the actual (second) document. */
    PDF_ACTUAL_DATA,

    /** Cancels the comparison; the server confirms it with CANCEL. */
    CANCEL,

    /** Names the class of the result chunk that follows as binary data. */
    CHUNK,

    /** Names the key of the page image that follows as binary data. */
    IMAGE,

    /** The number of differences. */
    SEND_RESULT,

    /** The comparison is done. */
    QUIT,

    /** An error message. */
    error,

    /** A command this side does not know. */
    UNKNOWN
}
