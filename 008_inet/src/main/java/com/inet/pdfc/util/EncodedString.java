package com.inet.pdfc.util;

/**
 * Utility to handle values that should not normally stored in clear text.
 */
public class EncodedString {

  private final String value;

  /**
   * Create a empty encodedstring
   */
  public EncodedString() {
    this.value = "";
  }

  /**
   * Create a encoded string. The given input will not be changed on encoding. Use the method {@link EncodedString#encode()}
   * for this.
   *
   * @param encodedValue The value to store encoded or decode
   */
  public EncodedString( String encodedValue ) {
    if( encodedValue == null ) {
      this.value = "";
    } else {
      this.value = encodedValue;
    }
  }

  /**
   * Decode the value from this instance
   *
   * @return the decoded value
   */
  public String decode() {
    if( value.length() == 0 ) {
      return value;
    }
    char[] data = value.toCharArray();
    if( value.charAt( 0 ) == '~' ) {
      // invert
      char[] ndata = new char[data.length];
      for( int i = data.length - 1, p = 0; i >= 0; i-- ) {
        char c = data[i];
        ndata[p++] = (char)(c - 1);
      }
      return String.valueOf( ndata );
    }
    char k = 'G';
    for( int i = 0; i < data.length; i++ ) {
      char c = data[i];
      c = (char)(c ^ k);
      k = c;
      data[i] = c;
    }
    return String.valueOf( data );
  }

  /**
   * Get the encoded value. The result can be restored with {@link EncodedString#decode()}.
   *
   * @return the encoded value
   */
  public String encode() {
    char[] data = value.toCharArray();
    char k = 'G';
    for( int i = 0; i < data.length; i++ ) {
      char c = data[i];
      data[i] = (char)(c ^ k);
      k = c;
    }
    return String.valueOf( data );
  }

}
