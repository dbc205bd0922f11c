package com.inet.report.font2;

import com.inet.report.FormulaFieldOwner;
import com.inet.report.FormulaValueHelper;
import com.inet.report.ReportElement;
import com.inet.report.ReportHelper;
import com.inet.report.TextOrientable;
import com.inet.report.TextPropertyUtil;

import javax.annotation.Nonnull;

/**
 * Static helper with logic and start point if we changed the object model for styled elements
 *
 */
public class ElementAttributes extends FormulaValueHelper {

    public static boolean isShowing(FormulaFieldOwner line) {
        return getFormBoolean(line.getSortFormula(), line.isAutoSize(), ((ReportElement)line).getSection());
    }

    public static int getAlignment(FormulaFieldOwner line) {
        return getFormInteger(line.getDefaultFormula(), line.getAlignment(), ((ReportElement)line).getSection());
    }

    public static boolean isWrapped(FormulaFieldOwner line) {
        // A non-zero rotation forces no wrapping, regardless of the formula.
        if (line instanceof TextOrientable
          && TextPropertyUtil.computeTextRotation((TextOrientable)line) != 0) {
            // if we are rotated the orientation has priority now
            return false;
        }
        return getFormBoolean(line.getSummaryFormula(), line.isSuppressIfDuplicate(), ((ReportElement)line).getSection());
    }

    public static String getFormatPattern(FormulaFieldOwner line) {
        String s = getFormString(line.getHelpFormula(), line.getLabel(), ((ReportElement)line).getSection());
        // A pattern of spaces only becomes null, the same as no pattern.
        if (s != null && s.trim().length() == 0) {
            return null;
        }
        return s;
    }

    public static boolean isSuppressed(FormulaFieldOwner line) {
        return getFormBoolean(line.getFormulaValue(), line.isHidden(), ((ReportElement)line).getSection());
    }

    /**
     * @param elem the element
     * @return the hyperlink of the element with a "file:" URL normalized, or null if it has none
     */
    public static String getHyperlink( ReportElement elem ) {
        String url = getFormString( elem.getStyle3(), elem.getText2(), elem.getSection() );
        // Null or empty URLs yield null; anything else goes through resolveFileUrl.
        if( url != null && !url.isEmpty() ) {
            return resolveFileUrl( url );
        }
        return null;
    }

    private static String resolveFileUrl( @Nonnull String image ) {
        // URLs without the "file:" prefix are returned unchanged.
        if( !image.startsWith( "file:" ) ) {
            return image;
        }

        final int image_len = image.length();
        int cur = "file:".length();
        int slash_count = 0;
        char c = '\0';
        // ignore white spaces
        while( cur < image_len && ( c = image.charAt( cur ) ) == ' ' ) {
            cur++;
        }
        // Nothing but spaces after "file:" returns the input unchanged.
        if( cur >= image_len ) {
            ReportHelper.info( "URL for the file is not defined" );
            return image;
        }
        // count all slashes
        while( cur < image_len && ( c = image.charAt( cur ) ) == '/' ) {
            cur++;
            slash_count++;
        }
        if( cur >= image_len ) {
            ReportHelper.info( "URL for file is not defined" );
            return image;
        }
        int pos = cur;
        StringBuilder sb = new StringBuilder();
        // handle the slashes depending on their count
        switch( slash_count ) {
            // One or two slashes keep the prefix as it is, and three are accepted only before a
            // drive path or a UNC path; zero, or four and more, return the input unchanged.
            case 1:
            case 2:
                // maybe we have protocol here - "file://" or "file:/", so the result is the same
                break;
            case 3:
                // maybe we have a path like "file:///d:/..."
                // or an UNC path like "file:///\\host\path...."
                if( c != '\\' ) {
                    // no UNC path like "file:///d:/..."
                    break;
                }
                if( cur < image_len - 1 && image.charAt( cur + 1 ) == '\\' ) {
                    // UNC path: drop one slash and the two backslashes
                    pos--;
                    cur += 2;
                    break;
                }
                ReportHelper.info( "Cannot resolve URL" );
                return image;
            default:
                ReportHelper.info( "Cannot resolve URL: " + image );
                return image;
        }
        // The prefix keeps the scheme, any skipped spaces and the slashes.
        sb.append( image.substring( 0, pos ) );
        boolean startFound = false;
        while( cur < image_len ) {
            c = image.charAt( cur++ );
            // Backslashes become forward slashes. Only one colon may follow the prefix, such as
            // the one in "d:"; a second colon returns the input unchanged.
            if( c == '\\' ) {
                c = '/';
            } else if( c == ':' ) {
                if( startFound ) {
                    ReportHelper.info( "Cannot resolve URL: " + image );
                    return image;
                }
                startFound = true;
            }
            sb.append( c );
        }
        return sb.toString();
    }


}
