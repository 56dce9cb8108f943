// Stand-in for Minecraft's LivingEntity: keeps health, attributes, effects, equipment and item use,
// runs the damage/heal/death pipeline and posts NeoForge's living events; no physics or armor maths.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorption;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    /**
     * Never cleared here, unlike Minecraft, which forgets the attacking player and the attacking
     * mob after 100 ticks, and the mob also once it dies.
     */
    private Player lastHurtByPlayer;
    private LivingEntity lastHurtMob;
    private DamageSource lastDamageSource;
    protected boolean dead;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    public int hurtTime;
    public int deathTime;
    public int invulnerableTime;
    public boolean swinging;
    public InteractionHand swingingArm;
    protected int noActionTime;

    @SuppressWarnings("unchecked")
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        this.health = (float) attributes.getValue(Attributes.MAX_HEALTH);
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS).add(Attributes.MAX_ABSORPTION).add(Attributes.SCALE)
                .add(Attributes.STEP_HEIGHT).add(Attributes.GRAVITY).add(Attributes.JUMP_STRENGTH);
    }

    /**
     * Health lives in a plain field here, unlike Minecraft, which keeps it in synched entity data.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { }
    /**
     * Unlike Minecraft, absorption, active effects, hurt time and death time are neither read here
     * nor written by addAdditionalSaveData.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        net.minecraft.nbt.ListTag saved = tag.getList("attributes", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < saved.size(); i++) {
            CompoundTag attribute = saved.getCompound(i);
            net.minecraft.core.registries.BuiltInRegistries.ATTRIBUTE.getHolder(net.minecraft.resources.ResourceLocation.parse(attribute.getString("id")))
                    .ifPresent(holder -> getAttribute(holder).setBaseValue(attribute.getDouble("base")));
        }
        if (tag.contains("Health")) health = tag.getFloat("Health");
    }
    /** Health and each attribute's base value; modifiers come back from what applies them (a race, an effect, an item). */
    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        net.minecraft.nbt.ListTag saved = new net.minecraft.nbt.ListTag();
        for (AttributeInstance instance : attributes.getInstances()) {
            CompoundTag attribute = new CompoundTag();
            attribute.putString("id", String.valueOf(net.minecraft.core.registries.BuiltInRegistries.ATTRIBUTE.getKey(instance.getAttribute().value())));
            attribute.putDouble("base", instance.getBaseValue());
            saved.add(attribute);
        }
        tag.put("attributes", saved);
        tag.putFloat("Health", health);
    }

    public AttributeMap getAttributes() { return attributes; }
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }
    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }
    public double getAttributeBaseValue(Holder<Attribute> attribute) { return attributes.getBaseValue(attribute); }
    public float getSpeed() { return (float) getAttributeValue(Attributes.MOVEMENT_SPEED); }

    public float getHealth() { return health; }
    public void setHealth(float value) { health = Math.max(0.0F, Math.min(getMaxHealth(), value)); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public float getAbsorptionAmount() { return absorption; }
    /**
     * Not capped by the max absorption attribute, unlike Minecraft, which clamps to it.
     */
    public void setAbsorptionAmount(float value) { absorption = Math.max(0.0F, value); }
    public boolean isDeadOrDying() { return health <= 0.0F; }
    @Override public boolean isAlive() { return !isRemoved() && health > 0.0F; }
    public boolean isDead() { return dead; }

    public void heal(float amount) {
        LivingHealEvent event = NeoForge.EVENT_BUS.post(new LivingHealEvent(this, amount));
        if (event.isCanceled()) return;
        amount = event.getAmount();
        if (amount > 0.0F && health > 0.0F) setHealth(health + amount);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Unlike Minecraft, there are no invulnerability frames (invulnerableTime is never set or
        // checked here), no shield blocking, no fire resistance check and no knockback from the
        // hit.
        if (isInvulnerableTo(source) || level() == null || level().isClientSide() || isDeadOrDying()) return false;
        LivingIncomingDamageEvent incoming = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (incoming.isCanceled()) return false;
        amount = incoming.getAmount();
        if (amount <= 0.0F) return false;
        noActionTime = 0;
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity living) setLastHurtByMob(living);
        if (attacker instanceof Player player) lastHurtByPlayer = player;
        actuallyHurt(source, amount);
        hurtTime = 10;
        lastDamageSource = source;
        if (isDeadOrDying()) die(source);
        return true;
    }

    protected void actuallyHurt(DamageSource source, float amount) {
        float reduced = amount;
        MobEffectInstance resistance = getEffect(net.minecraft.world.effect.MobEffects.DAMAGE_RESISTANCE);
        if (resistance != null && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_RESISTANCE)) {
            reduced *= Math.max(0.0F, 1.0F - 0.2F * (resistance.getAmplifier() + 1));
        }
        LivingDamageEvent.Pre pre = NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, source, amount, reduced));
        float damage = Math.max(0.0F, pre.getNewDamage());
        float absorbed = Math.min(absorption, damage);
        setAbsorptionAmount(absorption - absorbed);
        float toHealth = damage - absorbed;
        if (toHealth > 0.0F) setHealth(health - toHealth);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, amount, damage, absorbed));
    }

    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        dead = true;
        Entity killer = source.getEntity();
        if (killer instanceof LivingEntity living) living.awardKillScore(this, 0, source);
        if (level() != null && !level().isClientSide()) dropAllDeathLoot(source);
        // Non-player entities leave at once, unlike Minecraft, where they stay for the death
        // animation and leave when deathTime reaches 20; here deathTime only counts up.
        onDeathRemoved();
    }

    // Players stay in the world, flagged dead, until they respawn; other entities leave the level.
    protected void onDeathRemoved() { remove(RemovalReason.KILLED); }

    /** As /kill does. */
    @Override public void kill() { hurt(damageSources().genericKill(), Float.MAX_VALUE); }

    public void awardKillScore(Entity killed, int score, DamageSource source) { }

    protected void dropAllDeathLoot(DamageSource source) {
        List<ItemEntity> drops = new ArrayList<>();
        for (ItemStack stack : collectDeathDrops()) {
            if (stack.isEmpty()) continue;
            drops.add(new ItemEntity(level(), getX(), getY(), getZ(), stack));
        }
        LivingDropsEvent event = NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, lastHurtByPlayer != null));
        if (!event.isCanceled()) for (ItemEntity drop : event.getDrops()) level().addFreshEntity(drop);
        int xp = getExperienceReward();
        LivingExperienceDropEvent xpEvent = NeoForge.EVENT_BUS.post(new LivingExperienceDropEvent(this, lastHurtByPlayer, xp));
        if (!xpEvent.isCanceled()) onExperienceDropped(xpEvent.getDroppedExperience());
    }

    protected List<ItemStack> collectDeathDrops() { return List.of(); }
    protected void onExperienceDropped(int xp) { }
    protected int getExperienceReward() { return 0; }

    public void knockback(double strength, double x, double z) {
        LivingKnockBackEvent event = NeoForge.EVENT_BUS.post(new LivingKnockBackEvent(this, (float) strength, x, z));
        if (event.isCanceled()) return;
        strength = event.getStrength() * (1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        if (strength <= 0.0) return;
        net.minecraft.world.phys.Vec3 dir = new net.minecraft.world.phys.Vec3(event.getRatioX(), 0.0, event.getRatioZ()).normalize().scale(strength);
        // Vertical motion is always 0.4 here, unlike Minecraft, which lifts only an entity on the
        // ground, to the smaller of 0.4 and half its vertical motion plus the strength.
        setDeltaMovement(getDeltaMovement().x / 2.0 - dir.x, 0.4, getDeltaMovement().z / 2.0 - dir.z);
    }

    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }
    public void setLastHurtByMob(LivingEntity mob) { lastHurtByMob = mob; lastHurtByMobTimestamp = tickCount; }
    public LivingEntity getLastHurtMob() { return lastHurtMob; }
    public void setLastHurtMob(Entity entity) { if (entity instanceof LivingEntity living) lastHurtMob = living; }
    public LivingEntity getKillCredit() {
        if (lastHurtByPlayer != null) return lastHurtByPlayer;
        return lastHurtByMob;
    }
    public boolean canAttack(LivingEntity target) { return !(target instanceof Player p && p.isCreative()) && target.canBeSeenAsEnemy(); }
    public boolean canBeSeenAsEnemy() { return !isInvulnerable() && isAlive(); }
    public boolean doHurtTarget(Entity target) { setLastHurtMob(target); return false; }
    /** Blocked by a solid block on the line between the eyes (checked every quarter block). */
    public boolean hasLineOfSight(Entity other) {
        // No 128-block limit here, unlike Minecraft, which gives false beyond it.
        if (other.level() != level()) return false;
        net.minecraft.world.phys.Vec3 from = getEyePosition(), to = other.getEyePosition();
        int steps = (int) Math.ceil(from.distanceTo(to) * 4);
        for (int i = 1; i < steps; i++) {
            if (level().getBlockState(net.minecraft.core.BlockPos.containing(from.lerp(to, (double) i / steps))).isSolid()) return false;
        }
        return true;
    }
    /**
     * True from the first tick of use, unlike Minecraft, which needs five ticks of use first.
     */
    public boolean isBlocking() { return isUsingItem() && useItem.getUseAnimation() == net.minecraft.world.item.UseAnim.BLOCK; }
    public void swing(InteractionHand hand) { swinging = true; swingingArm = hand; }

    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }
    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect.value()); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect.value()); }
    public boolean addEffect(MobEffectInstance instance) { return addEffect(instance, null); }
    public boolean addEffect(MobEffectInstance instance, Entity source) {
        // Posts no NeoForge effect events, unlike NeoForge, which fires Applicable and Added here,
        // Remove on removal and Expired when an effect runs out.
        if (!canBeAffected(instance)) return false;
        MobEffectInstance old = activeEffects.get(instance.getEffect().value());
        if (old == null) {
            activeEffects.put(instance.getEffect().value(), instance);
            onEffectAdded(instance);
            return true;
        }
        MobEffectInstance before = new MobEffectInstance(old);
        if (old.update(instance)) { onEffectUpdated(before, old); return true; }
        return false;
    }
    public void forceAddEffect(MobEffectInstance instance, Entity source) {
        MobEffectInstance old = activeEffects.put(instance.getEffect().value(), instance);
        if (old != null) onEffectRemoved(old);
        onEffectAdded(instance);
    }
    public boolean canBeAffected(MobEffectInstance instance) { return true; }
    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance inst = activeEffects.get(effect.value());
        if (inst == null) return false;
        activeEffects.remove(effect.value());
        onEffectRemoved(inst);
        return true;
    }
    public boolean removeAllEffects() {
        boolean any = false;
        for (MobEffectInstance inst : new ArrayList<>(activeEffects.values())) any |= removeEffect(inst.getEffect());
        return any;
    }
    protected void onEffectAdded(MobEffectInstance instance) {
        instance.getEffect().value().addAttributeModifiers(attributes, instance.getAmplifier());
        instance.getEffect().value().onEffectAdded(this, instance.getAmplifier());
    }
    protected void onEffectUpdated(MobEffectInstance before, MobEffectInstance after) {
        before.getEffect().value().removeAttributeModifiers(attributes);
        after.getEffect().value().addAttributeModifiers(attributes, after.getAmplifier());
    }
    protected void onEffectRemoved(MobEffectInstance instance) { instance.getEffect().value().removeAttributeModifiers(attributes); }

    protected void tickEffects() {
        for (MobEffectInstance inst : new ArrayList<>(activeEffects.values())) {
            if (!inst.tick(this)) {
                activeEffects.remove(inst.getEffect().value());
                onEffectRemoved(inst);
            }
        }
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack == null ? ItemStack.EMPTY : stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    /** Moves the attribute modifiers of items that left or entered an equipment slot, as the game does each tick. */
    public void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack now = getItemBySlot(slot);
            ItemStack before = lastEquipment.getOrDefault(slot, ItemStack.EMPTY);
            // Compares stack objects and stores the same object, unlike Minecraft, which compares
            // with ItemStack.matches against a stored copy and posts LivingEquipmentChangeEvent; a
            // stack changed in place goes unnoticed here.
            if (now == before) continue;
            if (!before.isEmpty()) before.getAttributeModifiers().forEach(slot, (attr, mod) -> getAttribute(attr).removeModifier(mod.id()));
            if (!now.isEmpty()) now.getAttributeModifiers().forEach(slot, (attr, mod) -> getAttribute(attr).addOrUpdateTransientModifier(mod));
            lastEquipment.put(slot, now);
        }
    }
    public void onEquippedItemBroken(net.minecraft.world.item.Item item, EquipmentSlot slot) { }

    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public ItemStack getUseItem() { return useItem; }
    public InteractionHand getUsedItemHand() { return usedHand; }
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        LivingEntityUseItemEvent.Start start = NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Start(this, stack, stack.getUseDuration(this)));
        if (start.isCanceled() || start.getDuration() <= 0) return;
        useItem = stack;
        useItemRemaining = start.getDuration();
        usedHand = hand;
    }
    public void stopUsingItem() { useItem = ItemStack.EMPTY; useItemRemaining = 0; }
    public void releaseUsingItem() {
        if (!useItem.isEmpty() && !NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Stop(this, useItem, useItemRemaining)).isCanceled()) {
            useItem.releaseUsing(level(), this, useItemRemaining);
        }
        stopUsingItem();
    }
    protected void updatingUsingItem() {
        if (useItem.isEmpty()) return;
        // Stops when the hand holds another stack object, unlike Minecraft, which goes on while it
        // holds the same item.
        if (getItemInHand(usedHand) != useItem) { stopUsingItem(); return; }
        LivingEntityUseItemEvent.Tick tick = NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Tick(this, useItem, useItemRemaining));
        if (tick.isCanceled()) { stopUsingItem(); return; }
        useItemRemaining = tick.getDuration();
        useItem.onUseTick(level(), this, useItemRemaining);
        if (useItem.isEmpty()) return;
        // Completes even items used on release, unlike Minecraft, which skips completion when
        // useOnRelease is true.
        if (--useItemRemaining <= 0) completeUsingItem();
    }
    protected void completeUsingItem() {
        if (useItem.isEmpty()) return;
        ItemStack used = useItem.copy();
        ItemStack result = useItem.finishUsingItem(level(), this);
        result = NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(this, used, useItemRemaining, result)).getResultStack();
        if (result != useItem) setItemInHand(usedHand, result);
        stopUsingItem();
    }

    @Override
    public void tick() {
        super.tick();
        if (hurtTime > 0) hurtTime--;
        if (invulnerableTime > 0) invulnerableTime--;
        swinging = false;
        if (isDeadOrDying()) { deathTime++; return; }
        detectEquipmentUpdates();
        if (health > getMaxHealth()) setHealth(getMaxHealth());
        tickEffects();
        updatingUsingItem();
        aiStep();
        noActionTime++;
    }

    /** Moves by the current motion: gravity down to the ground of the column, horizontal motion with friction. */
    public void aiStep() {
        // Unlike Minecraft, there is no block collision or 0.98 vertical drag, and horizontal
        // motion keeps 0.6 of itself in the air too, where Minecraft keeps 0.91.
        net.minecraft.world.phys.Vec3 motion = getDeltaMovement();
        double dy = motion.y;
        if (!isNoGravity() && !(this instanceof Player p && p.getAbilities().flying)) dy -= 0.08;
        double y = getY();
        double ground = level().getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(getX()), (int) Math.floor(getZ()));
        if (y > ground || dy > 0) {
            double next = y + Math.max(dy, -3.92);
            if (dy < 0 && next <= ground) { next = ground; dy = 0; fallDistance = 0; }
            else if (dy < 0) fallDistance -= (float) dy;
            y = next;
        } else {
            dy = 0;
        }
        setPos(getX() + motion.x, y, getZ() + motion.z);
        setDeltaMovement(Math.abs(motion.x) < 0.003 ? 0 : motion.x * 0.6, dy, Math.abs(motion.z) < 0.003 ? 0 : motion.z * 0.6);
    }
}
