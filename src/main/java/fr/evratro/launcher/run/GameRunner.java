/*
 * Builds the Java command line for an instance and starts the game as a separate process. launch
 * takes the RAM setting from the launcher configuration, the folders from the instance and the
 * credentials from the launcher. It assembles JVM options, a classpath and game arguments, then
 * starts the process and hides the launcher window. getJavaPath picks either the bundled runtime
 * or the current one.
 */
package fr.evratro.launcher.run;

import fr.evratro.launcher.Launcher;
import fr.evratro.launcher.files.Instance;
import fr.evratro.launcher.utils.LoggerColor;
import fr.evratro.launcher.utils.OperatingSystem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

public class GameRunner {

    private final Launcher launcher;
    private Instance instance;

    public GameRunner(Launcher launcher) {
        this.launcher = launcher;
    }

    public void setInstance(Instance instance) {
        this.instance = instance;
    }

    /**
     * Fails with IllegalStateException when instance is null, before any argument is built.
     */
    public Process launch(Instance instance) throws Exception {
        if (instance == null) {
            throw new IllegalStateException("Instance is not set.");
        }

        List<String> arguments = new ArrayList<>();

        // Java executable
        arguments.add(getJavaPath());

        arguments.add("-Xms1G");

        String ramConfig = launcher.getFileManager().getLauncherConfiguration().get("ram");

        // Strips the " Go" unit from the configured value, so "4 Go" gives -Xmx4G and a missing
        // setting gives -Xmx3G. Any other format goes into the flag unchanged.
        String maxHeapSize = (ramConfig != null ? ramConfig.replace(" Go", "").trim() : "3") + "G";
        arguments.add("-Xmx" + maxHeapSize);

        arguments.add("-XX:MetaspaceSize=256M");

        arguments.add("-Dfml.ignorePatchDiscrepancies=true");
        arguments.add("-Dfml.ignoreInvalidMinecraftCertificates=true");


        arguments.add("-Djava.library.path=" + instance.getNativesFolder().getAbsolutePath());

        // Routes the game's HTTP traffic through the fixed proxy host and port below.
        arguments.add("-Dhttp.proxyHost=betacraft.uk");
        arguments.add("-Dhttp.proxyPort=11707");


        // Classpath
        arguments.add("-cp");

        // Order sets lookup priority: every file under lib, then every file under libs, then the
        // jar. Each library entry is followed by the platform path separator, so the jar needs
        // none after it.
        StringBuilder classpath = new StringBuilder();
        // Ajouter les bibliothèques au classpath
        getSubFiles(instance.getLibrariesFolder()).forEach(file -> classpath.append(file.getAbsolutePath()).append(System.getProperty("path.separator")));
        getSubFiles(instance.getForgeLibrariesFolder()).forEach(file -> classpath.append(file.getAbsolutePath()).append(System.getProperty("path.separator")));


        // The jar is looked up by name in the root folder, not through getClient.
        File minecraftJar = new File(instance.getRootFolder(), "minecraft.jar");
        classpath.append(minecraftJar.getAbsolutePath());
        arguments.add(classpath.toString());

        // Main class
        arguments.add("net.minecraft.launchwrapper.Launch");

        // Minecraft arguments
        arguments.add(launcher.getAuthInfos().getUsername());
        // Recorded before the token is added, so it is the token's position in the list and can be
        // masked in the logged copy.
        int accessTokenIndex = arguments.size();
        arguments.add(launcher.getAuthInfos().getAccessToken());
        arguments.add(launcher.getAuthInfos().getUuid());
        arguments.add("--version=1.4.7");
        arguments.add("--tweakClass=net.minecraft.launchwrapper.VanillaTweaker");
        arguments.add("--gameDir=" + instance.getRootFolder().getAbsolutePath());
        // Ajoutez l'argument --assetsDir pour pointer vers le dossier des actifs
        arguments.add("--assetsDir=" + instance.getAssetsFolder().getAbsolutePath());
        arguments.add("--assetIndex=1.6");
        arguments.add("--userProperties={}");
        arguments.add("--userType=legacy");

        if (launcher.isDevMode()) {
            // Keep the access token out of the log
            List<String> loggedArguments = new ArrayList<>(arguments);
            loggedArguments.set(accessTokenIndex, "********");
            launcher.getLogger().log("arguments: " + loggedArguments, LoggerColor.CYAN);
            launcher.getLogger().log("classpath: " + classpath, LoggerColor.CYAN);
        }

        ProcessBuilder builder = new ProcessBuilder(arguments);
        // game location
        builder.directory(instance.getRootFolder());

        // Merging stderr into stdout lets the caller drain one stream. Removing _JAVA_OPTIONS
        // stops the JVM from picking up options set in the user's environment.
        builder.redirectErrorStream(true);
        builder.environment().remove("_JAVA_OPTIONS");

        try {
            Process p = builder.start();

            if (launcher.isDevMode()) {
                launcher.getLogger().log("Lancement du jeu en cours...");
            }

            // Stage changes must happen on the JavaFX application thread, so the hide is queued
            // there rather than done directly.
            Platform.runLater(() ->  launcher.getPanelManager().getStage().hide());

            // Return the process so the caller can manage it
            return p;
        } catch (Exception e) {
            // Any start failure is rethrown as IOException with the original message and that
            // exception's cause.
            throw new IOException(e.getMessage(), e.getCause());
        }
    }

    /**
     * Same recursive walk as FileManager.getSubFiles but without logging. A missing or unreadable
     * folder adds nothing to the classpath.
     */
    private List<File> getSubFiles(File directory) {
        List<File> files = new ArrayList<>();
        File[] fs = directory.listFiles();
        if (fs == null) {
            return files;
        }
        for (File f : fs) {
            if (f.isDirectory()) {
                files.addAll(getSubFiles(f));
            } else {
                files.add(f);
            }
        }
        return files;
    }

    /**
     * Returns the path whether or not the file exists. With the custom runtime it is
     * <gameDir>/launcher/java/bin/java, and otherwise it is java.home/bin/java. On Windows a w is
     * appended, giving javaw, which runs without a console window.
     */
    public String getJavaPath() {
        String javaBin = "bin" + File.separator + "java";
        File javaFile;

        if (launcher.isUseJavaCustom()) {
            // Construct the path to the custom Java installation
            javaFile = new File(launcher.getFileManager().createGameDir(), "launcher" + File.separator + "java" + File.separator + javaBin);

            // Append "w" if the operating system is Windows
            if (OperatingSystem.getCurrentPlatform() == OperatingSystem.WINDOWS) {
                javaFile = new File(javaFile.getAbsolutePath() + "w");
            }
        } else {
            // Construct the path to the default Java installation
            javaFile = new File(System.getProperty("java.home"), javaBin);

            // Append "w" if the operating system is Windows
            if (OperatingSystem.getCurrentPlatform() == OperatingSystem.WINDOWS) {
                javaFile = new File(javaFile.getAbsolutePath() + "w");
            }
        }

        return javaFile.getAbsolutePath();
    }

}
