/*
 * Describes one game instance as a set of folders under the game directory: a root named after the
 * instance, plus its assets, libraries, Forge libraries, natives and client jar. Paths are fixed
 * at construction, either passed in or derived from the name, and the setters can replace them.
 * Folder getters pass the folder through Util.checkFolder before returning it, while getClient
 * returns its path unchecked.
 */
package fr.evratro.launcher.files;

import fr.evratro.launcher.utils.CryptageUrl;
import fr.evratro.launcher.utils.Util;

import java.io.File;

public class Instance {

    private final FileManager fileManager;
    private final String name;
    private final File rootFolder;
    private File assetsFolder;
    private File libFolder;
    private File forgeLibFolder;
    private File nativesFolder;
    private File client;

    /**
     * Only the root folder is derived here. The other paths are stored as given, and nothing
     * rejects null.
     */
    public Instance(FileManager fileManager, String name, File assetsFolder, File libFolder, File forgeLibFolder,
            File nativesFolder, File client) {
        this.fileManager = fileManager;
        this.name = name;
        this.rootFolder = new File(fileManager.createGameDir(), name);

        this.assetsFolder = assetsFolder;
        this.libFolder = libFolder;
        this.forgeLibFolder = forgeLibFolder;
        this.nativesFolder = nativesFolder;
        this.client = client;
    }

    /**
     * Derives every path from the name. For "Multiplayer" the libraries folder is
     * <gameDir>/Multiplayer/lib and the Forge one is <gameDir>/Multiplayer/libs. Each
     * createGameDir call prints the resolved directory again.
     */
    public Instance(FileManager fileManager, String name) {
        this.fileManager = fileManager;
        this.name = name;
        this.rootFolder = new File(fileManager.createGameDir(), name);
        this.assetsFolder = new File(fileManager.createGameDir(), name + File.separator + "assets");
        this.libFolder = new File(fileManager.createGameDir(), name + File.separator + "lib");
        this.forgeLibFolder = new File(fileManager.createGameDir(), name + File.separator + "libs");
        this.nativesFolder = new File(fileManager.createGameDir(), name + File.separator + "natives");
        this.client = new File(fileManager.createGameDir(), name + File.separator + "minecraft.jar");
    }

    /**
     * Builds the manifest URL from the argument's name, not this instance's. For an instance named
     * Building it is the updater URL followed by /Building/instance.json.
     */
    public String getURLFromInstance(Instance instance) {
        return CryptageUrl.getUpdaterUrl() + "/" + instance.getName() + "/instance.json";
    }

    public void setAssetsFolder(File assetsFolder) {
        this.assetsFolder = assetsFolder;
    }

    public void setLibFolder(File libFolder) {
        this.libFolder = libFolder;
    }

    public void setForgeLibFolder(File forgeLibFolder) {
        this.forgeLibFolder = forgeLibFolder;
    }

    public void setNativesFolder(File nativesFolder) {
        this.nativesFolder = nativesFolder;
    }

    public void setClient(File client) {
        this.client = client;
    }

    public FileManager getFileManager() {
        return fileManager;
    }

    public String getName() {
        return name;
    }

    /**
     * A failed check is only printed, and the same File is returned either way, so callers must
     * handle a folder that may not exist.
     */
    public File getRootFolder() {
        if (!Util.checkFolder(rootFolder)) {
            System.err.println("Cannot create root folder for instance '" + name + "'");
        }
        return rootFolder;
    }

    public File getAssetsFolder() {
        if (!Util.checkFolder(assetsFolder)) {
            System.err.println("Cannot create assets folder for instance '" + name + "'");
        }
        return assetsFolder;
    }

    public File getLibrariesFolder() {
        if (!Util.checkFolder(libFolder)) {
            System.err.println("Cannot create libraries folder for instance '" + name + "'");
        }
        return libFolder;
    }

    public File getForgeLibrariesFolder() {
        if (!Util.checkFolder(forgeLibFolder)) {
            System.err.println("Cannot create libraries folder for instance '" + name + "'");
        }
        return forgeLibFolder;
    }

    public File getNativesFolder() {
        if (!Util.checkFolder(nativesFolder)) {
            System.err.println("Cannot create natives folder for instance '" + name + "'");
        }
        return nativesFolder;
    }

    public File getClient() {
        return client;
    }
}
