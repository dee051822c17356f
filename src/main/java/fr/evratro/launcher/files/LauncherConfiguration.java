/*
 * Holds launcher settings as key/value pairs loaded once, at construction, from
 * launcher.properties in the given game folder. get, set and remove change only the in-memory
 * Properties, and save rewrites the whole file from them in UTF-8.
 */
package fr.evratro.launcher.files;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Réglages du launcher (jetons, RAM...) en clé=valeur dans launcher.properties du dossier du jeu.
 * Les changements restent en mémoire jusqu'à save.
 */
public class LauncherConfiguration {

    private final File file;
    private final Properties properties = new Properties();

    public LauncherConfiguration(File gameDir) {
        this.file = new File(gameDir, "launcher.properties");
        // A missing file is not an error: the configuration starts empty, and save will try to
        // create the file.
        if (file.isFile()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException e) {
                System.err.println("Cannot read launcher configuration: " + e.getMessage());
            }
        }
    }

    public String get(String key) {
        return properties.getProperty(key);
    }

    public void set(String key, String value) {
        properties.setProperty(key, value);
    }

    public void remove(String key) {
        properties.remove(key);
    }

    public void save() {
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            properties.store(writer, "Evratro-HunterZ launcher");
        } catch (IOException e) {
            // A write failure is only printed, and the in-memory values stay as they are, so a
            // later save can try again.
            System.err.println("Cannot save launcher configuration: " + e.getMessage());
        }
    }
}
