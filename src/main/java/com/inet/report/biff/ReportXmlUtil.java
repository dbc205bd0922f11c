/*
 * Supports report import with static helpers that share no state. It resolves a picture or report
 * reference against the report's location and accepts the URL only if its content is detected as a
 * report. It normalizes file type codes and reads type and layout attributes from SAX attributes
 * into sections and elements. It turns a ";;"-separated connection string into a datasource
 * configuration, maps RTF charset codes to Java charset names, and checks for installed framework
 * version folders. parseBounds feeds applyBounds, and applyDataSource hands file-based sources to
 * createAccessDataSource. Both look a configuration up by name first, so an already registered
 * name wins over the parsed settings.
 */
package com.inet.report.biff;

import com.inet.report.AbstractSection;
import com.inet.report.Datasource;
import com.inet.report.ReportContainer;
import com.inet.report.ReportElement2;
import com.inet.report.ReportHelper;
import com.inet.report.ReportXmlWriter;
import com.inet.report.config.datasource.DataSourceConfig;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.export.ElementHandler;
import com.inet.report.export.ReportTag;
import com.inet.report.permission.AccessDeniedException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.xml.sax.Attributes;

import com.inet.lib.layout2.IoUtils;
import com.inet.lib.layout2.UrlUtils;

/**
 * Helper methods used while importing reports. This class should not be used directly.
 */
public final class ReportXmlUtil {

  /**
   * The symbol charset
   */
  public static final int SYMBOL_CHARSET = 2;

  /**
   * RTF font charset codes used by getCharsetName. Codes without a case there map to Cp1252.
   */
  private static final int ANSI_CHARSET = 0;
  private static final int MAC_CHARSET = 77;
  private static final int JOHAB_CHARSET = 130;
  private static final int GREEK_CHARSET = 161;
  private static final int TURKISH_CHARSET = 162;
  private static final int HEBREW_CHARSET = 177;
  private static final int ARABIC_CHARSET = 178;
  private static final int BALTIC_CHARSET = 186;
  private static final int RUSSIAN_CHARSET = 204;
  private static final int THAI_CHARSET = 222;
  private static final int EASTEUROPE_CHARSET = 238;

  /**
   * Position and size values
   */
  public enum LayoutAttribute {
    /**
     * These constant names are used as XML attribute names through name(), so renaming one changes
     * which attribute is read.
     */
    x_position, y_position, width, height, x2_position, y2_position;
  }

  /**
   * Static helpers only; never instantiated.
   */
  private ReportXmlUtil() {
  }

  /**
   * Returns the resolved URL.
   * 
   * @param report
   *          the report to resolve the URL
   * @param pictureURL
   *          the URL to resolve
   * @return the fully resolved URL or null
   */
  public static @Nullable URL resolveUrl(String report, String pictureURL) {
    // A null or empty picture reference means there is nothing to resolve.
    if (pictureURL == null || pictureURL.length() == 0) {
      return null;
    }

    URL url = null;
    try {
      // With no report location, the picture reference must be a complete URL on its own, or
      // resolution ends with null.
      if (report == null) {
        url = new URL(pictureURL);
      } else {
        // A relative picture reference resolves against the report URL; an absolute one replaces
        // it.
        url = new URL(new URL(report), UrlUtils.toRawPath(pictureURL));
      }
    } catch (MalformedURLException exp) {
      if (ReportHelper.isDebug()) {
        ReportHelper.debug("Could not create URL from '" + report + "' and '" + pictureURL + "' : " + exp);
      }
      if (report == null) { // can happen only if pictureURL is malformed
        return null;
      }
      // Fallback when the relative form is rejected: the two strings are joined as they are, so
      // the report string must end with a separator for the result to point next to it.
      try {
        url = new URL(report + pictureURL);
      } catch (MalformedURLException exp2) {
        if (ReportHelper.isDebug()) {
          ReportHelper.debug("Could not create URL from '" + report + pictureURL + "' : " + exp2);
        }
        return null;
      }
    }

    InputStream in = null;
    try {
      // The connection is really opened and read below, so resolving contacts the target rather
      // than only checking the URL's syntax.
      URLConnection urlConnection = url.openConnection();
      if (urlConnection instanceof HttpURLConnection) {
        HttpURLConnection httpConnection = (HttpURLConnection)urlConnection;
        // Connecting and reading are each capped at 3 seconds so an unreachable host cannot stall
        // the import. Only HTTP connections get these limits.
        httpConnection.setConnectTimeout(3000);
        httpConnection.setReadTimeout(3000);
      }
      in = urlConnection.getInputStream();
      // The stream is read only to detect the file type and closed at once. From here on, in only
      // marks whether the URL is accepted.
      int fileType = ReportHelper.detectStreamFileType(in);
      in.close();
      // Type 0 means the content is not a report, so the URL is rejected.
      if (fileType == 0) {
        ReportHelper.warn("Open okay but this is not a report file: " + url);
        in = null;
      }
    } catch (AccessDeniedException exp) {
      // An access denial still returns the URL, without any type check. Any other failure returns
      // null.
      return url;
    } catch (Throwable exp) {
      in = null;
      if (ReportHelper.isDebug()) {
        ReportHelper.debug("Could not open: " + url);
      }
    }
    return in == null ? null : url;
  }

  /**
   * Returns the file type from an URL. The type depend on reading some bytes at the begin of the stream.
   * 
   * @param url
   *          the URL
   * @return the file type
   * @throws IOException
   *           if the URL is not accessible
   */
  public static int getFileType(URL url) throws IOException {
    // Read failures surface as IOException; detection works on the bytes read from the URL.
    byte[] bytes = IoUtils.readUrlBytes(url);
    // The whole content is read into memory before detection, unlike resolveUrl, which works on
    // the open stream.
    return ReportHelper.detectFileType(bytes);
  }

  /**
   * Maps file types that are handled alike to one type.
   * 
   * @param type
   *          the old file type
   * @return the new file type
   */
  public static int normalizeType(int type) {
    // -1 must pass through before the below-6 check, which would otherwise turn it into 6.
    if (type == -1) {
      return -1;
    }
    // all types below 6 are handled as 6
    if (type < 6) {
      return 6;
    }
    // 12 and 13 are handled as 11
    if (type == 13 || type == 12) {
      return 11;
    }
    // Example: 2 gives 6, 12 and 13 give 11, and 7 or 11 come back unchanged.
    return type;
  }

  /**
   * Returns the code of a recognized type in the "type" attribute of an XML tag.
   * 
   * @param attributes
   *          the XML attributes
   * @return the code or -1 if the attribute is missing or can not be read
   */
  public static int parseTypeAttribute(@Nonnull Attributes attributes) {
    // Stays -1 when the attribute is missing or lookupCode throws.
    int type = -1;
    try {
      // The attribute holds text that lookupCode turns into the numeric code; a missing attribute
      // skips the lookup and keeps -1.
      String typeStr = attributes.getValue("type");
      if (typeStr != null) {
        type = ReportXmlWriter.lookupCode(typeStr);
      }
    } catch (Exception exp) {
      // ignore
    }
    return type;
  }

  /**
   * Apply {@link LayoutAttribute#width} and {@link LayoutAttribute#height} of the part to a ReportPart.
   * 
   * @param part
   *          the current ReportPart
   * @param container
   *          the parent container
   * @param attributes
   *          the XML attributes
   */
  public static void applySize(@Nonnull ElementHandler part, @Nonnull ReportTag container,
                               @Nonnull Attributes attributes) {
    // Missing or unparsable sizes stay 0. A bad width stops parsing, so height then stays 0 even
    // if it is valid.
    int width = 0;
    int height = 0;
    try {
      // The attribute names come from the enum constant names, so the XML must use "width" and
      // "height" literally.
      String attribWidth = attributes.getValue(LayoutAttribute.width.name());
      if (attribWidth != null) {
        width = Integer.parseInt(attribWidth);
      }
      String attribHeight = attributes.getValue(LayoutAttribute.height.name());
      if (attribHeight != null) {
        height = Integer.parseInt(attribHeight);
      }
    } catch (Exception exp) {
      // ignore
    }
    // Only a Section container takes the size, and part must then be a ReportContainer. For other
    // containers the attributes are ignored.
    switch (container) {
    case Section:
      ((ReportContainer)part).setWidth(width);
      ((ReportContainer)part).setHeight(height);
      break;
    }
  }

  /**
   * Returns the bounds of the attributes with theLayoutAttribute.x/y/width/height
   * 
   * @param attributes
   *          the XML attributes
   * @return a int[4] with x/y/width/height
   */
  public static int[] parseBounds(Attributes attributes) {
    // Order is x, y, width, height, and absent values are 0. Parsing stops at the first bad
    // number: width="abc" keeps x and y but leaves width and height 0.
    int[] bounds = new int[4];
    try {
      String tmpStr = null;
      if ((tmpStr = attributes.getValue(LayoutAttribute.x_position.name())) != null) {
        bounds[0] = Integer.parseInt(tmpStr);
      }
      if ((tmpStr = attributes.getValue(LayoutAttribute.y_position.name())) != null) {
        bounds[1] = Integer.parseInt(tmpStr);
      }
      if ((tmpStr = attributes.getValue(LayoutAttribute.width.name())) != null) {
        bounds[2] = Integer.parseInt(tmpStr);
      }
      if ((tmpStr = attributes.getValue(LayoutAttribute.height.name())) != null) {
        bounds[3] = Integer.parseInt(tmpStr);
      }
    } catch (Exception e) {
      // ignore
    }
    // The array is always of length 4 and never null, even when every attribute is missing or the
    // first one is unparsable.
    return bounds;
  }

  /**
   * Apply the {@link LayoutAttribute} to a report element
   * 
   * @param element
   *          the report element
   * @param attributes
   *          the XML attributes
   */
  public static void applyBounds(ReportElement2 element, Attributes attributes) {
    // All four values are set even when they are 0, so a missing attribute resets the element's
    // coordinate or size to 0 rather than keeping its old value.
    int[] bounds = parseBounds(attributes);
    element.setX(bounds[0]);
    element.setY(bounds[1]);
    element.setWidth(bounds[2]);
    element.setHeight(bounds[3]);
    // Right and bottom edges exist only on sections and are read after the common bounds. A bad x2
    // leaves y2 unset.
    if (element instanceof AbstractSection) {
      try {
        String tmpStr = null;
        // Only sections read x2_position and y2_position; other elements ignore them even when
        // present.
        if ((tmpStr = attributes.getValue(LayoutAttribute.x2_position.name())) != null) {
          ((AbstractSection)element).setRightX(Integer.parseInt(tmpStr));
        }
        if ((tmpStr = attributes.getValue(LayoutAttribute.y2_position.name())) != null) {
          ((AbstractSection)element).setBottomY(Integer.parseInt(tmpStr));
        }
      } catch (Exception e) {
        // ignore
      }
    }
  }

  /**
   * Returns true if all values are not negative
   * 
   * @param values
   *          int array
   * @return true if all are non negative
   */
  public static boolean allNonNegative(int[] values) {
    // An empty array counts as all non-negative.
    for (int i = 0; i < values.length; i++) {
      // Zero passes and only values below 0 fail, so {0, 5, -1} gives false and {0, 0} gives true.
      if (values[i] < 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * Applies the database connection settings to a datasource.
   * 
   * @param connectionInfo
   *          the connection settings as key=value entries separated by ";;"
   * @param dataSource
   *          the datasource.
   * @param url
   *          the report location
   */
  public static void applyDataSource(@Nonnull String connectionInfo, @Nonnull Datasource dataSource,
                                     @Nonnull URL url) {
    Properties properties = new Properties();
    // Splits on exactly two semicolons not followed by a third, so a run of three keeps one with
    // the previous value: "a=1;;;b=2" gives "a=1;" and "b=2".
    String[] entries = connectionInfo.split("(;){2}(?!;)");
    for (String entry : entries) {
      // Entries without '=' or starting with '=' are dropped. The value is everything after the
      // first '=', so it may itself contain '='.
      int pos = entry.indexOf('=');
      if (pos > 0) {
        properties.put(entry.substring(0, pos), entry.substring(pos + 1));
      }
    }
    String classType = properties.getProperty("Use JDBC");
    // The flag may be "-1" or "True" in any case. Anything else, including a missing flag, takes
    // the non-JDBC path.
    if ("-1".equals(classType) || "True".equalsIgnoreCase(classType)) { // JDBC connection
      // The connection URL is needed when no JNDI name is given, and it also becomes the URL of a
      // newly built configuration.
      String url2 = properties.getProperty("Connection URL");
      String name = properties.getProperty("JNDI Datasource Name");
      // Without a JNDI name the connection URL names the configuration: "jdbc:odbc:x" becomes
      // "odbc:x", and URLs of 5 characters or fewer are used whole.
      if (name == null || name.length() == 0) {
        if (url2.length() > 5) { // strip the "jdbc:" prefix
          name = url2.substring(5);
        } else {
          name = url2;
        }
      }
      DataSourceConfig conf = null;
      // An existing configuration of that name is reused unchanged. The parsed settings only fill
      // a new one.
      if (!DataSourceConfigurationManager.exists(name)) {
        conf = new DataSourceConfig(name);
        conf.setUrl(url2);
        conf.setDriverClassName(properties.getProperty("Database Class Name"));
        conf.setUser(properties.getProperty("User ID"));
        String passwordStr = properties.getProperty("Password");
        conf.setPassword(passwordStr);
        // The password is marked for saving only when it is non-empty.
        conf.setSavePassword(passwordStr != null && passwordStr.length() > 0);
        String catalog = properties.getProperty("Database");
        // An empty Database value leaves the catalog of the new configuration untouched instead of
        // setting it to an empty string.
        if (catalog != null && catalog.length() > 0) {
          conf.setCatalog(catalog);
        }
      } else {
        conf = DataSourceConfigurationManager.getConfiguration(name, 3);
      }
      // The configuration is set on both branches, either the new one or the registered one, so
      // the JDBC path always replaces the datasource's configuration.
      dataSource.setConfiguration(conf);
    } else {
      String type = properties.getProperty("PreQEServerType");
      // The file name comes from PreQEServerName here. Otherwise it comes from Database Name, but
      // only when the datasource is named dao.dll.
      if ("pdbdao.dll".equalsIgnoreCase(type)) {
        // The server name is taken as the database file name; createAccessDataSource resolves it
        // against the report location when it contains no ':'.
        String name = properties.getProperty("PreQEServerName");
        dataSource.setConfiguration(createAccessDataSource(properties, url, name));
      } else {
        // In any other case the datasource keeps its current configuration.
        String oDataSourceName = dataSource.getDataSourceName();

        String name = properties.getProperty("Database Name");
        if ("dao.dll".equalsIgnoreCase(oDataSourceName)) {
          if (name != null) {
            // A dao.dll datasource without a Database Name entry keeps its current configuration.
            dataSource.setConfiguration(createAccessDataSource(properties, url, name));
          }
        }
      }
    }

  }

  /**
   * Builds or reuses a configuration keyed by name. The lookup uses the name as given, before any
   * path resolution.
   */
  private static DataSourceConfig createAccessDataSource(Properties properties, URL url, String name) {
    DataSourceConfig conf;
    if (!DataSourceConfigurationManager.exists(name)) {
      conf = new DataSourceConfig(name);
      // The {file} placeholder matches the "file" property set below.
      conf.setUrl("jdbc:odbc:Driver={Microsoft Access Driver (*.mdb)};DBQ={file};");
      // A name containing ':', such as a drive letter or a URL, is kept as is. If resolution
      // fails, the name also stays unchanged.
      try {
        // a name without ':' is resolved relative to the report location
        if (name.indexOf(':') < 0) {
          // Example: report file:/r/a.rpt and name db.mdb give a local file for /r/db.mdb, and
          // getSchemeSpecificPart turns escapes such as %20 back into characters.
          name = new File(new URL(url, name).toURI().getSchemeSpecificPart()).toString();
        }
      } catch (Throwable th) {
        // ignore
      }
      // The resolved path fills the {file} placeholder of the URL, while the configuration itself
      // stays registered under the unresolved name.
      conf.setProperty("file", name);
      conf.setDriverClassName("sun.jdbc.odbc.JdbcOdbcDriver");
      // This path reads the key UserId, unlike the JDBC path, which reads User ID.
      conf.setUser(properties.getProperty("UserId"));
      // The password is never stored for these configurations; only the user id is taken over.
      conf.setSavePassword(false);
    } else {
      conf = DataSourceConfigurationManager.getConfiguration(name, 3);
    }
    return conf;
  }

  /**
   * Maps an RTF charset code to a Java charset name
   * 
   * @param charSet
   *          the charset code
   * @return the charset name
   */
  public static String getCharsetName(int charSet) {
    // Example: RUSSIAN_CHARSET (204) gives Cp1251, and both ANSI_CHARSET (0) and SYMBOL_CHARSET
    // (2) give Cp1252.
    switch (charSet) {
    case MAC_CHARSET:
      return "MacCentralEurope";
    case JOHAB_CHARSET:
      return "Johab";
    case GREEK_CHARSET:
      return "Cp1253";
    case TURKISH_CHARSET:
      return "Cp1254";
    case HEBREW_CHARSET:
      return "Cp1255";
    case ARABIC_CHARSET:
      return "Cp1256";
    case BALTIC_CHARSET:
      return "Cp1257";
    case RUSSIAN_CHARSET:
      return "Cp1251";
    case THAI_CHARSET:
      return "MS874";
    case EASTEUROPE_CHARSET:
      return "Cp1250";
    // Unknown codes, SYMBOL_CHARSET among them, fall back to Cp1252 like ANSI.
    default:
    case ANSI_CHARSET:
      return "Cp1252";
    }
  }

  /**
   * Returns true if the .NET Frameworks installed on the target machine has atleast this version installed
   * 
   * @param version
   *          Version code like 4 for .NET 4
   * @return <code>true</code> framework version found
   */
  public static boolean hasFrameworkVersion(int version) {
    try {
      // Looks for version directories under %WINDIR%\Microsoft.NET\Framework. Any failure while
      // checking yields false.
      String path = System.getenv("WINDIR") + "\\Microsoft.NET\\Framework";
      File f = new File(path);
      if (!(f.exists() && f.isDirectory())) {
        return false;
      }
      FilenameFilter fileFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
          // An entry counts only when its name starts with 'v' and contains a dot, so a name like
          // v4.0.30319 passes and one like Config does not.
          return name.startsWith("v") && dir.isDirectory() && name.contains(".");
        }
      };
      File[] listFiles = f.listFiles(fileFilter);
      // Any single entry at or above the requested version is enough, so the listing order does
      // not change the result.
      for (File file : listFiles) {
        String name = file.getName();
        // The major version is the text between the leading 'v' and the first '.', e.g.
        // "v4.0.30319" gives 4. A name whose part is not a number ends the whole search with
        // false.
        if (Integer.valueOf(name.substring(1, name.indexOf('.'))).intValue() >= version) {
          return true;
        }
      }
    } catch (Throwable t) {
      return false;
    }
    // Reached when no entry qualifies, including when the folder holds no matching names.
    return false;
  }

  /**
   * @param type
   *          format type
   * @param formatFlag
   *          the format flag
   * @return the writer id or 0
   */
  public static int mapCode(int type, int formatFlag) {
    // Types 1 to 3 need formatFlag 0 or 1, each giving its own id. Type 4 ignores the flag.
    // Everything else gives 0.
    int id;
    switch (type) {
    case 1: {
      // Example: type 1 with flag 0 gives 26 and with flag 1 gives 25, while type 1 with flag 5
      // gives 0.
      switch (formatFlag) {
      case 0:
        id = 26;
        break;
      case 1:
        id = 25;
        break;
      default:
        id = 0;
        break;
      }
      break;
    }
    case 2: {
      switch (formatFlag) {
      case 0:
        id = 29;
        break;
      case 1:
        id = 28;
        break;
      default:
        id = 0;
        break;
      }
      break;
    }
    case 3: {
      switch (formatFlag) {
      case 0:
        id = 32;
        break;
      case 1:
        id = 31;
        break;
      default:
        id = 0;
        break;
      }
      break;
    }
    case 4: {
      id = 34;
      break;
    }
    default: {
      id = 0;
      break;
    }
    }
    // Every branch assigns id, so the result is never left undefined and defaults to 0.
    return id;
  }
}
