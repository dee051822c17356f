package fr.evratro.launcher;

import java.util.Arrays;

import javafx.application.Application;

/**
 * Runs the launcher in its own process as a user does: signs in when the login page shows, opens
 * the instance page named by the first argument (a button's style class) and presses "Jouer".
 * The launcher exits the process when the game exits. Other arguments go to the launcher.
 */
public class PlayDriver {

    public static void main(String[] args) {
        // args[0] is the button's style class. With no arguments, copyOfRange(args, 1, 0) throws
        // IllegalArgumentException.
        String[] launcherArgs = Arrays.copyOfRange(args, 1, args.length);
        // launch blocks until the application exits, so it gets its own thread.
        new Thread(() -> Application.launch(FxApplication.class, launcherArgs)).start();
        long deadline = System.currentTimeMillis() + 30_000;
        while (Launcher.getInstance() == null || Launcher.getInstance().getPanelManager() == null) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("the launcher did not start");
            }
            Fx.sleep(100);
        }
        Launcher launcher = Launcher.getInstance();
        Fx.waitUntil("the first page", () -> Fx.lookup(launcher, ".loginPane") != null || Fx.lookup(launcher, ".welcomeLabel") != null);
        // With a saved session the home page shows directly and no sign-in is needed.
        if (Fx.call(() -> Fx.lookup(launcher, ".loginPane") != null)) {
            Fx.click(launcher, ".connexionButton");
        }
        Fx.find(launcher, ".welcomeLabel");
        Fx.click(launcher, args[0]);
        // main ends here; the process lives on until the launcher exits it.
        Fx.click(launcher, ".playButton");
    }
}
