package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.entity.Player;

/**
 * stand-in server's console: args are the server folder, the plugin jar and optionally the
 * version. Reads join NAME, quit NAME, chat NAME TEXT and tick N until stop or the end of input,
 * and prints the log and every message a player receives
 */
public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        ConsoleHandler console = new ConsoleHandler();
        console.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                return "[" + record.getLevel() + "] [" + record.getLoggerName() + "] " + record.getMessage() + System.lineSeparator();
            }
        });
        root.addHandler(console);
        Server server = new Server(new File(args[0]), args.length > 2 ? args[2] : "1.16.5-R0.1-SNAPSHOT");
        server.loadPlugin(new File(args[1]));
        Map<String, Player> known = new LinkedHashMap<String, Player>();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            String[] words = line.trim().split(" ", 3);
            Player player = words.length > 1 ? known.get(words[1]) : null;
            if (words[0].equals("join") && words.length > 1) {
                known.put(words[1], server.join(words[1]));
            } else if (words[0].equals("quit") && player != null && player.isOnline()) {
                server.quit(player);
            } else if (words[0].equals("chat") && player != null && player.isOnline() && words.length > 2) {
                player.chat(words[2]);
            } else if (words[0].equals("tick") && words.length > 1) {
                server.tick(Integer.parseInt(words[1]));
            } else if (!words[0].isEmpty()) {
                System.out.println("usage: join NAME | quit NAME | chat NAME TEXT | tick N | stop");
            }
            for (Player each : known.values()) {
                for (String message : each.messages) {
                    System.out.println("[to " + each.getName() + "] " + message);
                }
                each.messages.clear();
            }
        }
        server.stop();
    }
}
