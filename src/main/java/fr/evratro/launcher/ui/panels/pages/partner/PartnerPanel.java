/*
 * Shows a partners page: a 1200x600 card divided by a vertical separator into two 530x540
 * sub-panes, one for each partner. Each sub-pane has a logo, a name, a description framed by two
 * horizontal separators, and a bar of icon buttons that open links in the browser. init runs the
 * three configure methods, which fill partnerPane and its sub-panes. Only partnerPane is then
 * attached to background, which goes into the inherited layout. Both sub-panes reuse the genkai*
 * style classes, so css/partner.css styles them with the same rules, and the close button goes
 * back to HomePanel.
 */
package fr.evratro.launcher.ui.panels.pages.partner;

import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIcon;
import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIconView;

import fr.evratro.launcher.ui.PanelManager;
import fr.evratro.launcher.ui.panels.pages.ContentPanel;
import fr.evratro.launcher.ui.panels.pages.home.HomePanel;
import fr.evratro.launcher.utils.CryptageUrl;
import fr.evratro.launcher.utils.OperatingSystem;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javafx.application.Platform;
import javafx.geometry.Orientation;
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
import javafx.scene.text.Text;

public class PartnerPanel extends ContentPanel
{
    // Primary pane
    private final GridPane background = new GridPane();
    /**
     * Card that holds the title, the close button, the central vertical separator and both partner
     * sub-panes.
     */
    private final GridPane partnerPane = new GridPane();

    /**
     * Left partner column; its bar pane holds four link buttons.
     */
    private final GridPane genkaiPane = new GridPane();
    private final GridPane genkaiBarPane = new GridPane();

    /**
     * Right partner column; its bar pane holds three link buttons.
     */
    private final GridPane hcuPane = new GridPane();
    private final GridPane hcuBarPane = new GridPane();

    // Logos
    private final ImageView genkaiLogo = new ImageView();
    private final ImageView hcuLogo = new ImageView();

    // Labels
    private final Label partnerLabel = new Label();

    private final Label genkaiLabel = new Label();
    private final Label hcuLabel = new Label();

    // Separators
    private final Separator separatorPane = new Separator();

    /**
     * The two separators frame the description: one is offset above it and one below.
     */
    private final Separator genkaiSeparator = new Separator();
    private final Separator genkaiSeparator2 = new Separator();

    private final Separator hcuSeparator = new Separator();
    private final Separator hcuSeparator2 = new Separator();

    // Texts
    private final Text genkaiDescription = new Text();
    private final Text hcuDescription = new Text();

    // Buttons
    private final MaterialDesignIconView closePartnerIcon = new MaterialDesignIconView(MaterialDesignIcon.WINDOW_CLOSE);
    /**
     * The close glyph is set as this button's graphic rather than being clickable on its own.
     */
    private final Button closeButton = new Button();

    private final MaterialDesignIconView genkaiWebIcon = new MaterialDesignIconView(MaterialDesignIcon.WEB);
    private final MaterialDesignIconView genkaiYoutubeIcon = new MaterialDesignIconView(MaterialDesignIcon.YOUTUBE_PLAY);
    private final MaterialDesignIconView genkaiInstagramIcon = new MaterialDesignIconView(MaterialDesignIcon.INSTAGRAM);
    private final MaterialDesignIconView genkaiTwitterIcon = new MaterialDesignIconView(MaterialDesignIcon.TWITTER);

    private final MaterialDesignIconView hcuYoutubeIcon = new MaterialDesignIconView(MaterialDesignIcon.YOUTUBE_PLAY);
    private final MaterialDesignIconView hcuInstagramIcon = new MaterialDesignIconView(MaterialDesignIcon.INSTAGRAM);
    private final MaterialDesignIconView hcuTwitterIcon = new MaterialDesignIconView(MaterialDesignIcon.TWITTER);


    /**
     * Each Button gets exactly one of the icon views above as its graphic. A JavaFX node can have
     * only one parent, so the icons are not shared between buttons.
     */
    private final Button genkaiWebButton = new Button();
    private final Button genkaiYoutubeButton = new Button();
    private final Button genkaiInstagramButton = new Button();
    private final Button genkaiTwitterButton = new Button();

    private final Button hcuYoutubeButton = new Button();
    private final Button hcuInstagramButton = new Button();
    private final Button hcuTwitterButton = new Button();


    @Override
    public String getName() {
        return "Partner";
    }

    @Override
    public String getStyleSheetPath() {
        return "css/partner.css";
    }

    @Override
    public void init(PanelManager panelManager) {
        // Must run before the configure methods, which use the inherited panelManager and layout
        // helpers.
        super.init(panelManager);

        setCanTakeAllSize(background);
        background.getStyleClass().add("background");

        // Configure partner pane
        configurePartnerPane();

        // Configure genkaiPane
        configureGenkaiPane();

        // Configure hcuPane
        configureHcuPane();

        // The sub-panes were already added to partnerPane by configurePartnerPane, so only
        // partnerPane is attached here.
        background.getChildren().add(partnerPane);

        layout.add(background, 0, 0);
    }

    private void configurePartnerPane() {
        setCanTakeAllSize(partnerPane);
        setCenterH(partnerPane);
        partnerPane.getStyleClass().add("partnerPane");
        // Caps the card at 1200x600. Each sub-pane is 530 wide, so the two together take 1060 of
        // that width.
        partnerPane.setMaxSize(1200, 600);

        // Vertical divider between the two columns. Its maximum height of 560 stays inside the
        // card's 600, and it is shifted down 15.
        configureSeparator(separatorPane, Orientation.VERTICAL, 560, 15);

        setCanTakeAllSize(partnerLabel);
        setCenterH(partnerLabel);
        setTop(partnerLabel);
        partnerLabel.getStyleClass().add("partnerLabel");
        partnerLabel.setText("Nos partenaire(s)");
        partnerLabel.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR, 24));

        setCanTakeAllSize(closeButton);
        // Places the button top-right; the -10/+10 offsets then pull it in from the corner.
        setRight(closeButton);
        setTop(closeButton);
        closePartnerIcon.setFill(Color.WHITE);
        closePartnerIcon.setSize("30");
        closeButton.getStyleClass().add("closeButton");
        closeButton.setGraphic(closePartnerIcon);
        closeButton.setTranslateY(10);
        closeButton.setTranslateX(-10);
        // Each click builds a fresh HomePanel instead of reusing an earlier one.
        closeButton.setOnMouseClicked(e -> panelManager.showPanel(new HomePanel()));

        // Add elements to the partner pane
        partnerPane.getChildren().addAll(separatorPane, partnerLabel, closeButton, genkaiPane, hcuPane);
    }

    private void configureGenkaiPane() {
        setCanTakeAllSize(genkaiPane);
        setLeft(genkaiPane);
        setCenterV(genkaiPane);
        genkaiPane.getStyleClass().add("genkaiPane");
        genkaiPane.setMaxSize(530, 540);
        // Shifted 35 to the right and 11 down; hcuPane uses -35 and 11, so the two columns mirror
        // each other around the divider.
        genkaiPane.setTranslateX(35);
        genkaiPane.setTranslateY(11);

        // The logo fits a 70x70 box with a 10 offset, and the name label is offset 90, below the
        // logo.
        configureLogoAndLabel(genkaiLogo, CryptageUrl.getGenkaiLogo(), 70, 10, genkaiLabel, "Genkai-Hosting", 90);

        // The line breaks are written into the string because a Text node wraps only when
        // wrappingWidth is set, and it is not set here.
        configureDescription(genkaiDescription, genkaiSeparator, genkaiSeparator2, genkaiBarPane,
                "Genkai est une micro entreprise spécialisée dans l'hébergement de serveurs\n" +
                        "de jeu. Créé en Avril 2024, son créateur \"Kestrel\" démarre ce projet ambitieux\n" +
                        "et navigue dans le monde de l'hébergement. Il s'engage à fournir à ces clients\n" +
                        "une expérience sécurisée et fiable. Les prix sont ajustés pour être attractif\n" +
                        "tout en gardant un service de qualité. Les machines sont soigneusement\n" +
                        "sélectionnés pour vous offrir la meilleure des expériences chez Genkai.");

        // The offsets are -180, -60, 60 and 180: spaced 120 apart and symmetric about the bar's
        // center. The visual left-to-right order is therefore YouTube, web, Instagram, X, not the
        // order of the calls.
        configureBarButton(genkaiWebButton, genkaiWebIcon, "30", -60, CryptageUrl.getGenkaiWeb());
        configureBarButton(genkaiYoutubeButton, genkaiYoutubeIcon, "30", -180, CryptageUrl.getGenkaiYoutube());
        configureBarButton(genkaiInstagramButton, genkaiInstagramIcon, "30", 60, CryptageUrl.getGenkaiInstagram());
        configureBarButton(genkaiTwitterButton, genkaiTwitterIcon, "30", 180, CryptageUrl.getGenkaiX());

        setCanTakeAllWidth(genkaiWebButton, genkaiYoutubeButton, genkaiInstagramButton, genkaiTwitterButton);
        genkaiBarPane.getChildren().addAll(genkaiWebButton, genkaiYoutubeButton, genkaiInstagramButton, genkaiTwitterButton);
        genkaiPane.getChildren().addAll(genkaiLogo, genkaiLabel, genkaiSeparator, genkaiDescription, genkaiSeparator2, genkaiBarPane);
    }

    private void configureHcuPane() {
        setCanTakeAllSize(hcuPane);
        setRight(hcuPane);
        setCenterV(hcuPane);
        hcuPane.getStyleClass().add("hcuPane");
        hcuPane.setMaxSize(530, 540);
        hcuPane.setTranslateX(-35);
        hcuPane.setTranslateY(11);

        // Same logo size, logo offset and label offset as the left column, so the two headers line
        // up.
        configureLogoAndLabel(hcuLogo, CryptageUrl.getHcuLogo(), 70, 10, hcuLabel, "HunterZ Cinematic Universe", 90);

        configureDescription(hcuDescription, hcuSeparator, hcuSeparator2, hcuBarPane,
                "Le HunterZ Cinematic Universe est un studio de production de machinimas\n" +
                        "réalisés sur Minecraft. Fondé par Marc Lefort le 8 décembre 2013,\n" +
                        "le studio a été officialisé en 2019 après plusieurs années de production.\n" +
                        "Toutes les productions, quelle qu'elles soient, font partie d'un seul\n" +
                        "et même univers dont le thème est l'apocalypse Zombie.\n" +
                        "Les différents longs, courts-métrages et séries proposés par le\n" +
                        "HCU sont donc reliés entre eux.");

        // With offsets 50, 0 and -50, the visual left-to-right order is X, Instagram, YouTube,
        // centered on Instagram.
        configureBarButton(hcuYoutubeButton, hcuYoutubeIcon, "30", 50, CryptageUrl.getHcuYoutube());
        configureBarButton(hcuInstagramButton, hcuInstagramIcon, "30", 0, CryptageUrl.getHcuInstagram());
        configureBarButton(hcuTwitterButton, hcuTwitterIcon, "30", -50, CryptageUrl.getHcuX());


        setCanTakeAllWidth(hcuYoutubeButton, hcuInstagramButton, hcuTwitterButton);
        hcuBarPane.getChildren().addAll(hcuYoutubeButton, hcuInstagramButton, hcuTwitterButton);
        hcuPane.getChildren().addAll(hcuLogo, hcuLabel, hcuSeparator, hcuDescription, hcuSeparator2, hcuBarPane);
    }

    /**
     * The same size sets both fit width and height, and preserveRatio is on, so the image scales
     * to fit a size-by-size box and keeps its proportions. For example, a 140x70 source at size 70
     * draws as 70x35.
     */
    private void configureLogoAndLabel(ImageView logo, String logoUrl, double size, double translateY, Label label, String labelText, double labelTranslateY) {
        setCanTakeAllSize(logo);
        setCenterH(logo);
        setTop(logo);
        logo.setImage(new Image(logoUrl));
        logo.setFitWidth(size);
        logo.setFitHeight(size);
        logo.setPreserveRatio(true);
        logo.setTranslateY(translateY);

        setCanTakeAllSize(label);
        setCenterH(label);
        setTop(label);
        label.setText(labelText);
        label.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR, 24));
        // Both columns' labels get the genkaiLabel class, so a single CSS rule styles both names.
        label.getStyleClass().add("genkaiLabel");
        label.setTranslateY(labelTranslateY);
    }

    /**
     * Sets up one column's middle section: the description text, the two separators around it and
     * the bottom link bar. All of these belong to the column passed in.
     */
    private void configureDescription(Text description, Separator topSeparator, Separator bottomSeparator, GridPane barPane, String text) {
        setCanTakeAllSize(description);
        setCenterV(description);
        setCenterH(description);
        description.getStyleClass().add("genkaiDescription");
        description.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR, 13));
        description.setText(text);

        // The top and bottom separators use mirrored offsets, +130 and -130, so one sits above and
        // one below the vertically centered text. Their maximum height is 0, unlike the 560 of the
        // central divider.
        configureSeparator(topSeparator, Orientation.HORIZONTAL, 0, 130);

        configureSeparator(bottomSeparator, Orientation.HORIZONTAL, 0, -130);

        setCanTakeAllWidth(barPane);
        setCenterH(barPane);
        setBottom(barPane);
        // The bar is capped at 510, inside the 530-wide column, and raised 60 from its
        // bottom-aligned slot.
        barPane.setMaxSize(510, 50);
        barPane.setTranslateY(-60);
    }

    /**
     * The int height goes straight to setMaxHeight: 0 for the horizontal framing lines and 560 for
     * the central vertical divider.
     */
    private void configureSeparator(Separator separator, Orientation orientation, int height, int translateY) {
        setCanTakeAllSize(separator);
        setCenterH(separator);
        separator.setOrientation(orientation);
        separator.setMaxHeight(height);
        separator.setTranslateY(translateY);
        separator.getStyleClass().add("genkaiSeparator");
    }

    /**
     * The size string is handed to the glyph's setSize, as "30" in every call here. Each click
     * lambda captures its own url.
     */
    private void configureBarButton(Button button, MaterialDesignIconView icon, String size, double translateX, String url) {
        setCanTakeAllSize(button);
        setCenterH(button);

        icon.setSize(size);
        button.setGraphic(icon);
        button.getStyleClass().add("genkaiButton");
        icon.getStyleClass().add("genkaiIcon");
        button.setTranslateX(translateX);
        button.setOnMouseClicked(e -> openBrowser(url));
    }


    public void openBrowser(String strUrl)
    {
        try
        {
            URI url = new URI(strUrl);
            // Desktop.browse is used only when AWT desktop support and the BROWSE action are both
            // available and the platform is not LINUX. Every other case runs xdg-open.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE) && OperatingSystem.getCurrentPlatform() != OperatingSystem.LINUX)
            {
                Desktop.getDesktop().browse(url);
            }
            else
            {
                Runtime runtime = Runtime.getRuntime();
                // exec splits the single command string on whitespace and does not wait for the
                // process. Only a failure to launch it throws IOException.
                runtime.exec("xdg-open " + url);
            }
        }
        catch (IOException | URISyntaxException e)
        {
            // Both a malformed URL and a launch failure are reported in the same error dialog.
            showError("Erreur d'ouverture du navigateur", e.getMessage());
        }
    }

    /**
     * Queued with runLater so it can be called from any thread. The Alert is shown without
     * blocking.
     */
    private void showError(String title, String message)
    {
        Platform.runLater(() ->
        {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle(title);
            alert.setContentText(message);
            alert.show();
        });
    }
}
