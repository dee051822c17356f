/*
 * Checks the settings page. The chosen RAM must be stored in the launcher configuration and
 * reselected on reopening. A skin file handed to the choose button must be uploaded and shown. The
 * private JSON parser must return a skin URL only when the profile holds one. Pages are reached by
 * clicking style-classed buttons and waiting for the target page's class; reopenSettings passes
 * through the welcome page so the settings pane is built again.
 */
package fr.evratro.launcher.ui.pages;

import fr.evratro.launcher.Fx;
import fr.evratro.launcher.Launcher;
import fr.evratro.launcher.files.LauncherConfiguration;
import fr.evratro.launcher.ui.panels.pages.settings.SettingsPanel;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.image.ImageView;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SettingsTest {

    /**
     * JUnit gives each test a fresh directory, here holding the generated skin file.
     */
    @TempDir
    File dir;

    private static void openSettings(Launcher launcher) {
        Fx.click(launcher, ".settingsButton");
        Fx.find(launcher, ".settingsPane");
    }

    private static void reopenSettings(Launcher launcher) {
        Fx.click(launcher, ".closeButton");
        Fx.find(launcher, ".welcomeLabel");
        openSettings(launcher);
    }

    @Test
    @SuppressWarnings("unchecked")
    void chosenRamIsSavedAndSelectedOnReopening() {
        Launcher launcher = Fx.signedIn("Evratro");
        openSettings(launcher);
        ComboBox<String> ram = (ComboBox<String>) Fx.find(launcher, ".ramComboBox");
        // Items carry a trailing space, so every value set or compared below includes it.
        assertEquals("1 Go ", Fx.call(() -> ram.getItems().get(0)));
        Fx.call(() -> {
            ram.setValue("2 Go ");
            return null;
        });
        Fx.click(launcher, ".saveRam");
        assertTrue(Fx.closePopup(launcher).contains("RAM a été sauvegardée"));
        // Reads the stored value from the game directory's configuration file, not from the UI.
        assertEquals("2 Go ", new LauncherConfiguration(Fx.gameDir()).get("ram"));

        reopenSettings(launcher);
        assertEquals("2 Go ", Fx.call(() -> ((ComboBox<String>) Fx.lookup(launcher, ".ramComboBox")).getValue()));
    }

    @Test
    void uploadedSkinIsShownAsCurrentSkin() throws Exception {
        // System.out is swapped to capture the launcher's log; the finally restores it even if the
        // wait fails.
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        Launcher launcher;
        try {
            // A nanoTime suffix gives a new account name on each run, so the page logs that the
            // skin URL is empty.
            launcher = Fx.signedIn("Skin" + System.nanoTime());
            openSettings(launcher);
            Fx.waitUntil("the failure logged", () -> captured.toString().contains("Failed to load skin: skin URL is empty"));
        } finally {
            System.setOut(out);
        }
        assertNull(Fx.call(() -> currentSkinView(launcher).getImage()));

        File skin = new File(dir, "skin.png");
        // A blank 64x32 PNG; hasSkin later recognises it by its width of 64.
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB), "png", skin);
        Node save = Fx.find(launcher, ".chooseSkinButton");
        Fx.click(save);
        // A click with no file attached must not show a popup.
        assertFalse(Fx.hasPopup(launcher), "a skin loaded with none chosen");
        Fx.call(() -> {
            // The skin file is handed to the button as its user data, which the next click then
            // uses.
            save.setUserData(skin);
            return null;
        });
        Fx.click(save);
        assertTrue(Fx.closePopup(launcher).contains("Le skin a été chargé"));
        Fx.waitUntil("the uploaded skin", () -> hasSkin(currentSkinView(launcher)));

        reopenSettings(launcher);
        Fx.waitUntil("the skin after reopening", () -> hasSkin(currentSkinView(launcher)));
    }

    private static ImageView currentSkinView(Launcher launcher) {
        // The current-skin view is taken as the first ImageView with fitWidth 150; orElseThrow
        // fails if none exists.
        return (ImageView) launcher.getPanelManager().getStage().getScene().getRoot().lookupAll("*").stream()
                .filter(n -> n instanceof ImageView && ((ImageView) n).getFitWidth() == 150).findFirst().orElseThrow();
    }

    private static boolean hasSkin(ImageView view) {
        // isError excludes a failed load, and a width of 64 matches the uploaded image rather than
        // any earlier one.
        return view.getImage() != null && !view.getImage().isError() && view.getImage().getWidth() == 64;
    }

    @Test
    void profileWithoutTexturesOrWithoutSkinGivesNoUrl() throws Exception {
        // The parser is private, so reflection with setAccessible reaches it.
        Method extract = SettingsPanel.class.getDeclaredMethod("extractSkinUrlFromJson", String.class);
        extract.setAccessible(true);
        // The JavaFX platform is started before SettingsPanel is constructed.
        Fx.startPlatform();
        SettingsPanel panel = new SettingsPanel();

        // Empty properties, no properties, and textures holding only CAPE must all give null.
        assertNull(extract.invoke(panel, "{\"id\":\"x\",\"properties\":[]}"));
        assertNull(extract.invoke(panel, "{\"id\":\"x\"}"));
        assertNull(extract.invoke(panel, profile("{\"textures\":{\"CAPE\":{\"url\":\"https://c\"}}}")));
        assertEquals("https://s/skin.png", extract.invoke(panel, profile("{\"textures\":{\"SKIN\":{\"url\":\"https://s/skin.png\"}}}")));
    }

    private static String profile(String textures) {
        // Base64-encodes the textures JSON into the value field of a textures property.
        String value = Base64.getEncoder().encodeToString(textures.getBytes(StandardCharsets.UTF_8));
        return "{\"id\":\"x\",\"properties\":[{\"name\":\"textures\",\"value\":\"" + value + "\"}]}";
    }
}
