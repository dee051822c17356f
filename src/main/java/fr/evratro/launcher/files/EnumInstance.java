/*
 * Fixed set of instance kinds, each carrying the display name that getName returns.
 */
package fr.evratro.launcher.files;

public enum EnumInstance {
    MULTIPLAYER("Multiplayer"),
    SINGLEPLAYER("Singleplayer"),
    BUILDING("Building");

    private final String instanceName;

    EnumInstance(String instanceName) {
        this.instanceName = instanceName;
    }

    public String getName() {
        return instanceName;
    }
}
