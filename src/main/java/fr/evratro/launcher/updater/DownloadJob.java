/*
 * Holds the files that Updater found missing or outdated for one instance and fetches them on a
 * fixed-size thread pool during start. Each fetch copies the file from a cached path with the same
 * hash or streams it from its URL. It then re-hashes the result, adds a match to the libs cache,
 * and updates ProgressBarHelper and the listener along the way.
 */
package fr.evratro.launcher.updater;

import fr.evratro.launcher.Launcher;
import fr.evratro.launcher.files.LibsManager;
import fr.evratro.launcher.updater.utils.ProgressBarHelper;
import fr.evratro.launcher.utils.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Les fichiers d'une instance à récupérer. Un fichier dont le hash est déjà en cache est copié,
 * les autres sont téléchargés ; chaque fichier bon entre dans le cache des libs.
 */
public class DownloadJob {

    private final String name;
    private final Launcher launcher;
    private final DownloadListener listener;
    private final List<DownloadEntry> files = new ArrayList<>();
    /**
     * The default of 1 fetches files one at a time, unless setExecutorService is called before
     * start.
     */
    private int threads = 1;
    private final AtomicInteger failed = new AtomicInteger();

    public DownloadJob(String name, Launcher launcher, DownloadListener listener) {
        this.name = name;
        this.launcher = launcher;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    /**
     * Nombre de fichiers récupérés en parallèle.
     */
    public void setExecutorService(int threads) {
        this.threads = threads;
    }

    void addFile(String url, File file, String hash, long size) {
        files.add(new DownloadEntry(url, file, hash, size));
    }

    List<DownloadEntry> getFiles() {
        return files;
    }

    /**
     * Bloque jusqu'à ce que tous les fichiers soient traités, puis prévient le listener, même
     * quand il n'y avait rien à récupérer. Un fichier qui n'a pas pu être récupéré arrête le job
     * sur une exception, sans fin annoncée.
     */
    void start() {
        listener.onDownloadJobStarted(this);
        ExecutorService executor = Executors.newFixedThreadPool(threads);
        for (DownloadEntry entry : files) {
            executor.submit(() -> {
                fetch(entry);
                // Reported from the worker thread after every file, whether or not the fetch
                // succeeded, so a listener updating UI is called off the JavaFX thread.
                listener.onDownloadJobProgressChanged(this);
            });
        }
        executor.shutdown();
        try {
            executor.awaitTermination(1, TimeUnit.HOURS);
        } catch (InterruptedException e) {
            // On interruption the remaining fetches are cancelled and the interrupt flag is
            // restored for the caller; neither the failure check nor the finish callback runs.
            executor.shutdownNow();
            Thread.currentThread().interrupt();
            return;
        }
        if (failed.get() > 0) {
            throw new IllegalStateException(failed.get() + " fichier(s) de " + name + " n'ont pas pu être récupérés");
        }
        listener.onDownloadJobFinished(this);
    }

    private void fetch(DownloadEntry entry) {
        LibsManager libsManager = launcher.getFileManager().getLibsManager();
        try {
            Util.checkFolder(entry.file.getParentFile());
            Path cached;
            // This is the same lock Updater takes, which keeps cache lookups and additions from
            // different threads apart.
            synchronized (libsManager) {
                cached = launcher.getFileManager().getPathFromHashFile(entry.hash);
            }
            // A cached path equal to the target is the very file being replaced, so that file is
            // downloaded instead of being copied onto itself.
            if (cached != null && !cached.equals(entry.file.toPath())) {
                Files.copy(cached, entry.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // A copy adds the listed size in one step, not the bytes actually written.
                ProgressBarHelper.addDownloadedBytes(entry.size);
            } else {
                download(entry);
            }

            // A hash mismatch is only logged and is not counted in failed, so it does not stop the
            // job; the file is simply kept out of the cache.
            if (entry.hash.equals(Updater.getHash(entry.file))) {
                synchronized (libsManager) {
                    libsManager.addLibsInCache(entry.hash, entry.file);
                }
            } else {
                launcher.getLogger().error("Mauvais hash pour " + entry.file + " (" + entry.url + ")");
            }
        } catch (IOException e) {
            failed.incrementAndGet();
            launcher.getLogger().error("Échec du téléchargement de " + entry.url + " : " + e.getMessage());
        }
    }

    private void download(DownloadEntry entry) throws IOException {
        // The target is created or truncated before any bytes arrive, so a failure partway through
        // leaves a partial file behind.
        try (InputStream in = new URL(entry.url).openStream();
             OutputStream out = Files.newOutputStream(entry.file.toPath())) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                // Progress grows per 8 KiB chunk, so a large file moves the bar while it
                // downloads.
                ProgressBarHelper.addDownloadedBytes(read);
            }
        }
    }

    static class DownloadEntry {
        final String url;
        final File file;
        final String hash;
        final long size;

        DownloadEntry(String url, File file, String hash, long size) {
            this.url = url;
            this.file = file;
            this.hash = hash;
            this.size = size;
        }
    }
}
