/*
 * Backs the screen of a test engine block with a snapshot of the engine's switches, output rate,
 * last-tick output, neighbour capacity, energy state and network ID. It is built either from a
 * live engine, reading its getters, or from values already packed as ContainerState plus a
 * position, in which case the engine is looked up in the player's level and may be null. Both
 * paths end in the ContainerState form of update. That method refreshes the stored numbers, caches
 * their display strings and keeps the network ID equal in the menu and its private provider, whose
 * only real job is reporting that ID.
 */
package sonar.fluxnetworks.common.connection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import sonar.fluxnetworks.api.device.IFluxProvider;
import sonar.fluxnetworks.api.energy.BigNumber;
import sonar.fluxnetworks.common.device.TileTestEngine;
import sonar.fluxnetworks.common.device.energy.container.ContainerState;
import sonar.fluxnetworks.register.RegistryMenuTypes;

public final class TestEngineMenu extends FluxMenu {

    private final BlockPos mPos;
    @Nullable
    private final TileTestEngine mEngine;

    private boolean mEnabled;
    private final BigNumber mOutputPerTick = new BigNumber(0L);
    private boolean mAuthorized;
    private final BigNumber mLastTickOutput = new BigNumber(0L);
    private final BigNumber mNeighborReceivable = new BigNumber(0L);
    private String mLastTickOutputDisplay = "0 FE";
    private String mNeighborReceivableDisplay = "0 FE";
    private ContainerState mEnergyState;
    private int mNetworkId;

    public TestEngineMenu(int windowId, Inventory inv, TileTestEngine engine) {
        // The provider must exist before super runs, so it is seeded with the engine's network ID
        // here, and update later writes the same ID through setNetworkId.
        super(RegistryMenuTypes.TEST_ENGINE_MENU.get(), windowId, inv, new TestEngineProvider(engine.getNetworkId()));

        // An immutable copy keeps the menu's anchor fixed even if the passed position is a mutable
        // one that is later reused.
        mPos = engine.getBlockPos().immutable();
        mEngine = engine;

        update(engine.isEnabled(), engine.getOutputPerTick(),
                engine.isAuthorized(), engine.getLastTickOutput(), engine.getNeighborReceivable(),
                engine.getEnergyState(), engine.getNetworkId());
    }

    public TestEngineMenu(int windowId, Inventory inv, BlockPos pos, boolean enabled, ContainerState outputPerTickState,
                          boolean authorized, ContainerState lastTickOutputState, ContainerState neighborReceivableState,
                          ContainerState energyState, int networkId) {
        super(RegistryMenuTypes.TEST_ENGINE_MENU.get(), windowId, inv, new TestEngineProvider(networkId));

        mPos = pos.immutable();
        // If no test engine sits at pos in this level, mEngine stays null and stillValid then
        // always returns false.
        mEngine = inv.player.level().getBlockEntity(pos) instanceof TileTestEngine engine ? engine : null;

        update(enabled, outputPerTickState, authorized, lastTickOutputState,
                neighborReceivableState, energyState, networkId);
    }

    /**
     * Converts each BigNumber to a ContainerState and delegates, so both kinds of input share one
     * storage routine.
     */
    public void update(boolean enabled, BigNumber outputPerTick, boolean authorized,
                       BigNumber lastTickOutput, BigNumber neighborReceivable, ContainerState energyState, int networkId) {
        update(enabled, outputPerTick.toContainerState(),
                authorized, lastTickOutput.toContainerState(), neighborReceivable.toContainerState(),
                energyState, networkId);
    }

    public void update(boolean enabled, ContainerState outputPerTickState, boolean authorized,
                       ContainerState lastTickOutputState, ContainerState neighborReceivableState,
                       ContainerState energyState, int networkId) {
        mEnabled = enabled;
        // Values are loaded into the existing final BigNumber objects rather than replacing them.
        mOutputPerTick.fromContainerState(outputPerTickState);
        mAuthorized = authorized;
        mLastTickOutput.fromContainerState(lastTickOutputState);
        mNeighborReceivable.fromContainerState(neighborReceivableState);
        // Display text is computed once per update, so the display getters return cached strings.
        mLastTickOutputDisplay = mLastTickOutput.toCalculationString();
        mNeighborReceivableDisplay = mNeighborReceivable.toCalculationString();
        // Goes through setNetworkId so the provider's ID changes together with the menu's.
        setNetworkId(networkId);
        mEnergyState = energyState;
    }

    @Override
    public boolean stillValid(@Nonnull Player user) {
        // The menu closes if the engine is missing, removed, in a different level from the player,
        // or its chunk is not loaded.
        if (mEngine == null || mEngine.isRemoved() || mEngine.getLevel() != user.level() || !user.level().hasChunkAt(mPos)) {
            return false;
        }
        // The block entity at mPos must be the very same instance, and the player must be within 8
        // blocks of its centre, since 64 is 8 squared. At 8.0 blocks the squared distance is 64.0
        // and the menu stays valid; at 8.1 blocks it is 65.61 and the menu closes.
        return user.level().getBlockEntity(mPos) == mEngine && user.distanceToSqr(mPos.getX() + 0.5D, mPos.getY() + 0.5D, mPos.getZ() + 0.5D) <= 64.0D;
    }

    @Nonnull
    @Override
    public ItemStack quickMoveStack(@Nonnull Player user, int index) {
        // The menu has no slots, so shift-clicking never moves an item.
        return ItemStack.EMPTY;
    }

    public BlockPos getBlockPos() {
        return mPos;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public BigNumber getOutputPerTick() {
        // Returns a deep copy so callers cannot alter the menu's stored value.
        return mOutputPerTick.deepCopy();
    }

    public boolean isAuthorized() {
        return mAuthorized;
    }

    public BigNumber getLastTickOutput() {
        return mLastTickOutput.deepCopy();
    }

    public BigNumber getNeighborReceivable() {
        return mNeighborReceivable.deepCopy();
    }

    public String getLastTickOutputDisplay() {
        return mLastTickOutputDisplay;
    }

    public String getNeighborReceivableDisplay() {
        return mNeighborReceivableDisplay;
    }

    public ContainerState getEnergyState() {
        return mEnergyState;
    }

    public int getNetworkId() {
        return mNetworkId;
    }

    public void setNetworkId(int networkId) {
        mNetworkId = networkId;
        ((TestEngineProvider) mProvider).mNetworkId = networkId;
    }

    /**
     * Stands in as the menu's IFluxProvider, carrying only a network ID; its open and close hooks
     * do nothing.
     */
    private static final class TestEngineProvider implements IFluxProvider {

        private int mNetworkId;

        private TestEngineProvider(int networkId) {
            mNetworkId = networkId;
        }

        @Override
        public int getNetworkID() {
            return mNetworkId;
        }

        @Override
        public void onPlayerOpened(@Nonnull Player player) {
        }

        @Override
        public void onPlayerClosed(@Nonnull Player player) {
        }

        @Nullable
        public AbstractContainerMenu createMenu(int id, @Nonnull Inventory inv, @Nonnull Player player) {
            return null;
        }
    }
}
