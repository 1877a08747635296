// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.LivingEntity.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

/**
 * Adds nothing to Entity.
 */
public abstract class LivingEntity extends Entity {

    protected LivingEntity(Level level, UUID uuid) {
        super(level, uuid);
    }
}
