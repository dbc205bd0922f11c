/*
 * Supplies the output stream a report is written to, opened on demand.
 */
package com.inet.pdfc.presenter;

import com.inet.annotations.InternalApi;

import java.io.IOException;
import java.io.OutputStream;

@InternalApi
public interface OutputStreamProvider
{
    public OutputStream getExportStream() throws IOException;
}
