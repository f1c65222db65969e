/*
 * Stand-in for io.github.muntashirakon.adb.AdbStream of libadb-android, which is not served here:
 * the called members only, reading what StandInAdbd answered.
 */
package io.github.muntashirakon.adb;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class AdbStream implements Closeable {
    private final InputStream input;
    private boolean closed;

    AdbStream(String output) {
        this.input = new ByteArrayInputStream(output.getBytes(StandardCharsets.UTF_8));
    }

    public InputStream openInputStream() {
        if (closed) throw new IllegalStateException("Stream closed");
        return input;
    }

    @Override
    public void close() {
        closed = true;
    }
}
