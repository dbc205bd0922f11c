package com.inet.pdfc.server.persistence.impl.file;

import com.inet.pdfc.config.ArrayPdfSource;

/**
 * getSize returns the size passed to the constructor as is; nothing here compares it with the
 * length of data.
 */
class CoreComparePersistence$3 extends ArrayPdfSource {
    final CoreComparePersistence persistence;

    // size reported for the source instead of the length of the data
    final long size;

    @Override
    public long getSize()
    {
      return this.size;
    }
    
    CoreComparePersistence$3(CoreComparePersistence persistence, String name, long lastModified, byte[] data, long size)
    {
      super(name, lastModified, data);
      this.persistence = persistence;
      this.size = size;
    }
  }
