package com.inet.report.pdf.encrypt;

import com.inet.report.biff.OutputBuffer;
import com.inet.report.config.font.FontUtils;

/**
 * The standard encryption dictionary is used to configure the password-based encryption scheme in
 * a way most PDF applications are able to interpret.
 */
public class EncryptionDict {

  /**
   * Each field holds the value of the dictionary key named in its trailing comment, and writeTo
   * emits them in a fixed order.
   */
  private int version; //V
  private int length; //Length
  private int revision; //R

  private byte[] ownerKey; //O
  private byte[] userKey; //U

  private byte[] userEncKey; //UE
  private byte[] ownerEncKey; //OE

  private int permissions; //P
  private byte[] perms; //Perms

  /**
   * Defaults to true, so writeTo leaves the key out unless it is switched off; a missing
   * EncryptMetadata entry also means true in PDF.
   */
  private boolean encryptMetadata = true; //EncryptMetadata

  /**
   * stdCF, authEvent, stmF and strF are written as raw bytes right after their key with no space,
   * so they must start with a delimiter such as the slash of a name.
   */
  private byte[] stdCF; //std crypto filter
  private byte[] authEvent; //AuthEvent
  /**
   * Zero leaves the Length entry of the crypt filter out.
   */
  private int cfLength; //Length of the std crypto filter

  private byte[] stmF; //StmF
  private byte[] strF; //StrF

  /**
   * @return the ownerKey
   */
  byte[] getOwnerKey() {
    return ownerKey;
  }

  /**
   * @param ownerKey
   *          the ownerKey to set
   */
  void setOwnerKey( byte[] ownerKey ) {
    this.ownerKey = ownerKey;
  }

  /**
   * @return the ownerEncKey
   */
  byte[] getOwnerEncKey() {
    return ownerEncKey;
  }

  /**
   * @param ownerEncKey
   *          the ownerEncKey to set
   */
  void setOwnerEncKey( byte[] ownerEncKey ) {
    this.ownerEncKey = ownerEncKey;
  }

  /**
   * @return the userKey
   */
  byte[] getUserKey() {
    return userKey;
  }

  /**
   * @param userKey
   *          the userKey to set
   */
  void setUserKey( byte[] userKey ) {
    this.userKey = userKey;
  }

  /**
   * @return the userEncKey
   */
  byte[] getUserEncKey() {
    return userEncKey;
  }

  /**
   * @param userEncKey
   *          the userEncKey to set
   */
  void setUserEncKey( byte[] userEncKey ) {
    this.userEncKey = userEncKey;
  }

  /**
   * @param perms
   *          the perms to set
   */
  void setPerms( byte[] perms ) {
    this.perms = perms;
  }

  /**
   * @return the permissions
   */
  int getPermissions() {
    return permissions;
  }

  /**
   * @param permissions
   *          the permissions to set
   */
  void setPermissions( int permissions ) {
    this.permissions = permissions;
  }

  /**
   * @return the encryptMetadata
   */
  boolean getEncryptMetadata() {
    return encryptMetadata;
  }

  /**
   * @param encryptMetadata
   *          the encryptMetadata to set
   */
  void setEncryptMetadata( boolean encryptMetadata ) {
    this.encryptMetadata = encryptMetadata;
  }

  /**
   * Write encryption dictionary to buffer.
   *
   * @param out
   *          buffer to write dictionary.
   */
  void writeTo( OutputBuffer out ) {
    out.writeString( "<< /Filter/Standard" );

    // For version 5 the key length is always written as 256 here, so the length field should stay
    // zero to avoid a second Length entry.
    if( version == 5 ) {
      out.writeString( "/Length 256" );
    }

    out.writeString( "/V " );
    out.writeIntAsString( version );
    // Zero leaves the Length entry out.
    if( length != 0 ) {
      out.writeString( "/Length " );
      out.writeIntAsString( length );
    }
    out.writeString( "/R " );
    out.writeIntAsString( revision );

    out.writeString( "\n/O " );
    // ownerKey and userKey are required: a null value throws a NullPointerException here, while
    // the optional entries below are skipped when null.
    out.write( PdfCryptoUtil.toPdfHexString( ownerKey, ownerKey.length ) );

    out.write( FontUtils.getBytes( "\n/U " ) );
    out.write( PdfCryptoUtil.toPdfHexString( userKey, userKey.length ) );

    if( perms != null ) {
      out.writeString( "\n/Perms " );
      out.write( PdfCryptoUtil.toPdfHexString( perms, perms.length ) );
    }

    if( ownerEncKey != null ) {
      out.writeString( "\n/OE " );
      out.write( PdfCryptoUtil.toPdfHexString( ownerEncKey, ownerEncKey.length ) );
    }

    if( userEncKey != null ) {
      out.writeString( "\n/UE " );
      out.write( PdfCryptoUtil.toPdfHexString( userEncKey, userEncKey.length ) );
    }

    out.writeString( "\n/P " );
    // in statements like "/P .... /Perms <...>" spaces are mandatory to separate fields
    out.writeIntAsString( permissions );

    if( stdCF != null ) {
      // The crypt filter is nested as /CF << /StdCF << ... >> >>, so the four closing brackets
      // below end both dictionaries.
      out.writeString( "\n/CF <</StdCF<<" );
      out.writeString( "/CFM" );
      out.write( stdCF );

      if( authEvent != null ) {
        out.writeString( "/AuthEvent" );
        out.write( authEvent );
      }
      if( cfLength != 0 ) {
        out.writeString( "/Length " );
        out.writeIntAsString( cfLength );
      }
      out.writeString( ">>>>" );
    }

    if( stmF != null ) {
      out.writeString( "/StmF" );
      out.write( stmF );
    }

    if( strF != null ) {
      out.writeString( "/StrF" );
      out.write( strF );
    }

    // Only the non-default value false is written.
    if( !encryptMetadata ) {
      out.writeString( "/EncryptMetadata false" );
    }

    out.writeString( ">>" );
  }

  void setVersion( int version ) {
    this.version = version;
  }

  void setRevision( int revision ) {
    this.revision = revision;
  }

  void setLength( int length ) {
    this.length = length;
  }

  void setStdCF( byte[] stdCF ) {
    this.stdCF = stdCF;
  }

  void setAuthEvent( byte[] authEvent ) {
    this.authEvent = authEvent;
  }

  void setCfLength( int cfLength ) {
    this.cfLength = cfLength;
  }

  void setStmF( byte[] stmF ) {
    this.stmF = stmF;
  }

  void setStrF( byte[] strF ) {
    this.strF = strF;
  }

}
