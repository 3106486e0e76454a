package se.datadosen.milenix;

import java.util.logging.Logger;

/**
 * Stand-in for the host program's library, which can't be had: the host's trace log.
 */
public class Tracer {
    private static final Tracer instance = new Tracer();

    public static Tracer getInstance() {
        return instance;
    }

    public void trace(String text) {
        Logger.getLogger(Tracer.class.getName()).info(text);
    }
}
