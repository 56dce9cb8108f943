// Stand-in for FML's FMLCommonSetupEvent: setup on both sides, posted by the host on the mod bus.
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
