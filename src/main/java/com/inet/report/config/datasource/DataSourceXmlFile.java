package com.inet.report.config.datasource;

import com.inet.report.ReportHelper;
import com.inet.report.ReportException2;
import com.inet.report.ReportExceptions;
import com.inet.report.error.ErrorCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Class that provides a read and write method to save or load datasource configuration objects from
 * or to an xml file.
 *
 */
public class DataSourceXmlFile {

    private final File file;

    // '<?xml version="1.0" encoding="UTF-8"?>\n<DataSourceConfigurations>\n'
    private static final byte[] xmlHeader = ReportHelper.getBytes( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<DataSourceConfigurations>\n" );

    // '</DataSourceConfigurations>'
    private static final byte[] xmlFooter = ReportHelper.getBytes( "</DataSourceConfigurations>" );

    // '  <DataSourceConfiguration name="'
    private static final byte[] configStartTag = ReportHelper.getBytes( "  <DataSourceConfiguration name=\"" );
    // '">\n'
    private static final byte[] configStartTagEnd = ReportHelper.getBytes( "\">\n" );
    // '  </DataSourceConfiguration>\n'
    private static final byte[] configEndTag = ReportHelper.getBytes( "  </DataSourceConfiguration>\n" );

    // '      <property name="'
    private static final byte[] propertyStartTag = ReportHelper.getBytes( "      <property name=\"" );
    // '" value="';
    private static final byte[] propertyValueAttribute = ReportHelper.getBytes( "\" value=\"" );
    // '"/>\n';
    private static final byte[] propertyEndTag = ReportHelper.getBytes( "\"/>\n" );

    private static final String ROOT_ELEMENT = "DataSourceConfigurations";

    /**
     * Create a new DataSourceXmlFile instance for file operations on a data source configuration
     * xml.
     *
     * @param f the xml file to read or write to
     */
    public DataSourceXmlFile( File f ) {
        // A null file falls back to a fixed relative name, resolved against the process working
        // directory.
        if( f == null ) {
            f = new File( "datasource_configurations.xml" );
        }
        if( ReportHelper.isDebug() ) {
            ReportHelper.debug( "[DataSourceConfigurationManager] config file is: " + f.getAbsolutePath() );
        }
        file = f;
    }

    /**
     * Writes the given configuration as xml to the given StringBuilder.
     *
     * @param configurations the configuration to write.
     * @param dsc The String Builder where the xml string will be written to.
     * @param indentLevel the indent level. Should be 0.
     */
    public static void writeConfiguration( DataSourceConfig configurations, StringBuilder dsc, int indentLevel ) {
        dsc.append( ReportHelper.getIndent( indentLevel ) );
        dsc.append( "<DataSourceConfiguration name=\"" );
        dsc.append( escapeXml( configurations.getConfigurationName() ) );
        dsc.append( "\">\n" );

        Properties configProperties = configurations.getAllProperties();
        boolean exportPassword = configurations.isSavePassword();
        Object[] configPropertiesKeys = configProperties.keySet().toArray();
        indentLevel++;
        for( int i = 0; i < configPropertiesKeys.length; i++ ) {
            String key = configPropertiesKeys[i].toString();
            String value = configProperties.getProperty( key );
            // The password key is matched ignoring case here, unlike in
            // DataSourceConfigurationManager.save. The password is written only when the config
            // allows saving passwords.
            if( key.equalsIgnoreCase( "password" ) ) {
                if( exportPassword ) {
                    value = ReportHelper.unwrapString( value );
                } else {
                    continue;
                }
            }
            // Escaping is required because names and values are placed inside double-quoted
            // attributes.
            key = escapeXml( key );
            value = escapeXml( value );
            dsc.append( ReportHelper.getIndent( indentLevel ) );
            dsc.append( "<property name=\"" ).append( key ).append( "\"" );
            dsc.append( " value=\"" ).append( value ).append( "\"/>" );
            dsc.append( "\n" );
        }
        indentLevel--;
        dsc.append( ReportHelper.getIndent( indentLevel ) );
        dsc.append( "</DataSourceConfiguration>\n" );
    }

    /**
     * Writes all configurations in 'configurations' to the file of this instance.
     *
     * @param configurations an array with dataSourceConfigurations, that will be exported to file.
     * If more than one configuration has the same name, problems will occur.
     * @throws ReportException2 if anything goes wrong while writing the content.
     */
    public void write( DataSourceConfig[] configurations ) throws ReportException2 {
        DataSourceConfig current;
        OutputStream out;
        String key, value;
        try {
            out = new FileOutputStream( this.file );
            out.write( xmlHeader );
            for( int i = 0; i < configurations.length; i++ ) {
                // Null array entries are skipped and produce no element.
                if( configurations[i] == null ) {
                    continue;
                }
                current = configurations[i];
                String name = escapeXml( current.getConfigurationName() );

                // '  <DataSourceConfiguration name="NAME">\n'
                out.write( configStartTag );
                out.write( ReportHelper.stringToBytes( name ) );
                out.write( configStartTagEnd );

                Properties configProperties = current.getAllProperties();
                boolean exportPassword = current.isSavePassword();
                Object[] configPropertiesKeys = configProperties.keySet().toArray();
                for( int j = 0; j < configPropertiesKeys.length; j++ ) {
                    key = configPropertiesKeys[j].toString();
                    value = configProperties.getProperty( key );
                    // Same password rule as writeConfiguration: omitted unless saving passwords is
                    // allowed, otherwise unwrapped before writing.
                    if( key.equalsIgnoreCase( "password" ) ) {
                        if( exportPassword ) {
                            value = ReportHelper.unwrapString( value );
                        } else {
                            continue;
                        }
                    }
                    key = escapeXml( key );
                    value = escapeXml( value );

                    // '      <property name="KEY" value="VALUE"/>\n'
                    out.write( propertyStartTag );
                    out.write( ReportHelper.stringToBytes( key ) );
                    out.write( propertyValueAttribute );
                    out.write( ReportHelper.stringToBytes( value ) );
                    out.write( propertyEndTag );
                }
                out.write( configEndTag );
            }
            out.write( xmlFooter );
            out.flush();
            out.close();
        } catch( Exception e ) {
            // Any failure, including I/O errors, is reported as a ReportException2 with the
            // original exception as its cause.
            ReportException2 re = new ReportException2( e.getMessage(), 2323 );
            re.initCause( e );
            throw re;
        }
    }

    /**
     * Reads all data source configurations from the file of this instance.
     *
     * @return the read configurations
     * @throws ReportException2 if the file can not be read or has an invalid format
     */
    public synchronized DataSourceConfig[] read() throws ReportException2 {
        try {
            XmlReader handler = new XmlReader();
            FileInputStream in = new FileInputStream( file );
            XmlElement root = handler.parse( in );
            // Only the root element name is validated. Every child of the root is read as one
            // configuration, whatever its element name.
            if( root == null || !ROOT_ELEMENT.equals( root.getName() ) ) {
                throw ReportExceptions.create( ErrorCode.invalidDataSourceFile, file );
            }

            XmlElementList elements = root.getChildren();
            DataSourceConfig[] dsc = new DataSourceConfig[elements.size()];
            for( int i = 0; i < dsc.length; i++ ) {
                XmlElement e = elements.get( i );
                String attr = unescapeXml( e.getAttributeValue( "name" ) );
                dsc[i] = new DataSourceConfig( attr );
                XmlElementList properties = e.getChildren();
                for( int j = 0; j < properties.size(); j++ ) {
                    XmlElement property = properties.get( j );
                    String key = property.getAttributeValue( "name" );
                    String value = property.getAttributeValue( "value" );
                    key = unescapeXml( key );
                    value = unescapeXml( value );
                    if( key.equalsIgnoreCase( "password" ) ) {
                        // Passwords are hex-decoded, matching the unwrapString call used when
                        // writing.
                        value = ReportHelper.decodeHexString( value );
                    }
                    dsc[i].setProperty( key, value );
                }
            }
            return dsc;
        } catch( Exception e ) {
            // Every failure, including the invalid-root exception thrown above, is wrapped as
            // invalidDataSourceFile for this file.
            throw ReportExceptions.wrapWith( e, ErrorCode.invalidDataSourceFile, new Object[] { file } );
        }
    }

    /**
     * Escapes only &, ", < and >. An apostrophe is left as is, which is enough for the
     * double-quoted attributes written here. A null input throws a NullPointerException. Example:
     * "a<b" becomes "a&lt;b".
     */
    public static String escapeXml( String in ) {
        StringBuffer buf = new StringBuffer( in.length() );
        char[] chs = in.toCharArray();
        for( int i = 0; i < chs.length; i++ ) {
            char ch = chs[i];
            switch( ch ) {
                case '&':
                    // '&amp;'
                    buf.append( "&amp;" );
                    break;
                case '\"':
                    // '&quot;'
                    buf.append( "&quot;" );
                    break;
                case '<':
                    // '&lt;'
                    buf.append( "&lt;" );
                    break;
                case '>':
                    // '&gt;'
                    buf.append( "&gt;" );
                    break;
                default:
                    buf.append( ch );
            }
        }
        return buf.toString();
    }

    public static String unescapeXml( String in ) {
        // &amp; is replaced last, so an escaped entity survives one round trip. "&amp;lt;" becomes
        // "&lt;" and not "<".
        return in.replace( "&quot;", "\"" ).replace( "&gt;", ">" ).replace( "&lt;", "<" ).replace( "&amp;", "&" );
    }
}
