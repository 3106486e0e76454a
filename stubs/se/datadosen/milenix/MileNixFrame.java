package se.datadosen.milenix;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

/**
 * Stand-in for the host program's library, which can't be had: the host's main window.
 */
public class MileNixFrame extends JFrame {
    private final MileNixContext context;

    MileNixFrame(MileNixContext context) {
        super("Photo album host (stand-in)");
        this.context = context;
    }

    /**
     * Asks for a folder and makes it the project.
     *
     * @return false when the user cancels
     */
    public boolean newProject() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return false;
        context.projectFolder = chooser.getSelectedFile();
        return true;
    }
}
