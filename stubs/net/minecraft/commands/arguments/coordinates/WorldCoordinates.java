// Stand-in for Minecraft's WorldCoordinates.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

public record WorldCoordinates(Coordinate x, Coordinate y, Coordinate z) implements Coordinates {
    public static final SimpleCommandExceptionType ERROR_NOT_COMPLETE =
            new SimpleCommandExceptionType(new LiteralMessage("Incomplete (expected 3 coordinates)"));

    public record Coordinate(boolean relative, double value) {
        double get(double origin) { return relative ? origin + value : value; }
    }

    @Override
    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 origin = source.getPosition();
        return new Vec3(x.get(origin.x), y.get(origin.y), z.get(origin.z));
    }

    public static WorldCoordinates parseInt(StringReader reader) throws CommandSyntaxException {
        Coordinate x = read(reader, true);
        expectSpace(reader);
        Coordinate y = read(reader, true);
        expectSpace(reader);
        return new WorldCoordinates(x, y, read(reader, true));
    }

    private static void expectSpace(StringReader reader) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != ' ') throw ERROR_NOT_COMPLETE.createWithContext(reader);
        reader.skip();
    }

    private static Coordinate read(StringReader reader, boolean integer) throws CommandSyntaxException {
        if (!reader.canRead()) throw ERROR_NOT_COMPLETE.createWithContext(reader);
        // A '^' local part is not recognised here and fails as a malformed number, where Minecraft
        // reports that world and local coordinates cannot be mixed.
        boolean relative = reader.peek() == '~';
        if (relative) reader.skip();
        if (relative && (!reader.canRead() || reader.peek() == ' ')) return new Coordinate(true, 0);
        return new Coordinate(relative, integer && !relative ? reader.readInt() : reader.readDouble());
    }
}
