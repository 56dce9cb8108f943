// Stand-in for Minecraft's GameRules: named boolean/integer rules, one set per server.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import net.minecraft.server.MinecraftServer;

/**
 * Registers only three of the game's many rules.
 */
public class GameRules {
    private static final Map<Key<?>, Type<?>> GAME_RULE_TYPES = new LinkedHashMap<>();

    public static final Key<BooleanValue> RULE_KEEPINVENTORY = register("keepInventory", Category.PLAYER, BooleanValue.create(false));
    public static final Key<BooleanValue> RULE_DAYLIGHT = register("doDaylightCycle", Category.UPDATES, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_SHOWDEATHMESSAGES = register("showDeathMessages", Category.CHAT, BooleanValue.create(true));

    private final Map<Key<?>, Value<?>> rules = new LinkedHashMap<>();

    public GameRules() {
        GAME_RULE_TYPES.forEach((key, type) -> rules.put(key, type.createRule()));
    }

    public static <T extends Value<T>> Key<T> register(String name, Category category, Type<T> type) {
        Key<T> key = new Key<>(name, category);
        if (GAME_RULE_TYPES.put(key, type) != null) throw new IllegalStateException("Duplicate game rule registration for " + name);
        return key;
    }

    public static void visitGameRuleTypes(GameRuleTypeVisitor visitor) {
        GAME_RULE_TYPES.forEach((key, type) -> visit(visitor, key, type));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Value<T>> void visit(GameRuleTypeVisitor visitor, Key<?> key, Type<?> type) {
        visitor.visit((Key<T>) key, (Type<T>) type);
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        // Creates a missing rule on first read, so a key registered after this object was built
        // still works; the game's method only returns rules made in the constructor.
        return (T) rules.computeIfAbsent(key, k -> GAME_RULE_TYPES.get(k).createRule());
    }

    /** The rules as level.dat keeps them: each rule's id and its text form. */
    public net.minecraft.nbt.CompoundTag createTag() {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        rules.forEach((key, value) -> tag.putString(key.getId(), value.serialize()));
        return tag;
    }

    public void loadFromTag(net.minecraft.nbt.CompoundTag tag) {
        GAME_RULE_TYPES.keySet().forEach(key -> { if (tag.contains(key.getId())) getRule(key).deserialize(tag.getString(key.getId())); });
    }

    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }
    public int getInt(Key<IntegerValue> key) { return getRule(key).get(); }

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Category category;

        public Key(String id, Category category) { this.id = id; this.category = category; }

        public String getId() { return id; }
        public Category getCategory() { return category; }
        public String getDescriptionId() { return "gamerule." + id; }
        @Override public boolean equals(Object o) { return o instanceof Key<?> k && k.id.equals(id); }
        @Override public int hashCode() { return id.hashCode(); }
        @Override public String toString() { return id; }
    }

    public static class Type<T extends Value<T>> {
        private final Function<Type<T>, T> constructor;

        Type(Function<Type<T>, T> constructor) { this.constructor = constructor; }

        public T createRule() { return constructor.apply(this); }
    }

    public abstract static class Value<T extends Value<T>> {
        protected final Type<T> type;

        protected Value(Type<T> type) { this.type = type; }

        public abstract String serialize();
        /** Sets the value from its text form (what /gamerule takes). */
        public abstract void deserialize(String text);
        @Override public String toString() { return serialize(); }
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private final BiConsumer<MinecraftServer, BooleanValue> callback;
        private boolean value;

        BooleanValue(Type<BooleanValue> type, boolean value, BiConsumer<MinecraftServer, BooleanValue> callback) {
            super(type);
            this.value = value;
            this.callback = callback;
        }

        public static Type<BooleanValue> create(boolean value) { return create(value, (s, v) -> { }); }
        public static Type<BooleanValue> create(boolean value, BiConsumer<MinecraftServer, BooleanValue> callback) {
            return new Type<>(t -> new BooleanValue(t, value, callback));
        }

        public boolean get() { return value; }
        public void set(boolean value, MinecraftServer server) { this.value = value; if (server != null) callback.accept(server, this); }
        @Override public String serialize() { return Boolean.toString(value); }
        @Override public void deserialize(String text) { value = Boolean.parseBoolean(text); }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private final BiConsumer<MinecraftServer, IntegerValue> callback;
        private int value;

        IntegerValue(Type<IntegerValue> type, int value, BiConsumer<MinecraftServer, IntegerValue> callback) {
            super(type);
            this.value = value;
            this.callback = callback;
        }

        public static Type<IntegerValue> create(int value) { return create(value, (s, v) -> { }); }
        public static Type<IntegerValue> create(int value, BiConsumer<MinecraftServer, IntegerValue> callback) {
            return new Type<>(t -> new IntegerValue(t, value, callback));
        }

        public int get() { return value; }
        public void set(int value, MinecraftServer server) { this.value = value; if (server != null) callback.accept(server, this); }
        @Override public String serialize() { return Integer.toString(value); }
        /**
         * Bad text throws NumberFormatException here, while the game logs a warning and falls back
         * to zero.
         */
        @Override public void deserialize(String text) { value = Integer.parseInt(text.trim()); }
    }

    public enum Category { PLAYER, MOBS, SPAWNING, DROPS, UPDATES, CHAT, MISC }

    /**
     * Declares only visit, with no default body; the game's visitor also has visitBoolean and
     * visitInteger, which nothing here calls.
     */
    public interface GameRuleTypeVisitor {
        <T extends Value<T>> void visit(Key<T> key, Type<T> type);
    }
}
