// Stand-in for Minecraft's DamageSource.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity causingEntity;
    private final Entity directEntity;
    private final Vec3 damageSourcePosition;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity, Vec3 position) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.damageSourcePosition = position;
    }
    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) { this(type, directEntity, causingEntity, null); }
    public DamageSource(Holder<DamageType> type, Vec3 position) { this(type, null, null, position); }
    public DamageSource(Holder<DamageType> type, Entity entity) { this(type, entity, entity); }
    public DamageSource(Holder<DamageType> type) { this(type, null, null, null); }

    public Entity getEntity() { return causingEntity; }
    public Entity getDirectEntity() { return directEntity; }
    public Vec3 getSourcePosition() { return damageSourcePosition != null ? damageSourcePosition : directEntity != null ? directEntity.position() : null; }
    public DamageType type() { return type.value(); }
    public String getMsgId() { return type.value().msgId(); }
    public boolean is(ResourceKey<DamageType> key) { return type.is(key); }
    /**
     * Checks the fixed table in DamageTypeTags rather than the holder's tags, as the game does.
     */
    public boolean is(TagKey<DamageType> tag) { return DamageTypeTags.contains(tag, type.getKey()); }

    public Component getLocalizedDeathMessage(LivingEntity victim) {
        // Builds plain English text, where the game makes a translatable death.attack.<message id>
        // message with the victim's and killer's names.
        String name = victim.getDisplayName().getString();
        Entity killer = directEntity == null ? causingEntity : directEntity;
        if (killer != null) return Component.literal(name + " was slain by " + (causingEntity != null ? causingEntity : killer).getDisplayName().getString());
        return Component.literal(name + " died (" + getMsgId() + ")");
    }

    @Override public String toString() { return "DamageSource (" + getMsgId() + ")"; }
}
