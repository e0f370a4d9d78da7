// Stand-in for the Bukkit server API, which no reachable registry serves. Its main is the server's
// part: it loads the plug-in that plugin.yml names and hands it the lines typed on standard input.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class Bukkit {

    /** A line that the player NAME types in chat: "NAME: /command args". */
    private static final Pattern PLAYER_LINE = Pattern.compile("(\\w+): /(.*)");

    private static final CommandSender CONSOLE = new Console();

    private static JavaPlugin plugin;
    private static Set<String> commands;
    private static final Set<String> playerPermissions = new HashSet<>();

    /** Takes the plugins folder, else plugins in the working directory. */
    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        Map<String, Object> description = new Yaml().load(Bukkit.class.getResourceAsStream("/plugin.yml"));
        commands = ((Map<String, Object>) description.get("commands")).keySet();
        playerPermissions.clear();
        ((Map<String, Map<String, Object>>) description.get("permissions")).forEach((permission, settings) -> {
            if (Boolean.TRUE.equals(settings.get("default"))) {
                playerPermissions.add(permission);
            }
        });
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(new File(args.length > 0 ? args[0] : "plugins", (String) description.get("name")));
        plugin.onEnable();

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            Matcher chat = PLAYER_LINE.matcher(line);
            if (chat.matches()) {
                dispatchCommand(new OnlinePlayer(chat.group(1)), chat.group(2));
            } else {
                dispatchCommand(CONSOLE, line);
            }
        }
    }

    public static CommandSender getConsoleSender() {
        return CONSOLE;
    }

    /** Hands a command that plugin.yml declares to the plug-in; the game's own are only printed. */
    public static void dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        if (commands.contains(words[0])) {
            plugin.onCommand(sender, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length));
        } else {
            System.out.println("[game] " + commandLine);
        }
    }

    private static class Console implements CommandSender {

        public void sendMessage(String message) {
            System.out.println(message);
        }

        public boolean hasPermission(String permission) {
            return true;
        }

        public String getName() {
            return "CONSOLE";
        }
    }

    /** Has the permissions that plugin.yml gives every player, and no other. */
    private record OnlinePlayer(String name) implements Player {

        public void sendMessage(String message) {
            System.out.println("[" + name + "] " + message);
        }

        public boolean hasPermission(String permission) {
            return playerPermissions.contains(permission);
        }

        public String getName() {
            return name;
        }
    }
}
