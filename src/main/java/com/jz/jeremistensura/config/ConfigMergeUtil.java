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

/**
 * Shared handling of the plain TOML-like config files: missing default keys are merged into an
 * existing file without touching the values a server owner set, and a file is read into
 * section/key maps with a line parser like the one HostingConfig uses.
 */
public final class ConfigMergeUtil {

    private static final String MERGE_HEADER =
            "# Added by Jeremi's Tensura: merged missing defaults without replacing your existing config.";

    private ConfigMergeUtil() {
    }

    /**
     * Appends every default key that the file lacks, under its section header, after one header
     * comment. Root keys (before any section) are put at the top. Sections whose name starts with
     * skipSectionPrefix are never merged, so a deleted example stays deleted. The file is written
     * only when something was missing.
     */
    public static void mergeMissingDefaults(Path file, String defaultText, String headerComment,
                                            String skipSectionPrefix) throws IOException {
        List<String> existingLines = Files.readAllLines(file, StandardCharsets.UTF_8);
        Map<String, Map<String, String>> existing = parse(existingLines);
        Map<String, List<String>> missing = new LinkedHashMap<>();

        String section = "root";
        for (String original : defaultText.split("\n")) {
            String line = HostingConfig.stripComment(original).trim();
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).trim().toLowerCase(Locale.ROOT);
                continue;
            }
            int equals = line.indexOf('=');
            if (equals <= 0) {
                continue;
            }
            if (skipSectionPrefix != null && !skipSectionPrefix.isEmpty()
                    && section.startsWith(skipSectionPrefix.toLowerCase(Locale.ROOT))) {
                continue;
            }
            String key = key(line.substring(0, equals));
            if (!existing.getOrDefault(section, Map.of()).containsKey(key)) {
                missing.computeIfAbsent(section, ignored -> new ArrayList<>()).add(original.trim());
            }
        }
        if (missing.isEmpty()) {
            return;
        }

        List<String> output = new ArrayList<>();
        List<String> rootKeys = missing.remove("root");
        if (rootKeys != null) {
            output.add(headerComment);
            output.addAll(rootKeys);
            output.add("");
        }
        output.addAll(existingLines);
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

    /**
     * Writes the defaults when the file is missing, merges missing defaults otherwise, then reads
     * the file. Any IO failure reads the defaults instead, so getters keep their fallbacks.
     */
    static Values load(Path file, String defaultText) {
        try {
            Files.createDirectories(file.getParent());
            if (!Files.isRegularFile(file)) {
                Files.writeString(file, defaultText, StandardCharsets.UTF_8);
            } else {
                mergeMissingDefaults(file, defaultText, MERGE_HEADER, null);
            }
            return new Values(parse(Files.readAllLines(file, StandardCharsets.UTF_8)));
        } catch (IOException exception) {
            return new Values(parse(List.of(defaultText.split("\n"))));
        }
    }

    /**
     * Sections and keys are lower-cased, a quoted key loses its quotes, values stay raw. A repeated
     * header adds to the same section and a repeated key keeps its last value.
     */
    static Map<String, Map<String, String>> parse(List<String> lines) {
        Map<String, Map<String, String>> sections = new LinkedHashMap<>();
        String section = "root";
        sections.put(section, new LinkedHashMap<>());
        for (String original : lines) {
            String line = HostingConfig.stripComment(original).trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).trim().toLowerCase(Locale.ROOT);
                sections.computeIfAbsent(section, ignored -> new LinkedHashMap<>());
                continue;
            }
            int equals = line.indexOf('=');
            if (equals <= 0) {
                continue;
            }
            sections.computeIfAbsent(section, ignored -> new LinkedHashMap<>())
                    .put(key(line.substring(0, equals)), line.substring(equals + 1).trim());
        }
        return sections;
    }

    private static String key(String raw) {
        return HostingConfig.unquote(raw).toLowerCase(Locale.ROOT);
    }

    /**
     * Read-only view of one parsed file with clamped getters; a missing or unreadable value gives
     * the fallback.
     */
    record Values(Map<String, Map<String, String>> sections) {

        String raw(String section, String key) {
            return sections.getOrDefault(section.toLowerCase(Locale.ROOT), Map.of())
                    .get(key.toLowerCase(Locale.ROOT));
        }

        Map<String, String> section(String section) {
            return sections.getOrDefault(section.toLowerCase(Locale.ROOT), Map.of());
        }

        boolean bool(String section, String key, boolean fallback) {
            String value = HostingConfig.unquote(raw(section, key)).toLowerCase(Locale.ROOT);
            return value.equals("true") || (!value.equals("false") && fallback);
        }

        int integer(String section, String key, int fallback, int minimum, int maximum) {
            try {
                return Math.max(minimum, Math.min(maximum, Integer.parseInt(HostingConfig.unquote(raw(section, key)))));
            } catch (NumberFormatException exception) {
                return fallback;
            }
        }

        long longValue(String section, String key, long fallback, long minimum, long maximum) {
            try {
                return Math.max(minimum, Math.min(maximum, Long.parseLong(HostingConfig.unquote(raw(section, key)))));
            } catch (NumberFormatException exception) {
                return fallback;
            }
        }

        double decimal(String section, String key, double fallback, double minimum, double maximum) {
            try {
                double value = Double.parseDouble(HostingConfig.unquote(raw(section, key)));
                return Double.isFinite(value) ? Math.max(minimum, Math.min(maximum, value)) : fallback;
            } catch (NumberFormatException exception) {
                return fallback;
            }
        }

        /**
         * A bracketed or bare comma-separated list of quoted or plain items; blank items dropped.
         */
        List<String> list(String section, String key, List<String> fallback) {
            String raw = raw(section, key);
            if (raw == null) {
                return fallback;
            }
            String value = raw.trim();
            if (value.startsWith("[") && value.endsWith("]")) {
                value = value.substring(1, value.length() - 1);
            }
            List<String> result = new ArrayList<>();
            StringBuilder current = new StringBuilder();
            boolean quoted = false;
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if (c == '"' && (i == 0 || value.charAt(i - 1) != '\\')) {
                    quoted = !quoted;
                }
                if (c == ',' && !quoted) {
                    add(result, current.toString());
                    current.setLength(0);
                } else {
                    current.append(c);
                }
            }
            add(result, current.toString());
            return List.copyOf(result);
        }

        private static void add(List<String> result, String item) {
            String parsed = HostingConfig.unquote(item);
            if (!parsed.isBlank()) {
                result.add(parsed);
            }
        }
    }
}
