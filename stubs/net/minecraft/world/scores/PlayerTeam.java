// Stand-in for Minecraft's PlayerTeam: a scoreboard team (the stand-in has no scoreboard, so entities have none).
package net.minecraft.world.scores;

import java.util.HashSet;
import java.util.Set;

public class PlayerTeam {
    private final String name;
    private final Set<String> players = new HashSet<>();

    public PlayerTeam(String name) { this.name = name; }

    public String getName() { return name; }
    public Set<String> getPlayers() { return players; }
    public boolean isAlliedTo(PlayerTeam other) { return this == other; }
}
