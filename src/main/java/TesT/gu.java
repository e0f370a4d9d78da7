/*
 * Runs a server plugin that lets players redeem named codes, where each redemption makes the
 * console run stored reward commands. onCommand routes each command to one handler. Each handler
 * checks a permission, checks its arguments, then reads or edits the shared config field and
 * replies with a message template from that config. Codes live under "codes.<name>" with a "uses"
 * count and a "command" string. Each player's redemptions are recorded under
 * "usedCodes.<player>.<code>", so one player can redeem each code only once.
 */
package TesT;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class gu extends JavaPlugin {

    /**
     * Cached copy of the plugin configuration that every handler reads and writes. onEnable must
     * set it before any command arrives, and the reload handler must assign it again, or handlers
     * keep using the old object.
     */
    private FileConfiguration config;

    /**
     * The 62 characters that random codes are drawn from.
     */
    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz1234567890ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /**
     * Writes the bundled default config to disk when none exists yet, then caches the loaded
     * configuration, so the message keys are present on a first start.
     */
    @Override
    public void onEnable() {
        saveDefaultConfig();
        config = getConfig();
    }

    /**
     * Picks the handler by the command's registered name in lower case, not by the alias typed.
     * Unknown names return false, which makes the server show the command's usage. Every handler
     * returns true, even after it reports an error itself.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        switch (command.getName().toLowerCase()) {
            case "redeem":
                return handleRedeemCommand(sender, args);
            case "myredeemreload":
                return handleReloadCommand(sender);
            case "createcode":
                return handleCreateCodeCommand(sender, args);
            case "deletecode":
                return handleDeleteCodeCommand(sender, args);
            case "listcodes":
                return handleListCodesCommand(sender);
            case "setuses":
                return handleSetUsesCommand(sender, args);
            case "mrhelp":
                return handleHelpCommand(sender);
            case "createrandomcode":
                return handleCreateRandomCodeCommand(sender, args);
            default:
                return false;
        }
    }

    /**
     * Lists code names for senders holding "listcodes.use".
     */
    private boolean handleListCodesCommand(CommandSender sender) {
        if (!sender.hasPermission("listcodes.use")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("no_permission")));
            return true;
        }

        // Passing false returns only the direct children of "codes", so each entry is one code
        // name, not its "uses" or "command" sub-keys.
        Set<String> codes = config.getConfigurationSection("codes").getKeys(false);

        if (codes.isEmpty()) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&',config.getString("no_codes")));
            return true;
        }

        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("codes_header")));
        for (String code : codes) {
            sender.sendMessage("- " + code);
        }

        return true;
    }

    /**
     * Removes a whole code entry, including its uses count and reward.
     */
    private boolean handleDeleteCodeCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("deletecode.use")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&',config.getString("no_permission")));
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("deletecode_usage")));
            return true;
        }

        if (!config.isSet("codes." + args[0])) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("invalid_code")));
            return true;
        }

        // Setting a path to null removes it from the configuration. Only the codes entry goes. The
        // usedCodes records stay, so a player who redeemed a code of this name is still refused if
        // the code is created again.
        config.set("codes." + args[0], null);
        saveConfig();
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("code_deleted")));
        return true;
    }

    /**
     * Expects the code name first, then the uses count, then the reward words. At least two
     * arguments are required, and an empty reward is stored when there is no third.
     */
    private boolean handleCreateCodeCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("createcode.use")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("no_permission")));
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("createcode_usage")));
            return true;
        }

        String code = args[0];
        // Words from index 2 onward become one space-joined command. For example, "createcode VIP
        // 5 give %player% diamond 3" stores "give %player% diamond 3".
        String reward = String.join(" ", Arrays.copyOfRange(args, 2, args.length));

        if (config.isSet("codes." + code)) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("code_exists")));
            return true;
        }

        // The code must not already exist, and it is written only after parseInt succeeds, so a
        // bad count leaves the config unchanged.
        int usage;
        try {
            usage = Integer.parseInt(args[1]);
            config.set("codes." + code + ".uses", usage);
        } catch (Exception e) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("uses_invalid")));
            return true;
        }
        config.set("codes." + code + ".command", reward);
        saveConfig();
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("code_created")));
        return true;
    }

    /**
     * Only players may redeem. Checks run in order: permission, argument, the code exists, this
     * player has not redeemed it, uses are left.
     */
    private boolean handleRedeemCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&',config.getString("only_players")));
            return true;
        }

        Player player = (Player) sender;

        if (!player.hasPermission("redeem.use")) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&',config.getString("no_permission")));
            return true;
        }

        if (args.length < 1) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("redeem_usage")));
            return true;
        }

        if (!config.isSet("codes." + args[0])) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("invalid_code")));
            return true;
        }

        // Each player's record is keyed by the player's name, not their unique id.
        if (config.isSet("usedCodes." + player.getName() + "." + args[0])) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("already_redeemed")));
            return true;
        }

        String code = args[0];
        // A missing uses value reads as 0 and so counts as expired. With uses = 3, the stored
        // count drops to 2. With uses = -1, it stays -1.
        int uses = config.getInt("codes." + code + ".uses");

        // -1 means unlimited uses
        if (uses <= 0 && uses != -1) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("code_expired")));
            return true;
        }

        // The count is saved before the rewards run, so the use is spent even if a reward command
        // fails.
        if (uses != -1) {
            config.set("codes." + code + ".uses", uses - 1);
            saveConfig();
        }

        // The stored reward may hold several commands separated by newlines. Each one runs from
        // the console with %player% replaced by the redeemer's name.
        String rewards = config.getString("codes." + args[0] + ".command");

        String playerName = player.getName();
        for (String reward : rewards.split("\n")) {
            reward = reward.replace("%player%", playerName);
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), reward);
        }

        // The player is marked only after all rewards have been dispatched, and is blocked from
        // this code from then on.
        config.set("usedCodes." + player.getName() + "." + args[0], true);
        saveConfig();

        player.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("redeem_success")));
        return true;
    }

    /**
     * Re-reads config.yml from disk. If reloading throws, the error message is read from whichever
     * config object is cached at that moment.
     */
    private boolean handleReloadCommand(CommandSender sender) {
        if (!sender.hasPermission("myredeemreload.use")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("no_permission")));
            return true;
        }

        try {
            reloadConfig();
            // reloadConfig swaps in a new configuration object, so the field must be assigned
            // again to see the fresh values.
            config = getConfig();
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("reload_success")));
        } catch (Exception e) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("error_reload")));
        }

        return true;
    }

    /**
     * Sends each help template in a fixed order, with an empty line between entries but none after
     * the last.
     */
    private boolean handleHelpCommand(CommandSender sender) {
        if (!sender.hasPermission("mrhelp.use")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("no_permission")));
            return true;
        }

        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("help_header")));
        sender.sendMessage("");

        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("help_redeem")));
        sender.sendMessage("");

        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("help_listcodes")));
        sender.sendMessage("");

        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("help_createcode")));
        sender.sendMessage("");

        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("help_deletecode")));
        sender.sendMessage("");

        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("help_createrandomcode")));
        sender.sendMessage("");

        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("help_myredeemreload")));
        sender.sendMessage("");

        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("help_setuses")));
        
        return true;
    }

    /**
     * Like createcode, but the uses count comes first and the code name is generated. All later
     * words form the reward.
     */
    private boolean handleCreateRandomCodeCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("createrandomcode.use")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("no_permission")));
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("createrandomcode_usage")));
            return true;
        }

        // With "createrandomcode 1 say hi", the reward becomes "say hi".
        String rewards = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        
        String code;

        // Draws again until the name is not yet a key under codes, so an existing code is never
        // overwritten.
        do {
            code = generateRandomCode();
        } while (config.isSet("codes." + code));
        
        int usage;
        try {
            usage = Integer.parseInt(args[0]);
            config.set("codes." + code + ".uses", usage);
        } catch (Exception e) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("uses_invalid")));
            return true;
        }

        config.set("codes." + code + ".command", rewards);
        saveConfig();
        // The random_code template is used as a format string, with the new code as its only
        // argument, so the sender learns the generated name.
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&',String.format(config.getString("random_code"), code)));

        return true;
    }

    /**
     * Changes the uses count of an existing code. Any integer is accepted: -1 makes the code
     * unlimited, and 0 or any other negative number makes it expired.
     */
    private boolean handleSetUsesCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("set.uses")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("no_permission")));
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("setuses_usage")));
            return true;
        }

        String code = args[0];

        if (config.isSet("codes." + code)) {
            try {
                int usage = Integer.parseInt(args[1]);
                config.set("codes." + code + ".uses", usage);
                saveConfig();

                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("uses_changed")));
            } catch (Exception e) {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("uses_invalid")));
            }
        } else {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', config.getString("invalid_code")));
        }

        return true;
    }
    
    /**
     * Builds an 8-character string from ALPHABET using a new SecureRandom on each call. That gives
     * 62^8 possible codes.
     */
    private String generateRandomCode() {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        
        for (int i = 0; i < 8; i++) {
            int randomIndex = random.nextInt(ALPHABET.length());
            sb.append(ALPHABET.charAt(randomIndex));
        }

        return sb.toString();
    }

}
