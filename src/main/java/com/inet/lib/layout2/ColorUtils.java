package com.inet.lib.layout2;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.Transparency;
import java.awt.image.BufferedImage;

/**
 * Color utilities
 *
 */
public class ColorUtils {
	/**
	 * Created once, from the rectangle of the first caller. The r passed by later callers is
	 * ignored.
	 */
	private static TexturePaint hatchPaint = null;
	private static final Color[] basicColors = new Color[] { Color.black, Color.blue, Color.cyan, Color.darkGray,
			Color.gray, Color.green, Color.lightGray, Color.magenta, Color.orange, Color.pink, Color.red, Color.white,
			Color.yellow, new Color(200, 70, 100) };
	/**
	 * Holds 14 slots. Colors fill the first free slot; once all are full they overwrite in
	 * rotation via nextIndex.
	 */
	private static Color[] recentColors = new Color[14];
	private static int nextIndex = 0;

	/**
	 * Get the luminance of the specified color. The value is in the range 0 to
	 * 255.
	 * <p>
	 * The luminance is calculated as 0.2999 * R + 0.587 * G + 0.114 * B.
	 *
	 * @param c the color
	 * @return the luminance in the range 0 to 255
	 */
	public static int getLuminance(Color c) {
		// The weights sum to 0.9999, so white yields 254.97, which truncates to 254.
		return (int) (0.2999 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue());
	}

	/**
	 * Measure distance of two colors in the RGB space. The value is between 0 and
	 * 441.
	 *
	 * @param c1 the first color
	 * @param c2 the second color
	 * @return the distance within the range 0 to 441
	 */
	public static int colorDistance(Color c1, Color c2) {
		int r = c1.getRed() - c2.getRed();
		int g = c1.getGreen() - c2.getGreen();
		int b = c1.getBlue() - c2.getBlue();
		// The largest distance is black to white: sqrt(3 * 255²) ≈ 441.67, which truncates to 441.
		return (int) Math.sqrt(r * r + b * b + g * g);
	}

	/**
	 * Create a new color with a specified alpha channel.
	 *
	 * @param c     the red/green/blue components of this color
	 * @param alpha the alpha channel of the new color
	 * @return the new color
	 */
	public static Color withAlpha(Color c, int alpha) {
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
	}

	/**
	 * Invert the specified color.
	 *
	 * @param c the original color
	 * @return the inverted color
	 */
	public static Color invert(Color c) {
		return new Color(255 - c.getRed(), 255 - c.getGreen(), 255 - c.getBlue(), c.getAlpha());
	}

	/**
	 * Get the shared hatch paint.
	 *
	 * @param r The region to fill.
	 * @return the shared hatch paint.
	 */
	public static TexturePaint getHatchPaint(Rectangle r) {
		if (hatchPaint == null) {
			hatchPaint = createCheckerPaint(r, Color.DARK_GRAY, Color.GRAY);
		}
		return hatchPaint;
	}

	/**
	 * Create a texture paint with a checkerboard pattern.
	 *
	 * @param r     The region to fill.
	 * @param back1 primary background
	 * @param back2 secondary background
	 * @return the texture paint
	 */
	public static TexturePaint createCheckerPaint(Rectangle r, Color back1, Color back2) {
		// A 20×20 tile of four 10×10 squares. TexturePaint stretches the tile to r, so r sets the
		// size of the squares.
		BufferedImage bufferedImage = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = bufferedImage.createGraphics();
		graphics.setColor(back1);
		graphics.fillRect(0, 0, 10, 10);
		graphics.fillRect(10, 10, 10, 10);
		graphics.setColor(back2);
		graphics.fillRect(0, 10, 10, 10);
		graphics.fillRect(10, 0, 10, 10);

		return new TexturePaint(bufferedImage, r);
	}

	/**
	 * Create a texture paint with a pattern of diagonal stripes.
	 *
	 * @param r     The region to fill.
	 * @param back1 primary background
	 * @param back2 color of the stripes
	 * @return the texture paint
	 */
	public static TexturePaint createTrianglePaint(Rectangle r, Color back1, Color back2) {
		BufferedImage bufferedImage = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = bufferedImage.createGraphics();
		graphics.setColor(back1);
		graphics.fillRect(0, 0, 20, 20);
		graphics.setColor(back2);

		// A top-left triangle plus a band from the top-right to the bottom-left corner. Tiled,
		// these join into continuous diagonal stripes.
		Polygon p1 = new Polygon(new int[] { 0, 10, 0 }, new int[] { 0, 0, 10 }, 3);
		graphics.fillPolygon(p1);

		Polygon p2 = new Polygon(new int[] { 20, 20, 10, 0 }, new int[] { 0, 10, 20, 20 }, 4);
		graphics.fillPolygon(p2);

		return new TexturePaint(bufferedImage, r);
	}

	/**
	 * Get the basic default colors.
	 * 
	 * @return the basic colors
	 */
	public static Color[] getBasicColors() {
		// Returns the shared array itself, so changes made by the caller affect every user.
		return basicColors;
	}

	/**
	 * Get the recent colors, starting at position 0.
	 * 
	 * @return recent used colors.
	 */
	public static Color[] getRecentColors() {
		return recentColors;
	}

	/**
	 * Remember a color as recently used one.
	 * 
	 * @param c the recent color.
	 */
	public static void addRecentColor(Color c) {
		// Fully transparent colors, basic colors and duplicates are never recorded.
		if (c == null || c.getAlpha() == 0) {
			return;
		}
		for (int i = 0; i < basicColors.length; i++) {
			if (c.equals(basicColors[i])) {
				return;
			}
		}
		for (int i = 0; i < recentColors.length; i++) {
			if (c.equals(recentColors[i])) {
				return;
			}
		}
		for (int i = 0; i < recentColors.length; i++) {
			if (recentColors[i] == null) {
				recentColors[i] = c;
				return;
			}
		}
		// Reached only when every slot is full. nextIndex advances only here, so the first
		// overwrite hits slot 0.
		recentColors[nextIndex] = c;
		nextIndex++;
		if (nextIndex == recentColors.length) {
			nextIndex = 0;
		}
	}

	/**
	 * Get the alpha channel value from a packed color value. The operation also
	 * ensures to return a value in the range 0 to 255.
	 * 
	 * @param packed color values
	 * @return the alpha channel
	 */
	public static int getAlpha(int packed) {
		// The top byte holds the inverted alpha. A top byte of 0x00 gives 255 (opaque), 0xFF gives
		// 0, 0x80 gives 127 and 0x7F gives 128.
		int alpha = ~(packed >> 24);
		if (alpha < 0) {
			alpha = 256 + alpha;
		}
		return alpha;
	}

	/**
	 * Pack the given color into a single integer with swapped red and blue
	 * channels and an inverted alpha channel.
	 * 
	 * @param c the color
	 * @return the packed value
	 */
	public static int toPackedColor(Color c) {
		if (c == null) {
			// -1 has a top byte of 0xFF, meaning alpha 0, so fromPacked turns it back into null.
			return -1;
		}
		int rgb = c.getRGB();
		// Red and blue are swapped and alpha is inverted. Opaque red 0xFFFF0000 packs to
		// 0x000000FF.
		int swapped = (rgb & 0xff) << 16 | (rgb & 0xff00) | (rgb & 0xff0000) >> 16;
		return (~rgb & 0xff000000) | swapped;
	}

	/**
	 * Replace the alpha channel in the packed color with 0.5.
	 * 
	 * @param packed source color
	 * @return the packed value
	 */
	public static int withHalfAlpha(int packed) {
		int r = getRed(packed);
		int g = getGreen(packed);
		int b = getBlue(packed);
		// Alpha 127 is stored as a top byte of 0x80.
		return toPackedColor(new Color(r, g, b, 127));
	}

	/**
	 * Get the red color from a packed color.
	 * 
	 * @param packed packed color value
	 * @return the red channel
	 */
	public static int getRed(int packed) {
		// Red sits in the low byte because toPackedColor swaps red and blue.
		return (packed & 0xff);
	}

	/**
	 * Get the blue color from a packed color.
	 * 
	 * @param packed packed color value
	 * @return the blue channel
	 */
	public static int getBlue(int packed) {
		return (packed & 0xff0000) >> 16;
	}

	/**
	 * Get the green color from a packed color.
	 * 
	 * @param packed packed color value
	 * @return the green channel
	 */
	public static int getGreen(int packed) {
		return (packed & 0xff00) >> 8;
	}

	/**
	 * Create a new color from a packed color integer.
	 * 
	 * @param packed the packed color
	 * @return the color or <var>null</var> if the color is fully transparent
	 */
	public static Color fromPacked(int packed) {
		// The counterpart of toPackedColor(null). Any packed value with alpha 0 gives null.
		if (getAlpha(packed) == 0) {
			return null;
		}
		int red = packed & 0xff;
		red = (red << 16);
		int blue = (packed & 0xff0000) >> 16;
		int color = red | (packed & 0xff00) | blue;
		color = (~packed & 0xff000000) | color;
		return new Color(color, true);
	}

	/**
	 * Create a color of two combined colors. The alpha channel value of the second
	 * color specifies how much the first color shine trough the second color. The
	 * resulting color is opaque.
	 * 
	 * @param first  the first color to combine, <var>null</var> for white
	 * @param second the second color to combine
	 * @return the combined color or <var>null</var> if the second color is
	 *         <var>null</var> or fully transparent
	 */
	public static Color blendColors(Color first, Color second) {
		if (first == null) {
			// A null first color counts as opaque white.
			first = new Color(0xFF, 0xFF, 0xFF);
		}
		if (second == null || second.getAlpha() == 0) {
			return null;
		}
		float alpha = second.getAlpha() / 255f;
		// Each term is truncated separately, so results can be one lower than exact. Black with
		// alpha 128 over white gives 126, not 127.
		return new Color((int) (first.getRed() * (1 - alpha)) + (int) (second.getRed() * alpha),
				(int) (first.getGreen() * (1 - alpha)) + (int) (second.getGreen() * alpha),
				(int) (first.getBlue() * (1 - alpha)) + (int) (second.getBlue() * alpha));
	}

	/**
	 * Create a color of two combined colors. The alpha channel value of the second
	 * color specifies how much the first color shine trough the second color.
	 * 
	 * @param first  the first color to combine
	 * @param second the second color to combine
	 * @return the combined color
	 */
	public static int blendPacked(int first, int second) {
		// A transparent first color is blended as white. A transparent second color yields null,
		// which packs to -1.
		return toPackedColor(blendColors(fromPacked(first), fromPacked(second)));
	}

	/**
	 * Create a version of the paint with its colors blended with the given color.
	 * <p>
	 * Only translucent colors and gradient paints are blended; other paints are
	 * returned unchanged.
	 * 
	 * @param color color to blend with
	 * @param paint the paint to copy
	 * @return the new paint or given paint if paint mode is not supported
	 */
	public static Paint blendPaint(Color color, Paint paint) {
		// Only Transparency.TRANSLUCENT paints get past this switch.
		switch (paint.getTransparency()) {
		case Transparency.OPAQUE:
		case Transparency.BITMASK:
			// not yet supported
			return paint;
		}
		if (paint instanceof Color) {
			return blendColors(color, (Color) paint);
		}
		if (paint instanceof GradientPaint) {
			GradientPaint gp = ((GradientPaint) paint);
			Color c1 = blendColors(color, gp.getColor1());
			if (c1 == null) {
				c1 = Color.WHITE;
			}
			Color c2 = blendColors(color, gp.getColor2());
			if (c2 == null) {
				c2 = Color.WHITE;
			}
			return new GradientPaint(gp.getPoint1(), c1, gp.getPoint2(), c2);
		}
		return paint;
	}

	/**
	 * Get the given packed color without its alpha channel. This method assumes
	 * that toPackedColor() has been used to pack the color before.
	 *
	 * @param color packed source color
	 * @return the packed color without alpha channel
	 */
	public static int withoutAlpha(int color) {
		// A top byte of 0 means opaque in this format, so the result reads as alpha 255 through
		// getAlpha.
		return color & 0x00FFFFFF;
	}

	/**
	 * Limit the alpha channel of a packed color by the given opacity. If 255 times
	 * the opacity is lower than the current alpha value then it becomes the new
	 * alpha value, otherwise the color is returned unchanged.
	 *
	 * @param color   source color
	 * @param opacity the opacity of the new color within the range 0 to 1
	 * @return the packed value of the new color
	 */
	public static int withOpacity(int color, float opacity) {
		int alpha = getAlpha(color);
		int newAlpha = (int) (255 * opacity);
		if (newAlpha < alpha) {
			// Only ever lowers alpha. An opacity of 0.5 gives 127, stored inverted as a top byte
			// of 0x80.
			color = (color & 0x00FFFFFF) | ~newAlpha << 24;
		}
		return color;
	}
}
