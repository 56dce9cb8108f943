/*
 * Reads and rewrites a line-based TOML file of hosting settings, and turns command text into
 * scenario definitions that are either saved or started at once. load fills SECTIONS with raw
 * values per section and key, and builds CUSTOM_SCENARIOS from every [custom.*] section. The typed
 * getters reach SECTIONS through raw, which loads on first use, and each clamps its value or falls
 * back to a built-in default. The create commands tokenize the input, read a grade, a title and a
 * ScenarioSpec, then either write a [custom.<name>] block through a temporary file and reload, or
 * start one-off scenarios through ScenarioManager. Preset starts build a definition in memory from
 * generatedSpec, and executeCommands runs the newline-joined command strings that create() stores
 * on a Scenario.
 */
package com.jz.jeremistensura.config;

import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.jz.jeremistensura.registry.ModGameRules;
import com.jz.jeremistensura.scenario.CustomScenarioOutcomes;
import com.jz.jeremistensura.scenario.Scenario;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.jz.jeremistensura.scenario.ScenarioModifier;
import com.jz.jeremistensura.story.StoryEventContext;
import com.jz.jeremistensura.story.StoryEventDispatcher;
import com.jz.jeremistensura.story.StoryEventType;
import com.jz.jeremistensura.story.StoryRegistry;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Holds only static state: the two maps and the loaded flag. The private constructor keeps
 * instances from being made, so every caller shares the same parsed view of the file.
 */
public final class HostingConfig {

    public static final String FILE_NAME = "jeremis_tensura-hosting.toml";
    /**
     * Resolved once, when the class is initialised, from the loader's config directory. Every
     * read, merge, migration, delete and write below targets this one path and its ".tmp" sibling.
     */
    private static final Path PATH = FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
    /**
     * Maps a lower-cased section name to a lower-cased key and its raw value text, quotes
     * included. LinkedHashMap keeps file order, so parse visits the custom sections in the order
     * they appear in the file.
     */
    private static final Map<String, Map<String, String>> SECTIONS = new LinkedHashMap<>();
    /**
     * A definition can sit here under two keys: its name field and its section name. values() can
     * therefore repeat an entry, which is why customScenarioNames applies distinct().
     */
    private static final Map<String, CustomScenarioDefinition> CUSTOM_SCENARIOS = new LinkedHashMap<>();

    /**
     * Set after a load attempt, even one that failed. ensureLoaded checks it, so the file is
     * parsed on first use instead of on every getter call.
     */
    private static boolean loaded;

    /**
     * Canonical preset names offered as start selections, after "random" and before custom names.
     * Every entry has a case in generatedSpec, and "boss" is rewritten to kill_bosses before that
     * lookup.
     */
    private static final List<String> ADMIN_PRESETS = List.of(
            "kill_entities",
            "kill_monsters",
            "kill_players",
            "kill_bosses",
            "boss",
            "travel",
            "survive",
            "low_hp",
            "damage_taken",
            "gain_ep",
            "reach_ep",
            "gain_mastery",
            "learn_skills",
            "learn_magic",
            "learn_battlewill",
            "collect_souls",
            "magic_only"
    );

    private HostingConfig() {
    }

    /**
     * On first run the default text is written, and on later runs missing defaults are merged in
     * before the interval migration; then the file is parsed. Any IOException empties both maps
     * and parses nothing, so each getter returns its built-in fallback. loaded is still set, which
     * stops ensureLoaded from retrying the disk on every call.
     */
    public static synchronized void load() {
        try {
            // The config directory may not exist on a fresh install, and writeString would fail
            // without it.
            Files.createDirectories(PATH.getParent());
            if (!Files.isRegularFile(PATH)) {
                Files.writeString(PATH, defaultFile(), StandardCharsets.UTF_8);
            } else {
                // The default text, a marker comment and the "custom." prefix are handed to the
                // merge helper. The existing file is kept and only added to.
                ConfigMergeUtil.mergeMissingDefaults(
                        PATH,
                        defaultFile(),
                        "# Added by Jeremi's Tensura 0.6.29: merged missing defaults without replacing your existing config.",
                        "custom.");
                // Runs after the merge, so the rewrite sees the merged text and the parse that
                // follows reads the migrated value.
                migrateAutomaticScenarioInterval();
            }

            parse(Files.readAllLines(PATH, StandardCharsets.UTF_8));
            loaded = true;
        } catch (IOException exception) {
            // parse clears the maps again and, given no lines, leaves SECTIONS holding only an
            // empty "root" section. Every raw lookup then misses and returns its fallback.
            SECTIONS.clear();
            CUSTOM_SCENARIOS.clear();
            parse(List.of());
            loaded = true;
        }
    }

    /**
     * Rewrites the interval when it is exactly 300 or 2400 to 600. The lookahead stops a match
     * when a digit or dot follows, so "= 3000", "= 24000" or "= 300.5" stay as they are. The match
     * needs a single space on each side of '='. The file is written only when the text actually
     * changed.
     */
    private static void migrateAutomaticScenarioInterval() throws IOException {
        String content = Files.readString(PATH, StandardCharsets.UTF_8);
        String migrated = content
                .replaceAll(
                        "automatic_cooldown_seconds = 300(?![0-9.])",
                        "automatic_cooldown_seconds = 600")
                .replaceAll(
                        "automatic_cooldown_seconds = 2400(?![0-9.])",
                        "automatic_cooldown_seconds = 600");
        if (!migrated.equals(content)) {
            Files.writeString(PATH, migrated, StandardCharsets.UTF_8);
        }
    }

    /**
     * Clearing loaded first makes load run even though a load already happened. The two dependent
     * rule sets are then refreshed after the new SECTIONS are in place. Both save and delete end
     * here.
     */
    public static synchronized void reload() {
        loaded = false;
        load();
        ConstellationItemWhitelist.reload();
        ScenarioShopItemRules.reload();
    }

    public static Path path() {
        return PATH;
    }

    /**
     * Lazy entry point used by raw and by the custom-scenario lookups. Callers never need to call
     * load themselves.
     */
    private static void ensureLoaded() {
        if (!loaded) {
            load();
        }
    }

    /**
     * Parsing is line based, so each key and its whole value must sit on one line. Sections and
     * keys are lower-cased, a quoted key loses its quotes, and values are kept raw, quotes
     * included. Lines before any header go to "root", lines with nothing before '=' are skipped,
     * and a repeated key keeps its last value.
     */
    static Map<String, Map<String, String>> sections(List<String> lines) {
        Map<String, Map<String, String>> sections = new LinkedHashMap<>();
        String section = "root";
        sections.put(section, new LinkedHashMap<>());

        for (String original : lines) {
            // Comments are cut before trimming, so a line holding only "# ..." becomes empty and
            // is skipped. A value like "a#b" in quotes keeps its '#'.
            String line = stripComment(original).trim();
            if (line.isEmpty()) {
                continue;
            }

            // A header needs both brackets on a trimmed line. "[Custom.Orc Trial]" becomes section
            // "custom.orc trial", with its inner space kept.
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).trim().toLowerCase(Locale.ROOT);
                // computeIfAbsent merges a repeated header into the earlier map instead of
                // replacing it. Keys from both blocks survive, and the later value wins on a
                // clash.
                sections.computeIfAbsent(section, ignored -> new LinkedHashMap<>());
                continue;
            }

            int equals = line.indexOf('=');
            // A result of -1 means there is no '=', and 0 means there is nothing before it. Both
            // lines are dropped silently.
            if (equals <= 0) {
                continue;
            }

            // A quoted key such as "\"Reward_Favor\"" is unquoted and lower-cased, so it becomes
            // "reward_favor". The value keeps its quotes for the typed readers to strip.
            String key = unquote(line.substring(0, equals)).toLowerCase(Locale.ROOT);
            String value = line.substring(equals + 1).trim();
            sections.computeIfAbsent(section, ignored -> new LinkedHashMap<>()).put(key, value);
        }
        return sections;
    }

    /**
     * Rebuilds both maps from scratch, so sections removed from the file vanish on reload. Only
     * sections whose name starts with "custom." become definitions.
     */
    private static void parse(List<String> lines) {
        SECTIONS.clear();
        CUSTOM_SCENARIOS.clear();
        SECTIONS.putAll(sections(lines));

        for (Map.Entry<String, Map<String, String>> entry : SECTIONS.entrySet()) {
            if (!entry.getKey().startsWith("custom.")) {
                continue;
            }

            // The text after the prefix, e.g. "example_hunt" from "custom.example_hunt", becomes
            // the fallback name when the section has no usable name field.
            String name = entry.getKey().substring("custom.".length()).trim();
            CustomScenarioDefinition definition =
                    CustomScenarioDefinition.parse(name, entry.getValue());
            if (definition != null) {
                // The name field key is stored first and always overwrites. The section-name key
                // goes in only if still free. For example, [custom.a] with name = "b" is found by
                // both "b" and "a", unless some other definition already claimed "a".
                CUSTOM_SCENARIOS.put(definition.name().toLowerCase(Locale.ROOT), definition);
                CUSTOM_SCENARIOS.putIfAbsent(name.toLowerCase(Locale.ROOT), definition);
            }
        }
    }

    /**
     * Scans left to right, tracking whether a quote is open. A quote preceded by a backslash does
     * not toggle, and inside double quotes a single quote is just text. For example, title = "Boss
     * #1" # note becomes title = "Boss #1" with a trailing space. Lines with no unquoted '#' come
     * back unchanged.
     */
    static String stripComment(String line) {
        boolean quoted = false;
        char quote = 0;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if ((c == '"' || c == '\'') && (i == 0 || line.charAt(i - 1) != '\\')) {
                if (!quoted) {
                    quoted = true;
                    quote = c;
                } else if (quote == c) {
                    quoted = false;
                }
            }
            if (c == '#' && !quoted) {
                return line.substring(0, i);
            }
        }
        return line;
    }

    /**
     * Section and key are lower-cased to match how sections() stored them. A missing section gives
     * an empty map. The fallback must be in the same raw text form the typed reader expects.
     */
    private static String raw(String section, String key, String fallback) {
        ensureLoaded();
        return SECTIONS.getOrDefault(section.toLowerCase(Locale.ROOT), Map.of())
                .getOrDefault(key.toLowerCase(Locale.ROOT), fallback);
    }

    /**
     * The fallback is wrapped with quote() so unquote hands it back exactly, even when it holds
     * quotes or backslashes.
     */
    private static String string(String section, String key, String fallback) {
        return unquote(raw(section, key, quote(fallback)));
    }

    private static int integer(String section, String key, int fallback, int minimum, int maximum) {
        return integer(raw(section, key, Integer.toString(fallback)), fallback, minimum, maximum);
    }

    /**
     * Parsed values are clamped into the range, but a parse failure returns the fallback
     * unclamped. With range 0..1000, "99999" gives 1000, "-5" gives 0 and "abc" gives the
     * fallback. A decimal such as "2.5" also fails Integer.parseInt and falls back.
     */
    static int integer(String raw, int fallback, int minimum, int maximum) {
        try {
            int value = Integer.parseInt(unquote(raw));
            return Math.max(minimum, Math.min(maximum, value));
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    private static double decimal(
            String section,
            String key,
            double fallback,
            double minimum,
            double maximum
    ) {
        return decimal(raw(section, key, Double.toString(fallback)), fallback, minimum, maximum);
    }

    /**
     * NaN and Infinity are turned away before clamping, because Math.max and Math.min pass NaN
     * straight through. Without that check a "NaN" entry would reach callers as NaN.
     */
    static double decimal(String raw, double fallback, double minimum, double maximum) {
        try {
            double value = Double.parseDouble(unquote(raw));
            if (!Double.isFinite(value)) {
                return fallback;
            }
            return Math.max(minimum, Math.min(maximum, value));
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    private static boolean bool(String section, String key, boolean fallback) {
        return bool(raw(section, key, Boolean.toString(fallback)), fallback);
    }

    /**
     * Only "true" or "false", in any case and with or without quotes, is accepted. Words such as
     * "yes" or "1" give the fallback.
     */
    static boolean bool(String raw, boolean fallback) {
        String value = unquote(raw).toLowerCase(Locale.ROOT);
        if (value.equals("true")) {
            return true;
        }
        if (value.equals("false")) {
            return false;
        }
        return fallback;
    }

    /**
     * A missing key gives "" here, which list(String, List) turns into the fallback.
     */
    private static List<String> list(String section, String key, List<String> fallback) {
        return list(raw(section, key, ""), fallback);
    }

    /**
     * Outer brackets are optional. Items split on commas outside quotes, each item is unquoted,
     * and blank items are dropped. For example, ["KILL", 'BOSS', ] gives [KILL, BOSS]. When
     * nothing usable is left, the caller's fallback is returned as passed; otherwise an immutable
     * copy is returned.
     */
    static List<String> list(String raw, List<String> fallback) {
        if (raw.isBlank()) {
            return fallback;
        }

        String value = raw.trim();
        if (value.startsWith("[") && value.endsWith("]")) {
            value = value.substring(1, value.length() - 1);
        }

        List<String> result = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        char quote = 0;

        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);

            // Quote characters are kept in the item so unquote can strip the matching pair
            // afterwards. A comma inside quotes stays part of the item.
            if ((c == '"' || c == '\'') && (i == 0 || value.charAt(i - 1) != '\\')) {
                if (!quoted) {
                    quoted = true;
                    quote = c;
                } else if (quote == c) {
                    quoted = false;
                }

                current.append(c);
                continue;
            }

            if (c == ',' && !quoted) {
                String parsed = unquote(current.toString().trim());
                if (!parsed.isBlank()) {
                    result.add(parsed);
                }
                current.setLength(0);
            } else {
                current.append(c);
            }
        }

        String parsed = unquote(current.toString().trim());
        if (!parsed.isBlank()) {
            result.add(parsed);
        }

        return result.isEmpty() ? fallback : List.copyOf(result);
    }

    /**
     * Strips one pair of matching outer quotes, then turns \\, \n, \" and \' into their
     * characters in one pass, the reverse of tomlQuote. Null becomes "".
     */
    static String unquote(String value) {
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.length() >= 2
                && ((trimmed.startsWith("\"") && trimmed.endsWith("\""))
                || (trimmed.startsWith("'") && trimmed.endsWith("'")))) {
            trimmed = trimmed.substring(1, trimmed.length() - 1);
        }

        // The replacement text goes through quoteReplacement, because a lone backslash would
        // otherwise be read as a group escape. Since it is one pass, the four characters backslash
        // backslash n become a literal backslash followed by n, not a newline.
        return java.util.regex.Pattern.compile("\\\\([\\\\n\"'])").matcher(trimmed)
                .replaceAll(match -> java.util.regex.Matcher.quoteReplacement(
                        match.group(1).equals("n") ? "\n" : match.group(1)));
    }

    /**
     * Used to wrap fallbacks for string() and CustomScenarioDefinition.parse. Unlike tomlQuote it
     * leaves newlines as they are.
     */
    static String quote(String value) {
        // Backslashes and inner double quotes are escaped so unquote gives back the same text.
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Clamped to 0..1000, with 250 when absent or not an integer.
     */
    public static int giftFavorCost() {
        return integer("gifts", "favor_cost", 250, 0, 1000);
    }

    /**
     * The material is matched case-insensitively. Any other name returns 0 without reading the
     * config, even if a matching key exists in [gifts].
     */
    public static int giftWeight(String material) {
        return switch (material.toLowerCase(Locale.ROOT)) {
            case "low_magisteel" -> integer("gifts", "low_magisteel_weight", 40, 0, 10000);
            case "high_magisteel" -> integer("gifts", "high_magisteel_weight", 30, 0, 10000);
            case "mithril" -> integer("gifts", "mithril_weight", 20, 0, 10000);
            case "orichalcum" -> integer("gifts", "orichalcum_weight", 10, 0, 10000);
            default -> 0;
        };
    }

    /**
     * Clamped to between one second and 86,400 seconds. The 600 fallback matches the value the
     * migration writes.
     */
    public static int automaticScenarioCooldownSeconds() {
        return integer("npc_scenarios", "automatic_cooldown_seconds", 600, 1, 86_400);
    }

    public static int requestScenarioCooldownSeconds() {
        return integer("npc_scenarios", "request_cooldown_seconds", 180, 1, 86_400);
    }

    /**
     * Entries are upper-cased before valueOf, so "kill" matches KILL. Unknown names are dropped,
     * and the LinkedHashSet removes duplicates while keeping order. If no entry survives, every
     * Objective constant is enabled instead of none.
     */
    public static Set<NpcSponsorManager.Objective> enabledNpcObjectives() {
        Set<NpcSponsorManager.Objective> result = new LinkedHashSet<>();
        for (String name : list(
                "npc_scenarios",
                "enabled_objectives",
                List.of("KILL", "BOSS", "GAIN_EP", "SURVIVE", "LOW_HP", "TRAVEL"))) {
            try {
                result.add(NpcSponsorManager.Objective.valueOf(
                        name.trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ignored) {
                // Unknown objective entries are ignored.
            }
        }
        if (result.isEmpty()) {
            Collections.addAll(result, NpcSponsorManager.Objective.values());
        }
        return result;
    }

    /**
     * Out-of-range grades are clamped first, so -1 maps to "historical" and 7 to "mythical".
     */
    private static String gradeKey(int grade) {
        return switch (Math.max(0, Math.min(2, grade))) {
            case 0 -> "historical";
            case 1 -> "narrative";
            default -> "mythical";
        };
    }

    /**
     * The key is grade name plus suffix, e.g. grade 1 KILL reads "narrative_kill_target", default
     * 50. The fallback ternaries test the raw grade, so only 0 and 1 pick the first two defaults
     * and any other value takes the third. The switch has no default branch, so a new Objective
     * constant needs a case here before it compiles.
     */
    public static double npcObjectiveTarget(NpcSponsorManager.Objective objective, int grade) {
        String gradeName = gradeKey(grade);
        return switch (objective) {
            case KILL -> decimal(
                    "npc_scenarios",
                    gradeName + "_kill_target",
                    grade == 0 ? 20 : grade == 1 ? 50 : 100,
                    1,
                    1_000_000);
            case BOSS -> decimal(
                    "npc_scenarios",
                    gradeName + "_boss_target",
                    1,
                    1,
                    1000);
            case GAIN_EP -> decimal(
                    "npc_scenarios",
                    gradeName + "_gain_ep_target",
                    grade == 0 ? 25_000 : grade == 1 ? 100_000 : 250_000,
                    1,
                    1_000_000_000);
            case SURVIVE -> decimal(
                    "npc_scenarios",
                    gradeName + "_survive_seconds",
                    grade == 0 ? 300 : grade == 1 ? 600 : 900,
                    1,
                    86_400);
            case LOW_HP -> decimal(
                    "npc_scenarios",
                    gradeName + "_low_hp_seconds",
                    grade == 0 ? 300 : grade == 1 ? 600 : 900,
                    1,
                    86_400);
            case TRAVEL -> decimal(
                    "npc_scenarios",
                    gradeName + "_travel_blocks",
                    grade == 0 ? 1000 : grade == 1 ? 2500 : 5000,
                    1,
                    10_000_000);
        };
    }

    /**
     * The minutes-to-ticks product uses long arithmetic at 20 ticks per second. For example, 45
     * minutes gives 45 * 60 * 20 = 54,000 ticks. The 1440-minute cap gives at most 1,728,000.
     */
    public static long npcTimeLimitTicks(int grade) {
        String gradeName = gradeKey(grade);
        int minutes = integer(
                "npc_scenarios",
                gradeName + "_time_limit_minutes",
                grade == 0 ? 30 : grade == 1 ? 45 : 60,
                1,
                1440);
        return minutes * 60L * 20L;
    }

    /**
     * The key is the lower-cased type plus "_weight", e.g. "Item" reads "item_weight", default 15.
     * A type not in the switch defaults to 0, but a config key for it is still honoured.
     */
    public static int npcRewardWeight(String type) {
        String key = type.toLowerCase(Locale.ROOT) + "_weight";
        return integer("npc_rewards", key, switch (type.toLowerCase(Locale.ROOT)) {
            case "ep" -> 45;
            case "mp" -> 30;
            case "item" -> 15;
            case "ability" -> 10;
            default -> 0;
        }, 0, 10000);
    }

    /**
     * The key joins grade name, an optional "requested_" and the type. Grade 1 requested "ep"
     * reads "narrative_requested_ep_amount" with fallback 250,000. A type without its own case,
     * such as "ability", falls back to 1.
     */
    public static double npcRewardAmount(String type, int grade, boolean requested) {
        String gradeName = gradeKey(grade);
        String prefix = requested ? "requested_" : "";
        double fallback = switch (type.toLowerCase(Locale.ROOT)) {
            case "ep" -> requested
                    ? (grade == 0 ? 75_000 : grade == 1 ? 250_000 : 750_000)
                    : (grade == 0 ? 50_000 : grade == 1 ? 200_000 : 600_000);
            case "mp" -> requested
                    ? (grade == 0 ? 50_000 : grade == 1 ? 150_000 : 500_000)
                    : (grade == 0 ? 40_000 : grade == 1 ? 125_000 : 400_000);
            case "item" -> requested
                    ? (grade == 0 ? 4 : grade == 1 ? 8 : 16)
                    : (grade == 0 ? 3 : grade == 1 ? 6 : 12);
            default -> 1;
        };
        return decimal(
                "npc_rewards",
                gradeName + "_" + prefix + type.toLowerCase(Locale.ROOT) + "_amount",
                fallback,
                0,
                1_000_000_000);
    }

    public static String npcItemRewardId() {
        return string("npc_rewards", "item_id", "minecraft:diamond");
    }

    /**
     * The upper bound is Integer.MAX_VALUE, so only negative values are clamped (up to 0).
     */
    public static int npcProbabilityReward(int grade) {
        return integer(
                "npc_rewards",
                gradeKey(grade) + "_probability",
                grade == 0 ? 2000 : grade == 1 ? 8000 : 25000,
                0,
                Integer.MAX_VALUE);
    }

    /**
     * Min and max are read separately and each is clamped to 0..1000. Nothing here keeps min at or
     * below max.
     */
    public static int npcFavorGainMin(int grade) {
        return integer(
                "npc_rewards",
                gradeKey(grade) + "_favor_gain_min",
                grade == 0 ? 25 : grade == 1 ? 50 : 75,
                0,
                1000);
    }

    public static int npcFavorGainMax(int grade) {
        return integer(
                "npc_rewards",
                gradeKey(grade) + "_favor_gain_max",
                grade == 0 ? 50 : grade == 1 ? 75 : 100,
                0,
                1000);
    }

    public static int npcFavorLossMin(int grade) {
        return integer(
                "npc_failure",
                gradeKey(grade) + "_favor_loss_min",
                grade == 0 ? 10 : grade == 1 ? 25 : 50,
                0,
                1000);
    }

    public static int npcFavorLossMax(int grade) {
        return integer(
                "npc_failure",
                gradeKey(grade) + "_favor_loss_max",
                grade == 0 ? 25 : grade == 1 ? 50 : 75,
                0,
                1000);
    }

    /**
     * distinct() removes the repeats caused by double registration in CUSTOM_SCENARIOS. The result
     * is sorted by name for stable command suggestions.
     */
    public static List<String> customScenarioNames() {
        ensureLoaded();
        return CUSTOM_SCENARIOS.values().stream()
                .map(CustomScenarioDefinition::name)
                .distinct()
                .sorted()
                .toList();
    }

    /**
     * The lookup is case-insensitive and matches either a definition's name field or its section
     * name. Null yields empty instead of throwing.
     */
    public static Optional<CustomScenarioDefinition> customScenario(String name) {
        ensureLoaded();
        if (name == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(CUSTOM_SCENARIOS.get(name.toLowerCase(Locale.ROOT)));
    }

    /**
     * Order is "random", the built-in presets, then saved names. The set drops a saved name that
     * equals a preset, so the preset keeps its earlier place.
     */
    public static List<String> adminScenarioSelections() {
        ensureLoaded();
        LinkedHashSet<String> values = new LinkedHashSet<>();
        values.add("random");
        values.addAll(ADMIN_PRESETS);
        values.addAll(customScenarioNames());
        return List.copyOf(values);
    }

    public static List<String> dokkaebiScenarioSelections(boolean includeCustom) {
        ensureLoaded();
        LinkedHashSet<String> values = new LinkedHashSet<>();
        values.add("random");
        values.addAll(ADMIN_PRESETS);
        if (includeCustom) {
            values.addAll(customScenarioNames());
        }
        return List.copyOf(values);
    }

    /**
     * Upper-cases the input and removes "-GRADE" or "GRADE" before valueOf. So "b-grade" gives B,
     * "historic" gives HISTORICAL and "myth" gives MYTHICAL. Unlike parseDifficulty, an unknown
     * value gives empty instead of F, so callers can report it.
     */
    public static Optional<Scenario.Difficulty> difficulty(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }

        String normalized = raw.trim().toUpperCase(Locale.ROOT)
                .replace("-GRADE", "")
                .replace("GRADE", "");
        if (normalized.equals("HISTORIC")) {
            normalized = "HISTORICAL";
        }
        if (normalized.equals("MYTH")) {
            normalized = "MYTHICAL";
        }

        try {
            return Optional.of(Scenario.Difficulty.valueOf(normalized));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    /**
     * Admin entry point: reward or failure commands and the typed reward form are allowed, and the
     * result is saved to the file.
     */
    public static int createCustomScenarioFromCommand(
            CommandSourceStack source,
            String rawDefinition
    ) {
        return createCustomScenarioFromCommand(source, rawDefinition, true, null);
    }

    /**
     * Player-sponsor entry point: command lists and the typed reward form are rejected during
     * parsing, and the result is saved.
     */
    public static int createPlayerCustomScenarioFromCommand(
            CommandSourceStack source,
            String rawDefinition
    ) {
        return createCustomScenarioFromCommand(source, rawDefinition, false, null);
    }

    /**
     * With targets supplied, the shared parser starts the definition for each player instead of
     * writing it. An empty or null selection is reported before any parsing.
     */
    public static int runUnsavedScenario(
            CommandSourceStack source,
            Collection<ServerPlayer> targets,
            String definition
    ) {
        if (targets == null || targets.isEmpty()) {
            source.sendFailure(Component.literal("Select at least one online player."));
            return 0;
        }
        return createCustomScenarioFromCommand(source, definition, true, targets);
    }

    /**
     * A null target collection means save: the block is written, the file reloaded and 1 returned.
     * Otherwise the LinkedHashSet drops duplicate players and each target gets its own Scenario
     * with commands allowed. Only starts that return 1 are counted, and that count is the result.
     */
    private static int publishCustomScenario(
            CommandSourceStack source,
            CustomScenarioDefinition definition,
            Collection<ServerPlayer> oneTimeTargets
    ) throws IOException {
        if (oneTimeTargets == null) {
            writeCustomScenario(definition);
            source.sendSuccess(() -> Component.literal(
                    "Saved scenario '" + definition.name() + "' (" + definition.title() + ").")
                    .withStyle(ChatFormatting.GREEN), true);
            return 1;
        }
        int started = 0;
        for (ServerPlayer target : new LinkedHashSet<>(oneTimeTargets)) {
            if (target == null) {
                continue;
            }
            var scenario = definition.create(
                    target, definition.difficulty(), false, true);
            if (ScenarioManager.startConfigured(target, target, scenario) == 1) {
                started++;
            }
        }
        // The lambda below needs an effectively final copy, because started changes inside the
        // loop.
        int total = started;
        if (started == 0) {
            source.sendFailure(Component.literal("No eligible player could start this scenario."));
        } else {
            source.sendSuccess(() -> Component.literal("Started " + total
                    + " one-off scenario(s) '" + definition.title()
                    + "'. No definition was saved.")
                    .withStyle(ChatFormatting.GREEN), true);
        }
        return started;
    }

    /**
     * Grammar: grade, then either [nickname "Title"] preset or "internal_id" "title" type, then
     * the type's arguments. After that comes either the typed "reward ..." tail or the older form
     * of minutes, reward Favor, quoted reward commands, failure Favor and quoted failure commands.
     * Each validation problem is thrown as IllegalArgumentException and sent back to the sender as
     * its message.
     */
    private static int createCustomScenarioFromCommand(
            CommandSourceStack source,
            String rawDefinition,
            boolean allowPrivilegedCommands,
            Collection<ServerPlayer> oneTimeTargets
    ) {
        try {
            // Null input is treated as empty text, which then fails the two-token minimum with the
            // usage text.
            List<CommandToken> tokens = tokenizeDetailed(rawDefinition == null ? "" : rawDefinition);
            if (tokens.size() < 2) {
                throw new IllegalArgumentException(customCommandUsage());
            }
            int index = 0;

            // The grade is always the first token, parsed leniently by difficulty().
            Scenario.Difficulty grade = difficulty(tokens.get(index++).value())
                    .orElseThrow(() -> new IllegalArgumentException(
                            "Unknown grade. Use F, E, D, C, B, A, S, Historical, Narrative, or Mythical."));

            String nickname = null;
            // The nickname must be a quoted, non-blank token of at most 96 characters, and an
            // objective token must follow it.
            if (tokens.get(index).value().equalsIgnoreCase("nickname")) {
                index++;
                if (index >= tokens.size() || !tokens.get(index).quoted() || tokens.get(index).value().isBlank()) {
                    throw new IllegalArgumentException("Use nickname \"Your Scenario Name\" before the objective type.");
                }
                nickname = tokens.get(index++).value().trim();
                if (nickname.length() > 96) {
                    throw new IllegalArgumentException("Scenario nicknames must be 96 characters or fewer.");
                }
                if (index >= tokens.size()) {
                    throw new IllegalArgumentException("Specify an objective after the nickname.");
                }
            }

            // Only an unquoted known preset or alias counts as the short form. A quoted
            // "kill_entities" is therefore taken as an internal id.
            boolean shorthand = !tokens.get(index).quoted()
                    && isScenarioPreset(tokens.get(index).value());
            String internalName;
            String title;
            if (shorthand) {
                String preset = canonicalPreset(tokens.get(index).value());
                // The short form gets a generated name such as admin_<grade>_kill_entities_
                // followed by the first 8 characters of a random UUID. Each short-form save
                // therefore makes a new section.
                internalName = "admin_" + grade.name().toLowerCase(Locale.ROOT) + "_" + preset
                        + "_" + UUID.randomUUID().toString().substring(0, 8);
                title = nickname == null ? prettyPreset(preset) : nickname;
            } else {
                // A nickname only makes sense with the short form, so a nickname followed by a
                // quoted id is rejected.
                if (nickname != null) {
                    throw new IllegalArgumentException("Use a scenario type directly after nickname \"...\".");
                }
                // The named form needs at least grade, id, title and type, which is four tokens.
                if (tokens.size() < 4) {
                    throw new IllegalArgumentException("After the grade, enter a scenario type for the short form, or "
                            + "\"<internal_id>\" \"<display title>\" <type> for the named form. "
                            + customCommandUsage());
                }
                // The id is cleaned by sanitizeInternalName and must keep at least one letter or
                // digit after cleaning.
                internalName = sanitizeInternalName(tokens.get(index++).value());
                if (internalName.isBlank()) {
                    throw new IllegalArgumentException("The internal name must contain at least one letter or number.");
                }
                // A player-sponsor call cannot take the name of a saved scenario that carries
                // reward or failure commands. Names of command-free saved scenarios can be reused,
                // and the save then replaces that section.
                if (!allowPrivilegedCommands && customScenario(internalName)
                        .filter(existing -> !existing.rewardCommands().isEmpty()
                                || !existing.failureCommands().isEmpty())
                        .isPresent()) {
                    throw new IllegalArgumentException("A saved scenario with this internal name already exists.");
                }
                title = tokens.get(index++).value().trim();
                if (title.isBlank()) {
                    throw new IllegalArgumentException("The displayed title cannot be empty.");
                }
            }

            // The type and its arguments are consumed here, and nextIndex points at the first
            // token after them.
            ScenarioSpec spec = parseScenarioPreset(tokens, index);
            index = spec.nextIndex();
            // The word "reward" right after the arguments switches to the typed form, which only
            // admins may use.
            if (index < tokens.size() && tokens.get(index).value().equalsIgnoreCase("reward")) {
                if (!allowPrivilegedCommands) {
                    throw new IllegalArgumentException("Typed item/Skill/Story rewards and punishments "
                            + "require an admin-created scenario.");
                }
                return createTypedAdminScenario(source, tokens, index, internalName, title, grade,
                        spec, oneTimeTargets);
            }
            if (index >= tokens.size()) {
                throw new IllegalArgumentException("Missing time limit in minutes.");
            }

            // Older form: for example B "orc_trial" "Orc Lord Trial" boss tensura:orc_lord 15 40
            // "give ..." 20 "effect ..." gives 15 minutes, 40 Favor, one reward command, 20 Favor
            // loss and one failure command.
            int minutes = positiveInt(tokens.get(index++).value(), "time limit in minutes");
            if (index >= tokens.size()) {
                throw new IllegalArgumentException("Missing completion Favor reward.");
            }

            int rewardFavor = nonNegativeInt(tokens.get(index++).value(), "completion Favor reward");
            List<String> rewardCommands = new ArrayList<>();
            // Reward commands are the run of quoted tokens. The first unquoted token ends the run
            // and is read as the failure Favor loss.
            while (index < tokens.size() && tokens.get(index).quoted()) {
                rewardCommands.add(tokens.get(index++).value());
            }

            if (index >= tokens.size()) {
                throw new IllegalArgumentException("Missing failure Favor loss. Put it after the quoted completion commands.");
            }

            int failureFavor = nonNegativeInt(tokens.get(index++).value(), "failure Favor loss");
            List<String> failureCommands = new ArrayList<>();
            // Every token left is a failure command and must have been quoted. An unquoted word
            // stops the whole command.
            while (index < tokens.size()) {
                CommandToken token = tokens.get(index++);
                if (!token.quoted()) {
                    throw new IllegalArgumentException("Punishment commands must be wrapped in quotes.");
                }
                failureCommands.add(token.value());
            }

            // Checked after parsing, so a player-sponsor definition with command strings is
            // refused even when everything else is valid.
            if (!allowPrivilegedCommands
                    && (!rewardCommands.isEmpty() || !failureCommands.isEmpty())) {
                throw new IllegalArgumentException("Player-Sponsor custom scenarios cannot contain "
                        + "reward or failure commands. Use Favor rewards/penalties instead; "
                        + "command actions are admin-only.");
            }

            // Minutes become ticks at 1200 per minute, with a floor of 20 ticks. The command lists
            // are copied into immutable lists.
            CustomScenarioDefinition definition = new CustomScenarioDefinition(
                    internalName,
                    title,
                    grade,
                    spec.type(),
                    spec.objective(),
                    spec.target(),
                    spec.amount(),
                    Math.max(20L, minutes * 60L * 20L),
                    rewardFavor,
                    List.copyOf(rewardCommands),
                    failureFavor,
                    List.copyOf(failureCommands));

            return publishCustomScenario(source, definition, oneTimeTargets);
        } catch (IllegalArgumentException exception) {
            source.sendFailure(Component.literal(exception.getMessage()));
            return 0;
        } catch (IOException exception) {
            source.sendFailure(Component.literal(
                    "Could not write config/jeremis_tensura-hosting.toml: " + exception.getMessage()));
            return 0;
        }
    }

    /**
     * Reads "reward" kind value [count] (AND kind value ...)* time seconds fail penalty [arg]. For
     * example, reward coins 1000 AND item minecraft:diamond 3 time 60 fail eploss 500 gives
     * rewards [JT_REWARD|coins|1000, JT_REWARD|item|minecraft:diamond|3], favor 0, 1200 ticks and
     * [JT_PENALTY|eploss|500]. Favor entries are added into one total instead of the list.
     */
    private static int createTypedAdminScenario(
            CommandSourceStack source,
            List<CommandToken> tokens,
            int index,
            String name,
            String title,
            Scenario.Difficulty grade,
            ScenarioSpec spec,
            Collection<ServerPlayer> oneTimeTargets
    ) throws IOException {
        // Skips the "reward" keyword that sent control here.
        index++;
        List<String> rewards = new ArrayList<>();
        int favor = 0;
        int count = 0;
        // needReward alternates: true when a reward kind is expected, false when only AND or time
        // may follow. A lone "reward time ..." is therefore rejected.
        boolean needReward = true;
        while (index < tokens.size()) {
            String kind = tokens.get(index).value().toLowerCase(Locale.ROOT);
            if (kind.equals("time")) {
                if (needReward) {
                    throw new IllegalArgumentException("Missing reward after AND/reward.");
                }
                break;
            }
            if (!needReward) {
                if (!kind.equals("and")) {
                    throw new IllegalArgumentException("Use AND to add another reward, or time <seconds> to finish rewards.");
                }
                index++;
                needReward = true;
                continue;
            }
            // Counted before the kind is checked, so favor entries also use up one of the five
            // slots.
            if (++count > 5) {
                throw new IllegalArgumentException("A scenario may have at most five rewards.");
            }

            index++;
            if (index >= tokens.size()) {
                throw new IllegalArgumentException("Missing value for " + kind + " reward.");
            }
            String value = tokens.get(index++).value();
            switch (kind) {
                case "favor" -> {
                    int amount = nonNegativeInt(value, "Favor reward");
                    // The sum is taken in long, so several large favor entries cannot wrap the int
                    // total.
                    if ((long) favor + amount > Integer.MAX_VALUE) {
                        throw new IllegalArgumentException("Total Favor reward is too large.");
                    }
                    favor += amount;
                }
                case "coins" -> {
                    long amount = positiveRewardAmount(value, "Coins");
                    rewards.add("JT_REWARD|coins|" + amount);
                }
                case "item" -> {
                    // Item, skill and story ids must parse and also exist in their registry. The
                    // stored id is the parsed ResourceLocation in text form.
                    ResourceLocation id = ResourceLocation.tryParse(value);
                    if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
                        throw new IllegalArgumentException("Unknown item: " + value);
                    }
                    if (index >= tokens.size()) {
                        throw new IllegalArgumentException("Specify the item count (1-2304).");
                    }
                    int amount = positiveInt(tokens.get(index++).value(), "item count");
                    if (amount > 2304) {
                        throw new IllegalArgumentException("Maximum item reward count is 2304.");
                    }
                    rewards.add("JT_REWARD|item|" + id + "|" + amount);
                }
                case "skill" -> {
                    ResourceLocation id = ResourceLocation.tryParse(value);
                    if (id == null || SkillAPI.getSkillRegistry().get(id) == null) {
                        throw new IllegalArgumentException("Unknown skill: " + value);
                    }
                    rewards.add("JT_REWARD|skill|" + id);
                }
                case "story" -> {
                    ResourceLocation id = ResourceLocation.tryParse(value);
                    if (id == null || StoryRegistry.get(id).isEmpty()) {
                        throw new IllegalArgumentException("Unknown Story: " + value);
                    }
                    rewards.add("JT_REWARD|story|" + id);
                }
                default -> throw new IllegalArgumentException("Choose favor, coins, item, skill, or story.");
            }
            needReward = false;
        }
        // Reached with count 0 only when the input ends right after "reward". Otherwise the token
        // after the rewards must be "time".
        if (count == 0 || index >= tokens.size()
                || !tokens.get(index++).value().equalsIgnoreCase("time")) {
            throw new IllegalArgumentException("After the rewards specify time <seconds>.");
        }
        if (index >= tokens.size()) {
            throw new IllegalArgumentException("Missing time limit in seconds.");
        }
        int seconds = positiveInt(tokens.get(index++).value(), "time limit in seconds");
        // The cap is 604,800 seconds, which is seven days. The time limit becomes seconds * 20
        // ticks in the definition.
        if (seconds > 604_800) {
            throw new IllegalArgumentException("Maximum scenario time limit is 604800 seconds.");
        }
        if (index >= tokens.size() || !tokens.get(index++).value().equalsIgnoreCase("fail")) {
            throw new IllegalArgumentException("After time <seconds> specify fail <punishment>.");
        }
        if (index >= tokens.size()) {
            throw new IllegalArgumentException("Missing failure punishment.");
        }

        // The penalty word is lower-cased and becomes a single JT_PENALTY line. eploss and
        // coinloss also take a positive amount, and storyloss takes "random" or an existing Story
        // id.
        String punishment = tokens.get(index++).value().toLowerCase(Locale.ROOT);
        String encoded;
        switch (punishment) {
            case "death", "randomskillloss" -> encoded = "JT_PENALTY|" + punishment;
            case "eploss", "coinloss" -> {
                if (index >= tokens.size()) {
                    throw new IllegalArgumentException(punishment + " needs an amount.");
                }
                encoded = "JT_PENALTY|" + punishment + "|"
                        + positiveRewardAmount(tokens.get(index++).value(), punishment);
            }
            case "storyloss" -> {
                if (index >= tokens.size()) {
                    throw new IllegalArgumentException("Specify storyloss random or <story ID>.");
                }
                String raw = tokens.get(index++).value();
                // "random" is kept as the literal word; any other value must be a registered
                // Story, stored in normalised id form.
                if (!raw.equalsIgnoreCase("random")) {
                    ResourceLocation id = ResourceLocation.tryParse(raw);
                    if (id == null || StoryRegistry.get(id).isEmpty()) {
                        throw new IllegalArgumentException("Unknown Story: " + raw);
                    }
                    raw = id.toString();
                }
                encoded = "JT_PENALTY|storyloss|" + raw;
            }
            default -> throw new IllegalArgumentException(
                    "Choose death, randomskillloss, eploss, coinloss, or storyloss.");
        }
        // Any token left after the penalty and its argument rejects the command, instead of being
        // ignored.
        if (index != tokens.size()) {
            throw new IllegalArgumentException("Unexpected words after failure punishment.");
        }
        // The typed form never uses a failure Favor loss. Its whole failure outcome is the one
        // encoded penalty line.
        CustomScenarioDefinition definition = new CustomScenarioDefinition(
                name, title, grade, spec.type(), spec.objective(), spec.target(),
                spec.amount(), seconds * 20L, favor, List.copyOf(rewards), 0, List.of(encoded));
        return publishCustomScenario(source, definition, oneTimeTargets);
    }

    /**
     * Accepts 1 up to 9,000,000,000,000,000,000, just under Long.MAX_VALUE. Zero, negative values
     * and non-numbers all raise one message with the given label.
     */
    private static long positiveRewardAmount(String raw, String label) {
        try {
            long value = Long.parseLong(raw);
            if (value > 0 && value <= 9_000_000_000_000_000L) {
                return value;
            }
        } catch (NumberFormatException ignored) {
            // Reported below.
        }
        throw new IllegalArgumentException("Invalid " + label + " amount: " + raw);
    }

    /**
     * Suggests the next word of the greedy definition argument. It retokenizes the text typed so
     * far and works out which slot of the create grammar the cursor is in. An unclosed quote is
     * retried with a closing quote appended; if even that fails, no suggestions are given.
     */
    public static CompletableFuture<Suggestions> suggestCustomDefinition(
            CommandContext<CommandSourceStack> ctx,
            SuggestionsBuilder builder
    ) {
        String raw = builder.getRemaining();
        List<CommandToken> parsed;
        try {
            parsed = tokenizeDetailed(raw);
        } catch (IllegalArgumentException invalidQuotes) {
            try {
                parsed = tokenizeDetailed(raw + "\"");
            } catch (IllegalArgumentException ignored) {
                return builder.buildFuture();
            }
        }
        // When the text ends in whitespace a new word is starting. Otherwise the last token is the
        // partial word and is taken off the list of completed words.
        boolean endsSpace = raw.isEmpty() || Character.isWhitespace(raw.charAt(raw.length() - 1));
        String partial = endsSpace || parsed.isEmpty()
                ? ""
                : parsed.remove(parsed.size() - 1).value();
        // offset is where the partial word starts in the full input. If a quote opens it, offset
        // steps back onto the quote. For example, b "my_sc yields suggestions placed from the
        // quote, so "\"my_scenario\"" still matches.
        int offset = builder.getInput().length() - partial.length();
        if (!endsSpace && offset > builder.getStart()
                && (builder.getInput().charAt(offset - 1) == '"'
                || builder.getInput().charAt(offset - 1) == '\'')) {
            offset--;
        }
        SuggestionsBuilder atWord = builder.createOffset(Math.max(builder.getStart(), offset));
        List<String> words = parsed.stream().map(CommandToken::value).toList();

        // The first word is the grade, so grade letters and names are offered.
        if (words.isEmpty()) {
            return suggestOptions(atWord,
                    "f", "e", "d", "c", "b", "a", "s", "historical", "narrative", "mythical");
        }
        // The second word may be a preset, a quoted internal id or the nickname keyword.
        if (words.size() == 1) {
            List<String> suggestions = new ArrayList<>(scenarioPresetNames());
            suggestions.add("\"my_scenario\"");
            suggestions.add("nickname");
            return SharedSuggestionProvider.suggest(suggestions, atWord);
        }

        // typeIndex is the position of the objective type: 3 for grade nickname "title" type, 1
        // for the short form, and 3 for grade "id" "title" type.
        int typeIndex;
        if (words.get(1).equalsIgnoreCase("nickname")) {
            if (words.size() == 2) {
                return suggestOptions(atWord, "\"My Scenario Name\"");
            }
            if (words.size() == 3) {
                return SharedSuggestionProvider.suggest(scenarioPresetNames(), atWord);
            }
            typeIndex = 3;
        } else if (!parsed.get(1).quoted() && isScenarioPreset(words.get(1))) {
            typeIndex = 1;
        } else if (words.size() == 2) {
            return suggestOptions(atWord, "\"My Scenario\"");
        } else if (words.size() == 3) {
            return SharedSuggestionProvider.suggest(scenarioPresetNames(), atWord);
        } else {
            typeIndex = 3;
        }

        String type = canonicalPreset(words.get(typeIndex));
        // argIndex counts completed words after the type. For example, b kill_entity
        // minecraft:zombie followed by a space gives size 3 and typeIndex 1, so argIndex 1 is
        // below kill_entity's count of 2 and an amount is suggested.
        int argIndex = words.size() - typeIndex - 1;
        // An unknown type (count -1) falls back to offering preset names again.
        int argCount = scenarioPresetArgumentCount(type);
        if (argCount < 0) {
            return SharedSuggestionProvider.suggest(scenarioPresetNames(), atWord);
        }
        if (argIndex < argCount) {
            return suggestObjectiveArgument(type, argIndex, atWord);
        }
        if (argIndex == argCount) {
            return suggestOptions(atWord, "reward");
        }
        // While the word after the arguments is not "reward", only "reward" is offered; the older
        // command form gets no suggestions past this point.
        if (!"reward".equalsIgnoreCase(words.get(typeIndex + argCount + 1))) {
            return suggestOptions(atWord, "reward");
        }
        return suggestTypedRewardTail(words.subList(typeIndex + argCount + 2, words.size()), atWord);
    }

    private static CompletableFuture<Suggestions>
    suggestOptions(SuggestionsBuilder builder, String... options) {
        return SharedSuggestionProvider.suggest(options, builder);
    }

    /**
     * Built by cutting the prefix, the ", or " and the final period out of scenarioTypeHelp. The
     * help text format therefore has to stay "Use one of: a, b, or c." for this split to work.
     */
    private static List<String> scenarioPresetNames() {
        return List.of(scenarioTypeHelp()
                .substring("Use one of: ".length())
                .replace(", or ", ", ")
                .replace(".", "")
                .split(", "));
    }

    /**
     * Aliases count, since the candidate is canonicalised first: "walk" becomes travel and is a
     * preset.
     */
    private static boolean isScenarioPreset(String candidate) {
        return scenarioPresetArgumentCount(canonicalPreset(candidate)) >= 0;
    }

    /**
     * Number of argument tokens each canonical type takes, with -1 for unknown. The counts must
     * match how many tokens parseScenarioPreset reads per type, e.g. 5 for location and 0 for the
     * race and hero milestones, or suggestions will point at the wrong slot.
     */
    private static int scenarioPresetArgumentCount(String type) {
        return switch (type) {
            case "kill_entities", "kill_monsters", "kill_players", "kill_humanoids",
                    "kill_undead", "kill_majin", "kill_demon_lord_seeds", "kill_bosses",
                    "boss", "travel", "survive", "damage_taken", "gain_ep", "reach_ep",
                    "gain_mastery", "master_skill", "learn_skills", "learn_magic",
                    "learn_battlewill", "visit_biome", "visit_dimension", "visit_structure",
                    "find_block", "carry_item", "collect_souls", "magic_only",
                    "duel_win", "duel_no_heal", "duel_no_ultimate", "duel_lower_ep" -> 1;
            case "kill_entity", "low_hp", "near_entity", "disabled_skill", "collect_item",
                    "use_skill", "kill_with_skill", "no_skill", "duel_survive", "duel_damage" -> 2;
            case "location" -> 5;
            case "evolve_race", "demon_lord_seed", "true_demon_lord", "hero_egg", "true_hero" -> 0;
            default -> -1;
        };
    }

    /**
     * Checks run in order and the first match wins. For example, low_hp at position 0 gets health
     * percents before the later duration branch, which handles its position 1.
     */
    private static CompletableFuture<Suggestions>
    suggestObjectiveArgument(String type, int position, SuggestionsBuilder builder) {
        if ((type.equals("kill_entity") || type.equals("boss") || type.equals("near_entity"))
                && position == 0) {
            return SharedSuggestionProvider.suggestResource(BuiltInRegistries.ENTITY_TYPE.keySet(), builder);
        }
        if ((type.equals("master_skill") || type.equals("disabled_skill")
                || type.equals("use_skill") || type.equals("kill_with_skill")
                || type.equals("no_skill")) && position == 0) {
            return SharedSuggestionProvider.suggestResource(SkillAPI.getSkillRegistry().getIds(), builder);
        }
        if ((type.equals("collect_item") || type.equals("carry_item") || type.equals("find_block"))
                && position == 0) {
            return SharedSuggestionProvider.suggestResource(type.equals("find_block")
                    ? BuiltInRegistries.BLOCK.keySet()
                    : BuiltInRegistries.ITEM.keySet(), builder);
        }
        if (type.equals("visit_biome") && position == 0) {
            return suggestOptions(builder, "minecraft:plains", "minecraft:desert", "minecraft:forest");
        }
        if (type.equals("visit_dimension") && position == 0) {
            return suggestOptions(builder, "minecraft:overworld", "minecraft:the_nether", "minecraft:the_end");
        }
        if (type.equals("visit_structure") && position == 0) {
            return suggestOptions(builder, "minecraft:village_plains", "minecraft:stronghold");
        }
        // Every duel type takes a target first, and "@p" is the one hint offered for it.
        // duel_survive's second argument gets duration options and duel_damage's gets the plain
        // numbers.
        if ((type.startsWith("duel_")) && position == 0) {
            return suggestOptions(builder, "@p");
        }
        // location takes x, y, z, radius and seconds; "0" is hinted for coordinates, "10" for the
        // radius and "30" for the duration.
        if (type.equals("location")) {
            return suggestOptions(builder, position < 3 ? "0" : position == 3 ? "10" : "30");
        }
        if (type.equals("low_hp") && position == 0) {
            return suggestOptions(builder, "10", "25", "50");
        }
        if ((type.equals("low_hp") || type.equals("survive") || type.equals("near_entity")
                || type.equals("disabled_skill") || type.equals("duel_survive"))) {
            return suggestOptions(builder, "15", "30", "60", "120");
        }
        return suggestOptions(builder, "1", "5", "10", "25", "100");
    }

    /**
     * Walks the typed reward tail with the same grammar as createTypedAdminScenario, but never
     * checks values. It only tracks position to pick the next hint.
     */
    private static CompletableFuture<Suggestions>
    suggestTypedRewardTail(List<String> words, SuggestionsBuilder builder) {
        int index = 0;
        int rewardCount = 0;
        while (index < words.size()) {
            String next = words.get(index).toLowerCase(Locale.ROOT);
            if (next.equals("time")) {
                // After "time", the seconds value is skipped without checking, and "fail" is
                // expected next.
                index++;
                if (index >= words.size()) {
                    return suggestOptions(builder, "60", "300", "600", "1800");
                }
                index++;
                if (index >= words.size()) {
                    return suggestOptions(builder, "fail");
                }
                if (!words.get(index++).equalsIgnoreCase("fail")) {
                    return suggestOptions(builder, "fail");
                }
                if (index >= words.size()) {
                    return suggestOptions(builder, "death", "randomskillloss", "eploss", "coinloss", "storyloss");
                }
                String penalty = words.get(index++).toLowerCase(Locale.ROOT);
                if (penalty.equals("storyloss")) {
                    if (index >= words.size()) {
                        List<String> candidates = new ArrayList<>();
                        candidates.add("random");
                        StoryRegistry.ids().stream().map(ResourceLocation::toString).forEach(candidates::add);
                        return SharedSuggestionProvider.suggest(candidates, builder);
                    }
                } else if ((penalty.equals("eploss") || penalty.equals("coinloss")) && index >= words.size()) {
                    return suggestOptions(builder, "100", "1000", "10000");
                }
                // Once a penalty and any argument are present, nothing more is suggested.
                return builder.buildFuture();
            }
            if (next.equals("and")) {
                index++;
                continue;
            }
            // After five rewards only "time" is suggested, matching the limit the parser enforces.
            if (rewardCount >= 5) {
                return suggestOptions(builder, "time");
            }
            rewardCount++;
            String kind = words.get(index++).toLowerCase(Locale.ROOT);
            if (index >= words.size()) {
                return switch (kind) {
                    case "favor", "coins" -> suggestOptions(builder, "100", "1000", "10000");
                    case "item" -> SharedSuggestionProvider.suggestResource(BuiltInRegistries.ITEM.keySet(), builder);
                    case "skill" -> SharedSuggestionProvider.suggestResource(SkillAPI.getSkillRegistry().getIds(), builder);
                    case "story" -> SharedSuggestionProvider.suggestResource(StoryRegistry.ids(), builder);
                    default -> suggestOptions(builder, "favor", "coins", "item", "skill", "story");
                };
            }
            // Skips the reward value; an item reward also skips its count word before AND or time
            // is suggested.
            index++;
            if (kind.equals("item")) {
                if (index >= words.size()) {
                    return suggestOptions(builder, "1", "16", "64");
                }
                index++;
            }
            if (index >= words.size()) {
                return rewardCount >= 5
                        ? suggestOptions(builder, "time")
                        : suggestOptions(builder, "AND", "time");
            }
        }
        // Reached for an empty tail or right after "and", where a reward kind is the next word.
        return suggestOptions(builder, "favor", "coins", "item", "skill", "story");
    }

    /**
     * Same as the four-argument form with globalInstance false.
     */
    public static int startCustomNow(
            ServerPlayer target,
            String name,
            String rawGrade
    ) {
        return startCustomNow(target, name, rawGrade, false);
    }

    /**
     * A missing or unparsable grade falls back to the saved grade. The Scenario is created with
     * commands allowed, and target is passed to ScenarioManager in both roles.
     */
    public static int startCustomNow(
            ServerPlayer target,
            String name,
            String rawGrade,
            boolean globalInstance
    ) {
        Optional<CustomScenarioDefinition> found = customScenario(name);
        if (found.isEmpty()) {
            target.sendSystemMessage(Component.literal("No configured scenario named '" + name + "' exists.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }

        var override = difficulty(rawGrade).orElse(found.get().difficulty());
        return ScenarioManager.startConfigured(
                target, target, found.get().create(target, override, globalInstance));
    }

    /**
     * A saved custom name wins over a preset of the same spelling. Otherwise the preset is
     * canonicalised and "random" draws from a fixed pool, which adds kill_bosses only at grade
     * level A or above. A generated definition is built in memory and started; nothing is written
     * to the file.
     */
    public static int startAdminScenario(
            ServerPlayer target,
            String rawGrade,
            String rawSelection
    ) {
        Optional<Scenario.Difficulty> parsedGrade = difficulty(rawGrade);
        if (parsedGrade.isEmpty()) {
            target.sendSystemMessage(Component.literal("Unknown scenario grade: " + rawGrade)
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        Scenario.Difficulty grade = parsedGrade.get();
        String selection = rawSelection == null || rawSelection.isBlank()
                ? "random"
                : rawSelection.toLowerCase(Locale.ROOT);
        Optional<CustomScenarioDefinition> configured = customScenario(selection);
        if (configured.isPresent()) {
            return ScenarioManager.startConfigured(
                    target, target, configured.get().create(target, grade));
        }

        String canonical = canonicalPreset(selection);
        if (canonical.equals("boss")) {
            canonical = "kill_bosses";
        }
        if (canonical.equals("random")) {
            List<String> pool = new ArrayList<>(List.of(
                    "kill_entities", "travel", "survive", "gain_ep", "collect_souls"));
            if (grade.level >= Scenario.Difficulty.A.level) {
                pool.add("kill_bosses");
            }
            // The draw uses the target player's random source, so each of the five or six pool
            // entries is equally likely.
            canonical = pool.get(target.getRandom().nextInt(pool.size()));
        }
        if (canonical.equals("kill_bosses") && grade.level < Scenario.Difficulty.A.level) {
            target.sendSystemMessage(Component.literal(
                    "Generated boss waves require A-grade or higher. Use a saved custom exact-boss scenario for lower grades.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        ScenarioSpec spec = generatedSpec(canonical, grade);
        if (spec == null) {
            target.sendSystemMessage(Component.literal(
                    "Unknown scenario type or internal name '" + rawSelection + "'.")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }
        // Time and Favor scale with grade.level. A grade whose level is 2 gets 10 + 6 = 16
        // minutes, 30 Favor reward and 15 Favor loss.
        int minutes = 10 + grade.level * 3;
        int rewardFavor = 10 * (grade.level + 1);
        int failureFavor = 5 * (grade.level + 1);
        String title = "Admin " + prettyPreset(canonical) + " — " + grade.display();
        CustomScenarioDefinition generated = new CustomScenarioDefinition(
                "admin_" + canonical, title, grade, spec.type(), spec.objective(), spec.target(),
                spec.amount(), minutes * 60L * 20L, rewardFavor, List.of(), failureFavor, List.of());
        return ScenarioManager.startConfigured(target, target, generated.create(target, grade));
    }

    /**
     * Starts the scenario for the host itself. SCENARIO_HOSTED is dispatched only when the start
     * result is positive, with the related id hosted/<scenario id> in the jeremis_tensura
     * namespace.
     */
    public static int startDokkaebiScenario(
            ServerPlayer host,
            String rawGrade,
            String rawSelection
    ) {
        Scenario scenario = createDokkaebiScenario(host, host, rawGrade, rawSelection);
        if (scenario == null) {
            return 0;
        }
        int result = ScenarioManager.startDokkaebiConfigured(host, scenario);
        if (result > 0) {
            StoryEventDispatcher.dispatch(StoryEventContext.builder(
                            StoryEventType.SCENARIO_HOSTED, host)
                    .grade(scenario.difficulty.name())
                    .related(ResourceLocation.fromNamespaceAndPath(
                            "jeremis_tensura", "hosted/" + scenario.id))
                    .build());
        }
        return result;
    }

    /**
     * Like startDokkaebiScenario, but the scenario is built for target and offered by host. The
     * event also records the target's UUID as contributor.
     */
    public static int offerDokkaebiScenario(
            ServerPlayer host,
            ServerPlayer target,
            String rawGrade,
            String rawSelection
    ) {
        Scenario scenario = createDokkaebiScenario(host, target, rawGrade, rawSelection);
        if (scenario == null) {
            return 0;
        }
        int result = ScenarioManager.offerDokkaebiConfigured(host, target, scenario);
        if (result > 0) {
            StoryEventDispatcher.dispatch(StoryEventContext.builder(
                            StoryEventType.SCENARIO_HOSTED, host)
                    .grade(scenario.difficulty.name())
                    .related(ResourceLocation.fromNamespaceAndPath(
                            "jeremis_tensura", "hosted/" + scenario.id))
                    .contributor(target.getUUID())
                    .build());
        }
        return result;
    }

    /**
     * Mirrors startAdminScenario, except that messages go to the host and the random draw uses the
     * host's random source. Saved custom scenarios are allowed only when the DOKKAEBI_USE_CUSTOM
     * game rule is on. Generated ones get no Favor and no commands, and null means a message was
     * already sent to the host.
     */
    public static Scenario createDokkaebiScenario(
            ServerPlayer host,
            ServerPlayer target,
            String rawGrade,
            String rawSelection
    ) {
        Optional<Scenario.Difficulty> parsedGrade = difficulty(rawGrade);
        if (parsedGrade.isEmpty()) {
            host.sendSystemMessage(Component.literal("Unknown scenario grade: " + rawGrade)
                    .withStyle(ChatFormatting.RED));
            return null;
        }
        Scenario.Difficulty grade = parsedGrade.get();
        String selection = rawSelection == null || rawSelection.isBlank()
                ? "random"
                : rawSelection.toLowerCase(Locale.ROOT);
        Optional<CustomScenarioDefinition> configured = customScenario(selection);
        if (configured.isPresent()) {
            if (!host.level().getGameRules().getBoolean(
                    ModGameRules.DOKKAEBI_USE_CUSTOM)) {
                host.sendSystemMessage(Component.literal(
                        "Dokkaebis cannot use saved custom scenarios unless /gamerule dokkaebiUseCustom true.")
                        .withStyle(ChatFormatting.RED));
                return null;
            }
            return configured.get().create(target, grade);
        }

        String canonical = canonicalPreset(selection);
        if (canonical.equals("boss")) {
            canonical = "kill_bosses";
        }
        if (canonical.equals("random")) {
            List<String> pool = new ArrayList<>(List.of(
                    "kill_entities", "travel", "survive", "gain_ep", "collect_souls"));
            if (grade.level >= Scenario.Difficulty.A.level) {
                pool.add("kill_bosses");
            }
            canonical = pool.get(host.getRandom().nextInt(pool.size()));
        }
        if (canonical.equals("kill_bosses")
                && grade.level < Scenario.Difficulty.A.level) {
            host.sendSystemMessage(Component.literal(
                    "Generated boss waves require A-grade or higher.")
                    .withStyle(ChatFormatting.RED));
            return null;
        }
        ScenarioSpec spec = generatedSpec(canonical, grade);
        if (spec == null) {
            host.sendSystemMessage(Component.literal(
                    "Unknown scenario type or internal name '" + rawSelection + "'.")
                    .withStyle(ChatFormatting.RED));
            return null;
        }

        int minutes = 10 + grade.level * 3;
        String title = "Dokkaebi " + prettyPreset(canonical) + " — " + grade.display();
        CustomScenarioDefinition generated = new CustomScenarioDefinition(
                "dokkaebi_" + canonical, title, grade, spec.type(), spec.objective(),
                spec.target(), spec.amount(), minutes * 60L * 20L,
                0, List.of(), 0, List.of());
        return generated.create(target, grade);
    }

    /**
     * Builds preset specs that scale with grade, using scale = level + 1. For example,
     * kill_players needs max(1, (scale + 2) / 3) kills, so scale 1 gives 1 and scale 4 gives 2.
     * survive uses 1200 * (2 + level) ticks, so level 0 means 2400 ticks. low_hp fixes the health
     * percent at "20". Unknown presets return null, which callers report.
     */
    private static ScenarioSpec generatedSpec(String preset, Scenario.Difficulty grade) {
        int scale = grade.level + 1;
        return switch (canonicalPreset(preset)) {
            case "kill_entities" -> new ScenarioSpec(Scenario.Type.ELIMINATION,
                    "entities", "", 15.0 * scale, 0);
            case "kill_monsters" -> new ScenarioSpec(Scenario.Type.ELIMINATION,
                    "monsters", "", 12.0 * scale, 0);
            case "kill_players" -> new ScenarioSpec(Scenario.Type.ELIMINATION,
                    "players", "", Math.max(1, (scale + 2) / 3), 0);
            case "kill_bosses" -> new ScenarioSpec(Scenario.Type.ELIMINATION,
                    "bosses", "", 1, 0);
            case "travel" -> new ScenarioSpec(Scenario.Type.EXPLORATION,
                    "distance", "", 500.0 * scale, 0);
            case "survive" -> new ScenarioSpec(Scenario.Type.SURVIVAL,
                    "stay_alive", "", 1200.0 * (2 + grade.level), 0);
            case "low_hp" -> new ScenarioSpec(Scenario.Type.SURVIVAL,
                    "low_hp", "20", 1200.0 * (1 + grade.level), 0);
            case "damage_taken" -> new ScenarioSpec(Scenario.Type.SURVIVAL,
                    "damage_taken", "", 50.0 * scale, 0);
            case "gain_ep" -> new ScenarioSpec(Scenario.Type.GROWTH,
                    "gain_ep", "", 25_000.0 * scale, 0);
            case "reach_ep" -> new ScenarioSpec(Scenario.Type.GROWTH,
                    "reach_ep", "", 100_000.0 * scale, 0);
            case "gain_mastery" -> new ScenarioSpec(Scenario.Type.GROWTH,
                    "gain_mastery", "", 100.0 * scale, 0);
            // Integer division: scale 1 or 2 needs 1 learned entry, and scale 5 needs 2.
            case "learn_skills" -> new ScenarioSpec(Scenario.Type.GROWTH,
                    "learn_skill", "", Math.max(1, scale / 2), 0);
            case "learn_magic" -> new ScenarioSpec(Scenario.Type.GROWTH,
                    "learn_magic", "", Math.max(1, scale / 2), 0);
            case "learn_battlewill" -> new ScenarioSpec(Scenario.Type.GROWTH,
                    "learn_battlewill", "", Math.max(1, scale / 2), 0);
            case "collect_souls" -> new ScenarioSpec(Scenario.Type.COLLECTION,
                    "souls", "", 10.0 * scale, 0);
            case "magic_only" -> new ScenarioSpec(Scenario.Type.SKILL_TRIAL,
                    "magic_only", "", 5.0 * scale, 0);
            default -> null;
        };
    }

    /**
     * Reads the type at index and its arguments from the following tokens. Durations are turned
     * from seconds into ticks at 20 per second, and nextIndex tells the caller where the grammar
     * continues. For example, low_hp 25 30 gives target "25.0", amount 600 and nextIndex index +
     * 2.
     */
    private static ScenarioSpec parseScenarioPreset(
            List<CommandToken> tokens,
            int index
    ) {
        if (index >= tokens.size()) {
            throw new IllegalArgumentException("Missing scenario type. " + scenarioTypeHelp());
        }
        String preset = canonicalPreset(tokens.get(index++).value());
        return switch (preset) {
            case "kill_entities" -> new ScenarioSpec(Scenario.Type.ELIMINATION,
                    "entities", "", readPositiveDouble(tokens, index, "number of entities"), index + 1);
            case "kill_monsters" -> new ScenarioSpec(Scenario.Type.ELIMINATION,
                    "monsters", "", readPositiveDouble(tokens, index, "number of monsters"), index + 1);
            case "kill_players" -> new ScenarioSpec(Scenario.Type.ELIMINATION,
                    "players", "", readPositiveDouble(tokens, index, "number of players"), index + 1);
            case "kill_humanoids" -> new ScenarioSpec(Scenario.Type.ELIMINATION,
                    "humanoids", "", readPositiveDouble(tokens, index, "number of humanoids"), index + 1);
            case "kill_undead" -> new ScenarioSpec(Scenario.Type.ELIMINATION,
                    "undead", "", readPositiveDouble(tokens, index, "number of undead"), index + 1);
            case "kill_majin" -> new ScenarioSpec(Scenario.Type.ELIMINATION,
                    "majin", "", readPositiveDouble(tokens, index, "number of Majin"), index + 1);
            case "kill_demon_lord_seeds" -> new ScenarioSpec(Scenario.Type.ELIMINATION,
                    "demon_lord_seed", "", readPositiveDouble(tokens, index, "number of Demon Lord Seeds"), index + 1);
            case "kill_entity" -> {
                String entity = readResource(tokens, index, "entity ID");
                double amount = readPositiveDouble(tokens, index + 1, "number of entities");
                yield new ScenarioSpec(Scenario.Type.ELIMINATION, "entity", entity, amount, index + 2);
            }
            case "kill_bosses" -> new ScenarioSpec(Scenario.Type.ELIMINATION,
                    "bosses", "", readPositiveDouble(tokens, index, "number of bosses"), index + 1);
            case "boss" -> {
                String entity = readResource(tokens, index, "boss entity ID");
                yield new ScenarioSpec(Scenario.Type.ELIMINATION,
                        "scenario_boss", entity, 1, index + 1);
            }
            case "travel" -> new ScenarioSpec(Scenario.Type.EXPLORATION,
                    "distance", "", readPositiveDouble(tokens, index, "distance in blocks"), index + 1);
            case "survive" -> new ScenarioSpec(Scenario.Type.SURVIVAL,
                    "stay_alive", "", readPositiveDouble(tokens, index, "survival duration in seconds") * 20.0, index + 1);
            case "low_hp" -> {
                double percent = readPositiveDouble(tokens, index, "maximum health percent");
                double seconds = readPositiveDouble(tokens, index + 1, "duration in seconds");
                yield new ScenarioSpec(Scenario.Type.SURVIVAL,
                        "low_hp", Double.toString(percent), seconds * 20.0, index + 2);
            }
            case "near_entity" -> {
                String entity = readResource(tokens, index, "entity ID");
                double seconds = readPositiveDouble(tokens, index + 1, "duration in seconds");
                yield new ScenarioSpec(Scenario.Type.SURVIVAL,
                        "nearby_entity", entity, seconds * 20.0, index + 2);
            }
            case "damage_taken" -> new ScenarioSpec(Scenario.Type.SURVIVAL,
                    "damage_taken", "", readPositiveDouble(tokens, index, "damage amount"), index + 1);
            case "disabled_skill" -> {
                String skill = readResource(tokens, index, "skill ID");
                double seconds = readPositiveDouble(tokens, index + 1, "duration in seconds");
                yield new ScenarioSpec(Scenario.Type.SURVIVAL,
                        "disabled_skill", skill, seconds * 20.0, index + 2);
            }
            // These growth types share one argument; only learn_skills is renamed, to the
            // objective "learn_skill".
            case "gain_ep", "reach_ep", "gain_mastery", "learn_skills", "learn_magic", "learn_battlewill" -> {
                String objective = switch (preset) {
                    case "learn_skills" -> "learn_skill";
                    default -> preset;
                };
                yield new ScenarioSpec(Scenario.Type.GROWTH, objective, "",
                        readPositiveDouble(tokens, index, "required amount"), index + 1);
            }
            case "master_skill" -> new ScenarioSpec(Scenario.Type.GROWTH,
                    "master_skill", readResource(tokens, index, "skill ID"), 1, index + 1);
            // Milestone types take no arguments, so nextIndex stays at the index of the following
            // token and the amount is 1.
            case "evolve_race", "demon_lord_seed", "true_demon_lord", "hero_egg", "true_hero" ->
                    new ScenarioSpec(Scenario.Type.GROWTH, preset, "", 1, index);
            case "visit_biome", "visit_dimension", "visit_structure", "find_block", "carry_item" -> {
                String objective = switch (preset) {
                    case "visit_biome" -> "biome";
                    case "visit_dimension" -> "dimension";
                    case "visit_structure" -> "structure";
                    case "find_block" -> "block";
                    default -> "item";
                };
                yield new ScenarioSpec(Scenario.Type.EXPLORATION, objective,
                        readResource(tokens, index, objective + " ID"), 1, index + 1);
            }
            // Packs the coordinates and radius into one target string using formatNumber. For
            // example, location 10 64.5 -3 8 30 gives target "10,64.5,-3,8" and 600 ticks.
            case "location" -> {
                double x = readDouble(tokens, index, "x");
                double y = readDouble(tokens, index + 1, "y");
                double z = readDouble(tokens, index + 2, "z");
                double radius = readPositiveDouble(tokens, index + 3, "radius");
                double seconds = readPositiveDouble(tokens, index + 4, "duration in seconds");
                yield new ScenarioSpec(Scenario.Type.EXPLORATION, "location",
                        formatNumber(x) + "," + formatNumber(y) + "," + formatNumber(z) + "," + formatNumber(radius),
                        seconds * 20.0, index + 5);
            }
            case "collect_item" -> {
                String item = readResource(tokens, index, "item ID");
                double amount = readPositiveDouble(tokens, index + 1, "item amount");
                yield new ScenarioSpec(Scenario.Type.COLLECTION, "item", item, amount, index + 2);
            }
            case "collect_souls" -> new ScenarioSpec(Scenario.Type.COLLECTION,
                    "souls", "", readPositiveDouble(tokens, index, "soul amount"), index + 1);
            case "use_skill", "kill_with_skill" -> {
                String skill = readResource(tokens, index, "skill ID");
                double amount = readPositiveDouble(tokens, index + 1, "required uses or kills");
                yield new ScenarioSpec(Scenario.Type.SKILL_TRIAL, preset, skill, amount, index + 2);
            }
            case "no_skill" -> {
                String skill = readResource(tokens, index, "forbidden skill ID");
                double kills = readPositiveDouble(tokens, index + 1, "required kills");
                yield new ScenarioSpec(Scenario.Type.SKILL_TRIAL, "no_skill", skill, kills, index + 2);
            }
            case "magic_only" -> new ScenarioSpec(Scenario.Type.SKILL_TRIAL,
                    "magic_only", "", readPositiveDouble(tokens, index, "required kills"), index + 1);
            case "duel_win", "duel_no_heal", "duel_no_ultimate", "duel_lower_ep" -> {
                String objective = switch (preset) {
                    case "duel_win" -> "win";
                    case "duel_no_heal" -> "no_heal";
                    case "duel_no_ultimate" -> "no_ultimate";
                    default -> "lower_ep";
                };
                // A duel target is read as a raw token with no id check, so it may be a player
                // name or a namespaced id.
                String target = readToken(tokens, index, "duel target player name or entity ID");
                yield new ScenarioSpec(Scenario.Type.DUEL, objective, target, 1, index + 1);
            }
            case "duel_survive" -> {
                String target = readToken(tokens, index, "duel target");
                double seconds = readPositiveDouble(tokens, index + 1, "duration in seconds");
                yield new ScenarioSpec(Scenario.Type.DUEL, "survive", target, seconds * 20.0, index + 2);
            }
            case "duel_damage" -> {
                String target = readToken(tokens, index, "duel target");
                double damage = readPositiveDouble(tokens, index + 1, "damage amount");
                yield new ScenarioSpec(Scenario.Type.DUEL, "damage", target, damage, index + 2);
            }
            default -> throw new IllegalArgumentException(
                    "Unknown scenario type '" + preset + "'. " + scenarioTypeHelp());
        };
    }

    /**
     * Trims, lower-cases and turns '-' into '_' before the alias table. For example, "Kill-Boss"
     * becomes "kill_boss" and then "boss". Unmatched text passes through, and null becomes "".
     */
    private static String canonicalPreset(String raw) {
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        return switch (value) {
            case "kill", "entities", "entity_kills" -> "kill_entities";
            case "monsters", "monster_kills" -> "kill_monsters";
            case "players", "pvp" -> "kill_players";
            case "bosses", "boss_kills" -> "kill_bosses";
            case "kill_boss", "exact_boss" -> "boss";
            case "distance", "walk" -> "travel";
            case "stay_alive" -> "survive";
            case "gain_mastery_points" -> "gain_mastery";
            case "learn_skill" -> "learn_skills";
            case "biome" -> "visit_biome";
            case "dimension" -> "visit_dimension";
            case "structure" -> "visit_structure";
            case "souls" -> "collect_souls";
            default -> value;
        };
    }

    /**
     * Capitalises each '_'-separated word: "kill_bosses" becomes "Kill Bosses". Empty parts from
     * doubled underscores are skipped.
     */
    private static String prettyPreset(String preset) {
        String[] words = preset.split("_");
        StringBuilder out = new StringBuilder();
        for (String word : words) {
            if (word.isBlank()) {
                continue;
            }
            if (!out.isEmpty()) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    /**
     * Also the source list for scenarioPresetNames, so a new type has to be added here, in
     * scenarioPresetArgumentCount and in parseScenarioPreset.
     */
    private static String scenarioTypeHelp() {
        return "Use one of: kill_entities, kill_entity, kill_monsters, kill_players, kill_humanoids, kill_undead, kill_majin, kill_demon_lord_seeds, kill_bosses, boss, travel, survive, low_hp, near_entity, damage_taken, disabled_skill, gain_ep, reach_ep, gain_mastery, master_skill, learn_skills, learn_magic, learn_battlewill, evolve_race, demon_lord_seed, true_demon_lord, hero_egg, true_hero, visit_biome, visit_dimension, visit_structure, location, find_block, carry_item, collect_item, collect_souls, use_skill, kill_with_skill, no_skill, magic_only, duel_win, duel_no_heal, duel_no_ultimate, duel_lower_ep, duel_survive, or duel_damage.";
    }

    private static String customCommandUsage() {
        return "Usage: /jeremistensura admin scenario create <grade> [nickname \"Title\"] <type> <type args> reward <favor|coins|item|skill|story> <value> [item count] [AND ... up to 5] time <seconds> fail <death|randomskillloss|eploss|coinloss|storyloss> [amount|story]. "
                + "For a fixed ID and title, use create <grade> \"<internal>\" \"<title>\" <type> ...; e.g. create s kill_entities 10 reward coins 1000 time 60 fail death.";
    }

    /**
     * parseInt falls back to -1, so both non-numbers and zero are rejected with the label.
     */
    private static int positiveInt(String raw, String label) {
        int value = parseInt(raw, -1);
        if (value <= 0) {
            throw new IllegalArgumentException("Invalid " + label + ": " + raw);
        }
        return value;
    }

    /**
     * Like positiveInt, but 0 is allowed, as a Favor reward or loss of nothing.
     */
    private static int nonNegativeInt(String raw, String label) {
        int value = parseInt(raw, -1);
        if (value < 0) {
            throw new IllegalArgumentException("Invalid " + label + ": " + raw);
        }
        return value;
    }

    /**
     * When the value slot holds the word "reward", a missing argument before the reward tail gets
     * a clearer message than "Invalid ...".
     */
    private static double readPositiveDouble(List<CommandToken> tokens, int index, String label) {
        if (index < tokens.size() && tokens.get(index).value().equalsIgnoreCase("reward")) {
            throw new IllegalArgumentException(
                    "Missing " + label + " before reward. For example: kill_entities 10 reward coins 1000 time 60 fail death.");
        }
        double value = readDouble(tokens, index, label);
        if (value <= 0.0D) {
            throw new IllegalArgumentException("The " + label + " must be greater than zero.");
        }
        return value;
    }

    /**
     * Non-finite results are pushed into the same catch, so "NaN" or "Infinity" get the "Invalid"
     * message.
     */
    private static double readDouble(List<CommandToken> tokens, int index, String label) {
        String raw = readToken(tokens, index, label);
        try {
            double value = Double.parseDouble(raw);
            if (!Double.isFinite(value)) {
                throw new NumberFormatException();
            }
            return value;
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Invalid " + label + ": " + raw);
        }
    }

    /**
     * Only the namespace:path syntax is checked here; whether the id is registered is left to
     * later code.
     */
    private static String readResource(List<CommandToken> tokens, int index, String label) {
        String value = readToken(tokens, index, label);
        if (ResourceLocation.tryParse(value) == null) {
            throw new IllegalArgumentException("Invalid namespaced " + label + " '" + value + "'. Use namespace:path.");
        }
        return value;
    }

    private static String readToken(List<CommandToken> tokens, int index, String label) {
        if (index < 0 || index >= tokens.size()) {
            throw new IllegalArgumentException("Missing " + label + ".");
        }
        return tokens.get(index).value();
    }

    /**
     * Lower-cases, turns spaces into underscores, replaces every character other than a-z, 0-9,
     * '_' or '-' with '_', merges runs and trims underscores at both ends. For example, " Orc
     * Lord!! Trial " becomes "orc_lord_trial", and "!!!" becomes "".
     */
    private static String sanitizeInternalName(String raw) {
        String value = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        value = value.replaceAll("[^a-z0-9_\\-]", "_").replaceAll("_+", "_");
        while (value.startsWith("_")) {
            value = value.substring(1);
        }
        while (value.endsWith("_")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    /**
     * Whole values print without ".0" (10.0 gives "10"), and other values use Double.toString
     * (64.5 gives "64.5").
     */
    private static String formatNumber(double value) {
        if (Math.rint(value) == value) {
            return Long.toString((long) value);
        }
        return Double.toString(value);
    }

    /**
     * Splits on whitespace outside quotes. Quote marks are dropped, but the token is flagged as
     * quoted, so "" still yields an empty quoted token. Text joined to a quote merges: ab"c d"
     * gives one quoted token "abc d". Backslash escapes work only inside quotes, with \n becoming
     * a newline, and an unclosed quote throws.
     */
    private static List<CommandToken> tokenizeDetailed(String raw) {
        List<CommandToken> result = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        boolean tokenQuoted = false;
        char quote = 0;
        boolean escaping = false;

        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (escaping) {
                current.append(c == 'n' ? '\n' : c);
                escaping = false;
                continue;
            }
            if (c == '\\' && quoted) {
                escaping = true;
                continue;
            }
            // A quote of the other kind inside an open quote falls through and is kept as plain
            // text.
            if ((c == '"' || c == '\'') && (!quoted || quote == c)) {
                if (!quoted) {
                    quoted = true;
                    quote = c;
                    tokenQuoted = true;
                } else {
                    quoted = false;
                }
                continue;
            }
            if (Character.isWhitespace(c) && !quoted) {
                if (current.length() > 0 || tokenQuoted) {
                    result.add(new CommandToken(current.toString(), tokenQuoted));
                    current.setLength(0);
                    tokenQuoted = false;
                }
            } else {
                current.append(c);
            }
        }
        // A backslash that ends the text inside quotes is kept literally, and the unclosed-quote
        // check below then throws.
        if (escaping) {
            current.append('\\');
        }
        if (quoted) {
            throw new IllegalArgumentException("A quoted argument was not closed.");
        }
        if (current.length() > 0 || tokenQuoted) {
            result.add(new CommandToken(current.toString(), tokenQuoted));
        }
        return result;
    }

    /**
     * Finds the definition by either lookup key, then removes the [custom.<name>] block built from
     * its name field. With [custom.a] name = "b", deleting "a" looks for [custom.b], finds no such
     * header and reports that it is not stored. On success the file is replaced and reloaded;
     * running instances are left alone.
     */
    public static synchronized int deleteCustomScenario(
            CommandSourceStack source,
            String requested
    ) {
        ensureLoaded();
        CustomScenarioDefinition existing = CUSTOM_SCENARIOS.get(requested.toLowerCase(Locale.ROOT));
        if (existing == null) {
            source.sendFailure(Component.literal("No saved scenario matches '" + requested + "'."));
            return 0;
        }
        String section = "[custom." + existing.name() + "]";
        try {
            List<String> lines = Files.readAllLines(PATH, StandardCharsets.UTF_8);
            List<String> output = new ArrayList<>();
            boolean skip = false;
            boolean found = false;
            for (String line : lines) {
                String trimmed = line.trim();
                boolean header = trimmed.startsWith("[") && trimmed.endsWith("]");
                if (header) {
                    // skip turns on at the matching header and stays on until the next header of
                    // any kind. Comment lines inside the block are removed with it.
                    skip = trimmed.equalsIgnoreCase(section);
                    if (skip) {
                        found = true;
                    }
                }
                if (!skip) {
                    output.add(line);
                }
            }
            if (!found) {
                source.sendFailure(Component.literal("Scenario is not stored in the hosting config."));
                return 0;
            }
            // The new text goes to a sibling ".tmp" file that is moved over the config. Where an
            // atomic move is not supported, a plain replacing move is used instead.
            Path temporary = PATH.resolveSibling(PATH.getFileName() + ".tmp");
            Files.write(temporary, output, StandardCharsets.UTF_8);
            try {
                Files.move(temporary, PATH, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException unsupported) {
                Files.move(temporary, PATH, StandardCopyOption.REPLACE_EXISTING);
            }
            reload();
            source.sendSuccess(() -> Component.literal("Deleted saved scenario '"
                    + existing.name() + "'. Existing active instances are not cancelled.")
                    .withStyle(ChatFormatting.YELLOW), true);
            return 1;
        } catch (IOException exception) {
            source.sendFailure(Component.literal("Unable to delete scenario: "
                    + exception.getMessage()));
            return 0;
        }
    }

    /**
     * Removes any existing block with the same header, drops trailing blank lines, and appends a
     * fresh block after one blank separator. The result is moved into place and reloaded. Both
     * time keys are written: minutes rounded up, for example 1210 ticks gives (1210 + 1199) / 1200
     * = 2, and seconds rounded down, which gives 60. parse prefers the seconds key.
     */
    private static synchronized void writeCustomScenario(
            CustomScenarioDefinition definition
    ) throws IOException {
        ensureLoaded();
        Files.createDirectories(PATH.getParent());
        List<String> original = Files.isRegularFile(PATH)
                ? Files.readAllLines(PATH, StandardCharsets.UTF_8)
                : new ArrayList<>();
        String wanted = "[custom." + definition.name() + "]";
        List<String> output = new ArrayList<>();
        boolean skipping = false;
        for (String line : original) {
            String trimmed = line.trim();
            boolean header = trimmed.startsWith("[") && trimmed.endsWith("]");
            if (header && trimmed.equalsIgnoreCase(wanted)) {
                skipping = true;
                continue;
            }
            // A later header ends the skipped block, and that header line is itself kept.
            if (skipping && header) {
                skipping = false;
            }
            if (!skipping) {
                output.add(line);
            }
        }
        while (!output.isEmpty() && output.get(output.size() - 1).isBlank()) {
            output.remove(output.size() - 1);
        }
        if (!output.isEmpty()) {
            output.add("");
        }
        output.add(wanted);
        output.add("name = " + tomlQuote(definition.name()));
        output.add("grade = " + tomlQuote(definition.difficulty().name()));
        output.add("title = " + tomlQuote(definition.title()));
        output.add("type = " + tomlQuote(definition.type().name()));
        output.add("objective = " + tomlQuote(definition.objective()));
        output.add("target = " + tomlQuote(definition.target()));
        output.add("amount = " + formatNumber(definition.amount()));
        output.add("time_limit_minutes = "
                + Math.max(1L, (definition.timeLimitTicks() + 1199L) / 1200L));
        output.add("time_limit_seconds = "
                + Math.max(1L, definition.timeLimitTicks() / 20L));
        output.add("reward_favor = " + definition.rewardFavor());
        output.add("reward_commands = " + tomlArray(definition.rewardCommands()));
        output.add("failure_favor_loss = " + definition.failureFavorLoss());
        output.add("failure_commands = " + tomlArray(definition.failureCommands()));
        output.add("");
        Path temporary = PATH.resolveSibling(PATH.getFileName() + ".tmp");
        Files.write(temporary, output, StandardCharsets.UTF_8);
        try {
            Files.move(temporary, PATH, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicFailure) {
            Files.move(temporary, PATH, StandardCopyOption.REPLACE_EXISTING);
        }
        reload();
    }

    /**
     * Escapes backslash, newline and double quote, so unquote restores the text and a multi-line
     * command stays on one config line. Null is written as "".
     */
    private static String tomlQuote(String value) {
        String safe = value == null ? "" : value
                .replace("\\", "\\\\").replace("\n", "\\n").replace("\"", "\\\"");
        return "\"" + safe + "\"";
    }

    /**
     * Produces ["a", "b"] with each item passed through tomlQuote, or [] for null or empty input.
     */
    private static String tomlArray(List<String> values) {
        if (values == null || values.isEmpty()) {
            return "[]";
        }
        return "[" + values.stream().map(HostingConfig::tomlQuote)
                .reduce((a, b) -> a + ", " + b).orElse("") + "]";
    }

    /**
     * Used for the objective field of saved sections. Quote marks never reach the output, and a
     * quote right after a backslash is kept as text together with that backslash. An empty ""
     * gives no token, unlike tokenizeDetailed.
     */
    private static List<String> tokenize(String raw) {
        List<String> result = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        char quote = 0;

        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if ((c == '"' || c == '\'') && (i == 0 || raw.charAt(i - 1) != '\\')) {
                if (!quoted) {
                    quoted = true;
                    quote = c;
                } else if (quote == c) {
                    quoted = false;
                }
                continue;
            }

            if (Character.isWhitespace(c) && !quoted) {
                if (current.length() > 0) {
                    result.add(current.toString());
                    current.setLength(0);
                }
            } else {
                current.append(c);
            }
        }

        if (current.length() > 0) {
            result.add(current.toString());
        }
        return result;
    }

    /**
     * Works like list(), but empty input gives an empty immutable list instead of a fallback, so
     * missing command arrays mean no commands.
     */
    private static List<String> parseArray(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.startsWith("[") && value.endsWith("]")) {
            value = value.substring(1, value.length() - 1);
        }
        if (value.isBlank()) {
            return List.of();
        }

        List<String> result = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        char quote = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c == '"' || c == '\'') && (i == 0 || value.charAt(i - 1) != '\\')) {
                if (!quoted) {
                    quoted = true;
                    quote = c;
                } else if (quote == c) {
                    quoted = false;
                }
                current.append(c);
            } else if (c == ',' && !quoted) {
                String parsed = unquote(current.toString().trim());
                if (!parsed.isBlank()) {
                    result.add(parsed);
                }
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        String parsed = unquote(current.toString().trim());
        if (!parsed.isBlank()) {
            result.add(parsed);
        }
        return List.copyOf(result);
    }

    /**
     * Written as the whole file on first load and passed as the merge source on later loads. Its
     * comments document the command grammar, and the example_hunt section becomes a loaded custom
     * scenario.
     */
    private static String defaultFile() {
        return """
                # Jeremi's Tensura hosting configuration
                # Used by dedicated servers and integrated singleplayer worlds.
                # Reload while the server is running with: /jeremistensura admin config reload

                [gifts]
                favor_cost = 250
                low_magisteel_weight = 40
                high_magisteel_weight = 30
                mithril_weight = 20
                orichalcum_weight = 10

                [npc_scenarios]
                automatic_cooldown_seconds = 600
                request_cooldown_seconds = 180
                enabled_objectives = ["KILL", "BOSS", "GAIN_EP", "SURVIVE", "LOW_HP", "TRAVEL"]
                historical_kill_target = 20
                narrative_kill_target = 50
                mythical_kill_target = 100
                historical_boss_target = 1
                narrative_boss_target = 1
                mythical_boss_target = 1
                historical_gain_ep_target = 25000
                narrative_gain_ep_target = 100000
                mythical_gain_ep_target = 250000
                historical_survive_seconds = 300
                narrative_survive_seconds = 600
                mythical_survive_seconds = 900
                historical_low_hp_seconds = 300
                narrative_low_hp_seconds = 600
                mythical_low_hp_seconds = 900
                historical_travel_blocks = 1000
                narrative_travel_blocks = 2500
                mythical_travel_blocks = 5000
                historical_time_limit_minutes = 30
                narrative_time_limit_minutes = 45
                mythical_time_limit_minutes = 60

                [npc_rewards]
                ep_weight = 45
                mp_weight = 30
                item_weight = 15
                ability_weight = 10
                item_id = "minecraft:diamond"
                historical_ep_amount = 50000
                narrative_ep_amount = 200000
                mythical_ep_amount = 600000
                historical_requested_ep_amount = 75000
                narrative_requested_ep_amount = 250000
                mythical_requested_ep_amount = 750000
                historical_mp_amount = 40000
                narrative_mp_amount = 125000
                mythical_mp_amount = 400000
                historical_requested_mp_amount = 50000
                narrative_requested_mp_amount = 150000
                mythical_requested_mp_amount = 500000
                historical_item_amount = 3
                narrative_item_amount = 6
                mythical_item_amount = 12
                historical_requested_item_amount = 4
                narrative_requested_item_amount = 8
                mythical_requested_item_amount = 16
                historical_probability = 2000
                narrative_probability = 8000
                mythical_probability = 25000
                historical_favor_gain_min = 25
                historical_favor_gain_max = 50
                narrative_favor_gain_min = 50
                narrative_favor_gain_max = 75
                mythical_favor_gain_min = 75
                mythical_favor_gain_max = 100

                [scenario_modifiers]
                # Hidden scenario modifiers are assigned automatically and are not shown to players.
                # C/B = 1, A/S/Historical = 2, Narrative = 3, Mythical = 4.
                # Possible hidden modifiers: NO_HEALING, FINAL_BLOW_MATTERS, SPONSOR_INTERFERENCE, SEALED_SKILL_PRESSURE, TIME_PRESSURE, DEATH_TAX, NPC_BETRAYAL_ALLOWED, RANDOM_HAZARDS

                [npc_failure]
                historical_favor_loss_min = 10
                historical_favor_loss_max = 25
                narrative_favor_loss_min = 25
                narrative_favor_loss_max = 50
                mythical_favor_loss_min = 50
                mythical_favor_loss_max = 75

                # Custom scenarios can be created in-game or edited here manually.
                #
                # Create/replace one from the command line:
                # /jeremistensura admin scenario custom <grade> "<internalname>" "<display title>" <type> <type variables> <minutes> <reward_favor> "<reward command>" ... <failure_favor_loss> "<failure command>" ...
                #
                # Example:
                # /jeremistensura admin scenario custom B "orc_trial" "Orc Lord Trial" boss tensura:orc_lord 15 40 "give @s minecraft:diamond 2" 20 "effect give @s minecraft:weakness 60 1 true"
                #
                # Start/cancel saved or generated scenarios:
                # /jeremistensura admin scenario <player|selector> start <grade> <random|type|internalname>
                # /jeremistensura admin scenario <player|selector> cancel [grade|all] [type|internalname|all]
                # /jeremistensura admin scenario global start <grade> <random|type|challenge_id|internalname>
                # /jeremistensura admin scenario global cancel [grade|all] [type|challenge_id|internalname|all]
                #
                # Creation types and required variables:
                # kill_entities <amount>
                # kill_entity <namespace:id> <amount>
                # kill_monsters|kill_players|kill_humanoids|kill_undead|kill_majin|kill_demon_lord_seeds <amount>
                # kill_bosses <amount>
                # boss <namespace:id>
                # travel <blocks>
                # survive <seconds>
                # low_hp <maximum_health_percent> <seconds>
                # near_entity <namespace:id> <seconds>
                # damage_taken <amount>
                # disabled_skill <namespace:id> <seconds>
                # gain_ep|reach_ep|gain_mastery|learn_skills|learn_magic|learn_battlewill <amount>
                # master_skill <namespace:id>
                # evolve_race|demon_lord_seed|true_demon_lord|hero_egg|true_hero
                # visit_biome|visit_dimension|visit_structure|find_block|carry_item <namespace:id>
                # location <x> <y> <z> <radius> <seconds>
                # collect_item <namespace:id> <amount>
                # collect_souls <amount>
                # use_skill|kill_with_skill|no_skill <namespace:id> <amount>
                # magic_only <kills>
                # duel_win|duel_no_heal|duel_no_ultimate|duel_lower_ep <player_name_or_namespace:id>
                # duel_survive <target> <seconds>
                # duel_damage <target> <damage>
                #
                # Commands execute as the affected player with permission level 4.
                # Use @s, {player}, <player>, or %player% for that player.
                [custom.example_hunt]
                name = "example_hunt"
                grade = "B"
                title = "Example Zombie Hunt"
                type = "ELIMINATION"
                objective = "entity"
                target = "minecraft:zombie"
                amount = 10
                time_limit_minutes = 10
                reward_favor = 25
                reward_commands = ["give @s minecraft:diamond 2"]
                failure_favor_loss = 10
                failure_commands = ["effect give @s minecraft:weakness 60 1 true"]
                """;
    }

    /**
     * Offers a saved scenario to target, created with commands disallowed, so only Favor outcomes
     * travel with it. A positive result dispatches SCENARIO_HOSTED with source as host and target
     * as contributor.
     */
    public static int offerCustomScenario(
            ServerPlayer source,
            ServerPlayer target,
            String name
    ) {
        Optional<CustomScenarioDefinition> found = customScenario(name);
        if (found.isEmpty()) {
            source.sendSystemMessage(Component.literal(
                            "No configured scenario named '" + name + "' exists in "
                                    + FILE_NAME + ".")
                    .withStyle(ChatFormatting.RED));
            return 0;
        }

        // The fourth argument, false, empties the reward and failure command strings on the
        // Scenario even when the saved definition has commands.
        var scenario = found.get().create(target, found.get().difficulty(), false, false);
        int result = ScenarioManager.offerConfigured(source, target, scenario);
        if (result > 0) {
            StoryEventDispatcher.dispatch(StoryEventContext.builder(
                            StoryEventType.SCENARIO_HOSTED, source)
                    .grade(scenario.difficulty.name())
                    .related(ResourceLocation.fromNamespaceAndPath(
                            "jeremis_tensura", "hosted/" + scenario.id))
                    .contributor(target.getUUID())
                    .build());
        }
        return result;
    }

    /**
     * Runs each non-blank line of a newline-joined string, the form create() stores. JT_REWARD and
     * JT_PENALTY lines go to CustomScenarioOutcomes, and any other line runs as a server command
     * from the player's own source at permission level 4 with output suppressed.
     */
    public static void executeCommands(ServerPlayer player, String encodedCommands) {
        if (player == null || player.getServer() == null
                || encodedCommands == null || encodedCommands.isBlank()) {
            return;
        }

        var source = player.createCommandSourceStack()
                .withPermission(4)
                .withSuppressedOutput();

        for (String raw : encodedCommands.split("\\n")) {
            String command = raw.trim();
            if (command.isBlank()) {
                continue;
            }
            if (command.startsWith("JT_REWARD|") || command.startsWith("JT_PENALTY|")) {
                CustomScenarioOutcomes.apply(player, command);
                continue;
            }

            // A leading slash is removed, so both "/give ..." and "give ..." work.
            if (command.startsWith("/")) {
                command = command.substring(1);
            }

            // {player}, <player> and %player% become the player's profile name. For example, "give
            // {player} minecraft:diamond 2" gives "give N minecraft:diamond 2" for a player named
            // N; @s needs no replacement, because the command source is the player.
            String name = player.getGameProfile().getName();
            command = command
                    .replace("{player}", name)
                    .replace("<player>", name)
                    .replace("%player%", name);

            // A RuntimeException from one command is reported to the player with the raw line, and
            // the remaining lines still run.
            try {
                player.getServer().getCommands().performPrefixedCommand(source, command);
            } catch (RuntimeException exception) {
                player.sendSystemMessage(Component.literal(
                                "Configured scenario command failed: " + raw)
                        .withStyle(ChatFormatting.RED));
            }
        }
    }

    /**
     * amount is read per objective: a count, blocks, or ticks for the duration-based types.
     * timeLimitTicks is in game ticks at 20 per second.
     */
    public record CustomScenarioDefinition(
            String name,
            String title,
            Scenario.Difficulty difficulty,
            Scenario.Type type,
            String objective,
            String target,
            double amount,
            long timeLimitTicks,
            int rewardFavor,
            List<String> rewardCommands,
            int failureFavorLoss,
            List<String> failureCommands
    ) {

        /**
         * The name comes from the name field or else the section, lower-cased with spaces as
         * underscores. The grade defaults to F, and an unknown grade also gives F. objective may
         * carry an inline "TYPE objective target... amount" form. For example, objective
         * "ELIMINATION entity minecraft:zombie 10" with no type or target field gives ELIMINATION,
         * "entity", "minecraft:zombie" and 10.
         */
        private static CustomScenarioDefinition parse(String sectionName, Map<String, String> values) {
            String name = unquote(values.getOrDefault("name", quote(sectionName)))
                    .trim()
                    .toLowerCase(Locale.ROOT)
                    .replace(' ', '_');
            if (name.isBlank()) {
                name = sectionName.toLowerCase(Locale.ROOT).replace(' ', '_');
            }

            String title = unquote(values.getOrDefault("title", quote(name))).trim();
            Scenario.Difficulty difficulty = parseDifficulty(unquote(values.getOrDefault("grade", "F")));

            String typeRaw = unquote(values.getOrDefault("type", "")).trim();
            String objectiveRaw = unquote(values.getOrDefault(
                    "objective", quote("ELIMINATION monsters 1"))).trim();

            Scenario.Type type = parseType(typeRaw);
            // Stays "monsters" only when the objective text yields no tokens, e.g. an objective
            // field that is blank.
            String objective = "monsters";
            String target = unquote(values.getOrDefault("target", "")).trim();
            double amount = parseDouble(unquote(values.getOrDefault("amount", "1")), 1);

            List<String> tokens = tokenize(objectiveRaw);
            int index = 0;

            if (!tokens.isEmpty()) {
                // A first token naming a Scenario.Type overrides the type field and is consumed.
                Scenario.Type inlineType = parseType(tokens.get(0));
                if (inlineType != null) {
                    type = inlineType;
                    index++;
                }
            }

            // Used when neither the type field nor an inline token names a known type.
            if (type == null) {
                type = Scenario.Type.ELIMINATION;
            }

            if (index < tokens.size()) {
                objective = tokens.get(index++).toLowerCase(Locale.ROOT);
            }

            // A trailing number in the objective overrides the amount; words before it form the target.
            if (index < tokens.size()) {
                String last = tokens.get(tokens.size() - 1);
                Double parsedAmount = tryDouble(last);
                int targetEnd = tokens.size();
                if (parsedAmount != null) {
                    amount = parsedAmount;
                    targetEnd--;
                }

                // A non-blank target field wins over the inline words, but a trailing number still
                // replaces the amount.
                if (target.isBlank() && index < targetEnd) {
                    target = String.join(" ", tokens.subList(index, targetEnd));
                }
            }

            // time_limit_seconds wins when present; if it does not parse, minutes * 60 is used.
            // With only time_limit_minutes = 10, the result is 20 * 600 = 12,000 ticks.
            int minutes = parseInt(
                    unquote(values.getOrDefault("time_limit_minutes", "10")), 10);
            long preciseTicks = values.containsKey("time_limit_seconds")
                    ? 20L * Math.max(1L, parseInt(
                            unquote(values.get("time_limit_seconds")), minutes * 60))
                    : 20L * Math.max(1L, minutes * 60L);
            // Negative Favor values become 0, and unparsable ones fall back to 0.
            int rewardFavor = Math.max(0, parseInt(
                    unquote(values.getOrDefault("reward_favor", "0")), 0));
            int failureFavor = Math.max(0, parseInt(
                    unquote(values.getOrDefault("failure_favor_loss", "0")), 0));

            List<String> rewards = parseArray(values.getOrDefault("reward_commands", "[]"));
            List<String> failures = parseArray(values.getOrDefault("failure_commands", "[]"));

            // Final floors: amount at least 1 and time at least 20 ticks; a blank title falls back
            // to the name.
            return new CustomScenarioDefinition(
                    name,
                    title.isBlank() ? name : title,
                    difficulty,
                    type,
                    objective,
                    target,
                    Math.max(1, amount),
                    Math.max(20L, preciseTicks),
                    rewardFavor,
                    rewards,
                    failureFavor,
                    failures);
        }

        /**
         * The single-argument form keeps the saved grade and allows commands.
         */
        public Scenario create(ServerPlayer targetPlayer) {
            return create(targetPlayer, difficulty, false, true);
        }

        public Scenario create(
                ServerPlayer targetPlayer,
                Scenario.Difficulty overrideDifficulty
        ) {
            return create(targetPlayer, overrideDifficulty, false, true);
        }

        public Scenario create(
                ServerPlayer targetPlayer,
                Scenario.Difficulty overrideDifficulty,
                boolean globalInstance
        ) {
            return create(targetPlayer, overrideDifficulty, globalInstance, true);
        }

        /**
         * Builds a fresh Scenario for targetPlayer. The override grade wins when not null. Command
         * lists are joined with "\n" only when commands are allowed, the form executeCommands
         * splits, and left empty otherwise. Reward and penalty types are set to HEAL, 0 and NONE,
         * and hidden modifiers are then drawn with the player's random source.
         */
        public Scenario create(
                ServerPlayer targetPlayer,
                Scenario.Difficulty overrideDifficulty,
                boolean globalInstance,
                boolean allowPrivilegedCommands
        ) {
            Scenario scenario = new Scenario();
            scenario.incarnation = targetPlayer.getUUID();
            scenario.sponsorSnapshot = "The World";

            // Without an override the configured grade is used.
            Scenario.Difficulty effectiveDifficulty = overrideDifficulty == null
                    ? difficulty : overrideDifficulty;
            scenario.rankSnapshot = effectiveDifficulty.display();
            scenario.type = type;
            scenario.objective = objective;
            scenario.target = target;
            scenario.amount = amount;
            scenario.timeLimitTicks = timeLimitTicks;
            scenario.difficulty = effectiveDifficulty;

            scenario.hostingCustom = true;
            scenario.hostingGlobal = globalInstance;
            scenario.customName = name;
            scenario.customTitle = title;
            scenario.customRewardFavor = rewardFavor;
            scenario.allowPrivilegedCustomCommands = allowPrivilegedCommands;
            scenario.customRewardCommands = allowPrivilegedCommands
                    ? String.join("\n", rewardCommands) : "";
            scenario.customFailureFavor = failureFavorLoss;
            scenario.customFailureCommands = allowPrivilegedCommands
                    ? String.join("\n", failureCommands) : "";

            scenario.rewardType = Scenario.RewardType.HEAL;
            scenario.rewardAmount = 0;
            scenario.penaltyType = Scenario.PenaltyType.NONE;
            ScenarioModifier.assignHiddenModifiers(scenario, targetPlayer.getRandom());
            return scenario;
        }
    }

    /**
     * Same normalisation as difficulty(), but an unknown value gives F instead of empty, so a
     * saved section always loads with some grade.
     */
    private static Scenario.Difficulty parseDifficulty(String raw) {
        String normalized = raw.trim().toUpperCase(Locale.ROOT)
                .replace("-GRADE", "")
                .replace("GRADE", "");
        if (normalized.equals("HISTORIC")) {
            normalized = "HISTORICAL";
        }
        if (normalized.equals("MYTH")) {
            normalized = "MYTHICAL";
        }
        try {
            return Scenario.Difficulty.valueOf(normalized);
        } catch (IllegalArgumentException exception) {
            return Scenario.Difficulty.F;
        }
    }

    /**
     * Null for blank or unknown text, so CustomScenarioDefinition.parse can tell whether the first
     * objective token names a type.
     */
    private static Scenario.Type parseType(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return Scenario.Type.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Trims, then falls back on any non-integer text. Callers pass unquote results, which are
     * never null.
     */
    private static int parseInt(String raw, int fallback) {
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    private static double parseDouble(String raw, double fallback) {
        try {
            double value = Double.parseDouble(raw.trim());
            return Double.isFinite(value) ? value : fallback;
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    /**
     * Returns null instead of a fallback, so the objective parser can tell whether its last token
     * is an amount or part of the target.
     */
    private static Double tryDouble(String raw) {
        try {
            double value = Double.parseDouble(raw);
            return Double.isFinite(value) ? value : null;
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /**
     * quoted is true when any part of the token came from inside quotes. The grammar uses it to
     * tell ids, titles and command strings apart from keywords and presets.
     */
    private record CommandToken(String value, boolean quoted) {
    }
    /**
     * nextIndex is the index of the first token after the type's arguments, where the reward tail
     * or the time limit begins.
     */
    private record ScenarioSpec(
            Scenario.Type type,
            String objective,
            String target,
            double amount,
            int nextIndex
    ) {
    }
}
