// Stand-in for Minecraft's ParticleOptions (particles are not drawn here).
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
