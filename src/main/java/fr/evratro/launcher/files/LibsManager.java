/*
 * Caches library files by hash in a HashMap. The first file stored for a hash is kept, and later
 * ones are only logged with both names.
 */
package fr.evratro.launcher.files;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class LibsManager {

    private final Map<String, File> libsMap = new HashMap<>();

    public void addLibsInCache(String hash, File lib) {
        if (!libsMap.containsKey(hash)) {
            libsMap.put(hash, lib);
        } else {
            System.out.println("'" + lib.getName() + "' is already in cache with hash '" + hash + "' and name '" + getLibFromHash(hash).getName() +
                    "'");
        }
    }

    public File getLibFromHash(String hash) {
        return libsMap.get(hash);
    }

    /**
     * Returns the map itself, so changes made through it alter the cache.
     */
    public Map<String, File> getLibsMap() {
        return libsMap;
    }
}
