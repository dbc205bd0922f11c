/*
 * Turns a VML path string into a java.awt Path2D. The constructor reads the path size, adjustment
 * values, coordinate size and the formulas of the first formulas element, then splits the path
 * string into command segments. Argument values are resolved only when toPath runs: each may be an
 * integer literal, an adjustment (#n), a formula (@n) or the words width or height, and formulas
 * may refer to one another. Points are divided by the path size, so coordinates inside that size
 * map into the unit square.
 */
package com.inet.pdfc.plugin.docxparser.document.elements.subelements.drawing;

import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;
import com.inet.pdfc.plugin.docxparser.document.utilities.CssUtils;
import com.microsoft.schemas.vml.CTF;
import com.microsoft.schemas.vml.CTFormulas;

import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

public class VmlPath
{
    private List<PathSegment> segments;

    private List<VmlFormula> formulas = new ArrayList<>();

    /**
     * Values referred to as #n, parsed from the comma separated adj string.
     */
    private int[] adjustments;

    /**
     * Read as width,height: getPoints divides by index 0 and 1, and resolveValue returns them for
     * width and height.
     */
    private int[] pathSize;

    /**
     * Parsed with CssUtils.parseTwips and only handed out by getCoordSize; toPath scales by
     * pathSize instead.
     */
    private Point2D coordSize;

    public VmlPath( String path, String size, String coordSize, String adj, List<CTFormulas> formulas )
    {
        this.pathSize = parseIntList( size );
        this.adjustments = parseIntList( adj );
        this.coordSize = parsePoint( coordSize );
        this.segments = parseSegments( path );
        // Filling formulas after parseSegments works because segments keep their argument strings
        // and resolve them only in toPath.
        if( formulas.size() > 0 )
        {
            for( CTF ctf : formulas.get( 0 ).getFList() )
            {
                this.formulas.add( new VmlFormula( ctf.getEqn() ) );
            }
        }
    }

    private static int[] parseIntList( String list )
    {
        if( list != null )
        {
            // Each comma separated part must be a plain integer, or Integer.parseInt throws
            // NumberFormatException; null yields an empty array.
            String[] parts = list.split( "," );
            int[] result = new int[parts.length];
            for( int i = 0; i < parts.length; i++ )
            {
                result[i] = Integer.parseInt( parts[i] );
            }
            return result;
        }
        return new int[] {};
    }

    public Point2D getCoordSize()
    {
        return coordSize;
    }

    private Point2D parsePoint( String point )
    {
        double x = 0, y = 0;
        // Null or a string without a comma yields the point (0, 0).
        if( point != null && point.indexOf( ',' ) > -1 )
        {
            x = CssUtils.parseTwips( point.substring( 0, point.indexOf( ',' ) ) );
            y = CssUtils.parseTwips( point.substring( point.indexOf( ',' ) + 1 ) );
        }
        return new Point2D.Double( x, y );
    }

    /**
     * Two-letter commands precede one-letter ones so that startsWith matches, for example, qx
     * before x.
     */
    private static final String[] COMMANDS = new String[] { "qb", "qy", "qx", "wr", "wa", "ar", "at", "al", "ae", "ns",
                                                            "nf", "m", "l", "c", "x", "e", "t", "r", "v" };

    private List<PathSegment> parseSegments( String definition )
    {
        List<PathSegment> result = new ArrayList<>();
        int position = 0;
        // commandLength is the length of the command at position, so the search for the next
        // command starts just after its name.
        int commandLength = 1;
        for( String command : COMMANDS )
        {
            if( definition.startsWith( command ) )
            {
                commandLength = command.length();
                break;
            }
        }
        // Example: m0,0l10,0,10,10xe splits into m0,0, l10,0,10,10, x and e; the loop ends when no
        // further command is found and position becomes -1.
        while( position > -1 )
        {
            int nextCommand = -1;
            int nextCommandLength = -1;
            for( String command : COMMANDS )
            {
                // The earliest match over all commands wins; at equal index the command listed
                // first is kept.
                int index = definition.indexOf( command, position + commandLength );
                if( index > -1 && ( nextCommand == -1 || index < nextCommand ) )
                {
                    nextCommand = index;
                    nextCommandLength = command.length();
                }
            }
            if( nextCommand > -1 )
            {
                result.add( new PathSegment( definition.substring( position, nextCommand ) ) );
            }
            else
            {
                result.add( new PathSegment( definition.substring( position ) ) );
            }
            position = nextCommand;
            commandLength = nextCommandLength;
        }
        return result;
    }

    public Path2D.Double toPath()
    {
        Path2D.Double result = new Path2D.Double();
        // filled is cleared by ns and set again by e; while it is false, l, qx and qy add nothing,
        // but m still moves the pen.
        boolean filled = true;
        for( PathSegment segment : segments )
        {
            switch( segment.command )
            {
                case "m":
                {
                    // Only the first point of an m segment is used.
                    Point2D p = segment.getPoints().get( 0 );
                    result.moveTo( p.getX(), p.getY() );
                    break;
                }
                case "l":
                    if( filled )
                    {
                        for( Point2D point : segment.getPoints() )
                        {
                            result.lineTo( point.getX(), point.getY() );
                        }
                    }
                    break;
                case "qx":
                    if( filled )
                    {
                        // qx draws a quarter curve that leaves horizontally, with the control at
                        // (end.x, last.y): from (0, 0) to (1, 1) the control is (1, 0).
                        Point2D last = result.getCurrentPoint();
                        Point2D end = segment.getPoints().get( 0 );
                        Point2D control = new Point2D.Double( end.getX(), last.getY() );
                        result.curveTo( last.getX(), last.getY(), control.getX(), control.getY(), end.getX(), end.getY() );
                    }
                    break;
                case "qy":
                    if( filled )
                    {
                        // qy is the mirror case: the curve leaves vertically, with the control at
                        // (last.x, end.y).
                        Point2D last = result.getCurrentPoint();
                        Point2D end = segment.getPoints().get( 0 );
                        Point2D control = new Point2D.Double( last.getX(), end.getY() );
                        result.curveTo( last.getX(), last.getY(), control.getX(), control.getY(), end.getX(), end.getY() );
                    }
                    break;
                case "nf": // "no fill"
                case "x": // "subpath end"
                    break;
                case "ns": // "no stroke"
                    filled = false;
                    break;
                case "e": // "path end"
                    filled = true;
                    break;

                // Other commands, such as c, wr or t, are logged and add nothing to the path.
                default:
                    DocXParserPlugin.LOGGER.error( "Unhandled path operation " + segment.command );
            }
        }
        return result;
    }

    private class PathSegment
    {
        private String command;

        private String[] args;

        /**
         * The command is the first COMMANDS entry that def starts with; the remainder is split
         * into arguments.
         */
        private PathSegment( String def )
        {
            for( String cmd : COMMANDS )
            {
                if( def.startsWith( cmd ) )
                {
                    this.command = cmd;
                    break;
                }
            }
            args = splitArgs( def.substring( command.length() ) );
        }

        private List<Point2D> getPoints()
        {
            List<Point2D> points = new ArrayList<>();
            // Arguments are taken as x, y pairs and divided by the path size. Example: size
            // 21600,21600 and arguments 10800,5400 give (0.5, 0.25).
            for( int i = 0; i < args.length; i += 2 )
            {
                double x = resolveValue( args[i] );
                double y = resolveValue( args[i + 1] );
                points.add( new Point2D.Double( x / pathSize[0], y / pathSize[1] ) );
            }
            return points;
        }

        private String[] splitArgs( String argstring )
        {
            if( argstring.length() > 0 )
            {
                StringBuilder expanded = new StringBuilder();
                for( int i = 0; i < argstring.length(); i++ )
                {
                    // Empty fields become 0, and a comma is inserted before an @ that follows a
                    // digit. Example: ,5,,3@2, becomes 0,5,0,3,@2,0, six arguments; the trailing 0
                    // matters because String.split drops trailing empty strings.
                    if( argstring.charAt( i ) == ',' && ( i == 0 || argstring.charAt( i - 1 ) == ',' ) )
                    {
                        expanded.append( '0' );
                    }
                    if( argstring.charAt( i ) == '@' && ( i > 0 && argstring.charAt( i - 1 ) >= '0'
                                                          && argstring.charAt( i - 1 ) <= '9' ) )
                    {
                        expanded.append( ',' );
                    }
                    expanded.append( argstring.charAt( i ) );
                    if( argstring.charAt( i ) == ',' && i == argstring.length() - 1 )
                    {
                        expanded.append( '0' );
                    }
                }
                return expanded.toString().split( "," );
            }
            return new String[] {};
        }
    }

    private class VmlFormula
    {
        private String expression;

        private String[] args;

        /**
         * Set during evaluate so that a formula reaching itself, directly or through others, logs
         * an error and yields 0 instead of recursing; finally clears it so later evaluations run
         * normally.
         */
        private boolean evaluating;

        private VmlFormula( String formula )
        {
            this.expression = formula;
            this.args = formula.split( " " );
        }

        private double evaluate()
        {
            if( evaluating )
            {
                DocXParserPlugin.LOGGER.error( "Recursive path formula " + expression );
                return 0;
            }
            evaluating = true;
            try
            {
                // The first word names the function: val returns its argument, and sum a b c
                // returns a + b - c, e.g. sum #0 10 @1 with adjustment 0 = 5 and formula 1 = 3
                // gives 12. Results are not cached, so each reference evaluates again.
                switch( args[0] )
                {
                    case "val":
                    {
                        return resolveValue( args[1] );
                    }
                    case "sum":
                    {
                        return resolveValue( args[1] ) + resolveValue( args[2] ) - resolveValue( args[3] );
                    }
                    default:
                        DocXParserPlugin.LOGGER.error( "Unhandled path function " + args[0] );
                }
                return 0;
            }
            finally
            {
                evaluating = false;
            }
        }
    }

    private double resolveValue( String identifier )
    {
        // @n selects formula n and #n selects adjustment n; an index out of range is logged and
        // yields 0.
        if( identifier.charAt( 0 ) == '@' )
        {
            int index = Integer.parseInt( identifier.substring( 1 ) );
            if( index < 0 || index >= formulas.size() )
            {
                DocXParserPlugin.LOGGER.error( "Unknown path formula " + identifier );
                return 0;
            }
            return formulas.get( index ).evaluate();
        }
        if( identifier.charAt( 0 ) == '#' )
        {
            int index = Integer.parseInt( identifier.substring( 1 ) );
            if( index < 0 || index >= adjustments.length )
            {
                DocXParserPlugin.LOGGER.error( "Unknown path adjustment " + identifier );
                return 0;
            }
            return adjustments[index];
        }
        if( identifier.equals( "height" ) )
        {
            return pathSize[1];
        }
        if( identifier.equals( "width" ) )
        {
            return pathSize[0];
        }
        // Anything else must be an integer literal, or Integer.parseInt throws.
        return Integer.parseInt( identifier );
    }

}
