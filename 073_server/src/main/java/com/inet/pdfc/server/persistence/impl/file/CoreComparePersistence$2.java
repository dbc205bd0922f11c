package com.inet.pdfc.server.persistence.impl.file;

import com.inet.pdfc.config.ArrayPdfSource;

/**
 * Byte-array source with a caller-supplied size, so getSize need not match the length of the held
 * data.
 */
class CoreComparePersistence$2 extends ArrayPdfSource {
    final CoreComparePersistence persistence;

    // size reported for the source instead of the length of the data
    final long size;

    @Override
    public long getSize()
    {
      return this.size;
    }
    
    CoreComparePersistence$2(CoreComparePersistence persistence, String name, long lastModified, byte[] data, long size)
    {
      super(name, lastModified, data);
      this.persistence = persistence;
      this.size = size;
    }
  }
