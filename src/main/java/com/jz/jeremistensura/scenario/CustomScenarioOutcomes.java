/*
 * Turns pipe-separated outcome strings into effects on a player, or into readable labels. apply
 * takes one string whose first field picks a reward or penalty and whose second field picks its
 * kind. reward and punish read any further fields through amount and id, which throw on bad input,
 * so apply can report the failure as a chat message instead of letting it escape. describe reads
 * several such strings separated by newlines and joins one label per line, without validating
 * amounts or IDs.
 */
package com.jz.jeremistensura.scenario;

import com.jz.jeremistensura.nebula.CoinManager;
import com.jz.jeremistensura.story.PlayerStoryData;
import com.jz.jeremistensura.story.StoryDefinition;
import com.jz.jeremistensura.story.StoryEffectManager;
import com.jz.jeremistensura.story.StoryManager;
import com.jz.jeremistensura.story.StoryObjective;
import com.jz.jeremistensura.story.StoryRegistry;
import com.jz.jeremistensura.util.SponsorAbilityGrantHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class CustomScenarioOutcomes {
    private CustomScenarioOutcomes() {}

    /**
     * Splitting with limit -1 keeps trailing empty fields, so "JT_REWARD|coins|" gives three
     * fields and the empty amount fails in parsing rather than counting as missing. A string with
     * any other first field is ignored without a message.
     */
    public static void apply(ServerPlayer player, String encoded) {
        if (player == null || encoded == null) return;
        String[] f = encoded.split("\\|", -1);
        try {
            if (f.length < 2) return;
            if (f[0].equals("JT_REWARD")) reward(player, f);
            else if (f[0].equals("JT_PENALTY")) punish(player, f);
        } catch (RuntimeException error) {
            // f[1] is always present here, because every exception comes from reward or punish,
            // and those run only after the length check.
            player.sendSystemMessage(Component.literal("Unable to apply configured scenario outcome: " + f[1]).withStyle(ChatFormatting.RED));
        }
    }

    /**
     * Blank input yields an empty string. Lines with fewer than two fields are skipped, and a
     * reward or penalty line with an unknown kind adds no label. For
     * "JT_REWARD|item|minecraft:apple|3\nJT_PENALTY|death" the result is "minecraft:apple x3 +
     * Death".
     */
    public static String describe(String encoded) {
        if (encoded == null || encoded.isBlank()) return "";
        List<String> labels = new ArrayList<>();
        for (String line : encoded.split("\n")) {
            String[] f = line.split("\\|", -1);
            if (f.length < 2) continue;
            if (f[0].equals("JT_REWARD")) {
                if (f.length < 3) labels.add("Invalid reward configuration");
                else switch (f[1]) {
                    case "coins" -> labels.add(f[2] + " Coins");
                    case "skill" -> labels.add("Skill: " + f[2]);
                    case "story" -> labels.add("Story: " + f[2]);
                    case "item" -> labels.add(f[2] + " x" + (f.length >= 4 ? f[3] : "1"));
                }
            } else if (f[0].equals("JT_PENALTY")) {
                switch (f[1]) {
                    case "death" -> labels.add("Death");
                    case "eploss" -> labels.add(f.length >= 3 ? "Lose " + f[2] + " current EP" : "Invalid EP loss configuration");
                    case "coinloss" -> labels.add(f.length >= 3 ? "Lose " + f[2] + " Coins" : "Invalid Coin loss configuration");
                    case "storyloss" -> labels.add("Lose Story: " + (f.length >= 3 ? f[2] : "random"));
                    case "randomskillloss" -> labels.add("Lose one random non-Unique/Ultimate Skill");
                }
            } else labels.add("Configured command");
        }
        return String.join(" + ", labels);
    }

    /**
     * Accepts only whole numbers from 1 to 9,000,000,000,000,000, which stays below
     * Long.MAX_VALUE. Inputs such as "0", "-5" or "abc" throw; the last one throws as a
     * NumberFormatException from parsing. This means every caller rejects zero and negative
     * amounts.
     */
    private static long amount(String[] f, int index) {
        if (index >= f.length) throw new IllegalArgumentException("Missing amount");
        long value = Long.parseLong(f[index]);
        if (value < 1L || value > 9_000_000_000_000_000L) throw new IllegalArgumentException("Invalid amount");
        return value;
    }

    /**
     * The ID is always the third field. tryParse returns null for a malformed string, and that
     * null becomes an exception here instead of a null result.
     */
    private static ResourceLocation id(String[] f) {
        if (f.length < 3) throw new IllegalArgumentException("Missing ID");
        ResourceLocation id = ResourceLocation.tryParse(f[2]);
        if (id == null) throw new IllegalArgumentException("Invalid ID");
        return id;
    }

    private static void reward(ServerPlayer player, String[] f) {
        switch (f[1]) {
            case "coins" -> CoinManager.add(player, amount(f, 2));
            case "item" -> {
                ResourceLocation itemId = id(f);
                if (!BuiltInRegistries.ITEM.containsKey(itemId)) throw new IllegalArgumentException("Unknown item");
                // The requested count is capped at 2304 before the cast, so the int cannot
                // overflow. Without a fourth field, one item is given.
                int remaining = (int) Math.min(2304L, f.length >= 4 ? amount(f, 3) : 1L);
                Item item = BuiltInRegistries.ITEM.get(itemId);
                // Items are handed out in stacks no larger than the item's default maximum,
                // floored at 1. For 100 items of a kind that stacks to 64, the loop gives 64 and
                // then 36.
                int itemStackLimit = Math.max(1, item.getDefaultMaxStackSize());
                while (remaining > 0) {
                    int count = Math.min(itemStackLimit, remaining);
                    remaining -= count;
                    ItemStack stack = new ItemStack(item, count);
                    player.addItem(stack);
                    // Whatever remains in the stack after addItem is dropped at the player instead
                    // of being discarded.
                    if (!stack.isEmpty()) player.drop(stack, false);
                }
            }
            // A failed grant only warns the player and does not throw, so apply shows no red error
            // for it.
            case "skill" -> { if (!SponsorAbilityGrantHelper.grantPermanent(player, id(f))) player.sendSystemMessage(Component.literal("Scenario Skill reward could not be learned.").withStyle(ChatFormatting.YELLOW)); }
            case "story" -> {
                ResourceLocation storyId = id(f);
                StoryDefinition story = StoryRegistry.get(storyId).orElse(null);
                if (story == null) throw new IllegalArgumentException("Unknown story");
                PlayerStoryData data = PlayerStoryData.get(player);
                // An already completed story is left untouched. Otherwise every objective is first
                // filled to its target, and then the story is completed at the current game time.
                // The completion hook runs only when complete reports a change, but the data is
                // saved and story effects are reapplied either way.
                if (!data.isCompleted(storyId)) {
                    for (StoryObjective objective : story.objectives()) data.setObjectiveProgress(storyId, objective.key(), objective.amount());
                    if (data.complete(storyId, player.level().getGameTime())) StoryManager.onStoryCompleted(player, data, story);
                    data.save();
                    StoryEffectManager.reapply(player);
                }
            }
            default -> throw new IllegalArgumentException("Unsupported reward");
        }
    }

    private static void punish(ServerPlayer player, String[] f) {
        switch (f[1]) {
            case "death" -> player.kill();
            case "eploss" -> {
                // EP is floored at zero: with 50 EP and a loss of 80, EP becomes 0 rather than
                // -30. markDirty flags the changed value.
                double amount = amount(f, 2);
                IExistence existence = TensuraStorages.getExistenceFrom(player);
                existence.setEP(Math.max(0.0D, existence.getEP() - amount));
                existence.markDirty();
            }
            // Coin loss reuses add with a negated amount. Since amount is at least 1, the value
            // passed is always negative.
            case "coinloss" -> CoinManager.add(player, -amount(f, 2));
            case "storyloss" -> {
                if (f.length < 3) throw new IllegalArgumentException("Missing story loss ID");
                PlayerStoryData data = PlayerStoryData.get(player);
                ResourceLocation storyId;
                // "random" matches in any letter case and picks uniformly among completed stories.
                // The set is copied to a list for indexed access, and when no story is completed
                // the penalty ends silently. Any other value must parse as an ID.
                if (f[2].equalsIgnoreCase("random")) {
                    List<ResourceLocation> owned = new ArrayList<>(data.completedStories());
                    if (owned.isEmpty()) return;
                    storyId = owned.get(player.getRandom().nextInt(owned.size()));
                } else storyId = id(f);
                // Saving and effect reapplication happen only when revoke reports a removal, so
                // revoking a story the player lacks changes nothing.
                if (data.revoke(storyId)) {
                    data.save();
                    StoryEffectManager.reapply(player);
                }
            }
            case "randomskillloss" -> {
                SkillStorage storage = SkillAPI.getSkillsFrom(player);
                List<ManasSkillInstance> eligible = new ArrayList<>();
                for (ManasSkillInstance instance : storage.getLearnedSkills()) {
                    // Only tensura Skill instances can be chosen. Unique, ultimate and intrinsic
                    // types, paths containing "intrinsic", and the three listed paths are always
                    // kept. If nothing qualifies, no skill is lost.
                    if (!(instance.getSkill() instanceof Skill skill)) continue;
                    if (skill.getType() == Skill.SkillType.UNIQUE
                            || skill.getType() == Skill.SkillType.ULTIMATE
                            || skill.getType() == Skill.SkillType.INTRINSIC
                            || instance.getSkillId().getPath().contains("intrinsic")
                            || Set.of("one_for_all", "the_oldest_dream", "returner").contains(instance.getSkillId().getPath())) continue;
                    eligible.add(instance);
                }
                if (!eligible.isEmpty()) {
                    ManasSkillInstance removed = eligible.get(player.getRandom().nextInt(eligible.size()));
                    storage.forgetSkill(removed.getSkillId(), Component.literal("Custom scenario failure"));
                    storage.markDirty();
                }
            }
            default -> throw new IllegalArgumentException("Unsupported punishment");
        }
    }
}
