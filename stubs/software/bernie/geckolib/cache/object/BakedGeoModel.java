// Stand-in for GeckoLib's BakedGeoModel: a loaded model; this host loads no geometry.
package software.bernie.geckolib.cache.object;

public class BakedGeoModel {
}
