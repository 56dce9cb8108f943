// Stand-in for Tensura's IExistence: an entity's energy (EP, magicules, aura), spiritual health and awakening state.
package io.github.manasmods.tensura.storage.ep;

import net.minecraft.world.entity.MobSpawnType;

public interface IExistence {
    /** The name the entity was given (Tensura's naming), or null. */
    String getName();

    double getEP();

    void setEP(double ep);

    double getMagicule();

    void setMagicule(double magicule);

    double getAura();

    void setAura(double aura);

    double getSpiritualHealth();

    void setSpiritualHealth(double spiritualHealth);

    boolean isTrueHero();

    void setTrueHero(boolean trueHero);

    boolean isTrueDemonLord();

    void setTrueDemonLord(boolean trueDemonLord);

    boolean isHeroEgg();

    void setHeroEgg(boolean heroEgg);

    boolean isDemonLordSeed();

    void setDemonLordSeed(boolean demonLordSeed);

    int getHumanKill();

    void setHumanKill(int humanKill);

    MobSpawnType getSpawnType();

    void setSpawnType(MobSpawnType spawnType);

    void setSkippingEPDrop(boolean skipping);

    void markDirty();
}
