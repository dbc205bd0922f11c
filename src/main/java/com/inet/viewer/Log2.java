/*
 * Static helpers shared across the viewer: cached loading of image resources, range checks for
 * prompt values, URL and HTML escaping, and logging to a replaceable PrintStream. It also reads
 * and writes user preferences, keeps the client and protocol versions, opens URLs in a browser or
 * mail client, and caches report fonts. Every logging method reads the shared logStream, so
 * setting it to null silences them all. Image loads go through a cache that is never cleared.
 */
package com.inet.viewer;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.security.AccessControlException;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

/**
 * helper class distributing certain commonly used default values in the viewer
 */


public class Log2 {

	/**
	 * Set through setViewerOutdated; the first switch from false to true is logged.
	 */
	private static boolean viewerOutdated;
	/**
	 * Lower-case hex digits used by encode for percent escapes.
	 */
	private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
	static int FONT_TABLE_FLAG = 50331648, GLYPH_TABLE_FLAG = 16777216;

	private static String clientVersion = null;
	private static String protocolVersion = null;
	
	/**
	 * Parsed from the first three characters of java.version, so "1.8.0_292" becomes 1.8 and
	 * "17.0.2" becomes 17.0; it stays 0 if parsing fails.
	 */
	private static double javaVersion;

	static {
		try{
			String javaver = System.getProperty("java.version");
			javaVersion = Double.parseDouble(javaver.substring(0, Math.min(3, javaver.length())));
		} catch (Throwable ignore) {
			Log2.printStackTrace(ignore);
		}
	}
	
// holds the cached images
	private final static Hashtable imageCache = new Hashtable();

	public final static int ALIGN_LEFT = 0;
	public final static int ALIGN_CENTER = 1;
	public final static int ALIGN_RIGHT = 2;

	public final static int LAYOUT_WRAP = 0x800;


	/**
	 * Debug output is on until setDebug(false) is called.
	 */
	private static boolean debug = true;
	/**
	 * SimpleDateFormat is not thread-safe, which is why log and debug synchronize on it before
	 * formatting.
	 */
	private static final SimpleDateFormat logDateFormat = new SimpleDateFormat("M/d H:mm:ss");

	/**
	 * Created lazily by getHiddenFrame.
	 */
	static Frame hiddenFrame;

	/**
	 * Memory use in bytes above which the page view stops preloading pages: three quarters of the maximum heap.
	 */
	static long memoryLimit = Runtime.getRuntime().maxMemory() / 4 * 3;

	/**
	 * Returns the image icon described by the key name. The image is loaded as a
	 * class path resource, from the images path if the key contains no '/'. Every
	 * image is cached, means reusing of the images causes no disk access.
	 * 
	 * @param key
	 *            the key name of the image
	 * @return the image icon
	 */
	public final static ImageIcon getImageIcon(String key) {
		// Interned strings are one object per distinct value, so loads of the same key are
		// serialized while different keys load in parallel.
		synchronized (key.intern()) {
			ImageIcon icon = (ImageIcon) imageCache.get(key);
			if (icon != null) {
				return icon;
			}
			// A key without a slash is looked up under images/ relative to this class's package,
			// so "print.png" becomes "images/print.png".
			String startPath = key.indexOf('/') >= 0 ? key : "images/" + key;
			InputStream input = Log2.class.getResourceAsStream(startPath);
			if (input == null) {
				error("Image '" + key + "' can't load.");
				// The transparent 16x16 placeholder is not cached, so a later call tries the
				// resource again.
				return (new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB)));
			}
			try {
				// available() is only an estimate, so the buffer is at least 128 bytes and the
				// loop below grows the output as needed.
				int c = Math.max(128, input.available());
				ByteArrayOutputStream arrayOut = new ByteArrayOutputStream(c);
				byte[] b = new byte[c];
				while (true) {
					int hasRead = input.read(b);
					// read returns -1 at end of stream, which ends the copy loop.
					if (hasRead <= 0) {
						break;
					}
					arrayOut.write(b, 0, hasRead);
				}
				input.close();
				icon = new ImageIcon(arrayOut.toByteArray());
				imageCache.put(key, icon);
				return icon;
			} catch (IOException e) {
				printStackTrace(e);
			}
			// Reached only after an IOException; the placeholder is again left uncached.
			return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
		}
	}

	/**
	 * Returns the error message for a wrong range input
	 */
	public static String validateRange(Object lower, Object upper, int varType) {
		// Both bounds null counts as valid; only one of them null gives the "upper must be higher"
		// message.
		if ((lower == null) || (upper == null)) {
			return (lower == null && upper == null) ? null : com.inet.viewer.messages.Messages.getMsg("prompt.upperMustBeHigher"); //$NON-NLS-1$
		}

		switch (varType) {
		case Parameter.NUMBER:
		case Parameter.CURRENCY:
			// For numbers and currency both bounds must be Double; equal bounds pass.
			final Double l = (Double) lower;
			final Double h = (Double) upper;
			final boolean b = (l.compareTo(h) <= 0);
			if (b) {
				return null; // message
			}
			break;

		case Parameter.BOOLEAN:
		// Boolean and binary values have no order, so any pair passes.
		case Parameter.BINARY: {
			return null;
		}

		case Parameter.DATE:
		case Parameter.DATETIME: {
			Calendar lc;
			if (lower instanceof Calendar) {
				lc = (Calendar) lower;
			} else if (lower instanceof Date) {
				lc = Calendar.getInstance();
				lc.setTime((Date) lower);
				if (upper instanceof Date) {
					Calendar uc = Calendar.getInstance();
					uc.setTime((Date) upper);
					upper = uc;
				}
			} else {
				return com.inet.viewer.messages.Messages.formatMessageWithArg("prompt.invalid_value", lower);
			}
			if (lc.before(upper) || lc.equals(upper)) {
				return null;
			}
			break;
		}
		// Both bounds must be java.sql.Time; equal times pass.
		case Parameter.TIME: {
			Time lt = (Time) lower;
			Time ht = (Time) upper;
			if (lt.before(ht) || lower.equals(upper)) {
				return null;
			}
			break;
		}
		case Parameter.STRING: {
			// Compares by UTF-16 code units, so "B" counts as lower than "a".
			if (((String) lower).compareTo((String) upper) <= 0) {
				return null;
			}
			break;
		}
		default:
			break;
		}
		// Reached when the lower bound is above the upper one, or for a variable type not listed
		// above.
		return com.inet.viewer.messages.Messages.getMsg("prompt.upperMustBeHigher"); //$NON-NLS-1$
	}

	/**
	 * Encodes a String according to the rules of the media type application/x-www-form-urlencoded.
	 * Ampersand (&amp;) and characters from 128 upward are encoded as an escaped numeric character entity.
	 * 
	 * @param s String to encode
	 * @return an encoding of the specified String according to the rules of the media type application/x-www-form-urlencoded.
	 */
	public static String encode(String s) {
		// For example "a b/é&" becomes "a+b%2f%26%23233%3B%26%2338%3B": the space turns into '+',
		// '/' into a percent escape, and 'é' and '&' into an escaped character entity.
		StringBuffer out = new StringBuffer();
		int l = s.length();
		for (int i = 0; i < l; ++i) {
			char c = s.charAt(i);
			switch (c) {
			case ' ':
				out.append('+');
				break;
			case '-':
			case '_':
			case '.':
			case '*':
				out.append(c);
				break;
			default:
				// && binds tighter than ||, so the three ranges are checked as intended without
				// extra parentheses.
				if (('0' <= c && c <= '9') || ('a' <= c && c <= 'z') || 'A' <= c && c <= 'Z') {
					out.append(c);
				} else if (c < 128 && c != '&') {
					out.append('%');
					// High and low nibble: '/' is 0x2F and gives "%2f".
					out.append(HEX_DIGITS[(c >> 4) & 0x0F]);
					out.append(HEX_DIGITS[c & 0xf]);
				} else {
					// The entity &#<code>; is itself percent-encoded so it survives URL decoding
					// as text.
					out.append("%26%23"); // & #
					out.append((int) c);
					out.append("%3B"); // ;
				}
				break;
			}
		}
		return out.toString();
	}

	/**
	 * Converts the HTML special characters into numeric character entities.
	 */
	static String encodeHtml(String in) {
		// Null input gives null rather than an empty string.
		if (in == null) {
			return null;
		}
		StringBuffer buf = new StringBuffer(in.length());
		for (int i = 0; i < in.length(); i++) {
			switch (in.charAt(i)) {
			case '<':
				buf.append("&#60;");
				break;
			case '>':
				buf.append("&#62;");
				break;
			case '&':
				buf.append("&#38;");
				break;
			case '\"':
				buf.append("&#34;");
				break;
			case '\'':
				buf.append("&#39;");
				break;
			default:
				buf.append(in.charAt(i));
			}
		}
		return buf.toString();
	}

	
	
	
	
// logging
	
	
	public static void log(String message){
		// Copies the stream to a local first, so a concurrent setLogStream(null) cannot empty it
		// between the null check and the println.
		PrintStream stream = Log2.logStream;
		if (stream != null) {
			synchronized (logDateFormat) {
				stream.println("[Viewer,INFO,"+logDateFormat.format(new Date())+"] " + message);
			}
		}
	}

	public static void debug(String message){
		if(debug){
			PrintStream stream = Log2.logStream;
			if (stream != null) {
				synchronized (logDateFormat) {
					stream.println("[Viewer,DEBUG,"+logDateFormat.format(new Date())+"] " + message);
				}
			}
		}
	}
	
	public static void error(String message){
		final PrintStream stream = Log2.logStream;
		if (stream != null) {
			// Error lines carry no timestamp and are written without the formatter lock.
			stream.println("[Viewer,ERROR] " + message);
		}
	}
	
	private static String serverVersionPrefix = "i-net Clear Reports server version: ";
	private static boolean serverVersionLogged = false;
	/**
	 * System.out by default; setLogStream(null) turns off all output of this class.
	 */
	private static PrintStream logStream = System.out;
	
	/**
	 * Prints some information about the client and the system, where the
	 * Viewer is running on.
	 * 
	 */
	public static void logClientInfo(String clientVersion) {
		// With no log stream nothing is printed; failures reading system properties are swallowed
		// so the remaining lines are still attempted.
		if (Log2.logStream != null) {
			log("i-net Clear Reports client version: " + clientVersion);
			try {
				log("Java vendor: " + System.getProperty("java.vendor"));
				log("Java version: " + System.getProperty("java.version"));
				log("Operating System: " + System.getProperty("os.name"));
				log("OS architecture: " + System.getProperty("os.arch"));
				log("OS version: " + System.getProperty("os.version"));
			} catch (Throwable e) {
				// ignore
			}
		}
	}

	/**
	 * Prints the server version, only the first time this is called.
	 * 
	 * @param serverVersion
	 */
	public static void logServerVersionOnce(String serverVersion) {
		PrintStream stream = Log2.logStream;
		// The flag is set only when a stream exists, so a call made while logging is off does not
		// use up the single output.
		if (!serverVersionLogged && (stream != null)) {
			serverVersionLogged = true;
			stream.println(serverVersionPrefix + serverVersion);
		}
	}
	
	public static void setLogStream(PrintStream stream){
		logStream = stream;
	}
	public static PrintStream getLogStream(){
		return logStream;
	}
	
	/**
	 * Enables or disables the debug output.
	 */
	public static void setDebug(boolean b){
		debug = b;
	}
	
	/**
	 * Logs the help text of an error together with its detail, if there is a help text.
	 */
	static void logHelpText(String helpText, String detail){
		// Null or empty help text logs nothing; the detail is appended in parentheses, as in "help
		// (detail)".
		if (helpText != null && helpText.length() > 0) {
			debug(detail == null ? helpText : helpText + " (" + detail + ")");
		}
	}

	public static void printStackTrace(Throwable e){
		final PrintStream stream = Log2.logStream;
		if (stream != null) {
			e.printStackTrace(stream);
		}
	}



	//Preferences
	/**
	 * Preferences are defined per package
	 * Uses {@link Preferences#userNodeForPackage(java.lang.Class)} to access preferences store
	 */
	private static Preferences getPreferences() {
		// User-scope preferences keyed by the package of ViewerContainer.
		return Preferences.userNodeForPackage(ViewerContainer.class);
	}


	/**
	 * Get a node for a preferences key and value pair
	 * @param name
	 */
	private static Preferences getPreferencesNode(String name) {
		// node creates the child node if it does not exist yet.
		return getPreferences().node(name);
	}

	/**
	 * Accesses key value pairs in preferences store
	 * @param repositoryProfile
	 * @param key
	 * @param d
	 */ 
	public static String getSetting(String repositoryProfile, String key, String d) 
	{
	     try
	    {     
	    	 // Returns d when the key is missing, and also when preference access is denied.
	    	 return getPreferencesNode(repositoryProfile).get(key,d);
	    }
	     catch(AccessControlException ace)
	    {
	    	 Log2.logStream.println("Cannot access preferences");
	    }
	     
	    return d;
	}

	/**
	 * Accesses key value pairs in preferences store
	 * @param repositoryProfile
	 * @param key
	 * @param value
	 */
	public static void setSetting(String repositoryProfile, String key, String value) {
		try {
			Preferences pref = getPreferencesNode(repositoryProfile);
			// A null value removes the key; a missing key is left alone.
			if (value == null) {
				if (pref.get(key, null) != null) {
					pref.remove(key);
				}
			} else {
				pref.put(key, value);
			}
		}
		catch(AccessControlException ace)
	    {
	    	 Log2.logStream.println("Cannot access preferences");
	    }
	}
	 
	
	
	public static String getCcVersion() {
		return clientVersion;
	}

	public static String getProtocolVersion() {
		return protocolVersion;
	}

	public static void setVersions(String protocolVersion, String clientVersion) {
		// A null argument keeps the previously stored version.
		if (clientVersion != null) {
			Log2.clientVersion = clientVersion;
		}
		if (protocolVersion != null) {
			Log2.protocolVersion = protocolVersion;
		}
	}

	static Frame getHiddenFrame() {
		// addNotify creates the native peer without showing the frame; a frame that was disposed
		// gets a new peer instead of being replaced.
		if (hiddenFrame == null) {
			hiddenFrame = new Frame();
			hiddenFrame.addNotify();
			hiddenFrame.setBackground(Color.white);
		} else if (!hiddenFrame.isDisplayable()) {
			hiddenFrame.addNotify();
		}
		return hiddenFrame;
	}
	
	public static double getJavaVersion() {
		return javaVersion;
	}

	/**
	 * Executes the given runnable in the swing thread. If the current thread is the swing thread then the runnable is executed by
	 * the current thread.
	 * 
	 * @param runnable the code to execute.
	 * @throws InterruptedException if we're interrupted while waiting for the event dispatching thread to finish
	 *             excecuting {@code run}
	 * @throws java.lang.reflect.InvocationTargetException if an exception is thrown while running {@code run}
	 * @see java.awt.EventQueue#invokeAndWait(Runnable)
	 */
	static void invokeAndWait(final Runnable runnable) throws InterruptedException, InvocationTargetException {
		// EventQueue.invokeAndWait throws when called from the dispatch thread, so on that thread
		// the runnable runs directly.
		if (EventQueue.isDispatchThread()) {
			runnable.run();
		} else {
			EventQueue.invokeAndWait(runnable);
		}
	}


	static int getMenuShortcutKeyMask() {
		return Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
	}

	static boolean isViewerOutdated() {
		return viewerOutdated;
	}

	static void setViewerOutdated(boolean viewerOutdated) {
		// Logs only on the change from false to true, so repeated calls stay quiet.
		if (viewerOutdated && !Log2.viewerOutdated) {
			Log2.debug("Viewer could be outdated - report comes from a later protocol version: " + Log2.getProtocolVersion());
		}
		Log2.viewerOutdated = viewerOutdated;
	}

	public static boolean invokeDesktop(String method, Object url) throws Throwable {
		// A mailto address must be passed as a URI, since it is cast for Desktop.mail.
		if (url.toString().startsWith("mailto:")) {
			Desktop.getDesktop().mail((URI) url);
			return true;
		}
		// On non-Windows systems it calls Desktop.getDesktop().<method>(url) by reflection,
		// looking the method up by url's runtime class, such as "browse" with a URI. Any failure,
		// and any non-mailto call on Windows, gives false.
		if (Log2.getOsType() != 1) { // not on Windows
			try {
				Class<?> desktop = Class.forName("java.awt.Desktop");
				Object instance = desktop.getMethod("getDesktop").invoke(null);
				desktop.getMethod(method, url.getClass()).invoke(instance, url);
				return true;
			} catch (Throwable t) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Returns the type of the operating system: 1 for Windows, 2 for Mac and 0 for any other.
	 */
	public static int getOsType() {
		// Substring checks on os.name: "Windows 10" gives 1, "Mac OS X" gives 2, "Linux" gives 0;
		// a missing property ends in the catch and gives 0.
		int ostype = 0;
		try {
			String OS = System.getProperty("os.name");
			if (OS.indexOf("Win") != -1) {
				ostype = 1;
			} else if (OS.indexOf("Mac") != -1) {
				ostype = 2;
			} else {
				ostype = 0;
			}
		} catch (Exception ignore) {
		}
		return ostype;
	}

	public static void openBrowser(Object url) throws RuntimeException {
		int ostype = getOsType();
		String u = url.toString();
		Method m;
		final int MAX_LENGTH = 2048;
		try {
			if (u.length() > MAX_LENGTH) {
				// lastIndexOf searches backward from index 2048. If the last '%' is at 2046, the
				// cut is made at 2046 so a partial "%2" escape is not kept; if it is at 2000, or
				// there is none (-1), the cut is at 2048.
				int idx = u.lastIndexOf("%", MAX_LENGTH); // We do not cut in the middle of the escape char (...%26...)
				if (idx <= MAX_LENGTH - 3) {
					idx = MAX_LENGTH;
				}
				u = u.substring(0, idx);
			}

			switch (ostype) {
			case 1: // Windows
				Runtime.getRuntime().exec(new String[] { "rundll32", "url.dll,FileProtocolHandler", u });
				break;
			case 2: // Mac
				// waitFor blocks until open exits; a non-zero exit falls back to
				// FileManager.openURL by reflection.
				int processResult = Runtime.getRuntime().exec(new String[] { "open", u }).waitFor();
				if (processResult != 0) {
					m = Class.forName("com.apple.eio.FileManager").getDeclaredMethod("openURL", new Class[] { String.class });
					m.invoke(null, new Object[] { url });
				}
				break;
			default:
				// the first program that opens the location successfully, or still runs after one second, wins
				String[] browsers = new String[] { "gnome-open", "kfmclient exec", "sensible-browser", "x-www-browser",
						"firefox", "google-chrome", "opera", "konqueror", "epiphany", "netscape", "mozilla" };
				int count = 0;
				for (; count < browsers.length; count++) {
					try { // parse browser cmd line to array instance
						// Splitting on whitespace makes "kfmclient exec" two arguments; the URL is
						// added as one last argument, so spaces in it are not split.
						String[] cmdLine = browsers[count].split("\\s+");
						String[] cmdArray = new String[cmdLine.length + 1];
						System.arraycopy(cmdLine, 0, cmdArray, 0, cmdLine.length);
						cmdArray[cmdArray.length - 1] = u;

						Process process = Runtime.getRuntime().exec(cmdArray);
						// A browser still running after one second, or one that exits with 0, ends
						// the search; exitValue is only read after waitFor has returned true. If
						// every candidate fails, the method returns without an error.
						if (!process.waitFor(1, TimeUnit.SECONDS) || process.exitValue() == 0) {
							break;
						}
					} catch (Exception f) {
						// ignore failure of exec
					}
				}
				break;
			}
		} catch (Exception e) {
			try { // Last desperate try with the desktop handler
				// The Desktop attempt is made, but the exception is rethrown whether it succeeds
				// or not.
				Desktop.getDesktop().browse(new URI(u));
			} catch (Exception f) {
				// Ignore
			}
			throw new RuntimeException("The using the os specific fallback failed: ", e);
		}
	}

	public static void openMailUrl(URL url) {
		int ostype = getOsType();
		try {
			switch (ostype) {
			case 1: // Windows
				// exec(String) splits the command on whitespace, so the URL is one argument only
				// if it contains no spaces.
				Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url.toString());
				break;
			case 2: // Mac
				int processResult = Runtime.getRuntime().exec("open " + url.toString()).waitFor();
				if (processResult != 0) {
					// If open fails, the URL is handed to Mail.app explicitly.
					Runtime.getRuntime().exec("open /Applications/Mail.app " + url.toString());
				}
				break;
			default: // Linux or unknown platform
				String[] browsers = new String[] { "gnome-open " + url.toString(), "kfmclient exec " + url.toString(),
						"thunderbird " + url.toString(), "evolution " + url.toString() };
				String browser;
				int count = 0;
				for (; count < browsers.length; count++) {
					browser = browsers[count];
					try {
						// Unlike openBrowser, each candidate is waited for until it exits, and
						// only exit code 0 stops the loop.
						int processResult2 = Runtime.getRuntime().exec(browser).waitFor();
						if (processResult2 == 0) {
							break;
						}
					} catch (Exception f) {
						// ignore failure of exec
					}
				}
			}
		} catch (Exception e) {
			try { // Last desperate try with the desktop handler
				Desktop.getDesktop().mail(url.toURI());
			} catch (Exception f) {
				// Ignore
			}
			throw new RuntimeException("The using the os specific fallback failed: ", e);
		}
	}

	/**
	 * Returns a readable text for the given key stroke, the modifiers followed by "+" and the key.
	 * 
	 * @param keyStroke the key stroke, can be null
	 * @return the text, empty if the key stroke is null
	 */
	public static String getKeyStrokeText(KeyStroke keyStroke)
	{
		String accelText="";
		if (keyStroke!=null)
		{
			final int media = keyStroke.getModifiers();
			// For Ctrl+P this gives "Ctrl+" followed by "P"; the exact words come from KeyEvent
			// and depend on the locale.
			if (media>0)
				accelText= KeyEvent.getKeyModifiersText(media)+"+";
			final int key = keyStroke.getKeyCode();
			// Key code 0 means a typed-character stroke, so the character itself is shown.
			if (key!=0)
				accelText+= KeyEvent.getKeyText(key);
			else
				accelText+= keyStroke.getKeyChar();
		}
		return accelText;
	}

	/**
	 * Returns the cached font with the given id, or reads it from the document if it is not cached or does not fit.
	 */
	static Font loadCachedFont(ArrayList<FontSpec> fonts, int id, int reqStyle, ReportDocument document) {
		FontSpec fontSpec = null;
		// Font ids start at 1, so id 3 reads index 2 and needs at least three entries.
		if (fonts.size() >= id) {
			fontSpec = (FontSpec) fonts.get(id - 1);
		}
		// The cached font is reused only if its fit value is at least the requested style.
		if (fontSpec != null && fontSpec.fit >= reqStyle) {
			return fontSpec.font;
		} else {
			byte[] base64 = document.getFontData(id);
			if (base64 != null) {
				FontSpec newFontSpec = new FontRecordReader().read(base64);
				if (fontSpec == null) {
					// Appending puts the new font at index id-1 only when the list holds exactly
					// id-1 entries.
					fonts.add(newFontSpec);
				} else {
					// Replaces the entry at the same index so later lookups by id find the new
					// font.
					fonts.remove(fontSpec);
					fonts.add(id - 1, newFontSpec);
					Log2.debug("replacing font " + fontSpec.font.getName() + fontSpec.font.getStyle() + " with "
							+ newFontSpec.font.getName() + newFontSpec.font.getStyle());
				}
				return newFontSpec.font;
			} else {
				Log2.debug("Problems reading Font " + id);
				// The fallback font is not cached, so the next request tries the document again.
				return new Font("SansSerif", Font.PLAIN, 150);
			}
		}
	}
}
