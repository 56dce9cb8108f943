// Stand-in for Minecraft's EntitySelectorParser: reads a player name, a UUID or an @-selector with [key=value,...]
// options (type, name, distance=..N, limit, sort).
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public class EntitySelectorParser {
    public static final SimpleCommandExceptionType ERROR_INVALID_NAME_OR_UUID =
            new SimpleCommandExceptionType(new LiteralMessage("Invalid name or UUID"));
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_SELECTOR_TYPE =
            new DynamicCommandExceptionType(t -> new LiteralMessage("Unknown selector type '" + t + "'"));
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_OPTION =
            new DynamicCommandExceptionType(o -> new LiteralMessage("Unknown option '" + o + "'"));
    public static final SimpleCommandExceptionType ERROR_EXPECTED_END_OF_OPTIONS =
            new SimpleCommandExceptionType(new LiteralMessage("Expected end of options"));

    private final StringReader reader;

    public EntitySelectorParser(StringReader reader) { this.reader = reader; }

    public EntitySelector parse() throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            return parseSelector();
        }
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        if (text.isEmpty() || text.length() > 36) {
            reader.setCursor(start);
            throw ERROR_INVALID_NAME_OR_UUID.createWithContext(reader);
        }
        if (text.indexOf('-') > 0) {
            try {
                return new EntitySelector(1, true, false, null, UUID.fromString(text), EntitySelector.Order.ARBITRARY,
                        null, false, null, null, false);
            } catch (IllegalArgumentException notUuid) {
                // falls through to a player name
            }
        }
        if (text.length() > 16) {
            reader.setCursor(start);
            throw ERROR_INVALID_NAME_OR_UUID.createWithContext(reader);
        }
        return new EntitySelector(1, false, false, text, null, EntitySelector.Order.ARBITRARY, null, false, null, null, false);
    }

    private EntitySelector parseSelector() throws CommandSyntaxException {
        if (!reader.canRead()) throw ERROR_UNKNOWN_SELECTOR_TYPE.createWithContext(reader, "");
        int typeStart = reader.getCursor();
        char kind = reader.read();
        int limit;
        boolean entities;
        boolean self = false;
        EntitySelector.Order order;
        switch (kind) {
            case 'p' -> { limit = 1; entities = false; order = EntitySelector.Order.NEAREST; }
            case 'a' -> { limit = Integer.MAX_VALUE; entities = false; order = EntitySelector.Order.ARBITRARY; }
            case 'r' -> { limit = 1; entities = false; order = EntitySelector.Order.RANDOM; }
            case 's' -> { limit = 1; entities = true; self = true; order = EntitySelector.Order.ARBITRARY; }
            case 'e' -> { limit = Integer.MAX_VALUE; entities = true; order = EntitySelector.Order.ARBITRARY; }
            default -> {
                reader.setCursor(typeStart);
                throw ERROR_UNKNOWN_SELECTOR_TYPE.createWithContext(reader, "@" + kind);
            }
        }
        ResourceLocation type = null;
        boolean typeInverse = false;
        String name = null;
        Double distance = null;
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                int optionStart = reader.getCursor();
                String option = reader.readUnquotedString();
                reader.skipWhitespace();
                reader.expect('=');
                reader.skipWhitespace();
                switch (option) {
                    case "type" -> {
                        typeInverse = reader.canRead() && reader.peek() == '!';
                        if (typeInverse) reader.skip();
                        type = readId();
                        if (!typeInverse && type.equals(ResourceLocation.withDefaultNamespace("player"))) entities = false;
                    }
                    // A leading '!' is not read as negation here, unlike Minecraft's name option.
                    case "name" -> name = reader.readString();
                    // Any integer is taken here, while Minecraft rejects a limit below 1.
                    case "limit" -> limit = reader.readInt();
                    case "distance" -> {
                        // Only an upper bound is read here, so '5' means at most 5; Minecraft
                        // reads a full range, where '5' is exactly 5 and '2..' is a lower bound.
                        if (reader.canRead(2) && reader.peek() == '.' && reader.peek(1) == '.') reader.setCursor(reader.getCursor() + 2);
                        distance = reader.readDouble();
                    }
                    case "sort" -> {
                        String sort = reader.readUnquotedString();
                        order = switch (sort) {
                            case "nearest" -> EntitySelector.Order.NEAREST;
                            case "random" -> EntitySelector.Order.RANDOM;
                            // An unknown sort value falls back to arbitrary here, where Minecraft
                            // throws an unknown sort type error.
                            default -> EntitySelector.Order.ARBITRARY;
                        };
                    }
                    default -> {
                        reader.setCursor(optionStart);
                        throw ERROR_UNKNOWN_OPTION.createWithContext(reader, option);
                    }
                }
                reader.skipWhitespace();
                if (reader.canRead() && reader.peek() == ',') {
                    reader.skip();
                    reader.skipWhitespace();
                } else if (!reader.canRead() || reader.peek() != ']') {
                    throw ERROR_EXPECTED_END_OF_OPTIONS.createWithContext(reader);
                }
            }
            reader.expect(']');
        }
        return new EntitySelector(limit, entities, self, null, null, order, type, typeInverse, name, distance, true);
    }

    private ResourceLocation readId() throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ',' && reader.peek() != ']' && reader.peek() != ' ') reader.skip();
        // Only the id's syntax is checked here; Minecraft also rejects ids missing from the entity
        // type registry and accepts '#' tags.
        ResourceLocation id = ResourceLocation.tryParse(reader.getString().substring(start, reader.getCursor()));
        if (id == null) {
            reader.setCursor(start);
            throw ERROR_UNKNOWN_OPTION.createWithContext(reader, "type");
        }
        return id;
    }
}
