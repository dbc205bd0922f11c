package com.inet.report.layout.element;

/**
 * The state of a renderer that writes into one output buffer: besides the layout state it holds the length of the
 * buffer when the state was saved, so that a restore can cut off what was written after it.
 */
public class BufferState extends StateBase {

    /**
     * The length of the output buffer when the state was saved.
     */
    public int position;
}
