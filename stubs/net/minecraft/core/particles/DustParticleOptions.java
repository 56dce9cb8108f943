// Stand-in for Minecraft's DustParticleOptions.
package net.minecraft.core.particles;

import org.joml.Vector3f;

public class DustParticleOptions implements ParticleOptions {
    public static final ParticleType<DustParticleOptions> DUST = new ParticleType<>(false);
    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = color;
        // Keeps the scale exactly as given, whereas Minecraft clamps it to between 0.01 and 4.0.
        this.scale = scale;
    }

    public Vector3f getColor() { return color; }

    @Override
    public ParticleType<DustParticleOptions> getType() { return DUST; }
}
