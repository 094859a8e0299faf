// Stand-in for the agent host's API, which is not part of this project (see README).
package com.maverick.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the agent host's byte array writer: strings are a 4-byte big-endian length
 * followed by their UTF-8 bytes, booleans one byte.
 */
public class ByteArrayWriter extends ByteArrayOutputStream {

    public void writeString(String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        write(new byte[] { (byte) (bytes.length >>> 24), (byte) (bytes.length >>> 16),
                (byte) (bytes.length >>> 8), (byte) bytes.length });
        write(bytes);
    }

    public void writeBoolean(boolean value) throws IOException {
        write(value ? 1 : 0);
    }
}
