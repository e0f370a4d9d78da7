/*
 * Tests the redeem-code plug-in end to end by calling Bukkit.main with a temporary plugins folder,
 * feeding it typed lines through System.in and capturing what it prints to System.out as a list of
 * lines. Each run call makes a new plug-in instance, so codes carry over between runs in one test
 * only through the saved config.yml. Lines of the form "Name: /cmd" come from a player, whose
 * replies print with a "[Name] " prefix; other lines come from the console. Commands that
 * plugin.yml does not declare, such as rewards, print as "[game] ...".
 */
package TesT;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the plug-in in the stand-in server, as the README does, and types console and player lines. */
class guTest {

    /**
     * Expected messages keep the § colour codes exactly as the plug-in sends them.
     */
    private static final String CREATED = "§aCode created.";
    private static final String REDEEMED = "§aCode redeemed!";
    private static final String INVALID = "§cThat code does not exist.";
    private static final String USES_INVALID = "§cUses must be a whole number.";

    /**
     * A fresh folder per test, so each test starts with no config.yml and its first run writes the
     * default one.
     */
    @TempDir
    Path plugins;

    private Path configFile() {
        return plugins.resolve("RedeemCodes/config.yml");
    }

    private List<String> run(String... lines) throws Exception {
        return run(lines(lines));
    }

    /**
     * The trailing newline ends the last line; with no lines the stream holds one empty line,
     * which the server prints as a game command that no test checks.
     */
    private static InputStream lines(String... lines) {
        return new ByteArrayInputStream((String.join("\n", lines) + "\n").getBytes(UTF_8));
    }

    /**
     * System.in and System.out are swapped only for this call and restored in finally, so a
     * failing run does not leave later tests reading or writing these buffers.
     */
    private List<String> run(InputStream input) throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setIn(input);
        System.setOut(new PrintStream(printed, true, UTF_8));
        try {
            Bukkit.main(new String[] {plugins.toString()});
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return printed.toString(UTF_8).lines().toList();
    }

    /** Input that writes config.yml by hand when the server reads up to it. */
    private InputStream handEdit(String text) {
        // Writes the file on its first read and then reports end of stream, so a
        // SequenceInputStream moves straight on to the next part; the test relies on the server
        // having handled the lines before this part by then.
        return new InputStream() {
            @Override
            public int read() throws IOException {
                Files.writeString(configFile(), text);
                return -1;
            }
        };
    }

    @Test
    void firstStartWritesDefaultConfigAndCodesSurviveRestart() throws Exception {
        run();
        // A byte-for-byte match shows that the default file is copied from the bundled resource,
        // not rewritten.
        try (InputStream bundled = gu.class.getResourceAsStream("/config.yml")) {
            assertEquals(new String(bundled.readAllBytes(), UTF_8), Files.readString(configFile()));
        }
        // The create and the redeem happen in separate runs, so redeeming A proves the code was
        // saved.
        run("createcode A 1 say %player%");
        assertEquals(List.of("[game] say Steve", "[Steve] " + REDEEMED), run("Steve: /redeem A"));
    }

    @Test
    void redeemRunsRewardOncePerPlayerUntilUsesRunOut() throws Exception {
        // Steve's second try is refused as a repeat, not for uses; after Steve and Alex the 2 uses
        // are gone, so Bob is refused.
        assertEquals(List.of(CREATED,
                "[game] give Steve diamond 1", "[Steve] " + REDEEMED,
                "[Steve] §cYou have already redeemed this code.",
                "[game] give Alex diamond 1", "[Alex] " + REDEEMED,
                "[Bob] §cThis code has no uses left."),
                run("createcode W 2 give %player% diamond 1",
                        "Steve: /redeem W", "Steve: /redeem W", "Alex: /redeem W", "Bob: /redeem W"));
        FileConfiguration saved = FileConfiguration.load(configFile().toFile());
        // Two redemptions from 2 uses leave 0, and each player is recorded under
        // usedCodes.<player>.<code>.
        assertEquals(0, saved.getInt("codes.W.uses"));
        assertTrue(saved.isSet("usedCodes.Steve.W") && saved.isSet("usedCodes.Alex.W"));
    }

    @Test
    void createRandomCodeMakesARedeemableCode() throws Exception {
        List<String> printed = run("createrandomcode 1 say %player% won");
        assertTrue(printed.get(0).matches("§aCode created: §e[a-zA-Z0-9]{8}"), printed.get(0));
        // The code is the last 8 characters, after the §e colour code.
        String code = printed.get(0).substring(printed.get(0).length() - 8);
        assertEquals(List.of("[game] say Steve won", "[Steve] " + REDEEMED), run("Steve: /redeem " + code));
    }

    @Test
    void listCodes() throws Exception {
        // Codes are listed in the order they were created.
        assertEquals(List.of("§eThere are no codes.", CREATED, CREATED, "§6Codes:", "- A", "- B"),
                run("listcodes", "createcode A 1", "createcode B 1", "listcodes"));
    }

    @Test
    void deleteCode() throws Exception {
        // Deleting an unknown code gives the console the same message as redeeming one.
        assertEquals(List.of(CREATED, "§aCode deleted.", "[Steve] " + INVALID, INVALID),
                run("createcode A 1", "deletecode A", "Steve: /redeem A", "deletecode Z"));
    }

    @Test
    void setUsesToUnlimited() throws Exception {
        // With uses set to -1, a code created with 1 use serves both players.
        assertEquals(List.of(CREATED, "§aUses changed.", "[game] hi", "[Steve] " + REDEEMED, "[game] hi", "[Alex] " + REDEEMED),
                run("createcode A 1 hi", "setuses A -1", "Steve: /redeem A", "Alex: /redeem A"));
    }

    @Test
    void helpListsEveryCommandInOrder() throws Exception {
        assertEquals(List.of("§6RedeemCodes commands:", "",
                "§e/redeem <code> §7- redeem a code", "",
                "§e/listcodes §7- list all codes", "",
                "§e/createcode <code> <uses> [command] §7- make a code", "",
                "§e/deletecode <code> §7- delete a code", "",
                "§e/createrandomcode <uses> [command] §7- make a random code", "",
                "§e/myredeemreload §7- reload config.yml", "",
                "§e/setuses <code> <uses> §7- set uses left, -1 for unlimited"), run("mrhelp"));
    }

    @Test
    void reloadTakesHandEditsAndRefusesInvalidYaml() throws Exception {
        run();
        // Turns the default's empty codes map into code T, whose double-quoted "\n" escape holds
        // two commands; the expected output shows each dispatched on its own.
        String edited = Files.readString(configFile()).replace("Code redeemed!", "Enjoy!")
                .replace("codes: {}", "codes:\n  T:\n    uses: 1\n    command: \"say a\\nsay %player%\"");
        // Before the reload T is unknown; after the hand edit and reload it runs both commands
        // with the edited message; the broken YAML then makes the next reload fail.
        assertEquals(List.of("[Steve] " + INVALID, "§aConfig reloaded.", "[game] say a", "[game] say Steve", "[Steve] §aEnjoy!",
                "§cCould not reload config.yml."),
                run(new SequenceInputStream(Collections.enumeration(List.of(lines("Steve: /redeem T"), handEdit(edited),
                        lines("myredeemreload", "Steve: /redeem T"), handEdit("codes: {"), lines("myredeemreload"))))));
    }

    @Test
    void errorPaths() throws Exception {
        // "createcode A x" is rejected before anything is stored, as the following "There are no
        // codes." shows; console "redeem A" is refused as not a player, and Steve is refused
        // permission for createcode.
        assertEquals(List.of("[Steve] §cUsage: /redeem <code>", "§cUsage: /createcode <code> <uses> [command]",
                "§cUsage: /createrandomcode <uses> [command]", "§cUsage: /deletecode <code>", "§cUsage: /setuses <code> <uses>",
                USES_INVALID, "§eThere are no codes.",
                CREATED, "§cThat code already exists.", USES_INVALID,
                "[game] hi", "[Steve] " + REDEEMED, "[Alex] §cThis code has no uses left.",
                "§cOnly players can redeem codes.", "[Steve] §cYou don't have permission to do that."),
                run("Steve: /redeem", "createcode A", "createrandomcode", "deletecode", "setuses A",
                        "createcode A x", "listcodes",
                        "createcode A 1 hi", "createcode A 2", "setuses A x", "Steve: /redeem A", "Alex: /redeem A",
                        "redeem A", "Steve: /createcode B 1"));
    }
}
