/*
 * Stores cookies from responses in one shared in-memory list and adds the matching ones to later
 * requests, as a java.net.CookieHandler. put reads the Set-Cookie header, parses each value into a
 * StoredCookie and replaces any stored cookie with the same host, path and name. get walks the
 * list, drops expired cookies and joins those whose host, effective port and path prefix match
 * into one Cookie header. Every access to the list synchronizes on the list itself.
 */
package com.inet.cookie;

import com.inet.viewer.Log2;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * A cookie handler that keeps the cookies in memory.
 *
 */
public class InMemoryCookieHandler extends CookieHandler {

  /**
   * Kept in insertion order, which is also the order of cookies in the Cookie header; a replaced
   * cookie moves to the end.
   */
  private List<StoredCookie> cookies = new LinkedList<>();

  /**
   * Creates the handler and runs one parse, get and put cycle at once.
   */
  public InMemoryCookieHandler() {
    // The URI and header string are fixed here; the empty header map holds no Set-Cookie entry, so
    // put returns without storing anything and the list stays empty.
    try {
      URI urix = new URI( "http://localhost/" );
      Map<String, List<String>> headers = new HashMap<>();
      new StoredCookie( urix, "a=b;path=b" ).toString();
      get( urix, headers );
      put( urix, headers );
    } catch( Exception e ) {
      Log2.printStackTrace( e );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void put( URI uri, Map<String, List<String>> responseHeaders ) throws IOException {

    if( responseHeaders == null ) {
      // without headers the first cookie of the same host and scheme is removed
      synchronized( cookies ) {
        for( Iterator<StoredCookie> iterator = cookies.iterator(); iterator.hasNext(); ) {
          StoredCookie cookie = iterator.next();
          if( uri.getHost().equals( cookie.getURI().getHost() ) && uri.getScheme().equals( cookie.getURI().getScheme() ) ) {
            iterator.remove();
            break;
          }
        }
      }
      return;
    }

    List<String> cookie = null;
    // Only the first Set-Cookie key is used, matched ignoring case.
    for( Iterator<Map.Entry<String, List<String>>> entryIterator = responseHeaders.entrySet().iterator(); entryIterator.hasNext(); ) {
      Map.Entry<String, List<String>> entry = entryIterator.next();
      if( "Set-Cookie".equalsIgnoreCase( entry.getKey() ) ) {
        cookie = entry.getValue();
        break;
      }
    }
    if( cookie == null ) {
      return;
    }

    synchronized( cookies ) {
      for( String headerString : cookie ) {
        // A value that fails to parse throws IllegalArgumentException out of put, leaving earlier
        // values stored and skipping later ones.
        StoredCookie newCookie = new StoredCookie( uri, headerString );
        for( Iterator<StoredCookie> iterator = cookies.iterator(); iterator.hasNext(); ) {
          StoredCookie storedCookie = iterator.next();
          // A cookie replaces another when its host, path and name are all equal.
          if( Objects.equals( newCookie.getURI().getHost(), storedCookie.getURI().getHost() ) && newCookie.path.equals( storedCookie.path ) && newCookie.getName().equals( storedCookie.getName() ) ) {
            // Removing only the first match is enough because put is the only place that adds, so
            // at most one cookie exists per host, path and name.
            iterator.remove();
            break;
          }
        }
        cookies.add( newCookie );
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Map<String, List<String>> get( URI uri, Map<String, List<String>> requestHeaders ) throws IOException {

    StringBuilder sb = new StringBuilder();
    synchronized( cookies ) {
      for( Iterator<StoredCookie> iterator = cookies.iterator(); iterator.hasNext(); ) {
        StoredCookie sc = iterator.next();
        if( sc == null ) {
          continue;
        }
        if( sc.hasExpired() ) {
          iterator.remove();
          continue;
        }
        if( sc.matches( uri ) ) {
          // Matching cookies form one Cookie value, for example "a=1; b=2".
          if( sb.length() > 0 ) {
            sb.append( "; " );
          }
          sb.append( sc.toString() );
        }
      }
    }
    // The request headers are copied, so the caller's map is not changed; an existing Cookie entry
    // is replaced when any cookie matches and kept otherwise.
    Map<String, List<String>> map = new HashMap<String, List<String>>( requestHeaders );
    if( sb.length() > 0 ) {
      map.put( "Cookie", Collections.singletonList( sb.toString() ) );
    }
    return Collections.unmodifiableMap( map );
  }

  /**
   * A cookie stored in our storage
   */
  private static class StoredCookie {

    private String name;

    private String value;

    private URI uri;

    private Date expires;

    /**
     * Defaults to "/" and is matched as a plain string prefix of the request path.
     */
    private String path;

    private static DateFormat standardDateFormat = new SimpleDateFormat( "E, dd MMM yyyy k:m:s z", Locale.US ); // For parsing date string in header

    private static DateFormat dashedDateFormat = new SimpleDateFormat( "E, dd-MMM-yyyy k:m:s z", Locale.US ); // For parsing date string in header

    /**
     * Parses a Set-Cookie value. The first ";"-separated piece is split at its first '=', so
     * "a=b=c" gives name "a" and value "b=c"; a first piece without '=' makes substring throw.
     * Attributes without '=', such as Secure, are skipped, and only domain, path and expires are
     * read, ignoring case.
     */
    public StoredCookie( URI uri, String headerString ) {

      String[] nameValuePairs = headerString.split( ";" );

      String nameValue = nameValuePairs[0].trim();
      this.uri = uri;
      this.name = nameValue.substring( 0, nameValue.indexOf( '=' ) );
      this.value = nameValue.substring( nameValue.indexOf( '=' ) + 1 );
      this.path = "/";

      for( int i = 1; i < nameValuePairs.length; i++ ) {
        String nv = nameValuePairs[i].trim();
        int equals = nv.indexOf( '=' );
        if( equals == -1 ) {
          continue;
        }
        String nvName = nv.substring( 0, equals );
        String nvValue = nv.substring( equals + 1 );

        if( nvName.equalsIgnoreCase( "domain" ) ) {
          String host = uri.getHost();
          if( !host.equals( nvValue ) ) { // if equals - ok
            if( !nvValue.startsWith( "." ) ) { // we should add "." to the value to prevent
              // from creating cookies that affect uri's of their subdomains
              nvValue = "." + nvValue;
            }
            // now, the url's host should end with the cookie's domain if it is valid
            if( !host.substring( host.indexOf( '.' ) ).equals( nvValue ) ) {
              throw new IllegalArgumentException( "Trying to set foreign cookie" );
            }
          }
        } else if( nvName.equalsIgnoreCase( "path" ) ) {
          this.path = nvValue;
        } else if( nvName.equalsIgnoreCase( "expires" ) ) {
          try {
            this.expires = standardDateFormat.parse( nvValue );
          } catch( ParseException e ) {
            try {
              this.expires = dashedDateFormat.parse( nvValue );
            } catch( ParseException e1 ) {
              throw new IllegalArgumentException( "Bad date format in header: " + nvValue );
            }
          }
        }
      }
    }

    public boolean hasExpired() {
      if( expires == null ) {
        return false;
      }
      return new Date().after( expires );
    }

    public String getName() {
      return name;
    }

    public URI getURI() {
      return uri;
    }

    /**
     * Matches when the request host equals the stored host exactly, with no subdomains, the
     * effective ports are equal, and the request path starts with the cookie path; path "/app"
     * matches both "/app/x" and "/apple".
     */
    public boolean matches( URI requestUri ) {
      if( hasExpired() ) {
        return false;
      }

      String requestHost = requestUri.getHost();
      if( requestHost == null ) {
        if( this.uri.getHost() != null ) {
          return false;
        }
      } else if( !requestHost.equals( this.uri.getHost() ) ) {
        return false;
      }

      // The scheme sets the default port, so a cookie from http on 80 is not sent to https on 443.
      if( getEffectivePort( this.uri ) != getEffectivePort( requestUri ) ) {
        return false;
      }
      String requestPath = requestUri.getPath();
      if( requestPath == null ) {
        requestPath = "/";
      }

      if( !requestPath.startsWith( this.path ) ) {
        return false;
      }
      return true;
    }

    private int getEffectivePort( URI uri ) {
      int port = uri.getPort();

      if( port == -1 ) {
        if( "https".equalsIgnoreCase( uri.getScheme() ) ) {
          port = 443;
        } else if( "http".equalsIgnoreCase( uri.getScheme() ) ) {
          port = 80;
        }
      }
      return port;
    }

    @Override
    public String toString() {
      // Holds only name=value, which is the form get joins into the Cookie header.
      StringBuilder str = new StringBuilder( name );
      str.append( "=" );
      str.append( value );
      return str.toString();
    }
  }
}
