package com.inet.pdfc.generator.message;

/**
 * Marker interface for all message chunks.
 *
 */
public interface Chunk {

}
