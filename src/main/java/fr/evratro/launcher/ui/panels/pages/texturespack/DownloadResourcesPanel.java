/*
 * Shows a paged grid of texture packs read from an HTTP directory listing, and lets the user
 * download one into the texturepacks folder of a chosen game instance. init builds the layout and
 * calls loadResourcesAsync, which scans the listing on a daemon thread. For each folder it reads
 * description.json and scans the folder listing for an image and a zip, dropping folders that lack
 * either. The result is cached in allResources, so page changes only re-render through
 * refreshResources on the FX thread. On each card a combo box picks an instance and
 * updateActionPane shows either an installed label or a download button; the download runs on its
 * own thread and hands the popup and card refresh back to the FX thread.
 */
package fr.evratro.launcher.ui.panels.pages.texturespack;

import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIcon;
import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIconView;

import fr.evratro.launcher.Launcher;
import fr.evratro.launcher.files.EnumInstance;
import fr.evratro.launcher.ui.PanelManager;
import fr.evratro.launcher.ui.panel.Panel;
import fr.evratro.launcher.ui.panels.pages.home.HomePanel;
import fr.evratro.launcher.utils.CryptageUrl;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class DownloadResourcesPanel extends Panel {

	private final GridPane gridPane = new GridPane();
	private final Button closeButton = new Button();
	private final Button nextPageButton = new Button();
	private final Button prevPageButton = new Button();

	/**
	 * With three columns per row, twelve items fill four rows; page p shows list indices p*12
	 * through p*12+11.
	 */
	private static final int ITEMS_PER_PAGE = 12;
	/**
	 * Zero-based page index, changed only by the navigation buttons; refreshResources hides each
	 * button when there is no page in its direction.
	 */
	private int currentPage = 0;
	/**
	 * Empty until the first load succeeds; while it holds anything the load task returns it as is,
	 * so the server listing is fetched once and later page changes reuse it.
	 */
	private List<ResourceInfo> allResources = new ArrayList<>();

	@Override
	public String getName() {
		return "DownloadResourcesPanel";
	}

	@Override
	public String getStyleSheetPath() {
		return "css/resources.css";
	}

	@Override
	public void init(PanelManager panelManager) {
		super.init(panelManager);

		// Configure GridPane
		gridPane.setHgap(20);
		gridPane.setVgap(20);
		gridPane.setPadding(new Insets(20));
		gridPane.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
		gridPane.setAlignment(Pos.TOP_CENTER);
		gridPane.getStyleClass().add("gridPane");


		// Configure Close Button
		MaterialDesignIconView closeIcon = new MaterialDesignIconView(MaterialDesignIcon.WINDOW_CLOSE);
		closeIcon.setFill(Color.WHITE);
		closeIcon.setSize("30");
		closeButton.setGraphic(closeIcon);
		closeButton.getStyleClass().add("closeButton");
		// Leaves this page by showing a newly built HomePanel.
		closeButton.setOnAction(event -> panelManager.showPanel(new HomePanel()));

		// Configure Next Page Button
		MaterialDesignIconView nextPageIcon = new MaterialDesignIconView(MaterialDesignIcon.ARROW_RIGHT);
		nextPageIcon.setFill(Color.WHITE);
		nextPageIcon.setSize("30");
		nextPageButton.setGraphic(nextPageIcon);
		nextPageButton.setTooltip(new Tooltip("Page suivante"));
		nextPageButton.getStyleClass().add("buttonPage");
		// The list is already cached at this point, so the reload only re-renders the grid for the
		// new page.
		nextPageButton.setOnAction(event -> {
			// Go to the next page
			currentPage++;
			loadResourcesAsync(); // Reload the resources for the next page
		});

		// Configure Previous Page Button
		MaterialDesignIconView prevPageIcon = new MaterialDesignIconView(MaterialDesignIcon.ARROW_LEFT);
		prevPageIcon.setFill(Color.WHITE);
		prevPageIcon.setSize("30");
		prevPageButton.setGraphic(prevPageIcon);
		prevPageButton.setTooltip(new Tooltip("Page précédente"));
		prevPageButton.getStyleClass().add("buttonPage");
		// Mirrors the next button; it is only visible when currentPage is above zero, so a click
		// never goes below page zero.
		prevPageButton.setOnAction(event -> {
			// Go to the previous page
			currentPage--;
			loadResourcesAsync(); // Reload the resources for the previous page
		});

		// Load resources asynchronously
		loadResourcesAsync();

		// Main layout
		BorderPane rootPane = new BorderPane();
		rootPane.setCenter(gridPane);

		// Add Close Button to the top-right corner
		BorderPane.setAlignment(closeButton, Pos.TOP_RIGHT);
		rootPane.setTop(closeButton);

		// Add navigation buttons at the bottom
		rootPane.setBottom(createPageNavigation());

		// Align the close button to the top-right corner
		BorderPane.setAlignment(closeButton, Pos.TOP_RIGHT);

		// Mounts the whole page into the layout container inherited from Panel.
		layout.getChildren().add(rootPane);
	}

	/**
	 * The same two button nodes are placed in each new box, and JavaFX moves a node to its newest
	 * parent, so the buttons end up in whichever box was built last.
	 */
	private HBox createPageNavigation() {
		HBox navigationBox = new HBox(10);
		navigationBox.setAlignment(Pos.CENTER_RIGHT);
		navigationBox.getChildren().addAll(prevPageButton, nextPageButton);
		return navigationBox;
	}

	private void loadResourcesAsync() {
		// call() runs on the background thread, while succeeded() runs on the FX application
		// thread, which is why the grid can be rebuilt there.
		Task<List<ResourceInfo>> loadResourcesTask = new Task<List<ResourceInfo>>() {
			@Override
			protected List<ResourceInfo> call() {
				if (allResources.isEmpty()) {
					return fetchResourcesFromServer();
				} else {
					return allResources; // Use the preloaded resources
				}
			}

			@Override
			protected void succeeded() {
				super.succeeded();
				// Stores the list (fetched or cached) before rendering so that refreshResources
				// and later page changes see it.
				allResources = getValue();
				refreshResources(); // Refresh UI with resources
			}
		};

		Thread loadThread = new Thread(loadResourcesTask);
		loadThread.setDaemon(true); // Ensure thread stops when app closes
		loadThread.start();
	}

	/**
	 * Example with 26 resources on page 2: start = 24 and end = min(36, 26) = 26, so two cards go
	 * in row 1, columns 0 and 1. Prev is shown, and next is hidden because 26 is not below 26.
	 * Rows start at 1, so row 0 stays empty.
	 */
	private void refreshResources() {
		gridPane.getChildren().clear(); // Clear existing items

		int col = 0;
		int row = 1;

		int start = currentPage * ITEMS_PER_PAGE;
		int end = Math.min(start + ITEMS_PER_PAGE, allResources.size());

		for (int i = start; i < end; i++) {
			GridPane resourceGrid = createResourceGrid(allResources.get(i));
			gridPane.add(resourceGrid, col, row);
			col++;
			if (col == 3) { // 3 columns per row
				col = 0;
				row++;
			}
		}

		// Update navigation buttons' visibility
		prevPageButton.setVisible(currentPage > 0);
		nextPageButton.setVisible(end < allResources.size());

		// The navigation box goes in the row after the last card, from column 1 across three
		// columns; this pulls the buttons out of the bottom bar built in init.
		if (prevPageButton.isVisible() || nextPageButton.isVisible()) {
			gridPane.add(createPageNavigation(), 1, row + 1, 3, 1);
		}
	}

	/**
	 * Each listing line with href=" and /" yields a folder name. For example, <a href="Pack/">
	 * gives parts[1] = Pack/"> and then Pack. The folder URL is the base URL with the name and a
	 * slash appended, so the base URL must end with a slash. Every folder costs several more
	 * synchronous requests on this thread. Any exception stops the scan, and the folders collected
	 * so far are still returned.
	 */
	private List<ResourceInfo> fetchResourcesFromServer() {
		List<ResourceInfo> resources = new ArrayList<>();
		String baseUrl = CryptageUrl.getDownloadUrl();

		try {
			URL url = new URL(baseUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
				String inputLine;

				while ((inputLine = in.readLine()) != null) {
					if (inputLine.contains("href=\"") && inputLine.contains("/\"")) {
						String[] parts = inputLine.split("href=\"");
						if (parts.length > 1) {
							String folder = parts[1].split("/\"")[0];
							if (!folder.contains("..") && !folder.equals("/")) {
								String folderUrl = baseUrl + folder + "/";
								// Returns null for folders without an image or zip, and those are
								// skipped here.
								ResourceInfo resource = loadResourceInfo(folderUrl, folder);
								if (resource != null) {
									resources.add(resource);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return resources;
	}

	/**
	 * Returns null when the name is empty or "..", when no image or zip link is found, or on any
	 * exception. A missing description is not fatal: it falls back to the default text.
	 */
	private ResourceInfo loadResourceInfo(String folderUrl, String folderName) {
		try {
			if (folderName.isEmpty() || folderName.equals("..")) {
				return null;
			}

			String description = loadDescriptionFromJson(folderUrl);
			String imageUrl = findImageFileInFolder(folderUrl);
			if (imageUrl == null) {
				System.err.println("No image found for folder: " + folderName);
				return null;
			}

			// Image(String) loads synchronously by default, so the picture is fetched here on the
			// loader thread rather than when the card is drawn.
			Image image = new Image(imageUrl);
			String zipFileUrl = findZipFileInFolder(folderUrl);
			if (zipFileUrl == null) {
				System.err.println("No ZIP file found for folder: " + folderName);
				return null;
			}

			return new ResourceInfo(folderName, description, imageUrl, zipFileUrl, image);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The default text is returned when the request or read fails, including when description.json
	 * does not exist, which surfaces as an IOException.
	 */
	private String loadDescriptionFromJson(String folderUrl) {
		String description = "Aucune description disponible.";
		try {
			URL url = new URL(folderUrl + "description.json");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			StringBuilder jsonContent = new StringBuilder();
			String inputLine;

			while ((inputLine = in.readLine()) != null) {
				jsonContent.append(inputLine);
			}
			in.close();

			description = extractDescriptionFromJson(jsonContent.toString());
		} catch (IOException e) {
			System.err.println("Error reading description.json for folder: " + folderUrl);
		}
		return description;
	}

	/**
	 * Example: for {"description": "Vert"}, the first split gives parts[1] = ' "Vert"}'; splitting
	 * that on quotes gives [" ", "Vert", "}"], and index 1 is Vert. The key must appear exactly as
	 * "description": with no space before the colon, otherwise the default is kept. A value with
	 * no quotes after it throws an index error, which is caught and also leaves the default.
	 */
	private String extractDescriptionFromJson(String jsonContent) {
		String description = "Aucune description disponible.";
		try {
			String[] parts = jsonContent.split("\"description\":");
			if (parts.length > 1) {
				description = parts[1].split("\"")[1];
			}
		} catch (Exception e) {
			System.err.println("Error parsing description.json");
		}
		return description;
	}

	/**
	 * Takes the first line that mentions .png, .jpg or .jpeg anywhere and has an href, and joins
	 * its href value to the folder URL, so the link must be relative. Network errors propagate to
	 * loadResourceInfo, which turns them into a null resource.
	 */
	private String findImageFileInFolder(String folderUrl) throws IOException {
		URL url = new URL(folderUrl);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("GET");
		BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		String inputLine;

		while ((inputLine = in.readLine()) != null) {
			if (inputLine.contains(".png") || inputLine.contains(".jpg") || inputLine.contains(".jpeg")) {
				String[] parts = inputLine.split("href=\"");
				if (parts.length > 1) {
					String imageFileName = parts[1].split("\"")[0];
					in.close();
					return folderUrl + imageFileName;
				}
			}
		}
		in.close();
		return null;
	}

	/**
	 * Same scan as the image search, but matches the first line containing .zip; this requests the
	 * folder listing a second time.
	 */
	private String findZipFileInFolder(String folderUrl) throws IOException {
		URL url = new URL(folderUrl);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("GET");
		BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		String inputLine;

		while ((inputLine = in.readLine()) != null) {
			if (inputLine.contains(".zip")) {
				String[] parts = inputLine.split("href=\"");
				if (parts.length > 1) {
					String zipFileName = parts[1].split("\"")[0];
					in.close();
					return folderUrl + zipFileName;
				}
			}
		}
		in.close();
		return null;
	}

	// Vérifie si le fichier est déjà installé
	private boolean isTexturePackInstalled(ResourceInfo resource, EnumInstance instance) {
		// The check is by file name only, <game dir>/<instance name>/texturepacks/<title>.zip.
		// This is the same path downloadResource writes, so a completed download turns the card
		// into the installed label.
		String baseDir = panelManager.getLauncher().getFileManager().createGameDir() + "/";
		String texturepacksDir = baseDir + instance.getName() + "/texturepacks/";
		File installedFile = new File(texturepacksDir + resource.getTitle() + ".zip");
		return installedFile.exists(); // Retourne true si le fichier existe
	}

	/**
	 * Card layout: the image spans rows 0 to 2 of column 0, column 1 holds the title, description
	 * and instance picker, and the action area sits at column 2, row 2. Each card calls
	 * getAvailableInstances, so the whitelist is requested once per card on every render, on the
	 * FX thread.
	 */
	private GridPane createResourceGrid(ResourceInfo resource) {
		GridPane resourceGrid = new GridPane();
		resourceGrid.setHgap(10);
		resourceGrid.setVgap(10);
		resourceGrid.setPadding(new Insets(10));
		resourceGrid.setStyle("-fx-background-color: rgba(0, 0, 0, 0.7); -fx-background-radius: 10px;");

		// Titre
		Label titleLabel = new Label(resource.getTitle());
		titleLabel.setTextFill(Color.WHITE);
		titleLabel.setFont(Font.font("Consolas", FontWeight.BOLD, 18));
		titleLabel.setWrapText(true);

		// Image
		ImageView imageView = new ImageView(resource.getImage());
		imageView.setPreserveRatio(true);
		imageView.setFitHeight(100);
		imageView.setFitWidth(100);

		// Description
		Label descriptionLabel = new Label(resource.getDescription());
		descriptionLabel.setTextFill(Color.WHITE);
		descriptionLabel.setFont(Font.font("Consolas", FontPosture.REGULAR, 14));
		// Keeps the description to one line, cut with an ellipsis at 200 pixels.
		descriptionLabel.setWrapText(false);
		descriptionLabel.setMaxWidth(200);
		descriptionLabel.setEllipsisString("...");
		descriptionLabel.setTextOverrun(OverrunStyle.ELLIPSIS);

		// ComboBox pour choisir l'instance
		ComboBox<EnumInstance> instanceComboBox = new ComboBox<>();
		instanceComboBox.getItems().addAll(getAvailableInstances()); // Fetch user-available instances
		// The action handler is attached only after this selection, so it does not fire here; the
		// direct updateActionPane call below fills the initial state instead.
		instanceComboBox.getSelectionModel().selectFirst();

		// Panneau conditionnel
		Pane actionPane = new Pane();

		// Mettre à jour le bouton ou afficher une étiquette
		instanceComboBox.setOnAction(event -> {
			EnumInstance selectedInstance = instanceComboBox.getSelectionModel().getSelectedItem();
			updateActionPane(resource, selectedInstance, actionPane);
		});

		// Initialisation de l'action initiale
		updateActionPane(resource, instanceComboBox.getSelectionModel().getSelectedItem(), actionPane);

		resourceGrid.add(imageView, 0, 0, 1, 3);
		resourceGrid.add(titleLabel, 1, 0);
		resourceGrid.add(descriptionLabel, 1, 1);
		resourceGrid.add(instanceComboBox, 1, 2);
		resourceGrid.add(actionPane, 2, 2);

		return resourceGrid;
	}

	/**
	 * Rebuilds the action area from scratch each time it is called: on first render, on every
	 * instance change, and after a download finishes.
	 */
	private void updateActionPane(ResourceInfo resource, EnumInstance instance, Pane actionPane) {
		// Nettoie le panneau avant de le mettre à jour
		actionPane.getChildren().clear();

		// Re-checked on every call, so switching instances reflects the files on disk for that
		// instance.
		if (isTexturePackInstalled(resource, instance)) {
			// Si le fichier est déjà installé, afficher une étiquette "Déjà installé"
			Label installedLabel = new Label("Déjà installé");
			installedLabel.setTextFill(Color.LIGHTGREEN);
			installedLabel.setTranslateY(10);
			installedLabel.setFont(Font.font("Consolas", FontWeight.BOLD, 14));
			actionPane.getChildren().add(installedLabel);
		} else {
			// Si non installé, afficher le bouton de téléchargement
			Button downloadButton = new Button("Télécharger");
			MaterialDesignIconView downloadIcon = new MaterialDesignIconView(MaterialDesignIcon.DOWNLOAD);
			downloadIcon.setFill(Color.WHITE); // Icône en blanc
			downloadButton.setTranslateY(10);
			downloadIcon.setSize("16");
			downloadButton.setGraphic(downloadIcon); // Ajoute l'icône
			downloadButton.setStyle("-fx-background-color: #0078D7; -fx-text-fill: white; -fx-font-weight: bold; -fx-background-radius: 5;");
			// The download runs on a thread of its own, as the listing does, so the window stays
			// responsive.
			downloadButton.setOnAction(event -> new Thread(() -> downloadResource(resource, instance, actionPane)).start());
			actionPane.getChildren().add(downloadButton);
		}
	}

	/**
	 * Every EnumInstance value is included except the one whose name matches BUILDING's name
	 * ignoring case. That one is included only when the whitelist lookup finds the user, and the
	 * lookup runs only on that match.
	 */
	private List<EnumInstance> getAvailableInstances() {
		List<EnumInstance> instances = new ArrayList<>();
		String username = Launcher.getInstance().getAuthInfos().getUsername(); // Logged-in user's username

		for (EnumInstance instance : EnumInstance.values()) {
			if (instance.getName().equalsIgnoreCase(EnumInstance.BUILDING.getName())) {
				// Special case: BUILDING instance
				if (isUserInWhitelist(username)) {
					instances.add(instance);
				}
			} else {
				// Default: Add all other instances
				instances.add(instance);
			}
		}

		return instances;
	}

	/**
	 * Each whitelist line is trimmed and compared ignoring case, so a line "  builder1 " matches
	 * the username BUILDER1. The stream stops at the first match.
	 */
	private boolean isUserInWhitelist(String username) {
		try {
			URL url = new URL(CryptageUrl.getUserBuilderUrl()); // Whitelist URL
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
				// Check if the username is in the whitelist
				return in.lines().anyMatch(line -> line.trim().equalsIgnoreCase(username));
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false; // If an error occurs, deny access to the BUILDING instance
		}
	}


	// Télécharge le fichier zip et met à jour l'interface
	private void downloadResource(ResourceInfo resource, EnumInstance instance, Pane actionPane) {
		// This runs on a thread of its own, started by the button's action handler.
		String baseDir = panelManager.getLauncher().getFileManager().createGameDir() + "/";
		String texturepacksDir = baseDir + instance.getName() + "/texturepacks/";

		try {
			File targetDir = new File(texturepacksDir);
			if (!targetDir.exists()) {
				targetDir.mkdirs();
			}

			// The file is named after the pack title, which is the folder name from the listing,
			// not the name of the zip on the server.
			Path destination = new File(texturepacksDir + resource.getTitle() + ".zip").toPath();
			downloadFile(resource.getZipFileUrl(), destination);

			System.out.println("Download of " + resource.getTitle() + " for instance " + instance.getName() + " completed.");
			// The popup and the card must be touched on the FX thread. Because showAndWait blocks
			// until the popup closes, the card switches to the installed label only after the user
			// closes it.
			Platform.runLater(()  -> {
				showInstallationSuccessPopup(resource.getTitle(), instance.getName());
				updateActionPane(resource, instance, actionPane); // Met à jour l'interface après téléchargement
			});

		} catch (IOException e) {
			// On failure the error is only logged and the card keeps its download button.
			System.err.println("An error occurred while downloading " + resource.getTitle() + ":");
			e.printStackTrace();
		}
	}

	/**
	 * Streams the URL straight to disk; REPLACE_EXISTING overwrites a file already at the
	 * destination instead of failing.
	 */
	private void downloadFile(String sourceUrl, Path destination) throws IOException {
		URL url = new URL(sourceUrl);
		try (InputStream in = url.openStream()) {
			Files.copy(in, destination, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * The stage is transparent and the scene fill is transparent, so only the rounded dark
	 * background of the layout is visible. APPLICATION_MODAL blocks input to the launcher's other
	 * windows while it is open.
	 */
	private void showInstallationSuccessPopup(String resourceTitle, String instanceName) {
		// Crée une nouvelle fenêtre modale pour le pop-up
		Stage popupStage = new Stage();
		popupStage.initModality(Modality.APPLICATION_MODAL);
		popupStage.initStyle(StageStyle.TRANSPARENT);
		popupStage.setTitle("Installation Réussie");

		// Icône de succès
		ImageView icon = new ImageView(new Image(CryptageUrl.getIconEvratro()));
		icon.setFitHeight(50);
		icon.setFitWidth(50);

		// Message de succès
		Label message = new Label("Le texture pack \"" + resourceTitle + "\" a été installé avec succès pour l'instance \"" + instanceName + "\".");
		message.setFont(Font.font("Consolas", FontWeight.BOLD, 14));
		message.setTextFill(Color.WHITE);

		// Bouton de fermeture
		Button closeButton = new Button("Fermer");
		closeButton.setFont(Font.font("Consolas", FontWeight.BOLD, 14));
		closeButton.setStyle("-fx-background-color: #4CAF50; -fx-text-fill: white;");
		closeButton.setOnAction(event -> popupStage.close());

		// Layout du pop-up
		HBox header = new HBox(10, icon, message);
		header.setAlignment(Pos.CENTER_LEFT);

		HBox footer = new HBox(closeButton);
		footer.setAlignment(Pos.CENTER_RIGHT);

		BorderPane layout = new BorderPane();
		layout.setPadding(new Insets(10));
		layout.setStyle("-fx-background-color: #2E3B4E; -fx-background-radius: 10;");
		layout.setTop(header);
		layout.setBottom(footer);

		// Crée la scène
		Scene scene = new Scene(layout);
		scene.setFill(Color.TRANSPARENT);

		// Configure la fenêtre du pop-up
		popupStage.setScene(scene);
		// Blocks the caller, here the runLater task, until the popup is closed.
		popupStage.showAndWait();
	}

	// Classe interne pour stocker les informations du packages
	private static class ResourceInfo {
		/**
		 * Each value is set once in the constructor, and the image is already loaded when a card
		 * is built from it.
		 */
		private final String title;
		private final String description;
		private final String imageUrl;
		private final String zipFileUrl;
		private final Image image;

		public ResourceInfo(String title, String description, String imageUrl, String zipFileUrl, Image image) {
			this.title = title;
			this.description = description;
			this.imageUrl = imageUrl;
			this.zipFileUrl = zipFileUrl;
			this.image = image;
		}

		public String getTitle() {
			return title;
		}

		public String getDescription() {
			return description;
		}

		public String getImageUrl() {
			return imageUrl;
		}

		public String getZipFileUrl() {
			return zipFileUrl;
		}

		public Image getImage() {
			return image;
		}
	}
}
