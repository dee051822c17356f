/*
 * Draws the window's custom title strip: a logo and title on a dark background, and three glyphs
 * that close, maximize or minimize the window. The glyphs are plain icon nodes with mouse handlers
 * rather than buttons, so they react only to the mouse, and each goes from half to full opacity
 * while hovered. Maximize and minimize act on the Stage returned by the PanelManager passed to
 * init.
 */
package fr.evratro.launcher.ui.panels.partials;

import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIcon;
import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIconView;

import fr.evratro.launcher.ui.PanelManager;
import fr.evratro.launcher.ui.panel.Panel;
import fr.evratro.launcher.utils.CryptageUrl;

import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;

public class TopBar extends Panel {
    MaterialDesignIconView closeButton = new MaterialDesignIconView(MaterialDesignIcon.WINDOW_CLOSE);
    MaterialDesignIconView fullScreenButton = new MaterialDesignIconView(MaterialDesignIcon.WINDOW_MAXIMIZE);
    MaterialDesignIconView minimizeButton = new MaterialDesignIconView(MaterialDesignIcon.WINDOW_MINIMIZE);

    @Override
    public String getName() {
        return "TopBar";
    }

    @Override
    public String getStyleSheetPath() {
        // No separate stylesheet; colors are set inline on the layout and the title.
        return null;
    }

    @Override
    public void init(PanelManager panelManager) {
        super.init(panelManager);

        layout.setStyle("-fx-background-color: rgb(35,40,40);");
        setCanTakeAllWidth(layout);

        ImageView logoView = new ImageView();
        logoView.setImage(new Image(CryptageUrl.getIconEvratro()));
        logoView.setPreserveRatio(true);
        logoView.setFitHeight(35);
        setLeft(logoView);
        logoView.setTranslateY(-3);

        Label title = new Label("HunterZ");
        title.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR, 18));
        title.setStyle("-fx-text-fill: white");
        setCenterH(title);
        title.setTranslateY(-3);

        // Create Grid for the Button
        GridPane topBarButtonPane = new GridPane();
        // Equal min and max widths pin the icon grid to 100 pixels, so the fixed translate offsets
        // below keep the icons inside it.
        topBarButtonPane.setMinWidth(100);
        topBarButtonPane.setMaxWidth(100);
        setCanTakeAllSize(topBarButtonPane);
        setRight(topBarButtonPane);

        // Close Button
        setCanTakeAllWidth(closeButton, fullScreenButton, minimizeButton);
        closeButton.setFill(Color.WHITE);
        closeButton.setOpacity(0.5);
        closeButton.setSize("20");
        closeButton.setOnMouseEntered(event -> closeButton.setOpacity(1));
        closeButton.setOnMouseExited(event -> closeButton.setOpacity(0.5));
        closeButton.setOnMouseClicked(event -> {
            // System.exit ends the whole JVM at once, without closing the stage first.
            System.exit(0);
        });
        closeButton.setTranslateX(70);
        closeButton.setTranslateY(5);

        // Full Screen Button
        fullScreenButton.setFill(Color.WHITE);
        fullScreenButton.setOpacity(0.5);
        fullScreenButton.setSize("20");
        fullScreenButton.setOnMouseEntered(event -> fullScreenButton.setOpacity(1));
        fullScreenButton.setOnMouseExited(event -> fullScreenButton.setOpacity(0.5));
        fullScreenButton.setOnMouseClicked(event -> {
            // Each click flips the maximized state. This is window maximizing, not JavaFX
            // full-screen mode.
            panelManager.getStage().setMaximized(!panelManager.getStage().isMaximized());
        });
        fullScreenButton.setTranslateX(50);
        fullScreenButton.setTranslateY(5);

        // Minimize Button
        minimizeButton.setFill(Color.WHITE);
        minimizeButton.setOpacity(0.5);
        minimizeButton.setSize("20");
        minimizeButton.setOnMouseEntered(event -> minimizeButton.setOpacity(1));
        minimizeButton.setOnMouseExited(event -> minimizeButton.setOpacity(0.5));
        minimizeButton.setOnMouseClicked(event -> {
            panelManager.getStage().setIconified(true);
        });
        minimizeButton.setTranslateX(26);
        minimizeButton.setTranslateY(5);

        layout.getChildren().addAll(logoView, title, topBarButtonPane);
        topBarButtonPane.getChildren().addAll(closeButton, fullScreenButton, minimizeButton);

    }
}
