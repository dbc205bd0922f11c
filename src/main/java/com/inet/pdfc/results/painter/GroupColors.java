package com.inet.pdfc.results.painter;

import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.DiffGroup.GroupType;
import com.inet.pdfc.util.DiffColors;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides the colors for rendering the results of difference groups.
 *
 */
public class GroupColors {

  /**
   * Only the types registered below have a palette. Any other type makes the getters throw a
   * NullPointerException.
   */
  private static final Map<DiffGroup.GroupType, GroupPalette> palettes = new HashMap<>();
  
  static {
    // The color passed to DiffColors.colorFor is the default for the type. The two numbers are the
    // fill and border alpha, from 0 to 255.
    palettes.put(DiffGroup.GroupType.AddedOrRemoved, new GroupPalette(DiffColors.colorFor(DiffGroup.GroupType.AddedOrRemoved, Color.RED), 30, 40));
    palettes.put(DiffGroup.GroupType.Replaced, new GroupPalette(DiffColors.colorFor(DiffGroup.GroupType.Replaced, new Color(255, 170, 00)), 22, 80));
    palettes.put(DiffGroup.GroupType.Modified, new GroupPalette(DiffColors.colorFor(DiffGroup.GroupType.Modified, new Color(0, 153, 60)), 17, 100));
    // Zero alpha for both fill and border means these types leave no visible mark.
    palettes.put(DiffGroup.GroupType.Sync, new GroupPalette(DiffColors.colorFor(DiffGroup.GroupType.Sync, new Color(0, 255, 0, 0)), 0, 0));
    palettes.put(DiffGroup.GroupType.MetadataChanged, new GroupPalette(DiffColors.colorFor(DiffGroup.GroupType.MetadataChanged, new Color(0, 128, 196, 255)), 10, 40));
  }

  /**
   * Gets the colors that should be used to mark difference groups.
   */
  public static Color getFillColor(GroupType groupType) {
    return palettes.get(groupType).tintColor;
  }

  /**
   * Gets the color that should be used for marking borders.
   */
  public static Color getBorderColor(GroupType groupType) {
    return palettes.get(groupType).borderColor;
  }

  /**
   * Gets the solid color for the given group type.
   *
   * @param group the group type
   * @return the color
   */
  public static Color getBaseColor(GroupType group) {
    return palettes.get(group).baseColor;
  }
  
  private static class GroupPalette {

    private Color tintColor;
    private Color borderColor;
    private Color baseColor;

    /**
     * The border keeps the RGB of the base color and replaces its alpha. For example, red with a
     * border alpha of 40 becomes red at about 16% opacity.
     */
    public GroupPalette(Color color, int fillAlpha, int borderAlpha) {
      tintColor = new Color(color.getRed(), color.getGreen(), color.getBlue(), fillAlpha);
      borderColor = new Color(color.getRed(), color.getGreen(), color.getBlue(), borderAlpha);
      baseColor = color;
    }

  }

  /**
   * Produces another version of the supplied color with an added alpha value.
   *
   * @param color the base color
   * @param delta the value to add or subtract from the base alpha (0-255)
   * @return a transparent variant of the given color
   */
  public static Color withAlpha(Color color, int delta) {
    // The sum must stay within 0 to 255, or the Color constructor throws an
    // IllegalArgumentException.
    return new Color(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha() + delta);
  }
  
}
