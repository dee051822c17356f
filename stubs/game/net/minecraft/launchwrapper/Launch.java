// Stand-in for the game: stubs/up builds it into each instance's served minecraft.jar.
// It prints what it was started with (the access token, second argument, masked) and exits 0.
package net.minecraft.launchwrapper;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Launch {
    public static void main(String[] args) {
        List<String> shown = new ArrayList<>(Arrays.asList(args));
        if (shown.size() > 1) {
            shown.set(1, "********");
        }
        System.out.println("Game stand-in java: " + System.getProperty("java.home"));
        System.out.println("Game stand-in JVM options: " + ManagementFactory.getRuntimeMXBean().getInputArguments());
        System.out.println("Game stand-in arguments: " + shown);
    }
}
