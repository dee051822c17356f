/*
 * Builds the multiplayer page: a sidebar of round navigation buttons, a Jouer button with a label,
 * and a progress bar, all stacked in one cell of the inherited layout. Clicking Jouer disables
 * navigation, asks the launcher to download the multiplayer instance and starts a one-second
 * timeline whose ticks turn the shared byte counters into the bar value and label text. The
 * timeline, the progress fraction and the previous byte count are fields shared by startDownload,
 * updateProgress and resetAfterFailedDownload. The buttons come back when downloaded bytes reach
 * the total or when the download future fails. Admin and builder buttons are added only for
 * usernames found in two remote lists read during init.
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
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.util.Duration;

public class MultiplayerPanel extends Panel {
    GridPane buttonPane = new GridPane();
    GridPane downloadPane = new GridPane();
    GridPane progressPane = new GridPane();

    Tooltip toolHome = new Tooltip();
    Tooltip toolSinglePlayer = new Tooltip();
    Tooltip toolBuilding = new Tooltip();
    Tooltip toolSettings = new Tooltip();
    Tooltip toolPartner = new Tooltip();
    Tooltip toolLogout = new Tooltip();
    Tooltip toolAdmin = new Tooltip();
	private final Tooltip toolResources = new Tooltip();


    ImageView singlePlayerView = new ImageView();
    ImageView buildingView = new ImageView();
    MaterialDesignIconView homeIcon = new MaterialDesignIconView(MaterialDesignIcon.HOME);
    MaterialDesignIconView settingsIcon = new MaterialDesignIconView(MaterialDesignIcon.SETTINGS);
    MaterialDesignIconView partnerIcon = new MaterialDesignIconView(MaterialDesignIcon.DIAMOND);
    MaterialDesignIconView logoutIcon = new MaterialDesignIconView(MaterialDesignIcon.LOGOUT);
    MaterialDesignIconView playIcon = new MaterialDesignIconView(MaterialDesignIcon.GAMEPAD);
    private final MaterialDesignIconView adminIcon = new MaterialDesignIconView(MaterialDesignIcon.ACCOUNT);
	private final MaterialDesignIconView resourcesIcon = new MaterialDesignIconView(MaterialDesignIcon.FOLDER_DOWNLOAD);

    Button homeButton = new Button();
    Button singlePlayerButton = new Button();
    Button buildingButton = new Button();
    Button settingsButton = new Button();
    Button partnerButton = new Button();
    Button logoutButton = new Button();
    Button playButton = new Button();
    private final Button adminButton = new Button();
	private final Button resourcesButton = new Button();

    ProgressBar progressBar = new ProgressBar();

    Label progressLabel = new Label();
    /**
     * Last fraction computed by crossMult; a value of 1 or more is what ends the polling in
     * updateProgress.
     */
    double progress;
    /**
     * Downloaded byte count seen at the previous tick, so the difference to the current count is
     * the amount of the last second. Because it starts at 0, the first tick reports everything
     * downloaded so far as that second's amount.
     */
    long lastDownload = 0;
    /**
     * Created anew on each Jouer click and null before the first one; resetAfterFailedDownload and
     * updateProgress both stop it.
     */
    Timeline timeline;

    @Override
    public String getName() {
        return "Multiplayer";
    }

    @Override
    public String getStyleSheetPath() {
        return "css/multiplayer.css";
    }

    @Override
    public void init(PanelManager panelManager) {
        super.init(panelManager);

        // Creation button pane
        setCanTakeAllSize(buttonPane);
        setCenterV(buttonPane);
        buttonPane.getStyleClass().add("buttonPane");
        // The sidebar is capped at 60 by 480 pixels. Its buttons all sit in cell 0,0 and are
        // spread by alignment plus translateY: 10, 60 and 110 from the top, and -10, -60 and -110
        // from the bottom.
        buttonPane.setMaxSize(60, 480);
        buttonPane.setTranslateX(10);

        // Creation de tooltip
        toolHome.setText("Menu principal");
        toolHome.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR, 18));

        toolSinglePlayer.setText("SinglePlayer");
        toolSinglePlayer.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR, 18));

        toolBuilding.setText("Builder");
        toolBuilding.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR, 18));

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

        // Creation button
        setCanTakeAllSize(homeIcon);
        homeIcon.setSize("40");
        homeIcon.setFill(Color.WHITE);

        setCanTakeAllSize(singlePlayerView);
        singlePlayerView.setPreserveRatio(true);
        // With preserveRatio on, the two fit values bound the logo to a 40 by 40 box; a non-square
        // image keeps its proportions and comes out smaller on one side.
        singlePlayerView.setFitHeight(40);
        singlePlayerView.setFitWidth(40);
        singlePlayerView.setImage(new Image(CryptageUrl.getSinglePlayerLogo()));

        // Ajout button a l'acceil
        setCanTakeAllSize(homeButton);
        setTop(homeButton);
        setCenterH(homeButton);
        homeButton.getStyleClass().add("homeButton");
        homeButton.setGraphic(homeIcon);
        homeButton.setTooltip(toolHome);
        homeButton.setTranslateY(10);
        // A radius-1 circle is enough to make the button round, because a JavaFX Region scales its
        // shape to its own size by default.
        homeButton.setShape(new Circle(1));
        homeButton.setOnMouseClicked((event) -> {
            panelManager.showPanel(new HomePanel());
        });
        addScaleAnimation(homeButton);

        setCanTakeAllSize(singlePlayerButton);
        setTop(singlePlayerButton);
        setCenterH(singlePlayerButton);
        singlePlayerButton.getStyleClass().add("singlePlayerButton");
        singlePlayerButton.setGraphic(singlePlayerView);
        singlePlayerButton.setTooltip(toolSinglePlayer);
        singlePlayerButton.setTranslateY(60);
        singlePlayerButton.setShape(new Circle(1));
        singlePlayerButton.setOnMouseClicked((event) -> {
            panelManager.showPanel(new SinglePlayerPanel());
        });
        addScaleAnimation(singlePlayerButton);

        // The admin list is fetched over HTTP synchronously here, so init waits for the response.
        // On any failure the check is false and the admin button is never added to the sidebar.
        if (isUserInAdminList(panelManager.getLauncher().getAuthInfos().getUsername())) {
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
            adminButton.setOnMouseClicked((event) -> {
                panelManager.showPanel(new AdminPanel());
            });

            addScaleAnimation(adminButton);

            // Added before the addAll near the end of init, so it comes first among the sidebar's
            // children and is drawn beneath the buttons added later.
            buttonPane.getChildren().add(adminButton);
        }

        // A second synchronous request, to the builder list; the builder logo is only loaded when
        // the username matches.
        if (isUserInWhitelist(panelManager.getLauncher().getAuthInfos().getUsername())) {
            setCanTakeAllSize(buildingButton);
            setTop(buildingButton);
            setCenterH(buildingButton);
            buildingButton.getStyleClass().add("buildingButton");
            buildingButton.setGraphic(buildingView);
            buildingView.setFitHeight(40);
            buildingView.setPreserveRatio(true);
            buildingView.setFitWidth(40);
            buildingView.setImage(new Image(CryptageUrl.getBuilderLogo()));
            buildingButton.setTooltip(toolBuilding);
            buildingButton.setTranslateY(110);
            buildingButton.setShape(new Circle(1));
            buildingButton.setOnMouseClicked((event) -> {
                panelManager.showPanel(new BuildingPanel());
            });
            addScaleAnimation(buildingButton);
            buttonPane.getChildren().add(buildingButton);
        }

        setCanTakeAllSize(partnerIcon);
        partnerIcon.setFill(Color.WHITE);
        partnerIcon.setSize("40");
        setCanTakeAllSize(partnerButton);
        setCenterH(partnerButton);
        partnerButton.setGraphic(partnerIcon);
        partnerButton.setShape(new Circle(1));
        partnerButton.setTooltip(toolPartner);
        partnerButton.getStyleClass().add("partnerButton");
        partnerButton.setOnMouseClicked((event) -> {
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
        settingsButton.setOnMouseClicked((event) -> {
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
        logoutButton.setOnMouseClicked((event) -> {
            // The logout handler clears the stored tokens rather than switching to another page
            // directly.
            msLogout();
        });
        addScaleAnimation(logoutButton);

        setCanTakeAllSize(downloadPane);
        setBottom(downloadPane);
        setCenterH(downloadPane);
        downloadPane.getStyleClass().add("downloadPane");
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
        playButton.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR, 20));

        // The Jouer button is hidden and every navigation button disabled before the download
        // starts, so the user cannot leave the page while the timeline is polling. The admin and
        // builder fields are always constructed, so disabling them works whether or not they were
        // added to the sidebar.
        playButton.setOnMouseClicked(event -> {
            playButton.setVisible(false);
            progressBar.setVisible(true);
            homeButton.setDisable(true);
            partnerButton.setDisable(true);
            settingsButton.setDisable(true);
            logoutButton.setDisable(true);
            singlePlayerButton.setDisable(true);
            buildingButton.setDisable(true);
            adminButton.setDisable(true);
            resourcesButton.setDisable(true);
            progressLabel.setVisible(true);

            // Called last, after the interface is in its downloading state.
            startDownload(panelManager);
        });

        addScaleAnimation(playButton);

        setCanTakeAllSize(progressLabel);
        setCenterH(progressLabel);
        progressLabel.getStyleClass().add("progressLabel");
        progressLabel.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR, 20));
        progressLabel.setVisible(false);

        setCanTakeAllWidth(progressPane);
        setBottom(progressPane);
        progressPane.getStyleClass().add("progressPane");
        progressPane.setMaxHeight(30);

        setCanTakeAllSize(progressBar);
        setCenterH(progressBar);
        progressBar.getStyleClass().add("progressBar");
        // The bar may stretch to 1280 pixels wide inside the full-width progress pane.
        progressBar.setMaxSize(1280, 30);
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
		resourcesButton.setTranslateY(-110);
		resourcesButton.setOnMouseClicked(event -> panelManager.showPanel(new DownloadResourcesPanel()));
		addScaleAnimation(resourcesButton);

        progressPane.getChildren().addAll(progressBar);
        downloadPane.getChildren().addAll(playButton, progressLabel);

        // Admin and builder buttons, when present, were added earlier, so this call appends the
        // remaining six after them.
        buttonPane.getChildren().addAll(homeButton, singlePlayerButton, partnerButton, settingsButton, logoutButton, resourcesButton);

        // All three panes share cell 0,0. buttonPane is added last, so it is drawn over the other
        // two where they overlap.
        layout.add(progressPane, 0, 0);
        layout.add(downloadPane, 0, 0);
        layout.add(buttonPane, 0, 0);
    }

    private void startDownload(PanelManager panelManager) {
        // The download is requested first and the timeline only reads the shared byte counters
        // afterwards. A failed download gives the page back, once this handler has started the
        // timeline.
        panelManager.getLauncher().downloadInstance(EnumInstance.MULTIPLAYER.getName()).exceptionally(t -> {
            // The failure callback runs on whichever thread completed the future, so the reset is
            // handed to the JavaFX thread. It runs after this handler returns, by which time the
            // timeline field has been set.
            Platform.runLater(this::resetAfterFailedDownload);
            // Returning null turns the failure into a normal null result, which nothing here
            // reads.
            return null;
        });

        // The progress is polled once per second on the JavaFX thread, so updateProgress can touch
        // the controls directly. It stops when the download is done or has failed.
        timeline = new Timeline(new KeyFrame(Duration.seconds(1), e -> updateProgress()));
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
        playButton.setVisible(true);
        enableButtonsAfterDownload();
    }

    private void updateProgress() {
        long downloadedBytes = ProgressBarHelper.getDownloadedBytes();
        long totalBytes = ProgressBarHelper.getTotalBytesNeedToDownload();
        // Example: 250,000,000 of 1,000,000,000 bytes gives 0.25, shown as a quarter-filled bar.
        progress = crossMult(downloadedBytes, totalBytes, 1);
        progressBar.setProgress(progress);

        // Ticks are one second apart, so this difference is the bytes fetched during the last
        // second. Example: 10,000,000 at the previous tick and 12,500,000 now gives 2,500,000,
        // which convertBytesCount formats.
        long inSecond = (downloadedBytes - lastDownload);
        lastDownload = downloadedBytes;
        // The megabyte figures use integer division by 1,000,000, so 52,428,800 bytes shows as 52
        // and a total below one million shows as 0.
        progressLabel.setText("Téléchargement " + (downloadedBytes / 1000000) + " / " + (totalBytes / 1000000) + " MB @ " + Util.convertBytesCount(inSecond) + "/s");

        // The timeline stops, the bar is hidden and the buttons are re-enabled once downloaded
        // bytes reach the total.
        if (progress >= 1) {
            timeline.stop();
            progressBar.setVisible(false);
            progressLabel.setText("Téléchargement terminé!");
            enableButtonsAfterDownload();
        }
    }

    /**
     * Called on both completion and failure. After success the Jouer button stays hidden and the
     * label keeps the finished message; only the failure path shows Jouer again.
     */
    private void enableButtonsAfterDownload() {
        partnerButton.setDisable(false);
        settingsButton.setDisable(false);
        logoutButton.setDisable(false);
        singlePlayerButton.setDisable(false);
        homeButton.setDisable(false);
        buildingButton.setDisable(false);
        adminButton.setDisable(false);
        resourcesButton.setDisable(false);
    }

    private void msLogout()
    {
        // Uses the inherited panelManager field rather than the init parameter. Both tokens are
        // removed and the configuration saved before the login page is shown.
        panelManager.getLauncher().getFileManager().getLauncherConfiguration().remove("msAccessToken");
        panelManager.getLauncher().getFileManager().getLauncherConfiguration().remove("msRefreshToken");
        panelManager.getLauncher().getFileManager().getLauncherConfiguration().save();
        panelManager.showPanel(new LoginPanel());
    }

    public double crossMult(long value, long maximum, int coefficient)
    {
        // The cast comes before the division; in long arithmetic 250 / 1000 would be 0. With
        // maximum 0 the double division does not throw: it yields NaN for value 0, which never
        // reaches 1, and Infinity for a positive value, which does.
        return (double)value / maximum * coefficient;
    }

    /**
     * Each button gets two 200 ms transitions that set only target values. Each one starts from
     * the current scale, so leaving mid-grow shrinks back from wherever the button got to.
     */
    private void addScaleAnimation(Button button) {
        ScaleTransition scaleIn = new ScaleTransition(Duration.millis(200), button);
        scaleIn.setToX(1.2);
        scaleIn.setToY(1.2);

        ScaleTransition scaleOut = new ScaleTransition(Duration.millis(200), button);
        scaleOut.setToX(1.0);
        scaleOut.setToY(1.0);

        // setOnMouseEntered and setOnMouseExited replace any earlier handler, so each button can
        // carry only this one hover effect.
        button.setOnMouseEntered((MouseEvent event) -> {
            scaleIn.playFromStart();
        });

        button.setOnMouseExited((MouseEvent event) -> {
            scaleOut.playFromStart();
        });
    }

    /**
     * The response is split into lines and the username must equal one line exactly, including
     * case and spaces. Line terminators are stripped by lines().
     */
    private boolean isUserInWhitelist(String username) {
        try {
            URL url = new URL(CryptageUrl.getUserBuilderUrl());
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");

            // Try-with-resources closes the reader when the check returns.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                List<String> whitelist = in.lines().collect(Collectors.toList());
                return whitelist.contains(username);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The same check as isUserInWhitelist, against the admin list URL; a failed request also gives
     * false here.
     */
    private boolean isUserInAdminList(String username) {
        try {
            URL url = new URL(CryptageUrl.getAdminList());
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");

            try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                List<String> admins = in.lines().collect(Collectors.toList());
                return admins.contains(username);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
