/*
 * ANSI escape codes for coloured console text; Logger puts getCode before a message and RESET
 * after it.
 */
package fr.evratro.launcher.utils;

/**
 * Codes ANSI des couleurs de la console.
 */
public enum LoggerColor {
    RED("\u001B[31m"),
    GREEN("\u001B[32m"),
    CYAN("\u001B[36m");

    public static final String RESET = "\u001B[0m";

    private final String code;

    LoggerColor(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
