/*
 * Checks that AutoDetectingFileReader, given ISO-8859-1 as its fallback, returns the same text
 * from three files: UTF-8 with a byte-order mark, UTF-16 with one, and ISO-8859-1 without one.
 */
package net.milenix.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutoDetectingFileReaderTest {
    private static final String TEXT = "Åsa, Jürgen, Zoë";

    @Test
    void readsByteOrderMarksAndFallsBackToTheGivenCharset(@TempDir Path dir) throws IOException {
        byte[] utf8 = TEXT.getBytes(StandardCharsets.UTF_8);
        // The array is three bytes longer to hold the UTF-8 byte-order mark EF BB BF ahead of the
        // copied text.
        byte[] utf8WithBom = new byte[utf8.length + 3];
        utf8WithBom[0] = (byte) 0xEF;
        utf8WithBom[1] = (byte) 0xBB;
        utf8WithBom[2] = (byte) 0xBF;
        System.arraycopy(utf8, 0, utf8WithBom, 3, utf8.length);

        assertEquals(TEXT, read(dir, utf8WithBom));
        // Java's UTF-16 writes a big-endian byte-order mark first.
        assertEquals(TEXT, read(dir, TEXT.getBytes(StandardCharsets.UTF_16)));
        // In ISO-8859-1, Å is the single byte 0xC5 followed by the ASCII 's', which is not valid
        // UTF-8, so reading this text back needs the given charset.
        assertEquals(TEXT, read(dir, TEXT.getBytes(StandardCharsets.ISO_8859_1)));
    }

    private static String read(Path dir, byte[] bytes) throws IOException {
        // Each call overwrites the same data.csv in the test's temporary folder.
        Path file = Files.write(dir.resolve("data.csv"), bytes);
        StringWriter text = new StringWriter();
        try (Reader reader = new AutoDetectingFileReader(file.toFile(), "ISO-8859-1")) {
            reader.transferTo(text);
        }
        return text.toString();
    }
}
