package fr.evratro.launcher.utils;

/**
 * Écrit chaque message préfixé du nom du logger ; les erreurs partent en rouge sur la sortie
 * d'erreur.
 */
public class Logger {

    private final String name;

    public Logger(String name) {
        this.name = name;
    }

    public void log(String message) {
        System.out.println("[" + name + "] " + message);
    }

    public void log(String message, LoggerColor color) {
        // RESET follows the message so the colour does not spill into later console output.
        System.out.println(color.getCode() + "[" + name + "] " + message + LoggerColor.RESET);
    }

    /**
     * Errors go to stderr, so on a console they may interleave out of order with log lines.
     */
    public void error(String message) {
        System.err.println(LoggerColor.RED.getCode() + "[" + name + "] [ERROR] " + message + LoggerColor.RESET);
    }
}
