// Stand-in for Tensura's reincarnation config: the starting skill and race lists, read from and saved to config/tensura/reincarnation_config.toml.
package io.github.manasmods.tensura.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.neoforged.fml.loading.FMLPaths;

public class ReincarnationConfig {
    public static class SkillsSection {
        public List<String> startingSkills = new ArrayList<>();
        public List<String> secondSkills = new ArrayList<>();
    }

    public static class RacesSection {
        public List<String> startingRaces = new ArrayList<>();
        public List<String> randomRaces = new ArrayList<>();
        public List<String> reincarnationRaces = new ArrayList<>();
        public List<String> reincarnationRandomRaces = new ArrayList<>();
        public List<String> reincarnationRacesMastered = new ArrayList<>();
        public List<String> reincarnationRandomRacesMastered = new ArrayList<>();
    }

    public SkillsSection Skills = new SkillsSection();
    public RacesSection Races = new RacesSection();

    public ReincarnationConfig() {
        load();
    }

    public Path getConfigPath() {
        return FMLPaths.CONFIGDIR.get().resolve("tensura").resolve("reincarnation_config.toml");
    }

    /** Reads `[Skills]`/`[Races]` sections of `key = ["a", "b"]` lines; a missing file keeps the empty lists. */
    public void load() {
        Path path = getConfigPath();
        if (!Files.exists(path)) return;
        try {
            Object section = null;
            // Each line is parsed on its own, so an array spread over several lines, escape
            // sequences or a trailing comment after a value are not handled here, although TOML
            // allows all three. parseList also splits on every comma, including one inside quotes,
            // and it keeps unquoted items that TOML would reject.
            for (String raw : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                String line = raw.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (line.startsWith("[")) {
                    String name = line.substring(1, line.indexOf(']')).trim();
                    section = name.equals("Skills") ? Skills : name.equals("Races") ? Races : null;
                    continue;
                }
                int eq = line.indexOf('=');
                if (section == null || eq < 0) continue;
                Field field = fieldOf(section, line.substring(0, eq).trim());
                if (field != null) field.set(section, parseList(line.substring(eq + 1).trim()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public void save() {
        StringBuilder out = new StringBuilder();
        write(out, "Skills", Skills);
        write(out, "Races", Races);
        try {
            Path path = getConfigPath();
            Files.createDirectories(path.getParent());
            Files.writeString(path, out.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void write(StringBuilder out, String name, Object section) {
        out.append('[').append(name).append("]\n");
        for (Field field : section.getClass().getFields()) {
            try {
                List<?> values = (List<?>) field.get(section);
                List<String> quoted = new ArrayList<>();
                // Values are wrapped in quotes without escaping, so a value that contains a quote
                // or a backslash is not written as valid TOML.
                if (values != null) for (Object value : values) quoted.add("\"" + value + "\"");
                out.append(field.getName()).append(" = [").append(String.join(", ", quoted)).append("]\n");
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        out.append('\n');
    }

    private static Field fieldOf(Object section, String name) {
        try {
            return section.getClass().getField(name);
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    private static List<String> parseList(String text) {
        List<String> values = new ArrayList<>();
        String body = text.startsWith("[") && text.endsWith("]") ? text.substring(1, text.length() - 1) : text;
        for (String part : body.split(",")) {
            String value = part.trim();
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) value = value.substring(1, value.length() - 1);
            if (!value.isEmpty()) values.add(value);
        }
        return values;
    }
}
