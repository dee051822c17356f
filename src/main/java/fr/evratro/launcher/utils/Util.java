package fr.evratro.launcher.utils;

import java.io.File;
import java.lang.management.ManagementFactory;

public class Util {

    /**
     * Mémoire maximale que la JVM du launcher peut utiliser, en Mo.
     */
    public static long getMaximumRam() {
        // Integer division truncates, so 1.9 Mo of headroom reads as 1.
        return Runtime.getRuntime().maxMemory() / (1024 * 1024);
    }

    /**
     * Mémoire physique totale de la machine, en Mo.
     */
    public static int getSystemRam() {
        // The cast needs the com.sun.management bean, which gives the machine's total memory;
        // another bean type throws ClassCastException.
        com.sun.management.OperatingSystemMXBean os =
                (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        return (int) (os.getTotalMemorySize() / (1024 * 1024));
    }

    /**
     * Crée le dossier s'il manque ; renvoie false seulement quand il n'existe pas et ne peut pas
     * être créé.
     */
    public static boolean checkFolder(File folder) {
        return folder.isDirectory() || folder.mkdirs();
    }

    /**
     * Taille lisible en unités de 1024 : 512 donne "512 B", 1536 donne "1.5 KB".
     */
    public static String convertBytesCount(long bytes) {
        // Below 1024 the log gives unit 0, and charAt(-1) would throw; negative counts also land
        // here.
        if (bytes < 1024) {
            return bytes + " B";
        }
        // Whole powers of 1024: 1536 gives unit 1 (K), 1048576 gives unit 2 (M).
        int unit = (int) (Math.log(bytes) / Math.log(1024));
        // Locale.ROOT keeps "1.5", never "1,5".
        return String.format(java.util.Locale.ROOT, "%.1f %sB", bytes / Math.pow(1024, unit), "KMGTPE".charAt(unit - 1));
    }
}
