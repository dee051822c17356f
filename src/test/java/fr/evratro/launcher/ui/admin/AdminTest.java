/*
 * Publishes news, changelogs and texture packs from the admin pages over SFTP to a local host
 * whose home is the content server's web root WEB, so outcomes are read straight from disk. Before
 * each test the known_hosts file under the HOME environment variable is copied into the .ssh
 * folder of user.home, where the send trusts the host; deleting that copy makes the host unknown.
 * Failures are caused by deleting that copy or moving folders under WEB aside, and every test that
 * moves one puts it back in finally. send closes the two popups that follow a publication.
 */
package fr.evratro.launcher.ui.admin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.evratro.launcher.Fx;
import fr.evratro.launcher.Launcher;
import fr.evratro.launcher.ui.panels.partials.UploadPanel;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.GridPane;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * News, changelogs and texture packs sent over SFTP to the stand-in host, whose home is the
 * content server's web root.
 */
class AdminTest {

    /**
     * Local web root of the content server, which is also the SFTP home.
     */
    private static final Path WEB = Path.of("/tmp/evratro-stand-ins/web");
    /**
     * Under user.home, which may differ from the HOME environment variable the copy is made from.
     */
    private static final Path KNOWN_HOSTS = Path.of(System.getProperty("user.home"), ".ssh", "known_hosts");
    /**
     * Today's date as day, month and year, each part separated by a dash, the form the date field
     * and archive names use.
     */
    private static final String TODAY = LocalDate.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));

    @BeforeEach
    void trustTheStandInHost() throws Exception {
        Files.createDirectories(KNOWN_HOSTS.getParent());
        // Replaced every time, so the file comes back after a test deleted it and reruns do not
        // fail on an existing copy.
        Files.copy(Path.of(System.getenv("HOME"), ".ssh", "known_hosts"), KNOWN_HOSTS, StandardCopyOption.REPLACE_EXISTING);
    }

    private static Launcher adminPage() {
        // The admin button only shows for listed names, and this name is one of them.
        Launcher launcher = Fx.signedIn("Evratro");
        Fx.click(launcher, ".adminButton");
        Fx.find(launcher, ".newsButtonPane");
        return launcher;
    }

    private static void type(Launcher launcher, String selector, String text) {
        TextInputControl field = (TextInputControl) Fx.find(launcher, selector);
        Fx.call(() -> {
            // The text is set straight on the field, on the FX thread, without key events.
            field.setText(text);
            return null;
        });
    }

    private static JsonObject json(Path file) throws Exception {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    private static String send(Launcher launcher, String button) {
        // A successful publication shows two popups one after the other; their texts come back
        // joined by " / ".
        Fx.click(launcher, button);
        String first = Fx.closePopup(launcher);
        return first + " / " + Fx.closePopup(launcher);
    }

    @Test
    void newsAndChangelogsArePublishedAndEachPreviousOneKept() throws Exception {
        // Earlier publications are removed so the archive holds only this run's entries.
        Fx.delete(WEB.resolve("Admin/News"));
        Fx.delete(WEB.resolve("Admin/Changelogs"));
        Launcher launcher = adminPage();
        // Per row: title field, content field, send button, latest file, archive prefix, category,
        // folder.
        for (String[] kind : new String[][] {{".newsTitleField", ".newsContentEditor", ".newsButton", "News/Latest-news.json", "Old-news-", "news", "News"},
                {".changelogsTitleField", ".changelogsContentArea", ".changelogsButton", "Changelogs/Latest-Changelogs.json", "Old-Changelogs-", "changelog", "Changelogs"}}) {
            type(launcher, kind[0], "Premier " + kind[5]);
            type(launcher, kind[1], "Texte un");
            assertTrue(send(launcher, kind[2]).contains("envoyé avec succès"));
            type(launcher, kind[0], "Second " + kind[5]);
            type(launcher, kind[1], "Texte deux");
            send(launcher, kind[2]);
            // A third one the same day, a second later: both earlier ones stay archived.
            Fx.sleep(1100);
            type(launcher, kind[0], "Troisième " + kind[5]);
            type(launcher, kind[1], "Texte trois");
            send(launcher, kind[2]);

            // The latest file holds the third entry, with the category, the signed-in name as
            // author and today's date.
            JsonObject latest = json(WEB.resolve("Admin/" + kind[3]));
            assertEquals(kind[5], latest.get("category").getAsString());
            assertEquals("Troisième " + kind[5], latest.get("title").getAsString());
            assertEquals("Texte trois", latest.get("content").getAsString());
            assertEquals("Evratro", latest.get("author").getAsString());
            assertEquals(TODAY, latest.get("date").getAsString());
            try (var files = Files.list(WEB.resolve("Admin/" + kind[6]))) {
                // Archives of today must hold exactly the first and second titles; the third lives
                // only in the latest file.
                assertEquals(Set.of("Premier " + kind[5], "Second " + kind[5]), files.filter(f -> f.getFileName().toString().startsWith(kind[4] + TODAY))
                        .map(f -> title(f)).collect(Collectors.toSet()));
            }
        }
    }

    /**
     * Wraps the checked exceptions of json so it can be used inside a stream.
     */
    private static String title(Path file) {
        try {
            return json(file).get("title").getAsString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    void emptyFieldsOrAnUnknownHostSendNothing() throws Exception {
        Launcher launcher = adminPage();
        Path latest = WEB.resolve("Admin/News/Latest-news.json");
        // Content of the latest news before the failures, or null; it has to be the same
        // afterwards.
        String before = Files.exists(latest) ? Files.readString(latest) : null;

        // Only the news title is filled, and both changelog fields are empty: each send is
        // refused.
        type(launcher, ".newsTitleField", "Sans texte");
        Fx.click(launcher, ".newsButton");
        assertTrue(Fx.closePopup(launcher).contains("Veuillez remplir tous les champs"));
        Fx.click(launcher, ".changelogsButton");
        assertTrue(Fx.closePopup(launcher).contains("Veuillez remplir tous les champs"));

        // Without this file the host is unknown and the news send fails.
        Files.delete(KNOWN_HOSTS);
        type(launcher, ".newsContentEditor", "Hôte inconnu");
        assertFailedAndKept(launcher, ".newsButton", ".newsContentEditor", "Hôte inconnu");
        assertEquals(before, Files.exists(latest) ? Files.readString(latest) : null);

        // Trust is restored first so the next failure comes from the missing Admin folder alone.
        trustTheStandInHost();
        Path admin = WEB.resolve("Admin");
        Files.move(admin, WEB.resolve("Admin.aside"));
        try {
            type(launcher, ".newsContentEditor", "Dossier absent");
            assertFailedAndKept(launcher, ".newsButton", ".newsContentEditor", "Dossier absent");
        } finally {
            Files.move(WEB.resolve("Admin.aside"), admin);
        }
        assertEquals(before, Files.exists(latest) ? Files.readString(latest) : null);
    }

    /** The send fails with the error popup alone, and the typed text stays. */
    private static void assertFailedAndKept(Launcher launcher, String button, String field, String text) {
        Fx.click(launcher, button);
        assertTrue(Fx.closePopup(launcher).contains("Échec de l'envoi."));
        // A failed send shows the error popup only, and no second popup.
        assertFalse(Fx.hasPopup(launcher));
        // The typed text stays in the field after the failure.
        assertEquals(text, Fx.call(() -> ((TextInputControl) Fx.lookup(launcher, field)).getText()));
    }

    @Test
    void texturePackIsUploadedAndThenListed() throws Exception {
        // Removes a pack left by an earlier run, so the listing and the files checked below come
        // from this one.
        Fx.delete(WEB.resolve("ResourcesPack/Mon_Pack"));
        Launcher launcher = adminPage();
        // The page is shown as the admin page's next button shows it, keeping the panel to hand
        // over the two files the file choosers would give.
        UploadPanel panel = Fx.call(() -> {
            UploadPanel upload = new UploadPanel();
            launcher.getPanelManager().showPanel(upload);
            return upload;
        });

        // Nothing filled in yet: the upload is refused.
        Fx.click(launcher, ".uploadButton");
        assertTrue(Fx.closePopup(launcher).contains("Veuillez remplir tous les champs"));

        type(launcher, ".titleField", "Mon Pack");
        type(launcher, ".descriptionArea", "Un pack de test");
        // Temporary copies of a served image and zip; the zip's random temporary name is the name
        // checked in the pack folder.
        File image = File.createTempFile("apercu", ".png");
        Files.copy(WEB.resolve("images/evratro.png"), image.toPath(), StandardCopyOption.REPLACE_EXISTING);
        File zip = File.createTempFile("mon-pack", ".zip");
        Files.copy(WEB.resolve("ResourcesPack/Pack_01/Pack_01.zip"), zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        set(panel, "selectedImageFile", image);
        set(panel, "selectedZipFile", zip);

        Path packs = WEB.resolve("ResourcesPack");
        // With the packs folder moved aside the upload fails.
        Files.move(packs, WEB.resolve("ResourcesPack.aside"));
        try {
            assertFailedAndKept(launcher, ".uploadButton", ".titleField", "Mon Pack");
        } finally {
            Files.move(WEB.resolve("ResourcesPack.aside"), packs);
        }

        Fx.click(launcher, ".uploadButton");
        // The success popup names the pack title.
        assertTrue(Fx.closePopup(launcher).contains("Mon Pack"));

        // The title "Mon Pack" gives the folder Mon_Pack, the space turned into an underscore.
        Path folder = WEB.resolve("ResourcesPack/Mon_Pack");
        assertEquals("Un pack de test", json(folder.resolve("description.json")).get("description").getAsString());
        // The zip keeps its file name, while the image gets a name starting with "image" and
        // ending in .png.
        assertTrue(Files.exists(folder.resolve(zip.getName())));
        try (var files = Files.list(folder)) {
            assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith("image") && f.toString().endsWith(".png")));
        }

        Fx.click(launcher, ".closeButton");
        Fx.find(launcher, ".welcomeLabel");
        Fx.click(launcher, ".resourcesButton");
        // The resources page lists the pack by its folder name.
        Fx.waitUntil("the uploaded pack listed", () -> {
            GridPane grid = (GridPane) Fx.lookup(launcher, ".gridPane");
            return grid != null && grid.lookupAll(".label").stream().anyMatch(n -> "Mon_Pack".equals(((Label) n).getText()));
        });
        assertFalse(Fx.hasPopup(launcher));
    }

    /**
     * getDeclaredField searches only the object's own class, not its superclasses.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
