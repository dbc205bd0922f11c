/*
 * Writes a Version as three big-endian ints, major, minor and build, and reads them back by
 * rebuilding a "major.minor.build" string for a new Version. Version 1.2.3 thus takes 12 bytes and
 * is parsed again from "1.2.3".
 */
package com.inet.pdfc.server.persistence.impl.file;

import com.inet.annotations.JsonData;
import com.inet.cache.InetSerializer;
import com.inet.shared.utils.Version;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialize {@link Version}
 */
@JsonData
public class VersionSerializer implements InetSerializer<VersionSerializable, VersionSerializer> {

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( OutputStream outputStream, VersionSerializable data ) throws IOException
    {
        DataOutputStream dataOut = new DataOutputStream( outputStream );
        Version v = data.getValue();
        dataOut.writeInt( v.getMajor() );
        dataOut.writeInt( v.getMinor() );
        dataOut.writeInt( v.getBuild() );
        // Flushing passes the bytes on without closing the caller's stream.
        dataOut.flush();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VersionSerializable read( InputStream inputStream ) throws IOException
    {
        DataInputStream dataIn = new DataInputStream( inputStream );
        // Reads must follow the write order exactly, major, minor, then build.
        int major = dataIn.readInt();
        int minor = dataIn.readInt();
        int build = dataIn.readInt();
        return new VersionSerializable( new Version( major + "." + minor + "." + build ) );
    }

}
