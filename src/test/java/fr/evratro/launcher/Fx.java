/*
 * Test helper that runs every JavaFX step on the FX application thread while the test thread
 * blocks with a timeout. call is the base: waitUntil polls a condition through it, find pairs
 * waitUntil with lookup, and closePopup and hasPopup read windows through it. click only posts its
 * work and returns at once, so callers follow it with find or waitUntil. startLauncher hides all
 * windows, silences the launcher it started last (the shared static current) and builds a new one.
 * signedIn adds a wiped game folder and a sign-in through the login page on top of that.
 */
package fr.evratro.launcher;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Drives the launcher's JavaFX pages from a test or a driver process: node look-ups, clicks,
 * popups, and a launcher signed in through the login page.
 */
public final class Fx {

    /**
     * The launcher the last startLauncher returned, null before the first start; the next start
     * reads it to dispose of its music player.
     */
    private static Launcher current;

    private Fx() {
    }

    public static void startPlatform() {
        try {
            // Platform.startup throws IllegalStateException when the toolkit already runs, so any
            // test may call this without knowing whether it is the first.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier test
        }
        // Keeps the FX runtime alive when closeWindows hides every window, so later runLater calls
        // still run.
        Platform.setImplicitExit(false);
    }

    /**
     * Blocks up to 20 seconds for the value; a thrown exception, a timeout or an interrupt all
     * become an AssertionError. Calling it from the FX thread itself would block that thread, so
     * the queued callable could not run before the timeout.
     */
    public static <T> T call(Callable<T> callable) {
        CompletableFuture<T> future = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                future.complete(callable.call());
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        try {
            return future.get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void waitUntil(String what, Callable<Boolean> condition) {
        // Gives up after 30 seconds and polls every 100 ms, but a single poll can itself wait up
        // to 20 seconds inside call.
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline) {
            // A null result counts as false.
            if (Boolean.TRUE.equals(call(condition))) {
                return;
            }
            sleep(100);
        }
        fail("Timed out waiting for: " + what);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The first showing node of the main window matching the CSS selector, after waiting for it. */
    public static Node find(Launcher launcher, String selector) {
        waitUntil(selector, () -> lookup(launcher, selector) != null);
        // Looks up again rather than reusing the value from the wait, so a node hidden between the
        // two steps yields null here.
        return call(() -> lookup(launcher, selector));
    }

    /**
     * Has to run on the FX thread, so callers go through call. The result is the first node in
     * lookupAll's order that is attached to a scene and whose own visible flag is set; it is null
     * when nothing matches.
     */
    public static Node lookup(Launcher launcher, String selector) {
        Set<Node> nodes = launcher.getPanelManager().getStage().getScene().getRoot().lookupAll(selector);
        return nodes.stream().filter(n -> n.getScene() != null && n.isVisible()).findFirst().orElse(null);
    }

    /** Clicks as a user does: the action of a button that has one, else a mouse click. */
    public static void click(Node node) {
        // Posted and not awaited, so the click may not have happened yet when this returns.
        Platform.runLater(() -> {
            // A button whose action is set fires that action; any other node, including a button
            // with no action set, gets the mouse event instead.
            if (node instanceof ButtonBase && ((ButtonBase) node).getOnAction() != null) {
                ((ButtonBase) node).fire();
            } else {
                // Primary button, one click and no modifier keys, marked as synthesized and not
                // still since the press, with coordinates 0 and no pick result.
                Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                        false, false, false, false, true, false, false, true, false, false, null));
            }
        });
    }

    public static void click(Launcher launcher, String selector) {
        click(find(launcher, selector));
    }

    /** Waits for a window other than the launcher's, closes it and returns the texts it showed. */
    public static String closePopup(Launcher launcher) {
        Stage main = launcher.getPanelManager().getStage();
        waitUntil("a popup", () -> popup(main) != null);
        return call(() -> {
            Window popup = popup(main);
            // Texts in depth-first order, parents before children; a label "A" above content "B"
            // gives "A | B".
            String text = texts(popup.getScene().getRoot()).stream().collect(Collectors.joining(" | "));
            ((Stage) popup).close();
            return text;
        });
    }

    public static boolean hasPopup(Launcher launcher) {
        return call(() -> popup(launcher.getPanelManager().getStage()) != null);
    }

    /**
     * The first showing Stage in getWindows order other than the main window; when several popups
     * are open, repeated closePopup calls close them one at a time.
     */
    private static Window popup(Stage main) {
        return Window.getWindows().stream().filter(w -> w != main && w.isShowing() && w instanceof Stage).findFirst().orElse(null);
    }

    private static List<String> texts(Node node) {
        List<String> texts = new ArrayList<>();
        if (node instanceof Labeled && ((Labeled) node).getText() != null) {
            texts.add(((Labeled) node).getText());
        }
        if (node instanceof DialogPane && ((DialogPane) node).getContentText() != null) {
            texts.add(((DialogPane) node).getContentText());
        }
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                texts.addAll(texts(child));
            }
        }
        return texts;
    }

    /** Starts a launcher as FxApplication does, on a new window, and waits for its first page. */
    public static Launcher startLauncher(String... args) {
        startPlatform();
        // Also hides the previous launcher's windows and popups, so popup sees only the new
        // launcher's windows.
        closeWindows();
        stopMusic(current);
        Launcher launcher = call(() -> {
            Launcher created = new Launcher();
            // A fresh Stage for each launcher, and the arguments are passed as an immutable list.
            created.init(new Stage(), List.of(args));
            return created;
        });
        current = launcher;
        // The login pane shows without a saved session and the welcome label shows with one;
        // either means the first page is up.
        waitUntil("the first page", () -> launcher.getPanelManager() != null
                && launcher.getPanelManager().getStage().isShowing()
                && (lookup(launcher, ".loginPane") != null || lookup(launcher, ".welcomeLabel") != null));
        return launcher;
    }

    /** A launcher started with no saved session, signed in as the given account from the login page. */
    public static Launcher signedIn(String account) {
        // Without a saved session the new launcher opens on the login page, which the click below
        // needs.
        resetGameDir();
        Launcher launcher = startLauncher();
        // Set before the click so the sign-in reads this account; SignInTest clears the same
        // property to make sign-in fail.
        System.setProperty("openauth.account", account);
        click(launcher, ".connexionButton");
        // The welcome label only appears once the sign-in has led to the home page.
        find(launcher, ".welcomeLabel");
        return launcher;
    }

    /** One launcher plays at a time, as when the previous one has exited. */
    private static void stopMusic(Launcher launcher) {
        if (launcher == null) {
            return;
        }
        call(() -> {
            // The player sits in a private field of Launcher, so it is read by reflection, on the
            // FX thread where the player lives.
            java.lang.reflect.Field field = Launcher.class.getDeclaredField("mediaPlayer");
            field.setAccessible(true);
            javafx.scene.media.MediaPlayer player = (javafx.scene.media.MediaPlayer) field.get(launcher);
            if (player != null) {
                // The end-of-media handler is removed first so the disposed player runs no handler
                // afterwards.
                player.setOnEndOfMedia(null);
                player.dispose();
            }
            return null;
        });
    }

    public static void closeWindows() {
        call(() -> {
            // Iterates over a copy because hiding a window removes it from the live window list.
            new ArrayList<>(Window.getWindows()).forEach(Window::hide);
            return null;
        });
    }

    public static File gameDir() {
        // Same folder name that GameLaunchTest resolves under its own temporary home.
        return new File(System.getProperty("user.home"), "Evratro-HunterZ");
    }

    public static void resetGameDir() {
        delete(gameDir().toPath());
    }

    public static void delete(Path path) {
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(path)) {
            // In reverse order a path sorts after its parent, so files and subfolders are deleted
            // before the folder that holds them.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
