/*
 * Sign-in, the next start and log-out are driven through Fx, and the saved session is checked in
 * the configuration of the shared game folder. A cleared openauth.account property makes sign-in
 * fail, and fake saved tokens make the refresh at start-up fail.
 */
package fr.evratro.launcher.ui;

import fr.evratro.launcher.Fx;
import fr.evratro.launcher.Launcher;
import fr.evratro.launcher.files.LauncherConfiguration;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Sign-in from the login page, the automatic sign-in of the next start, and log-out.
 */
class SignInTest {

    /**
     * Built anew for every check from the folder the launcher saves into.
     */
    private static LauncherConfiguration savedConfiguration() {
        return new LauncherConfiguration(Fx.gameDir());
    }

    @Test
    void signInSavesTokensAndNextStartGoesStraightHome() {
        Launcher launcher = Fx.signedIn("Evratro");
        assertEquals("Evratro", launcher.getAuthInfos().getUsername());
        assertNotNull(savedConfiguration().get("msAccessToken"));
        assertNotNull(savedConfiguration().get("msRefreshToken"));

        // With saved tokens the restart skips the login page and goes home.
        Launcher restarted = Fx.startLauncher();
        assertNotNull(Fx.lookup(restarted, ".welcomeLabel"));
        assertEquals("Evratro", restarted.getAuthInfos().getUsername());
    }

    @Test
    void failedSignInShowsTheErrorAndStaysOnLoginPage() {
        Fx.resetGameDir();
        Launcher launcher = Fx.startLauncher();
        // Without the account property the sign-in is refused.
        System.clearProperty("openauth.account");
        Fx.click(launcher, ".connexionButton");

        assertTrue(Fx.closePopup(launcher).contains("Connexion refusée"));
        assertNotNull(Fx.lookup(launcher, ".loginPane"));
        assertNull(savedConfiguration().get("msRefreshToken"));
    }

    @Test
    void refusedRefreshTokenIsRemovedAndLoginPageShows() {
        Fx.resetGameDir();
        // The folder is made first so the fake tokens can be saved into it.
        Fx.gameDir().mkdirs();
        LauncherConfiguration configuration = savedConfiguration();
        configuration.set("msAccessToken", "not-issued");
        configuration.set("msRefreshToken", "not-issued");
        configuration.save();

        // At start the refresh of these tokens is refused: the launcher deletes both and shows the
        // login page.
        Launcher launcher = Fx.startLauncher();
        assertNotNull(Fx.lookup(launcher, ".loginPane"));
        assertNull(savedConfiguration().get("msAccessToken"));
        assertNull(savedConfiguration().get("msRefreshToken"));
    }

    @Test
    void logOutFromHomeAndFromAnInstancePageRemovesTheSession() {
        Launcher launcher = Fx.signedIn("Evratro");
        Fx.click(launcher, ".logoutButton");
        Fx.find(launcher, ".loginPane");
        assertNull(savedConfiguration().get("msRefreshToken"));
        // After log-out a restart finds no session and opens the login page.
        assertNotNull(Fx.lookup(Fx.startLauncher(), ".loginPane"));

        launcher = Fx.signedIn("Evratro");
        // The same log-out from an instance page must also delete the saved session.
        Fx.click(launcher, ".multiplayerButton");
        Fx.find(launcher, ".playButton");
        Fx.click(launcher, ".logoutButton");
        Fx.find(launcher, ".loginPane");
        assertNull(savedConfiguration().get("msRefreshToken"));
    }
}
