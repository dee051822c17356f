/*
 * Start-up checks: a start with --dev prints system details to standard output and opens the login
 * page in an undecorated window. The top-bar icons, found by glyph name, maximise, restore and
 * minimise the window.
 */
package fr.evratro.launcher.ui;

import de.jensd.fx.glyphs.materialdesignicons.MaterialDesignIconView;

import fr.evratro.launcher.Fx;
import fr.evratro.launcher.Launcher;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javafx.scene.Node;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StartTest {

    @Test
    void devStartLogsSystemInfoAndShowsLoginPageUnderTopBar() {
        Fx.resetGameDir();
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Standard output is swapped before the start and restored in finally, even when the start
        // fails; the stream flushes itself.
        System.setOut(new PrintStream(captured, true));
        Launcher launcher;
        try {
            // The launcher starts on the FX thread, but System.out is shared by all threads, so
            // its prints still land in the buffer.
            launcher = Fx.startLauncher("--dev");
        } finally {
            System.setOut(out);
        }
        assertTrue(captured.toString().contains("Operating System: "), captured.toString());
        assertTrue(captured.toString().contains("Ram available: "));

        Stage stage = launcher.getPanelManager().getStage();
        assertEquals(StageStyle.UNDECORATED, stage.getStyle());
        assertEquals("Connexion", Fx.call(() -> ((javafx.scene.control.Button) Fx.lookup(launcher, ".connexionButton")).getText()));
    }

    @Test
    void topBarMaximisesRestoresAndMinimises() {
        Launcher launcher = Fx.startLauncher();
        Stage stage = launcher.getPanelManager().getStage();

        // The same maximise icon restores the window when clicked again.
        Fx.click(icon(launcher, "WINDOW_MAXIMIZE"));
        Fx.waitUntil("maximised", stage::isMaximized);
        // Gives the maximised state time to settle before the next click.
        Fx.sleep(500);
        Fx.click(icon(launcher, "WINDOW_MAXIMIZE"));
        Fx.waitUntil("restored", () -> !stage.isMaximized());
        assertFalse(stage.isIconified());
        Fx.click(icon(launcher, "WINDOW_MINIMIZE"));
        Fx.waitUntil("minimised", stage::isIconified);
    }

    private static Node icon(Launcher launcher, String glyph) {
        // Walks every node of the scene for a MaterialDesignIconView with this glyph name;
        // orElseThrow fails the test if there is none.
        return Fx.call(() -> launcher.getPanelManager().getStage().getScene().getRoot().lookupAll("*").stream()
                .filter(n -> n instanceof MaterialDesignIconView && glyph.equals(((MaterialDesignIconView) n).getGlyphName()))
                .findFirst().orElseThrow());
    }
}
