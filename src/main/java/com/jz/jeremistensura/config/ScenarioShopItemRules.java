/*
 * Decides which item ids the Bag may list and at what price per currency, using
 * jeremis_tensura-shop-items.toml directly in the config folder. isAllowed checks a fixed set of
 * ids and spawn eggs first, then the file's blocked namespaces and blacklist. The setters rewrite
 * one key line in the file text, move a temporary copy over the file, then reload the shared
 * Values reader so later reads see the change. Both setters are synchronized on the class, so
 * their read-modify-write of the file doesn't interleave.
 */
package com.jz.jeremistensura.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLPaths;

/** Bag (Scenario Shop) item rules: blacklist, blocked namespaces and prices by currency. */
public final class ScenarioShopItemRules {

    public static final String FILE_NAME = "jeremis_tensura-shop-items.toml";
    /**
     * Same path the reader loads, so writeKey edits the very file that reload() reads back.
     */
    private static final Path PATH = FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
    private static final ConfigMergeUtil.Values FILE = new ConfigMergeUtil.Values(PATH, ScenarioShopItemRules::defaultFile);
    /** Never sold, whatever the file says. */
    private static final Set<String> BUILT_IN_BLOCKED = Set.of(
            "minecraft:command_block", "minecraft:chain_command_block", "minecraft:repeating_command_block",
            "minecraft:command_block_minecart", "minecraft:structure_block", "minecraft:structure_void",
            "minecraft:jigsaw", "minecraft:barrier", "minecraft:light", "minecraft:debug_stick",
            "minecraft:bedrock", "minecraft:end_portal_frame", "minecraft:spawner", "minecraft:trial_spawner",
            "minecraft:vault", "minecraft:knowledge_book", "minecraft:reinforced_deepslate");

    private ScenarioShopItemRules() {
    }

    public static void reload() {
        FILE.reload();
    }

    public static boolean isAllowed(ResourceLocation id) {
        if (id == null) {
            return false;
        }
        // Lowercased full id, e.g. "minecraft:tnt", so it matches the lowercase built-in set and
        // the lowercased blacklist entries.
        String key = id.toString().toLowerCase(Locale.ROOT);
        // These refuse an item whatever the file holds; e.g. minecraft:zombie_spawn_egg is refused
        // by its path suffix before the file is consulted.
        if (BUILT_IN_BLOCKED.contains(key) || id.getPath().endsWith("_spawn_egg")) {
            return false;
        }
        // Entries are trimmed and compared ignoring case; the fallback is an empty list, which
        // blocks no namespace.
        for (String namespace : FILE.list("rules", "blocked_namespaces", List.of())) {
            if (namespace.trim().equalsIgnoreCase(id.getNamespace())) {
                return false;
            }
        }
        // The blacklist is rebuilt from the reader on every call.
        return !blacklist().contains(key);
    }

    /**
     * Trims and lowercases each entry; the LinkedHashSet drops duplicates and keeps file order,
     * which setBlacklisted writes back.
     */
    private static Set<String> blacklist() {
        Set<String> result = new LinkedHashSet<>();
        for (String entry : FILE.list("rules", "blacklist", List.of())) {
            result.add(entry.trim().toLowerCase(Locale.ROOT));
        }
        return result;
    }

    /** Nothing is changed when the write fails. */
    public static synchronized void setBlacklisted(ResourceLocation id, boolean blocked) throws IOException {
        Set<String> entries = blacklist();
        String key = id.toString().toLowerCase(Locale.ROOT);
        // add and remove return false when the set is unchanged, so adding an id already listed or
        // removing an absent one returns without touching the file.
        if (blocked ? !entries.add(key) : !entries.remove(key)) {
            return;
        }
        // Each entry goes through HostingConfig.quote, and the joined array literal replaces the
        // whole blacklist value.
        List<String> quoted = new ArrayList<>();
        entries.forEach(entry -> quoted.add(HostingConfig.quote(entry)));
        writeKey("rules", "blacklist", "[" + String.join(", ", quoted) + "]");
    }

    /** 0 when the item has no price. */
    public static double price(ResourceLocation id, String currency) {
        // The plain id string is the key in the currency's section; a missing price falls back to
        // 0.
        return FILE.decimal(priceSection(currency), id.toString(), 0.0D, 0.0D, 1.0E15D);
    }

    public static Map<ResourceLocation, Double> prices(String currency) {
        Map<ResourceLocation, Double> result = new LinkedHashMap<>();
        // Only keys that parse as ids and have a price above zero are kept, in the order the
        // section's keys are iterated; price() is read twice per kept key.
        for (String key : FILE.section(priceSection(currency)).keySet()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            if (id != null && price(id, currency) > 0.0D) {
                result.put(id, price(id, currency));
            }
        }
        return result;
    }

    public static synchronized void setPrice(ResourceLocation id, String currency, double amount) throws IOException {
        // The id is quoted because it contains a colon; the amount is written with
        // Double.toString, e.g. 25.0. An amount of 0 stays in the file, but prices() drops it.
        writeKey(priceSection(currency), HostingConfig.quote(id.toString()), Double.toString(amount));
    }

    private static String priceSection(String currency) {
        // A null or blank currency maps to prices.coins; others are trimmed and lowercased, e.g. "
        // Gems " gives prices.gems.
        return "prices." + (currency == null || currency.isBlank() ? "coins" : currency.trim().toLowerCase(Locale.ROOT));
    }

    /** Replaces or adds the key's line through a sibling .tmp file and an atomic move. */
    private static void writeKey(String section, String key, String value) throws IOException {
        // The file is written with its defaults first when it is missing.
        FILE.section("root");
        List<String> lines = new ArrayList<>(Files.readAllLines(PATH, StandardCharsets.UTF_8));
        // Compared unquoted and lowercased, so the quoted key from setPrice matches a bare or
        // differently cased key already in the file.
        String wanted = HostingConfig.unquote(key).toLowerCase(Locale.ROOT);
        // Lines before any header count as section "root".
        String current = "root";
        int sectionEnd = -1;
        boolean replaced = false;
        for (int i = 0; i < lines.size(); i++) {
            String line = HostingConfig.stripComment(lines.get(i)).trim();
            if (line.startsWith("[") && line.endsWith("]")) {
                // Header names are lowercased, so section must already be lowercase to match;
                // "rules" and every priceSection result are. E.g. [prices.coins] sets current to
                // prices.coins.
                current = line.substring(1, line.length() - 1).trim().toLowerCase(Locale.ROOT);
                continue;
            }
            if (!current.equals(section)) {
                continue;
            }
            // One past the last line seen in the wanted section; blank and comment lines count
            // too, so a new key lands just before the next header.
            sectionEnd = i + 1;
            int equals = line.indexOf('=');
            if (equals > 0 && HostingConfig.unquote(line.substring(0, equals)).toLowerCase(Locale.ROOT).equals(wanted)) {
                // Every matching line in the section is replaced, and anything else on that line,
                // such as a trailing comment, is dropped.
                lines.set(i, key + " = " + value);
                replaced = true;
            }
        }
        if (!replaced) {
            // No line followed the header before the next header or the end, or the header is
            // absent. E.g. "[prices.gems]" as the last line puts the key right after it; with no
            // header, a blank line and a new header are appended and the key goes last.
            if (sectionEnd < 0) {
                int header = indexOfHeader(lines, section);
                if (header < 0) {
                    lines.add("");
                    lines.add("[" + section + "]");
                    sectionEnd = lines.size();
                } else {
                    sectionEnd = header + 1;
                }
            }
            lines.add(sectionEnd, key + " = " + value);
        }
        // Written to a sibling .tmp file and moved over the original; if writing or the atomic
        // move throws an IOException, the old file stays as it was.
        Path temporary = PATH.resolveSibling(FILE_NAME + ".tmp");
        // Lines are joined with \n and end with one, whatever separators the file had.
        Files.writeString(temporary, String.join("\n", lines) + "\n", StandardCharsets.UTF_8);
        Files.move(temporary, PATH, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        // Makes the shared reader pick up the new text for later reads.
        reload();
    }

    /**
     * Matches a trimmed line equal to the header ignoring case, e.g. "[prices.gems]"; returns -1
     * when there is none.
     */
    private static int indexOfHeader(List<String> lines, String section) {
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).trim().equalsIgnoreCase("[" + section + "]")) {
                return i;
            }
        }
        return -1;
    }

    private static String defaultFile() {
        return """
                # Jeremi's Tensura Bag (Scenario Shop) item rules
                # Reload while the server is running with: /jeremistensura admin config reload

                [rules]
                # Items in these namespaces are never listed in the Bag, for example ["examplemod"]
                blocked_namespaces = []
                # Item ids hidden from the Bag; /jeremistensura shop blacklist add|remove edits this list
                blacklist = []

                [prices.coins]
                # "namespace:item" = price, set with /jeremistensura shop price <item> coins <amount>
                """;
    }
}
