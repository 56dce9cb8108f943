// Stand-in for Minecraft's ParticleOptions: what a particle effect is sent as (particles are not drawn here).
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
