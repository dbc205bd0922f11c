package com.inet.report.biff;

/**
 * Constants and utils for XML based classes.
 */
@SuppressWarnings( "javadoc" )
public class XmlUtil {

  /**
   * Escapes (incomplete) the content of a string so that it can be used in
   * an XML text or attribute value.
   * <p><b>ONLY USE FOR FINAL VALUE! MUST NOT BE APPLIED TWICE TO THE SAME OBJECT (would corrupt the output)</b></p>
   * 
   * @param value    The string to escape.
   * @return         The escaped string.
   */
  public static String escape(String value) {
    // null is returned unchanged.
    if (value == null) {
      return null;
    }

    // The capacity is only a starting size; each escaped character adds several chars to the
    // output.
    StringBuffer sb = new StringBuffer(value.length());

    for (int i = 0; i < value.length(); i++) {
      switch (value.charAt(i)) {
      // All five XML markup characters become numeric character references, which are valid in
      // both text and attribute values.
      case '>':
        sb.append("&#62;");
        break;
      case '<':
        sb.append("&#60;");
        break;
      case '\'':
        sb.append("&#39;");
        break;
      case '"':
        sb.append("&#34;");
        break;
      case '&':
        sb.append("&#38;");
        break;

      // CR and LF are encoded so they survive attribute value normalization, which would otherwise
      // turn them into spaces.
      case '\r':
        sb.append("&#13;");
        break;
      case '\n':
        sb.append("&#10;");
        break;

      default:
        // Every other char, surrogate halves included, is copied unchanged.
        sb.append(value.charAt(i));
        break;
      }
    }

    return sb.toString();
  }

  /**
   * Bracket an XML element.
   */
  public static final String LT            = "<";
  public static final String GT            = ">";

  /**
   * XML Special characters.
   */
  public static final String SLASH         = "/";
  public static final String NEWLINE       = "\n";
  public static final String SPACE         = " ";
  public static final String COLON         = ":";
  public static final String DOT           = ".";
  public static final String COMMA         = ",";
  /**
   * The comment start begins with two spaces of indent.
   */
  public static final String COMMENT_START = "  " + XmlUtil.LT + "!-- ";
  public static final String COMMENT_END   = " --" + XmlUtil.GT;
  /**
   * Text inside a CDATA section must not contain the CDATA_END sequence.
   */
  public static final String CDATA_START   = XmlUtil.LT + "![CDATA[";
  public static final String CDATA_END     = "]]" + XmlUtil.GT;
  public static final String QUESTION      = "?";
}
