package fr.evratro.launcher.utils;

public enum OperatingSystem {
    WINDOWS,
    MACOS,
    LINUX;

    /**
     * Tout système qui n'est ni Windows ni macOS est traité comme Linux.
     */
    public static OperatingSystem getCurrentPlatform() {
        // Matched by substring of the lowercased os.name, with Windows checked first.
        String osName = System.getProperty("os.name").toLowerCase();
        if (osName.contains("win")) {
            return WINDOWS;
        } else if (osName.contains("mac")) {
            return MACOS;
        }
        return LINUX;
    }
}
