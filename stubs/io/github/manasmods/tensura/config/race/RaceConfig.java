// Stand-in for Tensura's RaceConfig: a race's base stats; Default holds the values a race ships with.
package io.github.manasmods.tensura.config.race;

public class RaceConfig {
    public static class Default {
        public double getMinAura() { return 0.0; }
        public double getMaxAura() { return 0.0; }
        public double getMinMagicule() { return 0.0; }
        public double getMaxMagicule() { return 0.0; }
        public double getSize() { return 1.0; }
        public double getMaxHealth() { return 20.0; }
        public double getMaxSpiritualHealth() { return 20.0; }
        public double getAttack() { return 1.0; }
        public double getAttackSpeed() { return 4.0; }
        public double getKnockbackResistance() { return 0.0; }
        public double getMovementSpeed() { return 0.1; }
        public double getSwimSpeed() { return 0.0; }
    }
}
