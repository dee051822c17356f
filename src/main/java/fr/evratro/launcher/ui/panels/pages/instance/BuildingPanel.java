/*
 * Builds a launcher page with a vertical side bar of round icon buttons that open other panels,
 * and a Play button that downloads the building instance while showing its progress. init stacks
 * three grids in one layout cell. The admin and home buttons are added only when the logged-in
 * username appears in a list fetched over HTTP during init. Play disables the navigation buttons
 * and calls startDownload, whose timeline polls shared byte counters through updateProgress until
 * the ratio reaches 1 or a failure calls resetAfterFailedDownload. Both paths re-enable the
 * buttons through enableButtonsAfterDownload, and all three methods share the timeline field.
 */
package fr.evratro.launcher.ui.panels.pages.instance;

import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIcon;
import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIconView;

import fr.evratro.launcher.files.EnumInstance;
import fr.evratro.launcher.ui.PanelManager;
import fr.evratro.launcher.ui.panel.Panel;
import fr.evratro.launcher.ui.panels.pages.home.HomePanel;
import fr.evratro.launcher.ui.panels.pages.login.LoginPanel;
import fr.evratro.launcher.ui.panels.pages.partner.PartnerPanel;
import fr.evratro.launcher.ui.panels.pages.settings.SettingsPanel;
import fr.evratro.launcher.ui.panels.pages.texturespack.DownloadResourcesPanel;
import fr.evratro.launcher.ui.panels.partials.AdminPanel;
import fr.evratro.launcher.updater.utils.ProgressBarHelper;
import fr.evratro.launcher.utils.CryptageUrl;
import fr.evratro.launcher.utils.Util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.stream.Collectors;

import javafx.animation.KeyFrame;
import javafx.animation.ScaleTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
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

public class BuildingPanel extends Panel {

    // ==> Layout <== //
    private final GridPane buttonPane = new GridPane();
    private final GridPane downloadPane = new GridPane();
    private final GridPane progressPane = new GridPane();

    // ==> Tooltips <== //
    private final Tooltip toolHome = new Tooltip();
    private final Tooltip toolSinglePlayer = new Tooltip();
    private final Tooltip toolMultiplayer = new Tooltip();
    private final Tooltip toolSettings = new Tooltip();
    private final Tooltip toolPartner = new Tooltip();
    private final Tooltip toolLogout = new Tooltip();
    private final Tooltip toolAdmin = new Tooltip();
    private final Tooltip toolResources = new Tooltip();

    // ==> Images <== //
    private final ImageView singlePlayerView = new ImageView();
    private final ImageView multiplayerView = new ImageView();

    // ==> Vector Images <== //
    private final MaterialDesignIconView homeIcon = new MaterialDesignIconView(MaterialDesignIcon.HOME);
    private final MaterialDesignIconView settingsIcon = new MaterialDesignIconView(MaterialDesignIcon.SETTINGS);
    private final MaterialDesignIconView partnerIcon = new MaterialDesignIconView(MaterialDesignIcon.DIAMOND);
    private final MaterialDesignIconView logoutIcon = new MaterialDesignIconView(MaterialDesignIcon.LOGOUT);
    private final MaterialDesignIconView playIcon = new MaterialDesignIconView(MaterialDesignIcon.GAMEPAD);
    private final MaterialDesignIconView adminIcon = new MaterialDesignIconView(MaterialDesignIcon.ACCOUNT);
    private final MaterialDesignIconView resourcesIcon = new MaterialDesignIconView(MaterialDesignIcon.FOLDER_DOWNLOAD);

    // ==> Buttons <== //
    private final Button multiplayerButton = new Button();
    private final Button singlePlayerButton = new Button();
    private final Button homeButton = new Button();
    private final Button settingsButton = new Button();
    private final Button partnerButton = new Button();
    private final Button logoutButton = new Button();
    private final Button playButton = new Button();
    private final Button adminButton = new Button();
    private final Button resourcesButton = new Button();

    // ==> ProgressBar <== //
    private final ProgressBar progressBar = new ProgressBar();
    private final Label progressLabel = new Label();

    /**
     * Last computed download ratio, normally 0 to 1; it is NaN when both counters are 0 and
     * Infinity when only the total is 0.
     */
    double progress;
    /**
     * Downloaded byte count read on the previous tick; updateProgress is its only writer, so it
     * starts at 0 and the first tick's speed is the whole count so far.
     */
    long lastDownload = 0;
    /**
     * Stays null until Play is first clicked; updateProgress and resetAfterFailedDownload call
     * stop on it, so they rely on startDownload having assigned it.
     */
    Timeline timeline;

    @Override
    public String getName() {
        return "Building";
    }

    @Override
    public String getStyleSheetPath() {
        // Stylesheet that styles the classes added below, such as buttonPane, playButton and
        // progressBar.
        return "css/building.css";
    }

    @Override
    public void init(PanelManager panelManager) {
        // Runs before any setup so the inherited Panel state is ready; msLogout later reads the
        // inherited panelManager field rather than this parameter.
        super.init(panelManager);

        // ==> Layout <== //
        setCanTakeAllSize(buttonPane);
        setCenterV(buttonPane);
        buttonPane.getStyleClass().add("buttonPane");
        // The bar is at most 60 wide and 480 tall; buttons inside it are placed by translateY
        // offsets from its top or bottom edge.
        buttonPane.setMaxSize(60, 480);
        buttonPane.setTranslateX(10.0d);

        // ==> Tooltip <== //
        toolMultiplayer.setText("Multiplayer");
        toolMultiplayer.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR, 18));
        toolSinglePlayer.setText("SinglePlayer");
        toolSinglePlayer.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR, 18));
        toolHome.setText("Menu principal");
        toolHome.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR, 18));
        toolSettings.setText("Paramètre(s)");
        toolSettings.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR, 18));
        toolPartner.setText("Partenaire(s)");
        toolPartner.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR, 18));
        toolLogout.setText("Déconnexion");
        toolLogout.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR, 18));
        toolAdmin.setText("Admin");
        toolAdmin.setFont(Font.font("Consolas", FontWeight.BOLD, 18));
        toolResources.setText("ResourcesPack");
        toolResources.setFont(Font.font("Consolas", FontWeight.BOLD, 18));

        // ==> Images <== //
        setCanTakeAllSize(multiplayerView);
        multiplayerView.setPreserveRatio(true);
        multiplayerView.setFitHeight(40);
        multiplayerView.setFitWidth(40);
        // new Image(String) treats the string from CryptageUrl as a URL and loads the logo from
        // it.
        multiplayerView.setImage(new Image(CryptageUrl.getMultiplayerLogo()));

        setCanTakeAllSize(singlePlayerView);
        singlePlayerView.setPreserveRatio(true);
        singlePlayerView.setFitHeight(40);
        singlePlayerView.setFitWidth(40);
        singlePlayerView.setImage(new Image(CryptageUrl.getSinglePlayerLogo()));

        // Multiplayer button
        setCanTakeAllSize(multiplayerButton);
        // Anchored to the top and pushed down 10; singlePlayer sits at 60 and home at 110, so they
        // stack with a 50-pixel step.
        setTop(multiplayerButton);
        setCenterH(multiplayerButton);
        multiplayerButton.getStyleClass().add("multiplayerButton");
        multiplayerButton.setGraphic(multiplayerView);
        multiplayerButton.setTooltip(toolMultiplayer);
        multiplayerButton.setTranslateY(10);
        // Region scales its shape to its own size by default, so the radius of 1 does not matter
        // and only the round outline is kept.
        multiplayerButton.setShape(new Circle(1));
        // Each click builds a fresh panel instance, so no state is kept between visits.
        multiplayerButton.setOnMouseClicked(e -> {
            panelManager.showPanel(new MultiplayerPanel());
        });
        addScaleAnimation(multiplayerButton);

        // SinglePlayer button
        setCanTakeAllSize(singlePlayerButton);
        setTop(singlePlayerButton);
        setCenterH(singlePlayerButton);
        singlePlayerButton.getStyleClass().add("singlePlayerButton");
        singlePlayerButton.setGraphic(singlePlayerView);
        singlePlayerButton.setTooltip(toolSinglePlayer);
        singlePlayerButton.setTranslateY(60.0d);
        singlePlayerButton.setShape(new Circle(1));
        singlePlayerButton.setOnMouseClicked(e -> {
            panelManager.showPanel(new SinglePlayerPanel());
        });
        addScaleAnimation(singlePlayerButton);

        // Check if the user is in the admin list
        if (isUserInAdminList(panelManager.getLauncher().getAuthInfos().getUsername())) {
            setCanTakeAllSize(adminIcon);
            adminIcon.setFill(Color.WHITE);
            adminIcon.setSize("40");
            setCanTakeAllSize(adminButton);
            setCenterH(adminButton);
            adminButton.setGraphic(adminIcon);
            adminButton.setShape(new Circle(1));
            adminButton.setTooltip(toolAdmin);
            adminButton.setTranslateY(40.0d);
            adminButton.getStyleClass().add("adminButton");
            adminButton.setOnMouseClicked(e -> {
                panelManager.showPanel(new AdminPanel());
            });
            addScaleAnimation(adminButton);
            // When the check fails, adminButton is never added, yet the Play handler still
            // disables and re-enables it without visible effect.
            buttonPane.getChildren().add(adminButton); // Add admin button to the buttonPane
        }

        // Check if the user is in the whitelist
        if (isUserInWhitelist(panelManager.getLauncher().getAuthInfos().getUsername())) {
            // Home button
            setCanTakeAllSize(homeButton);
            setTop(homeButton);
            setCenterH(homeButton);
            homeButton.getStyleClass().add("homeButton");
            homeButton.setGraphic(homeIcon);
            homeIcon.setSize("40");
            homeIcon.setFill(Color.WHITE);
            homeButton.setTooltip(toolHome);
            homeButton.setTranslateY(110.0d);
            homeButton.setShape(new Circle(1));
            homeButton.setOnMouseClicked(e -> {
                panelManager.showPanel(new HomePanel());
            });
            addScaleAnimation(homeButton);
            buttonPane.getChildren().add(homeButton); // Add the home button only if the user has access
        }

        // The partner button gets no top, bottom or translate setting, so its place comes from the
        // grid defaults and the stylesheet.
        setCanTakeAllSize(partnerIcon);
        partnerIcon.setFill(Color.WHITE);
        partnerIcon.setSize("40");
        setCanTakeAllSize(partnerButton);
        setCenterH(partnerButton);
        partnerButton.setGraphic(partnerIcon);
        partnerButton.setShape(new Circle(1));
        partnerButton.setTooltip(toolPartner);
        partnerButton.getStyleClass().add("partnerButton");
        partnerButton.setOnMouseClicked(e -> {
            panelManager.showPanel(new PartnerPanel());
        });
        addScaleAnimation(partnerButton);

        // Settings button
        setCanTakeAllSize(settingsIcon);
        settingsIcon.setSize("40");
        settingsIcon.setFill(Color.WHITE);
        setCanTakeAllSize(settingsButton);
        setCenterH(settingsButton);
        setBottom(settingsButton);
        settingsButton.setGraphic(settingsIcon);
        settingsButton.getStyleClass().add("settingsButton");
        settingsButton.setTooltip(toolSettings);
        // Negative offsets move up from the bottom edge: logout sits 10 above it, settings 60 and
        // resources 110.
        settingsButton.setTranslateY(-60.0d);
        settingsButton.setShape(new Circle(1));
        settingsButton.setOnMouseClicked(e -> {
            panelManager.showPanel(new SettingsPanel());
        });
        addScaleAnimation(settingsButton);

        // Logout button
        setCanTakeAllSize(logoutIcon);
        logoutIcon.setFill(Color.WHITE);
        logoutIcon.setSize("40");
        setCanTakeAllSize(logoutButton);
        setBottom(logoutButton);
        setCenterH(logoutButton);
        logoutButton.setTooltip(toolLogout);
        logoutButton.setShape(new Circle(1));
        logoutButton.setGraphic(logoutIcon);
        logoutButton.getStyleClass().add("logoutButton");
        logoutButton.setTranslateY(-10.0d);
        logoutButton.setOnMouseClicked(e -> {
            msLogout();
        });
        addScaleAnimation(logoutButton);

        // Download pane
        setCanTakeAllSize(downloadPane);
        setBottom(downloadPane);
        setCenterH(downloadPane);
        downloadPane.getStyleClass().add("downloadPane");
        // Play button and progress label share this 600 by 50 grid in one cell, raised 30 from the
        // bottom, so the label takes the button's place once Play hides itself.
        downloadPane.setMaxSize(600.0d, 50.0d);
        downloadPane.setTranslateY(-30.0d);

        // Play button
        setCanTakeAllSize(playIcon);
        setCenterH(playIcon);
        playIcon.setSize("30");
        playIcon.setFill(Color.WHITE);
        setCanTakeAllSize(playButton);
        setCenterH(playButton);
        playButton.setGraphic(playIcon);
        playButton.getStyleClass().add("playButton");
        playButton.setText("Jouer");
        playButton.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR, 20));
        playButton.setOnMouseClicked(e -> {
            // Play hides itself and every navigation button is disabled before the download
            // starts, so the user cannot leave the page or start a second download while the
            // timeline runs.
            playButton.setVisible(false);
            progressBar.setVisible(true);
            homeButton.setDisable(true);
            partnerButton.setDisable(true);
            settingsButton.setDisable(true);
            logoutButton.setDisable(true);
            singlePlayerButton.setDisable(true);
            multiplayerButton.setDisable(true);
            adminButton.setDisable(true);
            resourcesButton.setDisable(true);
            progressLabel.setVisible(true);

            startDownload(panelManager);
        });
        addScaleAnimation(playButton);

        setCanTakeAllSize(progressLabel);
        setCenterH(progressLabel);
        progressLabel.getStyleClass().add("progressLabel");
        progressLabel.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR, 20));
        // Hidden until Play is clicked; updateProgress fills its text on every tick.
        progressLabel.setVisible(false);

        setCanTakeAllWidth(progressPane);
        setBottom(progressPane);
        progressPane.getStyleClass().add("progressPane");
        // Full-width strip, 30 high, pinned to the bottom under the download pane.
        progressPane.setMaxHeight(30);
        setCanTakeAllSize(progressBar);
        setCenterH(progressBar);
        progressBar.getStyleClass().add("progressBar");
        progressBar.setMaxSize(1280, 30.0d);
        progressBar.setVisible(false);
        // A ProgressBar defaults to the indeterminate animation; setting 0 shows an empty bar from
        // the first frame.
        progressBar.setProgress(0);

        // Resources button
        setCanTakeAllSize(resourcesIcon);
        setCenterH(resourcesIcon);
        resourcesIcon.setFill(Color.WHITE);
        resourcesIcon.setSize("40");
        setCanTakeAllSize(resourcesButton);
        setCenterH(resourcesButton);
        setBottom(resourcesButton);
        resourcesButton.setTooltip(toolResources);
        resourcesButton.setGraphic(resourcesIcon);
        resourcesButton.getStyleClass().add("resourcesButton");
        resourcesButton.setTranslateY(-110.0d);
        resourcesButton.setOnMouseClicked(e -> {
            panelManager.showPanel(new DownloadResourcesPanel());
        });
        addScaleAnimation(resourcesButton);

        // buttonPane may already hold the admin and home buttons from the checks above, so they
        // come before these in its child order.
        progressPane.getChildren().addAll(progressBar);
        downloadPane.getChildren().addAll(playButton, progressLabel);
        buttonPane.getChildren().addAll(multiplayerButton, singlePlayerButton, partnerButton, settingsButton, logoutButton, resourcesButton);

        // All three grids share cell 0,0; children added later draw on top, so the button bar lies
        // over the download pane, which lies over the progress strip.
        layout.add(progressPane, 0, 0);
        layout.add(downloadPane, 0, 0);
        layout.add(buttonPane, 0, 0);
    }


    private void startDownload(PanelManager panelManager) {
        // The download is started before the polling timeline, so the first tick already sees the
        // counters for this instance. A failed download gives the page back, once this handler
        // has started the timeline.
        panelManager.getLauncher().downloadInstance(EnumInstance.BUILDING.getName()).exceptionally(t -> {
            // The callback runs on whichever thread completes the future, so the reset is queued
            // on the JavaFX thread. It runs after this click handler returns, by which time
            // timeline has been assigned below.
            Platform.runLater(this::resetAfterFailedDownload);
            return null;
        });

        // Polls the shared download counters once a second on the JavaFX thread, so the progress
        // bar and label can be updated directly from the handler, until the download is done or
        // has failed.
        timeline = new Timeline(new KeyFrame(Duration.seconds(1), event -> updateProgress()));
        // The timeline never ends by itself; only updateProgress, on completion, or
        // resetAfterFailedDownload stops it.
        timeline.setCycleCount(Timeline.INDEFINITE);
        timeline.play();
    }

    /**
     * The launcher has shown the error: the progress stops and the page is as before Play.
     */
    private void resetAfterFailedDownload() {
        timeline.stop();
        progressBar.setVisible(false);
        progressLabel.setVisible(false);
        // Play is shown again so the user can retry; a retry goes through startDownload, which
        // builds a new timeline.
        playButton.setVisible(true);
        enableButtonsAfterDownload();
    }

    private void updateProgress() {
        long downloadedBytes = ProgressBarHelper.getDownloadedBytes();
        long totalBytes = ProgressBarHelper.getTotalBytesNeedToDownload();
        // A coefficient of 1 gives a plain fraction: 250,000,000 of 1,000,000,000 bytes gives
        // 0.25.
        progress = crossMult(downloadedBytes, totalBytes, 1);
        progressBar.setProgress(progress);

        // Bytes gained since the previous one-second tick, used as the speed: 30,000,000 then
        // 35,000,000 gives 5,000,000 per second.
        long inSecond = downloadedBytes - lastDownload;
        lastDownload = downloadedBytes;
        // Long division by 1,000,000 truncates, so 35,900,000 bytes is shown as 35 MB.
        progressLabel.setText("Téléchargement " + downloadedBytes / 1000000L + " / " + totalBytes / 1000000L + " MB @ " + Util.convertBytesCount(inSecond) + "/s");

        // The finished state is reached only once the downloaded count meets or passes the total.
        // A NaN ratio compares false here, so it never counts as finished. Then the timeline stops.
        if (progress >= 1) {
            timeline.stop();
            progressBar.setVisible(false);
            // On success the Play button stays hidden and the label keeps this message in place of
            // the counters.
            progressLabel.setText("Téléchargement terminé!");
            enableButtonsAfterDownload();
        }
    }

    /**
     * The Play button is not touched here; the failure path makes it visible again and the success
     * path leaves it hidden.
     */
    private void enableButtonsAfterDownload() {
        partnerButton.setDisable(false);
        settingsButton.setDisable(false);
        logoutButton.setDisable(false);
        singlePlayerButton.setDisable(false);
        multiplayerButton.setDisable(false);
        homeButton.setDisable(false);
        adminButton.setDisable(false);
        resourcesButton.setDisable(false);
    }

    private void msLogout() {
        // Both token keys are removed before save writes the configuration, so the next launch
        // finds no stored tokens and the login panel is shown right away.
        panelManager.getLauncher().getFileManager().getLauncherConfiguration().remove("msAccessToken");
        panelManager.getLauncher().getFileManager().getLauncherConfiguration().remove("msRefreshToken");
        panelManager.getLauncher().getFileManager().getLauncherConfiguration().save();
        panelManager.showPanel(new LoginPanel());
    }

    /**
     * Returns (value / maximum) * coefficient as a double. For example, crossMult(3, 4, 100)
     * returns 75.0. When maximum is 0, the result is NaN or Infinity.
     */
    public double crossMult(final long value, final long maximum, final int coefficient) {
        // The cast happens before the division; without it 3 / 4 between longs would give 0 and
        // the bar would stay empty until the end.
        return (double) value / maximum * coefficient;
    }

    private void addScaleAnimation(Button button) {
        // Both transitions are built once per button and reused. Only the target is set, so each
        // one starts from the current scale, and leaving mid-grow shrinks from that point.
        ScaleTransition scaleIn = new ScaleTransition(Duration.millis(200), button);
        scaleIn.setToX(1.2);
        scaleIn.setToY(1.2);

        ScaleTransition scaleOut = new ScaleTransition(Duration.millis(200), button);
        scaleOut.setToX(1);
        scaleOut.setToY(1);

        button.setOnMouseEntered(e -> scaleIn.playFromStart());
        button.setOnMouseExited(e -> scaleOut.playFromStart());
    }

    private boolean isUserInWhitelist(String username) {
        try {
            // The list is read from the URL string returned by CryptageUrl, one username per line.
            URL url = new URL(CryptageUrl.getUserBuilderUrl());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                List<String> whitelist = in.lines().collect(Collectors.toList());
                // An exact, case-sensitive match of a whole line, so extra spaces or different
                // letter case on either side give false.
                return whitelist.contains(username);
            }
        } catch (Exception e) {
            // Any error, including an HTTP error status that makes getInputStream throw, is
            // printed and the check falls through to false.
            e.printStackTrace();
        }
        return false;
    }

    private boolean isUserInAdminList(String username) {
        try {
            // Same pattern as the whitelist check: a one-shot GET to a separate list, with an
            // exact whole-line match.
            URL url = new URL(CryptageUrl.getAdminList());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                List<String> adminList = in.lines().collect(Collectors.toList());
                return adminList.contains(username);
            }
        } catch (Exception e) {
            // A failed or unreachable request only prints the error; the method returns false, so
            // the admin button is simply left out.
            e.printStackTrace();
        }
        return false;
    }

}
