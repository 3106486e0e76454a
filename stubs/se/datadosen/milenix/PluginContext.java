package se.datadosen.milenix;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

/**
 * Stand-in for the host program's library, which can't be had: what the host hands a plug-in.
 */
public class PluginContext {
    private final MileNixContext mileNixContext;
    private final List<Action> importActions = new ArrayList<>();

    public PluginContext(MileNixContext mileNixContext) {
        this.mileNixContext = mileNixContext;
    }

    public MileNixContext getMileNixContext() {
        return mileNixContext;
    }

    /**
     * Keeps the action for the host's Import menu.
     */
    public void addImportAction(Action action) {
        importActions.add(action);
    }

    public List<Action> getImportActions() {
        return importActions;
    }

    /**
     * The project's folder, or null when no project is loaded.
     */
    public AlbumObject getRootFolder() {
        File folder = mileNixContext.projectFolder;
        return folder == null ? null : mileNixContext.getAlbumObjectfactory().createInstance(folder);
    }
}
