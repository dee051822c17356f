/*
 * Builds an admin screen with two side-by-side forms, one for news and one for changelogs, plus
 * buttons to go back to HomePanel or move on to UploadPanel. init wires every control once. Each
 * send button reads its form's title and content and rejects the form if either is empty.
 * Otherwise it builds a NewsEntry from the text, the logged-in username and today's date, and
 * serializes it with Gson. createAndUploadJsonFile then opens an SSH session, moves the current
 * latest file on the remote side to a timestamped archive name and uploads the new JSON under the
 * latest name. Results are shown in blocking modal popups, and a form is cleared only after its
 * upload succeeds.
 */
package fr.evratro.launcher.ui.panels.partials;

import com.google.gson.Gson;

import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIcon;
import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIconView;

import fr.evratro.launcher.ui.PanelManager;
import fr.evratro.launcher.ui.panel.Panel;
import fr.evratro.launcher.ui.panels.pages.home.HomePanel;
import fr.evratro.launcher.utils.CryptageUrl;
import fr.evratro.launcher.utils.news.NewsEntry;
import fr.evratro.launcher.utils.news.SSHCommandExecutor;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import javafx.animation.ScaleTransition;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

public class AdminPanel extends Panel {
    GridPane buttonPane = new GridPane();
    GridPane newsButtonPane = new GridPane();
    GridPane changelogsButtonPane = new GridPane();
    Label newsLabel = new Label();
    Label changelogsLabel = new Label();
    Separator separatorPane = new Separator();

    MaterialDesignIconView closeIcon = new MaterialDesignIconView(MaterialDesignIcon.WINDOW_CLOSE);
    MaterialDesignIconView newsIcon = new MaterialDesignIconView(MaterialDesignIcon.NEWSPAPER);
    MaterialDesignIconView changelogsIcon = new MaterialDesignIconView(MaterialDesignIcon.CLIPBOARD_OUTLINE);
    MaterialDesignIconView nextPageIcon = new MaterialDesignIconView(MaterialDesignIcon.ARROW_RIGHT);
    Button closeButton = new Button();
    Button newsButton = new Button();
    Button changelogsButton = new Button();
    Button nextPageButton = new Button();
    /**
     * The title and content controls are read by sendNews and sendChangelogs and emptied by
     * clearFields, so their text persists across sends until an upload succeeds.
     */
    TextField newsTitleField = new TextField();
    TextArea newsContentEditor = new TextArea();
    TextField changelogsTitleField = new TextField();
    TextArea changelogsContentArea = new TextArea();
    Tooltip toolNextPage = new Tooltip();


    @Override
    public String getName() {
        return "AdminPanel";
    }

    @Override
    public String getStyleSheetPath() {
        return "css/admin.css";
    }

    @Override
    public void init(PanelManager panelManager) {
        super.init(panelManager);

        // Tooltip
        toolNextPage.setText("Page Suivante");
        toolNextPage.setFont(Font.font("Consolas", FontWeight.BOLD, 18));

        // Button panel
        setCanTakeAllSize(buttonPane);
        setCenterH(buttonPane); setCenterV(buttonPane);
        buttonPane.getStyleClass().add("buttonPane");
        buttonPane.setMaxSize(1200, 600);

        // Separator panel
        setCanTakeAllSize(separatorPane);
        setCenterH(separatorPane);
        separatorPane.getStyleClass().add("separatorPane");
        separatorPane.setMaxSize(10, 600);
        separatorPane.setOrientation(Orientation.VERTICAL);

        // Close button
        setCanTakeAllSize(closeButton);
        setRight(closeButton); setTop(closeButton);
        closeIcon.setFill(Color.WHITE);
        closeIcon.setSize("30");
        closeButton.getStyleClass().add("closeButton");
        closeButton.setGraphic(closeIcon);
        closeButton.setTranslateY(10);
        closeButton.setTranslateX(-10);
        // A new HomePanel is built on every click, so the admin screen's field contents are not
        // carried back.
        closeButton.setOnMouseClicked(e -> panelManager.showPanel(new HomePanel()));
        addScaleAnimation(closeButton);


        // News panel
        setCanTakeAllSize(newsButtonPane);
        setLeft(newsButtonPane); setCenterV(newsButtonPane);
        newsButtonPane.getStyleClass().add("newsButtonPane");
        newsButtonPane.setMaxSize(530, 540);
        newsButtonPane.setTranslateX(35);
        newsButtonPane.setTranslateY(11);

        // News label
        setCanTakeAllSize(newsLabel);
        setCenterH(newsLabel); setTop(newsLabel);
        newsLabel.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR, 20));
        newsLabel.getStyleClass().add("newsLabel");
        newsLabel.setText("Creation d'une News");

        // News icon
        setCanTakeAllSize(newsIcon);
        setCenterH(newsIcon);
        newsIcon.setSize("40");
        newsIcon.setFill(Color.WHITE);

        // News button
        setBottom(newsButton); setCenterH(newsButton);
        newsButton.setText("Envoyer News");
        newsButton.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR, 18));
        newsButton.setGraphic(newsIcon);
        newsButton.getStyleClass().add("newsButton");
        // setOnAction also fires on keyboard activation, while the close and next-page buttons use
        // setOnMouseClicked and react only to the mouse.
        newsButton.setOnAction(e -> sendNews(panelManager));
        addScaleAnimation(newsButton);

        // News title textfield
        setCanTakeAllSize(newsTitleField);
        setTop(newsTitleField); setCenterH(newsTitleField);
        newsTitleField.setPromptText("Titre de la News");
        newsTitleField.getStyleClass().add("newsTitleField");
        newsTitleField.setTranslateY(30);
        newsTitleField.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR, 20));

        // News Content Editor
        setCanTakeAllSize(newsContentEditor);
        setCenterH(newsContentEditor);
        newsContentEditor.getStyleClass().add("newsContentEditor");
        newsContentEditor.setMaxSize(500, 320);
        newsContentEditor.setWrapText(true);
        newsContentEditor.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR, 20));



        // Changelogs panel
        setCanTakeAllSize(changelogsButtonPane);
        setRight(changelogsButtonPane); setCenterV(changelogsButtonPane);
        changelogsButtonPane.getStyleClass().add("changelogsButtonPane");
        changelogsButtonPane.setMaxSize(530, 540);
        changelogsButtonPane.setTranslateX(-35);
        changelogsButtonPane.setTranslateY(11);

        // Changelogs label
        setCanTakeAllSize(changelogsLabel);
        setCenterH(changelogsLabel); setTop(changelogsLabel);
        changelogsLabel.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR, 20));
        changelogsLabel.getStyleClass().add("changelogsLabel");
        changelogsLabel.setText("Creation d'un ChangeLogs");

        // Changelogs Title Field
        setCanTakeAllSize(changelogsTitleField);
        setTop(changelogsTitleField); setCenterH(changelogsTitleField);
        changelogsTitleField.setPromptText("Titre du Changelog");
        changelogsTitleField.getStyleClass().add("changelogsTitleField");
        changelogsTitleField.setTranslateY(30);
        changelogsTitleField.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR, 20));

        // Changelogs Content Area
        setCanTakeAllSize(changelogsContentArea);
        setCenterH(changelogsContentArea);
        changelogsContentArea.getStyleClass().add("changelogsContentArea");
        changelogsContentArea.setMaxSize(500, 320);
        changelogsContentArea.setWrapText(true);
        changelogsContentArea.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR, 20));

        // Changelogs icon
        setCanTakeAllSize(changelogsIcon);
        setCenterH(changelogsIcon);
        changelogsIcon.setSize("40");
        changelogsIcon.setFill(Color.WHITE);

        // Changelogs button
        setCanTakeAllSize(changelogsButton);
        setCenterH(changelogsButton); setBottom(changelogsButton);
        changelogsButton.setText("Envoyer Changelog");
        changelogsButton.getStyleClass().add("changelogsButton");
        changelogsButton.setGraphic(changelogsIcon);
        changelogsButton.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR, 18));
        changelogsButton.setOnAction(e -> sendChangelogs(panelManager));
        addScaleAnimation(changelogsButton);


        // Next Page icon
        setCanTakeAllSize(nextPageIcon);
        setCenterH(nextPageIcon);
        nextPageIcon.setSize("30");
        nextPageIcon.setFill(Color.WHITE);

        // Next page button
        setCanTakeAllSize(nextPageButton);
        setBottom(nextPageButton); setRight(nextPageButton);
        nextPageButton.getStyleClass().add("nextPageButton");
        nextPageButton.setGraphic(nextPageIcon);
        nextPageButton.setTooltip(toolNextPage);
        // As with the close button, a fresh UploadPanel instance is created on each click.
        nextPageButton.setOnMouseClicked(e -> panelManager.showPanel(new UploadPanel()));
        addScaleAnimation(nextPageButton);

        // No row or column indices are given, so every child shares cell 0,0 of its grid.
        // On-screen positions come only from the Panel helper calls and translate offsets made
        // above.
        changelogsButtonPane.getChildren().addAll(changelogsLabel, changelogsTitleField, changelogsContentArea,changelogsButton);
        newsButtonPane.getChildren().addAll(newsLabel, newsTitleField, newsButton, newsContentEditor);

        buttonPane.getChildren().addAll(separatorPane, closeButton, newsButtonPane, changelogsButtonPane, nextPageButton);

        layout.add(buttonPane, 0,0);
    }
    private void sendNews(PanelManager panelManager) {
        // The literal "news" must match the checks in createAndUploadJsonFile and clearFields,
        // which pick the remote subfolder and the form to clear.
        String category = "news";
        String title = newsTitleField.getText();
        String content = newsContentEditor.getText();
        // isEmpty only checks length, so a title or body made of spaces passes the check.
        if (!title.isEmpty() && !content.isEmpty()) {
            String author = panelManager.getLauncher().getAuthInfos().getUsername();
            // The same day-month-year string goes into the entry and into the archive file name
            // below.
            String date = LocalDate.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
            NewsEntry newsEntry = new NewsEntry(category, title, content, author, date, new ArrayList<>());
            String json = new Gson().toJson(newsEntry);

            String defaultFileName = "Latest-news.json";
            // The archive name joins date and time, e.g. a send at 14:07:09 gives
            // "Old-news-<date>_14-07-09.json". With one-second resolution, two sends in the same
            // second produce the same name.
            String oldFileName = "Old-news-" + date + "_" + LocalTime.now().format(DateTimeFormatter.ofPattern("HH-mm-ss")) + ".json";

            // On success the user sees two popups in turn: the generic one from
            // createAndUploadJsonFile, then this one naming the title. Each blocks until closed,
            // and the fields are cleared only after both.
            if (createAndUploadJsonFile(json, category, defaultFileName, oldFileName)) {
                showConfirmationPopup("Envoi réussi", "La news \"" + title + "\" a été envoyée avec succès.");
                clearFields(category);
            }
        } else {
            showConfirmationPopup("Erreur", "Veuillez remplir tous les champs pour les News.");
        }
    }

    /**
     * Same flow as sendNews; only the category "changelog", the fields read and the remote file
     * names differ.
     */
    private void sendChangelogs(PanelManager panelManager) {
        String category = "changelog";
        String title = changelogsTitleField.getText();
        String content = changelogsContentArea.getText();
        if (!title.isEmpty() && !content.isEmpty()) {
            String author = panelManager.getLauncher().getAuthInfos().getUsername();
            String date = LocalDate.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
            NewsEntry newsEntry = new NewsEntry(category, title, content, author, date, new ArrayList<>());
            String json = new Gson().toJson(newsEntry);

            String defaultFileName = "Latest-Changelogs.json";
            String oldFileName = "Old-Changelogs-" + date + "_" + LocalTime.now().format(DateTimeFormatter.ofPattern("HH-mm-ss")) + ".json";
            if (createAndUploadJsonFile(json, category, defaultFileName, oldFileName)) {
                showConfirmationPopup("Envoi réussi", "Le changelog \"" + title + "\" a été envoyé avec succès.");
                clearFields(category);
            }
        } else {
            showConfirmationPopup("Erreur", "Veuillez remplir tous les champs pour les ChangeLogs.");
        }
    }

    /**
     * Returns whether the entry was sent; the popup has already told the user either way.
     */
    private boolean createAndUploadJsonFile(String json, String category, String defaultFileName, String oldFileName) {
        // A new executor is created per send. The finally block disconnects it after success or
        // failure, including when connect itself throws.
        SSHCommandExecutor sshExecutor = new SSHCommandExecutor();
        try {
            sshExecutor.connect();

            // The subfolder is concatenated directly onto the base path, so the base must end with
            // a slash for the paths to join. A category other than the two handled leaves the base
            // unchanged.
            String remoteDir = CryptageUrl.getAdminUrl();
            if (category.equals("changelog")) {
                remoteDir += "Changelogs/";
            } else if (category.equals("news")) {
                remoteDir += "News/";
            }

            // The current latest file is moved to the archive name before the upload, so the
            // upload under defaultFileName does not overwrite the previous entry.
            String renameCommand = "mv " + remoteDir + defaultFileName + " " + remoteDir + oldFileName;
            sshExecutor.executeCommand(renameCommand);

            sshExecutor.uploadJsonFile(json, remoteDir, defaultFileName);
            showConfirmationPopup("Envoi réussi", "Le fichier a été envoyé avec succès!");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            showConfirmationPopup("Erreur", "Échec de l'envoi.");
            return false;
        } finally {
            sshExecutor.disconnect();
        }
    }
    /**
     * Builds and shows a small blocking message window. It is used for errors as well as
     * confirmations.
     */
    private void showConfirmationPopup(String title, String message) {
        Stage popupStage = new Stage();
        popupStage.initModality(Modality.APPLICATION_MODAL);
        // A transparent stage has no decorations, so the title set below is not drawn and "Fermer"
        // is the only on-screen way to close it. Together with the transparent scene fill, only
        // the rounded background of the layout is visible.
        popupStage.initStyle(StageStyle.TRANSPARENT);
        popupStage.setTitle(title);

        // The icon Image is created again for each popup from the location string given by
        // CryptageUrl.getIconEvratro().
        ImageView icon = new ImageView(new Image(CryptageUrl.getIconEvratro()));
        icon.setFitHeight(50);
        icon.setFitWidth(50);

        Label messageLabel = new Label(message);
        messageLabel.setFont(Font.font("Consolas", FontWeight.BOLD, 14));
        messageLabel.setTextFill(Color.WHITE);

        Button closeButton = new Button("Fermer");
        closeButton.setFont(Font.font("Consolas", FontWeight.BOLD, 14));
        closeButton.setStyle("-fx-background-color: #4CAF50; -fx-text-fill: white;");
        closeButton.setOnAction(e -> popupStage.close());

        HBox header = new HBox(10, icon, messageLabel);
        header.setAlignment(Pos.CENTER_LEFT);

        HBox footer = new HBox(closeButton);
        footer.setAlignment(Pos.CENTER_RIGHT);

        BorderPane layout = new BorderPane();
        layout.setPadding(new Insets(10));
        layout.setStyle("-fx-background-color: #2E3B4E; -fx-background-radius: 10;");
        layout.setTop(header);
        layout.setBottom(footer);

        Scene scene = new Scene(layout);
        scene.setFill(Color.TRANSPARENT);

        popupStage.setScene(scene);
        // showAndWait returns only after the popup closes and must run on the JavaFX application
        // thread. Because the send handlers call it from button events, the SSH work in
        // createAndUploadJsonFile also runs on that thread.
        popupStage.showAndWait();
    }



    /**
     * Clears the form of the category just sent; the other one keeps its draft.
     */
    private void clearFields(String category) {
        // Any category other than "news" clears the changelog form.
        if (category.equals("news")) {
            newsTitleField.clear();
            newsContentEditor.clear();
        } else {
            changelogsTitleField.clear();
            changelogsContentArea.clear();
        }
    }

    /**
     * Each transition sets only a target scale, so it starts from the button's current scale. For
     * example, leaving the button midway at 1.1 shrinks it from 1.1 to 1.0 over 200 ms. Calling
     * this replaces any earlier enter or exit handlers on the button.
     */
    private void addScaleAnimation(Button button) {
        ScaleTransition scaleIn = new ScaleTransition(Duration.millis(200), button);
        scaleIn.setToX(1.2);
        scaleIn.setToY(1.2);

        ScaleTransition scaleOut = new ScaleTransition(Duration.millis(200), button);
        scaleOut.setToX(1.0);
        scaleOut.setToY(1.0);

        button.setOnMouseEntered(e -> scaleIn.playFromStart());
        button.setOnMouseExited(e -> scaleOut.playFromStart());
    }
}
