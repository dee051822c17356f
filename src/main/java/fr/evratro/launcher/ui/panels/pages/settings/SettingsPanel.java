/*
 * Builds the launcher's settings page, with a RAM section and a skin section inside one grid, and
 * wires each control's handlers in init. The RAM combo box lists whole gigabytes up to the
 * machine's memory, preselects the "ram" configuration entry, and on save writes the chosen text
 * back and shows a modal confirmation. For the skin, the chosen PNG is previewed and parked as
 * user data on the save button, which later uploads it as a multipart POST. Network calls run on
 * CompletableFuture threads and hand every UI or logger update back through Platform.runLater.
 * After a successful upload the current-skin image is fetched again from the profile endpoint and
 * a second confirmation appears.
 */
package fr.evratro.launcher.ui.panels.pages.settings;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIcon;
import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIconView;

import fr.evratro.launcher.ui.PanelManager;
import fr.evratro.launcher.ui.panel.Panel;
import fr.evratro.launcher.ui.panels.pages.home.HomePanel;
import fr.evratro.launcher.utils.CryptageUrl;
import fr.evratro.launcher.utils.LoggerColor;
import fr.evratro.launcher.utils.Util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

import javafx.animation.ScaleTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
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

/**
 * Every control is created once as a field and placed and wired in init, so init is expected to
 * run once per instance; closing the page builds a fresh HomePanel rather than reusing state.
 */
public class SettingsPanel extends Panel {

    GridPane settingsPane = new GridPane();
    GridPane ramPane = new GridPane();
    GridPane skinPane = new GridPane();

    Separator separatorPane = new Separator();

    Label settingsLabel = new Label();
    Label ramLabel = new Label();
    Label skinLabel = new Label();
    /**
     * Header above currentSkinView, on the right of the skin section, unlike skinLabel which
     * titles the whole section.
     */
    Label currentSkinLabel = new Label();

    /**
     * Items are strings such as "4 Go " with a trailing space; the save handler stores that exact
     * text and init parses it back, so the format must stay in step in both places.
     */
    ComboBox<String> ramComboBox = new ComboBox<>();

    MaterialDesignIconView settingsCloseIcon = new MaterialDesignIconView(MaterialDesignIcon.WINDOW_CLOSE);
    MaterialDesignIconView saveRamIcon = new MaterialDesignIconView(MaterialDesignIcon.FLOPPY);
    MaterialDesignIconView saveSkinIcon = new MaterialDesignIconView(MaterialDesignIcon.FLOPPY);

    Button settingsCloseButton = new Button();
    Button saveRamButton = new Button();
    Button skinButton = new Button();
    /**
     * Besides triggering the upload, this button carries the picked File in its user data, the
     * only link between the chooser handler and the save handler.
     */
    Button saveSkinButton = new Button();

    /**
     * Shows the skin currently on the account; it is filled asynchronously by loadCurrentSkin both
     * at startup and after a successful upload.
     */
    ImageView currentSkinView = new ImageView();
    /**
     * Preview of the locally chosen PNG, hidden until a file has been picked.
     */
    ImageView chooseSkinView = new ImageView();

    @Override
    public String getName() {
        return "Settings";
    }

    @Override
    public String getStyleSheetPath() {
        // Relative path of the stylesheet that defines the style classes added in init, such as
        // "settingsPane", "ramPane" and "closeButton".
        return "css/settings.css";
    }

    @Override
    public void init(final PanelManager panelManager) {
        super.init(panelManager);


        setCanTakeAllSize(settingsPane);
        setCenterH(settingsPane);
        settingsPane.getStyleClass().add("settingsPane");
        settingsPane.setMaxSize(1200, 600);

        setCanTakeAllSize(settingsLabel);
        setCenterH(settingsLabel);
        setTop(settingsLabel);
        settingsLabel.getStyleClass().add("settingsLabel");
        settingsLabel.setText("Paramètre(s)");
        settingsLabel.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR, 24));

        setCanTakeAllSize(settingsCloseButton);
        setRight(settingsCloseButton);
        setTop(settingsCloseButton);
        settingsCloseIcon.setFill(Color.WHITE);
        settingsCloseIcon.setSize("30");
        settingsCloseButton.getStyleClass().add("closeButton");
        settingsCloseButton.setGraphic(settingsCloseIcon);
        settingsCloseButton.setTranslateY(10);
        settingsCloseButton.setTranslateX(-10);
        settingsCloseButton.setOnMouseClicked(event -> {
            // The page's own nodes are removed before the home panel is shown; this panel keeps no
            // further reference to the panel manager's display.
            layout.getChildren().clear();
            panelManager.showPanel(new HomePanel());
        });
        addScaleAnimation(settingsCloseButton);

        setCanTakeAllSize(ramPane);
        setCenterH(ramPane);
        setTop(ramPane);
        ramPane.getStyleClass().add("ramPane");
        ramPane.setMaxSize(1050, 230);
        ramPane.setTranslateY(50);

        setCanTakeAllSize(ramLabel);
        setTop(ramLabel);
        setCenterH(ramLabel);
        ramLabel.getStyleClass().add("ramLabel");
        ramLabel.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR, 20));
        ramLabel.setText("Paramètre(s) de la ram");

        setCanTakeAllSize(ramComboBox);
        setCenterH(ramComboBox);
        ramComboBox.getStyleClass().add("ramComboBox");
        ramComboBox.setMaxSize(200, 30);
        ramComboBox.setTranslateY(-30);

        // Integer division truncates, so 8000 MB gives 7 and 16384 MB gives 16; the loop then adds
        // "1 Go " to "7 Go " or "16 Go ". Below 1024 MB no item is added at all.
        int totalRamInMb = Util.getSystemRam();
        int totalRamInGb = totalRamInMb / 1024;

        for (int i = 1; i <= totalRamInGb; i++) {
            ramComboBox.getItems().add(i + " Go ");
        }

        // The stored value is the combo text saved earlier, for example "4 Go ".
        String ramConfig = panelManager.getLauncher().getFileManager().getLauncherConfiguration().get("ram");
        int selectedRamInGb = 1;
        try {
            // A missing key is turned into the same exception as unparsable text so both fall
            // through to the default of 1 GB.
            if (ramConfig == null) {
                throw new NumberFormatException();
            }
            // Tracing "4 Go ": removing " Go" leaves "4 ", trim gives "4", parse gives 4. Any
            // other text throws and is silently ignored.
            selectedRamInGb = Integer.parseInt(ramConfig.replace(" Go", "").trim());
        } catch (NumberFormatException e) {
        }

        // A saved size larger than the current machine's list (for example 32 on a 16 GB system)
        // is not in the items, so the selection falls back to "1 Go ".
        if (ramComboBox.getItems().contains(selectedRamInGb + " Go ")) {
            ramComboBox.setValue(selectedRamInGb + " Go ");
        } else {
            ramComboBox.setValue("1 Go ");
        }

        setCanTakeAllSize(saveRamButton);
        setCenterH(saveRamButton);
        setBottom(saveRamButton);
        setRight(saveRamButton);
        saveRamButton.getStyleClass().add("saveRam");
        saveRamButton.setGraphic(saveRamIcon);
        saveRamIcon.setFill(Color.WHITE);
        saveRamIcon.setSize("30");
        saveRamButton.setText(" Sauvegarder ");
        saveRamButton.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR, 20));
        saveRamButton.setTranslateY(-30);
        // Saving is synchronous on the FX thread: the value is set, the configuration written,
        // then the popup blocks this handler until it is closed.
        saveRamButton.setOnMouseClicked(event -> {
            String selectedValue = ramComboBox.getValue();
            panelManager.getLauncher().getFileManager().getLauncherConfiguration().set("ram", selectedValue);
            panelManager.getLauncher().getFileManager().getLauncherConfiguration().save();
            messageSavedRam();
        });
        addScaleAnimation(saveRamButton);

        setCanTakeAllWidth(separatorPane);
        setCenterH(separatorPane);
        separatorPane.getStyleClass().add("separatorPane");

        setCanTakeAllSize(skinPane);
        setCenterH(skinPane);
        setBottom(skinPane);
        skinPane.getStyleClass().add("skinPane");
        skinPane.setMaxSize(1050, 230);
        skinPane.setTranslateY(-30);

        setCanTakeAllSize(skinLabel);
        setCenterH(skinLabel);
        setTop(skinLabel);
        skinLabel.getStyleClass().add("skinLabel");
        skinLabel.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR, 20));
        skinLabel.setText("Paramètre(s) Skin");

        setCanTakeAllSize(skinButton);
        setCenterH(skinButton);
        skinButton.getStyleClass().add("skinButton");
        skinButton.setText("Selection du skin");
        skinButton.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR, 16));
        skinButton.setTranslateY(-60);
        skinButton.setOnMouseClicked(event -> {
            FileChooser fileChooser = new FileChooser();
            // Only files ending in .png are offered; the image is not otherwise checked before
            // upload.
            fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Image Files", "*.png"));
            File selectFile = fileChooser.showOpenDialog(panelManager.getStage());
            // Cancelling the dialog returns null, which leaves any earlier choice, its name on the
            // button, and its preview untouched.
            if (selectFile != null) {
                saveSkinButton.setUserData(selectFile);
                skinButton.setText(selectFile.getName());
                // The preview loads from the file's URI, so it reflects the file on disk at the
                // moment of choosing.
                chooseSkinView.setImage(new Image(selectFile.toURI().toString()));
                chooseSkinView.setVisible(true);
            }
        });
        addScaleAnimation(skinButton);


        setCanTakeAllSize(chooseSkinView);
        setCenterH(chooseSkinView);
        // Kept invisible until the chooser handler makes it visible, so no empty frame shows
        // before a pick.
        chooseSkinView.setVisible(false);
        chooseSkinView.setFitWidth(100);
        chooseSkinView.setFitHeight(100);
        chooseSkinView.setTranslateY(9.5);

        setCanTakeAllSize(saveSkinButton);
        setCenterH(saveSkinButton);
        setBottom(saveSkinButton);
        saveSkinButton.getStyleClass().add("chooseSkinButton");
        saveSkinButton.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR, 16));
        saveSkinButton.setText("Sauvegarder le Skin");
        saveSkinButton.setGraphic(saveSkinIcon);
        saveSkinButton.setTranslateY(-10);
        saveSkinButton.setOnMouseClicked(event -> {
            File selectFile = (File) saveSkinButton.getUserData();
            // The popup comes once the server has taken the skin; nothing is sent without a file.
            if (selectFile != null) {
                changeSkin(panelManager, selectFile);
            }
        });
        addScaleAnimation(saveSkinButton);
        saveSkinIcon.setSize("30");
        saveSkinIcon.setFill(Color.WHITE);

        setCanTakeAllSize(currentSkinLabel);
        setRight(currentSkinLabel);
        setTop(currentSkinLabel);
        currentSkinLabel.setText("Skin Actuel");
        currentSkinLabel.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR, 20));
        currentSkinLabel.getStyleClass().add("currentSkinLabel");
        currentSkinLabel.setTranslateX(-70);

        setCanTakeAllSize(currentSkinView);
        setRight(currentSkinView);
        setCenterV(currentSkinView);
        currentSkinView.setFitHeight(150);
        currentSkinView.setFitWidth(150);
        currentSkinView.setTranslateY(10);
        currentSkinView.setTranslateX(-30);
        // Called before the panes are assembled; it returns at once because the fetch runs on
        // another thread and the image arrives later through Platform.runLater.
        loadCurrentSkin(panelManager, currentSkinView);




        // Adding order sets paint order within each grid; all children sit in the grid's default
        // cell and are positioned by the alignment helpers and translations above.
        skinPane.getChildren().addAll(skinLabel, skinButton, chooseSkinView, saveSkinButton, currentSkinLabel, currentSkinView);
        ramPane.getChildren().addAll(ramLabel, ramComboBox, saveRamButton);
        settingsPane.getChildren().addAll(settingsLabel, settingsCloseButton, ramPane, separatorPane,skinPane);
        layout.add(settingsPane, 0 ,0);
    }

    /**
     * The popup is APPLICATION_MODAL, so the launcher window takes no input until it is closed;
     * showAndWait makes the caller wait too.
     */
    private void messageSavedRam() {
        // Créer la popup
        Stage popupStage = new Stage();
        popupStage.initModality(Modality.APPLICATION_MODAL);
        // A transparent stage has no window frame; together with the transparent scene fill only
        // the rounded, coloured BorderPane is visible.
        popupStage.initStyle(StageStyle.TRANSPARENT);
        popupStage.setTitle("Sauvegarde Réussie");


        // Créer l'icône de l'Evratro
        ImageView icon = new ImageView(new Image(CryptageUrl.getIconEvratro()));
        icon.setFitHeight(50);
        icon.setFitWidth(50);

        // Créer le message
        Label message = new Label("La configuration de la RAM a été sauvegardée avec succès.");
        message.setFont(Font.font("Consolas", FontWeight.BOLD, 14));
        message.setTextFill(Color.WHITE);

        // Créer le bouton de fermeture
        Button closeButton = new Button("Fermer");
        closeButton.setFont(Font.font("Consolas", FontWeight.BOLD, 14));
        closeButton.setStyle("-fx-background-color: #4CAF50; -fx-text-fill: white;");
        closeButton.setOnAction(event -> popupStage.close());

        // Créer le layout de la popup
        HBox header = new HBox(10, icon, message);
        header.setAlignment(Pos.CENTER_LEFT);

        HBox footer = new HBox(closeButton);
        footer.setAlignment(Pos.CENTER_RIGHT);

        // This local layout shadows the inherited layout field; only the popup's own BorderPane is
        // built here.
        BorderPane layout = new BorderPane();
        layout.setPadding(new Insets(10));
        layout.setStyle("-fx-background-color: #2E3B4E; -fx-background-radius: 10;");
        layout.setTop(header);
        layout.setBottom(footer);

        Scene scene = new Scene(layout);
        scene.setFill(Color.TRANSPARENT);

        popupStage.setScene(scene);
        popupStage.showAndWait();
    }

    /**
     * Builds the same popup as messageSavedRam with a different message; it is only called from
     * changeSkin's success branch, already on the FX thread.
     */
    private void messageSkinCharged() {
        // Créer la popup
        Stage popupStage = new Stage();
        // This uses the same modal, frameless setup as the RAM popup. It is shown once the server
        // has accepted the upload.
        popupStage.initModality(Modality.APPLICATION_MODAL);
        popupStage.initStyle(StageStyle.TRANSPARENT);
        popupStage.setTitle("Sauvegarde Réussie");

        // Créer l'icône de l'Evratro
        ImageView icon = new ImageView(new Image(CryptageUrl.getIconEvratro()));
        icon.setFitHeight(50);
        icon.setFitWidth(50);

        // Créer le message
        Label message = new Label("Le skin a été chargé avec succès.");
        message.setFont(Font.font("Consolas", FontWeight.BOLD, 14));
        message.setTextFill(Color.WHITE);

        // Créer le bouton de fermeture
        Button closeButton = new Button("Fermer");
        closeButton.setFont(Font.font("Consolas", FontWeight.BOLD, 14));
        closeButton.setStyle("-fx-background-color: #4CAF50; -fx-text-fill: white;");
        closeButton.setOnAction(event -> popupStage.close());

        // Créer le layout de la popup
        HBox header = new HBox(10, icon, message);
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
        popupStage.showAndWait();
    }

    private void loadCurrentSkin(PanelManager panelManager, ImageView currentSkinImageView) {
        // Runs on the common fork-join pool, so the HTTP wait never blocks the UI; every path ends
        // in a Platform.runLater call because JavaFX nodes and the logger are touched only from
        // the FX thread here.
        CompletableFuture.runAsync(() -> {
            try {
                // The profile is looked up by the UUID from the current authentication data.
                String uuid = panelManager.getLauncher().getAuthInfos().getUuid();
                URL url = new URL("https://sessionserver.mojang.com/session/minecraft/profile/" + uuid);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Content-Type", "application/json");

                int responseCode = connection.getResponseCode();
                // Only 200 is treated as success; any other code, including an empty-profile
                // response, is logged with its number and the image is left as it was.
                if (responseCode == 200) {

                    try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                        StringBuilder response = new StringBuilder();
                        String line;
                        // Lines are joined without separators, which is harmless for the JSON
                        // parser.
                        while ((line = in.readLine()) != null) {
                            response.append(line);
                        }
                        String json = response.toString();

                        // Extraction de l'URL de la texture du skin
                        String skinUrl = extractSkinUrlFromJson(json);
                        // extractSkinUrlFromJson returns null for any parse problem or when the
                        // profile has no SKIN texture, and both cases land in the logged failure
                        // branch.
                        if (skinUrl != null && !skinUrl.isEmpty()) {
                            // Ajouter un timestamp à l'URL
                            String refreshedSkinUrl = skinUrl + "?t=" + System.currentTimeMillis();
                            Platform.runLater(() -> currentSkinImageView.setImage(new Image(refreshedSkinUrl)));
                        } else {
                            Platform.runLater(() -> panelManager.getLauncher().getLogger().log("Failed to load skin: skin URL is empty", LoggerColor.RED));
                        }
                    }
                } else {
                    Platform.runLater(() -> panelManager.getLauncher().getLogger().log("Failed to load current skin and capes: HTTP response code " + responseCode, LoggerColor.RED));
                }
            } catch (Exception e) {
                Platform.runLater(() -> panelManager.getLauncher().getLogger().log("Failed to load current skin and capes: " + e.getMessage(), LoggerColor.RED));
            }
        });
    }

    private void changeSkin(PanelManager panelManager, File skinFile) {
        // Runs off the FX thread like loadCurrentSkin; the caller's handler returns immediately
        // and the user learns the outcome from the popup or the log.
        CompletableFuture.runAsync(() -> {
            try {
                // The access token from the authentication data is sent as a Bearer token; the
                // upload depends on it being valid for the profile.
                String accessToken = panelManager.getLauncher().getAuthInfos().getAccessToken();
                URL url = new URL("https://api.minecraftservices.com/minecraft/profile/skins");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Authorization", "Bearer " + accessToken);
                // The declared boundary is "--boundary"; multipart delimiters add two more dashes,
                // which is why the body lines read "----boundary" and the closing one
                // "----boundary--".
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=--boundary");
                connection.setDoOutput(true);

                try (OutputStream os = connection.getOutputStream();
                     DataOutputStream dos = new DataOutputStream(os)) {

                    dos.writeBytes("----boundary\r\n");
                    dos.writeBytes("Content-Disposition: form-data; name=\"variant\"\r\n\r\n");
                    // Every upload declares the "classic" variant; no other variant is offered by
                    // this page.
                    dos.writeBytes("classic\r\n");

                    // The caller only passes a non-null file, but if null arrived the body would
                    // hold the variant part alone.
                    if (skinFile != null) {
                        dos.writeBytes("----boundary\r\n");
                        // The filename is written as is between quotes, and writeBytes keeps only
                        // the low byte of each char, so names outside ASCII reach the server
                        // altered.
                        dos.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + skinFile.getName() + "\"\r\n");
                        dos.writeBytes("Content-Type: image/png\r\n\r\n");

                        byte[] buffer = new byte[4096];
                        try (FileInputStream fis = new FileInputStream(skinFile)) {
                            int bytesRead;
                            // Copies the PNG in 4096-byte chunks; a 10000-byte file is sent as
                            // 4096, 4096 and 1808 bytes.
                            while ((bytesRead = fis.read(buffer)) != -1) {
                                dos.write(buffer, 0, bytesRead);
                            }
                        }
                        // Terminates the file part so the closing delimiter starts on its own
                        // line, as multipart parsing requires.
                        dos.writeBytes("\r\n");
                    }

                    dos.writeBytes("----boundary--\r\n");
                    // The streams close at the end of this try block before getResponseCode reads
                    // the reply; the request is completed before the status is read.
                    dos.flush();
                }

                int responseCode = connection.getResponseCode();
                if (responseCode == 200) {
                    // Success work is grouped in one runLater so logging, the refresh request and
                    // the modal popup run on the FX thread in that order; the refresh itself
                    // finishes later on another thread.
                    Platform.runLater(() -> {
                        panelManager.getLauncher().getLogger().log("Skin changed successfully!", LoggerColor.GREEN);
                        loadCurrentSkin(panelManager, currentSkinView);
                        messageSkinCharged();
                    });
                } else {
                    // A rejected upload, for example with an expired token or an unacceptable
                    // image, is only logged; no popup is shown.
                    Platform.runLater(() -> panelManager.getLauncher().getLogger().log("Failed to change skin: HTTP response code " + responseCode, LoggerColor.RED));
                }
            } catch (Exception e) {
                Platform.runLater(() -> panelManager.getLauncher().getLogger().log("Failed to change skin: " + e.getMessage(), LoggerColor.RED));
            }
        });
    }

    /**
     * Walks properties for the first entry named "textures", Base64-decodes its value, parses that
     * as a second JSON document, and returns textures.SKIN.url. A missing array or field raises an
     * exception that is caught, printed, and turned into null, as is a textures entry without
     * SKIN.
     */
    private String extractSkinUrlFromJson(String json) {
        try {
            JsonObject jsonObject = JsonParser.parseString(json).getAsJsonObject();
            JsonArray properties = jsonObject.getAsJsonArray("properties");
            for (int i = 0; i < properties.size(); i++) {
                JsonObject property = properties.get(i).getAsJsonObject();
                String name = property.get("name").getAsString();
                if ("textures".equals(name)) {
                    String value = property.get("value").getAsString();
                    byte[] decodedBytes = Base64.getDecoder().decode(value);
                    // Decodes with the platform default charset; the decoded payload is parsed as
                    // JSON immediately.
                    String decodedJson = new String(decodedBytes);
                    JsonObject texturesObject = JsonParser.parseString(decodedJson).getAsJsonObject();
                    JsonObject textures = texturesObject.getAsJsonObject("textures");
                    if (textures.has("SKIN")) {
                        JsonObject skin = textures.getAsJsonObject("SKIN");
                        String skinUrl = skin.get("url").getAsString();
                        // An empty URL keeps the loop going, so a later "textures" entry could
                        // still supply one.
                        if (skinUrl != null && !skinUrl.isEmpty()) {
                            return skinUrl;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each button gets two reusable transitions; the 200 ms timings and 1.2 target give a short
     * hover zoom.
     */
    private void addScaleAnimation(Button button) {
        ScaleTransition scaleIn = new ScaleTransition(Duration.millis(200), button);
        scaleIn.setToX(1.2);
        scaleIn.setToY(1.2);
        // No start value is set, so each transition starts from the button's current scale;
        // leaving mid-zoom shrinks from wherever the growth had reached back to 1.0.
        ScaleTransition scaleOut = new ScaleTransition(Duration.millis(200), button);
        scaleOut.setToX(1.0);
        scaleOut.setToY(1.0);
        // playFromStart restarts the animation on each enter or exit, so rapid hovering does not
        // queue runs.
        button.setOnMouseEntered(event -> scaleIn.playFromStart());
        button.setOnMouseExited(event -> scaleOut.playFromStart());
    }
}
