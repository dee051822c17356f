/*
 * Signs in through Fx and moves through the pages with go, which waits each time for a node that
 * only the target page shows. Other tests check that the builder and admin buttons depend on the
 * signed-in name, that mute and volume reach the media player and survive a restart, and that an
 * unloadable playlist leaves no player. The playlist test builds Launcher's inner PlaylistPlayer
 * by reflection, without starting a launcher window.
 */
package fr.evratro.launcher.ui;

import fr.evratro.launcher.Fx;
import fr.evratro.launcher.Launcher;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import javafx.scene.control.Slider;
import javafx.scene.media.MediaPlayer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The home page as hub, the navigation among the pages, and the music settings.
 */
class HomeTest {

    /** Opens a page from the current one and waits for a node that only that page has. */
    private static void go(Launcher launcher, String button, String page) {
        // click returns before the page changes; the find below is what waits for it.
        Fx.click(launcher, button);
        Fx.find(launcher, page);
    }

    @Test
    void everyPageOpensFromTheHubAndLeadsBack() {
        Launcher launcher = Fx.signedIn("Evratro");

        // Instance pages carry the other instances' buttons, so one instance leads to another
        // without passing through home.
        go(launcher, ".singlePlayerButton", ".playButton");
        go(launcher, ".multiplayerButton", ".singlePlayerButton");
        go(launcher, ".buildingButton", ".playButton");
        go(launcher, ".homeButton", ".welcomeLabel");
        go(launcher, ".buildingButton", ".multiplayerButton");
        go(launcher, ".partnerButton", ".partnerPane");
        go(launcher, ".closeButton", ".welcomeLabel");
        go(launcher, ".settingsButton", ".settingsPane");
        go(launcher, ".closeButton", ".welcomeLabel");
        // The resources page is recognised by its .buttonPage node.
        go(launcher, ".resourcesButton", ".buttonPage");
        go(launcher, ".closeButton", ".welcomeLabel");
        go(launcher, ".adminButton", ".newsButtonPane");
        // The admin part has two pages: next leads to the upload page and back returns to the news
        // page.
        go(launcher, ".nextPageButton", ".uploadButton");
        go(launcher, ".backButton", ".newsButtonPane");
        go(launcher, ".closeButton", ".welcomeLabel");
        go(launcher, ".multiplayerButton", ".playButton");
        // Settings also opens from an instance page, not only from home.
        go(launcher, ".settingsButton", ".settingsPane");
    }

    @Test
    void builderAndAdminButtonsShowOnlyForListedNames() {
        Launcher listed = Fx.signedIn("Evratro");
        Fx.find(listed, ".buildingButton");
        Fx.find(listed, ".adminButton");

        // signedIn wipes the game folder again, so this second launcher does not reuse the first
        // session.
        Launcher other = Fx.signedIn("Visiteur");
        Fx.find(other, ".logoutButton");
        // An absence cannot be waited for, so the page gets a fixed time to add buttons before the
        // check; the same holds on the instance page below.
        Fx.sleep(1500);
        assertNull(Fx.lookup(other, ".buildingButton"));
        assertNull(Fx.lookup(other, ".adminButton"));
        Fx.click(other, ".singlePlayerButton");
        Fx.find(other, ".playButton");
        Fx.sleep(1500);
        assertNull(Fx.lookup(other, ".buildingButton"));
        assertNull(Fx.lookup(other, ".adminButton"));
    }

    @Test
    void muteAndVolumeApplyToTheMusicAndAreKeptAfterRestart() throws Exception {
        Launcher launcher = Fx.signedIn("Evratro");
        // The starting mute state is whatever the shared game folder holds, so every check is
        // relative to it.
        boolean muted = launcher.isMuted();
        // The player must exist and play before its mute flag is compared.
        Fx.waitUntil("the music", () -> player(launcher) != null && player(launcher).getStatus() == MediaPlayer.Status.PLAYING);

        Fx.click(launcher, ".muteButton");
        Fx.waitUntil("mute toggled", () -> launcher.isMuted() != muted);
        assertEquals(!muted, Fx.call(() -> player(launcher).isMute()));
        Slider slider = (Slider) Fx.find(launcher, ".volumeSlider");
        Fx.call(() -> {
            // Set on the FX thread; a volume of 60 out of 100 becomes 0.6 on the player.
            slider.setValue(60);
            return null;
        });
        assertEquals(60, launcher.getVolume());
        assertEquals(0.6, Fx.call(() -> player(launcher).getVolume()), 0.001);

        // A new launcher in the same game folder has to read back the saved mute state and volume.
        Launcher restarted = Fx.startLauncher();
        assertEquals(!muted, restarted.isMuted());
        assertEquals(60, restarted.getVolume());
        assertEquals(60.0, ((Slider) Fx.find(restarted, ".volumeSlider")).getValue());

        // Values are clamped to 0 to 100: 150 reads back as 100 and -5 as 0.
        restarted.setVolume(150);
        assertEquals(100, restarted.getVolume());
        restarted.setVolume(-5);
        assertEquals(0, restarted.getVolume());
        // Toggling back means the next start sees the original mute state again.
        restarted.toggleMute();
        assertEquals(muted, Fx.startLauncher().isMuted());
    }

    @Test
    void aPlaylistThatCannotBeLoadedAtAllStopsAfterOnePass() throws Exception {
        Fx.startPlatform();
        Launcher launcher = new Launcher();
        Class<?> playlist = Class.forName(Launcher.class.getName() + "$PlaylistPlayer");
        // An inner class constructor takes its outer Launcher first, hence Launcher.class before
        // List.class.
        Constructor<?> constructor = playlist.getDeclaredConstructor(Launcher.class, List.class);
        constructor.setAccessible(true);
        // The test expects neither of these names to load.
        Object player = constructor.newInstance(launcher, List.of("music-1.mp3", "music-2.mp3"));
        Method playNextTrack = playlist.getDeclaredMethod("playNextTrack");
        playNextTrack.setAccessible(true);

        // Runs on the FX thread, where media players are made.
        Fx.call(() -> playNextTrack.invoke(player));
        assertNull(player(launcher));
    }

    /**
     * Private field read by reflection; null while no player is set.
     */
    private static MediaPlayer player(Launcher launcher) throws Exception {
        Field field = Launcher.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(launcher);
    }
}
