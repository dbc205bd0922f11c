package com.inet.report.config.importer;

import java.lang.reflect.InvocationTargetException;

import javax.swing.JOptionPane;

/**
 * Der Launcher für den ConfigManager
 */
public final class ConfigManagerLauncher {

  /**
   * Minimale Javaversion
   */
  static final double MIN_JAVA_VERSION = 1.5;

  /**
   * Aufruf des ConfigManager
   * 
   * @param args Argumente für den ConfigManager
   * @throws Throwable Exception
   */
  public static void main( String[] args ) throws Throwable {

    // The macOS Java runtime reads this property for the application menu name. It is set first,
    // before any window exists.
    System.setProperty( "com.apple.mrj.application.apple.menu.about.name", "Configuration Manager" );
    try {

      // check version of jdk
      String version = System.getProperty( "java.version", "0.0" );
      String vendor = System.getProperty( "java.vendor" );
      double javaVersion;
      try {
        // The version is kept up to the second dot: "1.8.0_292" gives 1.8, "21.0.1" gives 21.0,
        // and "17" without dots stays 17.
        int p = version.indexOf( '.', version.indexOf( '.' ) + 1 );
        if( p < 0 ) {
          p = version.length();
        }
        javaVersion = Double.parseDouble( version.substring( 0, p ) );
      } catch( Exception ex ) {
        // An unparseable version becomes 0.0 and is treated as too old.
        javaVersion = 0.0;
      }
      if( javaVersion < MIN_JAVA_VERSION ) {
        try {
          // If the dialog cannot be shown, the message goes to the console instead, and the exit
          // status is 1 in both cases.
          JOptionPane.showMessageDialog( null, "You are using " + vendor + " Java " + version
              + ".\nThe i-net Configuration Manager requires at least Java " + MIN_JAVA_VERSION + ".",
              "Error: Java " + MIN_JAVA_VERSION + " required", JOptionPane.ERROR_MESSAGE );
          System.exit( 1 );
        } catch( Throwable e ) {
          System.out.println( "You are using " + vendor + " Java " + version + ".\n"
              + "The i-net Configuration Manager requires at least Java "
              + MIN_JAVA_VERSION + "." );
          e.printStackTrace( System.err );
          System.exit( 1 );
        }
      }
      // '^~' in ' ' zurückwandeln
      for( int i = 0; i < args.length; i++ ) {
        // Arguments carry "^~" in place of spaces, and these are converted back before launching.
        args[i] = args[i].replace( "^~", " " );
      }
      // ConfigManager aufrufen
      launchManager( args );
    } catch( Throwable ex ) {
      // Any failure, including exceptions from the launched main wrapped in
      // InvocationTargetException, is printed and shown, and the process exits with status 1.
      ex.printStackTrace( System.err );
      JOptionPane.showMessageDialog( null, ex.toString(), "Error", JOptionPane.ERROR_MESSAGE );
      System.exit( 1 );
    }
  }

  /**
   * Aufruf des ConfigManagers über Reflections.
   * 
   * @param args Argumente für den ConfigManager
   * @throws IllegalAccessException IllegalAccessException
   * @throws InvocationTargetException InvocationTargetException
   * @throws NoSuchMethodException NoSuchMethodException
   * @throws Throwable Exception
   * @throws ClassNotFoundException ClassNotFoundException
   */
  private static void launchManager( String[] args ) throws IllegalAccessException, InvocationTargetException,
      NoSuchMethodException, Throwable, ClassNotFoundException {

    Class<?> managerClass = Class.forName( "com.inet.report.ij" );
    // The static main(String[]) is found by reflection. The String[] class is loaded once and
    // cached in stringArrayClass.
    managerClass.getMethod( "main", new Class[]{ stringArrayClass == null ? ( stringArrayClass = loadClassByName( "[Ljava.lang.String;" ) )
        : stringArrayClass } ).invoke( null, new Object[]{ args } );
    return;
  }

  /**
   * Klassenreferenz für"[Ljava.lang.String;"
   */
  static Class stringArrayClass;

  /**
   * 
   * @param className the class to load
   * @return the corresponding Class
   */
  static Class loadClassByName( String className ) {
    try {
      return Class.forName( className );
    } catch( ClassNotFoundException e ) {
      // A missing class becomes an error, so callers need not declare ClassNotFoundException.
      throw new NoClassDefFoundError( e.getMessage() );
    }
  }
}
