package fr.evratro.launcher.updater;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.evratro.launcher.Launcher;
import fr.evratro.launcher.files.LibsManager;
import fr.evratro.launcher.updater.utils.ProgressBarHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Met à jour les instances en file d'attente. instance.json liste les fichiers de l'instance :
 * {"files": [{"path": "lib/x.jar", "hash": "<sha1>", "size": 123}, ...]}, chaque chemin étant
 * relatif au dossier de l'instance, sur le serveur comme sur le disque.
 */
public class Updater {

    private final Launcher launcher;
    /**
     * A concurrent queue, so instances can be added from another thread while start drains it.
     */
    private final Queue<DownloadManager> needToDownload = new ConcurrentLinkedQueue<>();
    /**
     * Off by default, so files that are not listed are kept.
     */
    private boolean fileDeleter = false;

    public Updater(Launcher launcher) {
        this.launcher = launcher;
    }

    /**
     * Quand il est actif, les fichiers du dossier de l'instance absents d'instance.json sont
     * supprimés.
     */
    public void setFileDeleter(boolean fileDeleter) {
        this.fileDeleter = fileDeleter;
    }

    public void addJobToDownload(DownloadManager manager) {
        needToDownload.add(manager);
    }

    public Queue<DownloadManager> getNeedToDownload() {
        return needToDownload;
    }

    /**
     * Chaque instance est retirée de la file avant que son job tourne, pour que la file soit vide
     * quand le dernier job annonce sa fin. Une instance dont instance.json est illisible arrête la
     * mise à jour sur une exception, sans lancer son job.
     */
    public void start() {
        DownloadManager manager;
        while ((manager = needToDownload.poll()) != null) {
            JsonObject instanceJson;
            try (InputStream in = new URL(manager.getUrl()).openStream()) {
                instanceJson = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (Exception e) {
                throw new IllegalStateException("Impossible de lire " + manager.getUrl(), e);
            }

            // The base keeps the trailing slash. For .../a/instance.json it is .../a/, so
            // lib/x.jar is fetched from .../a/lib/x.jar.
            String baseUrl = manager.getUrl().substring(0, manager.getUrl().lastIndexOf('/') + 1);
            LibsManager libsManager = launcher.getFileManager().getLibsManager();
            Set<File> listed = new HashSet<>();
            long totalBytes = 0;
            try {
                // files, path, hash and size must all be present. A missing one throws and stops
                // the whole update, while an I/O error only skips this instance.
                for (JsonElement element : instanceJson.getAsJsonArray("files")) {
                    JsonObject entry = element.getAsJsonObject();
                    String path = entry.get("path").getAsString();
                    String hash = entry.get("hash").getAsString();
                    long size = entry.get("size").getAsLong();
                    File file = new File(manager.getFolder(), path);
                    listed.add(file);

                    // A file that already matches its hash is only recorded in the cache. It is
                    // not fetched and adds nothing to totalBytes.
                    if (file.isFile() && hash.equals(getHash(file))) {
                        synchronized (libsManager) {
                            libsManager.addLibsInCache(hash, file);
                        }
                    } else {
                        manager.getJob().addFile(baseUrl + path, file, hash, size);
                        // totalBytes counts only the files still to fetch, which matches what the
                        // job adds to the counter by download or copy.
                        totalBytes += size;
                    }
                }
            } catch (IOException e) {
                launcher.getLogger().error("Impossible de vérifier les fichiers de " + manager.getJob().getName() + " : " + e.getMessage());
                continue;
            }

            // Runs after the whole listing, so every listed file is spared. Matching uses
            // File.equals, a path comparison, so getSubFiles must build paths the same way as new
            // File(folder, path). A file that cannot be deleted is kept without a message.
            if (fileDeleter) {
                for (File file : launcher.getFileManager().getSubFiles(manager.getFolder())) {
                    if (!listed.contains(file) && file.delete()) {
                        launcher.getLogger().log("Fichier supprimé : " + file);
                    }
                }
            }

            launcher.getLogger().log(manager.getJob().getFiles().size() + " fichier(s) à récupérer pour " + manager.getJob().getName());
            // Reset for each instance, so the bar covers the current instance only.
            ProgressBarHelper.reset(totalBytes);
            // Blocks until the job ends. An exception from it stops the loop, and the instances
            // still queued stay in the queue.
            manager.getJob().start();
        }
    }

    /**
     * Returns SHA-1 as 40 lowercase hex characters. The comparison with instance.json is exact, so
     * listed hashes must be lowercase too.
     */
    static String getHash(File file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            try (InputStream in = Files.newInputStream(file.toPath())) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected.
            throw new IllegalStateException(e);
        }
    }
}
