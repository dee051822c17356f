/*
 * Builds the main menu page: a left column of round navigation buttons, a centred greeting with
 * the signed-in username, and bottom-right sound controls tied to the Launcher. Each navigation
 * button opens a new page object through PanelManager.showPanel. Logout first clears the stored
 * msAccessToken and msRefreshToken entries. The builder and admin buttons appear later, and only
 * if background checks find the username in remote lists.
 */
package fr.evratro.launcher.ui.panels.pages.home;

import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIcon;
import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIconView;

import fr.evratro.launcher.Launcher;
import fr.evratro.launcher.ui.PanelManager;
import fr.evratro.launcher.ui.panel.Panel;
import fr.evratro.launcher.ui.panels.pages.instance.BuildingPanel;
import fr.evratro.launcher.ui.panels.pages.instance.MultiplayerPanel;
import fr.evratro.launcher.ui.panels.pages.instance.SinglePlayerPanel;
import fr.evratro.launcher.ui.panels.pages.login.LoginPanel;
import fr.evratro.launcher.ui.panels.pages.partner.PartnerPanel;
import fr.evratro.launcher.ui.panels.pages.settings.SettingsPanel;
import fr.evratro.launcher.ui.panels.pages.texturespack.DownloadResourcesPanel;
import fr.evratro.launcher.ui.panels.partials.AdminPanel;
import fr.evratro.launcher.utils.CryptageUrl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CompletableFuture;

import javafx.animation.ScaleTransition;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.util.Duration;

/**
 * Menu principal : une barre latérale vers chaque page (Building pour les builders, Admin pour les
 * admins, comme sur les pages d'instance), le message de bienvenue et le réglage du son.
 */
public class HomePanel extends Panel {

    /**
     * Sidebar grid: each button goes into column 0 at the row passed to configureButton. Rows 2
     * and 6 stay empty until the builder and admin checks succeed.
     */
    GridPane buttonPane = new GridPane();
    GridPane soundPane = new GridPane();
    Label welcomeLabel = new Label();

    Button singlePlayerButton = new Button();
    Button multiplayerButton = new Button();
    Button buildingButton = new Button();
    Button partnerButton = new Button();
    Button settingsButton = new Button();
    Button resourcesButton = new Button();
    Button adminButton = new Button();
    Button logoutButton = new Button();

    MaterialDesignIconView muteIcon = new MaterialDesignIconView();
    Button muteButton = new Button();
    /**
     * Range 0 to 100 starting at 25, but init overwrites this value with the Launcher's volume
     * before it starts listening.
     */
    Slider volumeSlider = new Slider(0, 100, 25);

    @Override
    public String getName() {
        return "Home";
    }

    @Override
    public String getStyleSheetPath() {
        return "css/home.css";
    }

    @Override
    public void init(PanelManager panelManager) {
        // super.init must come first: it stores panelManager, which msLogout reads, and lets the
        // page layout grow.
        super.init(panelManager);
        Launcher launcher = panelManager.getLauncher();
        String username = launcher.getAuthInfos().getUsername();

        setCanTakeAllSize(buttonPane);
        setCenterV(buttonPane);
        buttonPane.getStyleClass().add("buttonPane");
        buttonPane.setMaxSize(60, 600);
        buttonPane.setVgap(8);
        buttonPane.setTranslateX(10);

        configureButton(singlePlayerButton, logo(CryptageUrl.getSinglePlayerLogo()), "SinglePlayer", "singlePlayerButton", 0);
        singlePlayerButton.setOnMouseClicked(event -> panelManager.showPanel(new SinglePlayerPanel()));
        configureButton(multiplayerButton, logo(CryptageUrl.getMultiplayerLogo()), "Multiplayer", "multiplayerButton", 1);
        multiplayerButton.setOnMouseClicked(event -> panelManager.showPanel(new MultiplayerPanel()));
        configureButton(partnerButton, icon(MaterialDesignIcon.DIAMOND), "Partenaire(s)", "partnerButton", 3);
        partnerButton.setOnMouseClicked(event -> panelManager.showPanel(new PartnerPanel()));
        configureButton(settingsButton, icon(MaterialDesignIcon.SETTINGS), "Paramètre(s)", "settingsButton", 4);
        settingsButton.setOnMouseClicked(event -> panelManager.showPanel(new SettingsPanel()));
        configureButton(resourcesButton, icon(MaterialDesignIcon.FOLDER_DOWNLOAD), "ResourcesPack", "resourcesButton", 5);
        resourcesButton.setOnMouseClicked(event -> panelManager.showPanel(new DownloadResourcesPanel()));
        configureButton(logoutButton, icon(MaterialDesignIcon.LOGOUT), "Déconnexion", "logoutButton", 7);
        logoutButton.setOnMouseClicked(event -> msLogout());

        // Les listes distantes sont lues hors du thread JavaFX ; les boutons n'apparaissent que
        // pour un nom listé, à la place qui leur est réservée.
        CompletableFuture.runAsync(() -> {
            // Both checks run one after the other in the same background task, so the admin
            // request starts only once the builder request has answered or failed.
            if (isUserInList(CryptageUrl.getUserBuilderUrl(), username)) {
                // Scene-graph changes must happen on the JavaFX thread, hence runLater;
                // configureButton is what adds the node to buttonPane.
                Platform.runLater(() -> {
                    configureButton(buildingButton, logo(CryptageUrl.getBuilderLogo()), "Builder", "buildingButton", 2);
                    buildingButton.setOnMouseClicked(event -> panelManager.showPanel(new BuildingPanel()));
                });
            }
            if (isUserInList(CryptageUrl.getAdminList(), username)) {
                Platform.runLater(() -> {
                    configureButton(adminButton, icon(MaterialDesignIcon.ACCOUNT), "Admin", "adminButton", 6);
                    adminButton.setOnMouseClicked(event -> panelManager.showPanel(new AdminPanel()));
                });
            }
        });

        setCanTakeAllSize(welcomeLabel);
        setCenterH(welcomeLabel);
        setCenterV(welcomeLabel);
        welcomeLabel.getStyleClass().add("welcomeLabel");
        welcomeLabel.setText("Bienvenue " + username + " !");
        welcomeLabel.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR, 32));

        setCanTakeAllSize(soundPane);
        // Bottom and right alignment pin the sound controls to the page's lower-right corner, and
        // the negative translations then pull them 20 pixels in from both edges.
        setBottom(soundPane);
        setRight(soundPane);
        soundPane.getStyleClass().add("soundPane");
        soundPane.setMaxSize(260, 50);
        soundPane.setHgap(10);
        soundPane.setTranslateX(-20);
        soundPane.setTranslateY(-20);

        muteIcon.setFill(Color.WHITE);
        muteIcon.setSize("30");
        updateMuteIcon(launcher.isMuted());
        muteButton.setGraphic(muteIcon);
        muteButton.getStyleClass().add("muteButton");
        muteButton.setTooltip(new Tooltip("Couper / remettre le son"));
        muteButton.setOnMouseClicked(event -> {
            // The icon is refreshed by reading isMuted back after toggling, so it follows the
            // Launcher's state rather than a local flag.
            launcher.toggleMute();
            updateMuteIcon(launcher.isMuted());
        });

        // The value is set before the listener is attached, so opening the page does not call
        // setVolume.
        volumeSlider.setValue(launcher.getVolume());
        volumeSlider.getStyleClass().add("volumeSlider");
        // intValue truncates, so a drag to 37.8 stores volume 37; setVolume runs on each value
        // change during a drag.
        volumeSlider.valueProperty().addListener((observable, oldValue, newValue) -> launcher.setVolume(newValue.intValue()));
        setCenterV(volumeSlider);

        soundPane.add(muteButton, 0, 0);
        soundPane.add(volumeSlider, 1, 0);
        // No grid coordinates are given, so all three nodes share cell 0,0. They are told apart
        // only by alignment and translation: the greeting is centred, the sound controls sit
        // bottom-right, and the buttons are vertically centred at the default left alignment.
        layout.getChildren().addAll(welcomeLabel, soundPane, buttonPane);
    }

    private void updateMuteIcon(boolean muted) {
        muteIcon.setIcon(muted ? MaterialDesignIcon.VOLUME_OFF : MaterialDesignIcon.VOLUME_HIGH);
    }

    private ImageView logo(String url) {
        ImageView view = new ImageView(new Image(url));
        // Preserving the ratio with both fit sizes at 40 fits the image inside a 40 by 40 box; for
        // example, an 80 by 40 logo is drawn at 40 by 20.
        view.setPreserveRatio(true);
        view.setFitHeight(40);
        view.setFitWidth(40);
        return view;
    }

    private MaterialDesignIconView icon(MaterialDesignIcon glyph) {
        MaterialDesignIconView view = new MaterialDesignIconView(glyph);
        view.setFill(Color.WHITE);
        view.setSize("40");
        return view;
    }

    /**
     * Bouton rond de la barre latérale, placé à la ligne donnée, avec son infobulle et l'animation
     * de survol des pages d'instance.
     */
    private void configureButton(Button button, Node graphic, String tooltip, String styleClass, int row) {
        setCenterH(button);
        button.setGraphic(graphic);
        // A unit circle is enough, because a region scales its shape to its own size by default,
        // which makes the button round at any size.
        button.setShape(new Circle(1));
        Tooltip tool = new Tooltip(tooltip);
        tool.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR, 18));
        button.setTooltip(tool);
        button.getStyleClass().add(styleClass);

        // Both transitions are built once per button and reused. With only target scales set, each
        // starts from the button's current scale, so leaving during the grow shrinks the button
        // from whatever size it reached.
        ScaleTransition scaleIn = new ScaleTransition(Duration.millis(200), button);
        scaleIn.setToX(1.2);
        scaleIn.setToY(1.2);
        ScaleTransition scaleOut = new ScaleTransition(Duration.millis(200), button);
        scaleOut.setToX(1.0);
        scaleOut.setToY(1.0);
        button.setOnMouseEntered(event -> scaleIn.playFromStart());
        button.setOnMouseExited(event -> scaleOut.playFromStart());

        buttonPane.add(button, 0, row);
    }

    /**
     * Les jetons sont retirés et sauvegardés, pour que le prochain lancement montre aussi la page
     * de connexion.
     */
    private void msLogout() {
        // Both token keys are removed in memory and then written by the single save. If saving
        // fails, the file still holds the tokens, but the login page is shown anyway.
        panelManager.getLauncher().getFileManager().getLauncherConfiguration().remove("msAccessToken");
        panelManager.getLauncher().getFileManager().getLauncherConfiguration().remove("msRefreshToken");
        panelManager.getLauncher().getFileManager().getLauncherConfiguration().save();
        panelManager.showPanel(new LoginPanel());
    }

    /**
     * Une ligne par nom, comparée exactement ; toute erreur vaut "non listé".
     */
    private boolean isUserInList(String listUrl, String username) {
        try {
            // Any failure lands in the catch and hides the button, whether it is a malformed or
            // null URL, a network error or an HTTP error status.
            HttpURLConnection connection = (HttpURLConnection) new URL(listUrl).openConnection();
            // The reader uses the platform default charset, and lines drops line terminators, so a
            // list with CRLF endings still matches while a name with a trailing space does not.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                return in.lines().anyMatch(line -> line.equals(username));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
