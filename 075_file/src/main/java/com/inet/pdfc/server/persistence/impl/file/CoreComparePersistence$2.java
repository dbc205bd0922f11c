package com.inet.pdfc.server.persistence.impl.file;

import com.inet.pdfc.config.ArrayPdfSource;

/**
 * Gives in-memory PDF bytes as an ArrayPdfSource whose getSize returns the sz value passed at
 * construction, and keeps the creating persistence reference.
 */
class CoreComparePersistence$2 extends ArrayPdfSource {
    final long fileSize;
    final CoreComparePersistence persistence;

    CoreComparePersistence$2(CoreComparePersistence persistence, String name, long lastModified, byte[] content, long sz) {
        this.persistence = persistence;
        this.fileSize = sz;
        super(name, lastModified, content);
    }

    public long getSize() {
        return fileSize;
    }
}
