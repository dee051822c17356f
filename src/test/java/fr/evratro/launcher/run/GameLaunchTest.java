package fr.evratro.launcher.run;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.evratro.launcher.Fx;
import fr.evratro.launcher.Launcher;
import fr.evratro.launcher.PlayDriver;
import fr.evratro.launcher.files.LauncherConfiguration;

import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * "Jouer" on an instance page, in a launcher process of its own: update from the content
 * server, then the game stand-in starts and the launcher exits with it. A failed update runs in
 * this process, since no game starts.
 */
class GameLaunchTest {

    /**
     * A new folder per test method; as user.home of the child, it holds that run's game folder.
     */
    @TempDir
    Path home;

    private String play(String instanceButton, String... launcherArgs) throws Exception {
        // Seven fixed entries then the launcher arguments: java, user.home, account, -cp, class
        // path, driver class and instance button. play(".singlePlayerButton", "--dev") gives eight
        // entries.
        String[] command = new String[7 + launcherArgs.length];
        command[0] = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        command[1] = "-Duser.home=" + home;
        // The account the sign-in uses, passed as the same system property Fx.signedIn sets.
        command[2] = "-Dopenauth.account=Evratro";
        command[3] = "-cp";
        command[4] = System.getProperty("java.class.path");
        command[5] = PlayDriver.class.getName();
        command[6] = instanceButton;
        System.arraycopy(launcherArgs, 0, command, 7, launcherArgs.length);
        // Standard error is merged in so the log holds both streams.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reading until the stream ends comes before waitFor, so a child writing a lot never
        // blocks on a full pipe; by then it has normally exited.
        byte[] output = process.getInputStream().readAllBytes();
        assertTrue(process.waitFor(120, TimeUnit.SECONDS));
        String log = new String(output, StandardCharsets.UTF_8);
        // The whole log is the failure message.
        assertEquals(0, process.exitValue(), log);
        return log;
    }

    private File gameDir() {
        return home.resolve("Evratro-HunterZ").toFile();
    }

    @Test
    void playUpdatesEachInstanceThenRunsTheGameWithMaskedTokenInDevLog() throws Exception {
        // Pairs of a button style class and the folder name the instance gets under the game
        // folder.
        String[][] instances = {{".singlePlayerButton", "Singleplayer"}, {".multiplayerButton", "Multiplayer"}, {".buildingButton", "Building"}};
        for (String[] instance : instances) {
            String log = play(instance[0], "--dev");
            File root = new File(gameDir(), instance[1]);
            assertServedFilesPresent(instance[1], root);
            // With --dev the second argument, the token, shows as asterisks.
            assertTrue(log.contains("Game stand-in arguments: [Evratro, ********, "), log);
            assertTrue(log.contains("--gameDir=" + root), log);
            assertTrue(log.contains("--assetsDir=" + new File(root, "assets")), log);
            // No ram value is saved in this run's fresh folder, and the heap given is 3 GB.
            assertTrue(log.contains("-Xmx3G"), log);
            assertTrue(log.contains("arguments: [") && log.contains("Exit launcher"), log);
            // The token the child saved in the temporary game folder must not appear anywhere in
            // the log.
            String accessToken = new LauncherConfiguration(gameDir()).get("msAccessToken");
            assertFalse(log.contains(accessToken), "the access token is logged");
        }

        // A second run without --dev on files already fetched: nothing is left to download.
        String again = play(".singlePlayerButton");
        assertTrue(again.contains("0 fichier(s) à récupérer pour Singleplayer"), again);
        assertTrue(again.contains("Game stand-in arguments: [Evratro, "), again);
    }

    @Test
    void savedRamIsTheGameHeap() throws Exception {
        gameDir().mkdirs();
        LauncherConfiguration configuration = new LauncherConfiguration(gameDir());
        // The saved text, trailing space included, has to become -Xmx2G.
        configuration.set("ram", "2 Go ");
        configuration.save();

        String log = play(".multiplayerButton");
        assertTrue(log.contains("-Xmx2G"), log);
    }

    @Test
    void customJavaRunsTheGameFromTheGameFolder() throws Exception {
        // A POSIX shell script at launcher/java/bin/java in the game folder that prints a marker,
        // then runs the real java with the same arguments.
        Path java = gameDir().toPath().resolve("launcher/java/bin/java");
        Files.createDirectories(java.getParent());
        Files.writeString(java, "#!/bin/sh\necho \"custom java used\"\nexec \""
                + Path.of(System.getProperty("java.home"), "bin", "java") + "\" \"$@\"\n");
        java.toFile().setExecutable(true);

        // --java=custom makes the launcher use the script above.
        String log = play(".singlePlayerButton", "--java=custom");
        assertTrue(log.contains("custom java used"), log);
        assertTrue(log.contains("Game stand-in arguments: [Evratro, "), log);
    }

    @Test
    void aFailedUpdateShowsTheErrorAndGivesThePageBack() throws Exception {
        // With the served instance.json moved aside the update fails; the finally block moves it
        // back even when an assertion fails.
        Path served = Path.of("/tmp/evratro-stand-ins/web/Singleplayer/instance.json");
        Path aside = served.resolveSibling("instance.json.aside");
        Files.move(served, aside, StandardCopyOption.REPLACE_EXISTING);
        try {
            Launcher launcher = Fx.signedIn("Evratro");
            Fx.click(launcher, ".singlePlayerButton");
            Fx.click(launcher, ".playButton");

            long deadline = System.currentTimeMillis() + 30_000;
            Window dialog;
            // The error dialog is a Swing JDialog, an AWT window, so it is found through
            // java.awt.Window and not through JavaFX.
            while ((dialog = Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing()).findFirst().orElse(null)) == null) {
                assertTrue(System.currentTimeMillis() < deadline, "no error dialog");
                Fx.sleep(100);
            }
            assertEquals("Error", ((JDialog) dialog).getTitle());
            // Disposed on the Swing event thread, and awaited before the page checks.
            SwingUtilities.invokeAndWait(dialog::dispose);

            // The page counts as given back when the play button shows, the home button is enabled
            // again and the progress label is gone.
            Fx.waitUntil("the page given back", () -> Fx.lookup(launcher, ".playButton") != null
                    && !Fx.lookup(launcher, ".homeButton").isDisabled() && Fx.lookup(launcher, ".progressLabel") == null);
        } finally {
            Files.move(aside, served, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Each entry of the served files array must exist under root and its SHA-1 in lowercase hex
     * must equal the listed hash; the comparison is case-sensitive.
     */
    private static void assertServedFilesPresent(String instance, File root) throws Exception {
        JsonObject json;
        try (InputStream in = new URL("http://127.0.0.1:8765/" + instance + "/instance.json").openStream()) {
            json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (JsonElement element : json.getAsJsonArray("files")) {
            JsonObject entry = element.getAsJsonObject();
            File file = new File(root, entry.get("path").getAsString());
            assertTrue(file.isFile(), file + " missing");
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file.toPath())));
            assertEquals(entry.get("hash").getAsString(), hash, file.toString());
        }
    }
}
