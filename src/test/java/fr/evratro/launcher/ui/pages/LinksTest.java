/*
 * Checks that each social link button passes the right URL to the system browser launcher, by
 * counting lines in the log file named by XDG_OPEN_LOG. The login page's four glyph icons are
 * clicked in turn and compared with the Evratro URLs from CryptageUrl. Then a signed-in launcher's
 * partner pane is opened and each .genkaiButton is clicked, expecting the seven partner URLs in
 * order. opened() waits for each click's line before the next click, so the recorded order is the
 * click order.
 */
package fr.evratro.launcher.ui.pages;

import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIconView;

import fr.evratro.launcher.Fx;
import fr.evratro.launcher.Launcher;
import fr.evratro.launcher.utils.CryptageUrl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Each link button hands its URL to the browser (stubs/bin/xdg-open, which records it).
 */
class LinksTest {

    /**
     * Path.of throws NullPointerException if XDG_OPEN_LOG is unset, so class initialisation fails
     * before any test runs.
     */
    private static final Path BROWSER_LOG = Path.of(System.getenv("XDG_OPEN_LOG"));

    private static List<String> opened(int count) {
        // Waits for at least count lines, not exactly count, so an extra URL only shows up in the
        // final list comparison. Files.exists comes first because the log is deleted before each
        // phase.
        Fx.waitUntil(count + " URLs opened", () -> Files.exists(BROWSER_LOG) && Files.readAllLines(BROWSER_LOG).size() >= count);
        return Fx.call(() -> Files.readAllLines(BROWSER_LOG));
    }

    @Test
    void loginAndPartnerLinksOpenTheirUrls() throws Exception {
        // Starting from no log makes the first click the first line.
        Files.deleteIfExists(BROWSER_LOG);
        Fx.resetGameDir();
        Launcher launcher = Fx.startLauncher();
        for (String glyph : List.of("WEB", "YOUTUBE_PLAY", "INSTAGRAM", "TWITTER")) {
            // Clicks the first icon in the whole scene with that glyph name; orElseThrow fails the
            // test if none exists.
            Fx.click(Fx.call(() -> launcher.getPanelManager().getStage().getScene().getRoot().lookupAll("*").stream()
                    .filter(n -> n instanceof MaterialDesignIconView && glyph.equals(((MaterialDesignIconView) n).getGlyphName()))
                    .findFirst().orElseThrow()));
            // indexOf plus one gives 1 for WEB up to 4 for TWITTER.
            opened(List.of("WEB", "YOUTUBE_PLAY", "INSTAGRAM", "TWITTER").indexOf(glyph) + 1);
        }
        assertEquals(List.of(CryptageUrl.getEvratroWeb(), CryptageUrl.getEvratroYoutube(), CryptageUrl.getEvratroInstagram(),
                CryptageUrl.getEvratroX()), opened(4));

        // Files.delete is safe here because four lines were just read, and the partner clicks then
        // count from 1 again.
        Files.delete(BROWSER_LOG);
        Launcher signedIn = Fx.signedIn("Evratro");
        Fx.click(signedIn, ".partnerButton");
        Fx.find(signedIn, ".partnerPane");
        List<Node> buttons = Fx.call(() -> signedIn.getPanelManager().getStage().getScene().getRoot().lookupAll(".genkaiButton")
                .stream().collect(Collectors.toList()));
        // The loop clicks whatever buttons exist in scene order; the seven-URL comparison below
        // pins both their number and order.
        for (int i = 0; i < buttons.size(); i++) {
            Fx.click(buttons.get(i));
            opened(i + 1);
        }
        assertEquals(List.of(CryptageUrl.getGenkaiWeb(), CryptageUrl.getGenkaiYoutube(), CryptageUrl.getGenkaiInstagram(),
                CryptageUrl.getGenkaiX(), CryptageUrl.getHcuYoutube(), CryptageUrl.getHcuInstagram(), CryptageUrl.getHcuX()), opened(7));
    }
}
