// Stand-in for NeoForge's LivingExperienceDropEvent: the experience a dying entity drops; change or cancel.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingExperienceDropEvent extends LivingEvent implements ICancellableEvent {
    private final Player attackingPlayer;
    private final int originalExperience;
    private int droppedExperience;

    public LivingExperienceDropEvent(LivingEntity entity, Player attackingPlayer, int experience) {
        super(entity);
        this.attackingPlayer = attackingPlayer;
        this.originalExperience = experience;
        this.droppedExperience = experience;
    }

    /**
     * Listeners cannot change the drop here; NeoForge's event also has setDroppedExperience.
     */
    public int getDroppedExperience() { return droppedExperience; }
}
