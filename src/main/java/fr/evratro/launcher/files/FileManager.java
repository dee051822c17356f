/*
 * Resolves and creates the per-OS game directory, builds the launcher configuration from it, and
 * keeps an in-memory registry of instances plus a hash-keyed library cache. The constructor runs
 * setupFiles, so the configuration exists as soon as the object does. Instances and libraries
 * start empty and are filled through registerInstance and the LibsManager.
 */
package fr.evratro.launcher.files;

import fr.evratro.launcher.utils.OperatingSystem;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class FileManager {

    private LauncherConfiguration launcherConfiguration;
    private final List<Instance> instances = new ArrayList<>();
    private final LibsManager libsManager = new LibsManager();

    public FileManager() {
        setupFiles();
    }

    /**
     * Replaces any existing configuration with one rooted at a freshly resolved game directory.
     */
    public void setupFiles() {
        launcherConfiguration = new LauncherConfiguration(createGameDir());
    }

    /**
     * Each call recomputes the path, prints it and may create the directory, so repeated callers
     * log repeatedly. On Windows the folder name gets a leading dot under AppData\Roaming, while
     * macOS and other systems use no dot. If mkdirs fails, the error is only printed and the path
     * is still returned.
     */
    public File createGameDir() {
        String userHome = System.getProperty("user.home");
        String appName = "Evratro-HunterZ";
        File gameDir;

        OperatingSystem os = OperatingSystem.getCurrentPlatform();
        if (os == OperatingSystem.WINDOWS) {
            gameDir = new File(userHome + "\\AppData\\Roaming\\." + appName);
            System.out.println("Windows OS detected. Game directory set to: " + gameDir.getAbsolutePath());
        } else if (os == OperatingSystem.MACOS) {
            gameDir = new File(userHome + "/Library/Application Support/" + appName);
            System.out.println("MacOS detected. Game directory set to: " + gameDir.getAbsolutePath());
        } else {
            gameDir = new File(userHome + "/" + appName);
            System.out.println("Linux/Other OS detected. Game directory set to: " + gameDir.getAbsolutePath());
        }

        if (!gameDir.exists()) {
            boolean created = gameDir.mkdirs();
            if (created) {
                System.out.println("Game directory created successfully at: " + gameDir.getAbsolutePath());
            } else {
                System.err.println("Failed to create game directory at: " + gameDir.getAbsolutePath());
            }
        } else {
            System.out.println("Game directory already exists at: " + gameDir.getAbsolutePath());
        }
        return gameDir;
    }

    /**
     * Returns null both when no library is cached for the hash and when the cached entry no longer
     * exists or is not a regular file.
     */
    public Path getPathFromHashFile(String hash) {
        File lib = libsManager.getLibFromHash(hash);
        if (lib != null && lib.exists() && lib.isFile()) {
            System.out.println("Library found for hash " + hash + ": " + lib.getAbsolutePath());
            return lib.toPath();
        } else {
            System.err.println("No library found for hash: " + hash);
            return null;
        }
    }

    /**
     * Flattens the tree depth-first into regular files only, and directories themselves are never
     * added. listFiles returns null for a non-directory or an I/O error, which gives an empty list
     * for that branch.
     */
    public List<File> getSubFiles(File directory) {
        List<File> files = new ArrayList<>();
        File[] fs = directory.listFiles();
        if (fs == null) {
            System.err.println("files array is null for directory: " + directory.getAbsolutePath());
            return files;
        }
        for (File f : fs) {
            if (f.isDirectory()) {
                files.addAll(getSubFiles(f));
            } else {
                files.add(f);
            }
        }

        System.out.println("Total files found in directory " + directory.getAbsolutePath() + ": " + files.size());
        return files;
    }

    public void registerInstance(Instance instance) {
        instances.add(instance);
        System.out.println("Instance registered: " + instance.getName());
    }

    /**
     * Matching ignores case and returns the first registered match, because registerInstance
     * accepts duplicates. Returns null when nothing matches.
     */
    public Instance getInstanceFromName(String name) {
        for (Instance instance : instances) {
            if (instance.getName().equalsIgnoreCase(name)) {
                System.out.println("Instance found: " + name);
                return instance;
            }
        }
        System.err.println("No instance found with name: " + name);
        return null;
    }

    public LauncherConfiguration getLauncherConfiguration() {
        return launcherConfiguration;
    }

    public LibsManager getLibsManager() {
        return libsManager;
    }
}
