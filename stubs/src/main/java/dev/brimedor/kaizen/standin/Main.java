// Stand-in for a Bukkit/Paper server's launcher: run it from the server folder; console lines are
// commands, and "stop" or the end of input stops the server.
package dev.brimedor.kaizen.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("").getAbsoluteFile());
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            server.dispatch(server.getConsoleSender(), line.trim());
        }
        server.stop();
        System.exit(0);
    }
}
