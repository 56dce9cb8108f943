// Stand-in for Tensura's SmithingSchematicItem: a plain single-stack schematic item.
package io.github.manasmods.tensura.item.misc;

import net.minecraft.world.item.Item;

public class SmithingSchematicItem extends Item {
    public SmithingSchematicItem() {
        super(new Item.Properties().stacksTo(1));
    }
}
