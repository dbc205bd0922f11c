/*
 * Holds colors for difference group types, read once at class load from
 * DifferenceColors.properties in the working directory. colorFor returns the configured color or
 * the caller's default.
 */
package com.inet.pdfc.util;

import com.inet.pdfc.generator.model.DiffGroup.GroupType;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Color provider for differences. Can be overwriten with properties.
 */
public class DiffColors {

  /**
   * Filled only by the static block, so a missing file or entry leaves that type unmapped.
   */
  private static Map<GroupType, Color> colors = new HashMap<GroupType, Color>();

  static {
    Properties prop = new Properties();
    try {
      File propertiesFile = new File( "DifferenceColors.properties" );
      if (propertiesFile.exists()) {
        prop.load( new FileInputStream( propertiesFile ) );
        Logger.getLogger( "DifferenceColors" ).info( "Using properties file for Difference Colors: " + propertiesFile.getAbsolutePath() );
        for( GroupType type : GroupType.values() ) {
          try {
            String strColor = prop.getProperty( "Diff." + type.name() );
            if( strColor != null ) {
              // Hex ARGB is parsed as a long so values with the top bit set fit, then cast to int.
              // For example, FFFFAA00 becomes alpha FF, red FF, green AA and blue 00, and true
              // keeps that alpha.
              colors.put( type, new Color( (int)Long.parseLong( strColor, 16 ), true ) );
            }
          } catch( NumberFormatException e ) {
            Logger.getLogger( "DifferenceColors" ).warn( "Invalid color for Diff." + type.name() + ", must be a ARGB value in hexadecimal form like FFFFAA00" );
          }
        }
      }
    } catch( Throwable e ) {
      // Any other failure, such as an unreadable file, is logged, and the colors read so far stay
      // in use.
      Logger.getLogger( "DifferenceColors" ).error( e );
    }
  }

  /**
   * Types without a configured color always get defaultColor, including null.
   */
  public static Color colorFor( GroupType type, Color defaultColor ) {
    if( colors.containsKey( type ) ) {
      return colors.get( type );
    }
    return defaultColor;
  }

}
