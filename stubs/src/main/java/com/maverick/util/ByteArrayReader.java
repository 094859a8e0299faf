// Stand-in for the agent host's API, which is not part of this project (see README).
package com.maverick.util;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the agent host's byte array reader: reads what {@link ByteArrayWriter} writes;
 * reading past the end throws an IOException.
 */
public class ByteArrayReader extends ByteArrayInputStream {

    public ByteArrayReader(byte[] data) {
        super(data);
    }

    public String readString() throws IOException {
        byte[] length = readBytes(4);
        int size = ((length[0] & 0xff) << 24) | ((length[1] & 0xff) << 16)
                | ((length[2] & 0xff) << 8) | (length[3] & 0xff);
        if (size < 0) {
            throw new IOException("Invalid string length " + size);
        }
        return new String(readBytes(size), StandardCharsets.UTF_8);
    }

    public boolean readBoolean() throws IOException {
        return readBytes(1)[0] != 0;
    }

    private byte[] readBytes(int size) throws IOException {
        if (size > available()) {
            throw new EOFException("Read past the end of the data");
        }
        byte[] bytes = new byte[size];
        read(bytes, 0, size);
        return bytes;
    }
}
