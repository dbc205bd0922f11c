package com.inet.config;

/**
 * this class contains some static Helperfunctions
 *
 */
public class ConfigNames {

  // don't create instances of this!
  private ConfigNames() {}

  /**
   * @return the given scope and name as in the string form <code>scope::name</code>
   * @see ConfigHub#scopeName(int)
   */
  static String toString(int scope, String name) {
    // For example, scope 2 and name "a" give "User::a". An unknown scope gives "::a".
    StringBuffer buffer = new StringBuffer();
    buffer.append(ConfigHub.scopeName(scope));
    buffer.append("::");
    buffer.append(name);
    return buffer.toString();
  }

  /**
   * Call this to shutdown the configuration manager
   */
  public static void stop() {
    ConfigHub.stop();
  }
}
