/*
 * Holds the server-side rules for players with the Returner skill and for the Otherworld
 * dimension, each as a static hook. A Holy Weapon is a netherite sword whose custom data stores
 * its owner's UUID, and every weapon check reads that tag, with owner equality deciding
 * soulbinding. Decree state lives in the player's persistent data, while the weapon-given flag
 * sits in the PlayerPersisted sub-tag. The chest, bed, boundary and spawn rules check the
 * dimension first. Most boolean hooks return true to stop an action; mayUseHeldHolyWeapon returns
 * true to allow one.
 */
package com.jz.jeremistensura.returner;

import com.jz.jeremistensura.config.ReturnerConfig;
import com.jz.jeremistensura.registry.ModEntities;
import com.jz.jeremistensura.registry.ModItems;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;

/**
 * The Returner's Holy Weapon is soulbound (never dropped, given back on login and respawn, refusing
 * other hands) and strikes hardest at the Demon Lord; their magicule never overflows. The Otherworld:
 * no foreign mobs, one Demon Lord, only Returners open chests, no bed explosions, some blocks barred,
 * an unbreakable boundary.
 */
public final class ReturnerManager {
    /**
     * The Otherworld is recognised only by this dimension key, and isReturnerWorld compares a
     * level's dimension against it.
     */
    public static final ResourceKey<Level> OTHERWORLD = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "otherworld"));
    /**
     * Stored in the sword's CUSTOM_DATA, not on the player, so the binding travels with the item
     * wherever it goes.
     */
    private static final String OWNER = "JeremisHolyWeaponOwner";
    /**
     * Read from an entity's persistent data; a mob carrying it as true may spawn in the Otherworld
     * whatever its namespace.
     */
    private static final String NATIVE = "JeremisOtherworldNative";
    /**
     * The sub-tag name NeoForge carries across a player's respawn, which lets WEAPON_GIVEN outlive
     * death.
     */
    private static final String PERSISTED = "PlayerPersisted";
    private static final String WEAPON_GIVEN = "JeremisReturnerHolyWeaponGiven";
    /**
     * Kept in the root of the player's persistent data; tick drops both decree keys once
     * DECREE_UNTIL has passed, and onActualDeath drops all three.
     */
    private static final String DECREE_UNTIL = "JeremisReturnerDecreeUntil";
    private static final String DECREE = "JeremisReturnerDecree";
    private static final String HEALING_REDUCED_UNTIL = "JeremisReturnerHealingReducedUntil";

    private ReturnerManager() {}

    public static boolean isReturner(ServerPlayer player) {
        return player != null && SkillAPI.getSkillsFrom(player).getSkill(ModSkills.RETURNER.get()).isPresent();
    }

    public static boolean isReturnerWorld(Level level) {
        return level != null && level.dimension().equals(OTHERWORLD);
    }

    public static boolean isSoulboundHolyWeapon(ItemStack stack, UUID owner) {
        // A null or empty stack, or a null owner, is never soulbound. copyTag returns a copy, so
        // reading it here can't alter the stack.
        if (stack == null || stack.isEmpty() || owner == null) return false;
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.hasUUID(OWNER) && tag.getUUID(OWNER).equals(owner);
    }

    private static boolean isAnyHolyWeapon(ItemStack stack) {
        // Matches a Holy Weapon bound to anyone, since it checks only that an owner UUID is
        // present.
        return stack != null && !stack.isEmpty()
                && stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().hasUUID(OWNER);
    }

    private static ItemStack createHolyWeapon(ServerPlayer owner) {
        ItemStack stack = new ItemStack(Items.NETHERITE_SWORD);
        CompoundTag tag = new CompoundTag();
        tag.putUUID(OWNER, owner.getUUID());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        stack.set(DataComponents.CUSTOM_NAME, Component.literal("God's Holy Weapon").withStyle(ChatFormatting.GOLD));
        return stack;
    }

    /** Holding a Holy Weapon soulbound to someone else forbids the attack. */
    public static boolean mayUseHeldHolyWeapon(ServerPlayer player) {
        ItemStack held = player.getMainHandItem();
        // Any item that isn't a Holy Weapon, or is the player's own, is allowed; only a weapon
        // bound to someone else reaches the action-bar message below.
        if (!isAnyHolyWeapon(held) || isSoulboundHolyWeapon(held, player.getUUID())) return true;
        player.displayClientMessage(Component.literal("This Holy Weapon rejects you.").withStyle(ChatFormatting.GOLD), true);
        return false;
    }

    public static float modifyHolyWeaponDamage(ServerPlayer attacker, LivingEntity target, float amount) {
        // Only the attacker's own soulbound weapon in the main hand changes damage. With 10 damage
        // and a config multiplier of 1.5, a normal target takes 15 and the Demon Lord takes 30.
        if (!isSoulboundHolyWeapon(attacker.getMainHandItem(), attacker.getUUID())) return amount;
        double multiplier = ReturnerConfig.holyWeaponDamageMultiplier();
        if (target != null && target.getType() == ModEntities.DEMON_LORD.get()) multiplier *= 2.0D;
        return (float) (amount * multiplier);
    }

    /** A Returner without their Holy Weapon gets it back, the first time and after every death. */
    public static void onLoginOrRespawn(ServerPlayer player) {
        if (!isReturner(player)) return;
        // Scans every container slot, not just the main inventory, and returns on the first owned
        // weapon, so a Returner who already holds one never gets a second.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (isSoulboundHolyWeapon(player.getInventory().getItem(i), player.getUUID())) return;
        }
        ItemStack weapon = createHolyWeapon(player);
        // A full inventory drops the weapon at the player's feet instead of losing it.
        if (!player.getInventory().add(weapon)) player.drop(weapon, false);
        CompoundTag persisted = persisted(player);
        // The flag is read before it is set below, so the first gift says "answers" and every
        // later one says "returns".
        player.sendSystemMessage(Component.literal(persisted.getBoolean(WEAPON_GIVEN)
                ? "God's Holy Weapon returns to your hand." : "God's Holy Weapon answers the Returner.")
                .withStyle(ChatFormatting.GOLD));
        persisted.putBoolean(WEAPON_GIVEN, true);
    }

    /** A real death ends the Returner's timed decrees and healing penalties. */
    public static void onActualDeath(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        data.remove(DECREE_UNTIL);
        data.remove(DECREE);
        data.remove(HEALING_REDUCED_UNTIL);
    }

    public static void onCharacterReset(ServerPlayer player) {
        onActualDeath(player);
        // Clearing the flag makes the next gift read as a first one. The replaceAll that follows
        // covers only the main items list, so copies in armour or offhand slots stay.
        persisted(player).remove(WEAPON_GIVEN);
        player.getInventory().items.replaceAll(stack -> isSoulboundHolyWeapon(stack, player.getUUID()) ? ItemStack.EMPTY : stack);
    }

    /** Once a second, a lapsed decree is cleared and its holder told. */
    public static void tick(ServerPlayer player) {
        // Runs on every twentieth tick, so a lapsed decree can linger up to 19 ticks. With
        // DECREE_UNTIL at 1000, the decree clears on the first check where game time is 1000 or
        // more.
        if (player.tickCount % 20 != 0) return;
        CompoundTag data = player.getPersistentData();
        if (data.contains(DECREE_UNTIL) && data.getLong(DECREE_UNTIL) <= player.level().getGameTime()) {
            data.remove(DECREE_UNTIL);
            data.remove(DECREE);
            player.sendSystemMessage(Component.literal("The decree upon you has lapsed.").withStyle(ChatFormatting.GRAY));
        }
    }

    /** A Returner's magicule above its maximum is held at the maximum before it can overflow. */
    public static void suppressOtherworldOverflow(ServerPlayer player) {
        // A Returner's excess is cut back to the maximum, so it never stays above it. A non-finite
        // maximum skips the clamp, and any RuntimeException from the lookups leaves the player
        // unchanged.
        if (player.level().isClientSide() || !isReturner(player)) return;
        try {
            double maximum = EnergyHelper.getMaxMagicule(player);
            IExistence existence = TensuraStorages.getExistenceFrom(player);
            if (Double.isFinite(maximum) && existence.getMagicule() > maximum) {
                existence.setMagicule(maximum);
                existence.markDirty();
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Matches any damage whose message id contains "overflow" in any case, and checks no
     * dimension.
     */
    public static boolean blockOtherworldOverflowDamage(LivingEntity victim, DamageSource source) {
        return source != null && victim instanceof ServerPlayer player
                && source.getMsgId().toLowerCase(Locale.ROOT).contains("overflow") && isReturner(player);
    }

    public static boolean blockUnauthorizedChest(ServerPlayer player, BlockPos pos) {
        // Stops only non-Returners without permission level 2, inside the Otherworld, at a block
        // that is a ChestBlock; every other case returns false and allows the chest.
        if (!isReturnerWorld(player.level()) || isReturner(player) || player.hasPermissions(2)
                || !(player.level().getBlockState(pos).getBlock() instanceof ChestBlock)) return false;
        player.displayClientMessage(Component.literal("Only a Returner may open the Otherworld's chests.")
                .withStyle(ChatFormatting.DARK_RED), true);
        return true;
    }

    public static boolean suppressBedExplosion(ServerPlayer player, BlockPos pos) {
        // Applies to everyone, Returners included, once the clicked block is any BedBlock in the
        // Otherworld.
        if (!isReturnerWorld(player.level()) || !(player.level().getBlockState(pos).getBlock() instanceof BedBlock)) return false;
        player.displayClientMessage(Component.literal("Beds can't be used in the Otherworld.")
                .withStyle(ChatFormatting.DARK_RED), true);
        return true;
    }

    public static boolean isProtectedBoundaryBlock(ServerPlayer player, BlockPos pos) {
        // Creative players are exempt. With a radius of 1000, x = -1000 or z = 1000 is protected,
        // while x = 999 and z = 999 is not.
        if (!isReturnerWorld(player.level()) || player.isCreative()) return false;
        int radius = ReturnerConfig.boundaryRadius();
        return Math.abs(pos.getX()) >= radius || Math.abs(pos.getZ()) >= radius;
    }

    public static boolean isForbiddenReturnerBlock(Block block) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        // Each config entry is trimmed and compared to the full namespace:path id, so an entry
        // without its namespace never matches. No dimension or player is checked here.
        return id != null && ReturnerConfig.forbiddenBlocks().stream().anyMatch(entry -> entry.trim().equals(id.toString()));
    }

    /** In the Otherworld only this mod's creatures and those tagged as natives may appear. */
    public static boolean blockForeignMobSpawn(Entity entity) {
        // Entities that aren't Mobs, such as players and items, always pass, and so does anything
        // outside the Otherworld.
        if (!(entity instanceof Mob) || !isReturnerWorld(entity.level())) return false;
        ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        // A Mob whose type has no registry key is blocked unless it carries the native tag.
        return !entity.getPersistentData().getBoolean(NATIVE)
                && (type == null || !type.getNamespace().equals("jeremis_tensura"));
    }

    /** A second Demon Lord may not join a level that already has a living one. */
    public static boolean blockDuplicateDemonLord(Entity entity) {
        // Walks every entity in the level, skipping the entity being checked; dead or dying Demon
        // Lords don't count against a new one.
        if (entity.getType() != ModEntities.DEMON_LORD.get() || !(entity.level() instanceof ServerLevel level)) return false;
        for (Entity other : level.getAllEntities()) {
            if (other != entity && other.getType() == ModEntities.DEMON_LORD.get() && other.isAlive()) return true;
        }
        return false;
    }

    /** A Returner who slays the Demon Lord recovers a fragment of their Otherworld knowledge. */
    public static void onEntityDeath(LivingEntity entity, Entity killer) {
        // Only a Returner player who deals the killing blow is rewarded; deaths from other causes
        // give nothing.
        if (entity.getType() != ModEntities.DEMON_LORD.get() || !(killer instanceof ServerPlayer player)
                || !isReturner(player)) return;
        ItemStack fragment = new ItemStack(ModItems.RETURNER_KNOWLEDGE_FRAGMENT.get());
        // As with the weapon, a full inventory drops the fragment instead of losing it.
        if (!player.getInventory().add(fragment)) player.drop(fragment, false);
        player.sendSystemMessage(Component.literal("The Demon Lord falls again. A fragment of your Otherworld knowledge returns.")
                .withStyle(ChatFormatting.GOLD));
    }

    private static CompoundTag persisted(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        // Creates the sub-tag on first use, so callers always get the stored compound and their
        // writes land in the player's data.
        if (!root.contains(PERSISTED)) root.put(PERSISTED, new CompoundTag());
        return root.getCompound(PERSISTED);
    }
}
