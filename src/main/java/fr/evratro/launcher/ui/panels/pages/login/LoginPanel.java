/*
 * Builds the launcher's login screen: a centered card holding a title, a logo, a separator, a
 * connect button and a row of four social icons that open links in the system browser. init lays
 * these out and places the card on the inherited layout grid. Clicking the button runs
 * authenticateMS, which opens an asynchronous Microsoft login webview, saves the returned tokens
 * to the launcher configuration, installs the session as AuthInfos and switches to HomePanel.
 * Browser and login failures both end in an error Alert queued on the JavaFX thread.
 */
package fr.evratro.launcher.ui.panels.pages.login;

import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIcon;
import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIconView;

import fr.evratro.launcher.ui.PanelManager;
import fr.evratro.launcher.ui.panel.Panel;
import fr.evratro.launcher.ui.panels.pages.home.HomePanel;
import fr.evratro.launcher.utils.CryptageUrl;
import fr.evratro.launcher.utils.OperatingSystem;
import fr.litarvan.openauth.microsoft.MicrosoftAuthResult;
import fr.litarvan.openauth.microsoft.MicrosoftAuthenticator;
import fr.theshark34.openlauncherlib.minecraft.AuthInfos;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;

public class LoginPanel extends Panel
{
    /**
     * Card that holds every other control, including bottomButtonPane as a nested grid. It is
     * capped at 350x430 in init.
     */
    GridPane loginPane = new GridPane();
    GridPane bottomButtonPane = new GridPane();

    Label title = new Label();
    ImageView logoView = new ImageView();
    Separator separator = new Separator();
    Button connexionButton = new Button();

    /**
     * The glyph views act as buttons themselves: hover and click handlers sit on the icon node,
     * with no Button around it.
     */
    MaterialDesignIconView webButton = new MaterialDesignIconView(MaterialDesignIcon.WEB);
    MaterialDesignIconView youtubeButton = new MaterialDesignIconView(MaterialDesignIcon.YOUTUBE_PLAY);
    MaterialDesignIconView instagramButton = new MaterialDesignIconView(MaterialDesignIcon.INSTAGRAM);
    MaterialDesignIconView xButton = new MaterialDesignIconView(MaterialDesignIcon.TWITTER);

    @Override
    public String getName() {
        return "Login";
    }

    @Override
    public String getStyleSheetPath() {
        return "css/login.css";
    }

    @Override
    public void init(PanelManager panelManager) {
        // Runs first, because the rest of init uses the inherited panelManager and layout.
        super.init(panelManager);

        setCanTakeAllSize(loginPane);
        setCenterH(loginPane);
        loginPane.getStyleClass().add("loginPane");
        loginPane.setMaxSize(350, 430);

        // Configuration Label Titre
        setCanTakeAllSize(title);
        setCenterH(title);
        setTop(title);
        title.getStyleClass().add("title");
        title.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR, 24));
        title.setText("Evratro Communauté");

        // Configuration Logo
        setCanTakeAllSize(logoView);
        setTop(logoView);
        setCenterH(logoView);
        logoView.setFitWidth(140);
        logoView.setFitHeight(140);
        logoView.setPreserveRatio(true);
        logoView.setImage(new Image(CryptageUrl.getIconEvratro()));
        logoView.setTranslateY(5);

        // Configuration Separator
        setCanTakeAllWidth(separator);
        setTop(separator);
        separator.getStyleClass().add("separator");
        separator.setMaxHeight(10);
        // A translate offset only shifts where the node is drawn; the grid still lays the
        // separator out at its top-aligned slot.
        separator.setTranslateY(120);

        // Configuration Bouton de Connexion
        setCanTakeAllSize(connexionButton);
        setCenterH(connexionButton);
        connexionButton.getStyleClass().add("connexionButton");
        connexionButton.setText("Connexion");
        connexionButton.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR, 24));
        connexionButton.setMaxSize(320, 50);
        // The handler defers authenticateMS through Platform.runLater, so the login starts in a
        // later pulse on the FX thread, after the click event has finished.
        connexionButton.setOnMouseClicked(e -> Platform.runLater(this::authenticateMS));

        // Configuration Panel en bas de page
        setCanTakeAllSize(bottomButtonPane);
        setBottom(bottomButtonPane);
        setCenterH(bottomButtonPane);
        // The bar is 150 wide, but its icons are translated from -40 to 140. Translation does not
        // change layout, so the icons can draw past the bar's box.
        bottomButtonPane.setMaxSize(150, 100);

        // Configuration Bouton en bas de page
        setCanTakeAllWidth(webButton, youtubeButton, instagramButton, xButton);
        // All four icons sit in the same grid cell, cell 0,0, and only their X offsets separate
        // them. The offsets step by 60 (-40, 20, 80, 140), giving the left-to-right order web,
        // YouTube, Instagram, X.
        setupSocialButton(webButton, Color.WHITE, CryptageUrl.getEvratroWeb(), -40);
        setupSocialButton(youtubeButton, Color.WHITE, CryptageUrl.getEvratroYoutube(), 20);
        setupSocialButton(instagramButton, Color.WHITE, CryptageUrl.getEvratroInstagram(), 80);
        setupSocialButton(xButton, Color.WHITE, CryptageUrl.getEvratroX(), 140);

        // Ajout des éléments aux panels
        bottomButtonPane.getChildren().addAll(webButton, youtubeButton, instagramButton, xButton);
        // Insertion order is also paint order: later children draw over earlier ones where they
        // overlap.
        loginPane.getChildren().addAll(title, logoView, separator, connexionButton, bottomButtonPane);
        layout.add(loginPane, 0, 0);
    }

    /**
     * Icons rest at half opacity and go to full while the pointer is over them. Each call's click
     * lambda captures its own url, so the four icons open four different links.
     */
    private void setupSocialButton(MaterialDesignIconView button, Color color, String url, double translateX)
    {
        button.setFill(color);
        button.setOpacity(0.5);
        button.setSize("40");
        button.setOnMouseEntered(e -> button.setOpacity(1));
        button.setOnMouseExited(e -> button.setOpacity(0.5));
        button.setTranslateX(translateX);
        button.setOnMouseClicked(e -> openBrowser(url));
    }

    public void openBrowser(String strUrl)
    {
        try
        {
            URI url = new URI(strUrl);
            // Desktop.browse is used only when AWT desktop support and the BROWSE action are both
            // available and the platform is not LINUX. Every other case falls through to xdg-open.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE) && OperatingSystem.getCurrentPlatform() != OperatingSystem.LINUX)
            {
                Desktop.getDesktop().browse(url);
            } else
            {
                Runtime runtime = Runtime.getRuntime();
                // The command is one string that exec splits on whitespace, and the started
                // process is not awaited. Only a failure to start it raises IOException; an
                // xdg-open that fails later is not reported here.
                runtime.exec("xdg-open " + url);
            }
        } catch (IOException | URISyntaxException e)
        {
            // Both a malformed URL string (URISyntaxException) and a browser launch failure end up
            // in this error dialog.
            showError("Erreur d'ouverture du navigateur", e.getMessage());
        }
    }

    /**
     * Wrapped in runLater so it can be called from any thread, including the login future's
     * callback. show() does not block the caller.
     */
    private void showError(String title, String message) {
        Platform.runLater(() ->
        {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle(title);
            alert.setContentText(message);
            alert.show();
        });
    }

    public void authenticateMS()
    {
        // Each call creates a new authenticator and opens its own webview, so each click starts an
        // independent login.
        final MicrosoftAuthenticator authenticator = new MicrosoftAuthenticator();

        // Returns at once; the result arrives later through the future.
        final CompletableFuture<MicrosoftAuthResult> responseCompletableFuture = authenticator.loginWithAsyncWebview();

        // whenComplete runs on whichever thread completes the future, or on the caller if it is
        // already done. For this reason the scene change below is queued with runLater.
        responseCompletableFuture.whenComplete((response, error) -> {
            // A non-null error means the login failed and response is null, so returning here
            // keeps the code below from dereferencing it.
            if (error != null)
            {
                // Handle error
                panelManager.getLauncher().getLogger().error(error.toString());
                showError("Erreur d'authentification", error.getMessage());
                return;
            }

            // Use response
            panelManager.getLauncher().getFileManager().getLauncherConfiguration().set("msAccessToken", response.getAccessToken());
            panelManager.getLauncher().getFileManager().getLauncherConfiguration().set("msRefreshToken", response.getRefreshToken());
            panelManager.getLauncher().getFileManager().getLauncherConfiguration().save();

            // AuthInfos receives, in order, the profile name, the access token, the profile id,
            // the Xbox user id and the client id from the same response.
            panelManager.getLauncher().setAuthInfos(new AuthInfos(
                    response.getProfile().getName(),
                    response.getAccessToken(),
                    response.getProfile().getId(),
                    response.getXuid(),
                    response.getClientId()
            ));
            panelManager.getLauncher().getLogger().log("Hello " + response.getProfile().getName());

            Platform.runLater(() -> panelManager.showPanel(new HomePanel()));
        });
    }
}
