// Stand-in for Tensura's existence storage: the plain per-entity record behind IExistence, saved as a CompoundTag.
package io.github.manasmods.tensura.storage.ep;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.MobSpawnType;

public class Existence implements IExistence {
    private String name;
    private double ep;
    private double magicule;
    private double aura;
    private double spiritualHealth;
    private boolean trueHero;
    private boolean trueDemonLord;
    private boolean heroEgg;
    private boolean demonLordSeed;
    private int humanKill;
    private MobSpawnType spawnType;
    private boolean skippingEPDrop;
    private boolean dirty;

    public Existence(double ep, double magicule, double aura, double spiritualHealth) {
        this.ep = ep;
        this.magicule = magicule;
        this.aura = aura;
        this.spiritualHealth = spiritualHealth;
    }

    @Override public String getName() { return name; }
    @Override public double getEP() { return ep; }
    @Override public void setEP(double ep) { this.ep = Math.max(0, ep); }
    @Override public double getMagicule() { return magicule; }
    @Override public void setMagicule(double magicule) { this.magicule = Math.max(0, magicule); }
    @Override public double getAura() { return aura; }
    @Override public void setAura(double aura) { this.aura = Math.max(0, aura); }
    @Override public double getSpiritualHealth() { return spiritualHealth; }
    @Override public void setSpiritualHealth(double spiritualHealth) { this.spiritualHealth = Math.max(0, spiritualHealth); }
    @Override public boolean isTrueHero() { return trueHero; }
    @Override public void setTrueHero(boolean trueHero) { this.trueHero = trueHero; }
    @Override public boolean isTrueDemonLord() { return trueDemonLord; }
    @Override public void setTrueDemonLord(boolean trueDemonLord) { this.trueDemonLord = trueDemonLord; }
    @Override public boolean isHeroEgg() { return heroEgg; }
    @Override public void setHeroEgg(boolean heroEgg) { this.heroEgg = heroEgg; }
    @Override public boolean isDemonLordSeed() { return demonLordSeed; }
    @Override public void setDemonLordSeed(boolean demonLordSeed) { this.demonLordSeed = demonLordSeed; }
    @Override public int getHumanKill() { return humanKill; }
    @Override public void setHumanKill(int humanKill) { this.humanKill = humanKill; }
    @Override public MobSpawnType getSpawnType() { return spawnType; }
    @Override public void setSpawnType(MobSpawnType spawnType) { this.spawnType = spawnType; }
    @Override public void setSkippingEPDrop(boolean skipping) { this.skippingEPDrop = skipping; }
    @Override public void markDirty() { dirty = true; }

    public boolean isDirty() { return dirty; }

    public void resetDirty() { dirty = false; }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        if (name != null) tag.putString("name", name);
        tag.putDouble("ep", ep);
        tag.putDouble("magicule", magicule);
        tag.putDouble("aura", aura);
        tag.putDouble("spiritualHealth", spiritualHealth);
        tag.putBoolean("trueHero", trueHero);
        tag.putBoolean("trueDemonLord", trueDemonLord);
        tag.putBoolean("heroEgg", heroEgg);
        tag.putBoolean("demonLordSeed", demonLordSeed);
        tag.putInt("humanKill", humanKill);
        if (spawnType != null) tag.putString("spawnType", spawnType.name());
        tag.putBoolean("skippingEPDrop", skippingEPDrop);
        return tag;
    }

    public void load(CompoundTag tag) {
        name = tag.contains("name") ? tag.getString("name") : null;
        ep = tag.getDouble("ep");
        magicule = tag.getDouble("magicule");
        aura = tag.getDouble("aura");
        spiritualHealth = tag.getDouble("spiritualHealth");
        trueHero = tag.getBoolean("trueHero");
        trueDemonLord = tag.getBoolean("trueDemonLord");
        heroEgg = tag.getBoolean("heroEgg");
        demonLordSeed = tag.getBoolean("demonLordSeed");
        humanKill = tag.getInt("humanKill");
        spawnType = tag.contains("spawnType") ? MobSpawnType.valueOf(tag.getString("spawnType")) : null;
        skippingEPDrop = tag.getBoolean("skippingEPDrop");
    }
}
