package se.datadosen.milenix;

import java.io.File;
import java.util.Arrays;

/**
 * Stand-in for the host program's library, which can't be had: an album's file or folder.
 */
public class AlbumObject {
    private final File file;

    AlbumObject(File file) {
        this.file = file;
    }

    /**
     * The files and subfolders of a folder. Hidden files, such as the saved properties, are not
     * album objects.
     */
    public AlbumObject[] getChildren() {
        File[] files = file.listFiles((dir, name) -> !name.startsWith("."));
        if (files == null) return new AlbumObject[0];
        Arrays.sort(files);
        return Arrays.stream(files).map(AlbumObject::new).toArray(AlbumObject[]::new);
    }

    public boolean isFolder() {
        return file.isDirectory();
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        return file.getName();
    }

    public AlbumObjectProperties getProperties() {
        return new AlbumObjectProperties(new File(file.getParentFile(), "." + file.getName() + ".properties"));
    }
}
