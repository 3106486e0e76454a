package se.datadosen.milenix;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Stand-in for the host program's library, which can't be had: the host's view of the project.
 */
public class Explorer {
    private final MileNixContext context;

    /**
     * Rereads the project after a plug-in changed its files; the event may be null. The stand-in
     * has no view of the files to redraw, so it only traces the call.
     */
    public Action refreshAction = new AbstractAction("Refresh") {
        @Override
        public void actionPerformed(ActionEvent e) {
            Tracer.getInstance().trace("Refresh " + context.projectFolder);
        }
    };

    Explorer(MileNixContext context) {
        this.context = context;
    }

    public boolean isProjectLoaded() {
        return context.projectFolder != null;
    }
}
