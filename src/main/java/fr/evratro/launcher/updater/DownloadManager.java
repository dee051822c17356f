package fr.evratro.launcher.updater;

import java.io.File;

/**
 * Une instance à mettre à jour : l'URL de son instance.json, le job qui télécharge et le dossier
 * où ses fichiers vont.
 */
public class DownloadManager {

    private final String url;
    private final DownloadJob job;
    private final File folder;

    /**
     * folder is the root that the instance.json paths resolve against. job receives the files
     * still to fetch.
     */
    public DownloadManager(String url, DownloadJob job, File folder) {
        this.url = url;
        this.job = job;
        this.folder = folder;
    }

    public String getUrl() {
        return url;
    }

    public DownloadJob getJob() {
        return job;
    }

    public File getFolder() {
        return folder;
    }
}
