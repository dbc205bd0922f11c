package com.inet.pdfc.server.structure;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigurationManager;
import com.inet.config.provider.CustomConfigurationProvider;

/**
 * Config management for server plugin
 */
@InternalApi
public class PDFCCompareConfigProvider extends CustomConfigurationProvider
{

  /**
   * The key for this application/config provider
   */
  public static final String APP_KEY = "PDFC";

  /**
   * Creates the config provider
   *
   * @param contextPath the path from where this context is reachable
   */
  public PDFCCompareConfigProvider( String contextPath )
  {
    // Every scope of this provider is backed by the PdfcConfigManager singleton under the key
    // "PDFC".
    super( APP_KEY, contextPath, PdfcConfigManager.getInstance() );
  }

  @Override
  public String getScopeName( int scope )
  {
    return ConfigurationManager.getScopeName( scope );
  }

  @Override
  public boolean isReadable( int scope )
  {
    // Readable and writable scopes follow ProfilePreferencesProvider, so both stay in step with
    // the profile preferences. A new instance is made on each call.
    return new ProfilePreferencesProvider().isReadable( scope );
  }

  @Override
  public boolean isWriteable( int scope )
  {
    return new ProfilePreferencesProvider().isWriteable( scope );
  }

  @Override
  public String getRecoveryConfiguration()
  {
    return "Default";
  }

  @Override
  public boolean isRecoveryMode()
  {
    // Always false for this provider.
    return false;
  }
}
