// Stand-in for Minecraft's WritableBookContent.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.server.network.Filterable;

public record WritableBookContent(List<Filterable<String>> pages) {
    public static final WritableBookContent EMPTY = new WritableBookContent(List.of());

    public WritableBookContent { pages = List.copyOf(pages); }

}
