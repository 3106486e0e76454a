package se.datadosen.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the host program's library, which can't be had: file helpers.
 */
public class IO {

    public static byte[] readBytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    public static void writeBytes(byte[] bytes, File file) throws IOException {
        Files.write(file.toPath(), bytes);
    }

    /**
     * The text after the last dot, or "" when there is none.
     */
    public static String extensionOf(String name) {
        int dot = name.lastIndexOf('.');
        return dot == -1 ? "" : name.substring(dot + 1);
    }

    public static String extensionOf(File file) {
        return extensionOf(file.getName());
    }
}
