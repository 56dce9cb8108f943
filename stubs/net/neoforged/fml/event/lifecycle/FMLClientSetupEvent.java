// Stand-in for FML's FMLClientSetupEvent: client-side setup, posted by the host on the mod bus in the client dist.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
