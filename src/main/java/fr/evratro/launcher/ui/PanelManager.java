/*
 * Builds the single undecorated launcher window and swaps pages inside it. init must run once
 * before any showPanel call. It creates the scene and a two-row grid: the fixed top row holds the
 * TopBar and the stretching lower row holds contentPane. It then shows the stage. showPanel
 * empties contentPane, initialises the given page with this manager, inserts the page's layout and
 * replaces the scene's stylesheets with the page's own.
 */
package fr.evratro.launcher.ui;

import fr.evratro.launcher.Launcher;
import fr.evratro.launcher.ui.panel.Panel;
import fr.evratro.launcher.ui.panels.partials.TopBar;

import javafx.scene.Scene;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Fenêtre sans décoration : la TopBar dessine fermer, agrandir et réduire au-dessus de la zone où
 * showPanel place la page courante.
 */
public class PanelManager {

    private final Launcher launcher;
    private final Stage stage;
    private final GridPane layout = new GridPane();
    private final GridPane contentPane = new GridPane();

    public PanelManager(Launcher launcher, Stage stage) {
        this.launcher = launcher;
        this.stage = stage;
    }

    public void init() {
        stage.setTitle("Evratro-HunterZ");
        stage.setMinWidth(1280);
        stage.setMinHeight(720);
        stage.setWidth(1280);
        stage.setHeight(720);
        // initStyle is accepted only before the stage is first shown, which is why it comes ahead
        // of stage.show().
        stage.initStyle(StageStyle.UNDECORATED);
        stage.centerOnScreen();

        Scene scene = new Scene(layout);
        stage.setScene(scene);

        layout.getColumnConstraints().add(new ColumnConstraints(0, 0, Double.MAX_VALUE, Priority.ALWAYS, null, true));
        // Min, preferred and max are all 35, so the bar row never resizes with the window.
        RowConstraints topRow = new RowConstraints(35, 35, 35);
        RowConstraints contentRow = new RowConstraints(0, 0, Double.MAX_VALUE, Priority.ALWAYS, null, true);
        layout.getRowConstraints().addAll(topRow, contentRow);
        layout.setStyle("-fx-background-color: rgb(24,28,30);");

        TopBar topBar = new TopBar();
        topBar.init(this);
        layout.add(topBar.getLayout(), 0, 0);
        layout.add(contentPane, 0, 1);

        stage.show();
    }

    public void showPanel(Panel panel) {
        contentPane.getChildren().clear();
        panel.init(this);
        contentPane.getChildren().add(panel.getLayout());

        // Clearing first keeps the previous page's CSS from applying to the new one; a page
        // returning null runs with no stylesheet.
        stage.getScene().getStylesheets().clear();
        if (panel.getStyleSheetPath() != null) {
            stage.getScene().getStylesheets().add(PanelManager.class.getResource("/" + panel.getStyleSheetPath()).toExternalForm());
        }
    }

    public Launcher getLauncher() {
        return launcher;
    }

    public Stage getStage() {
        return stage;
    }
}
