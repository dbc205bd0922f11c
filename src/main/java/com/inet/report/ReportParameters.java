package com.inet.report;

import com.inet.b.User;
import com.inet.b.a.RequestFilter;
import com.inet.lib.layout2.UrlUtils;
import com.inet.report.biff.FileUtil;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * This class is used to decode and format parameters from different types of
 * sources.
 */
public class ReportParameters implements Serializable {

    private static final long serialVersionUID = -2072290316549073816L;

    /**
     * Orders keys by descending hash code, so the sorted query string does not depend on the
     * iteration order of the Properties.
     */
    private final static Comparator hashCodeComparator = new HashCodeComparator();

    /**
     * The values equal the keys. Only presence is tested, and the keys are matched
     * case-sensitively.
     */
    private final static HashMap reservedKeys = new HashMap( 25 );

    static final String password = "password";

    static {

        reservedKeys.put( "context", "context" );
        reservedKeys.put( "grouptree", "grouptree" );
        reservedKeys.put( "cmd", "cmd" );
        reservedKeys.put( "init", "init" );
        reservedKeys.put( "vgen", "vgen" );
        reservedKeys.put( "locale", "locale" );
        reservedKeys.put( "vfmt", "vfmt" );
        reservedKeys.put( "page", "page" );
        reservedKeys.put( "viewer", "viewer" );
        reservedKeys.put( "pversion", "pversion" );
        reservedKeys.put( "promptonrefresh", "promptonrefresh" );
        reservedKeys.put( "incomplete_page", "incomplete_page" );
        reservedKeys.put( "incomplete_page_count", "incomplete_page_count" );
        reservedKeys.put( "ttl_info", "ttl_info" );
        reservedKeys.put( "content", "content" );
        reservedKeys.put( "http_server", "http_server" );
        reservedKeys.put( "http_server_port", "http_server_port" );
        reservedKeys.put( "http_server_base", "http_server_base" );
        reservedKeys.put( "application_context", "application_context" );
        reservedKeys.put( "selectprompt", "selectprompt" );
        reservedKeys.put( "http_method", "http_method" );
        reservedKeys.put( "http_url", "http_url" );
        reservedKeys.put( "cookie", "cookie" );
        reservedKeys.put( "clientadress", "clientadress" );
        reservedKeys.put( "getscheduleinprocessreport", "getscheduleinprocessreport" );
        reservedKeys.put( "PropertyChecker", "PropertyChecker" );
    }

    /**
     * Comparator for the hash code
     */
    static class HashCodeComparator implements Comparator {

        /**
         * @see java.util.Comparator#compare(Object, Object)
         */
        @Override
        public int compare( Object arg0, Object arg1 ) {
            // Larger hash codes sort first. Equal hash codes compare as equal, and the stable sort
            // then keeps their enumeration order.
            if( arg0.hashCode() < arg1.hashCode() ) {
                return 1;
            } else if( arg0.hashCode() == arg1.hashCode() ) {
                return 0;
            }
            return -1;
        }
    }

    /**
     * Test if the key is a reserved key used as parameter name in the ReportParameters
     * @param key the parameter name
     * @return true, if the key is reserved, otherwise false
     */
    static boolean isReservedKey( String key ) {
        return reservedKeys.get( key ) != null;
    }

    /**
     * Create a wanted cacheable String key representing the parameters.
     *
     * Reserved keys like <code>context</code> will not be respected.
     *
     * @param parameter all parameters
     * @return the query String.
     */
    public static String toQueryString( Properties parameter ) {
        return buildQueryString( parameter, true );
    }

    /**
     * Create a query String using an unsorted order for the keys respecting the reserved keys.
     *
     * @param parameter all parameters
     * @return the query String.
     */
    public static String toQueryStringUnsorted( Properties parameter ) {
        return buildQueryString( parameter, false );
    }

    private static String buildQueryString( Properties parameter, boolean sorted ) {
        StringBuilder sb = new StringBuilder();
        // Sized for all keys. Reserved keys are skipped, so only the first idx entries are filled,
        // sorted and written.
        String[] keys = new String[parameter.size()];
        int idx = 0;
        for( Enumeration en = parameter.keys(); en.hasMoreElements(); ) {
            String key = (String)en.nextElement();
            if( reservedKeys.get( key ) != null ) {
                continue;
            }
            keys[idx++] = key;
        }
        if( sorted ) {
            Arrays.sort( keys, 0, idx, hashCodeComparator );
        }
        for( int i = 0; i < idx; i++ ) {
            String key = keys[i];
            String value = parameter.getProperty( key, "" );
            // The password value is hex-decoded first. The sorted form then applies xorTransform,
            // and the unsorted form applies unwrapString.
            if( "password".equalsIgnoreCase( key ) ) {
                value = ReportHelper.decodeHexString( value );
                if( sorted ) {
                    value = ReportEnvironment.xorTransform( value );
                } else {
                    value = ReportHelper.unwrapString( value );
                }
            }
            if( i != 0 ) {
                sb.append( '&' );
            }
            // Keys are URL-encoded only in the unsorted form, while values are always encoded.
            sb.append( sorted ? key : UrlUtils.encode( key ) );
            sb.append( '=' );
            sb.append( UrlUtils.encode( value ) );
        }
        // Adding the current user's query signature makes the same parameters from users with
        // different signatures produce different strings.
        if( sorted ) {
            // append the query signature of the current user, if any
            User user = RequestFilter.getCurrentUser();

            if( user != null ) {
                String querySignatur = user.getQuerySignature();
                if( querySignatur != null ) {
                    sb.append( '&' );
                    sb.append( querySignatur );
                }
            }
        }
        return sb.toString();
    }

    /**
     * Writes key and value pairs with no separators, in descending hash code order, leaving out
     * reserved keys.
     */
    static StringBuilder buildSortedKeyValues( Properties parameter ) {
        StringBuilder sb = new StringBuilder();
        Object[] keys = new Object[parameter.size()];
        int idx = 0;
        for( Enumeration en = parameter.keys(); en.hasMoreElements(); ) {
            Object key = en.nextElement();
            if( "password".equals( key ) ) {
                continue;
            }
            if( reservedKeys.get( key ) != null ) {
                continue;
            }
            keys[idx++] = key;
        }
        Arrays.sort( keys, 0, idx, hashCodeComparator );
        for( int i = 0; i < idx; i++ ) {
            sb.append( keys[i] );
            sb.append( parameter.get( keys[i] ) );
        }
        return sb;
    }

    private final Properties props;

    private String cachedString;

    ReportParameters() {
        props = null;
    }

    /**
     * Constructor used to create parameters from a keyset.
     *
     * @param props contains the already decoded parameters
     */
    public ReportParameters( Properties props ) {
        this.props = props;
    }

    static String decode( String dec ) {
        return decode( dec, null );
    }

    static String decode( String dec, String enc ) {
        return decodeValue( dec, enc, false );
    }

    /**
     * The base64 flag is passed through to FileUtil.decodeParameter unchanged.
     */
    static String decodeValue( String dec, String enc, boolean base64 ) {
        return FileUtil.decodeParameter( dec, enc, base64 );
    }

    /**
     * Normalize a properties-object, that is decode all keys and values.
     * Keys are converted to lower case.
     * @param map the properties which should be converted
     */
    public static void normalize( Properties map ) {
        normalizeWith( map, false );
    }

    static void normalizeWith( Properties map, boolean base64Password ) {
        // Collects into a separate map so the source map is not changed while it is iterated. Then
        // the source contents are replaced.
        HashMap tmp = new HashMap();
        for( Iterator it = map.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry)it.next();
            String key = (String)entry.getKey();
            String value = (String)entry.getValue();
            if( "content".equals( key ) ) {
                // the content parameter is kept undecoded
                tmp.put( key, value );
            } else {
                // Keys are lowercased after decoding. Two keys that decode to the same lower-case
                // name collapse into one, and the last one iterated wins.
                tmp.put( decodeValue( key, null, base64Password ).toLowerCase(), decodeValue( value, null, base64Password ) );
            }
        }
        map.clear();
        map.putAll( tmp );
    }

    /**
     * Constructor used to set parameters from begin.
     *
     * @param str contains the formatted parameters as a query string
     */
    public ReportParameters( String str ) {
        //get properties from querry
        Properties _props = new Properties();
        ReportEnvironment.parseParameters( str, _props, true );
        // all elements are decoded, keys are lower case
        normalize( _props );
        this.props = _props;
    }

    /**
     * Returns the sorted query string of these parameters. It is cached after the first call.
     *
     * @return the query string sorted
     */
    public String getCachedQueryString() {
        // Built once and never reset. Later changes to the Properties returned by getProperties,
        // or to the reserved keys, do not show up here.
        if( cachedString == null ) {
            cachedString = ReportParameters.buildQueryString( props, true ).toString();
        }
        return cachedString;
    }

    /**
     * Returns the sorted query string of these parameters. It is cached after the first call.
     *
     * @return the query string sorted
     */
    public String getQueryString() {
        return getCachedQueryString();
    }

    /**
     * @return Returns the original parameter Properties.
     */
    public Properties getProperties() {
        return props;
    }

    /**
     * Returns the queried output format.
     *
     * @return outputformat
     */
    public String getOutputFormat() {
        return stripFormatSuffix( props.getProperty( "export_fmt", "" ) );
    }

    /**
     * Returns the queried output format.
     *
     * @return export format
     */
    public String getExportFormat() {
        return stripFormatSuffix( props.getProperty( "export_fmt", "" ) );
    }

    /**
     * @param format the format string with "pdf:20 | xls | csv..."
     * @return the formatstring without suffix
     */
    String stripFormatSuffix( String format ) {
        // An empty format is returned unchanged.
        if( format.length() == 0 ) {
            return format;
        }
        String formatname = format;
        if( props.getProperty( "init", "" ).length() > 0 ) {
            // the suffix is kept if the init parameter is set
            return formatname;
        }
        //cut all from ":"
        int index = formatname.lastIndexOf( ':' );
        if( index != ( -1 ) ) {
            formatname = formatname.substring( 0, index );
        }
        return formatname;
    }

    @Override
    public String toString() {
        return getCachedQueryString();
    }

    /**
     * Add or remove the key from the reserved keys.
     *
     * @param key to add or remove
     * @param remove if true key will be removed else key will be added
     */
    public static void setReservedKey( String key, boolean remove ) {
        // Changes the shared static set for every instance and for all later query strings.
        // Strings that are already cached are not rebuilt.
        if( remove ) {
            reservedKeys.remove( key );
        } else {
            reservedKeys.put( key, key );
        }
    }

    /**
     * Test if key is not reserved.
     *
     * @param paramName The test parameter
     * @return true, if key is not reserved, other wise false
     */
    public static boolean isUserKey( String paramName ) {
        // Inverse of isReservedKey, using containsKey on the same set.
        return !reservedKeys.containsKey( paramName );
    }

}
