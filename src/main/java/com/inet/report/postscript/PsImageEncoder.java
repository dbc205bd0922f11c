/*
 * Writes an image whose pixels are all gray as a PostScript image operator with 8-bit DeviceGray
 * samples, encoded as ASCII85 inside the stream itself. writeImage turns the pixel array into RGB
 * bytes through the color model and rejects anything that is not gray. It then writes translate,
 * scale, the header and one byte per pixel through addByte, and finish flushes the last partial
 * group and writes the end marker. The group buffer and output column live in fields between
 * calls, so one image has to be finished before the next one starts.
 */
package com.inet.report.postscript;

import com.inet.report.biff.OutputBuffer;

import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;

class PsImageEncoder {
    private static final int LINE_LENGTH = 80;
    /**
     * Powers of 85 used to split a 32-bit group into five base-85 digits.
     */
    private static final long BASE85_RADIX = 85;
    private static final long BASE85_RADIX_SQUARED = 7225;
    private static final long BASE85_RADIX_CUBED = 614125;
    private static final long BASE85_RADIX_QUARTIC = 52200625;
    private boolean headerWritten = false;
    /**
     * Characters left on the current output line; 0 means a newline comes before the next
     * character.
     */
    private int column;
    /**
     * Bytes of the current group, of which groupFill are filled.
     */
    private int[] groupBytes = new int[4];
    private int groupFill;
    private int[] digits = new int[5];

    /**
     * Defines an ASCII85Decode filter on currentfile and uses it as the DataSource, so the encoded
     * bytes have to follow directly after the closing exec. The ImageMatrix [w 0 0 h 0 0] maps the
     * unit square onto the image, so the preceding width height scale sets its size on the page.
     */
    private void writeImageHeader(double imageWidth, double imageHeight, String dict, OutputBuffer buffer, boolean forceG) {
        buffer.writeString(new StringBuilder().append("/").append(dict).append(" currentfile /ASCII85Decode filter def").append("\n").toString());
        buffer.writeString("q\n");
        buffer.writeString("{  \n");
        if (forceG) {
            buffer.writeString(" /DeviceGray setcolorspace\n");
        } else {
            buffer.writeString(" /DeviceRGB setcolorspace\n");
        }
        buffer.writeString("  << /ImageType 1\n");
        buffer.writeString("     /Width " + ((int) imageWidth) + "\n");
        buffer.writeString("     /Height " + ((int) imageHeight) + "\n");
        buffer.writeString("     /BitsPerComponent 8\n");
        if (forceG) {
            buffer.writeString("     /Decode [0 1]\n");
        } else {
            buffer.writeString("     /Decode [0 1 0 1 0 1]\n");
        }
        buffer.writeString(new StringBuilder().append("     /ImageMatrix [ ").append(imageWidth).append(" 0 0 ").append(imageHeight).append(" 0 0 ]").append("\n").toString());
        buffer.writeString("     /DataSource " + dict + "\n");
        buffer.writeString("  >> image\n");
        buffer.writeString("} exec\n");
    }

    private void addByte(int b, OutputBuffer buffer) {
        groupBytes[this.groupFill] = b & 0xff;
        this.groupFill++;
        if (this.groupFill >= groupBytes.length) {
            encodeGroup(buffer);
            this.groupFill = 0;
        }
    }

    /**
     * Encodes any partial group, resets the column so that the end marker ~> starts on a new line,
     * and adds a newline after it.
     */
    private void finish(OutputBuffer buffer) {
        if (!this.headerWritten) {
            this.headerWritten = true;
        }
        if (this.groupFill > 0) {
            encodeGroup(buffer);
        }
        this.groupFill = 0;
        this.column = 0;
        writeChar(126, buffer);
        writeChar(62, buffer);
        buffer.write(10);
    }

    // Encodes the collected group of up to four bytes as ASCII85 digits; an all-zero full group becomes 'z'.
    private void encodeGroup(OutputBuffer buffer) {
        for (int i = this.groupFill; i < groupBytes.length; i++) {
            groupBytes[i] = 0;
        }
        // The four bytes form a big-endian unsigned value and each digit is offset by 33. A single
        // byte 0xFF padded with zeros gives 4278190080, whose first two digits are 81 and 81,
        // written as 114 114; a group of n bytes writes n + 1 digits.
        long value = ((long) ((((groupBytes[0] << 24) | (groupBytes[1] << 16)) | (groupBytes[2] << 8)) | groupBytes[3])) & 4294967295L;
        this.digits[0] = (int) ((value / BASE85_RADIX_QUARTIC) + 33);
        value %= BASE85_RADIX_QUARTIC;
        this.digits[1] = (int) ((value / BASE85_RADIX_CUBED) + 33);
        value %= BASE85_RADIX_CUBED;
        this.digits[2] = (int) ((value / BASE85_RADIX_SQUARED) + 33);
        value %= BASE85_RADIX_SQUARED;
        this.digits[3] = (int) ((value / BASE85_RADIX) + 33);
        value %= BASE85_RADIX;
        this.digits[4] = (int) (value + 33);
        if (this.groupFill < groupBytes.length || this.digits[0] != 33 || this.digits[1] != 33 || this.digits[2] != 33 || this.digits[3] != 33 || this.digits[4] != 33) {
            for (int i2 = 0; i2 < this.groupFill + 1; i2++) {
                writeChar(this.digits[i2], buffer);
            }
            return;
        }
        writeChar(122, buffer);
    }

    // Writes one character and starts a new line every 80 characters.
    private void writeChar(int c, OutputBuffer buffer) {
        // Because column starts at 0 and finish resets it, each encoded block begins with a
        // newline.
        if (this.column == 0) {
            this.column = 80;
            buffer.write(10);
        }
        this.column--;
        buffer.write(c);
    }

    /**
     * Returns false without writing when isRight is false, for masks, for color models that are
     * neither indexed nor direct, for direct models whose pixels are not an int array, and when
     * any pixel's red, green and blue differ.
     */
    protected boolean writeImage(int[] position, boolean isRight, boolean isMask, Object pixel, ColorModel cm, int w, int h, int width, int height, OutputBuffer buffer) {
        if (!isRight) {
            return false;
        }
        if (isMask) {
            return false;
        }
        byte[] rgb = null;
        int argb;
        int j = 0;
        int i;
        // Indexed pixels are looked up in the palette, from ints or unsigned bytes, while direct
        // pixels are taken as packed ARGB ints without consulting the model.
        if (cm instanceof IndexColorModel) {
            if (pixel instanceof int[]) {
                int[] p = (int[]) pixel;
                int count = p.length;
                rgb = new byte[(count * 3)];
                for (i = 0; i < count; i++) {
                    argb = cm.getRGB(p[i]);
                    rgb[j++] = (byte) (argb >> 16);
                    rgb[j++] = (byte) (argb >> 8);
                    rgb[j++] = (byte) argb;
                }
            } else {
                byte[] p2 = (byte[]) pixel;
                rgb = new byte[(p2.length * 3)];
                for (i = 0; i < p2.length; i++) {
                    argb = cm.getRGB(p2[i] & 0xff);
                    rgb[j++] = (byte) (argb >> 16);
                    rgb[j++] = (byte) (argb >> 8);
                    rgb[j++] = (byte) argb;
                }
            }
        } else if (!(cm instanceof DirectColorModel)) {
            return false;
        } else {
            if (pixel instanceof int[]) {
                int[] p3 = (int[]) pixel;
                int count = p3.length;
                rgb = new byte[(count * 3)];
                for (i = 0; i < count; i++) {
                    argb = p3[i];
                    rgb[j++] = (byte) (argb >> 16);
                    rgb[j++] = (byte) (argb >> 8);
                    rgb[j++] = (byte) argb;
                }
            }
        }
        if (rgb == null) {
            return false;
        }
        // An empty pixel array counts as gray.
        boolean isGray = true;
        for (i = 0; i < rgb.length - 1; i += 3) {
            if (rgb[i] != rgb[i + 1] || rgb[i + 1] != rgb[i + 2]) {
                isGray = false;
                break;
            }
        }
        if (!isGray) {
            return false;
        }
        if (!isMask) {
            PostScriptOps.saveGraphicsState(buffer);
            buffer.writeString(new StringBuilder().append(position[0]).append(" ").append(position[1]).append(" translate ").append("\n").toString());
        }
        buffer.writeString(new StringBuilder().append(width).append(" ").append(height).append(" scale").append("\n").toString());
        writeImageHeader((double) w, (double) h, "dictionaryName", buffer, true);
        // Only the red byte of each pixel is encoded; it equals the gray level because all three
        // components match.
        for (i = 0; i < rgb.length - 1; i += 3) {
            addByte(rgb[i] & 0xff, buffer);
        }
        finish(buffer);
        PostScriptOps.restoreGraphicsState(buffer);
        return true;
    }
}
