/*
 * Small helpers for the text files and streams of the server's home.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class IoUtils {
    /** Writes the text to the file as UTF-8, replacing what was there. */
    public static void writeText(File file, String text) throws IOException {
        // FileOutputStream truncates an existing file, and try-with-resources closes it even when
        // the write throws.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Copies the input to the output until the input ends. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // read returns -1 only at the end of the stream, and n can be less than the buffer, so
        // only n bytes are written. Neither stream is closed here, because the caller owns both.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }
}
