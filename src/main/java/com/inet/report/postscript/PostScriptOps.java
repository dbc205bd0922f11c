package com.inet.report.postscript;

import com.inet.report.biff.OutputBuffer;

import javax.annotation.Nonnull;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The Class PostScriptOps contains the common constants, types and
 * utility functions in the PostScript package.
 */
class PostScriptOps {

  /**
   * Scale factor from twips (1/20 pt) to points.
   */
  static final double POINT_SCALE = 0.05;

  /**
   * Line width from which zero sized borders are offset by half the line width.
   * {@value #LINE_WIDTH_LIMIT}
   */
  static final float LINE_WIDTH_LIMIT = 20;

  /**
   * Conversion factor {@value #TWIPS_PER_POINT_F}.
   */
  static final float TWIPS_PER_POINT_F = 15;

  /**
   * Integer form of TWIPS_PER_POINT_F for exact integer scaling.
   */
  static final int TWIPS_PER_POINT = 15;

  static final int BORDER_MARGIN = 35;

  /** Shared hex digit lookup table. */
  static final char[] HEX_DIGITS = {
      '0', '1', '2', '3', '4', '5', '6', '7',
      '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
  };

  static final String SPACE = " ", NEWLINE = "\n";

  static final byte SPACE_CHAR = ' ';

  static final byte NEWLINE_CHAR = '\n';

  /**
   * The output buffers in which a clip opened by {@link #beginClipRect} is still open.
   */
  private static final Set<OutputBuffer> clipOpen =
      Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<OutputBuffer, Boolean>()));

  /**
   * Masking keeps negative bytes in range. For example, byte -1 becomes 0xFF and writes "FF".
   */
  static void appendHexByte(StringBuilder buf, int data) {
    buf.append(HEX_DIGITS[(data & 0xFF) / 16]);
    buf.append(HEX_DIGITS[data & 0xF]);
  }

  static String toHexDump(byte[] data) {
    int datalength = data.length;
    StringBuilder stringBuilder = new StringBuilder();

    /*
     * Insert 'start delimiter' for hexdump
     */
    stringBuilder.append(" < ");
    int offset = 0;

    // Advances 32 bytes per output line.
    for (int nibbleCount = 0; nibbleCount < datalength; nibbleCount += 32) {
      offset = 0;
      while (offset < 32 && (nibbleCount + offset) < datalength) {
        appendHexByte(stringBuilder, data[(nibbleCount + offset)]);
        offset++;
      }
      // 65504 bytes is 2047 lines of 32 bytes. After the last line of each block, the hex string
      // is closed and reopened.
      if (nibbleCount % 65504 == 65472) {
        stringBuilder.append("> \n <");
      } else {
        if ((nibbleCount + 32) < datalength) {
          stringBuilder.append("\n");
        }
      }
    }

    //Pad with zeros if the length is not a multiple of four
    if ((datalength & 3) != 0) {
      int padCount = 4 - (datalength & 3);
      for (int i = 0; i < padCount; i++) {
        stringBuilder.append("00");
      }
    }

    /*
     * Insert end delimiter for hexdump
     */
    stringBuilder.append(" > ");
    return new String(stringBuilder);
  }

  /**
   * Writes a scaling with flipped y axis followed by a translation.
   *
   * @param height height to translate by
   * @param os     output buffer
   */
  static void writeFlipTransform(int height, OutputBuffer os) {
    // 0.05 maps twips to points, and the negative factor flips the y axis. For example, height
    // 15840 writes "0 -15840 translate".
    os.writeString("0.05 -0.05 scale\n");
    os.writeString("0 " + (0 - height) + " translate" + "\n");
  }

  /**
   * Writes a line-width operator.
   *
   * @param width the line width
   * @param os    output buffer
   */
  static void writeLineWidth(double width, OutputBuffer os) {
    os.writeString(width + "  w" + "\n");
  }

  /**
   * Writes a minimal page trailer.
   *
   * @param buf the output buffer to write to
   */
  static void writePageTrailer(OutputBuffer buf) {
    buf.writeString("SP\n");
    buf.writeString("%%PageTrailer\n");
  }

  /**
   * Writes the charts buffer enclosed in comment markers.
   *
   * @param mainStream main body stream
   * @param chartBuf   charts buffer
   */
  static void writeChartsBlock(OutputBuffer mainStream, OutputBuffer chartBuf) {
    mainStream.writeString("%charts\n");
    chartBuf.writeTo(mainStream);
    mainStream.writeString("%end charts\n");
  }

  /**
   * Saves the current graphics state for later restore.
   *
   * @param os output buffer
   */
  static void saveGraphicsState(OutputBuffer os) {
    os.writeString("q\n");
  }

  /**
   * Restores a previously saved graphics state.
   *
   * @param os output buffer
   */
  @SuppressWarnings("squid:S2209")
  static void restoreGraphicsState(OutputBuffer os) {
    os.writeString("Q\n");
  }

  /**
   * Writes a clip path operator preceded by its path segments.
   *
   * @param os    output buffer
   * @param clip  clip path segments
   * @param clipW 1 writes W, any other value writes W*
   */
  static void writeClipPath(OutputBuffer os, PathSegmentList clip, int clipW) {
    PathSegment.writeSegments(os, clip);
    os.writeByte('W');
    // Only 1 gives the nonzero rule W; any other value writes W*.
    if (clipW != 1) {
      os.writeByte('*');
    }
    os.writeByte('\n');
  }

  static void beginClipRect(int x, int y, int w, int h, OutputBuffer os) {
    // Only one clip may be open at a time, so an open clip is closed first.
    if (clipOpen.contains(os)) {
      endClipRect(os);
    }

    clipOpen.add(os);
    // The rectangle grows by 15 twips (1 pt) on each side. For example, (100,100,200,50) becomes
    // (85,85,230,80).
    int pad = 2 * TWIPS_PER_POINT;
    saveGraphicsState(os);
    writeClipPath(os, PathSegment.createRectangle(x - pad / 2, y - pad / 2, w + pad, h + pad), 1);
  }

  static void clipRect(int x, int y, int w, int h, OutputBuffer os) {
    // Pushes a state that the caller must balance with restoreGraphicsState; nothing here tracks
    // it.
    saveGraphicsState(os);
    writeClipPath(os, PathSegment.createRectangle(x, y, w, h), 1);
  }

  static void endClipRect(OutputBuffer os) {
    // Calling this without an open clip writes nothing.
    if (!clipOpen.remove(os)) {
      return;
    }
    restoreGraphicsState(os);
  }

  static void writeConcatMatrix(OutputBuffer os, double[] matrix) {
    writeMatrixArray(os, matrix);
    os.writeString(" concat");
    os.write(NEWLINE_CHAR);
  }

  /**
   * The matrix must have at least six entries; only indices 0 to 5 are written.
   */
  private static void writeMatrixArray(OutputBuffer os, double[] m) {
    os.write('[');
    os.writeString(Double.toString(m[0]));
    os.write(SPACE_CHAR);
    os.writeString(Double.toString(m[1]));
    os.write(SPACE_CHAR);
    os.writeString(Double.toString(m[2]));
    os.write(SPACE_CHAR);
    os.writeString(Double.toString(m[3]));
    os.write(SPACE_CHAR);
    os.writeString(Double.toString(m[4]));
    os.write(SPACE_CHAR);
    os.writeString(Double.toString(m[5]));
    os.write(']');
  }

  static void writeIntPair(OutputBuffer os, int x, int y, @Nonnull String suffix) {
    os.writeIntAsString(x);
    os.write(SPACE_CHAR);
    os.writeIntAsString(y);
    os.writeString(suffix);
  }

  static void writeDoublePair(OutputBuffer os, double x, double y, @Nonnull String suffix) {
    os.writeString(Double.toString(x));
    os.write(SPACE_CHAR);
    os.writeString(Double.toString(y));
    os.writeString(suffix);
  }

  static void writeDoubleTriple(OutputBuffer os, double x, double y, double w, @Nonnull String suffix) {
    os.writeString(Double.toString(x));
    os.write(SPACE_CHAR);
    os.writeString(Double.toString(y));
    os.write(SPACE_CHAR);
    os.writeString(Double.toString(w));
    os.writeString(suffix);
  }
}
