/*
 * Builds an admin form for sending a texture pack: a title field, a description area, two file
 * pickers and an upload button, all placed on one grid that init attaches to the panel's layout.
 * The pickers store the chosen image and ZIP in fields. The upload action checks that all four
 * inputs are set, copies the image to a temporary file, and passes everything to ContentUploader
 * along with a remote folder path built from the title. It then reports the outcome in a blocking
 * popup. Success clears the form, while failure leaves it filled so the user can try again without
 * choosing the files again.
 */
package fr.evratro.launcher.ui.panels.partials;

import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIcon;
import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIconView;

import fr.evratro.launcher.ui.PanelManager;
import fr.evratro.launcher.ui.panel.Panel;
import fr.evratro.launcher.ui.panels.pages.home.HomePanel;
import fr.evratro.launcher.utils.CryptageUrl;
import fr.evratro.launcher.utils.news.ContentUploader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javafx.animation.ScaleTransition;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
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
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

public class UploadPanel extends Panel {
    private final GridPane gridPane = new GridPane();
    private final TextField titleField = new TextField();
    private final TextArea descriptionArea = new TextArea();
    private final MaterialDesignIconView closeIcon = new MaterialDesignIconView(MaterialDesignIcon.WINDOW_CLOSE);
    private final MaterialDesignIconView selectImageIcon = new MaterialDesignIconView(MaterialDesignIcon.IMAGE_AREA);
    private final MaterialDesignIconView selectZipIcon = new MaterialDesignIconView(MaterialDesignIcon.ZIP_BOX);
    private final MaterialDesignIconView uploadIcon = new MaterialDesignIconView(MaterialDesignIcon.UPLOAD);
    private final MaterialDesignIconView backIcon = new MaterialDesignIconView(MaterialDesignIcon.ARROW_LEFT);
    private final Button closeButton = new Button();
    private final Button selectImageButton = new Button();
    private final Button selectZipButton = new Button();
    private final Button uploadButton = new Button();
    private final Button backButton = new Button();
    private final Tooltip toolBack = new Tooltip();
    /**
     * Null until the user picks a file in the image dialog, and set back to null by clearFields;
     * uploadContent refuses to send while it is null.
     */
    private File selectedImageFile;
    /**
     * Same lifecycle as the image field, filled by the ZIP dialog and required by uploadContent.
     */
    private File selectedZipFile;

    @Override
    public String getName() {
        return "UploadPanel";
    }

    @Override
    public String getStyleSheetPath() {
        return "css/upload.css";
    }

    @Override
    public void init(PanelManager panelManager) {
        super.init(panelManager);

        setCanTakeAllSize(gridPane);
        setCenterH(gridPane);
        gridPane.getStyleClass().add("gridPane");
        // The translate offsets set on the controls below move each node only where it is drawn,
        // not where the grid lays it out, so shifting one control never pushes its neighbours.
        gridPane.setMaxSize(1200, 600);

        // Add close button
        setCanTakeAllSize(closeIcon);
        setCenterH(closeIcon);
        closeIcon.setSize("30");
        closeIcon.setFill(Color.WHITE);
        setCanTakeAllSize(closeButton);
        setTop(closeButton);
        setRight(closeButton);
        closeButton.setGraphic(closeIcon);
        closeButton.getStyleClass().add("closeButton");
        closeButton.setTranslateX(-10);
        closeButton.setTranslateY(10);
        // Reacts to mouse clicks only, not to keyboard activation, and builds a new HomePanel on
        // every click.
        closeButton.setOnMouseClicked(e -> panelManager.showPanel(new HomePanel()));
        addScaleAnimation(closeButton);

        setCanTakeAllSize(backIcon);
        setCenterH(backIcon);
        backIcon.setFill(Color.WHITE);
        backIcon.setSize("30");
        toolBack.setText("Retour au AdminPanel");
        toolBack.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR, 18));
        setCanTakeAllSize(backButton);
        setBottom(backButton);
        setLeft(backButton);
        backButton.getStyleClass().add("backButton");
        backButton.setGraphic(backIcon);
        backButton.setTooltip(toolBack);
        backButton.setTranslateY(-10);
        backButton.setTranslateX(10);
        // Like the close button, this uses a mouse click handler and hands a fresh AdminPanel
        // instance to the panel manager.
        backButton.setOnMouseClicked(e -> panelManager.showPanel(new AdminPanel()));
        addScaleAnimation(backButton);

        // Title field
        setCanTakeAllSize(titleField);
        setCenterH(titleField);
        setTop(titleField);
        titleField.getStyleClass().add("titleField");
        titleField.setPromptText("Nom du texture pack");
        titleField.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR, 20));
        titleField.setTranslateY(20);
        titleField.setMaxSize(500, 30);

        // Description area
        setCanTakeAllSize(descriptionArea);
        setCenterH(descriptionArea);
        descriptionArea.getStyleClass().add("descriptionArea");
        descriptionArea.setPromptText("Description");
        descriptionArea.setMaxSize(500, 300);
        descriptionArea.setTranslateY(-50);
        descriptionArea.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR, 20));
        descriptionArea.setWrapText(true);

        setCanTakeAllSize(selectImageIcon);
        setCenterH(selectImageIcon);
        selectImageIcon.setSize("30");
        selectImageIcon.setFill(Color.WHITE);
        // Select image button
        setCanTakeAllSize(selectImageButton);
        setCenterH(selectImageButton);
        selectImageButton.getStyleClass().add("selectImage");
        selectImageButton.setText("Selectionner une image");
        selectImageButton.setGraphic(selectImageIcon);
        // The image button is shifted 100 pixels left and the ZIP button 100 pixels right, both
        // 125 down, so they sit side by side below the description. The upload button is placed
        // further down at 180.
        selectImageButton.setTranslateX(-100);
        selectImageButton.setTranslateY(125);
        selectImageButton.setMaxSize(180, 20);
        selectImageButton.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR, 10));
        selectImageButton.setOnAction(e -> selectImage());
        addScaleAnimation(selectImageButton);

        setCanTakeAllSize(selectZipIcon);
        setCenterH(selectZipIcon);
        selectZipIcon.setFill(Color.WHITE);
        selectZipIcon.setSize("30");
        // Select ZIP button
        setCanTakeAllSize(selectZipButton);
        setCenterH(selectZipButton);
        selectZipButton.getStyleClass().add("selectImage");
        selectZipButton.setText("Selectionner un fichier ZIP");
        selectZipButton.setGraphic(selectZipIcon);
        selectZipButton.setTranslateX(100);
        selectZipButton.setTranslateY(125);
        selectZipButton.setMaxSize(180, 20);
        selectZipButton.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR, 10));
        selectZipButton.setOnAction(e -> selectZip());
        addScaleAnimation(selectZipButton);

        setCanTakeAllSize(uploadIcon);
        setCenterH(uploadIcon);
        uploadIcon.setSize("30");
        uploadIcon.setFill(Color.WHITE);
        // Upload button
        setCanTakeAllSize(uploadButton);
        setCenterH(uploadButton);
        uploadButton.getStyleClass().add("uploadButton");
        uploadButton.setGraphic(uploadIcon);
        uploadButton.setText("Envoyer le texture pack");
        uploadButton.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR, 10));
        uploadButton.setMaxSize(180, 20);
        uploadButton.setTranslateY(180);
        uploadButton.setOnAction(e -> uploadContent());
        addScaleAnimation(uploadButton);

        // Add elements to grid
        gridPane.getChildren().addAll(closeButton, backButton, titleField, descriptionArea, selectImageButton, selectZipButton, uploadButton);
        // Puts the finished grid at column 0, row 0 of the layout inherited from Panel.
        layout.add(gridPane, 0, 0);
    }

    private void selectImage() {
        FileChooser fileChooser = new FileChooser();
        // The filter limits the files the dialog lists; it does not check the contents of the
        // file.
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Images", "*.png", "*.jpg", "*.jpeg"));
        // Cancelling the dialog returns null, which keeps the earlier choice and its button text.
        File chosen = fileChooser.showOpenDialog(null);
        if (chosen != null) {
            selectedImageFile = chosen;
            selectImageButton.setText("Image: " + selectedImageFile.getName());
        }
    }

    private void selectZip() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Fichiers ZIP", "*.zip"));
        // Cancelling the dialog returns null, which keeps the earlier choice and its button text.
        File chosen = fileChooser.showOpenDialog(null);
        if (chosen != null) {
            selectedZipFile = chosen;
            selectZipButton.setText("ZIP: " + selectedZipFile.getName());
        }
    }

    private void uploadContent() {
        String title = titleField.getText();
        String description = descriptionArea.getText();
        // Only empty text is rejected, so a title made only of spaces passes this check. Both
        // files must also have been picked during this form session.
        if (!title.isEmpty() && !description.isEmpty() && selectedImageFile!= null && selectedZipFile != null) {
            // Spaces in the title become underscores before it is appended to the upload base, so
            // "Mon Pack" yields the base followed by "Mon_Pack".
            String remoteDir = CryptageUrl.getUpload() + title.replace(" ", "_");
            // The upload is given a temporary copy of the image, never the user's original file.
            File renamedImageFile = renameImageFile();
            if (renamedImageFile == null) {
                showConfirmationPopup("Erreur", "Erreur lors du renommage de l'image.");
                return;
            }

            ContentUploader uploader = new ContentUploader();
            // The fourth argument is always an empty string here. The temporary copy of the image
            // is removed once sent.
            boolean sent = uploader.uploadContent(title, description, renamedImageFile.getAbsolutePath(), "", selectedZipFile.getAbsolutePath(), remoteDir);
            // The copy is deleted after the upload call returns, whether or not that call
            // succeeded, so a retry makes a new copy.
            renamedImageFile.delete();
            if (!sent) {
                showConfirmationPopup("Erreur", "Échec de l'envoi.");
                return;
            }
            showConfirmationPopup("Envoi réussi", "Le texture pack \"" + title + "\" a été envoyé avec succès.");
            // Runs only on success and only after the popup has closed, since
            // showConfirmationPopup blocks until then.
            clearFields();
        } else {
            showConfirmationPopup("Erreur", "Veuillez remplir tous les champs et sélectionner une image et un fichier ZIP.");
        }
    }

    /**
     * Despite the name, this copies the image rather than renaming it. createTempFile makes an
     * empty file such as image plus random digits plus ".png" in the system temp folder.
     * REPLACE_EXISTING is needed because that target already exists, and without it Files.copy
     * would throw. Any IOException is printed and turned into null, which uploadContent reports as
     * an error.
     */
    private File renameImageFile() {
        try {
            Path source = selectedImageFile.toPath();
            Path target = Files.createTempFile("image", getFileExtension(selectedImageFile));
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            return target.toFile();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private String getFileExtension(File file) {
        String name = file.getName();
        // The last dot is used, so "pack.final.jpeg" gives ".jpeg". A name with no dot gives "",
        // and the temp copy then has no extension.
        int lastIndexOfDot = name.lastIndexOf(".");
        if (lastIndexOfDot == -1) {
            return "";
        }
        return name.substring(lastIndexOfDot);
    }

    private void clearFields() {
        titleField.clear();
        descriptionArea.clear();
        selectedImageFile = null;
        selectedZipFile = null;
        // These texts must match the ones set in init, or the buttons would show different labels
        // after a successful upload.
        selectImageButton.setText("Selectionner une image");
        selectZipButton.setText("Selectionner un fichier ZIP");
    }

    private void showConfirmationPopup(String title, String message) {
        Stage popupStage = new Stage();
        // Application-modal blocks input to every other window of the app while the popup is open.
        popupStage.initModality(Modality.APPLICATION_MODAL);
        // The transparent stage style, together with the transparent scene fill below, lets the
        // rounded background corners show without a window frame.
        popupStage.initStyle(StageStyle.TRANSPARENT);
        popupStage.setTitle(title);

        ImageView icon = new ImageView(new Image(CryptageUrl.getIconEvratro()));
        icon.setFitHeight(50);
        icon.setFitWidth(50);

        Label messageLabel = new Label(message);
        messageLabel.setFont(Font.font("Consolas", FontWeight.BOLD, 14));
        messageLabel.setTextFill(Color.WHITE);

        // This local button shadows the panel's closeButton field and only closes the popup.
        Button closeButton = new Button("Fermer");
        closeButton.setFont(Font.font("Consolas", FontWeight.BOLD, 14));
        closeButton.setStyle("-fx-background-color: #4CAF50; -fx-text-fill: white;");
        closeButton.setOnAction(e -> popupStage.close());

        HBox header = new HBox(10, icon, messageLabel);
        header.setAlignment(Pos.CENTER_LEFT);

        HBox footer = new HBox(closeButton);
        footer.setAlignment(Pos.CENTER_RIGHT);

        // This local BorderPane shadows the inherited layout that init fills; it belongs to the
        // popup's scene only.
        BorderPane layout = new BorderPane();
        layout.setPadding(new Insets(10));
        layout.setStyle("-fx-background-color: #2E3B4E; -fx-background-radius: 10;");
        layout.setTop(header);
        layout.setBottom(footer);

        Scene scene = new Scene(layout);
        scene.setFill(Color.TRANSPARENT);
        popupStage.setScene(scene);
        // Blocks the calling handler until the user presses Fermer, so code after a popup call
        // runs only once the popup has closed.
        popupStage.showAndWait();
    }

    /**
     * Only target scales are set, so each transition starts from the button's current scale.
     * Entering grows it from 1.0 to 1.2 over 200 ms, and leaving shrinks it back to 1.0. These
     * handlers replace any mouse entered or exited handler set earlier on the button.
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
