/*
 * Entry point: passes the arguments to JavaFX, which starts FxApplication.
 */
package fr.evratro.launcher;

import javafx.application.Application;

public class Main {
    public static void main(String[] args) {
        Application.launch(FxApplication.class, args);
    }
}
