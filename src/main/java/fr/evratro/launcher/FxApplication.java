/*
 * Bridges JavaFX startup to Launcher, handing it the primary stage and the raw command-line
 * arguments unchanged.
 */
package fr.evratro.launcher;

import javafx.application.Application;
import javafx.stage.Stage;

public class FxApplication extends Application {

    @Override
    public void start(Stage stage) {
        Launcher launcher = new Launcher();
        launcher.init(stage, getParameters().getRaw());
    }
}
