package se.datadosen.milenix;

import java.io.File;

/**
 * Stand-in for the host program's library, which can't be had: the host's state, that is its
 * project folder, window, explorer and album object factory.
 */
public class MileNixContext {
    private static MileNixContext consoleInstance;

    /**
     * Null while no project is loaded.
     */
    File projectFolder;
    private MileNixFrame frame;
    private final Explorer explorer = new Explorer(this);
    private final AlbumObjectFactory albumObjectFactory = new AlbumObjectFactory();

    public MileNixContext(File projectFolder) {
        this.projectFolder = projectFolder;
    }

    /**
     * A context with no window and no project, for work on album objects alone.
     */
    public static synchronized MileNixContext getConsoleInstance() {
        if (consoleInstance == null) consoleInstance = new MileNixContext(null);
        return consoleInstance;
    }

    /**
     * The window is made on first use, so a context that is never shown has none.
     */
    public synchronized MileNixFrame getFrame() {
        if (frame == null) frame = new MileNixFrame(this);
        return frame;
    }

    public Explorer getExplorer() {
        return explorer;
    }

    public AlbumObjectFactory getAlbumObjectfactory() {
        return albumObjectFactory;
    }
}
