package se.datadosen.milenix;

/**
 * Stand-in for the host program's library, which can't be had: the plug-in interface the host
 * loads through java.util.ServiceLoader.
 */
public interface MileNixPlugin {

    void init(PluginContext context);

    /**
     * Asked when the host closes; the host exits only when every plug-in returns true.
     */
    boolean onExit();
}
