package se.datadosen.milenix;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import javafx.application.Platform;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

/**
 * Example host, not the real host program: does the host's part for the plug-ins found through
 * ServiceLoader and shows their import actions in an Import menu. The album folder is the first
 * argument; without one no project is loaded.
 */
public class ExampleHost {

    public static void main(String[] args) {
        // The plug-ins only call Platform.runLater, so the host starts JavaFX and keeps it running
        // when their windows close.
        Platform.startup(() -> { });
        Platform.setImplicitExit(false);

        MileNixContext mileNixContext = new MileNixContext(args.length > 0 ? new File(args[0]).getAbsoluteFile() : null);
        PluginContext context = new PluginContext(mileNixContext);
        List<MileNixPlugin> plugins = new ArrayList<>();
        for (MileNixPlugin plugin : ServiceLoader.load(MileNixPlugin.class)) {
            plugin.init(context);
            plugins.add(plugin);
        }

        SwingUtilities.invokeLater(() -> {
            JFrame frame = mileNixContext.getFrame();
            JMenu importMenu = new JMenu("Import");
            for (Action action : context.getImportActions()) {
                importMenu.add(action);
            }
            JMenuBar menuBar = new JMenuBar();
            menuBar.add(importMenu);
            frame.setJMenuBar(menuBar);
            frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    if (plugins.stream().allMatch(MileNixPlugin::onExit)) System.exit(0);
                }
            });
            frame.setSize(480, 320);
            frame.setVisible(true);
        });
    }
}
