/*
 * Pushes a configured amount of energy per server tick out of this block, either into a flux
 * network or into neighbouring blocks. Each tick, serverTick first offers the amount to big-number
 * container targets: the network's container sink when the stored network id resolves to a valid
 * network, otherwise neighbours exposing the big-number capability. When no valid network is set
 * and less than the full amount went out, the remainder goes to ordinary per-side receivers,
 * skipping sides already served by a container target. Output needs authorization, the enabled
 * flag, a non-empty amount and a level. The mDispatchingExternalEnergy flag, set by the guard
 * wrappers, makes any nested transfer or tick return nothing while a push is running.
 */
package sonar.fluxnetworks.common.device;

import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

import sonar.fluxnetworks.api.FluxCapabilities;
import sonar.fluxnetworks.api.FluxDataComponents;
import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.api.energy.IBigNumberEnergyStorage;
import sonar.fluxnetworks.api.energy.IFNEnergyStorage;
import sonar.fluxnetworks.common.connection.FluxNetwork;
import sonar.fluxnetworks.common.connection.FluxNetworkData;
import sonar.fluxnetworks.common.connection.TestEngineMenu;
import sonar.fluxnetworks.common.device.energy.TestEngineOutputScheduler;
import sonar.fluxnetworks.common.device.energy.UltimateEnergyStorage;
import sonar.fluxnetworks.common.device.energy.container.ContainerState;
import sonar.fluxnetworks.common.integration.energy.MekanismEnergyTarget;
import sonar.fluxnetworks.register.RegistryBlockEntityTypes;

public final class TileTestEngine extends BlockEntity implements MenuProvider {

    private static final String NBT_AUTHORIZED = "authorized";
    private static final String NBT_ENABLED = "enabled";
    private static final String NBT_OUTPUT_PER_TICK = "output_per_tick";
    private static final String NBT_NEXT_START_SIDE = "next_start_side";
    private static final String NBT_LAST_TICK_OUTPUT = "last_tick_output";
    private static final String NBT_ENERGY = "energy";
    private static final String NBT_NETWORK_ID = "network_id";

    /**
     * Shared ticker that forwards to serverTick; getTicker hands it out only on the server side.
     */
    private static final BlockEntityTicker<TileTestEngine> SERVER_TICKER =
            (level, pos, state, engine) -> engine.serverTick();

    /**
     * Internal storage that is saved under the energy key, sent to the menu and exposed through
     * getEnergyStorage; the tick loop in this class does not draw from it.
     */
    private final UltimateEnergyStorage mEnergy = new UltimateEnergyStorage();
    private boolean mAuthorized;
    private boolean mEnabled;
    /**
     * Final and changed in place by fromContainerState; the getter returns a deep copy, so callers
     * cannot change the configured amount through it.
     */
    private final BigNumber mOutputPerTick = new BigNumber(0L);
    /**
     * Side index from 0 to 5 where the next distribution round starts, taken from the scheduler's
     * result after each transfer.
     */
    private int mNextStartSide;
    /**
     * Replaced, not changed in place, whenever a tick moves a different total, so copies handed
     * out earlier stay valid.
     */
    private BigNumber mLastTickOutput = new BigNumber(0L);
    private int mNetworkId;
    // Set while energy is being pushed into a neighbour, to block re-entrant transfers
    private boolean mDispatchingExternalEnergy;

    public TileTestEngine(BlockPos pos, BlockState state) {
        super(RegistryBlockEntityTypes.TEST_ENGINE.get(), pos, state);
    }

    @Nullable
    public static <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level) {
        // The unchecked cast is needed because one static ticker serves any requested block entity
        // type; the client gets null and never ticks.
        return level.isClientSide ? null : (BlockEntityTicker<T>) SERVER_TICKER;
    }

    /**
     * The result is indexed by Direction 3D data value (0 to 5), and every slot is null when
     * output is not allowed. A side that already holds a container target stays null here, so the
     * same neighbour is not offered energy twice in one tick.
     */
    private TestEngineOutputScheduler.Target[] findTargets(@Nullable TestEngineOutputScheduler.ContainerTarget[] excludedBigNumberTargets) {
        TestEngineOutputScheduler.Target[] targets = new TestEngineOutputScheduler.Target[6];
        if (!canOutput()) {
            return targets;
        }
        for (Direction direction : Direction.values()) {
            int side = direction.get3DDataValue();
            if (excludedBigNumberTargets == null || excludedBigNumberTargets[side] == null) {
                targets[side] = findTarget(direction);
            }
        }
        return targets;
    }

    /**
     * With a valid network only slot 0 is filled, with the network's container sink, and no
     * neighbours are queried. Otherwise each neighbour whose big-number capability can receive is
     * wrapped in the re-entry guard. The network sink itself is not wrapped.
     */
    private TestEngineOutputScheduler.ContainerTarget[] findContainerTargets() {
        TestEngineOutputScheduler.ContainerTarget[] targets = new TestEngineOutputScheduler.ContainerTarget[6];
        if (!canOutput()) {
            return targets;
        }
        if (mNetworkId > 0) {
            FluxNetwork network = FluxNetworkData.getNetwork(mNetworkId);
            if (network.isValid()) {
                targets[0] = network::addEnergyContainer;
                return targets;
            }
        }
        for (Direction direction : Direction.values()) {
            IBigNumberEnergyStorage storage = level.getCapability(FluxCapabilities.BIG_NUMBER_BLOCK,
                    worldPosition.relative(direction), direction.getOpposite());
            if (storage != null && storage.canReceive()) {
                targets[direction.get3DDataValue()] = guardContainerTarget(storage::receiveEnergy);
            }
        }
        return targets;
    }

    private boolean canOutput() {
        return mAuthorized && mEnabled && !mOutputPerTick.isEmpty() && level != null;
    }

    /**
     * Example: with an output of 100 and no network, if containers take 30, the remaining 70 is
     * offered to ordinary receivers; if they take 50, the recorded tick output is 80.
     */
    private void serverTick() {
        // A neighbour that triggers this tick while the engine is already pushing energy gets no
        // second transfer.
        if (mDispatchingExternalEnergy) {
            return;
        }
        BigNumber transferred = new BigNumber(0L);
        if (canOutput()) {
            int startSide = mNextStartSide;
            TestEngineOutputScheduler.ContainerTarget[] containerTargets = findContainerTargets();
            if (hasTarget(containerTargets)) {
                TestEngineOutputScheduler.ContainerResult result =
                        TestEngineOutputScheduler.transferToContainer(
                                mOutputPerTick, true, true, startSide, containerTargets);
                transferred = result.transferred();
                mNextStartSide = result.nextStartSide();
            }
            // Skipped when a valid network exists, so the network is the only sink, and skipped
            // when containers already took the full amount.
            if (!hasValidNetwork() && transferred.compareTo(mOutputPerTick) < 0) {
                // Copied so that subtracting does not change the configured per-tick amount.
                BigNumber remaining = mOutputPerTick.deepCopy();
                remaining.subtract(transferred);
                TestEngineOutputScheduler.Result result = TestEngineOutputScheduler.transferGenerated(
                        true, true, remaining, startSide, findTargets(containerTargets));
                transferred.addEnergy(result.transferred());
                mNextStartSide = result.nextStartSide();
            }
        }
        // Saves only when the total differs from the previous tick, so a steady output does not
        // mark the block dirty every tick.
        if (mLastTickOutput.compareTo(transferred) != 0) {
            mLastTickOutput = transferred;
            setChanged();
        }
    }

    private static boolean hasTarget(Object[] targets) {
        for (Object target : targets) {
            if (target != null) {
                return true;
            }
        }
        return false;
    }

    private boolean hasValidNetwork() {
        return mNetworkId > 0 && FluxNetworkData.getNetwork(mNetworkId).isValid();
    }

    /**
     * Order of lookup: for a block whose registry namespace is mekanism and with that mod loaded,
     * its strict-energy target and then the Forge energy capability are tried first. If neither is
     * found, or the block is from another mod, the Flux capability and then the Forge capability
     * are tried. Null means the side has no receiver.
     */
    @Nullable
    private TestEngineOutputScheduler.Target findTarget(Direction direction) {
        BlockPos targetPos = worldPosition.relative(direction);
        Direction targetSide = direction.getOpposite();
        boolean mekanismTarget = "mekanism".equals(
                BuiltInRegistries.BLOCK.getKey(level.getBlockState(targetPos).getBlock()).getNamespace()
        );
        if (mekanismTarget && ModList.get().isLoaded("mekanism")) {
            TestEngineOutputScheduler.Target strictEnergy =
                    MekanismEnergyTarget.find(level, targetPos, targetSide);
            if (strictEnergy != null) {
                return guardTarget(strictEnergy);
            }
            IEnergyStorage forgeEnergy =
                    level.getCapability(Capabilities.EnergyStorage.BLOCK, targetPos, targetSide);
            if (forgeEnergy != null) {
                return guardTarget((amount, simulate) ->
                        forgeEnergy.receiveEnergy((int) Math.min(amount, Integer.MAX_VALUE), simulate));
            }
        }
        IFNEnergyStorage fnEnergy =
                level.getCapability(FluxCapabilities.BLOCK, targetPos, targetSide);
        if (fnEnergy != null) {
            return guardTarget(fnEnergy::receiveEnergyL);
        }
        IEnergyStorage forgeEnergy =
                level.getCapability(Capabilities.EnergyStorage.BLOCK, targetPos, targetSide);
        if (forgeEnergy == null) {
            return null;
        }
        return guardTarget((amount, simulate) ->
                forgeEnergy.receiveEnergy((int) Math.min(amount, Integer.MAX_VALUE), simulate));
    }

    /**
     * Wraps a receiver so the flag is set for the duration of the call and cleared in finally,
     * even if the receiver throws. A call made while the flag is already set returns 0 without
     * reaching the receiver.
     */
    private TestEngineOutputScheduler.Target guardTarget(TestEngineOutputScheduler.Target target) {
        return (amount, simulate) -> {
            if (mDispatchingExternalEnergy) {
                return 0L;
            }
            mDispatchingExternalEnergy = true;
            try {
                return target.receive(amount, simulate);
            } finally {
                mDispatchingExternalEnergy = false;
            }
        };
    }

    /**
     * Same guard as guardTarget for big-number receivers; a blocked call returns a zero BigNumber.
     */
    private TestEngineOutputScheduler.ContainerTarget guardContainerTarget(
            TestEngineOutputScheduler.ContainerTarget target
    ) {
        return (amount, simulate) -> {
            if (mDispatchingExternalEnergy) {
                return new BigNumber(0L);
            }
            mDispatchingExternalEnergy = true;
            try {
                return target.receive(amount, simulate);
            } finally {
                mDispatchingExternalEnergy = false;
            }
        };
    }

    /**
     * Runs only on the server and only for a player that canPlayerAccess allows. The writer sends
     * the position, enabled flag, output, authorization, last output, a live neighbour preview,
     * stored energy and network id in that order; reordering the writes changes the payload
     * layout.
     */
    public void openMenu(Player player) {
        if (level == null || level.isClientSide || !canPlayerAccess(player)) {
            return;
        }
        Consumer<RegistryFriendlyByteBuf> writer = buffer -> {
            buffer.writeBlockPos(worldPosition);
            buffer.writeBoolean(mEnabled);
            ContainerState.STREAM_CODEC.encode(buffer, mOutputPerTick.toContainerState());
            buffer.writeBoolean(mAuthorized);
            ContainerState.STREAM_CODEC.encode(buffer, mLastTickOutput.toContainerState());
            ContainerState.STREAM_CODEC.encode(buffer, getNeighborReceivable().toContainerState());
            ContainerState.STREAM_CODEC.encode(buffer, mEnergy.getContainer().toContainerState());
            buffer.writeInt(mNetworkId);
        };
        player.openMenu(this, writer);
    }

    @Nonnull
    @Override
    public Component getDisplayName() {
        return Component.translatable("block.fluxnetworks.test_engine");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new TestEngineMenu(containerId, inventory, this);
    }

    @Override
    protected void applyImplicitComponents(DataComponentInput input) {
        super.applyImplicitComponents(input);
        // A missing component reads as false, so an engine placed from an item without it is not
        // authorized.
        mAuthorized = Boolean.TRUE.equals(input.get(FluxDataComponents.TEST_ENGINE_AUTHORIZED));
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        // Written only when true, so an unauthorized engine leaves no component behind.
        if (mAuthorized) {
            components.set(FluxDataComponents.TEST_ENGINE_AUTHORIZED, true);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putBoolean(NBT_AUTHORIZED, mAuthorized);
        tag.putBoolean(NBT_ENABLED, mEnabled);
        tag.put(NBT_OUTPUT_PER_TICK, mOutputPerTick.toContainerState().toTag());
        tag.putInt(NBT_NEXT_START_SIDE, mNextStartSide);
        tag.put(NBT_LAST_TICK_OUTPUT, mLastTickOutput.toContainerState().toTag());
        tag.put(NBT_ENERGY, mEnergy.getContainer().toContainerState().toTag());
        tag.putInt(NBT_NETWORK_ID, mNetworkId);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        mAuthorized = tag.getBoolean(NBT_AUTHORIZED);
        mEnabled = tag.getBoolean(NBT_ENABLED);
        // A missing or non-compound entry keeps the current output value instead of resetting it.
        if (tag.contains(NBT_OUTPUT_PER_TICK, Tag.TAG_COMPOUND)) {
            mOutputPerTick.fromContainerState(ContainerState.fromTag(tag.getCompound(NBT_OUTPUT_PER_TICK)));
        }
        // floorMod maps any stored int into 0 to 5; for example -1 becomes 5 and 7 becomes 1.
        mNextStartSide = Math.floorMod(tag.getInt(NBT_NEXT_START_SIDE), 6);
        // Accepts a compound, a numeric string or a plain long; see parseBigNumber.
        mLastTickOutput = parseBigNumber(tag, NBT_LAST_TICK_OUTPUT);
        if (tag.contains(NBT_ENERGY, Tag.TAG_COMPOUND)) {
            mEnergy.getContainer().fromContainerState(ContainerState.fromTag(tag.getCompound(NBT_ENERGY)));
        }
        mNetworkId = tag.getInt(NBT_NETWORK_ID);
    }

    /**
     * Changes everything except authorization, which comes only from item components or saved
     * data, and always marks the block changed.
     */
    public void applyConfiguration(boolean enabled, ContainerState outputPerTickState, int networkId) {
        mOutputPerTick.fromContainerState(outputPerTickState);
        mEnabled = enabled;
        mNetworkId = networkId;
        setChanged();
    }

    /**
     * Overload that drops the client-supplied state and forwards the rest.
     */
    @Deprecated
    public void applyConfiguration(
            boolean enabled,
            ContainerState outputPerTickState,
            ContainerState ignoredClientState,
            int networkId
    ) {
        applyConfiguration(enabled, outputPerTickState, networkId);
    }

    public boolean isAuthorized() {
        return mAuthorized;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public BigNumber getOutputPerTick() {
        return mOutputPerTick.deepCopy();
    }

    public int getNextStartSide() {
        return mNextStartSide;
    }

    public BigNumber getLastTickOutput() {
        return mLastTickOutput.deepCopy();
    }

    /**
     * Mirrors serverTick's two stages with the scheduler's preview calls in place of transfers,
     * starting from the current start side. The result is what neighbours or the network could
     * take this tick and is sent to the menu.
     */
    public BigNumber getNeighborReceivable() {
        TestEngineOutputScheduler.ContainerTarget[] containerTargets = findContainerTargets();
        BigNumber receivable = TestEngineOutputScheduler.previewContainer(
                mOutputPerTick, mAuthorized, mEnabled, mNextStartSide, containerTargets);
        if (!hasValidNetwork() && receivable.compareTo(mOutputPerTick) < 0) {
            BigNumber remaining = mOutputPerTick.deepCopy();
            remaining.subtract(receivable);
            receivable.addEnergy(TestEngineOutputScheduler.previewGenerated(
                    mAuthorized, mEnabled, remaining, mNextStartSide, findTargets(containerTargets)));
        }
        return receivable;
    }

    public ContainerState getEnergyState() {
        return mEnergy.getContainer().toContainerState();
    }

    public UltimateEnergyStorage getEnergyStorage() {
        return mEnergy;
    }

    public int getNetworkId() {
        return mNetworkId;
    }

    public void setNetworkId(int networkId) {
        if (mNetworkId != networkId) {
            mNetworkId = networkId;
            setChanged();
        }
    }

    /**
     * An id of 0 or below means no network, so any player may use the engine; otherwise the
     * network must be valid and must grant the player access.
     */
    public boolean canPlayerAccess(Player player) {
        if (mNetworkId <= 0) {
            return true;
        }
        FluxNetwork network = FluxNetworkData.getNetwork(mNetworkId);
        return network.isValid() && network.canPlayerAccess(player);
    }

    /**
     * Compound tags are read as container state, strings are parsed and fall back to zero when
     * malformed, and anything else goes through getLong, which yields 0 for a missing key.
     */
    private static BigNumber parseBigNumber(CompoundTag tag, String key) {
        if (tag.contains(key, Tag.TAG_COMPOUND)) {
            BigNumber value = new BigNumber(0L);
            value.fromContainerState(ContainerState.fromTag(tag.getCompound(key)));
            return value;
        }
        if (tag.contains(key, Tag.TAG_STRING)) {
            try {
                return new BigNumber(tag.getString(key));
            } catch (NumberFormatException ignored) {
                return new BigNumber(0L);
            }
        }
        return BigNumber.valueOf(tag.getLong(key));
    }
}
