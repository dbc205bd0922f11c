package com.inet.report.input.lookup;

import com.google.gwt.user.client.rpc.RemoteService;
import com.inet.report.ReportAnnotation;

import java.util.Date;

/**
 * Remote service to look up values.
 */
@ReportAnnotation
public interface RemoteLookupService extends RemoteService {

  /**
   * Lookup the given descriptor in the searchValues.
   *
   * @param key unique key to be able to edit multible value records
   * @param pageToken token to allow pagination. null for first rows, otherwise a token returned by this
   *            method for next page
   * @param patterns the patter to search.
   * @param searchValues additional values which contain other searchable values
   * @return a two-dimensional Sting array contain each row as Array. empty if no rows or if request failed by
   *         token
   */
  String[][] lookup( String key, String pageToken, String[] patterns, String[] searchValues );

  /**
   * just returns the current server time. That can be used to correct times from server when required.
   *
   * @return servert time
   */
  Date getTime();

}
