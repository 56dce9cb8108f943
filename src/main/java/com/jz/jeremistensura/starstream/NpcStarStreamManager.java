package com.jz.jeremistensura.starstream;

import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.nebula.CoinManager;
import com.jz.jeremistensura.npc.NpcConstellation;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * The NPC side of the Star Stream: NPC Constellations watching channels sponsor Coins for kills,
 * and streaming Dokkaebi players draw nearby free NPC Incarnations into their channels.
 */
public final class NpcStarStreamManager {
    private static final int MAX_NPC_MEMBERS = 5;
    private static final double RECRUIT_RANGE_SQR = 16.0D * 16.0D;

    private NpcStarStreamManager() {}

    /**
     * A channel member's kill may draw a Coin sponsorship: always for a boss (100+ max health),
     * otherwise one time in four. The Incarnation keeps its contract share; a player Dokkaebi
     * receives the rest. Killing a bound NPC Incarnation removes it from its channel.
     */
    public static void recordKill(ServerPlayer player, LivingEntity victim) {
        if (player == null || victim == null || player.getServer() == null) return;
        if (victim instanceof NpcIncarnationEntity npc) StarStreamManager.unbindNpc(player.getServer(), npc.getUUID());
        UUID owner = StarStreamManager.channelOwner(player);
        StarStreamManager.ContractTerms terms = StarStreamManager.terms(player);
        if (owner == null || terms == null || !terms.mayReceiveSponsor()) return;
        boolean boss = victim.getMaxHealth() >= 100.0F;
        if (!boss && player.getRandom().nextInt(4) != 0) return;
        NpcConstellation[] constellations = NpcConstellation.values();
        NpcConstellation sponsor = constellations[player.getRandom().nextInt(constellations.length)];
        long coins = Math.max(10L, Math.min(5_000L, Math.round(victim.getMaxHealth() * 2.0D)));
        long kept = coins * terms.incarnationSharePercent() / 100L;
        CoinManager.add(player, kept);
        ServerPlayer dokkaebi = player.getServer().getPlayerList().getPlayer(owner);
        if (dokkaebi != null) CoinManager.add(dokkaebi, coins - kept);
        player.sendSystemMessage(Component.literal("[Star Stream] The Constellation '" + sponsor.displayName()
                + "' sponsors " + coins + " Coins. You receive " + kept + ".").withStyle(ChatFormatting.GOLD));
        StarStreamWorldData data = StarStreamWorldData.get(player.getServer());
        data.addActivity(owner, boss ? 3.0D : 1.0D, player.level().getGameTime());
        data.addFeed(owner, sponsor.displayName() + " sponsored " + coins + " Coins to " + player.getGameProfile().getName() + ".");
    }

    /** Every five seconds, streaming Dokkaebi players bind free NPC Incarnations within 16 blocks. */
    public static void tick(MinecraftServer server) {
        if (server == null || server.overworld().getGameTime() % 100L != 0L) return;
        for (ServerPlayer owner : server.getPlayerList().getPlayers()) {
            if (!StarStreamManager.isStreaming(owner)) continue;
            int bound = 0;
            for (UUID ignored : StarStreamManager.npcIncarnations(owner)) bound++;
            if (bound >= MAX_NPC_MEMBERS) continue;
            for (NpcIncarnationEntity npc : owner.serverLevel().getEntitiesOfClass(NpcIncarnationEntity.class,
                    owner.getBoundingBox().inflate(16.0D), npc -> npc.isAlive() && npc.scenarioId().isEmpty())) {
                if (bound >= MAX_NPC_MEMBERS || npc.distanceToSqr(owner) > RECRUIT_RANGE_SQR
                        || StarStreamManager.npcChannelOwner(npc) != null) continue;
                StarStreamManager.bindNpc(server, owner.getUUID(), npc);
                bound++;
                owner.sendSystemMessage(Component.literal("[Star Stream] " + npc.incarnationName() + " joined your channel.")
                        .withStyle(ChatFormatting.AQUA));
            }
        }
    }
}
