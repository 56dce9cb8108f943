// Stand-in for GeckoLib's AnimatableInstanceCache: one AnimatableManager per instance id.
package software.bernie.geckolib.animatable.instance;

import java.util.HashMap;
import java.util.Map;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimatableManager;

/**
 * Concrete here; GeckoLib's version is abstract, with singleton and instanced subclasses.
 */
public class AnimatableInstanceCache {
    private final GeoAnimatable animatable;
    private final Map<Long, AnimatableManager<?>> managers = new HashMap<>();

    public AnimatableInstanceCache(GeoAnimatable animatable) {
        this.animatable = animatable;
    }

    public synchronized AnimatableManager<?> getManagerForId(long id) {
        return managers.computeIfAbsent(id, key -> new AnimatableManager<>(animatable));
    }
}
