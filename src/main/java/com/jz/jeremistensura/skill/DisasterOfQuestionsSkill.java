/*
 * Poses an arithmetic question to the living entity in sight and punishes a wrong, late or
 * impossible answer. onPressed builds the question and either fails a non-player target at once or
 * stores it in the static QUESTIONS map, keyed by the target's UUID. handlePlayerAnswer consumes
 * the entry when the questioned player chats. The asker's onTick expires unanswered entries and
 * punishes those targets. resetOnDeath clears a dead player's entries. Every failure path ends in
 * disaster, which deals the damage and the weakness effect.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Questions the target in sight: a player has 10 seconds to answer in chat, anyone else fails at once. */
public class DisasterOfQuestionsSkill extends Skill {
    /**
     * 200 ticks is 10 seconds at 20 ticks per second, matching the "within 10 seconds" text sent
     * to the target.
     */
    private static final int ANSWER_TICKS = 200;
    /**
     * Keyed by target, so a target holds at most one pending question, while one asker may have
     * several open at once.
     */
    private static final Map<UUID, Question> QUESTIONS = new HashMap<>();

    /**
     * deadline is an absolute game time. The level is kept so the static callbacks can resolve the
     * asker and the target by UUID.
     */
    private record Question(UUID asker, ServerLevel level, String text, String answer, long deadline) {
    }

    public DisasterOfQuestionsSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 20_000;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    /** Questions the asker posed run out here. */
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Expiry runs only inside an asker's tick, and each tick handles only the questions that
        // asker posed.
        if (entity.level().isClientSide()) {
            return;
        }
        long now = entity.level().getGameTime();
        // Entries are removed through the iterator and punished only after the loop ends, so the
        // map is no longer being iterated while damage is dealt.
        Map<UUID, Question> expired = new HashMap<>();
        Iterator<Map.Entry<UUID, Question>> it = QUESTIONS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Question> entry = it.next();
            if (entry.getValue().asker().equals(entity.getUUID()) && now > entry.getValue().deadline()) {
                expired.put(entry.getKey(), entry.getValue());
                it.remove();
            }
        }
        expired.forEach((target, question) -> {
            // If the target can no longer be found in the question's level, the expired question
            // is dropped with no penalty.
            if (question.level().getEntity(target) instanceof LivingEntity living) {
                disaster(living, question, "Time is up.");
            }
        });
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int holdingTime, int mode) {
        if (entity.level().isClientSide() || !(entity.level() instanceof ServerLevel level) || instance.onCoolDown(0)) {
            return;
        }
        LivingEntity target = NewSkillSupport.target(entity, 20);
        if (target == null) {
            NewSkillSupport.send(entity, "No one is in sight to question.", ChatFormatting.GRAY);
            return;
        }
        // A target already answering someone else's question cannot be asked again until that
        // entry is gone.
        if (QUESTIONS.containsKey(target.getUUID())) {
            NewSkillSupport.send(entity, target.getName().getString() + " is already answering a question.", ChatFormatting.GRAY);
            return;
        }
        // a and b fall in 2..12 and c in 1..20. For example a=7, b=3, c=5 gives the text "7 x 3 +
        // 5" and the stored answer "26".
        int a = 2 + entity.getRandom().nextInt(11);
        int b = 2 + entity.getRandom().nextInt(11);
        int c = 1 + entity.getRandom().nextInt(20);
        String text = a + " x " + b + " + " + c;
        Question question = new Question(entity.getUUID(), level, text, Integer.toString(a * b + c), level.getGameTime() + ANSWER_TICKS);
        // Mastery and the 20-unit cooldown are applied before the target is checked, so they apply
        // even when the target fails immediately.
        instance.addMasteryPoint(entity);
        instance.setCoolDown(20, 0);
        NewSkillSupport.send(entity, "You ask " + target.getName().getString() + ": what is " + text + "?", ChatFormatting.DARK_PURPLE);
        // Non-players are never stored; they take the disaster straight away.
        if (!(target instanceof ServerPlayer player)) {
            disaster(target, question, "It cannot answer.");
            return;
        }
        QUESTIONS.put(target.getUUID(), question);
        player.sendSystemMessage(Component.literal("[Disaster of Questions] " + entity.getName().getString() + " asks: what is "
                + text + "? Answer in chat within 10 seconds.").withStyle(ChatFormatting.DARK_PURPLE));
    }

    /**
     * The entry is removed first, so the questioned player's next chat message is their only
     * answer, right or wrong. Players with no pending question are ignored.
     */
    public static void handlePlayerAnswer(ServerPlayer player, Component message) {
        Question question = QUESTIONS.remove(player.getUUID());
        if (question == null) {
            return;
        }
        Entity asker = question.level().getEntity(question.asker());
        // The deadline is inclusive, and the comparison is an exact string match after trimming.
        // With the answer 26, " 26 " passes, but "26.0" fails and triggers the disaster.
        if (player.level().getGameTime() <= question.deadline() && question.answer().equals(message.getString().trim())) {
            player.sendSystemMessage(Component.literal("Correct. The disaster passes you by.").withStyle(ChatFormatting.GREEN));
            if (asker instanceof LivingEntity living) {
                NewSkillSupport.send(living, player.getName().getString() + " answered correctly.", ChatFormatting.GRAY);
            }
            return;
        }
        disaster(player, question, "Wrong answer: it was " + question.answer() + ".");
    }

    private static void disaster(LivingEntity target, Question question, String reason) {
        target.sendSystemMessage(Component.literal("[Disaster of Questions] " + reason + " The disaster falls on you.")
                .withStyle(ChatFormatting.DARK_RED));
        // Damage is the larger of 4 and a quarter of max health: 20 max health gives 5, and 12
        // gives 4. Weakness amplifier 1 (level II) lasts 200 ticks.
        target.hurt(target.damageSources().magic(), Math.max(4.0F, target.getMaxHealth() * 0.25F));
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, 1, false, true));
        // The asker is told only when it can be found and is not the target itself.
        if (question.level().getEntity(question.asker()) instanceof LivingEntity asker && asker != target) {
            NewSkillSupport.send(asker, target.getName().getString() + " failed your question.", ChatFormatting.DARK_PURPLE);
        }
    }

    /** A dead player's question is dropped, and so are the questions they asked. */
    public static void resetOnDeath(ServerPlayer player) {
        // Both roles are cleared: the entry where the player is the target, and every entry where
        // they are the asker.
        QUESTIONS.remove(player.getUUID());
        QUESTIONS.values().removeIf(question -> question.asker().equals(player.getUUID()));
    }
}
