/*
 * Keeps plain key = value config files with [section] headers in step with their defaults and
 * reads them into per-section maps. load writes the default text when the file is absent, or
 * otherwise merges in the default keys the file lacks, then parses the file. Values wraps one file
 * and caches its parsed sections until reload. Parsing, unquoting and value conversion are left to
 * HostingConfig.
 */
package com.jz.jeremistensura.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

/** Plain config files: missing default keys are merged in, the owner's values are kept. */
public final class ConfigMergeUtil {

    private static final String MERGE_HEADER =
            "# Added by Jeremi's Tensura: merged missing defaults without replacing your existing config.";

    private ConfigMergeUtil() {
    }

    /**
     * Appends the default keys the file lacks under their sections, root keys at the top. Sections
     * starting with skipSectionPrefix are never merged, so a deleted example stays deleted.
     */
    public static void mergeMissingDefaults(Path file, String defaultText, String headerComment,
                                            String skipSectionPrefix) throws IOException {
        // Only keys are compared, in lowercase; existing lines, values and comments are kept in
        // their order.
        List<String> existingLines = Files.readAllLines(file, StandardCharsets.UTF_8);
        Map<String, Map<String, String>> existing = HostingConfig.sections(existingLines);
        Map<String, List<String>> missing = new LinkedHashMap<>();

        // Default keys that come before any header belong to the pseudo-section root.
        String section = "root";
        for (String original : defaultText.split("\n")) {
            String line = HostingConfig.stripComment(original).trim();
            if (line.startsWith("[") && line.endsWith("]")) {
                // Header names are trimmed and lowercased, so [Domain] and [domain] match.
                section = line.substring(1, line.length() - 1).trim().toLowerCase(Locale.ROOT);
                continue;
            }
            int equals = line.indexOf('=');
            // Skips blanks, comment-only lines and lines with no key before '='.
            if (equals <= 0) {
                continue;
            }
            if (skipSectionPrefix != null && !skipSectionPrefix.isEmpty()
                    && section.startsWith(skipSectionPrefix.toLowerCase(Locale.ROOT))) {
                continue;
            }
            String key = HostingConfig.unquote(line.substring(0, equals)).toLowerCase(Locale.ROOT);
            if (!existing.getOrDefault(section, Map.of()).containsKey(key)) {
                // Adds the trimmed default line, not the stripped one, so inline comments and
                // value formatting carry over; for example, a default "radius = 16.0" missing from
                // [domain] is added as written.
                missing.computeIfAbsent(section, ignored -> new ArrayList<>()).add(original.trim());
            }
        }
        // Returns early, so an up-to-date file is not rewritten.
        if (missing.isEmpty()) {
            return;
        }

        List<String> output = new ArrayList<>();
        // Root keys go above the existing text, because keys placed after a header would be read
        // into that section.
        List<String> rootKeys = missing.remove("root");
        if (rootKeys != null) {
            output.add(headerComment);
            output.addAll(rootKeys);
            output.add("");
        }
        output.addAll(existingLines);
        // Other missing keys go after all existing lines, each under its repeated header.
        if (!missing.isEmpty()) {
            output.add("");
            output.add(headerComment);
            for (Map.Entry<String, List<String>> entry : missing.entrySet()) {
                // A header seen twice adds to the same section when the file is read.
                output.add("[" + entry.getKey() + "]");
                output.addAll(entry.getValue());
            }
        }
        Files.writeString(file, String.join("\n", output) + "\n", StandardCharsets.UTF_8);
    }

    /** Writes or merges the defaults, then reads the file; an IO failure reads the defaults. */
    static Map<String, Map<String, String>> load(Path file, String defaultText) {
        try {
            // Creates the parent folders first, such as a jeremistensura subfolder.
            Files.createDirectories(file.getParent());
            if (!Files.isRegularFile(file)) {
                Files.writeString(file, defaultText, StandardCharsets.UTF_8);
            } else {
                // No skip prefix is passed here, so every section is merged.
                mergeMissingDefaults(file, defaultText, MERGE_HEADER, null);
            }
            return HostingConfig.sections(Files.readAllLines(file, StandardCharsets.UTF_8));
        } catch (IOException exception) {
            // On an IO failure the defaults are parsed in memory, so callers still get values
            // although the file is unchanged.
            return HostingConfig.sections(List.of(defaultText.split("\n")));
        }
    }

    /** One config file, read on first use and on reload; a bad value gives the fallback. */
    static final class Values {
        private final Path file;
        private final Supplier<String> defaultText;
        /**
         * Null until the first section call or reload; both are synchronized, so the lazy first
         * load and a reload do not interleave.
         */
        private Map<String, Map<String, String>> sections;

        Values(Path file, Supplier<String> defaultText) {
            this.file = file;
            this.defaultText = defaultText;
        }

        synchronized void reload() {
            sections = load(file, defaultText.get());
        }

        synchronized Map<String, String> section(String section) {
            if (sections == null) {
                reload();
            }
            // Section lookup ignores case; a missing section gives an empty map.
            return sections.getOrDefault(section.toLowerCase(Locale.ROOT), Map.of());
        }

        String raw(String section, String key) {
            // A missing key reads as the empty string.
            return section(section).getOrDefault(key.toLowerCase(Locale.ROOT), "");
        }

        boolean bool(String section, String key, boolean fallback) {
            return HostingConfig.bool(raw(section, key), fallback);
        }

        int integer(String section, String key, int fallback, int minimum, int maximum) {
            return HostingConfig.integer(raw(section, key), fallback, minimum, maximum);
        }

        long longValue(String section, String key, long fallback, long minimum, long maximum) {
            try {
                // The parsed number is clamped into [minimum, maximum]; for example, 99999 with a
                // maximum of 86400 gives 86400. Text that does not parse as a long gives the
                // fallback, which is not clamped.
                return Math.max(minimum, Math.min(maximum, Long.parseLong(HostingConfig.unquote(raw(section, key)))));
            } catch (NumberFormatException exception) {
                return fallback;
            }
        }

        double decimal(String section, String key, double fallback, double minimum, double maximum) {
            return HostingConfig.decimal(raw(section, key), fallback, minimum, maximum);
        }

        List<String> list(String section, String key, List<String> fallback) {
            return HostingConfig.list(raw(section, key), fallback);
        }
    }
}
