/*
 * Draws a Windows metafile held as bytes by indexing its records once and then replaying them as
 * AWT drawing calls. readRecords walks the header and records and stores only each record's type,
 * data offset and length; it also derives the picture size. paintImage works out scale and offset
 * from the layout, then renderToSize replays every record through playRecord on the caller's
 * Graphics. All reads share one cursor, position, which each replayed record resets to its own
 * data offset. Pen, brush, text colour, font and a handle table of object records stay as fields
 * across the records of one replay.
 */
package com.inet.report.image;

import com.inet.lib.collections.IntList;
import com.inet.lib.collections.ObjectList;
import com.inet.report.ElementLayout;
import com.inet.report.ReportHelper;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * WmfDecoder enabled to draw .wmf images onto a graphics. This file is only parsed for the size
 * and the single records. When paint is called the single records are executed on the graphics.
 */
public class WmfRenderer extends ImageLayoutDecoder {

    private static final long serialVersionUID = 8864520415305346L;

    /**
     * Stays false in this class, so it turns on no extra output.
     */
    private static final boolean debugFlag = false;

    /**
     * Set by readRecords once a SetWindowExt record is indexed; nothing shown reads it back.
     */
    private boolean hasWindowExt = false;

    /**
     * Byte index into buffer used by readInt, readShort and readBytes; every read advances it, so
     * readRecords and each playRecord call set it before reading.
     */
    private int position;

    /**
     * origin and extent of the metafile window
     */
    private short originX = 0;

    private short originY = 0;

    /**
     * Starts at 1 rather than 0 so scaleX, scaleY and the font height math divide by a non-zero
     * value until a SetWindowExt record replaces it.
     */
    private double extentX = 1;

    private double extentY = 1;

    /**
     * width and height of the graphic
     */
    short width = -1;

    /**
     * width and height hold -1 until readRecords has parsed the file; getWidth, getHeight and
     * paintImage use that as the signal to parse.
     */
    short height = -1;

    private boolean flipY = false;

    private boolean flipX = false;

    /**
     * the expected palette version
     */
    private int palVersion = 0x0300;

    private int palSize;

    private int[] palette;

    /**
     * true, if this is a placeable wmf file
     */
    private boolean placeable = false;

    /**
     * the width and height of the scalled image
     */
    private int destWidth;

    /**
     * Target size the logical window is mapped onto; scaleX, scaleY, the font height and the
     * bitmap records all use these, so renderToSize sets them before play.
     */
    private int destHeight;

    /**
     * temporary saved image
     */
    private transient Image cachedImage = null;

    /**
     * the graphics to paint on
     */
    private Graphics graphics;

    /**
     * Default used for positive font heights when the file has no placeable header; a placeable
     * header overwrites it.
     */
    private int twipsPerInch = 1440;

    private static final int defaultDpi = 96;

    /**
     * Indexed WmfRecord entries in file order; non-null also means the file was already parsed,
     * which makes readRecords return at once.
     */
    ObjectList records;

    /**
     * state of the pen
     */
    private Color penColor = Color.black;

    private Color textColor = Color.black;

    /**
     * state of the brush
     */
    private Color brushColor = Color.black;

    private int penStyle = 0;

    private int brushStyle = 0;

    /**
     * true, if a polygon should be filled, otherwise false
     */
    private boolean fillEnabled;

    /**
     * current position used by LineTo
     */
    private int currentX;

    private int currentY;

    // current font style
    private int fontStyle;

    // current font weight
    private int fontWeight;

    private boolean fontItalic = false;

    /**
     * contains the object handles from the wmf-file
     */
    private IntList handles = new IntList();

    /**
     * contains the records of this graphic that are needed in the DrawRecord-method
     */
    private HashMap objectMap = new HashMap<>();

    private static final int RED_MASK = 0xff << 16;

    private static final int GREEN_MASK = 0xff << 8;

    private static final int BLUE_MASK = 0xff;

    /** Record types that {@link #playRecord} has no implementation for, as IDs. */
    private IntList unsupportedIds = null;

    /** Extra parameter buffer, used to create the debug message mentioned the {@link #unsupportedIds}. */
    private StringBuilder unsupportedLog = null;

    /** Flag to log the unsupported record 0x06FF only once. */
    private boolean escapeSeen = false;

    /**
     * Decoder to decode and paint wmf images to a report.
     * @param image The formerly encoded image.
     * @param startOffset The start offset for image data in the {@literal image}.
     * @param length The amount of data for the image.
     */
    public WmfRenderer(byte[] image, int startOffset, int length) {
        super(image, startOffset, length);
    }

    /**
     * paints the image on the graphic
     *
     * @param graphic
     *            The Graphics2D to paint on.
     * @param layout
     *            {@link ElementLayout}
     * @param availWidth
     *            The available width in which the image must painted.
     * @param availHeight
     *            The available height in which the image must painted.
     * @return The expanded width and height. Normally these are the same as the parameter
     *         <b>availWidth</b> and <b>availHeight</b> but it can be possible if the image is
     *         smaller for a better image quality.
     */
    @Override
    public Point paintImage(Graphics2D graphic, ElementLayout layout, int availWidth,
            int availHeight) {
        // Kept in the field because renderToSize and every record handler draw on graphics rather
        // than on a parameter.
        graphics = graphic;
        // Parses lazily the first time; records read earlier are reused, so this only happens once
        // per instance.
        if (width == -1) {
            position = offset;
            readRecords();
        }
        short wmfWidth = width;
        short wmfHeight = height;
        // Scale and sizes come from the superclass helpers using the picture size in logical
        // units.
        Point2D.Double scale = computeScale(layout, wmfWidth, wmfHeight);
        int neededHeight = computeHeight(layout, (int)Math.ceil(wmfHeight * scale.y), availHeight);
        int neededWidth = computeWidth(layout, (int)Math.ceil(wmfWidth * scale.x), availWidth);

        /*
         * preservation: move in upper left corner 0:0 if the graphic is too wide or the
         * top-corner(if pos top), bottom corner(if pos bottom) or center(if pos center) if the
         * image is too high.
         */
        Point p = computeOffset(layout, (int)(wmfWidth * scale.x), (int)(wmfHeight * scale.y),
                                availWidth, availHeight);
        // Scaling, translating and the rendering hint change the caller's Graphics2D, so the
        // transform is restored in finally even if a record throws.
        AffineTransform save = graphic.getTransform();
        try {
            graphic.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                     RenderingHints.VALUE_ANTIALIAS_ON);
            // Drawing coordinates are scaled by the computed factor divided by 15; the translate
            // that follows is in these scaled units, so the offset is multiplied by the same
            // factor.
            graphic.scale(scale.x / 15, scale.y / 15);
            graphic.translate(p.x, p.y);
            // The replay targets the metafile's own width and height; the transform above
            // stretches that to the layout size.
            renderToSize(wmfWidth, wmfHeight);
        } finally {
            graphic.setTransform(save);
        }
        return new Point(neededWidth, neededHeight);
    }

    /**
     * Forces a parse if needed. If the file has neither a placeable header nor a SetWindowExt
     * record, width stays -1 and each call repeats the check, which returns quickly because
     * records is already set.
     */
    @Override
    public int getWidth() {
        if (width == -1) {
            position = offset;
            readRecords();
        }
        return width;
    }

    @Override
    public int getHeight() {
        if (width == -1) {
            position = offset;
            readRecords();
        }
        return height;
    }

    @Override
    public boolean isFinished() {
        // All decoding happens synchronously inside the paint and size calls, so there is never a
        // pending state.
        return true; // no fireDecodingFinished necessary.
    }

    @Override
    public void reset() {
        // nothing to do, since we don't use pull-decoding.
    }

    /**
     * paints the records onto the graphics in the given size
     */
    private synchronized void renderToSize(int toWidth, int toHeight) {
        // readRecords would return early when records already exist, but it still needs the cursor
        // at the start if this is the first parse.
        position = offset;
        /**
         * save the dimensions
         */
        destWidth = toWidth;
        destHeight = toHeight;
        // Clears the target area to white before replay, so uncovered parts of the picture are not
        // transparent.
        graphics.setColor(Color.white);
        graphics.fillRect(0, 0, toWidth, toHeight);
        // gets the records
        readRecords();
        if (graphics == null) {
            cachedImage = new BufferedImage(destWidth, destHeight, BufferedImage.TYPE_INT_ARGB);
            graphics = cachedImage.getGraphics();
        }

        // draw the records on the graphics
        play();

        // One info message per render collects the non-placeable notice, the distinct unknown
        // record IDs in hex and the parameters gathered by logUnsupported.
        if (!placeable || unsupportedIds != null || unsupportedLog != null) {
            StringBuilder sb = new StringBuilder("wmfdec: ");
            if (!placeable) {
                sb.append("not placeable wmf\n");
            }
            if (unsupportedIds != null) {
                sb.append("unrec:");
                for (int i = 0; i < unsupportedIds.size(); i++) {
                    sb.append(' ');
                    sb.append(Integer.toHexString(unsupportedIds.elementAt(i)));
                }
            }
            if (unsupportedLog != null) {
                sb.append(unsupportedLog);
            }

            ReportHelper.info(sb.toString());
        }
    }

    /**
     * reads all the records from the wmf-file
     */
    public void readRecords() {
        // Parsing also resets objectMap and handles, so it must not run again once records exist.
        if (records != null) {
            return;
        }

        records = new ObjectList();
        objectMap = new HashMap<>();
        handles = new IntList();
        // Little-endian 32-bit key; one specific value marks the placeable header, anything else
        // is treated as the start of the standard header.
        int key = readInt();

        /**
         * check if wmf is placeable or not
         */
        if (key == 0x9ac6cdd7) {
            // Placeable files take their size from the bounding box here, so a later SetWindowExt
            // only overrides it when a dimension came out as 0.
            placeable = true;

            // read the placeable header
            position += 2; // hwmf
            short left = readShort();
            short top = readShort();
            short right = readShort();
            short bottom = readShort();
            // Absolute difference so a box given right-to-left or bottom-to-top still yields a
            // positive size; e.g. left 0 and right 2000 give width 2000.
            width = (short)Math.abs(left - right);
            height = (short)Math.abs(top - bottom);
            // The header's units-per-inch replaces the 1440 default and later feeds the font size
            // formula.
            twipsPerInch = readShort(); // inch
            position += 6; // reserved and checksum
            // skip the metafile header
            position += 6;
            // Jumps over the fixed header that follows the placeable header, so the cursor lands
            // on the first record's size field.
            position += 12;
        } else {
            /**
             * not placeable wmf or wmf-header recognized
             */
            /* MetaFile Header */
            readShort();
            readInt();
            readShort();
            readInt();
            readShort();
        }
        short recordData;

        /**
         * read the records and put them in the ObjectList records
         */

        while (true) {
            // Each record starts with a 32-bit size counted in 16-bit words and a 16-bit type; a
            // type of 0 is treated as the end of the list.
            int recordSize = readInt();
            recordData = readShort();
            if (recordData == 0) {
                break;
            }
            // Stops indexing at a size too small to hold the six-byte header or larger than the
            // bytes left; the +6 adds back the header already consumed. Records indexed so far are
            // kept.
            if (recordSize < 3 || recordSize > (buffer.length - position + 6) / 2) {
                ReportHelper.info("Number of pars " + recordSize);
                break;
            }
            // Bytes after the header, e.g. recordSize 5 gives 10 - 6 = 4 data bytes, which is two
            // shorts.
            int dataLength = recordSize * 2 - 6;
            // Stores the cursor after the header, so playRecord can jump straight to the
            // parameters.
            records.addElement(new WmfRecord(recordSize, recordData, position, dataLength));
            if (recordData == 0x020c) {
                // window ext found.
                hasWindowExt = true;
                if (!placeable) {
                    // The extent is stored y first, then x; the 4-byte rewind puts the cursor back
                    // so the step by dataLength below still lands on the next record.
                    height = (short)Math.abs(readShort());
                    width = (short)Math.abs(readShort());
                    position -= 4;
                }
            }
            position += dataLength;
        }
    }

    /**
     * read a 32 bit integer from the input stream and increments the position counter
     */
    private int readInt() {
        int value;
        try {
            // Little-endian: byte 0 is least significant. The top byte is not masked, so its sign
            // carries into the int.
            value = ((buffer[position + 3] << 24) | ((buffer[position + 2] & 0xFF) << 16)
                    | ((buffer[position + 1] & 0xFF) << 8) | ((buffer[position] & 0xFF)));
        } catch (Throwable e) {
            ReportHelper.printStackTrace(e);
            // Any read past the buffer end is logged and turned into an unchecked exception, which
            // ends the parse or replay in progress.
            throw new RuntimeException("ind3ex");
        }
        position += 4;
        return value;
    }

    /**
     * read a 16-Bit integer from the input
     */
    private short readShort() {
        // Little-endian signed 16-bit value; the high byte keeps its sign so values from 0x8000 up
        // come out negative.
        int value = (buffer[position + 1] << 8) | (buffer[position] & 0xFF);
        position += 2;
        return (short)value;
    }

    private void readBytes(byte[] data) {
        System.arraycopy(buffer, position, data, 0, data.length);
        position += data.length;
    }

    /**
     * Maps a logical x into destination space: (srcX - originX) * destWidth / extentX, rounded.
     * E.g. origin 0, extent 2000, destWidth 500: 1000 becomes 250. A negative extent gives
     * negative results.
     */
    private short scaleX(short srcX) {
        return (short)(Math.round(((srcX - originX) * destWidth) / extentX));
    }

    private short scaleY(short srcY) {
        return (short)(Math.round(((srcY - originY) * destHeight) / extentY));
    }

    /**
     * Each replay starts with no fill, position 0,0 and an empty handle table, so objects from an
     * earlier paint cannot be selected.
     */
    private void play() {
        fillEnabled = false;
        currentX = 0;
        currentY = 0;
        objectMap = new HashMap<>();
        handles = new IntList();

        for (int i = 0; i < records.size(); i++) {
            // The record's index doubles as the key under which object-creation records are
            // stored.
            playRecord((WmfRecord)records.elementAt(i), false, i);
        }
    }

    /**
     * Returns, in radians, the angle of the point ptx,pty seen from the point given as top,left.
     * asin yields -PI/2..PI/2 from the vertical offset over the distance, and points left of it
     * are mirrored by PI - angle, e.g. from 0,0 the point -1,0 gives PI, the point 0,1 gives PI/2.
     */
    private double arcAngle(int top, int left, int ptx, int pty) {
        double angle = Math.asin((pty - left) / Math.sqrt(((top - ptx) * (top - ptx)) + ((left - pty) * (left - pty))));
        if (ptx - top < 0) {
            angle = Math.PI - angle;
        }
        return angle;
    }

    /**
     * With defer false, object-creation records are only stored under recordCount; SelectObject
     * replays them with defer true, which reads their parameters and makes them the current pen,
     * brush, font or palette. Drawing records ignore defer. Synchronized because it shares the
     * cursor and the drawing state with renderToSize.
     */
    public synchronized void playRecord(WmfRecord wmfRecord, boolean defer, int recordCount) {
        // the current position is kept in currentX and currentY
        float fontSize = 10.0F;
        short fontHeight = 10;
        String name = "Dialog";
        Polygon poly = new Polygon();
        int fillMode = PathIterator.WIND_NON_ZERO;
        short recordType;
        // Each record reads its parameters from its own offset, so a record that reads too few or
        // too many bytes does not shift the next one.
        position = wmfRecord.dataOffset;
        recordType = wmfRecord.recordType;
        switch (recordType) {
        case 0x001E: // SaveDC
            // Only the brush, pen and text colours go on the stacks; font, fill flag and window
            // settings are not saved.
            pushState();
            break;
        case 0x0035: // RealizePalette
            readShort();
            break;
        case 0x00F7: // CreatePalette
            if (!defer) {
                storeObject(recordCount, wmfRecord);
            } else {
                short palVers = readShort();
                if (palVers != palVersion) {
                    ReportHelper.info("** ListRecord Error: palVersion = " + palVers);
                }
                palSize = readShort();
                // A negative count gives an empty array and the loop below reads nothing.
                palette = new int[Math.max(palSize, 0)];
                for (int pal = 0; pal < palSize; pal++) {
                    palette[pal] = readInt();
                }
            }
            break;
        case 0x0103: { // SetMapMode
            short mapMode = readShort();
            if (ReportHelper.isDebug()) {
                ReportHelper.debug("mapMode=" + mapMode);
            }
            break;
        }
        case 0x0104: // SetROP2
            readShort();
            break;
        case 0x0106: // SetPolyFillMode
            readShort();
            break;
        case 0x0107: // SetStretchBltMode
            logUnsupported(wmfRecord.recordType, 1);
            break;
        case 0x0127: // RestoreDC
            popState();
            break;
        case 0x012D: { // SelectObject
            short handle = readShort();
            // Resolves the handle to the stored creation record and replays it with defer true;
            // this moves the cursor, which is fine because nothing is read here afterwards.
            WmfRecord usedRecord = lookupObject(handle);
            playRecord(usedRecord, true, handle);
            break;
        }
        case 0x012E: // SetTextAlign
        case 0x020A: // SetTextJustification
        case 0x0626: // Escape
            break;
        case 0x01f0: // DeleteObject
            deleteObject(readShort());
            break;
        case 0x0201: // SetBkColor
            graphics.setColor(penColor);
            break;
        case 0x0209: // SetTextColor
            textColor = toColor(readInt());
            graphics.setColor(textColor);
            break;
        case 0x020b: // SetWindowOrg
            originY = readShort();
            originX = readShort();
            break;
        case 0x020c: // SetWindowExt
            // The record stores y before x. Assigning into the double fields keeps the sign, so
            // scaleX and scaleY mirror coordinates for a negative extent.
            extentY = readShort();
            extentX = readShort();
            if (extentY < 0) {
                flipY = true;
            }
            if (extentX < 0) {
                flipX = true;
            }
            // Without a placeable header, or with a zero dimension from it, the picture size
            // follows the window extent, e.g. an extent of -1000 gives height 1000.
            if (!placeable || (width == 0) || (height == 0)) {
                // this should correct widow size when no placeable information found
                width = (short)Math.abs(extentX);
                height = (short)Math.abs(extentY);
            }
            break;
        case 0x0213: { // LineTo
            // Coordinates are stored y before x, so y is read first and x scaled straight from the
            // second short.
            short lineY = readShort();
            short toX = scaleX(readShort());
            short toY = scaleY(lineY);
            // Draws from the stored scaled position; without a preceding MoveTo that is 0,0 as set
            // by play.
            graphics.drawLine(currentX, currentY, toX, toY);
            currentX = toX;
            currentY = toY;
            break;
        }
        case 0x0214: { // MoveTo
            short moveY = readShort();
            currentX = scaleX(readShort());
            currentY = scaleY(moveY);
            break;
        }
        case 0x0234: { // SelectPalette
            short drawMode = readShort();
            break;
        }
        case 0x02fa: // CreatePenIndirect
            if (!defer) {
                storeObject(recordCount, wmfRecord);
            } else {
                penStyle = readShort();
                readShort();
                readShort();
                penColor = toColor(readInt());
                graphics.setColor(penColor);
            }
            break;
        case 0x02fb: // CreateFontIndirect
            if (!defer) {
                storeObject(recordCount, wmfRecord);
            } else {
                // A negative height is treated as a character height in logical units and mapped
                // with the y scale; e.g. -200 with destHeight 500 and extentY 1000 gives 100.
                float size1 = readShort();
                fontHeight = (short)size1;
                short pixelHeight;
                if (fontHeight < 0) {
                    pixelHeight = (short)Math.round(((fontHeight * -1) * destHeight) / extentY);
                } else {
                    // A positive height is converted with the file's units per inch, e.g. 240 at
                    // 1440 gives 72 * 240 / 1440 = 12; results below 5 become 9.
                    pixelHeight = (short)(72 * (size1 / twipsPerInch));
                    if (pixelHeight < 5) {
                        pixelHeight = 9;
                    }
                }
                short fontWidth = readShort();
                short escapement = readShort();
                short orientation = readShort();
                fontWeight = readShort();
                byte[] italicBytes = new byte[1];
                readBytes(italicBytes);
                short italic = italicBytes[0];
                fontItalic = false;
                // The italic flag is one signed byte, so any value with the high bit set reads as
                // negative and turns italic on.
                if (italic < 0) {
                    fontItalic = true;
                }
                byte[] foo = new byte[7];
                readBytes(foo);
                // The next seven bytes are skipped; the string built from them is not used.
                String fo = new String(foo, 0);
                byte[] fontName = new byte[32];
                readBytes(fontName);

                // The face name is a fixed 32-byte field; the high-byte-0 String constructor maps
                // each byte to one char, and the NUL padding stays in the string, so only prefix
                // tests are made.
                String tempFontName = new String(fontName, 0);
                name = "Dialog";
                if (tempFontName.startsWith("Courier")) {
                    name = "Courier";
                } else if (tempFontName.startsWith("MS Sans Serif")) {
                    name = "Dialog";
                } else if (tempFontName.startsWith("Arial")) {
                    name = "Helvetica";
                } else if (tempFontName.startsWith("Arial Narrow")) {
                    name = "Helvetica";
                } else if (tempFontName.startsWith("Arial Black")) {
                    name = "Helvetica";
                    fontWeight = 700;
                } else if (tempFontName.startsWith("Times New Roman")) {
                    name = "TimesRoman";
                } else if (tempFontName.startsWith("Wingdings")) {
                    name = "ZapfDingbats";
                }
                // A weight of 700 or more adds bold to the plain or italic style.
                if (fontItalic) {
                    fontStyle = Font.ITALIC;
                    if (fontWeight >= 700) {
                        fontStyle = Font.ITALIC + Font.BOLD;
                    }
                } else {
                    fontStyle = Font.PLAIN;
                    if (fontWeight >= 700) {
                        fontStyle = Font.BOLD;
                    }
                }
                Font graphicsFont = new Font(name, fontStyle, pixelHeight);
                graphics.setFont(graphicsFont);
            }
            break;
        case 0x02fc: // CreateBrushIndirect
            if (!defer) {
                storeObject(recordCount, wmfRecord);
            } else {
                /**
                 * 0-brush solid, 1-hollow (null), 2-hatched, 3-pattern, 5-DIBpattern;
                 */
                brushStyle = readShort();
                // The colour follows the style; the hatch short is read only so the fields stay
                // aligned.
                int brushColorValue = readInt();
                readShort(); // brush hatch (unused)
                brushColor = toColor(brushColorValue);
                if (brushStyle > 0) {
                    fillEnabled = false;
                } else {
                    fillEnabled = true;
                }
                graphics.setColor(brushColor);
            }
            break;
        case 0x0324: { // Polygon
            Polygon fillPoly = new Polygon();
            // The count includes the first point, which is read before the loop, so the loop reads
            // count - 1 more pairs.
            short numberOfPoints = readShort();
            short startX = readShort();
            short startY = readShort();
            fillPoly.addPoint(scaleX(startX), scaleY(startY));
            for (int i = 0; i < numberOfPoints - 1; i++) {
                short nextX = readShort();
                short nextY = readShort();
                fillPoly.addPoint(scaleX(nextX), scaleY(nextY));
            }

            if (fillEnabled) {
                graphics.setColor(brushColor);
                graphics.fillPolygon(fillPoly);
                // A filled polygon gets an outline in the pen colour unless the pen style is 5; an
                // unfilled one is always outlined.
                if (penStyle != 5) { // 5 - null pen
                    graphics.setColor(penColor);
                    graphics.drawPolygon(fillPoly);
                }
            } else {
                graphics.setColor(penColor);
                graphics.drawPolygon(fillPoly);
            }
            break;
        }
        case 0x0325: { // PolyLine
            Polygon polyline = new Polygon();
            short nop = readShort();
            for (int i = 0; i < nop; i++) {
                short nextXp = readShort();
                short nextYp = readShort();
                polyline.addPoint(scaleX(nextXp), scaleY(nextYp));
            }
            graphics.drawPolyline(polyline.xpoints, polyline.ypoints, polyline.npoints);
            break;
        }
        case 0x0418: { // Ellipse
            // The bounding box is stored bottom, right, top, left; all four are scaled before the
            // size is taken.
            short bottom = readShort();
            short right = readShort();
            short top = readShort();
            short left = scaleX(readShort());
            short scaledRight = scaleX(right);
            short scaledTop = scaleY(top);
            short scaledBottom = scaleY(bottom);
            // Absolute differences keep width and height positive when a negative extent mirrors
            // the coordinates.
            short ovalWidth = (short)Math.abs(scaledRight - left);
            short ovalHeight = (short)Math.abs(scaledBottom - scaledTop);
            if (fillEnabled) {
                graphics.setColor(brushColor);
                graphics.fillOval(left, scaledTop, ovalWidth, ovalHeight);
                if (penStyle != 5) { // 5 - null pen
                    graphics.setColor(penColor);
                    graphics.drawOval(left, scaledTop, ovalWidth, ovalHeight);
                }
            } else {
                graphics.setColor(penColor);
                graphics.drawOval(left, scaledTop, ovalWidth, ovalHeight);
            }
            break;
        }
        case 0x041B: { // Rectangle
            short bottom = readShort();
            short right = readShort();
            short top = readShort();
            short left = scaleX(readShort());
            short scaledRight = scaleX(right);
            short scaledTop = scaleY(top);
            short scaledBottom = scaleY(bottom);
            short rectWidth = (short)Math.abs(scaledRight - left);
            short rectHeight = (short)Math.abs(scaledBottom - scaledTop);
            // Unlike Polygon and Ellipse, a filled rectangle gets no outline.
            if (fillEnabled) {
                graphics.setColor(brushColor);
                graphics.fillRect(left, scaledTop, rectWidth, rectHeight);
            } else {
                graphics.setColor(penColor);
                graphics.drawRect(left, scaledTop, rectWidth, rectHeight);
            }
            break;
        }
        case 0x0521: { // TextOut
            graphics.setColor(textColor);
            // The string length in bytes is followed by the text, then y and x; a negative length
            // is clamped to an empty string.
            short textLen = readShort();
            byte[] sa = new byte[Math.max(textLen, 0)];
            readBytes(sa);
            // E.g. a five-byte string skips one pad byte so y and x are read from the right place.
            position += sa.length & 1; // string is padded to an even length
            String text = new String(sa, 0);
            short textY = readShort();
            short x = scaleX(readShort());
            short y = scaleY(textY);

            graphics.drawString(text, x, y);
            graphics.setColor(penColor);
            break;
        }
        case 0x0538: { // PolyPolygon
            short countOfPolygons = readShort();
            ObjectList regions = new ObjectList();
            // Point counts for all polygons come first, then all points, so the counts are
            // buffered before the points are read.
            int[] segments = new int[Math.max(countOfPolygons, 0)];
            for (int i = 0; i < countOfPolygons; i++) {
                segments[i] = readShort();
            }
            for (int i = 0; i < countOfPolygons; i++) {
                Polygon fillPoly = new Polygon(); // used for drawing
                short currentPointSize = (short)segments[i];

                short firstPointX = readShort();
                short firstPointY = readShort();
                short startX = scaleX(firstPointX);
                short startY = scaleY(firstPointY);
                fillPoly.addPoint(startX, startY);

                for (int jj = 0; jj < currentPointSize - 1; jj++) {
                    short nextPointX = readShort();
                    short nextPointY = readShort();
                    fillPoly.addPoint(scaleX(nextPointX), scaleY(nextPointY));
                }
                // The first point is repeated at the end, so every ring is explicitly closed
                // before rings are combined.
                fillPoly.addPoint(startX, startY); // close polygon line
                // fillMode is set to WIND_NON_ZERO at the top of this method, so polygons go into
                // regions in file order through the else branch.
                if (fillMode != PathIterator.WIND_NON_ZERO) {
                    boolean inserted = false;
                    for (int ii = 0; ii < regions.size(); ii++) {
                        Polygon thisRegion = (Polygon)regions.elementAt(ii);
                        if (containsPolygon(fillPoly, thisRegion)) {
                            regions.insertElementAt(fillPoly, ii);
                            inserted = true;
                            break;
                        }
                    }
                    if (!inserted) {
                        regions.addElement(fillPoly);
                    }
                } else {
                    regions.addElement(fillPoly);
                }
            }
            // When filling, polygons are taken in pairs: an even-indexed one is held, the next
            // one's points are appended to it and the combined shape is filled. Because
            // fillPolygon uses the even-odd rule, the second ring cuts a hole in the first. A last
            // unpaired polygon is filled alone.
            Polygon polyShape = null;
            for (int i = 0; i < regions.size(); i++) {
                Polygon drawMe = (Polygon)regions.elementAt(i);
                if (fillEnabled) {
                    if (fillMode == PathIterator.WIND_NON_ZERO) {
                        if (i % 2 == 0) {
                            polyShape = drawMe;
                            if (i < regions.size() - 1) {
                                continue; // next loop iteration
                            }
                        } else {
                            // Both rings were closed above, so joining them yields one outline;
                            // without the closing points the join would leave a gap.
                            for (int j = 0; j < drawMe.npoints; j++) {
                                polyShape.addPoint(drawMe.xpoints[j], drawMe.ypoints[j]);
                            }
                            drawMe = polyShape;
                        }
                    }
                    graphics.setColor(brushColor);
                    graphics.fillPolygon(drawMe);
                    if (penStyle != 5) { // 5 - null pen
                        graphics.setColor(penColor);
                        graphics.drawPolygon(drawMe);
                    }
                } else {
                    graphics.setColor(penColor);
                    graphics.drawPolygon(drawMe);
                }
            }
            break;
        }
        case 0x06FF: // CreateRegion
            // The region itself is never drawn; it is logged once per instance and stored so
            // handle numbering stays in step with the file.
            if (!escapeSeen) {
                logUnsupported(0x06FF, 0);
                escapeSeen = true;
            }
            if (!defer) {
                storeObject(recordCount, wmfRecord);
            }
            break;
        case 0x0817: // Arc
        case 0x081A: { // Pie
            // The eight parameters are stored last-to-first: end point, start point, then bottom,
            // right, top, left of the bounding box.
            short yEndCoord = readShort();
            short xEndCoord = readShort();
            short yStartCoord = readShort();
            short xStartCoord = readShort();
            short bottomCoord = readShort();
            short rightCoord = readShort();
            short topCoord = readShort();
            short leftCoord = readShort();

            // Both angles are measured from the box centre, computed as midpoints in logical units
            // before scaling.
            double angle1 = arcAngle((leftCoord + rightCoord) / 2, (topCoord + bottomCoord) / 2,
                                     xStartCoord, yStartCoord);
            double angle2 = arcAngle((leftCoord + rightCoord) / 2, (topCoord + bottomCoord) / 2,
                                     xEndCoord, yEndCoord);

            // Radians become whole degrees by truncation, and the extent is end minus start, e.g.
            // start 0 and end PI give startAngle 0 and arcExtent 180.
            int startAngle = (int)((180 * angle1) / Math.PI);
            int arcExtent = (int)((180 * angle2) / Math.PI) - startAngle;

            short xBounds = scaleX(leftCoord);
            short xBoundsEnd = scaleX(rightCoord);
            short yBounds = scaleY(topCoord);
            short yBoundsEnd = scaleY(bottomCoord);
            short boundWidth = (short)Math.abs(xBoundsEnd - xBounds);
            short boundHeight = (short)Math.abs(yBoundsEnd - yBounds);

            if (recordType == 0x0817) { // prints an unfilled arc of the ellipse
                graphics.setColor(penColor);
                graphics.drawArc(xBounds, yBounds, boundWidth, boundHeight, startAngle, arcExtent);
            } else { // print the filled pie
                graphics.setColor(brushColor);
                graphics.fillArc(xBounds, yBounds, boundWidth, boundHeight, startAngle, arcExtent);
                if (penStyle != 5) { // 5 - null pen
                    graphics.setColor(penColor);
                    graphics.drawArc(xBounds, yBounds, boundWidth, boundHeight, startAngle, arcExtent);
                }
            }
            break;
        }
        case 0x0A32: { // ExtTextOut
            graphics.setColor(textColor);
            // Here y, x, length and options precede the text.
            short textY = readShort();
            short x = scaleX(readShort());
            short y = scaleY(textY);
            short strLen = readShort();
            short options = readShort();
            // If either option bit is set, four shorts of rectangle come before the string and are
            // skipped.
            if ((options & 0x0006) != 0) {
                position += 8; // skip the optional rectangle
            }
            byte[] sfa2 = new byte[Math.max(strLen, 0)];
            readBytes(sfa2);
            String text = new String(sfa2, 0);
            graphics.drawString(text, x, y);
            graphics.setColor(penColor);
            break;
        }
        case 0x0B41: { // DibStretchBlt
            // The bitmap is passed from 14 bytes before the cursor, with the whole record length,
            // and is drawn over the full destination area; the record's own destination
            // coordinates are not used.
            position += 20; // skip the raster operation and coordinates
            BmpImage bmpImage = new BmpImage(buffer, position - 14, wmfRecord.dataLength);
            Image image = bmpImage.getImage(100, 100);
            graphics.drawImage(image, 0, 0, destWidth, destHeight, DecoderFactory
                    .getRenderComponent());
            break;
        }
        case 0x0F43: { // StretchDib
            position += 8;
            BmpImage bmpImage = new BmpImage(buffer, position, wmfRecord.dataLength);
            Image image = bmpImage.getImage(100, 100);
            graphics.drawImage(image, 0, 0, destWidth, destHeight, DecoderFactory
                    .getRenderComponent());
            break;
        }
        default:
            // Distinct unknown record types are collected once each for the message built by
            // renderToSize.
            short unprocessedRecord = wmfRecord.recordType;
            if (unsupportedIds == null) {
                unsupportedIds = new IntList();
            }
            if (unsupportedIds.indexOf(unprocessedRecord) == -1) {
                unsupportedIds.addElement(unprocessedRecord);
            }
            break;
        }
    }

    // for OP_Push/Pop state of the context
    private ArrayList<Color> brushColorStack = new ArrayList<>();

    private ArrayList<Color> penColorStack = new ArrayList<>();

    private ArrayList<Color> textColorStack = new ArrayList<>();

    /**
     * The three stacks are always pushed and popped together, so one size check covers all of
     * them.
     */
    private void pushState() {
        brushColorStack.add(brushColor);
        penColorStack.add(penColor);
        textColorStack.add(textColor);
    }

    private void popState() {
        int size = penColorStack.size();
        // A RestoreDC without a matching SaveDC leaves the colours unchanged.
        if (size == 0) {
            return;
        }
        penColor = penColorStack.get(size - 1);
        textColor = textColorStack.get(size - 1);
        brushColor = brushColorStack.get(size - 1);
        penColorStack.remove(size - 1);
        textColorStack.remove(size - 1);
        brushColorStack.remove(size - 1);
    }

    /**
     * stores a new object
     */
    private void storeObject(int recordNumber, WmfRecord object) {
        // The first free slot is reused, otherwise a new slot is added; e.g. handles [3, -1, 7]
        // storing record 9 become [3, 9, 7], so the object gets handle 1.
        int index = recordNumber;
        int free = handles.indexOf(-1);
        if (free != -1) {
            handles.setElementAt(index, free);
        } else {
            handles.addElement(index);
        }
        objectMap.put(new Integer(index), object);
    }

    /**
     * returns the record stored for the given object handle
     */
    private WmfRecord lookupObject(int index) {
        // Two-step lookup: the handle gives the record number, and the record number gives the
        // stored record.
        Integer value = handles.elementAt(index);
        return (WmfRecord)objectMap.get(value);
    }

    /**
     * Freeing the slot with -1 lets storeObject hand the same handle to the next created object.
     */
    public void deleteObject(int index) {
        int value = -1;
        Integer hashValue = new Integer(handles.elementAt(index));
        objectMap.remove(hashValue);
        handles.setElementAt(value, index);
    }

    /**
     * returns awt Color from Bytes
     */
    private Color toColor(int windowsColor) {
        // The low byte is red, the next is green and the third is blue, e.g. 0x00FF8000 gives red
        // 0x00, green 0x80, blue 0xFF.
        int red = windowsColor & 0xFF;
        int green = (windowsColor & GREEN_MASK) >> 8;
        int blue = (windowsColor & RED_MASK) >> 16;
        return new Color(red, green, blue);
    }

    /**
     * True only when every vertex of childRegion lies inside parentRegion; a null parent yields
     * false and a null child true.
     */
    private boolean containsPolygon(Polygon parentRegion, Polygon childRegion) {
        if (parentRegion == null) {
            return false;
        }
        if (childRegion == null) {
            return true;
        }
        for (int i = 0; i < childRegion.npoints; i++) {
            boolean contains = parentRegion.contains(childRegion.xpoints[i], childRegion.ypoints[i]);
            if (!contains) {
                return false;
            }
        }
        return true;
    }

    /**
     * Log an unsupported record type, together with it's data shorts as number params.
     *
     * @param id The record id, as {@link Integer#toHexString(int)}
     * @param numParams The number of shorts to read from the current dataset.
     */
    private void logUnsupported(int id, int numParams) {
        // The buffer is created on first use so renderToSize can tell whether anything was logged.
        if (unsupportedLog == null) {
            unsupportedLog = new StringBuilder();
            unsupportedLog.append(" unsup:");
        }
        unsupportedLog.append(" id=");
        unsupportedLog.append(Integer.toHexString(id));
        for (int i = 0; i < numParams; i++) {
            unsupportedLog.append(' ');
            // Parameters are read from the current cursor, so this must be called while position
            // is still at the record's data.
            unsupportedLog.append(readShort());
        }
    }

    /**
     * Index entry for one record: size in 16-bit words, type, byte offset of the parameters after
     * the six-byte header and their length in bytes.
     */
    class WmfRecord {

        int size;

        short recordType;

        int dataOffset; // offset into active buffer

        int dataLength;

        public WmfRecord(int size, short recordType, int dataOffset, int dataLength) {
            this.size = size;
            this.recordType = recordType;
            this.dataOffset = dataOffset;
            this.dataLength = dataLength;
        }
    }

    public WmfRenderer() {
    }

}
