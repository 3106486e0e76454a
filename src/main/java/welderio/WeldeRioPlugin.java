/*
 * Registers an import action with the host and, when it fires, opens a JavaFX window built from
 * WeldeRio.fxml. init stores the plugin context and adds the action, so it must run before the
 * action is used. The handler touches the stage only inside Platform.runLater, so the window is
 * built and reused on the JavaFX thread. The stage field is shared by both threads, and a window
 * built once is shown again on later clicks instead of being rebuilt.
 */
package welderio;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import javax.swing.Action;
import javax.swing.JFrame;

import se.datadosen.milenix.Icons;
import se.datadosen.milenix.MileNixPlugin;
import se.datadosen.milenix.Msg;
import se.datadosen.milenix.PluginContext;
import se.datadosen.milenix.Tracer;
import se.datadosen.util.MultilingualAction;

public class WeldeRioPlugin implements MileNixPlugin {

    PluginContext context;
    JFrame window;
    /**
     * Null until the first successful click builds the window; after that it holds the one window
     * reused for this plugin instance.
     */
    Stage stage;

    MultilingualAction importFromDatabase = new MultilingualAction(Msg.getString(this, "ui.importFromDatabase") + "...") {
        {
            putValue(SMALL_ICON, Icons.small("csv-import"));
        }

        public void actionPerformed(final ActionEvent e) {
            // Without a loaded project the host is asked to start one; if newProject returns
            // false, no window opens.
            if (!context.getMileNixContext().getExplorer().isProjectLoaded()) {
                if (!context.getMileNixContext().getFrame().newProject()) {
                    return;
                }
            }

            Tracer.getInstance().trace("WeldeRio opened");

            // A window built earlier is shown again and raised, so its controller keeps whatever
            // state it held.
            if (stage != null) {
                Platform.runLater(() -> {
                    stage.show();
                    stage.toFront();
                });
            } else {
                Platform.runLater(() -> {
                    try {
                        // The stage is created inside runLater, so until this runs, a second click
                        // still sees null and can queue another build. That build finds the stage
                        // made by the first and leaves it.
                        if (stage != null) return;
                        stage = new Stage();
                        FXMLLoader loader = new FXMLLoader(getClass().getResource("WeldeRio.fxml"));

                        Parent root = loader.load();
                        WeldeRioController controller = loader.getController();
                        Scene scene = new Scene(root);
                        stage.setScene(scene);
                        stage.setTitle("XMP Injector");
                        controller.setStage(stage);
                        // Unlike the standalone launcher, the controller gets the plugin context
                        // before postInit runs.
                        controller.setContext(context);
                        controller.postInit();
                        stage.show();
                            
                    } catch (IOException ex) {
                        Logger.getLogger(WeldeRioPlugin.class.getName()).log(Level.SEVERE, null, ex);
                    }
                });
            }
        }

        // Rebuilds the action's label from the message bundle, keeping the trailing "..." that
        // marks it as opening a dialog.
        public void languageUpdated() {
            importFromDatabase.putValue(Action.NAME, Msg.getString(this, "ui.importFromDatabase") + "...");
        }
    };

    public void init(PluginContext pc) {
        this.context = pc;
        window = pc.getMileNixContext().getFrame();
        pc.addImportAction(importFromDatabase);
        Msg.maintainTranslated(this);
    }

    /**
     * Always lets the host exit; the JavaFX stage is not closed here.
     */
    public boolean onExit() {
        return true;
    }

}
