package com.inet.report.html2;

import com.inet.lib.json.Json;
import com.inet.lib.layout2.IoUtils;
import com.inet.report.ReportException2;
import com.inet.report.ReportHelper;
import com.inet.report.ReportParameters;
import com.inet.report.biff.OutputBuffer;
import com.inet.report.image.PngConverter;
import com.inet.report.graphics.AbstractPageRenderer;
import com.inet.report.graphics.DocumentInfo;
import com.inet.report.graphics.GraphicsProvider;
import com.inet.report.graphics.LayoutSettings;
import com.inet.report.pagetree.LevelTreeBuilder;
import com.inet.report.pagetree.TreeBuilder;

import java.awt.Image;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

/**
 * This renderer implementation builds a structured HTML file for
 * browser usage.
 */
public class HtmlExporter extends AbstractPageRenderer {

  private static final boolean DEBUG_ENABLED = false;

  public final static boolean USE_CSS_CLASSES = true;
  private final static String URL_PREFIX = ",\"url\":\"";
  private final static int URL_PREFIX_LENGTH = URL_PREFIX.length();

  /** The structure responsible for building the page  */
  private final HtmlReportWriter layoutBuilder;

  /** set if user set "layout"="single" */
  private boolean singleLayout;

  /** set if user set "layout"="concat" */
  private boolean concatLayout;

  /** true if all following pages are written into one HTML page */
  private boolean multiPageMode;

  /** holds the current page HTML data */
  private final OutputBuffer htmlBuffer;

  /** collects the entries of the current output */
  private OutputBuffer pageOutput;

  /** optional directory name in HTML */
  private String reportName;

  /** Name of the group tree file JSON */
  private final static String GROUP_TREE_JSON = "0.json";

  /** Name of the group tree file JS */
  private final static String GROUP_TREE_SCRIPT = "0.js";

  /** Provides information about the fonts */
  private LayoutSettings formatInfo;

  /** The page number of the HTML document. */
  private int pageNumber;

  /** number of images/page */
  private int imageCounter;

  /** maps the image keys with the corresponding filenames */
  private HashMap<String, String> imageNames;

  /** group hierarchy tree */
  private TreeBuilder groupTree;
  
  /** parameters defined for the URL */
  private String initQuery;

  // cache page margins
  private int topMargin, leftMargin, bottomMargin, rightMargin;
  /** no definition */
  public static final int NOT_DEFINED = -1;
  private static final String SEPARATOR = "-";

  private static final String PNG = ".png";
  private static final String HTML = ".html";

  private int pageWidth, pageHeight;

  /**
   * Creates an instance of this class.
   * @param name report name added as a directory to the image links
   */
  public HtmlExporter(String name) {
    // A trailing ".rpt" is dropped, so "sales.rpt" becomes "sales". The check is case-sensitive,
    // so ".RPT" stays.
    if (name.endsWith(".rpt")) {
      name = name.substring(0, name.length() - 4);
    }

    this.reportName = name;
    htmlBuffer = new OutputBuffer();
    layoutBuilder = new HtmlReportWriter(this);

    // singleLayout is always false at this point. setProperties() later passes the real value
    // through setSingleLayout().
    formatInfo = new HtmlFontProvider(singleLayout);
    imageNames = new HashMap<String, String>();
  }

  @Override
  public void startDocument() throws ReportException2 {
    super.startDocument();
  }

  @Override
  public GraphicsProvider getRenderer() {
    return layoutBuilder;
  }

  @Override
  public void prepareOutput() throws ReportException2 {
    super.prepareOutput();
    // Once in multi-page mode, later pages keep the same output buffer, page number, image counter
    // and styles. Concat layout switches the mode on only after the first page has been set up.
    if (!multiPageMode) {
      pageOutput = new OutputBuffer();
      pageNumber++;
      imageCounter = 0;

      layoutBuilder.refresh();
      layoutBuilder.initStyles();
      if (concatLayout) {
        // we write a single page with everything concatenated
        // do this only after first page was dispatched
        multiPageMode = true;
      }
    }
  }

  @Override
  public void endPage() throws ReportException2 {
    super.endPage();
    // dispatch any pending output
    trace(null, ".........endPage..........");

    // In multi-page mode the page is only closed into the shared container. The HTML document is
    // written once, in endDocument().
    if (multiPageMode) {
      layoutBuilder.markSectionBase();
      layoutBuilder.flushContainer();
      layoutBuilder.closeRootDiv();
    } else {
      writePage();
    }
    layoutBuilder.setAutoBreak(false);
  }

  void writePage() {
    // dispatch any pending output
    layoutBuilder.flushContainer();
    layoutBuilder.closeRootDiv();

    // Pending content is flushed and the root div closed before the head and styles are written.
    htmlBuffer.print("<!DOCTYPE html>");
    writeNewLine(htmlBuffer);
    htmlBuffer.print("<html>");
    writeNewLine(htmlBuffer);
    htmlBuffer.print("<head>");
    writeNewLine(htmlBuffer);
    writeMetaTags();

    htmlBuffer.print("<style type=\"text/css\">");
    writeNewLine(htmlBuffer);
    layoutBuilder.writeStyles(htmlBuffer);
    writeNewLine(htmlBuffer);
    htmlBuffer.print("</style>");

    // IE8 fix
    OutputBuffer manStyle = layoutBuilder.getStyleBuffer();
    // The extra styles sit in a conditional comment that only IE 8 evaluates. The block is skipped
    // when that buffer is empty.
    if (manStyle != null && manStyle.size() != 0) {
      writeNewLine(htmlBuffer);
      this.htmlBuffer.print("<!--[if IE 8]>");
      writeNewLine(htmlBuffer);
      this.htmlBuffer.print("<style type=text/css>");
      writeNewLine(htmlBuffer);
      manStyle.writeTo(htmlBuffer);
      this.htmlBuffer.print("</style>");
      writeNewLine(htmlBuffer);
      this.htmlBuffer.print("<![endif]-->");
    }

    // PAGE JavaScript
    writeNewLine(htmlBuffer);
    htmlBuffer.print("<script type=\"text/javascript\">");
    // A failed resource read is logged and the page is still written, with whatever script was
    // copied.
    try {
      copyResource("viewer/events.js", htmlBuffer);
      copyResource("viewer/page.js", htmlBuffer);
    } catch (IOException e) {
      ReportHelper.error(e.getMessage());
    }
    htmlBuffer.print("</script>");
    htmlBuffer.print("</head>");

    writeNewLine(htmlBuffer);
    htmlBuffer.print("<body");
    htmlBuffer.print(" class=\"page" + pageNumber + "\">");
    writeNewLine(htmlBuffer);
    layoutBuilder.getMainBuffer().writeTo(htmlBuffer);
    layoutBuilder.flushBuffer(htmlBuffer, false, true);
    // The main buffer is cleared so the next page starts empty.
    layoutBuilder.getMainBuffer().reset();

    writeNewLine(htmlBuffer);
    htmlBuffer.print("</body>");
    writeNewLine(htmlBuffer);
    htmlBuffer.print("</html>");
    // For page 3 the entry is "3.html". pageOutput already holds that page's image entries, and -1
    // appends it as a new page.
    writeEntry(pageNumber + HTML, htmlBuffer.toByteArray(), pageOutput);
    emitPage(pageOutput, -1);
    htmlBuffer.reset();
    layoutBuilder.getStyleWriter().setInline(false); // prepare for next page
    layoutBuilder.resetGroupFlag();
    layoutBuilder.resetSection();
  }

  @Override
  public void endDocument() throws ReportException2 {
    // In multi-page mode the single concatenated page is written only here.
    if (multiPageMode) {
      writePage();
    }
    super.endDocument();

    String txt = groupTree != null ? groupTree.toJson2() : "[]";
    txt = removeUrls(txt);
    txt = buildGroupTreeJson(txt, pageNumber);

    // The last page's bytes were already emitted, so the buffer is emptied for the group tree
    // entries. It is null if no page was ever prepared.
    if (pageOutput == null) {
      pageOutput = new OutputBuffer();
    } else {
      pageOutput.setLength(0);
    }

    writeEntry(GROUP_TREE_JSON, ReportHelper.stringToBytes(txt), pageOutput);
    OutputBuffer groupJson = new OutputBuffer();
    // toJson() encodes the JSON text as a string literal, so the script assigns a string, for
    // example var groupTreeJson="{...}";
    groupJson.writeString("var groupTreeJson=");
    Json json = new Json();
    StringBuilder string = new StringBuilder();
    string.append(json.toJson(txt));
    groupJson.write(ReportHelper.stringToBytes(string.toString()));
    groupJson.writeString(";");
    writeEntry(GROUP_TREE_SCRIPT, groupJson.toByteArray(), pageOutput);

    // dispatch all page data as part of last page
    getPages().setGroupTree2(pageOutput.toByteArray());
  }

  @Override
  public void startPage(int width, int height, boolean breaks, int marginTop, int marginLeft, int marginBottom, int marginRight) {
    super.startPage(width, height, breaks, marginTop, marginLeft, marginBottom, marginRight);
    this.pageWidth = width;
    this.pageHeight = height;
    this.topMargin = marginTop;
    this.leftMargin = marginLeft;
    this.bottomMargin = marginBottom;
    this.rightMargin = marginRight;
  }

  String getPageNumberText() {
    return String.valueOf(pageNumber);
  }

  /**
   * With scaleUp the name is bare, for example "5.png"; otherwise it is "reportName/5.png".
   */
  String getImageFileName(int imageCount, boolean scaleUp) {
    String name = imageCount + PNG;
    if (!scaleUp) {
      // prefix with the report directory
      name = reportName + '/' + name;
    }
    return name;
  }

  /**
   * Passes the given data to the pages.
   *
   * @param data the byte data
   */
  void writeOutput(byte[] data) {
    getPages().setGroupTree2(data);
  }

  /**
   * Adds a new line.
   *
   * @param buffer the OutputBuffer
   */
  public static void writeNewLine(OutputBuffer buffer) {
    buffer.write('\n');
  }

  public int getPageHeight() {
    return pageHeight;
  }

  public int getDocumentHeight() {
    if (singleLayout || concatLayout) {
      // In single and concat layout the height covers the content's maximum y plus top and bottom
      // margins, but never less than the page height.
      int requiredHeight = layoutBuilder.getMaxY() + topMargin + bottomMargin;
      // even if the section has a size > actual content extend the page
      return Math.max(requiredHeight, pageHeight);
    }
    return pageHeight;
  }

  public int getPageWidth() {
    return pageWidth;
  }

  @Override
  public LayoutSettings getTableWriter() {
    return formatInfo;
  }

  private void writeMetaTags() {
    final DocumentInfo info = getContext();

    this.htmlBuffer.print("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>");
    if (info != null) {
      writeMeta("title", info.getTitle());
      writeMeta("keywords", info.getKeywords());
      writeMeta("subject", info.getSubject());
      writeMeta("template", info.getTemplate());
      writeMeta("comments", info.getCompany());
      writeDateMeta("createTime", info.getCreated2());
      writeMeta("generator", "i-net Clear Reports");
    }
  }

  private void writeMeta(String key, String value) {
    // Null, empty or whitespace-only values produce no meta tag.
    if (value == null || value.trim().length() == 0) {
      return;
    }
    this.htmlBuffer.print("<meta name=\"" + key + "\" content=\"" + escapeAttribute(value) + "\" />");
    writeNewLine(this.htmlBuffer);
  }

  /** Escapes the characters that would end or break an HTML attribute value. */
  private static String escapeAttribute(String value) {
    // "&" is replaced first so the entities added by the later replacements are not escaped again.
    return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
  }

  private void writeDateMeta(String key, Date value) {
    if (value == null) {
      return;
    }
    // The timestamp uses the JVM's default time zone and carries no offset.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    writeMeta(key, dateFormat.format(value));
  }

  /**
   * Stores the image as PNG entry in the page output. The name of the image
   * is based on a sequential counter value.
   *
   * @param hashKey the hashKey associated with this image
   * @param image the image
   * @return the name of the stored PNG image
   */
  String registerImage(String hashKey, Image image) {
    // Names are cached by hashKey for the whole document, since the map is never cleared. A null
    // hashKey is never cached, so each such call stores a new PNG.
    String ret = hashKey != null ? imageNames.get(hashKey) : null;
    if (ret == null) {
      // create a new image
      if (image == null) {
        // A missing image with no cached name yields an empty name.
        return "";
      }

      byte[] data = PngConverter.toPngBytes(image);
      // If PNG conversion returns null, nothing is stored and null is returned. The third image on
      // page 2 is named "2-3.png", because the counter restarts per page.
      if (data != null) {
        ret = String.valueOf(pageNumber) + SEPARATOR + ++imageCounter + PNG;
        writeEntry(ret, data, pageOutput);

        if (initQuery != null) {
          // With a query set, the result becomes "2-3.png?init=htm&...&page=2-3.png". This full
          // link is what gets cached.
          ret = ret + initQuery + ret;
        }
        if (hashKey != null) {
          imageNames.put(hashKey, ret);
        }
      }
    }
    return ret;
  }

  private void emitPage(OutputBuffer httmlBuffer, int number) {
    // -1 appends a new page; any other number replaces the page at that index.
    if (number == -1) {
      getPages().setGroupTree2(httmlBuffer.toByteArray());
    } else {
      getPages().setPageData2(httmlBuffer.toByteArray(), number);
    }
  }

  /* Writes a named entry: length and bytes of the name, then length and bytes of the data. */
  private static void writeEntry(String filename, byte[] entryData, final OutputBuffer pageOutput) {
    byte[] filenameBytes = ReportHelper.stringToBytes(filename);
    // Each entry is a length-prefixed name followed by length-prefixed data. Readers must use the
    // same writeInverseInt encoding for both lengths.
    pageOutput.writeInverseInt(filenameBytes.length);
    pageOutput.write(filenameBytes);
    pageOutput.writeInverseInt(entryData.length);
    pageOutput.write(entryData);
  }

  @Override
  public void setProperties(Properties properties) {
    super.setProperties(properties);
    if (properties == null) {
      if (ReportHelper.isDebug()) {
        ReportHelper.debug("html export: user properties not defined");
      }
    } else {
      final String singleValue = properties.getProperty("layout");
      if (singleValue != null) {
        // Only "single" and "concat" are recognised. Any other layout value leaves both flags
        // unchanged.
        if (singleValue.equals("single")) {
          singleLayout = true;
          ((HtmlFontProvider) formatInfo).setSingleLayout(singleLayout);
          layoutBuilder.enableGroupSection();
        } else if (singleValue.equals("concat")) {
          concatLayout = true;
          layoutBuilder.enableGroupSection();
        }
      }

      // extract all parameters to add them to the image links.
      if (reportName.length() == 0) {
        // The query is built only for an unnamed report, where image links carry it instead of a
        // directory.
        String values = ReportParameters.toQueryStringUnsorted(properties);
        initQuery = "?init=htm&" + values + "&page=";
      }
    }
  }

  private String buildGroupTreeJson(String content, int pageCount) {
    StringBuilder sb = new StringBuilder();
    sb.append("{\"grouptreeData\":");
    if (content != null) {
      sb.append(content);
    }
    sb.append(',');
    sb.append(" \"pageCount\":");
    sb.append('"');
    sb.append(String.valueOf(pageCount));
    sb.append('"');

    // With 15 twips per pixel and 566.92914 twips per centimetre, a 12240-twip width gives 816 px
    // and round(215.9) = 216 mm.
    final float pixelFactor = 15.0F;  // twips per pixel
    final int width = Math.round(pageWidth / pixelFactor);
    int cmheight = Math.round(pageHeight / pixelFactor);
    final float cmFactor = 566.92914F; // twips per centimeter
    final int printWidth = Math.round(pageWidth / cmFactor * 10);
    int printHeight = Math.round(pageHeight / cmFactor * 10);

    // In single and concat layout both heights are raised to cover the content's maximum y plus
    // margins.
    if (singleLayout || concatLayout) {
      final int printHeight2 = layoutBuilder.getMaxY() + topMargin + bottomMargin;
      cmheight = Math.max(Math.round(printHeight2 / pixelFactor), cmheight);
      printHeight = Math.max(Math.round(printHeight2 / cmFactor * 10), printHeight);
    }

    // The page size is written in pixels, the print size in millimeters and the margins in centimeters.
    sb.append(',');
    sb.append(" \"page\":{\"width\":\"");
    sb.append(String.valueOf(width));
    sb.append('"');
    sb.append(',');
    sb.append(" \"height\":\"");
    sb.append(String.valueOf(cmheight));
    sb.append('"');
    sb.append(',');
    sb.append(" \"print\":{\"width\":\"");
    sb.append(String.valueOf(printWidth));
    sb.append("mm\"");
    sb.append(',');
    sb.append(" \"height\":\"");
    sb.append(String.valueOf(printHeight));
    sb.append("mm\"");

    sb.append(',');
    sb.append(" \"margin\":{\"left\":\"");
    // Margins are unrounded floats, so 1440 twips gives about 2.54 cm.
    sb.append(String.valueOf(leftMargin / cmFactor));
    sb.append("cm\"");
    sb.append(',');
    sb.append(" \"right\":\"");
    sb.append(String.valueOf(rightMargin / cmFactor));
    sb.append("cm\"");
    sb.append(',');
    sb.append(" \"bottom\":\"");
    sb.append(String.valueOf(bottomMargin / cmFactor));
    sb.append("cm\"");
    sb.append(',');
    sb.append(" \"top\":\"");
    sb.append(String.valueOf(topMargin / cmFactor));
    sb.append("cm\"");
    // These braces close margin, then print, then page, in that nesting order.
    sb.append('}');
    sb.append('}');

    sb.append('}');

    final DocumentInfo info = getContext();
    if (info != null) {
      sb.append(',');
      sb.append("\"title\":");
      Json json = new Json();
      sb.append(json.toJson(info.getTitle()));

      String[] formats = info.getCategories();
      if (formats != null && formats.length > 0) {
        sb.append(',');
        sb.append("\"enabledFormats\":");
        sb.append(json.toJson(formats));
      }
    }

    // Without a page container the flag is "false". Both flags are written as strings.
    String pvalue = (getPages() != null && getPages().isPageLimitExceeded()) ? "true" : "false";
    sb.append(',');
    sb.append("\"isPageLimitExceeded\":\"");
    sb.append(pvalue);
    sb.append('"');

    if (info != null) {
      boolean allowPrint = info.isEncrypted();
      sb.append(',');
      sb.append("\"permissions\":{");
      sb.append("\"").append("allowPrint").append("\"");
      sb.append(':');
      sb.append("\"").append(Boolean.toString(allowPrint)).append("\"");
      sb.append('}');
    }

    sb.append('}');
    return sb.toString();
  }

  /**
   * Trace method
   * @param id the id
   * @param text the info text
   */
  public static void trace(String id, String text) {
    // The flag is a compile-time constant, so tracing always returns here. Callers still build
    // their argument strings.
    if (!DEBUG_ENABLED) {
      return;
    }
    if (id != null) {
      System.out.println("ID:" + id + "   " + text);
    } else {
      System.out.println("   " + text);
    }
  }

  TreeBuilder getGroupTree() {
    if (this.groupTree == null) {
      this.groupTree = new LevelTreeBuilder();
    }
    return this.groupTree;
  }

  int getLeftMargin() {
    return leftMargin;
  }

  int getTopMargin() {
    return topMargin;
  }

  int getRightMargin() {
    return rightMargin;
  }

  int getBottomMargin() {
    return bottomMargin;
  }

  static void copyResource(String name, OutputBuffer out) throws IOException {
    URL url = HtmlExporter.class.getResource(name);
    // The warning is only logged when warning output is enabled.
    if (url == null && ReportHelper.isWarning()) {
      ReportHelper.warn("resource: " + name + " not found");
    }
    out.write(IoUtils.readUrlBytes(url));
  }

  private String removeUrls(String txt) {
    StringBuilder sb = new StringBuilder();

    // Starting at -6 makes the first search begin at 0. Only entries with an empty URL are
    // removed, so {"a":1,"url":""} becomes {"a":1}.
    int pos = -6;
    int start = 0;
    while ((pos = txt.indexOf(URL_PREFIX, pos + 6)) != -1) {
      int newPos = pos + URL_PREFIX_LENGTH;
      if (newPos < txt.length() && txt.charAt(newPos) == '"') {
        sb.append(txt.substring(start, pos));
        start = newPos + 1;
      }
    }
    // When nothing matched, the original text is returned unchanged.
    if (start != 0) {
      sb.append(txt.substring(start, txt.length()));
      txt = sb.toString();
    }
    return txt;
  }

}
