package com.inet.report.jsonrpc;

import com.inet.lib.json.Json;
import com.inet.report.ReportAnnotation;

import java.io.Reader;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;

/**
 * Interface to implement a JSON RPC server handler. The command is called with
 * {@link #handle(HttpServletRequest, Reader, Writer)} if the method name {@link #getCommand()}
 * is used in the path of the servlet.
 */
@ReportAnnotation
public interface JsonRpcCommand
{

    /**
     * Json that can be used for process JSON RPC commands.
     */
    static final Json json = new Json();
    /**
     * @return the name of the command. This will be the method name in the request path.
     */
    public String getCommand();

    /**
     * Handle the JSOn RPC call.
     * 
     * @param req the request to get addition data
     * @param input the JSon input stream
     * @param output the JSON output stream
     * @throws Throwable any exception
     */
    public void handle( HttpServletRequest req, Reader input, Writer output ) throws Throwable;
}
