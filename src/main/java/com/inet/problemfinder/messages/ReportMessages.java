package com.inet.problemfinder.messages;

import com.inet.report.BaseFontElement;
import com.inet.report.ReportElement;
import com.inet.report.ReportField;
import com.inet.report.ElementCopy;
import com.inet.report.AreaPairRenderer;
import com.inet.report.Paragraph;
import com.inet.report.Area2;
import com.inet.report.ReportHelper;
import com.inet.report.ReportException2;
import com.inet.report.ReportContainer;
import com.inet.report.ChartGroup;
import com.inet.report.TextElement2;
import com.inet.report.TextContent;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * <p>
 * Utility class for localized messages
 *
 *
 */
public class ReportMessages
{
    /**
     * Loaded once when the class initialises; if the bundle cannot be found, getBundle throws and
     * the class fails to initialise.
     */
    private static final ResourceBundle messages = ResourceBundle.getBundle( "com.inet.problemfinder.i18n.LanguageResources" );

    /**
     * <p>
     * formatMessage.
     * </p>
     *
     * @param key a {@link java.lang.String} object.
     * @param arg1 a {@link java.lang.Object} object.
     * @param arg2 a {@link java.lang.Object} object.
     * @param arg3 a {@link java.lang.Object} object.
     * @param arg4 a {@link java.lang.Object} object.
     * @return a {@link java.lang.String} object.
     */
    public static String formatMessage( String key, Object arg1, Object arg2, Object arg3, Object arg4 )
    {
        return getMsg( key, new Object[]{ arg1, arg2, arg3, arg4 } );
    }

    /**
     * <p>
     * formatMessage.
     * </p>
     *
     * @param key a {@link java.lang.String} object.
     * @param arg1 a {@link java.lang.Object} object.
     * @param arg2 a {@link java.lang.Object} object.
     * @param arg3 a {@link java.lang.Object} object.
     * @return a {@link java.lang.String} object.
     */
    public static String formatMessage( String key, Object arg1, Object arg2, Object arg3 )
    {
        return getMsg( key, new Object[]{ arg1, arg2, arg3 } );
    }

    /**
     * <p>
     * formatMessage.
     * </p>
     *
     * @param key a {@link java.lang.String} object.
     * @param arg1 a {@link java.lang.Object} object.
     * @param arg2 a {@link java.lang.Object} object.
     * @return a {@link java.lang.String} object.
     */
    public static String formatMessage( String key, Object arg1, Object arg2 )
    {
        return getMsg( key, new Object[]{ arg1, arg2 } );
    }

    /**
     * <p>
     * getMsg.
     * </p>
     *
     * @param key a {@link java.lang.String} object.
     * @param arg1 a {@link java.lang.Object} object.
     * @return a {@link java.lang.String} object.
     */
    public static String getMsg( String key, Object arg1 )
    {
        return getMsg( key, new Object[]{ arg1 } );
    }

    /**
     * <p>
     * getMsg.
     * </p>
     *
     * @param key a {@link java.lang.String} object.
     * @return a {@link java.lang.String} object.
     */
    public static String getMsg( String key )
    {
        String pattern;
        // Any failure, including a missing or null key, yields the key between dollar signs, e.g.
        // "$Box$", so missing texts show on screen instead of throwing.
        try
        {
            pattern = messages.getString( key );
        }
        catch( Throwable e )
        {
            // không tìm thấy key ở entity đang dùng | không vấn đề chạy tiếp.
            pattern = "$" + key + "$";
        }

        // Returned as stored, without MessageFormat, so quotes and braces stay literal; the
        // overloads with arguments format the pattern.
        return pattern;
    }

    /**
     * <p>
     * existsMsg.
     * </p>
     *
     * @param key a {@link java.lang.String} object.
     * @return a boolean.
     */
    public static boolean existsMsg( String key )
    {
        try
        {
            messages.getString( key );
        }
        catch( Throwable e )
        {
            return false;
        }
        return true;
    }

    /**
     * <p>
     * getMsgWithColon.
     * </p>
     *
     * @param key a {@link java.lang.String} object.
     * @return a {@link java.lang.String} object.
     */
    public static String getMsgWithColon( String key )
    {
        String pattern;
        try
        {
            pattern = messages.getString( key );
        }
        catch( Throwable e )
        {
            // không tìm thấy key ở entity đang dùng | không vấn đề chạy tiếp.
            return "$" + key + "$";
        }
        // The colon is added only to a found text; a missing key returns the bare "$key$" marker.
        return pattern + ":";
    }

    /**
     * <p>
     * getMsg.
     * </p>
     *
     * @param key a {@link java.lang.String} object.
     * @param args an array of {@link java.lang.Object} objects.
     * @return a {@link java.lang.String} object.
     */
    public static String getMsg( String key, Object[] args )
    {
        // parsen
        String pattern;
        try
        {
            pattern = messages.getString( key );
        }
        catch( Throwable e )
        {
            // không tìm thấy key ở entity đang dùng | không vấn đề chạy tiếp.
            StringBuffer buf = new java.lang.StringBuffer();
            // For a missing key, builds a pattern from the key and one slot per argument, e.g. key
            // "x" with args 5 and "a" gives "$x(5,a)$".
            buf.append( key );
            buf.append( '(' );
            for( int i = 0; i < args.length; i++ )
            {
                if( i > 0 )
                {
                    buf.append( ',' );
                }
                buf.append( '{' );
                buf.append( i );
                buf.append( '}' );
            }
            buf.append( ')' );

            pattern = MessageFormat.format( buf.toString(), args );
            pattern = "$" + pattern + "$";
        }
        String result;
        try
        {
            // In the missing-key case this formats text that already holds the argument values, so
            // braces or quotes in those values can change it or make it fail.
            result = MessageFormat.format( pattern, args );
        }
        catch( Throwable e )
        {
            // fehler Meldung bauen
            StringBuffer buf = new StringBuffer();
            // On a format failure returns "$", the exception text, "_", the key and the arguments
            // in parentheses, closed by "$"; this method never throws from formatting.
            buf.append( '$' ).append( e.toString() ).append( '_' ).append( key ).append( '(' );
            for( int i = 0; i < args.length; i++ )
            {
                if( i > 0 )
                {
                    buf.append( ',' );
                }
                buf.append( args[i] );
            }
            buf.append( ')' ).append( '$' );
            result = buf.toString();
        }
        return result;
    }

    /**
     * <p>
     * getLanguageResources.
     * </p>
     *
     * @return a {@link java.util.ResourceBundle} object.
     */
    public static ResourceBundle getLanguageResources()
    {
        return messages;
    }

    /**
     * <p>
     * describeElement.
     * </p>
     *
     * @param element a {@link com.inet.report.ReportElement} object.
     * @return a {@link java.lang.String} object.
     */
    public static String describeElement( ReportElement element )
    {
        String s = getObjectTypeName( element.getType() );
        switch( element.getType() )
        {
            case 35:
                String text = getTextContent( (TextElement2)element );
                // Texts up to 13 characters stay whole; longer ones keep 10 characters plus "...",
                // so 20 characters become 13.
                if( text.length() > 13 )
                {
                    text = text.substring( 0, 10 ) + "...";
                }

                s = s + " \"" + text + "\"";
                break;

            case 36:
                // described by the area of the element
                s = getAreaName( (Area2)( (ReportContainer)element.getParent() ).getParent() );
                break;

            case 39:
                ChartGroup sub = (ChartGroup)element;
                try
                {
                    // If the title cannot be read, only the "Subreport" type name is returned.
                    s = s + " \"" + sub.getReportContext().getReportTitle() + "\"";
                }
                catch( ReportException2 ex )
                {
                    if( ReportHelper.isDebug() )
                    {
                        ReportHelper.debug( ex );
                    }
                }
                break;
        }
        return s;
    }

    /**
     * <p>
     * Getter for the field <code>textContent</code>.
     * </p>
     *
     * @param textElement a {@link com.inet.report.TextElement2} object.
     * @return a {@link java.lang.String} object.
     */
    public static String getTextContent( TextElement2 textElement )
    {
        StringBuilder sb = new StringBuilder();
        // Joins all paragraphs and parts without separators; an element with no paragraphs gives
        // "".
        for( int i = 0; i < textElement.getParagraphCount(); i++ )
        {
            Paragraph p = textElement.getParagraph( i );
            for( int i2 = 0; i2 < p.getPartCount(); i2++ )
            {
                // Every part must be a BaseFontElement or the cast throws; parts that are neither
                // ElementCopy nor TextContent add nothing.
                BaseFontElement part = (BaseFontElement)p.getPart( i2 );
                if( part instanceof ElementCopy )
                {
                    // Copied elements appear as their section's braced name instead of text.
                    sb.append( part.getSection().getBracedName() );
                }
                if( part instanceof TextContent )
                {
                    sb.append( ( (TextContent)part ).getText() );
                }
            }
        }
        return sb.toString();
    }

    /**
     * <p>
     * describeField.
     * </p>
     *
     * @param field a {@link com.inet.report.ReportField} object.
     * @return a {@link java.lang.String} object.
     */
    public static String describeField( ReportField field )
    {
        StringBuilder sb = new StringBuilder( getFieldTypeName( field.getType() ) );
        sb.append( " \"" );
        sb.append( field.getName() );
        sb.append( "\" " );
        // The result is the type name, a space, the quoted name and a trailing space.
        return sb.toString();
    }

    /**
     * <p>
     * getFieldTypeName.
     * </p>
     *
     * @param fieldType a int.
     * @return a {@link java.lang.String} object.
     */
    public static String getFieldTypeName( int fieldType )
    {
        switch( fieldType )
        {
            case ReportField.DATABASE_FIELD_TYPE:
                return getMsg( "Database_Field" );
            case ReportField.FORMULA_FIELD_TYPE:
                return getMsg( "Formula_Field" );
            case ReportField.GROUP_NAME_FIELD_TYPE:
                return getMsg( "Group_Name_Field" );
            case ReportField.PROMPT_VAR_FIELD_TYPE:
                return getMsg( "prompt.field" );
            case ReportField.SPECIAL_VAR_FIELD_TYPE:
                return getMsg( "Special_Field" );
            case ReportField.SQL_EXPR_FIELD_TYPE:
                return getMsg( "SQL_Expression_Field" );
            case ReportField.SUMMARY_FIELD_TYPE:
                return getMsg( "Summary_Field" );
            case ReportField.SORT_FIELD_TYPE:
                return getMsg( "Sort_Field" );
            default:
                // Unlisted codes map to the "Unknown" message instead of failing.
                return getMsg( "Unknown" );
        }
    }

    /**
     * <p>
     * getObjectTypeName.
     * </p>
     *
     * @param objectType a int.
     * @return a {@link java.lang.String} object.
     */
    public static final String getObjectTypeName( int objectType )
    {
        switch( objectType )
        {
            case ReportElement.BOX:
                return getMsg( "Box" );

            case ReportElement.DIAGRAM:
                return getMsg( "Chart" );

            case ReportElement.CROSSTAB:
                return getMsg( "CrossTab" );

            case ReportElement.BLOB_FIELD:
                return getMsg( "Database_Picture" );

            case ReportElement.TEXT:
                return getMsg( "TextObject" );

            case ReportElement.LINE:
                return getMsg( "Line" );

            case ReportElement.PICTURE:
                return getMsg( "Picture" );

            case ReportElement.SUBREPORT:
                return getMsg( "Subreport" );

            case ReportElement.JAVA_BEAN: // javabean
                return getMsg( "JavaBean" );

            case 70:
                return getMsg( "Signature" );
            default:
                return getMsg( "Unknown" );
        }
    }

    /**
     * <p>
     * Getter for the field <code>areaName</code>.
     * </p>
     *
     * @param area a {@link com.inet.report.Area2} object.
     * @return a {@link java.lang.String} object.
     */
    public static String getAreaName( Area2 area )
    {
        switch( area.getType() )
        {
            case 2:
                return getMsg( "Detail" );
            case 6:
                // For both group area types the parent must be a Group or the cast throws; the
                // group index fills argument {0} of the message.
                AreaPairRenderer gf = (AreaPairRenderer)area.getParent();
                return getMsg( "groupFooter", new Integer( gf.getIndex() ) );
            case 5:
                AreaPairRenderer gh = (AreaPairRenderer)area.getParent();
                return getMsg( "groupHeader", new Integer( gh.getIndex() ) );

            case 4:
                return getMsg( "Page_Footer" );

            case 1:
                return getMsg( "Page_Header" );

            case 3:
                return getMsg( "Report_Footer" );

            case 0:
                return getMsg( "Report_Header" );
            default:
                return getMsg( "Utils.Unknown_Area" );
        }
    }

    /**
     * <p>
     * getValueTypeName.
     * </p>
     *
     * @param type a int.
     * @return a {@link java.lang.String} object.
     */
    public static String getValueTypeName( int type )
    {
        // These names are fixed English strings, not looked up in the bundle; unlisted codes give
        // "UNKNOWN".
        switch( type )
        {
            case ReportField.BINARY:
                return "BINARY";
            case ReportField.BOOLEAN:
                return "BOOLEAN";
            case ReportField.CURRENCY:
                return "CURRENCY";
            case ReportField.CURSOR:
                return "CURSOR";
            case ReportField.DATETIME:
                return "DATETIME";
            case ReportField.DATE:
                return "DATE";
            case ReportField.TIME:
                return "TIME";
            case ReportField.NUMBER:
                return "NUMBER";
            case ReportField.STRING:
                return "STRING";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * <p>
     * getGroupDescription.
     * </p>
     *
     * @param group a {@link com.inet.report.ReportContainer} object.
     * @return a {@link java.lang.String} object.
     * @throws java.lang.IllegalStateException if any.
     * @throws com.inet.report.ReportException2 if any.
     */
    public static String getGroupDescription( ReportContainer group ) throws IllegalStateException, ReportException2
    {
        // The container's parent must be an Area2, otherwise the cast throws. The result is the
        // area name, " - ", then the description for the container's computed height.
        String areaName = getAreaName( (Area2)group.getParent() );

        return areaName + " - " + group.getName();
    }
}
