/*
 * Callbacks a DownloadJob makes when it starts, after each file, and at the end.
 */
package fr.evratro.launcher.updater;

public interface DownloadListener {

    void onDownloadJobStarted(DownloadJob downloadJob);

    void onDownloadJobProgressChanged(DownloadJob downloadJob);

    void onDownloadJobFinished(DownloadJob downloadJob);
}
