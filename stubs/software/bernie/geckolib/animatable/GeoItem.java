// Stand-in for GeckoLib's GeoItem: an animated item; each stack gets a lasting instance id.
package software.bernie.geckolib.animatable;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;

public interface GeoItem extends SingletonGeoAnimatable {
    Map<ItemStack, Long> IDS = new WeakHashMap<>();
    AtomicLong NEXT_ID = new AtomicLong();

    static long getOrAssignId(ItemStack stack, ServerLevel level) {
        synchronized (IDS) {
            // Ids live in memory only and the level is ignored; GeckoLib writes the id onto the
            // stack itself.
            return IDS.computeIfAbsent(stack, s -> NEXT_ID.incrementAndGet());
        }
    }

    default void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
    }
}
