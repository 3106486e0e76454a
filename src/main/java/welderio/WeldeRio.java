/*
 * Starts a JavaFX application that loads WeldeRio.fxml, builds a scene from it and passes the
 * stage to the controller before the window is shown.
 */
package welderio;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Standalone launcher that opens the same FXML view the plugin uses, without a mileNix context.
 */
public class WeldeRio extends Application{
    @Override
    public void start(Stage stage) throws Exception {
        FXMLLoader loader = 
            new FXMLLoader(getClass().getResource("WeldeRio.fxml"));

        Parent root = loader.load();
        WeldeRioController controller = loader.getController();
        Scene scene = new Scene(root);
        stage.setScene(scene);
        stage.setTitle("XMP Injector");
        // setStage comes before postInit, the same order the plugin uses; the plugin also calls
        // setContext between them, which this launcher skips.
        controller.setStage(stage);
        controller.postInit();
        System.out.println("Before");
        stage.show();
        System.out.println("After");
    }
    
    public static void main(String[] args){
        launch(args);
    }
}
