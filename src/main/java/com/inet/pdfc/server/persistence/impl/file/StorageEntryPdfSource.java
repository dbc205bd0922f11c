package com.inet.pdfc.server.persistence.impl.file;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.config.PdfSource;
import com.inet.persistence.RandomAccessRead;
import com.inet.persistence.StorageEntry;

import java.io.IOException;
import java.net.URL;

/**
 * Override of PdfSource to use a storage entry as source.
 */
@InternalApi
public class StorageEntryPdfSource extends PdfSource {

  private transient StorageEntry entry;

  /**
   * Create a new Source for the given entry.
   * 
   * @param entry for the source.
   * @param location of the source.
   */
  public StorageEntryPdfSource( StorageEntry entry, URL location )
  {
    super( entry.getName(), entry.getPath(), entry.lastModified(), entry.size() );
    this.entry = entry;
  }

  /**
   * Create a new Source for the given entry and explicit name.
   * 
   * @param entry for the source.
   * @param location of the source.
   * @param explicitName for the source.
   */
  public StorageEntryPdfSource( StorageEntry entry, URL location, String explicitName )
  {
    this( entry, location );
    // The explicit name is stored as NAME meta property, next to the entry name given to the super
    // constructor.
    getMetaProperties().put( "NAME", explicitName );
  }

  /**
   * Create a new Source for the given entry and explicit name.
   * 
   * @param entry for the source.
   * @param location of the source.
   * @param explicitName for the source.
   * @param setNoMetaPath If true, the PdfSource does not get a PATH meta-data with the absolute path.
   */
  public StorageEntryPdfSource( StorageEntry entry, URL location, String explicitName, boolean setNoMetaPath )
  {
    this( entry, location, explicitName );
    if( setNoMetaPath )
    {
      // Runs after the other constructors have filled the meta properties, so PATH is removed
      // afterwards.
      getMetaProperties().remove( "PATH" );
    }
  }

  /**
   * {@inheritDoc}
   */
  public long getLastModified()
  {
    // Queried from the entry on every call rather than from the values given at construction.
    return entry.lastModified();
  }

  /**
   * {@inheritDoc}
   */
  public long getSize()
  {
    return entry.size();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getPath()
  {
    String result = super.getPath();
    if( result == null )
    {
      // Falls back to the entry's own path when the superclass has none.
      result = entry.getPath();
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  public RandomAccessRead getContent() throws IOException
  {
    RandomAccessRead arr = entry.getRandomAccessRead();
    // A null reader becomes an IOException naming the entry, so callers never receive null.
    if( arr == null )
    {
      throw new IOException( entry.getName() + " cannot be read" );
    }
    return arr;
  }
}
