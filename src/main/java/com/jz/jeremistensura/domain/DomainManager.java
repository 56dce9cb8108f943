/*
 * Keeps each player's Cursed Energy Type, progress counters, unlock flags and cooldown in a tag
 * under the player's persistent data, and keeps the open Domains in a static map keyed by owner
 * UUID. Game events (damage, healing, knockback, death and per-second ticks) feed addProgress,
 * which adds to a counter and reruns checkUnlocks. The Empty and then the Advanced Domain
 * therefore unlock as soon as their DomainConfig thresholds are met, and each unlock teaches the
 * matching skill. open builds an ActiveDomain and may pair it with one overlapping Advanced Domain
 * for a clash. close removes it, unlinks its clash partner and starts the cooldown.
 */
package com.jz.jeremistensura.domain;

import com.jz.jeremistensura.config.DomainConfig;
import com.jz.jeremistensura.network.ClientNoticeNetwork;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.story.StoryEventDispatcher;
import com.jz.jeremistensura.story.StoryEventType;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;

/**
 * Persistent Cursed Energy Type and Domain progress unlock the Empty, then the Advanced Domain.
 * Advanced: sure hits inside; Empty: shields its owner; overlapping Advanced Domains clash; Mariana
 * (Hadal, Lord of the Abyss) stops chat, damage and teleports at its edge.
 */
public final class DomainManager {
    /**
     * Tag keys nest in this order: PERSISTED inside getPersistentData, ROOT inside that, then the
     * field keys below. onCharacterReset removes ROOT, which drops all the fields at once.
     */
    private static final String PERSISTED = "PlayerPersisted";
    private static final String ROOT = "JeremisDomain";
    private static final String TYPE = "Type";
    private static final String PROGRESS = "Progress";
    private static final String EMPTY = "Empty";
    private static final String ADVANCED = "Advanced";
    /**
     * Game time, in ticks, before which no Domain may open. close writes it, and open and status
     * compare it with getGameTime.
     */
    private static final String COOLDOWN = "CooldownUntil";

    /** The progress words that admin progress add accepts. */
    private static final List<String> PROGRESS_TYPES = List.of(
            "training", "s_plus_scenarios", "survived_other_seconds", "empty_uses", "empty_active_seconds",
            "advanced_uses", "clash_wins", "blazing_damage", "blazing_kills", "umbral_dark_seconds", "umbral_kills",
            "storm_damage", "storm_travel", "crimson_low_hp_survivals", "crimson_healing", "reflected_attacks",
            "reflection_kills", "gravity_damage", "gravity_kills", "spiritual_damage", "spiritual_kills");
    /**
     * Every counter here must reach its DomainConfig.required value under the "empty" section.
     * checkUnlocks tests them through meets, and status lists them through describe.
     */
    private static final List<String> EMPTY_REQUIREMENTS = List.of("training", "s_plus_scenarios", "survived_other_seconds");
    /**
     * These are tested under the "advanced" section, and checkUnlocks only looks at them once the
     * Empty flag is set.
     */
    private static final List<String> ADVANCED_REQUIREMENTS = List.of("empty_uses", "empty_active_seconds");

    /**
     * Not persisted, and at most one entry per owner, because open refuses a second while one is
     * listed. Entries leave the map through close, which logout, login, respawn, death, dismissal,
     * expiry, a lost clash and reset all call.
     */
    private static final Map<UUID, ActiveDomain> ACTIVE = new HashMap<>();
    /** Each player's position at the last once-a-second tick, for Storm travel. */
    private static final Map<UUID, Vec3> LAST_POSITION = new HashMap<>();

    /**
     * A sphere fixed at the owner's position when opened. The owner's type and mastery are
     * captured at that moment, along with an expiry game time. clashWith names the partner's owner
     * and clashEnds the game time at which tickPlayer resolves the clash.
     */
    private static final class ActiveDomain {
        final UUID owner;
        final ResourceKey<Level> dimension;
        final Vec3 center;
        final double radius;
        final boolean advanced;
        final boolean mariana;
        final CursedEnergyType type;
        final boolean mastered;
        final long expires;
        UUID clashWith;
        long clashEnds;

        ActiveDomain(UUID owner, ResourceKey<Level> dimension, Vec3 center, double radius, boolean advanced,
                     boolean mariana, CursedEnergyType type, boolean mastered, long expires) {
            this.owner = owner;
            this.dimension = dimension;
            this.center = center;
            this.radius = radius;
            this.advanced = advanced;
            this.mariana = mariana;
            this.type = type;
            this.mastered = mastered;
            this.expires = expires;
        }

        /**
         * Compares squared distances to avoid a square root: with radius 10, an entity whose
         * squared distance is exactly 100, i.e. 10 blocks away, is inside. A null entity is
         * outside.
         */
        boolean contains(Entity entity) {
            return entity != null && entity.level().dimension().equals(dimension)
                    && entity.position().distanceToSqr(center) <= radius * radius;
        }
    }

    private DomainManager() {}

    /**
     * type(target) rolls and stores a type when the target has none yet, so merely viewing can
     * assign one. Returns 1 as a command result.
     */
    public static int getType(ServerPlayer viewer, ServerPlayer target) {
        CursedEnergyType type = type(target);
        String whose = viewer == target ? "Your" : target.getGameProfile().getName() + "'s";
        viewer.sendSystemMessage(Component.literal(whose + " Cursed Energy Type: " + type.display()
                + (mastered(target, type) ? " (mastered)" : "")).withStyle(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    public static int setType(ServerPlayer target, CursedEnergyType type) {
        // Stores the enum name, which type() parses back. Progress counters are left untouched.
        data(target).putString(TYPE, type.name());
        target.sendSystemMessage(Component.literal("Your Cursed Energy Type is now " + type.display() + ".")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    /** Rolls a type different from the current one. */
    public static int rerollType(ServerPlayer target) {
        CursedEnergyType current = type(target);
        CursedEnergyType[] types = CursedEnergyType.values();
        // Adds an offset from 1 to length-1 and wraps, so the current type can never be drawn.
        // With 5 types, current ordinal 3 and a roll of 2, this gives (3+1+2)%5 = 1.
        CursedEnergyType next = types[(current.ordinal() + 1 + target.getRandom().nextInt(types.length - 1)) % types.length];
        return setType(target, next);
    }

    /**
     * When the tag holds no parsable name, rolls a type uniformly and stores it, so every later
     * call returns the same one. Many event handlers call this, so whichever event first touches a
     * new player fixes the type.
     */
    private static CursedEnergyType type(ServerPlayer player) {
        CompoundTag data = data(player);
        Optional<CursedEnergyType> stored = CursedEnergyType.parse(data.getString(TYPE));
        if (stored.isPresent()) return stored.get();
        CursedEnergyType[] types = CursedEnergyType.values();
        CursedEnergyType rolled = types[player.getRandom().nextInt(types.length)];
        data.putString(TYPE, rolled.name());
        return rolled;
    }

    /** Adds progress of a known kind and rechecks unlocks; 0 for an unknown kind. */
    public static int adminAddProgress(ServerPlayer target, String progress, double amount) {
        // Only names in PROGRESS_TYPES and finite amounts pass. A zero or negative amount still
        // returns 1, but addProgress drops it.
        if (progress == null || !PROGRESS_TYPES.contains(progress) || !Double.isFinite(amount)) return 0;
        addProgress(target, progress, amount);
        return 1;
    }

    public static int adminGrant(ServerPlayer target, String domain) {
        // Sets flags directly without touching progress counters. Granting advanced also sets
        // Empty, keeping the flags in the same order checkUnlocks produces. Null or any other word
        // returns 0 before any message is sent.
        CompoundTag data = data(target);
        switch (domain == null ? "" : domain) {
            case "empty" -> data.putBoolean(EMPTY, true);
            case "advanced" -> {
                data.putBoolean(EMPTY, true);
                data.putBoolean(ADVANCED, true);
            }
            default -> {
                return 0;
            }
        }
        // domain is non-null here, because null mapped to "" and returned from the default branch.
        target.sendSystemMessage(Component.literal("You were granted the " + (domain.equals("empty") ? "Empty" : "Advanced")
                + " Domain.").withStyle(ChatFormatting.LIGHT_PURPLE));
        learnSkills(target);
        return 1;
    }

    public static int adminRecheck(ServerPlayer target) {
        // Runs the check before reading the flags, so the message reports any unlock it just made.
        checkUnlocks(target);
        CompoundTag data = data(target);
        target.sendSystemMessage(Component.literal("Domain unlocks rechecked: Empty Domain "
                + (data.getBoolean(EMPTY) ? "unlocked" : "locked") + ", Advanced Domain "
                + (data.getBoolean(ADVANCED) ? "unlocked" : "locked") + ".").withStyle(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    /** A completed world scenario of grade S or a raid grade counts toward the Empty Domain. */
    public static void recordWorldScenarioCompletion(ServerPlayer player, String gradeName) {
        // Grades compare case-insensitively, and each qualifying completion adds exactly one.
        if (gradeName != null && List.of("S", "HISTORICAL", "NARRATIVE", "MYTHICAL").contains(gradeName.toUpperCase())) {
            addProgress(player, "s_plus_scenarios", 1.0D);
        }
    }

    private static void addProgress(ServerPlayer player, String progress, double amount) {
        // Zero and negative amounts are dropped, so counters only grow.
        if (amount <= 0.0D) return;
        CompoundTag values = progress(player);
        // A missing key reads as 0, so the first call creates the counter holding the amount.
        values.putDouble(progress, values.getDouble(progress) + amount);
        // Rerunning the check on every increase makes an unlock happen on the very event that
        // crosses its threshold.
        checkUnlocks(player);
    }

    private static CompoundTag progress(ServerPlayer player) {
        CompoundTag data = data(player);
        // Creates the Progress tag on first use, so the compound returned is the stored one and
        // writes through it land in the player's data.
        if (!data.contains(PROGRESS)) data.put(PROGRESS, new CompoundTag());
        return data.getCompound(PROGRESS);
    }

    private static boolean meets(ServerPlayer player, String section, List<String> requirements) {
        CompoundTag values = progress(player);
        // True only when every listed counter reaches its configured value for the section.
        return requirements.stream().allMatch(key -> values.getDouble(key) >= DomainConfig.required(section, key));
    }

    private static boolean mastered(ServerPlayer player, CursedEnergyType type) {
        // Mastery needs both of the type's own counters at their "mastery" thresholds. open
        // captures the result, and sureHitMultiplier uses it.
        return meets(player, "mastery", List.of(type.firstProgress(), type.secondProgress()));
    }

    private static void checkUnlocks(ServerPlayer player) {
        CompoundTag data = data(player);
        // Empty is checked first, so one call can unlock Empty and then, in the same pass,
        // Advanced if its counters already qualify. The flags are only ever set here; only
        // onCharacterReset removes them.
        if (!data.getBoolean(EMPTY) && meets(player, "empty", EMPTY_REQUIREMENTS)) {
            data.putBoolean(EMPTY, true);
            player.sendSystemMessage(Component.literal("You unlocked the Empty Domain.").withStyle(ChatFormatting.LIGHT_PURPLE));
            learnSkills(player);
        }
        if (data.getBoolean(EMPTY) && !data.getBoolean(ADVANCED) && meets(player, "advanced", ADVANCED_REQUIREMENTS)) {
            data.putBoolean(ADVANCED, true);
            player.sendSystemMessage(Component.literal("You unlocked the Advanced Domain.").withStyle(ChatFormatting.LIGHT_PURPLE));
            learnSkills(player);
        }
    }

    /** An unlocked Domain is opened through its skill. */
    private static void learnSkills(ServerPlayer player) {
        CompoundTag data = data(player);
        SkillStorage skills = SkillAPI.getSkillsFrom(player);
        // Teaches the skill for every flag that is set, not only the one just unlocked.
        if (data.getBoolean(EMPTY)) skills.learnSkill((ManasSkill) ModSkills.EMPTY_DOMAIN.get());
        if (data.getBoolean(ADVANCED)) skills.learnSkill((ManasSkill) ModSkills.ADVANCED_DOMAIN.get());
    }

    public static int status(ServerPlayer player) {
        CompoundTag data = data(player);
        CursedEnergyType type = type(player);
        player.sendSystemMessage(Component.literal("Domain Status").withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
        player.sendSystemMessage(Component.literal("Cursed Energy Type: " + type.display()
                + (mastered(player, type) ? " (mastered)" : " (" + describe(player, "mastery",
                List.of(type.firstProgress(), type.secondProgress())) + ")")));
        player.sendSystemMessage(Component.literal("Empty Domain: " + (data.getBoolean(EMPTY) ? "unlocked"
                : "locked (" + describe(player, "empty", EMPTY_REQUIREMENTS) + ")")));
        player.sendSystemMessage(Component.literal("Advanced Domain: " + (data.getBoolean(ADVANCED) ? "unlocked"
                : "locked (" + describe(player, "advanced", ADVANCED_REQUIREMENTS) + ")")));
        ActiveDomain active = ACTIVE.get(player.getUUID());
        // Time left and cooldown are ticks divided by 20 with integer division, so 59 ticks show
        // as 2 s.
        long now = player.level().getGameTime();
        player.sendSystemMessage(Component.literal(active == null ? "No Domain is open."
                : (active.mariana ? "Mariana" : active.advanced ? "Advanced Domain" : "Empty Domain") + " open, "
                + Math.max(0L, (active.expires - now) / 20L) + " s left" + (active.clashWith != null ? ", in a Domain Clash." : ".")));
        // A zero or negative difference means no cooldown. It is shown only while no Domain is
        // open.
        long cooldown = data.getLong(COOLDOWN) - now;
        if (active == null && cooldown > 0L) {
            player.sendSystemMessage(Component.literal("Cooldown: " + (cooldown / 20L) + " s").withStyle(ChatFormatting.GRAY));
        }
        return 1;
    }

    /**
     * Builds comma-joined "key have/need" pairs, both rounded: a training count of 12.6 against a
     * need of 20 shows "training 13/20".
     */
    private static String describe(ServerPlayer player, String section, List<String> requirements) {
        CompoundTag values = progress(player);
        StringBuilder text = new StringBuilder();
        for (String key : requirements) {
            if (!text.isEmpty()) text.append(", ");
            text.append(key).append(' ').append(Math.round(values.getDouble(key))).append('/')
                    .append(Math.round(DomainConfig.required(section, key)));
        }
        return text.toString();
    }

    /**
     * Once unlocked and off cooldown; a holder of Hadal, Lord of the Abyss opens Mariana, and an
     * overlapping Advanced Domain starts a Domain Clash.
     */
    public static int open(ServerPlayer player, boolean advanced) {
        CompoundTag data = data(player);
        long now = player.level().getGameTime();
        String name = advanced ? "Advanced Domain" : "Empty Domain";
        // Only the first failing test is reported, in this order: not unlocked, already open, on
        // cooldown. A locked player who is also on cooldown sees only the unlock message.
        String refusal = !data.getBoolean(advanced ? ADVANCED : EMPTY) ? "You have not unlocked the " + name + "."
                : ACTIVE.containsKey(player.getUUID()) ? "Your Domain is already open."
                : data.getLong(COOLDOWN) > now ? "Your Domain is on cooldown (" + (data.getLong(COOLDOWN) - now) / 20L + " s)." : null;
        if (refusal != null) {
            player.sendSystemMessage(Component.literal(refusal).withStyle(ChatFormatting.RED));
            return 0;
        }
        // Mariana needs both an Advanced opening and the Hadal skill, so an Empty Domain is never
        // Mariana.
        boolean mariana = advanced && SkillAPI.getSkillsFrom(player).getSkill(ModSkills.HADAL_LORD_OF_THE_ABYSS.get()).isPresent();
        CursedEnergyType type = type(player);
        // Radius, mastery and expiry are read once here, so later config changes only affect
        // Domains opened afterwards. The duration in seconds is converted to ticks by multiplying
        // by 20.
        ActiveDomain domain = new ActiveDomain(player.getUUID(), player.level().dimension(), player.position(),
                DomainConfig.radius(), advanced, mariana, type, mastered(player, type), now + DomainConfig.durationSeconds(advanced) * 20L);
        // Pairs the new Domain with the first Advanced Domain that is not already clashing and
        // whose sphere touches it, meaning the centre distance is at most the sum of the radii.
        // Two radius-10 Domains clash with centres 20 apart but not 21. The loop runs before the
        // put below, so it cannot pair with itself, and break keeps the partner count to one.
        for (ActiveDomain other : ACTIVE.values()) {
            if (advanced && other.advanced && other.clashWith == null && other.dimension.equals(domain.dimension)
                    && other.center.distanceTo(domain.center) <= other.radius + domain.radius) {
                domain.clashWith = other.owner;
                other.clashWith = domain.owner;
                // Both sides share one end time, so whichever owner's tick reaches it first
                // resolves the clash for both.
                domain.clashEnds = other.clashEnds = now + DomainConfig.clashSeconds() * 20L;
                player.getServer().getPlayerList().broadcastSystemMessage(Component.literal("A Domain Clash has begun!")
                        .withStyle(ChatFormatting.DARK_PURPLE), false);
                break;
            }
        }
        ACTIVE.put(player.getUUID(), domain);
        // Each opening counts as a use, and Empty uses feed the Advanced unlock.
        addProgress(player, advanced ? "advanced_uses" : "empty_uses", 1.0D);
        player.sendSystemMessage(Component.literal((mariana ? "Mariana" : name) + " opened.").withStyle(ChatFormatting.LIGHT_PURPLE));
        // Tells the client whether the player now stands inside any Mariana, their own included.
        ClientNoticeNetwork.sync(player, isInsideMariana(player));
        return 1;
    }

    public static int dismiss(ServerPlayer player) {
        if (!ACTIVE.containsKey(player.getUUID())) {
            player.sendSystemMessage(Component.literal("You have no active Domain.").withStyle(ChatFormatting.RED));
            return 0;
        }
        // close starts the cooldown and reports the reason.
        close(player.getServer(), player.getUUID(), "dismissed");
        return 1;
    }

    private static void close(MinecraftServer server, UUID owner, String reason) {
        // Removing first makes close do nothing for an owner with no open Domain, which lets
        // login, logout and reset call it unconditionally.
        ActiveDomain domain = ACTIVE.remove(owner);
        if (domain == null) return;
        // Frees the partner so it can clash again and is not later resolved against a closed
        // Domain.
        if (domain.clashWith != null) {
            ActiveDomain other = ACTIVE.get(domain.clashWith);
            if (other != null) other.clashWith = null;
        }
        // The cooldown and message only reach an owner found in the player list; an owner who is
        // not found gets no cooldown.
        ServerPlayer player = server == null ? null : server.getPlayerList().getPlayer(owner);
        if (player != null) {
            data(player).putLong(COOLDOWN, player.level().getGameTime() + DomainConfig.cooldownSeconds() * 20L);
            if (reason != null) {
                player.sendSystemMessage(Component.literal("Your Domain closed (" + reason + ").").withStyle(ChatFormatting.GRAY));
            }
        }
    }

    /** The owner with more EP wins; an owner who is gone loses. */
    private static void resolveClash(MinecraftServer server, ActiveDomain domain) {
        // When one owner is not online, the other wins. Equal max EP goes to domain.owner, the
        // owner whose tick triggered resolution.
        ServerPlayer first = server.getPlayerList().getPlayer(domain.owner);
        ServerPlayer second = server.getPlayerList().getPlayer(domain.clashWith);
        ServerPlayer winner;
        if (first == null || second == null) {
            winner = first == null ? second : first;
        } else {
            winner = EnergyHelper.getMaxEP(first) >= EnergyHelper.getMaxEP(second) ? first : second;
        }
        ServerPlayer loser = winner == first ? second : first;
        // The loser's UUID comes from the Domain fields rather than the player object, so it is
        // known even when the loser is offline.
        UUID loserId = winner == first ? domain.clashWith : domain.owner;
        // Closing the loser also clears the winner's clashWith when the loser still had an entry;
        // the clear below covers the case where it did not.
        close(server, loserId, "lost the Domain Clash");
        if (winner != null) {
            ActiveDomain kept = ACTIVE.get(winner.getUUID());
            if (kept != null) kept.clashWith = null;
            addProgress(winner, "clash_wins", 1.0D);
            winner.sendSystemMessage(Component.literal("You won the Domain Clash.").withStyle(ChatFormatting.GOLD));
            StoryEventDispatcher.fire(winner, StoryEventType.DOMAIN_CLASH_WON);
        }
        if (loser != null) StoryEventDispatcher.fire(loser, StoryEventType.DOMAIN_CLASH_LOST);
    }

    public static boolean isInClash(ServerPlayer player) {
        ActiveDomain domain = player == null ? null : ACTIVE.get(player.getUUID());
        return domain != null && domain.clashWith != null;
    }

    /**
     * Counts any open Mariana, whoever owns it. The edge checks below call this on both sides of a
     * hit.
     */
    public static boolean isInsideMariana(Entity entity) {
        if (entity == null) return false;
        for (ActiveDomain domain : ACTIVE.values()) {
            if (domain.mariana && domain.contains(entity)) return true;
        }
        return false;
    }

    /** Another player's open Advanced Domain that holds the entity, if any. */
    private static ActiveDomain enemyDomainAround(Entity entity) {
        for (ActiveDomain domain : ACTIVE.values()) {
            // The entity's own Domain is skipped by UUID. When several enemy Domains overlap, the
            // first in map iteration order is returned.
            if (domain.advanced && !domain.owner.equals(entity.getUUID()) && domain.contains(entity)) return domain;
        }
        return null;
    }

    public static void tickPlayer(ServerPlayer player) {
        // Server side only, and only every 20th player tick, so each progress step below is worth
        // one second.
        if (player.level().isClientSide() || player.tickCount % 20 != 0) return;
        long now = player.level().getGameTime();
        ActiveDomain own = ACTIVE.get(player.getUUID());
        if (own != null) {
            // Leaving the Domain's dimension also closes it, with the same reason as expiry.
            if (own.expires <= now || !player.level().dimension().equals(own.dimension)) {
                close(player.getServer(), player.getUUID(), "its time ran out");
            } else if (own.clashWith != null && own.clashEnds <= now) {
                resolveClash(player.getServer(), own);
            } else if (!own.advanced) {
                addProgress(player, "empty_active_seconds", 1.0D);
            }
        }
        if (enemyDomainAround(player) != null) {
            addProgress(player, "survived_other_seconds", 1.0D);
        }
        // Type progress runs each second whether or not a Domain is open.
        CursedEnergyType type = type(player);
        // Counts a second as dark when the raw local brightness is 4 or less.
        if (type == CursedEnergyType.UMBRAL && player.level().getMaxLocalRawBrightness(player.blockPosition()) <= 4) {
            addProgress(player, "umbral_dark_seconds", 1.0D);
        }
        // put returns the previous sample, so distance is measured between consecutive one-second
        // samples. The first sample after the map entry is removed adds nothing. Each second adds
        // at most 200 blocks, so a 1000-block jump counts as 200.
        Vec3 last = LAST_POSITION.put(player.getUUID(), player.position());
        if (type == CursedEnergyType.STORM && last != null) {
            addProgress(player, "storm_travel", Math.min(200.0D, last.distanceTo(player.position())));
        }
        // Resent every second, because the player or a Mariana may have moved across an edge.
        ClientNoticeNetwork.sync(player, isInsideMariana(player));
    }

    /**
     * Records Cursed Energy progress from the hit and applies sure-hit and Empty Domain scaling.
     * Never takes the event over.
     */
    public static boolean handleIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        Entity source = event.getSource().getEntity();
        float amount = event.getAmount();
        // Self-hits and non-player sources skip attacker progress. The _damage counter receives
        // the raw amount before any sure-hit scaling.
        if (source instanceof ServerPlayer attacker && attacker != victim) {
            CursedEnergyType type = type(attacker);
            if (type.firstProgress().endsWith("_damage")) addProgress(attacker, type.firstProgress(), amount);
            ActiveDomain domain = ACTIVE.get(attacker.getUUID());
            // The sure hit needs the attacker's own Advanced Domain to contain the victim, who
            // need not be a player.
            if (domain != null && domain.advanced && domain.contains(victim)) {
                amount *= (float) DomainConfig.sureHitMultiplier(domain.mastered);
                ActiveDomain shield = ACTIVE.get(victim.getUUID());
                // The victim's own Empty Domain cuts the scaled amount by the configured fraction:
                // 10 damage with a multiplier of 1.5 and a reduction of 0.4 gives 10 × 1.5 × 0.6 =
                // 9.
                if (shield != null && !shield.advanced) amount *= (float) (1.0D - DomainConfig.emptyDomainReduction());
                event.setAmount(amount);
            }
        }
        // Defender progress uses the possibly scaled amount. A Crimson defender with 20 max health
        // and 8 health who takes 4 damage is left with 4, which is above 0 and under 5, so it
        // counts as a survival.
        if (victim instanceof ServerPlayer defender && source instanceof LivingEntity && source != victim) {
            CursedEnergyType type = type(defender);
            if (type == CursedEnergyType.REFLECTION) addProgress(defender, "reflected_attacks", 1.0D);
            float left = defender.getHealth() - amount;
            if (type == CursedEnergyType.CRIMSON && left > 0.0F && left < defender.getMaxHealth() * 0.25F) {
                addProgress(defender, "crimson_low_hp_survivals", 1.0D);
            }
        }
        // Always false, leaving the event to other handlers.
        return false;
    }

    /** Nothing attacks across Mariana's edge; returns true when the hit was cancelled. */
    public static boolean protectMarianaVictim(LivingIncomingDamageEvent event) {
        Entity attacker = event.getSource().getEntity();
        // Cancels only when exactly one side is inside a Mariana. Hits with both sides inside,
        // both outside, or no attacking entity pass through.
        if (attacker == null || attacker == event.getEntity()
                || isInsideMariana(attacker) == isInsideMariana(event.getEntity())) return false;
        event.setCanceled(true);
        return true;
    }

    public static boolean blocksMarianaDamage(LivingEntity victim, Entity attacker) {
        // Same edge rule as above, answered without an event.
        return victim != null && attacker != null && attacker != victim
                && isInsideMariana(victim) != isInsideMariana(attacker);
    }

    /**
     * Crimson users' healing counts toward their mastery; inside an enemy Crimson Domain healing
     * is halved.
     */
    public static void modifyHealing(LivingHealEvent event) {
        LivingEntity entity = event.getEntity();
        // Heals on the client side are left untouched.
        if (entity.level().isClientSide()) return;
        ActiveDomain enemy = enemyDomainAround(entity);
        // The halving happens before the counter below reads the amount, so a Crimson player
        // inside an enemy Crimson Domain records the halved heal.
        if (enemy != null && enemy.type == CursedEnergyType.CRIMSON) {
            event.setAmount(event.getAmount() * 0.5F);
        }
        if (entity instanceof ServerPlayer player && type(player) == CursedEnergyType.CRIMSON) {
            addProgress(player, "crimson_healing", event.getAmount());
        }
    }

    /** Inside an enemy Gravity Domain knockback is doubled, and the Domain's say is final. */
    public static boolean handleKnockback(LivingKnockBackEvent event) {
        ActiveDomain enemy = enemyDomainAround(event.getEntity());
        // Only an enemy Advanced Domain of the Gravity type applies. Returning true reports that
        // this handler changed the event.
        if (enemy == null || enemy.type != CursedEnergyType.GRAVITY) return false;
        event.setStrength(event.getStrength() * 2.0F);
        return true;
    }

    public static void onDeath(LivingEntity entity, DamageSource source) {
        if (entity.level().isClientSide()) return;
        // Kills of any living entity count when the killer's second counter ends in _kills;
        // self-kills do not.
        if (source != null && source.getEntity() instanceof ServerPlayer killer && killer != entity) {
            CursedEnergyType type = type(killer);
            if (type.secondProgress().endsWith("_kills")) addProgress(killer, type.secondProgress(), 1.0D);
        }
        if (entity instanceof ServerPlayer player) {
            // The dead owner's Domain closes, and its cooldown starts.
            close(player.getServer(), player.getUUID(), "its owner died");
        }
    }

    public static void onLoginOrRespawn(ServerPlayer player) {
        // Fixes a type on first login, then closes any Domain still listed without a message and
        // forgets the Storm sample.
        type(player);
        close(player.getServer(), player.getUUID(), null);
        LAST_POSITION.remove(player.getUUID());
    }

    public static void onLogout(ServerPlayer player) {
        // Closes silently and forgets the Storm sample, so travel is not measured across the time
        // spent offline.
        close(player.getServer(), player.getUUID(), null);
        LAST_POSITION.remove(player.getUUID());
    }

    /** A character reset wipes Domains, progress and the type; a new type is rolled at once. */
    public static void onCharacterReset(ServerPlayer player) {
        close(player.getServer(), player.getUUID(), null);
        CompoundTag root = player.getPersistentData();
        // close runs before this, so the cooldown it writes is removed together with the type,
        // progress and flags.
        if (root.contains(PERSISTED)) root.getCompound(PERSISTED).remove(ROOT);
        // Rolls and stores a new type immediately.
        type(player);
    }

    /** The player's Domain data inside the persisted tag, which survives death. */
    private static CompoundTag data(ServerPlayer player) {
        // Creates both nested tags on demand, so every caller receives the live stored compound.
        CompoundTag root = player.getPersistentData();
        if (!root.contains(PERSISTED)) root.put(PERSISTED, new CompoundTag());
        CompoundTag persisted = root.getCompound(PERSISTED);
        if (!persisted.contains(ROOT)) persisted.put(ROOT, new CompoundTag());
        return persisted.getCompound(ROOT);
    }
}
