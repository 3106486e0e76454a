package se.datadosen.milenix;

import java.io.File;

/**
 * Stand-in for the host program's library, which can't be had: makes album objects.
 */
public class AlbumObjectFactory {

    public AlbumObject createInstance(File file) {
        return new AlbumObject(file);
    }
}
