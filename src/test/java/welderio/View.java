/*
 * Opens WeldeRio.fxml with its controller on the JavaFX thread and gives tests synchronous access
 * to it. Tests can look up nodes by id, load a data file through the controller's private loader,
 * map columns through their header menus, and press Start and wait for the run. Every UI step goes
 * through onFx, which blocks the test thread until the step has run on the JavaFX thread.
 */
package welderio;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import se.datadosen.milenix.PluginContext;

/**
 * Test helper: the view loaded from WeldeRio.fxml and joined to its controller as the launchers
 * do, driven on the JavaFX thread.
 */
class View {
    final Stage stage;
    final WeldeRioController controller;

    private View(Stage stage, WeldeRioController controller) {
        this.stage = stage;
        this.controller = controller;
    }

    /**
     * JavaFX can only be started once per process; later calls throw IllegalStateException, which
     * is ignored. Implicit exit is turned off so that closing a test's window doesn't stop JavaFX
     * for the next test. Must not be called on the JavaFX thread: get would block the thread the
     * work is queued on.
     */
    static <T> T onFx(Callable<T> work) throws Exception {
        try {
            Platform.startup(() -> { });
            Platform.setImplicitExit(false);
        } catch (IllegalStateException alreadyStarted) {
            // Started by an earlier test.
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(work.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        // Blocks until the work has run. A failure in the work comes back wrapped in an
        // ExecutionException.
        return result.get();
    }

    /**
     * @param context the plug-in's context, or null for the standalone program
     */
    static View open(PluginContext context) throws Exception {
        // The stage and, for the plug-in only, the context are handed to the controller before
        // postInit and before the window is shown.
        return onFx(() -> {
            FXMLLoader loader = new FXMLLoader(WeldeRio.class.getResource("WeldeRio.fxml"));
            Stage stage = new Stage();
            stage.setScene(new Scene(loader.load()));
            WeldeRioController controller = loader.getController();
            controller.setStage(stage);
            if (context != null) controller.setContext(context);
            controller.postInit();
            stage.show();
            return new View(stage, controller);
        });
    }

    @SuppressWarnings("unchecked")
    <T extends Node> T node(String id) {
        // Looks up a node by its fx:id. The cast is unchecked, so a wrong T fails only where the
        // caller uses the result; an unknown id gives null.
        return (T) stage.getScene().lookup("#" + id);
    }

    /**
     * What choosing the file with Select file... does; the dialog itself can't be driven.
     */
    void load(File file) throws Exception {
        // Reflection reaches the controller's private field and method. The field is set before
        // loadFile runs, so it holds the same file during the load.
        Field selectedFile = WeldeRioController.class.getDeclaredField("selectedFile");
        selectedFile.setAccessible(true);
        Method loadFile = WeldeRioController.class.getDeclaredMethod("loadFile", File.class);
        loadFile.setAccessible(true);
        onFx(() -> {
            selectedFile.set(controller, file);
            return loadFile.invoke(controller, file);
        });
    }

    List<TableColumn<String[], ?>> columns() {
        return this.<TableView<String[]>>node("table").getColumns();
    }

    List<String> columnIds() {
        return columns().stream().map(TableColumn::getId).collect(Collectors.toList());
    }

    List<Object> targets() {
        return columns().stream().map(TableColumn::getUserData).collect(Collectors.toList());
    }

    /**
     * Maps a column as a right-click on its header does.
     */
    void map(String columnId, Target target) throws Exception {
        // Finds the column by its id; an unknown id gives index -1 and throws
        // IndexOutOfBoundsException.
        TableColumn<String[], ?> column = columns().get(columnIds().indexOf(columnId));
        onFx(() -> {
            for (MenuItem item : column.getContextMenu().getItems()) {
                // Menu items are labelled with an arrow and the target's text, matching the mapped
                // header text.
                if (("\u2794 " + target).equals(item.getText())) item.fire();
            }
            return null;
        });
    }

    /**
     * Presses Start, waits for the run, and returns the status bar's text.
     */
    String start() throws Exception {
        onFx(() -> {
            this.<Button>node("startButton").fire();
            return null;
        });
        // worker is read off the JavaFX thread after the click has been handled. It is null when
        // Start began no run, as with no file-name mapping; otherwise get waits for the run to
        // end.
        if (controller.worker != null) controller.worker.get();
        return onFx(() -> this.<Label>node("statusBar").getText());
    }
}
