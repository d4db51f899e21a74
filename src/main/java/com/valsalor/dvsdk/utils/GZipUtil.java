/*
 * Compresses the UTF-8 bytes of a string into a GZIP byte array.
 */
package com.valsalor.dvsdk.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * GZip compression of messages.
 */
public class GZipUtil {

    public byte[] compress(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bytes);
        try {
            gzip.write(text.getBytes("UTF-8"));
        } finally {
            // The stream is closed before the bytes are taken, because closing writes the GZIP
            // trailer; reading them earlier would give an incomplete archive.
            gzip.close();
        }
        return bytes.toByteArray();
    }
}
