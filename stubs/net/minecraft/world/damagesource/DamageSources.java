// Stand-in for Minecraft's DamageSources: makes DamageSources from damage-type keys. Damage types are
// data in the game: a mod's type is read from its data pack's damage_type/<path>.json (message_id,
// exhaustion) on first use; a key with no such file gets its path as message id.
package net.minecraft.world.damagesource;

import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;

public class DamageSources {
    private static final Registry<DamageType> TYPES = new Registry<>(Registries.DAMAGE_TYPE);
    private static final Map<String, String> VANILLA_MSG_IDS = Map.ofEntries(
            Map.entry("in_fire", "inFire"), Map.entry("on_fire", "onFire"), Map.entry("lava", "lava"),
            Map.entry("lightning_bolt", "lightningBolt"), Map.entry("in_wall", "inWall"), Map.entry("drown", "drown"),
            Map.entry("starve", "starve"), Map.entry("fall", "fall"), Map.entry("fell_out_of_world", "outOfWorld"),
            Map.entry("generic", "generic"), Map.entry("generic_kill", "genericKill"), Map.entry("magic", "magic"),
            Map.entry("indirect_magic", "indirectMagic"), Map.entry("wither", "wither"), Map.entry("explosion", "explosion"),
            Map.entry("player_explosion", "explosion.player"), Map.entry("mob_attack", "mob"), Map.entry("mob_attack_no_aggro", "mob"),
            Map.entry("player_attack", "player"), Map.entry("arrow", "arrow"), Map.entry("trident", "trident"),
            Map.entry("mob_projectile", "mob"), Map.entry("thrown", "thrown"), Map.entry("thorns", "thorns"));

    public static Holder<DamageType> holder(ResourceKey<DamageType> key) {
        synchronized (TYPES) {
            // Makes a missing type on first use, where the game's DamageSources looks every key up
            // in the registry access it was built with and fails on a key with no entry.
            return TYPES.getHolder(key).map(h -> (Holder<DamageType>) h).orElseGet(() -> {
                String path = key.location().getPath();
                // Vanilla types come from this name table, where the game reads them from its data
                // pack like any other type.
                if ("minecraft".equals(key.location().getNamespace())) return TYPES.register(key.location(), new DamageType(VANILLA_MSG_IDS.getOrDefault(path, path)));
                return TYPES.register(key.location(), fromData(key.location()));
            });
        }
    }

    private static DamageType fromData(net.minecraft.resources.ResourceLocation id) {
        var file = net.minecraft.server.packs.resources.MultiPackResourceManager.ofClasspath()
                .getResource(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "damage_type/" + id.getPath() + ".json"));
        if (file.isPresent()) {
            try (java.io.Reader reader = file.get().openAsReader()) {
                com.google.gson.JsonObject json = com.google.gson.JsonParser.parseReader(reader).getAsJsonObject();
                // A missing exhaustion becomes 0.1 here; the game's damage_type files must give
                // exhaustion and scaling, and this stub does not read scaling.
                return new DamageType(json.has("message_id") ? json.get("message_id").getAsString() : id.getPath(),
                        json.has("exhaustion") ? json.get("exhaustion").getAsFloat() : 0.1F);
            } catch (java.io.IOException | RuntimeException e) {
                System.err.println("Could not read damage type " + id + ": " + e);
            }
        }
        return new DamageType(id.getPath());
    }

    public DamageSource source(ResourceKey<DamageType> key) { return new DamageSource(holder(key)); }
    public DamageSource source(ResourceKey<DamageType> key, Entity entity) { return new DamageSource(holder(key), entity); }
    public DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) { return new DamageSource(holder(key), direct, causing); }

    public DamageSource generic() { return source(DamageTypes.GENERIC); }
    public DamageSource genericKill() { return source(DamageTypes.GENERIC_KILL); }
    public DamageSource magic() { return source(DamageTypes.MAGIC); }
    public DamageSource wither() { return source(DamageTypes.WITHER); }
    public DamageSource lightningBolt() { return source(DamageTypes.LIGHTNING_BOLT); }
    public DamageSource mobAttack(LivingEntity mob) { return source(DamageTypes.MOB_ATTACK, mob); }
    public DamageSource playerAttack(Player player) { return source(DamageTypes.PLAYER_ATTACK, player); }
    public DamageSource arrow(AbstractArrow arrow, Entity owner) { return source(DamageTypes.ARROW, arrow, owner); }
    public DamageSource explosion(Entity direct, Entity causing) {
        return source(causing instanceof Player ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION, direct, causing);
    }
}
