// Stand-in for the Bukkit server API, which no reachable registry serves.
package org.bukkit.command;

public class Command {

    private final String name;

    public Command(String name) {
        this.name = name;
    }

    /** The name under which plugin.yml declares the command. */
    public String getName() {
        return name;
    }
}
