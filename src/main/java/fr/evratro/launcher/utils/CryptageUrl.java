/*
 * Exposes launcher settings as static getters over settings.properties, which is read once from
 * the classpath root when the class is first used. Each getter returns the value of one fixed key.
 * A getter's name and its key can differ, as with getAdminUrl, which reads sftp.admin.dir.
 */
package fr.evratro.launcher.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Adresses, liens et accès du launcher, lus tels quels dans settings.properties.
 */
public class CryptageUrl {

    private static final Properties SETTINGS = new Properties();

    static {
        // A missing resource gives a null stream, which makes the reader constructor throw and
        // class initialisation fail.
        try (InputStream in = CryptageUrl.class.getResourceAsStream("/settings.properties")) {
            SETTINGS.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A failed static initialiser makes this first use throw, and every later use of the
            // class then fails with NoClassDefFoundError.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * An absent key yields null, and each getter passes that null straight to its caller.
     */
    private static String get(String key) {
        return SETTINGS.getProperty(key);
    }

    public static String getUpdaterUrl() { return get("updater.url"); }
    public static String getMusicUrl() { return get("music.url"); }
    public static String getDownloadUrl() { return get("download.url"); }
    /**
     * HomePanel reads these two list URLs as one username per line.
     */
    public static String getUserBuilderUrl() { return get("builder.list"); }
    public static String getAdminList() { return get("admin.list"); }

    public static String getIconEvratro() { return get("icon.evratro"); }
    /**
     * The logo values are used as image URLs, as HomePanel does with the player logos.
     */
    public static String getSinglePlayerLogo() { return get("logo.singleplayer"); }
    public static String getMultiplayerLogo() { return get("logo.multiplayer"); }
    public static String getBuilderLogo() { return get("logo.builder"); }
    public static String getGenkaiLogo() { return get("logo.genkai"); }
    public static String getHcuLogo() { return get("logo.hcu"); }

    public static String getEvratroWeb() { return get("evratro.web"); }
    public static String getEvratroYoutube() { return get("evratro.youtube"); }
    public static String getEvratroInstagram() { return get("evratro.instagram"); }
    public static String getEvratroX() { return get("evratro.x"); }
    public static String getGenkaiWeb() { return get("genkai.web"); }
    public static String getGenkaiYoutube() { return get("genkai.youtube"); }
    public static String getGenkaiInstagram() { return get("genkai.instagram"); }
    public static String getGenkaiX() { return get("genkai.x"); }
    public static String getHcuYoutube() { return get("hcu.youtube"); }
    public static String getHcuInstagram() { return get("hcu.instagram"); }
    public static String getHcuX() { return get("hcu.x"); }

    public static String getHost() { return get("sftp.host"); }
    /**
     * The port is returned as text, so callers have to parse it.
     */
    public static String getPort() { return get("sftp.port"); }
    public static String getUser() { return get("sftp.user"); }
    public static String getPassWord() { return get("sftp.password"); }
    public static String getAdminUrl() { return get("sftp.admin.dir"); }
    public static String getUpload() { return get("sftp.upload.dir"); }
}
