/*
 * Process-wide byte counters for one download at a time. Updater calls reset with the job's total,
 * and DownloadJob worker threads add to the downloaded count concurrently, hence the atomics.
 */
package fr.evratro.launcher.updater.utils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Compteurs d'octets du téléchargement en cours, lus chaque seconde par les pages d'instance.
 */
public class ProgressBarHelper {

    private static final AtomicLong downloadedBytes = new AtomicLong();
    private static final AtomicLong totalBytesNeedToDownload = new AtomicLong();

    public static void reset(long totalBytes) {
        downloadedBytes.set(0);
        totalBytesNeedToDownload.set(totalBytes);
    }

    public static void addDownloadedBytes(long bytes) {
        downloadedBytes.addAndGet(bytes);
    }

    public static long getDownloadedBytes() {
        return downloadedBytes.get();
    }

    public static long getTotalBytesNeedToDownload() {
        return totalBytesNeedToDownload.get();
    }
}
