// Stand-in for NeoForge 21.1's net.neoforged.neoforge.capabilities.BlockCapability: one instance a name, asking
// the provider registered for the block entity's type.
package net.neoforged.neoforge.capabilities;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockCapability<T, C> {

    private static final Map<ResourceLocation, BlockCapability<?, ?>> REGISTRY = new HashMap<>();

    private final Class<T> typeClass;
    final Map<BlockEntityType<?>, ICapabilityProvider<BlockEntity, C, T>> providers = new HashMap<>();

    private BlockCapability(Class<T> typeClass) {
        this.typeClass = typeClass;
    }

    @SuppressWarnings("unchecked")
    public static <T> BlockCapability<T, Direction> createSided(ResourceLocation name, Class<T> typeClass) {
        return (BlockCapability<T, Direction>) REGISTRY.computeIfAbsent(name, key -> new BlockCapability<>(typeClass));
    }

    @Nullable
    public T getCapability(Level level, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity, C context) {
        // Only a provider for the block entity's type is asked, and a position with no block
        // entity gives null, unlike NeoForge, which also asks providers registered for blocks.
        ICapabilityProvider<BlockEntity, C, T> provider = blockEntity == null ? null : providers.get(blockEntity.getType());
        return provider == null ? null : typeClass.cast(provider.getCapability(blockEntity, context));
    }
}
