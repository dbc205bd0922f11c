/*
 * Contract for turning levelled outline entries into keys and a JSON tree.
 */
package com.inet.report.pagetree;

public interface TreeBuilder
{
    String addNode( int location, String page, String node, String url ) ;

    String toJson2() ;
}
