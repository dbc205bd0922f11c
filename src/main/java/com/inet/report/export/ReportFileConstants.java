package com.inet.report.export;

import java.io.File;
import java.io.FileFilter;

/**
 * Contains constants and the file filter used to read the report file format.
 */
public interface ReportFileConstants {

    /**
     * Date format of the dates in the Report file meta.xml.
     */
    public static final String             DATE_PATTERN      = "yyyy-MM-dd hh:mm:ss a";

    /**
     * standard xml file header.
     */
    public static final String             XML_HEADER        = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

    /**
     * The mime type of a Report file.
     */
    public static final String             MIME_TYPE         = "application/crystalclear.report";

    /**
     * The separator of entry names
     */
    public static final String             SEP               = "/";

    /**
     * The META-INF directory name in a Report file
     */
    public static final String             META_INF          = "META-INF";

    /**
     * The manifest name in a Report file directory
     */
    public static final String             MANIFEST_NAME     = "manifest.xml";

    /**
     * The Thumbnail directory name in a Report file
     */
    public static final String             THUMBNAILS_DIR    = "Thumbnails";

    /**
     * The Thumbnail picture name in a Report file
     */
    public static final String             THUMBNAIL_NAME    = "thumbnail.png";

    /**
     * The Pictures directory name in a Report file and all sub directories
     */
    public static final String             PICTURES_DIR      = "Pictures";

    /**
     * The prefix of a sub directory name that represents one sub report
     */
    public static final String             SUB_DIR_PREFIX    = "Sub";

    /**
     * The mimetype entry name in a Report file
     */
    public static final String             MIMETYPE_NAME     = "mimetype";

    /**
     * The main xml file name in a Report file
     */
    public static final String             CONTENT_NAME      = "content.xml";

    /**
     * The meta information file name in a Report file
     */
    public static final String             META_NAME         = "meta.xml";

    /**
     * The meta properties file name in a Report file
     */
    public static final String             META_PROPERTIES_NAME = "metaproperties.xml";

    /**
     * The resources directory name in a Report file
     */
    public static final String             RESOURCES_DIR     = "Resources";

    /**
     * The prefix of a translation file name
     */
    public static final String             TRANSLATION_PREFIX   = "translation";

    /**
     * The suffix or extension of a properties file name
     */
    public static final String             PROPERTIES_EXT       = ".properties";

    /**
     * The name of the options file of a report
     */
    public static final String             OPTIONS_NAME         = "options.xml";

    /**
     * The report meta.xml attribute name for a author
     */
    public static final String             AUTHOR_KEY        = "Author";

    /**
     * The report meta.xml attribute name for a keywords
     */
    public static final String             KEYWORD_KEY       = "Keyword";

    /**
     * The report meta.xml attribute name for a comments
     */
    public static final String             COMMENTS_KEY      = "Comments";

    /**
     * The report meta.xml attribute name for a title
     */
    public static final String             TITLE_KEY         = "Title";

    /**
     * The report meta.xml attribute name for a subject
     */
    public static final String             SUBJECT_KEY       = "Subject";

    /**
     * The report meta.xml attribute name for a template
     */
    public static final String             TEMPLATE_KEY      = "Template";

    /**
     * The report meta.xml attribute name for a created date
     */
    public static final String             CREATED_KEY       = "Created";

    /**
     * The report meta.xml attribute name for a lastsaved date
     */
    public static final String             LAST_SAVED_KEY    = "LastSaved";

    /**
     * The key for the report file reader
     */
    public static final String             RF_READER_KEY     = "KEY_RF_READER";

    /**
     * This filter is used by methods that read files from directory. It accepts only files and directories that are
     * part of a Report file.
     */
    public static final FileFilter         REPORT_FILE_FILTER   = new FileFilter() {
                                                                  // The check is case-sensitive; names such as ".jpg"
                                                                  // or ".PNG" are not matched.
                                                                  private boolean isImageName( String name ) {
                                                                      return name.endsWith( ".png" ) || name.endsWith( ".jpeg" ) || name.endsWith( ".gif" );
                                                                  }

                                                                  /**
                                                                   * @param f the file to check
                                                                   * @return true if the file is used by Report content
                                                                   * @see java.io.FileFilter#accept(java.io.File)
                                                                   */
                                                                  @Override
                                                                  public boolean accept( File f ) {
                                                                      // Only the last name of the path is checked, so the
                                                                      // rules apply at whatever level the directory is
                                                                      // listed.
                                                                      String name = f.getName();
                                                                      // A path that is neither a file nor a directory,
                                                                      // such as a missing one, is rejected.
                                                                      if( f.isFile() ) {
                                                                          // Fixed file names of a report archive are accepted.
                                                                          if( MANIFEST_NAME.equals( name ) || CONTENT_NAME.equals( name ) || META_NAME.equals( name ) || MIMETYPE_NAME.equals( name ) || OPTIONS_NAME.equals( name )
                                                                              || META_PROPERTIES_NAME.equals( name ) ) {
                                                                              return true;
                                                                          }
                                                                          // Any picture file with one of the known extensions
                                                                          // is accepted, wherever it lies.
                                                                          if( isImageName( name ) ) {
                                                                              return true;
                                                                          }
                                                                          // Accepts translation files such as
                                                                          // "translation_de.properties"; the plain
                                                                          // "translation.properties" matches as well.
                                                                          if( name.startsWith( TRANSLATION_PREFIX ) && name.endsWith( PROPERTIES_EXT ) ) {
                                                                              return true;
                                                                          }
                                                                      } else if( f.isDirectory() ) {
                                                                          // Sub report directories are named "Sub_" followed
                                                                          // by an integer, such as "Sub_3".
                                                                          final String SUB_PREFIXa = SUB_DIR_PREFIX + "_"; //$NON-NLS-1$
                                                                          // Same name as META_INF.
                                                                          if( "META-INF".equals( name ) || THUMBNAILS_DIR.equals( name ) || PICTURES_DIR.equals( name )
                                                                              || RESOURCES_DIR.equals( name ) ) {
                                                                              return true;
                                                                          }

                                                                          // Only the part after "Sub_" is checked; a directory
                                                                          // called "Sub" without the underscore is rejected.
                                                                          if( name.startsWith( SUB_PREFIXa ) ) {
                                                                              String postfix = name.substring( SUB_PREFIXa.length() );
                                                                              // check if it could be a number.
                                                                              try {
                                                                                  // parseInt accepts a leading sign, so "Sub_-1" and
                                                                                  // "Sub_+2" pass; "Sub_", "Sub_1a" and values beyond
                                                                                  // the int range fail.
                                                                                  Integer.parseInt( postfix );
                                                                                  return true;
                                                                              } catch( NumberFormatException e ) {
                                                                                  // not a sub report directory
                                                                              }
                                                                          }
                                                                      }
                                                                      // Anything else is left out when the directory is
                                                                      // read.
                                                                      return false;
                                                                  }
                                                              };

}
