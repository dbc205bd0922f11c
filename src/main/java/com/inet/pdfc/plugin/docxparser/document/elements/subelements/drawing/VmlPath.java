/*
 * Turns a VML shape path into a Java Path2D whose coordinates are fractions of the coordinate
 * size. The constructor parses the coordinate size, adjust values, origin and command string, and
 * loads the equations of the first formulas element. Operand values are only resolved when
 * buildPath reads each command's points, so dimensions, adjust values and formulas are all in
 * place by then. An operand can name a formula (@n), an adjust value (#n), width, height or a
 * literal integer, and formulas resolve their own operands the same way, caching each result.
 */
package com.inet.pdfc.plugin.docxparser.document.elements.subelements.drawing;

import com.inet.pdfc.plugin.docxparser.DocXParserPlugin;
import com.inet.pdfc.plugin.docxparser.document.utilities.StyleStringParser;
import com.microsoft.schemas.vml.CTF;
import com.microsoft.schemas.vml.CTFormulas;

import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a path from VML path instructions
 */
public class VmlPath {

    /**
     * All the operators recognized by VML
     */
    private static final String[] OPERATORS = new String[]{"qb", "qy", "qx", "wr", "wa", "ar", "at", "al", "ae",
            "ns", "nf", "m", "l", "c", "x", "e", "t", "r", "v"};


    private List<PathCommand> commands;
    private List<Formula> formulas = new ArrayList<>();
    /**
     * Indexed by the number after '#' in an operand.
     */
    private int[] adjustValues;
    /**
     * Index 0 is the width and index 1 the height that every point coordinate is divided by.
     */
    private int[] dimensions;
    private Point2D pathOrigin;

    /**
     * Creates a path object
     *
     * @param path the path data in VML format
     * @param coordsize the dimensions of the path
     * @param origin the origin of the path as comma separated pair
     * @param adjust the comma separated adjust values
     * @param formulas the formulas referenced by the path
     */
    public VmlPath(String path, String coordsize, String origin, String adjust, List<CTFormulas> formulas) {
        // Example: coordsize "21600,21600" gives [21600, 21600]; parts are not trimmed, so "21600,
        // 21600" throws NumberFormatException.
        dimensions = parseIntList(coordsize);
        adjustValues = parseIntList(adjust);
        this.pathOrigin = parsePoint(origin);
        commands = parseCommands(path);

        // Only the first formulas element is read; the list position of each equation is the
        // number used by @n operands.
        if(formulas.size() > 0) {
            for (CTF formula : formulas.get(0).getFList()) {
                this.formulas.add(new Formula(formula.getEqn()));
            }
        }
    }
    
    /**
     * Parses a list that contains multiple comma-delimited integer numbers.
     * If a value is not an integer, this will throw a number format exception.
     * If the passed value is null, this will return an empty int array.
     * 
     * @param values to be parsed.
     * @return the int list as an int array.
     */
    private static int[] parseIntList(String values) {
        if(values != null)
        { 
            String[] parts = values.split(",");
            int[] ret = new int[parts.length];
            for(int i = 0; i < parts.length; i++) {
                ret[i] = Integer.parseInt(parts[i]);
            }
            return ret;
        } else {
            return new int[0];
        }
    }

    public Point2D getPathOrigin() {
        return pathOrigin;
    }

    private static Point2D parsePoint(String val) {
        double x = 0;
        double y = 0;
        // Without a comma both coordinates stay 0; each side is converted by
        // StyleStringParser.parseLength.
        if(val != null && val.indexOf(',') > -1) {
            x = StyleStringParser.parseLength(val.substring(0, val.indexOf(',')));
            y = StyleStringParser.parseLength(val.substring(val.indexOf(',') + 1));
        }
        return new Point2D.Double(x, y);
    }

    /**
     * Parses a command string into a number of commands
     *
     * @param cmd the command string from the VML
     * @return a list of PathCommand instances
     */
    private List<PathCommand> parseCommands(String cmd) {
        // Splits at the earliest operator found after the current one. Example: "m0,0l10,0xe"
        // becomes "m0,0", "l10,0", "x" and "e".
        List<PathCommand> res = new ArrayList<>();

        int pos = 0;
        int lastOpLen = 1;
        while(pos > -1) {
            int next = -1;
            int opLen = -1;
            for(String op : OPERATORS) {
                // Searching from pos plus the length of the current operator stops that operator's
                // own letters from matching again; on the first pass the first character is
                // skipped.
                int opPos = cmd.indexOf(op, pos + lastOpLen);
                // The strict comparison keeps the earlier entry of OPERATORS on a tie, so the
                // two-letter operators win.
                if(opPos >  -1 && (next == -1 || opPos < next)) {
                    next = opPos;
                    opLen = op.length();
                }
            }
            if(next > -1) {
                res.add(new PathCommand(cmd.substring(pos, next)));
            } else {
                res.add(new PathCommand(cmd.substring(pos)));
            }
            // When no operator follows, the remainder has just been added as the last command and
            // pos becomes -1, ending the loop.
            pos = next;
            lastOpLen = opLen;
        }

        return res;
    }

    /**
     * Builds a java Path2D from the VML operations. The coordinates are relative to the
     * dimensions of the path.
     *
     * @return the path that represents this object.
     */
    public Path2D.Double buildPath( ) {

        // Tracks the end of the last segment so the relative operator r can add its offsets to it.
        Point2D lastPos = null;
        Path2D.Double res = new Path2D.Double();
        // Between ns and e the drawing operators l, r, qx and qy are skipped, while m and x still
        // act.
        boolean show = true;

        for(PathCommand cmd : commands) {
            switch(cmd.operator) {
                case "m": {
                    // Only the first point of a move is used; any further pairs are ignored.
                    Point2D pt = cmd.getPoints().get(0);
                    res.moveTo(pt.getX(), pt.getY());
                    lastPos = pt;
                    break;
                }
                case "l": {
                    if(show) {
                        for (Point2D pt : cmd.getPoints()) {
                            res.lineTo(pt.getX(), pt.getY());
                            lastPos = pt;
                        }
                    }
                    break;
                }
                case "r": {
                    if(show) {
                        for (Point2D pt : cmd.getPoints()) {
                            // Each pair is an offset from the previous point; from (0.2, 0.2),
                            // offsets (0.1, 0) and (0, 0.1) reach (0.3, 0.2) and then (0.3, 0.3).
                            lastPos = new Point2D.Double(lastPos.getX() + pt.getX(), lastPos.getY() + pt.getY());
                            res.lineTo(lastPos.getX(), lastPos.getY());
                        }
                    }
                    break;
                }
                case "qx": {
                    if(show) {
                        Point2D currPos = res.getCurrentPoint();
                        Point2D pt = cmd.getPoints().get(0);
                        // The control point shares the target's x and the current y, so the curve
                        // leaves horizontally; from (0, 0) to (1, 1) the control point is (1, 0).
                        Point2D ctl1 = new Point2D.Double(pt.getX(), currPos.getY());
                        res.curveTo(currPos.getX(), currPos.getY(), ctl1.getX(), ctl1.getY(), pt.getX(), pt.getY());
                        lastPos = pt;
                    }
                    break;
                }
                case "qy": {
                    if(show) {
                        Point2D currPos = res.getCurrentPoint();
                        Point2D pt = cmd.getPoints().get(0);
                        // Mirror of qx: the control point takes the current x and the target's y,
                        // so the curve leaves vertically.
                        Point2D ctl1 = new Point2D.Double(currPos.getX(), pt.getY());
                        res.curveTo(currPos.getX(), currPos.getY(), ctl1.getX(), ctl1.getY(), pt.getX(), pt.getY());
                        lastPos = pt;
                    }
                    break;
                }
                // The close operator closes the current subpath.
                case "x":
                    // Closing needs an existing current point; after closePath, Path2D reports the
                    // subpath's start as current point, so a following r continues from there.
                    if(res.getCurrentPoint() != null) {
                        res.closePath();
                        lastPos = res.getCurrentPoint();
                    }
                    break;
                case "nf":
                    // no-fill commands are ignored here
                    break;
                case "ns":
                    show = false;
                    break;
                case "e":
                    show = true;
                    break;
                default:
                    DocXParserPlugin.LOGGER.error("Unhandled path operation " + cmd.operator);
                    break;
            }
        }

        return res;
    }

    /**
     * Example: with adjust "5400", "#0" resolves to 5400 and "width" to dimensions[0]; a value
     * that is none of these must be an integer or parseInt throws.
     */
    private double resolveValue(String value) {
        if (value.charAt(0) == '@') {
            int formulaId = Integer.parseInt(value.substring(1));
            return formulas.get(formulaId).evaluate();
        } else if(value.charAt(0) == '#') {
            int adjustId = Integer.parseInt(value.substring(1));
            return adjustValues[adjustId];
        } else if(value.equals("height")) {
            return dimensions[1];
        } else if(value.equals("width")) {
            return dimensions[0];
        } else {
            return Integer.parseInt(value);
        }
    }

    /**
     * A single operation from the path
     */
    private class PathCommand {
        private String operator;
        private String[] operands;

        /**
         * The first OPERATORS entry the command starts with becomes the operator; the rest of the
         * text is the operand list.
         */
        private PathCommand(String cmd) {
            // extract command
            for(String op : OPERATORS)
            {
                if(cmd.startsWith(op)) {
                    operator = op;
                    break;
                }
            }

            // extract operand points
            String cmdOps = cmd.substring(operator.length());

            operands = splitOperands(cmdOps);
        }

        private List<Point2D> getPoints() {
            List<Point2D> res = new ArrayList<>();
            // Operands are taken in x, y pairs and divided by the dimensions; with coordsize
            // 21600, the pair 10800,0 becomes (0.5, 0).
            for(int i = 0; i < operands.length; i+=2) {
                double x = resolveValue(operands[i]);
                double y = resolveValue(operands[i+1]);
                res.add(new Point2D.Double(x / dimensions[0], y / dimensions[1]));
            }
            return res;
        }

        // Necessary because the operands in some cases are not comma-separated, but only by adding the @ sign:
        // "0@76708" == "0,@76708"
        private String[] splitOperands(String cmdOps) {
            // Empty fields become "0" so every pair keeps its position: ",5,,@2" turns into
            // "0,5,0,@2"; the trailing-comma case is needed because String.split drops trailing
            // empty strings.
            if(cmdOps.length() > 0) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < cmdOps.length(); i++) {
                    if (cmdOps.charAt(i) == ',' && (i == 0 || cmdOps.charAt(i - 1) == ','))
                        sb.append('0');
                    if (cmdOps.charAt(i) == '@' && i > 0 && cmdOps.charAt(i - 1) >= '0' && cmdOps.charAt(i - 1) <= '9')
                        sb.append(',');
                    sb.append(cmdOps.charAt(i));
                    if (cmdOps.charAt(i) == ',' && i == cmdOps.length() - 1)
                        sb.append('0');
                }
                String opsString = sb.toString();

                return opsString.split(",");
            } else {
                return new String[0];
            }
        }
    }

    private class Formula {
        private String expression;
        private String[] tokens;
        private boolean evaluating;
        private Double value;

        private Formula(String expression) {
            this.expression = expression;
            tokens = expression.split(" ");
        }

        private double evaluate() {
            // Results are cached, so each formula is computed at most once per path even when many
            // operands refer to it.
            if (value != null) {
                return value;
            }
            if (evaluating) {
                DocXParserPlugin.LOGGER.error("Circular path formula reference " + expression);
                // The self-reference yields 0, and the outer evaluation still completes and caches
                // its result built on that 0.
                return 0;
            }
            evaluating = true;
            try {
                value = compute();
            } finally {
                // Reset even when compute throws, so a later call can try again instead of
                // reporting a false cycle.
                evaluating = false;
            }
            return value;
        }

        private double compute() {
            // The first space-separated token names the function; for example, "sum #0 0 10" with
            // adjust 5400 gives 5400 + 0 - 10 = 5390, and "product" multiplies the first two
            // values and divides by the third.
            switch(tokens[0]) {
                case "val": {
                    return resolveValue(tokens[1]);
                }
                case "sum": {
                    return resolveValue(tokens[1]) + resolveValue(tokens[2]) - resolveValue(tokens[3]);
                }
                case "product": {
                    return resolveValue(tokens[1]) * resolveValue(tokens[2]) / resolveValue(tokens[3]);
                }
                case "mid": {
                    return (resolveValue(tokens[1]) + resolveValue(tokens[2])) / 2;
                }
                case "abs": {
                    return Math.abs(resolveValue(tokens[1]));
                }
                case "min": {
                    return Math.min(resolveValue(tokens[1]), resolveValue(tokens[2]));
                }
                case "max": {
                    return Math.max(resolveValue(tokens[1]), resolveValue(tokens[2]));
                }
                case "if": {
                    // Only a strictly positive first value selects the second operand; zero or
                    // negative selects the third.
                    return resolveValue(tokens[1]) > 0 ? resolveValue(tokens[2]) : resolveValue(tokens[3]);
                }
                default: {
                    DocXParserPlugin.LOGGER.error("Unhandled path function " + tokens[0]);
                    return 0;
                }
            }
        }
    }
}
