package com.fentatra.base.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

/**
 * ZipInputStream that drains itself and the underlying raw stream before closing,
 * so that everything after the entry the caller read is consumed.
 */
class DrainingZipInputStream extends ZipInputStream {
    /**
     * The stream beneath the zip decoder, read directly so it is consumed to its end.
     */
    private InputStream rawStream;

    DrainingZipInputStream(InputStream in, InputStream rawStream) {
        super(in);
        this.rawStream = rawStream;
    }

    /**
     * The order matters. Remaining entries are skipped first, then leftover zip data, then raw
     * bytes after the archive.
     */
    @Override
    public void close() throws IOException {
        // Skip all remaining entries
        while (getNextEntry() != null) ;

        // Swallow any data in the ZipInputStream
        while (read() >= 0) ;

        // Swallow any data in the underlying stream
        while (rawStream.read() >= 0) ;

        super.close();
    }
}
