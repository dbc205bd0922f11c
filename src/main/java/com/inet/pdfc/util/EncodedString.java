/*
 * Wraps one string and converts it to or from a reversible character form. encode XORs each char
 * with the previous plain char, starting from XOR_KEY, and decode follows the same chain back.
 * Both read the one stored value, so which call applies depends on what was passed in.
 */
package com.inet.pdfc.util;

/**
 * Simple class to encode/decode Strings. 
 * Implements a simple algorithm to basically obfuscate passwords or other sensible data. 
 *
 */
public class EncodedString {

  private final String value;
  private static final char REVERSE_MARKER = '~';
  private static final char XOR_KEY = 'G';

  /**
   * Creates a new EncodedString with an empty String as value. 
   */
  public EncodedString()
  {
    value = "";
  }
  
  /**
   * Creates a new EncodedString with the passed unencoded String as value. 
   * 
   * @param unencodedValue  the value of the unencoded String
   */
  public EncodedString(String unencodedValue)
  {
    // null is stored as an empty string, so decode and encode never see null.
    if (unencodedValue == null)
    {
      value = "";
    }
    else
    {
      value = unencodedValue;
    }
  }
  
  /**
   * Decodes the internal string and returns the resulting String. 
   * 
   * @return  the decoded String value
   */
  public String decode()
  {
    if (value.length() == 0)
    {
      return value;
    }

    char[] charValue = value.toCharArray();

    //values starting with the marker are stored reversed with every char shifted by one
    if (value.charAt(0) == REVERSE_MARKER)
    {
      char[] newCharValue = new char[charValue.length];
      int i = 0;
      for (int y = charValue.length -1; y >= 0; y--)
      {
        char oldValue = charValue[y];
        newCharValue[i++] = (char)(oldValue -1);
      }
      return String.valueOf(newCharValue);
    }
    
    //XOR chain starting with XOR_KEY, each decoded char is the key for the next one
    char nextValueKey = XOR_KEY;

    for (int i = 0; i < charValue.length; i++)
    {
      char oldValue = charValue[i];
      charValue[i] = (char)(oldValue ^ nextValueKey);
      // The key is the decoded char, which is the plain char encode used at that step. So 'a' ^
      // 'G' decodes to 'a', and a following 0x03 decodes to 0x03 ^ 'a' = 'b'.
      nextValueKey = charValue[i];
    }

    return String.valueOf(charValue);
  }
  
  /**
   * Encodes the internal String and returns the resulting String. 
   * 
   * @return  the encoded String value
   */
  public String encode()
  {
    char[] charValue = value.toCharArray();

    char nextValueKey = XOR_KEY;

    for (int i = 0; i < charValue.length; i++)
    {
      char oldValue = charValue[i];
      charValue[i] = (char)(oldValue ^ nextValueKey);
      // The plain char, not the encoded one, keys the next position; e.g. "ab" gives 'a' ^ 'G' and
      // then 'b' ^ 'a' = 0x03.
      nextValueKey = oldValue;
    }

    return String.valueOf(charValue);
  }
}
