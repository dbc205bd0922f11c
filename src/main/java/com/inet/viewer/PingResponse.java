/*
 * Parses a ping answer only when bytes arrived, so an empty or missing answer is accepted without
 * reading anything.
 */
package com.inet.viewer;

/**
 * Reads the answer of the server to a ping. An empty answer is accepted, other answers are checked for an error of
 * the server.
 */
class PingResponse extends BinaryResponse {

    @Override
    public void parse() {
        // data is the inherited buffer. When it is null or has zero length, super.parse() is
        // skipped entirely.
        if( data != null && data.length > 0 ) {
            super.parse();
        }
    }
}
