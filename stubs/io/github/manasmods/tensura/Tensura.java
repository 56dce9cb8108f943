// Stand-in for the Tensura and ManasCore mods' runtime: content, listeners and ticks.
package io.github.manasmods.tensura;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.race.TensuraRaces;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.Existence;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public final class Tensura {
    private static boolean initialized;

    private Tensura() {
    }

    public static synchronized void init() {
        if (initialized) return;
        initialized = true;
        UniqueSkills.init();
        IntrinsicSkills.init();
        io.github.manasmods.tensura.registry.skill.Spells.init();
        ExtraSkills.init();
        TensuraRaces.init();
        io.github.manasmods.tensura.registry.entity.TensuraEntityTypes.init();
        io.github.manasmods.tensura.registry.block.TensuraBlocks.init();
        TensuraAttributes.MAX_MAGICULE.value();
        TensuraMobEffects.FEAR.value();
        NeoForge.EVENT_BUS.addListener(Tensura::onLoadFromFile);
        NeoForge.EVENT_BUS.addListener(Tensura::onSaveToFile);
        NeoForge.EVENT_BUS.addListener(Tensura::onEntityTick);
        NeoForge.EVENT_BUS.addListener(Tensura::onIncomingDamage);
        // Last, for deaths not cancelled; registered before the mod's own LOWEST listeners.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, Tensura::onDeath);
        NeoForge.EVENT_BUS.addListener(Tensura::onRegisterCommands);
        NeoForge.EVENT_BUS.addListener(Tensura::onClone);
    }

    private static void onClone(PlayerEvent.Clone event) {
        Player original = event.getOriginal();
        Player player = event.getEntity();
        for (Holder<Attribute> attribute : List.of(TensuraAttributes.MAX_MAGICULE, TensuraAttributes.MAX_AURA, TensuraAttributes.MAX_SPIRITUAL_HEALTH,
                Attributes.MAX_HEALTH, Attributes.ATTACK_DAMAGE, Attributes.ATTACK_SPEED, Attributes.KNOCKBACK_RESISTANCE, Attributes.MOVEMENT_SPEED)) {
            AttributeInstance instance = player.getAttribute(attribute);
            if (instance != null) instance.setBaseValue(original.getAttributeBaseValue(attribute));
        }
        RaceAPI.getRaceFrom(player).getRace().ifPresent(race -> race.getRace().addAttributeModifiers(player));
        player.setHealth(player.getMaxHealth());
    }

    private static void onLoadFromFile(PlayerEvent.LoadFromFile event) {
        CompoundTag tag;
        try {
            tag = NbtIo.read(event.getPlayerFile("tensura").toPath());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        if (tag == null) return;
        Player player = event.getEntity();
        RaceAPI.getRaceFrom(player).load(tag.getCompound("race"));
        SkillAPI.getSkillsFrom(player).load(tag.getCompound("skills"));
        ((Existence) TensuraStorages.getExistenceFrom(player)).load(tag.getCompound("existence"));
    }

    private static void onSaveToFile(PlayerEvent.SaveToFile event) {
        Player player = event.getEntity();
        CompoundTag tag = new CompoundTag();
        tag.put("race", RaceAPI.getRaceFrom(player).save());
        tag.put("skills", SkillAPI.getSkillsFrom(player).save());
        tag.put("existence", ((Existence) TensuraStorages.getExistenceFrom(player)).save());
        try {
            NbtIo.write(tag, event.getPlayerFile("tensura").toPath());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** The part of Tensura's edit command the mod falls back on. */
    private static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("tensura").then(Commands.literal("edit")
                .then(Commands.literal("race").requires(source -> source.hasPermission(2))
                        .then(Commands.argument("player", EntityArgument.player()).then(Commands.literal("set")
                                .then(Commands.argument("race", ResourceLocationArgument.id())
                                        .executes(ctx -> setRace(ctx, false))
                                        .then(Commands.argument("evolution", BoolArgumentType.bool())
                                                .executes(ctx -> setRace(ctx, BoolArgumentType.getBool(ctx, "evolution"))))))))
                .then(Commands.literal("awaken").requires(source -> source.hasPermission(2))
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.literal("hero").executes(ctx -> awaken(ctx, true)))
                                .then(Commands.literal("demon_lord").executes(ctx -> awaken(ctx, false)))))
                .then(Commands.literal("skill").requires(source -> source.hasPermission(2))
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.literal("learn").then(Commands.argument("skill", ResourceLocationArgument.id())
                                        .executes(ctx -> editSkill(ctx, true))))
                                .then(Commands.literal("forget").then(Commands.argument("skill", ResourceLocationArgument.id())
                                        .executes(ctx -> editSkill(ctx, false))))
                                .then(Commands.literal("mastery").then(Commands.argument("skill", ResourceLocationArgument.id())
                                        .then(Commands.argument("mastery", IntegerArgumentType.integer()).executes(Tensura::setMastery))))))));
    }

    private static int setRace(CommandContext<CommandSourceStack> ctx, boolean evolution) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        ResourceLocation id = ResourceLocationArgument.getId(ctx, "race");
        ManasRace race = RaceAPI.getRaceRegistry().get(id);
        if (race == null) {
            ctx.getSource().sendFailure(Component.literal("Unknown race: " + id));
            return 0;
        }
        if (!RaceAPI.getRaceFrom(player).setRace(race, evolution, false, !evolution, null)) {
            ctx.getSource().sendFailure(Component.literal("The race of " + player.getGameProfile().getName() + " was not changed."));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.literal("Set the race of " + player.getGameProfile().getName() + " to " + id), true);
        return 1;
    }

    private static int awaken(CommandContext<CommandSourceStack> ctx, boolean hero) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        if (!awaken(player, hero)) {
            ctx.getSource().sendFailure(Component.literal(player.getGameProfile().getName() + " could not awaken."));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.literal(player.getGameProfile().getName() + " awakened as a " + (hero ? "True Hero" : "True Demon Lord")), true);
        return 1;
    }

    private static int editSkill(CommandContext<CommandSourceStack> ctx, boolean learn) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        ResourceLocation id = ResourceLocationArgument.getId(ctx, "skill");
        ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
        if (skill == null) {
            ctx.getSource().sendFailure(Component.literal("Unknown skill: " + id));
            return 0;
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        boolean done;
        if (learn) {
            done = storage.learnSkill(skill);
        } else {
            done = storage.getSkill(id).isPresent();
            storage.forgetSkill(id);
            done = done && storage.getSkill(id).isEmpty();
        }
        if (!done) {
            ctx.getSource().sendFailure(Component.literal(player.getGameProfile().getName() + (learn ? " already has " : " does not have ") + id));
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.literal((learn ? "Taught " : "Removed ") + id + (learn ? " to " : " from ") + player.getGameProfile().getName()), true);
        return 1;
    }

    private static int setMastery(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(ctx, "player");
        ResourceLocation id = ResourceLocationArgument.getId(ctx, "skill");
        int mastery = IntegerArgumentType.getInteger(ctx, "mastery");
        var instance = SkillAPI.getSkillsFrom(player).getSkill(id);
        if (instance.isEmpty()) {
            ctx.getSource().sendFailure(Component.literal(player.getGameProfile().getName() + " does not have " + id));
            return 0;
        }
        instance.get().setMastery(mastery);
        SkillAPI.getSkillsFrom(player).markDirty();
        ctx.getSource().sendSuccess(() -> Component.literal("Set the mastery of " + id + " of " + player.getGameProfile().getName() + " to " + mastery), true);
        return 1;
    }

    private static void onEntityTick(EntityTickEvent.Post event) {
        if (event.getEntity() instanceof LivingEntity living && !living.level().isClientSide()) tick(living);
    }

    public static void tick(LivingEntity entity) {
        SkillAPI.getSkillsFrom(entity).tick();
        RaceAPI.getRaceFrom(entity).tick();
        if (entity.tickCount % 20 == 0 && entity.isAlive()) regenerate(entity);
    }

    private static void regenerate(LivingEntity entity) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        double maxMagicule = EnergyHelper.getMaxMagicule(entity);
        double maxAura = EnergyHelper.getMaxAura(entity);
        double maxShp = entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        if (existence.getMagicule() < maxMagicule) {
            double rate = 0.01 * entity.getAttributeValue(TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER);
            existence.setMagicule(Math.min(maxMagicule, existence.getMagicule() + maxMagicule * rate));
        }
        if (existence.getAura() < maxAura) {
            double rate = 0.01 * entity.getAttributeValue(TensuraAttributes.AURA_REGENERATION_MULTIPLIER);
            existence.setAura(Math.min(maxAura, existence.getAura() + maxAura * rate));
        }
        if (existence.getSpiritualHealth() < maxShp) {
            existence.setSpiritualHealth(Math.min(maxShp, existence.getSpiritualHealth() + entity.getAttributeValue(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION)));
        }
    }

    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) return;
        DamageSource source = event.getSource();
        float amount = event.getAmount();
        if (source.getEntity() instanceof LivingEntity attacker && attacker != victim) {
            amount = SkillAPI.getSkillsFrom(attacker).onDamageEntity(victim, source, amount);
        }
        amount = SkillAPI.getSkillsFrom(victim).onTakenDamage(source, amount);
        amount = RaceAPI.getRaceFrom(victim).onHurt(source, amount);
        if (source instanceof TensuraDamageSource tensura && tensura.tensura$isSpiritual() && amount > 0) {
            Changeable<Float> spiritual = Changeable.of(amount);
            Changeable<DamageSource> changedSource = Changeable.of(source);
            if (!TensuraEntityEvents.SPIRITUAL_HURT_EVENT.invoker().hurt(victim, source.getEntity(), amount, 0F, spiritual, changedSource).isFalse()
                    && spiritual.isPresent()) {
                IExistence existence = TensuraStorages.getExistenceFrom(victim);
                existence.setSpiritualHealth(existence.getSpiritualHealth() - spiritual.get());
                existence.markDirty();
            }
        }
        event.setAmount(Math.max(0F, amount));
    }

    private static void onDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) return;
        if (event.getSource().getEntity() instanceof LivingEntity killer && killer != victim) {
            if (victim instanceof Player) {
                IExistence existence = TensuraStorages.getExistenceFrom(killer);
                existence.setHumanKill(existence.getHumanKill() + 1);
                existence.markDirty();
            }
            double gain = EnergyHelper.getMaxEP(victim) * 0.1;
            if (gain > 0) EnergyHelper.increaseMaxEP(killer, gain);
        }
        if (victim instanceof Player) EnergyHelper.setBaseMaxEP(victim, EnergyHelper.getBaseMaxEP(victim) * 0.5);
    }

    public static boolean awaken(LivingEntity entity, boolean hero) {
        Changeable<Boolean> asHero = Changeable.of(hero);
        if (TensuraEntityEvents.AWAKENING_EVENT.invoker().awaken(entity, asHero).isFalse()) return false;
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (Boolean.TRUE.equals(asHero.get())) existence.setTrueHero(true);
        else existence.setTrueDemonLord(true);
        existence.markDirty();
        return true;
    }
}
