/*
 * Starts Star Stream channel scenarios hosted either by a streaming player Dokkaebi or by an NPC
 * Dokkaebi, enrolls eligible channel members, and later pays and logs their results. Both start
 * paths filter members by channel ownership and free scenario slots, build one template, and start
 * a save/load copy per player tagged with a shared run UUID and participant count. For boss
 * eliminations, the first started boss target is copied into later members' scenarios so they
 * fight the same entity. onCompleted and onFailed take a finished channel scenario and turn
 * coinReward and recorded boss damage into coins and sponsor activity and feed entries in
 * StarStreamWorldData.
 */
package com.jz.jeremistensura.starstream;

import com.jz.jeremistensura.config.HostingConfig;
import com.jz.jeremistensura.incarnation.NpcIncarnationEntity;
import com.jz.jeremistensura.nebula.CoinManager;
import com.jz.jeremistensura.race.DokkaebiRace;
import com.jz.jeremistensura.scenario.Scenario;
import com.jz.jeremistensura.scenario.ScenarioManager;
import com.jz.jeremistensura.scenario.ScenarioRules;
import com.jz.jeremistensura.story.StoryEventContext;
import com.jz.jeremistensura.story.StoryEventDispatcher;
import com.jz.jeremistensura.story.StoryEventType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Dokkaebi-hosted scenarios enrolling every free Incarnation in the host's channel. */
public final class ChannelScenarioManager {
    private ChannelScenarioManager() {}

    /**
     * Hosts a scenario for the streaming owner's channel and returns 1 on success, or 0 after a
     * red action-bar message. The checks run in order: scenarios enabled, owner streaming, grade
     * parsed, grade within the owner's Dokkaebi maximum. Members are gathered only after all of
     * these pass, so a bad grade never touches any member.
     */
    public static int start(ServerPlayer owner, String rawGrade, String rawSelection) {
        if (!ScenarioRules.requireEnabled(owner)) return 0;
        if (owner == null || !StarStreamManager.isStreaming(owner))
            return fail(owner, "Start streaming before hosting a channel scenario.");
        Scenario.Difficulty grade =
                HostingConfig.difficulty(rawGrade).orElse(null);
        if (grade == null) return fail(owner, "Unknown scenario grade: " + rawGrade);
        if (grade.level > DokkaebiRace.maximumScenarioGrade(owner))
            return fail(owner, "Your Dokkaebi evolution rank cannot host " + grade.display() + ".");

        // Online players listed as the owner's Incarnations count only while their current channel
        // owner is still this owner and they are in neither spectator nor creative mode.
        List<ServerPlayer> players = new ArrayList<>();
        for (UUID id : StarStreamManager.incarnations(owner)) {
            if (owner.getUUID().equals(id)) continue; // Dokkaebi is the host, not a scenario participant.
            ServerPlayer member = owner.getServer().getPlayerList().getPlayer(id);
            if (member == null || !owner.getUUID().equals(StarStreamManager.channelOwner(member))) continue;
            if (member.isSpectator() || member.isCreative()) continue;
            players.add(member);
        }
        // NPC Incarnations must be loaded and still bound to this owner's channel; unloaded ones
        // are skipped without a message.
        List<com.jz.jeremistensura.incarnation.NpcIncarnationEntity> npcs = new ArrayList<>();
        for (UUID id : StarStreamManager.npcIncarnations(owner)) {
            var npc = StarStreamManager.findNpcIncarnation(owner.getServer(), id);
            if (npc != null && owner.getUUID().equals(com.jz.jeremistensura.starstream.StarStreamManager.npcChannelOwner(npc))) npcs.add(npc);
        }
        // This emptiness check runs before slot filtering, so the owner can tell "no members at
        // all" apart from "all members busy".
        if (players.isEmpty() && npcs.isEmpty())
            return fail(owner, "No eligible channel Incarnations are online or loaded. "
                    + "Invite an Incarnation before hosting.");
        // Players at their active scenario limit are dropped and named to the owner in yellow;
        // NPCs get no slot check here.
        players.removeIf(member -> {
            if (ScenarioManager.activeCount(member) < ScenarioManager.activeLimit(member)) return false;
            owner.sendSystemMessage(Component.literal(member.getGameProfile().getName()
                    + " was skipped: no free active scenario slot.").withStyle(ChatFormatting.YELLOW));
            return true;
        });
        if (players.isEmpty() && npcs.isEmpty())
            return fail(owner, "No channel Incarnations have an available scenario slot.");
        // participants counts NPCs as well as players, and it becomes channelParticipantCount, the
        // boss reward share divisor. For example, 2 players and 1 NPC give 3.
        UUID run = UUID.randomUUID(); int participants = players.size() + npcs.size(); int started = 0;
        String visibleType = rawSelection == null || rawSelection.isBlank() ? "random" : rawSelection;
        // The template is generated against the first remaining player only and is null when only
        // NPCs remain. In that case the loop below runs zero times, so template.save() is never
        // reached with a null template.
        Scenario template = players.isEmpty() ? null : HostingConfig.createDokkaebiScenario(owner, players.getFirst(),
                rawGrade, rawSelection);
        if (template == null && !players.isEmpty()) return fail(owner, "The channel scenario template could not be generated.");
        boolean bossScenario = template != null && isBossScenario(template);
        // Boss scenarios gather all player members around the host before any member's scenario
        // starts.
        if (bossScenario) teleportSafely(owner.serverLevel(), owner, players);
        String sharedTracked = ""; UUID sharedEntity = null; double sharedAmount = 0.0D;
        // Each member gets a fresh save/load copy, so the per-member fields set below do not leak
        // between members.
        for (ServerPlayer member : players) {
            Scenario scenario = Scenario.load(template.save());
            scenario.channelScenario = true; scenario.channelRun = run; scenario.channelParticipantCount = participants;
            scenario.channelCoinReward = coinReward(scenario); scenario.customTitle = "Channel " + scenario.customTitle;
            // After the first member whose started scenario is a boss elimination, later members
            // reuse its tracked entities, entity and amount, so the whole channel targets one
            // boss.
            if (!sharedTracked.isBlank()) { scenario.trackedEntities = sharedTracked; scenario.trackedEntity = sharedEntity; scenario.amount = sharedAmount; }
            // started sums whatever startDokkaebiConfigured returns for each member and is
            // compared with players.size() below.
            started += ScenarioManager.startDokkaebiConfigured(owner, member, scenario);
            // The scenario is re-read by run UUID, and its boss target fields, not the local
            // copy's, are the ones that get shared.
            Scenario startedScenario = ScenarioManager.channelScenario(member, run);
            if (startedScenario != null && sharedTracked.isBlank() && isBossScenario(startedScenario)) {
                sharedTracked = startedScenario.trackedEntities; sharedEntity = startedScenario.trackedEntity; sharedAmount = startedScenario.amount;
            }
        }
        // Maps the scenario grade to the world scenario grade used for NPCs. F and E both become
        // F; every other grade keeps its name.
        var npcGrade = switch (grade) {case F,E->com.jz.jeremistensura.scenario.WorldScenarioManager.Grade.F;case D->com.jz.jeremistensura.scenario.WorldScenarioManager.Grade.D;case C->com.jz.jeremistensura.scenario.WorldScenarioManager.Grade.C;case B->com.jz.jeremistensura.scenario.WorldScenarioManager.Grade.B;case A->com.jz.jeremistensura.scenario.WorldScenarioManager.Grade.A;case S->com.jz.jeremistensura.scenario.WorldScenarioManager.Grade.S;case HISTORICAL->com.jz.jeremistensura.scenario.WorldScenarioManager.Grade.HISTORICAL;case NARRATIVE->com.jz.jeremistensura.scenario.WorldScenarioManager.Grade.NARRATIVE;case MYTHICAL->com.jz.jeremistensura.scenario.WorldScenarioManager.Grade.MYTHICAL;};
        // Every NPC member is bound with personal scope to the same run UUID as the players.
        for (var npc : npcs) npc.bindToScenario(npcGrade, com.jz.jeremistensura.incarnation.NpcIncarnationData.ScenarioScope.PERSONAL, run);
        if (started != players.size())
            owner.sendSystemMessage(Component.literal("Channel enrolment: " + started + "/" + players.size()
                    + " eligible online players started; " + npcs.size() + " NPC members assigned.").withStyle(ChatFormatting.YELLOW));
        // Only an all-player channel with no starts fails. If NPCs were assigned, the call still
        // reports success with started at 0.
        if (started == 0 && !players.isEmpty() && npcs.isEmpty()) return fail(owner,
                "The channel scenario could not start for any online player Incarnation.");
        if (started > 0) NpcDokkaebiManager.confirmPlayerHostedScenario(owner, run);

        StarStreamWorldData data = StarStreamWorldData.get(owner.getServer());
        // Host activity grows with grade: 12 plus 2 per level, so level 3 adds 18.
        data.addActivity(owner.getUUID(), 12.0D + grade.level * 2.0D, owner.level().getGameTime());
        data.addFeed(owner.getUUID(), "Hosted " + grade.display() + " — "
                + pretty(visibleType) + " for " + participants + " Incarnation"
                + (participants == 1 ? "" : "s") + ".");
        owner.sendSystemMessage(Component.literal("Channel scenario started: "
                + grade.display() + " — " + pretty(visibleType) + ". " + started + "/" + players.size()
                + " online player" + (players.size() == 1 ? "" : "s") + " and " + npcs.size() + " NPC Incarnation(s) enrolled; the Dokkaebi host is not a participant.")
                .withStyle(ChatFormatting.AQUA));
        // The related resource location embeds the run UUID under the channel/ path.
        StoryEventDispatcher.dispatch(StoryEventContext.builder(StoryEventType.SCENARIO_HOSTED, owner)
                .grade(grade.name()).related(ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "channel/" + run)).build());
        return 1;
    }

    /** NPC Dokkaebi requests a random scenario of grade A or lower for every online channel member with a free slot. */
    public static int startNpc(NpcDokkaebiEntity owner, ServerPlayer requester) {
        // Ownership is checked before the scenario toggle, so a requester outside this NPC's
        // channel gets the ownership message even when scenarios are disabled.
        if (owner == null || owner.getServer() == null || requester == null
                || !owner.getUUID().equals(StarStreamManager.channelOwner(requester)))
            return fail(requester, "The NPC Dokkaebi does not own your current channel.");
        if (!ScenarioRules.requireEnabled(requester)) return 0;
        // The requester must hold a free slot; other members without one are skipped below rather
        // than failing the request.
        if (ScenarioManager.activeCount(requester) >= ScenarioManager.activeLimit(requester))
            return fail(requester, "You have no free scenario slot. Your cooldown was not used.");
        List<ServerPlayer> players = new ArrayList<>();
        int skipped = 0;
        // Unlike start, any online player whose channel owner is this NPC qualifies, with no
        // spectator or creative filter. Each full member is told it was skipped.
        for (ServerPlayer member : owner.getServer().getPlayerList().getPlayers()) {
            if (!owner.getUUID().equals(StarStreamManager.channelOwner(member))) continue;
            if (ScenarioManager.activeCount(member) >= ScenarioManager.activeLimit(member)) {
                skipped++;
                member.sendSystemMessage(Component.literal("Your Dokkaebi's channel scenario skipped you: all scenario slots are full.").withStyle(ChatFormatting.YELLOW));
                continue;
            }
            players.add(member);
        }
        if (!players.contains(requester)) return fail(requester, "No scenario slot was available; no cooldown was used.");
        // Moving the requester to the front makes it the first to start, so a boss target it
        // receives is the one shared with everyone after it.
        players.remove(requester); players.add(0, requester);
        // Draws an index from 0 to Difficulty.A.level inclusive and uses it as a position in
        // values(), so the pick follows the declaration order of Difficulty.
        Scenario.Difficulty grade = Scenario.Difficulty.values()[owner.getRandom().nextInt(Scenario.Difficulty.A.level + 1)];
        // The template is generated with the requester as both host and target, and with a random
        // type.
        Scenario template = HostingConfig.createDokkaebiScenario(requester, requester, grade.name(), "random");
        if (template == null) return fail(requester, "Your Dokkaebi could not create a valid scenario. No cooldown was used.");
        UUID run = UUID.randomUUID();
        // Players are gathered around the NPC's own position, with its level cast to ServerLevel.
        if (isBossScenario(template)) teleportSafely((net.minecraft.server.level.ServerLevel)owner.level(), owner, players);
        int started = 0; boolean requesterStarted = false; String sharedTracked=""; UUID sharedEntity=null; double sharedAmount=0;
        for (ServerPlayer member : players) {
            Scenario scenario = Scenario.load(template.save());
            // Here the participant count covers players only, after skipped members were left out.
            scenario.channelScenario = true; scenario.channelRun = run; scenario.channelParticipantCount = players.size();
            scenario.channelCoinReward = coinReward(scenario); scenario.customTitle = "Channel " + scenario.customTitle;
            if(!sharedTracked.isBlank()){scenario.trackedEntities=sharedTracked;scenario.trackedEntity=sharedEntity;scenario.amount=sharedAmount;}
            int result = ScenarioManager.startNpcDokkaebiConfigured(owner.getUUID(), owner.dokkaebiName(), member, scenario);
            Scenario persisted = ScenarioManager.channelScenario(member, run);
            // A member counts as started only when the start result is positive and a persisted
            // scenario for this run is ACTIVE. Anything else gets a red notice and is not counted.
            if (result <= 0 || persisted == null || persisted.status != Scenario.Status.ACTIVE) {
                member.sendSystemMessage(Component.literal("The Dokkaebi could not enroll you in the channel scenario.").withStyle(ChatFormatting.RED));
                continue;
            }
            started++; if (member.getUUID().equals(requester.getUUID())) requesterStarted = true;
            // Only a successfully started boss scenario can seed the shared target.
            if(sharedTracked.isBlank()&&isBossScenario(persisted)){sharedTracked=persisted.trackedEntities;sharedEntity=persisted.trackedEntity;sharedAmount=persisted.amount;}
            member.sendSystemMessage(Component.literal("[Dokkaebi Scenario] " + persisted.difficulty.display() + " — " + persisted.customTitle + " [" + persisted.shortId() + "]").withStyle(ChatFormatting.AQUA));
            member.sendSystemMessage(Component.literal("Objective: " + ScenarioManager.objectiveDescription(persisted) + " | Details: /jeremistensura scenario view " + persisted.shortId()).withStyle(ChatFormatting.GRAY));
        }
        // Success hinges on the requester alone: other members may already be enrolled when this
        // returns 0.
        if (!requesterStarted) return fail(requester, "Your requested scenario was not started; no cooldown was used.");
        requester.sendSystemMessage(Component.literal("Dokkaebi channel scenario started for "
                + started + " player(s)" + (skipped > 0 ? "; " + skipped + " member(s) skipped due to full slots" : "")
                + ". Your five-minute request cooldown begins now.").withStyle(ChatFormatting.GREEN));
        return 1;
    }

    /**
     * Places a bounty on a player from another channel, and the owner must be streaming. Attackers
     * are all of the owner's loaded NPC Incarnations, with no channel-owner check. A false result
     * from BountyScenarioManager.start is reported as an existing bounty.
     */
    public static int startBounty(ServerPlayer owner, ServerPlayer target) {
        if (!ScenarioRules.requireEnabled(owner)) return 0;
        if (owner == null || target == null || owner == target || !StarStreamManager.isStreaming(owner))
            return fail(owner, "Choose an online player outside your channel for the bounty.");
        if (owner.getUUID().equals(StarStreamManager.channelOwner(target)))
            return fail(owner, "You cannot place a channel bounty on your own Incarnation.");
        List<NpcIncarnationEntity> attackers = new java.util.ArrayList<>();
        for (UUID id : StarStreamManager.npcIncarnations(owner)) {
            NpcIncarnationEntity npc = StarStreamManager.findNpcIncarnation(owner.getServer(), id);
            if (npc != null) attackers.add(npc);
        }
        if (!BountyScenarioManager.start(owner.getUUID(), owner.getGameProfile().getName(), target, attackers))
            return fail(owner, "That player already has an active bounty.");
        return 1;
    }

    /**
     * Pays coins for a completed channel scenario; scenarios without a positive channelCoinReward
     * are ignored.
     */
    public static void onCompleted(ServerPlayer incarnation, Scenario scenario) {
        if (incarnation == null || scenario == null || !scenario.channelScenario || scenario.channelCoinReward <= 0) return;
        long coins = scenario.channelCoinReward;
        boolean boss = isBossScenario(scenario);
        // Boss runs split a pool of reward times participants by each online player's recorded
        // damage for this run. For example, reward 5000, 2 participants and this player's 30 of
        // 100 total damage give 5000*2*30/100 = 3000. With no damage recorded, each player gets
        // reward/participants, at least 1.
        if(boss&&scenario.channelRun!=null&&incarnation.getServer()!=null){double total=0;for(ServerPlayer p:incarnation.getServer().getPlayerList().getPlayers())total+=ScenarioManager.channelBossDamage(p,scenario.channelRun);int sharing=Math.max(1,scenario.channelParticipantCount);coins=total<=0?Math.max(1,scenario.channelCoinReward/sharing):Math.max(0,Math.round((double)scenario.channelCoinReward*sharing*scenario.channelBossDamage/total));}
        // The first-completion bonus applies only to non-boss runs with more than one participant.
        // Because && short-circuits, claimFirstCompletion is called only when the earlier
        // conditions hold.
        boolean first = scenario.channelParticipantCount > 1 && scenario.channelRun != null && !boss
                && StarStreamWorldData.get(incarnation.getServer()).claimFirstCompletion(scenario.channelRun);
        // Adds 5%, so 5000 becomes 5250; Math.max keeps the base if rounding would lower it.
        if (first) coins = Math.max(coins, Math.round(coins * 1.05D));
        CoinManager.add(incarnation, coins);
        incarnation.sendSystemMessage(Component.literal("Channel scenario reward: " + coins + " Coins"
                + (boss?" ("+Math.round(scenario.channelBossDamage)+" boss damage)":first ? " (first-contributor +5%)" : "") + ".")
                .withStyle(ChatFormatting.GOLD));
        // Sponsor activity is 8 plus the grade level, so level 2 adds 10.
        if (scenario.sponsor != null) {
            StarStreamWorldData data = StarStreamWorldData.get(incarnation.getServer());
            data.addActivity(scenario.sponsor, 8.0D + scenario.difficulty.level, incarnation.level().getGameTime());
            data.addFeed(scenario.sponsor, incarnation.getGameProfile().getName() + " completed " + scenario.difficulty.display() + " for " + coins + " Coins.");
        }
    }

    /**
     * A failure only logs to the sponsor: 2 activity points and a feed line, with no coin change.
     */
    public static void onFailed(ServerPlayer incarnation, Scenario scenario) {
        if (incarnation == null || scenario == null || !scenario.channelScenario || scenario.sponsor == null) return;
        StarStreamWorldData data = StarStreamWorldData.get(incarnation.getServer());
        data.addActivity(scenario.sponsor, 2.0D, incarnation.level().getGameTime());
        data.addFeed(scenario.sponsor, incarnation.getGameProfile().getName() + " failed " + scenario.difficulty.display() + ".");
    }

    /**
     * Base coins come from the grade level, clamped to 0..9, as an index into a ten-entry table.
     * That is multiplied by a type multiplier, then clamped to 100..1,000,000. For example, level
     * 2 DUEL gives 5000 * 1.15 = 5750.
     */
    public static long coinReward(Scenario scenario) {
        if (scenario == null) return 0L;
        long[] gradeBase = {1000L, 2500L, 5000L, 10000L, 25000L, 60000L, 125000L, 250000L, 500000L, 800000L};
        double multiplier = switch (scenario.type) {
            case SURVIVAL -> 0.90D; case DUEL,ASSASSINATION -> 1.15D; case EXPLORATION -> 0.75D;
            // Any elimination objective containing "boss", including both objectives
            // isBossScenario accepts, gets 1.25.
            case COLLECTION -> 0.80D; case GROWTH -> 0.85D; case ELIMINATION -> scenario.objective != null && scenario.objective.contains("boss")?1.25D:1.0D;
            case PROTECTION -> 1.10D; case SKILL_TRIAL -> 1.0D;
        };
        // Level 9 at 1.25 gives 800000 * 1.25, which lands exactly on the 1,000,000 cap.
        return Math.min(1_000_000L, Math.max(100L, Math.round(gradeBase[Math.max(0, Math.min(gradeBase.length - 1, scenario.difficulty.level))] * multiplier)));
    }

    /**
     * A boss scenario is an elimination whose objective is exactly bosses or scenario_boss.
     */
    private static boolean isBossScenario(Scenario scenario){return scenario!=null&&scenario.type==Scenario.Type.ELIMINATION&&("bosses".equals(scenario.objective)||"scenario_boss".equals(scenario.objective));}

    /**
     * Each player's list index seeds a different search pattern, spreading players around the
     * host. The empty relative-movement set makes the coordinates absolute, and rotation is kept.
     * Nothing happens if the level or host is null.
     */
    private static void teleportSafely(net.minecraft.server.level.ServerLevel level,net.minecraft.world.entity.Entity dokkaebi,List<ServerPlayer>players){if(level==null||dokkaebi==null)return;BlockPos center=dokkaebi.blockPosition();for(int i=0;i<players.size();i++){ServerPlayer player=players.get(i);BlockPos safe=highestSafe(level,center,i);player.teleportTo(level,safe.getX()+0.5,safe.getY(),safe.getZ()+0.5,java.util.Set.of(),player.getYRot(),player.getXRot());}}

    /**
     * Tries 96 points on rings of radius 2 to 20 around the center, stepping the angle by
     * golden-ratio fractions, and takes the surface height at each. A point is kept only if the
     * block below blocks motion, feet and head are air, and there is no fluid at the feet; the
     * highest such point wins. For example, seed 0 and attempt 0 give radius 2 and angle 0, two
     * blocks east. If no point qualifies, the center's surface height is used unchecked.
     */
    private static BlockPos highestSafe(net.minecraft.server.level.ServerLevel level,BlockPos center,int seed){BlockPos best=null;for(int attempt=0;attempt<96;attempt++){int radius=2+Math.floorMod(seed*7+attempt*11,19);double angle=(seed*1.61803398875+attempt*.61803398875)*Math.PI*2;int x=center.getX()+(int)Math.round(Math.cos(angle)*radius);int z=center.getZ()+(int)Math.round(Math.sin(angle)*radius);int y=level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,x,z);BlockPos feet=new BlockPos(x,y,z);if(level.getBlockState(feet.below()).blocksMotion()&&level.getBlockState(feet).isAir()&&level.getBlockState(feet.above()).isAir()&&level.getFluidState(feet).isEmpty()&&(best==null||feet.getY()>best.getY()))best=feet;}if(best!=null)return best;int y=level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,center.getX(),center.getZ());return new BlockPos(center.getX(),y,center.getZ());}

    /**
     * Turns dash- or underscore-separated ids into spaced title case, so boss-hunt becomes Boss
     * Hunt; null or blank gives Random.
     */
    private static String pretty(String raw) {
        if (raw == null || raw.isBlank()) return "Random";
        StringBuilder out = new StringBuilder();
        for (String word : raw.replace('-', '_').split("_")) {
            if (!word.isBlank()) {
                if (!out.isEmpty()) out.append(' ');
                out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1).toLowerCase(Locale.ROOT));
            }
        }
        return out.toString();
    }

    /**
     * Shows the message in red in the action bar rather than chat and always returns 0, so callers
     * can return it directly. A null player just gets 0.
     */
    private static int fail(ServerPlayer player, String message) {
        if (player != null) player.displayClientMessage(Component.literal(message).withStyle(ChatFormatting.RED), true);
        return 0;
    }
}
