package com.inet.lib.layout2;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * A class that encapsulates the different methods for URL en- and decoding.
 */
public class UrlUtils {

	private UrlUtils() {
		// forbidden
	}

	/**
	 * Escape special characters within URL strings.
	 * 
	 * @param s the original URL
	 * @return the escaped, new URL
	 */
	public static String encode(String s) {
		try {
			// "UTF8" is an accepted alias of UTF-8. URLEncoder uses form encoding, so a space
			// becomes '+', not "%20". On failure the input is returned unchanged.
			return URLEncoder.encode(s, "UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return s;
		}
	}

	/**
	 * Unescape special characters within URL strings.
	 * 
	 * @param s the escaped URL
	 * @return the new, unescaped URL
	 */
	public static String decode(String s) {
		try {
			// Form decoding, so '+' becomes a space.
			return URLDecoder.decode(s, "UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return s;
		}
	}

	/**
	 * Convert a path into the raw, escaped path of a URI. It will use the method
	 * getRawPath() of a URI.
	 * 
	 * @param url URL string
	 * @return the raw path, or the given string if it is not a valid path
	 */
	public static String toRawPath(String url) {
		try {
			// This constructor quotes illegal characters, so "a b/c" yields the raw path
			// "a%20b/c".
			URI u = new URI(null, null, url, null, null);
			return u.getRawPath();
		} catch (URISyntaxException e) {
			// invalid syntax
			return url;
		}
	}

	/**
	 * Reduce a URL to its scheme and decoded path. Authority, query and fragment
	 * are dropped.
	 * 
	 * @param url URL string
	 * @return the scheme and path in that URL string, or the given string if it is
	 *         not a valid URI
	 */
	public static String toSimplePath(String url) {
		try {
			URI u = new URI(url);
			String scheme = u.getScheme();
			if (scheme != null) {
				// getPath is decoded, so "file:/a%20b?x=1" becomes "file:/a b".
				return scheme + ':' + u.getPath();
			}
			return u.getPath();
		} catch (URISyntaxException e) {
			// invalid syntax
			return url;
		}
	}
}
