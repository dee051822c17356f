package fr.evratro.launcher.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Thread qui recopie chaque ligne de la sortie du jeu dans le log du launcher, jusqu'à la
 * fermeture du flux.
 */
public class ProcessLogManager extends Thread {

    private final InputStream inputStream;
    private final Logger logger = new Logger("Minecraft");

    /**
     * Start this right after the process launches, because a full output pipe can block the game.
     */
    public ProcessLogManager(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    @Override
    public void run() {
        // Lines are decoded with the platform charset. End of stream, normally when the game
        // exits, ends the thread.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                logger.log(line);
            }
        } catch (IOException e) {
            logger.error("Lecture de la sortie du jeu interrompue : " + e.getMessage());
        }
    }
}
