/*
 * Builds the single-player page of the launcher: a vertical bar of round navigation buttons, a
 * Play button and a bottom progress bar. init wires every control and adds the three panes to the
 * inherited layout; two background checks against remote lists decide whether the admin and
 * builder buttons are added later. A Play click disables navigation and calls startDownload.
 * startDownload runs a one-second timeline whose updateProgress ticks read shared byte counters.
 * Navigation is re-enabled through enableButtonsAfterDownload, either when the counters reach the
 * total or when the download future fails.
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
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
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

public class SinglePlayerPanel extends Panel {

    /**
     * A cached pool creates threads as tasks arrive; it runs the two role checks and the download
     * start, so their blocking network calls stay off the FX thread.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool();



    GridPane buttonPane;
    GridPane downloadPane;
    GridPane progressPane;

    Tooltip toolHome;
    Tooltip toolMultiplayer;
    Tooltip toolSettings;
    Tooltip toolPartner;
    Tooltip toolLogout;
    Tooltip toolBuilding;

    Tooltip toolAdmin;
    private final Tooltip toolResources;


    ImageView multiplayerView;
    ImageView buildingView;

    MaterialDesignIconView homeIcon;
    MaterialDesignIconView settingsIcon;
    MaterialDesignIconView partnerIcon;
    MaterialDesignIconView logoutIcon;
    MaterialDesignIconView playIcon;

    private final MaterialDesignIconView adminIcon;

    private final MaterialDesignIconView resourcesIcon;



    Button homeButton;
    Button multiplayerButton;
    Button buildingButton;
    Button settingsButton;
    Button partnerButton;
    Button logoutButton;
    Button playButton;

    private final Button adminButton;

    private final Button resourcesButton;

    ProgressBar progressBar;
    Label progressLabel;

    /**
     * Fraction from 0 to 1 written by updateProgress and read by its deferred UI update and by the
     * completion check.
     */
    double progress;
    /**
     * Byte count seen at the previous tick; the difference to the next tick is the per-second
     * rate. It starts at 0 and is never reset, so a second attempt measures its first rate against
     * the last value.
     */
    long lastDownload = 0;
    /**
     * Assigned in startDownload and stopped either on completion in updateProgress or in
     * resetAfterFailedDownload.
     */
    Timeline timeline;

    public SinglePlayerPanel() {
        buttonPane = new GridPane();
        downloadPane = new GridPane();
        progressPane = new GridPane();

        toolHome = new Tooltip();
        toolMultiplayer = new Tooltip();
        toolSettings = new Tooltip();
        toolPartner = new Tooltip();
        toolLogout = new Tooltip();
        toolBuilding = new Tooltip();
        toolAdmin = new Tooltip();
        toolResources = new Tooltip();

        multiplayerView = new ImageView();
        buildingView = new ImageView();

        homeIcon = new MaterialDesignIconView(MaterialDesignIcon.HOME);
        settingsIcon = new MaterialDesignIconView(MaterialDesignIcon.SETTINGS);
        partnerIcon = new MaterialDesignIconView(MaterialDesignIcon.DIAMOND);
        logoutIcon = new MaterialDesignIconView(MaterialDesignIcon.LOGOUT);
        playIcon = new MaterialDesignIconView(MaterialDesignIcon.GAMEPAD);
        adminIcon = new MaterialDesignIconView(MaterialDesignIcon.ACCOUNT);
        resourcesIcon = new MaterialDesignIconView(MaterialDesignIcon.FOLDER_DOWNLOAD);


        homeButton = new Button();
        multiplayerButton = new Button();
        buildingButton = new Button();
        settingsButton = new Button();
        partnerButton = new Button();
        logoutButton = new Button();
        playButton = new Button();
        adminButton = new Button();
        resourcesButton = new Button();

        progressBar = new ProgressBar();
        progressLabel = new Label();
    }

    @Override
    public String getName(){
        return "SinglePlayer";
    }

    @Override
    public String getStyleSheetPath(){
        return "css/singleplayer.css";
    }

    @Override
    public void init(PanelManager panelManager) {
        super.init(panelManager);

        setCanTakeAllSize(buttonPane);
        setCenterV(buttonPane);
        buttonPane.getStyleClass().add("buttonPane");
        // Caps the bar at 60 by 480 so it stays a narrow vertical strip, shifted 10 pixels off the
        // left edge.
        buttonPane.setMaxSize(60, 480);
        buttonPane.setTranslateX(10);

        toolHome.setText("Menu principal");
        toolHome.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR,18));
        toolMultiplayer.setText("Multiplayer");
        toolMultiplayer.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR,18));
        toolBuilding.setText("Builder");
        toolBuilding.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR,18));
        toolSettings.setText("Paramètre(s)");
        toolSettings.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR,18));
        toolPartner.setText("Partenaire(s)");
        toolPartner.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR,18));
        toolLogout.setText("Déconnexion");
        toolLogout.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR,18));


        toolAdmin.setText("Admin");
        toolAdmin.setFont(Font.font("Consolas", FontWeight.BOLD, 18));

        toolResources.setText("ResourcesPack");
        toolResources.setFont(Font.font("Consolas", FontWeight.BOLD, 18));

        setCanTakeAllSize(multiplayerView);
        multiplayerView.setPreserveRatio(true);
        multiplayerView.setFitHeight(40);
        multiplayerView.setFitWidth(40);
        // Image(String) treats the value as a URL and, without background loading, fetches it
        // while init runs.
        multiplayerView.setImage(new Image(CryptageUrl.getMultiplayerLogo()));

        setCanTakeAllSize(multiplayerButton);
        setTop(multiplayerButton);
        setCenterH(multiplayerButton);

        multiplayerButton.getStyleClass().add("multiplayerButton");
        multiplayerButton.setGraphic(multiplayerView);
        multiplayerButton.setTooltip(toolMultiplayer);
        multiplayerButton.setTranslateY(10);
        // Region shapes scale to the control's size by default, so a radius-1 circle still gives a
        // fully round button.
        multiplayerButton.setShape(new Circle(1));

        // Each click builds a fresh panel instance, so no page state survives navigation.
        multiplayerButton.setOnMouseClicked(event -> {
            panelManager.showPanel(new MultiplayerPanel());
        });

        addScaleAnimation(multiplayerButton);

        setCanTakeAllSize(homeIcon);
        homeIcon.setSize("40");
        homeIcon.setFill(Color.WHITE);
        setCanTakeAllSize(homeButton);
        setTop(homeButton);
        setCenterH(homeButton);

        homeButton.getStyleClass().add("homeButton");
        homeButton.setGraphic(homeIcon);
        homeButton.setTooltip(toolHome);
        // Buttons sharing an alignment are told apart only by these translations, e.g. multiplayer
        // at 10 and home at 60 from the top; settings at -60, logout at -10 and resources at -110
        // count from the bottom.
        homeButton.setTranslateY(60);
        homeButton.setShape(new Circle(1));

        homeButton.setOnMouseClicked(event -> {
            panelManager.showPanel(new HomePanel());
        });

        addScaleAnimation(homeButton);

        setCanTakeAllSize(partnerIcon);
        partnerIcon.setFill(Color.WHITE);
        partnerIcon.setSize("40");
        setCanTakeAllSize(partnerButton);
        setCenterH(partnerButton);

        partnerButton.setGraphic(partnerIcon);
        partnerButton.setShape(new Circle(1));
        partnerButton.setTooltip(toolPartner);
        partnerButton.getStyleClass().add("partnerButton");

        partnerButton.setOnMouseClicked(event -> {
            panelManager.showPanel(new PartnerPanel());
        });

        addScaleAnimation(partnerButton);

        setCanTakeAllSize(settingsIcon);
        settingsIcon.setSize("40");
        settingsIcon.setFill(Color.WHITE);
        setCanTakeAllSize(settingsButton);
        setCenterH(settingsButton);
        setBottom(settingsButton);

        settingsButton.setGraphic(settingsIcon);
        settingsButton.getStyleClass().add("settingsButton");
        settingsButton.setTooltip(toolSettings);
        settingsButton.setTranslateY(-60);
        settingsButton.setShape(new Circle(1));

        settingsButton.setOnMouseClicked(event -> {
            panelManager.showPanel(new SettingsPanel());
        });

        addScaleAnimation(settingsButton);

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
        logoutButton.setTranslateY(-10);
        // Clears the saved session before returning to the login page.
        logoutButton.setOnMouseClicked(event -> msLogout());

        addScaleAnimation(logoutButton);

        // The admin button is only shown to users found in the remote admin list
        executorService.submit(() -> {
            // The lookup blocks this worker thread on HTTP. The scene-graph changes that follow
            // are posted with runLater, because nodes in a live scene may only be changed on the
            // FX thread.
            if (isUserInAdminList(panelManager.getLauncher().getAuthInfos().getUsername())) {
                Platform.runLater(() -> {
                    setCanTakeAllSize(adminIcon);
                    adminIcon.setFill(Color.WHITE);
                    adminIcon.setSize("40");
                    setCanTakeAllSize(adminButton);
                    setCenterH(adminButton);

                    adminButton.setGraphic(adminIcon);
                    adminButton.setShape(new Circle(1));
                    adminButton.setTooltip(toolAdmin);
                    adminButton.setTranslateY(40);
                    adminButton.getStyleClass().add("adminButton");

                    // The button is added to buttonPane only here, so for non-admins it is never
                    // displayed although other methods still toggle its disable state.
                    adminButton.setOnMouseClicked(event -> panelManager.showPanel(new AdminPanel()));
                    addScaleAnimation(adminButton);
                    buttonPane.getChildren().add(adminButton);
                });
            }
        });

        // The builder button is only shown to users found in the remote builder whitelist
        executorService.submit(() -> {

            // Same pattern as the admin check, against a separate list; both tasks run
            // concurrently, so either button may be added first.
            if (isUserInWhitelist(panelManager.getLauncher().getAuthInfos().getUsername())) {
                Platform.runLater(() -> {
                    setCanTakeAllSize(buildingButton);
                    setTop(buildingButton);
                    setCenterH(buildingButton);

                    buildingButton.getStyleClass().add("buildingButton");
                    buildingButton.setGraphic(buildingView);

                    buildingView.setFitHeight(40);
                    buildingView.setPreserveRatio(true);
                    buildingView.setFitWidth(40);
                    // The builder image is loaded only for users on the list, inside the FX-thread
                    // update.
                    buildingView.setImage(new Image(CryptageUrl.getBuilderLogo()));

                    buildingButton.setTooltip(toolBuilding);
                    buildingButton.setTranslateY(110);
                    buildingButton.setShape(new Circle(1));


                    buildingButton.setOnMouseClicked(event -> {
                        panelManager.showPanel(new BuildingPanel());
                    });

                    addScaleAnimation(buildingButton);
                    buttonPane.getChildren().add(buildingButton);
                });
            }
        });

        setCanTakeAllSize(downloadPane);
        setBottom(downloadPane);
        setCenterH(downloadPane);

        downloadPane.getStyleClass().add("downloadPane");
        // A 600 by 50 strip lifted 30 pixels off the bottom, holding the Play button and the
        // progress label stacked in one cell.
        downloadPane.setMaxSize(600, 50);
        downloadPane.setTranslateY(-30);

        setCanTakeAllSize(playIcon);
        setCenterH(playIcon);
        playIcon.setSize("30");
        playIcon.setFill(Color.WHITE);

        setCanTakeAllSize(playButton);
        setCenterH(playButton);
        playButton.setGraphic(playIcon);
        playButton.getStyleClass().add("playButton");
        playButton.setText("Jouer");
        playButton.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR,20));

        playButton.setOnMouseClicked(event -> {
            // Play gives way to the progress bar and label. Every navigation button, including
            // admin and builder even if they were never added, is disabled so the page cannot be
            // left mid-download.
            playButton.setVisible(false);
            progressBar.setVisible(true);
            homeButton.setDisable(true);
            buildingButton.setDisable(true);
            partnerButton.setDisable(true);
            settingsButton.setDisable(true);
            logoutButton.setDisable(true);
            multiplayerButton.setDisable(true);
            adminButton.setDisable(true);
            resourcesButton.setDisable(true);
            progressLabel.setVisible(true);

            // Returns at once, because the download itself is handed to the executor.
            startDownload(panelManager);
        });

        addScaleAnimation(playButton);

        setCanTakeAllSize(progressLabel);
        setCenterH(progressLabel);
        progressLabel.getStyleClass().add("progressLabel");
        progressLabel.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR,20));
        // Hidden until Play is clicked; updateProgress fills its text.
        progressLabel.setVisible(false);

        setCanTakeAllWidth(progressPane);
        setBottom(progressPane);

        progressPane.getStyleClass().add("progressPane");
        progressPane.setMaxHeight(30);

        setCanTakeAllSize(progressBar);
        setCenterH(progressBar);

        progressBar.getStyleClass().add("progressBar");
        // Width capped at 1280 and height at 30, filling the full-width strip created just above.
        progressBar.setMaxSize(1280, 30);
        // Progress starts at 0 and stays hidden until Play.
        progressBar.setVisible(false);
        progressBar.setProgress(0);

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
        // Uses bottom alignment with a -110 offset, placing it above settings at -60 and logout at
        // -10.
        resourcesButton.setTranslateY(-110);

        resourcesButton.setOnMouseClicked(event -> panelManager.showPanel(new DownloadResourcesPanel()));

        addScaleAnimation(resourcesButton);



        // The three panes share cell 0,0 of the layout. Later children render above earlier ones,
        // so buttonPane sits on top and progressPane at the back.
        progressPane.getChildren().addAll(progressBar);
        downloadPane.getChildren().addAll(playButton, progressLabel);
        buttonPane.getChildren().addAll(homeButton,multiplayerButton,partnerButton,settingsButton, logoutButton,resourcesButton);
        layout.add(progressPane, 0, 0);
        layout.add(downloadPane, 0,0);
        layout.add(buttonPane, 0, 0);


    }

    /**
     * The instance download runs on the executor so the FX thread stays free. downloadInstance
     * returns at once, and the progress timeline is built right after it on that worker thread.
     */
    private void startDownload(PanelManager panelManager) {
        executorService.submit(() -> {
            // The instance name comes from the SINGLEPLAYER constant; the returned future only
            // signals failure here, while progress is tracked through ProgressBarHelper's
            // counters.
            CompletableFuture<Void> download = panelManager.getLauncher().downloadInstance(EnumInstance.SINGLEPLAYER.getName());

            // Refresh the progress display once per second
            timeline = new Timeline(
                    new KeyFrame(Duration.seconds(1), event -> updateProgress())
            );
            // The timeline repeats until the download is done or has failed.
            timeline.setCycleCount(Timeline.INDEFINITE);
            // play() is posted to the FX thread, because the timeline was built on the executor
            // thread.
            Platform.runLater(timeline::play);
            // A failed download gives the page back, after the timeline has been started.
            download.exceptionally(t -> {
                // The handler is registered after timeline was assigned on this same thread, so
                // resetAfterFailedDownload always sees a non-null timeline.
                Platform.runLater(this::resetAfterFailedDownload);
                return null;
            });
        });
    }

    /**
     * The launcher has shown the error: the progress stops and the page is as before Play.
     */
    private void resetAfterFailedDownload() {
        // Stopping first prevents a pending tick from showing the progress bar again after it is
        // hidden.
        timeline.stop();
        progressBar.setVisible(false);
        progressLabel.setVisible(false);
        // Restores the Play button so the user can retry; the label keeps its last text but is
        // hidden.
        playButton.setVisible(true);
        enableButtonsAfterDownload();
    }

    private void updateProgress() {
        // Static counters shared with the downloader; both are read once so the fraction, label
        // and rate all use the same snapshot.
        long downloadedBytes = ProgressBarHelper.getDownloadedBytes();
        long totalBytes = ProgressBarHelper.getTotalBytesNeedToDownload();
        // With 7,500,000 of 20,000,000 bytes downloaded, crossMult gives 7,500,000 / 20,000,000 *
        // 1 = 0.375. A total of 0 gives NaN when nothing is downloaded, which never passes the >=
        // 1 check, and Infinity otherwise, which does.
        progress = crossMult(downloadedBytes, totalBytes, 1);
        // The keyframe handler already runs on the FX thread; this posts the update to a later FX
        // cycle, and it reads the progress field as it stands then.
        Platform.runLater(() -> {
            progressBar.setProgress(progress);
            // Ticks are one second apart, so the byte difference is a rate. For example, 5,000,000
            // then 7,500,000 gives 2,500,000 bytes per second.
            long inSecond = downloadedBytes - lastDownload;
            lastDownload = downloadedBytes;
            // Integer division by 1,000,000 truncates, so 7,500,000 of 20,000,000 bytes reads as 7
            // / 20 MB.
            progressLabel.setText("Téléchargement " + (downloadedBytes / 1000000) + " / " + (totalBytes / 1000000) + " MB @ " +
                    Util.convertBytesCount(inSecond) + "/s");

            // This branch, or a failed download, re-enables the navigation buttons after Play and
            // stops the timeline.
            if (progress >= 1) {
                // Stops the one-second refresh; the Play button stays hidden, so a finished
                // download cannot be started again from this page.
                timeline.stop();
                progressBar.setVisible(false);
                progressLabel.setText("Téléchargement terminé!");
                enableButtonsAfterDownload();
            }
        });
    }

    private void enableButtonsAfterDownload() {
        // Posts to the FX thread even when already on it, so the buttons become enabled in a later
        // cycle than the progress bar is hidden.
        Platform.runLater(() -> {
            partnerButton.setDisable(false);
            settingsButton.setDisable(false);
            logoutButton.setDisable(false);
            multiplayerButton.setDisable(false);
            buildingButton.setDisable(false);
            homeButton.setDisable(false);
            adminButton.setDisable(false);
            resourcesButton.setDisable(false);
        });
    }

    private void msLogout() {
        // Removes both saved token entries; save() then persists the configuration so the tokens
        // are gone on the next start as well.
        panelManager.getLauncher().getFileManager().getLauncherConfiguration().remove("msAccessToken");
        panelManager.getLauncher().getFileManager().getLauncherConfiguration().remove("msRefreshToken");
        panelManager.getLauncher().getFileManager().getLauncherConfiguration().save();
        // The login page is shown only after the configuration is saved.
        Platform.runLater(() -> panelManager.showPanel(new LoginPanel()));
    }

    /**
     * Scales value/maximum by coefficient. The division is done in double, so integer truncation
     * does not apply; a maximum of 0 yields NaN or Infinity rather than an exception.
     */
    public double crossMult(long value, long maximum, int coefficient) {
        return (double) value / maximum * coefficient;
    }

    private void addScaleAnimation(Button button) {
        // Neither transition sets a start value, so each grows or shrinks from the button's
        // current scale. Leaving mid-grow therefore shrinks smoothly from wherever it stopped.
        ScaleTransition scaleIn = new ScaleTransition(Duration.millis(200), button);
        scaleIn.setToX(1.2);
        scaleIn.setToY(1.2);

        ScaleTransition scaleOut = new ScaleTransition(Duration.millis(200), button);
        scaleOut.setToX(1.0);
        scaleOut.setToY(1.0);

        // playFromStart restarts the transition on every hover change, so rapid entries and exits
        // do not queue up.
        button.setOnMouseEntered(event -> scaleIn.playFromStart());
        button.setOnMouseExited(event -> scaleOut.playFromStart());
    }

    private boolean isUserInWhitelist(String username) {
        try {
            // The list is fetched anew on every call, with a plain GET and no caching.
            URL url = new URL(CryptageUrl.getUserBuilderUrl());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");

            // Each response line is one entry, and contains() needs an exact, case-sensitive
            // match, including any surrounding spaces.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                List<String> whitelist = in.lines().collect(Collectors.toList());
                return whitelist.contains(username);
            }
        } catch (Exception e) {
            // Any failure, such as a bad URL, a network error or an HTTP error status raised by
            // getInputStream, is treated as "not listed", so the builder button stays hidden.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same lookup as isUserInWhitelist, run against the admin list address.
     */
    private boolean isUserInAdminList(String username) {
        try {
            URL url = new URL(CryptageUrl.getAdminList());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");

            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                List<String> adminList = in.lines().collect(Collectors.toList());
                return adminList.contains(username);
            }
        } catch (Exception e) {
            // On any failure the user counts as non-admin and the admin button is never added.
            e.printStackTrace();
            return false;
        }
    }
}
