// Stand-in for Minecraft's Enchantment (data-driven in the game; nothing enchants here).
package net.minecraft.world.item.enchantment;

import net.minecraft.network.chat.Component;

public record Enchantment(Component description) { }
