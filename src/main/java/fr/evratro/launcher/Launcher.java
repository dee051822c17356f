/*
 * Starts the launcher and carries it from startup to game exit. init reads the arguments,
 * registers the three game instances, starts a shuffled music playlist on its own thread and
 * builds the UI on a shared pool. The UI shows the home page when stored tokens can be refreshed
 * and the login page otherwise. downloadInstance queues an update job; when it finishes with
 * nothing left to download, launch runs the game, relays its error output and calls exitLauncher.
 * Mute and volume are stored in user Preferences, and the constructor publishes the object through
 * the static instance.
 */
package fr.evratro.launcher;

import fr.evratro.launcher.files.EnumInstance;
import fr.evratro.launcher.files.FileManager;
import fr.evratro.launcher.files.Instance;
import fr.evratro.launcher.run.GameRunner;
import fr.evratro.launcher.ui.PanelManager;
import fr.evratro.launcher.ui.panels.pages.home.HomePanel;
import fr.evratro.launcher.ui.panels.pages.login.LoginPanel;
import fr.evratro.launcher.updater.DownloadJob;
import fr.evratro.launcher.updater.DownloadListener;
import fr.evratro.launcher.updater.DownloadManager;
import fr.evratro.launcher.updater.Updater;
import fr.evratro.launcher.utils.CryptageUrl;
import fr.evratro.launcher.utils.Logger;
import fr.evratro.launcher.utils.ProcessLogManager;
import fr.evratro.launcher.utils.Util;
import fr.litarvan.openauth.microsoft.MicrosoftAuthResult;
import fr.litarvan.openauth.microsoft.MicrosoftAuthenticationException;
import fr.litarvan.openauth.microsoft.MicrosoftAuthenticator;
import fr.theshark34.openlauncherlib.minecraft.AuthInfos;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.stage.Stage;

import javax.swing.JOptionPane;

public class Launcher implements DownloadListener {

    /**
     * Set by the constructor, so it holds the most recently built Launcher and is null before one
     * exists.
     */
    public static Launcher instance;
    private PanelManager panelManager;

    private final GameRunner gameRunner;
    private final FileManager fileManager;
    private final Logger logger;
    private final Updater updater;
    /**
     * Replaced for every track, so toggleMute and setVolume only affect the track that is playing
     * when they are called.
     */
    private MediaPlayer mediaPlayer; // Lecteur unique pour les musiques
    private boolean isMuted; // État du son
    private int volume; // Volume de la musique

    private final Preferences preferences;

    /**
     * Stays null until isUserAlreadyLoggedIn succeeds or setAuthInfos is called.
     */
    private AuthInfos authInfos = null;
    private boolean devMode = false;
    private boolean useJavaCustom = false;

    private Thread downloadThread;

    // ExecutorService global pour centraliser la gestion des tâches
    private final ExecutorService globalExecutor = Executors.newCachedThreadPool();
    /**
     * Runs only setupMediaPlayer; actual playback is then moved onto the FX thread.
     */
    private final ExecutorService musicExecutorService = Executors.newSingleThreadExecutor();

    public Launcher() {
        // Published before the collaborators are built, and each of them receives this same
        // object.
        instance = this;
        this.gameRunner = new GameRunner(this);
        this.fileManager = new FileManager();
        this.logger = new Logger("Evratro-HunterZ-Launcher");
        this.updater = new Updater(this);

        // Préférences pour les réglages audio
        this.preferences = Preferences.userNodeForPackage(Launcher.class);
        loadPreferences();
    }

    private void loadPreferences() {
        this.isMuted = preferences.getBoolean("isMuted", false);
        this.volume = preferences.getInt("volume", 25); // Volume par défaut : 25%
    }

    /**
     * parseArgs must come first because logSystemInfo depends on devMode. The method returns at
     * once while music and UI start concurrently.
     */
    public void init(Stage stage, List<String> args) {
        this.parseArgs(args);
        this.logSystemInfo();
        this.registerInstance();

        // Configurer le MediaPlayer
        CompletableFuture.runAsync(this::setupMediaPlayer, musicExecutorService);

        // Centraliser l'exécution dans globalExecutor
        CompletableFuture.runAsync(() -> setup(stage), globalExecutor)
                .exceptionally(t -> {
                    // The exception passed here is a CompletionException wrapping the original, so
                    // the dialog shows the wrapped exception's toString rather than its bare
                    // message.
                    showErrorDialog(t);
                    return null;
                });
    }

    /**
     * Configure un lecteur multimédia pour diffuser toutes les musiques de la playlist.
     */
    private void setupMediaPlayer() {
        List<String> musicUrls = Arrays.asList(
                CryptageUrl.getMusicUrl() + "music-1.mp3",
                CryptageUrl.getMusicUrl() + "music-2.mp3",
                CryptageUrl.getMusicUrl() + "music-3.mp3",
                CryptageUrl.getMusicUrl() + "music-4.mp3",
                CryptageUrl.getMusicUrl() + "music-5.mp3",
                CryptageUrl.getMusicUrl() + "music-6.mp3",
                CryptageUrl.getMusicUrl() + "music-7.mp3",
                CryptageUrl.getMusicUrl() + "music-8.mp3",
                CryptageUrl.getMusicUrl() + "music-9.mp3",
                CryptageUrl.getMusicUrl() + "music-10.mp3",
                CryptageUrl.getMusicUrl() + "music-11.mp3",
                CryptageUrl.getMusicUrl() + "music-12.mp3"
        );

        playMusicWithPlaylist(musicUrls);
    }

    private void playMusicWithPlaylist(List<String> musicUrls) {
        PlaylistPlayer playlistPlayer = new PlaylistPlayer(musicUrls);
        // Media and MediaPlayer are created on the FX application thread, not on the music
        // executor.
        Platform.runLater(playlistPlayer::playNextTrack);
    }

    private class PlaylistPlayer {
        private final List<String> musicUrls;
        /**
         * Walks the shuffled copy once; playNextTrack replaces it at the end of each pass.
         */
        private Iterator<String> playlistIterator;
        /**
         * Tracks that failed to load in a row. Once the whole playlist has failed, the music stops
         * there instead of retrying it forever.
         */
        private int failedTracks;

        public PlaylistPlayer(List<String> musicUrls) {
            // Copying means shuffling never touches the caller's list.
            this.musicUrls = new ArrayList<>(musicUrls);
            Collections.shuffle(this.musicUrls); // Mélanger la playlist
            this.playlistIterator = this.musicUrls.iterator();
        }

        public void playNextTrack() {
            // At the end of a pass the list is reshuffled and restarted, so with 12 tracks the
            // 13th call begins a new random order and playback loops indefinitely.
            if (!playlistIterator.hasNext()) {
                // Recommencer la playlist si on atteint la fin
                Collections.shuffle(this.musicUrls); // Réordonner pour variété
                playlistIterator = this.musicUrls.iterator();
            }

            String trackUrl = playlistIterator.next();
            logger.log("Lecture de la musique depuis l'URL : " + trackUrl);

            try {
                if (mediaPlayer != null) {
                    // Only one track should sound at a time, so the previous player is stopped
                    // and released before a new one is created.
                    mediaPlayer.stop(); // Arrêter la musique précédente
                    mediaPlayer.dispose();
                }

                // A bad URL makes this constructor throw, which the catch below handles.
                Media media = new Media(trackUrl);
                mediaPlayer = new MediaPlayer(media);

                // Appliquer les réglages utilisateur
                mediaPlayer.setVolume(volume / 100.0);
                mediaPlayer.setMute(isMuted);

                // Jouer automatiquement la prochaine musique à la fin
                mediaPlayer.setOnEndOfMedia(this::playNextTrack);

                mediaPlayer.play();
                // Only a failure streak counts; one successful start resets it.
                failedTracks = 0;
            } catch (Exception e) {
                logger.log("Erreur lors de la lecture de la piste : " + trackUrl + " -> " + e.getMessage());

                // Passer à la prochaine musique en cas d'erreur, tant que toute la playlist n'a pas échoué
                if (++failedTracks < musicUrls.size()) {
                    playNextTrack();
                }
            }
        }
    }

    /**
     * Flips the flag, applies it to the current player if there is one and persists it.
     */
    public void toggleMute() {
        isMuted = !isMuted;
        if (mediaPlayer != null) {
            mediaPlayer.setMute(isMuted);
        }
        preferences.putBoolean("isMuted", isMuted);
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        // For example, 150 becomes 100 and -5 becomes 0; the player uses a 0 to 1 scale, so 40 is
        // applied as 0.4.
        this.volume = Math.max(0, Math.min(volume, 100)); // Contraint entre 0 et 100
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(this.volume / 100.0);
        }
        preferences.putInt("volume", this.volume);
    }

    private void parseArgs(List<String> args) {
        for (String arg : args) {
            if (arg == null) continue;
            // "--java=custom" sets the flag, while "--java" alone or "--java=default" does not;
            // the prefix test also accepts "--javaX=custom".
            if (arg.startsWith("--java")) {
                String[] javaUsed = arg.split("=");
                if (javaUsed.length > 1 && javaUsed[1].equals("custom")) {
                    useJavaCustom = true;
                }
            }
            // Any argument that starts with "--dev" enables dev mode, and it stays enabled
            // whatever follows.
            if (arg.startsWith("--dev")) {
                devMode = true;
                logger.log("Dev mod enabled !");
            }
        }
    }

    private void logSystemInfo() {
        // Only dev mode prints these details.
        if (!devMode) return;

        logger.log("Checking OS type and information: ");
        logger.log("Operating System: " + System.getProperty("os.name") + " (v" + System.getProperty("os.version") + ", " + System.getProperty("os.arch") + ")");

        long maxRam = Util.getMaximumRam();
        // Integer division applies: 8192 prints "8 GO", 6000 prints "5 GO" and 4096 prints "4096
        // MO".
        logger.log("Ram available: " + (maxRam > 4096 ? maxRam / 1024 + " GO" : maxRam + " MO"));
    }

    /**
     * downloadInstance and launch look up these three instances by the same enum names.
     */
    private void registerInstance() {
        fileManager.registerInstance(new Instance(fileManager, EnumInstance.MULTIPLAYER.getName()));
        fileManager.registerInstance(new Instance(fileManager, EnumInstance.SINGLEPLAYER.getName()));
        fileManager.registerInstance(new Instance(fileManager, EnumInstance.BUILDING.getName()));
    }

    /**
     * Runs on globalExecutor, so PanelManager is constructed there; its init and the choice of the
     * first page run later on the FX thread.
     */
    private void setup(Stage stage) {
        this.panelManager = new PanelManager(this, stage);

        Platform.runLater(() -> {
            panelManager.init();

            // The token refresh runs here on the FX thread and must succeed before authInfos is
            // read for the greeting.
            if (isUserAlreadyLoggedIn()) {
                logger.log("Hello " + authInfos.getUsername());
                panelManager.showPanel(new HomePanel());
            } else {
                panelManager.showPanel(new LoginPanel());
            }
        });
    }

    /**
     * Returns immediately. If the instance is unknown or the update fails, the error dialog is
     * shown and the returned future completes with that exception, so the page can be given back.
     */
    public CompletableFuture<Void> downloadInstance(String instanceName) {
        return CompletableFuture.runAsync(() -> {
            Instance instance = fileManager.getInstanceFromName(instanceName);

            if (instance == null) {
                // Thrown inside the async task, so it reaches whenComplete below instead of the
                // caller.
                throw new RuntimeException("Cannot download instance '" + instanceName + "' stopping the launcher");
            }

            updater.setFileDeleter(false);

            DownloadJob job = new DownloadJob(instanceName, this, this);
            job.setExecutorService(15);

            // The manager pairs the instance's source URL and root folder with the job; start then
            // processes what has been queued in the updater.
            DownloadManager manager = new DownloadManager(instance.getURLFromInstance(instance), job, instance.getRootFolder());
            updater.addJobToDownload(manager);
            updater.start();
        }, globalExecutor).whenComplete((unused, t) -> {
            if (t != null) {
                showErrorDialog(t);
            }
        });
    }

    /**
     * Both tokens must be present. The refresh token is exchanged for new tokens, which replace
     * the old ones in the configuration without being saved here, and the profile fills authInfos.
     * On an authentication failure both tokens are removed and the configuration is saved, so the
     * next start shows the login page.
     */
    public boolean isUserAlreadyLoggedIn() {
        String msAccessToken = fileManager.getLauncherConfiguration().get("msAccessToken");
        String msRefreshToken = fileManager.getLauncherConfiguration().get("msRefreshToken");

        if (msAccessToken != null && msRefreshToken != null) {
            try {
                MicrosoftAuthenticator authenticator = new MicrosoftAuthenticator();
                MicrosoftAuthResult result = authenticator.loginWithRefreshToken(msRefreshToken);

                fileManager.getLauncherConfiguration().set("msAccessToken", result.getAccessToken());
                fileManager.getLauncherConfiguration().set("msRefreshToken", result.getRefreshToken());

                setAuthInfos(new AuthInfos(result.getProfile().getName(), result.getAccessToken(),
                        result.getProfile().getId(), result.getXuid(), result.getClientId()));

                return true;
            } catch (MicrosoftAuthenticationException e) {
                fileManager.getLauncherConfiguration().remove("msAccessToken");
                fileManager.getLauncherConfiguration().remove("msRefreshToken");
                fileManager.getLauncherConfiguration().save();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Blocks the calling thread until the game process ends, then exits the whole launcher; any
     * failure is shown in a dialog instead.
     */
    private void launch(String instanceName) {
        Process process = null;
        try {
            Instance instance = fileManager.getInstanceFromName(instanceName);

            if (instance == null) {
                throw new RuntimeException("Instance '" + instanceName + "' Not found");
            }

            gameRunner.setInstance(instance);
            process = gameRunner.launch(instance);

            // Standard output is consumed by ProcessLogManager while this thread reads standard
            // error, so both streams are drained while the game runs.
            ProcessLogManager logManager = new ProcessLogManager(process.getInputStream());
            logManager.start();

            try (BufferedReader processErrorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                // lines() keeps reading until the error stream closes, normally when the game
                // exits, and waitFor then waits for the process to finish.
                processErrorReader.lines().forEach(logger::log);
                process.waitFor();
            }
            exitLauncher();
        } catch (Exception e) {
            e.printStackTrace();
            showErrorDialog(e);
        } finally {
            // On a failure after the start, this stops a game that is still running.
            if (process != null && process.isAlive()) {
                process.destroy();
            }
        }
    }

    /**
     * Stops both pools, interrupts the download thread if it is still alive and then ends the JVM
     * with status 0.
     */
    public void exitLauncher() {
        logger.log("Exit launcher");

        // Fermeture du pool pour musiques
        shutdownExecutor(musicExecutorService, "musicExecutorService");

        // Fermeture du pool global
        shutdownExecutor(globalExecutor, "globalExecutor");

        if (downloadThread != null && downloadThread.isAlive()) {
            downloadThread.interrupt();
        }
        System.exit(0);
    }

    /**
     * Ferme un ExecutorService en attendant sa terminaison.
     *
     * @param executor    Le service à fermer.
     * @param executorName Nom du service pour les logs.
     */
    private void shutdownExecutor(ExecutorService executor, String executorName) {
        // shutdownNow interrupts running tasks and drops queued ones. On a timeout or an
        // interruption this method only logs, so callers return within about five seconds and
        // exitLauncher always reaches System.exit.
        executor.shutdownNow();
        try {
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                logger.log(executorName + " did not terminate in time, forcing shutdown.");
            }
        } catch (InterruptedException e) {
            logger.log(executorName + " termination interrupted: " + e.getMessage());
        }
    }

    private void showErrorDialog(Throwable t) {
        t.printStackTrace();
        // The null parent centres the modal dialog on screen, and the calling thread waits until
        // it is dismissed.
        JOptionPane.showMessageDialog(null, t.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }

    @Override
    public void onDownloadJobFinished(DownloadJob downloadJob) {
        if (downloadThread != null) {
            downloadThread.interrupt();
        }

        if (updater.getNeedToDownload().isEmpty()) {
            launch(downloadJob.getName());
        }
    }

    @Override
    public void onDownloadJobProgressChanged(DownloadJob downloadJob) {}

    @Override
    public void onDownloadJobStarted(DownloadJob downloadJob) {
        System.out.println("Starting to download '" + downloadJob.getName() + "'");
    }

    public Logger getLogger() {
        return logger;
    }

    public AuthInfos getAuthInfos() {
        return authInfos;
    }

    /**
     * Returns null before any Launcher has been constructed.
     */
    public static Launcher getInstance() {
        return instance;
    }

    public FileManager getFileManager() {
        return fileManager;
    }

    public PanelManager getPanelManager() {
        return panelManager;
    }

    public boolean isDevMode() {
        return devMode;
    }

    public boolean isUseJavaCustom() {
        return useJavaCustom;
    }

    public boolean isMuted() {
        return isMuted;
    }

    /**
     * Also called internally after a successful token refresh; getAuthInfos returns whatever was
     * set last.
     */
    public void setAuthInfos(AuthInfos authInfos) {
        this.authInfos = authInfos;
    }
}
